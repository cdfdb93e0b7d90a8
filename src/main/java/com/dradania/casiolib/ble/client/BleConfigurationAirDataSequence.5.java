package com.dradania.casiolib.ble.client;

import android.os.Handler;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

// Request methods that read or write watch settings, send the request and schedule a timeout
// message on the current handler. Message 999 reports a failed or timed-out request.
public class BleConfigurationAirDataSequence {
    /**
     * Delay in milliseconds passed to sendEmptyMessageDelayed for every 999 timeout this class
     * schedules.
     */
    private static final long BLE_RESULT_TIMEOUT_TIME;

    /**
     * May be null; then every capability check below is skipped and the request is always sent to
     * the watch.
     */
    private final CasioLibUtil.DeviceType mDeviceType;        /* Watch device type */
    private final WatchInfo mWatchInfo;                       /* Watch Information */
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService; /* Watch feature service */

    /**
     * Must be set before any request method runs, because each one uses it without a null check.
     * It is volatile because another thread may replace it.
     */
    private volatile Handler mCurrentHandler = null;          /* Current handler */

    /**
     * Holds the message ids that the convoy, DataRequestSP and CCC write paths report; the write
     * methods set them just before each write.
     */
    private WatchFeatureServiceListener mWatchFeatureServiceListener = new WatchFeatureServiceListener();

    /**
     * Request to read Reminder Name
     * @param watchNo   watch number
     */
    private void requestReadReminderName(byte watchNo) {
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestReadReminderName()"
                        + " unit=" + watchNo);

        // Read once into a local so the skip message, the request and the timeout all go to the
        // same handler even if mCurrentHandler is replaced meanwhile.
        final Handler handler = mCurrentHandler;
        // An unsupported feature is reported with its normal result message (56 here), not with
        // 999, so the sequence moves on without talking to the watch.
        if (mDeviceType != null) {
            if (!mDeviceType.isEnableReminderSetting()) {
                handler.sendEmptyMessage(56);
                return;
            }
        }

        mWatchFeaturesService.readCasioReminderName(watchNo);

        // If the reply is already queued when the read returns, no timeout is scheduled, so a 999
        // cannot follow a step that has already finished. Every request method below uses the same
        // guard with its own result message.
        if (!handler.hasMessages(56)) {
            handler.sendEmptyMessageDelayed(999,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Request to read setting for ALM
     */
    private void requestReadSettingForALM() {
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestReadSettingForALM()");

        final Handler handler = mCurrentHandler;
        if (mDeviceType != null) {
            if (!mDeviceType.isEnableAlmSetting()) {
                // Unsupported: post result 42 and skip the read.
                handler.sendEmptyMessage(42);
                return;
            }
        }

        mWatchFeaturesService.readCasioSettingForALM();

        if (!handler.hasMessages(42)) {
            handler.sendEmptyMessageDelayed(999,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Request to read setting for Basic
     */
    private void requestReadSettingForBasic() {
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestReadSettingForBasic()");

        final Handler handler = mCurrentHandler;
        if (mDeviceType != null) {
            // This gate is isUseReadAndWriteSettingForBasicOnUpdateROM, not an isEnable check like
            // most of the others.
            if (!mDeviceType.isUseReadAndWriteSettingForBasicOnUpdateROM()) {
                handler.sendEmptyMessage(38);
                return;
            }
        }

        mWatchFeaturesService.readCasioSettingForBasic();

        if (!handler.hasMessages(38)) {
            handler.sendEmptyMessageDelayed(999,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Request to read setting for CustomAlert
     */
    private void requestReadSettingForCustomAlert() {
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestReadSettingForCustomAlert()");

        final Handler handler = mCurrentHandler;
        if (mDeviceType != null) {
            if (!mDeviceType.isEnableCustomAlertSetting()) {
                handler.sendEmptyMessage(62);
                return;
            }
        }

        mWatchFeaturesService.readCasioSettingForCustomAlert();

        if (!handler.hasMessages(62)) {
            handler.sendEmptyMessageDelayed(999,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Request to read setting for exercise
     */
    private void requestReadSettingForExercise() {
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestReadSettingForExercise()");

        final Handler handler = mCurrentHandler;
        if (mDeviceType != null) {
            if (!mDeviceType.isEnableExerciseSetting()) {
                handler.sendEmptyMessage(52);
                return;
            }
        }

        mWatchFeaturesService.readCasioSettingForExercise();

        if (!handler.hasMessages(52)) {
            handler.sendEmptyMessageDelayed(999,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Request to read setting for HeartRateMonitor
     */
    private void requestReadSettingForHeartRateMonitor() {
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestReadSettingForHeartRateMonitor()");

        final Handler handler = mCurrentHandler;
        if (mDeviceType != null) {
            if (!mDeviceType.isEnableHeartRateMonitorSetting()) {
                handler.sendEmptyMessage(66);
                return;
            }
        }

        mWatchFeaturesService.readCasioSettingForHeartRateMonitor();

        if (!handler.hasMessages(66)) {
            handler.sendEmptyMessageDelayed(999,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Request to read setting for MarkingNaviPoint
     */
    private void requestReadSettingForMarkingNaviPoint() {
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestReadSettingForMarkingNaviPoint()");

        final Handler handler = mCurrentHandler;
        if (mDeviceType != null) {
            if (!mDeviceType.isEnableMarkingNaviPointSetting()) {
                handler.sendEmptyMessage(76);
                return;
            }
        }

        mWatchFeaturesService.readCasioSettingForMarkingNaviPoint();

        if (!handler.hasMessages(76)) {
            handler.sendEmptyMessageDelayed(999,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Request to read setting for ModeCustomize2
     */
    private void requestReadSettingForModeCustomize2() {
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestReadSettingForModeCustomize2()");

        final Handler handler = mCurrentHandler;
        if (mDeviceType != null) {
            if (!mDeviceType.isEnableModeCustomize2Setting()) {
                handler.sendEmptyMessage(78);
                return;
            }
        }

        mWatchFeaturesService.readCasioSettingForModeCustomize2();

        if (!handler.hasMessages(78)) {
            handler.sendEmptyMessageDelayed(999,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Request to read setting for NotificationMethod
     */
    private void requestReadSettingForNotificationMethod() {
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestReadSettingForNotificationMethod()");

        final Handler handler = mCurrentHandler;
        if (mDeviceType != null) {
            if (!mDeviceType.isEnableNotificationMethodSetting()) {
                handler.sendEmptyMessage(68);
                return;
            }
        }

        mWatchFeaturesService.readCasioSettingForNotificationMethod();

        if (!handler.hasMessages(68)) {
            handler.sendEmptyMessageDelayed(999,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Request to read setting for ProgramTMR
     */
    private void requestReadSettingForProgramTMR() {
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestReadSettingForProgramTMR()");

        final Handler handler = mCurrentHandler;
        if (mDeviceType != null) {
            if (!mDeviceType.isEnableProgramTmrSetting()) {
                handler.sendEmptyMessage(48);
                return;
            }
        }

        mWatchFeaturesService.readCasioSettingForProgramTMR();

        if (!handler.hasMessages(48)) {
            handler.sendEmptyMessageDelayed(999,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Request to read setting for Reminder
     * @param watchNo watch number
     */
    private void requestReadSettingForReminder(byte watchNo) {
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestReadSettingForReminder()"
                        + " unit=" + watchNo);

        final Handler handler = mCurrentHandler;
        if (mDeviceType != null) {
            // Same capability check as requestReadReminderName, but the skip result here is 58
            // rather than 56.
            if (!mDeviceType.isEnableReminderSetting()) {
                handler.sendEmptyMessage(58);
                return;
            }
        }

        mWatchFeaturesService.readCasioSettingForReminder(watchNo);

        if (!handler.hasMessages(58)) {
            handler.sendEmptyMessageDelayed(999,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Request to read setting for RunMeasurement
     */
    private void requestReadSettingForRunMeasurement() {
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestReadSettingForRunMeasurement()");

        final Handler handler = mCurrentHandler;
        if (mDeviceType != null) {
            if (!mDeviceType.isEnableRunMeasurementSetting()) {
                handler.sendEmptyMessage(64);
                return;
            }
        }

        mWatchFeaturesService.readCasioSettingForRunMeasurement();

        if (!handler.hasMessages(64)) {
            handler.sendEmptyMessageDelayed(999,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Request to read setting for RunModeFace
     */
    private void requestReadSettingForRunModeFace() {
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestReadSettingForRunModeFace()");

        final Handler handler = mCurrentHandler;
        if (mDeviceType != null) {
            if (!mDeviceType.isEnableRunModeFaceSetting()) {
                handler.sendEmptyMessage(60);
                return;
            }
        }

        mWatchFeaturesService.readCasioSettingForRunModeFace();

        if (!handler.hasMessages(60)) {
            handler.sendEmptyMessageDelayed(999,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Request to read setting for STWTargetTime
     */
    private void requestReadSettingForSTWTargetTime() {
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestReadSettingForSTWTargetTime()");

        final Handler handler = mCurrentHandler;
        if (mDeviceType != null) {
            if (!mDeviceType.isEnableStwTargetTimeSetting()) {
                handler.sendEmptyMessage(46);
                return;
            }
        }

        mWatchFeaturesService.readCasioSettingForSTWTargetTime();

        if (!handler.hasMessages(46)) {
            handler.sendEmptyMessageDelayed(999,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Request to read setting for Sensor
     */
    private void requestReadSettingForSensor() {
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestReadSettingForSensor()");

        final Handler handler = mCurrentHandler;
        if (mDeviceType != null) {
            // This gate is isUseReadAndWriteSettingForSensor, not an isEnable check; the skip
            // result is 40.
            if (!mDeviceType.isUseReadAndWriteSettingForSensor()) {
                handler.sendEmptyMessage(40);
                return;
            }
        }

        mWatchFeaturesService.readCasioSettingForSensor();

        if (!handler.hasMessages(40)) {
            handler.sendEmptyMessageDelayed(999,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Request to read setting for TMR
     */
    private void requestReadSettingForTMR() {
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestReadSettingForTMR()");

        final Handler handler = mCurrentHandler;
        if (mDeviceType != null) {
            if (!mDeviceType.isEnableTmrSetting()) {
                handler.sendEmptyMessage(44);
                return;
            }
        }

        mWatchFeaturesService.readCasioSettingForTMR();

        if (!handler.hasMessages(44)) {
            handler.sendEmptyMessageDelayed(999,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Request to read setting for TargetValue
     */
    private void requestReadSettingForTargetValue() {
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestReadSettingForTargetValue()");

        final Handler handler = mCurrentHandler;
        if (mDeviceType != null) {
            if (!mDeviceType.isEnableTargetValueSetting()) {
                handler.sendEmptyMessage(72);
                return;
            }
        }

        mWatchFeaturesService.readCasioSettingForTargetValue();

        if (!handler.hasMessages(72)) {
            handler.sendEmptyMessageDelayed(999,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Request to read setting for UserProfile
     */
    private void requestReadSettingForUserProfile() {
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestReadSettingForUserProfile()");

        final Handler handler = mCurrentHandler;
        if (mDeviceType != null) {
            if (!mDeviceType.isEnableUserProfileSetting()) {
                handler.sendEmptyMessage(74);
                return;
            }
        }

        mWatchFeaturesService.readCasioSettingForUserProfile();

        if (!handler.hasMessages(74)) {
            handler.sendEmptyMessageDelayed(999,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Request to read Tide Data
     * @param watchNo   watch number
     */
    private void requestReadTideData(byte watchNo) {
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestReadTideData()"
                        + " unit=" + watchNo);

        final Handler handler = mCurrentHandler;
        if (mDeviceType != null) {
            // Unsupported: post result 54 and skip the read of tide data for this watchNo.
            if (!mDeviceType.isEnableTideData()) {
                handler.sendEmptyMessage(54);
                return;
            }
        }

        mWatchFeaturesService.readCasioTideData(watchNo);

        if (!handler.hasMessages(54)) {
            handler.sendEmptyMessageDelayed(999,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Request to read Timer Name
     * @param watchNo   watch number
     */
    private void requestReadTimerName(byte watchNo) {
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestReadTimerName()"
                        + " unit=" + watchNo);

        final Handler handler = mCurrentHandler;
        if (mDeviceType != null) {
            if (!mDeviceType.isEnableTimerNameSetting()) {
                handler.sendEmptyMessage(50);
                return;
            }
        }

        mWatchFeaturesService.readCasioTimerName(watchNo);

        if (!handler.hasMessages(50)) {
            handler.sendEmptyMessageDelayed(999,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }


    /**
     * Request to read Version Information
     */
    private void requestReadVersionInformation() {
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestReadVersionInformation()");

        final Handler handler = mCurrentHandler;
        // There is no capability check, so version information is read on every device type;
        // message 1 is its result.
        mWatchFeaturesService.readCasioVersionInformation();

        if (!handler.hasMessages(1)) {
            handler.sendEmptyMessageDelayed(999,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Request to read Watch Condition
     */
    private void requestReadWatchCondition() {
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestReadWatchCondition()");

        final Handler handler = mCurrentHandler;
        // There is no capability check, so the watch condition is read on every device type;
        // message 2 is its result.
        mWatchFeaturesService.readCasioWatchCondition();

        if (!handler.hasMessages(2)) {
            handler.sendEmptyMessageDelayed(999,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }



    /**
     * Request to write Name of City
     * @param watchNo   watch number
     */
    private void requestWriteCityName(byte watchNo) {
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestWriteCityName()"
                        + " watchNo=" + watchNo);

        final Handler handler = mCurrentHandler;
        if (mDeviceType != null) {
            // Unsupported: report 35, the normal completion message, and skip the write.
            if (!mDeviceType.isUseReadAndWriteCityNameOnUpdateROM()) {
                handler.sendEmptyMessage(35);
                return;
            }
        }

        byte[] cityNameValue = mWatchInfo.getRemoteValueCache().getCityNameValue(watchNo);
        // If nothing is cached for this watchNo, the method fails at once with 999 and nothing is
        // written.
        if (cityNameValue == null) {
            Log.w(Log.Tag.BLUETOOTH, "no City Name data");
            handler.sendEmptyMessage(999);
            return;
        }

        // Writes the cached bytes as this method received them; they are not built or changed
        // here.
        mWatchFeaturesService.writeCasioCityName(cityNameValue);

        if (!handler.hasMessages(35)) {
            handler.sendEmptyMessageDelayed(999,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Request to write Convoy data
     * @param convoyData    Convoy data
     */
    private void requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData convoyData) {
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestWriteConvoy()"
                        + " data=" + CasioLibUtil.toHaxString(convoyData.getData()));

        final Handler handler = mCurrentHandler;
        final int msgId;
        // Only kinds 1, 3, 4 and 5 are accepted. They map to result messages 15, 16, 17 and 18.
        // Any other kind fails at once with 999 and nothing is written.
        byte kindOfData = convoyData.getKindOfData();

        switch (kindOfData) {
            case 1:
                msgId = 15;
                break;
            case 3:
                msgId = 16;
                break;
            case 4:
                msgId = 17;
                break;
            case 5:
                msgId = 18;
                break;
            default:
                Log.w(Log.Tag.BLUETOOTH, "unknown kindOfData. kindOfData=" + kindOfData);
                handler.sendEmptyMessage(999);
                return;
        }

        // Set before the write so the listener already has the message id if the write callback
        // comes back quickly.
        mWatchFeatureServiceListener.setOneTimeWriteConvoyCallbackMsg(msgId);
        mWatchFeaturesService.writeCasioConvoy(convoyData.getData());

        // Guards on the message chosen above, so the timeout check matches the kind that was
        // written.
        if (!handler.hasMessages(msgId)) {
            handler.sendEmptyMessageDelayed(999,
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
        // true maps to 5 and false to 6. requestWriteDataRequestSPCcc passes 3 and 4 to the same
        // setter, so the two sets of ids stay distinct.
        final int msgId = (enabled ? 5 : 6);

        // Set before the write, for the same reason as in requestWriteConvoy.
        mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(msgId);
        mWatchFeaturesService.writeEnabledCasioConvoyNotification(enabled);

        if (!handler.hasMessages(msgId)) {
            handler.sendEmptyMessageDelayed(999,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Request to write WFSDataRequestSP
     * @param commands  commands
     * @param data data
     */
    private void requestWriteDataRequestSP(byte commands, byte data) {
        Log.d(Log.Tag.BLUETOOTH,
                "AirDataSequence - requestWriteWFSDataRequestSP()"
                        + " commands=" + commands);

        final Handler handler = mCurrentHandler;
        final int msgId;

        // Commands map to result messages as 0 to 7, 3 to 8, 4 to 9, 6 to 10, 7 to 11, 8 to 12 and
        // 9 to 13. Commands 1, 2, 5 and any other value fail at once with 999 and are not sent.
        if (commands == 0) {
            msgId = 7;
        } else if (commands == 3) {
            msgId = 8;
        } else if (commands == 4) {
            msgId = 9;
        } else if (commands == 6) {
            msgId = 10;
        } else if (commands == 7) {
            msgId = 11;
        } else if (commands == 8) {
            msgId = 12;
        } else if (commands == 9) {
            msgId = 13;
        } else {
            Log.w(Log.Tag.BLUETOOTH, "unknown commands. commands=" + commands);
            handler.sendEmptyMessage(999);
            return;
        }

        mWatchFeatureServiceListener.setOneTimeWriteDataRequestSPCallbackMsg(msgId);
        // The third argument is always 0x00 here. data is passed on as given, and the log above
        // shows commands only.
        mWatchFeaturesService.writeCasioDataRequestSP(commands, data, 0x00);

        if (!handler.hasMessages(msgId)) {
            handler.sendEmptyMessageDelayed(999,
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
        // true maps to 3 and false to 4. These go through setOneTimeWriteCccCallbackMsg, which
        // requestWriteConvoyCcc also uses with 5 and 6.
        final int msgId = (enabled ? 3 : 4);

        mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(msgId);
        mWatchFeaturesService.writeEnabledCasioDataRequestSPNotification(enabled);

        if (!handler.hasMessages(msgId)) {
            handler.sendEmptyMessageDelayed(999,
                    BLE_RESULT_TIMEOUT_TIME);
        }
    }
}
