package com.dradania.casiolib.timeadjustment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dradania.casiolib.ble.client.BleConfigurationServer;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.util.Log;

/**
 * 接続中の時刻同期を行うクラスです。<br>
 * Watches with a normal (not part-time) link get the time when they connect. While such a watch
 * stays connected, this class writes the current time to it again whenever the device's clock or
 * time zone changes, so the watch follows the phone.
 */
public class TimeAdjustmentServer implements ICasioLibServer {

    private final GattClientService mService;
    private final ConnectWatchClient mConnectWatchClient;

    /**
     * Registered once configuration finishes on a normal connection; null otherwise.
     */
    private BroadcastReceiver mTimeChangedReceiver = null;

    public TimeAdjustmentServer(GattClientService aService, ConnectWatchClient aConnectWatchClient) {
        mService = aService;
        mConnectWatchClient = aConnectWatchClient;
    }

    @Override
    public void onFinishedConfiguration(ConnectWatchClient.ConnectType aConnectType, int aStatus) {
        // A Find Me connection does not keep the watch's time; a second call keeps the first
        // receiver.
        if (aConnectType != ConnectWatchClient.ConnectType.NORMAL || mTimeChangedReceiver != null) {
            return;
        }
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        mTimeChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context aContext, Intent aIntent) {
                Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServer onReceive() action=" + aIntent.getAction());
                // The configuration server writes the current time with the DST type it holds.
                BleConfigurationServer bleConfigurationServer = mConnectWatchClient.getBleConfigurationServer();
                if (bleConfigurationServer != null) {
                    bleConfigurationServer.requestWriteCctsCt();
                }
            }
        };
        mService.registerReceiver(mTimeChangedReceiver, filter);
    }

    @Override
    public void close() {
        if (mTimeChangedReceiver != null) {
            mService.unregisterReceiver(mTimeChangedReceiver);
            mTimeChangedReceiver = null;
        }
    }
}
