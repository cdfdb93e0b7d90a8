/*
 * Reads home time and world time city settings from a connection's cached remote values, and
 * changes those settings on a connected watch through a fixed chain of asynchronous GATT steps.
 * The getHTCity and getWTCity lookups are synchronous: each resolves a device type and lets its
 * flags pick which DstWatchStateValuesCreator method decodes the cache. Each public read or write
 * operation first queues a connection process token, then builds a Handler on the service's main
 * looper that acts as a small state machine. The steps run strictly in this order: start a DST
 * transaction, read the DST watch state, derive new values, write them back, end the transaction,
 * and report the result. Every request helper posts one of the shared MSG_ codes to that Handler,
 * and the Handler's switch chooses the next request. The token is released through the wrapped
 * finish callback before the caller's callback runs.
 */
package com.dradania.casiolib.ble.client;

import android.os.Handler;
import android.os.Message;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.application.DSTCityInfo;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.Arrays;

/**
 * スマートフォンとワールドタイム・ホームタイム間の都市情報の変更(リード・ライト)処理クラス.<br>
 * 都市情報はCasioWatchFeaturesで取得する.取得させるための都市切り替え処理を行う.
 */
public final class CityReaderWriter {

    /**
     * Kept private so the class is never instantiated; every member is static, and operations
     * carry their state in the anonymous Handler each one builds.
     */
    private CityReaderWriter() {
    }

    /**
     * Codes that the request helpers post to an operation's Handler. Each code marks one finished
     * asynchronous step and selects the next step in handleMessage. They share one switch with
     * MSG_FAILED, so all of them must stay distinct.
     */
    private static final int MSG_FINISH_WRITE_DST_TRANSACTION_START = 1;
    private static final int MSG_FINISH_WRITE_DST_TRANSACTION_END = 2;
    private static final int MSG_FINISH_READ_DST_WATCH_STATE = 3;
    private static final int MSG_FINISH_READ_DST_WATCH_STATE_READER = 4;
    private static final int MSG_FINISH_WRITE_DST_WATCH_STATE_VALUES = 5;

    /**
     * Posted on a nonzero GATT status or a missing watch features service. Each operation's
     * Handler turns it into onWrite(false), which also releases the token.
     */
    private static final int MSG_FAILED = 99;

    /**
     * Names under which the ConnectionProcessTokenType.CITY_READER_WRITER token is requested. Only
     * readWTCity checks for a pending request by name. Both writeWTCity overloads share WRITE_WT.
     */
    private static final String TOKEN_NAME_READ_WT = "READ_WT";
    private static final String TOKEN_NAME_WRITE_WT = "WRITE_WT";
    private static final String TOKEN_NAME_WRITE_HT_DST = "WRITE_HT_DST";
    private static final String TOKEN_NAME_REPLACE_HTWT = "REPLACE_HTWT";

    /**
     * Receives the outcome of a queued operation. The success path reports true only after the
     * watch acknowledges the end of the transaction.
     */
    public interface IWriteCallback {

        /**
         * データを送信した結果が返る.
         * @param aSuccess 書き込み成否
         */
        void onWrite(final boolean aSuccess);

    }


    /**
     * ホームタイム情報を取得する.<br/>
     * @param aWatchInfo watch data
     * @return ホームタイム情報. 取得に失敗した場合はnull.
     */
    public static DSTCityInfo getHTCity(final WatchInfo aWatchInfo) {
        // A null watch info returns null before any device lookup, and so does a device name that
        // getDeviceType cannot map. The cache is only read once a type is known.
        if (aWatchInfo == null) {
            return null;
        }

        CasioLibUtil.DeviceType type = CasioLibUtil.DeviceType.getDeviceType(aWatchInfo.getDeviceName());
        if (type == null) {
            return null;
        }

        return getHTCity(aWatchInfo.getRemoteValueCache(), type);
    }

    /**
     * ホームタイム情報を取得する.<br/>
     * @param aClient 対象ウォッチとのクライアントクラス
     * @return ホームタイム情報. 取得に失敗した場合はnull.
     */
    public static DSTCityInfo getHTCity(final ConnectWatchClient aClient) {
        // Takes the device type straight from the client, with no null check on aClient. A null
        // type is turned into a null result by the private overload.
        return getHTCity(aClient.getRemoteValueCache(), aClient.getDeviceType());
    }

    /**
     * ワールドタイム情報を取得する.<br/>
     * @param aWatchInfo watch data
     * @return ワールドタイム情報. 取得に失敗した場合はnull.
     */
    public static DSTCityInfo getWTCity(final WatchInfo aWatchInfo) {
        if (aWatchInfo == null) {
            return null;
        }

        CasioLibUtil.DeviceType type = CasioLibUtil.DeviceType.getDeviceType(aWatchInfo.getDeviceName());
        if (type == null) {
            return null;
        }

        // Falls through to the private overload that uses world time number 1.
        return getWTCity(aWatchInfo.getRemoteValueCache(), type);
    }

    /**
     * ワールドタイム情報を取得する.<br/>
     * @param aWatchInfo watch data
     * @param aWTCityNum 切り替えwt都市番号.5都市対応機種の場合のみ影響
     * @return ワールドタイム情報. 取得に失敗した場合はnull.
     */
    public static DSTCityInfo getWTCity(final WatchInfo aWatchInfo, final int aWTCityNum) {
        if (aWatchInfo == null) {
            return null;
        }

        CasioLibUtil.DeviceType type = CasioLibUtil.DeviceType.getDeviceType(aWatchInfo.getDeviceName());
        if (type == null) {
            return null;
        }

        // aWTCityNum only matters when the device type reports isUseWT5City. Otherwise the private
        // overload ignores it.
        return getWTCity(aWatchInfo.getRemoteValueCache(), type, aWTCityNum);
    }

    /**
     * ワールドタイム情報を取得する.<br/>
     * @param aClient 対象ウォッチとのクライアントクラス
     * @return ワールドタイム情報. 取得に失敗した場合はnull.
     */
    public static DSTCityInfo getWTCity(final ConnectWatchClient aClient) {
        // Same as the WatchInfo form, but reads the type and cache from a live client. It resolves
        // to world time number 1.
        return getWTCity(aClient.getRemoteValueCache(), aClient.getDeviceType());
    }

    /**
     * ワールドタイム情報を取得する.<br/>
     * @param aClient 対象ウォッチとのクライアントクラス
     * @param aWTCityNum 切り替えwt都市番号.5都市対応機種の場合のみ影響
     * @return ワールドタイム情報. 取得に失敗した場合はnull.
     */
    public static DSTCityInfo getWTCity(final ConnectWatchClient aClient, final int aWTCityNum) {
        // Passes the caller's number through; it affects only WT5City devices.
        return getWTCity(aClient.getRemoteValueCache(), aClient.getDeviceType(), aWTCityNum);
    }

    /**
     * Chooses a decoder by isUseCityNameOnDstSettings: true selects the 5427 reader, false selects
     * the 5429 reader. The auto-DST representation flag is forwarded unchanged. A null type yields
     * null, which is what the ConnectWatchClient overloads rely on.
     */
    private static DSTCityInfo getHTCity(final RemoteValueCache aDstWatchStateSource, final CasioLibUtil.DeviceType aDeviceType) {

        if (aDeviceType == null) {
			return null;
		}

        final boolean useCityNameOnDstSettings = aDeviceType.isUseCityNameOnDstSettings();
        final boolean useDstWatchStateAutoDstRep = aDeviceType.isUseDstWatchStateAutoDstRep();

        if (useCityNameOnDstSettings) {
            return DstWatchStateValuesCreator.getHTDSTCityInfoOn5427(aDstWatchStateSource, useDstWatchStateAutoDstRep);
        } else {
            return DstWatchStateValuesCreator.getHTDSTCityInfoOn5429(aDstWatchStateSource, useDstWatchStateAutoDstRep);
        }
    }

    private static DSTCityInfo getWTCity(final RemoteValueCache aDstWatchStateSource, final CasioLibUtil.DeviceType aDeviceType) {
        // The default world time number here is 1, so single-city callers read the first slot on
        // 5-city devices.
        return getWTCity(aDstWatchStateSource, aDeviceType, 1);
    }

    private static DSTCityInfo getWTCity(final RemoteValueCache aDstWatchStateSource, final CasioLibUtil.DeviceType aDeviceType, final int aWTCityNum) {
        if (aDeviceType == null) {
			return null;
		}

        // Checked before the 5427/5429 flag, so a WT5City device always uses the numbered decoder,
        // whatever isUseCityNameOnDstSettings reports.
        if (aDeviceType.isUseWT5City()) {
            return DstWatchStateValuesCreator.getWTDSTCityInfo5City(aWTCityNum, aDstWatchStateSource, aDeviceType.isUseDstWatchStateAutoDstRep());
        }

        final boolean useCityNameOnDstSettings = aDeviceType.isUseCityNameOnDstSettings();
        final boolean useDstWatchStateAutoDstRep = aDeviceType.isUseDstWatchStateAutoDstRep();

        if (useCityNameOnDstSettings) {
            return DstWatchStateValuesCreator.getWTDSTCityInfoOn5427(aDstWatchStateSource, useDstWatchStateAutoDstRep);
        } else {
            return DstWatchStateValuesCreator.getWTDSTCityInfoOn5429(aDstWatchStateSource, useDstWatchStateAutoDstRep);
        }
    }

    /**
     * ワールドタイムの現在設定状況を読み取る.<br/>
     * @param aService GATTクライアントサービス
     * @param aConnectWatchClient 対象デバイスとの接続
     * @param aCallback 完了時に通知
     */
    public static void readWTCity(final GattClientService aService, final ConnectWatchClient aConnectWatchClient, final IWriteCallback aCallback) {

        // If the client already has a READ_WT request under this token type, the call returns at
        // once and aCallback is not invoked for it. The write operations have no such check, so
        // repeated writes each queue their own token.
        if (aConnectWatchClient.isContainConnectionProcessToken(ConnectWatchClient.ConnectionProcessTokenType.CITY_READER_WRITER, TOKEN_NAME_READ_WT)) {
            Log.e(Log.Tag.BLUETOOTH, "CityReaderWriter readWTCity() cancel request. process is requesting.");
            // 実行待ち中
            return;
        }

        // The runnable runs only when the token task is run. aFinishCallback is the wrapper that
        // releases the token and then calls aCallback.
        requestConnectionProcessToken(TOKEN_NAME_READ_WT, aConnectWatchClient, aCallback, new IConnectionProcessTokenRunnable() {

            @Override
            public void run(final IWriteCallback aFinishCallback) {
                final CasioLibUtil.DeviceType aDeviceType = aConnectWatchClient.getDeviceType();

                // handlerには、以下の処理に必要な変数を格納しておく
                final Handler handler = new Handler(aService.getMainLooper()) {

                    @Override
                    public void handleMessage(final Message msg) {

                        switch (msg.what) {
                        // When the multiple-feature server exists and is enabled, the watch state
                        // is gathered by a Reader and comes back as
                        // MSG_FINISH_READ_DST_WATCH_STATE_READER. Otherwise raw bytes are read and
                        // come back as MSG_FINISH_READ_DST_WATCH_STATE.
                        case MSG_FINISH_WRITE_DST_TRANSACTION_START: // トランザクションモードへの変更完了
                            // DSTWatchStateを取得
                            RemoteCasioMultipleAllFeaturesServer aServer = aConnectWatchClient.getCasioMultipleAllFeaturesServer();
                            if ((aServer != null) && aServer.isEnableMultiple()) {
                                requestReadWFSDstWatchStateReader(aConnectWatchClient, this);
                            } else {
                                requestReadWFSDstWatchState(aConnectWatchClient, this);
                            }
                            break;

                        case MSG_FINISH_READ_DST_WATCH_STATE: { // WatchStateの取得が完了した
                            // value値を解析して設定に適応したvalue値を生成する
                            final byte[] DATA = (byte[]) msg.obj;
                            // A null result means the creator could not build values from these
                            // bytes. The operation then ends with false and goes no further in the
                            // chain.
                            final DstWatchStateValuesCreator.DstWatchStateValues DATA_VALUES = DstWatchStateValuesCreator.getDstWatchStateValuesReadWT(aService, aConnectWatchClient, DATA);
                            if (DATA_VALUES == null) {
                                // 失敗
                                aFinishCallback.onWrite(false);
                                return;
                            }

                            // DstWatchStateを設定する
                            requestWriteDstWatchStateValues(aConnectWatchClient, this, DATA_VALUES);
                            break;
                        }

                        case MSG_FINISH_READ_DST_WATCH_STATE_READER: { // WatchStateの取得が完了した
                            // Readerを解析して設定に適応したvalue値を生成する
                            final DstWatchStateValuesCreator.DstWatchStateValuesReader SRC_READER = (DstWatchStateValuesCreator.DstWatchStateValuesReader) msg.obj;
                            // The Reader from the message is handed over as a whole. The
                            // multiple-server creator extracts what it needs from it.
                            final DstWatchStateValuesCreator.DstWatchStateValues DATA_VALUES = DstWatchStateValuesCreator.getDstWatchStateValuesReadWTOnMultiple(aService, aConnectWatchClient, SRC_READER);
                            if (DATA_VALUES == null) {
                                // 失敗
                                aFinishCallback.onWrite(false);
                                return;
                            }

                            // DstWatchStateを設定する
                            requestWriteDstWatchStateValues(aConnectWatchClient, this, DATA_VALUES);
                            break;
                        }

                        case MSG_FINISH_WRITE_DST_WATCH_STATE_VALUES: // DstWatchStateValuesの設定完了
                            // トランザクションモード終了の開始
                            requestWriteDstTransaction(aConnectWatchClient, this, false, (byte) 4);
                            break;

                        case MSG_FINISH_WRITE_DST_TRANSACTION_END: // 終了処理完了
                            // This is the only place this operation reports success. It is reached
                            // once the end-of-transaction write returns status 0.
                            aFinishCallback.onWrite(true);
                            break;

                        case MSG_FAILED:
                            Log.w(Log.Tag.BLUETOOTH, "config is failed.");
                            aFinishCallback.onWrite(false);
                            break;

                        default:
                            break;
                        }
                    }
                };

                // No1: トランザクションモードへの変更を開始する
                boolean isStart = true;
                // Starts the chain with mode byte 4. Every later step is triggered only by a
                // message arriving at this handler.
                requestWriteDstTransaction(aConnectWatchClient, handler, isStart, (byte) 4);
            }
        });
    }

    /**
     * Wraps the queued work. When the token task runs, aRunnable receives a finish callback that
     * calls releaseToken first and then aCallback. By the time the caller sees the result, the
     * token is already released.
     */
    private static void requestConnectionProcessToken(final String aName,
                                                      final ConnectWatchClient aConnectWatchClient,
                                                      final IWriteCallback aCallback,
                                                      final IConnectionProcessTokenRunnable aRunnable) {
        Log.d(Log.Tag.BLUETOOTH, "CityReaderWriter requestConnectionProcessToken() post name=" + aName);
        aConnectWatchClient.requestConnectionProcessToken(ConnectWatchClient.ConnectionProcessTokenType.CITY_READER_WRITER, aName, new ConnectWatchClient.ConnectionProcessTokenTask() {

            @Override
            protected void run(final ConnectWatchClient.ConnectionProcessToken aToken) {
                Log.d(Log.Tag.BLUETOOTH, "CityReaderWriter requestConnectionProcessToken() run name=" + aName);
                aRunnable.run(new IWriteCallback() {

                    @Override
                    public void onWrite(final boolean aSuccess) {
                        aToken.releaseToken();
                        aCallback.onWrite(aSuccess);
                    }
                });
            }
        });
    }

    /**
     * The body of a token-guarded operation. It must eventually call aFinishCallback exactly once
     * to release the token and notify the caller.
     */
    interface IConnectionProcessTokenRunnable {
        void run(final IWriteCallback aFinishCallback);
    }

    /**
     * ウォッチステート値の読み取り.<br/>
     * 読み取り結果はaHandlerにmessageで通知される.
     * @param aConnectWatchClient 対象デバイスとの接続
     * @param aHandler 結果通知先
     */
    static void requestReadWFSDstWatchState(final ConnectWatchClient aConnectWatchClient, final Handler aHandler) {
        Log.d(Log.Tag.BLUETOOTH, "start requestReadWFSDstWatchState");
        // A null service posts MSG_FAILED through the handler queue instead of calling back
        // directly. Failure is therefore still reported on the handler's looper.
        final RemoteCasioWatchFeaturesService service = aConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found Watch Features Service.");
            aHandler.sendEmptyMessage(MSG_FAILED);
            return;
        }

        // The listener is registered before readCasioDstWatchState is issued, so a fast response
        // cannot arrive before anyone is listening.
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {

            @Override
            public void onReadDstWatchState(final int aStatus, final byte[] aValue) {
                // The listener removes itself on its first read callback. Each request therefore
                // gets exactly one delivery, and listeners do not pile up across operations.
                service.removeListener(this);

                if (aStatus == 0) {
                    // Arrays.copyOf gives the handler its own array, so later reuse of aValue by
                    // the caller cannot change the bytes that handleMessage parses. Status 0 is
                    // success; any other value becomes MSG_FAILED.
                    Message msg = aHandler.obtainMessage(MSG_FINISH_READ_DST_WATCH_STATE, Arrays.copyOf(aValue, aValue.length));
                    aHandler.sendMessage(msg);
                } else {
                    aHandler.sendEmptyMessage(MSG_FAILED);
                }
            }
        });
        service.readCasioDstWatchState();
    }

    /**
     * ウォッチステート値をReaderで読み取る.<br/>
     * 読み取り完了後、Readerがmessageで通知される.
     * @param aConnectWatchClient 対象デバイスとの接続
     * @param aHandler 結果通知先
     */
    private static void requestReadWFSDstWatchStateReader(final ConnectWatchClient aConnectWatchClient, final Handler aHandler) {
        Log.d(Log.Tag.BLUETOOTH, "start requestReadWFSDstWatchStateReader");
        // A new Reader is created for each request. On success the Reader object itself becomes
        // the message payload, so the handler parses everything it gathered.
        final DstWatchStateValuesCreator.DstWatchStateValuesReader reader = new DstWatchStateValuesCreator.DstWatchStateValuesReader(aConnectWatchClient);

        reader.requestReadWfs(new DstWatchStateValuesCreator.IOnReadDstWatchStateValuesListener() {

            @Override
            public void onReadDstWatchStateValues(final int aStatus) {
                // Status 0 sends the Reader onward. Any other status drops it and posts
                // MSG_FAILED.
                if (aStatus == 0) {
                    Message msg = aHandler.obtainMessage(MSG_FINISH_READ_DST_WATCH_STATE_READER, reader);
                    aHandler.sendMessage(msg);
                } else {
                    aHandler.sendEmptyMessage(MSG_FAILED);
                }
            }
        });
    }

    /**
     * 書き込みモードにする.<br/>
     * 結果はaHandlerにmessageで通知される.
     * @param aConnectWatchClient 対象デバイスとの接続
     * @param aHandler 結果通知先
     * @param aStart true : 書き込みモードにする.false : 解除する.
     * @param aTransactionMode Transactionモード値.
     */
    static void requestWriteDstTransaction(final ConnectWatchClient aConnectWatchClient,
                                          final Handler aHandler,
                                          final boolean aStart,
                                          final byte aTransactionMode) {
        Log.d(Log.Tag.BLUETOOTH, "start requestWriteDstTransaction");
        final RemoteCasioWatchFeaturesService service = aConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found Watch Features Service.");
            aHandler.sendEmptyMessage(MSG_FAILED);
            return;
        }

        // The listener is added before the write is issued and removes itself on the first
        // transaction callback, so it fires once.
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {

            @Override
            public void onWriteDstTransaction(final int aStatus) {
                service.removeListener(this);

                int msgWhat;
                if (aStatus == 0) {
                    // The message depends on both status and aStart. With status 0 and aStart
                    // true, code 1 (MSG_FINISH_WRITE_DST_TRANSACTION_START) is posted. With status
                    // 0 and aStart false, code 2 (MSG_FINISH_WRITE_DST_TRANSACTION_END) is posted.
                    // Any nonzero status gives 99, MSG_FAILED.
                    msgWhat = (aStart) ? MSG_FINISH_WRITE_DST_TRANSACTION_START : MSG_FINISH_WRITE_DST_TRANSACTION_END;
                } else {
                    msgWhat = MSG_FAILED;
                }

                aHandler.sendEmptyMessage(msgWhat);
            }
        });

        // 開始時は0、終了時は1
        final byte TRANSACTION_MODE = aStart ? (byte) 0 : (byte) 1;
        // The first argument is 0 to open the transaction and 1 to close it. aTransactionMode is
        // passed unchanged as the second argument, and each operation supplies the same value at
        // both ends.
        service.writeCasioDstTransaction(TRANSACTION_MODE, aTransactionMode);
    }

    /**
     * WatchState値の変更を適応させる.<br/>
     * 結果はaHandlerにmessageで通知される.
     * @param aConnectWatchClient 対象デバイスとの接続
     * @param aHandler 結果通知先
     * @param aValues WatchState値
     */
    static void requestWriteDstWatchStateValues(final ConnectWatchClient aConnectWatchClient,
                                                final Handler aHandler,
                                                final DstWatchStateValuesCreator.DstWatchStateValues aValues) {
        Log.d(Log.Tag.BLUETOOTH, "start requestWriteDstWatchStateValues");
        // The values object does the write itself. Status 0 maps to
        // MSG_FINISH_WRITE_DST_WATCH_STATE_VALUES, and anything else maps to MSG_FAILED.
        aValues.requestWriteWfs(aConnectWatchClient, new DstWatchStateValuesCreator.IOnWriteDstWatchStateValuesListener() {

            @Override
            public void onWriteDstWatchStateValues(final int aStatus) {
                int msgWhat;
                if (aStatus == 0) {
                    msgWhat = MSG_FINISH_WRITE_DST_WATCH_STATE_VALUES;
                } else {
                    msgWhat = MSG_FAILED;
                }

                aHandler.sendEmptyMessage(msgWhat);
            }
        });
    }

    /**
     * ホームタイムのDST設定を変更.<br/>
     * @param aService GATTクライアントサービス
     * @param aConnectWatchClient 対象デバイスとの接続
     * @param aCallback 完了時に通知
     * @param aSetting 変更内容
     */
    public static void writeHTDst(final GattClientService aService, final ConnectWatchClient aConnectWatchClient, final IWriteCallback aCallback, final DSTCityInfo.DSTSetting aSetting) {
        // This operation has no pending-request check, unlike readWTCity, so each call queues its
        // own WRITE_HT_DST token.
        requestConnectionProcessToken(TOKEN_NAME_WRITE_HT_DST, aConnectWatchClient, aCallback, new IConnectionProcessTokenRunnable() {

            @Override
            public void run(final IWriteCallback aFinishCallback) {
                final CasioLibUtil.DeviceType aDeviceType = aConnectWatchClient.getDeviceType();

                // The setting becomes two flags: DST_ON gives ON=true and AUTO=false, AUTO gives
                // ON=false and AUTO=true, and any other value, including null, gives both false.
                final boolean ON = aSetting == DSTCityInfo.DSTSetting.DST_ON;
                final boolean AUTO = aSetting == DSTCityInfo.DSTSetting.AUTO;

                // handlerには、以下の処理に必要な変数を格納しておく
                final Handler handler = new Handler(aService.getMainLooper()) {

                    @Override
                    public void handleMessage(final Message msg) {

                        switch (msg.what) {
                        case MSG_FINISH_WRITE_DST_TRANSACTION_START: // トランザクションモードへの変更完了
                            // DSTWatchStateを取得
                            RemoteCasioMultipleAllFeaturesServer aServer = aConnectWatchClient.getCasioMultipleAllFeaturesServer();
                            if ((aServer != null) && aServer.isEnableMultiple()) {
                                requestReadWFSDstWatchStateReader(aConnectWatchClient, this);
                            } else {
                                requestReadWFSDstWatchState(aConnectWatchClient, this);
                            }
                            break;


                        case MSG_FINISH_READ_DST_WATCH_STATE: { // WatchStateの取得が完了した
                            // value値を解析して設定に適応したvalue値を生成する
                            final byte[] DATA = (byte[]) msg.obj;

                            final DstWatchStateValuesCreator.DstWatchStateValues DATA_VALUES;
                            // The raw-byte creator is chosen in priority order: WT5City first,
                            // then isUseCityNameOnDstSettings, then the default. The 5427 creator
                            // is the only one that needs neither the service nor the client.
                            if (aDeviceType.isUseWT5City()) {
                                DATA_VALUES = DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDstOnWT5City(aService, aConnectWatchClient, DATA, ON, AUTO);
                            } else if (aDeviceType.isUseCityNameOnDstSettings()) {
                                DATA_VALUES = DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDstOn5427(DATA, ON, AUTO);
                            } else {
                                DATA_VALUES = DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDst(aService, aConnectWatchClient, DATA, ON, AUTO);
                            }

                            if (DATA_VALUES == null) {
                                // 失敗
                                aFinishCallback.onWrite(false);
                                return;
                            }

                            // DstWatchStateを設定する
                            requestWriteDstWatchStateValues(aConnectWatchClient, this, DATA_VALUES);
                            break;
                        }

                        case MSG_FINISH_READ_DST_WATCH_STATE_READER: { // WatchStateの取得が完了した
                            // Readerを解析して設定に適応したvalue値を生成する
                            final DstWatchStateValuesCreator.DstWatchStateValuesReader SRC_READER = (DstWatchStateValuesCreator.DstWatchStateValuesReader) msg.obj;
                            // The Reader path uses one creator regardless of the device type's
                            // flags.
                            final DstWatchStateValuesCreator.DstWatchStateValues DATA_VALUES = DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDstOnMultiple(aService, aConnectWatchClient, SRC_READER, ON, AUTO);
                            if (DATA_VALUES == null) {
                                // 失敗
                                aFinishCallback.onWrite(false);
                                return;
                            }

                            // DstWatchStateを設定する
                            requestWriteDstWatchStateValues(aConnectWatchClient, this, DATA_VALUES);
                            break;
                        }

                        case MSG_FINISH_WRITE_DST_WATCH_STATE_VALUES: // DstWatchStateValuesの設定完了
                            // トランザクションモード終了の開始
                            requestWriteDstTransaction(aConnectWatchClient, this, false, (byte) 3);
                            break;

                        case MSG_FINISH_WRITE_DST_TRANSACTION_END: // 終了処理完了
                            aFinishCallback.onWrite(true);
                            break;

                        case MSG_FAILED:
                            aFinishCallback.onWrite(false);
                            break;

                        default:
                            break;
                        }
                    }
                };

                // No1: トランザクションモードへの変更を開始する
                boolean isStart = true;
                // Opens the transaction with mode byte 3, and the rest of writeHTDst follows from
                // the messages this produces.
                requestWriteDstTransaction(aConnectWatchClient, handler, isStart, (byte) 3);
            }
        });
    }

    /**
     * ホームタイムとワールドタイムの都市を入れ替える.<br/>
     * @param aService GATTクライアントサービス
     * @param aConnectWatchClient 対象デバイスとの接続
     * @param aCallback 完了時に通知
     */
    public static void writeReplaceHTWT(final GattClientService aService, final ConnectWatchClient aConnectWatchClient, final IWriteCallback aCallback) {
        // Supplies 0 as the world time number. It reaches a creator only on WT5City devices
        // through the raw-byte path.
        writeReplaceHTWT(aService, aConnectWatchClient, aCallback, 0);
    }

    /**
     * ホームタイムとワールドタイムの都市を入れ替える.<br/>
     * @param aService GATTクライアントサービス
     * @param aConnectWatchClient 対象デバイスとの接続
     * @param aCallback 完了時に通知
     * @param aWTCityNum ワールドタイムの対象番号.5都市対応機種のみ有効
     */
    public static void writeReplaceHTWT(final GattClientService aService, final ConnectWatchClient aConnectWatchClient, final IWriteCallback aCallback, final int aWTCityNum) {
        requestConnectionProcessToken(TOKEN_NAME_REPLACE_HTWT, aConnectWatchClient, aCallback, new IConnectionProcessTokenRunnable() {

            @Override
            public void run(final IWriteCallback aFinishCallback) {
                final CasioLibUtil.DeviceType aDeviceType = aConnectWatchClient.getDeviceType();

                // handlerには、以下の処理に必要な変数を格納しておく
                final Handler handler = new Handler(aService.getMainLooper()) {

                    @Override
                    public void handleMessage(final Message msg) {

                        switch (msg.what) {
                        case MSG_FINISH_WRITE_DST_TRANSACTION_START: // トランザクションモードへの変更完了
                            // DSTWatchStateを取得
                            RemoteCasioMultipleAllFeaturesServer aServer = aConnectWatchClient.getCasioMultipleAllFeaturesServer();
                            if ((aServer != null) && aServer.isEnableMultiple()) {
                                requestReadWFSDstWatchStateReader(aConnectWatchClient, this);
                            } else {
                                requestReadWFSDstWatchState(aConnectWatchClient, this);
                            }
                            break;

                        case MSG_FINISH_READ_DST_WATCH_STATE: { // WatchStateの取得が完了した
                            // value値を解析して設定に適応したvalue値を生成する
                            final byte[] DATA = (byte[]) msg.obj;
                            final DstWatchStateValuesCreator.DstWatchStateValues DATA_VALUES;
                            if (aDeviceType.isUseWT5City()) {
                                // aWTCityNum is used only here. The Reader path and the non-5-city
                                // creators do not take it.
                                DATA_VALUES = DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT5City(aService, aConnectWatchClient, DATA, aWTCityNum);
                            } else if (aDeviceType.isUseCityNameOnDstSettings()) {
                                DATA_VALUES = DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOn5427(DATA);
                            } else {
                                DATA_VALUES = DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWT(aService, aConnectWatchClient, DATA);
                            }
                            if (DATA_VALUES == null) {
                                // 失敗
                                aFinishCallback.onWrite(false);
                                return;
                            }

                            // DstWatchStateを設定する
                            requestWriteDstWatchStateValues(aConnectWatchClient, this, DATA_VALUES);
                            break;
                        }

                        case MSG_FINISH_READ_DST_WATCH_STATE_READER: { // WatchStateの取得が完了した
                            // Readerを解析して設定に適応したvalue値を生成する
                            final DstWatchStateValuesCreator.DstWatchStateValuesReader SRC_READER = (DstWatchStateValuesCreator.DstWatchStateValuesReader) msg.obj;
                            // The multiple-server swap receives no city number, so on this path
                            // the swap does not depend on aWTCityNum.
                            final DstWatchStateValuesCreator.DstWatchStateValues DATA_VALUES = DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnMultiple(aService, aConnectWatchClient, SRC_READER);
                            if (DATA_VALUES == null) {
                                // 失敗
                                aFinishCallback.onWrite(false);
                                return;
                            }

                            // DstWatchStateを設定する
                            requestWriteDstWatchStateValues(aConnectWatchClient, this, DATA_VALUES);
                            break;
                        }

                        case MSG_FINISH_WRITE_DST_WATCH_STATE_VALUES: // DstWatchStateValuesの設定完了
                            // トランザクションモード終了の開始
                            requestWriteDstTransaction(aConnectWatchClient, this, false, (byte) 2);
                            break;

                        case MSG_FINISH_WRITE_DST_TRANSACTION_END: // 終了処理完了
                            aFinishCallback.onWrite(true);
                            break;

                        case MSG_FAILED:
                            Log.w(Log.Tag.BLUETOOTH, "config is failed.");
                            aFinishCallback.onWrite(false);
                            break;

                        default:
                            break;
                        }
                    }
                };

                // No1: トランザクションモードへの変更を開始する
                boolean isStart = true;
                // Opens the transaction with mode byte 2.
                requestWriteDstTransaction(aConnectWatchClient, handler, isStart, (byte) 2);
            }
        });
    }

    /**
     * ワールドタイムの都市を変更.<br/>
     * @param aService GATTクライアントサービス
     * @param aConnectWatchClient 対象デバイスとの接続
     * @param aCallback 完了時に通知
     * @param aCityInfo 変更する都市
     * @param aSetting 変更するDST設定
     */
    public static void writeWTCity(final GattClientService aService,
                                   final ConnectWatchClient aConnectWatchClient,
                                   final IWriteCallback aCallback,
                                   final CityInfo aCityInfo,
                                   final DSTCityInfo.DSTSetting aSetting) {
        // Shares the WRITE_WT token name with the five-city overload.
        requestConnectionProcessToken(TOKEN_NAME_WRITE_WT, aConnectWatchClient, aCallback, new IConnectionProcessTokenRunnable() {

            @Override
            public void run(final IWriteCallback aFinishCallback) {
                final CasioLibUtil.DeviceType aDeviceType = aConnectWatchClient.getDeviceType();

                final boolean ON = aSetting == DSTCityInfo.DSTSetting.DST_ON;
                final boolean AUTO = aSetting == DSTCityInfo.DSTSetting.AUTO;

                // handlerには、以下の処理に必要な変数を格納しておく
                final Handler handler = new Handler(aService.getMainLooper()) {

                    @Override
                    public void handleMessage(final Message msg) {

                        switch (msg.what) {
                        case MSG_FINISH_WRITE_DST_TRANSACTION_START: // トランザクションモードへの変更完了
                            // DSTWatchStateを取得
                            RemoteCasioMultipleAllFeaturesServer aServer = aConnectWatchClient.getCasioMultipleAllFeaturesServer();
                            if ((aServer != null) && aServer.isEnableMultiple()) {
                                requestReadWFSDstWatchStateReader(aConnectWatchClient, this);
                            } else {
                                requestReadWFSDstWatchState(aConnectWatchClient, this);
                            }
                            break;

                        case MSG_FINISH_READ_DST_WATCH_STATE: { // WatchStateの取得が完了した
                            // value値を解析して設定に適応したvalue値を生成する
                            final byte[] DATA = (byte[]) msg.obj;
                            final DstWatchStateValuesCreator.DstWatchStateValues DATA_VALUES;
                            // This path has no WT5City branch. A device reporting isUseWT5City
                            // still gets the 5427 or default creator here, while the WT5CityInfo
                            // overload targets 5-city devices.
                            if (aDeviceType.isUseCityNameOnDstSettings()) {
                                DATA_VALUES = DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOn5427(DATA, aCityInfo, ON, AUTO);
                            } else {
                                DATA_VALUES = DstWatchStateValuesCreator.getDstWatchStateValuesSetWT(aService, aConnectWatchClient, DATA, aCityInfo, ON, AUTO);
                            }
                            if (DATA_VALUES == null) {
                                // 失敗
                                aFinishCallback.onWrite(false);
                                return;
                            }

                            // DstWatchStateを設定する
                            requestWriteDstWatchStateValues(aConnectWatchClient, this, DATA_VALUES);
                            break;
                        }

                        case MSG_FINISH_READ_DST_WATCH_STATE_READER: { // WatchStateの取得が完了した
                            // Readerを解析して設定に適応したvalue値を生成する
                            final DstWatchStateValuesCreator.DstWatchStateValuesReader SRC_READER = (DstWatchStateValuesCreator.DstWatchStateValuesReader) msg.obj;
                            // The chosen city and its ON/AUTO flags are applied to the Reader's
                            // data by the multiple-server creator.
                            final DstWatchStateValuesCreator.DstWatchStateValues DATA_VALUES = DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOnMultiple(aService, aConnectWatchClient, SRC_READER, aCityInfo, ON, AUTO);
                            if (DATA_VALUES == null) {
                                // 失敗
                                aFinishCallback.onWrite(false);
                                return;
                            }

                            // DstWatchStateを設定する
                            requestWriteDstWatchStateValues(aConnectWatchClient, this, DATA_VALUES);
                            break;
                        }

                        case MSG_FINISH_WRITE_DST_WATCH_STATE_VALUES: // DstWatchStateValuesの設定完了
                            // トランザクションモード終了の開始
                            requestWriteDstTransaction(aConnectWatchClient, this, false, (byte) 1);
                            break;

                        case MSG_FINISH_WRITE_DST_TRANSACTION_END: // 終了処理完了
                            aFinishCallback.onWrite(true);
                            break;

                        case MSG_FAILED:
                            Log.w(Log.Tag.BLUETOOTH, "config is failed.");
                            aFinishCallback.onWrite(false);
                            break;

                        default:
                            break;
                        }
                    }
                };

                // No1: トランザクションモードへの変更を開始する
                boolean isStart = true;
                requestWriteDstTransaction(aConnectWatchClient, handler, isStart, (byte) 1);
            }
        });
    }


    /**
     * 5都市対応機種用.<br/>
     * 5都市全てのdsttypeを変更.<br/>
     * @param service GATTクライアントサービス
     * @param client 対象デバイスとの接続
     * @param callback 完了時に通知
     * @param info 5都市全てのdsttypeを格納する
     */
    public static void writeWTCity(final GattClientService service,
                                   final ConnectWatchClient client,
                                   final IWriteCallback callback,
                                   final WT5CityInfo info) {
        // Differs from the single-city form in two ways: it never takes the Reader path, and it
        // always uses the 5-city creator. info must be non-null, because its fields are read as
        // soon as the token task runs.
        requestConnectionProcessToken(TOKEN_NAME_WRITE_WT, client, callback, new IConnectionProcessTokenRunnable() {

            @Override
            public void run(final IWriteCallback aFinishCallback) {

                // 5都市のDSTの解析
                final boolean ON1 = (info.mDSTSetting1 == DSTCityInfo.DSTSetting.DST_ON);
                final boolean AUTO1 = (info.mDSTSetting1 == DSTCityInfo.DSTSetting.AUTO);
                final boolean ON2 = (info.mDSTSetting2 == DSTCityInfo.DSTSetting.DST_ON);
                final boolean AUTO2 = (info.mDSTSetting2 == DSTCityInfo.DSTSetting.AUTO);
                final boolean ON3 = (info.mDSTSetting3 == DSTCityInfo.DSTSetting.DST_ON);
                final boolean AUTO3 = (info.mDSTSetting3 == DSTCityInfo.DSTSetting.AUTO);
                final boolean ON4 = (info.mDSTSetting4 == DSTCityInfo.DSTSetting.DST_ON);
                final boolean AUTO4 = (info.mDSTSetting4 == DSTCityInfo.DSTSetting.AUTO);
                final boolean ON5 = (info.mDSTSetting5 == DSTCityInfo.DSTSetting.DST_ON);
                final boolean AUTO5 = (info.mDSTSetting5 == DSTCityInfo.DSTSetting.AUTO);

                // handlerには、以下の処理に必要な変数を格納しておく
                final Handler handler = new Handler(service.getMainLooper()) {

                    @Override
                    public void handleMessage(final Message msg) {

                        switch (msg.what) {
                        case MSG_FINISH_WRITE_DST_TRANSACTION_START: // トランザクションモードへの変更完了
                            // DSTWatchStateを取得
                            requestReadWFSDstWatchState(client, this);
                            break;

                        case MSG_FINISH_READ_DST_WATCH_STATE: { // WatchStateの取得が完了した
                            // value値を解析して設定に適応したvalue値を生成する
                            final byte[] DATA = (byte[]) msg.obj;
                            // 5都市用の解析を行う
                            final DstWatchStateValuesCreator.DstWatchStateValues DATA_VALUES = DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOnWT5City(
                                                                                                    service,
                                                                                                    client,
                                                                                                    DATA,
                                                                                                    info.mCityInfo1, ON1, AUTO1,
                                                                                                    info.mCityInfo2, ON2, AUTO2,
                                                                                                    info.mCityInfo3, ON3, AUTO3,
                                                                                                    info.mCityInfo4, ON4, AUTO4,
                                                                                                    info.mCityInfo5, ON5, AUTO5);
                            if (DATA_VALUES == null) {
                                // 失敗
                                aFinishCallback.onWrite(false);
                                return;
                            }

                            // DstWatchStateを設定する
                            requestWriteDstWatchStateValues(client, this, DATA_VALUES);
                            break;
                        }

                        case MSG_FINISH_WRITE_DST_WATCH_STATE_VALUES: // DstWatchStateValuesの設定完了
                            // トランザクションモード終了の開始
                            requestWriteDstTransaction(client, this, false, (byte) 1);
                            break;

                        case MSG_FINISH_WRITE_DST_TRANSACTION_END: // 終了処理完了
                            aFinishCallback.onWrite(true);
                            break;

                        case MSG_FAILED:
                            Log.w(Log.Tag.BLUETOOTH, "config is failed.");
                            aFinishCallback.onWrite(false);
                            break;

                        default:
                            break;
                        }
                    }
                };

                // No1: トランザクションモードへの変更を開始する
                boolean isStart = true;
                // Opens with mode byte 1, which is shared with the single-city world time write.
                requestWriteDstTransaction(client, handler, isStart, (byte) 1);
            }
        });
    }


    /**
     * 5都市情報.
     */
    public static class WT5CityInfo {
        /**
         * Public mutable slots filled by the caller before calling writeWTCity. Slot N's city
         * pairs with mDSTSettingN, and the fields are read only when the queued task runs, not at
         * call time.
         */
        public CityInfo mCityInfo1;
        public CityInfo mCityInfo2;
        public CityInfo mCityInfo3;
        public CityInfo mCityInfo4;
        public CityInfo mCityInfo5;
        public DSTCityInfo.DSTSetting mDSTSetting1;
        public DSTCityInfo.DSTSetting mDSTSetting2;
        public DSTCityInfo.DSTSetting mDSTSetting3;
        public DSTCityInfo.DSTSetting mDSTSetting4;
        public DSTCityInfo.DSTSetting mDSTSetting5;
    }


}
