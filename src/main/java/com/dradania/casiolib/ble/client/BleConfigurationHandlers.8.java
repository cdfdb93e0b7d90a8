package com.dradania.casiolib.ble.client;

import android.os.Looper;
import android.os.SystemClock;

import com.dradania.casiolib.R;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

public class BleConfigurationHandlers {

    private static final long TIMEOUT_RESPONSE_TIME;

    /**
     * Drives the whole sequence from a single switch. Each step code issues the next
     * BleConfiguration request.
     */
    private static final class CasioEcb500Handler extends BleConfiguration.ConfigurationHandlerBase {

        private static final BleConstants.GattUuid[] PRIMARY_SERVICE_UUIDS = {
                BleConstants.GattUuid.CASIO_CURRENT_TIME_SERVICE,
                BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_SERVICE};

        private boolean mIsUpdatedDstVersion = false;
        private boolean mWriteEnableCccInConfig = true;
        /**
         * Captured once per handler and compared with the DST version read from the watch at step
         * 37.
         */
        private final int mAppWatchVersion = getDstVersion();
        private boolean mSendReconnectToUpdateDstRuleNotification = false;

        public CasioEcb500Handler(Looper looper, BleConfiguration configuration) {
            super(looper, configuration);
        }

        @Override
        protected BleConstants.GattUuid[] getPrimaryServiceUuids() {
            return PRIMARY_SERVICE_UUIDS;
        }

        @Override
        protected void onHandleMessage(int what, Object obj) {
            BleConfiguration configuration = getConfiguration();

            switch (what) {
                case 2:
                    if (isWaitOnFirstWrite()) {
                        // Some devices need a pause before the first request.
                        SystemClock.sleep(2000L);
                    }
                    configuration.requestReadCwfsSBLE();
                    break;
                case 4:
                    // Blocks this looper thread for 100 ms, so queued messages wait as well.
                    SystemClock.sleep(100);
                    configuration.requestWriteCvssANotComSetNotCcc(true);
                    break;
                case 5:
                    byte[] value = null;
                    if (obj instanceof byte[]) {
                        value = (byte[]) obj;
                    }

                    // With no readable SBLE value, this handler skips to the alert-level write
                    // instead of failing. The second-half task of the other handler fails in that
                    // case.
                    if (value != null) {
                        configuration.updateCwfsSBLE(value);
                        configuration.requestWriteCwfsSBLE(value);
                    } else {
                        configuration.requestWriteLlsAlertLevel();
                    }
                    break;
                case 6:
                    configuration.requestWriteLlsAlertLevel();
                    break;
                case 7:
                    configuration.requestWriteCiasAlCcc(true);
                    break;
                case 8:
                    configuration.requestWriteCvssANotWReqNotCcc(true);
                    break;
                case 13:
                    // Starts true. While true, the enable sequence continues with the SALM read.
                    if (mWriteEnableCccInConfig) {
                        configuration.requestReadCwfsSALM();
                    } else {
                        configuration.requestWriteCvssANotComSetNotCcc(false);
                    }
                    break;
                case 14:
                    if (mWriteEnableCccInConfig) {
                        finishWriteSetting();
                        configuration.notifyOnFinishIfNeeded();

                        // Arms the no-response failure timer while the notified part of the
                        // setting is still open.
                        if (!isFinishedNotifiedSetting()) {
                            setNoResponseFailedMessage(TIMEOUT_RESPONSE_TIME);
                        }
                    } else {
                        configuration.requestWriteCctsCt();
                    }
                    break;
                case 15:
                    configuration.requestReadCwfsDstWatchState();
                    break;
                case 34:
                    byte[] buf = null;
                    if (obj instanceof byte[]) {
                        buf = (byte[]) obj;
                    }

                    // buf may be null when the read returned no byte array, and it is passed on as
                    // is.
                    configuration.requestWriteCwfsDstWatchStateValues(
                            // Data format only CASIO 5427
                            DstWatchStateValuesCreator.getDstWatchStateValuesOn5427(getGattClientService(),
                                    getConnectWatchClient(),
                                    buf));
                    break;
                case 36: {
                    SystemClock.sleep(100);
                    configuration.requestWriteIasAl();
                    break;
                }
                case 37:
                    byte[] readValue = null;
                    if (obj instanceof byte[]) {
                        readValue = (byte[]) obj;
                    }

                    if (readValue != null) {
                        int currentWatchVersion = RemoteCasioWatchFeaturesService.VersionInformation.DST_VERSION
                                .getVersion(readValue);

                        // A version mismatch normally sends DST data. During pairing, when the
                        // service does not allow a DST update, the watch's own version is written
                        // back instead and a reconnect prompt is queued for step 200.
                        if (currentWatchVersion != mAppWatchVersion) {
                            // Watch version is different from app version. Need send dst data.
                            if (isPairingConnect() &&
                                    !CasioLibUtil.isEnableUpdateDstOnPairing(getGattClientService())) {
                                // Not support send dst data on pairing.
                                // Send notice to app for request reconnect.

                                // On finish need to send this message.
                                mSendReconnectToUpdateDstRuleNotification = true;

                                // not send dst data
                                configuration.requestWriteCwfsVersionInformation(currentWatchVersion);
                            } else {
                                configuration.requestSendDstData(true);
                            }
                        } else {
                            // dst version is what app's version
                            configuration.requestWriteCwfsVersionInformation(mAppWatchVersion);
                        }
                    } else {
                        sendEmptyMessage(999);
                    }
                    break;
                case 38:
                    // Sends the rule-updated notification only after step 100 wrote the app
                    // version in this connection.
                    if (mIsUpdatedDstVersion) {
                        sendDstRuleUpdatedNotification(getGattClientService(), mAppWatchVersion);
                    }
                    break;
                case 100:
                    // Marks that the watch now holds the app's DST version, so step 38 may notify.
                    mIsUpdatedDstVersion = true;
                    configuration.requestWriteCwfsVersionInformation(mAppWatchVersion);
                    break;
                case 200:
                    finishWriteNotifiedSetting();
                    // The reconnect prompt is set only if notifyOnFinishIfNeeded reports that it
                    // notified and a DST update was deferred at step 37.
                    if (configuration.notifyOnFinishIfNeeded() && mSendReconnectToUpdateDstRuleNotification) {
                        setConnectedMessage(getGattClientService().getString(R.string.lib_please_reconnect_the_watch_to_update));
                    }

                    break;
                case 201:
                    // From now on, steps 13 and 14 take the disable path. That path turns off the
                    // CCCs and ends with a current-time write instead of finishing.
                    mWriteEnableCccInConfig = false;
                    configuration.requestWriteCvssANotWReqNotCcc(false);
                    break;
                case 202:
                    // version Information
                    configuration.requestReadCwfsVersionInformation();
                    break;
                case 207:
                    setFailureCause(BleConfiguration.FailureCause.SUCCESS_FINDME);
                    finishWriteNotifiedSetting();
                    configuration.notifyOnFinishIfNeeded();
                    break;
            }
        }
    }

    /**
     * A phase of CasioShb100Handler. It receives every message while it is the current task.
     */
    private interface IHandlerTask {
        void onHandleMessage(int what, Object obj);
    }

    /**
     * Runs in two phases, with a task object per phase. A first-half task for a new connection or
     * a reconnect hands over to a connect or find-me second half.
     */
    private static final class CasioShb100Handler extends BleConfiguration.ConfigurationHandlerBase {

        private static final BleConstants.GattUuid[] PRIMARY_SERVICE_UUIDS = {
                BleConstants.GattUuid.TX_POWER_SERVICE,
                BleConstants.GattUuid.CASIO_CURRENT_TIME_SERVICE,
                BleConstants.GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE,
                BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE
        };

        /**
         * Set from BLEF in the first half. It stays -1 if that read never succeeded.
         */
        private int mKindsOfConnection = -1;
        private boolean mIsNeedResetGoogleAnalyticsData = false;
        private boolean mIsUpdatedDstVersion = false;
        private final int mAppWatchVersion = getDstVersion();
        /**
         * Chosen once at construction. A registered watch starts on the reconnect path and an
         * unregistered one on the new-connection path. startSecondHalfTask later replaces it, and
         * it is volatile so the swap is seen by the next dispatched message.
         */
        private volatile IHandlerTask mHandlerTask = isRegisteredWatchInfo()
                ? new FirstHalfReconnectHandlerTask()
                : new FirstHalfNewConnectHandlerTask();

        public CasioShb100Handler(Looper looper, BleConfiguration configuration) {
            super(looper, configuration);
        }

        @Override
        protected BleConstants.GattUuid[] getPrimaryServiceUuids() {
            return PRIMARY_SERVICE_UUIDS;
        }

        @Override
        protected void onHandleMessage(int what, Object obj) {
            // The same message code means a different step depending on which task is current. A
            // code the current task does not list is silently dropped.
            mHandlerTask.onHandleMessage(what, obj);
        }

        /**
         * Kind 2 switches to the find-me task and enables the alert CCC. Kinds 0 and 1 begin by
         * reading SBLE. Any other value, including -1 when BLEF was never read, sends 6, which the
         * second-half task turns into 107.
         */
        private void startSecondHalfTask() {
            if (mKindsOfConnection == 2) {
                mHandlerTask = new SecondHalfFindMeHandlerTask();
                getConfiguration().requestWriteCiasAlCcc(true);
            } else {
                mHandlerTask = new SecondHalfConnectHandlerTask();
                switch (mKindsOfConnection) {
                    case 0:
                    case 1:
                        getConfiguration().requestReadCwfsSBLE();
                        break;
                    default:
                        sendEmptyMessage(6);
                        break;
                }
            }
        }

        private class FirstHalfNewConnectHandlerTask implements IHandlerTask {

            private String mReadWatchName = null;

            @Override
            public void onHandleMessage(int what, Object obj) {
                BleConfiguration configuration = getConfiguration();
                switch (what) {
                    case 2:
                        if (isWaitOnFirstWrite()) {
                            // Some devices need a pause before the first request.
                            SystemClock.sleep(2000L);
                        }
                        configuration.requestReadCwfsWn();
                        break;
                    case 18:
                        if ((obj instanceof byte[])) {
                            mKindsOfConnection = RemoteCasioWatchFeaturesService.getBLEFKindsOfConnection((byte[]) obj);
                            configuration.setWfsBlefKindsOfConnection(mKindsOfConnection);

                            GattClientService.ConnectingContinueResult result = getConnectingContinueResultForRestrictMultiConnection(mKindsOfConnection);
                            if (result == GattClientService.ConnectingContinueResult.FAILED) {
                                Log.d(Log.Tag.BLUETOOTH, "Current application state is cannot connection. kindsOfConnection=" + mKindsOfConnection);
                            } else if (mKindsOfConnection == 0 || mKindsOfConnection == 1) {
                                // Read at step 107, where it selects the END timeout type ahead of
                                // every kind-based branch.
                                mIsNeedResetGoogleAnalyticsData = true;
                                configuration.requestWriteCwfsAi();
                                // This break leaves the switch, so the failure steps below run
                                // only for the rejected cases.
                                break;
                            } else {
                                Log.d(Log.Tag.BLUETOOTH, "New connection, bat kinds-of-connection is not connection.");
                            }
                            setFailureCause(BleConfiguration.FailureCause.MISMATCH_KINDS_OF_CONNECTION);
                        }
                        sendEmptyMessage(999);
                        break;
                    case 23:
                        if (obj instanceof String) {
                            mReadWatchName = (String) obj;
                            configuration.requestReadCwfsBLEF();
                            break;
                        }
                        sendEmptyMessage(999);
                        break;
                    case 26:
                        // Save watch info when it is not register watch info;

                        WatchInfo info = configuration.getWatchInfo();
                        // Null when step 23 did not run in this task, so the stored name is kept.
                        if (mReadWatchName != null) {
                            info.setName(mReadWatchName);
                        }
                        // Part-time-link, always-connect devices are not saved here. The second
                        // half still starts for them.
                        if (!getDeviceType().isPartTimeLinkAndAlwaysConnect()) {
                            getGattClientService().saveWatchInfo(info);
                        }
                        startSecondHalfTask();
                        break;
                }
            }
        }

        private class FirstHalfReconnectHandlerTask implements IHandlerTask {

            @Override
            public void onHandleMessage(int what, Object obj) {
                BleConfiguration configuration = getConfiguration();
                switch (what) {
                    case 2:
                        if (isWaitOnFirstWrite()) {
                            // Some devices need a pause before the first request.
                            SystemClock.sleep(2000L);
                        }
                        configuration.requestReadCwfsAi();
                        break;
                    case 18:
                        if (obj instanceof byte[]) {
                            mKindsOfConnection = RemoteCasioWatchFeaturesService.getBLEFKindsOfConnection((byte[]) obj);
                            configuration.setWfsBlefKindsOfConnection(mKindsOfConnection);

                            GattClientService.ConnectingContinueResult result = getConnectingContinueResultForRestrictMultiConnection(mKindsOfConnection);
                            // On reconnect, any kind is accepted unless multi-connection rules
                            // return FAILED. The watch name stored in WatchInfo is then written
                            // back to the watch.
                            if (result != GattClientService.ConnectingContinueResult.FAILED) {
                                configuration.requestWriteCwfsWn(configuration.getWatchInfo().getName());
                                break;
                            }

                            Log.d(Log.Tag.BLUETOOTH, "Current application state is cannot connection. kindsOfConnection=" + mKindsOfConnection);
                            setFailureCause(BleConfiguration.FailureCause.MISMATCH_KINDS_OF_CONNECTION);
                        }
                        sendEmptyMessage(999);
                        break;
                    case 24:
                        startSecondHalfTask();
                        break;
                    case 25:
                        if (obj instanceof Boolean) {
                            // If true, the read continues with BLEF. If false, analytics are
                            // disabled and the watch info is deleted, but only when the watch app
                            // is not installed. Either way the outcome is MISMATCH_AI and 999. A
                            // payload that is not a Boolean goes straight to 999.
                            if ((Boolean) obj) {
                                configuration.requestReadCwfsBLEF();
                                break;
                            } else {
                                if (!configuration.checkCasioWatchAppInstall()) {
                                    // Not have casio watch app.
                                    getGattClientService().getAnalyticsServer().setDisableAnalyticsOnCurrentConnection(getConnectWatchClient().getDevice());
                                    configuration.deleteWatchInfo();
                                }
                                Log.d(Log.Tag.BLUETOOTH, "onHandleMessage configuration.checkCasioWatchAppInstall()=" + configuration.checkCasioWatchAppInstall());
                                setFailureCause(BleConfiguration.FailureCause.MISMATCH_AI);
                                sendEmptyMessage(999);
                                break;
                            }
                        }
                        sendEmptyMessage(999);
                        break;
                }
            }
        }

        private class SecondHalfConnectHandlerTask implements IHandlerTask {

            @Override
            public void onHandleMessage(int what, Object obj) {
                BleConfiguration configuration = getConfiguration();
                switch (what) {
                    case 5:
                        // Any payload other than a byte array aborts with 999.
                        if (!(obj instanceof byte[])) {
                            sendEmptyMessage(999);
                            break;
                        }

                        byte[] value = (byte[]) obj;
                        configuration.updateCwfsSBLE(value);
                        configuration.requestWriteCwfsSBLE(value);
                        break;
                    case 6:
                        sendEmptyMessage(107);
                        break;
                    case 34:
                        byte[] buf = null;
                        if (obj instanceof byte[]) {
                            buf = (byte[]) obj;
                        }

                        configuration.requestWriteCwfsDstWatchStateValues(
                                DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(),
                                        getConnectWatchClient(),
                                        buf));
                        break;
                    case 36:
                        // Kinds 3 and 4 write the current time without waiting for a response.
                        // Those kinds also end at step 200 with SUCCESS_AND_DISCONNECT.
                        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
                            configuration.requestWriteCctsCtNoWaitResponse();
                        } else {
                            configuration.requestWriteCctsCt();
                        }
                        break;
                    case 37:
                        byte[] readValue = null;
                        if (obj instanceof byte[]) {
                            readValue = (byte[]) obj;
                        }

                        if (readValue != null) {
                            int currentWatchVersion = RemoteCasioWatchFeaturesService.VersionInformation.DST_VERSION
                                    .getVersion(readValue);

                            // A mismatch writes DST data. A match skips the version write and goes
                            // directly to reading the DST watch state.
                            if (currentWatchVersion != mAppWatchVersion) {
                                // Watch version is different from app version. Need send dst data.
                                configuration.requestWriteDstData(false);
                            } else {
                                configuration.requestReadCwfsDstWatchState();
                            }
                        } else {
                            sendEmptyMessage(999);
                        }
                        break;
                    case 38:
                        if (mIsUpdatedDstVersion) {
                            sendDstRuleUpdatedNotification(getGattClientService(), mAppWatchVersion);
                        }
                        // Runs whether or not the notification was sent, so the state read always
                        // follows.
                        configuration.requestReadCwfsDstWatchState();
                        break;
                    case 101:
                        mIsUpdatedDstVersion = true;
                        configuration.requestWriteCwfsVersionInformation(mAppWatchVersion);
                        break;
                    case 102:
                        // Checking correct written data
                        configuration.requestReadCwfsVersionInformation();
                        break;
                    case 107:
                        // Checked in order. The reset flag wins, then kinds 0 and 1, then kind 3.
                        // Any other kind skips the analytics transfer and reads the version
                        // information.
                        if (mIsNeedResetGoogleAnalyticsData) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                        } else if (mKindsOfConnection == 0 || mKindsOfConnection == 1) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                        } else if (mKindsOfConnection == 3) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                        } else {
                            configuration.requestReadCwfsVersionInformation();
                        }
                        break;
                    case 200:
                        // Other kinds wait 1 s on this thread before finishing. Only kind 3 adds
                        // an auto-connect history entry.
                        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else {
                            SystemClock.sleep(1000L);
                        }

                        if (mKindsOfConnection == 3) {
                            WatchInfo info = configuration.getWatchInfo();
                            info.addAutoConnectHistory();
                            getGattClientService().updateWatchInfo(info);
                        }
                        finishAllSettings();
                        configuration.notifyOnFinishIfNeeded();
                        break;
                }
            }
        }

        private class SecondHalfFindMeHandlerTask implements IHandlerTask {

            @Override
            public void onHandleMessage(int what, Object obj) {
                switch (what) {
                    case 8:
                        // Drops any queued 999 so that a failure does not arrive after this
                        // success finish.
                        removeMessages(999);
                        setFailureCause(BleConfiguration.FailureCause.SUCCESS_FINDME);
                        finishAllSettings();
                        getConfiguration().notifyOnFinishIfNeeded();
                        break;
                    case 207:
                        removeMessages(999);
                        setFailureCause(BleConfiguration.FailureCause.SUCCESS_FINDME);
                        finishAllSettings();
                        getConfiguration().notifyOnFinishIfNeeded();
                        break;
                }
            }
        }
    }
}
