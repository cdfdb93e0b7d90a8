package com.dradania.casiolib.ble.client;

import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.location.LocationUtils;
import com.dradania.casiolib.util.CasioLibUtil;

/**
 * Per-model handlers that run the second half of a connection as a chain of messages. Each message
 * code issues the next request to the watch.
 */
public class BleConfigurationHandlers {

    /**
     * Receives a message code and its payload. The payload may be of any type, so each case checks
     * the type before casting.
     */
    private interface IHandlerTask {
        void onHandleMessage(int what, Object obj);
    }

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
                switch (what) {
                    case 5:
                        // Message 5 must carry the SBLE bytes. Any other payload ends the chain
                        // with message 999 instead of writing.
                        if (!(obj instanceof byte[])) {
                            // unexpected payload: report failure
                            sendEmptyMessage(999);
                            break;
                        }
                        byte[] bytesSble = (byte[]) obj;
                        // The local copy is updated with the same bytes before they are written
                        // back.
                        configuration.updateCwfsSBLE(bytesSble);
                        configuration.requestWriteCwfsSBLE(bytesSble);
                        break;
                    case 6:
                        configuration.requestReadCwfsModuleId();
                        break;
                    case 34:
                        // A payload that is not a byte array is passed on as null.
                        byte[] bytes = (obj instanceof byte[]) ? (byte[]) obj : null;
                        configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), bytes));
                        break;
                    case 36:
                        // mWatchGoogleAnalyticsInfo is set only by message 102. If that message
                        // carried no info, nothing is sent here.
                        if (mWatchGoogleAnalyticsInfo != null && getDeviceType().isSendAnalyticsForAWS() && mWatchGoogleAnalyticsInfo.isEnableDataSize() && !LocationUtils.isSimplifiedOnSystemLocale()) {
                            getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, configuration.getWatchInfo().getDevice());
                        }

                        // BLEセンサーマッチング機能：センサーマッチング中以外の場合のみ
                        if(mKindsOfConnection == 3 ||
                                mKindsOfConnection == 4) {
                            // Connection kinds 3 and 4 use the write that does not wait for a
                            // response. All other kinds wait.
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
                            // The module ID is stored only when it is non-empty and differs from
                            // the stored one. The serial is cleared so that an old serial is never
                            // kept with a new module ID.
                            if (!TextUtils.isEmpty(moduleId) && !moduleId.equals(watchInfo.getModuleId())) {
                                watchInfo.setModuleId(moduleId);
                                watchInfo.setSerial(null);
                                gattService.updateWatchInfo(watchInfo);
                            }
                            // The serial is fetched even when the module ID is unchanged. It is
                            // not fetched when no module ID bytes arrived.
                            configuration.requestGetSerialAsync();
                        }
                        // This runs whether or not a module ID arrived. END is used when the
                        // analytics data needs a reset, and ABORT otherwise.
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
                        configuration.requestWriteCwfsLeapSecondInformation();
                        break;
                    case 200:
                        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else {
                            // Kinds 3 and 4 end with success-and-disconnect. Every other kind
                            // blocks this handler's thread for 1000 ms before finishing.
                            SystemClock.sleep(1000);
                        }
                        // Watch data is updated before the settings are finished and the finish is
                        // notified.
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

    private static final class QW5519Handler extends UseAllFeaturesModelHandlerBase {

        /** App にて交換する時点で有効な DST ルール*/
        private final int mAppWatchVersion = getDstVersion();
        /** DST ルールを更新したかどうか*/
        private boolean mIsUpdatedDstVersion = false;
        /**
         * When false, message 6 skips reading the module ID.
         */
        private final boolean mReadModuleId;

        public QW5519Handler(Looper looper, final BleConfiguration configuration, final boolean isReadModuleId) {
            super(looper, configuration);
            mReadModuleId = isReadModuleId;
        }

        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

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
                        if (mReadModuleId) {
                            configuration.requestReadCwfsModuleId();
                        } else {
                            // Posted with no payload, so message 43 skips the module ID and serial
                            // steps.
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
                    case 37:
                        byte[] version = (obj instanceof byte[]) ? (byte[]) obj : null;
                        if (version != null) {
                            // DST data is written only when the watch's DST version differs from
                            // the app's. When the versions match, the chain goes straight to
                            // reading the DST state.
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

                        // A reset always uses END. Otherwise kinds 0 and 1 use ABORT with true and
                        // kind 3 uses ABORT with false. All other kinds skip the analytics
                        // transfer and read the version information directly.
                        if(mIsNeedResetGoogleAnalyticsData) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                        } else {
                            if(mKindsOfConnection == 0
                                    || mKindsOfConnection == 1) {
                                configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);

                            }else if(mKindsOfConnection == 3) {
                                configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                            } else {
                                configuration.requestReadCwfsVersionInformation();
                            }
                        }
                        break;
                    case 101:
                        mIsUpdatedDstVersion = true;
                        configuration.requestWriteCwfsVersionInformation(mAppWatchVersion);
                        break;
                    case 102:
                        configuration.requestReadCwfsVersionInformation();
                        break;
                    case 200:
                        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else {
                            SystemClock.sleep(1000);
                        }
                        // Only kind 3 records an auto-connect in the history and saves the watch
                        // info.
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
}
