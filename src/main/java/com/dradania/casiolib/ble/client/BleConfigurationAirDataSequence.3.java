package com.dradania.casiolib.ble.client;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

public class BleConfigurationAirDataSequence {

    private volatile Looper mHandlerThreadLooper;
    private DstIdVersion mDstIdVersion = null;
    private DstIdSetting mDstIdSetting = null;
    private DstIdData mDstIdData = null;
    private WatchSoftVersion mWatchSoftVersion = null;
    private WatchSoftSetting mWatchSoftSetting = null;
    private WatchSoftData mWatchSoftData = null;
    private MapVersion mMapVersion = null;
    private MapSetting mMapSetting = null;
    private MapData mMapData = null;
    private CasioFirmVersion mCasioFirmVersion = null;
    private CasioFirmSetting mCasioFirmSetting = null;
    private CasioFirmData mCasioFirmData = null;
    private BleFirmVersion mBleFirmVersion = null;
    private BleFirmSetting mBleFirmSetting = null;
    private BleFirmData mBleFirmData = null;
    private volatile Handler mCurrentHandler = null;
    private final GattClientService mGattClientService;
    private final CasioLibUtil.DeviceType mDeviceType;
    private final WatchDataSequenceResultInfo mResultInfo;

    private interface IOnWriteCallback {
        void onWrite(WriteState aState);
    }

    private interface IOnLoadConditionDataCallback {
        void onLoad(ConditionDataInfo aInfo);
    }

    private enum WriteState {
        WRITING,
        COMPLETED,
        CANCEL_NORMAL,
        CANCEL_ABNORMAL
    }

    /**
     * バージョン情報(what=1)、ウォッチコンディション(what=2)を順に読み込み、コールバックで返す。
     * what=999 はエラー終了。
     */
    private void loadConditionData(final IOnLoadConditionDataCallback aCallback, final boolean aOnlyVersionInformation) {
        Log.d(Log.Tag.BLUETOOTH,
              "AirDataSequence - loadConditionData() onlyVersionInformation=" + aOnlyVersionInformation);
        // Each load installs a fresh handler on the handler thread, replacing any earlier one, and
        // only then requests the first read at the end of this method.
        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            // Set once a result has been delivered, so the callback fires at most once and any
            // later message is ignored.
            private boolean mClose = false;
            private ConditionDataInfo mCallbackData = new ConditionDataInfo();

            @Override
            public void handleMessage(Message aMessage) {
                if (mClose) {
                    return;
                }
                Object obj = aMessage.obj;
                byte[] data = null;
                // Replies arrive as what=1 (version information), what=2 (watch condition) and
                // what=999 (failure). A reply whose payload is not a byte array becomes what=999,
                // so the callback receives null.
                switch (aMessage.what) {
                    case 1:
                        if (obj instanceof byte[]) {
                            data = (byte[]) obj;
                        }
                        if (data == null) {
                            sendEmptyMessage(999);
                            return;
                        }
                        mCallbackData.setVersionInformation(data);
                        // In full mode the session stays open and the version bytes are kept until
                        // the watch-condition reply (what=2) completes the record.
                        if (!aOnlyVersionInformation) {
                            requestReadWatchCondition();
                            return;
                        }
                        // In version-only mode the result info is not updated, because battery,
                        // temperature and flash status were never read.
                        mClose = true;
                        aCallback.onLoad(mCallbackData);
                        break;
                    case 2:
                        if (obj instanceof byte[]) {
                            data = (byte[]) obj;
                        }
                        if (data == null) {
                            sendEmptyMessage(999);
                            return;
                        }
                        mCallbackData.setWatchCondition(data);
                        mClose = true;
                        // The result info is updated only after both reads succeed, and before the
                        // caller's callback runs.
                        mResultInfo.updateConditionData(mCallbackData.getBatteryLevel(),
                                mCallbackData.getTemperature(), mCallbackData.getFlashStatus(),
                                mCallbackData.getVersionInformation());
                        aCallback.onLoad(mCallbackData);
                        break;
                    case 999:
                        mClose = true;
                        aCallback.onLoad(null);
                        break;
                    default:
                        break;
                }
            }
        };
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

        // The protect value comes from the PROTECT_WATCH_SOFT entry of the version bytes, so aInfo
        // must be non-null and already hold version information.
        protectWatchSoft = vi.getVersion(aInfo.getVersionInformation());
        vr = WatchSoftVersion.load(cs, dt, protectWatchSoft);
        // Each step runs only if the previous one loaded. A non-null setting therefore implies a
        // non-null version, so the isUsePreset() calls cannot reach a null vr.
        st = vr == null ? null : WatchSoftSetting.load(cs, vr.isUsePreset(), dt, protectWatchSoft);
        dt2= st == null ? null : WatchSoftData.load(cs, vr.isUsePreset(), dt, st.getFileName(), protectWatchSoft);

        // The fields are set only when all three files load. On any failure the earlier field
        // values are left as they were.
        if (vr == null || st == null || dt2 == null) {
            return;
        }
        mWatchSoftVersion = vr;
        mWatchSoftSetting = st;
        mWatchSoftData = dt2;
    }

    /**
     * This follows the same all-or-nothing rule as the watch-soft loader: version, then setting,
     * then the data file named by the setting.
     */
    private void loadDstDataFiles() {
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

    private volatile SonyFirmVersion mSonyFirmVersion = null;
    private volatile SonyFirmSetting mSonyFirmSetting = null;

    /**
     * SONY のファームウェアデータは事前には読み込まず、バージョンと設定のみを保持する。
     */
    private void loadSonyFirmFiles() {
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
        String           fileName = null;
        // Both volatile fields are read once into locals, so the null check and the later use see
        // the same pair.
        SonyFirmVersion  vr = mSonyFirmVersion;
        SonyFirmSetting  st = mSonyFirmSetting;
        SonyFirmData     dt = null;

        if (vr == null || st == null) {
            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - loadSonyFirmData() version or setting is null.");
            return null;
        }

        // Only areas 0 and 1 are mapped. Any other number, or an area whose setting has no file
        // name, logs a warning and returns null.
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

        // The data is read on every call and not cached. Null means the version/setting pair was
        // never loaded, the area is unknown, or the file failed to load.
        dt = SonyFirmData.load(mGattClientService, vr.isUsePreset(), mDeviceType, fileName);
        if (dt == null) {
            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - loadSonyFirmData() load data failed.");
            return null;
        }

        return dt.getData();
    }


    /**
     * SOTB 専用
     */
    private SotbWatchSoftVersion mSotbWatchSoftVersion = null;
    private SotbWatchSoftSetting mSotbWatchSoftSetting = null;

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

    private void nextFromDstData(final ConditionDataInfo aInfo) {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - nextFromDstData()");
        // The DST references are dropped before the watch-soft step, whatever path that step
        // takes.
        mDstIdVersion = null;
        mDstIdSetting = null;
        mDstIdData = null;

        IOnLoadConditionDataCallback    callback = new IOnLoadConditionDataCallback() {
            @Override
            public void onLoad(ConditionDataInfo aInfo) {
                if (aInfo != null) {
                    // Devices that use SOTB watch software take the SOTB branch. All others take
                    // the regular watch-soft branch. Both branches have the same shape.
                    if (mDeviceType.isUseSotbWatchSoft()) {
                        // If the type is disabled for this device or no update is needed, the
                        // sequence moves on to the next step and does not finish here.
                        if (!isEnableAirDataForDeviceType(AirData.Type.SOTB_WATCH_SOFT, mDeviceType)) {
                            nextFromWatchSoft(aInfo);
                            return;
                        }
                        loadSotbWatchSoftFiles();
                        if (!checkUpdateSotbWatchSoft(aInfo)) {
                            nextFromWatchSoft(aInfo);
                            return;
                        }

                        // Only these two paths start the update at once and return. Every other
                        // path sends the reconnect notification and ends with finish(false).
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
                                // The update is deferred to a foreground task, and execution falls
                                // through to the reconnect notification.
                                setRunUpdateAirDataOnForegroundTask(aInfo);
                            }
                        }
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
                // This is reached on a load failure or after the reconnect notification. Either
                // way the sequence ends without success.
                finish(false);
            }
        };

        // Null means condition data must be read from the watch first. Otherwise the caller's data
        // is reused and no read is made.
        if (aInfo == null) {
            loadConditionData(callback);
        }
        else {
            callback.onLoad(aInfo);
        }
    }

    private void nextFromCasioFirm(ConditionDataInfo aInfo) {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - nextFromCasioFirm()");
        // The CASIO firmware references are dropped before the BLE firmware step.
        mCasioFirmVersion = null;
        mCasioFirmSetting = null;
        mCasioFirmData = null;

        IOnLoadConditionDataCallback    callback = new IOnLoadConditionDataCallback() {
            @Override
            public void onLoad(ConditionDataInfo aInfo) {
                if (aInfo != null) {
                    // If BLE firmware data is disabled for this device, the BLE step is skipped
                    // and the sequence ends successfully through nextFromBleFirm.
                    if (isEnableAirDataForDeviceType(AirData.Type.BLE_FIRM, mDeviceType)) {
                        loadBleFirmFiles();
                        // When no update is needed, the sequence goes straight to nextFromBleFirm
                        // and writes nothing.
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
                                    // Only COMPLETED continues the sequence. WRITING and both
                                    // cancel states end it with finish(false).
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
                        // This is reached when the write was deferred or the connection type
                        // allows no immediate write. The notification is followed by
                        // finish(false).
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
     * This is the final step. It clears the BLE firmware references and is the only path here that
     * ends with finish(true).
     */
    private void nextFromBleFirm() {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - nextFromBleFirm()");
        mBleFirmVersion = null;
        mBleFirmSetting = null;
        mBleFirmData = null;
        finish(true);
    }

}
