/*
 * Drives the watch's Watch Features service. Typed read and write methods funnel into readFeature,
 * writeFeature and writeCcc. Answers, notifications and failed requests come back through
 * notifyOnRead, notifyOnWrite, notifyOnWriteCcc or onCharacteristicChanged to listeners extending
 * RemoteWatchFeatureServiceListenerBase. A static table, built once at class load, gives each
 * characteristic an all-features class and, where generic, its read and write callbacks; the rest
 * are special-cased. A request that cannot be queued is reported at once with status 6.
 * writeConvoyData chains such requests through a temporary listener, and the nested types and
 * static helpers build or parse the byte layouts of single characteristics.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;

import com.dradania.casiolib.ble.client.BluetoothGattWrapper.WaitingType;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * CASIO Watch Features Service: the settings, names, DST data, conditions and data transfers of
 * the watch. Each read and write goes to its characteristic, or by its all-features class when an
 * all-features server is set; each answer reaches the listeners through the callback of its
 * characteristic.
 */
public class RemoteCasioWatchFeaturesService extends RemoteGattServiceBase {

    /**
     * The callbacks of the service. Every callback does nothing unless overridden.
     */
    public static class RemoteWatchFeatureServiceListenerBase {

        /**
         * Receives the whole All Features value unparsed; its layout is left to the listener.
         */
        public void onChangedAllFeatures(byte[] aValue) {
        }

        public void onChangedConnectionCheck(byte aValue) {
        }

        public void onChangedConvoy(byte[] aValue) {
        }

        public void onChangedCorrectSensor(byte[] aValue) {
        }

        public void onChangedCurrentTimeManager(byte aValue) {
        }

        /**
         * aArg1 is the 3-byte number at bytes 2 to 4 and aArg2 the 2-byte number at bytes 5 and 6,
         * both little endian. Bytes missing from a short value count as 0.
         */
        public void onChangedDataRequestSP(byte aCommands, byte aCategories, int aArg1, int aArg2) {
        }

        public void onChangedDestinationOfKeyCommander(String aDestinationOfKeyCommander) {
        }

        /**
         * aValue is byte 0 read unsigned, 0..255.
         */
        public void onChangedLocationIndicator(int aValue) {
        }

        public void onChangedLocationServiceForRunMode(byte[] aValue) {
        }

        public void onChangedMultipleAllFeatures(byte[] aValue) {
        }

        public void onChangedNotificationManager(byte[] aValue) {
        }

        public void onChangedSTWControl(byte[] aValue) {
        }

        public void onChangedServiceDiscoveryManager(byte aValue) {
        }

        public void onChangedSettingForBLE(byte[] aValue) {
        }

        public void onChangedWatchCondition(byte[] aValue) {
        }

        public void onChangedWfsSettingForHandSet(byte[] aValue) {
        }

        public void onReadAdvertiseParameterManager(int aStatus, byte[] aValue) {
        }

        /**
         * aUseAppImages is true when byte 0 of the answer is non-zero. A failed request, which has
         * no value, reports false.
         */
        public void onReadAppInformation(int aStatus, boolean aUseAppImages) {
        }

        public void onReadBLEFeatures(int aStatus, byte[] aValue) {
        }

        public void onReadCityName(int aStatus, byte[] aValue) {
        }

        public void onReadConnectionParameterManager(int aStatus, byte[] aValue) {
        }

        public void onReadCorrectSensor(int aStatus, byte[] aValue) {
        }

        public void onReadCountDownAlarmName(int aStatus, byte[] aValue) {
        }

        public void onReadCurrentTimeManager(int aStatus, byte aValue) {
        }

        /**
         * aEnabled is the indication state last requested through
         * writeEnabledCasioDestinationOfKeyCommanderIndication, not something read from the watch.
         */
        public void onReadDestinationOfKeyCommander(int aStatus, String aDestinationOfKeyCommander, boolean aEnabled) {
        }

        public void onReadDstFlag(int aStatus, byte[] aValue) {
        }

        public void onReadDstSetting(int aStatus, byte[] aValue) {
        }

        public void onReadDstWatchState(int aStatus, byte[] aValue) {
        }

        public void onReadKisyuDataInformation(int aStatus, byte[] aValue) {
        }

        public void onReadLocationAndRadioInformation(int aStatus, byte[] aValue) {
        }

        public void onReadLocationIndicator(int aStatus, int aValue) {
        }

        public void onReadMissionLog(int aStatus, byte[] aValue) {
        }

        public void onReadModuleId(int aStatus, byte[] aValue) {
        }

        public void onReadNotificationManager(int aStatus, byte[] aValue) {
        }

        public void onReadReminderName(int aStatus, byte[] aValue) {
        }

        public void onReadSTWControl(int aStatus, byte[] aValue) {
        }

        public void onReadSettingForALM(int aStatus, byte[] aValue) {
        }

        /**
         * Every read answered through this service reports aIsCache as false.
         */
        public void onReadSettingForBLE(int aStatus, byte[] aValue, boolean aIsCache) {
        }

        public void onReadSettingForBasic(int aStatus, byte[] aValue) {
        }

        public void onReadSettingForCountDownAlarm(int aStatus, byte[] aValue) {
        }

        public void onReadSettingForCustomAlert(int aStatus, byte[] aValue) {
        }

        public void onReadSettingForExercise(int aStatus, byte[] aValue) {
        }

        public void onReadSettingForFish(int aStatus, byte[] aValue) {
        }

        public void onReadSettingForHeartRateMonitor(int aStatus, byte[] aValue) {
        }

        public void onReadSettingForMarkingNaviPoint(int aStatus, byte[] aValue) {
        }

        public void onReadSettingForModeCustomize(int aStatus, byte[] aValue) {
        }

        public void onReadSettingForModeCustomize2(int aStatus, byte[] aValue) {
        }

        public void onReadSettingForNotificationMethod(int aStatus, byte[] aValue) {
        }

        public void onReadSettingForProgramTMR(int aStatus, byte[] aValue) {
        }

        public void onReadSettingForReminder(int aStatus, byte[] aValue) {
        }

        public void onReadSettingForRunMeasurement(int aStatus, byte[] aValue) {
        }

        public void onReadSettingForRunModeFace(int aStatus, byte[] aValue) {
        }

        /**
         * aValue is byte 0 of the answer read unsigned, or 0 when there is none.
         */
        public void onReadSettingForSTW(int aStatus, int aValue) {
        }

        public void onReadSettingForSTWConnectionParameter(int aStatus, byte[] aValue) {
        }

        public void onReadSettingForSTWTargetLastTime(int aStatus, byte[] aValue) {
        }

        public void onReadSettingForSTWTargetTime(int aStatus, byte[] aValue) {
        }

        public void onReadSettingForSensor(int aStatus, byte[] aValue) {
        }

        public void onReadSettingForTMR(int aStatus, byte[] aValue) {
        }

        public void onReadSettingForTargetValue(int aStatus, byte[] aValue) {
        }

        public void onReadSettingForUserProfile(int aStatus, byte[] aValue) {
        }

        /**
         * aKind is byte 0 of aValue, or 0 when the value is null or empty.
         */
        public void onReadTideData(int aStatus, byte aKind, byte[] aValue) {
        }

        public void onReadTimerName(int aStatus, byte[] aValue) {
        }

        public void onReadVersionInformation(int aStatus, byte[] aValue) {
        }

        public void onReadWatchCondition(int aStatus, byte[] aValue) {
        }

        /**
         * The name is decoded with CasioLibUtil.toString; a failed request gives null.
         */
        public void onReadWatchName(int aStatus, String aName) {
        }

        public void onWriteAdvertiseParameterManager(int aStatus) {
        }

        public void onWriteAllFeatures(int aStatus) {
        }

        public void onWriteAllFeaturesCcc(int aStatus) {
        }

        public void onWriteAppInformation(int aStatus) {
        }

        /**
         * aData is byte 0 of the value that was written, not of any answer from the watch.
         */
        public void onWriteCityName(int aStatus, byte aData) {
        }

        public void onWriteConnectionParameterManager(int aStatus) {
        }

        public void onWriteConvoy(int aStatus) {
        }

        public void onWriteConvoyCcc(int aStatus) {
        }

        /**
         * aValue is the value that was written, passed back with the status.
         */
        public void onWriteCorrectSensor(int aStatus, byte[] aValue) {
        }

        public void onWriteCountDownAlarmName(int aStatus) {
        }

        public void onWriteCurrentTimeManager(int aStatus) {
        }

        public void onWriteDataRequestSP(int aStatus) {
        }

        public void onWriteDataRequestSPCcc(int aStatus) {
        }

        /**
         * aEnabled is simply whether the write succeeded: true exactly when aStatus is
         * GATT_SUCCESS.
         */
        public void onWriteDestinationOfKeyCommander(int aStatus, boolean aEnabled) {
        }

        public void onWriteDestinationOfKeyCommanderCcc(int aStatus, boolean aEnabled) {
        }

        public void onWriteDstFlag(int aStatus) {
        }

        public void onWriteDstSetting(int aStatus) {
        }

        public void onWriteDstTransaction(int aStatus) {
        }

        public void onWriteDstWatchState(int aStatus) {
        }

        public void onWriteLeapSecondInformation(int aStatus) {
        }

        public void onWriteLocationAndRadioInformation(int aStatus) {
        }

        public void onWriteLocationIndicator(int aStatus) {
        }

        public void onWriteLocationServiceForRunMode(int aStatus) {
        }

        /**
         * RemoteCasioMultipleAllFeaturesServer overrides this to keep its enabled flag in step.
         */
        public void onWriteMultipleAllFeaturesCcc(int aStatus) {
        }

        public void onWriteNotification(int aStatus) {
        }

        public void onWriteNotificationManager(int aStatus) {
        }

        public void onWriteReadRequestForAllFeatures(int aStatus) {
        }

        public void onWriteReminderName(int aStatus) {
        }

        public void onWriteSettingForALM(int aStatus) {
        }

        public void onWriteSettingForBLE(int aStatus, boolean aIsCache) {
        }

        public void onWriteSettingForBasic(int aStatus) {
        }

        public void onWriteSettingForCountDownAlarm(int aStatus) {
        }

        public void onWriteSettingForCustomAlert(int aStatus) {
        }

        public void onWriteSettingForExercise(int aStatus) {
        }

        public void onWriteSettingForFish(int aStatus) {
        }

        public void onWriteSettingForHandSet(int aStatus) {
        }

        public void onWriteSettingForHeartRateMonitor(int aStatus) {
        }

        public void onWriteSettingForMarkingNaviPoint(int aStatus) {
        }

        public void onWriteSettingForModeCustomize(int aStatus) {
        }

        public void onWriteSettingForModeCustomize2(int aStatus) {
        }

        public void onWriteSettingForNotificationMethod(int aStatus) {
        }

        public void onWriteSettingForProgramTMR(int aStatus) {
        }

        public void onWriteSettingForReminder(int aStatus) {
        }

        public void onWriteSettingForRunMeasurement(int aStatus) {
        }

        public void onWriteSettingForRunModeFace(int aStatus) {
        }

        public void onWriteSettingForSTWConnectionParameter(int aStatus) {
        }

        public void onWriteSettingForSTWTargetLastTime(int aStatus) {
        }

        public void onWriteSettingForSTWTargetTime(int aStatus) {
        }

        public void onWriteSettingForSensor(int aStatus) {
        }

        public void onWriteSettingForTMR(int aStatus) {
        }

        public void onWriteSettingForTargetValue(int aStatus) {
        }

        public void onWriteSettingForUserProfile(int aStatus) {
        }

        /**
         * aData is byte 0 of the written value, or 0 if it was empty.
         */
        public void onWriteTideData(int aStatus, byte aData) {
        }

        public void onWriteTimerName(int aStatus) {
        }

        public void onWriteVersionInformation(int aStatus) {
        }

        public void onWriteWatchName(int aStatus) {
        }

        public void onWriteWfsSettingForBLECcc(int aStatus, boolean aEnabled) {
        }

        public void onWriteWfsSettingForHandSetCcc(int aStatus, boolean aEnabled) {
        }
    }

    /**
     * The result of {@link #writeConvoyData}.
     */
    public interface IWriteConvoyDataListener {
        void onWriteConvoyData(boolean aSuccess);
    }

    /**
     * The version fields of Version Information, two bytes each, little endian.
     */
    public enum VersionInformation {
        /**
         * Each field is a 2-byte number, so offsets step by 2: DST_VERSION at 6 covers bytes 6 and
         * 7, and PROTECT_WATCH_SOFT needs a value of at least 18 bytes.
         */
        BLE_FIRM_VER(0),
        CASIO_FIRM(2),
        SONY_FIRM(4),
        DST_VERSION(6),
        DST_ID(8),
        MAP(10),
        TZ_DST_TBL(12),
        REWRITABLE_WATCH_SOFT(14),
        PROTECT_WATCH_SOFT(16);

        private final int mOffset;

        VersionInformation(final int aOffset) {
            mOffset = aOffset;
        }

        /**
         * Returns -1 when the value is too short to hold the field.
         */
        public int getVersion(final byte[] aValue) {
            if ((aValue == null) || (aValue.length < mOffset + 2)) {
                return -1;
            }
            // Low byte first: bytes 0x34 and 0x12 at the offset give 0x34 | (0x12 << 8) = 0x1234,
            // 4660.
            return (aValue[mOffset] & 0xFF) | ((aValue[mOffset + 1] & 0xFF) << 8);
        }

        /**
         * Sets the field in place. A one-byte value is the DST version alone, as the older watches
         * take it; any other value too short for the field is left as it is.
         */
        public void setVersion(final byte[] aValue, final int aVersion) {
            // A one-byte array takes only the low byte, so a version of 0x0102 stores 0x02. The
            // check comes before the length test, which would otherwise reject a one-byte array
            // for offset 6.
            if ((this == DST_VERSION) && (aValue != null) && (aValue.length == 1)) {
                aValue[0] = (byte) aVersion;
                return;
            }
            if ((aValue == null) || (aValue.length < mOffset + 2)) {
                return;
            }
            // The inverse of getVersion: 0x1234 is stored as 0x34 then 0x12, and bits above 16 are
            // dropped.
            aValue[mOffset] = (byte) (aVersion & 0xFF);
            aValue[mOffset + 1] = (byte) ((aVersion >> 8) & 0xFF);
        }
    }

    /**
     * Lets the static table hold method references to listener callbacks, so a generic
     * characteristic needs no branch of its own in notifyOnRead.
     */
    private interface ReadCallback {
        void call(RemoteWatchFeatureServiceListenerBase aListener, int aStatus, byte[] aValue);
    }

    /**
     * The write counterpart, for callbacks that take only the status.
     */
    private interface WriteCallback {
        void call(RemoteWatchFeatureServiceListenerBase aListener, int aStatus);
    }

    /**
     * The callbacks and the all-features class of each characteristic of the table. The classes
     * count up from FIRST_ALL_FEATURES_CLASS in the order of the table.
     */
    private static final Map<GattUuid, ReadCallback> READ_CALLBACKS = new HashMap<>();
    private static final Map<GattUuid, WriteCallback> WRITE_CALLBACKS = new HashMap<>();
    private static final Map<GattUuid, Byte> ALL_FEATURES_CLASSES = new HashMap<>();
    /**
     * Class of the first table entry: CASIO_SETTING_FOR_ALM gets 0x20, CASIO_SETTING_FOR_BASIC
     * 0x21, and the 59th and last, CASIO_CONNECTION_CHECK, gets 0x5A.
     */
    private static final int FIRST_ALL_FEATURES_CLASS = 0x20;

    static {
        // Characteristics whose read answers with (status, value) and whose write with (status).
        putFeature(GattUuid.CASIO_SETTING_FOR_ALM, RemoteWatchFeatureServiceListenerBase::onReadSettingForALM, RemoteWatchFeatureServiceListenerBase::onWriteSettingForALM);
        // The order of these calls fixes the classes. Each entry takes 0x20 plus the number of
        // entries before it, so inserting or removing a line renumbers every class after it.
        putFeature(GattUuid.CASIO_SETTING_FOR_BASIC, RemoteWatchFeatureServiceListenerBase::onReadSettingForBasic, RemoteWatchFeatureServiceListenerBase::onWriteSettingForBasic);
        putFeature(GattUuid.CASIO_SETTING_FOR_TMR, RemoteWatchFeatureServiceListenerBase::onReadSettingForTMR, RemoteWatchFeatureServiceListenerBase::onWriteSettingForTMR);
        putFeature(GattUuid.CASIO_SETTING_FOR_STW_TARGET_TIME, RemoteWatchFeatureServiceListenerBase::onReadSettingForSTWTargetTime, RemoteWatchFeatureServiceListenerBase::onWriteSettingForSTWTargetTime);
        putFeature(GattUuid.CASIO_SETTING_FOR_PROGRAM_TMR, RemoteWatchFeatureServiceListenerBase::onReadSettingForProgramTMR, RemoteWatchFeatureServiceListenerBase::onWriteSettingForProgramTMR);
        putFeature(GattUuid.CASIO_SETTING_FOR_EXERCISE, RemoteWatchFeatureServiceListenerBase::onReadSettingForExercise, RemoteWatchFeatureServiceListenerBase::onWriteSettingForExercise);
        putFeature(GattUuid.CASIO_SETTING_FOR_SENSOR, RemoteWatchFeatureServiceListenerBase::onReadSettingForSensor, RemoteWatchFeatureServiceListenerBase::onWriteSettingForSensor);
        putFeature(GattUuid.CASIO_REMINDER_NAME, RemoteWatchFeatureServiceListenerBase::onReadReminderName, RemoteWatchFeatureServiceListenerBase::onWriteReminderName);
        putFeature(GattUuid.CASIO_SETTING_FOR_REMINDER, RemoteWatchFeatureServiceListenerBase::onReadSettingForReminder, RemoteWatchFeatureServiceListenerBase::onWriteSettingForReminder);
        putFeature(GattUuid.CASIO_COUNT_DOWN_ALARM_NAME, RemoteWatchFeatureServiceListenerBase::onReadCountDownAlarmName, RemoteWatchFeatureServiceListenerBase::onWriteCountDownAlarmName);
        putFeature(GattUuid.CASIO_SETTING_FOR_COUNT_DOWN_ALARM, RemoteWatchFeatureServiceListenerBase::onReadSettingForCountDownAlarm, RemoteWatchFeatureServiceListenerBase::onWriteSettingForCountDownAlarm);
        putFeature(GattUuid.CASIO_SETTING_FOR_STW_TARGET_LAST_TIME, RemoteWatchFeatureServiceListenerBase::onReadSettingForSTWTargetLastTime, RemoteWatchFeatureServiceListenerBase::onWriteSettingForSTWTargetLastTime);
        putFeature(GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE, RemoteWatchFeatureServiceListenerBase::onReadSettingForModeCustomize, RemoteWatchFeatureServiceListenerBase::onWriteSettingForModeCustomize);
        putFeature(GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE_2, RemoteWatchFeatureServiceListenerBase::onReadSettingForModeCustomize2, RemoteWatchFeatureServiceListenerBase::onWriteSettingForModeCustomize2);
        putFeature(GattUuid.CASIO_NOTIFICATION_MANAGER, RemoteWatchFeatureServiceListenerBase::onReadNotificationManager, RemoteWatchFeatureServiceListenerBase::onWriteNotificationManager);
        putFeature(GattUuid.CASIO_SETTING_FOR_RUN_MODE_FACE, RemoteWatchFeatureServiceListenerBase::onReadSettingForRunModeFace, RemoteWatchFeatureServiceListenerBase::onWriteSettingForRunModeFace);
        putFeature(GattUuid.CASIO_SETTING_FOR_CUSTOM_ALERT, RemoteWatchFeatureServiceListenerBase::onReadSettingForCustomAlert, RemoteWatchFeatureServiceListenerBase::onWriteSettingForCustomAlert);
        putFeature(GattUuid.CASIO_SETTING_FOR_RUN_MEASUREMENT, RemoteWatchFeatureServiceListenerBase::onReadSettingForRunMeasurement, RemoteWatchFeatureServiceListenerBase::onWriteSettingForRunMeasurement);
        putFeature(GattUuid.CASIO_SETTING_FOR_HEART_RATE_MONITOR, RemoteWatchFeatureServiceListenerBase::onReadSettingForHeartRateMonitor, RemoteWatchFeatureServiceListenerBase::onWriteSettingForHeartRateMonitor);
        putFeature(GattUuid.CASIO_SETTING_FOR_NOTIFICATION_METHOD, RemoteWatchFeatureServiceListenerBase::onReadSettingForNotificationMethod, RemoteWatchFeatureServiceListenerBase::onWriteSettingForNotificationMethod);
        putFeature(GattUuid.CASIO_SETTING_FOR_TARGET_VALUE, RemoteWatchFeatureServiceListenerBase::onReadSettingForTargetValue, RemoteWatchFeatureServiceListenerBase::onWriteSettingForTargetValue);
        putFeature(GattUuid.CASIO_TIMER_NAME, RemoteWatchFeatureServiceListenerBase::onReadTimerName, RemoteWatchFeatureServiceListenerBase::onWriteTimerName);
        putFeature(GattUuid.CASIO_SETTING_FOR_USER_PROFILE, RemoteWatchFeatureServiceListenerBase::onReadSettingForUserProfile, RemoteWatchFeatureServiceListenerBase::onWriteSettingForUserProfile);
        putFeature(GattUuid.CASIO_SETTING_FOR_MARKING_NAVI_POINT, RemoteWatchFeatureServiceListenerBase::onReadSettingForMarkingNaviPoint, RemoteWatchFeatureServiceListenerBase::onWriteSettingForMarkingNaviPoint);
        putFeature(GattUuid.CASIO_SETTING_FOR_FISH, RemoteWatchFeatureServiceListenerBase::onReadSettingForFish, RemoteWatchFeatureServiceListenerBase::onWriteSettingForFish);
        putFeature(GattUuid.CASIO_ADVERTISE_PARAMETER_MANAGER, RemoteWatchFeatureServiceListenerBase::onReadAdvertiseParameterManager, RemoteWatchFeatureServiceListenerBase::onWriteAdvertiseParameterManager);
        putFeature(GattUuid.CASIO_CONNECTION_PARAMETER_MANAGER, RemoteWatchFeatureServiceListenerBase::onReadConnectionParameterManager, RemoteWatchFeatureServiceListenerBase::onWriteConnectionParameterManager);
        putFeature(GattUuid.CASIO_SETTING_FOR_STW_CONNECTION_PARAMETER, RemoteWatchFeatureServiceListenerBase::onReadSettingForSTWConnectionParameter, RemoteWatchFeatureServiceListenerBase::onWriteSettingForSTWConnectionParameter);
        putFeature(GattUuid.CASIO_DST_FLAG, RemoteWatchFeatureServiceListenerBase::onReadDstFlag, RemoteWatchFeatureServiceListenerBase::onWriteDstFlag);
        putFeature(GattUuid.CASIO_DST_SETTING, RemoteWatchFeatureServiceListenerBase::onReadDstSetting, RemoteWatchFeatureServiceListenerBase::onWriteDstSetting);
        putFeature(GattUuid.CASIO_DST_WATCH_STATE, RemoteWatchFeatureServiceListenerBase::onReadDstWatchState, RemoteWatchFeatureServiceListenerBase::onWriteDstWatchState);
        putFeature(GattUuid.CASIO_LOCATION_AND_RADIO_INFORMATION, RemoteWatchFeatureServiceListenerBase::onReadLocationAndRadioInformation, RemoteWatchFeatureServiceListenerBase::onWriteLocationAndRadioInformation);
        // The last of the read-and-write group, class 0x40.
        putFeature(GattUuid.CASIO_VERSION_INFORMATION, RemoteWatchFeatureServiceListenerBase::onReadVersionInformation, RemoteWatchFeatureServiceListenerBase::onWriteVersionInformation);
        // Read only.
        putFeature(GattUuid.CASIO_BLE_FEATURES, RemoteWatchFeatureServiceListenerBase::onReadBLEFeatures, null);
        // Read-only entries continue the numbering: CASIO_BLE_FEATURES above took 0x41, this one
        // 0x42.
        putFeature(GattUuid.CASIO_KISYU_DATA_INFORMATION, RemoteWatchFeatureServiceListenerBase::onReadKisyuDataInformation, null);
        putFeature(GattUuid.CASIO_MISSION_LOG, RemoteWatchFeatureServiceListenerBase::onReadMissionLog, null);
        putFeature(GattUuid.CASIO_MODULE_ID, RemoteWatchFeatureServiceListenerBase::onReadModuleId, null);
        putFeature(GattUuid.CASIO_STW_CONTROL, RemoteWatchFeatureServiceListenerBase::onReadSTWControl, null);
        putFeature(GattUuid.CASIO_WATCH_CONDITION, RemoteWatchFeatureServiceListenerBase::onReadWatchCondition, null);
        putFeature(GattUuid.CASIO_CORRECT_SENSOR, RemoteWatchFeatureServiceListenerBase::onReadCorrectSensor, null);
        // Write only.
        putFeature(GattUuid.CASIO_CONVOY, null, RemoteWatchFeatureServiceListenerBase::onWriteConvoy);
        // The write-only group runs from CASIO_CONVOY at 0x48 to CASIO_ALL_FEATURES at 0x54.
        putFeature(GattUuid.CASIO_DATA_REQUEST_SP, null, RemoteWatchFeatureServiceListenerBase::onWriteDataRequestSP);
        putFeature(GattUuid.CASIO_DST_TRANSACTION, null, RemoteWatchFeatureServiceListenerBase::onWriteDstTransaction);
        putFeature(GattUuid.CASIO_LEAP_SECOND_INFORMATION, null, RemoteWatchFeatureServiceListenerBase::onWriteLeapSecondInformation);
        putFeature(GattUuid.CASIO_LOCATION_INDICATOR, null, RemoteWatchFeatureServiceListenerBase::onWriteLocationIndicator);
        putFeature(GattUuid.CASIO_LOCATION_SERVICE_FOR_RUN_MODE, null, RemoteWatchFeatureServiceListenerBase::onWriteLocationServiceForRunMode);
        putFeature(GattUuid.CASIO_NOTIFICATION, null, RemoteWatchFeatureServiceListenerBase::onWriteNotification);
        putFeature(GattUuid.CASIO_WATCH_NAME, null, RemoteWatchFeatureServiceListenerBase::onWriteWatchName);
        putFeature(GattUuid.CASIO_CURRENT_TIME_MANAGER, null, RemoteWatchFeatureServiceListenerBase::onWriteCurrentTimeManager);
        putFeature(GattUuid.CASIO_APP_INFORMATION, null, RemoteWatchFeatureServiceListenerBase::onWriteAppInformation);
        putFeature(GattUuid.CASIO_SETTING_FOR_HAND_SET, null, RemoteWatchFeatureServiceListenerBase::onWriteSettingForHandSet);
        putFeature(GattUuid.CASIO_READ_REQUEST_FOR_ALL_FEATURES, null, RemoteWatchFeatureServiceListenerBase::onWriteReadRequestForAllFeatures);
        putFeature(GattUuid.CASIO_ALL_FEATURES, null, RemoteWatchFeatureServiceListenerBase::onWriteAllFeatures);
        // Answered by the special cases of notifyOnRead and notifyOnWrite.
        putFeature(GattUuid.CASIO_SETTING_FOR_BLE, null, null);
        // These entries have neither callback in the maps but still take classes 0x55 to 0x5A, so
        // the other methods still treat them as members of the table.
        putFeature(GattUuid.CASIO_CITY_NAME, null, null);
        putFeature(GattUuid.CASIO_TIDE_DATA, null, null);
        putFeature(GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER, null, null);
        putFeature(GattUuid.CASIO_SETTING_FOR_STW, null, null);
        putFeature(GattUuid.CASIO_CONNECTION_CHECK, null, null);
    }

    /**
     * The time between two Convoy notifications of {@link #writeConvoyData}, and how long the
     * watch may take to answer its end.
     */
    private static final long CONVOY_DATA_INTERVAL = 100L;
    /**
     * Armed only once the closing Data Request SP write succeeds. If it fires before the watch
     * answers, the transfer ends as a failure.
     */
    private static final long CONVOY_DATA_TIMEOUT = 5000L;
    /** Data Request SP commands of a Convoy transfer. */
    private static final byte DRSP_COMMANDS_START_TRANSACTION = 0x00;
    private static final byte DRSP_COMMANDS_END_TRANSACTION = 0x04;

    /**
     * Application Information that the app writes: it shows its own images.
     */
    private static final byte[] APP_INFORMATION_VALUE = {0x01};

    /**
     * The connection byte of Setting for BLE that asks the watch to disconnect.
     */
    private static final byte SETTING_FOR_BLE_DISCONNECT = 0x00;

    private final List<RemoteWatchFeatureServiceListenerBase> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Requested CCC state per characteristic, keyed by uuid. A characteristic never written has no
     * entry and reads as disabled.
     */
    private final Map<GattUuid, Boolean> mCccEnabled = new ConcurrentHashMap<>();
    private final GattClientService mGattClientService;
    /**
     * Handler on which writeConvoyData posts its pacing delays and its timeout.
     */
    private final Handler mHandler;

    public RemoteCasioWatchFeaturesService(final BluetoothGattWrapper gatt, final DeviceType deviceType,
            final GattClientService service, final Handler handler) {
        super(gatt, deviceType, GattUuid.CASIO_WATCH_FEATURES_SERVICE);
        mGattClientService = service;
        mHandler = handler;
    }

    private static void putFeature(final GattUuid aUuid, final ReadCallback aRead, final WriteCallback aWrite) {
        // The class is read from the map's size before the put, so the n-th entry gets 0x20 + n -
        // 1. A uuid put twice would keep one entry but take the same class as the next new entry.
        // Past 224 entries, the byte cast would wrap.
        ALL_FEATURES_CLASSES.put(aUuid, (byte) (FIRST_ALL_FEATURES_CLASS + ALL_FEATURES_CLASSES.size()));
        // A null callback leaves no map entry. notifyOnRead and notifyOnWrite rely on that to fall
        // back to their special cases.
        if (aRead != null) {
            READ_CALLBACKS.put(aUuid, aRead);
        }
        if (aWrite != null) {
            WRITE_CALLBACKS.put(aUuid, aWrite);
        }
    }

    /**
     * The characteristic of an all-features class, or null for a class of no characteristic here.
     */
    static GattUuid getCharacteristicOfAllFeaturesClass(final byte aClass) {
        // Linear search over the table, unboxing each class for the comparison. Class 0x25, for
        // example, returns CASIO_SETTING_FOR_EXERCISE.
        for (Map.Entry<GattUuid, Byte> entry : ALL_FEATURES_CLASSES.entrySet()) {
            if (entry.getValue() == aClass) {
                return entry.getKey();
            }
        }
        return null;
    }

    private static byte getAllFeaturesClass(final GattUuid aUuid) {
        final Byte featureClass = ALL_FEATURES_CLASSES.get(aUuid);
        // 0xFF for a uuid outside the table, a class no entry reaches while the table has under
        // 224 entries.
        return (featureClass != null) ? featureClass : (byte) 0xFF;
    }

    public void addListener(final RemoteWatchFeatureServiceListenerBase aListener) {
        mListeners.add(aListener);
    }

    public void removeListener(final RemoteWatchFeatureServiceListenerBase aListener) {
        mListeners.remove(aListener);
    }

    @Override
    protected boolean onCharacteristicChanged(final GattUuid serviceUuid, final GattUuid characteristicUuid, final byte[] rcvValue) {
        // A null value is left unhandled. An empty one still reaches the array callbacks as an
        // empty array.
        if ((serviceUuid != GattUuid.CASIO_WATCH_FEATURES_SERVICE) || (rcvValue == null)) {
            return false;
        }
        // Byte 0 as a signed byte for the single-byte callbacks, or 0 when the value is empty.
        final byte first = (rcvValue.length > 0) ? rcvValue[0] : 0;
        // A snapshot of the listeners, so the Convoy transfer listener can remove itself from
        // inside onChangedDataRequestSP.
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            if (characteristicUuid == GattUuid.CASIO_ALL_FEATURES) {
                listener.onChangedAllFeatures(rcvValue);
            } else if (characteristicUuid == GattUuid.CASIO_MULTIPLE_ALL_FEATURES) {
                listener.onChangedMultipleAllFeatures(rcvValue);
            } else if (characteristicUuid == GattUuid.CASIO_CONNECTION_CHECK) {
                listener.onChangedConnectionCheck(first);
            } else if (characteristicUuid == GattUuid.CASIO_CONVOY) {
                listener.onChangedConvoy(rcvValue);
            } else if (characteristicUuid == GattUuid.CASIO_CORRECT_SENSOR) {
                listener.onChangedCorrectSensor(rcvValue);
            } else if (characteristicUuid == GattUuid.CASIO_CURRENT_TIME_MANAGER) {
                listener.onChangedCurrentTimeManager(first);
            } else if (characteristicUuid == GattUuid.CASIO_DATA_REQUEST_SP) {
                // Commands, categories, a 3-byte and a 2-byte number, little endian.
                listener.onChangedDataRequestSP(first, (rcvValue.length > 1) ? rcvValue[1] : 0,
                        getNumber(rcvValue, 2, 3), getNumber(rcvValue, 5, 2));
            } else if (characteristicUuid == GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER) {
                listener.onChangedDestinationOfKeyCommander(CasioLibUtil.toString(rcvValue));
            } else if (characteristicUuid == GattUuid.CASIO_LOCATION_INDICATOR) {
                // Unsigned, so byte 0xC8 arrives as 200 rather than -56.
                listener.onChangedLocationIndicator(first & 0xFF);
            } else if (characteristicUuid == GattUuid.CASIO_LOCATION_SERVICE_FOR_RUN_MODE) {
                listener.onChangedLocationServiceForRunMode(rcvValue);
            } else if (characteristicUuid == GattUuid.CASIO_NOTIFICATION_MANAGER) {
                listener.onChangedNotificationManager(rcvValue);
            } else if (characteristicUuid == GattUuid.CASIO_STW_CONTROL) {
                listener.onChangedSTWControl(rcvValue);
            } else if (characteristicUuid == GattUuid.CASIO_SERVICE_DISCOVERY_MANAGER) {
                listener.onChangedServiceDiscoveryManager(first);
            } else if (characteristicUuid == GattUuid.CASIO_SETTING_FOR_BLE) {
                listener.onChangedSettingForBLE(rcvValue);
            } else if (characteristicUuid == GattUuid.CASIO_WATCH_CONDITION) {
                listener.onChangedWatchCondition(rcvValue);
            } else if (characteristicUuid == GattUuid.CASIO_SETTING_FOR_HAND_SET) {
                listener.onChangedWfsSettingForHandSet(rcvValue);
            } else {
                // A characteristic without a branch returns false at the first listener, so no
                // listener is called for it.
                return false;
            }
        }
        return true;
    }

    @Override
    protected boolean onCharacteristicRead(final GattUuid serviceUuid, final GattUuid characteristicUuid, final int status, final byte[] rcvValue) {
        // Only table characteristics of this service are handled; notifyOnRead then chooses the
        // callback, generic or special.
        if ((serviceUuid != GattUuid.CASIO_WATCH_FEATURES_SERVICE) || !ALL_FEATURES_CLASSES.containsKey(characteristicUuid)) {
            return false;
        }
        this.notifyOnRead(characteristicUuid, status, rcvValue);
        return true;
    }

    @Override
    protected boolean onCharacteristicWrite(final GattUuid serviceUuid, final GattUuid characteristicUuid, final int status, final byte[] rcvValue) {
        // The echoed rcvValue is passed on because some write callbacks report its byte 0 or the
        // whole value.
        if ((serviceUuid != GattUuid.CASIO_WATCH_FEATURES_SERVICE) || !ALL_FEATURES_CLASSES.containsKey(characteristicUuid)) {
            return false;
        }
        this.notifyOnWrite(characteristicUuid, status, rcvValue);
        return true;
    }

    @Override
    protected boolean onDescriptorWrite(final GattUuid serviceUuid, final GattUuid characteristicUuid, final GattUuid descriptorUuid, final int status) {
        if ((serviceUuid != GattUuid.CASIO_WATCH_FEATURES_SERVICE) || (descriptorUuid != GattUuid.CCC)) {
            return false;
        }
        // The result is notifyOnWriteCcc's flag, so a CCC answer for a characteristic without a
        // branch there is reported as unhandled.
        return this.notifyOnWriteCcc(characteristicUuid, status);
    }

    /**
     * A read of a per-number characteristic takes the number as the option of its all-features
     * read; a plain GATT read answers with the watch's current entry.
     */
    private void readFeature(final GattUuid aUuid, final byte[] aOption) {
        final boolean isRequested;
        // The option is used only when the caller supplies one and isUsedAllFeatures() is true;
        // then the request goes by class plus option. Otherwise the option is dropped, and the
        // characteristic is read directly with its class.
        if ((aOption != null) && this.isUsedAllFeatures()) {
            isRequested = this.readCharacteristic(getAllFeaturesClass(aUuid), aOption);
        } else {
            isRequested = this.readCharacteristic(aUuid, getAllFeaturesClass(aUuid));
        }
        Log.d(Log.Tag.BLUETOOTH, "RemoteCasioWatchFeaturesService read " + aUuid + " success=" + isRequested);
        if (!isRequested) {
            // A failed request is reported with status 6 and a null value. Single-byte callbacks
            // then get 0 and string callbacks get null.
            this.notifyOnRead(aUuid, 6, null);
        }
    }

    private void writeFeature(final GattUuid aUuid, final byte[] aValue) {
        // Every write uses the default write type, which expects a response, and carries the
        // characteristic's class.
        final boolean isRequested = this.writeCharacteristic(aUuid, aValue, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                getAllFeaturesClass(aUuid));
        Log.d(Log.Tag.BLUETOOTH, "RemoteCasioWatchFeaturesService write " + aUuid + " success=" + isRequested);
        if (!isRequested) {
            // The unsent value is handed on so that callbacks reporting byte 0 or the value still
            // receive what was meant to be written.
            this.notifyOnWrite(aUuid, 6, aValue);
        }
    }

    private void writeCcc(final GattUuid aUuid, final boolean aEnabled, final byte[] aEnableValue) {
        // Recorded before the descriptor write is requested, so the answer reports what was asked
        // for. It stays recorded even if the write later fails.
        mCccEnabled.put(aUuid, aEnabled);
        final boolean isRequested = this.writeDescriptor(aUuid, GattUuid.CCC,
                aEnabled ? aEnableValue : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        Log.d(Log.Tag.BLUETOOTH, "RemoteCasioWatchFeaturesService CCC " + aUuid + " enabled=" + aEnabled + " success=" + isRequested);
        if (!isRequested) {
            // No descriptor callback follows an unqueued write, so status 6 goes out here along
            // with the state recorded above.
            this.notifyOnWriteCcc(aUuid, 6);
        }
    }

    /**
     * Whether the last CCC write of the characteristic asked for its notifications.
     */
    boolean isCccEnabled(final GattUuid aUuid) {
        // Boolean.TRUE.equals turns a missing entry into false instead of unboxing null.
        return Boolean.TRUE.equals(mCccEnabled.get(aUuid));
    }

    private static int getNumber(final byte[] aValue, final int aOffset, final int aLength) {
        int number = 0;
        // Stops at the end of the array, so bytes past it count as 0: a 2-byte read at offset 5 of
        // a 6-byte value uses byte 5 alone. Callers pass lengths of 4 or less, the bytes an int
        // holds.
        for (int i = 0; (i < aLength) && (aOffset + i < aValue.length); i++) {
            // Little endian: bytes 0x34, 0x12 at aOffset give 0x34 | (0x12 << 8) = 0x1234.
            number |= (aValue[aOffset + i] & 0xFF) << (8 * i);
        }
        return number;
    }

    private void notifyOnRead(final GattUuid aUuid, final int aStatus, final byte[] aValue) {
        // Computed once for the special cases that report a single byte: 0 when there is no value.
        final byte first = ((aValue != null) && (aValue.length > 0)) ? aValue[0] : 0;
        final ReadCallback callback = READ_CALLBACKS.get(aUuid);
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            // A table read callback wins. Only characteristics without one reach the branches
            // below, and one matching none of them reaches no listener.
            if (callback != null) {
                callback.call(listener, aStatus, aValue);
            } else if (aUuid == GattUuid.CASIO_SETTING_FOR_BLE) {
                // Reads through this service never come from a cache, so aIsCache is false.
                listener.onReadSettingForBLE(aStatus, aValue, false);
            } else if (aUuid == GattUuid.CASIO_CITY_NAME) {
                listener.onReadCityName(aStatus, aValue);
            } else if (aUuid == GattUuid.CASIO_TIDE_DATA) {
                listener.onReadTideData(aStatus, first, aValue);
            } else if (aUuid == GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER) {
                // A null value, from a failed request, gives a null string. The enabled flag is
                // the indication state recorded in mCccEnabled.
                listener.onReadDestinationOfKeyCommander(aStatus, (aValue != null) ? CasioLibUtil.toString(aValue) : null,
                        this.isCccEnabled(aUuid));
            } else if (aUuid == GattUuid.CASIO_WATCH_NAME) {
                listener.onReadWatchName(aStatus, (aValue != null) ? CasioLibUtil.toString(aValue) : null);
            } else if (aUuid == GattUuid.CASIO_APP_INFORMATION) {
                // Any non-zero byte 0 means app images are used; an empty or missing value means
                // they are not.
                listener.onReadAppInformation(aStatus, first != 0);
            } else if (aUuid == GattUuid.CASIO_CURRENT_TIME_MANAGER) {
                listener.onReadCurrentTimeManager(aStatus, first);
            } else if (aUuid == GattUuid.CASIO_LOCATION_INDICATOR) {
                listener.onReadLocationIndicator(aStatus, first & 0xFF);
            } else if (aUuid == GattUuid.CASIO_SETTING_FOR_STW) {
                // Read unsigned, so the setting comes out as 0..255.
                listener.onReadSettingForSTW(aStatus, first & 0xFF);
            }
        }
    }

    private void notifyOnWrite(final GattUuid aUuid, final int aStatus, final byte[] aValue) {
        final byte first = ((aValue != null) && (aValue.length > 0)) ? aValue[0] : 0;
        final WriteCallback callback = WRITE_CALLBACKS.get(aUuid);
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            if (callback != null) {
                // A table write callback gets only the status; the value matters only for the
                // special cases below.
                callback.call(listener, aStatus);
            } else if (aUuid == GattUuid.CASIO_SETTING_FOR_BLE) {
                listener.onWriteSettingForBLE(aStatus, false);
            } else if (aUuid == GattUuid.CASIO_CITY_NAME) {
                // City Name and Tide Data report byte 0 of the written value, or 0 when it was
                // empty.
                listener.onWriteCityName(aStatus, first);
            } else if (aUuid == GattUuid.CASIO_TIDE_DATA) {
                listener.onWriteTideData(aStatus, first);
            } else if (aUuid == GattUuid.CASIO_CORRECT_SENSOR) {
                // Correct Sensor has a read callback but no write callback, so its write answer
                // ends up here, with the value that was written.
                listener.onWriteCorrectSensor(aStatus, aValue);
            } else if (aUuid == GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER) {
                // The enabled flag is the write's own success, not a CCC state.
                listener.onWriteDestinationOfKeyCommander(aStatus, aStatus == BluetoothGatt.GATT_SUCCESS);
            }
        }
    }

    private boolean notifyOnWriteCcc(final GattUuid aUuid, final int aStatus) {
        // Read once before the loop, so every listener sees the same state even if a new request
        // changes the map during dispatch.
        final boolean enabled = this.isCccEnabled(aUuid);
        boolean handled = true;
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            if (aUuid == GattUuid.CASIO_ALL_FEATURES) {
                listener.onWriteAllFeaturesCcc(aStatus);
            } else if (aUuid == GattUuid.CASIO_MULTIPLE_ALL_FEATURES) {
                listener.onWriteMultipleAllFeaturesCcc(aStatus);
            } else if (aUuid == GattUuid.CASIO_CONVOY) {
                listener.onWriteConvoyCcc(aStatus);
            } else if (aUuid == GattUuid.CASIO_DATA_REQUEST_SP) {
                listener.onWriteDataRequestSPCcc(aStatus);
            } else if (aUuid == GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER) {
                // Destination of Key Commander, Setting for BLE and Setting for Hand Set pass the
                // recorded state; the four CCCs above pass only the status.
                listener.onWriteDestinationOfKeyCommanderCcc(aStatus, enabled);
            } else if (aUuid == GattUuid.CASIO_SETTING_FOR_BLE) {
                listener.onWriteWfsSettingForBLECcc(aStatus, enabled);
            } else if (aUuid == GattUuid.CASIO_SETTING_FOR_HAND_SET) {
                listener.onWriteWfsSettingForHandSetCcc(aStatus, enabled);
            } else {
                // The flag is set per listener, so with no listeners the method still returns
                // true.
                handled = false;
            }
        }
        return handled;
    }

    public void readCasioSettingForALM() {
        // Reads without a number pass a null option, so they are sent directly to the
        // characteristic, carrying its class.
        this.readFeature(GattUuid.CASIO_SETTING_FOR_ALM, null);
    }

    public void readCasioSettingForBasic() {
        this.readFeature(GattUuid.CASIO_SETTING_FOR_BASIC, null);
    }

    public void readCasioSettingForTMR() {
        this.readFeature(GattUuid.CASIO_SETTING_FOR_TMR, null);
    }

    public void readCasioSettingForSTWTargetTime() {
        this.readFeature(GattUuid.CASIO_SETTING_FOR_STW_TARGET_TIME, null);
    }

    public void readCasioSettingForProgramTMR() {
        this.readFeature(GattUuid.CASIO_SETTING_FOR_PROGRAM_TMR, null);
    }

    public void readCasioSettingForExercise() {
        this.readFeature(GattUuid.CASIO_SETTING_FOR_EXERCISE, null);
    }

    public void readCasioSettingForSensor() {
        this.readFeature(GattUuid.CASIO_SETTING_FOR_SENSOR, null);
    }

    public void readCasioReminderName(final byte aWatchNo) {
        // The watch number is the one-byte option. With all features in use,
        // readCasioReminderName(2) sends option {2} under class 0x27; otherwise the number is
        // dropped and the current entry is read.
        this.readFeature(GattUuid.CASIO_REMINDER_NAME, new byte[] {aWatchNo});
    }

    public void readCasioSettingForReminder(final byte aWatchNo) {
        // Class 0x28; the number is used only with all features in use, as in
        // readCasioReminderName.
        this.readFeature(GattUuid.CASIO_SETTING_FOR_REMINDER, new byte[] {aWatchNo});
    }

    public void readCasioSettingForModeCustomize() {
        this.readFeature(GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE, null);
    }

    public void readCasioSettingForModeCustomize2() {
        this.readFeature(GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE_2, null);
    }

    public void readCasioNotificationManager() {
        this.readFeature(GattUuid.CASIO_NOTIFICATION_MANAGER, null);
    }

    public void readCasioSettingForRunModeFace() {
        this.readFeature(GattUuid.CASIO_SETTING_FOR_RUN_MODE_FACE, null);
    }

    public void readCasioSettingForCustomAlert() {
        this.readFeature(GattUuid.CASIO_SETTING_FOR_CUSTOM_ALERT, null);
    }

    public void readCasioSettingForRunMeasurement() {
        this.readFeature(GattUuid.CASIO_SETTING_FOR_RUN_MEASUREMENT, null);
    }

    public void readCasioSettingForHeartRateMonitor() {
        this.readFeature(GattUuid.CASIO_SETTING_FOR_HEART_RATE_MONITOR, null);
    }

    public void readCasioSettingForNotificationMethod() {
        this.readFeature(GattUuid.CASIO_SETTING_FOR_NOTIFICATION_METHOD, null);
    }

    public void readCasioSettingForTargetValue() {
        this.readFeature(GattUuid.CASIO_SETTING_FOR_TARGET_VALUE, null);
    }

    public void readCasioTimerName(final byte aWatchNo) {
        // Timer Name is class 0x35; the number becomes the option only with all features in use.
        this.readFeature(GattUuid.CASIO_TIMER_NAME, new byte[] {aWatchNo});
    }

    public void readCasioSettingForUserProfile() {
        this.readFeature(GattUuid.CASIO_SETTING_FOR_USER_PROFILE, null);
    }

    public void readCasioSettingForMarkingNaviPoint() {
        this.readFeature(GattUuid.CASIO_SETTING_FOR_MARKING_NAVI_POINT, null);
    }

    public void readCasioAdvertiseParameterManager() {
        this.readFeature(GattUuid.CASIO_ADVERTISE_PARAMETER_MANAGER, null);
    }

    public void readCasioConnectionParameterManager() {
        this.readFeature(GattUuid.CASIO_CONNECTION_PARAMETER_MANAGER, null);
    }

    public void readCasioSettingForSTWConnectionParameter() {
        this.readFeature(GattUuid.CASIO_SETTING_FOR_STW_CONNECTION_PARAMETER, null);
    }

    public void readCasioDstFlag() {
        this.readFeature(GattUuid.CASIO_DST_FLAG, null);
    }

    public void readCasioDstSetting() {
        this.readFeature(GattUuid.CASIO_DST_SETTING, null);
    }

    public void readCasioDstWatchState() {
        this.readFeature(GattUuid.CASIO_DST_WATCH_STATE, null);
    }

    public void readLocationAndRadioInformation(final byte aWatchNo) {
        // Class 0x3F, with the watch number as option under the same rule as the other per-number
        // reads.
        this.readFeature(GattUuid.CASIO_LOCATION_AND_RADIO_INFORMATION, new byte[] {aWatchNo});
    }

    public void readCasioVersionInformation() {
        this.readFeature(GattUuid.CASIO_VERSION_INFORMATION, null);
    }

    public void readCasioBLEFeatures() {
        // Read-only characteristics: the table gives them a read callback and no write callback,
        // and no write method exists for them here.
        this.readFeature(GattUuid.CASIO_BLE_FEATURES, null);
    }

    public void readCasioKisyuDataInformation() {
        this.readFeature(GattUuid.CASIO_KISYU_DATA_INFORMATION, null);
    }

    public void readCasioMissionLog() {
        this.readFeature(GattUuid.CASIO_MISSION_LOG, null);
    }

    public void readCasioModuleId() {
        this.readFeature(GattUuid.CASIO_MODULE_ID, null);
    }

    public void readCasioSTWControl() {
        this.readFeature(GattUuid.CASIO_STW_CONTROL, null);
    }

    public void readCasioWatchCondition() {
        this.readFeature(GattUuid.CASIO_WATCH_CONDITION, null);
    }

    public void writeCasioSettingForALM(final byte[] aValue) {
        // Setting writes send aValue unchanged. The caller builds the full layout, for example
        // with the static helpers at the end of the class.
        this.writeFeature(GattUuid.CASIO_SETTING_FOR_ALM, aValue);
    }

    public void writeCasioSettingForBasic(final byte[] aValue) {
        this.writeFeature(GattUuid.CASIO_SETTING_FOR_BASIC, aValue);
    }

    public void writeCasioSettingForTMR(final byte[] aValue) {
        this.writeFeature(GattUuid.CASIO_SETTING_FOR_TMR, aValue);
    }

    public void writeCasioSettingForSTWTargetTime(final byte[] aValue) {
        this.writeFeature(GattUuid.CASIO_SETTING_FOR_STW_TARGET_TIME, aValue);
    }

    public void writeCasioSettingForProgramTMR(final byte[] aValue) {
        this.writeFeature(GattUuid.CASIO_SETTING_FOR_PROGRAM_TMR, aValue);
    }

    public void writeCasioSettingForExercise(final byte[] aValue) {
        this.writeFeature(GattUuid.CASIO_SETTING_FOR_EXERCISE, aValue);
    }

    public void writeCasioSettingForSensor(final byte[] aValue) {
        this.writeFeature(GattUuid.CASIO_SETTING_FOR_SENSOR, aValue);
    }

    public void writeCasioReminderName(final byte[] aValue) {
        this.writeFeature(GattUuid.CASIO_REMINDER_NAME, aValue);
    }

    public void writeCasioSettingForReminder(final byte[] aValue) {
        this.writeFeature(GattUuid.CASIO_SETTING_FOR_REMINDER, aValue);
    }

    public void writeCasioSettingForModeCustomize2(final byte[] aValue) {
        // Mode Customize 2 is written here, while plain Mode Customize is only read.
        this.writeFeature(GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE_2, aValue);
    }

    public void writeCasioNotificationManager(final byte[] aValue) {
        this.writeFeature(GattUuid.CASIO_NOTIFICATION_MANAGER, aValue);
    }

    public void writeCasioSettingForRunModeFace(final byte[] aValue) {
        this.writeFeature(GattUuid.CASIO_SETTING_FOR_RUN_MODE_FACE, aValue);
    }

    public void writeCasioSettingForCustomAlert(final byte[] aValue) {
        this.writeFeature(GattUuid.CASIO_SETTING_FOR_CUSTOM_ALERT, aValue);
    }

    public void writeCasioSettingForRunMeasurement(final byte[] aValue) {
        this.writeFeature(GattUuid.CASIO_SETTING_FOR_RUN_MEASUREMENT, aValue);
    }

    public void writeCasioSettingForHeartRateMonitor(final byte[] aValue) {
        this.writeFeature(GattUuid.CASIO_SETTING_FOR_HEART_RATE_MONITOR, aValue);
    }

    public void writeCasioSettingForNotificationMethod(final byte[] aValue) {
        this.writeFeature(GattUuid.CASIO_SETTING_FOR_NOTIFICATION_METHOD, aValue);
    }

    public void writeCasioSettingForTargetValue(final byte[] aValue) {
        this.writeFeature(GattUuid.CASIO_SETTING_FOR_TARGET_VALUE, aValue);
    }

    public void writeCasioTimerName(final byte[] aValue) {
        this.writeFeature(GattUuid.CASIO_TIMER_NAME, aValue);
    }

    public void writeCasioSettingForUserProfile(final byte[] aValue) {
        this.writeFeature(GattUuid.CASIO_SETTING_FOR_USER_PROFILE, aValue);
    }

    public void writeCasioSettingForMarkingNaviPoint(final byte[] aValue) {
        this.writeFeature(GattUuid.CASIO_SETTING_FOR_MARKING_NAVI_POINT, aValue);
    }

    public void writeCasioAdvertiseParameterManager(final byte[] aValue) {
        this.writeFeature(GattUuid.CASIO_ADVERTISE_PARAMETER_MANAGER, aValue);
    }

    public void writeCasioConnectionParameterManager(final byte[] aValue) {
        this.writeFeature(GattUuid.CASIO_CONNECTION_PARAMETER_MANAGER, aValue);
    }

    public void writeCasioSettingForSTWConnectionParameter(final byte[] aValue) {
        this.writeFeature(GattUuid.CASIO_SETTING_FOR_STW_CONNECTION_PARAMETER, aValue);
    }

    public void writeCasioDstFlag(final byte[] aValue) {
        this.writeFeature(GattUuid.CASIO_DST_FLAG, aValue);
    }

    public void writeCasioDstSetting(final byte[] aValue) {
        this.writeFeature(GattUuid.CASIO_DST_SETTING, aValue);
    }

    public void writeCasioDstWatchState(final byte[] aValue) {
        this.writeFeature(GattUuid.CASIO_DST_WATCH_STATE, aValue);
    }

    public void writeLocationAndRadioInformation(final byte[] aValue) {
        this.writeFeature(GattUuid.CASIO_LOCATION_AND_RADIO_INFORMATION, aValue);
    }

    public void writeCasioVersionInformation(final byte[] aValue) {
        // Version Information goes out whole; VersionInformation.setVersion edits single fields in
        // place first.
        this.writeFeature(GattUuid.CASIO_VERSION_INFORMATION, aValue);
    }

    public void readCasioAppInformation() {
        // App Information has no read callback in the table, so its answer goes through the
        // special case that turns byte 0 into a boolean.
        this.readFeature(GattUuid.CASIO_APP_INFORMATION, null);
    }

    public void readCasioCityName(final byte aWatchNo) {
        // City Name is class 0x56; the number is used as the option only with all features in use.
        // The answer reaches onReadCityName through its special case.
        this.readFeature(GattUuid.CASIO_CITY_NAME, new byte[] {aWatchNo});
    }

    public void readCasioCurrentTimeManager() {
        this.readFeature(GattUuid.CASIO_CURRENT_TIME_MANAGER, null);
    }

    public void readCasioDestinationOfKeyCommander() {
        // The answer carries the decoded name plus the recorded indication state.
        this.readFeature(GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER, null);
    }

    public void readCasioLocationIndicator() {
        this.readFeature(GattUuid.CASIO_LOCATION_INDICATOR, null);
    }

    public void readCasioSettingForBLE() {
        // Answered through the special case, with aIsCache false.
        this.readFeature(GattUuid.CASIO_SETTING_FOR_BLE, null);
    }

    public void readCasioSettingForSTW() {
        this.readFeature(GattUuid.CASIO_SETTING_FOR_STW, null);
    }

    public void readCasioTideData(final byte aWatchNo) {
        // Tide Data is class 0x57. The answer's byte 0 is reported separately as the kind.
        this.readFeature(GattUuid.CASIO_TIDE_DATA, new byte[] {aWatchNo});
    }

    public void readCasioWatchName() {
        // Watch Name sits in the table's write-only group. Its read still works, because without a
        // read callback it falls to the special case that decodes the name.
        this.readFeature(GattUuid.CASIO_WATCH_NAME, null);
    }

    public void writeCasioAppInformation() {
        // Always writes APP_INFORMATION_VALUE; the caller chooses nothing.
        this.writeFeature(GattUuid.CASIO_APP_INFORMATION, APP_INFORMATION_VALUE);
    }

    public void writeCasioCityName(final byte[] aValue) {
        this.writeFeature(GattUuid.CASIO_CITY_NAME, aValue);
    }

    public void writeCasioConnectionCheck(final byte aValue) {
        // The single byte is wrapped into a one-byte value.
        this.writeFeature(GattUuid.CASIO_CONNECTION_CHECK, new byte[] {aValue});
    }

    public void writeCasioConvoy(final byte[] aValue) {
        this.writeFeature(GattUuid.CASIO_CONVOY, aValue);
    }

    public void writeCasioCorrectSensor(final byte[] aValue) {
        this.writeFeature(GattUuid.CASIO_CORRECT_SENSOR, aValue);
    }

    public void writeCasioCurrentTimeManager(final byte aValue) {
        // One byte, as with Connection Check; the answer reaches onWriteCurrentTimeManager through
        // the table.
        this.writeFeature(GattUuid.CASIO_CURRENT_TIME_MANAGER, new byte[] {aValue});
    }

    public void writeCasioDataRequestSP(final byte aCommands, final byte aCategories, final int aLength) {
        // aLength fills the 3-byte first number and the second number is 0. writeConvoyData uses
        // this form to open and close a transfer.
        this.writeCasioDataRequestSP(aCommands, aCategories, aLength, 0);
    }

    /**
     * Commands, categories, aArg1 in 3 bytes and aArg2 in 2 bytes, little endian.
     */
    public void writeCasioDataRequestSP(final byte aCommands, final byte aCategories, final int aArg1, final int aArg2) {
        // aArg1 = 70000 (0x011170) becomes 0x70 0x11 0x01. Bits above 24 of aArg1 and above 16 of
        // aArg2 are dropped.
        this.writeFeature(GattUuid.CASIO_DATA_REQUEST_SP, new byte[] {aCommands, aCategories,
                (byte) aArg1, (byte) (aArg1 >> 8), (byte) (aArg1 >> 16), (byte) aArg2, (byte) (aArg2 >> 8)});
    }

    /**
     * With aWaitAppControl the next request of the link waits until the watch indicates the new
     * destination back, not only for the write's answer.
     */
    public void writeCasioDestinationOfKeyCommander(final String aName, final boolean aWaitAppControl) {
        // The value is built once so that a failure report can carry it.
        final byte[] value = CasioLibUtil.getBytes(aName);
        // When all features are in use, aWaitAppControl is ignored and the write carries the class
        // like any other.
        final boolean isRequested = (aWaitAppControl && !this.isUsedAllFeatures())
                ? this.writeCharacteristic(GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER, value,
                        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, WaitingType.WRITE_APP_CONTROL)
                : this.writeCharacteristic(GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER, value,
                        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, getAllFeaturesClass(GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER));
        if (!isRequested) {
            // Reported as a failed write, so onWriteDestinationOfKeyCommander gets status 6 and
            // aEnabled false.
            this.notifyOnWrite(GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER, 6, value);
        }
    }

    public void writeCasioDstTransaction(final byte aTransactionMode, final byte aTarget) {
        // Two bytes: the transaction mode, then the target.
        this.writeFeature(GattUuid.CASIO_DST_TRANSACTION, new byte[] {aTransactionMode, aTarget});
    }

    /**
     * Location Indicator: command, result, distance in 4 bytes and azimuth in 2 bytes, little
     * endian.
     */
    public void writeCasioLocationIndicator(final int aCommand, final int aResult, final long aDistance, final int aAzimuth) {
        // A distance of 1000 becomes E8 03 00 00 and an azimuth of 270 becomes 0E 01. Command and
        // result keep only their low byte.
        this.writeFeature(GattUuid.CASIO_LOCATION_INDICATOR, new byte[] {(byte) aCommand, (byte) aResult,
                (byte) aDistance, (byte) (aDistance >> 8), (byte) (aDistance >> 16), (byte) (aDistance >> 24),
                (byte) aAzimuth, (byte) (aAzimuth >> 8)});
    }

    public void writeCasioLocationServiceForRunMode(final byte[] aValue) {
        this.writeFeature(GattUuid.CASIO_LOCATION_SERVICE_FOR_RUN_MODE, aValue);
    }

    public void writeCasioNotification(final byte[] aValue) {
        this.writeFeature(GattUuid.CASIO_NOTIFICATION, aValue);
    }

    public void writeCasioSettingForBLE(final byte[] aValue) {
        // The value is sent as given; setBLEHighPerformanceMode and the other helpers prepare it.
        this.writeFeature(GattUuid.CASIO_SETTING_FOR_BLE, aValue);
    }

    /**
     * Writes Setting for BLE with its connection byte (byte 0) set to SETTING_FOR_BLE_DISCONNECT,
     * which asks the watch to end the link. The given value is not changed.
     */
    public void writeCasioSettingForBLEForDisconnect(final byte[] aValue) {
        // Clones so the caller's array is left intact. An empty value becomes the single byte
        // SETTING_FOR_BLE_DISCONNECT.
        final byte[] value = (aValue.length > 0) ? aValue.clone() : new byte[1];
        value[0] = SETTING_FOR_BLE_DISCONNECT;
        this.writeFeature(GattUuid.CASIO_SETTING_FOR_BLE, value);
    }

    /**
     * Writes one of the two all-features characteristics straight to the GATT, for the
     * all-features server.
     */
    void writeAllFeaturesCharacteristic(final GattUuid aUuid, final byte[] aValue) {
        // Unlike writeFeature, no class is passed, so the request goes to the characteristic as it
        // is.
        if (!this.writeCharacteristic(aUuid, aValue, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)) {
            this.notifyOnWrite(aUuid, 6, aValue);
        }
    }

    public void writeCasioTideData(final byte[] aValue) {
        // This form sends the value unchanged; the two-argument form below overrides byte 0.
        this.writeFeature(GattUuid.CASIO_TIDE_DATA, aValue);
    }

    /**
     * Tide Data of one kind: a Tide Data value as the watch and the value cache hold it, whose first
     * byte is its kind, written with aKind in that byte.
     */
    public void writeCasioTideData(final byte aKind, final byte[] aValue) {
        // Arrays.copyOf keeps the caller's array unchanged. An empty value becomes the single byte
        // aKind.
        final byte[] value = Arrays.copyOf(aValue, Math.max(1, aValue.length));
        value[0] = aKind;
        this.writeFeature(GattUuid.CASIO_TIDE_DATA, value);
    }

    public void writeCasioWatchName(final String aName) {
        // The name is encoded with CasioLibUtil.getBytes, the counterpart of the toString used for
        // reads.
        this.writeFeature(GattUuid.CASIO_WATCH_NAME, CasioLibUtil.getBytes(aName));
    }

    /**
     * Leap Second Information: the current and the next leap second, the year of the next update
     * in 2 bytes little endian, its month and day.
     */
    public void writeLeapSecondInformation(final int aCurrentLeapSecond, final int aNextLeapSecond, final int aNextUpdateYear,
            final int aNextUpdateMonth, final int aNextUpdateDay) {
        // Each field keeps only its low byte, except the year, which keeps its low two bytes.
        this.writeFeature(GattUuid.CASIO_LEAP_SECOND_INFORMATION, new byte[] {(byte) aCurrentLeapSecond, (byte) aNextLeapSecond,
                (byte) aNextUpdateYear, (byte) (aNextUpdateYear >> 8), (byte) aNextUpdateMonth, (byte) aNextUpdateDay});
    }

    public void writeEnabledAllFeaturesNotification(final boolean aEnabled) {
        // The answer goes to onWriteAllFeaturesCcc, and the request is recorded in mCccEnabled
        // like every CCC write here.
        this.writeCcc(GattUuid.CASIO_ALL_FEATURES, aEnabled, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    public void writeEnabledCasioConvoyNotification(final boolean aEnabled) {
        this.writeCcc(GattUuid.CASIO_CONVOY, aEnabled, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    public void writeEnabledCasioDataRequestSPIndication(final boolean aEnabled) {
        // Indication and notification of Data Request SP share one mCccEnabled entry and one
        // answer, onWriteDataRequestSPCcc, so the last call decides the recorded state.
        this.writeCcc(GattUuid.CASIO_DATA_REQUEST_SP, aEnabled, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }

    public void writeEnabledCasioDataRequestSPNotification(final boolean aEnabled) {
        this.writeCcc(GattUuid.CASIO_DATA_REQUEST_SP, aEnabled, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    public void writeEnabledCasioDestinationOfKeyCommanderIndication(final boolean aEnabled) {
        // Indication for this characteristic; its answer and later reads both report the recorded
        // state.
        this.writeCcc(GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER, aEnabled, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }

    public void writeEnabledCasioSettingForBLEIndication(final boolean aEnabled) {
        // Answered through onWriteWfsSettingForBLECcc with the requested state.
        this.writeCcc(GattUuid.CASIO_SETTING_FOR_BLE, aEnabled, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }

    public void writeEnabledCasioSettingForHandSetIndication(final boolean aEnabled) {
        this.writeCcc(GattUuid.CASIO_SETTING_FOR_HAND_SET, aEnabled, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }

    public void writeEnabledMultipleAllFeaturesNotification(final boolean aEnabled) {
        // RemoteCasioMultipleAllFeaturesServer listens for this write's answer to update its flag.
        this.writeCcc(GattUuid.CASIO_MULTIPLE_ALL_FEATURES, aEnabled, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    /**
     * Sends data to the watch as a Convoy transfer: Data Request SP opens it with the category and
     * the whole length, each entry goes out as one Convoy write, and Data Request SP closes it.
     * The watch's answer to the close, a Data Request SP notification, ends the transfer with
     * success; no answer within CONVOY_DATA_TIMEOUT, or a failed write, ends it with failure.
     */
    public void writeConvoyData(final byte aCategories, final List<byte[]> aData, final IWriteConvoyDataListener aListener) {
        // The sum of entry lengths, sent with both the opening and the closing command: entries of
        // 3 and 5 bytes give 8.
        int length = 0;
        for (byte[] data : aData) {
            length += data.length;
        }
        final int totalLength = length;

        // A one-off listener, added to mListeners for the whole exchange. It sees every callback
        // of this service, so it tells steps apart only by which callback fires.
        final RemoteWatchFeatureServiceListenerBase transfer = new RemoteWatchFeatureServiceListenerBase() {
            // mIndex is the next entry to send; mClosing turns true once the end command has gone
            // out.
            private int mIndex = 0;
            private boolean mClosing = false;
            private final Runnable mTimeout = new Runnable() {
                @Override
                public void run() {
                    Log.w(Log.Tag.BLUETOOTH, "writeConvoyData() timeout.");
                    finish(false);
                }
            };

            private void finish(final boolean aSuccess) {
                // Cancels a pending timeout, detaches, then reports. Removing itself mid-dispatch
                // does not disturb the running loop, which walks a copy.
                mHandler.removeCallbacks(mTimeout);
                removeListener(this);
                aListener.onWriteConvoyData(aSuccess);
            }

            private void sendNext() {
                if (mIndex < aData.size()) {
                    // Each entry is one Convoy write. The next entry is sent only from
                    // onWriteConvoy, after this one's answer.
                    writeCasioConvoy(aData.get(mIndex++));
                } else {
                    mClosing = true;
                    // Closes the transfer with the same categories and total length that opened
                    // it.
                    writeCasioDataRequestSP(DRSP_COMMANDS_END_TRANSACTION, aCategories, totalLength);
                }
            }

            @Override
            public void onWriteDataRequestSP(final int aStatus) {
                // Any failed Data Request SP write, opening or closing, ends the transfer. A
                // request that could not be queued lands here synchronously with status 6.
                if (aStatus != BluetoothGatt.GATT_SUCCESS) {
                    finish(false);
                } else if (mClosing) {
                    // Once the close is accepted, the watch has CONVOY_DATA_TIMEOUT (5000 ms) to
                    // send its Data Request SP notification.
                    mHandler.postDelayed(mTimeout, CONVOY_DATA_TIMEOUT);
                } else {
                    // Success of the opening write sends the first entry. With an empty aData it
                    // goes straight to the close.
                    sendNext();
                }
            }

            @Override
            public void onWriteConvoy(final int aStatus) {
                if (aStatus != BluetoothGatt.GATT_SUCCESS) {
                    finish(false);
                    return;
                }
                // Each next entry waits CONVOY_DATA_INTERVAL (100 ms) after the previous answer,
                // so with three entries the last goes out at least 200 ms after the first answer.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendNext();
                    }
                }, CONVOY_DATA_INTERVAL);
            }

            @Override
            public void onChangedDataRequestSP(final byte aCommands, final byte aCategories, final int aArg1, final int aArg2) {
                // Data Request SP notifications before the close are ignored. Any one after it,
                // whatever its fields, counts as success.
                if (mClosing) {
                    finish(true);
                }
            }
        };
        // Added before the opening write so that a synchronous failure report from writeFeature
        // already reaches it.
        this.addListener(transfer);
        this.writeCasioDataRequestSP(DRSP_COMMANDS_START_TRANSACTION, aCategories, totalLength);
    }

    /**
     * One Convoy value: the kind of data in byte 0, then the fields of that kind. Numbers are
     * little endian.
     * <ul>
     * <li>0 start state: state (0 ready), reason.</li>
     * <li>1 air data information: whole length (4), length to write (4), acceptor 1, acceptor 2,
     * timeout in minutes.</li>
     * <li>2 current parameter: MTU size (2), data size of one sector (4), offset sector (4), area
     * number; 6 current parameter 2: the same, then the data size for the CRC (2).</li>
     * <li>3 fail reason: reason (0 no issue, an intended stop; 1 an error).</li>
     * <li>4 connection parameter: command (0 keep the current parameter, 1 change it), minimum and
     * maximum connection interval in 1.25 ms (2 each), latency (2), supervision timeout in 10 ms
     * (2), the layout of Connection Parameter Manager.</li>
     * <li>5 air data: the data.</li>
     * <li>7 log status manager: whether logs are left to transfer (0/1), then the transferred
     * flags.</li>
     * </ul>
     */
    public static class ConvoyData {
        private static final byte KIND_START_STATE = 0;
        private static final byte KIND_AIR_DATA_INFORMATION = 1;
        private static final byte KIND_CURRENT_PARAMETER = 2;
        private static final byte KIND_FAIL_REASON = 3;
        private static final byte KIND_CONNECTION_PARAMETER = 4;
        private static final byte KIND_AIR_DATA = 5;
        private static final byte KIND_CURRENT_PARAMETER_2 = 6;
        private static final byte KIND_LOG_STATUS_MANAGER = 7;

        /** Length of a current parameter value, and of a current parameter 2 value. */
        private static final int CURRENT_PARAMETER_LENGTH = 12;
        private static final int CURRENT_PARAMETER_2_LENGTH = 14;

        /**
         * The connection interval that Android sets for a high priority link (11.25 ms to 15 ms),
         * which the watch is asked to take while data is transferred.
         */
        private static final int ANDROID_MIN_CONNECTION_INTERVAL = 11250;
        private static final int ANDROID_MAX_CONNECTION_INTERVAL = 15000;

        /**
         * The array handed in, not a copy: getData returns it as well, so later changes show
         * through.
         */
        private final byte[] mData;

        public ConvoyData(final byte[] aValue) {
            // A null value becomes empty, for which every getter returns -1, 0 or an empty array.
            mData = (aValue != null) ? aValue : new byte[0];
        }

        public static ConvoyData createFromAirData(final byte[] aData) {
            // The kind byte, then the data: 4 bytes of data make a 5-byte value.
            final byte[] value = new byte[1 + aData.length];
            value[0] = KIND_AIR_DATA;
            System.arraycopy(aData, 0, value, 1, aData.length);
            return new ConvoyData(value);
        }

        public static ConvoyData createFromAirDataInformation(final long aTotalDataLength, final long aWriteDataSize,
                final int aAcceptor1, final int aAcceptor2, final int aTimeoutMinute) {
            // Twelve bytes: kind, total length at 1 to 4, write size at 5 to 8, the two acceptors
            // and the timeout. Only the low 4 bytes of each length are kept.
            final byte[] value = new byte[12];
            value[0] = KIND_AIR_DATA_INFORMATION;
            setNumber(value, 1, 4, aTotalDataLength);
            setNumber(value, 5, 4, aWriteDataSize);
            value[9] = (byte) aAcceptor1;
            value[10] = (byte) aAcceptor2;
            value[11] = (byte) aTimeoutMinute;
            return new ConvoyData(value);
        }

        /**
         * Asks for Android's high priority interval with the given supervision timeout (ms).
         */
        public static ConvoyData createFromConnectionParameterForAndroid(final int aSupervisionTimeout) {
            // Milliseconds become microseconds for createFromConnectionParameter. A timeout of
            // 5000 ms becomes 5,000,000 µs and is stored as 500; the intervals are stored as 11250
            // / 1250 = 9 and 15000 / 1250 = 12.
            return createFromConnectionParameter(ANDROID_MIN_CONNECTION_INTERVAL, ANDROID_MAX_CONNECTION_INTERVAL,
                    aSupervisionTimeout * 1000);
        }

        /**
         * The parameter after a transfer: the intervals and the supervision timeout in ms.
         */
        public static ConvoyData createFromConnectionParameterForFinishTransData(final int aMinInterval, final int aMaxInterval,
                final int aSupervisionTimeout) {
            // Intervals in ms too: 30 ms becomes 30000 µs and then 24 steps of 1.25 ms. Integer
            // division truncates, so 31 ms also gives 24.
            return createFromConnectionParameter(aMinInterval * 1000, aMaxInterval * 1000, aSupervisionTimeout * 1000);
        }

        public static ConvoyData createFromConnectionParameterForNotChange() {
            // Command byte 0, keep the current parameter, with every field 0.
            final byte[] value = new byte[10];
            value[0] = KIND_CONNECTION_PARAMETER;
            return new ConvoyData(value);
        }

        /** Intervals and timeout in microseconds. */
        private static ConvoyData createFromConnectionParameter(final int aMinInterval, final int aMaxInterval,
                final int aSupervisionTimeout) {
            final byte[] value = new byte[10];
            value[0] = KIND_CONNECTION_PARAMETER;
            // Command 1 asks the watch to change its parameter. Bytes 6 and 7, the latency, stay
            // 0.
            value[1] = 1;
            setNumber(value, 2, 2, aMinInterval / 1250);
            setNumber(value, 4, 2, aMaxInterval / 1250);
            // Microseconds to 10 ms units: 5,000,000 / 10000 = 500.
            setNumber(value, 8, 2, aSupervisionTimeout / 10000);
            return new ConvoyData(value);
        }

        /**
         * A current parameter of all 0, which asks the watch for its own.
         */
        public static ConvoyData createFromCurrentParameter() {
            final byte[] value = new byte[CURRENT_PARAMETER_LENGTH];
            value[0] = KIND_CURRENT_PARAMETER;
            return new ConvoyData(value);
        }

        /**
         * A current parameter 2 of all 0, which asks the watch for its own.
         */
        public static ConvoyData createFromCurrentParameter2() {
            final byte[] value = new byte[CURRENT_PARAMETER_2_LENGTH];
            value[0] = KIND_CURRENT_PARAMETER_2;
            return new ConvoyData(value);
        }

        public static ConvoyData createFromFailReason(final boolean aNoIssue) {
            // Reason 0 for no issue, 1 for an error.
            return new ConvoyData(new byte[] {KIND_FAIL_REASON, (byte) (aNoIssue ? 0 : 1)});
        }

        public static ConvoyData createFromLogStatusManager(final boolean aHasNeedTransData, final byte[] aAppTransValues) {
            final int length = (aAppTransValues != null) ? aAppTransValues.length : 0;
            // Kind, flag, then the app's values. A null array gives a 2-byte value.
            final byte[] value = new byte[2 + length];
            value[0] = KIND_LOG_STATUS_MANAGER;
            value[1] = (byte) (aHasNeedTransData ? 1 : 0);
            if (aAppTransValues != null) {
                System.arraycopy(aAppTransValues, 0, value, 2, length);
            }
            return new ConvoyData(value);
        }

        /**
         * The app is ready to receive.
         */
        public static ConvoyData createFromStartState() {
            // State 0, ready, and reason 0.
            return new ConvoyData(new byte[] {KIND_START_STATE, 0, 0});
        }

        public byte[] getData() {
            return mData;
        }

        /**
         * -1 for an empty value.
         */
        public byte getKindOfData() {
            // Signed, so kind values above 127 would come back negative.
            return (mData.length > 0) ? mData[0] : -1;
        }

        /** The byte at aOffset, -1 when the value is shorter. */
        private byte getByte(final int aOffset) {
            // -1 also stands for a real byte 0xFF, so callers cannot tell the two apart.
            return (mData.length > aOffset) ? mData[aOffset] : -1;
        }

        /** The number at aOffset, -1 when the value is too short to hold it. */
        private long getField(final int aOffset, final int aLength) {
            if (mData.length < aOffset + aLength) {
                return -1;
            }
            // The mask reads 4-byte fields as unsigned: bytes FF FF FF FF give 4294967295 rather
            // than -1, leaving -1 to mean a short value.
            return getNumber(mData, aOffset, aLength) & 0xFFFFFFFFL;
        }

        public byte getStartState() {
            return this.getByte(1);
        }

        public byte getStartReason() {
            return this.getByte(2);
        }

        /**
         * 0 when the value holds no MTU size.
         */
        public int getCurrentParameterMtuSize() {
            // Math.max lifts getField's -1 for a short value to 0.
            return (int) Math.max(this.getField(1, 2), 0);
        }

        /**
         * Transfers without sectors read the same MTU field.
         */
        public int getCurrentParameterMtuSizeOnAppData() {
            return this.getCurrentParameterMtuSize();
        }

        public long getCurrentParameterDataSizeOf1Sector() {
            // Bytes 3 to 6; -1 for a value shorter than 7 bytes.
            return this.getField(3, 4);
        }

        public long getCurrentParameterOffsetSector() {
            // Bytes 7 to 10; -1 for a value shorter than 11 bytes.
            return this.getField(7, 4);
        }

        public byte getCurrentParameterAreaNumber() {
            // Byte 11; -1 for a value shorter than 12 bytes, including an empty one.
            return this.getByte(11);
        }

        public int getCurrentParameter2DataSizeForCrcCalc() {
            // Bytes 12 and 13, present only in current parameter 2 values; -1 for a shorter one.
            return (int) this.getField(12, 2);
        }

        public boolean isFailReasonNoIssue() {
            // False both for reason 1 and for a value without a reason byte.
            return (mData.length > 1) && (mData[1] == 0);
        }

        public byte[] getAirData() {
            // Drops the kind byte, so a 1-byte value gives an empty array.
            return (mData.length > 0) ? Arrays.copyOfRange(mData, 1, mData.length) : new byte[0];
        }
    }

    /**
     * One Convoy value of a RAM data transaction: the command in byte 0, then, for a write
     * (command 0), the address (2), the length and the data of that many bytes, little endian;
     * for the RAM version notification (command 2), the version (2).
     */
    public static class ConvoyRamData {
        private static final byte COMMAND_WRITE = 0;

        private final byte[] mData;

        public ConvoyRamData(final byte[] aValue) {
            mData = (aValue != null) ? aValue : new byte[0];
        }

        public static ConvoyRamData createFromWrite(final int aAddress, final int aLength, final long aData) {
            // Four header bytes, then aLength data bytes. Address 0x0120, length 2 and data 0x0304
            // give 00 20 01 02 04 03.
            final byte[] value = new byte[4 + aLength];
            value[0] = COMMAND_WRITE;
            setNumber(value, 1, 2, aAddress);
            value[3] = (byte) aLength;
            // Data bytes after the eighth are written as 0, since a long holds eight.
            setNumber(value, 4, aLength, aData);
            return new ConvoyRamData(value);
        }

        public byte[] getData() {
            return mData;
        }

        /**
         * -1 for an empty value.
         */
        public byte getCommand() {
            return (mData.length > 0) ? mData[0] : -1;
        }

        public int getWriteAddress() {
            // Bytes 1 and 2, little endian. A shorter value yields only the bytes present, and an
            // empty one yields 0.
            return getNumber(mData, 1, 2);
        }

        public int getWriteLength() {
            // Unsigned, so a length byte of 0xC8 reads as 200.
            return (mData.length > 3) ? (mData[3] & 0xFF) : 0;
        }

        /**
         * The data bytes present, as a number.
         */
        public long getWriteData() {
            long data = 0;
            // Bounded by the length byte, by eight bytes and by the array end: data bytes 04 03
            // with length 2 give 0x0304.
            for (int i = 0; (i < this.getWriteLength()) && (i < 8) && (4 + i < mData.length); i++) {
                data |= (mData[4 + i] & 0xFFL) << (8 * i);
            }
            return data;
        }

        public int getRamVer() {
            // Bytes 1 and 2 as well, read for the RAM version notification.
            return getNumber(mData, 1, 2);
        }
    }

    /**
     * The fields of Notification Manager that give the longest text of a notification's item,
     * two bytes each at these offsets.
     */
    public enum NotificationManagerNotificationItem {
        /**
         * Each item's limit is a 2-byte number at its offset: APP_NAME reads bytes 6 and 7, TITLE
         * 8 and 9, MASSAGE 10 and 11.
         */
        APP_NAME(6),
        TITLE(8),
        MASSAGE(10);

        private final int mOffset;

        NotificationManagerNotificationItem(final int aOffset) {
            mOffset = aOffset;
        }
    }

    /**
     * The watch's setting of notifications, byte 1 of Notification Manager.
     */
    public enum NotificationManagerTurningSetting {
        /**
         * getNotificationManagerTurningSetting compares mValue with byte 1 read unsigned.
         */
        DISABLE(0),
        ENABLE(1),
        DISABLE_DURING_ACTIVITY(2);

        private final int mValue;

        NotificationManagerTurningSetting(final int aValue) {
            mValue = aValue;
        }
    }

    /**
     * Watch Condition: battery level, temperature (signed, degrees Celsius), flash status (bit n
     * set: the area of the air data of condition bit n is not erased), the status bits, the MTU
     * size (2, little endian), and, on watches that have it, the log data status.
     */
    private static final int WATCH_CONDITION_BATTERY_LEVEL = 0;
    private static final int WATCH_CONDITION_TEMPERATURE = 1;
    private static final int WATCH_CONDITION_FLASH_STATUS = 2;
    private static final int WATCH_CONDITION_STATUS = 3;
    private static final int WATCH_CONDITION_MTU_SIZE = 4;
    private static final int WATCH_CONDITION_LOG_DATA_STATUS = 6;
    /** Status bits: the time or the home city / DST was set on the watch, a state not permitted. */
    private static final int WATCH_CONDITION_MODIFIED_BT = 0x01;
    private static final int WATCH_CONDITION_MODIFIED_HT_CITY_DST = 0x02;
    private static final int WATCH_CONDITION_MODIFIED_WATCH_STATUS_NOT_PERMITTED = 0x04;
    private static final int WATCH_CONDITION_NEED_EPHEMERIS_DATA = 0x08;
    /** The MTU of a link that has not changed it, for a condition without the field. */
    private static final int DEFAULT_MTU_SIZE = 23;

    /**
     * Setting for BLE: the connection byte, the option bits, the hour and the minute of the daily
     * automatic reconnection.
     */
    private static final int SETTING_FOR_BLE_OPTION = 1;
    private static final int SETTING_FOR_BLE_AUTO_RECONNECT_HOUR = 2;
    private static final int SETTING_FOR_BLE_AUTO_RECONNECT_MINUTE = 3;
    /**
     * Bits of the option byte at SETTING_FOR_BLE_OPTION. The setters below change one bit and keep
     * the others.
     */
    private static final int SETTING_FOR_BLE_SHORT_CONNECTION_INTERVAL = 0x01;
    private static final int SETTING_FOR_BLE_HIGH_PERFORMANCE_MODE = 0x02;
    private static final int SETTING_FOR_BLE_MTU_REQUEST = 0x04;
    /** Reconnection time put in place of an invalid one: 00:00 on older models, else 00:30. */
    private static final int LEGACY_DEFAULT_AUTO_RECONNECT_MINUTE = 0;
    private static final int DEFAULT_AUTO_RECONNECT_MINUTE = 30;

    /**
     * Setting for Basic: the second city's number (2, little endian), time zone and DST offset,
     * in 15 minutes.
     */
    private static final int BASIC_2ND_CITY_CODE = 0;
    private static final int BASIC_2ND_CITY_TIME_ZONE = 2;
    private static final int BASIC_2ND_CITY_DST_OFFSET = 3;

    /**
     * DST Flag: the city code (3 ASCII letters, "APP" for a city the app chose), the time zone in
     * 15 minutes, then one summer time bit per city number.
     */
    private static final int DST_FLAG_CITY_CODE_LENGTH = 3;
    private static final int DST_FLAG_TIME_ZONE = 3;
    private static final int DST_FLAG_SUMMER_TIME = 4;

    /**
     * Notification Manager: command, turning setting, language setting 1, the three bytes of
     * language setting 2, then the item sizes of {@link NotificationManagerNotificationItem}.
     */
    private static final int NOTIFICATION_MANAGER_TURNING_SETTING = 1;
    private static final int NOTIFICATION_MANAGER_LANGUAGE_SETTING_1 = 2;
    private static final int NOTIFICATION_MANAGER_LANGUAGE_SETTING_2 = 3;
    private static final int NOTIFICATION_MANAGER_LANGUAGE_SETTING_2_LENGTH = 3;

    /**
     * Correct Sensor: the sensor (1 the altimeter), the result (0 corrected, 1 failed) and the
     * altitude in metres (signed, 2, little endian).
     */
    private static final byte CORRECT_SENSOR_ALTIMETER = 1;

    /** Minutes of a day, for the automatic connection times. */
    private static final int MINUTES_OF_DAY = 24 * 60;

    private static int getUnsignedByte(final byte[] aValue, final int aOffset, final int aDefault) {
        // & 0xFF gives 0..255. aDefault covers a null or short array, so callers can choose a mark
        // no real byte takes, such as -1.
        return ((aValue != null) && (aValue.length > aOffset)) ? (aValue[aOffset] & 0xFF) : aDefault;
    }

    private static boolean isBitSet(final byte[] aValue, final int aOffset, final int aBit) {
        // A missing byte reads as 0, so every bit counts as clear.
        return (getUnsignedByte(aValue, aOffset, 0) & aBit) != 0;
    }

    /**
     * Sets or clears aBit of the byte at aOffset; a value too short is left as it is.
     */
    private static void setBit(final byte[] aValue, final int aOffset, final int aBit, final boolean aSet) {
        if ((aValue != null) && (aValue.length > aOffset)) {
            // Setting 0x04 on 0x03 gives 0x07; clearing 0x02 from that gives 0x05.
            aValue[aOffset] = (byte) (aSet ? (aValue[aOffset] | aBit) : (aValue[aOffset] & ~aBit));
        }
    }

    /**
     * Writes aNumber little endian into the bytes that aValue has.
     */
    private static void setNumber(final byte[] aValue, final int aOffset, final int aLength, final long aNumber) {
        for (int i = 0; (i < aLength) && (aOffset + i < aValue.length); i++) {
            // Shifting a long by 64 or more would wrap around in Java, so bytes after the eighth
            // are written as 0.
            aValue[aOffset + i] = (i < 8) ? (byte) (aNumber >> (8 * i)) : 0;
        }
    }

    /**
     * Integer.MIN_VALUE, the mark of a value not received, when the condition lacks the field.
     */
    public static int getWatchConditionBatteryLevel(final byte[] aValue) {
        // Read unsigned, so a byte 0xFF is 255; Integer.MIN_VALUE can never come from the byte
        // itself.
        return getUnsignedByte(aValue, WATCH_CONDITION_BATTERY_LEVEL, Integer.MIN_VALUE);
    }

    public static int getWatchConditionTemperature(final byte[] aValue) {
        // Signed, so a byte of 0xFB reads as -5 degrees.
        return ((aValue != null) && (aValue.length > WATCH_CONDITION_TEMPERATURE)) ? aValue[WATCH_CONDITION_TEMPERATURE] : Integer.MIN_VALUE;
    }

    public static int getWatchConditionFlashStatus(final byte[] aValue) {
        // Unsigned, with the same not-received mark as the battery level.
        return getUnsignedByte(aValue, WATCH_CONDITION_FLASH_STATUS, Integer.MIN_VALUE);
    }

    public static boolean isWatchConditionFlashStatusNotErase(final byte[] aValue, final int aBit) {
        // aBit is a bit position, not a mask: 3 tests 0x08.
        return isBitSet(aValue, WATCH_CONDITION_FLASH_STATUS, 1 << aBit);
    }

    public static int getWatchConditionMtuSize(final byte[] aValue) {
        // Needs bytes 4 and 5, so a condition shorter than 6 bytes reports 23.
        if ((aValue == null) || (aValue.length < WATCH_CONDITION_MTU_SIZE + 2)) {
            return DEFAULT_MTU_SIZE;
        }
        // Bytes 0xF7 0x00 give 247.
        return getNumber(aValue, WATCH_CONDITION_MTU_SIZE, 2);
    }

    public static boolean isWatchConditionModifiedBt(final byte[] aValue) {
        return isBitSet(aValue, WATCH_CONDITION_STATUS, WATCH_CONDITION_MODIFIED_BT);
    }

    public static boolean isWatchConditionModifiedHtCityDst(final byte[] aValue) {
        return isBitSet(aValue, WATCH_CONDITION_STATUS, WATCH_CONDITION_MODIFIED_HT_CITY_DST);
    }

    public static boolean isWatchConditionModifiedWatchStatusNotPermitted(final byte[] aValue) {
        return isBitSet(aValue, WATCH_CONDITION_STATUS, WATCH_CONDITION_MODIFIED_WATCH_STATUS_NOT_PERMITTED);
    }

    public static boolean isWatchConditionNeedEphemerisData(final byte[] aValue) {
        return isBitSet(aValue, WATCH_CONDITION_STATUS, WATCH_CONDITION_NEED_EPHEMERIS_DATA);
    }

    public static boolean isWatchConditionHasLogDataStatus(final byte[] aValue) {
        // True once the value has 7 bytes or more; the status itself is not decoded here.
        return (aValue != null) && (aValue.length > WATCH_CONDITION_LOG_DATA_STATUS);
    }

    public static void setBLEShortConnectionInterval(final byte[] aValue) {
        // Only sets the bit; nothing in this class clears it.
        setBit(aValue, SETTING_FOR_BLE_OPTION, SETTING_FOR_BLE_SHORT_CONNECTION_INTERVAL, true);
    }

    public static boolean isBLEHighPerformanceMode(final byte[] aValue) {
        return isBitSet(aValue, SETTING_FOR_BLE_OPTION, SETTING_FOR_BLE_HIGH_PERFORMANCE_MODE);
    }

    public static void setBLEHighPerformanceMode(final byte[] aValue, final boolean aEnabled) {
        setBit(aValue, SETTING_FOR_BLE_OPTION, SETTING_FOR_BLE_HIGH_PERFORMANCE_MODE, aEnabled);
    }

    /**
     * The model's own values: the MTU request bit, cleared on models that must not ask for a
     * larger MTU.
     */
    public static void setBLESpecificateValue(final byte[] aValue, final DeviceType aDeviceType) {
        // The bit is set unless the model reports isUseDisableMtuReqBitForBLEValue; any other
        // option bits are kept.
        setBit(aValue, SETTING_FOR_BLE_OPTION, SETTING_FOR_BLE_MTU_REQUEST, !aDeviceType.isUseDisableMtuReqBitForBLEValue());
    }

    private static int getDefaultAutoReconnectMinute(final DeviceType aDeviceType) {
        // Minutes after midnight: 0 for 00:00 on older models, 30 for 00:30 on the rest. Callers
        // split the value into hour and minute.
        return aDeviceType.isLegacyDefaultAutoReconnectTime() ? LEGACY_DEFAULT_AUTO_RECONNECT_MINUTE : DEFAULT_AUTO_RECONNECT_MINUTE;
    }

    /**
     * An hour past 23 becomes the model's default hour.
     */
    public static void replaceBLEAutoReconnectHourIfInvalid(final byte[] aValue, final DeviceType aDeviceType) {
        if ((aValue != null) && (aValue.length > SETTING_FOR_BLE_AUTO_RECONNECT_HOUR)
                && ((aValue[SETTING_FOR_BLE_AUTO_RECONNECT_HOUR] & 0xFF) > 23)) {
            // An hour of 24 becomes 30 / 60 = 0, and also 0 / 60 = 0 on older models. Valid hours
            // 0 to 23 are kept.
            aValue[SETTING_FOR_BLE_AUTO_RECONNECT_HOUR] = (byte) (getDefaultAutoReconnectMinute(aDeviceType) / 60);
        }
    }

    /**
     * A minute past 59 becomes the model's default minute.
     */
    public static void replaceBLEAutoReconnectMinuteIfInvalid(final byte[] aValue, final DeviceType aDeviceType) {
        if ((aValue != null) && (aValue.length > SETTING_FOR_BLE_AUTO_RECONNECT_MINUTE)
                && ((aValue[SETTING_FOR_BLE_AUTO_RECONNECT_MINUTE] & 0xFF) > 59)) {
            // A minute of 60 becomes 30 % 60 = 30, or 0 on older models. Minutes 0 to 59 are kept.
            aValue[SETTING_FOR_BLE_AUTO_RECONNECT_MINUTE] = (byte) (getDefaultAutoReconnectMinute(aDeviceType) % 60);
        }
    }

    /**
     * The kinds of connection, byte 0 of BLE Features; -1 for an empty value.
     */
    public static int getBLEFKindsOfConnection(final byte[] aValue) {
        // Unsigned, so a byte of 0xFF is 255 and only an empty or null value gives -1.
        return getUnsignedByte(aValue, 0, -1);
    }

    /**
     * Every minute of the day at which the watch connects by itself: the given one and those
     * that follow it at equal steps, as many a day as the model adjusts its time. None while the
     * time is not known (negative).
     */
    public static int[] getAllAutoConnectTime(final DeviceType aDeviceType, final int aAutoConnectTime) {
        if (aAutoConnectTime < 0) {
            return new int[0];
        }
        // Without a device type the watch connects once a day, at aAutoConnectTime.
        final int count = (aDeviceType != null) ? aDeviceType.getTimeAdjustmentCount() : 1;
        final int[] times = new int[count];
        for (int i = 0; i < count; i++) {
            // The multiplication comes before the division: a count of 4 with time 90 gives (90 +
            // i × 360) % 1440 = 90, 450, 810, 1170. A count of 2 with time 1300 gives 1300 and
            // 580.
            times[i] = (aAutoConnectTime + (i * MINUTES_OF_DAY / count)) % MINUTES_OF_DAY;
        }
        return times;
    }

    /**
     * -1 when the value is too short.
     */
    public static int getBasic2ndCityCode(final byte[] aValue) {
        if ((aValue == null) || (aValue.length < BASIC_2ND_CITY_CODE + 2)) {
            return -1;
        }
        // Bytes 0 and 1, little endian: 0x2C 0x01 gives 300.
        return getNumber(aValue, BASIC_2ND_CITY_CODE, 2);
    }

    public static void setBasic2ndCityTimeZone(final byte[] aValue, final int aTimeZone) {
        // The time zone in 15-minute units. A value too short is left unchanged.
        if (aValue.length > BASIC_2ND_CITY_TIME_ZONE) {
            aValue[BASIC_2ND_CITY_TIME_ZONE] = (byte) aTimeZone;
        }
    }

    public static void setBasic2ndCityDstOffset(final byte[] aValue, final int aDstOffset) {
        // The DST offset in 15-minute units, so one hour is 4. A short value is left unchanged.
        if (aValue.length > BASIC_2ND_CITY_DST_OFFSET) {
            aValue[BASIC_2ND_CITY_DST_OFFSET] = (byte) aDstOffset;
        }
    }

    /**
     * A time zone such as "+9:30" in the watch's unit of 15 minutes.
     */
    public static int getTimeZone(final String aTimeZone) {
        // The minutes from CasioLibUtil.getTimeZone are divided by 15, so 570 becomes 38. Integer
        // division cuts toward zero.
        return CasioLibUtil.getTimeZone(aTimeZone) / 15;
    }

    /**
     * null when the value is too short.
     */
    public static String getDstFlagCityCode(final byte[] aValue) {
        if ((aValue == null) || (aValue.length < DST_FLAG_CITY_CODE_LENGTH)) {
            return null;
        }
        // Bytes 0 to 2 decoded as US-ASCII; a longer value is read only that far.
        return new String(aValue, 0, DST_FLAG_CITY_CODE_LENGTH, StandardCharsets.US_ASCII);
    }

    /**
     * Integer.MIN_VALUE, which matches no time zone, when the value is too short.
     */
    public static int getDstFlagTimeZone(final byte[] aValue) {
        // Signed, so a zone of -20 (minus 5 hours) comes back negative.
        return ((aValue != null) && (aValue.length > DST_FLAG_TIME_ZONE)) ? aValue[DST_FLAG_TIME_ZONE] : Integer.MIN_VALUE;
    }

    /**
     * Sets the summer time bit of the city; a number outside the flags is ignored.
     */
    public static void setDstFlagSummerTime(final byte[] aValue, final int aCityNo, final boolean aSummerTime) {
        if (aCityNo >= 0) {
            // City 10 sets byte 4 + 10 / 8 = 5, bit 1 << (10 % 8) = 0x04. A byte past the end of
            // the value is left as it is.
            setBit(aValue, DST_FLAG_SUMMER_TIME + (aCityNo / 8), 1 << (aCityNo % 8), aSummerTime);
        }
    }

    /**
     * Tide Data of kind 2, the tide settings: the kind, the data number (4 a harbor the app
     * chose), the app's harbor id (2, little endian). -1 when the value is too short.
     */
    public static int getTideDataDataNoOnTideSettings(final byte[] aValue) {
        // Byte 1, unsigned.
        return getUnsignedByte(aValue, 1, -1);
    }

    public static int getTideDataAppHarborsIdOnTideSettings(final byte[] aValue) {
        // Needs bytes 2 and 3, so a value shorter than 4 bytes gives -1.
        if ((aValue == null) || (aValue.length < 4)) {
            return -1;
        }
        return getNumber(aValue, 2, 2);
    }

    /**
     * Mission Log: the command id, then the end date and time of the watch: year (2, little
     * endian), month, day, hour, minute, second. -1 when the value is empty.
     */
    public static byte getMissionLogCommandId(final byte[] aValue) {
        // Signed byte 0; -1 for an empty value is also what a real byte 0xFF returns.
        return ((aValue != null) && (aValue.length > 0)) ? aValue[0] : -1;
    }

    /**
     * In the phone's time zone, as the watch's clock shows it; null when the value is too short.
     */
    public static Calendar getMissionLogEndDateAndTime(final byte[] aValue) {
        if ((aValue == null) || (aValue.length < 8)) {
            return null;
        }
        // Calendar.getInstance uses the default time zone and clear zeroes every field, so the
        // milliseconds stay 0.
        final Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // The watch counts months from 1 while Calendar counts from 0, hence the -1: byte 1
        // becomes Calendar's 0.
        calendar.set(getNumber(aValue, 1, 2), (aValue[3] & 0xFF) - 1, aValue[4] & 0xFF,
                aValue[5] & 0xFF, aValue[6] & 0xFF, aValue[7] & 0xFF);
        return calendar;
    }

    /**
     * -1 when the value is empty.
     */
    public static int getNotificationManagerCommand(final byte[] aValue) {
        // Byte 0, unsigned.
        return getUnsignedByte(aValue, 0, -1);
    }

    public static void setNotificationManagerCommand(final byte[] aValue, final byte aCommand) {
        // A null or empty value is left as it is.
        if ((aValue != null) && (aValue.length > 0)) {
            aValue[0] = aCommand;
        }
    }

    /**
     * null when the value is too short or holds an unknown setting.
     */
    public static NotificationManagerTurningSetting getNotificationManagerTurningSetting(final byte[] aValue) {
        // -1 for a short value matches no setting and gives null, as does any byte outside 0 to 2.
        final int value = getUnsignedByte(aValue, NOTIFICATION_MANAGER_TURNING_SETTING, -1);
        for (NotificationManagerTurningSetting setting : NotificationManagerTurningSetting.values()) {
            if (setting.mValue == value) {
                return setting;
            }
        }
        return null;
    }

    /**
     * -1, no limit, when the value is too short.
     */
    public static int getNotificationManagerNotificationMaxSize(final byte[] aValue, final NotificationManagerNotificationItem aItem) {
        // TITLE, for example, reads bytes 8 and 9, so a value shorter than 10 bytes gives -1.
        if ((aValue == null) || (aValue.length < aItem.mOffset + 2)) {
            return -1;
        }
        return getNumber(aValue, aItem.mOffset, 2);
    }

    public static byte getNotificationManagerLanguageSetting1(final byte[] aValue) {
        // Cast back to a signed byte; 0 when the value is too short.
        return (byte) getUnsignedByte(aValue, NOTIFICATION_MANAGER_LANGUAGE_SETTING_1, 0);
    }

    public static void setNotificationManagerLanguageSetting1(final byte[] aValue, final byte aLanguage) {
        // A value of two bytes or fewer is left unchanged.
        if (aValue.length > NOTIFICATION_MANAGER_LANGUAGE_SETTING_1) {
            aValue[NOTIFICATION_MANAGER_LANGUAGE_SETTING_1] = aLanguage;
        }
    }

    /**
     * A copy of the bytes of language setting 2; null when the value is too short.
     */
    public static byte[] getNotificationManagerLanguageSetting2List(final byte[] aValue) {
        final int end = NOTIFICATION_MANAGER_LANGUAGE_SETTING_2 + NOTIFICATION_MANAGER_LANGUAGE_SETTING_2_LENGTH;
        if ((aValue == null) || (aValue.length < end)) {
            return null;
        }
        // Bytes 3 to 5, as a new array the caller may change freely.
        return Arrays.copyOfRange(aValue, NOTIFICATION_MANAGER_LANGUAGE_SETTING_2, end);
    }

    /**
     * A null list, or a value too short, is left as it is.
     */
    public static void setNotificationManagerLanguageSetting2List(final byte[] aValue, final byte[] aLanguages) {
        // A null aLanguages, or a value shorter than 6 bytes, returns here without any change.
        if ((aLanguages == null)
                || (aValue.length < NOTIFICATION_MANAGER_LANGUAGE_SETTING_2 + NOTIFICATION_MANAGER_LANGUAGE_SETTING_2_LENGTH)) {
            return;
        }
        // At most three bytes are copied. A shorter list changes only its own bytes and keeps the
        // rest.
        System.arraycopy(aLanguages, 0, aValue, NOTIFICATION_MANAGER_LANGUAGE_SETTING_2,
                Math.min(aLanguages.length, NOTIFICATION_MANAGER_LANGUAGE_SETTING_2_LENGTH));
    }

    /**
     * Location Service for Run Mode: the command, then the running distance in metres (4, little
     * endian). -1 when the value is empty.
     */
    public static byte getLocationServiceForRunModeCommand(final byte[] aValue) {
        // Signed byte 0; an empty or null value gives -1.
        return ((aValue != null) && (aValue.length > 0)) ? aValue[0] : -1;
    }

    public static byte[] getLocationServiceForRumModeValue(final byte aCommand, final int aDistance) {
        // Five bytes: the command, then the distance.
        final byte[] value = new byte[5];
        value[0] = aCommand;
        // A distance of 5000 becomes 88 13 00 00.
        setNumber(value, 1, 4, aDistance);
        return value;
    }

    public static boolean isCorrectSensorForAltimeter(final byte[] aValue) {
        // Requires a result byte as well as sensor byte 1.
        return (aValue != null) && (aValue.length > 1) && (aValue[0] == CORRECT_SENSOR_ALTIMETER);
    }

    /**
     * -1 when the value has no result.
     */
    public static byte getCorrectSensorResult(final byte[] aValue) {
        // Signed byte 1; -1 for a value without a result byte.
        return ((aValue != null) && (aValue.length > 1)) ? aValue[1] : -1;
    }

    public static byte[] createCorrectSensorValueForAltimeter(final byte aResult, final int aAltitude) {
        final byte[] value = {CORRECT_SENSOR_ALTIMETER, aResult, 0, 0};
        // The altitude keeps its low two bytes in two's complement, so -10 becomes F6 FF.
        setNumber(value, 2, 2, aAltitude);
        return value;
    }
}
