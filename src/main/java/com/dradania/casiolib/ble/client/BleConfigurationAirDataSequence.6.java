package com.dradania.casiolib.ble.client;
import android.os.Handler;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

/**
 * Writes cached watch settings back to the watch one step at a time, reporting each step through
 * mCurrentHandler. A request method does one of three things. If the device type lacks the
 * feature, it posts that step's result code at once. If the cache has no value, it posts 999 at
 * once. Otherwise it writes the value and, unless the result code is already queued, posts 999
 * delayed by the result timeout.
 */
public class BleConfigurationAirDataSequence {

    // BLE result timeout
    private static final long BLE_RESULT_TIMEOUT_TIME;

    // ************************************************************ Members */

    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
    private final WatchInfo mWatchInfo;
    private final CasioLibUtil.DeviceType mDeviceType;
    /**
     * Receives every step's result, skip and failure message. It is volatile so that a handler set
     * on another thread is seen by the next request.
     */
    private volatile Handler mCurrentHandler = null;

    // ***************************************************** Request Method */

    /**
     * request write Casio DST Setting.
     *
     * @param dstIndex
     *            DST Index
     */
    private void requestWriteDstSetting(byte dstIndex) {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteDstSetting() watchNo=" + dstIndex);

        // Read the volatile field once so that the skip, failure and timeout messages of this call
        // all go to the same Handler, even if mCurrentHandler is replaced meanwhile. It must be
        // set before any request method runs, because none of them checks it for null.
        final Handler currentHandler = mCurrentHandler;

        // DST Setting has no device type check. It is written for every device whenever the cache
        // holds an entry for dstIndex.
        final byte[] value = mWatchInfo.getRemoteValueCache().getDstSettingValue(dstIndex);
        if (value == null) {
            Log.w(Log.Tag.BLUETOOTH, "no DST Setting data");
            // message 999 reports a failed step, either at once or after the result timeout
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioDstSetting(value);

        // Message 33 is this step's result. If it is already queued, the write has answered and no
        // timeout is armed; otherwise a 999 is queued for later. A delayed 999 stays in the queue
        // until it is removed, so handling 33 without removing it still fails the step after
        // BLE_RESULT_TIMEOUT_TIME milliseconds.
        if (!currentHandler.hasMessages(33)) {
            currentHandler.sendEmptyMessageDelayed(999, BLE_RESULT_TIMEOUT_TIME);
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
        // A negative index writes the whole cached DST Watch State characteristic, and 0 or above
        // writes the per-index entry. For example, -1 takes the first path and 0 the second; the
        // byte range allows -128 to 127.
        if (dstIndex < 0) {
            value = mWatchInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                    BleConstants.GattUuid.CASIO_DST_WATCH_STATE);
        } else {
            // A missing entry for this index comes back as null and fails the step below, the same
            // as an empty cache.
            value = mWatchInfo.getRemoteValueCache().getDstWatchStateValue(dstIndex);
        }
        if (value == null) {
            Log.w(Log.Tag.BLUETOOTH, "no DST Watch State data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioDstWatchState(value);

        // Result code 31 belongs to the DST Watch State write; the same rule applies as for DST
        // Setting, and a queued 31 means no timeout is armed.
        if (!currentHandler.hasMessages(31)) {
            currentHandler.sendEmptyMessageDelayed(999, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * request write Location & Radio Information.
     *
     * @param locationParamNo
     *            Location Param No.
     */
    private void requestWriteLocationAndRadioInformation(final byte locationParamNo) {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteLocationAndRadioInformation() watchNo="
                + locationParamNo);

        final Handler currentHandler = mCurrentHandler;

        // A null mDeviceType skips this check, so every feature counts as present and the write is
        // attempted. When the feature is absent, the step's own result code 37 is posted instead
        // of a write, and the sequence moves on as if the watch had answered.
        if ((mDeviceType != null) && !mDeviceType.isUseReadAndWriteLocationAndRadioInformationOnUpdateROM()) {
            currentHandler.sendEmptyMessage(37);
            return;
        } else {
            final byte[] value = mWatchInfo.getRemoteValueCache().getLocationAndRadioInformationValue(
                    locationParamNo);
            if (value == null) {
                Log.w(Log.Tag.BLUETOOTH, "no Location & Radio Information data");
                // No value is cached for this locationParamNo, so the step fails at once without
                // writing to the watch.
                currentHandler.sendEmptyMessage(999);
                return;
            }
            mWatchFeaturesService.writeLocationAndRadioInformation(value);
            // The timeout is armed only when 37 is not already waiting, so a result that arrived
            // during the write call is not followed by a stale 999.
            if (!currentHandler
                    .hasMessages(37)) {
                currentHandler.sendEmptyMessageDelayed(999, BLE_RESULT_TIMEOUT_TIME);
            }
            return;
        }
    }

    /**
     * request write Casio Notification Manager.
     */
    private void requestWriteNotificationManager() {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteNotificationManager()");

        final Handler currentHandler = mCurrentHandler;

        // A skipped Notification Manager step reports 71, the same code the write path waits for,
        // so the next step starts the same way in both cases.
        if ((mDeviceType != null) && !mDeviceType.isEnableNotificationManager()) {
            currentHandler.sendEmptyMessage(71);
            return;
        } else {
            final byte[] value = mWatchInfo.getRemoteValueCache().get(
                    BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                    BleConstants.GattUuid.CASIO_NOTIFICATION_MANAGER);
            if (value == null) {
                Log.w(Log.Tag.BLUETOOTH, "no NotificationMethod data");
                currentHandler.sendEmptyMessage(999);
                return;
            }
            // Sets the command field to 49 in the array just read from the cache before it is
            // written. No copy is made here, so the change is made on that array itself.
            RemoteCasioWatchFeaturesService.setNotificationManagerCommand(value,
                    (byte) 49);
            mWatchFeaturesService.writeCasioNotificationManager(value);
            if (!currentHandler.hasMessages(71)) {
                currentHandler.sendEmptyMessageDelayed(999, BLE_RESULT_TIMEOUT_TIME);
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
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteReminderName() unit=" + reminderUnit);

        final Handler currentHandler = mCurrentHandler;

        // Reminder Name and Setting for Reminder share the isEnableReminderSetting flag but skip
        // with different result codes, 57 here and 59 there.
        if ((mDeviceType != null) && !mDeviceType.isEnableReminderSetting()) {
            currentHandler.sendEmptyMessage(57);
            return;
        } else {
            final byte[] value = mWatchInfo.getRemoteValueCache().getReminderNameValue(reminderUnit);
            if (value == null) {
                Log.w(Log.Tag.BLUETOOTH, "no Reminder Name data");
                currentHandler.sendEmptyMessage(999);
                return;
            }
            mWatchFeaturesService.writeCasioReminderName(value);
            if (!currentHandler.hasMessages(57)) {
                currentHandler.sendEmptyMessageDelayed(999, BLE_RESULT_TIMEOUT_TIME);
            }
            return;
        }
    }

    /**
     * request write Setting for ALM
     */
    private void requestWriteSettingForALM() {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForALM()");

        final Handler currentHandler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isEnableAlmSetting()) {
            currentHandler.sendEmptyMessage(43);
            return;
        } else {
            final byte[] value = mWatchInfo.getRemoteValueCache().get(
                    BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                    BleConstants.GattUuid.CASIO_SETTING_FOR_ALM);
            if (value == null) {
                Log.w(Log.Tag.BLUETOOTH, "no Setting for ALM data");
                currentHandler.sendEmptyMessage(999);
                return;
            }
            mWatchFeaturesService.writeCasioSettingForALM(value);
            if (!currentHandler.hasMessages(43)) {
                currentHandler.sendEmptyMessageDelayed(999, BLE_RESULT_TIMEOUT_TIME);
            }
            return;
        }
    }

    /**
     * request write Setting for Basic
     */
    private void requestWriteSettingForBasic() {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForBasic()");

        final Handler currentHandler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isUseReadAndWriteSettingForBasicOnUpdateROM()) {
            currentHandler.sendEmptyMessage(39);
            return;
        } else {
            final byte[] value = mWatchInfo.getRemoteValueCache().get(
                    BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                    BleConstants.GattUuid.CASIO_SETTING_FOR_BASIC);
            if (value == null) {
                Log.w(Log.Tag.BLUETOOTH, "no Setting for Basic data");
                currentHandler.sendEmptyMessage(999);
                return;
            }
            mWatchFeaturesService.writeCasioSettingForBasic(value);
            if (!currentHandler.hasMessages(39)) {
                currentHandler.sendEmptyMessageDelayed(999, BLE_RESULT_TIMEOUT_TIME);
            }
            return;
        }
    }

    /**
     * request write Setting for Custom Alert
     */
    private void requestWriteSettingForCustomAlert() {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForCustomAlert()");

        final Handler currentHandler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isEnableCustomAlertSetting()) {
            currentHandler.sendEmptyMessage(63);
            return;
        } else {
            final byte[] value = mWatchInfo.getRemoteValueCache().get(
                    BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                    BleConstants.GattUuid.CASIO_SETTING_FOR_CUSTOM_ALERT);
            if (value == null) {
                Log.w(Log.Tag.BLUETOOTH, "no CustomAlert data");
                currentHandler.sendEmptyMessage(999);
                return;
            }
            mWatchFeaturesService.writeCasioSettingForCustomAlert(value);
            if (!currentHandler.hasMessages(63)) {
                currentHandler.sendEmptyMessageDelayed(999, BLE_RESULT_TIMEOUT_TIME);
            }
            return;
        }
    }

    /**
     * request write Setting for Exercise
     */
    private void requestWriteSettingForExercise() {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForExercise()");

        final Handler currentHandler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isEnableExerciseSetting()) {
            currentHandler.sendEmptyMessage(53);
            return;
        } else {
            final byte[] value = mWatchInfo.getRemoteValueCache().get(
                    BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                    BleConstants.GattUuid.CASIO_SETTING_FOR_EXERCISE);
            if (value == null) {
                Log.w(Log.Tag.BLUETOOTH, "no Exercise data");
                currentHandler.sendEmptyMessage(999);
                return;
            }
            mWatchFeaturesService.writeCasioSettingForExercise(value);
            if (!currentHandler.hasMessages(53)) {
                currentHandler.sendEmptyMessageDelayed(999, BLE_RESULT_TIMEOUT_TIME);
            }
            return;
        }
    }

    /**
     * request write Setting for Heart Rate Monitor
     */
    private void requestWriteSettingForHeartRateMonitor() {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForHeartRateMonitor()");

        final Handler currentHandler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isEnableHeartRateMonitorSetting()) {
            currentHandler.sendEmptyMessage(67);
            return;
        } else {
            final byte[] value = mWatchInfo.getRemoteValueCache().get(
                    BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                    BleConstants.GattUuid.CASIO_SETTING_FOR_HEART_RATE_MONITOR);
            if (value == null) {
                Log.w(Log.Tag.BLUETOOTH, "no HeartRateMonitor data");
                currentHandler.sendEmptyMessage(999);
                return;
            }
            mWatchFeaturesService.writeCasioSettingForHeartRateMonitor(value);
            if (!currentHandler.hasMessages(67)) {
                currentHandler.sendEmptyMessageDelayed(999, BLE_RESULT_TIMEOUT_TIME);
            }
            return;
        }
    }

    /**
     * request write Setting for Marking NaviPoint
     */
    private void requestWriteSettingForMarkingNaviPoint() {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForMarkingNaviPoint()");

        final Handler currentHandler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isEnableMarkingNaviPointSetting()) {
            currentHandler.sendEmptyMessage(77);
            return;
        } else {
            final byte[] value = mWatchInfo.getRemoteValueCache().get(
                    BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                    BleConstants.GattUuid.CASIO_SETTING_FOR_MARKING_NAVI_POINT);
            if (value == null) {
                Log.w(Log.Tag.BLUETOOTH, "no MarkingNaviPoint data");
                currentHandler.sendEmptyMessage(999);
                return;
            }
            mWatchFeaturesService.writeCasioSettingForMarkingNaviPoint(value);
            if (!currentHandler.hasMessages(77)) {
                currentHandler.sendEmptyMessageDelayed(999, BLE_RESULT_TIMEOUT_TIME);
            }
            return;
        }
    }

    /**
     * request write Setting for ModeCustomize2
     */
    private void requestWriteSettingForModeCustomize2() {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForModeCustomize2()");

        final Handler currentHandler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isEnableModeCustomize2Setting()) {
            currentHandler.sendEmptyMessage(79);
            return;
        } else {
            final byte[] value = mWatchInfo.getRemoteValueCache().get(
                    BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                    BleConstants.GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE_2);
            if (value == null) {
                Log.w(Log.Tag.BLUETOOTH, "no ModeCustomize2 data");
                currentHandler.sendEmptyMessage(999);
                return;
            }
            mWatchFeaturesService.writeCasioSettingForModeCustomize2(value);
            if (!currentHandler.hasMessages(79)) {
                currentHandler.sendEmptyMessageDelayed(999, BLE_RESULT_TIMEOUT_TIME);
            }
            return;
        }
    }

    /**
     * request write Setting for NotificationMethod
     */
    private void requestWriteSettingForNotificationMethod() {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForNotificationMethod()");

        final Handler currentHandler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isEnableNotificationMethodSetting()) {
            currentHandler.sendEmptyMessage(69);
            return;
        } else {
            final byte[] value = mWatchInfo.getRemoteValueCache().get(
                    BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                    BleConstants.GattUuid.CASIO_SETTING_FOR_NOTIFICATION_METHOD);
            if (value == null) {
                Log.w(Log.Tag.BLUETOOTH, "no NotificationMethod data");
                currentHandler.sendEmptyMessage(999);
                return;
            }
            mWatchFeaturesService.writeCasioSettingForNotificationMethod(value);
            if (!currentHandler.hasMessages(69)) {
                currentHandler.sendEmptyMessageDelayed(999, BLE_RESULT_TIMEOUT_TIME);
            }
            return;
        }
    }

    /**
     * request write Setting for Program TMR
     */
    private void requestWriteSettingForProgramTMR() {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForProgramTMR()");

        final Handler currentHandler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isEnableProgramTmrSetting()) {
            currentHandler.sendEmptyMessage(49);
            return;
        } else {
            final byte[] value = mWatchInfo.getRemoteValueCache().get(
                    BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, 
                    BleConstants.GattUuid.CASIO_SETTING_FOR_PROGRAM_TMR);
            if (value == null) {
                Log.w(Log.Tag.BLUETOOTH, "no Program TMR data");
                currentHandler.sendEmptyMessage(999);
                return;
            }
            
            // Program TMR is written only after the cache lookup succeeds; a null value never
            // reaches the service.
            mWatchFeaturesService.writeCasioSettingForProgramTMR(value);
            if (!currentHandler.hasMessages(49)) {
                currentHandler.sendEmptyMessageDelayed(999, BLE_RESULT_TIMEOUT_TIME);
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
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForReminder() unit=" + reminderUnit);

        final Handler currentHandler = mCurrentHandler;

        // Same flag as Reminder Name; the skip posts 59 so the sequence can tell the two steps
        // apart.
        if ((mDeviceType != null) && !mDeviceType.isEnableReminderSetting()) {
            currentHandler.sendEmptyMessage(59);
            return;
        } else {
            final byte[] value = mWatchInfo.getRemoteValueCache().getSettingForReminderValue(reminderUnit);
            if (value == null) {
                Log.w(Log.Tag.BLUETOOTH, "no Setting for Reminder data");
                currentHandler.sendEmptyMessage(999);
                return;
            }
            mWatchFeaturesService.writeCasioSettingForReminder(value);
            if (!currentHandler.hasMessages(59)) {
                currentHandler.sendEmptyMessageDelayed(999, BLE_RESULT_TIMEOUT_TIME);
            }
            return;
        }
    }

    /**
     * request write Setting for RunMeasurement
     */
    private void requestWriteSettingForRunMeasurement() {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForRunMeasurement()");

        final Handler currentHandler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isEnableRunMeasurementSetting()) {
            currentHandler.sendEmptyMessage(65);
            return;
        } else {
            final byte[] value = mWatchInfo.getRemoteValueCache().get(
                    BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                    BleConstants.GattUuid.CASIO_SETTING_FOR_RUN_MEASUREMENT);
            if (value == null) {
                Log.w(Log.Tag.BLUETOOTH, "no RunMeasurement data");
                currentHandler.sendEmptyMessage(999);
                return;
            }
            mWatchFeaturesService.writeCasioSettingForRunMeasurement(value);
            if (!currentHandler.hasMessages(65)) {
                currentHandler.sendEmptyMessageDelayed(999, BLE_RESULT_TIMEOUT_TIME);
            }
            return;
        }
    }

    /**
     * request write Setting for RunModeFace
     */
    private void requestWriteSettingForRunModeFace() {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForRunModeFace()");

        final Handler currentHandler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isEnableRunModeFaceSetting()) {
            currentHandler.sendEmptyMessage(61);
            return;
        } else {
            final byte[] value = mWatchInfo.getRemoteValueCache().get(
                    BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                    BleConstants.GattUuid.CASIO_SETTING_FOR_RUN_MODE_FACE);
            if (value == null) {
                Log.w(Log.Tag.BLUETOOTH, "no RunModeFace data");
                currentHandler.sendEmptyMessage(999);
                return;
            }
            mWatchFeaturesService.writeCasioSettingForRunModeFace(value);
            if (!currentHandler.hasMessages(61)) {
                currentHandler.sendEmptyMessageDelayed(999, BLE_RESULT_TIMEOUT_TIME);
            }
            return;
        }
    }

    /**
     * request write Setting for STW TargetTime
     */
    private void requestWriteSettingForSTWTargetTime() {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteSettingForSTWTargetTime()");

        final Handler currentHandler = mCurrentHandler;

        if ((mDeviceType != null) && !mDeviceType.isEnableStwTargetTimeSetting()) {
            // The skip posts 47 and ends here through the else branch, so no write or timeout
            // follows for a device without this feature.
            currentHandler.sendEmptyMessage(47);
        } else {
            final byte[] value = mWatchInfo.getRemoteValueCache().get(
                    BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                    BleConstants.GattUuid.CASIO_SETTING_FOR_STW_TARGET_TIME);
            if (value == null) {
                Log.w(Log.Tag.BLUETOOTH, "no STW TargetTime data");
                currentHandler.sendEmptyMessage(999);
                return;
            }
            mWatchFeaturesService.writeCasioSettingForSTWTargetTime(value);
            if (!currentHandler.hasMessages(47)) {
                currentHandler.sendEmptyMessageDelayed(999, BLE_RESULT_TIMEOUT_TIME);
            }
            return;
        }
    }
}
