/*
 * Handles a watch's requests after it connects and starts the follow-up data transfers. Listeners
 * on the virtual server and watch features services answer watch requests: they write the current
 * time, local time information, the virtual server feature, the link-loss alert level or a
 * connection check result. Once onFinishedConfiguration runs, the device type's flags and the
 * connection kind (9, 10, 13 or 14) choose one chain. The chains are exercise data, then
 * activity/GPS logs, then a CEP write; or schedule timer send, then lap data; or dive data. The
 * last watch condition bytes gate the dive, lap and activity/GPS receptions, and
 * mIsFinishedConfiguration decides whether a later watch condition change starts a transfer.
 * Listeners are attached in the constructor and detached in close().
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.ble.common.IOnExtraBleEventListener;
import com.dradania.casiolib.calendar.ScheduleTimerServer;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Watchとの接続が完了してからの後処理を行うクラス。
 */
public class BleConfigurationServer implements ICasioLibServer {

    /**
     * リモートのCASIO Virtual Serverサービスのリスナー
     */
    private final RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener mCasioVirtualServerServiceListener = new RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener() {
        @Override
        public void onWriteCasioVirtualServerFeature(int aStatus) {
            // 処理なし
        }

        @Override
        public void onWriteCasioANotWReqNotCcc(int aStatus, boolean aEnable) {
            // 処理なし
        }

        @Override
        public void onWriteCasioANotComSetNotCcc(int aStatus, boolean aEnable) {
            // 処理なし
        }

        // Only service id 2 with command 1 or 2, and service id 7, lead to a write; any other
        // combination is only logged. For example, id 2 with command 2 writes local time
        // information, and id 7 writes the virtual server feature whatever the command is.
        @Override
        public void onChangedCasioANotWReqNot(int aServiceDiscoveryManager, byte aCommand) {
            Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer#onChangedCasioANotWReqNot() " +
                    "serviceId="+aServiceDiscoveryManager +", requestType="+ aCommand);
            if(aServiceDiscoveryManager == 2){
                // A-Not W-Req-Notの場合
                if(aCommand == 1) {
                    // Write Current TimeがONの場合
                    CasioLibUtil.DeviceType deviceType = mConnectWatchClient.getDeviceType();
                    // The current time is written only when a device type is known and that type
                    // opts in to writing time on this request; otherwise command 1 does nothing.
                    if (deviceType != null && deviceType.isWriteCurrentTimeOnChangedCasioANotWReqNot()) {
                        requestWriteCctsCt();
                    }
                }else if(aCommand == 2){
                    // Write Local Time InformationがONの場合
                    requestWriteCctsLti();
                }
            }else if(aServiceDiscoveryManager == 7){
                // Write CASIO Virtual Service FeatureがONの場合
                requestWriteCvssCvsf();
            }
        }
    };

    /**
     * リモートCASIO Watch Featuresサービスのリスナー
     */
    private final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase mCasioWatchFeaturesServiceListener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
        // Only value 2 triggers the Link Loss alert-level write; every other value is just logged.
        @Override
        public void onChangedServiceDiscoveryManager(byte aServiceDiscoveryManager) {
            Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer onChangedServiceDiscoveryManager() command="+ aServiceDiscoveryManager);

            if (aServiceDiscoveryManager == 2) {
                // Link Loss Service設定の場合
                requestWriteLlsAl();
            }
        }

        @Override
        public void onChangedConnectionCheck(byte aCommand) {
            Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer onChangedConnectionCheck() command="+ aCommand);

            // A connection check command 0 is answered by writing 1 back through the watch
            // features service; other commands get no reply.
            if(aCommand == 0){
                // Check Connectionの場合
                // Connection Check Commandに対する結果をWriteする
                requestWriteCc((byte) 1);
            }
        }

        // The bytes are stored before the flag check, so the log_data_status checks in the start
        // methods see this new condition. Before onFinishedConfiguration has run the bytes are
        // only kept, and that later call starts the transfers instead.
        @Override
        public void onChangedWatchCondition(byte[] aWatchCondition) {
            // 受け取ったwatch_condition情報を保持
            setWatchConditionValue(aWatchCondition);

            // 初期情報の設定が完了している場合のみ、接続時アクションを実施する
            if (mIsFinishedConfiguration) {
                // Device flags are checked in the same priority order as in
                // onFinishedConfiguration, so only the first matching capability starts a
                // transfer.
                CasioLibUtil.DeviceType deviceType = mConnectWatchClient.getDeviceType();
                if (deviceType.isStartQW3475LogReceiveOnConnected()) {
                    // false means no CEP write is chained after the logs, so the -1 connection
                    // kind is never examined.
                    startReceiveWatchDataForQW3475(false, -1);

                } else if (deviceType.isStartQW5618LogReceiveOnConnected()) {
                    // Unlike onFinishedConfiguration, this path skips the schedule timer send and
                    // goes straight to lap data reception.
                    startReceiveLapDataForQW5618();

                } else if (deviceType.isStartDiveDataReceiveOnConnected()) {
                    startDiveDataReceive();
                }
            }
        }

        // A failed read leaves the previously stored watch condition unchanged.
        @Override
        public void onReadWatchCondition(int aStatus, byte[] aWatchCondition) {
            // 受け取ったwatch_condition情報を保持
            if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                setWatchConditionValue(aWatchCondition);
            }
        }
    };

    /**
     * Passed to the log receiver and CEP writer, used to register extra BLE event listeners, and
     * used to start and stop SD card log output.
     */
    private final GattClientService mGattClientService;
    /**
     * 接続中のWatchクライアント
     */
    private final ConnectWatchClient mConnectWatchClient;
    /**
     * リモートのCASIO Virtual Serverサービス
     */
    private final RemoteCasioVirtualServerService mCasioVirtualServerService;
    /**
     * リモートCASIO Watch Featuresサービス
     */
    private final RemoteCasioWatchFeaturesService mCasioWatchFeaturesService;

    /**
     * Current Timeの種類<br>
     * Write Current Timeの際に使用します。
     */
    private RemoteCasioCurrentTimeService.CurrentTimeType mCurrentTimeType;

    /**
     * Watch Condition Value
     */
    private byte[] mWatchConditionValue;

    /**
     * 接続後設定完了ステータス
     * onFinishedConfiguration呼び出し時にtrueにする
     */
    private boolean mIsFinishedConfiguration;

    /**
     * Both remote services are fetched once from the client. A missing one is logged and skipped,
     * and close() skips it the same way. The current time type starts as AUTO until
     * setCurrentTimeDst is called.
     */
    public BleConfigurationServer(GattClientService aGattClientService,
                                        ConnectWatchClient aConnectWatchClient) {
        Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer");
        mGattClientService = aGattClientService;
        mCurrentTimeType = RemoteCasioCurrentTimeService.CurrentTimeType.AUTO;
        mWatchConditionValue = null;
        mIsFinishedConfiguration = false;
        mConnectWatchClient = aConnectWatchClient;
        mCasioVirtualServerService = aConnectWatchClient.getCasioVirtualServerService();
        if (mCasioVirtualServerService == null) {
            Log.w(Log.Tag.BLUETOOTH, "BleConfigurationServer CasioVirtualServerService is null.");
        } else {
            mCasioVirtualServerService.addListener(mCasioVirtualServerServiceListener);
        }
        mCasioWatchFeaturesService = aConnectWatchClient.getCasioWatchFeaturesService();
        if (mCasioWatchFeaturesService == null) {
            Log.w(Log.Tag.BLUETOOTH, "BleConfigurationServer CasioWatchFeaturesService is null.");
        } else {
            mCasioWatchFeaturesService.addListener(mCasioWatchFeaturesServiceListener);
        }
    }

    /**
     * watch_conditionにlog_data_status情報があるかを取得する
     * @return log_data_status情報がある場合はtrue
     */
    private boolean isWatchConditionHasLogDataStatus() {
        // Checks the last stored watch condition, which is still null until a watch condition has
        // been read or notified.
        boolean ret = RemoteCasioWatchFeaturesService.isWatchConditionHasLogDataStatus(mWatchConditionValue);
        Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer isWatchConditionHasLogDataStatus() ret=" + ret + ", value=" + CasioLibUtil.toHaxString(mWatchConditionValue));
        return ret;
    }

    /**
     * Current Timeの種類を設定する(DST可能時のみ)
     * @param isOnDST DSTがOnかOffかを指定します。
     */
    public void setCurrentTimeDst(boolean isOnDST) {
        // Only changes the type used by later requestWriteCctsCt calls; nothing is written here.
        mCurrentTimeType = isOnDST ? RemoteCasioCurrentTimeService.CurrentTimeType.DST_ON : RemoteCasioCurrentTimeService.CurrentTimeType.DST_OFF;
    }

    /**
     * Connection Checkに対して結果を返す
     * @param aValue 接続状態情報
     */
    private void requestWriteCc(byte aValue) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCc() command="+ aValue);
        // The service is fetched from the client on each call rather than taken from the field; if
        // it is absent the request is dropped after a log line.
        RemoteCasioWatchFeaturesService casioWatchFeaturesService = mConnectWatchClient.getCasioWatchFeaturesService();
        if (casioWatchFeaturesService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found Watch Features Service.");
            return;
        }

        casioWatchFeaturesService.writeCasioConnectionCheck(aValue);
    }
    
    /**
     * Write Current TimeがONの場合の処理
     */
    public void requestWriteCctsCt() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCctsCt() CurrentTimeType="+ mCurrentTimeType);
        // Writes the current time using mCurrentTimeType, which is AUTO unless setCurrentTimeDst
        // has chosen DST_ON or DST_OFF.
        RemoteCasioCurrentTimeService casioCurrentTimeService = mConnectWatchClient.getCasioCurrentTimeService();
        if (casioCurrentTimeService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Current Time Service.");
            return;
        }

        casioCurrentTimeService.writeCurrentTime(
                (byte) 1,
                2,
                mCurrentTimeType
        );
    }

    /**
     * Write Local Time InformationがONの場合の処理
     */
    private void requestWriteCctsLti() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCctsLti()");
        // Like the other request helpers, a missing current time service ends the call with only a
        // debug log.
        RemoteCasioCurrentTimeService casioCurrentTimeService = mConnectWatchClient.getCasioCurrentTimeService();
        if (casioCurrentTimeService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Current Time Service.");
            return;
        }

        casioCurrentTimeService.writeLocalTimeInformation();
    }

    /**
     * Write CASIO Virtual Service FeatureがONの場合の処理
     */
    private void requestWriteCvssCvsf() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCvssCvsf()");
        RemoteCasioVirtualServerService casioVirtualServerService = mConnectWatchClient.getCasioVirtualServerService();
        if (casioVirtualServerService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Virtual Server Service.");
            return;
        }

        casioVirtualServerService.writeCasioVirtualServerFeature();
    }

    /**
     * Link Loss Service設定の場合
     */
    private void requestWriteLlsAl() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteLlsAl()");
        // Answers the watch's Link Loss setup request with a MILD_ALERT alert level.
        RemoteLinkLossService linkLossService = mConnectWatchClient.getLinkLossService();
        if (linkLossService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found Link Loss Service.");
            return;
        }

        linkLossService.writeAlertLevel(BleConstants.AlertLevel.MILD_ALERT);
    }
    
    /**
     * WatchCondition情報を設定する
     * @param aValue WatchCondition情報
     */
    private void setWatchConditionValue(byte[] aValue) {
        // 受け取ったwatch_condition情報を保持
        mWatchConditionValue = Arrays.copyOf(aValue, aValue.length);
    }

    /**
     * ダイブログ情報のDataTransferを開始する
     */
    private void startDiveDataReceive() {

        // Without log_data_status in the stored watch condition, no dive transfer starts and no
        // listener is added.
        if (!isWatchConditionHasLogDataStatus()) {
            // log_data_status情報がない場合はダイブログ情報受信処理を行わない
            return;
        }

        // ConvoyDataReceiveServer　取得
        final ConvoyDataReceiveServer server = mConnectWatchClient.getConvoyDataReceiveServer();
        if (server == null) {
            // 取得できなければ終了する
            Log.w(Log.Tag.BLUETOOTH, "BleConfigurationServer startDiveDataReceive() not found ConvoyDataReceiveServer.");
            return;
        }

        // A one-shot listener is added before the transfer starts and removes itself when the dive
        // transfer finishes, so repeated calls do not pile up listeners after completion.
        server.addListener(new ConvoyDataReceiveServer.OnStateChangedListener() {
            @Override
            public void onFinishDiveDataTrans(String diveDataName) {
                Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer startDiveDataReceive() onFinish watchDataName=" + diveDataName);
                server.removeListener(this);
            }
        });

        // ダイブログ情報のDataTransfer開始
        server.startDataTransfer(ConvoyDataReceiveServer.DataType.DIVE, ConvoyDataReceiveServer.TimeOutType.ABORT);
    }

    /**
     * エクササイズデータ受信処理を開始する
     */
    private void startReceiveExerciseDataForQW3475(int aWfsBlefKindsOfConnection) {
        // Unlike the log and lap paths, exercise data is not gated by the watch condition; it
        // always starts if the receive server exists.
        final ConvoyDataReceiveServer server = mConnectWatchClient.getConvoyDataReceiveServer();
        if (server == null) {
            // 取得できなければ終了する
            Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer startReceiveExerciseDataForQW3475() not found ConvoyDataReceiveServer.");
            return;
        }

        // A one-shot listener runs when the exercise transfer finishes. If the watch is still
        // connected, it chains into activity/GPS log reception with CEP writing enabled for the
        // same connection kind.
        server.addListener(new ConvoyDataReceiveServer.OnStateChangedListener() {
            @Override
            public void onFinishExerciseDataTrans(String watchDataName) {
                Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer startReceiveExerciseDataForQW3475() onFinish watchDataName=" + watchDataName);
                server.removeListener(this);

                // If the connection dropped during the transfer, the rest of the chain (logs and
                // CEP) is skipped.
                if(mConnectWatchClient.getConnectionState() == ConnectWatchClient.ConnectionState.CONNECTED){
                    // 接続ログ受信処理を開始する
                    startReceiveWatchDataForQW3475(true, aWfsBlefKindsOfConnection);
                }
            }
        });

        // Exerciseデータ受信開始を指示する
        server.startDataTransfer(ConvoyDataReceiveServer.DataType.EXERCISE_QW3475, ConvoyDataReceiveServer.TimeOutType.ABORT);
    }

    /**
     * 全ての接続ログ配信処理を開始する
     */
    private void startReceiveWatchDataForQW3475(final boolean aStartWriteCEPData, final int aWfsBlefKindsOfConnection) {

        // Without log_data_status the log download is skipped, but a chained call still goes on to
        // the CEP write so that step is not lost.
        if (!isWatchConditionHasLogDataStatus()) {
            // log_data_status情報がない場合はログ受信処理を行わない
            if (aStartWriteCEPData) {
                startWriteCEPDataForQW3475(aWfsBlefKindsOfConnection);
            }
            return;
        }

        // デバッグ用にSDカードのログ出力
        final boolean OUTPUT_SDCARD_CONNECTION_LOG = CasioLib.getInstance().getConfig().mOutputSdcardConnectionLog;
        if (OUTPUT_SDCARD_CONNECTION_LOG) {
            // WatchデータSDカード出力開始
            Log.startSdcardOutput(mGattClientService, "qw3475_act_and_gps_");
        }

        // アクティビティ・GPSログの受信を開始する
        new WatchDataForQW3475LogReceiver(mGattClientService, mConnectWatchClient, new WatchDataForQW3475LogReceiver.IOnFinishListener() {
            @Override
            public void onFinish(boolean aSuccess) {
                Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer startReceiveWatchDataForQW3475() onFinish success=" + aSuccess);

                if (OUTPUT_SDCARD_CONNECTION_LOG) {
                    // WatchデータSDカード出力終了
                    Log.stopSdcardOutput(mGattClientService);
                }

                // CEP is written only for the chained call from the exercise step and only while
                // still connected. Calls from the watch condition listener pass false and end
                // here.
                if (aStartWriteCEPData
                        && mConnectWatchClient.getConnectionState() == ConnectWatchClient.ConnectionState.CONNECTED) {
                    // CEP情報の書き込み処理を行う
                    startWriteCEPDataForQW3475(aWfsBlefKindsOfConnection);
                }
            }
        }, true).loadActAndGpsLog();
    }

    /**
     * ScheduleTimer情報の送信を開始する
     */
    private void startSendScheduleTimerForQW5618() {
        // ScheduleTimerServer取得
        final ScheduleTimerServer scheduleTimerServer = mConnectWatchClient.getScheduleTimerServer();
        // Without a schedule timer server, the schedule send is skipped and lap data reception
        // starts directly.
        if (scheduleTimerServer == null) {
            // 取得できなければLapデータ取得処理のみ行う
            Log.w(Log.Tag.BLUETOOTH, "BleConfigurationServer startSendScheduleTimerForQW5618() not found ScheduleTimerServer.");
            startReceiveLapDataForQW5618();
            return;
        }

        // リスナー登録
        mGattClientService.addOnExtraBleEventListener(new IOnExtraBleEventListener() {
            @Override public void onAppTimeZoneChanged(IOnExtraBleEventListener.ChangeTimeZoneType aChangeTimeZoneType, CityInfo aCityInfo) {}
            @Override public void onLiveCheckRequest() {}
            @Override public void onSetLiveCheckResult(boolean aResult) {}
            @Override public void onGtsUpdated(boolean aIsRelatedToTimeZoneChange) {}
            @Override public void onFixedKindsOfConnection(BluetoothDevice aDevice, Calendar aCalendar, int aUtlcd, boolean aIsExecuteWatchRequest) {}
            @Override public void onUpdateTimeConnectionLogHistory(BluetoothDevice aDevice, List<Calendar> aCalendarList, int aKindsOfConnection, boolean aIsExecuteWatchRequest) {}
            // The listener removes itself on the first schedule update, so lap reception starts
            // once per send.
            @Override
            public void onScheduleTimerScheduleUpdated(BluetoothDevice aDevice, boolean aUpdated) {
                Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer startReceiveLapDataForQW5618() " + "" +
                        "success="+ aUpdated);
                // リスナーの削除してからLapデータ取得処理開始
                mGattClientService.removeOnExtraBleEventListener(this);
                // Lap reception starts whether aUpdated is true or false, so a failed schedule
                // send does not block the lap download.
                startReceiveLapDataForQW5618();
            }
            @Override public void onNotificationChanged() {}
        });

        // スケジュールタイマー情報送信開始
        scheduleTimerServer.requestSendScheduleTimerData((byte) 1);
    }

    /**
     * ConvoyDataReceiveServer を利用した Lapデータ取得(DataTransfer)開始
     */
    private void startReceiveLapDataForQW5618() {
        // The lap download needs log_data_status in the stored watch condition. After a schedule
        // send, a missing status ends the chain here.
        if (!isWatchConditionHasLogDataStatus()) {
            // log_data_status情報がない場合はLapデータ受信処理を行わない
            return;
        }
        // ConvoyDataReceiveServer　取得
        final ConvoyDataReceiveServer server = mConnectWatchClient.getConvoyDataReceiveServer();
        if (server == null) {
            // 取得できなければ終了する
            Log.w(Log.Tag.BLUETOOTH, "BleConfigurationServer startReceiveLapDataForQW5618() not found ConvoyDataReceiveServer.");
            return;
        }

        // The lap transfer's end arrives through onFinishExerciseDataTrans; the listener removes
        // itself on the first such call.
        server.addListener(new ConvoyDataReceiveServer.OnStateChangedListener() {
            @Override
            public void onFinishExerciseDataTrans(String watchDataName) {
                Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer startReceiveLapDataForQW5618() onFinish watchDataName=" + watchDataName);
                server.removeListener(this);
            }
        });

        // Lapデータ受信開始を指示する
        server.startDataTransfer(ConvoyDataReceiveServer.DataType.LAP, ConvoyDataReceiveServer.TimeOutType.ABORT);
    }

    /**
     * CEP書き込み処理を行う(QW3475専用)
     */
    private void startWriteCEPDataForQW3475(int aWfsBlefKindsOfConnection) {

        // 対象のDeviceTypeでなければ何もしない
        if (!mConnectWatchClient.getDeviceType().isStartQW3475WriteCEPDataOnConnected()) {
            // Only device types flagged for CEP writing on connect go on; the flag check comes
            // before the connection kind check.
            return;
        }

        // TimeAdjustmentServerForAlwaysConnectのUpdateTimeAtOnce設定フラグを取得(書き込むタイミングの判断材料として使用する)
        boolean isPerformTimeAdjustSetUpConnect = mConnectWatchClient.getTimeAdjustmentServerForAlwaysConnect().isUpdateTimeAtOnce();

        Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer startWriteCEPDataForQW3475() "
                + "aWfsBlefKindsOfConnection=" + aWfsBlefKindsOfConnection
                + ", isUpdateTimeAtOnce=" + isPerformTimeAdjustSetUpConnect);

        // Kinds 9 and 10 always write CEP, while 13 and 14 write only when UpdateTimeAtOnce is
        // set. For example, kind 13 with the setting off writes nothing, but kind 10 writes
        // regardless.
        if (aWfsBlefKindsOfConnection == 9 || aWfsBlefKindsOfConnection == 10
                // UpdateTimeAtOnce設定によって、コネクション種類を判定する
                || (isPerformTimeAdjustSetUpConnect
                && (aWfsBlefKindsOfConnection == 13 || aWfsBlefKindsOfConnection == 14))) {

            // A writer is created for each CEP write; its completion callback only logs.
            WatchDataWriter watchDataWriter = new WatchDataWriter(mGattClientService, mConnectWatchClient, new WatchDataWriter.IWriteCallback() {
                @Override
                public void onFinish() {
                    Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer startWriteCEPDataForQW3475() onFinish");
                }
            }, true);
            // CEP書き込みを行う
            watchDataWriter.writeWatchData(WatchDataManager.WatchDataType.CEP);
        }
    }

    /**
     * 接続後の設定処理を開始する(各種Data Transferなど)
     *  QW5618の場合は、Watch Condition受信後にData Transfer開始の場合あり
     * @param aConnectType 接続タイプ
     */
    @Override
    public void onFinishedConfiguration(ConnectWatchClient.ConnectType aConnectType, int aWfsBlefKindsOfConnection) {
        Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer onFinishedConfiguration() kinds of connection="+aWfsBlefKindsOfConnection);
        // The flag is set before any kind check, so later watch condition changes can start
        // transfers even when this connection kind starts nothing here.
        mIsFinishedConfiguration = true;

        CasioLibUtil.DeviceType deviceType = mConnectWatchClient.getDeviceType();
        // Only the first matching device flag is acted on, in the order QW3475, QW5618, dive. For
        // each, only connection kinds 9, 10, 13 and 14 start a transfer; for example, kind 11
        // starts nothing.
        if (deviceType.isStartQW3475LogReceiveOnConnected()) {
            // QW3475の場合
            if(aWfsBlefKindsOfConnection == 9 ||
                    aWfsBlefKindsOfConnection == 10 ||
                    aWfsBlefKindsOfConnection == 13 ||
                    aWfsBlefKindsOfConnection == 14) {
                // 対象の接続種類の場合
                startReceiveExerciseDataForQW3475(aWfsBlefKindsOfConnection);
            }
        } else if (deviceType.isStartQW5618LogReceiveOnConnected()) {
            // QW5618の処理を行う
            if(aWfsBlefKindsOfConnection == 9 ||
                    aWfsBlefKindsOfConnection == 10 ||
                    aWfsBlefKindsOfConnection == 13 ||
                    aWfsBlefKindsOfConnection == 14) {
                // 対象の接続種類の場合
                startSendScheduleTimerForQW5618();
            }
        } else if (deviceType.isStartDiveDataReceiveOnConnected()) {
            // ConvoyDive機種の処理を行う
            if(aWfsBlefKindsOfConnection == 9 ||
                    aWfsBlefKindsOfConnection == 10 ||
                    aWfsBlefKindsOfConnection == 13 ||
                    aWfsBlefKindsOfConnection == 14) {
                // 対象の接続種類の場合
                startDiveDataReceive();
            }
        }
    }

    /**
     * Detaches the two service listeners attached in the constructor; a service that was null then
     * was never given a listener, so it is skipped here.
     */
    @Override
    public void close() {
        if (mCasioVirtualServerService != null) {
            mCasioVirtualServerService.removeListener(mCasioVirtualServerServiceListener);
        }
        if (mCasioWatchFeaturesService != null) {
            mCasioWatchFeaturesService.removeListener(mCasioWatchFeaturesServiceListener);
        }
    }
}
