package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.blefirmware.BleFirmData;
import com.dradania.casiolib.airdata.blefirmware.BleFirmSetting;
import com.dradania.casiolib.airdata.blefirmware.BleFirmVersion;
import com.dradania.casiolib.airdata.dstinfo.DstIdData;
import com.dradania.casiolib.airdata.dstinfo.DstIdSetting;
import com.dradania.casiolib.airdata.dstinfo.DstIdVersion;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmData;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmVersion;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmVersion;
import com.dradania.casiolib.airdata.gpsmap.MapData;
import com.dradania.casiolib.airdata.gpsmap.MapSetting;
import com.dradania.casiolib.airdata.gpsmap.MapVersion;
import com.dradania.casiolib.airdata.sotbwatchsoft.SotbWatchSoftSetting;
import com.dradania.casiolib.airdata.sotbwatchsoft.SotbWatchSoftVersion;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftData;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftSetting;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftVersion;
import com.dradania.casiolib.analytics.AnalyticsServer;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Runs the air-data sequence for one connected watch. Handler messages carry watch notifications,
 * write/read completions and user answers, so each step runs in order on the sequence's own looper
 * thread.
 */
public class BleConfigurationAirDataSequence {

    public interface ISequenceCallback {
        void onFinish(boolean result);
    }

    public interface ICheckUpdateCallback {
        void onFinish(java.util.Set<AirData.Type> updateDataTypes);
    }

    private interface IOnLoadConditionDataCallback {
        void onLoad(ConditionDataInfo resultInfo);
    }

    /**
     * When true, debug paths may stand in for real watch responses, posting callbacks after
     * DEBUG_CALLBACK_DELAY milliseconds.
     */
    static final boolean DEBUG = false;
    private static final long DEBUG_CALLBACK_DELAY = 10L;

    /**
     * Timeouts are in milliseconds: 5000 for a normal watch reply, 15000 for the sector-end
     * confirmation, 10000 for a BLE result and 30000 for a user answer.
     */
    private static final long WAIT_WATCH_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(5L);
    private static final long WAIT_WATCH_TIMEOUT_TIME_FOR_CONFIRMATION_SECTOR_END = TimeUnit.SECONDS.toMillis(15L);
    private static final long BLE_RESULT_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(10L);
    private static final long USER_REQUEST_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(30L);

    /**
     * Volatile because the looper and handler are set here but read from GATT and user callbacks
     * on other threads.
     */
    private volatile Looper mHandlerThreadLooper;
    /**
     * Null means no step is accepting messages; callbacks check for null and then drop their
     * event.
     */
    private volatile Handler mCurrentHandler;

    /**
     * Message codes come in separate ranges: 100-115 for watch notifications and user events, 1-18
     * and 30-79 for finished reads and writes, 998-999 for interrupts. A new code must not reuse a
     * value from any range, or a message could be taken for a different event.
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

    private static final int MSG_INTERRUPT_NORMAL = 998;
    private static final int MSG_INTERRUPT_ABNORMAL = 999;

    /**
     * Turns user answers from the UI into handler messages, with the AirData.Type as the message
     * object.
     */
    private final GattClientService.AirDataUserInterfaceBase mAirDataUserInterface = new GattClientService.AirDataUserInterfaceBase() {
        @Override
        public void onAirDataUpdateAskResult(BluetoothDevice device, AirData.Type type, boolean updateRequired) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onAirDataUpdateAskResult() device=" + device + ", type=" + type + ", update=" + updateRequired);
            // Events for other watches are ignored, so several sequences can share one
            // GattClientService.
            if (mWatchInfo.getDevice().equals(device)) {
                // The handler is copied to a local first so that a concurrent reset to null cannot
                // fall between the null check and the send.
                Handler handler = mCurrentHandler;
                if (handler != null) {
                    // The message code carries the yes or no answer, so the receiving step needs
                    // only the type from the message object.
                    handler.sendMessage(handler.obtainMessage(updateRequired ? MSG_USER_AIR_DATA_UPDATE : MSG_USER_AIR_DATA_NOT_UPDATE, type));
                }
            }
        }

        @Override
        public void onAirDataUpdateCancelRequest(BluetoothDevice device, AirData.Type type) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onAirDataUpdateCancelRequest() device=" + device + ", type=" + type);
            // Same device filter and local handler copy as in onAirDataUpdateAskResult.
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
    private final AirData mAirData;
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
     * These two fields are volatile, unlike the other air-data fields, so they can be read off the
     * thread that wrote them.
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
     * Registered only while condition data is loading. checkUpdate adds it and removes it again in
     * onLoad.
     */
    private WatchFeatureServiceListener mWatchFeatureServiceListener = new WatchFeatureServiceListener();
    private final WatchDataSequenceResultInfo mResultInfo;
    /**
     * Stays null until a connection process hands out a token.
     */
    private ConnectWatchClient.ConnectionProcessToken mConnectionProcessToken = null;

    /**
     * Every loaded air-data field starts as null. Each is filled only while its type is being
     * checked or sent.
     */
    public BleConfigurationAirDataSequence(GattClientService gattClientService,
            ConnectWatchClient connectWatchClient,
            CasioLibUtil.DeviceType deviceType,
            int kindsOfConnection,
            ISequenceCallback callback) {
        mAirData = CasioLib.getInstance().getAirData();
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
        // mGattClientService must be assigned before mWatchInfo, which is looked up through it.
        mGattClientService = gattClientService;
        mConnectWatchClient = connectWatchClient;
        mWatchFeaturesService = connectWatchClient.getCasioWatchFeaturesService();
        mWatchInfo = mGattClientService.getWatchInfo(connectWatchClient.getDevice());
        mDeviceType = deviceType;
        mKindsOfConnection = kindsOfConnection;
        mCallback = callback;

        final AnalyticsServer analyticsServer = mGattClientService.getAnalyticsServer();
        // Result info is kept per device in the analytics server, so later sequences for the same
        // watch add to the same record rather than starting a new one.
        final WatchDataSequenceResultInfo resultInfo = analyticsServer.getAirDataSequenceResultInfo(connectWatchClient.getDevice());
        // On the first sequence for this device, a record is created and registered so later
        // sequences find it.
        if (resultInfo == null) {
            // 新規作成.
            mResultInfo = new WatchDataSequenceResultInfo(gattClientService, deviceType);
            analyticsServer.setAirDataSequenceResultInfo(connectWatchClient.getDevice() ,mResultInfo);
        } else {
            mResultInfo = resultInfo;
        }
    }

    /**
     * Reads the watch condition and reports which air-data types need an update. The callback
     * always gets a set, which is empty when the condition could not be read.
     */
    private void checkUpdate(final ICheckUpdateCallback aCallback) {
        // A new thread is started on each call. The looper field is overwritten, so two calls must
        // not overlap.
        HandlerThread thread = new HandlerThread("configuration-airdata-checkupdate-handler");
        thread.start();
        mHandlerThreadLooper = thread.getLooper();
        // The listener must be registered before loading starts, or replies that come back fast
        // could be missed.
        mWatchFeaturesService.addListener(mWatchFeatureServiceListener);
        loadConditionData(new IOnLoadConditionDataCallback() {
            @Override
            public void onLoad(ConditionDataInfo resultInfo) {
                // Quitting the looper ends the thread. Any message posted to that looper after
                // this point is dropped.
                mHandlerThreadLooper.quit();
                mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
                Set<AirData.Type> result = new HashSet<AirData.Type>();
                // A null result means the condition read failed. No type is reported, rather than
                // every type.
                if (resultInfo != null) {
                    // Each enabled type follows the same pattern: load its local files, compare
                    // them with the watch condition, then clear the fields so the loaded data is
                    // not held after the check.
                    if (isEnableAirDataForDeviceType(AirData.Type.DST_INFO, mDeviceType)) {
                        loadDstDataFiles();
                        if (checkUpdateDstData(resultInfo)) {
                            result.add(AirData.Type.DST_INFO);
                        }
                        mDstIdVersion = null;
                        mDstIdSetting = null;
                        mDstIdData = null;
                    }
                    // A device uses either SOTB watch software or normal watch software, never
                    // both, so at most one of the two types is checked.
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
                            // Unlike the other loaders, watch-soft loading takes the condition
                            // result, so the files chosen can depend on the watch state.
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
                        // The flag is false when no BLE firmware setting was loaded. It tells the
                        // check whether the BLE firmware is ordered before the watch software.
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
                // Runs on the handler thread that has just been told to quit. The callback should
                // not post more work to that looper.
                aCallback.onFinish(result);
            }
        }, true);
    }

}
