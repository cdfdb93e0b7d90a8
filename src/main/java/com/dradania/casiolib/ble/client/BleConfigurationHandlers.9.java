package com.dradania.casiolib.ble.client;

import android.annotation.SuppressLint;
import android.os.Looper;
import android.os.SystemClock;

import com.dradania.casiolib.R;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.CasioLibUtil;

/**
 * Configuration handlers, one per supported model. Each runs on the given Looper and moves its
 * sequence forward with one request per message code; codes a handler does not list do nothing.
 */
public class BleConfigurationHandlers {

    /** 無応答タイムアウト判定時間. */
    private static final long TIMEOUT_RESPONSE_TIME;

    /** 無応答タイムアウト判定時間. */
    private static final long TIMEOUT_RESPONSE_TIME_AT_OLD;

    @SuppressLint("HandlerLeak")
    private static final class GshockTypeAHandler extends BleConfiguration.ConfigurationHandlerBase {

        private static final GattUuid[] PRIMARY_SERVICE_UUIDS = {
                GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE,
                GattUuid.CASIO_CURRENT_TIME_SERVICE,
                GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE,
                GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE,
                GattUuid.CASIO_VIRTUAL_SERVER_SERVICE,
                GattUuid.IMMEDIATE_ALERT_SERVICE,
                GattUuid.LINK_LOSS_SERVICE
        };

        /**
         * コンストラクタ.
         */
        public GshockTypeAHandler(Looper looper, BleConfiguration configuration) {
            super(looper, configuration);
        }

        @Override
        protected GattUuid[] getPrimaryServiceUuids() {
            return PRIMARY_SERVICE_UUIDS;
        }

        @Override
        protected void onHandleMessage(int what, Object obj) {
            final BleConfiguration configuration = getConfiguration();
            switch (what) {
                case 2: {
                    configuration.requestWriteLlsAlertLevel();
                    break;
                }
                case 13: {
                    configuration.requestWriteCvssANotComSetNotCcc(true);
                    break;
                }
                case 200: {
                    // Waits 1500 ms on the Looper thread before ending the notified setting, which
                    // delays every queued message by the same amount.
                    SystemClock.sleep(1500);

                    finishWriteNotifiedSetting();
                    configuration.notifyOnFinishIfNeeded();
                    break;
                }
                // Ends the write-setting phase and reports completion if due. If the notified
                // setting is still pending, a no-response failure is scheduled after the timeout.
                case 14: {
                    finishWriteSetting();
                    configuration.notifyOnFinishIfNeeded();
                    if (! isFinishedNotifiedSetting()) {
                        // Only this handler uses TIMEOUT_RESPONSE_TIME_AT_OLD; every other handler
                        // arms TIMEOUT_RESPONSE_TIME.
                        setNoResponseFailedMessage(TIMEOUT_RESPONSE_TIME_AT_OLD);
                    }
                    break;
                }
                case 7: {
                    configuration.requestWriteCiasAlCcc(true);
                    break;
                }
                case 8: {
                    configuration.requestWriteCansAncpCcc(true);
                    break;
                }
                case 9: {
                    configuration.requestWriteCpassRcpCcc(true);
                    break;
                }
                case 10: {
                    configuration.requestWriteCvssANotWReqNotCcc(true);
                    break;
                }
                default:
                    break;
            }
        }
    }

    private static final class GshockTypeBHandler extends BleConfiguration.ConfigurationHandlerBase {

        private static final GattUuid[] PRIMARY_SERVICE_UUIDS = {
                GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE,
                GattUuid.CASIO_CURRENT_TIME_SERVICE,
                GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE,
                GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE,
                GattUuid.CASIO_VIRTUAL_SERVER_SERVICE,
                GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                GattUuid.IMMEDIATE_ALERT_SERVICE,
                GattUuid.LINK_LOSS_SERVICE,
                GattUuid.MORE_ALERT_NOTIFICATION_SERVICE
        };

        private static final int WAIT_TIME_ON_READ_CWFS_DF = 4000;

        private final String mAppName;

        /**
         * Tells message 21 which of the two Cdkc writes it follows: true after the write from
         * message 13, false after the one from message 200. It must be set before each
         * requestWriteCwfsCdkc call, because message 21 reads it to pick the next step.
         */
        private boolean mFirstWriteCwfsCdkc;

        /**
         * コンストラクタ.
         */
        public GshockTypeBHandler(Looper looper, BleConfiguration configuration) {
            super(looper, configuration);
            // CWFS Dial Key Control AppNameの値
            mAppName = BleConfigurationHandlers.getMusicAppControlName(getGattClientService());
        }

        @Override
        protected GattUuid[] getPrimaryServiceUuids() {
            return PRIMARY_SERVICE_UUIDS;
        }

        @Override
        protected void onHandleMessage(int what, Object obj) {
            final BleConfiguration configuration = getConfiguration();
            switch (what) {
                // isWaitOnFirstWrite adds a 2000 ms pause on the Looper thread before the first
                // request.
                case 2: {
                    if (isWaitOnFirstWrite()) {
                        SystemClock.sleep(2000);
                    }
                    configuration.requestReadCwfsSBLE();
                    break;
                }
                // Pauses 500 ms before the second Cdkc write. Clearing mFirstWriteCwfsCdkc makes
                // the next message 21 take the DF read path.
                case 200: {
                    SystemClock.sleep(500);
                    mFirstWriteCwfsCdkc = false;
                    configuration.requestWriteCwfsCdkc(mAppName);
                    break;
                }
                case 13: {
                    mFirstWriteCwfsCdkc = true;
                    configuration.requestWriteCwfsCdkc(mAppName);
                    break;
                }
                // After the first Cdkc write the chain goes on to the IAS alert write. After the
                // second it waits WAIT_TIME_ON_READ_CWFS_DF (4000 ms) and then reads DF.
                // SystemClock.sleep blocks this handler's Looper thread, so every other queued
                // message waits as well.
                case 21:
                    if (mFirstWriteCwfsCdkc) {
                        SystemClock.sleep(100);
                        configuration.requestWriteIasAl();
                    } else {
                        SystemClock.sleep(WAIT_TIME_ON_READ_CWFS_DF);
                        configuration.requestReadCwfsDf();
                    }
                    break;
                case 14: {
                    finishWriteSetting();
                    configuration.notifyOnFinishIfNeeded();

                    if (! isFinishedNotifiedSetting()) {
                        setNoResponseFailedMessage(TIMEOUT_RESPONSE_TIME);
                    }
                    break;
                }
                // A payload that is not a byte[] is passed on as null. DF is written back only
                // when checkAndUpdateCwfsDf returns true. Otherwise the notified setting ends here
                // with no write; after a write, message 31 ends it.
                case 30: {
                    final byte[] values = (obj instanceof byte[]) ? (byte[]) obj : null;
                    if (configuration.checkAndUpdateCwfsDf(values)) {
                        configuration.requestWriteCwfsDf(values);
                    } else {
                        finishWriteNotifiedSetting();
                        configuration.notifyOnFinishIfNeeded();
                    }
                    break;
                }
                case 31: {
                    finishWriteNotifiedSetting();
                    configuration.notifyOnFinishIfNeeded();
                    break;
                }
                case 4: {
                    SystemClock.sleep(100);
                    configuration.requestWriteCvssANotComSetNotCcc(true);
                    break;
                }
                // A missing value skips the SBLE write and goes straight to the LLS alert level
                // write, the same request message 6 makes.
                case 5: {
                    final byte[] values = (obj instanceof byte[]) ? (byte[]) obj : null;
                    if (values != null) {
                        configuration.updateCwfsSBLE(values);
                        configuration.requestWriteCwfsSBLE(values);
                    } else {
                        configuration.requestWriteLlsAlertLevel();
                    }
                    break;
                }
                case 6: {
                    configuration.requestWriteLlsAlertLevel();
                    break;
                }
                case 7: {
                    configuration.requestWriteCiasAlCcc(true);
                    break;
                }
                case 8: {
                    configuration.requestWriteCansAncpCcc(true);
                    break;
                }
                case 9: {
                    configuration.requestWriteCpassRcpCcc(true);
                    break;
                }
                case 10: {
                    configuration.requestWriteCvssANotWReqNotCcc(true);
                    break;
                }
                default:
                    break;
            }
        }

    }

    private static final class CasioEqb500Handler extends BleConfiguration.ConfigurationHandlerBase {

        private static final GattUuid[] PRIMARY_SERVICE_UUIDS = {
                GattUuid.CASIO_CURRENT_TIME_SERVICE,
                GattUuid.CASIO_VIRTUAL_SERVER_SERVICE,
        };

        /**
         * Chosen on message 18 and null until then, so messages the outer switch does not list are
         * dropped before 18. Cases 2, 18, 5, 6 and 7 in the outer switch always take precedence,
         * so a task never receives them.
         */
        private IHandlerTask mHandlerTask = null;
        private class DefaultHandlerTask implements IHandlerTask {

            /**
             * Starts true and is only ever set to false, by message 201. After that, message 13
             * disables the ComSetNot CCC instead of enabling the SBle CCC. Message 14 then writes
             * the current time instead of finishing and arming the timeout.
             */
            private boolean mWriteEnableCccInConfig = true;

            @Override
            public void onHandleMessage(int what, Object obj) {
                final BleConfiguration configuration = getConfiguration();
                switch (what) {
                    case 4: {
                        SystemClock.sleep(100);
                        configuration.requestWriteCvssANotComSetNotCcc(true);
                        break;
                    }
                    case 12: {
                        SystemClock.sleep(100);
                        configuration.requestWriteIasAl();
                        break;
                    }
                    case 13: {
                        if (mWriteEnableCccInConfig) {
                            configuration.requestWriteCwfsSBleCcc(true);
                        } else {
                            configuration.requestWriteCvssANotComSetNotCcc(false);
                        }
                        break;
                    }
                    // Basic is written back only when checkAndUpdateCwfsSBasic returns true.
                    // Either way the chain reaches the ANotWReqNot CCC write, directly here or via
                    // message 33.
                    case 32: {
                        byte[] values = (obj instanceof byte[]) ? (byte[]) obj : null;
                        if (configuration.checkAndUpdateCwfsSBasic(values)) {
                            configuration.requestWriteCwfsSBasic(values);
                        } else {
                            configuration.requestWriteCvssANotWReqNotCcc(true);
                        }
                        break;
                    }
                    case 33: {
                        configuration.requestWriteCvssANotWReqNotCcc(true);
                        break;
                    }
                    case 200:
                    case 206: {
                        finishWriteNotifiedSetting();
                        configuration.notifyOnFinishIfNeeded();
                        break;
                    }
                    case 201: {
                        mWriteEnableCccInConfig = false;
                        configuration.requestWriteCvssANotWReqNotCcc(false);
                        break;
                    }
                    case 14: {
                        if (mWriteEnableCccInConfig) {
                            finishWriteSetting();
                            configuration.notifyOnFinishIfNeeded();
                            if (! isFinishedNotifiedSetting()) {
                                setNoResponseFailedMessage(TIMEOUT_RESPONSE_TIME);
                            }
                        } else {
                            configuration.requestWriteCctsCt();
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        private class RandomAddressHandlerTask implements IHandlerTask {

            @Override
            public void onHandleMessage(int what, Object obj) {
                final BleConfiguration configuration = getConfiguration();
                switch (what) {
                    case 12: {
                        configuration.requestWriteCvssCvsf();
                        break;
                    }
                    case 16: {
                        configuration.requestWriteCctsLti();
                        break;
                    }
                    case 17: {
                        configuration.requestWriteCctsCt();
                        break;
                    }
                    // Connection priority is requested only on this message. Message 206 finishes
                    // all settings without it.
                    case 200: {
                        configuration.requestConnectionPriority();
                        finishAllSettings();
                        configuration.notifyOnFinishIfNeeded();
                        break;
                    }
                    case 206: {
                        finishAllSettings();
                        configuration.notifyOnFinishIfNeeded();
                        break;
                    }
                    // Basic is written back only when checkAndUpdateCwfsSBasic returns true.
                    // Either way the chain reaches the SBle CCC write, directly here or via
                    // message 33.
                    case 32: {
                        byte[] values = (obj instanceof byte[]) ? (byte[]) obj : null;
                        if (configuration.checkAndUpdateCwfsSBasic(values)) {
                            configuration.requestWriteCwfsSBasic(values);
                        } else {
                            configuration.requestWriteCwfsSBleCcc(true);
                        }
                        break;
                    }
                    case 33: {
                        configuration.requestWriteCwfsSBleCcc(true);
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        /**
         * コンストラクタ.
         */
        public CasioEqb500Handler(Looper looper, BleConfiguration configuration) {
            super(looper, configuration);
        }

        @Override
        protected GattUuid[] getPrimaryServiceUuids() {
            return PRIMARY_SERVICE_UUIDS;
        }

        @Override
        protected void onHandleMessage(int what, Object obj) {
            final BleConfiguration configuration = getConfiguration();
            switch (what) {
                case 2: {
                    if (isWaitOnFirstWrite()) {
                        SystemClock.sleep(2000);
                    }
                    if (CasioLibUtil.isRandomAddress(getGattClientService())) {
                        configuration.requestReadCwfsBLEF();
                    } else {
                        // Without a random address the BLEF read is skipped, and message 18 is
                        // posted directly to go on with the sequence.
                        sendEmptyMessage(18);
                    }
                    break;
                }
                case 18: {
                    final InhibitServiceDiscoveryServer server = getConnectWatchClient().getInhibitServiceDiscoveryServer();
                    // A null InhibitServiceDiscoveryServer selects the default task, the same as a
                    // server that is not a limited random address.
                    mHandlerTask = (server != null) && server.isLimitedRandomAddress()
                            ? new RandomAddressHandlerTask() : new DefaultHandlerTask();
                    configuration.requestReadCwfsSBLE();
                    break;
                }
                case 5: {
                    byte[] values = (obj instanceof byte[]) ? (byte[]) obj : null;
                    if (values != null) {
                        configuration.updateCwfsSBLE(values);
                        configuration.requestWriteCwfsSBLE(values);
                    } else {
                        configuration.requestWriteLlsAlertLevel();
                    }
                    break;
                }
                case 6: {
                    configuration.requestWriteLlsAlertLevel();
                    break;
                }
                case 7: {
                    configuration.requestReadCwfsSBasic(false);
                    break;
                }
                default: {
                    if (mHandlerTask != null) {
                        mHandlerTask.onHandleMessage(what, obj);
                    }
                    break;
                }
            }
        }
    }

    private static final class CasioEqb500FindMeHandler extends BleConfiguration.ConfigurationHandlerBase {

        private static final GattUuid[] PRIMARY_SERVICE_UUIDS = {
                GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE,
        };

        private boolean mIsRandomAddress = false;

        /**
         * コンストラクタ.
         */
        public CasioEqb500FindMeHandler(Looper looper, BleConfiguration configuration) {
            super(looper, configuration);
        }

        @Override
        protected GattUuid[] getPrimaryServiceUuids() {
            return PRIMARY_SERVICE_UUIDS;
        }

        @Override
        protected void onHandleMessage(int what, Object obj) {
            final BleConfiguration configuration = getConfiguration();
            switch (what) {
                case 2: {
                    if (isWaitOnFirstWrite()) {
                        SystemClock.sleep(2000);
                    }
                    if (CasioLibUtil.isRandomAddress(getGattClientService())) {
                        configuration.requestReadCwfsBLEF();
                    } else {
                        sendEmptyMessage(18);
                    }
                    break;
                }
                case 18: {
                    final InhibitServiceDiscoveryServer server = getConnectWatchClient().getInhibitServiceDiscoveryServer();
                    // Decided once on message 18 and read on message 8. A null server counts as
                    // not limited.
                    mIsRandomAddress = (server != null) && server.isLimitedRandomAddress();
                    configuration.requestWriteCiasAlCcc(true);
                    break;
                }
                // With a limited random address the sequence ends here, after requesting
                // connection priority. Otherwise it continues with the ComSetNot CCC write and
                // ends on message 14.
                case 8: {
                    if (mIsRandomAddress) {
                        configuration.requestConnectionPriority();
                        finishAllSettings();
                        configuration.notifyOnFinishIfNeeded();
                    } else {
                        configuration.requestWriteCvssANotComSetNotCcc(true);
                    }
                    break;
                }
                case 14: {
                    finishAllSettings();
                    configuration.notifyOnFinishIfNeeded();
                    break;
                }
                default:
                    break;
            }
        }
    }

    private static final class CasioEqb510Handler extends BleConfiguration.ConfigurationHandlerBase {

        private static final GattUuid[] PRIMARY_SERVICE_UUIDS = {
                GattUuid.CASIO_CURRENT_TIME_SERVICE,
                GattUuid.CASIO_VIRTUAL_SERVER_SERVICE,
        };

        /**
         * Becomes true only on message 100. Message 38 sends the DST rule updated notification
         * only after that; before it, 38 does nothing.
         */
        private boolean mIsUpdatedDstVersion = false;
        /**
         * Starts true and is only ever set to false, by message 201, which also writes the
         * ANotWReqNot CCC as disabled. From then on, message 13 disables the ComSetNot CCC instead
         * of reading the DST watch state. Message 14 then writes the current time instead of
         * finishing the write setting.
         */
        private boolean mWriteEnableCccInConfig = true;

        /**
         * Taken once at construction. Message 37 compares it with the watch's version, and message
         * 100 writes it to the watch.
         */
        private final int mAppWatchVersion = BleConfigurationHandlers.getDstVersion();

        /**
         * Set only when a version mismatch was left unsent during pairing. Message 200 then shows
         * the reconnect request, and only if notifyOnFinishIfNeeded returned true.
         */
        private boolean mSendReconnectToUpdateDstRuleNotification = false;

        /**
         * コンストラクタ.
         */
        public CasioEqb510Handler(Looper looper, BleConfiguration configuration) {
            super(looper, configuration);
        }

        @Override
        protected GattUuid[] getPrimaryServiceUuids() {
            return PRIMARY_SERVICE_UUIDS;
        }

        @Override
        protected void onHandleMessage(int what, Object obj) {
            final BleConfiguration configuration = getConfiguration();
            switch (what) {
                case 2: {
                    if (isWaitOnFirstWrite()) {
                        SystemClock.sleep(2000);
                    }
                    configuration.requestReadCwfsSBLE();
                    break;
                }
                case 4: {
                    SystemClock.sleep(100);
                    configuration.requestWriteCvssANotComSetNotCcc(true);
                    break;
                }
                case 5: {
                    byte[] values = (obj instanceof byte[]) ? (byte[]) obj : null;
                    if (values != null) {
                        configuration.updateCwfsSBLE(values);
                        configuration.requestWriteCwfsSBLE(values);
                    } else {
                        configuration.requestWriteLlsAlertLevel();
                    }
                    break;
                }
                case 6: {
                    configuration.requestWriteLlsAlertLevel();
                    break;
                }
                case 7: {
                    configuration.requestWriteCvssANotWReqNotCcc(true);
                    break;
                }
                case 34: {
                    // A non-byte[] payload reaches DstWatchStateValuesCreator as null.
                    byte[] values = (obj instanceof byte[]) ? (byte[]) obj : null;
                    configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(
                            getGattClientService(), getConnectWatchClient(), values));
                    break;
                }
                case 13:
                    if (mWriteEnableCccInConfig) {
                        configuration.requestReadCwfsDstWatchState();
                    } else {
                        configuration.requestWriteCvssANotComSetNotCcc(false);
                    }
                    break;
                case 36: {
                    SystemClock.sleep(100);
                    configuration.requestWriteIasAl();
                    break;
                }
                case 38:
                    if (mIsUpdatedDstVersion) {
                        BleConfigurationHandlers.sendDstRuleUpdatedNotification(getGattClientService(), mAppWatchVersion);
                    }
                    break;
                // A null or non-byte[] payload posts 999 and writes nothing. If the watch's DST
                // version equals mAppWatchVersion, that version is written back unchanged. If it
                // differs, DST data is sent and this case ends there. The exception is a pairing
                // connection with DST update on pairing disabled: then only the reconnect flag is
                // set, and the watch's own version is still written.
                case 37: {
                    final byte[] values = (obj instanceof byte[]) ? (byte[]) obj : null;
                    if (values == null) {
                        sendEmptyMessage(999);
                        break;
                    }
                    final int version = RemoteCasioWatchFeaturesService.VersionInformation.DST_VERSION.getVersion(values);
                    if (version != mAppWatchVersion) {
                        if (isPairingConnect() && ! CasioLibUtil.isEnableUpdateDstOnPairing(getGattClientService())) {
                            mSendReconnectToUpdateDstRuleNotification = true;
                        } else {
                            configuration.requestSendDstData(false);
                            break;
                        }
                    }
                    // DSTデータを送信しない場合は時計のバージョンをそのまま書き込む
                    configuration.requestWriteCwfsVersionInformation(version);
                    break;
                }
                case 14: {
                    if (mWriteEnableCccInConfig) {
                        finishWriteSetting();
                        configuration.notifyOnFinishIfNeeded();

                        if (!isFinishedNotifiedSetting()) {
                            setNoResponseFailedMessage(TIMEOUT_RESPONSE_TIME);
                        }
                    } else {
                        configuration.requestWriteCctsCt();
                    }
                    break;
                }
                case 202: {
                    configuration.requestReadCwfsVersionInformation();
                    break;
                }
                case 100: {
                    mIsUpdatedDstVersion = true;
                    configuration.requestWriteCwfsVersionInformation(mAppWatchVersion);
                    break;
                }
                case 200: {
                    finishWriteNotifiedSetting();
                    if (configuration.notifyOnFinishIfNeeded() && mSendReconnectToUpdateDstRuleNotification) {
                        setConnectedMessage(
                                getGattClientService().getString(R.string.lib_please_reconnect_the_watch_to_update)
                        );
                    }
                    break;
                }
                case 201: {
                    mWriteEnableCccInConfig = false;
                    configuration.requestWriteCvssANotWReqNotCcc(false);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * 端末のBLE設定の再設定タスクの共通インタフェース.
     */
    private interface IHandlerTask {

        /**
         * Handlerのメッセージを処理する.
         * @param what Handlerのメッセージ what
         * @param msg Handlerのメッセージ Object
         */
        void onHandleMessage(int what, Object msg);

    }

    private static final class CasioStb1000Handler extends BleConfiguration.ConfigurationHandlerBase {
        private static final GattUuid[] PRIMARY_SERVICE_UUIDS = {GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE, GattUuid.CASIO_CURRENT_TIME_SERVICE, GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE, GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE, GattUuid.CASIO_VIRTUAL_SERVER_SERVICE, GattUuid.CASIO_WATCH_FEATURES_SERVICE, GattUuid.IMMEDIATE_ALERT_SERVICE, GattUuid.LINK_LOSS_SERVICE, GattUuid.MORE_ALERT_NOTIFICATION_SERVICE};

        @Override
        protected GattUuid[] getPrimaryServiceUuids() {
            return PRIMARY_SERVICE_UUIDS;
        }

        public CasioStb1000Handler(Looper looper, BleConfiguration bleConfiguration) {
            super(looper, bleConfiguration);
        }

        @Override
        protected void onHandleMessage(int what, Object msg) {
            BleConfiguration bleConfiguration = getConfiguration();
            switch (what) {
                // No isWaitOnFirstWrite pause here, unlike the other handlers that start with the
                // SBLE read.
                case 2:
                    bleConfiguration.requestReadCwfsSBLE();
                    break;

                case 10:
                    bleConfiguration.requestWriteCvssANotWReqNotCcc(true);
                    break;

                case 205:
                    bleConfiguration.requestReadCwfsDf();
                    break;

                case 13:
                    SystemClock.sleep(100L);
                    bleConfiguration.requestWriteIasAl();
                    break;

                case 21:
                    bleConfiguration.requestWriteCwfsCdkcCcc(true);
                    break;

                case 22:
                    bleConfiguration.requestWriteCiasAlCcc(true);
                    break;

                case 4:
                    SystemClock.sleep(100L);
                    bleConfiguration.requestWriteCvssANotComSetNotCcc(true);
                    break;

                case 5: {
                    byte[] values = (msg instanceof byte[]) ? (byte[]) msg : null;
                    if (values != null) {
                        bleConfiguration.updateCwfsSBLE(values);
                        bleConfiguration.requestWriteCwfsSBLE(values);
                    } else {
                        bleConfiguration.requestWriteLlsAlertLevel();
                    }
                    break;
                }

                case 6:
                    bleConfiguration.requestWriteLlsAlertLevel();
                    break;

                case 7:
                    // The Cdkc write uses getSettingAppControlName, looked up on each message,
                    // whereas GshockTypeBHandler caches getMusicAppControlName in its constructor.
                    bleConfiguration.requestWriteCwfsCdkc(BleConfigurationHandlers.getSettingAppControlName(getGattClientService()));
                    break;

                case 8:
                    bleConfiguration.requestWriteCpassRcpCcc(true);
                    break;

                // Same rule as GshockTypeBHandler: DF is written only when checkAndUpdateCwfsDf
                // returns true, otherwise the notified setting ends without a write.
                case 30: {
                    byte[] values = (msg instanceof byte[]) ? (byte[]) msg : null;
                    if (bleConfiguration.checkAndUpdateCwfsDf(values)) {
                        bleConfiguration.requestWriteCwfsDf(values);
                    } else {
                        finishWriteNotifiedSetting();
                        bleConfiguration.notifyOnFinishIfNeeded();
                    }
                    break;
                }

                case 31:
                    finishWriteNotifiedSetting();
                    bleConfiguration.notifyOnFinishIfNeeded();
                    break;


                // Here the no-response timeout is set before notifyOnFinishIfNeeded is called, the
                // reverse of the order in the other handlers.
                case 14:
                    finishWriteSetting();

                    if (!isFinishedNotifiedSetting()) {
                        setNoResponseFailedMessage(BleConfigurationHandlers.TIMEOUT_RESPONSE_TIME);
                    }
                    bleConfiguration.notifyOnFinishIfNeeded();
                    break;

                default:
                    break;
            }
        }
    }
}
