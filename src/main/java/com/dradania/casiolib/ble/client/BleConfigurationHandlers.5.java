package com.dradania.casiolib.ble.client;

import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.location.LocationUtils;
import com.dradania.casiolib.util.CasioLibUtil;

import java.util.Arrays;

/**
 * Per-model handlers whose second-half connect task chains steps by message id. Each step ends by
 * requesting the next operation or by sending the next message itself.
 */
public class BleConfigurationHandlers {

    /**
     * Runs one step of the post-connect sequence. The value what is the message id and arg1 is its
     * payload, which may be null or of any type, so each step checks it.
     */
    private interface IHandlerTask {
        void onHandleMessage(int what, Object arg1);
    }

    private static final class QW3452Handler extends UseAllFeaturesModelHandlerBase {
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

        public QW3452Handler(Looper l, BleConfiguration configuration) {
            super(l, configuration);
        }

        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        private class SecondHalfConnectHandlerTask implements IHandlerTask {
            @Override
            public void onHandleMessage(final int what, final Object arg1) {
                final BleConfiguration configuration = getConfiguration();
                switch (what) {
                case 5: {
                    // A payload that is not a byte array, including null, goes to message 999
                    // instead of being written.
                    if (!(arg1 instanceof byte[])) {
                        sendEmptyMessage(999);
                        return;
                    }
                    byte[] value = (byte[]) arg1;
                    // The local copy is updated before the same bytes are written to the watch.
                    configuration.updateCwfsSBLE(value);
                    configuration.requestWriteCwfsSBLE(value);
                    return; }

                case 6:
                    configuration.requestReadCwfsModuleId();
                    return;

                case 34: {
                    // A missing or wrongly typed payload passes null to the creator rather than
                    // stopping the sequence.
                    byte[] readData = null;
                    if (arg1 instanceof byte[]) {
                        readData = (byte[]) arg1;
                    }
                    configuration.requestWriteCwfsDstWatchStateValues(
                        DstWatchStateValuesCreator.getDstWatchStateValues(
                            getGattClientService(), getConnectWatchClient(), readData));
                    return; }

                case 36:
                    // The analytics upload runs only when info is present, the device type allows
                    // it, the data size is usable, and the system locale is not simplified.
                    if (mWatchGoogleAnalyticsInfo != null &&
                        getDeviceType().isSendAnalyticsForAWS() &&
                        mWatchGoogleAnalyticsInfo.isEnableDataSize() &&
                        !LocationUtils.isSimplifiedOnSystemLocale()) {
                        getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(
                            mWatchGoogleAnalyticsInfo, configuration.getWatchInfo().getDevice());
                    }
                    // Kinds 3 and 4 write the current time without waiting for the watch's
                    // response.
                    if (mKindsOfConnection == 3 ||
                        mKindsOfConnection == 4) {
                        configuration.requestWriteCctsCtNoWaitResponse();
                        return;
                    } else {
                        configuration.requestWriteCctsCt();
                    }
                    return;

                case 43: {
                    byte[] moduleId = null;
                    if (arg1 instanceof byte[]) {
                        moduleId = (byte[]) arg1;
                    }
                    // A missing module id skips the id check and the serial request, but the
                    // sequence still continues below.
                    if (null != moduleId) {
                        String mid = CasioLibUtil.toHaxStringNoSpace(moduleId);
                        WatchInfo watchInfo = configuration.getWatchInfo();
                        GattClientService gattClientService = getGattClientService();

                        // a changed module id invalidates the stored serial
                        if (!TextUtils.isEmpty(mid) && !mid.equals(watchInfo.getModuleId())) {
                            watchInfo.setModuleId(mid);
                            watchInfo.setSerial(null);
                            gattClientService.updateWatchInfo(watchInfo);
                        }

                        // The serial is requested even when the id is unchanged or empty.
                        configuration.requestGetSerialAsync();
                    }
                    // Kinds 0, 1 and 5 read the watch condition first, which is handled in case
                    // 46. Other kinds go directly to the air data write.
                    if (mKindsOfConnection == 0 ||
                            mKindsOfConnection == 1 ||
                            mKindsOfConnection == 5) {
                        configuration.requestReadCwfsWatchCondition();
                        return;
                    }
                    configuration.requestWriteAirData(mKindsOfConnection);
                    return; }

                case 46:
                    if (arg1 instanceof byte[]) {
                        byte[] response = (byte[]) arg1;
                        int battery = RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(response);
                        WatchInfo watchInfo = configuration.getWatchInfo();
                        // The battery level is narrowed to a byte, so values outside the byte
                        // range wrap around.
                        watchInfo.setBatteryLogLatest((byte) battery);
                        getGattClientService().updateWatchInfo(watchInfo);

                        // With transmit on connection enabled, logs are requested with true;
                        // otherwise the sequence moves on to 105.
                        if (getGattClientService().isEnabledDataTransmitOnConnection()) {
                            configuration.requestTransLogAndPointMemoryData(true);
                            return;
                        }
                        sendEmptyMessage(105);
                        return;
                    }
                    sendEmptyMessage(999);
                    return;

                case 108: {
                    // Kind 3 transfers CEP data here and does the leap second write at 105. Other
                    // kinds do the leap second write here and the air data write at 105.
                    if (mKindsOfConnection == 3) {
                        configuration.requestTransCEPData();
                        return;
                    } else {
                        configuration.requestWriteCwfsLeapSecondInformation();
                        return;
                    } }

                case 105: {
                    if (mKindsOfConnection == 3) {
                        configuration.requestWriteCwfsLeapSecondInformation();
                        return;
                    } else {
                        configuration.requestWriteAirData(mKindsOfConnection);
                        return;
                    } }

                case 45:
                    configuration.requestReadCwfsDstWatchState();
                    return;

                case 200:
                    if (mKindsOfConnection == 3 ||
                            mKindsOfConnection == 4) {
                        setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                    } else {
                        // For kinds other than 3 and 4, the handler thread is blocked for one
                        // second, delaying every other message on this looper. Kinds 3 and 4 end
                        // with a disconnect instead.
                        SystemClock.sleep(1000L);
                    }
                    // The watch data update runs before the settings are finished and the finish
                    // notification is sent.
                    BleConfigurationHandlers.updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
                    finishAllSettings();
                    configuration.notifyOnFinishIfNeeded();
                    return;

                case 104: {
                    configuration.requestTransLogAndPointMemoryData(false);
                    return; }

                // Unknown message ids are ignored without any further step.
                default:
                    break;
                }
            }
        }
    }

    private static final class QW5554Handler extends UseAllFeaturesModelHandlerBase {
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

        public QW5554Handler(Looper l, BleConfiguration configuration) {
            super(l, configuration);
        }

        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        private class SecondHalfConnectHandlerTask implements IHandlerTask {
            @Override
            public void onHandleMessage(final int what, final Object arg1) {
                final BleConfiguration configuration = getConfiguration();
                byte[] data = null;
                switch (what) {
                case 200:
                    if (mKindsOfConnection == 3 ||
                            mKindsOfConnection == 4) {
                        setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                    } else {
                        SystemClock.sleep(1000L);
                    }
                    BleConfigurationHandlers.updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
                    finishAllSettings();
                    configuration.notifyOnFinishIfNeeded();
                    return;

                case 36:
                    if (mWatchGoogleAnalyticsInfo != null &&
                        getDeviceType().isSendAnalyticsForAWS() &&
                        mWatchGoogleAnalyticsInfo.isEnableDataSize() &&
                        !LocationUtils.isSimplifiedOnSystemLocale()) {
                        getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(
                            mWatchGoogleAnalyticsInfo, configuration.getWatchInfo().getDevice());
                    }
                    if (mKindsOfConnection == 3 ||
                        mKindsOfConnection == 4) {
                        configuration.requestWriteCctsCtNoWaitResponse();
                        return;
                    } else {
                        configuration.requestWriteCctsCt();
                    }
                    return;

                case 6: {
                    ConvoyDataReceiveServer.TimeOutType type;
                    // A pending analytics reset wins over the connection kind and uses END. Kinds
                    // 0 and 1 use ABORT with true, and kind 3 uses ABORT with false.
                    if (mIsNeedResetGoogleAnalyticsData) {
                        type = ConvoyDataReceiveServer.TimeOutType.END;
                        configuration.requestTransGoogleAnalyticsData(type, true);
                    } else if (mKindsOfConnection == 0 ||
                        mKindsOfConnection == 1) {
                        type = ConvoyDataReceiveServer.TimeOutType.ABORT;
                        configuration.requestTransGoogleAnalyticsData(type, true);
                    } else if (mKindsOfConnection == 3) {
                        configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                    } else {
                        // Other kinds skip the analytics transfer and reach 102 with no info
                        // attached, so case 36 sends nothing unless info was stored earlier.
                        sendEmptyMessage(102);
                    }
                    return; }

                case 102:
                    if (arg1 instanceof WatchGoogleAnalyticsInfo) {
                        mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) arg1;
                    }
                    // Only kinds 0, 1 and 3 transfer exercise data; others go straight to the air
                    // data write via 103.
                    if (mKindsOfConnection == 0 ||
                            mKindsOfConnection == 1 ||
                            mKindsOfConnection == 3) {
                        configuration.requestTransExerciseData(ConvoyDataReceiveServer.DataType.EXERCISE);
                        return;
                    } else {
                        sendEmptyMessage(103);
                        return;
                    }

                case 103: {
                    configuration.requestWriteAirData(mKindsOfConnection);
                    return; }

                case 5:
                    if (!(arg1 instanceof byte[])) {
                        sendEmptyMessage(999);
                        return;
                    }
                    data = (byte[]) arg1;
                    configuration.updateCwfsSBLE(data);
                    configuration.requestWriteCwfsSBLE(data);
                    return;

                case 108: {
                    configuration.requestReadCwfsDstWatchState();
                    return; }

                case 34: {
                    byte[] readData = null;
                    if (arg1 instanceof byte[]) {
                        readData = (byte[]) arg1;
                    }
                    configuration.requestWriteCwfsDstWatchStateValues(
                        DstWatchStateValuesCreator.getDstWatchStateValues(
                            getGattClientService(), getConnectWatchClient(), readData)); }
                    return;

                default:
                    break;
                }
            }
        }
    }

    private static final class QW5526Handler extends UseAllFeaturesModelHandlerBase {
        private byte[] mWatchConditionValue = null;
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

        public QW5526Handler(Looper l, BleConfiguration configuration) {
            super(l, configuration);
        }

        /**
         * Returns false until case 46 has stored a watch condition response.
         */
        private boolean isEnableWatchCondition() {
            if (mWatchConditionValue == null) {
                return false;
            }
            int battery = RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(mWatchConditionValue);
            int range = RemoteCasioWatchFeaturesService.getWatchConditionTemperature(mWatchConditionValue);
            // Either condition is enough: a battery of 18 or more, or a temperature of zero or
            // above. Battery 10 at -3 fails both and returns false; battery 10 at 0 passes.
            if (18 <= battery || range >= 0) {
                return true;
            }
            return false;
        }

        /**
         * Uses the same null rule as isEnableWatchCondition, but its thresholds differ.
         */
        private boolean isEnableWatchConditionForWriteRamData() {
            if (mWatchConditionValue == null) {
                return false;
            }
            int battery = RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(mWatchConditionValue);
            int range = RemoteCasioWatchFeaturesService.getWatchConditionTemperature(mWatchConditionValue);
            // The low-temperature check must stay first, so any temperature under 5 returns true
            // whatever the battery. Battery 20 at 3 gives true, battery 20 at 10 gives false, and
            // battery 10 at 10 gives true.
            if (range < 5) {
                return true;
            }
            if (18 <= battery || range >= 15) {
                return false;
            }
            return true;
        }

        private void setWatchConditionResult(final byte[] data) {
            // Stores a copy, so later changes to the message's array do not alter the stored
            // condition. data must not be null, which the only caller ensures with its instanceof
            // check.
            mWatchConditionValue = Arrays.copyOf(data, data.length);
        }

        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        private class SecondHalfConnectHandlerTask implements IHandlerTask {
            @Override
            public void onHandleMessage(final int what, final Object arg1) {
                final BleConfiguration configuration = getConfiguration();
                byte[] data = null;
                switch (what) {
                case 5:
                    if (!(arg1 instanceof byte[])) {
                        sendEmptyMessage(999);
                        return;
                    }
                    data = (byte[]) arg1;
                    configuration.updateCwfsSBLE(data);
                    configuration.requestWriteCwfsSBLE(data);
                    return;

                case 6:
                    configuration.requestReadCwfsModuleId();
                    return;

                case 34: {
                    byte[] readData = null;
                    if (arg1 instanceof byte[]) {
                        readData = (byte[]) arg1;
                    }
                    configuration.requestWriteCwfsDstWatchStateValues(
                        DstWatchStateValuesCreator.getDstWatchStateValues(
                            getGattClientService(), getConnectWatchClient(), readData));
                    return; }

                case 36:
                    if (mWatchGoogleAnalyticsInfo != null &&
                        getDeviceType().isSendAnalyticsForAWS() &&
                        mWatchGoogleAnalyticsInfo.isEnableDataSize() &&
                        !LocationUtils.isSimplifiedOnSystemLocale()) {
                        getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(
                            mWatchGoogleAnalyticsInfo, configuration.getWatchInfo().getDevice());
                    }
                    if (mKindsOfConnection == 3 ||
                        mKindsOfConnection == 4) {
                        configuration.requestWriteCctsCtNoWaitResponse();
                        return;
                    } else {
                        configuration.requestWriteCctsCt();
                    }
                    return;

                case 200:
                    if (mKindsOfConnection == 3 ||
                            mKindsOfConnection == 4) {
                        setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                    } else {
                        SystemClock.sleep(1000L);
                    }
                    BleConfigurationHandlers.updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
                    finishAllSettings();
                    configuration.notifyOnFinishIfNeeded();
                    return;

                case 102: {
                    // The info is replaced only when the message carries it; otherwise any earlier
                    // value stays.
                    if (arg1 instanceof WatchGoogleAnalyticsInfo) {
                        mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) arg1;
                    }
                    // Uses the same condition as case 109. When it fails, the air data write is
                    // skipped and the DST state read at 108 runs instead.
                    if (isEnableWatchCondition()) {
                        configuration.requestWriteAirData(mKindsOfConnection);
                        return;
                    } else {
                        sendEmptyMessage(108);
                        return;
                    } }

                case 109: {
                    ConvoyDataReceiveServer.TimeOutType type;
                    // If the condition fails, or no reset is pending and the kind is not 0, 1 or
                    // 3, no analytics transfer is requested and the sequence goes straight to 102.
                    if (isEnableWatchCondition()) {
                        // A pending analytics reset takes priority over the connection kind and
                        // always uses END.
                        if (mIsNeedResetGoogleAnalyticsData) {
                            type = ConvoyDataReceiveServer.TimeOutType.END;
                            configuration.requestTransGoogleAnalyticsData(type, true);
                            return;
                        }
                        if (mKindsOfConnection == 0 ||
                            mKindsOfConnection == 1) {
                            type = ConvoyDataReceiveServer.TimeOutType.ABORT;
                            configuration.requestTransGoogleAnalyticsData(type, true);
                            return;
                        }
                        if (mKindsOfConnection == 3) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                            return;
                        }
                    }
                    sendEmptyMessage(102);
                    return; }

                case 108: {
                    configuration.requestReadCwfsDstWatchState();
                    return; }

                case 43: {
                    byte[] moduleId = null;
                    if (arg1 instanceof byte[]) {
                        moduleId = (byte[]) arg1;
                    }
                    if (null != moduleId) {
                        String mid = CasioLibUtil.toHaxStringNoSpace(moduleId);
                        WatchInfo watchInfo = configuration.getWatchInfo();
                        GattClientService gattClientService = getGattClientService();

                        // a changed module id invalidates the stored serial
                        if (!TextUtils.isEmpty(mid) && !mid.equals(watchInfo.getModuleId())) {
                            watchInfo.setModuleId(mid);
                            watchInfo.setSerial(null);
                            gattClientService.updateWatchInfo(watchInfo);
                        }

                        configuration.requestGetSerialAsync();
                    }
                    // The watch condition is read for every connection kind, whether or not a
                    // module id arrived.
                    configuration.requestReadCwfsWatchCondition();
                    return; }

                case 46:
                    // The condition is stored before either check reads it.
                    if (arg1 instanceof byte[]) {
                        byte[] val = (byte[]) arg1;
                        setWatchConditionResult(val);

                        // The sequence reaches message 109 only when this returns false; otherwise
                        // the RAM data write is requested instead.
                        if (isEnableWatchConditionForWriteRamData()) {
                            configuration.requestWriteWatchRamData(WatchRamDataWriter.RamDataType.MTU_SIZE);
                            return;
                        }
                        sendEmptyMessage(109);
                        return;
                    }
                    sendEmptyMessage(999);
                    return;

                default: {
                    break; }
                }
            }
        }
    }
}
