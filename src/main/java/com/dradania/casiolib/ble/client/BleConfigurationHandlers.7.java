package com.dradania.casiolib.ble.client;

import android.os.Looper;
import android.os.SystemClock;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.location.LocationAndHeightServer;
import com.dradania.casiolib.util.Log;

public class BleConfigurationHandlers {

    private static interface IHandlerTask {

        void onHandleMessage(int what, Object obj);
    }

    /**
     * 全ての機能のモデルが共通で持つ処理のセットです。
     */
    private static abstract class UseAllFeaturesModelHandlerBase extends BleConfiguration.ConfigurationHandlerBase {

        /**
         * Shared by all instances and returned without a copy, so callers must not modify it.
         */
        private static final BleConstants.GattUuid[] PRIMARY_SERVICE_UUIDS = new BleConstants.GattUuid[]{BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE};

        /** 接続の種類 */
        protected int mKindsOfConnection = -1;

        protected boolean mIsNeedResetGoogleAnalyticsData = false;

        protected boolean mIsNeedDisconnectOnWriteCurrentTime = false;

        /**
         * 時計設定の書き込み後に、BLEFを読み直すか否かです。
         */
        protected volatile boolean mUpdateReturnWatchSetting = false;

        private Runnable mCheckWaitForConnectionTask = new Runnable() {

            @Override
            public void run() {
                // The task can run 3000 ms after being posted, by which time the configuration may
                // already be closed.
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

        public UseAllFeaturesModelHandlerBase(Looper looper, BleConfiguration configuration) {
            super(looper, configuration);

            // Registered watch info selects the reconnect flow; otherwise the new-connection flow
            // is used.
            mHandlerTask = (isRegisteredWatchInfo() ? new FirstHalfReconnectHandlerTask() : new FirstHalfNewConnectHandlerTask());
        }

        private void startSecondHalfTask() {

            // Kind 2 finishes at once with SUCCESS_FINDME and never installs a second-half task.
            if (mKindsOfConnection == 2) {
                removeMessages(999);
                setFailureCause(BleConfiguration.FailureCause.SUCCESS_FINDME);
                finishAllSettings();
                getConfiguration().notifyOnFinishIfNeeded();
                return;
            }

            if (mKindsOfConnection == 11) {
                // Only the task is swapped here and no request is sent; the flow then waits for
                // message 208.
                mHandlerTask = new SecondHalfFindMeNotParttimeTask();
                return;
            }

            if (mKindsOfConnection == 6) {
                mHandlerTask = new SecondHalfReconnectSTWHandlerTask();
                getConfiguration().requestReadCwfsSSTWConnectionParameter();
                return;
            }

            if (mKindsOfConnection == 7) {
                mHandlerTask = new SecondHalfReconnectLocationIndicatorHandlerTask();
                getConfiguration().requestReadCwfsLi();
                return;
            }

            if (mKindsOfConnection == 8) {
                mHandlerTask = getSecondHalfConnectMissionLogHandlerTask();
                getConfiguration().requestReadCwfsSBLE();
                return;
            } else if (mKindsOfConnection == 17) {
                mHandlerTask = new SecondHalfReconnectFishLogHandlerTask();
                getConfiguration().requestTransFishData();
                return;
            } else {
                // The task is swapped in before the request is issued so that the reply is routed
                // to the second-half task rather than the first-half one.
                mHandlerTask = getSecondHalfConnectHandlerTask();
                if (mKindsOfConnection == 0 || mKindsOfConnection == 1
                        || mKindsOfConnection == 5 || mKindsOfConnection == 9
                        || mKindsOfConnection == 10) {
                    getConfiguration().requestReadCwfsSBLE();
                    return;
                }
            }

            // Any kind of connection not listed above falls through here with the default
            // second-half task and starts it by sending message 6 to this handler.
            sendEmptyMessage(6);
        }

        @Override
        protected BleConstants.GattUuid[] getPrimaryServiceUuids() {
            return PRIMARY_SERVICE_UUIDS;
        }

        protected abstract IHandlerTask getSecondHalfConnectHandlerTask();

        protected IHandlerTask getSecondHalfConnectMissionLogHandlerTask() {
            return getSecondHalfConnectHandlerTask();
        }

        /**
         * Re-reads BLEF when the air-data sequence reported a clock-time change; otherwise it
         * writes the watch name straight away.
         */
        protected final void nextReadKindsOfConnection() {
            BleConfiguration configuration = getConfiguration();
            if (mUpdateReturnWatchSetting) {
                configuration.requestReadCwfsBLEF();
            } else {
                configuration.requestWriteCwfsWn(configuration.getWatchInfo().getName());
            }
        }

        @Override
        protected final void onHandleMessage(int what, Object obj) {
            mHandlerTask.onHandleMessage(what, obj);
        }

        /**
         * Runs the air-data sequence for the current kind of connection, then continues through
         * nextReadKindsOfConnection.
         */
        protected void onReadKindsOfConnection() {
            getConfiguration().requestWriteWatchSettingOnAirData(mKindsOfConnection, new BleConfigurationAirDataSequence.ISequenceCallback() {

                @Override
                public void onFinish(boolean isIncClockTime) {
                    // The flag must be set before nextReadKindsOfConnection, which branches on it
                    // and decides whether BLEF is read a second time.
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

                    case 107:
                        // Message 999 is the one sent on every failure path here, so a pending one
                        // is removed before the settings are reported as finished.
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

            private final LocationAndHeightServer mLocationAndHeightServer;

            public SecondHalfReconnectLocationIndicatorHandlerTask() {
                mLocationAndHeightServer = getConnectWatchClient().getLocationAndHeightServer();
                // The listener is registered when the task is created and is removed only on
                // message 42, so a flow that ends another way leaves it registered.
                mLocationAndHeightServer.addReceiveLocationIndicatorCommandListener(this);
            }

            @Override
            public void onHandleMessage(int what, Object obj) {
                switch (what) {

                    case 41: {
                        // An Integer payload only passes the check, and the flow then waits for
                        // message 42.
                        if (!(obj instanceof Integer)) {
                            sendEmptyMessage(999);
                        }
                        break;
                    }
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

            @Override
            public void onReceiveLocationIndicatorCommand(int command) {
                if (command == 0) {
                    // Command 0 overwrites the stored kind of connection with -2;
                    // mKindsOfConnection is left unchanged.
                    getConfiguration().setWfsBlefKindsOfConnection(-2);
                }
            }
        }

        /**
         * FindMe（パートタイムリンクでない場合）の、第二段階の処理を行うクラスです。
         */
        private class SecondHalfFindMeNotParttimeTask implements IHandlerTask {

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

            @Override
            public void onHandleMessage(int what, Object obj) {
                BleConfiguration configuration = getConfiguration();

                switch (what) {

                    case 48: {

                        if (obj instanceof byte[]) {
                            byte[] sbleSstw = (byte[]) obj;
                            // The same bytes that were just read are stored locally and then
                            // written back to the watch.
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

            @Override
            public void onHandleMessage(int what, Object obj) {
                BleConfiguration configuration = getConfiguration();

                switch (what) {

                    case 2:
                        if (isWaitOnFirstWrite()) {
                            // This sleep blocks the thread of this handler's looper for 2000 ms,
                            // so no other message is handled meanwhile.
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
                        getConfiguration().requestReadCwfsAi();
                        break;

                    case 18: {

                        if (obj instanceof byte[]) {
                            mKindsOfConnection = RemoteCasioWatchFeaturesService.getBLEFKindsOfConnection((byte[]) obj);
                            configuration.setWfsBlefKindsOfConnection(mKindsOfConnection);

                            // FAILED aborts the connection, ONLY_TIME_ADJUST lets it go on but
                            // marks that the link is to be dropped when the current time is
                            // written, and any other result goes on normally.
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

                            // A true flag means this BLEF read is the re-read issued by
                            // nextReadKindsOfConnection after the air-data sequence, so the
                            // sequence is not run again and the flow moves on to writing the name;
                            // without this check every re-read would restart the sequence.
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
                    case 25: {

                        if (obj instanceof Boolean) {
                            boolean isMatchSoftware = (Boolean) obj;

                            if (isMatchSoftware) {
                                getConfiguration().requestReadCwfsBLEF();
                            } else {
                                // The watch info is deleted and analytics are disabled only when
                                // the app check fails; the failure cause is MISMATCH_AI either
                                // way.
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

                    case 23: {
                        if (obj instanceof String) {
                            // The name is kept here and applied to WatchInfo only on message 26,
                            // after BLEF has been accepted.
                            mReadWatchName = (String) obj;
                            configuration.requestReadCwfsBLEF();
                        } else {
                            sendEmptyMessage(999);
                        }
                        break;
                    }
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
                    case 26: {
                        WatchInfo watchInfo = configuration.getWatchInfo();
                        if (mReadWatchName != null) {
                            watchInfo.setName(mReadWatchName);
                        }
                        // Part-time-link always-connect device types do not have their watch info
                        // saved here.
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
}
