/*
 * Extends the connected state by issuing a settings read on request, at most once per
 * WRITE_INTERVAL. requestExtention is ignored until onFinishedConfiguration reports a NORMAL
 * connection, while a task is pending, or within one second of the previous request. Otherwise it
 * reads immediately if two minutes have passed since the last read, or schedules the read for the
 * remaining time. cancelExtentionTask and close cancel that task under the same per-device key.
 */
package com.dradania.casiolib.ble.client;

import android.os.SystemClock;

import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.ble.common.ScheduledTaskService;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

/**
 * Connect状態延長処理を仲介するクラス。
 */
public class ExtendConnectingServer implements ICasioLibServer {
    /**
     * Two minutes in milliseconds.
     */
    private static final long WRITE_INTERVAL = 2 * 60 * 1000;
    /**
     * Requests closer together than this are dropped.
     */
    private static final long SERIAL_REQUEST_PROTECT_TIME = 1000;

    /**
     * RemoteCasioWatchFeaturesService
     */
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
    /**
     * ConnectWatchClient
     */
    private final ConnectWatchClient mConnectWatchClient;
    /**
     * GattClientService
     */
    private final GattClientService mGattClientService;
    /**
     * DeviceType
     */
    private final CasioLibUtil.DeviceType mDeviceType;
    /**
     * Set only by a NORMAL configuration and cleared by close.
     */
    private boolean mIsEnable = false;
    /**
     * 最後にRequestした時刻
     */
    private long mLastRequestTime = 0;
    /**
     * 最後にWriteした時刻
     */
    private long mLastWriteTime = 0;

    private final Runnable mTask = new Runnable() {
        @Override
        public void run() {
            executeExtention();
        }
    };

    /**
     * ExtendConnectingServerを生成する。
     * @param gattClientService GattClientService
     * @param watchClient ConnectWatchClient
     * @param deviceType DeviceType
     */
    public ExtendConnectingServer(GattClientService gattClientService, ConnectWatchClient watchClient, CasioLibUtil.DeviceType deviceType) {
        mGattClientService = gattClientService;
        mConnectWatchClient = watchClient;
        mWatchFeaturesService = watchClient.getCasioWatchFeaturesService();
        mDeviceType = deviceType;
    }

    private void executeExtention() {
        // The time is recorded even when the service is null. Device types flagged for STW read
        // the STW settings; all others read the BLE settings.
        mLastWriteTime = SystemClock.elapsedRealtime();
        if (mWatchFeaturesService != null) {
            if (mDeviceType != null && mDeviceType.isUseSTWOnExtendConnecting()) {
                mWatchFeaturesService.readCasioSettingForSTW();
            } else {
                mWatchFeaturesService.readCasioSettingForBLE();
            }
        }
    }

    /**
     * 設定接続延長関連のタスクをキャンセルする。
     */
    public void cancelExtentionTask() {
        // Cancelling counts as a request, so requestExtention within one second afterwards is
        // ignored. A write time of 0 makes the next accepted request read at once, unless the
        // device booted under two minutes ago.
        mLastRequestTime = SystemClock.elapsedRealtime();
        mLastWriteTime = 0;
        mGattClientService.cancel(ScheduledTaskService.getType("private/extend_connecting", mConnectWatchClient.getDevice()));
    }

    @Override
    public void close() {
        mGattClientService.cancel(ScheduledTaskService.getType("private/extend_connecting", mConnectWatchClient.getDevice()));
        mIsEnable = false;
    }

    @Override
    public void onFinishedConfiguration(ConnectWatchClient.ConnectType type, int newVersion) {
        mIsEnable = type == ConnectWatchClient.ConnectType.NORMAL;

    }

    /**
     * 接続延長処理を要求する。
     */
    public void requestExtention() {
        if (!mIsEnable) {
            return;
        }

        if (mGattClientService.hasTask(ScheduledTaskService.getType("private/extend_connecting", mConnectWatchClient.getDevice()))) {
            return;
        }

        long requestTime = SystemClock.elapsedRealtime();
        if (requestTime - mLastRequestTime < SERIAL_REQUEST_PROTECT_TIME) {
            return;
        }

        mLastRequestTime = requestTime;
        // For example, if the last read was 30 s ago, the task is scheduled for 90,000 ms.
        long waitTime = requestTime - mLastWriteTime;
        Log.d(Log.Tag.BLUETOOTH, "requestExtention() timeFromWrite=" + waitTime);

        if (waitTime >= WRITE_INTERVAL) {
            executeExtention();
        } else {
            mGattClientService.schedule(
                    ScheduledTaskService.getType("private/extend_connecting", mConnectWatchClient.getDevice()),
                    mTask,
                    WRITE_INTERVAL - waitTime);
        }
    }
}
