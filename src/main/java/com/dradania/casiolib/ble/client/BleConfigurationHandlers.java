/*
 * Builds and runs the model-specific configuration sequences that follow a watch connection.
 * createHandler maps a device type, and for three models the connect type, to one handler class
 * bound to a Looper and to the shared BleConfiguration. Each handler receives numbered messages,
 * usually carrying the result of the last step. It answers each one with the next request on that
 * configuration or by posting another message to itself, so the order of steps lives in the switch
 * cases. The all-features models share UseAllFeaturesModelHandlerBase, which swaps an IHandlerTask
 * from a first-half task to a second-half task chosen by the kinds-of-connection value read from
 * the watch. Every sequence ends through the finish methods and notifyOnFinishIfNeeded, and many
 * branches post message 999 when a payload has the wrong type or a check fails.
 */
package com.dradania.casiolib.ble.client;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dradania.casiolib.R;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.location.LocationAndHeightServer;
import com.dradania.casiolib.location.LocationUtils;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** デバイス種別ごとのコンフィギュレーションハンドラー群です。 */
public class BleConfigurationHandlers {
    /** 通知設定後のWait時間(ms) */
    private static final int WAIT_TIME_AFTER_NOTIFIED_SETTING = 500;

    /** Bluetooth設定が変更された後の最初のコマンドのWait時間(ms) */
    private static final int WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED = 2000;

    /** 設定完了時のWait時間(ms) */
    private static final int WAIT_TIME_ON_FINISHED = 1500;

    /** IAS-AL書き込みのWait時間(ms) */
    private static final int WAIT_TIME_WRITE_IAS_AL = 100;

    /** レスポンスタイムアウト時間(ms) */
    private static final long TIMEOUT_RESPONSE_TIME_AT_OLD = TimeUnit.SECONDS.toMillis(25);
    /**
     * Sixty seconds, so 60000 ms. It is passed to setNoResponseFailedMessage by the handlers that
     * still wait for notified settings after finishWriteSetting. The 25-second value above is used
     * instead only by GshockTypeAHandler.
     */
    private static final long TIMEOUT_RESPONSE_TIME = TimeUnit.SECONDS.toMillis(60);

    /** Find Me時のレスポンスタイムアウト時間(ms) */
    private static final long TIMEOUT_RESPONSE_TIME_AT_FIND_ME = TimeUnit.SECONDS.toMillis(10);

    /** 内部処理用インターフェースです。 */
    private static interface IHandlerTask {
        /**
         * Receives the same message id and payload as the owning handler. The owner swaps task
         * instances to change which switch answers a message, so one id can lead to different next
         * steps in different phases of the same connection.
         */
        public void onHandleMessage(int msg, Object obj);
    }

    /**
     * コンフィギュレーションのハンドラーを生成します。
     * @param deviceType デバイスのモデルデータ
     * @param connectType 接続タイプ
     * @param looper 実行するスレッドのLooper
     * @param baseHandler Handlerの基本処理クラスのインスタンス
     * @return 生成したインスタンス
     */
    public static BleConfiguration.ConfigurationHandlerBase createHandler(CasioLibUtil.DeviceType deviceType, ConnectWatchClient.ConnectType connectType, Looper looper, BleConfiguration baseHandler) {
        // A null device type falls back to GSHOCK_TYPE_A_2KEY, so a missing model still gets
        // GshockTypeAHandler instead of reaching the default branch and throwing.
        if (deviceType == null) {
            deviceType = CasioLibUtil.DeviceType.GSHOCK_TYPE_A_2KEY;
        }
        Log.d(Log.Tag.BLUETOOTH , "Configuration DegviceType=" + deviceType + ", ConnectType=" + connectType);
        // Several device types share one handler class. Only three cases below look at
        // connectType, and each of those sends every value other than NORMAL to the same FindMe
        // handler.
        switch (deviceType) {
            case GSHOCK_TYPE_A_2KEY:
            case GSHOCK_TYPE_A_3KEY:
                return new GshockTypeAHandler(looper, baseHandler);

            case GSHOCK_TYPE_B_2KEY:
            case GSHOCK_TYPE_B_3KEY:
                return new GshockTypeBHandler(looper, baseHandler);

            case CASIO_STB_1000:
                return new CasioStb1000Handler(looper, baseHandler);

            case CASIO_EQB_500:
                // The comparison is by identity with NORMAL, so a null connectType also takes the
                // else branch and gets CasioEqb500FindMeHandler, which declares just one primary
                // service.
                if (connectType == ConnectWatchClient.ConnectType.NORMAL) {
                    return new CasioEqb500Handler(looper, baseHandler);
                } else {
                    return new CasioEqb500FindMeHandler(looper, baseHandler);
                }

            case CASIO_EQB_510:
                // Same split as the case above. The non-NORMAL branch reuses the FindMe handler
                // rather than a model-specific one.
                if (connectType == ConnectWatchClient.ConnectType.NORMAL) {
                    return new CasioEqb510Handler(looper, baseHandler);
                } else {
                    return new CasioEqb500FindMeHandler(looper, baseHandler);
                }

            case CASIO_ECB_500:
                // Same split again. All three models go through CasioEqb500FindMeHandler whenever
                // connectType is not NORMAL.
                if (connectType == ConnectWatchClient.ConnectType.NORMAL) {
                    return new CasioEcb500Handler(looper, baseHandler);
                } else {
                    return new CasioEqb500FindMeHandler(looper, baseHandler);
                }

            case SHEEN_SHB_100:
            case SHEEN_SHB_200:
            case CASIO_EQB_600:
            case CASIO_EQB_700:
                return new CasioShb100Handler(looper, baseHandler);

            case CASIO_EQB_501:
                // The false flag makes QW5519Handler answer message 6 by posting message 43 itself
                // with no payload. No module ID is read for this type, and the analytics decision
                // in case 43 runs at once.
                return new QW5519Handler(looper, baseHandler, false);

            case GST_B100:
                // With true, message 6 issues requestReadCwfsModuleId first, so case 43 later
                // receives the module ID bytes and can update the stored WatchInfo.
                return new QW5519Handler(looper, baseHandler, true);

            case GPW_2000:
            case MRG_G2000:
            case OCW_G2000:
                return new QW5501Handler(looper, baseHandler);

            case MODID_TEST_5501:
                return new ModidTest5501Handler(looper, baseHandler);

            case MRG_B1000:
            case LIW_B1000:
            case OCW_S4000:
            case MTG_B1000:
            case OCW_T3000:
            case OCW_T4000:
                return new QW5526Handler(looper, baseHandler);

            case GBA_800:
            case BSA_B100:
            case GBD_800:
            case GMA_B800:
            case GMD_B800:
                return new QW5554Handler(looper, baseHandler);

            case GPR_B1000:
                return new QW3452Handler(looper, baseHandler);

            case GMW_B5000:
            case GW_B5600:
            case GR_B100:
            case ECB_800:
            case ECB_900:
            case GST_B200:
            case GST_B300:
                return new QW3459_5536Handler(looper, baseHandler);

            case GMC_B100:
            case GG_B100:
            case PRT_B50:
            case GR_B200:
                return new QW5594Handler(looper, baseHandler);

            case GWR_B1000:
            case OCW_T200:
                return new QW5588Handler(looper, baseHandler);

            case OCW_S5000:
            case OCW_B1200:
                return new QW5603Handler(looper, baseHandler);

            case EQB_1000:
            case EQB_1100:
            case EQB_1200:
                return new QW5604Handler(looper, baseHandler);

            case OCW_B1300:
            case OCW_B1400:
                // These two types map to QW5603Handler, the same class that the two types a few
                // cases above use.
                return new QW5603Handler(looper, baseHandler);

            case GBD_H1000:
            case GBD_100:
            case GBX_100:
                return new QW3475Handler(looper, baseHandler);

            case ECB_10:
            case ECB_20:
                return new QW5618Handler(looper, baseHandler);

            case GWF_A1000:
            case OCW_P2000:
            case MRG_B2000:
            case MTG_B2000:
                return new QW5623_5624Handler(looper, baseHandler);

            case PRT_B70:
                return new QW5602Handler(looper, baseHandler);

            case GST_B400:
            case ECB_S100:
            case MSG_B100:
                return new QW5657Handler(looper, baseHandler);

            // Any enum value not listed here throws UnsupportedOperationException, so
            // createHandler never returns null.
            default:
                throw new UnsupportedOperationException("Unsupported device type:" + deviceType);
        }
    }

    /**
     * Reads the DST rule version held in the shared air data through the CasioLib singleton.
     * Handlers capture it once in a final field during construction and compare it with the
     * version read from the watch in their message 37 cases.
     */
    public static int getDstVersion() {
        return CasioLib.getInstance().getAirData().getDstInfo().getDstVersion().getWatchVersion();
    }

    /**
     * Resolves the string resource whose id is held in the library config. GshockTypeBHandler
     * writes this name through requestWriteCwfsCdkc on two separate occasions.
     */
    private static String getMusicAppControlName(Context context) {
        return context.getString(CasioLib.getInstance().getConfig().mNameOfApplicationResId);
    }

    /**
     * Returns the stored preference value. CasioStb1000Handler uses it for its single
     * requestWriteCwfsCdkc call in message 7.
     */
    private static String getSettingAppControlName(Context context) {
        return CasioLibPrefs.getAppControlName(context);
    }

    /**
     * Shows a user notification with the time-zone string resource and passes the constant third
     * argument to notifyMessage unchanged. newVersion only appears in the log line, so it does not
     * change what the user sees.
     */
    private static void sendDstRuleUpdatedNotification(Context context, int newVersion) {
        Log.d(Log.Tag.BLUETOOTH, "sendDstRuleUpdatedNotification()");
        CasioLibUtil.notifyMessage(context, context.getString(R.string.lib_the_watch_s_time_zone), 3);
        Log.d(Log.Tag.OTHER, "[WDEF] new watch-ver=" + newVersion);
    }

    /**
     * Only kind 3 changes anything: it appends an auto-connect history entry to the stored
     * WatchInfo and pushes it back through updateWatchInfo. Every other kind, including -1 before
     * any value was read, leaves the stored data untouched.
     */
    private static void updateWatchDataOnConnected(BleConfiguration.ConfigurationHandlerBase handler, int kindsOfConnection) {
        WatchInfo watchInfo = handler.getConfiguration().getWatchInfo();
        if (kindsOfConnection == 3) {
            watchInfo.addAutoConnectHistory();
            handler.getGattClientService().updateWatchInfo(watchInfo);
        }
    }

    /** ModidTest5501の終了要求を送るタイムアウト処理です。 */
    public static class ModidTest5501TerminateTimeoutTask implements Runnable {
        /** タイムアウト時間(ms) */
        public static final long TIMEOUT = 2000;

        /**
         * The client's state and server are read again at run time rather than captured here, so a
         * task posted with a delay sees the connection as it is when run executes.
         */
        private final ConnectWatchClient mConnectWatchClient;

        public ModidTest5501TerminateTimeoutTask(ConnectWatchClient connectWatchClient) {
            mConnectWatchClient = connectWatchClient;
        }

        @Override
        public void run() {
            Log.d(Log.Tag.BLUETOOTH, "ModidTest5501TerminateTimeoutTask run()");
            RemoteCasioAllFeaturesServer casioAllFeaturesServer = mConnectWatchClient.getCasioAllFeaturesServer();
            // The write goes out only while a server object exists and the state is CONNECTED.
            // Otherwise run has no effect, so a run arriving after disconnection sends nothing.
            if (casioAllFeaturesServer != null && mConnectWatchClient.getConnectionState() == ConnectWatchClient.ConnectionState.CONNECTED) {
                casioAllFeaturesServer.writeRequest((byte)0xFF, new byte[] {0x00});
            }
        }
    }

    /** (内部用)ModidTest5501のハンドラーです。 */
    private static final class ModidTest5501Handler extends BleConfiguration.ConfigurationHandlerBase {
        /**
         * Only the watch-features service is listed for this test handler, the same single service
         * that UseAllFeaturesModelHandlerBase declares.
         */
        private static final BleConstants.GattUuid[] PRIMARY_SERVICE_UUIDS = {BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE};

        /**
         * コンストラクタ
         *
         * @param baseHandler Handlerの基本処理クラスのインスタンス
         */
        public ModidTest5501Handler(Looper looper, BleConfiguration baseHandler) {
            super(looper, baseHandler);
        }

        @Override
        protected BleConstants.GattUuid[] getPrimaryServiceUuids() {
            return PRIMARY_SERVICE_UUIDS;
        }

        /**
         * Each message answers with exactly one request or with the finishing calls. No case here
         * posts another message, so the sequence advances only through the ids that come back for
         * each request.
         */
        @Override
        protected void onHandleMessage(int msg, Object obj) {
            BleConfiguration baseHandler = getConfiguration();
            switch (msg) {
                case 2:
                    // When isWaitOnFirstWrite is true, this thread is blocked for
                    // WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED, 2000 ms, before the first
                    // request. The sleep also holds back every other message queued on this looper
                    // for that time.
                    if (isWaitOnFirstWrite()) {
                        SystemClock.sleep(WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED);
                    }
                    // requestWriteCwfsAfCcc(true) is the first request of this sequence. The reads
                    // of version, kisyu data, device name and module ID in the cases below follow
                    // from the messages the configuration sends back.
                    baseHandler.requestWriteCwfsAfCcc(true);
                    break;

                case 3:
                    baseHandler.requestReadCwfsVersionInformation();
                    break;

                case 37:
                    baseHandler.requestReadCwfsKisyuDataInformation();
                    break;

                case 39:
                    baseHandler.requestReadGapsDn();
                    break;

                case 44:
                    baseHandler.requestReadCwfsModuleId();
                    break;

                // 全設定完了
                case 43:
                    // The cached remote values are copied into the connecting WatchInfo before
                    // finishAllSettings and notifyOnFinishIfNeeded, so they are already in place
                    // when completion is reported.
                    getConnectWatchClient().updateRemoteValueCacheToConnectingWatchInfo();
                    finishAllSettings();
                    baseHandler.notifyOnFinishIfNeeded();
                    break;

                default:
                    break;
            }
        }
    }

    /** (内部用)QW5657のハンドラーです。 */
    private static final class QW5657Handler extends UseAllFeaturesModelHandlerBase {
        /**
         * Private copy of the last watch-condition response. It stays null until message 46 stores
         * one, and while null, isEnableWatchCondition returns false and both condition-gated steps
         * are skipped.
         */
        private byte[] mWatchConditionValue = null;
        /**
         * Analytics info delivered with message 102. Message 36 reads it later to decide whether
         * to upload before writing the time.
         */
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;


        /**
         * コンストラクタ
         *
         * @param baseHandler Handlerの基本処理クラスのインスタンス
         */
        public QW5657Handler(Looper looper, BleConfiguration baseHandler) {
            super(looper, baseHandler);
        }

        /**
         * Returns true when the battery level is at least 18 or the temperature is zero or above.
         * For example, battery 20 with temperature -3 passes on battery alone, while battery 10
         * with temperature -1 fails, so the analytics transfer and air-data write are skipped.
         */
        private boolean isEnableWatchCondition() {
            if (mWatchConditionValue == null) {
                return false;
            }
            int batteryLevel = RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(mWatchConditionValue);
            int temperature = RemoteCasioWatchFeaturesService.getWatchConditionTemperature(mWatchConditionValue);
            boolean isCharging = (batteryLevel >= 18);
            boolean isHighTemp = (temperature >= 0);
            return isCharging || isHighTemp;
        }

        /**
         * Arrays.copyOf keeps a separate array, so later changes to the message payload do not
         * alter the stored condition. Callers pass only values that passed an instanceof byte[]
         * check.
         */
        private void setWatchConditionResult(byte[] response) {
            // Watch conditionをコピーする
            mWatchConditionValue = Arrays.copyOf(response, response.length);
        }

        /**
         * Returns a new task on each call. The base class installs it when startSecondHalfTask
         * reaches the regular second-half branch, so the per-connection state starts fresh.
         */
        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        /**
         * Regular second half for this model. The module ID is read and stored, then the watch
         * condition gates both the analytics transfer and the air-data write, then DST state and
         * current time are written before finishing on message 200.
         */
        private class SecondHalfConnectHandlerTask implements IHandlerTask {
            @Override
            public void onHandleMessage(int msg, Object obj) {
                BleConfiguration baseHandler = getConfiguration();
                // Cases that call sendEmptyMessage hand off directly without a request. Message 46
                // may post 102, and 102 may post 108, which jumps straight to reading the DST
                // watch state when the condition check fails.
                switch (msg) {
                    // SBLE設定値の更新と書き込み
                    case 5:
                        // A payload that is not a byte array cannot be written back, so message
                        // 999 is posted to this handler instead of continuing the sequence.
                        if (obj instanceof byte[]) {
                            // updateCwfsSBLE runs before the write, and both calls get the same
                            // array instance read from the watch.
                            baseHandler.updateCwfsSBLE((byte[]) obj);
                            baseHandler.requestWriteCwfsSBLE((byte[]) obj);
                        } else {
                            QW5657Handler.this.sendEmptyMessage(999);
                        }
                        break;

                    case 6:
                        baseHandler.requestReadCwfsModuleId();
                        break;

                    // DST Watch State値の書き込み
                    case 34:
                        // A missing or non-array payload becomes null and is still passed on. The
                        // creator chosen by isUseWT5City builds the values to write in either
                        // case.
                        byte[] dstData = (obj instanceof byte[]) ? (byte[])obj : null;
                        boolean isUseWT5City = getDeviceType().isUseWT5City();
                        DstWatchStateValuesCreator.DstWatchStateValues values = isUseWT5City
                                ? DstWatchStateValuesCreator.getDstWatchStateValuesOnWT5City(getGattClientService(), getConnectWatchClient(), dstData)
                                : DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), dstData);
                        baseHandler.requestWriteCwfsDstWatchStateValues(values);
                        break;

                    // 解析データをAWSへ送信し、時刻を書き込む
                    case 36:
                        // The upload needs all four checks to pass: info received in 102, a device
                        // type that sends analytics, a positive size per isEnableDataSize, and a
                        // locale for which isSimplifiedOnSystemLocale is false. The time write
                        // below happens whether or not the upload ran.
                        if (mWatchGoogleAnalyticsInfo != null
                                && getDeviceType().isSendAnalyticsForAWS()
                                && mWatchGoogleAnalyticsInfo.isEnableDataSize()
                                && !LocationUtils.isSimplifiedOnSystemLocale()) {
                            WatchInfo storedWatchInfo = baseHandler.getWatchInfo();
                            getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, storedWatchInfo.getDevice());
                        }
                        int connectType = mKindsOfConnection;
                        // Kinds 3 and 4 use the no-wait current-time write. Every other kind,
                        // including 0 and 1, waits for the response.
                        if (connectType == 3 || connectType == 4) {
                            baseHandler.requestWriteCctsCtNoWaitResponse();
                        } else {
                            baseHandler.requestWriteCctsCt();
                        }
                        break;

                    // モジュールIDの更新
                    case 43:
                        if (obj instanceof byte[]) {
                            // The module ID bytes become a hex string without spaces. Only a
                            // non-empty value that differs from the stored one replaces it and
                            // clears the stored serial.
                            String moduleHax = CasioLibUtil.toHaxStringNoSpace((byte[])obj);
                            WatchInfo watchInfo = baseHandler.getWatchInfo();
                            GattClientService clientService = getGattClientService();
                            if (!TextUtils.isEmpty(moduleHax) && !moduleHax.equals(watchInfo.getModuleId())) {
                                watchInfo.setModuleId(moduleHax);
                                watchInfo.setSerial(null);
                                clientService.updateWatchInfo(watchInfo);
                            }

                            // The serial is requested whenever a module ID payload arrived, even
                            // if the ID is unchanged. The call is asynchronous, so the sequence
                            // continues without waiting for it.
                            baseHandler.requestGetSerialAsync();
                        }
                        // The watch condition is read even when the module ID payload was missing,
                        // so a bad module ID response does not stop the sequence here.
                        baseHandler.requestReadCwfsWatchCondition();
                        break;

                    // Watch Conditionの受信
                    case 46:
                        if (obj instanceof byte[]) {
                            setWatchConditionResult((byte[])obj);
                            // The transfer happens only when the condition passes, and the checks
                            // run in this order. A pending reset uses END with true, kinds 0 and 1
                            // use ABORT with true, kind 3 uses ABORT with false, and any other
                            // kind moves on to 102 without a transfer.
                            if (isEnableWatchCondition()) {
                                if (mIsNeedResetGoogleAnalyticsData) {
                                    baseHandler.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                                } else if (mKindsOfConnection == 0 || mKindsOfConnection == 1) {
                                    baseHandler.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                                } else if (mKindsOfConnection == 3) {
                                    baseHandler.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                                } else {
                                    sendEmptyMessage(102);
                                }
                            } else {
                                // A failed condition skips the transfer entirely. Message 102
                                // arrives with no payload, so the stored analytics info stays null
                                // unless set before.
                                sendEmptyMessage(102);
                            }
                        } else {
                            // A non-array condition payload posts 999 and leaves the previously
                            // stored condition in place.
                            sendEmptyMessage(999);
                        }
                        break;

                    case 102:
                        // Message 102 can arrive from this handler with no object or with
                        // analytics info from the transfer. Only the latter overwrites the stored
                        // info.
                        if (obj instanceof WatchGoogleAnalyticsInfo) {
                            mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) obj;
                        }
                        // The stored condition is checked again. If it fails, the air-data write
                        // is skipped and message 108 reads the DST watch state next.
                        if (isEnableWatchCondition()) {
                            baseHandler.requestWriteAirData(mKindsOfConnection);
                        } else {
                            sendEmptyMessage(108);
                        }
                        break;

                    case 108:
                        baseHandler.requestReadCwfsDstWatchState();
                        break;

                    // 全設定完了
                    case 200:
                        // Kinds 3 and 4 set SUCCESS_AND_DISCONNECT as the failure cause before
                        // finishing. Every other kind finishes with whatever cause was already
                        // set.
                        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        }
                        // Kind 3 also gets an auto-connect history entry here, written before
                        // finishAllSettings.
                        BleConfigurationHandlers.updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();
                        baseHandler.notifyOnFinishIfNeeded();
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /** (内部用)QW5602のハンドラーです。 */
    private static final class QW5602Handler extends UseAllFeaturesModelHandlerBase {
        /**
         * Set by message 102 when the fish-data step returns analytics info, and read by message
         * 36 for the upload check.
         */
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

        /**
         * コンストラクタ
         *
         * @param baseHandler Handlerの基本処理クラスのインスタンス
         */
        public QW5602Handler(Looper looper, BleConfiguration baseHandler) {
            super(looper, baseHandler);
        }

        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        private class SecondHalfConnectHandlerTask implements IHandlerTask {
            @Override
            public void onHandleMessage(int msg, Object obj) {
                // The qualified this is needed because the task is an inner class of the handler.
                // getConfiguration resolves to the enclosing QW5602Handler.
                BleConfiguration baseHandler = QW5602Handler.this.getConfiguration();
                switch (msg) {
                    // SBLE設定値の更新と書き込み
                    case 5:
                        if (obj instanceof byte[]) {
                            baseHandler.updateCwfsSBLE((byte[]) obj);
                            baseHandler.requestWriteCwfsSBLE((byte[]) obj);
                        } else {
                            QW5602Handler.this.sendEmptyMessage(999);
                        }
                        break;

                    // 解析データの転送
                    case 6:
                        // In this model, message 6 starts the analytics transfer instead of a
                        // module ID read. The branches match the other handlers: reset uses END,
                        // kinds 0 and 1 use ABORT with true, kind 3 uses ABORT with false, and any
                        // other kind posts 102.
                        if (mIsNeedResetGoogleAnalyticsData) {
                            baseHandler.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                        } else if (mKindsOfConnection == 0 || mKindsOfConnection == 1) {
                            baseHandler.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                        } else if (mKindsOfConnection == 3) {
                            baseHandler.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                        } else {
                            sendEmptyMessage(102);
                        }
                        break;

                    // DST Watch State値の書き込み
                    case 34:
                        // Null is passed on when the payload is not a byte array. isUseWT5City
                        // picks which creator builds the values.
                        byte[] dstData = (obj instanceof byte[]) ? (byte[])obj : null;
                        boolean isUseWT5City = getDeviceType().isUseWT5City();
                        DstWatchStateValuesCreator.DstWatchStateValues values = isUseWT5City
                                ? DstWatchStateValuesCreator.getDstWatchStateValuesOnWT5City(getGattClientService(), getConnectWatchClient(), dstData)
                                : DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), dstData);
                        baseHandler.requestWriteCwfsDstWatchStateValues(values);
                        break;

                    // 解析データをAWSへ送信する
                    case 36:
                        // The upload goes out only if all four checks pass. The branch below then
                        // picks the next step by kind.
                        if (mWatchGoogleAnalyticsInfo != null
                                && getDeviceType().isSendAnalyticsForAWS()
                                && mWatchGoogleAnalyticsInfo.isEnableDataSize()
                                && !LocationUtils.isSimplifiedOnSystemLocale()) {
                            WatchInfo storedWatchInfo = baseHandler.getWatchInfo();
                            getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, storedWatchInfo.getDevice());
                        }
                        int connectType = mKindsOfConnection;
                        // Kinds 0, 1 and 5 read SModeCustomize2. Every other kind posts 57, which
                        // goes on to the altimeter check and then to the time write.
                        if (connectType == 0 || connectType == 1 || connectType == 5) {
                            baseHandler.requestReadCwfsSModeCustomize2();
                        } else {
                            sendEmptyMessage(57);
                        }
                        break;

                    // 時刻の書き込み
                    case 52:
                        // Kinds 3 and 4 use the no-wait time write. All others wait for the
                        // response.
                        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
                            baseHandler.requestWriteCctsCtNoWaitResponse();
                        } else {
                            baseHandler.requestWriteCctsCt();
                        }
                        break;

                    // 高度補正
                    case 57:
                        // Only kind 3 starts altimeter correction. Any other kind posts 52 and
                        // goes straight to the time write.
                        if (mKindsOfConnection == 3) {
                            baseHandler.requestStartCorrectAltimeter();
                        } else {
                            sendEmptyMessage(52);
                        }
                        break;

                    // フィッシングデータ転送開始
                    case 102:
                        if (obj instanceof WatchGoogleAnalyticsInfo) {
                            mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) obj;
                        }
                        // Kind 4 skips the fish-data transfer. For example, with kind 4 the chain
                        // is 102, then 107, then 103, ending in requestWriteAirData without any
                        // fish or exercise transfer.
                        if (mKindsOfConnection != 4) {
                            baseHandler.requestTransFishData();
                        } else {
                            sendEmptyMessage(107);
                        }
                        break;

                    case 103:
                        // Air data is written with the current kind, so the write itself can
                        // depend on the connection type.
                        baseHandler.requestWriteAirData(mKindsOfConnection);
                        break;

                    // Exercise転送
                    case 107:
                        // Kind 4 skips the exercise transfer and posts 103. Every other kind
                        // requests the EXERCISE_QW5602 data type.
                        if (mKindsOfConnection == 4) {
                            sendEmptyMessage(103);
                        } else {
                            baseHandler.requestTransExerciseData(ConvoyDataReceiveServer.DataType.EXERCISE_QW5602);
                        }
                        break;

                    case 108:
                        baseHandler.requestReadCwfsDstWatchState();
                        break;

                    // 全設定完了
                    case 200:
                        // Kinds 3 and 4 set SUCCESS_AND_DISCONNECT before the shared finishing
                        // calls. updateWatchDataOnConnected adds history only for kind 3.
                        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        }
                        BleConfigurationHandlers.updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();
                        baseHandler.notifyOnFinishIfNeeded();
                        break;

                    default:
                        break;
                }
            }
        }
    }

/**
 * 時計通信処理に使用するHandler群をまとめて管理するクラス
 *
 */

	/**
	 * Model used:
	 * QW5623,5624
	 *
	 */
	private static final class QW5623_5624Handler extends UseAllFeaturesModelHandlerBase {

		/**
		 * Google Analytics Information.
		 */
		private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

		/**
		 * コンストラクター.
		 * @param looper The object to run the operation
		 * @param configuration Bleコンフィグレーションのオブジェクト
		 */
		public QW5623_5624Handler(final Looper looper, final BleConfiguration configuration) {
			super(looper, configuration);
		}

		/**
		 * 作成対象のHandlerTaskを返します。
		 * @return 作成したIHandlerTaskインスタンス
		 */
		@Override
		protected IHandlerTask getSecondHalfConnectHandlerTask() {
			return new SecondHalfConnectHandlerTask();
		}

		/**
		 * 接続処理後半のHandlerTask
		 *
		 */
		private class SecondHalfConnectHandlerTask implements IHandlerTask {

			// 時計状態のRead後にGoogle Analyticsデータ転送を行うかの可否を保持
			private boolean mReadWatchConditionAtFirst = true;

			/**
			 * 処理を実行します。
			 * @param msg Message ID.
			 * @param object Object passed as additional information.
			 */
			@Override
			public void onHandleMessage(final int msg, final Object object) {

				// The configuration is fetched once per message and used by every case below.
				final BleConfiguration configuration = getConfiguration();

				// Kinds 9 and 10 add the advertise and connection parameter steps before the
				// module ID read. Kinds 13 and 14 use the current-time-manager update instead of
				// the DST steps. mReadWatchConditionAtFirst keeps the analytics transfer to the
				// first watch-condition read.
				switch (msg) {
				case 5: {
					/* CWFS SBLE watch status */
					byte[] array = null;
					if (object instanceof byte[]) {
						array = (byte[]) object;
					}

					// A payload that is not a byte array posts 999. Otherwise the SBLE values are
					// updated and written back with the same array.
					if (array == null) {
						sendEmptyMessage(999);
					} else {
						configuration.updateCwfsSBLE(array);
						configuration.requestWriteCwfsSBLE(array);
					}
				}
					break;
				// Kinds 9 and 10 read the advertise parameters first and reach the module ID later
				// through message 54. Every other kind reads the module ID directly.
				case 6: {
					/* CWFS Advertise Parameter Manager / Module ID */
					if (mKindsOfConnection == 9 || mKindsOfConnection == 10) {
						configuration.requestReadCwfsAdvertiseParameterManager();
						break;
					}
					configuration.requestReadCwfsModuleId();
				}
					break;
				case 54:
					/* CWFS Module ID */
					configuration.requestReadCwfsModuleId();
					break;
				// Advertise parameter bytes are updated and written back. A wrong payload type
				// posts 999.
				case 55: {

					/* CWFS Advertise Parameter Manager */
					byte[] array = null;
					if (object instanceof byte[]) {
						array = (byte[]) object;
					}

					if (array == null) {
						sendEmptyMessage(999);
					} else {
						configuration.updateCwfsAdvertiseParameterManager(array);
						configuration.requestWriteCwfsAdvertiseParameterManager(array);
					}
				}
					break;
				// Reads the connection parameters, whose bytes come back as message 53.
				case 56:
					/* CWFS Connection Parameter Manager */
					configuration.requestReadCwfsConnectionParameterManager();
					break;
				// Connection parameter bytes are updated and written back the same way as the SBLE
				// and advertise values.
				case 53: {

					/* CWFS Connection Parameter Manager */
					byte[] array = null;
					if (object instanceof byte[]) {
						array = (byte[]) object;
					}

					if (array == null) {
						sendEmptyMessage(999);
					} else {
						configuration.updateCwfsConnectionParameterManager(array);
						configuration.requestWriteCwfsConnectionParameterManager(array);
					}
				}
					break;
				case 43: {
					/* CWFS Module ID */
					byte[] array = null;
					if (object instanceof byte[]) {
						array = (byte[]) object;
					}

					// A changed, non-empty module ID replaces the stored one and clears the
					// serial. The serial is then requested whenever a payload arrived.
					if (array != null) {
						final String moduleId = CasioLibUtil.toHaxStringNoSpace(array);
						final WatchInfo watchInfo = configuration.getWatchInfo();
						final GattClientService gattClientService = getGattClientService();
						if (!TextUtils.isEmpty(moduleId) && !moduleId.equals(watchInfo.getModuleId())) {
							// モジュールIDが変わった場合はシリアルを取り直す
							watchInfo.setModuleId(moduleId);
							watchInfo.setSerial(null);
							gattClientService.updateWatchInfo(watchInfo);
						}
						configuration.requestGetSerialAsync();
					}
					// The flag is set to true before each condition read that follows a module ID,
					// so the analytics transfer applies to this read.
					mReadWatchConditionAtFirst = true;
					configuration.requestReadCwfsWatchCondition();
				}
					break;
				// Kinds 13 and 14 take the time-update path and skip the DST reads. The disconnect
				// flag is passed through as set by the first half.
				case 108: {
					/* 時刻更新 / CWFS DST_Watch_State */
					if (mKindsOfConnection == 13 || mKindsOfConnection == 14) {
						configuration.requestWriteCurrentTimeManagerTimeUpdate(mIsNeedDisconnectOnWriteCurrentTime);
						break;
					}
					// The multiple server decides which DST read is used. Its reader result comes
					// back as message 35 and the plain read as 34, and each case builds its values
					// with a different creator.
					final RemoteCasioMultipleAllFeaturesServer casioMultipleAllFeaturesServer =
							getConnectWatchClient().getCasioMultipleAllFeaturesServer();
					if (casioMultipleAllFeaturesServer != null && casioMultipleAllFeaturesServer.isEnableMultiple()) {
						// 新Multipleの場合
						configuration.requestReadCwfsDstWatchStateReader();
						break;
					}
					// 旧Multipleの場合
					configuration.requestReadCwfsDstWatchState();
				}
					break;
				// Only a DstWatchStateValuesReader payload is accepted. Anything else posts 999
				// instead of writing DST values.
				case 35: {
					/* CWFS DST_Watch_State (Multiple) */
					if (object instanceof DstWatchStateValuesCreator.DstWatchStateValuesReader) {
						final DstWatchStateValuesCreator.DstWatchStateValuesReader dstRwatchStateValuesReader
								= (DstWatchStateValuesCreator.DstWatchStateValuesReader) object;
						final DstWatchStateValuesCreator.DstWatchStateValues dstWatchStateValues =
								DstWatchStateValuesCreator.getDstWatchStateValuesOnMultiple(
										getGattClientService(), getConnectWatchClient(), dstRwatchStateValuesReader);
						configuration.requestWriteCwfsDstWatchStateValues(dstWatchStateValues);
					} else {
						sendEmptyMessage(999);
					}
				}
					break;
				// Unlike message 35, a missing payload still leads to a write, with null passed to
				// the creator.
				case 34: {
					/* CWFS DST_Watch_State */
					byte[] array = null;
					if (object instanceof byte[]) {
						array = (byte[]) object;
					}

					final DstWatchStateValuesCreator.DstWatchStateValues dstWatchStateValues =
							DstWatchStateValuesCreator.getDstWatchStateValues(
									getGattClientService(), getConnectWatchClient(), array);
					configuration.requestWriteCwfsDstWatchStateValues(dstWatchStateValues);
				}
					break;
				// When the flag is false this message does nothing, so the extra condition read
				// that message 200 triggers for kinds 9, 10 and 12 causes no second transfer.
				case 46:
					/* 時計状態 */
					if (mReadWatchConditionAtFirst) {
						final ConvoyDataReceiveServer.TimeOutType timeOutType;
						// For example, with no reset pending and kind 9, the type is ABORT and the
						// transfer waits. With kind 13 it is ABORT without waiting, and with kind
						// 0 the case posts 102 and skips the transfer.
						if (mIsNeedResetGoogleAnalyticsData) {
							// 強制転送リセット
							timeOutType = ConvoyDataReceiveServer.TimeOutType.END;
						} else if (mKindsOfConnection == 9 || mKindsOfConnection == 10) {
							// ABORT転送
							timeOutType = ConvoyDataReceiveServer.TimeOutType.ABORT;
						} else if (mKindsOfConnection == 13 || mKindsOfConnection == 14) {
							// Kinds 13 and 14 do not wait, and return at once so the shared
							// waiting call below is not reached.
							configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
							return;
						} else {
							sendEmptyMessage(102);
							return;
						}

						configuration.requestTransGoogleAnalyticsData(timeOutType, true);
					}
					break;
				// The upload needs the info stored by 102, a device type that sends analytics, a
				// positive data size and a locale that is not simplified. The time write follows
				// either way.
				case 36:
					/* CCTS_CT */
					if (mWatchGoogleAnalyticsInfo != null && getDeviceType().isSendAnalyticsForAWS()
							&& mWatchGoogleAnalyticsInfo.isEnableDataSize()
							&& !LocationUtils.isSimplifiedOnSystemLocale()) {
						/*
						 * AWSへのデータ送信が可能で,データ個数が設定されていた場合、
						 * データを送信する。
						 * 簡略表示の場合はAnalyticsを送らない。
						 */
						getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(
								mWatchGoogleAnalyticsInfo, configuration.getWatchInfo().getDevice());
					}
					// Kinds 3 and 4 use the no-wait write and leave the case early. All other
					// kinds fall to the waiting write.
					if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
						configuration.requestWriteCctsCtNoWaitResponse();
						break;
					}
					configuration.requestWriteCctsCt();
					break;
				// Stores analytics info if present, then writes air data for the current kind.
				case 102:
					/* Air Data */
					if (object instanceof WatchGoogleAnalyticsInfo) {
						mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) object;
					}
					configuration.requestWriteAirData(mKindsOfConnection);
					break;
				// Message 203 is forwarded as 200, so both finish through the same success path.
				case 203:
					sendEmptyMessage(200);
					break;
				// With the disconnect flag set, the kinds value becomes -3 and the sequence ends
				// with SUCCESS_AND_DISCONNECT. Without it, finishing is left for later, and kinds
				// 9, 10 and 12 read the watch condition once more.
				case 200:
					/* 成功 */
					if (mIsNeedDisconnectOnWriteCurrentTime) {
						configuration.setWfsBlefKindsOfConnection(-3);
						setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
						updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
						finishAllSettings();
						configuration.notifyOnFinishIfNeeded();
					} else {
						// 次の時計状態Read時はデータ転送を行わない
						mReadWatchConditionAtFirst = false;
						// Any kind other than 9, 10 or 12 issues no request here. This handler
						// does not call finishAllSettings for those kinds in message 200.
						switch (mKindsOfConnection) {
							case 9:
							case 10:
							case 12:
								configuration.requestReadCwfsWatchCondition();
								break;
							default:
								break;
						}
					}
					break;
				// Message 208 always finishes, unlike 200. The disconnect flag sets kind -3, kinds
				// 3 and 4 mark success-and-disconnect, and other kinds block this thread for one
				// second first.
				case 208:
					/* エラー */
					if (mIsNeedDisconnectOnWriteCurrentTime) {
						configuration.setWfsBlefKindsOfConnection(-3);
						setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
					} else {
						if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
							setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
						} else {
							// The one-second sleep runs on this handler's looper thread, so queued
							// messages wait until it ends.
							SystemClock.sleep(1000L);
						}
					}
					// These finishing calls run on every branch of message 208.
					updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
					finishAllSettings();
					configuration.notifyOnFinishIfNeeded();
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Used models: QW5618
	 *
	 */
	private static final class QW5618Handler extends UseAllFeaturesModelHandlerBase {

		/**
		 * Constructor.
		 *
		 * @param looper The object to run the operation
		 * @param configuration Bleコンフィグレーションのオブジェクト
		 */
		public QW5618Handler(final Looper looper, final BleConfiguration configuration) {
			super(looper, configuration);
		}

		/**
		 * 作成対象のHandlerTaskを返します。
		 * @return 作成したIHandlerTaskインスタンス
		 */
		@Override
		protected IHandlerTask getSecondHalfConnectHandlerTask() {
			return new SecondHalfConnectHandlerTask();
		}

		/**
		 * 接続処理後半のHandlerTask
		 *
		 */
		private class SecondHalfConnectHandlerTask implements IHandlerTask {

			// 時計状態のRead後にGoogle Analyticsデータ転送を行うかの可否を保持
			private boolean mReadWatchConditionAtFirst = true;

			@Override
			public void onHandleMessage(final int msg, final Object object) {

				// This task follows the same chain as the QW5623_5624 task. Message 102 here
				// ignores its payload, and message 36 has no upload step.
				final BleConfiguration configuration = getConfiguration();

				switch (msg) {
				case 5: {
					/* CWFS SBLE watch status */
					byte[] array = null;
					if (object instanceof byte[]) {
						array = (byte[]) object;
					}

					if (array == null) {
						sendEmptyMessage(999);
					} else {
						configuration.updateCwfsSBLE(array);
						configuration.requestWriteCwfsSBLE(array);
					}
				}
					break;
				// Kinds 9 and 10 read advertise parameters first. Others read the module ID at
				// once.
				case 6: {
					/* CWFS Advertise Parameter Manager / Module ID */
					if (mKindsOfConnection == 9 || mKindsOfConnection == 10) {
						configuration.requestReadCwfsAdvertiseParameterManager();
						break;
					}
					configuration.requestReadCwfsModuleId();
				}
					break;
				case 54:
					/* CWFS Module ID */
					configuration.requestReadCwfsModuleId();
					break;
				case 55: {

					/* CWFS Advertise Parameter Manager */
					byte[] array = null;
					if (object instanceof byte[]) {
						array = (byte[]) object;
					}

					if (array == null) {
						sendEmptyMessage(999);
					} else {
						configuration.updateCwfsAdvertiseParameterManager(array);
						configuration.requestWriteCwfsAdvertiseParameterManager(array);
					}
				}
					break;
				case 56:
					/* CWFS Connection Parameter Manager */
					configuration.requestReadCwfsConnectionParameterManager();
					break;
				case 53: {

					/* CWFS Connection Parameter Manager */
					byte[] array = null;
					if (object instanceof byte[]) {
						array = (byte[]) object;
					}

					if (array == null) {
						sendEmptyMessage(999);
					} else {
						configuration.updateCwfsConnectionParameterManager(array);
						configuration.requestWriteCwfsConnectionParameterManager(array);
					}
				}
					break;
				case 43: {
					/* CWFS Module ID */
					byte[] array = null;
					if (object instanceof byte[]) {
						array = (byte[]) object;
					}

					if (array != null) {
						final String moduleId = CasioLibUtil.toHaxStringNoSpace(array);
						final WatchInfo watchInfo = configuration.getWatchInfo();
						final GattClientService gattClientService = getGattClientService();
						if (!TextUtils.isEmpty(moduleId) && !moduleId.equals(watchInfo.getModuleId())) {
							// モジュールIDが変わった場合はシリアルを取り直す
							watchInfo.setModuleId(moduleId);
							watchInfo.setSerial(null);
							gattClientService.updateWatchInfo(watchInfo);
						}
						configuration.requestGetSerialAsync();
					}
					mReadWatchConditionAtFirst = true;
					configuration.requestReadCwfsWatchCondition();
				}
					break;
				// Kinds 13 and 14 write the time update and skip the DST reads. Otherwise the
				// multiple server picks between the reader-based read and the plain DST read.
				case 108: {
					/* 時刻更新 / CWFS DST_Watch_State */
					if (mKindsOfConnection == 13 || mKindsOfConnection == 14) {
						configuration.requestWriteCurrentTimeManagerTimeUpdate(mIsNeedDisconnectOnWriteCurrentTime);
						break;
					}
					final RemoteCasioMultipleAllFeaturesServer casioMultipleAllFeaturesServer =
							getConnectWatchClient().getCasioMultipleAllFeaturesServer();
					if (casioMultipleAllFeaturesServer != null && casioMultipleAllFeaturesServer.isEnableMultiple()) {
						// 新Multipleの場合
						configuration.requestReadCwfsDstWatchStateReader();
						break;
					}
					// 旧Multipleの場合
					configuration.requestReadCwfsDstWatchState();
				}
					break;
				case 35: {
					/* CWFS DST_Watch_State (Multiple) */
					if (object instanceof DstWatchStateValuesCreator.DstWatchStateValuesReader) {
						final DstWatchStateValuesCreator.DstWatchStateValuesReader dstRwatchStateValuesReader
								= (DstWatchStateValuesCreator.DstWatchStateValuesReader) object;
						final DstWatchStateValuesCreator.DstWatchStateValues dstWatchStateValues =
								DstWatchStateValuesCreator.getDstWatchStateValuesOnMultiple(
										getGattClientService(), getConnectWatchClient(), dstRwatchStateValuesReader);
						configuration.requestWriteCwfsDstWatchStateValues(dstWatchStateValues);
						break;
					}	else {
						sendEmptyMessage(999);
					}
				}
					break;
				case 34: {
					/* CWFS DST_Watch_State */
					byte[] array = null;
					if (object instanceof byte[]) {
						array = (byte[]) object;
					}

					final DstWatchStateValuesCreator.DstWatchStateValues dstWatchStateValues =
							DstWatchStateValuesCreator.getDstWatchStateValues(
									getGattClientService(), getConnectWatchClient(), array);
					configuration.requestWriteCwfsDstWatchStateValues(dstWatchStateValues);
				}
					break;
				// With the flag false, set by message 200, this case issues nothing. With it true,
				// a reset uses END, kinds 9 and 10 use ABORT with waiting, kinds 13 and 14 use
				// ABORT without waiting, and other kinds post 102.
				case 46:
					/* 時計状態 */
					if (mReadWatchConditionAtFirst) {
						final ConvoyDataReceiveServer.TimeOutType timeOutType;
						if (mIsNeedResetGoogleAnalyticsData) {
							// 強制転送リセット
							timeOutType = ConvoyDataReceiveServer.TimeOutType.END;
						} else if (mKindsOfConnection == 9 || mKindsOfConnection == 10) {
							// ABORT転送
							timeOutType = ConvoyDataReceiveServer.TimeOutType.ABORT;
						} else if (mKindsOfConnection == 13 || mKindsOfConnection == 14) {
							configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
							break;
						} else {
							sendEmptyMessage(102);
							break;
						}
						configuration.requestTransGoogleAnalyticsData(timeOutType, true);
					}
					break;
				// No analytics info is kept by this handler. The air data write uses only the
				// current kind.
				case 102:
					/* Air Data */
					configuration.requestWriteAirData(mKindsOfConnection);
					break;
				// Kinds 3 and 4 write the time without waiting. All other kinds wait for the
				// response.
				case 36:
					/* CCTS_CT */
					if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
						configuration.requestWriteCctsCtNoWaitResponse();
						break;
					}
					configuration.requestWriteCctsCt();
					break;
				case 203:
					sendEmptyMessage(200);
					break;
				// With the disconnect flag, the kinds value becomes -3 and the sequence finishes.
				// Otherwise the flag is cleared, and kinds 9, 10 and 12 re-read the watch
				// condition without a second transfer.
				case 200:
					/* 成功 */
					if (mIsNeedDisconnectOnWriteCurrentTime) {
						configuration.setWfsBlefKindsOfConnection(-3);
						setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
						updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
						finishAllSettings();
						configuration.notifyOnFinishIfNeeded();
					} else {
						// 次の時計状態Read時はデータ転送を行わない
						mReadWatchConditionAtFirst = false;
						switch (mKindsOfConnection) {
							case 9:
							case 10:
							case 12:
								configuration.requestReadCwfsWatchCondition();
								break;
							default:
								break;
						}
					}
					break;
				// Message 208 always finishes after picking the cause. Without the disconnect flag
				// or kind 3 or 4, the thread sleeps one second first.
				case 208:
					/* エラー */
					if (mIsNeedDisconnectOnWriteCurrentTime) {
						configuration.setWfsBlefKindsOfConnection(-3);
						setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
					} else {
						if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
							setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
						} else {
							SystemClock.sleep(1000L);
						}
					}
					updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
					finishAllSettings();
					configuration.notifyOnFinishIfNeeded();
					break;
				default:
					break;
				}
			}
		}
	}

/**
 * Handlers of BleConfiguration.
 */
	
	
	/**
	 * A class to handle message from BleConfiguration for QW3475.
	 */
	private static final class QW3475Handler extends UseAllFeaturesModelHandlerBase {

		
		/**
		 * Constructor.
		 * 
		 * @param looper A Looper object used to run the handler if the handler is not working on the UI thread.
		 * @param configuration Parent of this handler object.
		 */
        public QW3475Handler(Looper looper, BleConfiguration configuration) {
			super(looper, configuration);
		}
        
		/**
		 * Returns a IHandlerTask object for the second half part of the process in the connection,
		 * and it is a inner class in this class.
		 * 
		 * @return A IHandlerTask object for second half part of the process in the connection.
		 */
        @Override
		protected IHandlerTask getSecondHalfConnectHandlerTask() {
        	return new SecondHalfConnectHandlerTask();
		}
        
        /**
         * Handles messages in the second half part of the connection.
         */
		private class SecondHalfConnectHandlerTask implements IHandlerTask {

			/**
			 * Starts true, and only message 204 clears it. Message 46 writes air data only while
			 * it is true, so the re-read that 204 issues for kinds 9, 10 and 12 writes nothing.
			 */
			private boolean mReadWatchConditionAtFirst = true;
			
			/**
			 * Order for this model: SBLE, then the module ID (with advertise and connection
			 * parameters first for kinds 9 and 10), then the watch condition and air data. Next
			 * come leap second or time update, DST values and time, and message 200 checks whether
			 * the tide-data setting must be returned before 204 ends or loops.
			 */
			@Override
			public void onHandleMessage(int messageResponseId, Object dataObj) {
	            BleConfiguration configuration = getConfiguration();
	            switch (messageResponseId) {
				// The byte payload is updated into the configuration and written back. Any other
				// type posts 999.
				case 5:
					if (dataObj instanceof byte[]) {
						byte[] sbleValues = (byte[]) dataObj;
						configuration.updateCwfsSBLE(sbleValues);
						configuration.requestWriteCwfsSBLE(sbleValues);
					} else {
						sendEmptyMessage(999);
					}
					break;
				case 6:
		            // Kinds 9 and 10 read advertise parameters before the module ID, which they
		            // reach through message 54.
		            if (mKindsOfConnection == 9 || mKindsOfConnection == 10) {
		            	configuration.requestReadCwfsAdvertiseParameterManager();
		            } else {
		            	configuration.requestReadCwfsModuleId();
		            }
					break;
				case 54:
					configuration.requestReadCwfsModuleId();
					break;
				case 43:
					// The ID string replaces the stored one only when it is non-empty and
					// different, and the stored serial is cleared with it. The serial is requested
					// whenever a payload arrived.
					byte[] moduleIdArray = ((dataObj instanceof byte[]) ? (byte[]) dataObj : null);
					if (moduleIdArray != null) {
						final String moduleId = CasioLibUtil.toHaxStringNoSpace(moduleIdArray);
			            WatchInfo watchInfo = configuration.getWatchInfo();
						GattClientService gattService = getGattClientService();
						if (!TextUtils.isEmpty(moduleId) && !moduleId.equals(watchInfo.getModuleId())) {
							watchInfo.setModuleId(moduleId);
							watchInfo.setSerial(null);
							gattService.updateWatchInfo(watchInfo);
						}
						configuration.requestGetSerialAsync();
					}
					// Kinds 3 and 4 skip the condition read and post 46 with no payload. The flag
					// keeps its current value, true unless 204 already ran, so air data is still
					// written.
					if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
						sendEmptyMessage(46);
					} else {
						mReadWatchConditionAtFirst = true;
						configuration.requestReadCwfsWatchCondition();
					}
					break;
				case 108:
		            // Kinds 13 and 14 write the current-time-manager update. Every other kind
		            // writes the leap second information.
		            if (mKindsOfConnection != 14 && mKindsOfConnection != 13) {
		            	configuration.requestWriteCwfsLeapSecondInformation();
		            } else {
		                configuration.requestWriteCurrentTimeManagerTimeUpdate(mIsNeedDisconnectOnWriteCurrentTime);
		            }
					break;
				case 200:
					// mUpdateReturnWatchSetting is set from the air-data sequence callback in the
					// base class. When true, the tide-data app setting is returned first.
					// Otherwise message 204 runs at once.
					if (!mUpdateReturnWatchSetting) {
						sendEmptyMessage(204);
					} else {
						configuration.requestReturnTideDataAppSetting();
					}
					break;
				case 203:
					sendEmptyMessage(200);
					break;
				// Always finishes. The disconnect flag sets kind -3 with success-and-disconnect,
				// kinds 3 and 4 also mark success-and-disconnect, and any other kind sleeps one
				// second before finishing.
				case 208:
		            if (mIsNeedDisconnectOnWriteCurrentTime) {
		            	configuration.setWfsBlefKindsOfConnection(-3);
		            	setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
	                } else if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
	                	setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
	                } else {
	                	SystemClock.sleep(1000L);
	                }
	                updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
	                finishAllSettings();
					configuration.notifyOnFinishIfNeeded();
					break;
				case 45:
					// A present, enabled multiple server uses the reader-based DST read, answered
					// by message 35. Otherwise the plain read is answered by message 34.
					RemoteCasioMultipleAllFeaturesServer multipleServer = getConnectWatchClient().getCasioMultipleAllFeaturesServer();
					if (multipleServer != null && multipleServer.isEnableMultiple()) {
						configuration.requestReadCwfsDstWatchStateReader();
					} else {
						configuration.requestReadCwfsDstWatchState();
					}
					break;
				case 46:
					// The condition payload itself is not inspected. The flag alone decides
					// whether air data is written for the current kind.
					if (mReadWatchConditionAtFirst) {
						configuration.requestWriteAirData(mKindsOfConnection);
					}
					break;
				case 204:
					// With the disconnect flag, this is the success finish and returns before the
					// flag below is cleared. Otherwise the flag is cleared, and kinds 9, 10 and 12
					// read the condition again without a second air-data write.
					if (mIsNeedDisconnectOnWriteCurrentTime) {
		            	configuration.setWfsBlefKindsOfConnection(-3);
		            	setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
		                updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
		                finishAllSettings();
						configuration.notifyOnFinishIfNeeded();
						return;
	                }
	                mReadWatchConditionAtFirst = false;
	                switch (mKindsOfConnection) {
					case 9:
					case 10:
					case 12:
						configuration.requestReadCwfsWatchCondition();
						break;
					default:
						break;
					}
					break;
				case 35:
					// Only a reader payload builds and writes the multiple DST values. Anything
					// else posts 999.
					if (dataObj instanceof DstWatchStateValuesCreator.DstWatchStateValuesReader) {
						DstWatchStateValuesCreator.DstWatchStateValues dstWatchStateValues = DstWatchStateValuesCreator.getDstWatchStateValuesOnMultiple(getGattClientService(), getConnectWatchClient(), (DstWatchStateValuesCreator.DstWatchStateValuesReader) dataObj);
						configuration.requestWriteCwfsDstWatchStateValues(dstWatchStateValues);
					} else {
						sendEmptyMessage(999);
					}
					break;
				case 34:
					// Null is passed on when the payload is not a byte array, and the write still
					// happens.
					byte[] dstWatchStateArray = ((dataObj instanceof byte[]) ? (byte[]) dataObj : null);
					DstWatchStateValuesCreator.DstWatchStateValues dstWatchStateValues = DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), dstWatchStateArray);
					configuration.requestWriteCwfsDstWatchStateValues(dstWatchStateValues);
					break;
				case 36:
			        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
			            configuration.requestWriteCctsCtNoWaitResponse();
			        } else {
			            configuration.requestWriteCctsCt();
			        }
					break;
				case 56:
					configuration.requestReadCwfsConnectionParameterManager();
					break;
				case 55:
					// Advertise parameter bytes are updated and written back. A wrong payload type
					// posts 999.
					if (dataObj instanceof byte[]) {
						byte[] advParams = (byte[]) dataObj;
						configuration.updateCwfsAdvertiseParameterManager(advParams);
						configuration.requestWriteCwfsAdvertiseParameterManager(advParams);
					} else {
						sendEmptyMessage(999);
					}
					break;
				case 53:
					if (dataObj instanceof byte[]) {
						byte[] connParams = (byte[]) dataObj;
						configuration.updateCwfsConnectionParameterManager(connParams);
						configuration.requestWriteCwfsConnectionParameterManager(connParams);
					} else {
						sendEmptyMessage(999);
					}
					break;
				default:
					break;
				}
			}
		}
	}
	

	/**
	 * A class to handle message from BleConfiguration for QW5604.
	 */
	private static final class QW5604Handler extends UseAllFeaturesModelHandlerBase {
		/**
		 * Filled by message 102 and read by message 36 to decide on the upload before the time
		 * write.
		 */
		private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;
		
		/**
		 * Constructor.
		 * 
		 * @param looper A Looper object used to run the handler if the handler is not working on the UI thread.
		 * @param configuration Parent of this handler object.
		 */
		public QW5604Handler(Looper looper, BleConfiguration configuration) {
			super(looper, configuration);
		}
		
		/**
		 * Returns a IHandlerTask object for the second half part of the process in the connection,
		 * and it is a inner class in this class.
		 * 
		 * @return A IHandlerTask object for second half part of the process in the connection.
		 */
		@Override
		protected IHandlerTask getSecondHalfConnectHandlerTask() {
			return new SecondHalfConnectHandlerTask();
		}
		
		
		/**
		 * Handles messages in the second half part of the connection.
		 */
		private class SecondHalfConnectHandlerTask implements IHandlerTask {

			@Override
			public void onHandleMessage(int messageResponseId, Object dataObj) {
				BleConfiguration configuration = getConfiguration();
				// Order for this model: SBLE, module ID, watch condition, then an analytics
				// transfer or a skip to 102. After that come air data, the DST read and write, and
				// the time write before message 200.
				switch (messageResponseId) {
				case 5:
					if (dataObj instanceof byte[]) {
						byte[] sbleValues = (byte[]) dataObj;
						configuration.updateCwfsSBLE(sbleValues);
						configuration.requestWriteCwfsSBLE(sbleValues);
					} else {
						sendEmptyMessage(999);
					}
					break;
				// Message 6 goes straight to the module ID read. This handler has no advertise or
				// connection parameter steps.
				case 6:
					configuration.requestReadCwfsModuleId();
					break;
				case 108:
					configuration.requestReadCwfsDstWatchState();
					break;
				// Kinds 3 and 4 mark success-and-disconnect. Every other kind blocks this looper
				// for one second, then all kinds finish.
				case 200:
			        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
			        	setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
			        } else {
			        	SystemClock.sleep(1000L);
			        }
			        updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
			        finishAllSettings();
					configuration.notifyOnFinishIfNeeded();
					break;
				case 43:
					byte[] moduleIdArray = ((dataObj instanceof byte[]) ? (byte[]) dataObj : null);
					if (moduleIdArray != null) {
						final String moduleId = CasioLibUtil.toHaxStringNoSpace(moduleIdArray);
			            WatchInfo watchInfo = configuration.getWatchInfo();
						GattClientService gattService = getGattClientService();
						if (!TextUtils.isEmpty(moduleId) && !moduleId.equals(watchInfo.getModuleId())) {
							watchInfo.setModuleId(moduleId);
							watchInfo.setSerial(null);
							gattService.updateWatchInfo(watchInfo);
						}
						configuration.requestGetSerialAsync();
					}
					// The condition is read even when the module ID payload was missing.
					configuration.requestReadCwfsWatchCondition();
					break;
				case 36:
			        if (mWatchGoogleAnalyticsInfo != null 
			        		&& getDeviceType().isSendAnalyticsForAWS() 
			        		&& mWatchGoogleAnalyticsInfo.isEnableDataSize()
			        		&& !LocationUtils.isSimplifiedOnSystemLocale()) {
		        		GattClientService gattService = getGattClientService();
		        		WatchInfo watchInfo = configuration.getWatchInfo();
			        	gattService.getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, watchInfo.getDevice());
			        }
			        // Kinds 3 and 4 take the no-wait time write. Other kinds wait for the
			        // response.
			        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
			            configuration.requestWriteCctsCtNoWaitResponse();
			        } else {
			            configuration.requestWriteCctsCt();
			        }
					break;
				// Air data is written whether or not analytics info came with the message.
				case 102:
					if (dataObj instanceof WatchGoogleAnalyticsInfo) {
						mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) dataObj;
					}
					configuration.requestWriteAirData(mKindsOfConnection);
					break;
				case 46:
					if (dataObj instanceof byte[]) {
						// The nested conditional yields END when a reset is pending, ABORT for
						// kinds 0 and 1, and null otherwise. For example, kind 3 without a reset
						// yields null and reaches the ABORT-without-waiting branch below.
						ConvoyDataReceiveServer.TimeOutType timeOutType = (mIsNeedResetGoogleAnalyticsData ? 
								ConvoyDataReceiveServer.TimeOutType.END
								: ((mKindsOfConnection == 0 || mKindsOfConnection == 1) ? 
										ConvoyDataReceiveServer.TimeOutType.ABORT
										: null));
				        // A non-null type means the transfer waits for its response. Only kind 3
				        // gets the non-waiting ABORT, and any other kind skips to 102.
				        if (timeOutType != null) {
				            configuration.requestTransGoogleAnalyticsData(timeOutType, true);
				        } else if (mKindsOfConnection == 3) {
				            // Connection for GoogleAnalytics: abort without waiting for response.
				            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
				        } else {
				            sendEmptyMessage(102);
				        }
					} else {
						sendEmptyMessage(999);
					}
					break;
				case 34:
					byte[] dstWatchStateReadValues = ((dataObj instanceof byte[]) ? (byte[]) dataObj : null);
					DstWatchStateValuesCreator.DstWatchStateValues dstWatchStateValues = DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), dstWatchStateReadValues);
					configuration.requestWriteCwfsDstWatchStateValues(dstWatchStateValues);
					break;
				default:
					break;
				}
			}
		}
	}
	
	
	/**
	 * A class to handle message from BleConfiguration for QW5603.
	 */
	private static final class QW5603Handler extends UseAllFeaturesModelHandlerBase {
		/**
		 * Stored by message 102 and used in message 36 for the upload check.
		 */
		private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;
		
		/**
		 * Constructor.
		 * 
		 * @param looper A Looper object used to run the handler if the handler is not working on the UI thread.
		 * @param configuration Parent of this handler object.
		 */
		public QW5603Handler(Looper looper, BleConfiguration configuration) {
			super(looper, configuration);
		}
		
		/**
		 * Returns a IHandlerTask object for the second half part of the process in the connection,
		 * and it is a inner class in this class.
		 * 
		 * @return A IHandlerTask object for second half part of the process in the connection.
		 */
		@Override
		protected IHandlerTask getSecondHalfConnectHandlerTask() {
			return new SecondHalfConnectHandlerTask();
		}
		
		
		/**
		 * Handles messages in the second half part of the connection.
		 */
		private class SecondHalfConnectHandlerTask implements IHandlerTask {

			@Override
			public void onHandleMessage(int messageResponseId, Object dataObj) {
				BleConfiguration configuration = getConfiguration();
				// This task matches QW5604's task case for case: SBLE, module ID, condition and
				// analytics, air data, DST, time, finish.
				switch (messageResponseId) {
				case 5:
					if (dataObj instanceof byte[]) {
						byte[] sbleValues = (byte[]) dataObj;
						configuration.updateCwfsSBLE(sbleValues);
						configuration.requestWriteCwfsSBLE(sbleValues);
					} else {
						sendEmptyMessage(999);
					}
					break;
				case 6:
					configuration.requestReadCwfsModuleId();
					break;
				case 108:
					configuration.requestReadCwfsDstWatchState();
					break;
				// Kinds 3 and 4 end with success-and-disconnect. Others sleep one second on this
				// thread before the shared finishing calls.
				case 200:
			        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
			        	setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
			        } else {
			        	SystemClock.sleep(1000L);
			        }
			        updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
			        finishAllSettings();
					configuration.notifyOnFinishIfNeeded();
					break;
				case 43:
					byte[] moduleIdArray = ((dataObj instanceof byte[]) ? (byte[]) dataObj : null);
					if (moduleIdArray != null) {
						final String moduleId = CasioLibUtil.toHaxStringNoSpace(moduleIdArray);
			            WatchInfo watchInfo = configuration.getWatchInfo();
						GattClientService gattService = getGattClientService();
						if (!TextUtils.isEmpty(moduleId) && !moduleId.equals(watchInfo.getModuleId())) {
							watchInfo.setModuleId(moduleId);
							watchInfo.setSerial(null);
							gattService.updateWatchInfo(watchInfo);
						}
						configuration.requestGetSerialAsync();
					}
					configuration.requestReadCwfsWatchCondition();
					break;
				case 36:
			        if (mWatchGoogleAnalyticsInfo != null 
			        		&& getDeviceType().isSendAnalyticsForAWS() 
			        		&& mWatchGoogleAnalyticsInfo.isEnableDataSize()
			        		&& !LocationUtils.isSimplifiedOnSystemLocale()) {
		        		GattClientService gattService = getGattClientService();
		        		WatchInfo watchInfo = configuration.getWatchInfo();
			        	gattService.getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, watchInfo.getDevice());
			        }
			        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
			            configuration.requestWriteCctsCtNoWaitResponse();
			        } else {
			            configuration.requestWriteCctsCt();
			        }
					break;
				case 102:
					if (dataObj instanceof WatchGoogleAnalyticsInfo) {
						mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) dataObj;
					}
					configuration.requestWriteAirData(mKindsOfConnection);
					break;
				case 46:
					if (dataObj instanceof byte[]) {
						// Reset gives END and kinds 0 and 1 give ABORT, both waiting. Kind 3 then
						// gets ABORT without waiting, and every other kind posts 102.
						ConvoyDataReceiveServer.TimeOutType timeOutType = (mIsNeedResetGoogleAnalyticsData ? 
								ConvoyDataReceiveServer.TimeOutType.END
								: ((mKindsOfConnection == 0 || mKindsOfConnection == 1) ? 
										ConvoyDataReceiveServer.TimeOutType.ABORT
										: null));
				        if (timeOutType != null) {
				            configuration.requestTransGoogleAnalyticsData(timeOutType, true);
				        } else if (mKindsOfConnection == 3) {
				            // Connection for GoogleAnalytics: abort without waiting for response.
				            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
				        } else {
				            sendEmptyMessage(102);
				        }
					} else {
						sendEmptyMessage(999);
					}
					break;
				case 34:
					byte[] dstWatchStateReadValues = ((dataObj instanceof byte[]) ? (byte[]) dataObj : null);
					DstWatchStateValuesCreator.DstWatchStateValues dstWatchStateValues = DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), dstWatchStateReadValues);
					configuration.requestWriteCwfsDstWatchStateValues(dstWatchStateValues);
					break;
				default:
					break;
				}
			}
		}
	}

  /**
   * This handler checks the watch condition, stored as a copy, before both the analytics transfer
   * and the air-data write. A failed check goes straight to the DST read.
   */
  private static final class QW5588Handler extends UseAllFeaturesModelHandlerBase {
    /**
     * Null until message 46 stores a response, and while null, both condition-gated steps are
     * skipped.
     */
    private byte[] mWatchConditionValue = null;
    private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

    public QW5588Handler(final Looper looper,
                          final BleConfiguration configuration) {
      super(looper, configuration);
    }

    @Override
    protected IHandlerTask getSecondHalfConnectHandlerTask() {
      return new SecondHalfConnectHandlerTask();
    }

    /**
     * True for a battery level of 18 or more, or a temperature of zero or above. For example,
     * battery 17 with temperature -1 returns false.
     */
    private boolean isEnableWatchCondition() {
      if (mWatchConditionValue == null) {
        return false;
      }
      final int battery = RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(
          mWatchConditionValue);
      final int temperature = RemoteCasioWatchFeaturesService.getWatchConditionTemperature(
          mWatchConditionValue);
      return 18 <= battery || 0 <= temperature;
    }

    /**
     * Keeps a copy made with Arrays.copyOf so later changes to the payload array cannot change the
     * stored condition.
     */
    private void setWatchConditionResult(final byte[] value) {
      mWatchConditionValue = Arrays.copyOf(value, value.length);
    }

    private class SecondHalfConnectHandlerTask implements IHandlerTask {
      /**
       * Every handled path returns, and a case ends with break only when its payload has the wrong
       * type. That break falls to the single sendEmptyMessage(999) after the switch, and unknown
       * ids return through default.
       */
      @SuppressWarnings("MethodWithMultipleReturnPoints")
      @Override
      public void onHandleMessage(final int msg, final Object object) {
        final BleConfiguration configuration = getConfiguration();
        switch (msg) {
          case 5: {
            if (object instanceof byte[]) {
              final byte[] value = (byte[]) object;
              configuration.updateCwfsSBLE(value);
              configuration.requestWriteCwfsSBLE(value);
              // Returning here skips the 999 post after the switch. A non-array payload leaves the
              // block, reaches the break and posts 999.
              return;
            }
          }
          break;
          case 6: {
            configuration.requestReadCwfsModuleId();
          }
          return;
          case 34: {
            byte[] value = null;
            if (object instanceof byte[]) {
              value = (byte[]) object;
            }
            configuration.requestWriteCwfsDstWatchStateValues(
                DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(),
                    getConnectWatchClient(), value));
          }
          return;
          case 36: {
            if (mWatchGoogleAnalyticsInfo != null
                && getDeviceType().isSendAnalyticsForAWS()
                && mWatchGoogleAnalyticsInfo.isEnableDataSize()
                && !LocationUtils.isSimplifiedOnSystemLocale()) {
              getGattClientService().getAWSWatchGoogleAnalyticsDataSender()
                  .send(mWatchGoogleAnalyticsInfo, configuration.getWatchInfo().getDevice());
            }
            // Kinds other than 3 and 4 wait for the time-write response. Kinds 3 and 4 use the
            // no-wait write.
            if (mKindsOfConnection != 3 && mKindsOfConnection != 4) {
              configuration.requestWriteCctsCt();
            } else {
              configuration.requestWriteCctsCtNoWaitResponse();
            }
          }
          return;
          case 43: {
            byte[] moduleId;
            if (object instanceof byte[]) {
              moduleId = (byte[]) object;
            } else {
              moduleId = null;
            }
            if (moduleId != null) {
              final String moduleIdString = CasioLibUtil.toHaxStringNoSpace(moduleId);
              final WatchInfo watchInfo = configuration.getWatchInfo();
              final GattClientService gattClientService = getGattClientService();
              if (!TextUtils.isEmpty(moduleIdString) && !moduleIdString.equals(
                  watchInfo.getModuleId())) {
                watchInfo.setModuleId(moduleIdString);
                watchInfo.setSerial(null);
                gattClientService.updateWatchInfo(watchInfo);
              }
              configuration.requestGetSerialAsync();
            }
            // The condition is read even without a module ID payload, and that path returns
            // without posting 999.
            configuration.requestReadCwfsWatchCondition();
          }
          return;
          case 46: {
            // For example, with battery 30, no reset and kind 0, the transfer is ABORT with
            // waiting. With kind 4, none of the branches match and 102 is posted.
            if (object instanceof byte[]) {
              final byte[] value = (byte[]) object;
              setWatchConditionResult(value);
              // A failed condition, or a kind other than 0, 1 or 3, falls through to the 102 post
              // below, so the sequence continues without a transfer.
              if (isEnableWatchCondition()) {
                if (mIsNeedResetGoogleAnalyticsData) {
                  configuration.requestTransGoogleAnalyticsData(
                      ConvoyDataReceiveServer.TimeOutType.END, true);
                  return;
                }
                if (mKindsOfConnection == 0 || mKindsOfConnection == 1) {
                  configuration.requestTransGoogleAnalyticsData(
                      ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                  return;
                }
                if (mKindsOfConnection == 3) {
                  configuration.requestTransGoogleAnalyticsData(
                      ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                  return;
                }
              }
              // Skip the analytics transfer and continue with the next step
              sendEmptyMessage(102);
              return;
            }
          }
          // This break is reached only by a non-array condition payload, and it leads to the 999
          // post below the switch.
          break;
          case 102: {
            if (object instanceof WatchGoogleAnalyticsInfo) {
              mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) object;
            }
            // Checks the stored condition again. If it fails, air data is skipped and the DST read
            // starts through message 108.
            if (isEnableWatchCondition()) {
              configuration.requestWriteAirData(mKindsOfConnection);
            } else {
              sendEmptyMessage(108);
            }
          }
          return;
          case 108: {
            configuration.requestReadCwfsDstWatchState();
          }
          return;
          case 200: {
            if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
              setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
            } else {
              // Kinds 3 and 4 end with success-and-disconnect. Others sleep one second before
              // finishing.
              SystemClock.sleep(1000);
            }
            updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
            finishAllSettings();
            configuration.notifyOnFinishIfNeeded();
          }
          return;
          default:
            return;
        }
        // Reached only by the two break paths above, cases 5 and 46 with a payload that is not a
        // byte array.
        sendEmptyMessage(999);
      }
    }
  }

  /**
   * This handler adds altimeter, mission-log, altitude and exercise steps. Kind 4 skips each
   * transfer step, and kind 8 ends right after the no-wait time write.
   */
  private static final class QW5594Handler extends UseAllFeaturesModelHandlerBase {
    private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

    public QW5594Handler(final Looper looper,
                          final BleConfiguration configuration) {
      super(looper, configuration);
    }

    @Override
    protected IHandlerTask getSecondHalfConnectHandlerTask() {
      return new SecondHalfConnectHandlerTask();
    }

    private class SecondHalfConnectHandlerTask implements IHandlerTask {
      @SuppressWarnings("MethodWithMultipleReturnPoints")
      @Override
      public void onHandleMessage(final int msg, final Object object) {
        final BleConfiguration configuration = getConfiguration();
        // Unlike QW5588, nothing follows the switch. The break after the 999 post in case 5 simply
        // ends the method.
        switch (msg) {
          case 5: {
            // A wrong payload type posts 999 and breaks out of the switch.
            if (!(object instanceof byte[])) {
              sendEmptyMessage(999);
              break;
            }
            final byte[] value = (byte[]) object;
            configuration.updateCwfsSBLE(value);
            configuration.requestWriteCwfsSBLE(value);
          }
          return;
          case 6: {
            // Message 6 starts the analytics transfer here: END on a pending reset, then ABORT
            // with waiting for kinds 0 and 1, then ABORT without waiting for kind 3. Otherwise it
            // posts 102.
            if (mIsNeedResetGoogleAnalyticsData) {
              configuration.requestTransGoogleAnalyticsData(
                  ConvoyDataReceiveServer.TimeOutType.END, true);
            } else if (mKindsOfConnection == 0 || mKindsOfConnection == 1) {
              configuration.requestTransGoogleAnalyticsData(
                  ConvoyDataReceiveServer.TimeOutType.ABORT, true);
            } else if (mKindsOfConnection == 3) {
              configuration.requestTransGoogleAnalyticsData(
                  ConvoyDataReceiveServer.TimeOutType.ABORT, false);
            } else {
              sendEmptyMessage(102);
            }
          }
          return;
          case 34: {
            byte[] value = null;
            if (object instanceof byte[]) {
              value = (byte[]) object;
            }
            // isUseWT5City picks the creator, and a non-array payload is passed as null.
            configuration.requestWriteCwfsDstWatchStateValues(
                (getDeviceType().isUseWT5City()) ? DstWatchStateValuesCreator
                    .getDstWatchStateValuesOnWT5City(getGattClientService(),
                        getConnectWatchClient(), value) : DstWatchStateValuesCreator
                    .getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), value));
          }
          return;
          case 36: {
            if (mWatchGoogleAnalyticsInfo != null
                && getDeviceType().isSendAnalyticsForAWS()
                && mWatchGoogleAnalyticsInfo.isEnableDataSize()
                && !LocationUtils.isSimplifiedOnSystemLocale()) {
              getGattClientService().getAWSWatchGoogleAnalyticsDataSender()
                  .send(mWatchGoogleAnalyticsInfo, configuration.getWatchInfo().getDevice());
            }
            // Kinds 0, 1 and 5 read SModeCustomize. Every other kind posts 51 and moves on to the
            // altimeter check.
            if (mKindsOfConnection == 0 || mKindsOfConnection == 1 || mKindsOfConnection == 5) {
              configuration.requestReadCwfsSModeCustomize();
            } else {
              sendEmptyMessage(51);
            }
          }
          return;
          case 50: {
            // Kind 4 skips the altitude transfer and posts 106. Other kinds request the altitude
            // data.
            if (mKindsOfConnection == 4) {
              sendEmptyMessage(106);
            } else {
              configuration.requestTransAltitudeData();
            }
          }
          return;
          case 51: {
            // Only kind 3 starts altimeter correction. Others post 52 for the time write.
            if (mKindsOfConnection == 3) {
              configuration.requestStartCorrectAltimeter();
            } else {
              sendEmptyMessage(52);
            }
          }
          return;
          case 52: {
            // Kinds 3, 4 and 8 use the no-wait write, and all others wait and return here.
            if (mKindsOfConnection != 3 && mKindsOfConnection != 4 && mKindsOfConnection != 8) {
              configuration.requestWriteCctsCt();
              return;
            }
            configuration.requestWriteCctsCtNoWaitResponse();
            // For kind 8, this handler posts 200 itself right after the no-wait write.
            if (mKindsOfConnection == 8) {
              sendEmptyMessage(200);
            }
          }
          return;
          case 102: {
            if (object instanceof WatchGoogleAnalyticsInfo) {
              mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) object;
            }
            // Kind 4 takes the chain 102, 50, 106, 103, skipping mission log, altitude and
            // exercise transfers, and ends with the air-data write. Other kinds read the mission
            // log next.
            if (mKindsOfConnection != 4) {
              configuration.requestReadCwfsMissionLog();
            } else {
              sendEmptyMessage(50);
            }
          }
          return;
          case 103: {
            configuration.requestWriteAirData(mKindsOfConnection);
          }
          return;
          case 106: {
            // Kind 4 posts 103 for the air-data write. Others request the EXERCISE_QW5594 exercise
            // data.
            if (mKindsOfConnection == 4) {
              sendEmptyMessage(103);
            } else {
              configuration.requestTransExerciseData(
                  ConvoyDataReceiveServer.DataType.EXERCISE_QW5594);
            }
          }
          return;
          case 108: {
            configuration.requestReadCwfsDstWatchState();
          }
          return;
          case 200: {
            if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
              setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
            } else if (mKindsOfConnection != 8) {
              SystemClock.sleep(1000);
            }
            updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
            finishAllSettings();
            configuration.notifyOnFinishIfNeeded();
          }
          return;
          default:
        }
      }
    }
  }

  /**
   * The analytics decision runs right after the module ID is handled, and the watch condition is
   * not read in this handler.
   */
  private static final class QW3459_5536Handler extends UseAllFeaturesModelHandlerBase {
    private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

    public QW3459_5536Handler(final Looper looper,
                               final BleConfiguration configuration) {
      super(looper, configuration);
    }

    @Override
    protected IHandlerTask getSecondHalfConnectHandlerTask() {
      return new SecondHalfConnectHandlerTask();
    }

    private class SecondHalfConnectHandlerTask implements IHandlerTask {
      @SuppressWarnings("MethodWithMultipleReturnPoints")
      @Override
      public void onHandleMessage(final int msg, final Object object) {
        final BleConfiguration configuration = getConfiguration();
        // A wrong payload type in case 5 posts 999 and breaks out of the switch. No statements
        // follow the switch.
        switch (msg) {
          case 5: {
            if (!(object instanceof byte[])) {
              sendEmptyMessage(999);
              break;
            }
            final byte[] value = (byte[]) object;
            configuration.updateCwfsSBLE(value);
            configuration.requestWriteCwfsSBLE(value);
          }
          return;
          case 6: {
            configuration.requestReadCwfsModuleId();
          }
          return;
          case 34: {
            byte[] value = null;
            if (object instanceof byte[]) {
              value = (byte[]) object;
            }
            // isUseWT5City selects the creator, and null is passed when the payload is not a byte
            // array.
            configuration.requestWriteCwfsDstWatchStateValues(
                (getDeviceType().isUseWT5City()) ? DstWatchStateValuesCreator
                    .getDstWatchStateValuesOnWT5City(getGattClientService(),
                        getConnectWatchClient(), value) : DstWatchStateValuesCreator
                    .getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), value));
          }
          return;
          case 36: {
            if (mWatchGoogleAnalyticsInfo != null
                && getDeviceType().isSendAnalyticsForAWS()
                && mWatchGoogleAnalyticsInfo.isEnableDataSize()
                && !LocationUtils.isSimplifiedOnSystemLocale()) {
              getGattClientService().getAWSWatchGoogleAnalyticsDataSender()
                  .send(mWatchGoogleAnalyticsInfo, configuration.getWatchInfo().getDevice());
            }
            if (mKindsOfConnection != 3 && mKindsOfConnection != 4) {
              configuration.requestWriteCctsCt();
            } else {
              configuration.requestWriteCctsCtNoWaitResponse();
            }
          }
          return;
          case 43: {
            byte[] moduleId;
            if (object instanceof byte[]) {
              moduleId = (byte[]) object;
            } else {
              moduleId = null;
            }
            if (moduleId != null) {
              final String moduleIdString = CasioLibUtil.toHaxStringNoSpace(moduleId);
              final WatchInfo watchInfo = configuration.getWatchInfo();
              final GattClientService gattClientService = getGattClientService();
              if (!TextUtils.isEmpty(moduleIdString) && !moduleIdString.equals(
                  watchInfo.getModuleId())) {
                watchInfo.setModuleId(moduleIdString);
                watchInfo.setSerial(null);
                gattClientService.updateWatchInfo(watchInfo);
              }
              configuration.requestGetSerialAsync();
            }
            // The transfer type is decided once the module ID is stored. END on reset, ABORT with
            // waiting for kinds 0 and 1, and ABORT without waiting for kind 3.
            if (mIsNeedResetGoogleAnalyticsData) {
              configuration.requestTransGoogleAnalyticsData(
                  ConvoyDataReceiveServer.TimeOutType.END, true);
              return;
            }
            if (mKindsOfConnection == 0 || mKindsOfConnection == 1) {
              configuration.requestTransGoogleAnalyticsData(
                  ConvoyDataReceiveServer.TimeOutType.ABORT, true);
              return;
            }
            if (mKindsOfConnection == 3) {
              configuration.requestTransGoogleAnalyticsData(
                  ConvoyDataReceiveServer.TimeOutType.ABORT, false);
              return;
            }
            // Any other kind skips the transfer and posts 102, which writes air data next.
            sendEmptyMessage(102);
          }
          return;
          case 102: {
            if (object instanceof WatchGoogleAnalyticsInfo) {
              mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) object;
            }
            configuration.requestWriteAirData(mKindsOfConnection);
          }
          return;
          case 108: {
            configuration.requestReadCwfsDstWatchState();
          }
          return;
          case 200: {
            if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
              setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
            } else {
              SystemClock.sleep(1000);
            }
            updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
            finishAllSettings();
            configuration.notifyOnFinishIfNeeded();
          }
          return;
          default:
        }
      }
    }
  }


    /**
     * This handler saves the battery level from the watch condition and adds log, point-memory and
     * CEP data steps. Kind 3 reorders the leap-second and air-data steps.
     */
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
                // Order: SBLE, module ID, then the condition with an optional log transfer for
                // kinds 0, 1 and 5. After that come air data, the DST read and write, and the time
                // write before message 200.
                switch (what) {
                case 5: {
                    if (!(arg1 instanceof byte[])) {
                        sendEmptyMessage(999);
                        return;
                    }
                    byte[] value = (byte[]) arg1;
                    configuration.updateCwfsSBLE(value);
                    configuration.requestWriteCwfsSBLE(value);
                    return; }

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
                    // Kinds 0, 1 and 5 read the watch condition next. Every other kind skips it
                    // and writes air data at once.
                    if (mKindsOfConnection == 0 ||
                            mKindsOfConnection == 1 ||
                            mKindsOfConnection == 5) {
                        configuration.requestReadCwfsWatchCondition();
                        return;
                    }
                    // Without a condition read, the battery level is not updated on this
                    // connection.
                    configuration.requestWriteAirData(mKindsOfConnection);
                    return; }

                case 46:
                    if (arg1 instanceof byte[]) {
                        byte[] response = (byte[]) arg1;
                        // The battery level is read from the raw condition bytes on every
                        // condition response that arrives as a byte array.
                        int battery = RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(response);
                        WatchInfo watchInfo = configuration.getWatchInfo();
                        // The cast keeps only the low eight bits, so levels from 0 to 127 are
                        // stored unchanged. The stored WatchInfo is then pushed back through
                        // updateWatchInfo.
                        watchInfo.setBatteryLogLatest((byte) battery);
                        getGattClientService().updateWatchInfo(watchInfo);

                        // When data transfer on connection is enabled, the log and point-memory
                        // transfer runs with true. Otherwise message 105 continues the sequence.
                        if (getGattClientService().isEnabledDataTransmitOnConnection()) {
                            configuration.requestTransLogAndPointMemoryData(true);
                            return;
                        }
                        // Posting 105 moves on to the next step without the transfer.
                        sendEmptyMessage(105);
                        return;
                    }
                    sendEmptyMessage(999);
                    return;

                case 108: {
                    // Kind 3 transfers CEP data here. Every other kind writes leap second
                    // information.
                    if (mKindsOfConnection == 3) {
                        configuration.requestTransCEPData();
                        return;
                    } else {
                        configuration.requestWriteCwfsLeapSecondInformation();
                        return;
                    } }

                case 105: {
                    // Kind 3 writes leap second information. Other kinds write air data.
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
                        SystemClock.sleep(1000L);
                    }
                    BleConfigurationHandlers.updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
                    finishAllSettings();
                    configuration.notifyOnFinishIfNeeded();
                    return;

                // Requests the log and point-memory transfer with false, unlike the true used from
                // the condition step.
                case 104: {
                    configuration.requestTransLogAndPointMemoryData(false);
                    return; }

                default:
                    break;
                }
            }
        }
    }

    /**
     * The analytics transfer starts at message 6, and the exercise transfer follows for kinds 0, 1
     * and 3 before the air-data write.
     */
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
                // Holds only the SBLE payload of case 5.
                byte[] data = null;
                // Order: SBLE, analytics transfer or skip to 102, exercise transfer or skip to
                // 103, then air data, the DST read and write, and the time write before message
                // 200.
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

                // END is used when a reset is pending, and ABORT with waiting for kinds 0 and 1.
                // Kind 3 uses ABORT without waiting, and any other kind posts 102.
                case 6: {
                    ConvoyDataReceiveServer.TimeOutType type;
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
                        sendEmptyMessage(102);
                    }
                    return; }

                case 102:
                    if (arg1 instanceof WatchGoogleAnalyticsInfo) {
                        mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) arg1;
                    }
                    // Kinds 0, 1 and 3 request the EXERCISE data type. Other kinds post 103 and
                    // write air data directly.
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

    /**
     * This handler checks the watch condition twice with different rules. One rule decides whether
     * watch RAM data is written first, and the other gates the analytics transfer and the air-data
     * write.
     */
    private static final class QW5526Handler extends UseAllFeaturesModelHandlerBase {
        /**
         * Null until message 46 stores a copy. While null, both checks below return false.
         */
        private byte[] mWatchConditionValue = null;
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

        public QW5526Handler(Looper l, BleConfiguration configuration) {
            super(l, configuration);
        }

        /**
         * True for a battery level of 18 or more, or a temperature value of zero or above.
         */
        private boolean isEnableWatchCondition() {
            if (mWatchConditionValue == null) {
                return false;
            }
            int battery = RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(mWatchConditionValue);
            int range = RemoteCasioWatchFeaturesService.getWatchConditionTemperature(mWatchConditionValue);
            if (18 <= battery || range >= 0) {
                return true;
            }
            return false;
        }

        /**
         * Returns true for a temperature below 5 whatever the battery level. For 5 or above, it
         * returns false when the battery is 18 or more or the temperature is 15 or more. For
         * example, 3 gives true, 10 with battery 20 gives false, 10 with battery 10 gives true,
         * and 20 gives false.
         */
        private boolean isEnableWatchConditionForWriteRamData() {
            if (mWatchConditionValue == null) {
                return false;
            }
            int battery = RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(mWatchConditionValue);
            int range = RemoteCasioWatchFeaturesService.getWatchConditionTemperature(mWatchConditionValue);
            // This check comes first, so a low reading overrides the battery rule.
            if (range < 5) {
                return true;
            }
            // Reached only for temperatures of 5 and up.
            if (18 <= battery || range >= 15) {
                return false;
            }
            // Covers temperatures from 5 through 14 with a battery level below 18.
            return true;
        }

        private void setWatchConditionResult(final byte[] data) {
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

                // Stores analytics info if present. If the general condition fails, air data is
                // skipped and the DST watch state is read through message 108.
                case 102: {
                    if (arg1 instanceof WatchGoogleAnalyticsInfo) {
                        mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) arg1;
                    }
                    if (isEnableWatchCondition()) {
                        configuration.requestWriteAirData(mKindsOfConnection);
                        return;
                    } else {
                        sendEmptyMessage(108);
                        return;
                    } }

                // Posted by message 46 when no RAM-data write is needed, and reached in other ways
                // only through messages sent back to this handler. A passing condition selects the
                // transfer: END on reset, ABORT with waiting for kinds 0 and 1, ABORT without
                // waiting for kind 3.
                case 109: {
                    ConvoyDataReceiveServer.TimeOutType type;
                    // A failing condition, or a kind other than 0, 1 or 3, falls through to the
                    // 102 post below.
                    if (isEnableWatchCondition()) {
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
                    // Skips the analytics transfer and continues at 102 with no payload.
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
                    configuration.requestReadCwfsWatchCondition();
                    return; }

                // The condition is stored first, so both checks see the new value.
                case 46:
                    if (arg1 instanceof byte[]) {
                        byte[] val = (byte[]) arg1;
                        setWatchConditionResult(val);

                        // With the RAM-data rule passing, the MTU_SIZE RAM data is written and
                        // message 109 is not posted here. Otherwise 109 decides on the analytics
                        // transfer.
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


    /**
     * Message 43 always starts the analytics transfer with waiting. It uses END when a reset is
     * pending and ABORT otherwise, for every kind.
     */
    private static final class QW5501Handler extends UseAllFeaturesModelHandlerBase {
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

        public QW5501Handler(Looper looper, final BleConfiguration configuration) {
            super(looper, configuration);
        }

        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        private class SecondHalfConnectHandlerTask implements IHandlerTask {
            @Override
            public void onHandleMessage(final int what, Object obj) {
                final BleConfiguration configuration = getConfiguration();
                // Order: SBLE, module ID, then the analytics transfer, air data, leap second
                // information, the DST read and write, and the time write before message 200.
                switch (what) {
                    case 5:
                        if (!(obj instanceof byte[])) {
                            // unexpected payload: report failure
                            sendEmptyMessage(999);
                            break;
                        }
                        byte[] bytesSble = (byte[]) obj;
                        configuration.updateCwfsSBLE(bytesSble);
                        configuration.requestWriteCwfsSBLE(bytesSble);
                        break;
                    case 6:
                        configuration.requestReadCwfsModuleId();
                        break;
                    case 34:
                        byte[] bytes = (obj instanceof byte[]) ? (byte[]) obj : null;
                        configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), bytes));
                        break;
                    case 36:
                        if (mWatchGoogleAnalyticsInfo != null && getDeviceType().isSendAnalyticsForAWS() && mWatchGoogleAnalyticsInfo.isEnableDataSize() && !LocationUtils.isSimplifiedOnSystemLocale()) {
                            getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, configuration.getWatchInfo().getDevice());
                        }

                        // BLEセンサーマッチング機能：センサーマッチング中以外の場合のみ
                        if(mKindsOfConnection == 3 ||
                                mKindsOfConnection == 4) {
                            configuration.requestWriteCctsCtNoWaitResponse();
                        } else {
                            configuration.requestWriteCctsCt();
                        }
                        break;
                    case 43:
                        byte[] bytesModuleId = (obj instanceof byte[]) ? (byte[]) obj : null;
                        if (bytesModuleId != null) {
                            final String moduleId = CasioLibUtil.toHaxStringNoSpace(bytesModuleId);
                            final WatchInfo watchInfo = configuration.getWatchInfo();
                            final GattClientService gattService = getGattClientService();
                            if (!TextUtils.isEmpty(moduleId) && !moduleId.equals(watchInfo.getModuleId())) {
                                watchInfo.setModuleId(moduleId);
                                watchInfo.setSerial(null);
                                gattService.updateWatchInfo(watchInfo);
                            }
                            configuration.requestGetSerialAsync();
                        }
                        // Unlike other handlers, the transfer type here does not depend on the
                        // kind, and the transfer always waits for its response.
                        configuration.requestTransGoogleAnalyticsData(mIsNeedResetGoogleAnalyticsData ?
                                ConvoyDataReceiveServer.TimeOutType.END : ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                        break;
                    case 45:
                        configuration.requestReadCwfsDstWatchState();
                        break;
                    case 102:
                        if (obj instanceof WatchGoogleAnalyticsInfo) {
                            mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) obj;
                        }
                        configuration.requestWriteAirData(mKindsOfConnection);
                        break;
                    case 108:
                        // Message 108 writes leap second information. The DST read happens when
                        // message 45 arrives.
                        configuration.requestWriteCwfsLeapSecondInformation();
                        break;
                    case 200:
                        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else {
                            SystemClock.sleep(1000);
                        }
                        updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();
                        configuration.notifyOnFinishIfNeeded();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * This handler compares the watch's DST rule version with the app's and writes DST data when
     * they differ. It overrides onReadKindsOfConnection so the air-data watch-setting sequence of
     * the base class is not run.
     */
    private static final class QW5519Handler extends UseAllFeaturesModelHandlerBase {

        /** App にて交換する時点で有効な DST ルール*/
        private final int mAppWatchVersion = getDstVersion();
        /** DST ルールを更新したかどうか*/
        private boolean mIsUpdatedDstVersion = false;
        /**
         * Set from the constructor argument. Whether the module ID is read is fixed for the
         * lifetime of the handler.
         */
        private final boolean mReadModuleId;

        /**
         * mAppWatchVersion is initialized after super returns, from getDstVersion at that moment,
         * so later DST data changes do not affect this handler.
         */
        public QW5519Handler(Looper looper, final BleConfiguration configuration, final boolean isReadModuleId) {
            super(looper, configuration);
            mReadModuleId = isReadModuleId;
        }

        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        /**
         * Skipping the base air-data sequence leaves mUpdateReturnWatchSetting false, so
         * nextReadKindsOfConnection writes the stored watch name and does not read BLEF again.
         */
        @Override
        protected void onReadKindsOfConnection() {
            nextReadKindsOfConnection();
        }

        private class SecondHalfConnectHandlerTask implements IHandlerTask {
            @Override
            public void onHandleMessage(final int what, Object obj) {
                final BleConfiguration configuration = getConfiguration();
                switch (what) {
                    case 5:
                        if (!(obj instanceof byte[])) {
                            // unexpected payload: report failure
                            sendEmptyMessage(999);
                            break;
                        }
                        byte[] bytesSble = (byte[]) obj;
                        configuration.updateCwfsSBLE(bytesSble);
                        configuration.requestWriteCwfsSBLE(bytesSble);
                        break;
                    case 6:
                        // With the flag false, message 43 is posted with no payload. The module ID
                        // update is skipped, and only the analytics decision of that case runs.
                        if (mReadModuleId) {
                            configuration.requestReadCwfsModuleId();
                        } else {
                            sendEmptyMessage(43);
                        }
                        break;
                    case 34:
                        byte[] bytes = (obj instanceof byte[]) ? (byte[]) obj : null;
                        configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), bytes));
                        break;
                    case 36:
                        // BLEセンサーマッチング機能：センサーマッチング中以外の場合のみ
                        if(mKindsOfConnection == 3 ||
                                mKindsOfConnection == 4) {
                            configuration.requestWriteCctsCtNoWaitResponse();
                        } else {
                            configuration.requestWriteCctsCt();
                        }
                        break;
                    // The DST version is taken from the version information bytes. A non-array
                    // payload issues no request in this case.
                    case 37:
                        byte[] version = (obj instanceof byte[]) ? (byte[]) obj : null;
                        if (version != null) {
                            // Equal versions go straight to the DST watch state. Otherwise DST
                            // data is written with false and the version check repeats after the
                            // write.
                            if (RemoteCasioWatchFeaturesService.VersionInformation.DST_VERSION.getVersion(version) == mAppWatchVersion) {
                                configuration.requestReadCwfsDstWatchState();
                            } else {
                                configuration.requestWriteDstData(false);
                            }
                        }
                        break;
                    case 38:
                        // DST ルールに関する続行処理
                        if (mIsUpdatedDstVersion) {
                            // The notification is shown only once message 101 has set the flag in
                            // this connection.
                            sendDstRuleUpdatedNotification(getGattClientService(), mAppWatchVersion);
                        }
                        configuration.requestReadCwfsDstWatchState();
                        break;
                    case 43:
                        byte[] bytesModuleId = (obj instanceof byte[]) ? (byte[]) obj : null;
                        if (bytesModuleId != null) {
                            final String moduleId = CasioLibUtil.toHaxStringNoSpace(bytesModuleId);
                            final WatchInfo watchInfo = configuration.getWatchInfo();
                            final GattClientService gattService = getGattClientService();
                            if (!TextUtils.isEmpty(moduleId) && !moduleId.equals(watchInfo.getModuleId())) {
                                watchInfo.setModuleId(moduleId);
                                watchInfo.setSerial(null);
                                gattService.updateWatchInfo(watchInfo);
                            }
                            configuration.requestGetSerialAsync();
                        }

                        // A reset gives END with waiting, kinds 0 and 1 give ABORT with waiting,
                        // and kind 3 gives ABORT without waiting. Any other kind skips to reading
                        // version information.
                        if(mIsNeedResetGoogleAnalyticsData) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                        } else {
                            if(mKindsOfConnection == 0
                                    || mKindsOfConnection == 1) {
                                configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);

                            }else if(mKindsOfConnection == 3) {
                                configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                            } else {
                                // For example, kind 4 skips the transfer and reads the version
                                // information, which starts the DST comparison in message 37.
                                configuration.requestReadCwfsVersionInformation();
                            }
                        }
                        break;
                    // Marks the update, so message 38 shows the notification, and writes the app's
                    // version into the watch.
                    case 101:
                        mIsUpdatedDstVersion = true;
                        configuration.requestWriteCwfsVersionInformation(mAppWatchVersion);
                        break;
                    // Reads the version information again, so message 37 repeats the comparison
                    // with the value now on the watch.
                    case 102:
                        configuration.requestReadCwfsVersionInformation();
                        break;
                    case 200:
                        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else {
                            SystemClock.sleep(1000);
                        }
                        // Kind 3 gets its auto-connect history entry here, the same update that
                        // the shared helper makes for kind 3.
                        if (mKindsOfConnection == 3) {
                            final WatchInfo watchInfo = configuration.getWatchInfo();
                            watchInfo.addAutoConnectHistory();
                            final GattClientService gattService = getGattClientService();
                            gattService.updateWatchInfo(watchInfo);
                        }
                        finishAllSettings();
                        configuration.notifyOnFinishIfNeeded();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * 全ての機能のモデルが共通で持つ処理のセットです。
     */
    private static abstract class UseAllFeaturesModelHandlerBase extends BleConfiguration.ConfigurationHandlerBase {

        /**
         * All subclasses return this same single-service array unless they override
         * getPrimaryServiceUuids, and none in this file does.
         */
        private static final BleConstants.GattUuid[] PRIMARY_SERVICE_UUIDS = new BleConstants.GattUuid[]{BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE};

        /** 接続の種類 */
        protected int mKindsOfConnection = -1;

        /**
         * Set to true only by the new-connection first half, for kinds 0, 1, 9 and 10. Second-half
         * tasks then use END as the transfer type.
         */
        protected boolean mIsNeedResetGoogleAnalyticsData = false;

        /**
         * Set to true in the reconnect first half when the continue result is ONLY_TIME_ADJUST.
         * The QW5623_5624, QW5618 and QW3475 tasks then end with kind -3 and
         * success-and-disconnect.
         */
        protected boolean mIsNeedDisconnectOnWriteCurrentTime = false;

        /**
         * 時計設定の書き込み後に、BLEFを読み直すか否かです。
         */
        protected volatile boolean mUpdateReturnWatchSetting = false;

        /**
         * Decides the first request after connecting. A closed handler does nothing, a client that
         * must wait reads TPS TPL, and otherwise the AF CCC is written. Message 27 posts it again
         * after 3000 ms.
         */
        private Runnable mCheckWaitForConnectionTask = new Runnable() {

            @Override
            public void run() {
                // The task can run from a delayed post after the handler has closed, and this
                // check stops it from issuing requests then.
                if (isClosed()) {
                    return;
                }

                if (getConnectWatchClient().isNeedWaitForConnection()) {
                    getConfiguration().requestReadTpsTpl();
                } else {
                    getConfiguration().requestWriteCwfsAfCcc(true);
                }
            }
        };

        /** 現在のメッセージ処理を担当するタスク */
        private volatile IHandlerTask mHandlerTask;

        /**
         * The first-half task is chosen once, here, from isRegisteredWatchInfo. A registered watch
         * reconnects through the AI check, and an unregistered one goes through the name read and
         * AI write.
         */
        public UseAllFeaturesModelHandlerBase(Looper looper, BleConfiguration configuration) {
            super(looper, configuration);

            mHandlerTask = (isRegisteredWatchInfo() ? new FirstHalfReconnectHandlerTask() : new FirstHalfNewConnectHandlerTask());
        }

        /**
         * Picks the second-half task from mKindsOfConnection and issues its first request. Kinds
         * with their own tasks return early. Every other kind gets the model's regular task and
         * starts with either the SBLE read or message 6.
         */
        private void startSecondHalfTask() {

            // Kind 2 finishes at once with SUCCESS_FINDME and removes the pending 999 message
            // first, so it is not handled after finishing.
            if (mKindsOfConnection == 2) {
                removeMessages(999);
                setFailureCause(BleConfiguration.FailureCause.SUCCESS_FINDME);
                finishAllSettings();
                getConfiguration().notifyOnFinishIfNeeded();
                return;
            }

            // Kind 11 only installs a task that waits for message 208, and issues no request of
            // its own.
            if (mKindsOfConnection == 11) {
                mHandlerTask = new SecondHalfFindMeNotParttimeTask();
                return;
            }

            // Kind 6 reads the SSTW connection parameters, whose bytes arrive as message 48.
            if (mKindsOfConnection == 6) {
                mHandlerTask = new SecondHalfReconnectSTWHandlerTask();
                getConfiguration().requestReadCwfsSSTWConnectionParameter();
                return;
            }

            // Kind 7 reads the location indicator. The new task registers itself as a listener in
            // its constructor.
            if (mKindsOfConnection == 7) {
                mHandlerTask = new SecondHalfReconnectLocationIndicatorHandlerTask();
                getConfiguration().requestReadCwfsLi();
                return;
            }

            // Kind 8 uses the mission-log task, which defaults to the regular task, and starts
            // with the SBLE read.
            if (mKindsOfConnection == 8) {
                mHandlerTask = getSecondHalfConnectMissionLogHandlerTask();
                getConfiguration().requestReadCwfsSBLE();
                return;
            } else if (mKindsOfConnection == 17) {
                mHandlerTask = new SecondHalfReconnectFishLogHandlerTask();
                getConfiguration().requestTransFishData();
                return;
            } else {
                mHandlerTask = getSecondHalfConnectHandlerTask();
                // Kinds 0, 1, 5, 9 and 10 begin with the SBLE read. Any other kind, for example 3
                // or 4, skips it and falls through to message 6.
                if (mKindsOfConnection == 0 || mKindsOfConnection == 1
                        || mKindsOfConnection == 5 || mKindsOfConnection == 9
                        || mKindsOfConnection == 10) {
                    getConfiguration().requestReadCwfsSBLE();
                    return;
                }
            }

            // Posting 6 starts the second half without the SBLE step.
            sendEmptyMessage(6);
        }

        @Override
        protected BleConstants.GattUuid[] getPrimaryServiceUuids() {
            return PRIMARY_SERVICE_UUIDS;
        }

        /**
         * Each model returns a new task with its own per-connection state.
         */
        protected abstract IHandlerTask getSecondHalfConnectHandlerTask();

        /**
         * Overridable hook for the kind 8 task. No handler in this file overrides it, so kind 8
         * uses the regular task.
         */
        protected IHandlerTask getSecondHalfConnectMissionLogHandlerTask() {
            return getSecondHalfConnectHandlerTask();
        }

        /**
         * When the air-data sequence reported a clock-time change, BLEF is read again and the
         * first half's message 18 runs a second time. Otherwise the stored watch name is written.
         */
        protected final void nextReadKindsOfConnection() {
            BleConfiguration configuration = getConfiguration();
            if (mUpdateReturnWatchSetting) {
                configuration.requestReadCwfsBLEF();
            } else {
                configuration.requestWriteCwfsWn(configuration.getWatchInfo().getName());
            }
        }

        /**
         * Final, so subclasses change behavior only through the tasks they supply. The volatile
         * field means each message uses the task most recently installed.
         */
        @Override
        protected final void onHandleMessage(int what, Object obj) {
            mHandlerTask.onHandleMessage(what, obj);
        }

        /**
         * Runs the air-data watch-setting write for the current kind, then continues through
         * nextReadKindsOfConnection from the callback.
         */
        protected void onReadKindsOfConnection() {
            getConfiguration().requestWriteWatchSettingOnAirData(mKindsOfConnection, new BleConfigurationAirDataSequence.ISequenceCallback() {

                @Override
                public void onFinish(boolean isIncClockTime) {
                    // The flag stays set for the rest of the connection, and the reconnect message
                    // 18 checks it to write the watch name on the second BLEF read.
                    mUpdateReturnWatchSetting = isIncClockTime;
                    nextReadKindsOfConnection();
                }
            });
        }

        /**
         * 漁モードログ後の再接続の処理を行うクラスです。
         */
        private class SecondHalfReconnectFishLogHandlerTask implements IHandlerTask {

            @Override
            public void onHandleMessage(int what, Object obj) {

                switch (what) {

                    // Only message 107 is handled. It removes the pending 999 message before
                    // finishing.
                    case 107:
                        removeMessages(999);
                        finishAllSettings();
                        getConfiguration().notifyOnFinishIfNeeded();
                        break;
                }
            }
        }

        /**
         * 位置インジケータモード時の再接続処理を行うクラスです。
         */
        private class SecondHalfReconnectLocationIndicatorHandlerTask implements IHandlerTask, LocationAndHeightServer.IReceiveLocationIndicatorCommandListener {

            /**
             * Taken from the client in the constructor and also used to unregister this listener
             * in message 42.
             */
            private final LocationAndHeightServer mLocationAndHeightServer;

            /**
             * Registration happens as soon as the task is created in startSecondHalfTask, before
             * the location indicator read is issued.
             */
            public SecondHalfReconnectLocationIndicatorHandlerTask() {
                mLocationAndHeightServer = getConnectWatchClient().getLocationAndHeightServer();
                mLocationAndHeightServer.addReceiveLocationIndicatorCommandListener(this);
            }

            @Override
            public void onHandleMessage(int what, Object obj) {
                switch (what) {

                    // An Integer payload issues nothing and the task keeps waiting. Any other type
                    // posts 999.
                    case 41: {
                        if (!(obj instanceof Integer)) {
                            sendEmptyMessage(999);
                        }
                        break;
                    }
                    // Unregisters the listener and removes the pending 999 message before
                    // finishing.
                    case 42: {
                        if (mLocationAndHeightServer != null) {
                            mLocationAndHeightServer.removeReceiveLocationIndicatorCommandListener(this);
                        }
                        removeMessages(999);
                        finishAllSettings();
                        getConfiguration().notifyOnFinishIfNeeded();
                        break;
                    }
                }
            }

            /**
             * Command 0 changes the stored kinds value to -2. Other commands are ignored.
             */
            @Override
            public void onReceiveLocationIndicatorCommand(int command) {
                if (command == 0) {
                    getConfiguration().setWfsBlefKindsOfConnection(-2);
                }
            }
        }

        /**
         * FindMe（パートタイムリンクでない場合）の、第二段階の処理を行うクラスです。
         */
        private class SecondHalfFindMeNotParttimeTask implements IHandlerTask {

            /**
             * This task issues no requests. It only finishes on message 208 after removing the
             * pending 999 message.
             */
            @Override
            public void onHandleMessage(int what, Object obj) {
                BleConfiguration configuration = getConfiguration();

                switch (what) {

                    case 208:
                        removeMessages(999);
                        finishAllSettings();
                        configuration.notifyOnFinishIfNeeded();
                        break;
                }
            }
        }

        /**
         * STW接続時の、再接続の第二段階の処理を行うクラスです。
         */
        private class SecondHalfReconnectSTWHandlerTask implements IHandlerTask {

            /**
             * Order: SSTW parameter bytes are updated and written, then STW control is read, then
             * message 47 finishes.
             */
            @Override
            public void onHandleMessage(int what, Object obj) {
                BleConfiguration configuration = getConfiguration();

                switch (what) {

                    case 48: {

                        // A wrong payload type posts 999 instead of writing parameters.
                        if (obj instanceof byte[]) {
                            byte[] sbleSstw = (byte[]) obj;
                            configuration.updateCwfsSTWConnectionParameter(sbleSstw);
                            configuration.requestWriteCwfsSSTWConnectionParameter(sbleSstw);
                        } else {
                            sendEmptyMessage(999);
                        }
                        break;
                    }
                    case 49: {
                        configuration.requestReadCwfsSTWControl();
                        break;
                    }
                    // Finishing removes the pending 999 message first.
                    case 47: {
                        removeMessages(999);
                        finishAllSettings();
                        getConfiguration().notifyOnFinishIfNeeded();
                        break;
                    }
                }
            }
        }

        /**
         * 再接続の第一フェーズを担当するクラスです。
         */
        private class FirstHalfReconnectHandlerTask implements IHandlerTask {

            /**
             * Order: the first-write wait, then the connection check (optionally retried after 3
             * seconds), the MAF CCC write and the AI read. A matching AI leads to the BLEF read,
             * which sets the kind, and message 24 then starts the second half.
             */
            @Override
            public void onHandleMessage(int what, Object obj) {
                BleConfiguration configuration = getConfiguration();

                switch (what) {

                    // The optional 2000 ms sleep blocks this looper before the check task runs.
                    case 2:
                        if (isWaitOnFirstWrite()) {
                            SystemClock.sleep(2000);
                        }
                        mCheckWaitForConnectionTask.run();
                        break;

                    // Message 27 retries the connection check after 3000 ms through postDelayed on
                    // this handler.
                    case 27:
                        postDelayed(mCheckWaitForConnectionTask, 3000L);
                        break;

                    case 39:
                        getConfiguration().requestWriteCwfsMafCcc(true);
                        break;

                    case 40:
                        getConfiguration().requestReadCwfsAi();
                        break;

                    // The kind comes from the BLEF bytes and is stored both here and in the
                    // configuration before the multi-connection check.
                    case 18: {

                        if (obj instanceof byte[]) {
                            mKindsOfConnection = RemoteCasioWatchFeaturesService.getBLEFKindsOfConnection((byte[]) obj);
                            configuration.setWfsBlefKindsOfConnection(mKindsOfConnection);

                            // FAILED sets MISMATCH_KINDS_OF_CONNECTION and posts 999.
                            // ONLY_TIME_ADJUST sets the disconnect flag, and the sequence
                            // continues.
                            GattClientService.ConnectingContinueResult result = getConnectingContinueResultForRestrictMultiConnection(mKindsOfConnection);
                            if (result == GattClientService.ConnectingContinueResult.FAILED) {
                                Log.d(Log.Tag.BLUETOOTH, "Current application state is cannot connection. kindsOfConnection=" + mKindsOfConnection);
                                setFailureCause(BleConfiguration.FailureCause.MISMATCH_KINDS_OF_CONNECTION);
                                sendEmptyMessage(999);
                                return;
                            }
                            if (result == GattClientService.ConnectingContinueResult.ONLY_TIME_ADJUST) {
                                mIsNeedDisconnectOnWriteCurrentTime = true;
                            }

                            // On the first BLEF read the flag is false, so the air-data
                            // watch-setting sequence runs. If its callback reports a clock-time
                            // change, BLEF is read again and this branch then writes the watch
                            // name.
                            if (mUpdateReturnWatchSetting) {
                                configuration.requestWriteCwfsWn(configuration.getWatchInfo().getName());
                            } else {
                                onReadKindsOfConnection();
                            }
                        } else {
                            sendEmptyMessage(999);
                        }
                        break;
                    }
                    // A Boolean true reads BLEF. False fails with MISMATCH_AI, and any other
                    // payload type posts 999 without a cause.
                    case 25: {

                        if (obj instanceof Boolean) {
                            boolean isMatchSoftware = (Boolean) obj;

                            if (isMatchSoftware) {
                                getConfiguration().requestReadCwfsBLEF();
                            } else {
                                // When checkCasioWatchAppInstall returns false, analytics are
                                // disabled for this device's connection and the stored WatchInfo
                                // is deleted before failing.
                                if (!configuration.checkCasioWatchAppInstall()) {
                                    getGattClientService().getAnalyticsServer().setDisableAnalyticsOnCurrentConnection(getConnectWatchClient().getDevice());
                                    configuration.deleteWatchInfo();
                                }
                                setFailureCause(BleConfiguration.FailureCause.MISMATCH_AI);
                                sendEmptyMessage(999);
                            }
                        } else {
                            sendEmptyMessage(999);
                        }
                        break;
                    }
                    // Message 24 starts the second half.
                    case 24:
                        startSecondHalfTask();
                        break;
                }
            }
        }

        /**
         * 新規接続の第一フェーズを担当するクラスです。
         */
        private class FirstHalfNewConnectHandlerTask implements IHandlerTask {

            /**
             * Name from message 23, kept until message 26 copies it into the WatchInfo. It stays
             * null if message 23 never arrived with a String.
             */
            private String mReadWatchName = null;

            @Override
            public void onHandleMessage(int what, Object obj) {
                BleConfiguration configuration = getConfiguration();

                switch (what) {

                    case 2:
                        if (isWaitOnFirstWrite()) {
                            SystemClock.sleep(2000);
                        }
                        mCheckWaitForConnectionTask.run();
                        break;

                    case 27:
                        postDelayed(mCheckWaitForConnectionTask, 3000L);
                        break;

                    case 39:
                        getConfiguration().requestWriteCwfsMafCcc(true);
                        break;

                    case 40:
                        getConfiguration().requestReadCwfsWn();
                        break;

                    // A String payload is stored and BLEF read next. Anything else posts 999.
                    case 23: {
                        if (obj instanceof String) {
                            mReadWatchName = (String) obj;
                            configuration.requestReadCwfsBLEF();
                        } else {
                            sendEmptyMessage(999);
                        }
                        break;
                    }
                    // A new connection accepts only kinds 0, 1, 9 and 10 after the
                    // multi-connection check. For example, kind 3 is rejected with
                    // MISMATCH_KINDS_OF_CONNECTION.
                    case 18: {

                        if (obj instanceof byte[]) {
                            mKindsOfConnection = RemoteCasioWatchFeaturesService.getBLEFKindsOfConnection((byte[]) obj);
                            configuration.setWfsBlefKindsOfConnection(mKindsOfConnection);

                            if (getConnectingContinueResultForRestrictMultiConnection(mKindsOfConnection) == GattClientService.ConnectingContinueResult.FAILED) {
                                Log.d(Log.Tag.BLUETOOTH, "Current application state is cannot connection. kindsOfConnection=" + mKindsOfConnection);
                                setFailureCause(BleConfiguration.FailureCause.MISMATCH_KINDS_OF_CONNECTION);
                                sendEmptyMessage(999);
                            } else if (mKindsOfConnection == 0 || mKindsOfConnection == 1
                                    || mKindsOfConnection == 9 || mKindsOfConnection == 10) {
                                // Marks that the analytics data must be reset, so second-half
                                // tasks use END, then writes the AI.
                                mIsNeedResetGoogleAnalyticsData = true;
                                configuration.requestWriteCwfsAi();
                            } else {
                                Log.d(Log.Tag.BLUETOOTH, "New connection, bat kinds-of-connection is not connection.");
                                setFailureCause(BleConfiguration.FailureCause.MISMATCH_KINDS_OF_CONNECTION);
                                sendEmptyMessage(999);
                            }
                        } else {
                            sendEmptyMessage(999);
                        }
                        break;
                    }
                    // The name is copied only when one was read. The WatchInfo is saved unless the
                    // device type is part-time link and always connect, and then the second half
                    // starts.
                    case 26: {
                        WatchInfo watchInfo = configuration.getWatchInfo();
                        if (mReadWatchName != null) {
                            watchInfo.setName(mReadWatchName);
                        }
                        if (!getDeviceType().isPartTimeLinkAndAlwaysConnect()) {
                            getGattClientService().saveWatchInfo(watchInfo);
                        }
                        startSecondHalfTask();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Runs one linear sequence of reads and CCC writes. The steps cover SBLE, link loss alert
     * level, CIAS, CVSS and SALM, version and DST data. mWriteEnableCccInConfig switches messages
     * 13 and 14 onto a path that disables the CCCs and writes the time.
     */
    private static final class CasioEcb500Handler extends BleConfiguration.ConfigurationHandlerBase {

        /**
         * Lists two primary services for discovery, with no watch-features service among them.
         */
        private static final BleConstants.GattUuid[] PRIMARY_SERVICE_UUIDS = {
                BleConstants.GattUuid.CASIO_CURRENT_TIME_SERVICE,
                BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_SERVICE};

        /**
         * Set by message 100, so message 38 shows the DST rule notification.
         */
        private boolean mIsUpdatedDstVersion = false;
        /**
         * Starts true. Message 201 sets it false, which makes message 13 disable the ComSet CCC
         * and message 14 write the time instead of finishing.
         */
        private boolean mWriteEnableCccInConfig = true;
        /**
         * Captured from getDstVersion when the handler is created and compared with the version
         * read from the watch.
         */
        private final int mAppWatchVersion = getDstVersion();
        /**
         * Set when a version mismatch is found during pairing without DST update support. Message
         * 200 then shows the reconnect message if notifyOnFinishIfNeeded returns true.
         */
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
                // The optional 2000 ms sleep blocks this looper, then the sequence starts with the
                // SBLE read.
                case 2:
                    if (isWaitOnFirstWrite()) {
                        // Some devices need a pause before the first request.
                        SystemClock.sleep(2000L);
                    }
                    configuration.requestReadCwfsSBLE();
                    break;
                // A 100 ms sleep precedes the ComSet CCC write.
                case 4:
                    SystemClock.sleep(100);
                    configuration.requestWriteCvssANotComSetNotCcc(true);
                    break;
                case 5:
                    byte[] value = null;
                    if (obj instanceof byte[]) {
                        value = (byte[]) obj;
                    }

                    // Without SBLE bytes the sequence does not fail. It goes on to the link loss
                    // alert level write.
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
                // With the flag true, SALM is read. With it false, the ComSet CCC is written with
                // false.
                case 13:
                    if (mWriteEnableCccInConfig) {
                        configuration.requestReadCwfsSALM();
                    } else {
                        configuration.requestWriteCvssANotComSetNotCcc(false);
                    }
                    break;
                // With the flag true, writing finishes and a 60-second no-response timeout is
                // armed if notified settings have not finished. With it false, the time is
                // written.
                case 14:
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
                case 15:
                    configuration.requestReadCwfsDstWatchState();
                    break;
                // Null is passed on when the payload is not a byte array. The 5427-format creator
                // builds the values either way.
                case 34:
                    byte[] buf = null;
                    if (obj instanceof byte[]) {
                        buf = (byte[]) obj;
                    }

                    configuration.requestWriteCwfsDstWatchStateValues(
                            // Data format only CASIO 5427
                            DstWatchStateValuesCreator.getDstWatchStateValuesOn5427(getGattClientService(),
                                    getConnectWatchClient(),
                                    buf));
                    break;
                // A 100 ms sleep precedes the IAS AL write.
                case 36: {
                    SystemClock.sleep(100);
                    configuration.requestWriteIasAl();
                    break;
                }
                // A non-array payload posts 999. Otherwise the watch's DST version decides between
                // writing DST data and only writing a version number.
                case 37:
                    byte[] readValue = null;
                    if (obj instanceof byte[]) {
                        readValue = (byte[]) obj;
                    }

                    if (readValue != null) {
                        int currentWatchVersion = RemoteCasioWatchFeaturesService.VersionInformation.DST_VERSION
                                .getVersion(readValue);

                        // For example, with app version 5 and watch version 4 during pairing
                        // without DST update support, the version written is 4 and the reconnect
                        // message is flagged. Outside pairing, DST data is sent with true.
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
                // Shows the notification when message 100 has set the flag, and issues no further
                // request.
                case 38:
                    if (mIsUpdatedDstVersion) {
                        sendDstRuleUpdatedNotification(getGattClientService(), mAppWatchVersion);
                    }
                    break;
                case 100:
                    mIsUpdatedDstVersion = true;
                    configuration.requestWriteCwfsVersionInformation(mAppWatchVersion);
                    break;
                // notifyOnFinishIfNeeded is always called. The reconnect message is set only when
                // it returns true and the flag is set.
                case 200:
                    finishWriteNotifiedSetting();
                    if (configuration.notifyOnFinishIfNeeded() && mSendReconnectToUpdateDstRuleNotification) {
                        setConnectedMessage(getGattClientService().getString(R.string.lib_please_reconnect_the_watch_to_update));
                    }

                    break;
                // Clears the flag and disables the WReq CCC, so the later messages 13 and 14 take
                // their disable paths.
                case 201:
                    mWriteEnableCccInConfig = false;
                    configuration.requestWriteCvssANotWReqNotCcc(false);
                    break;
                case 202:
                    // version Information
                    configuration.requestReadCwfsVersionInformation();
                    break;
                // Finishes the notified setting with SUCCESS_FINDME as the cause.
                case 207:
                    setFailureCause(BleConfiguration.FailureCause.SUCCESS_FINDME);
                    finishWriteNotifiedSetting();
                    configuration.notifyOnFinishIfNeeded();
                    break;
            }
        }
    }

    /**
     * Handles registered and new watches through two first-half tasks. The second half either
     * finishes as FindMe for kind 2 or runs analytics, DST version and time steps.
     */
    private static final class CasioShb100Handler extends BleConfiguration.ConfigurationHandlerBase {

        private static final BleConstants.GattUuid[] PRIMARY_SERVICE_UUIDS = {
                BleConstants.GattUuid.TX_POWER_SERVICE,
                BleConstants.GattUuid.CASIO_CURRENT_TIME_SERVICE,
                BleConstants.GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE,
                BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE
        };

        /**
         * Set from the BLEF bytes in message 18 of either first-half task, and -1 until then.
         */
        private int mKindsOfConnection = -1;
        private boolean mIsNeedResetGoogleAnalyticsData = false;
        private boolean mIsUpdatedDstVersion = false;
        private final int mAppWatchVersion = getDstVersion();
        /**
         * Chosen in a field initializer, which runs after the super constructor returns, so
         * isRegisteredWatchInfo can use the base state.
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
            mHandlerTask.onHandleMessage(what, obj);
        }

        /**
         * Kind 2 installs the FindMe task and writes the CIAS AL CCC. Every other kind installs
         * the connect task and reads SBLE for kinds 0 and 1, or posts 6 for other kinds.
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

        /**
         * Order: the name read, then BLEF, a kind check, the AI write and message 26, which saves
         * the WatchInfo and starts the second half.
         */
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
                    // Only kinds 0 and 1 continue with the AI write. A FAILED check or any other
                    // kind sets MISMATCH_KINDS_OF_CONNECTION and posts 999, and a non-array
                    // payload posts 999 without a cause.
                    case 18:
                        if ((obj instanceof byte[])) {
                            mKindsOfConnection = RemoteCasioWatchFeaturesService.getBLEFKindsOfConnection((byte[]) obj);
                            configuration.setWfsBlefKindsOfConnection(mKindsOfConnection);

                            GattClientService.ConnectingContinueResult result = getConnectingContinueResultForRestrictMultiConnection(mKindsOfConnection);
                            if (result == GattClientService.ConnectingContinueResult.FAILED) {
                                Log.d(Log.Tag.BLUETOOTH, "Current application state is cannot connection. kindsOfConnection=" + mKindsOfConnection);
                            } else if (mKindsOfConnection == 0 || mKindsOfConnection == 1) {
                                mIsNeedResetGoogleAnalyticsData = true;
                                configuration.requestWriteCwfsAi();
                                break;
                            } else {
                                Log.d(Log.Tag.BLUETOOTH, "New connection, bat kinds-of-connection is not connection.");
                            }
                            setFailureCause(BleConfiguration.FailureCause.MISMATCH_KINDS_OF_CONNECTION);
                        }
                        // Reached by every path except the accepted kinds, which leave the case
                        // through the break above.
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
                        if (mReadWatchName != null) {
                            info.setName(mReadWatchName);
                        }
                        if (!getDeviceType().isPartTimeLinkAndAlwaysConnect()) {
                            getGattClientService().saveWatchInfo(info);
                        }
                        startSecondHalfTask();
                        break;
                }
            }
        }

        /**
         * Order: AI read, a Boolean match check, BLEF, the kind check and the watch name write,
         * then message 24 starts the second half.
         */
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
                    // A kind that passes the multi-connection check writes the stored watch name.
                    // FAILED sets the cause and posts 999, and this handler has no
                    // ONLY_TIME_ADJUST branch.
                    case 18:
                        if (obj instanceof byte[]) {
                            mKindsOfConnection = RemoteCasioWatchFeaturesService.getBLEFKindsOfConnection((byte[]) obj);
                            configuration.setWfsBlefKindsOfConnection(mKindsOfConnection);

                            GattClientService.ConnectingContinueResult result = getConnectingContinueResultForRestrictMultiConnection(mKindsOfConnection);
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
                    // True reads BLEF. False may delete the WatchInfo when
                    // checkCasioWatchAppInstall is false, then fails with MISMATCH_AI.
                    case 25:
                        if (obj instanceof Boolean) {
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
                        // Reached only when the payload is not a Boolean, and it posts 999 without
                        // setting a cause.
                        sendEmptyMessage(999);
                        break;
                }
            }
        }

        /**
         * Order: SBLE, then analytics transfer or the version read, the DST version check, the DST
         * watch state read and write, and the time write before message 200.
         */
        private class SecondHalfConnectHandlerTask implements IHandlerTask {

            @Override
            public void onHandleMessage(int what, Object obj) {
                BleConfiguration configuration = getConfiguration();
                switch (what) {
                    case 5:
                        if (!(obj instanceof byte[])) {
                            sendEmptyMessage(999);
                            break;
                        }

                        byte[] value = (byte[]) obj;
                        configuration.updateCwfsSBLE(value);
                        configuration.requestWriteCwfsSBLE(value);
                        break;
                    // Message 6 does not request anything. It posts 107 to start the analytics
                    // decision.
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
                    // Kinds 3 and 4 write the time without waiting. Others wait for the response.
                    case 36:
                        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
                            configuration.requestWriteCctsCtNoWaitResponse();
                        } else {
                            configuration.requestWriteCctsCt();
                        }
                        break;
                    // A missing payload posts 999. Otherwise unequal versions write DST data, and
                    // equal versions read the DST watch state.
                    case 37:
                        byte[] readValue = null;
                        if (obj instanceof byte[]) {
                            readValue = (byte[]) obj;
                        }

                        if (readValue != null) {
                            int currentWatchVersion = RemoteCasioWatchFeaturesService.VersionInformation.DST_VERSION
                                    .getVersion(readValue);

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
                    // The notification is shown only after message 101 marked an update. The DST
                    // watch state is read either way.
                    case 38:
                        if (mIsUpdatedDstVersion) {
                            sendDstRuleUpdatedNotification(getGattClientService(), mAppWatchVersion);
                        }
                        configuration.requestReadCwfsDstWatchState();
                        break;
                    // Writes the app version into the watch after the DST data write, and marks
                    // the update for message 38.
                    case 101:
                        mIsUpdatedDstVersion = true;
                        configuration.requestWriteCwfsVersionInformation(mAppWatchVersion);
                        break;
                    // Reads the version again, so message 37 compares the written value.
                    case 102:
                        // Checking correct written data
                        configuration.requestReadCwfsVersionInformation();
                        break;
                    // A reset uses END with waiting, kinds 0 and 1 use ABORT with waiting, and
                    // kind 3 uses ABORT without waiting. Any other kind reads version information
                    // at once.
                    case 107:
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
                    // Kinds 3 and 4 set success-and-disconnect, and others sleep one second. Kind
                    // 3 also gets an auto-connect history entry before finishing.
                    case 200:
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

        /**
         * Both message 8 and message 207 remove the pending 999 message and finish with
         * SUCCESS_FINDME.
         */
        private class SecondHalfFindMeHandlerTask implements IHandlerTask {

            @Override
            public void onHandleMessage(int what, Object obj) {
                switch (what) {
                    case 8:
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


    /**
     * The lint suppression covers declaring this Handler subclass as a nested class.
     */
    @SuppressLint("HandlerLeak")
    private static final class GshockTypeAHandler extends BleConfiguration.ConfigurationHandlerBase {

        /**
         * Seven services are listed for discovery, and the watch-features service is not among
         * them.
         */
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

        /**
         * Each message issues one CCC or alert write. Message 14 finishes writing and arms the
         * 25-second timeout, and message 200 finishes notified settings after a 1500 ms sleep.
         */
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
                // The 1500 ms sleep blocks this looper before the notified settings finish.
                case 200: {
                    SystemClock.sleep(1500);

                    finishWriteNotifiedSetting();
                    configuration.notifyOnFinishIfNeeded();
                    break;
                }
                case 14: {
                    finishWriteSetting();
                    configuration.notifyOnFinishIfNeeded();
                    if (! isFinishedNotifiedSetting()) {
                        // This handler alone uses TIMEOUT_RESPONSE_TIME_AT_OLD, 25000 ms.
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

    /**
     * Adds the CDKC app-name writes and the DF read and write to the shared GATT steps.
     * mFirstWriteCwfsCdkc tells message 21 which of the two CDKC writes just finished.
     */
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

        /**
         * 4000 ms of blocking sleep before the DF read that follows the second CDKC write.
         */
        private static final int WAIT_TIME_ON_READ_CWFS_DF = 4000;

        /**
         * Resolved once in the constructor and written unchanged by both CDKC writes.
         */
        private final String mAppName;

        /**
         * True after the write from message 13, so message 21 goes on to IAS AL. False after the
         * write from message 200, so message 21 goes on to the DF read.
         */
        private boolean mFirstWriteCwfsCdkc;

        /**
         * コンストラクタ.
         */
        public GshockTypeBHandler(Looper looper, BleConfiguration configuration) {
            // getGattClientService is passed where a Context is expected, so the name comes from
            // that service's resources.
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
            // Order: SBLE, then link loss, CIAS, CANS, CPASS and CVSS CCCs, the first CDKC write,
            // IAS AL and message 14. After message 200 comes the second CDKC write, the DF read
            // and check, and the notified finish.
            switch (what) {
                case 2: {
                    if (isWaitOnFirstWrite()) {
                        SystemClock.sleep(2000);
                    }
                    configuration.requestReadCwfsSBLE();
                    break;
                }
                // A 500 ms sleep, then the second CDKC write. Clearing the flag first makes
                // message 21 take the DF branch.
                case 200: {
                    SystemClock.sleep(500);
                    mFirstWriteCwfsCdkc = false;
                    configuration.requestWriteCwfsCdkc(mAppName);
                    break;
                }
                // The flag is set before the write, so the reply in message 21 takes the IAS AL
                // branch.
                case 13: {
                    mFirstWriteCwfsCdkc = true;
                    configuration.requestWriteCwfsCdkc(mAppName);
                    break;
                }
                // For example, the first CDKC write sleeps 100 ms and writes IAS AL. The second
                // sleeps 4000 ms and reads DF.
                case 21:
                    if (mFirstWriteCwfsCdkc) {
                        SystemClock.sleep(100);
                        configuration.requestWriteIasAl();
                    } else {
                        SystemClock.sleep(WAIT_TIME_ON_READ_CWFS_DF);
                        configuration.requestReadCwfsDf();
                    }
                    break;
                // Finishes writing, then arms the 60-second timeout if notified settings have not
                // finished yet.
                case 14: {
                    finishWriteSetting();
                    configuration.notifyOnFinishIfNeeded();

                    if (! isFinishedNotifiedSetting()) {
                        setNoResponseFailedMessage(TIMEOUT_RESPONSE_TIME);
                    }
                    break;
                }
                case 30: {
                    final byte[] values = (obj instanceof byte[]) ? (byte[]) obj : null;
                    // checkAndUpdateCwfsDf receives null when the payload is not a byte array. A
                    // true result writes DF back, and false finishes the notified settings without
                    // writing.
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
                // Missing SBLE bytes skip the SBLE write and continue with the link loss alert
                // level.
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

    /**
     * Common steps run here. After message 18 the rest is handed to one of two tasks, chosen by
     * whether the inhibit-service-discovery server reports a limited random address.
     */
    private static final class CasioEqb500Handler extends BleConfiguration.ConfigurationHandlerBase {

        private static final GattUuid[] PRIMARY_SERVICE_UUIDS = {
                GattUuid.CASIO_CURRENT_TIME_SERVICE,
                GattUuid.CASIO_VIRTUAL_SERVER_SERVICE,
        };

        /**
         * Null until message 18. Messages with other ids that arrive before that are ignored by
         * the default branch.
         */
        private IHandlerTask mHandlerTask = null;
        /**
         * Path for normal addresses: CVSS and IAS steps, the SBLE CCC and SBasic check, then
         * message 14 finishes with a timeout or writes the time. Message 201 switches it to the
         * disable path.
         */
        private class DefaultHandlerTask implements IHandlerTask {

            /**
             * Message 201 clears it, so message 13 disables the ComSet CCC and message 14 writes
             * the time instead of finishing.
             */
            private boolean mWriteEnableCccInConfig = true;

            @Override
            public void onHandleMessage(int what, Object obj) {
                final BleConfiguration configuration = getConfiguration();
                switch (what) {
                    // A 100 ms sleep before the ComSet CCC write.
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
                    // With the flag true, the SBLE CCC is enabled. Otherwise the ComSet CCC is
                    // disabled.
                    case 13: {
                        if (mWriteEnableCccInConfig) {
                            configuration.requestWriteCwfsSBleCcc(true);
                        } else {
                            configuration.requestWriteCvssANotComSetNotCcc(false);
                        }
                        break;
                    }
                    // checkAndUpdateCwfsSBasic receives null for a wrong payload type. True writes
                    // SBasic, and false skips to the WReq CCC write.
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
                    // Messages 200 and 206 both end the sequence by finishing the notified
                    // settings.
                    case 200:
                    case 206: {
                        finishWriteNotifiedSetting();
                        configuration.notifyOnFinishIfNeeded();
                        break;
                    }
                    // Switches to the disable path and writes the WReq CCC with false.
                    case 201: {
                        mWriteEnableCccInConfig = false;
                        configuration.requestWriteCvssANotWReqNotCcc(false);
                        break;
                    }
                    // With the flag true, writing finishes and a 60-second timeout is armed if
                    // needed. Otherwise the current time is written.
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

        /**
         * Path for a limited random address: the CVSF, LTI and time writes, the SBasic check, then
         * message 200 requests connection priority and finishes all settings.
         */
        private class RandomAddressHandlerTask implements IHandlerTask {

            @Override
            public void onHandleMessage(int what, Object obj) {
                final BleConfiguration configuration = getConfiguration();
                switch (what) {
                    // Here message 12 writes CVSF, where the default task writes IAS AL.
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
                    // Connection priority is requested before finishing all settings.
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
                    // True writes SBasic. False skips to the SBLE CCC write.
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

        /**
         * Messages 2, 18, 5, 6 and 7 are handled here whatever task is installed. Every other id
         * goes to mHandlerTask.
         */
        @Override
        protected void onHandleMessage(int what, Object obj) {
            final BleConfiguration configuration = getConfiguration();
            switch (what) {
                case 2: {
                    if (isWaitOnFirstWrite()) {
                        SystemClock.sleep(2000);
                    }
                    // A random address reads BLEF, and the reply arrives as message 18. Otherwise
                    // 18 is posted at once.
                    if (CasioLibUtil.isRandomAddress(getGattClientService())) {
                        configuration.requestReadCwfsBLEF();
                    } else {
                        sendEmptyMessage(18);
                    }
                    break;
                }
                // The BLEF payload is not inspected. Only the server's limited-random-address flag
                // picks the task.
                case 18: {
                    final InhibitServiceDiscoveryServer server = getConnectWatchClient().getInhibitServiceDiscoveryServer();
                    // A null server counts as not limited, which selects DefaultHandlerTask.
                    mHandlerTask = (server != null) && server.isLimitedRandomAddress()
                            ? new RandomAddressHandlerTask() : new DefaultHandlerTask();
                    configuration.requestReadCwfsSBLE();
                    break;
                }
                // Missing SBLE bytes continue with the link loss alert level instead of failing.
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
                // Ids not handled above are dropped until message 18 has installed a task.
                default: {
                    if (mHandlerTask != null) {
                        mHandlerTask.onHandleMessage(what, obj);
                    }
                    break;
                }
            }
        }
    }

    /**
     * FindMe sequence with one primary service. After the optional BLEF read it enables the CIAS
     * AL CCC, then either finishes at once for a limited random address or writes the ComSet CCC
     * and finishes on message 14.
     */
    private static final class CasioEqb500FindMeHandler extends BleConfiguration.ConfigurationHandlerBase {

        private static final GattUuid[] PRIMARY_SERVICE_UUIDS = {
                GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE,
        };

        /**
         * Set in message 18 and read in message 8 to pick between finishing early and the ComSet
         * CCC write.
         */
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

        /**
         * Message 2 waits if needed and reads BLEF only for a random address. Otherwise it posts
         * 18 to continue.
         */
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
                // A null server leaves the flag false, so the ComSet CCC path is taken.
                case 18: {
                    final InhibitServiceDiscoveryServer server = getConnectWatchClient().getInhibitServiceDiscoveryServer();
                    mIsRandomAddress = (server != null) && server.isLimitedRandomAddress();
                    configuration.requestWriteCiasAlCcc(true);
                    break;
                }
                // A limited random address requests connection priority and finishes. Any other
                // address writes the ComSet CCC and waits for message 14.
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
                // Finishes all settings after the ComSet CCC step.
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

    /**
     * Like the other single-handler sequences, with the DST watch state read in message 13 and a
     * DST version check that may flag a reconnect message during pairing.
     */
    private static final class CasioEqb510Handler extends BleConfiguration.ConfigurationHandlerBase {

        private static final GattUuid[] PRIMARY_SERVICE_UUIDS = {
                GattUuid.CASIO_CURRENT_TIME_SERVICE,
                GattUuid.CASIO_VIRTUAL_SERVER_SERVICE,
        };

        /**
         * Set by message 100, so message 38 shows the DST rule notification.
         */
        private boolean mIsUpdatedDstVersion = false;
        /**
         * Cleared by message 201, which makes messages 13 and 14 take their disable and time-write
         * paths.
         */
        private boolean mWriteEnableCccInConfig = true;

        /**
         * Captured once during construction and compared with the version read in message 37.
         */
        private final int mAppWatchVersion = BleConfigurationHandlers.getDstVersion();

        /**
         * Set only on a version mismatch during pairing without DST update support. Message 200
         * uses it together with the result of notifyOnFinishIfNeeded.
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

        /**
         * Order: SBLE, then link loss, WReq CCC, the DST state read and write, the IAS AL write
         * after 100 ms, the version check and message 14. Message 200 finishes notified settings,
         * and message 201 switches to the disable path.
         */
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
                    byte[] values = (obj instanceof byte[]) ? (byte[]) obj : null;
                    configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(
                            getGattClientService(), getConnectWatchClient(), values));
                    break;
                }
                // With the flag true, the DST watch state is read. With it false, the ComSet CCC
                // is written with false.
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
                case 37: {
                    final byte[] values = (obj instanceof byte[]) ? (byte[]) obj : null;
                    if (values == null) {
                        sendEmptyMessage(999);
                        break;
                    }
                    // For example, with app version 5 and watch version 4 outside pairing, DST
                    // data is sent with false and the case ends. During pairing without DST update
                    // support, the flag is set and version 4 is written back, and equal versions
                    // write the same value they read.
                    final int version = RemoteCasioWatchFeaturesService.VersionInformation.DST_VERSION.getVersion(values);
                    if (version != mAppWatchVersion) {
                        // This branch does not break, so it falls through to the version write
                        // below, which writes the watch's own version.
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
                // The reconnect message is set only when notifyOnFinishIfNeeded returns true and a
                // mismatch was flagged during pairing.
                case 200: {
                    finishWriteNotifiedSetting();
                    if (configuration.notifyOnFinishIfNeeded() && mSendReconnectToUpdateDstRuleNotification) {
                        setConnectedMessage(
                                getGattClientService().getString(R.string.lib_please_reconnect_the_watch_to_update)
                        );
                    }
                    break;
                }
                // Switches to the disable path and writes the WReq CCC with false.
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
     * Reads SBLE, then writes the link loss level, the CDKC app name and a chain of CCCs and IAS
     * AL. Message 14 finishes writing, and messages 205, 30 and 31 read, check and write DF before
     * the notified finish.
     */
    private static final class CasioStb1000Handler extends BleConfiguration.ConfigurationHandlerBase {
        private static final GattUuid[] PRIMARY_SERVICE_UUIDS = {GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE, GattUuid.CASIO_CURRENT_TIME_SERVICE, GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE, GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE, GattUuid.CASIO_VIRTUAL_SERVER_SERVICE, GattUuid.CASIO_WATCH_FEATURES_SERVICE, GattUuid.IMMEDIATE_ALERT_SERVICE, GattUuid.LINK_LOSS_SERVICE, GattUuid.MORE_ALERT_NOTIFICATION_SERVICE};

        @Override
        protected GattUuid[] getPrimaryServiceUuids() {
            return PRIMARY_SERVICE_UUIDS;
        }

        public CasioStb1000Handler(Looper looper, BleConfiguration bleConfiguration) {
            super(looper, bleConfiguration);
        }

        /**
         * No message waits on isWaitOnFirstWrite here, so the SBLE read in message 2 goes out at
         * once.
         */
        @Override
        protected void onHandleMessage(int what, Object msg) {
            BleConfiguration bleConfiguration = getConfiguration();
            // Message 5 without SBLE bytes falls back to the link loss write, so the sequence
            // continues.
            switch (what) {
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

                // Writes the app-control name from preferences, unlike GshockTypeBHandler, which
                // writes the string resource name.
                case 7:
                    bleConfiguration.requestWriteCwfsCdkc(BleConfigurationHandlers.getSettingAppControlName(getGattClientService()));
                    break;

                case 8:
                    bleConfiguration.requestWriteCpassRcpCcc(true);
                    break;

                // A false result from checkAndUpdateCwfsDf, including for a null payload, finishes
                // the notified settings without writing DF.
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


                // Here the 60-second timeout is armed before notifyOnFinishIfNeeded is called, the
                // reverse of the order the other handlers use.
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
