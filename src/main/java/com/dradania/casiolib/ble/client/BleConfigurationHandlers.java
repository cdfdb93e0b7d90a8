package com.dradania.casiolib.ble.client;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dradania.casiolib.R;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.BleConstants;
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
     * This is 60 000 ms. The older response timeout above is 25 000 ms.
     */
    private static final long TIMEOUT_RESPONSE_TIME = TimeUnit.SECONDS.toMillis(60);

    /** Find Me時のレスポンスタイムアウト時間(ms) */
    private static final long TIMEOUT_RESPONSE_TIME_AT_FIND_ME = TimeUnit.SECONDS.toMillis(10);

    /** 内部処理用インターフェースです。 */
    private static interface IHandlerTask {
        /**
         * The handler task receives the message code and its payload, which may be null or of any
         * type. Each case checks the type before casting.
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
        // A null device type falls back to GSHOCK_TYPE_A_2KEY, so a null argument never reaches
        // the default branch and never throws.
        if (deviceType == null) {
            deviceType = CasioLibUtil.DeviceType.GSHOCK_TYPE_A_2KEY;
        }
        Log.d(Log.Tag.BLUETOOTH , "Configuration DegviceType=" + deviceType + ", ConnectType=" + connectType);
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
                // Every connect type other than NORMAL gets the Find Me handler. EQB_510 and
                // ECB_500 also use the EQB_500 Find Me handler.
                if (connectType == ConnectWatchClient.ConnectType.NORMAL) {
                    return new CasioEqb500Handler(looper, baseHandler);
                } else {
                    return new CasioEqb500FindMeHandler(looper, baseHandler);
                }

            case CASIO_EQB_510:
                if (connectType == ConnectWatchClient.ConnectType.NORMAL) {
                    return new CasioEqb510Handler(looper, baseHandler);
                } else {
                    return new CasioEqb500FindMeHandler(looper, baseHandler);
                }

            case CASIO_ECB_500:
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
                return new QW5519Handler(looper, baseHandler, false);

            case GST_B100:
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

            // OCW_B1300 and OCW_B1400, further down, map to this same handler.
            case OCW_S5000:
            case OCW_B1200:
                return new QW5603Handler(looper, baseHandler);

            case EQB_1000:
            case EQB_1100:
            case EQB_1200:
                return new QW5604Handler(looper, baseHandler);

            case OCW_B1300:
            case OCW_B1400:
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

            // Any device type not listed above throws, so a new type must be added to this switch
            // before it can connect.
            default:
                throw new UnsupportedOperationException("Unsupported device type:" + deviceType);
        }
    }

    public static int getDstVersion() {
        // This returns the watch-side DST version taken from the current air data DST info.
        return CasioLib.getInstance().getAirData().getDstInfo().getDstVersion().getWatchVersion();
    }

    private static String getMusicAppControlName(Context context) {
        // The name comes from the string resource configured for the application.
        return context.getString(CasioLib.getInstance().getConfig().mNameOfApplicationResId);
    }

    private static String getSettingAppControlName(Context context) {
        return CasioLibPrefs.getAppControlName(context);
    }

    private static void sendDstRuleUpdatedNotification(Context context, int newVersion) {
        Log.d(Log.Tag.BLUETOOTH, "sendDstRuleUpdatedNotification()");
        CasioLibUtil.notifyMessage(context, context.getString(R.string.lib_the_watch_s_time_zone), 3);
        Log.d(Log.Tag.OTHER, "[WDEF] new watch-ver=" + newVersion);
    }

    private static void updateWatchDataOnConnected(BleConfiguration.ConfigurationHandlerBase handler, int kindsOfConnection) {
        WatchInfo watchInfo = handler.getConfiguration().getWatchInfo();
        // Only connection kind 3 records an auto-connect history entry and persists the watch
        // info. Other kinds leave the stored watch info unchanged.
        if (kindsOfConnection == 3) {
            watchInfo.addAutoConnectHistory();
            handler.getGattClientService().updateWatchInfo(watchInfo);
        }
    }

    /** ModidTest5501の終了要求を送るタイムアウト処理です。 */
    public static class ModidTest5501TerminateTimeoutTask implements Runnable {
        /** タイムアウト時間(ms) */
        public static final long TIMEOUT = 2000;

        private final ConnectWatchClient mConnectWatchClient;

        public ModidTest5501TerminateTimeoutTask(ConnectWatchClient connectWatchClient) {
            mConnectWatchClient = connectWatchClient;
        }

        @Override
        public void run() {
            Log.d(Log.Tag.BLUETOOTH, "ModidTest5501TerminateTimeoutTask run()");
            RemoteCasioAllFeaturesServer casioAllFeaturesServer = mConnectWatchClient.getCasioAllFeaturesServer();
            // The terminate request is written only while a features server exists and the state
            // is CONNECTED. Otherwise the task does nothing.
            if (casioAllFeaturesServer != null && mConnectWatchClient.getConnectionState() == ConnectWatchClient.ConnectionState.CONNECTED) {
                // The request code is 0xFF with a single payload byte of 0x00.
                casioAllFeaturesServer.writeRequest((byte)0xFF, new byte[] {0x00});
            }
        }
    }

    /** (内部用)ModidTest5501のハンドラーです。 */
    private static final class ModidTest5501Handler extends BleConfiguration.ConfigurationHandlerBase {
        /**
         * This handler looks up only the watch features service.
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

        @Override
        protected void onHandleMessage(int msg, Object obj) {
            BleConfiguration baseHandler = getConfiguration();
            switch (msg) {
                case 2:
                    // The sleep blocks this handler's looper thread for 2000 ms before the first
                    // write. It happens only when isWaitOnFirstWrite is set.
                    if (isWaitOnFirstWrite()) {
                        SystemClock.sleep(WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED);
                    }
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
                    // Cached remote values are copied into the connecting watch info before
                    // finishAllSettings, so completion sees the updated info.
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
         * This stays null until case 46 receives a byte array, and it is never cleared afterwards.
         */
        private byte[] mWatchConditionValue = null;
        /**
         * This is set only in case 102 when the payload is an analytics info object. Until then no
         * AWS send happens in case 36.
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

        private boolean isEnableWatchCondition() {
            if (mWatchConditionValue == null) {
                return false;
            }
            int batteryLevel = RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(mWatchConditionValue);
            int temperature = RemoteCasioWatchFeaturesService.getWatchConditionTemperature(mWatchConditionValue);
            // The condition counts as enabled when the battery level read from the stored bytes is
            // 18 or more, or the temperature is 0 or more. Either one alone is enough. With no
            // condition stored yet, the result is always false.
            boolean isCharging = (batteryLevel >= 18);
            boolean isHighTemp = (temperature >= 0);
            return isCharging || isHighTemp;
        }

        private void setWatchConditionResult(byte[] response) {
            // Watch conditionをコピーする
            mWatchConditionValue = Arrays.copyOf(response, response.length);
        }

        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        private class SecondHalfConnectHandlerTask implements IHandlerTask {
            @Override
            public void onHandleMessage(int msg, Object obj) {
                BleConfiguration baseHandler = getConfiguration();
                switch (msg) {
                    // SBLE設定値の更新と書き込み
                    case 5:
                        // A payload that is not a byte array sends message 999 instead of updating
                        // and writing SBLE.
                        if (obj instanceof byte[]) {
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
                        // A payload that is not a byte array is passed on as null DST data.
                        byte[] dstData = (obj instanceof byte[]) ? (byte[])obj : null;
                        boolean isUseWT5City = getDeviceType().isUseWT5City();
                        byte[] values = isUseWT5City
                                ? DstWatchStateValuesCreator.getDstWatchStateValuesOnWT5City(getGattClientService(), getConnectWatchClient(), dstData)
                                : DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), dstData);
                        // The values come from the WT5 city variant or the normal variant, chosen
                        // by the device type.
                        baseHandler.requestWriteCwfsDstWatchStateValues(values);
                        break;

                    // 解析データをAWSへ送信し、時刻を書き込む
                    case 36:
                        // Analytics go to AWS only after case 102 has stored an info object, the
                        // device type allows it, the data size is valid and the system locale is
                        // not simplified. In every case the flow then continues.
                        if (mWatchGoogleAnalyticsInfo != null
                                && getDeviceType().isSendAnalyticsForAWS()
                                && mWatchGoogleAnalyticsInfo.isEnableDataSize()
                                && !LocationUtils.isSimplifiedOnSystemLocale()) {
                            WatchInfo storedWatchInfo = baseHandler.getWatchInfo();
                            getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, storedWatchInfo.getDevice());
                        }
                        int connectType = mKindsOfConnection;
                        // Connection kinds 3 and 4 write the current time without waiting for a
                        // response. All other kinds use the waiting write.
                        if (connectType == 3 || connectType == 4) {
                            baseHandler.requestWriteCctsCtNoWaitResponse();
                        } else {
                            baseHandler.requestWriteCctsCt();
                        }
                        break;

                    // モジュールIDの更新
                    case 43:
                        if (obj instanceof byte[]) {
                            String moduleHax = CasioLibUtil.toHaxStringNoSpace((byte[])obj);
                            WatchInfo watchInfo = baseHandler.getWatchInfo();
                            GattClientService clientService = getGattClientService();
                            // A changed module ID clears the stored serial so the old serial is
                            // not kept for the new module. Watch info is persisted only when the
                            // ID actually changes and is not empty. The serial is still requested
                            // asynchronously on every byte[] response.
                            if (!TextUtils.isEmpty(moduleHax) && !moduleHax.equals(watchInfo.getModuleId())) {
                                watchInfo.setModuleId(moduleHax);
                                watchInfo.setSerial(null);
                                clientService.updateWatchInfo(watchInfo);
                            }

                            baseHandler.requestGetSerialAsync();
                        }
                        // The watch condition read is issued even when the payload is not a byte
                        // array, so the flow continues to case 46.
                        baseHandler.requestReadCwfsWatchCondition();
                        break;

                    // Watch Conditionの受信
                    case 46:
                        if (obj instanceof byte[]) {
                            setWatchConditionResult((byte[])obj);
                            // Analytics transfer runs only for an enabled condition. The reset
                            // flag is checked first, then connection kinds 0 and 1, then kind 3.
                            // Any other kind, and any disabled condition, skips the transfer and
                            // goes straight to message 102.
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
                                sendEmptyMessage(102);
                            }
                        } else {
                            sendEmptyMessage(999);
                        }
                        break;

                    case 102:
                        if (obj instanceof WatchGoogleAnalyticsInfo) {
                            mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) obj;
                        }
                        // The condition is checked again here because 102 can arrive from the
                        // transfer as well as from case 46. When the condition is not enabled, air
                        // data is skipped and the flow jumps to 108 to read the DST watch state.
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
                        // Connection kinds 3 and 4 end with SUCCESS_AND_DISCONNECT instead of a
                        // plain success.
                        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        }
                        // Watch data is updated before finishAllSettings so the auto-connect
                        // history is stored before completion is reported.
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
                        // This uses the same precedence as the QW5657 condition path, without the
                        // condition check. The reset flag comes first, then kinds 0 and 1, then
                        // kind 3, and any other kind goes to 102.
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
                        byte[] dstData = (obj instanceof byte[]) ? (byte[])obj : null;
                        boolean isUseWT5City = getDeviceType().isUseWT5City();
                        byte[] values = isUseWT5City
                                ? DstWatchStateValuesCreator.getDstWatchStateValuesOnWT5City(getGattClientService(), getConnectWatchClient(), dstData)
                                : DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), dstData);
                        baseHandler.requestWriteCwfsDstWatchStateValues(values);
                        break;

                    // 解析データをAWSへ送信する
                    case 36:
                        if (mWatchGoogleAnalyticsInfo != null
                                && getDeviceType().isSendAnalyticsForAWS()
                                && mWatchGoogleAnalyticsInfo.isEnableDataSize()
                                && !LocationUtils.isSimplifiedOnSystemLocale()) {
                            WatchInfo storedWatchInfo = baseHandler.getWatchInfo();
                            getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, storedWatchInfo.getDevice());
                        }
                        int connectType = mKindsOfConnection;
                        // Only connection kinds 0, 1 and 5 read SModeCustomize2. Other kinds jump
                        // to 57, where only kind 3 corrects the altimeter before the time write in
                        // 52.
                        if (connectType == 0 || connectType == 1 || connectType == 5) {
                            baseHandler.requestReadCwfsSModeCustomize2();
                        } else {
                            sendEmptyMessage(57);
                        }
                        break;

                    // 時刻の書き込み
                    case 52:
                        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
                            baseHandler.requestWriteCctsCtNoWaitResponse();
                        } else {
                            baseHandler.requestWriteCctsCt();
                        }
                        break;

                    // 高度補正
                    case 57:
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
                        // Connection kind 4 skips the fish data transfer and goes to 107, which
                        // then sends it straight to 103. For kind 4 the chain is therefore 102,
                        // 107, 103, with neither fish nor exercise data transferred.
                        if (mKindsOfConnection != 4) {
                            baseHandler.requestTransFishData();
                        } else {
                            sendEmptyMessage(107);
                        }
                        break;

                    case 103:
                        baseHandler.requestWriteAirData(mKindsOfConnection);
                        break;

                    // Exercise転送
                    case 107:
                        // Connection kind 4 writes air data directly. All other kinds transfer
                        // exercise data first.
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
}
