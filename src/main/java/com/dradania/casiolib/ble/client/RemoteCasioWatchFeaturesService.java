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

import java.util.ArrayList;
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

        public void onChangedDataRequestSP(byte aCommands, byte aCategories, int aArg1, int aArg2) {
        }

        public void onChangedDestinationOfKeyCommander(String aDestinationOfKeyCommander) {
        }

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

        public void onReadTideData(int aStatus, byte aKind, byte[] aValue) {
        }

        public void onReadTimerName(int aStatus, byte[] aValue) {
        }

        public void onReadVersionInformation(int aStatus, byte[] aValue) {
        }

        public void onReadWatchCondition(int aStatus, byte[] aValue) {
        }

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

        public void onWriteCityName(int aStatus, byte aData) {
        }

        public void onWriteConnectionParameterManager(int aStatus) {
        }

        public void onWriteConvoy(int aStatus) {
        }

        public void onWriteConvoyCcc(int aStatus) {
        }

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
            return (aValue[mOffset] & 0xFF) | ((aValue[mOffset + 1] & 0xFF) << 8);
        }

        /**
         * Sets the field in place. A value too short for the field is left as it is.
         */
        public void setVersion(final byte[] aValue, final int aVersion) {
            if ((aValue == null) || (aValue.length < mOffset + 2)) {
                return;
            }
            aValue[mOffset] = (byte) (aVersion & 0xFF);
            aValue[mOffset + 1] = (byte) ((aVersion >> 8) & 0xFF);
        }
    }

    private interface ReadCallback {
        void call(RemoteWatchFeatureServiceListenerBase aListener, int aStatus, byte[] aValue);
    }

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
    private static final int FIRST_ALL_FEATURES_CLASS = 0x20;

    static {
        // Characteristics whose read answers with (status, value) and whose write with (status).
        putFeature(GattUuid.CASIO_SETTING_FOR_ALM, RemoteWatchFeatureServiceListenerBase::onReadSettingForALM, RemoteWatchFeatureServiceListenerBase::onWriteSettingForALM);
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
        putFeature(GattUuid.CASIO_VERSION_INFORMATION, RemoteWatchFeatureServiceListenerBase::onReadVersionInformation, RemoteWatchFeatureServiceListenerBase::onWriteVersionInformation);
        // Read only.
        putFeature(GattUuid.CASIO_BLE_FEATURES, RemoteWatchFeatureServiceListenerBase::onReadBLEFeatures, null);
        putFeature(GattUuid.CASIO_KISYU_DATA_INFORMATION, RemoteWatchFeatureServiceListenerBase::onReadKisyuDataInformation, null);
        putFeature(GattUuid.CASIO_MISSION_LOG, RemoteWatchFeatureServiceListenerBase::onReadMissionLog, null);
        putFeature(GattUuid.CASIO_MODULE_ID, RemoteWatchFeatureServiceListenerBase::onReadModuleId, null);
        putFeature(GattUuid.CASIO_STW_CONTROL, RemoteWatchFeatureServiceListenerBase::onReadSTWControl, null);
        putFeature(GattUuid.CASIO_WATCH_CONDITION, RemoteWatchFeatureServiceListenerBase::onReadWatchCondition, null);
        putFeature(GattUuid.CASIO_CORRECT_SENSOR, RemoteWatchFeatureServiceListenerBase::onReadCorrectSensor, null);
        // Write only.
        putFeature(GattUuid.CASIO_CONVOY, null, RemoteWatchFeatureServiceListenerBase::onWriteConvoy);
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
    private final Map<GattUuid, Boolean> mCccEnabled = new ConcurrentHashMap<>();
    private final GattClientService mGattClientService;
    private final Handler mHandler;

    public RemoteCasioWatchFeaturesService(final BluetoothGattWrapper gatt, final DeviceType deviceType,
            final GattClientService service, final Handler handler) {
        super(gatt, deviceType, GattUuid.CASIO_WATCH_FEATURES_SERVICE);
        mGattClientService = service;
        mHandler = handler;
    }

    private static void putFeature(final GattUuid aUuid, final ReadCallback aRead, final WriteCallback aWrite) {
        ALL_FEATURES_CLASSES.put(aUuid, (byte) (FIRST_ALL_FEATURES_CLASS + ALL_FEATURES_CLASSES.size()));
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
        for (Map.Entry<GattUuid, Byte> entry : ALL_FEATURES_CLASSES.entrySet()) {
            if (entry.getValue() == aClass) {
                return entry.getKey();
            }
        }
        return null;
    }

    private static byte getAllFeaturesClass(final GattUuid aUuid) {
        final Byte featureClass = ALL_FEATURES_CLASSES.get(aUuid);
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
        if ((serviceUuid != GattUuid.CASIO_WATCH_FEATURES_SERVICE) || (rcvValue == null)) {
            return false;
        }
        final byte first = (rcvValue.length > 0) ? rcvValue[0] : 0;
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
                return false;
            }
        }
        return true;
    }

    @Override
    protected boolean onCharacteristicRead(final GattUuid serviceUuid, final GattUuid characteristicUuid, final int status, final byte[] rcvValue) {
        if ((serviceUuid != GattUuid.CASIO_WATCH_FEATURES_SERVICE) || !ALL_FEATURES_CLASSES.containsKey(characteristicUuid)) {
            return false;
        }
        this.notifyOnRead(characteristicUuid, status, rcvValue);
        return true;
    }

    @Override
    protected boolean onCharacteristicWrite(final GattUuid serviceUuid, final GattUuid characteristicUuid, final int status, final byte[] rcvValue) {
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
        return this.notifyOnWriteCcc(characteristicUuid, status);
    }

    /**
     * A read of a per-number characteristic takes the number as the option of its all-features
     * read; a plain GATT read answers with the watch's current entry.
     */
    private void readFeature(final GattUuid aUuid, final byte[] aOption) {
        final boolean isRequested;
        if ((aOption != null) && this.isUsedAllFeatures()) {
            isRequested = this.readCharacteristic(getAllFeaturesClass(aUuid), aOption);
        } else {
            isRequested = this.readCharacteristic(aUuid, getAllFeaturesClass(aUuid));
        }
        Log.d(Log.Tag.BLUETOOTH, "RemoteCasioWatchFeaturesService read " + aUuid + " success=" + isRequested);
        if (!isRequested) {
            this.notifyOnRead(aUuid, 6, null);
        }
    }

    private void writeFeature(final GattUuid aUuid, final byte[] aValue) {
        final boolean isRequested = this.writeCharacteristic(aUuid, aValue, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                getAllFeaturesClass(aUuid));
        Log.d(Log.Tag.BLUETOOTH, "RemoteCasioWatchFeaturesService write " + aUuid + " success=" + isRequested);
        if (!isRequested) {
            this.notifyOnWrite(aUuid, 6, aValue);
        }
    }

    private void writeCcc(final GattUuid aUuid, final boolean aEnabled, final byte[] aEnableValue) {
        mCccEnabled.put(aUuid, aEnabled);
        final boolean isRequested = this.writeDescriptor(aUuid, GattUuid.CCC,
                aEnabled ? aEnableValue : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        Log.d(Log.Tag.BLUETOOTH, "RemoteCasioWatchFeaturesService CCC " + aUuid + " enabled=" + aEnabled + " success=" + isRequested);
        if (!isRequested) {
            this.notifyOnWriteCcc(aUuid, 6);
        }
    }

    /**
     * Whether the last CCC write of the characteristic asked for its notifications.
     */
    boolean isCccEnabled(final GattUuid aUuid) {
        return Boolean.TRUE.equals(mCccEnabled.get(aUuid));
    }

    private static int getNumber(final byte[] aValue, final int aOffset, final int aLength) {
        int number = 0;
        for (int i = 0; (i < aLength) && (aOffset + i < aValue.length); i++) {
            number |= (aValue[aOffset + i] & 0xFF) << (8 * i);
        }
        return number;
    }

    private void notifyOnRead(final GattUuid aUuid, final int aStatus, final byte[] aValue) {
        final byte first = ((aValue != null) && (aValue.length > 0)) ? aValue[0] : 0;
        final ReadCallback callback = READ_CALLBACKS.get(aUuid);
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            if (callback != null) {
                callback.call(listener, aStatus, aValue);
            } else if (aUuid == GattUuid.CASIO_SETTING_FOR_BLE) {
                listener.onReadSettingForBLE(aStatus, aValue, false);
            } else if (aUuid == GattUuid.CASIO_CITY_NAME) {
                listener.onReadCityName(aStatus, aValue);
            } else if (aUuid == GattUuid.CASIO_TIDE_DATA) {
                listener.onReadTideData(aStatus, first, aValue);
            } else if (aUuid == GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER) {
                listener.onReadDestinationOfKeyCommander(aStatus, (aValue != null) ? CasioLibUtil.toString(aValue) : null,
                        this.isCccEnabled(aUuid));
            } else if (aUuid == GattUuid.CASIO_WATCH_NAME) {
                listener.onReadWatchName(aStatus, (aValue != null) ? CasioLibUtil.toString(aValue) : null);
            } else if (aUuid == GattUuid.CASIO_APP_INFORMATION) {
                listener.onReadAppInformation(aStatus, first != 0);
            } else if (aUuid == GattUuid.CASIO_CURRENT_TIME_MANAGER) {
                listener.onReadCurrentTimeManager(aStatus, first);
            } else if (aUuid == GattUuid.CASIO_LOCATION_INDICATOR) {
                listener.onReadLocationIndicator(aStatus, first & 0xFF);
            } else if (aUuid == GattUuid.CASIO_SETTING_FOR_STW) {
                listener.onReadSettingForSTW(aStatus, first & 0xFF);
            }
        }
    }

    private void notifyOnWrite(final GattUuid aUuid, final int aStatus, final byte[] aValue) {
        final byte first = ((aValue != null) && (aValue.length > 0)) ? aValue[0] : 0;
        final WriteCallback callback = WRITE_CALLBACKS.get(aUuid);
        for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
            if (callback != null) {
                callback.call(listener, aStatus);
            } else if (aUuid == GattUuid.CASIO_SETTING_FOR_BLE) {
                listener.onWriteSettingForBLE(aStatus, false);
            } else if (aUuid == GattUuid.CASIO_CITY_NAME) {
                listener.onWriteCityName(aStatus, first);
            } else if (aUuid == GattUuid.CASIO_TIDE_DATA) {
                listener.onWriteTideData(aStatus, first);
            } else if (aUuid == GattUuid.CASIO_CORRECT_SENSOR) {
                listener.onWriteCorrectSensor(aStatus, aValue);
            } else if (aUuid == GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER) {
                listener.onWriteDestinationOfKeyCommander(aStatus, aStatus == BluetoothGatt.GATT_SUCCESS);
            }
        }
    }

    private boolean notifyOnWriteCcc(final GattUuid aUuid, final int aStatus) {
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
                listener.onWriteDestinationOfKeyCommanderCcc(aStatus, enabled);
            } else if (aUuid == GattUuid.CASIO_SETTING_FOR_BLE) {
                listener.onWriteWfsSettingForBLECcc(aStatus, enabled);
            } else if (aUuid == GattUuid.CASIO_SETTING_FOR_HAND_SET) {
                listener.onWriteWfsSettingForHandSetCcc(aStatus, enabled);
            } else {
                handled = false;
            }
        }
        return handled;
    }

    public void readCasioSettingForALM() {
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
        this.readFeature(GattUuid.CASIO_REMINDER_NAME, new byte[] {aWatchNo});
    }

    public void readCasioSettingForReminder(final byte aWatchNo) {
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
        this.readFeature(GattUuid.CASIO_LOCATION_AND_RADIO_INFORMATION, new byte[] {aWatchNo});
    }

    public void readCasioVersionInformation() {
        this.readFeature(GattUuid.CASIO_VERSION_INFORMATION, null);
    }

    public void readCasioBLEFeatures() {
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
        this.writeFeature(GattUuid.CASIO_VERSION_INFORMATION, aValue);
    }

    public void readCasioAppInformation() {
        this.readFeature(GattUuid.CASIO_APP_INFORMATION, null);
    }

    public void readCasioCityName(final byte aWatchNo) {
        this.readFeature(GattUuid.CASIO_CITY_NAME, new byte[] {aWatchNo});
    }

    public void readCasioCurrentTimeManager() {
        this.readFeature(GattUuid.CASIO_CURRENT_TIME_MANAGER, null);
    }

    public void readCasioDestinationOfKeyCommander() {
        this.readFeature(GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER, null);
    }

    public void readCasioLocationIndicator() {
        this.readFeature(GattUuid.CASIO_LOCATION_INDICATOR, null);
    }

    public void readCasioSettingForBLE() {
        this.readFeature(GattUuid.CASIO_SETTING_FOR_BLE, null);
    }

    public void readCasioSettingForSTW() {
        this.readFeature(GattUuid.CASIO_SETTING_FOR_STW, null);
    }

    public void readCasioTideData(final byte aWatchNo) {
        this.readFeature(GattUuid.CASIO_TIDE_DATA, new byte[] {aWatchNo});
    }

    public void readCasioWatchName() {
        this.readFeature(GattUuid.CASIO_WATCH_NAME, null);
    }

    public void writeCasioAppInformation() {
        this.writeFeature(GattUuid.CASIO_APP_INFORMATION, APP_INFORMATION_VALUE);
    }

    public void writeCasioCityName(final byte[] aValue) {
        this.writeFeature(GattUuid.CASIO_CITY_NAME, aValue);
    }

    public void writeCasioConnectionCheck(final byte aValue) {
        this.writeFeature(GattUuid.CASIO_CONNECTION_CHECK, new byte[] {aValue});
    }

    public void writeCasioConvoy(final byte[] aValue) {
        this.writeFeature(GattUuid.CASIO_CONVOY, aValue);
    }

    public void writeCasioCorrectSensor(final byte[] aValue) {
        this.writeFeature(GattUuid.CASIO_CORRECT_SENSOR, aValue);
    }

    public void writeCasioCurrentTimeManager(final byte aValue) {
        this.writeFeature(GattUuid.CASIO_CURRENT_TIME_MANAGER, new byte[] {aValue});
    }

    public void writeCasioDataRequestSP(final byte aCommands, final byte aCategories, final int aLength) {
        this.writeCasioDataRequestSP(aCommands, aCategories, aLength, 0);
    }

    /**
     * Commands, categories, aArg1 in 3 bytes and aArg2 in 2 bytes, little endian.
     */
    public void writeCasioDataRequestSP(final byte aCommands, final byte aCategories, final int aArg1, final int aArg2) {
        this.writeFeature(GattUuid.CASIO_DATA_REQUEST_SP, new byte[] {aCommands, aCategories,
                (byte) aArg1, (byte) (aArg1 >> 8), (byte) (aArg1 >> 16), (byte) aArg2, (byte) (aArg2 >> 8)});
    }

    /**
     * With aWaitAppControl the next request of the link waits until the watch indicates the new
     * destination back, not only for the write's answer.
     */
    public void writeCasioDestinationOfKeyCommander(final String aName, final boolean aWaitAppControl) {
        final byte[] value = CasioLibUtil.getBytes(aName);
        final boolean isRequested = (aWaitAppControl && !this.isUsedAllFeatures())
                ? this.writeCharacteristic(GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER, value,
                        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, WaitingType.WRITE_APP_CONTROL)
                : this.writeCharacteristic(GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER, value,
                        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, getAllFeaturesClass(GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER));
        if (!isRequested) {
            this.notifyOnWrite(GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER, 6, value);
        }
    }

    public void writeCasioDstTransaction(final byte aTransactionMode, final byte aTarget) {
        this.writeFeature(GattUuid.CASIO_DST_TRANSACTION, new byte[] {aTransactionMode, aTarget});
    }

    /**
     * Location Indicator: command, result, distance in 4 bytes and azimuth in 2 bytes, little
     * endian.
     */
    public void writeCasioLocationIndicator(final int aCommand, final int aResult, final long aDistance, final int aAzimuth) {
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
        this.writeFeature(GattUuid.CASIO_SETTING_FOR_BLE, aValue);
    }

    /**
     * Writes Setting for BLE with its connection byte (byte 0) set to SETTING_FOR_BLE_DISCONNECT,
     * which asks the watch to end the link. The given value is not changed.
     */
    public void writeCasioSettingForBLEForDisconnect(final byte[] aValue) {
        final byte[] value = (aValue.length > 0) ? aValue.clone() : new byte[1];
        value[0] = SETTING_FOR_BLE_DISCONNECT;
        this.writeFeature(GattUuid.CASIO_SETTING_FOR_BLE, value);
    }

    /**
     * Writes one of the two all-features characteristics straight to the GATT, for the
     * all-features server.
     */
    void writeAllFeaturesCharacteristic(final GattUuid aUuid, final byte[] aValue) {
        if (!this.writeCharacteristic(aUuid, aValue, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)) {
            this.notifyOnWrite(aUuid, 6, aValue);
        }
    }

    public void writeCasioTideData(final byte[] aValue) {
        this.writeFeature(GattUuid.CASIO_TIDE_DATA, aValue);
    }

    /**
     * Tide Data of one kind: the kind, then its data.
     */
    public void writeCasioTideData(final byte aKind, final byte[] aValue) {
        final byte[] value = new byte[1 + aValue.length];
        value[0] = aKind;
        System.arraycopy(aValue, 0, value, 1, aValue.length);
        this.writeFeature(GattUuid.CASIO_TIDE_DATA, value);
    }

    public void writeCasioWatchName(final String aName) {
        this.writeFeature(GattUuid.CASIO_WATCH_NAME, CasioLibUtil.getBytes(aName));
    }

    /**
     * Leap Second Information: the current and the next leap second, the year of the next update
     * in 2 bytes little endian, its month and day.
     */
    public void writeLeapSecondInformation(final int aCurrentLeapSecond, final int aNextLeapSecond, final int aNextUpdateYear,
            final int aNextUpdateMonth, final int aNextUpdateDay) {
        this.writeFeature(GattUuid.CASIO_LEAP_SECOND_INFORMATION, new byte[] {(byte) aCurrentLeapSecond, (byte) aNextLeapSecond,
                (byte) aNextUpdateYear, (byte) (aNextUpdateYear >> 8), (byte) aNextUpdateMonth, (byte) aNextUpdateDay});
    }

    public void writeEnabledAllFeaturesNotification(final boolean aEnabled) {
        this.writeCcc(GattUuid.CASIO_ALL_FEATURES, aEnabled, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    public void writeEnabledCasioConvoyNotification(final boolean aEnabled) {
        this.writeCcc(GattUuid.CASIO_CONVOY, aEnabled, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    public void writeEnabledCasioDataRequestSPIndication(final boolean aEnabled) {
        this.writeCcc(GattUuid.CASIO_DATA_REQUEST_SP, aEnabled, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }

    public void writeEnabledCasioDataRequestSPNotification(final boolean aEnabled) {
        this.writeCcc(GattUuid.CASIO_DATA_REQUEST_SP, aEnabled, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    public void writeEnabledCasioDestinationOfKeyCommanderIndication(final boolean aEnabled) {
        this.writeCcc(GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER, aEnabled, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }

    public void writeEnabledCasioSettingForBLEIndication(final boolean aEnabled) {
        this.writeCcc(GattUuid.CASIO_SETTING_FOR_BLE, aEnabled, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }

    public void writeEnabledCasioSettingForHandSetIndication(final boolean aEnabled) {
        this.writeCcc(GattUuid.CASIO_SETTING_FOR_HAND_SET, aEnabled, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }

    public void writeEnabledMultipleAllFeaturesNotification(final boolean aEnabled) {
        this.writeCcc(GattUuid.CASIO_MULTIPLE_ALL_FEATURES, aEnabled, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    /**
     * Sends data to the watch as a Convoy transfer: Data Request SP opens it with the category and
     * the whole length, each entry goes out as one Convoy write, and Data Request SP closes it.
     * The watch's answer to the close, a Data Request SP notification, ends the transfer with
     * success; no answer within CONVOY_DATA_TIMEOUT, or a failed write, ends it with failure.
     */
    public void writeConvoyData(final byte aCategories, final List<byte[]> aData, final IWriteConvoyDataListener aListener) {
        int length = 0;
        for (byte[] data : aData) {
            length += data.length;
        }
        final int totalLength = length;

        final RemoteWatchFeatureServiceListenerBase transfer = new RemoteWatchFeatureServiceListenerBase() {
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
                mHandler.removeCallbacks(mTimeout);
                removeListener(this);
                aListener.onWriteConvoyData(aSuccess);
            }

            private void sendNext() {
                if (mIndex < aData.size()) {
                    writeCasioConvoy(aData.get(mIndex++));
                } else {
                    mClosing = true;
                    writeCasioDataRequestSP(DRSP_COMMANDS_END_TRANSACTION, aCategories, totalLength);
                }
            }

            @Override
            public void onWriteDataRequestSP(final int aStatus) {
                if (aStatus != BluetoothGatt.GATT_SUCCESS) {
                    finish(false);
                } else if (mClosing) {
                    mHandler.postDelayed(mTimeout, CONVOY_DATA_TIMEOUT);
                } else {
                    sendNext();
                }
            }

            @Override
            public void onWriteConvoy(final int aStatus) {
                if (aStatus != BluetoothGatt.GATT_SUCCESS) {
                    finish(false);
                    return;
                }
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendNext();
                    }
                }, CONVOY_DATA_INTERVAL);
            }

            @Override
            public void onChangedDataRequestSP(final byte aCommands, final byte aCategories, final int aArg1, final int aArg2) {
                if (mClosing) {
                    finish(true);
                }
            }
        };
        this.addListener(transfer);
        this.writeCasioDataRequestSP(DRSP_COMMANDS_START_TRANSACTION, aCategories, totalLength);
    }
}
