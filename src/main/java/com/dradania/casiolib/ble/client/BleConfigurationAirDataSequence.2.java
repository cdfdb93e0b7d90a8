package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.blefirmware.BleFirmData;
import com.dradania.casiolib.airdata.blefirmware.BleFirmSetting;
import com.dradania.casiolib.airdata.blefirmware.BleFirmVersion;
import com.dradania.casiolib.airdata.dstinfo.DstIdSetting;
import com.dradania.casiolib.airdata.dstinfo.DstIdVersion;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmData;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmVersion;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmVersion;
import com.dradania.casiolib.airdata.gpsmap.MapSetting;
import com.dradania.casiolib.airdata.gpsmap.MapVersion;
import com.dradania.casiolib.airdata.sotbwatchsoft.SotbWatchSoftSetting;
import com.dradania.casiolib.airdata.sotbwatchsoft.SotbWatchSoftVersion;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftSetting;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftVersion;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.GregorianCalendar;
import java.util.Set;

public class BleConfigurationAirDataSequence {
    private volatile Looper mHandlerThreadLooper;

    private final GattClientService mGattClientService;
    private final ConnectWatchClient mConnectWatchClient;
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
    /**
     * Taken from the CasioLib singleton once, when the sequence is constructed.
     */
    private final AirData mAirData = CasioLib.getInstance().getAirData();

    private final CasioLibUtil.DeviceType mDeviceType;
    private final int mKindsOfConnection;
    private final ISequenceCallback mCallback;

    // work
    private DstIdVersion mDstIdVersion = null;
    private DstIdSetting mDstIdSetting = null;
    private WatchSoftVersion mWatchSoftVersion = null;
    private WatchSoftSetting mWatchSoftSetting = null;
    private SotbWatchSoftVersion mSotbWatchSoftVersion = null;
    private SotbWatchSoftSetting mSotbWatchSoftSetting = null;
    private MapVersion mMapVersion = null;
    private MapSetting mMapSetting = null;

    // for SONY, CASIO
    private volatile SonyFirmVersion mSonyFirmVersion = null;
    private volatile SonyFirmSetting mSonyFirmSetting = null;
    private CasioFirmVersion mCasioFirmVersion = null;
    private CasioFirmSetting mCasioFirmSetting = null;
    private CasioFirmData mCasioFirmData = null;

    // for BLE_FIRM
    private BleFirmVersion mBleFirmVersion = null;
    private BleFirmSetting mBleFirmSetting = null;
    private BleFirmData mBleFirmData = null;

    /**
     * One listener per sequence, so removeListener() in finish() removes only this sequence's
     * registration.
     */
    private WatchFeatureServiceListener mWatchFeatureServiceListener = new WatchFeatureServiceListener();
    private ConnectWatchClient.ConnectionProcessToken mConnectionProcessToken = null;

    /**
     * Builds a one-off sequence for the device's client. The kind of connection -1 matches none of
     * the kinds tested in this class, and no sequence callback is given, so only aCallback
     * receives the result.
     */
    public static void checkUpdate(GattClientService aService, BluetoothDevice aDevice, ICheckUpdateCallback aCallback) {
        ConnectWatchClient connectWatchClient = aService.getConnectWatchClient(aDevice);
        new BleConfigurationAirDataSequence(aService, connectWatchClient, connectWatchClient.getDeviceType(), -1, null)
                .checkUpdate(aCallback);
    }

    /**
     * Returns true only when the setting's write-before-watch-soft flag equals aIsBeforeWatchSoft.
     * A caller asking for both positions therefore gets true at most once. The position check runs
     * before the force-update check, so forcing cannot move the write to the other position.
     */
    private boolean checkUpdateBleFirm(ConditionDataInfo aData, boolean aIsBeforeWatchSoft) {
        // Version and setting are only set together by the loader, so null here means the files
        // were incomplete or never loaded.
        if (mBleFirmVersion == null || mBleFirmSetting == null) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateBleFirm() nothing data.");
            return false;
        }

        if (mBleFirmSetting.isWriteBeforeWatchSoft() != aIsBeforeWatchSoft) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateBleFirm() isBeforeWatchSoft setting=" + mBleFirmSetting.isWriteBeforeWatchSoft() + ", arg=" + aIsBeforeWatchSoft);
            return false;
        }

        // A forced type skips the enable flag and the version comparison, but still needs loaded
        // version and setting data.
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
        if (verWatch < 0 || verApp < 0) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateBleFirm() invalid version data.");
            return false;
        }

        // Update only when the watch is strictly older. For example, watch 3 and app 4 gives true,
        // while 4 and 4 gives false.
        if (verWatch >= verApp) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateBleFirm() no update.");
            return false;
        }

        return true;
    }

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
        // The app-side DST version comes from the shared DstInfo, not from mDstIdVersion; only the
        // id comes from that file.
        int verAppDstVer = mAirData.getDstInfo().getDstVersion().getWatchVersion();
        int verWatchDstId = RemoteCasioWatchFeaturesService.VersionInformation.DST_ID.getVersion(aData.getVersionInformation());
        int verAppDstId = mDstIdVersion.getAppVersion();
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateDstData() checkDstId=" + checkDstId + ", dst-ver watch=" + verWatchDstVer + ", app=" + verAppDstVer + ", dst-id watch=" + verWatchDstId + ", app=" + verAppDstId);
        if (verWatchDstVer < 0 || verAppDstVer < 0 || (checkDstId && (verWatchDstId < 0 || verAppDstId < 0))) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateDstData() invalid version data.");
            return false;
        }

        // No update only when both parts are current. For example, with dst-ver 5 on both sides
        // and dst-id 2 on the watch against 3 in the app, this returns true when the id is checked
        // and false when the device type skips it. A skipped id also cannot fail the
        // negative-value check above.
        if (verWatchDstVer >= verAppDstVer && (!checkDstId || verWatchDstId >= verAppDstId)) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateDstData() no update.");
            return false;
        }

        return true;
    }

    /**
     * Both the map and the TZ/DST table must report non-negative versions. An update is needed
     * when either one is older on the watch.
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

    private boolean checkUpdateWatchSoft(ConditionDataInfo aData) {
        if (mWatchSoftVersion == null || mWatchSoftSetting == null) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - checkUpdateWatchSoft() nothing data.");
            return false;
        }

        // For kind of connection 5 the force flag is ignored, and the decision falls through to
        // the enable and version checks below.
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
        // Both this check and checkUpdateSotbWatchSoft() compare against the REWRITABLE_WATCH_SOFT
        // slot of the watch's version information.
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
     * Ends the sequence by quitting the looper and then unregistering this instance's interface
     * and listener. The sequence callback fires before the all-clients completion broadcast.
     */
    private void finish(boolean aSuccess) {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - finish()");

        // スレッド終了
        mHandlerThreadLooper.quit();

        // 登録解除
        mGattClientService.removeAirDataUserInterface(mAirDataUserInterface);
        mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);

        if (mConnectionProcessToken != null) {
            mConnectionProcessToken.releaseToken();
            // Clearing the field means a repeated finish() does not release the token again.
            mConnectionProcessToken = null;
        }

        // 終了通知
        mCallback.onFinish(aSuccess);
        mGattClientService.notifyAirDataUpdateCompletedAll(mConnectWatchClient.getDevice());
    }

    /**
     * Kinds 13 and 14; both are also part of isAutoTimeConnection().
     */
    private boolean isAutoConnectOnNotPartime() {
        return (mKindsOfConnection == 14
                || mKindsOfConnection == 13);
    }

    /**
     * Kinds 3, 13 and 14, a superset of isAutoConnectOnNotPartime().
     */
    private boolean isAutoTimeConnection() {
        return (mKindsOfConnection == 3
                || mKindsOfConnection == 14
                || mKindsOfConnection == 13);
    }

    /**
     * Delegates to AirData and only adds a log line when the type is rejected for the device type.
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
     * Allows the update only when the app is in the foreground and the connection-process token
     * was not taken from the app settings. Both conditions are required.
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
     * Kinds 0, 1, 5, 9 and 10. Kind 5 is also the one case where a forced watch-soft update is not
     * applied.
     */
    private boolean isManualConnection() {
        return (mKindsOfConnection == 0
                || mKindsOfConnection == 1
                || mKindsOfConnection == 5
                || mKindsOfConnection == 9
                || mKindsOfConnection == 10);
    }

    /**
     * The hour comes from TimeCorrectInfo's calendar, not straight from the system clock. The
     * window is 9 inclusive to 21 exclusive, so 8:59 and 21:00 are false, and 9:00 and 20:59 are
     * true.
     */
    private boolean isNoonTimeOnLocalTime() {
        int locatTimeHours = TimeCorrectInfo.getInstance().currentCalendar().get(GregorianCalendar.HOUR_OF_DAY);
        return (9 <= locatTimeHours && locatTimeHours < 21); // 9 AM - 9 PM
    }

    /**
     * Each file depends on the one before it. The setting is read with the version's preset flag,
     * and the data is read by the setting's file name.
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
     * Same chain as the BLE firmware: version, then setting, then data by file name. Fields are
     * assigned only when all three are present.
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
     * Shorthand for the two-argument overload with false.
     */
    private void loadConditionData(IOnLoadConditionDataCallback aCallback) {
        loadConditionData(aCallback, false);
    }

    /**
     * Receives the condition data that the checkUpdate*() methods read version information from.
     */
    private interface IOnLoadConditionDataCallback {
        public void onLoad(ConditionDataInfo aData);
    }

    /**
     * aAirDataType holds the types judged to need an update.
     */
    public interface ICheckUpdateCallback {
        public void onFinish(Set<AirData.Type> aAirDataType);
    }

}
