package com.dradania.casiolib.ble.client;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.dradania.casiolib.R;
import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.blefirmware.BleFirmData;
import com.dradania.casiolib.airdata.blefirmware.BleFirmSetting;
import com.dradania.casiolib.airdata.blefirmware.BleFirmVersion;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmData;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmVersion;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.Arrays;

// Runs the air data update sequence over BLE.
public class BleConfigurationAirDataSequence {
    private final GattClientService mGattClientService;
    private final ConnectWatchClient mConnectWatchClient;
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
    private final WatchInfo mWatchInfo;
    private final CasioLibUtil.DeviceType mDeviceType;
    /**
     * Delay before 999 is posted when a write gets no result.
     */
    private static final long BLE_RESULT_TIMEOUT_TIME;

    private final int mKindsOfConnection;

    /**
     * Volatile because these fields are set on one thread and read from callbacks on others.
     */
    private volatile Handler mCurrentHandler = null;
    private volatile Looper mHandlerThreadLooper;

    private ConnectWatchClient.ConnectionProcessToken mConnectionProcessToken = null;

    private WatchFeatureServiceListener mWatchFeatureServiceListener = new WatchFeatureServiceListener();

    private CasioFirmVersion mCasioFirmVersion = null;
    private CasioFirmSetting mCasioFirmSetting = null;
    private CasioFirmData mCasioFirmData = null;
    private BleFirmVersion mBleFirmVersion = null;
    private BleFirmSetting mBleFirmSetting = null;
    private BleFirmData mBleFirmData = null;

    /**
     * Everything needed for one air data transfer: type, acceptors, payload, declared total length
     * and version block.
     */
    private static class WriteDataInfo {
        public int mAcceptor1;
        public int mAcceptor2;
        public byte[] mData;
        public WriteAirDataType mDataType;
        public long mTotalDataLength;
        public byte[] mVersionInformation;
    }

    private interface IOnWriteCallback {
        void onWrite(WriteState state);
    }

    private interface IOnLoadConditionDataCallback {
        void onLoad(ConditionDataInfo info);
    }

    /**
     * Final states reported to IOnWriteCallback. Callers here treat anything but COMPLETED as
     * failure.
     */
    private enum WriteState {
        WRITING,
        COMPLETED,
        CANCEL_NORMAL,
        CANCEL_ABNORMAL
    }

    public interface ISequenceCallback {
        void onFinish(boolean success);
    }

    private void requestWriteSettingForSensor() {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForSensor()");
        // Read once so every message in this call goes to the same handler, even if the volatile
        // field changes.
        final Handler handler = mCurrentHandler;
        // A null device type skips the capability check, so the write is tried. An unsupported
        // type posts 41 at once, which moves the sequence on as if the step succeeded.
        if (null != mDeviceType && !mDeviceType.isUseReadAndWriteSettingForSensor()) {
            handler.sendEmptyMessage(41);
            return;
        }

        byte[] data = mWatchInfo.getRemoteValueCache()
                .get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_SETTING_FOR_SENSOR);
        // Missing cached data posts 999 at once, the same message the timeout below would post.
        if (data == null) {
            Log.w(Log.Tag.BLUETOOTH, "no Setting for Sensor data");
            handler.sendEmptyMessage(999);
            return;
        }

        mWatchFeaturesService.writeCasioSettingForSensor(data);
        // 41 is the message the skip path posts. If it is already queued, no timeout is armed for
        // this step.
        if (!handler.hasMessages(41)) {
            handler.sendEmptyMessageDelayed(999, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Same pattern as requestWriteSettingForSensor, using message 45 and the TMR value.
     */
    private void requestWriteSettingForTMR() {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForTMR()");
        final Handler handler = mCurrentHandler;
        if (null != mDeviceType && !mDeviceType.isEnableTmrSetting()) {
            handler.sendEmptyMessage(45);
            return;
        }

        byte[] data = mWatchInfo.getRemoteValueCache()
                .get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_SETTING_FOR_TMR);
        if (data == null) {
            Log.w(Log.Tag.BLUETOOTH, "no Setting for TMR data");
            handler.sendEmptyMessage(999);
            return;
        }

        mWatchFeaturesService.writeCasioSettingForTMR(data);
        if (!handler.hasMessages(45)) {
            handler.sendEmptyMessageDelayed(999, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Same pattern as requestWriteSettingForSensor, using message 73 and the target value setting.
     */
    private void requestWriteSettingForTargetValue() {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForTargetValue()");
        final Handler handler = mCurrentHandler;
        if (null != mDeviceType && !mDeviceType.isEnableTargetValueSetting()) {
            handler.sendEmptyMessage(73);
            return;
        }

        byte[] data = mWatchInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                BleConstants.GattUuid.CASIO_SETTING_FOR_TARGET_VALUE);
        if (data == null) {
            Log.w(Log.Tag.BLUETOOTH, "no TargetValue data");
            handler.sendEmptyMessage(999);
            return;
        }

        mWatchFeaturesService.writeCasioSettingForTargetValue(data);
        if (!handler.hasMessages(73)) {
            handler.sendEmptyMessageDelayed(999, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Same pattern as requestWriteSettingForSensor, using message 75 and the user profile setting.
     */
    private void requestWriteSettingForUserProfile() {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForUserProfile()");
        final Handler handler = mCurrentHandler;
        if (null != mDeviceType && !mDeviceType.isEnableUserProfileSetting()) {
            handler.sendEmptyMessage(75);
            return;
        }

        byte[] data = mWatchInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                BleConstants.GattUuid.CASIO_SETTING_FOR_USER_PROFILE);
        if (data == null) {
            Log.w(Log.Tag.BLUETOOTH, "no UserProfile data");
            handler.sendEmptyMessage(999);
            return;
        }

        mWatchFeaturesService.writeCasioSettingForUserProfile(data);
        if (!handler.hasMessages(75)) {
            handler.sendEmptyMessageDelayed(999, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Same pattern, using message 51. The data comes from the per-unit timer name cache.
     */
    private void requestWriteTimerName(byte unit) {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteTimerName() unit=" + unit);
        final Handler handler = mCurrentHandler;
        if (null != mDeviceType && !mDeviceType.isEnableTimerNameSetting()) {
            handler.sendEmptyMessage(51);
            return;
        }

        byte[] data = mWatchInfo.getRemoteValueCache().getTimerNameValue(unit);
        if (data == null) {
            Log.w(Log.Tag.BLUETOOTH, "no Timer Name data");
            handler.sendEmptyMessage(999);
            return;
        }

        mWatchFeaturesService.writeCasioTimerName(data);
        if (!handler.hasMessages(51)) {
            handler.sendEmptyMessageDelayed(999, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Same pattern, using message 55. The data comes from the per-unit tide data cache.
     */
    private void requestWriteTideData(byte unit) {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteTideData() unit=" + unit);
        final Handler handler = mCurrentHandler;
        if (null != mDeviceType && !mDeviceType.isEnableTideData()) {
            handler.sendEmptyMessage(55);
            return;
        }

        byte[] data = mWatchInfo.getRemoteValueCache().getTideDataValue(unit);
        if (data == null) {
            Log.w(Log.Tag.BLUETOOTH, "no Tide Data data");
            handler.sendEmptyMessage(999);
            return;
        }

        mWatchFeaturesService.writeCasioTideData(data);
        if (!handler.hasMessages(55)) {
            handler.sendEmptyMessageDelayed(999, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Shows the "please reconnect" notification at most once per day, and only for auto time
     * connections at noon time when the flash status is not "not erased". The timestamp is stored
     * only when a message is built, so types with no message here do not use up the daily limit.
     */
    private void sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType type, ConditionDataInfo info) {
        boolean isToday = CasioLibUtil
                .isTodayOnGtsTime(mWatchInfo.getTime(WatchInfo.TimeDataType.NOTIFY_RECONNECT_ON_AIR_DATA_FOR_NM));
        boolean isNoonTime = isNoonTimeOnLocalTime();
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
        // Watch soft and BLE firmware need a temperature of at least 15 unless the device type
        // skips that check. The other firmware and map types need both battery level 7 or more and
        // temperature 15 or more. Any other type leaves the message null and nothing is sent.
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
            if (info.getBatteryLevel() >= 7 && info.getTemperature() >= 15) {
                message = context.getString(R.string.lib_a_new_watch_software_update)
                        + context.getString(R.string.lib_please_connect_the_watch);
            } else {
                message = context.getString(R.string.lib_a_new_watch_software_update)
                        + context.getString(R.string.lib_please_connect_the_wtch_in_suitable_battery_temperature_condition);
            }
        }

        if (message != null) {
            // Stored and saved before notifying, so the isToday check above blocks a second
            // notification on the same day.
            mWatchInfo.setTime(WatchInfo.TimeDataType.NOTIFY_RECONNECT_ON_AIR_DATA_FOR_NM,
                    TimeCorrectInfo.getInstance().currentTimeMillis());
            mGattClientService.updateWatchInfo(mWatchInfo);

            CasioLibUtil.notifyMessage(mGattClientService, message, 5);
        }
    }

    /**
     * Once the foreground token is granted, starts a fresh sequence with its own handler thread
     * and empty callback. It resumes after the DST step with the condition info already loaded.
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

                        // The new instance needs its token, looper and both listeners in place
                        // before nextFromDstData starts sending requests.
                        sequence.mConnectionProcessToken = token;
                        HandlerThread thread = new HandlerThread("configuration-airdata-handler");
                        thread.start();
                        sequence.mHandlerThreadLooper = thread.getLooper();
                        sequence.mGattClientService.addAirDataUserInterface(sequence.mAirDataUserInterface);
                        sequence.mWatchFeaturesService.addListener(sequence.mWatchFeatureServiceListener);
                        sequence.nextFromDstData(aBeforeInfo);
                    }
                });
    }

    /**
     * BLE firmware must be written before watch software. Watch software runs only after a
     * COMPLETED BLE write, or straight away when no BLE update applies. Manual connections always
     * update. Other connections stop with finish(false) and a notification. When auto connection
     * is allowed but the update is not, a foreground run is queued first.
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
                // Without this return, watch software would also start at once, while the BLE
                // write is still in progress.
                return;
            }
        }
        writeWatchSoftTask.run();
    }

    private void updateDstData() {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - updateDstData()");
        loadConditionData(new IOnLoadConditionDataCallback() {
            @Override
            public void onLoad(ConditionDataInfo info) {
                // A null info means the condition data could not be loaded, which ends the
                // sequence.
                if (info == null) {
                    Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - updateDstData() failed load condition data.");
                    finish(false);
                    return;
                }
                if (isEnableAirDataForDeviceType(AirData.Type.DST_INFO, mDeviceType)) {
                    loadDstDataFiles();
                    if (checkUpdateDstData(info)) {
                        // The DST write path continues the sequence itself. Otherwise the loaded
                        // info is passed straight on.
                        writeDstData(info);
                        return;
                    }
                }
                nextFromDstData(info);
            }
        });
    }

    private void writeBleFirm(ConditionDataInfo info, final IOnWriteCallback aCallback) {
        WriteDataInfo wdi = new WriteDataInfo();
        wdi.mDataType = WriteAirDataType.BLE_FIRM;
        // Copied so the condition info's array is left unchanged. Only the BLE_FIRM_VER slot of
        // the copy gets the version being written.
        byte[] versionInfo = Arrays.copyOf(info.getVersionInformation(), info.getVersionInformation().length);
        RemoteCasioWatchFeaturesService.VersionInformation.BLE_FIRM_VER.setVersion(versionInfo, mBleFirmVersion.getAppVersion());
        wdi.mVersionInformation = versionInfo;
        // The total length comes from the setting file, not from the data array.
        wdi.mTotalDataLength = mBleFirmSetting.getDataLength();
        wdi.mAcceptor1 = mBleFirmSetting.getAcceptor1();
        wdi.mAcceptor2 = mBleFirmSetting.getAcceptor2();
        wdi.mData = mBleFirmData.getData();
        writeData(wdi, new IOnWriteCallback() {
            @Override
            public void onWrite(WriteState state) {
                if (state == WriteState.COMPLETED) {
                    // On success the watch info takes the connection client's remote value cache
                    // and is saved.
                    mWatchInfo.setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
                    mGattClientService.updateWatchInfo(mWatchInfo);
                }
                // Called for every final state, so cancels also reach the caller.
                aCallback.onWrite(state);
            }
        });
    }

    private void writeCasioFirm(ConditionDataInfo info) {
        WriteDataInfo wdi = new WriteDataInfo();
        wdi.mDataType = WriteAirDataType.CASIO_FIRM;
        // Copied so the condition info's array is left unchanged. Only the CASIO_FIRM slot gets
        // the new version.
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
                    // Continues with no condition info. Any state other than COMPLETED, including
                    // CANCEL_NORMAL, ends with finish(false).
                    nextFromCasioFirm(null);
                } else {
                    finish(false);
                }
            }
        });
    }
}
