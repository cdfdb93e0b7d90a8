/*
 * Drives air data updates to one connected watch over BLE as a chain of asynchronous steps on a
 * private HandlerThread: read the watch's version information and condition, compare each data
 * kind against the app's bundled files, and stream any newer image through a DRSP transaction and
 * convoy protocol. Every request method sends one BLE operation and arms a 10-second
 * MSG_INTERRUPT_ABNORMAL timeout on mCurrentHandler, and WatchFeatureServiceListener turns each
 * BLE reply into a message on whichever handler is current, cancelling that timeout. Each phase
 * (condition load, data write, settings read, settings write) installs its own handler in
 * mCurrentHandler, so replies reach the active phase only. The update chain runs DST data, watch
 * software with BLE firmware flagged to precede it, GPS map, SONY_FIRM, CASIO_FIRM, then BLE
 * firmware flagged to follow, and finish releases the thread, listeners and connection token. The
 * static checkUpdate reports which kinds are due without writing anything.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import androidx.annotation.NonNull;
import com.dradania.casiolib.R;
import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.blefirmware.BleFirmData;
import com.dradania.casiolib.airdata.blefirmware.BleFirmSetting;
import com.dradania.casiolib.airdata.blefirmware.BleFirmVersion;
import com.dradania.casiolib.airdata.dstinfo.DstIdData;
import com.dradania.casiolib.airdata.dstinfo.DstIdSetting;
import com.dradania.casiolib.airdata.dstinfo.DstIdVersion;
import com.dradania.casiolib.airdata.dstinfo.DstRules;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmData;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmVersion;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmData;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmVersion;
import com.dradania.casiolib.airdata.gpsmap.MapData;
import com.dradania.casiolib.airdata.gpsmap.MapSetting;
import com.dradania.casiolib.airdata.gpsmap.MapVersion;
import com.dradania.casiolib.airdata.sotbwatchsoft.SotbWatchSoftData;
import com.dradania.casiolib.airdata.sotbwatchsoft.SotbWatchSoftSetting;
import com.dradania.casiolib.airdata.sotbwatchsoft.SotbWatchSoftVersion;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftData;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftSetting;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftVersion;
import com.dradania.casiolib.analytics.AnalyticsServer;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.ConvoyData;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import jp.co.dradania.crc.CalcCrcApi;

public class BleConfigurationAirDataSequence {

    /**
     * Receives the final outcome of updateAirData or writeWatchSetting. True arrives only through
     * finish(true), which runs after the whole chain ends without a postponed or failed step, or
     * after the settings write-back completes; the early rejections in the public entry points
     * call it with false directly.
     */
    public interface ISequenceCallback {
        void onFinish(boolean result);
    }

    /**
     * Receives the set of AirData.Type values the static checkUpdate found due. The set is empty,
     * never null, when the version read fails or times out, or when nothing on the watch is older
     * than the bundled files.
     */
    public interface ICheckUpdateCallback {
        void onFinish(java.util.Set<AirData.Type> updateDataTypes);
    }

    /**
     * Result of loadConditionData; resultInfo is null when a read reply fails, carries no payload,
     * or times out, and callers treat null as the end of the sequence.
     */
    private interface IOnLoadConditionDataCallback {
        void onLoad(ConditionDataInfo resultInfo);
    }

    static final boolean DEBUG = false;
    private static final long DEBUG_CALLBACK_DELAY = 10L;

    /**
     * Time the write handler waits for the watch's next protocol event after the DRSP start
     * command, after writing version information, or after the last sector is acknowledged; when
     * it elapses, MSG_INTERRUPT_NORMAL aborts the transfer with a normal fail reason.
     */
    private static final long WAIT_WATCH_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(5L);
    /**
     * Longer wait used once every chunk of the last block of a sector has been sent and only the
     * watch's sector-end confirmation can move the transfer on.
     */
    private static final long WAIT_WATCH_TIMEOUT_TIME_FOR_CONFIRMATION_SECTOR_END = TimeUnit.SECONDS.toMillis(15L);
    /**
     * Per-request reply timeout: each request method schedules MSG_INTERRUPT_ABNORMAL this far
     * ahead, and callHandler removes it as soon as any reply for the current handler arrives.
     */
    private static final long BLE_RESULT_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(10L);
    /**
     * How long the write handler waits for the user to accept or refuse an update after
     * notifyAirDataUpdateAsked; on expiry it reports the type as not updatable with reason -1 and
     * aborts normally.
     */
    private static final long USER_REQUEST_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(30L);

    /**
     * Looper of the HandlerThread created when a sequence starts. Every phase handler is built on
     * it, so it must be set before the first phase; finish quits it, which discards any timeouts
     * still queued.
     */
    private volatile Looper mHandlerThreadLooper;
    /**
     * Handler of the active phase. Request methods arm their timeouts on it, the listener and the
     * user-interface callbacks post to it, and each phase replaces it with its own; it is read
     * into a local before use because a phase change can swap it at any time.
     */
    private volatile Handler mCurrentHandler;

    /**
     * Messages 100 to 115 are events that originate outside the app's own writes: DRSP and convoy
     * notifications from the watch, the consent timer, and the user's answers or cancel request.
     */
    private static final int MSG_CHANGED_DRSP_START_TRANSACTION = 100;
    private static final int MSG_CHANGED_DRSP_RESTART_TRANSACTION = 101;
    private static final int MSG_CHANGED_DRSP_END_TRANSACTION = 102;
    private static final int MSG_CHANGED_DRSP_REQUEST_FOR_SAME_DATA = 103;
    private static final int MSG_CHANGED_DRSP_RESTART_SECTOR = 104;
    private static final int MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END = 105;
    private static final int MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA = 106;
    private static final int MSG_CHANGED_CONVOY_START_STATE = 107;
    private static final int MSG_CHANGED_CONVOY_CURRENT_PARAMETER = 108;
    private static final int MSG_CHANGED_CONVOY_CURRENT_PARAMETER_2 = 109;
    private static final int MSG_CHANGED_CONVOY_FAIL_REASON = 110;
    private static final int MSG_CHANGED_CONVOY_CONNECTION_PARAMETER = 111;
    private static final int MSG_USER_REQUEST_TIMEOUT = 112;
    private static final int MSG_USER_AIR_DATA_UPDATE = 113;
    private static final int MSG_USER_AIR_DATA_NOT_UPDATE = 114;
    private static final int MSG_USER_AIR_DATA_CANCEL_REQUEST = 115;

    /**
     * Messages 1 to 18 report completion of a read or write this class issued; the listener maps
     * each BLE callback, or the one-time message queued before the write, to one of them.
     */
    private static final int MSG_FINISH_READ_VERSION_INFORMATION = 1;
    private static final int MSG_FINISH_READ_WATCH_CONDITION = 2;
    private static final int MSG_FINISH_WRITE_DRSP_CCC_ENABLE = 3;
    private static final int MSG_FINISH_WRITE_DRSP_CCC_DISABLE = 4;
    private static final int MSG_FINISH_WRITE_CONVOY_CCC_ENABLE = 5;
    private static final int MSG_FINISH_WRITE_CONVOY_CCC_DISABLE = 6;
    private static final int MSG_FINISH_WRITE_DRSP_START_TRANSACTION = 7;
    private static final int MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION = 8;
    private static final int MSG_FINISH_WRITE_DRSP_END_TRANSACTION = 9;
    private static final int MSG_FINISH_WRITE_DRSP_RESTART_SECTOR = 10;
    private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END = 11;
    private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_FAIL = 12;
    private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_ALL_DATA = 13;
    private static final int MSG_FINISH_WRITE_VERSION_INFORMATION = 14;
    private static final int MSG_FINISH_WRITE_CONVOY_AIR_DATA_INFORMATION = 15;
    private static final int MSG_FINISH_WRITE_CONVOY_FAIL_REASON = 16;
    private static final int MSG_FINISH_WRITE_CONVOY_CONNECTION_PARAMETER = 17;
    private static final int MSG_FINISH_WRITE_CONVOY_AIR_DATA = 18;

    /**
     * Messages 30 to 79 drive the watch-setting read and write chains; each READ/WRITE pair
     * belongs to one setting, and the completion of one step names the request for the next.
     */
    private static final int MSG_FINISH_READ_DST_WATCH_STATE = 30;
    private static final int MSG_FINISH_WRITE_DST_WATCH_STATE = 31;
    private static final int MSG_FINISH_READ_DST_SETTING = 32;
    private static final int MSG_FINISH_WRITE_DST_SETTING = 33;
    private static final int MSG_FINISH_READ_CITY_NAME = 34;
    private static final int MSG_FINISH_WRITE_CITY_NAME = 35;
    private static final int MSG_FINISH_READ_LOCATION_AND_RADIO_INFORMATION = 36;
    private static final int MSG_FINISH_WRITE_LOCATION_AND_RADIO_INFORMATION = 37;
    private static final int MSG_FINISH_READ_SETTING_FOR_BASIC = 38;
    private static final int MSG_FINISH_WRITE_SETTING_FOR_BASIC = 39;
    private static final int MSG_FINISH_READ_SETTING_FOR_SENSOR = 40;
    private static final int MSG_FINISH_WRITE_SETTING_FOR_SENSOR = 41;
    private static final int MSG_FINISH_READ_SETTING_FOR_ALM = 42;
    private static final int MSG_FINISH_WRITE_SETTING_FOR_ALM = 43;
    private static final int MSG_FINISH_READ_SETTING_FOR_TMR = 44;
    private static final int MSG_FINISH_WRITE_SETTING_FOR_TMR = 45;
    private static final int MSG_FINISH_READ_SETTING_FOR_STW_TARGET_TIME = 46;
    private static final int MSG_FINISH_WRITE_SETTING_FOR_STW_TARGET_TIME = 47;
    private static final int MSG_FINISH_READ_SETTING_FOR_PROGRAM_TMR = 48;
    private static final int MSG_FINISH_WRITE_SETTING_FOR_PROGRAM_TMR = 49;
    private static final int MSG_FINISH_READ_TIMER_NAME = 50;
    private static final int MSG_FINISH_WRITE_TIMER_NAME = 51;
    private static final int MSG_FINISH_READ_SETTING_FOR_EXERCISE = 52;
    private static final int MSG_FINISH_WRITE_SETTING_FOR_EXERCISE = 53;
    private static final int MSG_FINISH_READ_TIDE_DATA = 54;
    private static final int MSG_FINISH_WRITE_TIDE_DATA = 55;
    private static final int MSG_FINISH_READ_REMINDER_NAME = 56;
    private static final int MSG_FINISH_WRITE_REMINDER_NAME = 57;
    private static final int MSG_FINISH_READ_SETTING_FOR_REMINDER = 58;
    private static final int MSG_FINISH_WRITE_SETTING_FOR_REMINDER = 59;
    private static final int MSG_FINISH_READ_SETTING_FOR_RUN_MODE_FACE = 60;
    private static final int MSG_FINISH_WRITE_SETTING_FOR_RUN_MODE_FACE = 61;
    private static final int MSG_FINISH_READ_SETTING_FOR_CUSTOM_ALERT = 62;
    private static final int MSG_FINISH_WRITE_SETTING_FOR_CUSTOM_ALERT = 63;
    private static final int MSG_FINISH_READ_SETTING_FOR_RUN_MEASUREMENT = 64;
    private static final int MSG_FINISH_WRITE_SETTING_FOR_RUN_MEASUREMENT = 65;
    private static final int MSG_FINISH_READ_SETTING_FOR_HEART_RATE_MONITOR = 66;
    private static final int MSG_FINISH_WRITE_SETTING_FOR_HEART_RATE_MONITOR = 67;
    private static final int MSG_FINISH_READ_SETTING_FOR_NOTIFICATION_METHOD = 68;
    private static final int MSG_FINISH_WRITE_SETTING_FOR_NOTIFICATION_METHOD = 69;

    private static final int MSG_FINISH_READ_NOTIFICATION_MANAGER = 70;
    private static final int MSG_FINISH_WRITE_NOTIFICATION_MANAGER = 71;
    private static final int MSG_FINISH_READ_SETTING_FOR_TARGET_VALUE = 72;
    private static final int MSG_FINISH_WRITE_SETTING_FOR_TARGET_VALUE = 73;
    private static final int MSG_FINISH_READ_SETTING_FOR_USER_PROFILE = 74;
    private static final int MSG_FINISH_WRITE_SETTING_FOR_USER_PROFILE = 75;
    private static final int MSG_FINISH_READ_SETTING_FOR_MARKING_NAVI_POINT = 76;
    private static final int MSG_FINISH_WRITE_SETTING_FOR_MARKING_NAVI_POINT = 77;
    private static final int MSG_FINISH_READ_SETTING_FOR_MODE_CUSTOMIZE_2 = 78;
    private static final int MSG_FINISH_WRITE_SETTING_FOR_MODE_CUSTOMIZE_2 = 79;

    /**
     * MSG_INTERRUPT_NORMAL aborts a transfer with the normal fail reason (watch silent, user
     * refusal, consent timeout, user cancel); MSG_INTERRUPT_ABNORMAL marks a failed or timed-out
     * request in every phase and leads to the abnormal fail reason or a failed finish.
     */
    private static final int MSG_INTERRUPT_NORMAL = 998;
    private static final int MSG_INTERRUPT_ABNORMAL = 999;

    /**
     * Forwards the user's update answer and cancel request for this watch to the active handler,
     * with the AirData.Type as obj. Events for other devices are dropped, and the write handler
     * further ignores answers whose type differs from the one being written.
     */
    private final GattClientService.AirDataUserInterfaceBase mAirDataUserInterface = new GattClientService.AirDataUserInterfaceBase() {
        @Override
        public void onAirDataUpdateAskResult(BluetoothDevice device, AirData.Type type, boolean updateRequired) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onAirDataUpdateAskResult() device=" + device + ", type=" + type + ", update=" + updateRequired);
            if (mWatchInfo.getDevice().equals(device)) {
                // Read into a local because mCurrentHandler can be swapped by a phase change, or
                // still be null before the first phase starts, between the test and the send.
                Handler handler = mCurrentHandler;
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(updateRequired ? MSG_USER_AIR_DATA_UPDATE : MSG_USER_AIR_DATA_NOT_UPDATE, type));
                }
            }
        }

        @Override
        public void onAirDataUpdateCancelRequest(BluetoothDevice device, AirData.Type type) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onAirDataUpdateCancelRequest() device=" + device + ", type=" + type);
            if (mWatchInfo.getDevice().equals(device)) {
                Handler handler = mCurrentHandler;
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(MSG_USER_AIR_DATA_CANCEL_REQUEST, type));
                }
            }
        }
    };

    private final GattClientService mGattClientService;
    private final ConnectWatchClient mConnectWatchClient;
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
    private final WatchInfo mWatchInfo;
    private final CasioLibUtil.DeviceType mDeviceType;
    private final int mKindsOfConnection;
    private final ISequenceCallback mCallback;
    /**
     * Bundled air data store; only its DST info's watch version is used here, both for the DST
     * version comparison and as the DST version written with DST data.
     */
    private final AirData mAirData;
    /**
     * Each data kind keeps a version, a setting and, where preloaded, a data object. The
     * load*Files methods fill them only when every part loads, and each next* step nulls the
     * previous kind's set, so a non-null version here means the current step's files are ready.
     */
    private DstIdVersion mDstIdVersion;
    private DstIdSetting mDstIdSetting;
    private DstIdData mDstIdData;
    private WatchSoftVersion mWatchSoftVersion;
    private WatchSoftSetting mWatchSoftSetting;
    private WatchSoftData mWatchSoftData;
    private SotbWatchSoftVersion mSotbWatchSoftVersion;
    private SotbWatchSoftSetting mSotbWatchSoftSetting;
    private MapVersion mMapVersion;
    private MapSetting mMapSetting;
    private MapData mMapData;
    /**
     * No data field exists for SONY_FIRM (nor for the SOTB watch software pair); loadSonyFirmData
     * reads the file for whichever area the watch requests during the transfer.
     */
    private volatile SonyFirmVersion mSonyFirmVersion;
    private volatile SonyFirmSetting mSonyFirmSetting;
    private CasioFirmVersion mCasioFirmVersion;
    private CasioFirmSetting mCasioFirmSetting;
    private CasioFirmData mCasioFirmData;
    private BleFirmVersion mBleFirmVersion;
    private BleFirmSetting mBleFirmSetting;
    private BleFirmData mBleFirmData;
    /**
     * Single listener reused by every phase. It routes BLE replies to mCurrentHandler and holds
     * the one-time completion messages queued by the request methods, so each phase must set its
     * target DRSP category before it starts a transaction.
     */
    private WatchFeatureServiceListener mWatchFeatureServiceListener = new WatchFeatureServiceListener();
    /**
     * Per-device result record shared across sequences through the analytics server; phases record
     * the start category, MTU, restart count, start reason and final result in it.
     */
    private final WatchDataSequenceResultInfo mResultInfo;
    /**
     * Exclusive connection-process token held while a sequence runs; finish releases it. It stays
     * null for the static checkUpdate, which never requests one.
     */
    private ConnectWatchClient.ConnectionProcessToken mConnectionProcessToken = null;

    /**
     * Binds the sequence to one watch client and its features service; nothing runs until
     * updateAirData, writeWatchSetting or checkUpdate is called. kindsOfConnection decides how a
     * due update is handled: written at once, deferred to a foreground-only rerun, or only
     * announced by a reminder.
     */
    public BleConfigurationAirDataSequence(GattClientService gattClientService,
            ConnectWatchClient connectWatchClient,
            CasioLibUtil.DeviceType deviceType,
            int kindsOfConnection,
            ISequenceCallback callback) {
        mAirData = CasioLib.getInstance().getAirData();
        // Every per-kind field starts null so each check reports missing files until its loader
        // has succeeded.
        mDstIdVersion = null;
        mDstIdSetting = null;
        mDstIdData = null;
        mWatchSoftVersion = null;
        mWatchSoftSetting = null;
        mWatchSoftData = null;
        mSotbWatchSoftVersion = null;
        mSotbWatchSoftSetting = null;
        mMapVersion = null;
        mMapSetting = null;
        mMapData = null;
        mSonyFirmVersion = null;
        mSonyFirmSetting = null;
        mCasioFirmVersion = null;
        mCasioFirmSetting = null;
        mCasioFirmData = null;
        mBleFirmVersion = null;
        mBleFirmSetting = null;
        mBleFirmData = null;

        mCurrentHandler = null;
        mGattClientService = gattClientService;
        mConnectWatchClient = connectWatchClient;
        // May be null; both public entry points test it and report failure before starting any
        // thread.
        mWatchFeaturesService = connectWatchClient.getCasioWatchFeaturesService();
        mWatchInfo = mGattClientService.getWatchInfo(connectWatchClient.getDevice());
        mDeviceType = deviceType;
        mKindsOfConnection = kindsOfConnection;
        mCallback = callback;

        final AnalyticsServer analyticsServer = mGattClientService.getAnalyticsServer();
        // Reuses the result record already registered for this device and creates and registers
        // one only on the first sequence, so results and counters persist across runs for the same
        // watch.
        final WatchDataSequenceResultInfo resultInfo = analyticsServer.getAirDataSequenceResultInfo(connectWatchClient.getDevice());
        if (resultInfo == null) {
            // 新規作成.
            mResultInfo = new WatchDataSequenceResultInfo(gattClientService, deviceType);
            analyticsServer.setAirDataSequenceResultInfo(connectWatchClient.getDevice() ,mResultInfo);
        } else {
            mResultInfo = resultInfo;
        }
    }

    /**
     * Reads only the version information, then for each data kind the device type supports loads
     * its files, runs the same check the update chain uses, and clears the fields again. It
     * creates its own thread and registers the BLE listener, but requests no connection token,
     * registers no user interface and never writes to the watch.
     */
    private void checkUpdate(final ICheckUpdateCallback aCallback) {
        HandlerThread thread = new HandlerThread("configuration-airdata-checkupdate-handler");
        thread.start();
        mHandlerThreadLooper = thread.getLooper();
        mWatchFeaturesService.addListener(mWatchFeatureServiceListener);
        // The true flag stops after version information, so resultInfo carries no watch condition;
        // the checks below read only versions.
        loadConditionData(new IOnLoadConditionDataCallback() {
            @Override
            public void onLoad(ConditionDataInfo resultInfo) {
                // The looper stops once this message returns; nothing after this point needs
                // another message because every check and the callback run synchronously here.
                mHandlerThreadLooper.quit();
                mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
                Set<AirData.Type> result = new HashSet<AirData.Type>();
                if (resultInfo != null) {
                    if (isEnableAirDataForDeviceType(AirData.Type.DST_INFO, mDeviceType)) {
                        loadDstDataFiles();
                        if (checkUpdateDstData(resultInfo)) {
                            result.add(AirData.Type.DST_INFO);
                        }
                        mDstIdVersion = null;
                        mDstIdSetting = null;
                        mDstIdData = null;
                    }
                    // A device type uses either the SOTB watch software or the ordinary one, never
                    // both, matching the branch in nextFromDstData.
                    if (mDeviceType.isUseSotbWatchSoft()) {
                        if (isEnableAirDataForDeviceType(AirData.Type.SOTB_WATCH_SOFT, mDeviceType)) {
                            loadSotbWatchSoftFiles();
                            if (checkUpdateSotbWatchSoft(resultInfo)) {
                                result.add(AirData.Type.SOTB_WATCH_SOFT);
                            }
                            mSotbWatchSoftVersion = null;
                            mSotbWatchSoftSetting = null;
                        }
                    } else {
                        if (isEnableAirDataForDeviceType(AirData.Type.WATCH_SOFT, mDeviceType)) {
                            loadWatchSoftFiles(resultInfo);
                            if (checkUpdateWatchSoft(resultInfo)) {
                                result.add(AirData.Type.WATCH_SOFT);
                            }
                            mWatchSoftVersion = null;
                            mWatchSoftSetting = null;
                            mWatchSoftData = null;
                        }
                    }
                    if (isEnableAirDataForDeviceType(AirData.Type.BLE_FIRM, mDeviceType)) {
                        loadBleFirmFiles();
                        // Passing the setting's own flag makes the position filter in
                        // checkUpdateBleFirm always match, so due BLE firmware is reported whether
                        // it is written before or after watch software.
                        if (checkUpdateBleFirm(resultInfo, (mBleFirmSetting != null) && mBleFirmSetting.isWriteBeforeWatchSoft())) {
                            result.add(AirData.Type.BLE_FIRM);
                        }
                        mBleFirmVersion = null;
                        mBleFirmSetting = null;
                        mBleFirmData = null;
                    }
                    if (isEnableAirDataForDeviceType(AirData.Type.MAP, mDeviceType)) {
                        loadGpsMapFiles();
                        if (checkUpdateGpsMap(resultInfo)) {
                            result.add(AirData.Type.MAP);
                        }
                        mMapVersion = null;
                        mMapSetting = null;
                        mMapData = null;
                    }
                    if (isEnableAirDataForDeviceType(AirData.Type.SONY_FIRM, mDeviceType)) {
                        loadSonyFirmFiles();
                        if (checkUpdateSonyFirm(resultInfo)) {
                            result.add(AirData.Type.SONY_FIRM);
                        }
                        mSonyFirmVersion = null;
                        mSonyFirmSetting = null;
                    }
                    if (isEnableAirDataForDeviceType(AirData.Type.CASIO_FIRM, mDeviceType)) {
                        loadCasioFirmFiles();
                        if (checkUpdateCasioFirm(resultInfo)) {
                            result.add(AirData.Type.CASIO_FIRM);
                        }
                        mCasioFirmVersion = null;
                        mCasioFirmSetting = null;
                        mCasioFirmData = null;
                    }
                }
                // Called on the temporary handler thread; the set is empty when the version read
                // failed.
                aCallback.onFinish(result);
            }
        }, true);
    }


    /**
     * Public check entry. It builds a throwaway sequence with connection kind -1 and no sequence
     * callback; because only kind 5 suppresses forcing, a forced WATCH_SOFT update is always
     * reported as due here. aCallback runs on the temporary handler thread.
     */
    public static void checkUpdate(GattClientService aService, BluetoothDevice aDevice, ICheckUpdateCallback aCallback) {
        ConnectWatchClient connectWatchClient = aService.getConnectWatchClient(aDevice);
        new BleConfigurationAirDataSequence(aService, connectWatchClient, connectWatchClient.getDeviceType(), -1, null)
                .checkUpdate(aCallback);
    }

    /**
     * Tests in order: files missing, position mismatch, forced update (which overrides a disabled
     * setting), disabled setting, a negative version on either side, then watch version older than
     * app version. Example: watch 3 and app 5 returns true; watch 5 and app 5 returns false.
     */
    private boolean checkUpdateBleFirm(ConditionDataInfo aData, boolean aIsBeforeWatchSoft) {
        if (mBleFirmVersion == null || mBleFirmSetting == null) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateBleFirm() nothing data.");
            return false;
        }

        // BLE firmware is considered twice in the chain, once before watch software (true) and
        // once from nextFromCasioFirm (false); only the call matching the setting's flag can
        // return true.
        if (mBleFirmSetting.isWriteBeforeWatchSoft() != aIsBeforeWatchSoft) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateBleFirm() isBeforeWatchSoft setting=" + mBleFirmSetting.isWriteBeforeWatchSoft() + ", arg=" + aIsBeforeWatchSoft);
            return false;
        }

        if (CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes.contains(AirData.Type.BLE_FIRM)) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateBleFirm() setting is force update.");
            return true;
        }

        if (!mBleFirmSetting.isEnable()) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateBleFirm() setting is disable.");
            return false;
        }

        int verWatch = RemoteCasioWatchFeaturesService.VersionInformation.BLE_FIRM_VER.getVersion(aData.getVersionInformation());
        int verApp = mBleFirmVersion.getAppVersion();
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateBleFirm() ver watch=" + verWatch + ", app=" + verApp);
        // A negative version means unreadable data on either side; the update is skipped rather
        // than attempted.
        if (verWatch < 0 || verApp < 0) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateBleFirm() invalid version data.");
            return false;
        }

        if (verWatch >= verApp) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateBleFirm() no update.");
            return false;
        }

        return true;
    }

    /**
     * Same single-version rule as checkUpdateBleFirm without the position filter: files present,
     * forced wins, disabled loses, both versions non-negative, update only when the watch is
     * behind.
     */
    private boolean checkUpdateCasioFirm(ConditionDataInfo aData) {
        if (mCasioFirmVersion == null || mCasioFirmSetting == null) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateCasioFirm() nothing data.");
            return false;
        }

        if (CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes.contains(AirData.Type.CASIO_FIRM)) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateCasioFirm() setting is force update.");
            return true;
        }

        if (!mCasioFirmSetting.isEnable()) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateCasioFirm() setting is disable.");
            return false;
        }

        int verWatch = RemoteCasioWatchFeaturesService.VersionInformation.CASIO_FIRM.getVersion(aData.getVersionInformation());
        int verApp = mCasioFirmVersion.getAppVersion();
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateCasioFirm() ver watch=" + verWatch + ", app=" + verApp);
        if (verWatch < 0 || verApp < 0) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateCasioFirm() invalid version data.");
            return false;
        }

        if (verWatch >= verApp) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateCasioFirm() no update.");
            return false;
        }

        return true;
    }

    /**
     * Two comparisons decide: the DST version against the bundled DST info's watch version, and
     * the DST id version against the id file's app version unless the device type skips id
     * checking. Either one behind makes the update due. Example: DST version 10/10 with id 2/3
     * returns true with the id check and false without it.
     */
    private boolean checkUpdateDstData(ConditionDataInfo aData) {
        if (mDstIdVersion == null || mDstIdSetting == null) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateDstData() nothing data.");
            return false;
        }

        if (CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes.contains(AirData.Type.DST_INFO)) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateDstData() setting is force update.");
            return true;
        }

        if (!mDstIdSetting.isEnable()) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateDstData() setting is disable.");
            return false;
        }

        // デバイスタイプによっては DstId をチェックしない。
        boolean checkDstId = !mDeviceType.isNoCheckAirDataVersionDstId();
        int verWatchDstVer = RemoteCasioWatchFeaturesService.VersionInformation.DST_VERSION.getVersion(aData.getVersionInformation());
        int verAppDstVer = mAirData.getDstInfo().getDstVersion().getWatchVersion();
        int verWatchDstId = RemoteCasioWatchFeaturesService.VersionInformation.DST_ID.getVersion(aData.getVersionInformation());
        int verAppDstId = mDstIdVersion.getAppVersion();
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateDstData() checkDstId=" + checkDstId + ", dst-ver watch=" + verWatchDstVer + ", app=" + verAppDstVer + ", dst-id watch=" + verWatchDstId + ", app=" + verAppDstId);
        // With the id check skipped, negative id versions do not block the decision; only the DST
        // versions must be valid.
        if (verWatchDstVer < 0 || verAppDstVer < 0 || (checkDstId && (verWatchDstId < 0 || verAppDstId < 0))) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateDstData() invalid version data.");
            return false;
        }

        if (verWatchDstVer >= verAppDstVer && (!checkDstId || verWatchDstId >= verAppDstId)) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateDstData() no update.");
            return false;
        }

        return true;
    }

    /**
     * Compares both the map version and the TZ-DST table version; either one behind makes the
     * update due, while any negative value on either side cancels it. Example: map 7/7 with table
     * 3/4 returns true.
     */
    private boolean checkUpdateGpsMap(ConditionDataInfo aData) {
        if (mMapVersion == null || mMapSetting == null) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateGpsMap() nothing data.");
            return false;
        }

        if (CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes.contains(AirData.Type.MAP)) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateGpsMap() setting is force update.");
            return true;
        }

        if (!mMapSetting.isEnable()) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateGpsMap() setting is disable.");
            return false;
        }

        int verWatchMap = RemoteCasioWatchFeaturesService.VersionInformation.MAP.getVersion(aData.getVersionInformation());
        int verAppMap = mMapVersion.getMapVersion();
        int verWatchTzDstTbl = RemoteCasioWatchFeaturesService.VersionInformation.TZ_DST_TBL.getVersion(aData.getVersionInformation());
        int verAppTzDstTbl = mMapVersion.getTzDstTblVersion();
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateGpsMap() map-ver watch=" + verWatchMap + ", app=" + verAppMap + ", tz-dst-tbl-ver watch=" + verWatchTzDstTbl + ", app=" + verAppTzDstTbl);
        if (verWatchMap < 0 || verAppMap < 0 || verWatchTzDstTbl < 0 || verAppTzDstTbl < 0) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateGpsMap() invalid version data.");
            return false;
        }

        if (verWatchMap >= verAppMap && verWatchTzDstTbl >= verAppTzDstTbl) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateGpsMap() no update.");
            return false;
        }

        return true;
    }

    /**
     * Same single-version rule as checkUpdateCasioFirm, comparing the watch's SONY_FIRM entry with
     * the version file.
     */
    private boolean checkUpdateSonyFirm(ConditionDataInfo aData) {
        if (mSonyFirmVersion == null || mSonyFirmSetting == null) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateSonyFirm() nothing data.");
            return false;
        }

        if (CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes.contains(AirData.Type.SONY_FIRM)) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateSonyFirm() setting is force update.");
            return true;
        }

        if (!mSonyFirmSetting.isEnable()) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateSonyFirm() setting is disable.");
            return false;
        }

        int verWatch = RemoteCasioWatchFeaturesService.VersionInformation.SONY_FIRM.getVersion(aData.getVersionInformation());
        int verApp = mSonyFirmVersion.getAppVersion();
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateSonyFirm() ver watch=" + verWatch + ", app=" + verApp);
        if (verWatch < 0 || verApp < 0) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateSonyFirm() invalid version data.");
            return false;
        }

        if (verWatch >= verApp) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateSonyFirm() no update.");
            return false;
        }

        return true;
    }

    /**
     * Compares the watch's REWRITABLE_WATCH_SOFT entry with the SOTB version file, using the same
     * single-version rule as the firmware checks.
     */
    private boolean checkUpdateSotbWatchSoft(ConditionDataInfo aData) {
        if (mSotbWatchSoftVersion == null || mSotbWatchSoftSetting == null) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateSotbWatchSoft() nothing data.");
            return false;
        }

        if (CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes.contains(AirData.Type.SOTB_WATCH_SOFT)) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateSotbWatchSoft() setting is force update.");
            return true;
        }

        if (!mSotbWatchSoftSetting.isEnable()) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateSotbWatchSoft() setting is disable.");
            return false;
        }

        int verWatch = RemoteCasioWatchFeaturesService.VersionInformation.REWRITABLE_WATCH_SOFT.getVersion(aData.getVersionInformation());
        int verApp = mSotbWatchSoftVersion.getAppVersion();
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateSotbWatchSoft() ver watch=" + verWatch + ", app=" + verApp);
        if (verWatch < 0 || verApp < 0) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateSotbWatchSoft() invalid version data.");
            return false;
        }

        if (verWatch >= verApp) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateSotbWatchSoft() no update.");
            return false;
        }

        return true;
    }

    /**
     * Only the rewritable watch software version decides; the protect version is read here for the
     * log, while loadWatchSoftFiles uses it to select the files.
     */
    private boolean checkUpdateWatchSoft(ConditionDataInfo aData) {
        if (mWatchSoftVersion == null || mWatchSoftSetting == null) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateWatchSoft() nothing data.");
            return false;
        }

        // A forced WATCH_SOFT update is honoured for every connection kind except 5, which falls
        // through to the normal enable and version tests instead of returning true.
        if (CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes.contains(AirData.Type.WATCH_SOFT)) {
            // 接続種別 5 の場合だけ強制更新しない。
            if (mKindsOfConnection != 5) {
                Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateWatchSoft() setting is force update.");
                return true;
            } else {
                Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateWatchSoft() setting is force update, kind-of-connection is reconnect return setting.");
            }
        }

        if (!mWatchSoftSetting.isEnable()) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateWatchSoft() setting is disable.");
            return false;
        }

        int verProtect = RemoteCasioWatchFeaturesService.VersionInformation.PROTECT_WATCH_SOFT.getVersion(aData.getVersionInformation());
        int verWatch = RemoteCasioWatchFeaturesService.VersionInformation.REWRITABLE_WATCH_SOFT.getVersion(aData.getVersionInformation());
        int verApp = mWatchSoftVersion.getAppVersion();
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateWatchSoft() protect-ver=" + verProtect + ", ver watch=" + verWatch + ", app=" + verApp);
        if (verWatch < 0 || verApp < 0) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateWatchSoft() invalid version data.");
            return false;
        }

        if (verWatch >= verApp) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateWatchSoft() no update.");
            return false;
        }

        return true;
    }

    /**
     * Ends a running sequence: stops the handler thread (queued timeouts go with its queue),
     * unregisters the user-interface and BLE listeners, releases the connection token, then
     * reports the result and a completed-all event. It needs the looper and callback set by
     * updateAirData, writeWatchSetting or the foreground rerun.
     */
    private void finish(boolean aSuccess) {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - finish()");

        // スレッド終了
        mHandlerThreadLooper.quit();

        // 登録解除
        mGattClientService.removeAirDataUserInterface(mAirDataUserInterface);
        mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);

        // Null-checked and cleared so a repeated call cannot release the same token twice.
        if (mConnectionProcessToken != null) {
            mConnectionProcessToken.releaseToken();
            mConnectionProcessToken = null;
        }

        // 終了通知
        mCallback.onFinish(aSuccess);
        // Sent whether aSuccess is true or false, after the sequence callback.
        mGattClientService.notifyAirDataUpdateCompletedAll(mConnectWatchClient.getDevice());
    }

    /**
     * Connection kinds 13 and 14. When an update is due on these, it runs at once only if
     * isEnableUpdateForAutoConnectOnNotParttime allows it; otherwise a foreground-only rerun is
     * queued and a reminder may be posted.
     */
    private boolean isAutoConnectOnNotPartime() {
        return (mKindsOfConnection == 14
                || mKindsOfConnection == 13);
    }

    /**
     * Kinds 3, 13 and 14; only these can produce the reconnect reminder in
     * sendPleaseReconnectForAirDataUpdateNotification.
     */
    private boolean isAutoTimeConnection() {
        return (mKindsOfConnection == 3
                || mKindsOfConnection == 14
                || mKindsOfConnection == 13);
    }

    /**
     * Delegates to AirData's per-device table and logs each refusal so skipped kinds show up in
     * the log.
     */
    private static boolean isEnableAirDataForDeviceType(AirData.Type aAirDataType, CasioLibUtil.DeviceType aDeviceType) {
        if (!AirData.isEnableAirDataForDeviceType(aAirDataType, aDeviceType)) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - isEnableAirDataForDeviceType() return false. airDataType=" + aAirDataType + ", deviceType=" + aDeviceType);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Allows an immediate update only while the app is in the foreground and the connection token
     * was not obtained from the app's settings screen; either condition alone blocks it.
     */
    private boolean isEnableUpdateForAutoConnectOnNotParttime() {
        boolean isApplicationInForeground = CasioLib.getInstance().getActivityLifecycleCallbacks().isApplicationInForeground();
        boolean lockFromAppSetting = mConnectWatchClient.isGetConnectionProcessTokenFromAppSetting();
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - isEnableUpdateForNotPartTime() isApplicationInForeground=" + isApplicationInForeground + ", lockFromAppSetting=" + lockFromAppSetting);

        if (!isApplicationInForeground) {
            return false;
        }

        if (lockFromAppSetting) {
            return false;
        }

        return true;
    }

    /**
     * Kinds 0, 1, 5, 9 and 10 write any due update immediately, with no foreground test, deferral
     * or reminder.
     */
    private boolean isManualConnection() {
        return (mKindsOfConnection == 0
                || mKindsOfConnection == 1
                || mKindsOfConnection == 5
                || mKindsOfConnection == 9
                || mKindsOfConnection == 10);
    }

    /**
     * True from 09:00 up to but excluding 21:00 on the corrected clock: 20:59 gives true, 21:00
     * gives false. Keeps reconnect reminders in daytime.
     */
    private boolean isNoonTimeOnLocalTime() {
        int locatTimeHours = TimeCorrectInfo.getInstance().currentCalendar().get(GregorianCalendar.HOUR_OF_DAY);
        return (9 <= locatTimeHours && locatTimeHours < 21); // 9 AM - 9 PM
    }

    /**
     * Loads the version file, then the setting (using the version's preset flag), then the data
     * file named by the setting; each step runs only when the previous one loaded. The fields are
     * replaced only when all three exist, so a partial load leaves checkUpdateBleFirm reporting
     * missing files.
     */
    private void loadBleFirmFiles() {
        BleFirmVersion bleFirmVersion = BleFirmVersion.load(mGattClientService, mDeviceType);
        BleFirmSetting bleFirmSetting = null;
        if (bleFirmVersion != null) {
            bleFirmSetting = BleFirmSetting.load(mGattClientService, bleFirmVersion.isUsePreset(), mDeviceType);
        }
        BleFirmData bleFirmData = null;
        if (bleFirmSetting != null) {
            bleFirmData = BleFirmData.load(mGattClientService, bleFirmVersion.isUsePreset(), mDeviceType, bleFirmSetting.getFileName());
        }

        // 条件設定、バージョン情報、ファイルはそろっている必要があるのでチェックする。
        if (bleFirmVersion != null && bleFirmSetting != null && bleFirmData != null) {
            mBleFirmVersion = bleFirmVersion;
            mBleFirmSetting = bleFirmSetting;
            mBleFirmData = bleFirmData;
        }
    }

    /**
     * Same three-stage load as loadBleFirmFiles for CASIO_FIRM; the fields change only when
     * version, setting and data all load.
     */
    private void loadCasioFirmFiles() {
        CasioFirmVersion casioFirmVersion = CasioFirmVersion.load(mGattClientService, mDeviceType);
        CasioFirmSetting casioFirmSetting = null;
        if (casioFirmVersion != null) {
            casioFirmSetting = CasioFirmSetting.load(mGattClientService, casioFirmVersion.isUsePreset(), mDeviceType);
        }
        CasioFirmData casioFirmData = null;
        if (casioFirmSetting != null) {
            casioFirmData = CasioFirmData.load(mGattClientService, casioFirmVersion.isUsePreset(), mDeviceType, casioFirmSetting.getFileName());
        }

        // 条件設定、バージョン情報、ファイルはそろっている必要があるのでチェックする。
        if (casioFirmVersion != null && casioFirmSetting != null && casioFirmData != null) {
            mCasioFirmVersion = casioFirmVersion;
            mCasioFirmSetting = casioFirmSetting;
            mCasioFirmData = casioFirmData;
        }
    }


    /**
     * Full load: version information followed by the watch condition.
     */
    private void loadConditionData(IOnLoadConditionDataCallback aCallback) {
        loadConditionData(aCallback, false);
    }

    /**
     * バージョン情報(what=1)、ウォッチコンディション(what=2)を順に読み込み、コールバックで返す。
     * what=999 はエラー終了。
     */
    private void loadConditionData(final IOnLoadConditionDataCallback aCallback, final boolean aOnlyVersionInformation) {
        // Installs a one-shot handler. The version reply triggers the condition read unless only
        // versions are wanted; the condition reply stores battery, temperature, flash status and
        // versions in the result record before calling back. mClose is set before each callback,
        // so late replies or timeouts cannot call it a second time.
        Log.d(Log.Tag.BLUETOOTH,
              "AirDataSequence - loadConditionData() onlyVersionInformation=" + aOnlyVersionInformation);
        // Replaces whatever handler was active; from here on the previous phase receives no
        // replies.
        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            private boolean mClose = false;
            private ConditionDataInfo mCallbackData = new ConditionDataInfo();

            @Override
            public void handleMessage(Message aMessage) {
                if (mClose) {
                    return;
                }
                Object obj = aMessage.obj;
                byte[] data = null;
                switch (aMessage.what) {
                    case MSG_FINISH_READ_VERSION_INFORMATION:
                        if (obj instanceof byte[]) {
                            data = (byte[]) obj;
                        }
                        // A reply without a byte[] payload counts as a failure and takes the same
                        // path as a timeout.
                        if (data == null) {
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }
                        mCallbackData.setVersionInformation(data);
                        if (!aOnlyVersionInformation) {
                            // The second read is chained on this same handler, and returning here
                            // leaves mClose false so the condition reply is still accepted.
                            requestReadWatchCondition();
                            return;
                        }
                        mClose = true;
                        aCallback.onLoad(mCallbackData);
                        break;
                    case MSG_FINISH_READ_WATCH_CONDITION:
                        if (obj instanceof byte[]) {
                            data = (byte[]) obj;
                        }
                        if (data == null) {
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }
                        mCallbackData.setWatchCondition(data);
                        mClose = true;
                        // Only the full two-read load updates the result record; the version-only
                        // load used by checkUpdate leaves it untouched.
                        mResultInfo.updateConditionData(mCallbackData.getBatteryLevel(),
                                mCallbackData.getTemperature(), mCallbackData.getFlashStatus(),
                                mCallbackData.getVersionInformation());
                        aCallback.onLoad(mCallbackData);
                        break;
                    case MSG_INTERRUPT_ABNORMAL:
                        mClose = true;
                        // Null tells the caller the load failed; the update chain then finishes
                        // with false and checkUpdate returns an empty set.
                        aCallback.onLoad(null);
                        break;
                    default:
                        break;
                }
            }
        };
        // Sent only after the handler is installed, so both its timeout and its reply land on this
        // handler.
        requestReadVersionInformation();
    }

    private void loadWatchSoftFiles(ConditionDataInfo aInfo) {
        GattClientService          cs = mGattClientService;
        CasioLibUtil.DeviceType    dt = mDeviceType;
        WatchSoftVersion           vr = null;
        WatchSoftSetting           st = null;
        WatchSoftData              dt2 = null;
        RemoteCasioWatchFeaturesService.VersionInformation vi = RemoteCasioWatchFeaturesService.VersionInformation.PROTECT_WATCH_SOFT;
        int                        protectWatchSoft = 0;

        // The watch's protect version selects the file set; every loader below receives it.
        protectWatchSoft = vi.getVersion(aInfo.getVersionInformation());
        vr = WatchSoftVersion.load(cs, dt, protectWatchSoft);
        st = vr == null ? null : WatchSoftSetting.load(cs, vr.isUsePreset(), dt, protectWatchSoft);
        dt2= st == null ? null : WatchSoftData.load(cs, vr.isUsePreset(), dt, st.getFileName(), protectWatchSoft);

        // As with the other loaders, the fields change only when version, setting and data all
        // loaded.
        if (vr == null || st == null || dt2 == null) {
            return;
        }
        mWatchSoftVersion = vr;
        mWatchSoftSetting = st;
        mWatchSoftData = dt2;
    }

    private void loadDstDataFiles() {
        // Loads DST id version, setting and data in sequence; the setting names the data file.
        DstIdVersion    vr = DstIdVersion.load(mGattClientService, mDeviceType);
        DstIdSetting    st = vr == null ? null : DstIdSetting.load(mGattClientService, vr.isUsePreset(), mDeviceType);
        DstIdData       dt = st == null ? null : DstIdData.load(mGattClientService, vr.isUsePreset(), mDeviceType, st.getFileName ());
        if (vr == null || st == null || dt == null) {
            return;
        }
        mDstIdVersion = vr;
        mDstIdSetting = st;
        mDstIdData = dt;
    }

    private void loadGpsMapFiles() {
        // Loads map version, setting and map data in sequence, each only if the previous one
        // succeeded.
        MapVersion  vr = MapVersion.load(mGattClientService, mDeviceType);
        MapSetting  st = vr == null ? null : MapSetting.load(mGattClientService, vr.isUsePreset(), mDeviceType);
        MapData     dt = st == null ? null : MapData.load(mGattClientService, vr.isUsePreset(), mDeviceType, st.getFileName ());

        if (vr == null || st == null || dt == null) {
            return;
        }
        mMapVersion = vr;
        mMapSetting = st;
        mMapData = dt;
    }

    /**
     * SONY のファームウェアデータは事前には読み込まず、バージョンと設定のみを保持する。
     */
    private void loadSonyFirmFiles() {
        // Only version and setting are kept; if either fails to load, both fields stay as they
        // were and checkUpdateSonyFirm reports missing data.
        SonyFirmVersion vr = SonyFirmVersion.load(mGattClientService, mDeviceType);
        SonyFirmSetting st = vr == null ? null : SonyFirmSetting.load(mGattClientService, vr.isUsePreset(), mDeviceType);

        if (vr == null || st == null) {
            return;
        }
        mSonyFirmVersion = vr;
        mSonyFirmSetting = st;
    }

    /**
     * 必要時に {@link #mSonyFirmVersion} / {@link #mSonyFirmSetting} を使いファイルを読み込み、そのデータを返す。
     */
    private byte[] loadSonyFirmData(byte aAreaNumber) {
        // Area 0 and area 1 pick the setting's two file names; any other area number, or a null
        // name, returns null, which the write handler turns into an abnormal interrupt. The file
        // is read on each call, passing the version's preset flag to the loader.
        String           fileName = null;
        SonyFirmVersion  vr = mSonyFirmVersion;
        SonyFirmSetting  st = mSonyFirmSetting;
        SonyFirmData     dt = null;

        if (vr == null || st == null) {
            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - loadSonyFirmData() version or setting is null.");
            return null;
        }

        if (aAreaNumber == 0) {
            fileName = st.getFileNameArea0();
        }
        else if (aAreaNumber == 1) {
            fileName = st.getFileNameArea1();
        }

        if (fileName == null) {
            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - loadSonyFirmData() unknown area number. num=" + aAreaNumber);
            return null;
        }

        dt = SonyFirmData.load(mGattClientService, vr.isUsePreset(), mDeviceType, fileName);
        if (dt == null) {
            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - loadSonyFirmData() load data failed.");
            return null;
        }

        return dt.getData();
    }

    /**
     * SOTB 専用
     *
     * データは事前には読み込まず、バージョンと設定のみを保持する。
     */
    private void loadSotbWatchSoftFiles() {
        SotbWatchSoftVersion vr = SotbWatchSoftVersion.load(mGattClientService, mDeviceType);
        SotbWatchSoftSetting st = vr == null ? null : SotbWatchSoftSetting.load(mGattClientService, vr.isUsePreset(), mDeviceType);

        if (vr == null || st == null) {
            return;
        }
        mSotbWatchSoftVersion = vr;
        mSotbWatchSoftSetting = st;
    }

    /**
     * SOTB 専用
     *
     * 必要時に {@link #mSotbWatchSoftVersion} / {@link #mSotbWatchSoftSetting} を使いファイルを読み込み、そのデータを返す。
     */
    private byte[] loadSotbWatchSoftData(byte aAreaNumber) {
        // Same area selection and per-call loading as loadSonyFirmData, for the SOTB watch
        // software files.
        String                 fileName = null;
        SotbWatchSoftVersion   vr = mSotbWatchSoftVersion;
        SotbWatchSoftSetting   st = mSotbWatchSoftSetting;
        SotbWatchSoftData      dt = null;

        if (vr == null || st == null) {
            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - loadSotbWatchSoftData() version or setting is null.");
            return null;
        }

        if (aAreaNumber == 0) {
            fileName = st.getFileNameArea0();
        }
        else if (aAreaNumber == 1) {
            fileName = st.getFileNameArea1();
        }

        if (fileName == null) {
            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - loadSotbWatchSoftData() unknown area number. num=" + aAreaNumber);
            return null;
        }

        dt = SotbWatchSoftData.load(mGattClientService, vr.isUsePreset(), mDeviceType, fileName);
        if (dt == null) {
            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - loadSotbWatchSoftData() load data failed.");
            return null;
        }

        return dt.getData();
    }

    /**
     * Watch-software step. Clears the DST fields and, with condition info (re-read when aInfo is
     * null), takes the SOTB or ordinary path. When nothing is due it continues at
     * nextFromWatchSoft; when an update is due, manual kinds and permitted kinds 13/14 write it
     * through updateBleFirmBeforeWriteWatchSoft, and every other case ends the sequence with
     * finish(false) after an optional foreground rerun and reminder.
     */
    private void nextFromDstData(final ConditionDataInfo aInfo) {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - nextFromDstData()");
        mDstIdVersion = null;
        mDstIdSetting = null;
        mDstIdData = null;

        IOnLoadConditionDataCallback    callback = new IOnLoadConditionDataCallback() {
            @Override
            public void onLoad(ConditionDataInfo aInfo) {
                // A failed condition read falls through to the finish(false) at the end, as does
                // every due update that cannot run now.
                if (aInfo != null) {
                    if (mDeviceType.isUseSotbWatchSoft()) {
                        if (!isEnableAirDataForDeviceType(AirData.Type.SOTB_WATCH_SOFT, mDeviceType)) {
                            nextFromWatchSoft(aInfo);
                            return;
                        }
                        loadSotbWatchSoftFiles();
                        if (!checkUpdateSotbWatchSoft(aInfo)) {
                            nextFromWatchSoft(aInfo);
                            return;
                        }

                        // Manual kinds write now; kinds 13 and 14 write now only when allowed,
                        // else queue a foreground-only rerun; other kinds only get the reminder.
                        // Every path that does not return here ends with finish(false).
                        if (isManualConnection()) {
                            // 手動接続時は、すぐに更新用の接続を実行する
                            updateBleFirmBeforeWriteWatchSoft(aInfo);
                            return;
                        }
                        else if (isAutoConnectOnNotPartime()) {
                            if (isEnableUpdateForAutoConnectOnNotParttime()) {
                                // すぐに更新用の接続を実行する
                                updateBleFirmBeforeWriteWatchSoft(aInfo);
                                return;
                            }
                            else {
                                setRunUpdateAirDataOnForegroundTask(aInfo);
                            }
                        }
                        // Posts nothing unless the connection kind, day, time of day and flash
                        // state allow it; see sendPleaseReconnectForAirDataUpdateNotification.
                        sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.SOTB_WATCH_SOFT, aInfo);
                    }
                    else {
                        if (!isEnableAirDataForDeviceType(AirData.Type.WATCH_SOFT, mDeviceType)) {
                            nextFromWatchSoft(aInfo);
                            return;
                        }
                        loadWatchSoftFiles(aInfo);
                        if (!checkUpdateWatchSoft(aInfo)) {
                            nextFromWatchSoft(aInfo);
                            return;
                        }

                        if (isManualConnection()) {
                            // 手動接続時は、すぐに更新用の接続を実行する
                            updateBleFirmBeforeWriteWatchSoft(aInfo);
                            return;
                        }
                        else if (isAutoConnectOnNotPartime()) {
                            if (isEnableUpdateForAutoConnectOnNotParttime()) {
                                // すぐに更新用の接続を実行する
                                updateBleFirmBeforeWriteWatchSoft(aInfo);
                                return;
                            }
                            else {
                                setRunUpdateAirDataOnForegroundTask(aInfo);
                            }
                        }
                        sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.WATCH_SOFT, aInfo);
                    }
                }
                else {
                    Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - nextFromDstData() failed load condition data.");
                }
                // Reached for a failed load and for every postponed update; the chain does not
                // continue to later data kinds.
                finish(false);
            }
        };

        // Null means a write may have changed the watch, so condition info is read again before
        // deciding; otherwise the caller's info is reused synchronously on the current thread.
        if (aInfo == null) {
            loadConditionData(callback);
        }
        else {
            callback.onLoad(aInfo);
        }
    }

    /**
     * Last decision of the chain: BLE firmware flagged to follow watch software. When the device
     * type lacks it or nothing is due, nextFromBleFirm ends the chain successfully; a completed
     * write does the same, a failed write ends with finish(false), and a postponed one ends with
     * false after a possible rerun and reminder.
     */
    private void nextFromCasioFirm(ConditionDataInfo aInfo) {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - nextFromCasioFirm()");
        mCasioFirmVersion = null;
        mCasioFirmSetting = null;
        mCasioFirmData = null;

        IOnLoadConditionDataCallback    callback = new IOnLoadConditionDataCallback() {
            @Override
            public void onLoad(ConditionDataInfo aInfo) {
                if (aInfo != null) {
                    if (isEnableAirDataForDeviceType(AirData.Type.BLE_FIRM, mDeviceType)) {
                        loadBleFirmFiles();
                        // false keeps only BLE firmware flagged to be written after watch
                        // software; firmware flagged to precede it was handled in
                        // updateBleFirmBeforeWriteWatchSoft.
                        if (!checkUpdateBleFirm(aInfo, false)) {
                            nextFromBleFirm();
                            return;
                        }
                        if (isManualConnection()) {
                            // 手動接続時は、すぐに更新処理を実行する
                            writeBleFirm(aInfo, new IOnWriteCallback() {
                                @Override
                                public void onWrite(WriteState aState) {
                                    Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - nextFromCasioFirm() writeBleFirm completed state=" + aState);
                                    if (aState == WriteState.COMPLETED) {
                                        nextFromBleFirm();
                                    }
                                    else {
                                        finish(false);
                                    }
                                }
                            });
                            return;
                        }
                        else if (isAutoConnectOnNotPartime()) {
                            if (isEnableUpdateForAutoConnectOnNotParttime()) {
                                // すぐに更新処理を実行する
                                writeBleFirm(aInfo, new IOnWriteCallback() {
                                    @Override
                                    public void onWrite(WriteState aState) {
                                        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - nextFromCasioFirm() writeBleFirm completed state=" + aState);
                                        if (aState == WriteState.COMPLETED) {
                                            nextFromBleFirm();
                                        }
                                        else {
                                            finish(false);
                                        }
                                    }
                                });
                                return;
                            }
                            else {
                                setRunUpdateAirDataOnForegroundTask(aInfo);
                            }
                        }
                        sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.BLE_FIRM, aInfo);
                    }
                    else {
                        nextFromBleFirm();
                        return;
                    }
                }
                else {
                    Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - nextFromSonyFirm() failed load condition data.");
                }
                finish(false);
            }
        };

        if (aInfo == null) {
            loadConditionData(callback);
        }
        else {
            callback.onLoad(aInfo);
        }
    }

    /**
     * Successful end of the update chain: drops the BLE firmware objects and finishes with true.
     */
    private void nextFromBleFirm() {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - nextFromBleFirm()");
        mBleFirmVersion = null;
        mBleFirmSetting = null;
        mBleFirmData = null;
        finish(true);
    }

/**
 * ウォッチへのエアデータ更新を行うシーケンスです。
 */

    /**
     * GPSマップの次の処理（ソニーファーム）を行います。
     * @param aBeforeInfo 事前読み込みした条件情報
     */
    private void nextFromGpsMap(final ConditionDataInfo aBeforeInfo) {
        // Clears the map fields, then decides on SONY_FIRM with the same pattern as the other
        // steps: skip to the next step when unsupported or not due, write now for manual or
        // permitted kinds, otherwise end the sequence.
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - nextFromGpsMap()");

        mMapVersion = null;
        mMapSetting = null;
        mMapData = null;

        IOnLoadConditionDataCallback callback = new IOnLoadConditionDataCallback() {
            @Override
            public void onLoad(ConditionDataInfo aInfo) {
                if (aInfo != null) {
                    // ソニーファームが更新できない機種なら次の処理を開始します。
                    if (!isEnableAirDataForDeviceType(AirData.Type.SONY_FIRM, mDeviceType)) {
                        nextFromSonyFirm(aInfo); // 次の処理に回す
                        return;
                    }

                    // ソニーファームのファイルを読み込ませる
                    loadSonyFirmFiles();

                    // 更新すべきかを判定する
                    if (!checkUpdateSonyFirm(aInfo)) {
                        // ソニーファームの更新をしないので次の処理に回す
                        nextFromSonyFirm(aInfo);
                        return;
                    }

                    // ソニーファームを更新する
                    if (isManualConnection()) {
                        // writeSonyFirm continues at nextFromSonyFirm after a completed transfer
                        // and finishes with false after a failed one.
                        writeSonyFirm(aInfo);
                        return;
                    }
                    if (isAutoConnectOnNotPartime()) {
                        if (isEnableUpdateForAutoConnectOnNotParttime()) {
                            writeSonyFirm(aInfo);
                            return;
                        }
                        // Kinds 13 and 14 without permission queue a foreground-only rerun and
                        // then still fall to the reminder and finish(false).
                        setRunUpdateAirDataOnForegroundTask(aInfo);

                        sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.SONY_FIRM, aInfo);
                    } else {
                        // Kinds that are neither manual nor 13/14 only get the reminder before the
                        // sequence ends.
                        sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.SONY_FIRM, aInfo);
                    }
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - nextFromGpsMap() failed load condition data.");
                }

                // 全て終了
                finish(false);
            }
        };
        if (aBeforeInfo == null) {
            loadConditionData(callback);
        } else {
            callback.onLoad(aBeforeInfo);
        }
    }

    /**
     * ソニーファームの次の処理（CASIOファーム）を行います。
     * @param aBeforeInfo 事前読み込みした条件情報
     */
    private void nextFromSonyFirm(final ConditionDataInfo aBeforeInfo) {
        // Clears the SONY_FIRM fields and decides on CASIO_FIRM the same way; a completed
        // writeCasioFirm re-enters at nextFromCasioFirm with freshly read condition info.
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - nextFromGpsMap()");

        mSonyFirmVersion = null;
        mSonyFirmSetting = null;

        IOnLoadConditionDataCallback callback = new IOnLoadConditionDataCallback() {
            @Override
            public void onLoad(ConditionDataInfo aInfo) {
                if (aInfo != null) {
                    // CASIOファームが更新できない機種なら次の処理を開始します。
                    if (!isEnableAirDataForDeviceType(AirData.Type.CASIO_FIRM, mDeviceType)) {
                        nextFromCasioFirm(aInfo);
                        return;
                    }

                    // CASIOファームのファイルを読み込ませる
                    loadCasioFirmFiles();

                    // 更新すべきかを判定する
                    if (!checkUpdateCasioFirm(aInfo)) {
                        // CASIOファームの更新をしないので次の処理に回す
                        nextFromCasioFirm(aInfo);
                        return;
                    }

                    // CASIOファームを更新する
                    if (isManualConnection()) {
                        // writeCasioFirm chains to nextFromCasioFirm(null) on completion, so the
                        // condition is read again before the BLE firmware decision.
                        writeCasioFirm(aInfo);
                        return;
                    }
                    if (isAutoConnectOnNotPartime()) {
                        if (isEnableUpdateForAutoConnectOnNotParttime()) {
                            writeCasioFirm(aInfo);
                            return;
                        }
                        setRunUpdateAirDataOnForegroundTask(aInfo);

                        sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.CASIO_FIRM, aInfo);
                    } else {
                        sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.CASIO_FIRM, aInfo);
                    }
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - nextFromSonyFirm() failed load condition data.");
                }

                // 全て終了
                finish(false);
            }
        };
        if (aBeforeInfo == null) {
            loadConditionData(callback);
        } else {
            callback.onLoad(aBeforeInfo);
        }
    }

    /**
     * ウォッチソフトの次の処理（GPSマップ）を行います。
     * @param aBeforeInfo 事前読み込みした条件情報
     */
    private void nextFromWatchSoft(final ConditionDataInfo aBeforeInfo) {
        // Drops both watch software field sets and the BLE firmware set, whose pre-watch-software
        // part is done by now, then decides on the GPS map. BLE firmware is loaded again later, in
        // nextFromCasioFirm.
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - nextFromWatchSoft()");

        mBleFirmVersion = null;
        mBleFirmSetting = null;
        mBleFirmData = null;
        mWatchSoftVersion = null;
        mWatchSoftSetting = null;
        mWatchSoftData = null;
        mSotbWatchSoftVersion = null;
        mSotbWatchSoftSetting = null;

        IOnLoadConditionDataCallback callback = new IOnLoadConditionDataCallback() {
            @Override
            public void onLoad(ConditionDataInfo aInfo) {
                if (aInfo != null) {
                    // GPSマップが更新できない機種なら次の処理を開始します。
                    if (!isEnableAirDataForDeviceType(AirData.Type.MAP, mDeviceType)) {
                        nextFromGpsMap(aInfo); // 次の処理に回す
                        return;
                    }

                    // GPSマップのファイルを読み込ませる
                    loadGpsMapFiles();

                    // 更新すべきかを判定する
                    if (!checkUpdateGpsMap(aInfo)) {
                        // GPSマップの更新をしないので次の処理に回す
                        nextFromGpsMap(aInfo);
                        return;
                    }

                    // マップを更新する
                    if (isManualConnection()) {
                        // writeGpsMap re-enters at nextFromGpsMap(null) after a completed
                        // transfer.
                        writeGpsMap(aInfo);
                        return;
                    }
                    if (isAutoConnectOnNotPartime()) {
                        if (isEnableUpdateForAutoConnectOnNotParttime()) {
                            writeGpsMap(aInfo);
                            return;
                        }
                        setRunUpdateAirDataOnForegroundTask(aInfo);

                        sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.MAP, aInfo);
                    } else {
                        sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.MAP, aInfo);
                    }
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - nextFromWatchSoft() failed load condition data.");
                }

                // 全て終了
                finish(false);
            }
        };
        if (aBeforeInfo == null) {
            loadConditionData(callback);
        } else {
            callback.onLoad(aBeforeInfo);
        }
    }

    /**
     * エアデータの進捗状況を通知します。
     * @param type エアデータ種別
     * @param progress 進捗状態(0～100)
     * @param isCancel キャンセルされたか(trueの時、キャンセル)
     */
    private void notifyAirDataProgress(AirData.Type type, int progress, boolean isCancel) {
        // DST_INFO progress is never forwarded; every other type is reported to the service
        // together with the cancel flag.
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - notifyAirDataProgress() progress=" + progress +", canceled=" + isCancel);
        if (type != AirData.Type.DST_INFO) {
            mGattClientService.notifyAirDataProgressUpdated(
                    mWatchInfo.getDevice(), type, progress, isCancel);
        }
    }

    /**
     * エアデータの進捗状況を通知します。
     * @param type エアデータ種別
     * @param offset 現在のオフセット位置
     * @param dataSize 全体のサイズ
     * @param isCancel キャンセルされたか(trueの時、キャンセル)
     */
    private void notifyAirDataProgress(AirData.Type type, long offset, long dataSize, boolean isCancel) {
        // Ignores a non-positive size, which also avoids dividing by zero. The percentage is
        // lowered by 5 and held within 0..95 so that only a completed write reports 100: offset
        // 5000 of 10000 gives 45, offset 0 gives 0, and the full size gives 95.
        if (dataSize <= 0) {
            return;
        }

        int percent = (int) ((offset * 100) / dataSize) - 5;
        percent = Math.max(0, percent);
        percent = Math.min(95, percent);

        notifyAirDataProgress(type, percent, isCancel);
    }

    /**
     * ウォッチ設定情報を読み込みます。<br>
     * 異常で終了した場合は、コールバックに{@link WriteState#CANCEL_ABNORMAL}が返されます。
     * @param aCallback コールバック
     */
    private void readWatchSetting(final IOnWriteCallback aCallback) {
        // After watch software data is written, reads every setting the device type supports
        // inside a DRSP transaction of category 12, copies the connection's cache into WatchInfo,
        // stores a one-hour limit for writeWatchSetting, and ends the transaction. Each completion
        // names the next read, and unsupported settings complete at once through a self-sent
        // message. Success records the result and flags the next disconnection without calling
        // aCallback; failures call it with CANCEL_ABNORMAL.
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - readWatchSetting()");

        // Category 12 must be the target before the start command; otherwise DRSP notifications
        // for it would reach this handler as abnormal interrupts.
        mWatchFeatureServiceListener.setTargetDataRequestSPCategories((byte) 12);
        // With WT5 city support the per-index DST, city and location lists are read six times and
        // the DST watch state three times, instead of twice and once.
        final boolean useReadCityName5 = mDeviceType.isUseWT5City();
        // ウォッチ設定の読み込み
        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            private int mReadDstWatchStateCount = 0;
            private int mReadDstSettingCount = 0;
            private int mReadCityNameCount = 0;
            private int mReadLocationAndRadioInformationCount = 0;
            private int mReadTimerNameCount = 0;
            private int mReadTideDataCount = 0;
            private int mReadReminderNameCount = 0;
            private int mReadSettingForReminderCount = 0;
            private boolean mClose = false;

            @Override
            public void handleMessage(Message msg) {
                if (mClose) {
                    return;
                }

                switch (msg.what) {
                    // デバイスのＤＳＴウォッチ状態を取得
                    case MSG_FINISH_WRITE_DRSP_START_TRANSACTION:
                        requestReadDstWatchState();
                        break;
                    case MSG_FINISH_READ_DST_WATCH_STATE:
                        // Without WT5 support the first completion moves on (one read); with it
                        // the third completion does (three reads).
                        if (++mReadDstWatchStateCount >= 3 || !useReadCityName5) {
                            // デバイスのＤＳＴ情報を取得
                            requestReadDstSetting();
                        } else {
                            // デバイスのＤＳＴウォッチ状態を取得する
                            requestReadDstWatchState();
                        }
                        break;
                    // デバイスのＤＳＴ情報を取得
                    case MSG_FINISH_READ_DST_SETTING:
                        // Moves on after the second completion, or the sixth with WT5 support, so
                        // 2 or 6 DST settings are read, each request without an index.
                        if (++mReadDstSettingCount >= 2 && (!useReadCityName5 || mReadDstSettingCount >= 6)) {
                            // デバイスの都市情報を取得
                            requestReadCityName((byte) 0);
                        } else {
                            // デバイスのＤＳＴ情報を取得
                            requestReadDstSetting();
                        }
                        break;
                    // デバイスの都市情報を取得
                    case MSG_FINISH_READ_CITY_NAME:
                        // The completion count doubles as the next index: indices 0 and 1 without
                        // WT5 support, 0 through 5 with it.
                        if (++mReadCityNameCount >= 2 && (!useReadCityName5 || mReadCityNameCount >= 6)) {
                            // デバイスの地名情報／ラジオ放送局情報を取得
                            requestReadLocationAndRadioInformation((byte) 0);
                        } else {
                            requestReadCityName((byte) (mReadCityNameCount));
                        }
                        break;
                    // デバイスの地名情報／ラジオ放送局情報を取得
                    case MSG_FINISH_READ_LOCATION_AND_RADIO_INFORMATION:
                        // Same counting as the city names: location and radio entries 0 and 1, or
                        // 0 through 5 with WT5 support.
                        if (++mReadLocationAndRadioInformationCount >= 2 && (!useReadCityName5 || mReadLocationAndRadioInformationCount >= 6)) {
                            // デバイスの基本設定を取得
                            requestReadSettingForBasic();
                        } else {
                            requestReadLocationAndRadioInformation((byte) (mReadLocationAndRadioInformationCount));
                        }
                        break;
                    // デバイスのセンサー設定を取得
                    case MSG_FINISH_READ_SETTING_FOR_BASIC:
                        requestReadSettingForSensor();
                        break;
                    // デバイスのALM設定を取得
                    case MSG_FINISH_READ_SETTING_FOR_SENSOR:
                        requestReadSettingForALM();
                        break;
                    // デバイスのTMR設定を取得
                    case MSG_FINISH_READ_SETTING_FOR_ALM:
                        requestReadSettingForTMR();
                        break;
                    // デバイスのSTW設定を取得
                    case MSG_FINISH_READ_SETTING_FOR_TMR:
                        requestReadSettingForSTWTargetTime();
                        break;
                    // デバイスのプログラムTMR設定を取得
                    case MSG_FINISH_READ_SETTING_FOR_STW_TARGET_TIME:
                        requestReadSettingForProgramTMR();
                        break;
                    // デバイスのタイマー名情報を取得
                    case MSG_FINISH_READ_SETTING_FOR_PROGRAM_TMR:
                        requestReadTimerName((byte) 1);
                        break;
                    case MSG_FINISH_READ_TIMER_NAME:
                        // Timer names 1 to 5: after the k-th completion with k below 5, index k+1
                        // is read; the fifth completion moves to the exercise setting.
                        if (++mReadTimerNameCount < 5) {
                            requestReadTimerName((byte) (mReadTimerNameCount + 1));
                        } else {
                            // デバイスのエクササイズ設定を取得
                            requestReadSettingForExercise();
                        }
                        break;
                    // デバイスの潮汐データを取得
                    case MSG_FINISH_READ_SETTING_FOR_EXERCISE:
                        requestReadTideData((byte) 2);
                        break;
                    case MSG_FINISH_READ_TIDE_DATA:
                        // Tide data units 2 to 5: the first request uses 2, completions 1 to 3
                        // request 3, 4 and 5, and the fourth completion moves on.
                        if (++mReadTideDataCount < 4) {
                            requestReadTideData((byte) (mReadTideDataCount + 2));
                        } else {
                            // デバイスのリマインダー名情報を取得
                            requestReadReminderName((byte) 1);
                        }
                        break;
                    // デバイスのリマインダー名情報を取得
                    case MSG_FINISH_READ_REMINDER_NAME:
                        // Reminder names 1 to 5, counted like the timer names.
                        if (++mReadReminderNameCount < 5) {
                            requestReadReminderName((byte) (mReadReminderNameCount + 1));
                        } else {
                            // デバイスのリマインダー設定を取得
                            requestReadSettingForReminder((byte) 1);
                        }
                        break;
                    case MSG_FINISH_READ_SETTING_FOR_REMINDER:
                        // Reminder settings 1 to 5, counted like the timer names; the fifth
                        // completion moves to the run mode face setting.
                        if (++mReadSettingForReminderCount < 5) {
                            requestReadSettingForReminder((byte) (mReadSettingForReminderCount + 1));
                        } else {
                            // デバイスのランモード文字盤設定を取得
                            requestReadSettingForRunModeFace();
                        }
                        break;
                    // デバイスのカスタムアラート設定を取得
                    case MSG_FINISH_READ_SETTING_FOR_RUN_MODE_FACE:
                        requestReadSettingForCustomAlert();
                        break;
                    // デバイスのランモード計測設定を取得
                    case MSG_FINISH_READ_SETTING_FOR_CUSTOM_ALERT:
                        requestReadSettingForRunMeasurement();
                        break;
                    // デバイスの心拍モニター設定を取得
                    case MSG_FINISH_READ_SETTING_FOR_RUN_MEASUREMENT:
                        requestReadSettingForHeartRateMonitor();
                        break;
                    // デバイスの通知方法設定を取得
                    case MSG_FINISH_READ_SETTING_FOR_HEART_RATE_MONITOR:
                        requestReadSettingForNotificationMethod();
                        break;
                    // デバイスの通知マネージャを取得
                    case MSG_FINISH_READ_SETTING_FOR_NOTIFICATION_METHOD:
                        requestReadNotificationManager();
                        break;
                    // デバイスの目標値設定を取得
                    case MSG_FINISH_READ_NOTIFICATION_MANAGER:
                        requestReadSettingForTargetValue();
                        break;
                    // デバイスのユーザープロフィール設定を取得
                    case MSG_FINISH_READ_SETTING_FOR_TARGET_VALUE:
                        requestReadSettingForUserProfile();
                        break;
                    // デバイスの現在地印設定を取得
                    case MSG_FINISH_READ_SETTING_FOR_USER_PROFILE:
                        requestReadSettingForMarkingNaviPoint();
                        break;
                    // デバイスのモードカスタマイズ２設定を取得
                    case MSG_FINISH_READ_SETTING_FOR_MARKING_NAVI_POINT:
                        requestReadSettingForModeCustomize2();
                        break;
                    // 読み込み完了後のデータ要求
                    case MSG_FINISH_READ_SETTING_FOR_MODE_CUSTOMIZE_2:
                        // 読み込んだ値をキャッシュにコピーする
                        mWatchInfo.setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());

                        // キャッシュの値を確認
                        mWatchInfo.getRemoteValueCache().dump();

                        // 現在から１時間後をウォッチ設定上限時刻として設定する。
                        long nextHour = TimeCorrectInfo.getInstance().currentTimeMillis() + TimeUnit.HOURS.toMillis(1);
                        // writeWatchSetting proceeds only if called before this moment, and it
                        // clears the value in every case.
                        mWatchInfo.setTime(WatchInfo.TimeDataType.WRITE_WATCH_SETTING_LIMIT_ON_AIR_DATA, nextHour);

                        mGattClientService.saveWatchInfo(mWatchInfo);
                        mGattClientService.updateWatchInfoConnectedTime(mWatchInfo, mKindsOfConnection);
                        // Ends the category-12 transaction; its completion arrives as
                        // MSG_FINISH_WRITE_DRSP_END_TRANSACTION below.
                        requestWriteDataRequestSP((byte) 4, (byte) 12);
                        break;
                    // 読み込みシーケンスの正常終了
                    case MSG_FINISH_WRITE_DRSP_END_TRANSACTION:
                        // Success closes this handler without calling aCallback; the result is
                        // recorded and the client is told the next disconnection follows a watch
                        // software update.
                        mClose = true;
                        mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                        mResultInfo.finishWriteAirData();
                        mConnectWatchClient.setNextDisconnectedIsUpdateWatchSoft();
                        break;
                    case MSG_INTERRUPT_ABNORMAL:
                        mClose = true;
                        // The caller restores its own handler and category and aborts the
                        // transfer.
                        aCallback.onWrite(WriteState.CANCEL_ABNORMAL);
                        break;
                }
            }
        };
        // Starts the transaction; its completion message begins the read chain with the DST watch
        // state.
        requestWriteDataRequestSP((byte) 0, (byte) 12);
    }

    /**
     * Casio City Name Request コマンドを送信します。
     * @param watchNo ウォッチ番号
     */
    private void requestReadCityName(byte watchNo) {
        // Skips straight to the completion message when the device type does not read city names
        // during ROM updates, so the chain's counting still advances. The timeout is armed only if
        // the reply is not already queued, so a reply that arrived during the call does not leave
        // a stray abnormal interrupt behind.
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestReadCityName() watchNo=" + watchNo);
        final Handler cHandler = mCurrentHandler;
        // A null device type counts as supporting the read.
        if (mDeviceType != null && !mDeviceType.isUseReadAndWriteCityNameOnUpdateROM()) {
            //未対応の場合次のコマンド処理に進む
            cHandler.sendEmptyMessage(MSG_FINISH_READ_CITY_NAME);
            return;
        }
        mWatchFeaturesService.readCasioCityName(watchNo);
        if (!cHandler.hasMessages(MSG_FINISH_READ_CITY_NAME)) {
            // 応答待ちのタイムアウトを設定
            cHandler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * DST Setting Request コマンドを送信します。
     */
    private void requestReadDstSetting() {
        // No capability test: every device reads DST settings, and the request carries no index,
        // so readWatchSetting simply repeats it 2 or 6 times.
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestReadDstSetting()");
        final Handler cHandler = mCurrentHandler;
        mWatchFeaturesService.readCasioDstSetting();
        if (!cHandler.hasMessages(MSG_FINISH_READ_DST_SETTING)) {
            // 応答待ちのタイムアウトを設定
            cHandler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * DST Watch State Request コマンドを送信します。
     */
    private void requestReadDstWatchState() {
        // No capability test; called once or three times depending on WT5 support.
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestReadDstWatchState()");
        final Handler cHandler = mCurrentHandler;
        mWatchFeaturesService.readCasioDstWatchState();
        if (!cHandler.hasMessages(MSG_FINISH_READ_DST_WATCH_STATE)) {
            cHandler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Location And Radio Information Request コマンドを送信します。
     * @param watchNo ウォッチ番号
     */
    private void requestReadLocationAndRadioInformation(byte watchNo) {
        // Skipped by sending the completion at once when the device type does not read location
        // and radio information during ROM updates; watchNo selects the entry.
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestReadLocationAndRadioInformation() watchNo=" + watchNo);
        final Handler cHandler = mCurrentHandler;
        if (mDeviceType != null && !mDeviceType.isUseReadAndWriteLocationAndRadioInformationOnUpdateROM()) {
            //未対応の場合次のコマンド処理に進む
            cHandler.sendEmptyMessage(MSG_FINISH_READ_LOCATION_AND_RADIO_INFORMATION);
            return;
        }
        mWatchFeaturesService.readLocationAndRadioInformation(watchNo);
        if (!cHandler.hasMessages(MSG_FINISH_READ_LOCATION_AND_RADIO_INFORMATION)) {
            // 応答待ちのタイムアウトを設定
            cHandler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Notification Manager Request コマンドを送信します。
     */
    private void requestReadNotificationManager() {
        // Skipped when the device type has no notification manager; otherwise one read without an
        // index.
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestReadNotificationManager()");
        final Handler cHandler = mCurrentHandler;
        if (mDeviceType != null && !mDeviceType.isEnableNotificationManager()) {
            //未対応の場合次のコマンド処理に進む
            cHandler.sendEmptyMessage(MSG_FINISH_READ_NOTIFICATION_MANAGER);
            return;
        }
        mWatchFeaturesService.readCasioNotificationManager();
        if (!cHandler.hasMessages(MSG_FINISH_READ_NOTIFICATION_MANAGER)) {
            // 応答待ちのタイムアウトを設定
            cHandler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
        }
    }

// Request methods that read or write watch settings, send the request and schedule a timeout
// message on the current handler. Message 999 reports a failed or timed-out request.

    /**
     * Request to read Reminder Name
     * @param watchNo   watch number
     */
    private void requestReadReminderName(byte watchNo) {
        // The reminder-setting capability gates both reminder names and reminder settings; when it
        // is off each of the five steps completes at once.
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestReadReminderName()"
                        + " unit=" + watchNo);

        final Handler handler = mCurrentHandler;
        if (mDeviceType != null) {
            if (!mDeviceType.isEnableReminderSetting()) {
                handler.sendEmptyMessage(MSG_FINISH_READ_REMINDER_NAME);
                return;
            }
        }

        mWatchFeaturesService.readCasioReminderName(watchNo);

        if (!handler.hasMessages(MSG_FINISH_READ_REMINDER_NAME)) {
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Request to read setting for ALM
     */
    private void requestReadSettingForALM() {
        // Skipped when the device type has no alarm setting.
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestReadSettingForALM()");

        final Handler handler = mCurrentHandler;
        if (mDeviceType != null) {
            if (!mDeviceType.isEnableAlmSetting()) {
                handler.sendEmptyMessage(MSG_FINISH_READ_SETTING_FOR_ALM);
                return;
            }
        }

        mWatchFeaturesService.readCasioSettingForALM();

        if (!handler.hasMessages(MSG_FINISH_READ_SETTING_FOR_ALM)) {
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Request to read setting for Basic
     */
    private void requestReadSettingForBasic() {
        // Skipped when the device type does not read the basic setting during ROM updates; this is
        // the step after the location and radio entries.
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestReadSettingForBasic()");

        final Handler handler = mCurrentHandler;
        if (mDeviceType != null) {
            if (!mDeviceType.isUseReadAndWriteSettingForBasicOnUpdateROM()) {
                handler.sendEmptyMessage(MSG_FINISH_READ_SETTING_FOR_BASIC);
                return;
            }
        }

        mWatchFeaturesService.readCasioSettingForBasic();

        if (!handler.hasMessages(MSG_FINISH_READ_SETTING_FOR_BASIC)) {
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Request to read setting for CustomAlert
     */
    private void requestReadSettingForCustomAlert() {
        // Skipped when the device type has no custom alert setting.
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestReadSettingForCustomAlert()");

        final Handler handler = mCurrentHandler;
        if (mDeviceType != null) {
            if (!mDeviceType.isEnableCustomAlertSetting()) {
                handler.sendEmptyMessage(MSG_FINISH_READ_SETTING_FOR_CUSTOM_ALERT);
                return;
            }
        }

        mWatchFeaturesService.readCasioSettingForCustomAlert();

        if (!handler.hasMessages(MSG_FINISH_READ_SETTING_FOR_CUSTOM_ALERT)) {
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Request to read setting for exercise
     */
    private void requestReadSettingForExercise() {
        // Skipped when the device type has no exercise setting; the next step reads tide data
        // starting at unit 2.
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestReadSettingForExercise()");

        final Handler handler = mCurrentHandler;
        if (mDeviceType != null) {
            if (!mDeviceType.isEnableExerciseSetting()) {
                handler.sendEmptyMessage(MSG_FINISH_READ_SETTING_FOR_EXERCISE);
                return;
            }
        }

        mWatchFeaturesService.readCasioSettingForExercise();

        if (!handler.hasMessages(MSG_FINISH_READ_SETTING_FOR_EXERCISE)) {
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Request to read setting for HeartRateMonitor
     */
    private void requestReadSettingForHeartRateMonitor() {
        // Skipped when the device type has no heart rate monitor setting.
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestReadSettingForHeartRateMonitor()");

        final Handler handler = mCurrentHandler;
        if (mDeviceType != null) {
            if (!mDeviceType.isEnableHeartRateMonitorSetting()) {
                handler.sendEmptyMessage(MSG_FINISH_READ_SETTING_FOR_HEART_RATE_MONITOR);
                return;
            }
        }

        mWatchFeaturesService.readCasioSettingForHeartRateMonitor();

        if (!handler.hasMessages(MSG_FINISH_READ_SETTING_FOR_HEART_RATE_MONITOR)) {
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Request to read setting for MarkingNaviPoint
     */
    private void requestReadSettingForMarkingNaviPoint() {
        // Skipped when the device type has no marking navi point setting.
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestReadSettingForMarkingNaviPoint()");

        final Handler handler = mCurrentHandler;
        if (mDeviceType != null) {
            if (!mDeviceType.isEnableMarkingNaviPointSetting()) {
                handler.sendEmptyMessage(MSG_FINISH_READ_SETTING_FOR_MARKING_NAVI_POINT);
                return;
            }
        }

        mWatchFeaturesService.readCasioSettingForMarkingNaviPoint();

        if (!handler.hasMessages(MSG_FINISH_READ_SETTING_FOR_MARKING_NAVI_POINT)) {
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Request to read setting for ModeCustomize2
     */
    private void requestReadSettingForModeCustomize2() {
        // Skipped when the device type has no mode customize 2 setting; its completion ends the
        // read chain.
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestReadSettingForModeCustomize2()");

        final Handler handler = mCurrentHandler;
        if (mDeviceType != null) {
            if (!mDeviceType.isEnableModeCustomize2Setting()) {
                handler.sendEmptyMessage(MSG_FINISH_READ_SETTING_FOR_MODE_CUSTOMIZE_2);
                return;
            }
        }

        mWatchFeaturesService.readCasioSettingForModeCustomize2();

        if (!handler.hasMessages(MSG_FINISH_READ_SETTING_FOR_MODE_CUSTOMIZE_2)) {
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Request to read setting for NotificationMethod
     */
    private void requestReadSettingForNotificationMethod() {
        // Skipped when the device type has no notification method setting.
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestReadSettingForNotificationMethod()");

        final Handler handler = mCurrentHandler;
        if (mDeviceType != null) {
            if (!mDeviceType.isEnableNotificationMethodSetting()) {
                handler.sendEmptyMessage(MSG_FINISH_READ_SETTING_FOR_NOTIFICATION_METHOD);
                return;
            }
        }

        mWatchFeaturesService.readCasioSettingForNotificationMethod();

        if (!handler.hasMessages(MSG_FINISH_READ_SETTING_FOR_NOTIFICATION_METHOD)) {
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Request to read setting for ProgramTMR
     */
    private void requestReadSettingForProgramTMR() {
        // Skipped when the device type has no program timer setting; its completion starts the
        // timer name reads at index 1.
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestReadSettingForProgramTMR()");

        final Handler handler = mCurrentHandler;
        if (mDeviceType != null) {
            if (!mDeviceType.isEnableProgramTmrSetting()) {
                handler.sendEmptyMessage(MSG_FINISH_READ_SETTING_FOR_PROGRAM_TMR);
                return;
            }
        }

        mWatchFeaturesService.readCasioSettingForProgramTMR();

        if (!handler.hasMessages(MSG_FINISH_READ_SETTING_FOR_PROGRAM_TMR)) {
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Request to read setting for Reminder
     * @param watchNo watch number
     */
    private void requestReadSettingForReminder(byte watchNo) {
        // Skipped under the same reminder capability as the names; watchNo runs 1 to 5.
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestReadSettingForReminder()"
                        + " unit=" + watchNo);

        final Handler handler = mCurrentHandler;
        if (mDeviceType != null) {
            if (!mDeviceType.isEnableReminderSetting()) {
                handler.sendEmptyMessage(MSG_FINISH_READ_SETTING_FOR_REMINDER);
                return;
            }
        }

        mWatchFeaturesService.readCasioSettingForReminder(watchNo);

        if (!handler.hasMessages(MSG_FINISH_READ_SETTING_FOR_REMINDER)) {
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Request to read setting for RunMeasurement
     */
    private void requestReadSettingForRunMeasurement() {
        // Skipped when the device type has no run measurement setting.
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestReadSettingForRunMeasurement()");

        final Handler handler = mCurrentHandler;
        if (mDeviceType != null) {
            if (!mDeviceType.isEnableRunMeasurementSetting()) {
                handler.sendEmptyMessage(MSG_FINISH_READ_SETTING_FOR_RUN_MEASUREMENT);
                return;
            }
        }

        mWatchFeaturesService.readCasioSettingForRunMeasurement();

        if (!handler.hasMessages(MSG_FINISH_READ_SETTING_FOR_RUN_MEASUREMENT)) {
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Request to read setting for RunModeFace
     */
    private void requestReadSettingForRunModeFace() {
        // Skipped when the device type has no run mode face setting.
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestReadSettingForRunModeFace()");

        final Handler handler = mCurrentHandler;
        if (mDeviceType != null) {
            if (!mDeviceType.isEnableRunModeFaceSetting()) {
                handler.sendEmptyMessage(MSG_FINISH_READ_SETTING_FOR_RUN_MODE_FACE);
                return;
            }
        }

        mWatchFeaturesService.readCasioSettingForRunModeFace();

        if (!handler.hasMessages(MSG_FINISH_READ_SETTING_FOR_RUN_MODE_FACE)) {
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Request to read setting for STWTargetTime
     */
    private void requestReadSettingForSTWTargetTime() {
        // Skipped when the device type has no stopwatch target time setting.
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestReadSettingForSTWTargetTime()");

        final Handler handler = mCurrentHandler;
        if (mDeviceType != null) {
            if (!mDeviceType.isEnableStwTargetTimeSetting()) {
                handler.sendEmptyMessage(MSG_FINISH_READ_SETTING_FOR_STW_TARGET_TIME);
                return;
            }
        }

        mWatchFeaturesService.readCasioSettingForSTWTargetTime();

        if (!handler.hasMessages(MSG_FINISH_READ_SETTING_FOR_STW_TARGET_TIME)) {
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Request to read setting for Sensor
     */
    private void requestReadSettingForSensor() {
        // Skipped when the device type does not read and write the sensor setting.
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestReadSettingForSensor()");

        final Handler handler = mCurrentHandler;
        if (mDeviceType != null) {
            if (!mDeviceType.isUseReadAndWriteSettingForSensor()) {
                handler.sendEmptyMessage(MSG_FINISH_READ_SETTING_FOR_SENSOR);
                return;
            }
        }

        mWatchFeaturesService.readCasioSettingForSensor();

        if (!handler.hasMessages(MSG_FINISH_READ_SETTING_FOR_SENSOR)) {
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Request to read setting for TMR
     */
    private void requestReadSettingForTMR() {
        // Skipped when the device type has no timer setting.
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestReadSettingForTMR()");

        final Handler handler = mCurrentHandler;
        if (mDeviceType != null) {
            if (!mDeviceType.isEnableTmrSetting()) {
                handler.sendEmptyMessage(MSG_FINISH_READ_SETTING_FOR_TMR);
                return;
            }
        }

        mWatchFeaturesService.readCasioSettingForTMR();

        if (!handler.hasMessages(MSG_FINISH_READ_SETTING_FOR_TMR)) {
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Request to read setting for TargetValue
     */
    private void requestReadSettingForTargetValue() {
        // Skipped when the device type has no target value setting.
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestReadSettingForTargetValue()");

        final Handler handler = mCurrentHandler;
        if (mDeviceType != null) {
            if (!mDeviceType.isEnableTargetValueSetting()) {
                handler.sendEmptyMessage(MSG_FINISH_READ_SETTING_FOR_TARGET_VALUE);
                return;
            }
        }

        mWatchFeaturesService.readCasioSettingForTargetValue();

        if (!handler.hasMessages(MSG_FINISH_READ_SETTING_FOR_TARGET_VALUE)) {
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Request to read setting for UserProfile
     */
    private void requestReadSettingForUserProfile() {
        // Skipped when the device type has no user profile setting.
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestReadSettingForUserProfile()");

        final Handler handler = mCurrentHandler;
        if (mDeviceType != null) {
            if (!mDeviceType.isEnableUserProfileSetting()) {
                handler.sendEmptyMessage(MSG_FINISH_READ_SETTING_FOR_USER_PROFILE);
                return;
            }
        }

        mWatchFeaturesService.readCasioSettingForUserProfile();

        if (!handler.hasMessages(MSG_FINISH_READ_SETTING_FOR_USER_PROFILE)) {
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Request to read Tide Data
     * @param watchNo   watch number
     */
    private void requestReadTideData(byte watchNo) {
        // Skipped when the device type has no tide data; watchNo runs 2 to 5.
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestReadTideData()"
                        + " unit=" + watchNo);

        final Handler handler = mCurrentHandler;
        if (mDeviceType != null) {
            if (!mDeviceType.isEnableTideData()) {
                handler.sendEmptyMessage(MSG_FINISH_READ_TIDE_DATA);
                return;
            }
        }

        mWatchFeaturesService.readCasioTideData(watchNo);

        if (!handler.hasMessages(MSG_FINISH_READ_TIDE_DATA)) {
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Request to read Timer Name
     * @param watchNo   watch number
     */
    private void requestReadTimerName(byte watchNo) {
        // Skipped when the device type has no timer name setting; watchNo runs 1 to 5.
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestReadTimerName()"
                        + " unit=" + watchNo);

        final Handler handler = mCurrentHandler;
        if (mDeviceType != null) {
            if (!mDeviceType.isEnableTimerNameSetting()) {
                handler.sendEmptyMessage(MSG_FINISH_READ_TIMER_NAME);
                return;
            }
        }

        mWatchFeaturesService.readCasioTimerName(watchNo);

        if (!handler.hasMessages(MSG_FINISH_READ_TIMER_NAME)) {
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }


    /**
     * Request to read Version Information
     */
    private void requestReadVersionInformation() {
        // No capability test; loadConditionData's handler is the one that expects the completion
        // message.
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestReadVersionInformation()");

        final Handler handler = mCurrentHandler;
        mWatchFeaturesService.readCasioVersionInformation();

        if (!handler.hasMessages(MSG_FINISH_READ_VERSION_INFORMATION)) {
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Request to read Watch Condition
     */
    private void requestReadWatchCondition() {
        // Second read of loadConditionData; its payload carries battery, temperature and flash
        // status.
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestReadWatchCondition()");

        final Handler handler = mCurrentHandler;
        mWatchFeaturesService.readCasioWatchCondition();

        if (!handler.hasMessages(MSG_FINISH_READ_WATCH_CONDITION)) {
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }



    /**
     * Request to write Name of City
     * @param watchNo   watch number
     */
    private void requestWriteCityName(byte watchNo) {
        // Writes the cached city name entry for watchNo; unlike the read, a missing cache entry
        // sends the abnormal interrupt at once instead of waiting for the timeout.
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestWriteCityName()"
                        + " watchNo=" + watchNo);

        final Handler handler = mCurrentHandler;
        if (mDeviceType != null) {
            if (!mDeviceType.isUseReadAndWriteCityNameOnUpdateROM()) {
                handler.sendEmptyMessage(MSG_FINISH_WRITE_CITY_NAME);
                return;
            }
        }

        byte[] cityNameValue = mWatchInfo.getRemoteValueCache().getCityNameValue(watchNo);
        if (cityNameValue == null) {
            Log.w(Log.Tag.BLUETOOTH, "no City Name data");
            handler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
            return;
        }

        mWatchFeaturesService.writeCasioCityName(cityNameValue);

        if (!handler.hasMessages(MSG_FINISH_WRITE_CITY_NAME)) {
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Request to write Convoy data
     * @param convoyData    Convoy data
     */
    private void requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData convoyData) {
        // Maps the convoy kind to the completion message to expect (1 air data information, 3 fail
        // reason, 4 connection parameter, 5 air data chunk), queues that message with the listener
        // before writing, then arms the timeout. Any other kind aborts at once without writing.
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestWriteConvoy()"
                        + " data=" + CasioLibUtil.toHaxString(convoyData.getData()));

        final Handler handler = mCurrentHandler;
        final int msgId;
        byte kindOfData = convoyData.getKindOfData();

        switch (kindOfData) {
            case 1:
                msgId = MSG_FINISH_WRITE_CONVOY_AIR_DATA_INFORMATION;
                break;
            case 3:
                msgId = MSG_FINISH_WRITE_CONVOY_FAIL_REASON;
                break;
            case 4:
                msgId = MSG_FINISH_WRITE_CONVOY_CONNECTION_PARAMETER;
                break;
            case 5:
                msgId = MSG_FINISH_WRITE_CONVOY_AIR_DATA;
                break;
            default:
                Log.w(Log.Tag.BLUETOOTH, "unknown kindOfData. kindOfData=" + kindOfData);
                handler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                return;
        }

        // Queued before the write so even an immediate reply finds it; the list is FIFO because a
        // chunk write and a fail reason write may both be outstanding.
        mWatchFeatureServiceListener.setOneTimeWriteConvoyCallbackMsg(msgId);
        mWatchFeaturesService.writeCasioConvoy(convoyData.getData());

        if (!handler.hasMessages(msgId)) {
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Request to write ConvoyCCC
     * @param enabled   whether enabled or not
     */
    private void requestWriteConvoyCcc(boolean enabled) {
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestWriteConvoyCcc() enable=" + enabled);

        final Handler handler = mCurrentHandler;
        // 5 and 6 are the values of MSG_FINISH_WRITE_CONVOY_CCC_ENABLE and
        // MSG_FINISH_WRITE_CONVOY_CCC_DISABLE.
        final int msgId = (enabled ? 5 : 6);

        // The listener keeps a single slot for CCC completions, shared with the DRSP CCC write, so
        // the two CCC writes must not overlap; writeData issues them one after the other.
        mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(msgId);
        mWatchFeaturesService.writeEnabledCasioConvoyNotification(enabled);

        if (!handler.hasMessages(msgId)) {
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Request to write WFSDataRequestSP
     * @param commands  commands
     * @param data data
     */
    private void requestWriteDataRequestSP(byte commands, byte data) {
        // Maps the DRSP command to its completion message: 0 start, 3 abort, 4 end, 6 restart
        // sector, 7 sector end confirmed, 8 sector failed, 9 all data confirmed. The message is
        // queued FIFO with the listener before the write; an unknown command aborts at once.
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestWriteWFSDataRequestSP()"
                        + " commands=" + commands);

        final Handler handler = mCurrentHandler;
        final int msgId;

        if (commands == 0) {
            msgId = MSG_FINISH_WRITE_DRSP_START_TRANSACTION;
        } else if (commands == 3) {
            msgId = MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION;
        } else if (commands == 4) {
            msgId = MSG_FINISH_WRITE_DRSP_END_TRANSACTION;
        } else if (commands == 6) {
            msgId = MSG_FINISH_WRITE_DRSP_RESTART_SECTOR;
        } else if (commands == 7) {
            msgId = MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END;
        } else if (commands == 8) {
            msgId = MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_FAIL;
        } else if (commands == 9) {
            msgId = MSG_FINISH_WRITE_DRSP_CONFIRMATION_ALL_DATA;
        } else {
            Log.w(Log.Tag.BLUETOOTH, "unknown commands. commands=" + commands);
            handler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
            return;
        }

        mWatchFeatureServiceListener.setOneTimeWriteDataRequestSPCallbackMsg(msgId);
        mWatchFeaturesService.writeCasioDataRequestSP(commands, data, 0x00);

        if (!handler.hasMessages(msgId)) {
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Request to write DataRequestSPCcc
     * @param enabled whether enabled or not
     */
    private void requestWriteDataRequestSPCcc(boolean enabled) {
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestWriteDataRequestSPCcc()"
                        + " enable=" + enabled);

        final Handler handler = mCurrentHandler;
        // 3 and 4 are the values of MSG_FINISH_WRITE_DRSP_CCC_ENABLE and
        // MSG_FINISH_WRITE_DRSP_CCC_DISABLE.
        final int msgId = (enabled ? 3 : 4);

        mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(msgId);
        mWatchFeaturesService.writeEnabledCasioDataRequestSPNotification(enabled);

        if (!handler.hasMessages(msgId)) {
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }


    // ************************************************************ Members */


    // ***************************************************** Request Method */

    /**
     * request write Casio DST Setting.
     *
     * @param dstIndex
     *            DST Index
     */
    private void requestWriteDstSetting(byte dstIndex) {
        // Writes back the DST setting cached at dstIndex by readWatchSetting; there is no
        // capability test, and a missing cache entry aborts at once.
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteDstSetting() watchNo=" + dstIndex);

        final Handler currentHandler = mCurrentHandler;

        final byte[] value = mWatchInfo.getRemoteValueCache().getDstSettingValue(dstIndex);
        if (value == null) {
            Log.w(Log.Tag.BLUETOOTH, "no DST Setting data");
            // message 999 reports a failed step, either at once or after the result timeout
            currentHandler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
            return;
        }
        mWatchFeaturesService.writeCasioDstSetting(value);

        if (!currentHandler.hasMessages(MSG_FINISH_WRITE_DST_SETTING)) {
            currentHandler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * request write Casio DSTWatch State.
     *
     * @param dstIndex
     *            DST Index
     */
    private void requestWriteDstWatchState(final byte dstIndex) {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteDstWatchState() watchNo=" + dstIndex);

        final Handler currentHandler = mCurrentHandler;

        final byte[] value;
        // A negative index writes the whole cached DST watch state characteristic; non-negative
        // indices write the per-index entries used with WT5 city support (0, 2 and 4).
        if (dstIndex < 0) {
            value = mWatchInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                    BleConstants.GattUuid.CASIO_DST_WATCH_STATE);
        } else {
            value = mWatchInfo.getRemoteValueCache().getDstWatchStateValue(dstIndex);
        }
        if (value == null) {
            Log.w(Log.Tag.BLUETOOTH, "no DST Watch State data");
            currentHandler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
            return;
        }
        mWatchFeaturesService.writeCasioDstWatchState(value);

        if (!currentHandler.hasMessages(MSG_FINISH_WRITE_DST_WATCH_STATE)) {
            currentHandler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * request write Location & Radio Information.
     *
     * @param locationParamNo
     *            Location Param No.
     */
    private void requestWriteLocationAndRadioInformation(final byte locationParamNo) {
        // Skipped when the device type does not write location and radio information during ROM
        // updates; otherwise writes the cached entry for locationParamNo or aborts if it is
        // missing.
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteLocationAndRadioInformation() watchNo="
                + locationParamNo);

        final Handler currentHandler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isUseReadAndWriteLocationAndRadioInformationOnUpdateROM()) {
            currentHandler.sendEmptyMessage(MSG_FINISH_WRITE_LOCATION_AND_RADIO_INFORMATION);
            return;
        } else {
            final byte[] value = mWatchInfo.getRemoteValueCache().getLocationAndRadioInformationValue(
                    locationParamNo);
            if (value == null) {
                Log.w(Log.Tag.BLUETOOTH, "no Location & Radio Information data");
                currentHandler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                return;
            }
            mWatchFeaturesService.writeLocationAndRadioInformation(value);
            if (!currentHandler
                    .hasMessages(MSG_FINISH_WRITE_LOCATION_AND_RADIO_INFORMATION)) {
                currentHandler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
            }
            return;
        }
    }

    /**
     * request write Casio Notification Manager.
     */
    private void requestWriteNotificationManager() {
        // Skipped when the device type has no notification manager; otherwise writes the whole
        // cached value after setting its command field.
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteNotificationManager()");

        final Handler currentHandler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isEnableNotificationManager()) {
            currentHandler.sendEmptyMessage(MSG_FINISH_WRITE_NOTIFICATION_MANAGER);
            return;
        } else {
            final byte[] value = mWatchInfo.getRemoteValueCache().get(
                    BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                    BleConstants.GattUuid.CASIO_NOTIFICATION_MANAGER);
            if (value == null) {
                Log.w(Log.Tag.BLUETOOTH, "no NotificationMethod data");
                currentHandler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                return;
            }
            // Overwrites the command field of the cached value just before it is written.
            RemoteCasioWatchFeaturesService.setNotificationManagerCommand(value,
                    (byte) 49);
            mWatchFeaturesService.writeCasioNotificationManager(value);
            if (!currentHandler.hasMessages(MSG_FINISH_WRITE_NOTIFICATION_MANAGER)) {
                currentHandler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
            }
            return;
        }
    }

    /**
     * request write Reminder Name.
     *
     * @param reminderUnit
     *            Reminder Unit
     */
    private void requestWriteReminderName(byte reminderUnit) {
        // Skipped under the reminder capability; writes the cached name for reminderUnit, aborting
        // at once if none was cached.
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteReminderName() unit=" + reminderUnit);

        final Handler currentHandler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isEnableReminderSetting()) {
            currentHandler.sendEmptyMessage(MSG_FINISH_WRITE_REMINDER_NAME);
            return;
        } else {
            final byte[] value = mWatchInfo.getRemoteValueCache().getReminderNameValue(reminderUnit);
            if (value == null) {
                Log.w(Log.Tag.BLUETOOTH, "no Reminder Name data");
                currentHandler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                return;
            }
            mWatchFeaturesService.writeCasioReminderName(value);
            if (!currentHandler.hasMessages(MSG_FINISH_WRITE_REMINDER_NAME)) {
                currentHandler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
            }
            return;
        }
    }

    /**
     * request write Setting for ALM
     */
    private void requestWriteSettingForALM() {
        // Skipped when the device type has no alarm setting; writes the whole cached
        // characteristic value.
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForALM()");

        final Handler currentHandler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isEnableAlmSetting()) {
            currentHandler.sendEmptyMessage(MSG_FINISH_WRITE_SETTING_FOR_ALM);
            return;
        } else {
            final byte[] value = mWatchInfo.getRemoteValueCache().get(
                    BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                    BleConstants.GattUuid.CASIO_SETTING_FOR_ALM);
            if (value == null) {
                Log.w(Log.Tag.BLUETOOTH, "no Setting for ALM data");
                currentHandler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                return;
            }
            mWatchFeaturesService.writeCasioSettingForALM(value);
            if (!currentHandler.hasMessages(MSG_FINISH_WRITE_SETTING_FOR_ALM)) {
                currentHandler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
            }
            return;
        }
    }

    /**
     * request write Setting for Basic
     */
    private void requestWriteSettingForBasic() {
        // Skipped when the device type does not write the basic setting during ROM updates; this
        // is the first whole-value write after the indexed lists.
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForBasic()");

        final Handler currentHandler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isUseReadAndWriteSettingForBasicOnUpdateROM()) {
            currentHandler.sendEmptyMessage(MSG_FINISH_WRITE_SETTING_FOR_BASIC);
            return;
        } else {
            final byte[] value = mWatchInfo.getRemoteValueCache().get(
                    BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                    BleConstants.GattUuid.CASIO_SETTING_FOR_BASIC);
            if (value == null) {
                Log.w(Log.Tag.BLUETOOTH, "no Setting for Basic data");
                currentHandler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                return;
            }
            mWatchFeaturesService.writeCasioSettingForBasic(value);
            if (!currentHandler.hasMessages(MSG_FINISH_WRITE_SETTING_FOR_BASIC)) {
                currentHandler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
            }
            return;
        }
    }

    /**
     * request write Setting for Custom Alert
     */
    private void requestWriteSettingForCustomAlert() {
        // Skipped when the device type has no custom alert setting.
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForCustomAlert()");

        final Handler currentHandler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isEnableCustomAlertSetting()) {
            currentHandler.sendEmptyMessage(MSG_FINISH_WRITE_SETTING_FOR_CUSTOM_ALERT);
            return;
        } else {
            final byte[] value = mWatchInfo.getRemoteValueCache().get(
                    BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                    BleConstants.GattUuid.CASIO_SETTING_FOR_CUSTOM_ALERT);
            if (value == null) {
                Log.w(Log.Tag.BLUETOOTH, "no CustomAlert data");
                currentHandler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                return;
            }
            mWatchFeaturesService.writeCasioSettingForCustomAlert(value);
            if (!currentHandler.hasMessages(MSG_FINISH_WRITE_SETTING_FOR_CUSTOM_ALERT)) {
                currentHandler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
            }
            return;
        }
    }

    /**
     * request write Setting for Exercise
     */
    private void requestWriteSettingForExercise() {
        // Skipped when the device type has no exercise setting; its completion starts the tide
        // data writes at unit 2.
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForExercise()");

        final Handler currentHandler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isEnableExerciseSetting()) {
            currentHandler.sendEmptyMessage(MSG_FINISH_WRITE_SETTING_FOR_EXERCISE);
            return;
        } else {
            final byte[] value = mWatchInfo.getRemoteValueCache().get(
                    BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                    BleConstants.GattUuid.CASIO_SETTING_FOR_EXERCISE);
            if (value == null) {
                Log.w(Log.Tag.BLUETOOTH, "no Exercise data");
                currentHandler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                return;
            }
            mWatchFeaturesService.writeCasioSettingForExercise(value);
            if (!currentHandler.hasMessages(MSG_FINISH_WRITE_SETTING_FOR_EXERCISE)) {
                currentHandler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
            }
            return;
        }
    }

    /**
     * request write Setting for Heart Rate Monitor
     */
    private void requestWriteSettingForHeartRateMonitor() {
        // Skipped when the device type has no heart rate monitor setting.
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForHeartRateMonitor()");

        final Handler currentHandler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isEnableHeartRateMonitorSetting()) {
            currentHandler.sendEmptyMessage(MSG_FINISH_WRITE_SETTING_FOR_HEART_RATE_MONITOR);
            return;
        } else {
            final byte[] value = mWatchInfo.getRemoteValueCache().get(
                    BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                    BleConstants.GattUuid.CASIO_SETTING_FOR_HEART_RATE_MONITOR);
            if (value == null) {
                Log.w(Log.Tag.BLUETOOTH, "no HeartRateMonitor data");
                currentHandler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                return;
            }
            mWatchFeaturesService.writeCasioSettingForHeartRateMonitor(value);
            if (!currentHandler.hasMessages(MSG_FINISH_WRITE_SETTING_FOR_HEART_RATE_MONITOR)) {
                currentHandler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
            }
            return;
        }
    }

    /**
     * request write Setting for Marking NaviPoint
     */
    private void requestWriteSettingForMarkingNaviPoint() {
        // Skipped when the device type has no marking navi point setting.
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForMarkingNaviPoint()");

        final Handler currentHandler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isEnableMarkingNaviPointSetting()) {
            currentHandler.sendEmptyMessage(MSG_FINISH_WRITE_SETTING_FOR_MARKING_NAVI_POINT);
            return;
        } else {
            final byte[] value = mWatchInfo.getRemoteValueCache().get(
                    BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                    BleConstants.GattUuid.CASIO_SETTING_FOR_MARKING_NAVI_POINT);
            if (value == null) {
                Log.w(Log.Tag.BLUETOOTH, "no MarkingNaviPoint data");
                currentHandler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                return;
            }
            mWatchFeaturesService.writeCasioSettingForMarkingNaviPoint(value);
            if (!currentHandler.hasMessages(MSG_FINISH_WRITE_SETTING_FOR_MARKING_NAVI_POINT)) {
                currentHandler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
            }
            return;
        }
    }

    /**
     * request write Setting for ModeCustomize2
     */
    private void requestWriteSettingForModeCustomize2() {
        // Skipped when the device type has no mode customize 2 setting; its completion ends the
        // category-13 transaction.
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForModeCustomize2()");

        final Handler currentHandler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isEnableModeCustomize2Setting()) {
            currentHandler.sendEmptyMessage(MSG_FINISH_WRITE_SETTING_FOR_MODE_CUSTOMIZE_2);
            return;
        } else {
            final byte[] value = mWatchInfo.getRemoteValueCache().get(
                    BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                    BleConstants.GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE_2);
            if (value == null) {
                Log.w(Log.Tag.BLUETOOTH, "no ModeCustomize2 data");
                currentHandler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                return;
            }
            mWatchFeaturesService.writeCasioSettingForModeCustomize2(value);
            if (!currentHandler.hasMessages(MSG_FINISH_WRITE_SETTING_FOR_MODE_CUSTOMIZE_2)) {
                currentHandler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
            }
            return;
        }
    }

    /**
     * request write Setting for NotificationMethod
     */
    private void requestWriteSettingForNotificationMethod() {
        // Skipped when the device type has no notification method setting.
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForNotificationMethod()");

        final Handler currentHandler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isEnableNotificationMethodSetting()) {
            currentHandler.sendEmptyMessage(MSG_FINISH_WRITE_SETTING_FOR_NOTIFICATION_METHOD);
            return;
        } else {
            final byte[] value = mWatchInfo.getRemoteValueCache().get(
                    BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                    BleConstants.GattUuid.CASIO_SETTING_FOR_NOTIFICATION_METHOD);
            if (value == null) {
                Log.w(Log.Tag.BLUETOOTH, "no NotificationMethod data");
                currentHandler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                return;
            }
            mWatchFeaturesService.writeCasioSettingForNotificationMethod(value);
            if (!currentHandler.hasMessages(MSG_FINISH_WRITE_SETTING_FOR_NOTIFICATION_METHOD)) {
                currentHandler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
            }
            return;
        }
    }

    /**
     * request write Setting for Program TMR
     */
    private void requestWriteSettingForProgramTMR() {
        // Skipped when the device type has no program timer setting; its completion starts the
        // timer names at index 1.
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForProgramTMR()");

        final Handler currentHandler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isEnableProgramTmrSetting()) {
            currentHandler.sendEmptyMessage(MSG_FINISH_WRITE_SETTING_FOR_PROGRAM_TMR);
            return;
        } else {
            final byte[] value = mWatchInfo.getRemoteValueCache().get(
                    BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, 
                    BleConstants.GattUuid.CASIO_SETTING_FOR_PROGRAM_TMR);
            if (value == null) {
                Log.w(Log.Tag.BLUETOOTH, "no Program TMR data");
                currentHandler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                return;
            }
            
            mWatchFeaturesService.writeCasioSettingForProgramTMR(value);
            if (!currentHandler.hasMessages(MSG_FINISH_WRITE_SETTING_FOR_PROGRAM_TMR)) {
                currentHandler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
            }
            return;
        }
    }

    /**
     * request write Setting for Reminder.
     *
     * @param reminderUnit
     *            Reminder Unit
     */
    private void requestWriteSettingForReminder(final byte reminderUnit) {
        // Skipped under the reminder capability; reminderUnit runs 1 to 5.
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForReminder() unit=" + reminderUnit);

        final Handler currentHandler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isEnableReminderSetting()) {
            currentHandler.sendEmptyMessage(MSG_FINISH_WRITE_SETTING_FOR_REMINDER);
            return;
        } else {
            final byte[] value = mWatchInfo.getRemoteValueCache().getSettingForReminderValue(reminderUnit);
            if (value == null) {
                Log.w(Log.Tag.BLUETOOTH, "no Setting for Reminder data");
                currentHandler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                return;
            }
            mWatchFeaturesService.writeCasioSettingForReminder(value);
            if (!currentHandler.hasMessages(MSG_FINISH_WRITE_SETTING_FOR_REMINDER)) {
                currentHandler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
            }
            return;
        }
    }

    /**
     * request write Setting for RunMeasurement
     */
    private void requestWriteSettingForRunMeasurement() {
        // Skipped when the device type has no run measurement setting.
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForRunMeasurement()");

        final Handler currentHandler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isEnableRunMeasurementSetting()) {
            currentHandler.sendEmptyMessage(MSG_FINISH_WRITE_SETTING_FOR_RUN_MEASUREMENT);
            return;
        } else {
            final byte[] value = mWatchInfo.getRemoteValueCache().get(
                    BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                    BleConstants.GattUuid.CASIO_SETTING_FOR_RUN_MEASUREMENT);
            if (value == null) {
                Log.w(Log.Tag.BLUETOOTH, "no RunMeasurement data");
                currentHandler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                return;
            }
            mWatchFeaturesService.writeCasioSettingForRunMeasurement(value);
            if (!currentHandler.hasMessages(MSG_FINISH_WRITE_SETTING_FOR_RUN_MEASUREMENT)) {
                currentHandler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
            }
            return;
        }
    }

    /**
     * request write Setting for RunModeFace
     */
    private void requestWriteSettingForRunModeFace() {
        // Skipped when the device type has no run mode face setting.
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForRunModeFace()");

        final Handler currentHandler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isEnableRunModeFaceSetting()) {
            currentHandler.sendEmptyMessage(MSG_FINISH_WRITE_SETTING_FOR_RUN_MODE_FACE);
            return;
        } else {
            final byte[] value = mWatchInfo.getRemoteValueCache().get(
                    BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                    BleConstants.GattUuid.CASIO_SETTING_FOR_RUN_MODE_FACE);
            if (value == null) {
                Log.w(Log.Tag.BLUETOOTH, "no RunModeFace data");
                currentHandler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                return;
            }
            mWatchFeaturesService.writeCasioSettingForRunModeFace(value);
            if (!currentHandler.hasMessages(MSG_FINISH_WRITE_SETTING_FOR_RUN_MODE_FACE)) {
                currentHandler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
            }
            return;
        }
    }

    /**
     * request write Setting for STW TargetTime
     */
    private void requestWriteSettingForSTWTargetTime() {
        // Skipped when the device type has no stopwatch target time setting; otherwise the cached
        // value is written.
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForSTWTargetTime()");

        final Handler currentHandler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isEnableStwTargetTimeSetting()) {
            currentHandler.sendEmptyMessage(MSG_FINISH_WRITE_SETTING_FOR_STW_TARGET_TIME);
        } else {
            final byte[] value = mWatchInfo.getRemoteValueCache().get(
                    BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                    BleConstants.GattUuid.CASIO_SETTING_FOR_STW_TARGET_TIME);
            if (value == null) {
                Log.w(Log.Tag.BLUETOOTH, "no STW TargetTime data");
                currentHandler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                return;
            }
            mWatchFeaturesService.writeCasioSettingForSTWTargetTime(value);
            if (!currentHandler.hasMessages(MSG_FINISH_WRITE_SETTING_FOR_STW_TARGET_TIME)) {
                currentHandler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
            }
            return;
        }
    }

// Runs the air data update sequence over BLE.

    private void requestWriteSettingForSensor() {
        // Skipped when the device type does not read and write the sensor setting; a missing
        // cached value aborts at once.
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForSensor()");
        final Handler handler = mCurrentHandler;
        if (null != mDeviceType && !mDeviceType.isUseReadAndWriteSettingForSensor()) {
            handler.sendEmptyMessage(MSG_FINISH_WRITE_SETTING_FOR_SENSOR);
            return;
        }

        byte[] data = mWatchInfo.getRemoteValueCache()
                .get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_SETTING_FOR_SENSOR);
        if (data == null) {
            Log.w(Log.Tag.BLUETOOTH, "no Setting for Sensor data");
            handler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
            return;
        }

        mWatchFeaturesService.writeCasioSettingForSensor(data);
        if (!handler.hasMessages(MSG_FINISH_WRITE_SETTING_FOR_SENSOR)) {
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Skipped when the device type has no timer setting.
     */
    private void requestWriteSettingForTMR() {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForTMR()");
        final Handler handler = mCurrentHandler;
        if (null != mDeviceType && !mDeviceType.isEnableTmrSetting()) {
            handler.sendEmptyMessage(MSG_FINISH_WRITE_SETTING_FOR_TMR);
            return;
        }

        byte[] data = mWatchInfo.getRemoteValueCache()
                .get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_SETTING_FOR_TMR);
        if (data == null) {
            Log.w(Log.Tag.BLUETOOTH, "no Setting for TMR data");
            handler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
            return;
        }

        mWatchFeaturesService.writeCasioSettingForTMR(data);
        if (!handler.hasMessages(MSG_FINISH_WRITE_SETTING_FOR_TMR)) {
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Skipped when the device type has no target value setting.
     */
    private void requestWriteSettingForTargetValue() {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForTargetValue()");
        final Handler handler = mCurrentHandler;
        if (null != mDeviceType && !mDeviceType.isEnableTargetValueSetting()) {
            handler.sendEmptyMessage(MSG_FINISH_WRITE_SETTING_FOR_TARGET_VALUE);
            return;
        }

        byte[] data = mWatchInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                BleConstants.GattUuid.CASIO_SETTING_FOR_TARGET_VALUE);
        if (data == null) {
            Log.w(Log.Tag.BLUETOOTH, "no TargetValue data");
            handler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
            return;
        }

        mWatchFeaturesService.writeCasioSettingForTargetValue(data);
        if (!handler.hasMessages(MSG_FINISH_WRITE_SETTING_FOR_TARGET_VALUE)) {
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Skipped when the device type has no user profile setting.
     */
    private void requestWriteSettingForUserProfile() {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForUserProfile()");
        final Handler handler = mCurrentHandler;
        if (null != mDeviceType && !mDeviceType.isEnableUserProfileSetting()) {
            handler.sendEmptyMessage(MSG_FINISH_WRITE_SETTING_FOR_USER_PROFILE);
            return;
        }

        byte[] data = mWatchInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                BleConstants.GattUuid.CASIO_SETTING_FOR_USER_PROFILE);
        if (data == null) {
            Log.w(Log.Tag.BLUETOOTH, "no UserProfile data");
            handler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
            return;
        }

        mWatchFeaturesService.writeCasioSettingForUserProfile(data);
        if (!handler.hasMessages(MSG_FINISH_WRITE_SETTING_FOR_USER_PROFILE)) {
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Skipped when the device type has no timer name setting; unit runs 1 to 5 and selects the
     * cached entry.
     */
    private void requestWriteTimerName(byte unit) {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteTimerName() unit=" + unit);
        final Handler handler = mCurrentHandler;
        if (null != mDeviceType && !mDeviceType.isEnableTimerNameSetting()) {
            handler.sendEmptyMessage(MSG_FINISH_WRITE_TIMER_NAME);
            return;
        }

        byte[] data = mWatchInfo.getRemoteValueCache().getTimerNameValue(unit);
        if (data == null) {
            Log.w(Log.Tag.BLUETOOTH, "no Timer Name data");
            handler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
            return;
        }

        mWatchFeaturesService.writeCasioTimerName(data);
        if (!handler.hasMessages(MSG_FINISH_WRITE_TIMER_NAME)) {
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Skipped when the device type has no tide data; unit runs 2 to 5.
     */
    private void requestWriteTideData(byte unit) {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteTideData() unit=" + unit);
        final Handler handler = mCurrentHandler;
        if (null != mDeviceType && !mDeviceType.isEnableTideData()) {
            handler.sendEmptyMessage(MSG_FINISH_WRITE_TIDE_DATA);
            return;
        }

        byte[] data = mWatchInfo.getRemoteValueCache().getTideDataValue(unit);
        if (data == null) {
            Log.w(Log.Tag.BLUETOOTH, "no Tide Data data");
            handler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
            return;
        }

        mWatchFeaturesService.writeCasioTideData(data);
        if (!handler.hasMessages(MSG_FINISH_WRITE_TIDE_DATA)) {
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Posts at most one reminder per GTS day asking the user to reconnect for a pending update.
     * Nothing is posted unless the connection kind is 3, 13 or 14, no reminder went out today, it
     * is daytime, and the watch condition does not report this type's flash area as not erased.
     * The wording depends on temperature (threshold 15) and, for types other than watch software
     * and BLE firmware, on battery level (threshold 7).
     */
    private void sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType type, ConditionDataInfo info) {
        boolean isToday = CasioLibUtil
                .isTodayOnGtsTime(mWatchInfo.getTime(WatchInfo.TimeDataType.NOTIFY_RECONNECT_ON_AIR_DATA_FOR_NM));
        boolean isNoonTime = isNoonTimeOnLocalTime();
        // Needs the watch condition part of info; the bit tested comes from the write type.
        boolean isFlashStatusNotErase = info.isFlashStatusNotErase(type);

        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - sendPleaseReconnectForAirDataUpdateNotification() type=" + type
                + ", kindOfConnection=" + mKindsOfConnection + ", isToday=" + isToday + ", isNoonTime=" + isNoonTime
                + ", isFlashStatusNotErase=" + isFlashStatusNotErase);

        if (!isAutoTimeConnection()) {
            return;
        }
        if (isToday) {
            return;
        }
        if (!isNoonTime) {
            return;
        }
        if (isFlashStatusNotErase) {
            return;
        }

        String message = null;
        Context context = mGattClientService;
        if (type == WriteAirDataType.WATCH_SOFT || type == WriteAirDataType.BLE_FIRM) {
            if (mDeviceType.isNoCheckTemperatureOnAirDataSequence() ||
                info.getTemperature() >= 15) {
                message = context.getString(R.string.lib_a_new_watch_software_update)
                        + context.getString(R.string.lib_please_connect_the_watch);
            } else {
                message = context.getString(R.string.lib_a_new_watch_software_update)
                        + context.getString(R.string.lib_please_connect_the_wtch_in_suitable_temperature_condition);
            }
        } else if (type == WriteAirDataType.MAP || type == WriteAirDataType.SONY_FIRM
                || type == WriteAirDataType.CASIO_FIRM || type == WriteAirDataType.SOTB_WATCH_SOFT) {
            // The plain prompt needs both battery 7 or more and temperature 15 or more; battery 6
            // with temperature 20 gets the battery-and-temperature prompt.
            if (info.getBatteryLevel() >= 7 && info.getTemperature() >= 15) {
                message = context.getString(R.string.lib_a_new_watch_software_update)
                        + context.getString(R.string.lib_please_connect_the_watch);
            } else {
                message = context.getString(R.string.lib_a_new_watch_software_update)
                        + context.getString(R.string.lib_please_connect_the_wtch_in_suitable_battery_temperature_condition);
            }
        }

        if (message != null) {
            // The send time is stored and saved before notifying; the isToday test reads it, which
            // enforces the once-a-day limit.
            mWatchInfo.setTime(WatchInfo.TimeDataType.NOTIFY_RECONNECT_ON_AIR_DATA_FOR_NM,
                    TimeCorrectInfo.getInstance().currentTimeMillis());
            mGattClientService.updateWatchInfo(mWatchInfo);

            CasioLibUtil.notifyMessage(mGattClientService, message, 5);
        }
    }

    /**
     * Requests a foreground-only connection token; when it is granted, a fresh sequence with a
     * no-op callback takes the token, starts its own thread and listeners, and resumes at
     * nextFromDstData with the condition info captured now. That rerun decides watch software, map
     * and firmware again but not DST, and its own finish releases the token.
     */
    private void setRunUpdateAirDataOnForegroundTask(ConditionDataInfo aBeforeInfo) {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - setRunUpdateAirDataOnForegroundTask() post");
        mConnectWatchClient.requestConnectionProcessToken(
                ConnectWatchClient.ConnectionProcessTokenType.BLE_CONFIGURATION_AIR_DATA_SEQUENCE_ONLY_FOREGROUND,
                new ConnectWatchClient.ConnectionProcessTokenTask() {
                    @Override
                    protected void run(ConnectWatchClient.ConnectionProcessToken token) {
                        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - setRunUpdateAirDataOnForegroundTask() run");
                        BleConfigurationAirDataSequence sequence = new BleConfigurationAirDataSequence(mGattClientService,
                                mConnectWatchClient, mDeviceType, mKindsOfConnection, new ISequenceCallback() {
                                    @Override
                                    public void onFinish(boolean success) {

                                    }
                                });

                        // Set before the chain starts so the rerun's finish releases this token.
                        sequence.mConnectionProcessToken = token;
                        HandlerThread thread = new HandlerThread("configuration-airdata-handler");
                        thread.start();
                        sequence.mHandlerThreadLooper = thread.getLooper();
                        // Registered on the new instance, so replies reach its handlers while this
                        // sequence finishes on its own.
                        sequence.mGattClientService.addAirDataUserInterface(sequence.mAirDataUserInterface);
                        sequence.mWatchFeaturesService.addListener(sequence.mWatchFeatureServiceListener);
                        sequence.nextFromDstData(aBeforeInfo);
                    }
                });
    }

    /**
     * Writes BLE firmware flagged to precede watch software, then the watch software (SOTB or
     * ordinary). When such firmware is due but cannot run now, the watch software is not written
     * either: the sequence reminds, possibly queues a foreground rerun, and ends with false. A
     * failed BLE write also ends with false; when none is due, watch software is written directly.
     */
    private void updateBleFirmBeforeWriteWatchSoft(final @NonNull ConditionDataInfo aInfo) {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - updateBleFirmBeforeWriteWatchSoft()");
        final Runnable writeWatchSoftTask = new Runnable() {
            @Override
            public void run() {
                if (mDeviceType.isUseSotbWatchSoft()) {
                    writeSotbWatchSoft(aInfo);
                } else {
                    writeWatchSoft(aInfo);
                }
            }
        };
        if (isEnableAirDataForDeviceType(AirData.Type.BLE_FIRM, mDeviceType)) {
            loadBleFirmFiles();
            if (checkUpdateBleFirm(aInfo, true)) {
                // Manual kinds and permitted kinds 13/14 reach the write below; the two inner
                // branches stop the sequence instead.
                if (!isManualConnection()) {
                    if (!isAutoConnectOnNotPartime()) {
                        sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.BLE_FIRM, aInfo);
                        finish(false);
                        return;
                    } else if (!isEnableUpdateForAutoConnectOnNotParttime()) {
                        setRunUpdateAirDataOnForegroundTask(aInfo);
                        sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.BLE_FIRM, aInfo);
                        finish(false);
                        return;
                    }
                }
                writeBleFirm(aInfo, new IOnWriteCallback() {
                    @Override
                    public void onWrite(WriteState state) {
                        Log.d(Log.Tag.BLUETOOTH,
                                "AirDataSequence - updateBleFirmBeforeWriteWatchSoft() writeBleFirm completed " + "state=" + state);
                        if (state == WriteState.COMPLETED) {
                            writeWatchSoftTask.run();
                        } else {
                            finish(false);
                        }
                    }
                });
                return;
            }
        }
        writeWatchSoftTask.run();
    }

    /**
     * First step of updateAirData: loads version information and watch condition, writes DST data
     * if due, otherwise continues at nextFromDstData with the same info. Unlike later steps, a due
     * DST update is written for every connection kind, without consent or deferral.
     */
    private void updateDstData() {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - updateDstData()");
        loadConditionData(new IOnLoadConditionDataCallback() {
            @Override
            public void onLoad(ConditionDataInfo info) {
                if (info == null) {
                    Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - updateDstData() failed load condition data.");
                    finish(false);
                    return;
                }
                if (isEnableAirDataForDeviceType(AirData.Type.DST_INFO, mDeviceType)) {
                    loadDstDataFiles();
                    if (checkUpdateDstData(info)) {
                        writeDstData(info);
                        return;
                    }
                }
                nextFromDstData(info);
            }
        });
    }

    /**
     * Builds the transfer description from the loaded BLE firmware files and a copy of the watch's
     * version information in which the BLE firmware version is replaced by the app version; that
     * copy is what the watch receives once it accepts. A completed transfer saves the remote value
     * cache into WatchInfo before aCallback runs.
     */
    private void writeBleFirm(ConditionDataInfo info, final IOnWriteCallback aCallback) {
        WriteDataInfo wdi = new WriteDataInfo();
        wdi.mDataType = WriteAirDataType.BLE_FIRM;
        // Copied so the condition info keeps the watch's current versions for later decisions.
        byte[] versionInfo = Arrays.copyOf(info.getVersionInformation(), info.getVersionInformation().length);
        RemoteCasioWatchFeaturesService.VersionInformation.BLE_FIRM_VER.setVersion(versionInfo, mBleFirmVersion.getAppVersion());
        wdi.mVersionInformation = versionInfo;
        wdi.mTotalDataLength = mBleFirmSetting.getDataLength();
        wdi.mAcceptor1 = mBleFirmSetting.getAcceptor1();
        wdi.mAcceptor2 = mBleFirmSetting.getAcceptor2();
        wdi.mData = mBleFirmData.getData();
        writeData(wdi, new IOnWriteCallback() {
            @Override
            public void onWrite(WriteState state) {
                if (state == WriteState.COMPLETED) {
                    mWatchInfo.setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
                    mGattClientService.updateWatchInfo(mWatchInfo);
                }
                aCallback.onWrite(state);
            }
        });
    }

    /**
     * Same construction as writeBleFirm for CASIO_FIRM; completion continues at
     * nextFromCasioFirm(null), failure ends the sequence.
     */
    private void writeCasioFirm(ConditionDataInfo info) {
        WriteDataInfo wdi = new WriteDataInfo();
        wdi.mDataType = WriteAirDataType.CASIO_FIRM;
        byte[] versionInfo = Arrays.copyOf(info.getVersionInformation(), info.getVersionInformation().length);
        RemoteCasioWatchFeaturesService.VersionInformation.CASIO_FIRM.setVersion(versionInfo, mCasioFirmVersion.getAppVersion());
        wdi.mVersionInformation = versionInfo;
        wdi.mTotalDataLength = mCasioFirmSetting.getDataLength();
        wdi.mAcceptor1 = mCasioFirmSetting.getAcceptor1();
        wdi.mAcceptor2 = mCasioFirmSetting.getAcceptor2();
        wdi.mData = mCasioFirmData.getData();
        writeData(wdi, new IOnWriteCallback() {
            @Override
            public void onWrite(WriteState state) {
                if (state == WriteState.COMPLETED) {
                    mWatchInfo.setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
                    mGattClientService.updateWatchInfo(mWatchInfo);
                }
                if (state == WriteState.COMPLETED) {
                    nextFromCasioFirm(null);
                } else {
                    finish(false);
                }
            }
        });
    }


    /**
     * Runs one transfer as a message state machine: enable DRSP, then convoy notifications, then
     * write DRSP start for the type's category. The watch reports its start state, the app writes
     * new version information (after user consent except for DST data), the watch sends current
     * parameters, and the app answers with the data size. Data then flows in CRC blocks split into
     * MTU chunks, sector by sector; the watch's end transaction leads to disabling both
     * notifications, and that last completion reports through aCallback.
     */
    private void writeData(final WriteDataInfo aWriteDataInfo, final IOnWriteCallback aCallback) {
        // Delay between consecutive chunk writes, read from preferences for each transfer.
        final int writeConvoyDataInterval = CasioLibPrefs.getAirDataWriteConvoyDataInterval(mGattClientService);
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - writeData(). dataType=" + aWriteDataInfo.mDataType + ", writeConvoyDataInterval=" + writeConvoyDataInterval );

        // Watch software transfers are recorded under category 12, the category readWatchSetting
        // uses afterwards; other types record their own DRSP category.
        mResultInfo.startWriteAirData(
                (aWriteDataInfo.mDataType == WriteAirDataType.WATCH_SOFT || aWriteDataInfo.mDataType == WriteAirDataType.SOTB_WATCH_SOFT) ?
                (byte) 12 : aWriteDataInfo.mDataType.getDrspCategories() );
        // Must be set before the start command so the watch's DRSP notifications for this category
        // map to messages rather than abnormal interrupts.
        mWatchFeatureServiceListener.setTargetDataRequestSPCategories(aWriteDataInfo.mDataType.getDrspCategories());

        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            // A null image (SONY_FIRM, SOTB) becomes an empty array and is replaced per area when
            // the current parameters arrive.
            private final WriteData mWriteData = new WriteData(aWriteDataInfo.mData);
            // Set by a user cancel and honoured only at the next sector-end acknowledgment.
            private boolean mCancelRequest = false;
            private boolean mClose = false;
            // Outcome reported when the DRSP CCC disable completes; abort paths overwrite it
            // before the shutdown writes begin.
            private WriteState mWriteState = WriteState.WRITING;

            // True between a restart-sector request and its acknowledgment; chunk write
            // completions arriving meanwhile must not send data.
            private boolean mWaitWriteConvoyForRestartTransaction = false;

            // Abnormal interrupts are counted for this transfer; the third closes the handler at
            // once.
            private int mInterruptAbnormalCount = 0;

            @Override
            public void handleMessage(final Message msg) {
                if (mClose) {
                    return;
                }

                final Object object = msg.obj;
                final int request = msg.what;
                switch (request) {
                    case MSG_FINISH_WRITE_DRSP_CCC_ENABLE: {
                        requestWriteConvoyCcc(true);
                        break;
                    }

                    case MSG_FINISH_WRITE_CONVOY_CCC_ENABLE: {
                        requestWriteDataRequestSP((byte) 0, aWriteDataInfo.mDataType.getDrspCategories());
                        // If the watch sends nothing within 5 seconds the transfer aborts
                        // normally; the start-state handler cancels this timer.
                        sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
                        break;
                    }

                    case MSG_FINISH_WRITE_CONVOY_CCC_DISABLE: {
                        // After convoy notifications are off, DRSP notifications are turned off,
                        // and that completion reports the result.
                        requestWriteDataRequestSPCcc(false);
                        break;
                    }

                    case MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION: {
                        // After an abort command completes, shutdown continues with the convoy
                        // notification disable.
                        requestWriteConvoyCcc(false);
                        break;
                    }

                    case MSG_FINISH_WRITE_DRSP_RESTART_SECTOR: //restart sector
                    {
                        // WriteData.onRestartSector left the block index at -1, so this
                        // onRestartTransaction rebuilds block 0 of the same sector.
                        mWaitWriteConvoyForRestartTransaction = false;
                        mWriteData.onRestartTransaction();
                        final byte[] data = mWriteData.getWriteDataInMtu();
                        if (data != null) {
                            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() restart sector data for no notification.");
                            requestWriteConvoy(ConvoyData.createFromAirData(data));

                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() restart sector data is null.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                        }
                        break;
                    }

                    case MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END: //next sector
                    {
                        // The acknowledgment cancels the pending normal-interrupt timer before the
                        // next step is chosen.
                        removeMessages(MSG_INTERRUPT_NORMAL);

                        // A user cancel takes effect here, between sectors, by aborting normally.
                        if (mCancelRequest) {
                            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() Canceled from user request.");
                            sendEmptyMessage(MSG_INTERRUPT_NORMAL);
                            break;
                        }

                        if (mWriteData.hasSectorData()) {
                            // onSectorEnd dropped the finished sector and set the block index to
                            // -1, so this starts block 0 of the next sector.
                            mWriteData.onRestartTransaction();
                            final byte[] data = mWriteData.getWriteDataInMtu();
                            if (data != null) {
                                Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() next sector data for no notification.");
                                requestWriteConvoy(ConvoyData.createFromAirData(data));

                            } else {
                                Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() next sector data is null.");
                                sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            }
                        } else {
                            // No sectors left: the watch should now confirm all data, otherwise
                            // the transfer aborts normally after 5 seconds.
                            sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
                        }
                        break;
                    }

                    case MSG_CHANGED_DRSP_START_TRANSACTION: //onStartTransaction
                    {
                        // The watch opened the transaction: start from block 0 of the first sector
                        // and send its first chunk; later chunks follow each chunk write
                        // completion.
                        mWriteData.onStartTransaction();
                        final byte[] data = mWriteData.getWriteDataInMtu();
                        if (data != null) {
                            requestWriteConvoy(ConvoyData.createFromAirData(data));

                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() onStartTransaction data is null.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                        }
                        break;
                    }

                    case MSG_CHANGED_DRSP_RESTART_TRANSACTION: //onRestartTransaction
                    {
                        mWaitWriteConvoyForRestartTransaction = false;
                        // The watch asks for the next block of the current sector.
                        mWriteData.onRestartTransaction();
                        final byte[] data = mWriteData.getWriteDataInMtu();
                        if (data != null) {
                            requestWriteConvoy(ConvoyData.createFromAirData(data));

                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() onRestartTransaction data is null.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                        }
                        break;
                    }

                    case MSG_CHANGED_DRSP_END_TRANSACTION: //onRequestForAirInfo
                    {
                        // Watch software transfers read the watch settings before any shutdown;
                        // readWatchSetting replaces mCurrentHandler, so this handler hears from it
                        // again only on failure.
                        if (aWriteDataInfo.mDataType == WriteAirDataType.WATCH_SOFT || aWriteDataInfo.mDataType == WriteAirDataType.SOTB_WATCH_SOFT) {
                            final Handler handler = this;
                            readWatchSetting(new IOnWriteCallback() {
                                @Override
                                public void onWrite(WriteState state) {
                                    if (state != WriteState.COMPLETED) {
                                        mWatchFeatureServiceListener.setTargetDataRequestSPCategories(aWriteDataInfo.mDataType.getDrspCategories());
                                        mCurrentHandler = handler;

                                        // abort.
                                        Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() readWatchSetting is failed.");
                                        sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                                    }
                                }
                            });

                        } else {
                            // Other types are complete; shutdown starts with the convoy
                            // notification disable.
                            mWriteState = WriteState.COMPLETED;
                            requestWriteConvoyCcc(false);
                        }
                        break;
                    }

                    case MSG_CHANGED_DRSP_REQUEST_FOR_SAME_DATA: //onRequestForSameData
                    {
                        // Resends the current block from its first chunk; one resend per block is
                        // allowed, and a second request aborts.
                        if (mWriteData.onRequestForSameData()) {
                            final byte[] data = mWriteData.getWriteDataInMtu();
                            if (data != null) {
                                requestWriteConvoy(ConvoyData.createFromAirData(data));

                            } else {
                                Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() onRequestForSameData data is null.");
                                sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            }

                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() onRequestForSameData is not allow.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                        }
                        break;
                    }

                    case MSG_CHANGED_DRSP_RESTART_SECTOR: //onRestartSector
                    {
                        // Counted even when the restart is then refused.
                        mResultInfo.incrementRestartSectorCount();

                        // One restart per sector is allowed; the restart command goes out after a
                        // 1-second delay, and chunk completions arriving meanwhile send nothing.
                        if (mWriteData.onRestartSector()) {
                            mWaitWriteConvoyForRestartTransaction = true;
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mClose) {
                                        return;
                                    }
                                    // Checks mClose so a delayed restart cannot write after the
                                    // handler has closed.
                                    requestWriteDataRequestSP((byte) 6, aWriteDataInfo.mDataType.mDrspCategories);
                                }
                            }, 1000L);

                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() onRestartSector is not allow.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                        }
                        break;
                    }

                    case MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END: //onSectorEnd
                    {
                        removeMessages(MSG_INTERRUPT_NORMAL);

                        // onSectorEnd succeeds only if the last block of the sector was fully
                        // sent; the reply tells the watch 7 (confirmed) or 8 (failed). Progress
                        // moves only for a confirmed sector.
                        boolean isSectorEnd = mWriteData.onSectorEnd();
                        requestWriteDataRequestSP( (byte) (isSectorEnd ? 7 : 8),
                                aWriteDataInfo.mDataType.mDrspCategories );

                        if(isSectorEnd){
                            // Sector End.
                            notifyAirDataProgress(aWriteDataInfo.mDataType.getGlobalType(), mWriteData.getWriteFinishedDataSize(), mWriteData.getWriteAllDataSize(), false);
                        }
                        break;
                    }

                    case MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA: //onConfirmationAllData
                    {
                        removeMessages(MSG_INTERRUPT_NORMAL);

                        // Accepted only if no sectors remain after closing any pending block;
                        // command 9 then confirms to the watch.
                        if (mWriteData.onConfirmationAllData()) {
                            requestWriteDataRequestSP((byte) 9, aWriteDataInfo.mDataType.mDrspCategories);

                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() onConfirmationAllData is failed.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                        }
                        break;
                    }

                    case MSG_CHANGED_CONVOY_START_STATE: //checkStartState
                    {
                        removeMessages(MSG_INTERRUPT_NORMAL);

                        final ConvoyData convoyData;
                        if (object instanceof ConvoyData) {
                            convoyData = (ConvoyData) object;
                        } else {
                            convoyData = null;
                        }

                        // Only convoy kind 0 is a valid start state; anything else aborts
                        // abnormally.
                        if( convoyData == null || convoyData.getKindOfData() != 0) {
                            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() invalid start state data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }

                        //Result
                        mResultInfo.setStartStateReason(convoyData.getStartReason());

                        // Start state 0 means the watch accepts the transfer; any other value
                        // comes with a reason.
                        final boolean isStart = (convoyData.getStartState() == 0);

                        if( !isStart ){
                            final byte startReason = convoyData.getStartReason();
                            // Device types flagged to always report get every refusal reason;
                            // others only reasons 1 and 2, at most once per GTS day.
                            if(mDeviceType.isAlwaysNotifyAirDataStartReason()) {
                                Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - notifyAirDataCannotUpdated() reason=" + startReason);
                                mGattClientService.notifyAirDataCannotUpdated(mWatchInfo.getDevice(), aWriteDataInfo.mDataType.getGlobalType(), startReason);

                            } else if (startReason == 1 || startReason == 2) {
                                // Notify at most once a day.
                                final boolean isToday = CasioLibUtil.isTodayOnGtsTime(mWatchInfo.getTime(WatchInfo.TimeDataType.NOTIFY_RECONNECT_ON_AIR_DATA_FOR_APP));
                                Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - notifyAirDataCannotUpdated() reason=" + startReason + ", isToday=" + isToday);

                                if (!isToday) {
                                    mWatchInfo.setTime(WatchInfo.TimeDataType.NOTIFY_RECONNECT_ON_AIR_DATA_FOR_APP, TimeCorrectInfo.getInstance().currentTimeMillis());
                                    mGattClientService.notifyAirDataCannotUpdated(mWatchInfo.getDevice(), aWriteDataInfo.mDataType.getGlobalType(), startReason);
                                }
                            }

                            // abort.
                            sendEmptyMessage(MSG_INTERRUPT_NORMAL);

                        }else{

                            // DST data needs no user consent and goes straight to writing version
                            // information; other types ask the user and wait up to 30 seconds for
                            // an answer.
                            if( aWriteDataInfo.mDataType == WriteAirDataType.DST_INFO) {
                                //Result
                                notifyAirDataProgress(aWriteDataInfo.mDataType.getGlobalType(), 0, false);

                                requestWriteVersionInformation(aWriteDataInfo.mVersionInformation);
                                sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);

                            }else {
                                Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - notifyAirDataUpdateAsked()");
                                mGattClientService.notifyAirDataUpdateAsked(mWatchInfo.getDevice(), aWriteDataInfo.mDataType.getGlobalType());

                                //Start Timer
                                sendEmptyMessageDelayed( MSG_USER_REQUEST_TIMEOUT, USER_REQUEST_TIMEOUT_TIME );
                            }
                        }
                        break;
                    }

                    case MSG_CHANGED_CONVOY_CURRENT_PARAMETER: //setCurrentParameter
                    case MSG_CHANGED_CONVOY_CURRENT_PARAMETER_2: //setCurrentParameter2
                    {
                        removeMessages(MSG_INTERRUPT_NORMAL);

                        final ConvoyData convoyData;
                        if (object instanceof ConvoyData) {
                            convoyData = (ConvoyData) object;
                        } else {
                            convoyData = null;
                        }

                        // Accepts kind 2 (current parameter) and kind 6 (current parameter 2,
                        // which adds the CRC block size).
                        if(convoyData == null || (convoyData.getKindOfData() != 2 && convoyData.getKindOfData() != 6) ) {
                            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() invalid current parameter data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }

                        final int mtuSize = convoyData.getCurrentParameterMtuSize();
                        final long dataSizeOf1Sector = convoyData.getCurrentParameterDataSizeOf1Sector();
                        final long offsetSector = convoyData.getCurrentParameterOffsetSector();
                        final byte areaNumber = convoyData.getCurrentParameterAreaNumber();
                        // A zero or negative MTU or sector size would make chunking impossible.
                        if (mtuSize <= 0 || dataSizeOf1Sector <= 0) {
                            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() invalid current parameter data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }

                        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() current parameter data. mtuSize=" + mtuSize + ", dataSizeOf1Sector=" + dataSizeOf1Sector + ", offsetSector=" + offsetSector + ", areaNumber=" + areaNumber);

                        // For types without a preloaded image, the area the watch names selects
                        // the file to load now, before the image is sliced.
                        if(aWriteDataInfo.mDataType == WriteAirDataType.SONY_FIRM) {
                            // On Sony Firmware
                            final byte[] data = loadSonyFirmData(areaNumber);
                            if (data == null) {
                                Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() load sony firm data failed.");
                                sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                                return;
                            }
                            mWriteData.setData(data);
                        }else if(aWriteDataInfo.mDataType == WriteAirDataType.SOTB_WATCH_SOFT){
                            // On SOTB Watch Soft.
                            final byte[] data = loadSotbWatchSoftData(areaNumber);
                            if (data == null) {
                                Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() load sotb watch soft data failed.");
                                sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                                return;
                            }
                            mWriteData.setData(data);
                        }

                        mResultInfo.setMtuSize(mtuSize);

                        // Kind 2 fixes the CRC block at 256 bytes; kind 6 takes the block size
                        // from the watch.
                        if( convoyData.getKindOfData() == 2){
                            //setCurrentParameter
                            mWriteData.setCurrentParameter(mtuSize, dataSizeOf1Sector, offsetSector);

                        } else {
                            //setCurrentParameter2
                            mWriteData.setCurrentParameter2(mtuSize, dataSizeOf1Sector, offsetSector, convoyData.getCurrentParameter2DataSizeForCrcCalc());
                        }

                        // Bytes still to send: the setting's total length minus the sectors the
                        // watch already holds. Example: total 10000, sector size 4096 and offset 2
                        // give 1808; offset 3 gives a negative size and aborts.
                        final long writeDataSize = aWriteDataInfo.mTotalDataLength - (dataSizeOf1Sector * offsetSector);
                        if(writeDataSize <= 0){
                            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() writeDataSize <= 0. size=" + writeDataSize);
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }

                        // Answers with the air data information; the watch then opens the DRSP
                        // transaction for the data.
                        final ConvoyData writeConvoyData = ConvoyData.createFromAirDataInformation(aWriteDataInfo.mTotalDataLength, writeDataSize, aWriteDataInfo.mAcceptor1, aWriteDataInfo.mAcceptor2, aWriteDataInfo.mDataType.getTimeoutMinute());
                        requestWriteConvoy(writeConvoyData);
                        break;
                    }

                    case MSG_CHANGED_CONVOY_FAIL_REASON: {
                        final ConvoyData convoyData;
                        if (object instanceof ConvoyData) {
                            convoyData = (ConvoyData) object;
                        } else {
                            convoyData = null;
                        }

                        // A fail reason reporting no issue marks the result ABORT; in every case
                        // the state becomes CANCEL_ABNORMAL and the abort command is written.
                        if (convoyData != null && convoyData.getKindOfData() == 3 && convoyData.isFailReasonNoIssue()) {
                            mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                        }

                        mWriteState = WriteState.CANCEL_ABNORMAL;
                        requestWriteDataRequestSP((byte) 3, aWriteDataInfo.mDataType.mDrspCategories);
                        break;
                    }

                    case MSG_FINISH_WRITE_CONVOY_FAIL_REASON:
                        // After the app's own fail reason is written, the abort command follows,
                        // then both notification disables.
                        requestWriteDataRequestSP((byte) 3, aWriteDataInfo.mDataType.mDrspCategories);
                        break;

                    case MSG_CHANGED_CONVOY_CONNECTION_PARAMETER://service connection
                    {
                        // Answers the watch's connection parameter request with a fixed value and
                        // continues to wait for the next event.
                        final ConvoyData connectionConvoyData = ConvoyData.createFromConnectionParameterForAndroid(6000);
                        requestWriteConvoy(connectionConvoyData);
                        break;
                    }

                    case MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_FAIL:
                    case MSG_FINISH_WRITE_DRSP_CONFIRMATION_ALL_DATA:
                    {
                        // These completions only cancel the normal-interrupt timer; the watch
                        // drives the next step.
                        removeMessages(MSG_INTERRUPT_NORMAL);
                        break;
                    }

                    case MSG_INTERRUPT_ABNORMAL: //interrupt abnormal
                    {
                        mInterruptAbnormalCount++;
                        Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() interrupt abnormal. count=" + mInterruptAbnormalCount);

                        // On the third abnormal interrupt the handler closes and reports failure
                        // at once, without the shutdown writes.
                        if (mInterruptAbnormalCount >= 3) {
                            mClose = true;
                            mResultInfo.finishWriteAirData();
                            aCallback.onWrite(WriteState.CANCEL_ABNORMAL);
                            return;

                        } else if (mWriteState == WriteState.CANCEL_ABNORMAL) {
                            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - on interrupted abnormal more than once. waiting...");
                            SystemClock.sleep(3000);
                        }

                        mWriteState = WriteState.CANCEL_ABNORMAL;
                        // Writes the abnormal fail reason; its completion leads to the abort
                        // command and the shutdown.
                        requestWriteConvoy(ConvoyData.createFromFailReason(false));
                        break;
                    }

                    case MSG_INTERRUPT_NORMAL: //interrupt normal
                    {
                        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() interrupt normal.");
                        mWriteState = WriteState.CANCEL_NORMAL;
                        // Same shutdown path as the abnormal case but with the normal fail reason
                        // and no counting.
                        requestWriteConvoy(ConvoyData.createFromFailReason(true));
                        break;
                    }

                    case MSG_FINISH_WRITE_CONVOY_AIR_DATA: {
                        // While a restart-sector command is pending, the next chunk waits for its
                        // acknowledgment.
                        if(mWaitWriteConvoyForRestartTransaction){
                            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() wait write convoy for restart transaction.");
                            break;
                        }

                        // Next chunk of the current block, sent after the configured interval;
                        // mClose is rechecked when it runs.
                        final byte[] data = mWriteData.getWriteDataInMtu();
                        if (data != null) {
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mClose) {
                                        return;
                                    }
                                    requestWriteConvoy(ConvoyData.createFromAirData(data));
                                }
                            }, writeConvoyDataInterval);
                        }else{
                            // Current block fully sent: move to the next block of the sector; once
                            // the sector is exhausted the watch must confirm its end within 15
                            // seconds.
                            mWriteData.onRestartTransaction();
                            final byte[] restartData = mWriteData.getWriteDataInMtu();
                            if (restartData != null) {
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mClose) {
                                            return;
                                        }
                                        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() restart transaction for no notification.");
                                        requestWriteConvoy(ConvoyData.createFromAirData(restartData));
                                    }
                                }, writeConvoyDataInterval);
                            }else {
                                sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME_FOR_CONFIRMATION_SECTOR_END);
                            }
                        }
                        break;
                    }

                    case MSG_FINISH_WRITE_DRSP_CCC_DISABLE: //finished
                    {
                        mClose = true;

                        // 100 percent only on success; otherwise the last whole-sector percentage
                        // is sent with the cancel flag.
                        if(mWriteState == WriteState.COMPLETED) {
                            notifyAirDataProgress(aWriteDataInfo.mDataType.getGlobalType(), 100, false);

                        }else{
                            notifyAirDataProgress(aWriteDataInfo.mDataType.getGlobalType(), mWriteData.getWriteFinishedDataSize(), mWriteData.getWriteAllDataSize(), true);
                        }

                        // CANCEL_NORMAL without a user cancel sends no completion notification
                        // here.
                        if(mWriteState == WriteState.COMPLETED) {
                            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - notifyAirDataUpdateCompleted() success");
                            mGattClientService.notifyAirDataUpdateCompleted(mWatchInfo.getDevice(), aWriteDataInfo.mDataType.getGlobalType(), true);

                        } else if(mWriteState == WriteState.CANCEL_ABNORMAL){
                            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - notifyAirDataUpdateCompleted() failed");
                            mGattClientService.notifyAirDataUpdateCompleted(mWatchInfo.getDevice(), aWriteDataInfo.mDataType.getGlobalType(), false);

                        }else if(mWriteState == WriteState.CANCEL_NORMAL && mCancelRequest){
                            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - notifyAirDataCannotUpdated() user_canceled");
                        }

                        //Result
                        if(mWriteState == WriteState.COMPLETED){
                            mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);

                        }else if(mWriteState == WriteState.CANCEL_NORMAL){
                            // A normal abort counts as USER_STOP when the user cancelled and ABORT
                            // otherwise; a CANCEL_ABNORMAL result keeps whatever was recorded
                            // earlier.
                            mResultInfo.setSequenceResult(mCancelRequest ? WatchDataSequenceResultInfo.SequenceResult.USER_STOP : WatchDataSequenceResultInfo.SequenceResult.ABORT);
                        }

                        mResultInfo.finishWriteAirData();
                        aCallback.onWrite(mWriteState);
                        break;
                    }

                    case MSG_USER_REQUEST_TIMEOUT: //user request timeout
                    {
                        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - notifyAirDataCannotUpdated() user_request_timeout");
                        // -1 is passed as the reason for a consent timeout.
                        mGattClientService.notifyAirDataCannotUpdated(mWatchInfo.getDevice(), aWriteDataInfo.mDataType.getGlobalType(), -1);
                        sendEmptyMessage(MSG_INTERRUPT_NORMAL);
                        break;
                    }

                    case MSG_USER_AIR_DATA_UPDATE: //user answer yes.
                    {
                        // Answers count only while the consent timer is pending, so late or
                        // repeated answers are ignored.
                        if (!hasMessages(MSG_USER_REQUEST_TIMEOUT)) {
                            break;
                        }

                        final AirData.Type pairType;
                        if(object instanceof AirData.Type) {
                            pairType = (AirData.Type) object;
                        }else {
                            pairType = null;
                        }

                        // Answers for another data type are ignored.
                        if(aWriteDataInfo.mDataType.getGlobalType() != pairType) {
                            break;
                        }

                        removeMessages(MSG_USER_REQUEST_TIMEOUT);

                        notifyAirDataProgress(aWriteDataInfo.mDataType.getGlobalType(), 0, false);

                        // The watch should next send its current parameters; 5 seconds without
                        // them aborts normally.
                        requestWriteVersionInformation(aWriteDataInfo.mVersionInformation);
                        sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
                        break;
                    }

                    case MSG_USER_AIR_DATA_NOT_UPDATE: //user answer no.
                    {
                        if (!hasMessages(MSG_USER_REQUEST_TIMEOUT)) {
                            break;
                        }

                        final AirData.Type pairType;
                        if(object instanceof AirData.Type) {
                            pairType = (AirData.Type) object;
                        }else {
                            pairType = null;
                        }

                        if(aWriteDataInfo.mDataType.getGlobalType() != pairType) {
                            break;
                        }

                        // Stops the consent timer before recording the refusal and aborting
                        // normally.
                        removeMessages(MSG_USER_REQUEST_TIMEOUT);

                        //Result
                        mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.USER_CANCEL);

                        // abort normally.
                        sendEmptyMessage(MSG_INTERRUPT_NORMAL);
                        break;
                    }


                    case MSG_USER_AIR_DATA_CANCEL_REQUEST: //user cancel.
                    {
                        final AirData.Type pairType;
                        if (object instanceof AirData.Type) {
                            pairType = (AirData.Type) object;
                        } else {
                            pairType = null;
                        }

                        if(aWriteDataInfo.mDataType.getGlobalType() != pairType) {
                            break;
                        }

                        // A cancel only sets the flag; the transfer stops at the next sector-end
                        // acknowledgment.
                        mCancelRequest = true;
                        break;
                    }

                    default:
                        break;
                }
            }
        };

        // The chain begins with the DRSP notification enable; its completion enables convoy
        // notifications.
        requestWriteDataRequestSPCcc(true);
    }

/**
 * エアデータ書き換えシーケンス
 */

    private static class WriteDataInfo {
        /** 送信データ本体 */
        public byte[] mData;
        /** エアデータ種別 */
        public WriteAirDataType mDataType;
        /** データ全体長 */
        public long mTotalDataLength;
        /** バージョン情報 */
        public byte[] mVersionInformation;
        /** acceptor1 */
        public int mAcceptor1;
        /** acceptor2 */
        public int mAcceptor2;
    }

    /**
     * DST情報のエアデータ書き換え処理シーケンス
     */
    private void writeDstData(final ConditionDataInfo cdi) {

        // Builds the DST image: a 512-byte rule area filled with 0xff, the DST rule blocks copied
        // from its start, then the DST id data. The version copy carries the bundled DST version
        // and the id file's version, and the length sent is the id setting's length plus 512. An
        // empty rule set ends the sequence with finish(false) before any transfer starts.
        final WriteDataInfo writeDataInfo = new WriteDataInfo();
        writeDataInfo.mDataType = WriteAirDataType.DST_INFO;
        
        byte[] versionInformation = Arrays.copyOf(cdi.getVersionInformation(), cdi.getVersionInformation().length);
        RemoteCasioWatchFeaturesService.VersionInformation.DST_VERSION
            .setVersion(versionInformation, mAirData.getDstInfo().getDstVersion().getWatchVersion());
        RemoteCasioWatchFeaturesService.VersionInformation.DST_ID
            .setVersion(versionInformation, mDstIdVersion.getAppVersion());
        
        writeDataInfo.mVersionInformation = versionInformation;
        writeDataInfo.mTotalDataLength = mDstIdSetting.getDataLength() + 512L;
        writeDataInfo.mAcceptor1 = mDstIdSetting.getAcceptor1();
        writeDataInfo.mAcceptor2 = mDstIdSetting.getAcceptor2();
        
        // データ本体作成（先頭512バイトはDSTルール領域）
        final byte[] data = mDstIdData.getData();
        final byte[] dstInfoData = new byte[data.length + 512];

        Arrays.fill(dstInfoData, 0, 512, (byte) 0xff);

        final DstRules rules = DstRules.loadDstRules(mGattClientService, AirDataConfig.DstInfoFiles.DstRule.RULE_2);
        if (rules.getSize() == 0) {
            Log.w(Log.Tag.BLUETOOTH, "failed load dst_rule_2 file.");
            finish(false);
            return;
        }

        final int size = rules.getSize();
        int offset = 0;
        // Rules are packed back to back from offset 0; for example, n rules of 16 bytes fill
        // offsets 0 to 16n-1 and the rest of the area stays 0xff.
        for (int i = 0; i < size; ++i) {
            final byte[] rule = rules.getData(i);

            System.arraycopy(rule, 0, dstInfoData, offset, rule.length);

            offset += rule.length;
        }

        // The id data starts right after the 512-byte rule area, whatever the rules occupied.
        System.arraycopy(data, 0, dstInfoData, 512, data.length);

        writeDataInfo.mData = dstInfoData;
        
        // 書き込み＆結果
        writeData(writeDataInfo, new IOnWriteCallback() {
            @Override
            public void onWrite(final WriteState ws) {
                // After a completed transfer the chain reads condition info again, since the
                // watch's versions have changed.
                if (ws == WriteState.COMPLETED) {
                    mWatchInfo.setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
                    mGattClientService.updateWatchInfo(mWatchInfo);
                }
                
                if (ws == WriteState.COMPLETED) {
                    nextFromDstData(null);
                } else {
                    finish(false);
                }
            }
        });
    }

    /**
     * GPSマップのエアデータ書き換え処理シーケンス
     */
    private void writeGpsMap(final ConditionDataInfo cdi) {

        // Sends both the map version and the TZ-DST table version from the version file, with the
        // preloaded map image.
        final WriteDataInfo writeDataInfo = new WriteDataInfo();
        writeDataInfo.mDataType = WriteAirDataType.MAP;
        
        byte[] versionInformation = Arrays.copyOf(cdi.getVersionInformation(), cdi.getVersionInformation().length);
        RemoteCasioWatchFeaturesService.VersionInformation.MAP
            .setVersion(versionInformation, mMapVersion.getMapVersion());
        RemoteCasioWatchFeaturesService.VersionInformation.TZ_DST_TBL
            .setVersion(versionInformation, mMapVersion.getTzDstTblVersion());
        
        writeDataInfo.mVersionInformation = versionInformation;
        writeDataInfo.mTotalDataLength = mMapSetting.getDataLength();
        writeDataInfo.mAcceptor1 = mMapSetting.getAcceptor1();
        writeDataInfo.mAcceptor2 = mMapSetting.getAcceptor2();
        writeDataInfo.mData = mMapData.getData();

        // 書き込み＆結果
        writeData(writeDataInfo, new IOnWriteCallback() {
            @Override
            public void onWrite(final WriteState ws) {
                if (ws == WriteState.COMPLETED) {
                    mWatchInfo.setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
                    mGattClientService.updateWatchInfo(mWatchInfo);
                }
                
                if (ws == WriteState.COMPLETED) {
                    nextFromGpsMap(null);
                } else {
                    finish(false);
                }
            }
        });
    }

    /**
     * SONYファームウェアのエアデータ書き換え処理シーケンス
     */
    private void writeSonyFirm(final ConditionDataInfo cdi) {

        // No image is attached; the write handler loads the file for each area the watch requests.
        final WriteDataInfo writeDataInfo = new WriteDataInfo();
        writeDataInfo.mDataType = WriteAirDataType.SONY_FIRM;
        
        byte[] versionInformation = Arrays.copyOf(cdi.getVersionInformation(), cdi.getVersionInformation().length);
        RemoteCasioWatchFeaturesService.VersionInformation.SONY_FIRM
            .setVersion(versionInformation, mSonyFirmVersion.getAppVersion());
        writeDataInfo.mVersionInformation = versionInformation;
        writeDataInfo.mTotalDataLength = mSonyFirmSetting.getDataLength();
        writeDataInfo.mAcceptor1 = mSonyFirmSetting.getAcceptor1();
        writeDataInfo.mAcceptor2 = mSonyFirmSetting.getAcceptor2();
        writeDataInfo.mData = null; // 送信データなし

        // 書き込み＆結果
        writeData(writeDataInfo, new IOnWriteCallback() {
            @Override
            public void onWrite(final WriteState ws) {
                if (ws == WriteState.COMPLETED) {
                    mWatchInfo.setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
                    mGattClientService.updateWatchInfo(mWatchInfo);
                }
                
                if (ws == WriteState.COMPLETED) {
                    nextFromSonyFirm(null);
                } else {
                    finish(false);
                }
            }
        });
    }

    /**
     * SotB対応腕時計ソフトウェアのエアデータ書き換え処理シーケンス
     */
    private void writeSotbWatchSoft(final ConditionDataInfo cdi) {

        // Like writeSonyFirm, the image is loaded per area; as a watch software type, this
        // transfer runs readWatchSetting once the watch ends the transaction.
        final WriteDataInfo writeDataInfo = new WriteDataInfo();
        writeDataInfo.mDataType = WriteAirDataType.SOTB_WATCH_SOFT;
        
        byte[] versionInformation = Arrays.copyOf(cdi.getVersionInformation(), cdi.getVersionInformation().length);
        RemoteCasioWatchFeaturesService.VersionInformation.REWRITABLE_WATCH_SOFT
            .setVersion(versionInformation, mSotbWatchSoftVersion.getAppVersion());
        writeDataInfo.mVersionInformation = versionInformation;
        writeDataInfo.mTotalDataLength = mSotbWatchSoftSetting.getDataLength();
        writeDataInfo.mAcceptor1 = mSotbWatchSoftSetting.getAcceptor1();
        writeDataInfo.mAcceptor2 = mSotbWatchSoftSetting.getAcceptor2();
        writeDataInfo.mData = null; // 送信データなし

            // 書き込み＆結果
        writeData(writeDataInfo, new IOnWriteCallback() {
            @Override
            public void onWrite(final WriteState ws) {
                if (ws == WriteState.COMPLETED) {
                    mWatchInfo.setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
                    mGattClientService.updateWatchInfo(mWatchInfo);
                }
                
                if (ws == WriteState.COMPLETED) {
                    nextFromWatchSoft(null);
                } else {
                    finish(false);
                }
            }
        });
    }

    /**
     * 腕時計設定の書き込み処理シーケンス
     */
    private void writeWatchSetting(final IOnWriteCallback aCallback) {

        // Writes the settings cached by readWatchSetting back in the order they were read, inside
        // a DRSP transaction of category 13. The end completion for category 13 is followed by an
        // end command for the watch software category, and the second end completion reports
        // success. Any abnormal message finishes with CANCEL_ABNORMAL, and progress for the watch
        // software type goes to 100 either way, with the cancel flag on failure.
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - writeWatchSetting()");

        final WriteAirDataType watchSoft //
            = mDeviceType.isUseSotbWatchSoft() ? WriteAirDataType.SOTB_WATCH_SOFT
                : WriteAirDataType.WATCH_SOFT;

        // Category 13 is recorded and targeted before the start command so its notifications map
        // to messages.
        mResultInfo.startWriteAirData((byte) 13);
        mWatchFeatureServiceListener.setTargetDataRequestSPCategories((byte) 13);
        
        final boolean useWT5City = mDeviceType.isUseWT5City();
        final WriteAirDataType writeAirDataType = watchSoft;
        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            private int mWriteDstWatchStateCount = 0;
            private int mWriteDstSettingCount = 0;
            private int mWriteCityNameCount = 0;
            private int mWriteLocationAndRadioInformationCount = 0;
            private int mWriteTimerNameCount = 0;
            private int mWriteTideDataCount = 0;
            private int mWriteReminderNameCount = 0;
            private int mWriteSettingForReminderCount = 0;
            private boolean mWriteWatchSoftEndTransaction = false;
            private boolean mClose = false;

            @Override
            public void handleMessage(final Message msg) {

                if (mClose) {
                    return;
                }
                // 各書き込みの完了通知を受けて次の項目を書き込む
                switch (msg.what) {
                case MSG_FINISH_WRITE_DRSP_START_TRANSACTION: {
                    // With WT5 support DST watch state entries 0, 2 and 4 are written; without it
                    // the whole cached value (index -1) is written once.
                    if (useWT5City) {
                        requestWriteDstWatchState((byte) 0);
                    } else {
                        requestWriteDstWatchState((byte) -1);
                    }
                } break;
                case MSG_FINISH_WRITE_DRSP_END_TRANSACTION: {
                    // The first end completion belongs to category 13; the flag sends the second
                    // one, for the watch software category, to success.
                    if (mWriteWatchSoftEndTransaction) {
                        // 腕時計ソフトウェアエアデータの最後の書き込みが完了したあと
                        mGattClientService.notifyAirDataUpdateCompleted(mWatchInfo.getDevice(), writeAirDataType.getGlobalType(), true);
                        finish(true);
                    } else {
                        mWriteWatchSoftEndTransaction = true;
                        // The target moves to the watch software category before its end command
                        // is written.
                        mWatchFeatureServiceListener.setTargetDataRequestSPCategories(writeAirDataType.getDrspCategories());
                        requestWriteDataRequestSP((byte) 4,
                                writeAirDataType.getDrspCategories());
                    }
                    } break;
                case MSG_FINISH_WRITE_DST_WATCH_STATE: {
                    int count = ++mWriteDstWatchStateCount;
                    if (useWT5City && count < 3) {
                        if (count == 1) {
                            requestWriteDstWatchState((byte) 2);
                        } else {
                            requestWriteDstWatchState((byte) 4);
                        }
                    } else {
                        requestWriteDstSetting((byte) 0);
                    }
                } break;
                case MSG_FINISH_WRITE_DST_SETTING: {
                    int count = ++mWriteDstSettingCount;
                    // Indices 0 and 1 without WT5 support, 0 through 5 with it; the count after
                    // each completion is the next index.
                    if (count < 2 || (useWT5City && count < 6)) {
                        requestWriteDstSetting((byte) count);
                    } else {
                        requestWriteCityName((byte) 0);
                    }
                } break;
                case MSG_FINISH_WRITE_CITY_NAME: {
                    int count = ++mWriteCityNameCount;
                    if (count < 2 || (useWT5City && count < 6)) {
                        requestWriteCityName((byte) count);
                    } else {
                        requestWriteLocationAndRadioInformation((byte) 0);
                    }
                } break;
                case MSG_FINISH_WRITE_LOCATION_AND_RADIO_INFORMATION: {
                    int count = ++mWriteLocationAndRadioInformationCount;
                   if (count < 2 || (useWT5City && count < 6)) {
                        requestWriteLocationAndRadioInformation((byte) count);
                    } else {
                        requestWriteSettingForBasic();
                    }
                } break;
                case MSG_FINISH_WRITE_SETTING_FOR_BASIC: {
                    requestWriteSettingForSensor();
                    } break;
                case MSG_FINISH_WRITE_SETTING_FOR_SENSOR: {
                    requestWriteSettingForALM();
                    } break;
                case MSG_FINISH_WRITE_SETTING_FOR_ALM: {
                    requestWriteSettingForTMR();
                    } break;
                case MSG_FINISH_WRITE_SETTING_FOR_TMR: {
                    requestWriteSettingForSTWTargetTime();
                    } break;
                case MSG_FINISH_WRITE_SETTING_FOR_STW_TARGET_TIME: {
                    requestWriteSettingForProgramTMR();
                    } break;
                case MSG_FINISH_WRITE_SETTING_FOR_PROGRAM_TMR: {
                    requestWriteTimerName((byte) 1);
                    } break;
                case MSG_FINISH_WRITE_TIMER_NAME: {
                    int count = ++mWriteTimerNameCount;
                    // Timer names 1 to 5 here, then tide data 2 to 5 and reminder names and
                    // settings 1 to 5, matching the read chain.
                    if (count < 5) {
                        requestWriteTimerName((byte) (count + 1));
                    } else {
                        requestWriteSettingForExercise();
                    }
                    } break;
                case MSG_FINISH_WRITE_SETTING_FOR_EXERCISE: {
                    requestWriteTideData((byte) 2);
                    } break;
                case MSG_FINISH_WRITE_TIDE_DATA: {
                    int count = ++mWriteTideDataCount;
                    if (count < 4) {
                        requestWriteTideData((byte) (count + 2));
                    } else {
                        requestWriteReminderName((byte) 1);
                    }
                    } break;
                case MSG_FINISH_WRITE_REMINDER_NAME: {
                    int count = ++mWriteReminderNameCount;
                    if (count < 5) {
                        requestWriteReminderName((byte) (count + 1));
                    } else {
                        requestWriteSettingForReminder((byte) 1);
                    }
                    } break;
                case MSG_FINISH_WRITE_SETTING_FOR_REMINDER: {
                    int count = ++mWriteSettingForReminderCount;
                    if (count < 5) {
                        requestWriteSettingForReminder((byte) (count + 1));
                    } else {
                        requestWriteSettingForRunModeFace();
                    }
                    } break;
                case MSG_FINISH_WRITE_SETTING_FOR_RUN_MODE_FACE: {
                    requestWriteSettingForCustomAlert();
                    } break;
                case MSG_FINISH_WRITE_SETTING_FOR_CUSTOM_ALERT: {
                    requestWriteSettingForRunMeasurement();
                    } break;
                case MSG_FINISH_WRITE_SETTING_FOR_RUN_MEASUREMENT: {
                    requestWriteSettingForHeartRateMonitor();
                    } break;
                case MSG_FINISH_WRITE_SETTING_FOR_HEART_RATE_MONITOR: {
                    requestWriteSettingForNotificationMethod();
                    } break;
                case MSG_FINISH_WRITE_SETTING_FOR_NOTIFICATION_METHOD: {
                    requestWriteNotificationManager();
                    } break;
                case MSG_FINISH_WRITE_NOTIFICATION_MANAGER: {
                    requestWriteSettingForTargetValue();
                    } break;
                case MSG_FINISH_WRITE_SETTING_FOR_TARGET_VALUE: {
                    requestWriteSettingForUserProfile();
                    } break;
                case MSG_FINISH_WRITE_SETTING_FOR_USER_PROFILE: {
                    requestWriteSettingForMarkingNaviPoint();
                    } break;
                case MSG_FINISH_WRITE_SETTING_FOR_MARKING_NAVI_POINT: {
                    requestWriteSettingForModeCustomize2();
                    } break;
                case MSG_FINISH_WRITE_SETTING_FOR_MODE_CUSTOMIZE_2: {
                    requestWriteDataRequestSP((byte) 4,
                            (byte) 13);
                    } break;
                case MSG_INTERRUPT_ABNORMAL: {
                    // Any failed or timed-out write ends the whole write-back; no abort command is
                    // sent to the watch.
                    finish(false);
                    } break;
                }
            }

            // Handler-local finish, separate from the sequence's finish; the caller's callback
            // turns the state into the sequence's result.
            private void finish(final boolean success) {
                notifyAirDataProgress(writeAirDataType.getGlobalType(), 100, !success);
                if (success) {
                    mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                }
                mResultInfo.finishWriteAirData();

                mClose = true;

                aCallback.onWrite(
                    success ? WriteState.COMPLETED : WriteState.CANCEL_ABNORMAL);
            }
        };

        // 書き込みトランザクション開始
        requestWriteDataRequestSP((byte) 0,
                (byte) 13);
    }

    /**
     * 腕時計ソフトウェアのエアデータ書き換え処理シーケンス
     */
    private void writeWatchSoft(final ConditionDataInfo cdi) {

        final WriteDataInfo writeDataInfo = new WriteDataInfo();
        writeDataInfo.mDataType = WriteAirDataType.WATCH_SOFT;
        
        byte[] versionInformation = Arrays.copyOf(cdi.getVersionInformation(), cdi.getVersionInformation().length);
        RemoteCasioWatchFeaturesService.VersionInformation.REWRITABLE_WATCH_SOFT
            .setVersion(versionInformation, mWatchSoftVersion.getAppVersion());
        
        writeDataInfo.mVersionInformation = versionInformation;
        writeDataInfo.mTotalDataLength = mWatchSoftSetting.getDataLength();
        writeDataInfo.mAcceptor1 = mWatchSoftSetting.getAcceptor1();
        writeDataInfo.mAcceptor2 = mWatchSoftSetting.getAcceptor2();
        writeDataInfo.mData = mWatchSoftData.getData();

            // 書き込み＆結果
        writeData(writeDataInfo, new IOnWriteCallback() {
            @Override
            public void onWrite(final WriteState ws) {
                if (ws == WriteState.COMPLETED) {
                    mWatchInfo.setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
                    mGattClientService.updateWatchInfo(mWatchInfo);
                }
                
                if (ws == WriteState.COMPLETED) {
                    nextFromWatchSoft(null);
                } else {
                    finish(false);
                }
            }
        });
    }

    /**
     * Write Version Information
     * 
     * @param value
     */
    public void requestWriteVersionInformation(final byte[] value) {
        // Sends the version information prepared for the type being written. Its completion
        // (message 14) is not acted on by the write handler; the watch's current-parameter
        // notification drives the next step, under the 5-second timer the caller sets.
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteVersionInformation() value=" + CasioLibUtil.toHaxString(value));
        final Handler handler = mCurrentHandler;
        mWatchFeaturesService.writeCasioVersionInformation(value);
        if (!handler.hasMessages(MSG_FINISH_WRITE_VERSION_INFORMATION)) {
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
        }
    }

/**
 * 気象データを更新・書き込みするためのシーケンス
 */

    /**
     * 外部が呼び出す際のインターフェース
     */
    public void updateAirData() {
        // Entry point for the update chain. It fails at once without a features service; otherwise
        // it waits for the exclusive connection token, then starts the handler thread, registers
        // for user answers and BLE replies, and begins with DST data. The result reaches the
        // constructor's callback through finish.
        if (mWatchFeaturesService == null) {
            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - updateAirData() not found CASIO Watch Features Service.");
            mCallback.onFinish(false);
            return;
        }

        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - updateAirData() post");
        // 排他権限を得てから起動する
        mConnectWatchClient.requestConnectionProcessToken(ConnectWatchClient.ConnectionProcessTokenType.BLE_CONFIGURATION_AIR_DATA_SEQUENCE, new ConnectWatchClient.ConnectionProcessTokenTask() {

            @Override
            protected void run(ConnectWatchClient.ConnectionProcessToken aToken) {
                Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - updateAirData() run");
                mConnectionProcessToken = aToken;

                // The thread and registrations must exist before updateDstData, whose handler is
                // built on this looper.
                HandlerThread thread = new HandlerThread("configuration-airdata-handler");
                thread.start();
                mHandlerThreadLooper = thread.getLooper();

                mGattClientService.addAirDataUserInterface(mAirDataUserInterface);
                mWatchFeaturesService.addListener(mWatchFeatureServiceListener);

                updateDstData();
            }
        });
    }

    /**
     * 外部が呼び出す際のインターフェース
     */
    public void writeWatchSetting() {
        // Entry point for writing cached settings back. It runs only for connection kind 5 and
        // only before the limit readWatchSetting stored; the limit is cleared in every case, so
        // one read allows at most one write-back. Example: a limit set one hour after a 10:00 read
        // lets a call at 10:30 proceed and makes a call at 11:05 return false.
        if (mWatchFeaturesService == null) {
            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - writeWatchSetting() not found CASIO Watch Features Service.");
            mCallback.onFinish(false);
            return;
        }

        // 対象の接続種別のみ処理する
        if (mKindsOfConnection != 5) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - writeWatchSetting() no update. kinds of connection is not target.");
            mWatchInfo.setTime(WatchInfo.TimeDataType.WRITE_WATCH_SETTING_LIMIT_ON_AIR_DATA, 0L);
            mCallback.onFinish(false);
            return;
        }

        {
            // Read before clearing so the comparison still sees the stored limit.
            long writeLimitTime = mWatchInfo.getTime(WatchInfo.TimeDataType.WRITE_WATCH_SETTING_LIMIT_ON_AIR_DATA);
            long current = TimeCorrectInfo.getInstance().currentTimeMillis();
            mWatchInfo.setTime(WatchInfo.TimeDataType.WRITE_WATCH_SETTING_LIMIT_ON_AIR_DATA, 0L); // 無条件で削除する
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - writeWatchSetting() writeLimitTime=" + writeLimitTime + ", current=" + current);
            if (writeLimitTime < current) { // 期限切れの場合、動作させない
                Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - writeWatchSetting() no update.");
                mCallback.onFinish(false);
                return;
            }
        }

        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - writeWatchSetting() post");
        // 排他権限を得てから起動する
        mConnectWatchClient.requestConnectionProcessToken(ConnectWatchClient.ConnectionProcessTokenType.BLE_CONFIGURATION_AIR_DATA_SEQUENCE, new ConnectWatchClient.ConnectionProcessTokenTask() {

            @Override
            protected void run(ConnectWatchClient.ConnectionProcessToken aToken) {
                Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - writeWatchSetting() run");
                mConnectionProcessToken = aToken;

                HandlerThread thread = new HandlerThread("configuration-airdata-handler");
                thread.start();
                mHandlerThreadLooper = thread.getLooper();

                mGattClientService.addAirDataUserInterface(mAirDataUserInterface);
                mWatchFeaturesService.addListener(mWatchFeatureServiceListener);

                writeWatchSetting(new IOnWriteCallback() {
                    @Override
                    public void onWrite(final WriteState aState) {
                        BleConfigurationAirDataSequence.this.finish(aState == WriteState.COMPLETED);
                    }
                });
            }
        });
    }

    /**
     * Pairs the command and category of a DRSP notification; it travels as the message obj to the
     * active handler.
     */
    private static class DataRequestSPData {
        private final byte mCommands;
        private final byte mCategories;

        public DataRequestSPData(final byte aCommands, final byte aCategories) {
            mCommands = aCommands;
            mCategories = aCategories;
        }

        public byte getCategories() {
            return mCategories;
        }

        public byte getCommands() {
            return mCommands;
        }
    }

    /**
     * Bridges BLE callbacks to the current phase handler. Reads map directly to completion
     * messages; writes whose completion depends on what was written take it from one-time entries
     * filled just before the write: a single slot for CCC writes and FIFO lists for DRSP and
     * convoy writes. DRSP notifications map to messages only for the target category.
     */
    private class WatchFeatureServiceListener extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {
        /**
         * One slot shared by the DRSP and convoy CCC writes; it resets to MSG_INTERRUPT_ABNORMAL
         * after each read so an unexpected CCC callback is ignored.
         */
        private volatile int mOneTimeWriteCccCallbackMsg;
        /**
         * FIFO lists because writes can overlap; each completion takes the oldest expected
         * message.
         */
        private final List<Integer> mOneTimeWriteDataRequestSPCallbackMsgList;
        private final List<Integer> mOneTimeWriteConvoyCallbackMsgMsgList;
        /**
         * Starts at -1 so no DRSP notification matches until a phase sets its category.
         */
        private volatile byte mTargetDataRequestSPCategories;

        /**
         * Guards the slot and lists, which request methods fill and callbacks drain.
         */
        private final Object mCallbackMsgLock;

        public WatchFeatureServiceListener() {
            mTargetDataRequestSPCategories = -1;

            mOneTimeWriteCccCallbackMsg = MSG_INTERRUPT_ABNORMAL;
            mOneTimeWriteDataRequestSPCallbackMsgList = new ArrayList<Integer>();
            mOneTimeWriteConvoyCallbackMsgMsgList = new ArrayList<Integer>();

            mCallbackMsgLock = new Object();
        }

        private void callHandler(final int aState, final int aMsgWhat) {
            callHandler(aState, aMsgWhat, null);
        }

        /**
         * Cancels the pending reply timeout on the current handler, then posts aMsgWhat (with aObj
         * when given) if aState is 0, or an abnormal interrupt otherwise. Replies arriving while
         * no handler exists are dropped.
         */
        private void callHandler(final int aState, final int aMsgWhat, final Object aObj) {
            // 999 は異常終了を示すメッセージ
            if (aMsgWhat == MSG_INTERRUPT_ABNORMAL) {
                Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - callHandler interrupt abnormal.");
            }

            Handler handler = mCurrentHandler;
            if (handler != null) {
                // Every reply, a failed one included, clears the timeout armed by the request
                // method.
                handler.removeMessages(MSG_INTERRUPT_ABNORMAL);

                if (aState == 0) {
                    if (aObj == null) {
                        handler.sendEmptyMessage(aMsgWhat);
                    } else {
                        handler.sendMessage(handler.obtainMessage(aMsgWhat, aObj));
                    }
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "AirDataSequence is failed. what=" + aMsgWhat);
                    handler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                }
            }
        }

        /**
         * Returns the expected message and resets the slot, so each CCC completion is consumed
         * once.
         */
        public int getOneTimeWriteCccCallbackMsg() {
            synchronized (mCallbackMsgLock) {
                int callbackMsg = mOneTimeWriteCccCallbackMsg;
                mOneTimeWriteCccCallbackMsg = MSG_INTERRUPT_ABNORMAL;
                return callbackMsg;
            }
        }

        /**
         * 999 is MSG_INTERRUPT_ABNORMAL: a completion nobody queued an expectation for aborts the
         * phase.
         */
        public int getOneTimeWriteDataRequestSPCallbackMsg() {
            synchronized (mCallbackMsgLock) {
                if (!mOneTimeWriteDataRequestSPCallbackMsgList.isEmpty()) {
                    return mOneTimeWriteDataRequestSPCallbackMsgList.remove(0);
                } else {
                    return 999;
                }
            }
        }

        /**
         * Same FIFO behaviour as the DRSP list; an unexpected convoy completion aborts the phase.
         */
        public int getOneTimeWriteConvoyCallbackMsg() {
            synchronized (mCallbackMsgLock) {
                if (!mOneTimeWriteConvoyCallbackMsgMsgList.isEmpty()) {
                    return mOneTimeWriteConvoyCallbackMsgMsgList.remove(0);
                } else {
                    return 999;
                }
            }
        }

        @Override
        public void onReadVersionInformation(final int aState, final byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadVersionInformation state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));

            // A successful version read also refreshes the saved WatchInfo from the connection's
            // value cache.
            if (aState == 0) {
                mWatchInfo.setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
                mGattClientService.updateWatchInfo(mWatchInfo);
            }

            callHandler(aState, MSG_FINISH_READ_VERSION_INFORMATION, aValue);
        }

        @Override
        public void onReadWatchCondition(final int aState, final byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadWatchCondition state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            // The payload travels as obj; loadConditionData rejects a reply without one.
            callHandler(aState, MSG_FINISH_READ_WATCH_CONDITION, aValue);
        }

        @Override
        public void onReadDstWatchState(final int aState, final byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadDstWatchState state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            // The setting value is only logged here; readWatchSetting later copies the
            // connection's remote value cache into WatchInfo.
            callHandler(aState, MSG_FINISH_READ_DST_WATCH_STATE);
        }

        @Override
        public void onReadDstSetting(final int aState, final byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadDstSetting state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            callHandler(aState, MSG_FINISH_READ_DST_SETTING);
        }

        @Override
        public void onReadCityName(final int aState, final byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadCityName state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            callHandler(aState, MSG_FINISH_READ_CITY_NAME);
        }

        @Override
        public void onReadLocationAndRadioInformation(final int aState, final byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadLocationAndRadioInformation state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            callHandler(aState, MSG_FINISH_READ_LOCATION_AND_RADIO_INFORMATION);
        }

        @Override
        public void onReadSettingForBasic(final int aState, final byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForBasic state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            callHandler(aState, MSG_FINISH_READ_SETTING_FOR_BASIC);
        }

        @Override
        public void onReadSettingForSensor(final int aState, final byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForSensor state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            callHandler(aState, MSG_FINISH_READ_SETTING_FOR_SENSOR);
        }

        @Override
        public void onReadSettingForALM(final int aState, final byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForALM state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            callHandler(aState, MSG_FINISH_READ_SETTING_FOR_ALM);
        }

        @Override
        public void onReadSettingForSTWTargetTime(final int aState, final byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForSTWTargetTime state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            callHandler(aState, MSG_FINISH_READ_SETTING_FOR_STW_TARGET_TIME);
        }

        @Override
        public void onReadSettingForTMR(final int aState, final byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForTMR state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            callHandler(aState, MSG_FINISH_READ_SETTING_FOR_TMR);
        }

        @Override
        public void onReadSettingForProgramTMR(final int aState, final byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForProgramTMR state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            callHandler(aState, MSG_FINISH_READ_SETTING_FOR_PROGRAM_TMR);
        }

        @Override
        public void onReadTimerName(final int aState, final byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadTimerName state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            callHandler(aState, MSG_FINISH_READ_TIMER_NAME);
        }

        @Override
        public void onReadSettingForExercise(final int aState, final byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForExercise state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            callHandler(aState, MSG_FINISH_READ_SETTING_FOR_EXERCISE);
        }

        @Override
        public void onReadTideData(final int aState, final byte aKind, final byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadTideData state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            callHandler(aState, MSG_FINISH_READ_TIDE_DATA);
        }

        @Override
        public void onReadReminderName(final int aState, final byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadReminderName state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            callHandler(aState, MSG_FINISH_READ_REMINDER_NAME);
        }

        @Override
        public void onReadSettingForReminder(final int aState, final byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForReminder state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            callHandler(aState, MSG_FINISH_READ_SETTING_FOR_REMINDER);
        }

        @Override
        public void onReadSettingForRunModeFace(final int aState, final byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForRunModeFace state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            callHandler(aState, MSG_FINISH_READ_SETTING_FOR_RUN_MODE_FACE);
        }

        @Override
        public void onReadSettingForCustomAlert(final int aState, final byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForCustomAlert state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            callHandler(aState, MSG_FINISH_READ_SETTING_FOR_CUSTOM_ALERT);
        }

        @Override
        public void onReadSettingForRunMeasurement(final int aState, final byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForRunMeasurement state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            callHandler(aState, MSG_FINISH_READ_SETTING_FOR_RUN_MEASUREMENT);
        }

        @Override
        public void onReadSettingForHeartRateMonitor(final int aState, final byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForHeartRateMonitor state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            callHandler(aState, MSG_FINISH_READ_SETTING_FOR_HEART_RATE_MONITOR);
        }

        @Override
        public void onReadSettingForNotificationMethod(final int aState, final byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForNotificationMethod state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            callHandler(aState, MSG_FINISH_READ_SETTING_FOR_NOTIFICATION_METHOD);
        }

        @Override
        public void onReadNotificationManager(final int aState, final byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadNotificationManager state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            callHandler(aState, MSG_FINISH_READ_NOTIFICATION_MANAGER);
        }

        @Override
        public void onReadSettingForTargetValue(int aState, byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForTargetValue state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            callHandler(aState, MSG_FINISH_READ_SETTING_FOR_TARGET_VALUE);
        }

        @Override
        public void onReadSettingForUserProfile(int aState, byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForUserProfile state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            callHandler(aState, MSG_FINISH_READ_SETTING_FOR_USER_PROFILE);
        }

        @Override
        public void onReadSettingForMarkingNaviPoint(int aState, byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForMarkingNaviPoint state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            callHandler(aState, MSG_FINISH_READ_SETTING_FOR_MARKING_NAVI_POINT);
        }

        @Override
        public void onReadSettingForModeCustomize2(int aState, byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForModeCustomize2 state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            callHandler(aState, MSG_FINISH_READ_SETTING_FOR_MODE_CUSTOMIZE_2);
        }

        @Override
        public void onWriteDstWatchState(final int aState) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteDstWatchState state=" + aState);
            callHandler(aState, MSG_FINISH_WRITE_DST_WATCH_STATE);
        }

        @Override
        public void onWriteDstSetting(final int aState) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteDstSetting state=" + aState);
            callHandler(aState, MSG_FINISH_WRITE_DST_SETTING);
        }

        @Override
        public void onWriteCityName(final int aState, final byte aData) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteCityName state=" + aState);
            callHandler(aState, MSG_FINISH_WRITE_CITY_NAME);
        }

        @Override
        public void onWriteLocationAndRadioInformation(final int aState) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteLocationAndRadioInformation state=" + aState);
            callHandler(aState, MSG_FINISH_WRITE_LOCATION_AND_RADIO_INFORMATION);
        }

        @Override
        public void onWriteNotificationManager(final int aState) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteNotificationManager state=" + aState);
            callHandler(aState, MSG_FINISH_WRITE_NOTIFICATION_MANAGER);
        }

        @Override
        public void onChangedDataRequestSP(byte aCommands, byte aCategories, int aDataCount, int aDataTypes) {
            // Notifications for another category, and commands other than 0, 2, 4, 5, 6, 7 and 9,
            // become an abnormal interrupt on the active phase.
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onChangedDataRequestSP commands=" + aCommands + ", categories=" + aCategories + ", target-categories=" + mTargetDataRequestSPCategories);
            DataRequestSPData dataRequestSPData = new DataRequestSPData(aCommands, aCategories);

            {
                int msg = MSG_INTERRUPT_ABNORMAL;

                // 対象のカテゴリの場合のみ、コマンドに応じたメッセージを送る
                if (dataRequestSPData.getCategories() == mTargetDataRequestSPCategories) {
                    switch (dataRequestSPData.getCommands()) {
                        case 0:
                            msg = MSG_CHANGED_DRSP_START_TRANSACTION;
                            break;
                        case 2:
                            msg = MSG_CHANGED_DRSP_RESTART_TRANSACTION;
                            break;
                        case 4:
                            msg = MSG_CHANGED_DRSP_END_TRANSACTION;
                            break;
                        case 5:
                            msg = MSG_CHANGED_DRSP_REQUEST_FOR_SAME_DATA;
                            break;
                        case 6:
                            msg = MSG_CHANGED_DRSP_RESTART_SECTOR;
                            break;
                        case 7:
                            msg = MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END;
                            break;
                        case 9:
                            msg = MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA;
                            break;
                    }
                }
                // State 0 is passed so the mapped message, abnormal or not, goes through the
                // posting branch of callHandler.
                callHandler(0, msg, dataRequestSPData);
            }
        }

        @Override
        public void onWriteDataRequestSP(final int aState) {
            // Takes the oldest expected DRSP completion.
            int msg = getOneTimeWriteDataRequestSPCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteDataRequestSP state=" + aState + ", msg=" + msg);

            // msg が 8 の場合は書き込み結果に関わらず成功として扱う
            callHandler(msg == MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION ? 0 : aState, msg);
        }

        @Override
        public void onWriteDataRequestSPCcc(final int aState) {
            int msg = getOneTimeWriteCccCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteDataRequestSPCcc state=" + aState + ", msg=" + msg);
            // Ignores a CCC completion no request was waiting for.
            if (msg != MSG_INTERRUPT_ABNORMAL) {
                callHandler(aState, msg);
            }
        }

        @Override
        public void onWriteConvoyCcc(final int aState) {
            int msg = getOneTimeWriteCccCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteConvoyCcc state=" + aState + ", msg=" + msg);
            // Same single-slot handling as the DRSP CCC completion.
            if (msg != MSG_INTERRUPT_ABNORMAL) {
                callHandler(aState, msg);
            }
        }

        @Override
        public void onWriteConvoy(final int aState) {
            int msg = getOneTimeWriteConvoyCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteConvoy state=" + aState + ", msg=" + msg);
            callHandler(aState, msg);
        }

        @Override
        public void onChangedConvoy(byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onChangedConvoy value=" + CasioLibUtil.toHaxString(aValue));
            // Maps a watch convoy notification by kind: 0 start state, 2 and 6 current parameters,
            // 3 fail reason, 4 connection parameter; any other kind aborts. The parsed ConvoyData
            // rides along as obj.
            RemoteCasioWatchFeaturesService.ConvoyData convoyData = new RemoteCasioWatchFeaturesService.ConvoyData(aValue);

            int msg;
            byte value = convoyData.getKindOfData();
            switch (value) {
                case 0:
                    msg = MSG_CHANGED_CONVOY_START_STATE;
                    break;
                case 2:
                    msg = MSG_CHANGED_CONVOY_CURRENT_PARAMETER;
                    break;
                case 6:
                    msg = MSG_CHANGED_CONVOY_CURRENT_PARAMETER_2;
                    break;
                case 3:
                    msg = MSG_CHANGED_CONVOY_FAIL_REASON;
                    break;
                case 4:
                    msg = MSG_CHANGED_CONVOY_CONNECTION_PARAMETER;
                    break;
                default:
                    msg = MSG_INTERRUPT_ABNORMAL;
                    break;
            }
            callHandler(0, msg, convoyData);
        }

        @Override
        public void onWriteReminderName(int state) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteReminderName state=" + state);
            // 57 is the value of MSG_FINISH_WRITE_REMINDER_NAME; the following write callbacks
            // likewise pass the numeric value of their MSG_FINISH_WRITE_* constant.
            callHandler(
                    state,
                    57);
        }

        @Override
        public void onWriteSettingForALM(int state) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForALM state=" + state);
            callHandler(
                    state,
                    43);
        }

        @Override
        public void onWriteSettingForBasic(int state) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForBasic state=" + state);
            callHandler(
                    state,
                    39);
        }

        @Override
        public void onWriteSettingForCustomAlert(int state) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForCustomAlert state=" + state);
            callHandler(
                    state,
                    63);
        }

        @Override
        public void onWriteSettingForExercise(int state) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForExercise state=" + state);
            callHandler(
                    state,
                    53);
        }

        @Override
        public void onWriteSettingForHeartRateMonitor(int state) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForHeartRateMonitor state=" + state);
            callHandler(
                    state,
                    67);
        }

        @Override
        public void onWriteSettingForMarkingNaviPoint(int state) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForMarkingNaviPoint state=" + state);
            callHandler(
                    state,
                    77);
        }

        @Override
        public void onWriteSettingForModeCustomize2(int state) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForModeCustomize2 state=" + state);
            callHandler(
                    state,
                    79);
        }

        @Override
        public void onWriteSettingForNotificationMethod(int state) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForNotificationMethod state=" + state);
            callHandler(
                    state,
                    69);
        }

        @Override
        public void onWriteSettingForProgramTMR(int state) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForProgramTMR state=" + state);
            callHandler(
                    state,
                    49);
        }

        @Override
        public void onWriteSettingForReminder(int state) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForReminder state=" + state);
            callHandler(
                    state,
                    59);
        }

        @Override
        public void onWriteSettingForRunMeasurement(int state) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForRunMeasurement state=" + state);
            callHandler(
                    state,
                    65);
        }

        @Override
        public void onWriteSettingForRunModeFace(int state) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForRunModeFace state=" + state);
            callHandler(
                    state,
                    61);
        }

        @Override
        public void onWriteSettingForSTWTargetTime(int state) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForSTWTargetTime state=" + state);
            callHandler(
                    state,
                    47);
        }

        @Override
        public void onWriteSettingForSensor(int state) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForSensor state=" + state);
            callHandler(
                    state,
                    41);
        }

        @Override
        public void onWriteSettingForTMR(int state) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForTMR state=" + state);
            callHandler(
                    state,
                    45);
        }

        @Override
        public void onWriteSettingForTargetValue(int state) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForTargetValue state=" + state);
            callHandler(
                    state,
                    73);
        }

        @Override
        public void onWriteSettingForUserProfile(int state) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForUserProfile state=" + state);
            callHandler(
                    state,
                    75);
        }

        @Override
        public void onWriteTideData(int state, byte commands) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteTideData state=" + state);
            callHandler(
                    state,
                    55);
        }

        @Override
        public void onWriteTimerName(int state) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteTimerName state=" + state);
            callHandler(
                    state,
                    51);
        }

        @Override
        public void onWriteVersionInformation(int state) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteVersionInformation state=" + state);
            // 14 is the value of MSG_FINISH_WRITE_VERSION_INFORMATION.
            callHandler(
                    state,
                    14);
        }

        /**
         * ConfigurationMessage Categories CCC のWriteコールバックメッセージ種別設定
         *
         * @param callbackMsg コールバックメッセージ種別
         */
        public void setOneTimeWriteCccCallbackMsg(final int callbackMsg) {
            synchronized (this.mCallbackMsgLock) {
                // Overwrites instead of queueing, since only one CCC write is in flight at a time.
                this.mOneTimeWriteCccCallbackMsg = callbackMsg;
            }
        }

        /**
         * ConfigurationMessage Categories Convoy のWriteコールバックメッセージ種別追加
         *
         * @param callbackMsg コールバックメッセージ種別
         */
        public void setOneTimeWriteConvoyCallbackMsg(final int callbackMsg) {
            synchronized (this.mCallbackMsgLock) {
                this.mOneTimeWriteConvoyCallbackMsgMsgList.add(callbackMsg);
            }
        }

        /**
         * Data Request SP のWriteコールバックメッセージ種別追加
         *
         * @param callbackMsg コールバックメッセージ種別
         */
        public void setOneTimeWriteDataRequestSPCallbackMsg(final int callbackMsg) {
            synchronized (this.mCallbackMsgLock) {
                this.mOneTimeWriteDataRequestSPCallbackMsgList.add(callbackMsg);
            }
        }

        /**
         * コールバック対象
         */
        public void setTargetDataRequestSPCategories(final byte targetDataRequestSPCategories) {
            // Set by each phase before its DRSP start command; onChangedDataRequestSP compares
            // every notification against it.
            this.mTargetDataRequestSPCategories = targetDataRequestSPCategories;
        }
    }

    /**
     * 書き込みデータ格納用クラス
     */
    private static class WriteData {

        /**
         * CRC block size used until the watch's parameters arrive.
         */
        private static final int DEFAULT_MAX_WRITE_DATA_SIZE = 256;
        /**
         * Each block may be resent once (counter reset per block) and each sector restarted once
         * (counter reset per sector).
         */
        private static final int MAX_REQUEST_FOR_SAME_DATA_COUNT = 1;
        private static final int MAX_RESTART_SECTOR_COUNT = 1;

        /**
         * Bytes of sector data per block; each block is sent with a 2-byte CRC appended.
         */
        private int mDataSizeForCrcCalc = DEFAULT_MAX_WRITE_DATA_SIZE;
        /**
         * Sectors still to send; the head is the current sector and is removed when its end is
         * confirmed.
         */
        private final List<byte[]> mSectorDataList = new ArrayList<>();
        /**
         * Index of the current block in the head sector; -1 means before block 0, so the next
         * onRestartTransaction starts the sector.
         */
        private int mCountInSector = 0;
        /**
         * Current block (inverted data plus CRC), or null when none is prepared.
         */
        private byte[] mWriteData = null;
        /**
         * Chunk size for convoy writes; setCurrentParameter's callers clamp it to at least 1.
         */
        private int mMtuSize = 1;
        /**
         * Index of the next chunk within mWriteData.
         */
        private int mCountInWriteData = 0;
        private int mRequestForSameDataCount = 0;
        private int mRestartSectorCount = 0;
        private byte[] mAllData;
        /**
         * Bytes from the first sector still to send to the end of the image; the basis for
         * progress.
         */
        private long mWriteAllDataSize = 0;

        /**
         * A null image becomes empty, giving no sectors until setData replaces it.
         */
        public WriteData(final byte[] allData) {
            this.mAllData = (allData == null ? new byte[0] : allData);
        }

        /**
         * ログ出力
         *
         * @param funcName メソッド名
         * @param isHead {@code boolean}
         *               <ul>
         *                   <li>{@code true}  メソッド実行開始</li>
         *                   <li>{@code false} メソッド実行終了</li>
         *               </ul>
         */
        private void log(final String funcName,
                         final boolean isHead) {
            Log.d(Log.Tag.BLUETOOTH,
                    "AirDataSequence - WriteData#"
                            + funcName + (isHead ? "() [in]" : "() [out]")
                            + " sectorDataList.size=" + this.mSectorDataList.size()
                            + ", countInSector=" + this.mCountInSector
                            + ", writeData.length=" + (this.mWriteData == null ? -1 : this.mWriteData.length)
                            + ", countInWriteData=" + this.mCountInWriteData);
        }

        /**
         * セクターデータ設定(sectorCount 番目のセクター以降を分割して格納)
         */
        private void setCurrentParameter(
                final int mtuSize,
                final long sectorSize,
                final long sectorCount,
                final int dataSizeForCrcCalc) {

            this.mMtuSize = mtuSize;
            this.mDataSizeForCrcCalc = dataSizeForCrcCalc;

            this.mSectorDataList.clear();
            // Slices the image from sector sectorCount onward into sector-sized arrays, the last
            // one shorter. Example: a 2500-byte image with 1024-byte sectors starting at sector 1
            // gives sectors of 1024 and 452 bytes and a write-all size of 1476.
            for (long id = sectorCount;; id++) {
                final long from = sectorSize * id;
                final long dataSize = this.mAllData.length - from;
                if (dataSize <= 0) {
                    break;
                }

                final byte[] data = new byte[(int) Math.min(sectorSize, dataSize)];
                System.arraycopy(this.mAllData, (int) from, data, 0, data.length);

                this.mSectorDataList.add(data);
            }

            this.mWriteAllDataSize = this.mAllData.length - (sectorSize * sectorCount);
        }

        /**
         * 書き込みデータ設定
         */
        private void setWriteData() {
            // Builds block mCountInSector of the head sector: up to mDataSizeForCrcCalc bytes,
            // each bit-inverted, followed by a CRC of the inverted bytes stored low byte first. It
            // leaves mWriteData null when no sector remains or the index is past the sector's end:
            // for a 1024-byte sector with 256-byte blocks, indices 0 to 3 give 258-byte blocks and
            // index 4 gives null.
            this.mWriteData = null;
            this.mCountInWriteData = 0;
            this.mRequestForSameDataCount = 0;

            if (this.mSectorDataList.isEmpty()) {
                return;
            }

            final byte[] data = this.mSectorDataList.get(0);
            final int from = this.mDataSizeForCrcCalc * this.mCountInSector;
            final int dataSize = data.length - from;
            if (dataSize <= 0) {
                return;
            }

            final int copySize = Math.min(this.mDataSizeForCrcCalc, dataSize);
            final byte[] writeData = new byte[copySize + 2];
            System.arraycopy(data, from, writeData, 0, copySize);
            // ビット反転
            for (int i = 0; i < copySize; i++) {
                // XOR with all ones flips every bit of the byte.
                writeData[i] ^= 0xffffffff;
            }
            // The CRC covers only the copySize inverted bytes, not the two trailing slots.
            final int crc = CalcCrcApi.crc(copySize, writeData);
            writeData[copySize] = (byte) (crc & 0xff);
            writeData[copySize + 1] = (byte) ((crc >>> 8) & 0xff);
            this.mWriteData = writeData;
        }

        /**
         * {@link #setCurrentParameter(int, long, long, int)}で設定したCRC計算用データサイズを取得します。
         *
         * @return CRC計算用データサイズ(Byte)
         * @see #setCurrentParameter(int, long, long, int)
         */
        public int getDataSizeForCrcCalc() {
            return this.mDataSizeForCrcCalc;
        }

        public long getWriteAllDataSize() {
            return this.mWriteAllDataSize;
        }

        /**
         * MTUサイズ分の書き込みデータ取得
         */
        public byte[] getWriteDataInMtu() {

            // Returns the next chunk of the current block and advances the chunk index, or null
            // when no block is prepared or all chunks are out. A 258-byte block with a 181-byte
            // chunk size yields 181 bytes, then 77, then null.
            log("getWriteDataInMtu", true);

            if (this.mWriteData == null) {
                return null;
            }

            final int from = this.mMtuSize * this.mCountInWriteData;
            final int dataSize = this.mWriteData.length - from;
            if (dataSize <= 0) {
                return null;
            }

            final byte[] writeDataInMtu = new byte[Math.min(this.mMtuSize, dataSize)];
            System.arraycopy(this.mWriteData, from, writeDataInMtu, 0, writeDataInMtu.length);

            this.mCountInWriteData++;

            log("getWriteDataInMtu", false);

            return writeDataInMtu;
        }

        /**
         * Counts whole sectors only, the bytes of sectors already removed by onSectorEnd: with a
         * write-all size of 1476 and one 452-byte sector left, it returns 1024.
         */
        public long getWriteFinishedDataSize() {
            long l = 0;
            for (byte[] sectorData: this.mSectorDataList) {
                l += sectorData.length;
            }
            return (this.mWriteAllDataSize - l);
        }

        public boolean hasSectorData() {
            return !this.mSectorDataList.isEmpty();
        }

        /**
         * 結果取得時の全てのデータ受信確認
         *
         * @return {@code boolean}
         *         <ul>
         *             <li>
         *                  {@code true}  成功(すべてのデータが正常に送信されたと判断)
         *             </li>
         *             <li>
         *                  {@code false} 失敗(送信完了したと判定できなかった)
         *             </li>
         *         </ul>
         */
        public boolean onConfirmationAllData() {
            // Closes the pending block's sector first; success requires that no sectors remain
            // afterwards.
            log("onConfirmationAllData", true);

            if (this.mWriteData != null) {
                if (!onSectorEnd()) {
                    return false;
                }
            }

            if (!this.mSectorDataList.isEmpty()) {
                return false;
            }

            log("onConfirmationAllData", false);

            return true;
        }

        /**
         * 同じデータに対しての再リクエスト通知
         */
        public boolean onRequestForSameData() {
            // Rewinds to the first chunk of the same block; the counter, reset by setWriteData,
            // allows one resend per block.
            log("onRequestForSameData", true);

            if (MAX_REQUEST_FOR_SAME_DATA_COUNT < ++this.mRequestForSameDataCount) {
                return false;
            }
            this.mCountInWriteData = 0;

            log("onRequestForSameData",false );

            return true;
        }

        /**
         * セクター送信を最初からやり直す場合に呼び出し
         *
         * @return {@code boolean} 次のセクターの送信を開始して良いか
         *         <ul>
         *             <li>{@code true}  開始してもよい</li>
         *             <li>{@code false} 開始してはいけない(最大リトライ回数を超えている)</li>
         *         </ul>
         */
        public boolean onRestartSector() {

            // Allows one restart per sector (the counter resets in onSectorEnd) and drops the
            // current block, so the sector starts again at block 0.
            log("onRestartSector", true);

            if (MAX_RESTART_SECTOR_COUNT < ++this.mRestartSectorCount) {
                return false;
            }

            this.mCountInSector = -1;
            this.mWriteData = null;

            log("onRestartSector", false);

            return true;
        }

        /**
         * セクター内の次のトランザクションの書き込みデータを準備する
         */
        public void onRestartTransaction() {

            // Advances to the next block; after onRestartSector or onSectorEnd the index goes from
            // -1 to 0.
            log("onRestartTransaction", true);

            this.mCountInSector++;
            setWriteData();

            log("onRestartTransaction", false);
        }

        /**
         * Succeeds only when the current block is the last of the head sector and all its chunks
         * were sent; then the sector is dropped and block and restart state reset. Example,
         * 1024-byte sector, 256-byte blocks, 181-byte chunks: at block 3, 256 bytes remain,
         * fitting the 256-byte block, and two chunks covered 258 bytes, so true; at block 2, 512
         * remain, so false. With no bytes left at the index, no block check is made.
         */
        public boolean onSectorEnd() {

            log("onSectorEnd", true);

            if (this.mSectorDataList.isEmpty()) {
                return false;
            }
            final byte[] data = this.mSectorDataList.get(0);
            final int from = this.mDataSizeForCrcCalc * this.mCountInSector;
            final int rest = data.length - from;
            if (0 < rest) {
                if (this.mWriteData == null) {
                    return false;
                }
                if ((this.mWriteData.length - 2) < rest) {
                    return false;
                }
                final int to = this.mMtuSize * this.mCountInWriteData;
                final int remains = this.mWriteData.length - to;
                if (0 < remains) {
                    return false;
                }
            }

            this.mSectorDataList.remove(0);
            this.mCountInSector = -1;
            this.mWriteData = null;
            this.mRestartSectorCount = 0;

            log("onSectorEnd", false);

            return true;
        }

        /**
         * トランザクション実行準備
         */
        public void onStartTransaction() {

            log("onStartTransaction", true);

            // A new transaction always starts at block 0 of the head sector.
            this.mCountInSector = 0;
            setWriteData();

            log("onStartTransaction", false);
        }

        /**
         * 任意のセクターサイズを指定
         * CRC計算用データサイズは256Byte固定
         */
        public void setCurrentParameter(
                final int maxMtuSize,
                final long sectorSize,
                final long sectorCount) {

            // Caps the watch's size with the library maximum, subtracts 4 and keeps at least 1: a
            // reported 185 under a higher cap gives 181-byte chunks. The CRC block stays at 256
            // bytes.
            setCurrentParameter(
                    Math.max(Math.min(maxMtuSize, CasioLibUtil.getMaxMtuSizeForAirData()) - 4, 1),
                    sectorSize,
                    sectorCount,
                    256);
        }

        /**
         * 任意のセクターサイズを指定
         * CRC計算用データサイズは任意で設定
         */
        public void setCurrentParameter2(
                final int maxMtuSize,
                final long sectorSize,
                final long sectorCount,
                final int dataSizeForCrcCalc) {

            // Here the library derives the limit from the reported size, and the CRC block size is
            // the watch's value.
            setCurrentParameter(
                    Math.max(CasioLibUtil.getMaxMtuSizeForAirData(maxMtuSize) - 4, 1),
                    sectorSize,
                    sectorCount,
                    dataSizeForCrcCalc);
        }

        public void setData(final byte[] data) {
            // Replaces the image before setCurrentParameter slices it; the write handler uses it
            // for per-area files.
            this.mAllData = data;
        }

    }

    /**
     * 条件取得に必要な情報
     */
    private static class ConditionDataInfo {
        /**
         * Raw version information, copied on set; null until the first read succeeds.
         */
        private byte[] mVersionInformationValue;
        /**
         * Raw watch condition; stays null after a version-only load.
         */
        private byte[] mWatchConditionValue;

        /**
         * バッテリーレベルを取得します。
         */
        public int getBatteryLevel() {
            return RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(this.mWatchConditionValue);
        }

        /**
         * フラッシュ状態を取得します。
         */
        public int getFlashStatus() {
            return RemoteCasioWatchFeaturesService.getWatchConditionFlashStatus(this.mWatchConditionValue);
        }

        /**
         * 内部温度を取得します。
         */
        public int getTemperature() {
            return RemoteCasioWatchFeaturesService.getWatchConditionTemperature(this.mWatchConditionValue);
        }

        /**
         * WATCH VERSION INFO
         */
        public byte[] getVersionInformation() {
            return this.mVersionInformationValue;
        }

        public boolean isFlashStatusNotErase(final WriteAirDataType writeAirDataType) {
            // The bit comes from the write type; both watch software types share bit 1.
            return RemoteCasioWatchFeaturesService.isWatchConditionFlashStatusNotErase(
                    this.mWatchConditionValue,
                    writeAirDataType.getWatchConditionBit());
        }

        /**
         * WATCH VERSION INFO 設定
         */
        public void setVersionInformation(final byte[] versionInformation) {
            // Copies the array so later changes to the reply buffer do not reach the stored value.
            this.mVersionInformationValue = Arrays.copyOf(versionInformation, versionInformation.length);
        }

        /**
         * WATCH CONDITION 設定
         */
        public void setWatchCondition(final byte[] watchCondition) {
            this.mWatchConditionValue = Arrays.copyOf(watchCondition, watchCondition.length);
        }
    }

    /**
     * 書き込み処理のコールバック処理
     */
    private interface IOnWriteCallback {
        /**
         * @param writeState 書き込み結果種別
         */
        void onWrite(final WriteState writeState);
    }

    /**
     * エアデータ書き込み種別
     */
    private enum WriteAirDataType {
        /**
         * タイムゾーン
         */
        DST_INFO(AirData.Type.DST_INFO, (byte) 11, 0, 0),
        /**
         * 通常アプリ
         */
        WATCH_SOFT(AirData.Type.WATCH_SOFT, (byte) 1, 1, 0),
        /**
         * マップ
         */
        MAP(AirData.Type.MAP, (byte) 7, 2, 0),
        /**
         * センサーモジュールFW
         */
        SONY_FIRM(AirData.Type.SONY_FIRM, (byte) 9, 3, 0),
        /**
         * メインマイコンFW
         */
        CASIO_FIRM(AirData.Type.CASIO_FIRM, (byte) 10, 4, 0),
        /**
         * BLEモジュールFW
         */
        BLE_FIRM(AirData.Type.BLE_FIRM, (byte) 26, 5, 0),
        /**
         * 特殊アプリ
         */
        SOTB_WATCH_SOFT(AirData.Type.SOTB_WATCH_SOFT, (byte) 27, 1, 0);

        /**
         * Library-wide type used for notifications, progress and matching the user's answers.
         */
        private final AirData.Type mType;
        /**
         * DRSP category targeted and sent while this type is written.
         */
        private final byte mDrspCategories;
        /**
         * Bit tested in the watch condition's flash status by
         * sendPleaseReconnectForAirDataUpdateNotification.
         */
        private final int mWatchConditionBit;
        /**
         * Sent in the air data information; every constant here passes 0.
         */
        private final int mTimeoutMinute;

        WriteAirDataType(final AirData.Type type,
                         final byte drspCategories,
                         final int watchConditionBit,
                         final int timeoutMinute) {
            this.mType = type;
            this.mDrspCategories = drspCategories;
            this.mWatchConditionBit = watchConditionBit;
            this.mTimeoutMinute = timeoutMinute;
        }

        public byte getDrspCategories() {
            return this.mDrspCategories;
        }

        public AirData.Type getGlobalType() {
            return this.mType;
        }

        public int getTimeoutMinute() {
            return mTimeoutMinute;
        }

        public int getWatchConditionBit() {
            return this.mWatchConditionBit;
        }
    }

    /**
     * エアデータ書き込み結果種別用
     */
    private enum WriteState {
        /**
         * 書き込み中
         */
        WRITING,
        /**
         * 書き込み完了
         */
        COMPLETED,
        /**
         * ERROR:キャンセル(正常)
         */
        CANCEL_NORMAL,
        /**
         * ERROR:キャンセル(異常)
         */
        CANCEL_ABNORMAL
    }
}
