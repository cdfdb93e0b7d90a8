/*
 * Runs the write sequences that send data to a connected watch over the Casio Watch Features GATT
 * service: course files with optional POI data, CEP ephemeris data, short single payloads, tide
 * data, and course deletion. Each public entry point asks ConnectWatchClient for a
 * connection-process token, then sets up a handler thread and listeners and installs a
 * per-sequence Handler in mCurrentHandler. Each GATT request goes through a request* helper, which
 * registers the completion message the listener should post and arms a timeout.
 * WatchFeatureServiceListener turns GATT callbacks and watch notifications into Messages for that
 * handler. A sequence enables Data Request SP and then Convoy notifications, and tears them down
 * in reverse order; the handler then reports its WriteState to a callback that usually calls
 * finish, which quits the looper, unregisters everything, releases the token and calls
 * IWriteCallback.onFinish.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.dradania.casiolib.airdata.cep.CEPData;
import com.dradania.casiolib.airdata.cep.CEPFileUploader;
import com.dradania.casiolib.airdata.course.CourseData;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.ble.common.IOnFinishListener;
import com.dradania.casiolib.portdata.Port4ComponentTideInfo;
import com.dradania.casiolib.portdata.Port60ComponentTideInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.dradania.crc.CalcCrcApi;

/**
 * CASIO Watchにデータを書き込む処理。
 */
public class WatchDataWriter {

    /**
     * MSG_FINISH_* codes are posted by WatchFeatureServiceListener when a GATT read or write
     * issued by this writer completes. Each request helper registers the code it expects before it
     * issues the request. The codes are only message "what" values for the per-sequence handlers
     * in this class.
     */
    private static final int MSG_FINISH_READ_WATCH_CONDITION = 2;
    private static final int MSG_FINISH_WRITE_DRSP_CCC_ENABLE = 3;
    private static final int MSG_FINISH_WRITE_DRSP_CCC_DISABLE = 4;
    private static final int MSG_FINISH_WRITE_CONVOY_CCC_ENABLE = 5;
    private static final int MSG_FINISH_WRITE_CONVOY_CCC_DISABLE = 6;
    private static final int MSG_FINISH_WRITE_DRSP_START_TRANSACTION = 7;
    private static final int MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION = 8;
    private static final int MSG_FINISH_WRITE_DRSP_END_TRANSACTION = 9;
    private static final int MSG_FINISH_WRITE_DRSP_RESTART_SECTOR = 10;
    private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END = 11;
    private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_FAIL = 12;
    private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_ALL_DATA = 13;
    private static final int MSG_FINISH_WRITE_CONVOY_AIR_DATA_INFORMATION = 15;
    private static final int MSG_FINISH_WRITE_CONVOY_FAIL_REASON = 16;
    private static final int MSG_FINISH_WRITE_CONVOY_CONNECTION_PARAMETER = 17;
    private static final int MSG_FINISH_WRITE_CONVOY_AIR_DATA = 18;
    private static final int MSG_FINISH_WRITE_TD = 19;
    /**
     * MSG_CHANGED_* codes are produced by onChangedDataRequestSP and onChangedConvoy when the
     * watch sends a notification. The listener maps the notified commands or kindOfData byte to
     * one of these codes and attaches the parsed data as msg.obj.
     */
    private static final int MSG_CHANGED_DRSP_START_TRANSACTION = 50;
    private static final int MSG_CHANGED_DRSP_RESTART_TRANSACTION = 51;
    private static final int MSG_CHANGED_DRSP_END_TRANSACTION = 52;
    private static final int MSG_CHANGED_DRSP_REQUEST_FOR_SAME_DATA = 53;
    private static final int MSG_CHANGED_DRSP_RESTART_SECTOR = 54;
    private static final int MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END = 55;
    private static final int MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA = 56;
    private static final int MSG_CHANGED_CONVOY_START_STATE = 57;
    private static final int MSG_CHANGED_CONVOY_CURRENT_PARAMETER = 58;
    private static final int MSG_CHANGED_CONVOY_CURRENT_PARAMETER_2 = 59;
    private static final int MSG_CHANGED_CONVOY_FAIL_REASON = 60;
    private static final int MSG_CHANGED_CONVOY_CONNECTION_PARAMETER = 61;
    /**
     * Posted by mWatchDataUserInterface with the WatchDataType of the cancel request as msg.obj,
     * so a handler can check whether the cancel is meant for its data.
     */
    private static final int MSG_USER_WATCH_DATA_CANCEL_REQUEST = 93;
    /**
     * MSG_INTERRUPT_NORMAL serves as the watch-response timeout and as the orderly cancel path.
     * MSG_INTERRUPT_ABNORMAL serves as the BLE-result timeout and the path for failed GATT status
     * or unexpected data. It is also the value the listener's one-time getters return when no
     * completion message is registered.
     */
    private static final int MSG_INTERRUPT_NORMAL = 98;
    private static final int MSG_INTERRUPT_ABNORMAL = 99;

    /** WATCH応答のタイムアウト時間(mSec) */
    private static final long WAIT_WATCH_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(5);   // 5秒
    /** WATCH応答のタイムアウト時間(mSec) (Long Data用) */
    private static final long WAIT_WATCH_TIMEOUT_TIME_FOR_LONG = TimeUnit.SECONDS.toMillis(60);

    /** Sector終了に対するWATCH応答のタイムアウト時間(mSec) */
    private static final long WAIT_WATCH_TIMEOUT_TIME_FOR_CONFIRMATION_SECTOR_END = TimeUnit.SECONDS.toMillis(30);

    /** BLE API書き込み応答のタイムアウト時間(mSec) */
    private static final long BLE_RESULT_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(10);

    /** Convoy Dataを書き込む間隔時間(mSec) */
    private static final int WRITE_CONVOY_DATA_INTERVAL = 50;

    /** Convoy Dataを書き込む間隔時間(mSec) (Long Data用) */
    private static final int WRITE_CONVOY_DATA_INTERVAL_ON_LONG = 400;

    /**
     * Used to send start, progress and completion events, to register the cancel interface, and to
     * reach the analytics server that receives mResultInfo.
     */
    private final GattClientService mGattClientService;

    /**
     * Supplies the features service, device and device type at construction, and grants the
     * connection-process token that every public entry point waits for.
     */
    private final ConnectWatchClient mConnectWatchClient;

    /** CASIO Watch Features Service */
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;

    /** 接続中のデバイス */
    private final BluetoothDevice mDevice;

    /**
     * Passed to WatchDataSequenceResultInfo. The single-data writer also checks it to pick the
     * connection parameters it sends after the transfer.
     */
    private final CasioLibUtil.DeviceType mDeviceType;

    /** コールバック情報 */
    private final IWriteCallback mCallback;

    /**
     * When true, the single-data writer answers the watch's connection-parameter notification with
     * the watch's own values. This only happens when the device type is not
     * part-time-link-and-always-connect.
     */
    private final boolean mOnConfiguration;

    /**
     * Forwards cancel requests for this writer's device to whichever sequence handler is current.
     * It is registered in init (or in deleteCourseData()) and removed in finish, so cancel
     * requests only arrive while a sequence is running.
     */
    private final GattClientService.WatchDataUserInterfaceBase mWatchDataUserInterface = new GattClientService.WatchDataUserInterfaceBase() {
        @Override
        public void onWatchDataTransmitCancelRequest(BluetoothDevice device, WatchDataManager.WatchDataType type) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - onWatchDataTransmitCancelRequest() device=" + device + ", type=" + type);
            // Cancel requests for other devices are ignored.
            if (mDevice.equals(device)) {
                // Reads the volatile field once, so the null check and the send use the same
                // handler even if a new sequence swaps mCurrentHandler meanwhile.
                Handler handler = mCurrentHandler;
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(MSG_USER_WATCH_DATA_CANCEL_REQUEST, type));
                }
            }
        }
    };

    /** 通信処理用のHandler（通信の都度切替） */
    private volatile Handler mCurrentHandler = null;

    /** コールバックを受け取るためのインスタンス */
    private WatchFeatureServiceListener mWatchFeatureServiceListener = new WatchFeatureServiceListener();

    /** 通知済かのフラグ */
    private volatile boolean mNotifyCompleteEvent = false;

    /** 完了通知の対象データ種別 */
    private volatile WriteWatchDataType mNotifyCompleteEventDataType = null;

    /** 書き込み結果情報 */
    private volatile WatchDataSequenceResultInfo mResultInfo = null;

    /** 接続状態処理を行うトークン */
    private ConnectWatchClient.ConnectionProcessToken mConnectionProcessToken = null;

    /**
     * Looper of the handler thread created per sequence. Every per-sequence Handler is built on
     * it, so messages, delayed timeouts and posted runnables all run one at a time on that thread.
     * finish quits it.
     */
    private volatile Looper mHandlerThreadLooper;


    /**
     * Public entry constructor: same as the package-private one with mOnConfiguration set to
     * false.
     */
    public WatchDataWriter(GattClientService aGattClientService, ConnectWatchClient aConnectWatchClient,
                           IWriteCallback aCallback) {
        this(aGattClientService, aConnectWatchClient, aCallback, false);
    }

    /**
     * Copies the features service, device and device type out of the client once. These may be
     * null; checkClassVariable guards them before a sequence starts.
     */
    WatchDataWriter(GattClientService aGattClientService, ConnectWatchClient aConnectWatchClient,
                    IWriteCallback aCallback, boolean onConfiguration) {
        mGattClientService = aGattClientService;
        mConnectWatchClient = aConnectWatchClient;
        mWatchFeaturesService = mConnectWatchClient.getCasioWatchFeaturesService();
        mDevice = mConnectWatchClient.getDevice();
        mDeviceType = mConnectWatchClient.getDeviceType();
        mCallback = aCallback;
        mOnConfiguration = onConfiguration;
    }

    /**
     * Returns false when the features service or the device is missing. The public write methods
     * then call the finish callback at once and never request a token. The log text names
     * writeWatchData whichever public method called it.
     */
    private boolean checkClassVariable() {
        if (mWatchFeaturesService == null) {
            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - writeWatchData() not found CASIO Watch Features Service.");
            return false;
        }
        if (mDevice == null) {
            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - writeWatchData() BluetoothDevice is null.");
            return false;
        }
        return true;
    }

    /**
     * Deletes the watch's course: enables both notifications, sends Start Transaction for category
     * 0x17 and waits on the watch. No data is written. Success comes from the watch's End
     * Transaction notification; every other path ends through fail reason, Abort Transaction and
     * teardown. The result goes out through notifyWatchDataDeleteCompleted instead of the
     * transmit-completed event.
     */
    private void deleteCourseData(final IOnWriteCallback aCallback) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - deleteCourseData()");

        final WatchDataManager.WatchDataType notifyWatchDataType = WatchDataManager.WatchDataType.COURSE;
        // Only DRSP notifications for category 0x17 are turned into DRSP messages; notifications
        // for any other category reach this handler as abnormal interrupts.
        mWatchFeatureServiceListener.setTargetDataRequestSPCategories((byte) 0x17); // Course

        // The handler must be installed before the first request, because every request helper
        // reads mCurrentHandler to arm its timeout and the listener posts completions to it.
        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            /** 要求を処理済か */
            private boolean mClose = false;

            /** 書き込み処理の状態 */
            private WriteState mWriteState = WriteState.WRITING;

            /** WATCH書き込みの中断に対する割り込み発生回数 */
            private int mInterruptAbnormalCount = 0;

            @Override
            public void handleMessage(Message msg) {
                // Once mClose is set, every later message is dropped, including stale timeouts and
                // late callbacks, so the callback below fires at most once.
                if (mClose) {
                    return;
                }
                Object value = msg.obj;
                int what = msg.what;
                switch (what) {
                    // --- START - for GATT_SERVICE_ID_CASIO_WATCH_FEATURES ---
                    case MSG_FINISH_WRITE_DRSP_CCC_ENABLE:
                        requestWriteConvoyCcc(true);
                        break;
                    case MSG_FINISH_WRITE_CONVOY_CCC_ENABLE:
                        requestWriteDataRequestSP((byte) 0, (byte) 0x17); // Start Transaction, Course
                        // Arms the 5-second watch-response timeout; the Convoy start-state
                        // notification removes it.
                        sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
                        break;
                    // Teardown runs in reverse order: Convoy CCC is disabled first, then DRSP CCC.
                    // The DRSP CCC disable completion is the terminal message.
                    case MSG_FINISH_WRITE_CONVOY_CCC_DISABLE:
                        requestWriteDataRequestSPCcc(false);
                        break;
                    case MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION:
                        requestWriteConvoyCcc(false);
                        break;
                    // Once the fail-reason Convoy write sent by an interrupt has completed, the
                    // transaction is aborted. Abort completion then starts the teardown.
                    case MSG_FINISH_WRITE_CONVOY_FAIL_REASON:
                        requestWriteDataRequestSP((byte) 3, (byte) 0x17); // Abort Transaction, Course
                        break;
                    // The watch ending the transaction is the only path that sets COMPLETED here.
                    case MSG_CHANGED_DRSP_END_TRANSACTION:
                        mWriteState = WriteState.COMPLETED;
                        requestWriteConvoyCcc(false);
                        break;

                    case MSG_CHANGED_CONVOY_START_STATE: {
                        removeMessages(MSG_INTERRUPT_NORMAL);
                        RemoteCasioWatchFeaturesService.ConvoyData convoyData = null;
                        if (value instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                            convoyData = (RemoteCasioWatchFeaturesService.ConvoyData) value;
                        }
                        // Only a Convoy notification of kindOfData 0 is a valid start state;
                        // anything else is treated as abnormal.
                        if (convoyData == null || convoyData.getKindOfData() != 0) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid start state data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }
                        // Start state 0 means the watch accepted the request. The timeout is
                        // re-armed while the watch works toward End Transaction.
                        if (convoyData.getStartState() == 0) {
                            // WATCHからの応答を待つ
                            sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
                        } else {
                            // Any non-zero start state cancels normally. Only reasons 1 and 2 are
                            // reported as a failed delete, and the raw reason is passed through.
                            final byte startReason = convoyData.getStartReason();
                            if (startReason == 1 || startReason == 2) {
                                Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataTransmitCompleted()");
                                mGattClientService.notifyWatchDataDeleteCompleted(mDevice,
                                        notifyWatchDataType, false, startReason);
                            }
                            sendEmptyMessage(MSG_INTERRUPT_NORMAL);
                        }
                        break;
                    }
                    // Terminal step: COMPLETED reports success and CANCEL_ABNORMAL reports failure
                    // with -1. CANCEL_NORMAL sends no delete event here, but the callback still
                    // receives the state.
                    case MSG_FINISH_WRITE_DRSP_CCC_DISABLE:
                        mClose = true;
                        if (mWriteState == WriteState.COMPLETED) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataDeleteCompleted() success");
                            mGattClientService.notifyWatchDataDeleteCompleted(mDevice, notifyWatchDataType, true, 0);
                        } else if (mWriteState == WriteState.CANCEL_ABNORMAL) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataDeleteCompleted() failed");
                            mGattClientService.notifyWatchDataDeleteCompleted(mDevice, notifyWatchDataType, false, -1);
                        }
                        aCallback.onWrite(mWriteState);
                        break;

                    // A fail reason sent by the watch skips sending our own fail reason and goes
                    // straight to Abort Transaction.
                    case MSG_CHANGED_CONVOY_FAIL_REASON:
                        mWriteState = WriteState.CANCEL_ABNORMAL;
                        // Commandsの中断
                        requestWriteDataRequestSP((byte) 3, (byte) 0x17); // Abort Transaction, Course
                        break;
                    // --- END - for GATT_SERVICE_ID_CASIO_WATCH_FEATURES ---

                    case MSG_INTERRUPT_NORMAL:
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() interrupt normal.");
                        mWriteState = WriteState.CANCEL_NORMAL;
                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromFailReason(true));
                        break;
                    // Abnormal interrupts are counted. Example: the first timeout makes the count
                    // 1, sets CANCEL_ABNORMAL and sends a fail reason. If that write also times
                    // out, the count is 2; because the state is already CANCEL_ABNORMAL, the
                    // thread sleeps 3 s before trying again. A third time closes the handler at
                    // once, without teardown.
                    case MSG_INTERRUPT_ABNORMAL:
                        mInterruptAbnormalCount++;
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() interrupt abnormal. count=" + mInterruptAbnormalCount);
                        if (mInterruptAbnormalCount >= 3) {
                            // 異常割り込みが複数回発生した場合は、Watch側の異常とみなし投げっぱなしにする
                            mClose = true;
                            aCallback.onWrite(WriteState.CANCEL_ABNORMAL);
                            break;
                        }
                        if (mWriteState == WriteState.CANCEL_ABNORMAL) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - on interrupted abnormal more than once. waiting...");
                            // The sleep runs on the handler thread, so every queued message for
                            // this writer waits behind it.
                            SystemClock.sleep(3000);
                        }
                        mWriteState = WriteState.CANCEL_ABNORMAL;
                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromFailReason(false));
                        break;
                }
            }
        };
        // 書き込み開始
        requestWriteDataRequestSPCcc(true);
    }

    /**
     * Ends a sequence. If a completion type was set and no completion has been reported yet, a
     * failure with reason -1 and no popup is sent. notifyWatchDataTransmitCompleted sends only
     * once, so after an earlier report this call does nothing. Then resources are released and the
     * owner's onFinish is called.
     */
    private void finish() {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - finish()");
        if (mNotifyCompleteEventDataType != null) {
            notifyWatchDataTransmitCompleted(
                    mNotifyCompleteEventDataType, false, false, -1, null);
        }

        // Quitting the looper drops messages still queued, including pending timeouts and delayed
        // chunk writes, so nothing from this sequence runs afterwards.
        mHandlerThreadLooper.quit();
        mGattClientService.removeWatchDataUserInterface(mWatchDataUserInterface);
        mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
        // Clearing the token after release keeps a second finish from releasing it again.
        if (mConnectionProcessToken != null) {
            mConnectionProcessToken.releaseToken();
            mConnectionProcessToken = null;
        }
        if (mCallback != null) {
            mCallback.onFinish();
        }
    }

    /**
     * Builds a new handler thread per sequence. HandlerThread.getLooper blocks until the thread's
     * looper exists, so handlers can be built on it right away. It also creates a new result-info
     * object that the write methods fill in and pass to the analytics server.
     */
    private void init() {
        HandlerThread handlerThread = new HandlerThread("watchdata-writer-handler");
        handlerThread.start();
        mHandlerThreadLooper = handlerThread.getLooper();

        mGattClientService.addWatchDataUserInterface(mWatchDataUserInterface);
        mWatchFeaturesService.addListener(mWatchFeatureServiceListener);

        mResultInfo = new WatchDataSequenceResultInfo(mGattClientService, mDeviceType);
    }

    /**
     * Reads the watch condition once. A successful read updates the result info and passes the
     * parsed data to the callback. A failed GATT status, a null value or the 10-second BLE timeout
     * makes the callback receive null.
     */
    private void loadConditionData(final IOnLoadConditionDataCallback aCallback) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - loadConditionData()");

        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            /** 要求を処理済か（watch condition 読み込みの場合、1回のみ有効） */
            private boolean mClose = false;

            /** コールバック用データ */
            private ConditionDataInfo mCallbackData = new ConditionDataInfo();

            @Override
            public void handleMessage(Message msg) {
                if (mClose) {
                    return;
                }
                Object value = msg.obj;
                switch (msg.what) {
                    // The value comes from onReadWatchCondition; on a non-success status
                    // callHandler posts MSG_INTERRUPT_ABNORMAL instead of this code.
                    case MSG_FINISH_READ_WATCH_CONDITION:
                        byte[] val = null;
                        if (value instanceof byte[]) {
                            val = (byte[]) value;
                        }
                        if (val == null) {
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }
                        mCallbackData.setWatchCondition(val);
                        // Closing before the callback means any message still delivered to this
                        // handler is ignored once the callback installs the next sequence's
                        // handler.
                        mClose = true;
                        mResultInfo.updateConditionData(
                                mCallbackData.getBatteryLevel(), mCallbackData.getTemperature(),
                                mCallbackData.getFlashStatus(), null);
                        aCallback.onLoad(mCallbackData);
                        break;

                    // Covers the read timeout and a failed read; the caller decides how to end the
                    // sequence.
                    case MSG_INTERRUPT_ABNORMAL:
                        mClose = true;
                        aCallback.onLoad(null);
                        break;
                }
            }
        };
        // 読み込み開始
        requestReadWatchCondition();
    }

    /**
     * Forwards an already computed percentage for the data type's global WatchDataType.
     */
    private void notifyWatchDataProgress(final WriteWatchDataType aWriteDataType, int progress, boolean canceled) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataProgress() progress=" + progress + ", canceled=" + canceled);
        mGattClientService.notifyWatchDataTransmitProgressUpdated(
                mDevice, aWriteDataType.getGlobalType(), progress, canceled);
    }

    /**
     * Turns byte counts into a percentage, then subtracts 5 and clamps to 0..95, so intermediate
     * reports never show 100; only the success teardown sends 100. Examples: 600 of 1000 gives 55,
     * 1000 of 1000 gives 95, 30 of 1000 gives 0. A non-positive total returns early, which also
     * avoids dividing by zero.
     */
    private void notifyWatchDataProgress(WriteWatchDataType aWriteDataType, long finishedSize, long allSize, boolean canceled) {
        if (allSize <= 0) {
            return;
        }
        int progress = (int)(finishedSize * 100 / allSize);
        progress = Math.min(Math.max(0, progress - 5), 95);
        notifyWatchDataProgress(aWriteDataType, progress, canceled);
    }

    /**
     * Starts a CEP file upload first. When the upload finishes, whether or not it succeeded, the
     * course write continues with the same arguments.
     */
    private void preWriteCourseData(
            final byte[] aCourseHeaderData, final int aCourseHeaderDataLength, final byte[] aCourseData, final int aCourseDataLength,
            final byte[] aPOIHeaderData, final int aPOIHeaderDataLength, final byte[] aPOIData, final int aPOIDataLength) {
        CEPFileUploader.uploadForceAsync(mGattClientService,
                new CEPFileUploader.IOnFileUploadedListener() {
                    @Override
                    public void onFileUploaded(boolean success) {
                        // CEPファイルのアップロードが完了または失敗したら、コースデータの書き込みを続ける
                        writeCourseData(
                                aCourseHeaderData, aCourseHeaderDataLength, aCourseData, aCourseDataLength,
                                aPOIHeaderData, aPOIHeaderDataLength, aPOIData, aPOIDataLength);
                    }
                });
    }

    /**
     * WATCH Condition を読み込む。
     *
     * リスポンスは{@link WatchFeatureServiceListener#onReadWatchCondition(int, byte[])}に通知される。
     */
    private void requestReadWatchCondition() {
        // Needs mCurrentHandler to be installed already; it is read before the request so the
        // timeout goes to that same handler.
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - requestReadWatchCondition()");
        final Handler handler = mCurrentHandler;
        mWatchFeaturesService.readCasioWatchCondition();
        // If the completion message is already queued, no timeout is armed. Otherwise a 10-second
        // abnormal timeout is armed; callHandler removes it when any callback arrives for this
        // handler.
        if (!handler.hasMessages(MSG_FINISH_READ_WATCH_CONDITION)) {
            // 応答メッセージなしの時のみ
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Maps the Convoy kindOfData to the completion message the listener should post. An unknown
     * kind posts an abnormal interrupt at once and writes nothing.
     */
    private void requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData aData) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - requestWriteConvoy() data=" + CasioLibUtil.toHaxString(aData.getData()));

        final Handler handler = mCurrentHandler;
        byte kindOfData = aData.getKindOfData();
        final int msg;
        if (kindOfData == 1) {
            msg = MSG_FINISH_WRITE_CONVOY_AIR_DATA_INFORMATION;
        } else if (kindOfData == 3) {
            msg = MSG_FINISH_WRITE_CONVOY_FAIL_REASON;
        } else if (kindOfData == 4) {
            msg = MSG_FINISH_WRITE_CONVOY_CONNECTION_PARAMETER;
        } else if (kindOfData == 5) {
            msg = MSG_FINISH_WRITE_CONVOY_AIR_DATA;
        } else {
            Log.w(Log.Tag.BLUETOOTH, "unknown kindOfData. kindOfData=" + kindOfData);
            handler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
            return;
        }

        // Registered before the write so a fast callback finds its message. Convoy completions are
        // queued first-in first-out, so back-to-back writes are matched in order.
        mWatchFeatureServiceListener.setOneTimeWriteConvoyCallbackMsg(msg);
        mWatchFeaturesService.writeCasioConvoy(aData.getData());
        if (!handler.hasMessages(msg)) {
            // 応答メッセージなしの時のみ
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Convoy and DRSP CCC writes share one completion slot in the listener, so the sequences
     * always issue them one after another and never overlap them.
     */
    private void requestWriteConvoyCcc(boolean enable) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - requestWriteConvoyCcc() enable=" + enable);
        final Handler handler = mCurrentHandler;
        final int msg = (enable ? MSG_FINISH_WRITE_CONVOY_CCC_ENABLE : MSG_FINISH_WRITE_CONVOY_CCC_DISABLE);
        mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(msg);
        mWatchFeaturesService.writeEnabledCasioConvoyNotification(enable);
        if (!handler.hasMessages(msg)) {
            // 応答メッセージなしの時のみ
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Writes a DRSP command with length 0; only the simple and tide writers pass a real length.
     */
    private void requestWriteDataRequestSP(byte commands, byte categories) {
        requestWriteDataRequestSP(commands, categories, 0);
    }

    /**
     * Maps the DRSP command to its completion message. Only commands 0, 3, 4, 6, 7, 8 and 9 can be
     * written; any other command posts an abnormal interrupt and writes nothing.
     */
    private void requestWriteDataRequestSP(byte commands, byte categories, int length) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - requestWriteWFSDataRequestSP() commands=" + commands + ", categories=" + categories + ", length=" + length);

        final Handler handler = mCurrentHandler;
        final int msg;
        if (commands == 0) {
            msg = MSG_FINISH_WRITE_DRSP_START_TRANSACTION;
        } else if (commands == 3) {
            msg = MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION;
        } else if (commands == 4) {
            msg = MSG_FINISH_WRITE_DRSP_END_TRANSACTION;
        } else if (commands == 6) {
            msg = MSG_FINISH_WRITE_DRSP_RESTART_SECTOR;
        } else if (commands == 7) {
            msg = MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END;
        } else if (commands == 8) {
            msg = MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_FAIL;
        } else if (commands == 9) {
            msg = MSG_FINISH_WRITE_DRSP_CONFIRMATION_ALL_DATA;
        } else {
            Log.w(Log.Tag.BLUETOOTH, "unknown commands. commands=" + commands);
            handler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
            return;
        }

        // Registered before the write; DRSP completions are also matched first-in first-out.
        mWatchFeatureServiceListener.setOneTimeWriteDataRequestSPCallbackMsg(msg);
        mWatchFeaturesService.writeCasioDataRequestSP(commands, categories, length);
        if (!handler.hasMessages(msg)) {
            // 応答メッセージなしの時のみ
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Same pattern as the Convoy CCC write; the DRSP CCC enable starts every sequence and its
     * disable completion ends one.
     */
    private void requestWriteDataRequestSPCcc(boolean enable) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - requestWriteDataRequestSPCcc() enable=" + enable);
        final Handler handler = mCurrentHandler;
        final int msg =
                (enable ? MSG_FINISH_WRITE_DRSP_CCC_ENABLE : MSG_FINISH_WRITE_DRSP_CCC_DISABLE);
        mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(msg);
        mWatchFeaturesService.writeEnabledCasioDataRequestSPNotification(enable);
        if (!handler.hasMessages(msg)) {
            // 応答メッセージなしの時のみ
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);

        }
    }
    /**
     * No completion message is registered, because onWriteTideData always posts
     * MSG_FINISH_WRITE_TD.
     */
    private void requestWriteTideData(byte id, byte[] value) {
        final Handler handler = mCurrentHandler;
        final int msg = MSG_FINISH_WRITE_TD;
        mWatchFeaturesService.writeCasioTideData(id, value);
        if (!handler.hasMessages(msg)) {
            // 応答メッセージなしの時のみ
            handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Reads the watch condition and writes CEP data only when the condition says ephemeris data is
     * needed. aCompleteEventDataType is the type the completion event is reported under: CEP for a
     * direct CEP write, COURSE when this follows a course write. Every path ends in finish.
     */
    private void writeCEPData(final WriteWatchDataType aCompleteEventDataType) {
        // WATCH Condition を読み込み、Ephemeris データが必要な場合のみ CEP データを書き込む。

        loadConditionData(new IOnLoadConditionDataCallback() {
            @Override
            public void onLoad(ConditionDataInfo condition) {
                // A failed condition read ends the sequence; finish then reports a failure if
                // nothing was reported yet.
                if (condition == null) {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - writeCEPData() failed load condition data.");
                    finish();
                    return;
                }
                // The CEP write reports progress and, through the single-element writeData, its
                // own completion event.
                if (condition.isWatchConditionNeedEphemerisData()) {
                    WriteDataInfo info = new WriteDataInfo();
                    info.mDataType = WriteWatchDataType.CEP;
                    info.mUpdateProgress = true;
                    info.mData = CEPData.getCEPData(mGattClientService);
                    if (info.mData == null) {
                        Log.d(Log.Tag.BLUETOOTH,
                                "WatchDataWriter - writeCEPData() write data is null. cmpleteEventDataType="
                                        + aCompleteEventDataType);
                        boolean success;
                        boolean showPopup;
                        int reason;
                        // If CEP data is missing, a direct CEP write fails with reason -3 and no
                        // popup. After a course write the course still counts as a success,
                        // reported with popup and reason -1.
                        if (aCompleteEventDataType == WriteWatchDataType.CEP) {
                            success = false;
                            showPopup = false;
                            reason = -3;
                        } else {
                            success = true;
                            showPopup = true;
                            reason = -1;
                        }
                        notifyWatchDataTransmitCompleted(aCompleteEventDataType, success, showPopup, reason, null);
                        finish();
                        return;
                    }
                    info.mTotalDataLength = info.mData.length;
                    // The single writeData reports completion itself, so this callback only ends
                    // the sequence.
                    writeData(info, aCompleteEventDataType, new IOnWriteCallback() {
                        @Override
                        public void onWrite(WriteState state) {
                            finish();
                        }
                    });
                    return;
                }

                // No ephemeris needed: reported as success with popup and reason -1, then the
                // sequence ends.
                Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeCEPData() watch condition not need ephemeris data.");
                notifyWatchDataTransmitCompleted(aCompleteEventDataType, true, true, -1, null);
                finish();
            }
        });
    }

    /**
     * Builds the element list for a course write: course, course header, and POI image and header
     * only when both POI parts exist. Only the course element reports progress. It is written
     * inside an outer transaction on categories 18, with the completion event suppressed, so the
     * course's completion is reported by the CEP step that follows.
     */
    private void writeCourseData(
            byte[] headerData, int headerDataLength, byte[] data, int dataLength,
            byte[] poiHeaderData, int poiHeaderDataLength, byte[] poiData, int poiDataLength) {
        List<WriteDataInfo> writeList = new ArrayList<WriteDataInfo>();
        WriteDataInfo info;

        // 書き込み順:
        // Course(Course File Data)
        // Course Header(Course File Data Header)
        // POI Data(User Place Image)
        // POI Header(User Place Data)

        info = new WriteDataInfo();
        info.mDataType = WriteWatchDataType.COURSE;
        info.mUpdateProgress = true;
        info.mData = data;
        info.mTotalDataLength = dataLength;
        writeList.add(info);

        info = new WriteDataInfo();
        info.mDataType = WriteWatchDataType.COURSE_HEADER;
        info.mUpdateProgress = false;
        info.mData = headerData;
        info.mTotalDataLength = headerDataLength;
        writeList.add(info);

        if (poiHeaderData != null && poiData != null) {    // POI付きの場合
            info = new WriteDataInfo();
            info.mDataType = WriteWatchDataType.POI;
            info.mUpdateProgress = false;
            info.mData = poiData;
            info.mTotalDataLength = poiDataLength;
            writeList.add(info);

            info = new WriteDataInfo();
            info.mDataType = WriteWatchDataType.POI_HEADER;
            info.mUpdateProgress = false;
            info.mData = poiHeaderData;
            info.mTotalDataLength = poiHeaderDataLength;
            writeList.add(info);
        }
        // On COMPLETED the sequence continues with CEP under the COURSE completion type. Any other
        // state ends it; finish then reports a failure.
        writeData((byte) 18, writeList, false, new IOnWriteCallback() {
            @Override
            public void onWrite(WriteState state) {
                if (state == WriteState.COMPLETED) {
                    writeCEPData(WriteWatchDataType.COURSE);
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * Writes several elements inside one outer transaction on aStartDrspCategories. Each element
     * gets its own Start Transaction on its own category, then sector transfer, confirmation and
     * End Transaction. After the last element, End Transaction is written on the outer category.
     * The listener's category filter is not changed here, so with its initial -1 all categories
     * pass, and the handler tells the outer and element transactions apart by category.
     */
    private void writeData(final byte aStartDrspCategories,
                           final List<WriteDataInfo> aWriteDataInfoList,
                           final boolean aCallCompletedEvent,
                           final IOnWriteCallback aCallback) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeData(). writeConvoyDataInterval=" + WRITE_CONVOY_DATA_INTERVAL);
        for (WriteDataInfo info : aWriteDataInfoList) {
            Log.d(Log.Tag.BLUETOOTH, "    write data type=" + info.mDataType);
        }

        // Starts a result record for the outer category and hands it to the analytics server
        // before any request is sent.
        mResultInfo.startWriteAirData(aStartDrspCategories);
        mGattClientService.getAnalyticsServer().setAirDataSequenceResultInfo(mDevice, mResultInfo);

        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            /** 処理対象のデータIndex */
            private int mWriteDataInfoIndex = 0;

            /** 一時データ */
            private WriteData mWriteData = null;

            /** ユーザーからのキャンセル */
            private boolean mCancelRequest = false;

            /** 要求を処理済か */
            private boolean mClose = false;

            /** 書き込み処理の状態 */
            private WriteState mWriteState = WriteState.WRITING;

            /** RestartTransaction要求によるConvoyコマンド待ちの場合 true */
            private boolean mWaitWriteConvoyForRestartTransaction = false;

            /** WATCH書き込みの中断に対する割り込み発生回数 */
            private int mInterruptAbnormalCount = 0;

            /** 接続パラメータの取得・書き込みの状態 */
            private WriteConnectionParameterState mWriteConnectionParameterState = null;

            /** 最後にプログレスを通知した要素 */
            private WriteWatchDataType mLastUpdateProgresDataType = null;

            // Returns null once the index has moved past the last element.
            private WriteDataInfo getWriteDataInfo() {
                return mWriteDataInfoIndex < aWriteDataInfoList.size() ?
                        aWriteDataInfoList.get(mWriteDataInfoIndex) : null;
            }

            /**
             * 次要素の有無を調べる。
             * @return
             *      true: 次要素あり。
             *      false: 次要素なし（全要素を処理済）。
             */
            private boolean nextWriteDataInfo() {
                // Advances the index even past the end; getWriteDataInfo then returns null.
                mWriteDataInfoIndex++;
                return mWriteDataInfoIndex < aWriteDataInfoList.size() ? true : false;
            }

            @Override
            public void handleMessage(Message msg) {
                if (mClose) {
                    return;
                }

                Object value = msg.obj;
                switch (msg.what) {
                    // --- START - for GATT_SERVICE_ID_CASIO_WATCH_FEATURES ---
                    case MSG_USER_WATCH_DATA_CANCEL_REQUEST: {
                        // マルチデータの場合は、どれと合致してもキャンセルにする
                        mCancelRequest = true;
                        break;
                    }
                    case MSG_FINISH_WRITE_DRSP_CCC_ENABLE:
                        requestWriteConvoyCcc(true);
                        break;
                    // Starts the outer transaction. Its echoed Start Transaction notification then
                    // starts the first element.
                    case MSG_FINISH_WRITE_CONVOY_CCC_ENABLE:
                        requestWriteDataRequestSP((byte) 0, aStartDrspCategories); // Start Transaction
                        sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
                        break;
                    case MSG_FINISH_WRITE_CONVOY_CCC_DISABLE:
                        requestWriteDataRequestSPCcc(false);
                        break;
                    case MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION:
                        requestWriteConvoyCcc(false);
                        break;

                    // After Restart Sector is written, the first block of the restarted sector is
                    // sent without waiting for a watch notification. onRestartSector set the block
                    // index to -1, so onRestartTransaction moves it to 0 and rebuilds block 0.
                    case MSG_FINISH_WRITE_DRSP_RESTART_SECTOR: {
                        mWaitWriteConvoyForRestartTransaction = false;
                        mWriteData.onRestartTransaction();
                        byte[] writeData = mWriteData.getWriteDataInMtu();
                        if (writeData == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() restart sector data is null.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() restart sector data for no notification.");
                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData));
                        break;
                    }
                    // Cancellation is checked only here, at sector boundaries. If sectors remain,
                    // the next sector's block 0 is sent at once (onSectorEnd left the index at
                    // -1). Otherwise the timeout is re-armed while waiting for the watch's
                    // Confirmation All Data.
                    case MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END: {
                        removeMessages(MSG_INTERRUPT_NORMAL);
                        if (mCancelRequest) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() Canceled from user request.");
                            sendEmptyMessage(MSG_INTERRUPT_NORMAL);
                            break;
                        }
                        if (mWriteData.hasSectorData()) {
                            mWriteData.onRestartTransaction();
                            byte[] writeData = mWriteData.getWriteDataInMtu();
                            if (writeData == null) {
                                Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() next sector data is null.");
                                sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                                break;
                            }
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() next sector data for no notification.");
                            requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData));
                        } else {
                            sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
                        }
                        break;
                    }

                    // A Start Transaction notification means two things depending on category. An
                    // echo of the outer category creates the WriteData for the current element and
                    // starts that element's transaction. An echo of the element's category begins
                    // sending data; this needs sector data from an earlier current-parameter
                    // notification, or getWriteDataInMtu returns null and the sequence is
                    // interrupted.
                    case MSG_CHANGED_DRSP_START_TRANSACTION: {
                        DataRequestSPData data = null;
                        if (value instanceof DataRequestSPData) {
                            data = (DataRequestSPData) value;
                        }
                        if (data == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid connection parameter data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }
                        WriteDataInfo info = getWriteDataInfo();
                        if (info == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onStartTransaction write data is null.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }
                        if (data.getCategories() == aStartDrspCategories) {
                            mWriteData = new WriteData(info.mData);
                            requestWriteDataRequestSP((byte) 0, info.mDataType.getDrspCategories()); // Start Transaction
                            sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
                        } else if (data.getCategories() == info.mDataType.getDrspCategories()) {
                            mWriteData.onStartTransaction();
                            byte[] writeData = mWriteData.getWriteDataInMtu();
                            if (writeData == null) {
                                Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onStartTransaction data is null.");
                                sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                                break;
                            }
                            requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData));
                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onStartTransaction mismatch data request sp categories.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                        }
                        break;
                    }
                    // The watch asks for the next CRC block of the current sector; the block index
                    // is incremented and the block rebuilt.
                    case MSG_CHANGED_DRSP_RESTART_TRANSACTION: {
                        mWaitWriteConvoyForRestartTransaction = false;
                        mWriteData.onRestartTransaction();
                        byte[] writeData = mWriteData.getWriteDataInMtu();
                        if (writeData == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onRestartTransaction data is null.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }
                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData));
                        break;
                    }
                    // End of the outer category is the last step and starts teardown. End of an
                    // element moves to the next element and starts its transaction. After the last
                    // element, the state becomes COMPLETED and End Transaction is written on the
                    // outer category; the watch's echo of it reaches the outer branch.
                    case MSG_CHANGED_DRSP_END_TRANSACTION: {
                        DataRequestSPData data = null;
                        if (value instanceof DataRequestSPData) {
                            data = (DataRequestSPData) value;
                        }
                        if (data == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid connection parameter data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }
                        if (data.getCategories() == aStartDrspCategories) {
                            requestWriteConvoyCcc(false);
                            break;
                        }
                        if (nextWriteDataInfo()) {
                            WriteDataInfo info = getWriteDataInfo();
                            if (info == null) {
                                Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onEndTransaction write data is null.");
                                sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                                break;
                            }
                            mWriteData = new WriteData(info.mData);
                            requestWriteDataRequestSP((byte) 0, info.mDataType.getDrspCategories()); // Start Transaction
                        } else {
                            mWriteState = WriteState.COMPLETED;
                            // END makes any later connection-parameter write completion a no-op.
                            mWriteConnectionParameterState = WriteConnectionParameterState.END;
                            requestWriteDataRequestSP((byte) 4, aStartDrspCategories); // End Transaction
                        }
                        break;
                    }
                    // Resends the current block from its first chunk. This is allowed once per
                    // block, because setWriteData resets the counter.
                    case MSG_CHANGED_DRSP_REQUEST_FOR_SAME_DATA: {
                        if (!mWriteData.onRequestForSameData()) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onRequestForSameData is not allow.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }
                        byte[] writeData = mWriteData.getWriteDataInMtu();
                        if (writeData == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onRequestForSameData data is null.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }
                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData));
                        break;
                    }
                    // Allowed once per sector; the limit resets when a sector ends. The Restart
                    // Sector write is delayed 1 s. Meanwhile the wait flag stops the chunk pump
                    // from sending more air data.
                    case MSG_CHANGED_DRSP_RESTART_SECTOR: {
                        mResultInfo.incrementRestartSectorCount();
                        if (!mWriteData.onRestartSector()) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onRestartSector is not allow.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }
                        final WriteDataInfo writeDataInfo = getWriteDataInfo();
                        if (writeDataInfo == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onRestartSector write data is null.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }
                        // 一定時間待ってから Restart Sector を書き込む
                        mWaitWriteConvoyForRestartTransaction = true;
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The delayed runnable can run after teardown began, so it checks
                                // mClose first.
                                if (mClose) {
                                    return;
                                }
                                requestWriteDataRequestSP((byte) 6, writeDataInfo.mDataType.getDrspCategories());
                            }
                        }, 1000);
                        break;
                    }
                    // onConfirmationAllData closes any remaining sector and succeeds only when no
                    // sectors are left. Confirmation All Data is then written on the current
                    // element's category.
                    case MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA: {
                        removeMessages(MSG_INTERRUPT_NORMAL);
                        boolean success = mWriteData.onConfirmationAllData();
                        if (success) {
                            WriteDataInfo info = getWriteDataInfo();
                            if (info == null) {
                                Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onConfirmationAllData write data is null.");
                                sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                                break;
                            }
                            requestWriteDataRequestSP((byte) 9, info.mDataType.getDrspCategories()); // Confirmation All Data
                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onConfirmationAllData is failed.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                        }
                        break;
                    }
                    // onSectorEnd decides the reply. Command 7 is sent when the whole sector was
                    // sent, otherwise command 8. Progress is reported only after a successful
                    // sector end.
                    case MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END: {
                        removeMessages(MSG_INTERRUPT_NORMAL);
                        final boolean sectorEnd = mWriteData.onSectorEnd();
                        // 7: Confirmation Sector End, 8: Confirmation Sector Fail
                        byte nextCommands = (byte) (sectorEnd ? 7 : 8);
                        WriteDataInfo info = getWriteDataInfo();
                        if (info == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onStartEnd write data is null.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }
                        requestWriteDataRequestSP(nextCommands, info.mDataType.getDrspCategories());
                        if (sectorEnd) {
                            if (info.mUpdateProgress) {
                                mLastUpdateProgresDataType = info.mDataType;
                                notifyWatchDataProgress(info.mDataType, mWriteData.getWriteFinishedDataSize(), mWriteData.getWriteAllDataSize(), false);
                            }
                        }
                        break;
                    }
                    // Records the start reason in the result info. Start state 0 sets the
                    // parameter state to START, so the next connection-parameter reply is the
                    // Android request. Any other state cancels normally, and reasons 1 and 2 are
                    // reported as failure for the current element's type.
                    case MSG_CHANGED_CONVOY_START_STATE: {
                        removeMessages(MSG_INTERRUPT_NORMAL);
                        RemoteCasioWatchFeaturesService.ConvoyData convoyData = null;
                        if (value instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                            convoyData = (RemoteCasioWatchFeaturesService.ConvoyData) value;
                        }
                        if (convoyData == null || convoyData.getKindOfData() != 0) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid start state data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }
                        mResultInfo.setStartStateReason(convoyData.getStartReason());
                        if (convoyData.getStartState() == 0) {
                            mWriteConnectionParameterState = WriteConnectionParameterState.START;
                            sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
                        } else {
                            final byte startReason = convoyData.getStartReason();
                            if (startReason == 1 || startReason == 2) {
                                Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataTransmitCompleted()");
                                WriteDataInfo info = getWriteDataInfo();
                                notifyWatchDataTransmitCompleted(
                                        (info != null ? info.mDataType : null), false, true, startReason, null);
                            }
                            sendEmptyMessage(MSG_INTERRUPT_NORMAL);
                        }
                        break;
                    }
                    // Sends a fail reason with the true flag. Its completion only sets FAIL; the
                    // abort follows after the connection-parameter exchange.
                    case MSG_INTERRUPT_NORMAL: {
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() interrupt normal.");
                        mWriteState = WriteState.CANCEL_NORMAL;
                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromFailReason(true));
                        break;
                    }
                    // Same counting as the delete sequence, with the result record closed when the
                    // handler gives up on the third abnormal interrupt.
                    case MSG_INTERRUPT_ABNORMAL:
                        mInterruptAbnormalCount++;
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() interrupt abnormal. count=" + mInterruptAbnormalCount);
                        if (mInterruptAbnormalCount >= 3) {
                            // 異常割り込みが複数回発生した場合は、Watch側の異常とみなし投げっぱなしにする
                            mClose = true;
                            mResultInfo.finishWriteAirData();
                            aCallback.onWrite(WriteState.CANCEL_ABNORMAL);
                            break;
                        }
                        if (mWriteState == WriteState.CANCEL_ABNORMAL) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - on interrupted abnormal more than once. waiting...");
                            SystemClock.sleep(3000);
                        }
                        mWriteState = WriteState.CANCEL_ABNORMAL;
                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromFailReason(false));
                        break;
                    // These completions only clear the watch timeout; the next step comes from a
                    // watch notification.
                    case MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_FAIL:
                    case MSG_FINISH_WRITE_DRSP_CONFIRMATION_ALL_DATA:
                        removeMessages(MSG_INTERRUPT_NORMAL);
                        break;

                    // No request is sent here. The state becomes CANCEL_ABNORMAL and FAIL, and the
                    // abort is written once the connection-parameter reply completes. A fail
                    // reason flagged as no issue records ABORT; teardown does not overwrite the
                    // result for CANCEL_ABNORMAL.
                    case MSG_CHANGED_CONVOY_FAIL_REASON: {
                        RemoteCasioWatchFeaturesService.ConvoyData convoyData = null;
                        if (value instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                            convoyData = (RemoteCasioWatchFeaturesService.ConvoyData) value;
                        }
                        if (convoyData != null &&
                            convoyData.getKindOfData() == 3 &&
                            convoyData.isFailReasonNoIssue()) {
                            mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                        }
                        mWriteState = WriteState.CANCEL_ABNORMAL;
                        mWriteConnectionParameterState = WriteConnectionParameterState.FAIL;
                        break;
                    }
                    // In state START the reply is the Android connection request with 6000. In
                    // every other state, including null, END and FAIL, the fixed finish-transfer
                    // values 90, 100 and 6000 are sent.
                    case MSG_CHANGED_CONVOY_CONNECTION_PARAMETER: {
                        removeMessages(MSG_INTERRUPT_NORMAL);
                        RemoteCasioWatchFeaturesService.ConvoyData convoyData = null;
                        if (value instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                            convoyData = (RemoteCasioWatchFeaturesService.ConvoyData) value;
                        }
                        if (convoyData == null || convoyData.getKindOfData() != 4) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid connection parameter data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }

                        if (mWriteConnectionParameterState == WriteConnectionParameterState.START) {
                            requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForAndroid(6000));
                        } else {
                            requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForFinishTransData(90, 100, 6000));
                        }
                        break;
                    }

                    // Accepts kindOfData 2 or 6 with positive MTU and sector size and a
                    // non-negative offset. The data is split from the offset sector onward.
                    // Example: total 10000, sector 4096, offset sector 2 gives offset 8192 and
                    // 1808 bytes to write. A result of 0 or less is abnormal.
                    case MSG_CHANGED_CONVOY_CURRENT_PARAMETER:
                    case MSG_CHANGED_CONVOY_CURRENT_PARAMETER_2: {
                        removeMessages(MSG_INTERRUPT_NORMAL);
                        RemoteCasioWatchFeaturesService.ConvoyData convoyData = null;
                        if (value instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                            convoyData = (RemoteCasioWatchFeaturesService.ConvoyData) value;
                        }
                        if (convoyData == null ||
                                (convoyData.getKindOfData() != 2 &&
                                 convoyData.getKindOfData() != 6) ||
                                convoyData.getCurrentParameterMtuSize() <= 0 ||
                                convoyData.getCurrentParameterDataSizeOf1Sector() <= 0 ||
                                convoyData.getCurrentParameterOffsetSector() < 0) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid current parameter data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() current parameter data."
                                + " mtuSize=" + convoyData.getCurrentParameterMtuSize()
                                + ", dataSizeOf1Sector=" + convoyData.getCurrentParameterDataSizeOf1Sector()
                                + ", offsetSector=" + convoyData.getCurrentParameterOffsetSector()
                                + ", areaNumber=" + convoyData.getCurrentParameterAreaNumber()
                        );

                        WriteDataInfo writeDataInfo = getWriteDataInfo();
                        if (writeDataInfo == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() current parameter data. write data is null.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }

                        mResultInfo.setMtuSize(convoyData.getCurrentParameterMtuSize());
                        mWriteData.setCurrentParameter(convoyData);

                        long offset = convoyData.getCurrentParameterDataSizeOf1Sector() *
                                convoyData.getCurrentParameterOffsetSector();
                        long writeDataSize = writeDataInfo.mTotalDataLength - offset;
                        if (writeDataSize <= 0) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() writeDataSize <= 0. size=" + writeDataSize);
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }

                        // Announces the total length and the remaining size to the watch, then
                        // arms the 5-second timeout for its next notification.
                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirDataInformation(
                                writeDataInfo.mTotalDataLength, writeDataSize,
                                writeDataInfo.mAcceptor1, writeDataInfo.mAcceptor2, writeDataInfo.mDataType.getTimeoutMinute()));
                        sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
                        break;
                    }

                    // In START or END the reply needs no follow-up. In FAIL the outer transaction
                    // is aborted. A null state means no start state was seen, which is treated as
                    // abnormal.
                    case MSG_FINISH_WRITE_CONVOY_CONNECTION_PARAMETER: {
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() finish write convoy connection parameter. state=" + mWriteConnectionParameterState);
                        if (mWriteConnectionParameterState == WriteConnectionParameterState.START ||
                            mWriteConnectionParameterState == WriteConnectionParameterState.END) {
                            // 処理なし
                            break;
                        } else if (mWriteConnectionParameterState == WriteConnectionParameterState.FAIL) {
                            requestWriteDataRequestSP((byte) 3, aStartDrspCategories); // Abort Transaction
                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid write connection parameter state.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                        }
                        break;
                    }
                    // Moves to START unless a failure is already recorded. Progress is reported at
                    // this point; before any sector ends the finished size is 0.
                    case MSG_FINISH_WRITE_CONVOY_AIR_DATA_INFORMATION: {
                        if (mWriteConnectionParameterState != WriteConnectionParameterState.FAIL) {
                            mWriteConnectionParameterState = WriteConnectionParameterState.START;
                        }
                        WriteDataInfo info = getWriteDataInfo();
                        if (info != null && info.mUpdateProgress) {
                            mLastUpdateProgresDataType = info.mDataType;
                            notifyWatchDataProgress(info.mDataType, mWriteData.getWriteFinishedDataSize(), mWriteData.getWriteAllDataSize(), false);
                        }
                        break;
                    }
                    // Our own fail reason has been written. The abort waits for the watch's
                    // connection-parameter exchange, which sees FAIL.
                    case MSG_FINISH_WRITE_CONVOY_FAIL_REASON: {
                        mWriteConnectionParameterState = WriteConnectionParameterState.FAIL;
                        break;
                    }
                    // Terminal step. Progress is only sent if some element reported it: 100 on
                    // success, otherwise the partial value flagged as canceled. A success event is
                    // sent only when aCallCompletedEvent is true; failure is always reported; a
                    // normal cancel is reported only after a user request. The result becomes
                    // SUCCESS, USER_STOP or ABORT; CANCEL_ABNORMAL keeps whatever was set earlier.
                    case MSG_FINISH_WRITE_DRSP_CCC_DISABLE: {
                        mClose = true;
                        if (mLastUpdateProgresDataType != null) {
                            if (mWriteState == WriteState.COMPLETED) {
                                notifyWatchDataProgress(mLastUpdateProgresDataType, 100, false);
                            } else {
                                notifyWatchDataProgress(mLastUpdateProgresDataType, mWriteData.getWriteFinishedDataSize(), mWriteData.getWriteAllDataSize(), true);
                            }
                            if (mWriteState == WriteState.COMPLETED) {
                                Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataTransmitCompleted() success. call=" + aCallCompletedEvent);
                                if (aCallCompletedEvent) {
                                    notifyWatchDataTransmitCompleted(
                                            mLastUpdateProgresDataType, true, true, 0, null);
                                }
                            } else if (mWriteState == WriteState.CANCEL_ABNORMAL) {
                                Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataTransmitCompleted() failed");
                                notifyWatchDataTransmitCompleted(
                                        mLastUpdateProgresDataType, false, true, -1, null);
                            } else if (mWriteState == WriteState.CANCEL_NORMAL) {
                                if (mCancelRequest) {
                                    Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataTransmitCompleted() user_canceled");
                                    notifyWatchDataTransmitCompleted(
                                            mLastUpdateProgresDataType, false, false, -2, null);
                                }
                            }
                        }
                        if (mWriteState == WriteState.COMPLETED) {
                            mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                        } else if (mWriteState == WriteState.CANCEL_NORMAL) {
                            mResultInfo.setSequenceResult(
                                    mCancelRequest ?
                                            WatchDataSequenceResultInfo.SequenceResult.USER_STOP
                                            : WatchDataSequenceResultInfo.SequenceResult.ABORT);
                        }
                        mResultInfo.finishWriteAirData();
                        aCallback.onWrite(mWriteState);
                        break;
                    }
                    // Chunk pump: each completed air-data write schedules the next chunk 50 ms
                    // later. When the current block runs out, the next block is built at once
                    // without waiting for a watch notification. When the sector runs out too, the
                    // pump stops and waits up to 30 s for the watch's Sector End notification.
                    case MSG_FINISH_WRITE_CONVOY_AIR_DATA: {
                        // While a Restart Sector is pending, completions of air-data writes
                        // already in flight must not send more data.
                        if (mWaitWriteConvoyForRestartTransaction) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() wait write convoy for restart transaction.");
                            break;
                        }
                        byte[] writeData = mWriteData.getWriteDataInMtu();
                        Runnable runnable;
                        if (writeData == null) {
                            // 通知を待たずに次のデータへ進める
                            mWriteData.onRestartTransaction();
                            writeData = mWriteData.getWriteDataInMtu();
                            if (writeData == null) {
                                // Sector End の確認を待つ
                                sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME_FOR_CONFIRMATION_SECTOR_END);
                                break;
                            } else {
                                final byte[] fLastData = writeData;
                                runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mClose) {
                                            return;
                                        }
                                        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() restart transaction for no notification.");
                                        requestWriteConvoy(
                                                RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(fLastData));
                                    }
                                };
                            }
                        } else {
                            final byte[] fLastWriteData = writeData;
                            runnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (!mClose) {
                                        requestWriteConvoy(
                                                RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(fLastWriteData));
                                    }
                                }
                            };
                        }
                        // 一定間隔を空けて書き込む
                        postDelayed(runnable, WRITE_CONVOY_DATA_INTERVAL);
                        break;
                    }
                    // --- END - for GATT_SERVICE_ID_CASIO_WATCH_FEATURES ---
                }
            }
        };

        // Starts the chain; everything else happens in the handler above.
        requestWriteDataRequestSPCcc(true);
    }

    /**
     * Writes one element in its own transaction on its own category. The listener filter is set to
     * that category, so DRSP notifications for other categories become abnormal interrupts. The
     * completion event is reported under aCompleteEventDataType.
     */
    private void writeData(
            final WriteDataInfo aWriteDataInfo, final WriteWatchDataType aCompleteEventDataType,
            final IOnWriteCallback aCallback) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeData(). dataType=" + aWriteDataInfo.mDataType
                + ", completeDataType=" + aCompleteEventDataType + ", writeConvoyDataInterval=" + WRITE_CONVOY_DATA_INTERVAL);

        mResultInfo.startWriteAirData(aWriteDataInfo.mDataType.getDrspCategories());
        mGattClientService.getAnalyticsServer().setAirDataSequenceResultInfo(mDevice, mResultInfo);

        mWatchFeatureServiceListener.setTargetDataRequestSPCategories(aWriteDataInfo.mDataType.getDrspCategories());

        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            // Built once per sequence. Its sectors come from the first current-parameter
            // notification.
            private final WriteData mWriteData = new WriteData(aWriteDataInfo.mData);

            /** ユーザーからのキャンセル */
            private boolean mCancelRequest = false;

            /** 要求を処理済か */
            private boolean mClose = false;

            /** 書き込み処理の状態 */
            private WriteState mWriteState = WriteState.WRITING;

            /** RestartTransaction要求によるConvoyコマンド待ちの場合 true */
            private boolean mWaitWriteConvoyForRestartTransaction = false;

            /** WATCH書き込みの中断に対する割り込み発生回数 */
            private int mInterruptAbnormalCount = 0;

            /** 接続パラメータの取得・書き込みの状態 */
            private WriteConnectionParameterState mWriteConnectionParameterState = null;

            @Override
            public void handleMessage(Message msg) {
                if (mClose) {
                    return;
                }

                Object value = msg.obj;
                switch (msg.what) {
                    // --- START - for GATT_SERVICE_ID_CASIO_WATCH_FEATURES ---
                    case MSG_USER_WATCH_DATA_CANCEL_REQUEST: {
                        Object param = null;
                        if (value instanceof WatchDataManager.WatchDataType) {
                            param = value;
                        }
                        if (aWriteDataInfo.mDataType.getGlobalType() != param) {
                            return;
                        }
                        mCancelRequest = true;
                        break;
                    }
                    case MSG_FINISH_WRITE_DRSP_CCC_ENABLE:
                        requestWriteConvoyCcc(true);
                        break;
                    case MSG_FINISH_WRITE_CONVOY_CCC_ENABLE:
                        requestWriteDataRequestSP((byte) 0, aWriteDataInfo.mDataType.getDrspCategories()); // Start Transaction
                        sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
                        break;
                    case MSG_FINISH_WRITE_CONVOY_CCC_DISABLE:
                        requestWriteDataRequestSPCcc(false);
                        break;
                    case MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION:
                        requestWriteConvoyCcc(false);
                        break;

                    case MSG_FINISH_WRITE_DRSP_RESTART_SECTOR: {
                        mWaitWriteConvoyForRestartTransaction = false;
                        mWriteData.onRestartTransaction();
                        byte[] writeData = mWriteData.getWriteDataInMtu();
                        if (writeData == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() restart sector data is null.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() restart sector data for no notification.");
                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData));
                        break;
                    }
                    // Same sector-boundary logic as the multi-element writer: cancel here, start
                    // the next sector, or wait 5 s for Confirmation All Data.
                    case MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END: {
                        removeMessages(MSG_INTERRUPT_NORMAL);
                        if (mCancelRequest) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() Canceled from user request.");
                            sendEmptyMessage(MSG_INTERRUPT_NORMAL);
                            break;
                        }
                        if (mWriteData.hasSectorData()) {
                            mWriteData.onRestartTransaction();
                            byte[] writeData = mWriteData.getWriteDataInMtu();
                            if (writeData == null) {
                                Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() next sector data is null.");
                                sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                                break;
                            }
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() next sector data for no notification.");
                            requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData));
                        } else {
                            sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
                        }
                        break;
                    }

                    // The category filter already makes sure this notification belongs to this
                    // element, so data sending starts at once.
                    case MSG_CHANGED_DRSP_START_TRANSACTION: {
                        mWriteData.onStartTransaction();
                        byte[] writeData = mWriteData.getWriteDataInMtu();
                        if (writeData == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onStartTransaction data is null.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }
                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData));
                        break;
                    }
                    case MSG_CHANGED_DRSP_RESTART_TRANSACTION: {
                        mWaitWriteConvoyForRestartTransaction = false;
                        mWriteData.onRestartTransaction();
                        byte[] writeData = mWriteData.getWriteDataInMtu();
                        if (writeData == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onRestartTransaction data is null.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }
                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData));
                        break;
                    }
                    // The watch ending the transaction is the only path to COMPLETED; teardown
                    // starts without writing End Transaction.
                    case MSG_CHANGED_DRSP_END_TRANSACTION: {
                        mWriteState = WriteState.COMPLETED;
                        requestWriteConvoyCcc(false);
                        break;
                    }
                    case MSG_CHANGED_DRSP_REQUEST_FOR_SAME_DATA: {
                        if (!mWriteData.onRequestForSameData()) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onRequestForSameData is not allow.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }
                        byte[] writeData = mWriteData.getWriteDataInMtu();
                        if (writeData == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onRequestForSameData data is null.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }
                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData));
                        break;
                    }
                    // The Restart Sector write is delayed 1 s, and the pump is held back by the
                    // wait flag until the write completes.
                    case MSG_CHANGED_DRSP_RESTART_SECTOR: {
                        mResultInfo.incrementRestartSectorCount();
                        if (!mWriteData.onRestartSector()) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onRestartSector is not allow.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }
                        // 一定時間待ってから Restart Sector を書き込む
                        mWaitWriteConvoyForRestartTransaction = true;
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mClose) {
                                    return;
                                }
                                requestWriteDataRequestSP((byte) 6, aWriteDataInfo.mDataType.getDrspCategories());
                            }
                        }, 1000);
                        break;
                    }
                    // END is set before confirming, so the watch's following connection-parameter
                    // notification gets finish-transfer values and its write completion needs no
                    // follow-up.
                    case MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA: {
                        removeMessages(MSG_INTERRUPT_NORMAL);
                        boolean success = mWriteData.onConfirmationAllData();
                        if (success) {
                            mWriteConnectionParameterState = WriteConnectionParameterState.END;
                            requestWriteDataRequestSP((byte) 9, aWriteDataInfo.mDataType.getDrspCategories()); // Confirmation All Data
                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onConfirmationAllData is failed.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                        }
                        break;
                    }
                    // Command 7 or 8 is chosen by onSectorEnd; progress is reported only after a
                    // successful sector end and only for types that update progress.
                    case MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END: {
                        removeMessages(MSG_INTERRUPT_NORMAL);
                        final boolean sectorEnd = mWriteData.onSectorEnd();
                        // 7: Confirmation Sector End, 8: Confirmation Sector Fail
                        byte nextCommands = (byte) (sectorEnd ? 7 : 8);
                        requestWriteDataRequestSP(nextCommands, aWriteDataInfo.mDataType.getDrspCategories());
                        if (sectorEnd) {
                            if (aWriteDataInfo.mUpdateProgress) {
                                notifyWatchDataProgress(
                                        aWriteDataInfo.mDataType, mWriteData.getWriteFinishedDataSize(), mWriteData.getWriteAllDataSize(), false);
                            }
                        }
                        break;
                    }
                    // Start reasons 1 and 2 are reported under aCompleteEventDataType; any
                    // non-zero state cancels normally.
                    case MSG_CHANGED_CONVOY_START_STATE: {
                        removeMessages(MSG_INTERRUPT_NORMAL);
                        RemoteCasioWatchFeaturesService.ConvoyData convoyData = null;
                        if (value instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                            convoyData = (RemoteCasioWatchFeaturesService.ConvoyData) value;
                        }
                        if (convoyData == null || convoyData.getKindOfData() != 0) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid start state data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }
                        mResultInfo.setStartStateReason(convoyData.getStartReason());
                        if (convoyData.getStartState() == 0) {
                            sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
                        } else {
                            final byte startReason = convoyData.getStartReason();
                            if (startReason == 1 || startReason == 2) {
                                Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataTransmitCompleted()");
                                notifyWatchDataTransmitCompleted(aCompleteEventDataType, false, true, startReason, null);
                            }
                            sendEmptyMessage(MSG_INTERRUPT_NORMAL);
                        }
                        break;
                    }
                    case MSG_INTERRUPT_NORMAL: {
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() interrupt normal.");
                        mWriteState = WriteState.CANCEL_NORMAL;
                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromFailReason(true));
                        break;
                    }
                    case MSG_INTERRUPT_ABNORMAL:
                        mInterruptAbnormalCount++;
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() interrupt abnormal. count=" + mInterruptAbnormalCount);
                        if (mInterruptAbnormalCount >= 3) {
                            // 異常割り込みが複数回発生した場合は、Watch側の異常とみなし投げっぱなしにする
                            mClose = true;
                            mResultInfo.finishWriteAirData();
                            aCallback.onWrite(WriteState.CANCEL_ABNORMAL);
                            break;
                        }
                        if (mWriteState == WriteState.CANCEL_ABNORMAL) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - on interrupted abnormal more than once. waiting...");
                            SystemClock.sleep(3000);
                        }
                        mWriteState = WriteState.CANCEL_ABNORMAL;
                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromFailReason(false));
                        break;
                    case MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_FAIL:
                    case MSG_FINISH_WRITE_DRSP_CONFIRMATION_ALL_DATA:
                        removeMessages(MSG_INTERRUPT_NORMAL);
                        break;

                    case MSG_CHANGED_CONVOY_FAIL_REASON: {
                        RemoteCasioWatchFeaturesService.ConvoyData convoyData = null;
                        if (value instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                            convoyData = (RemoteCasioWatchFeaturesService.ConvoyData) value;
                        }
                        if (convoyData != null &&
                            convoyData.getKindOfData() == 3 &&
                            convoyData.isFailReasonNoIssue()) {
                            mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                        }
                        mWriteState = WriteState.CANCEL_ABNORMAL;
                        mWriteConnectionParameterState = WriteConnectionParameterState.FAIL;
                        break;
                    }
                    // START gets the Android request. Otherwise a
                    // part-time-link-and-always-connect device gets 380, 400 and 15000. With
                    // mOnConfiguration the watch's own data is echoed; it is kindOfData 4, so its
                    // completion maps to the connection-parameter message. All other cases get 90,
                    // 100 and 6000.
                    case MSG_CHANGED_CONVOY_CONNECTION_PARAMETER: {
                        removeMessages(MSG_INTERRUPT_NORMAL);
                        RemoteCasioWatchFeaturesService.ConvoyData convoyData = null;
                        if (value instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                            convoyData = (RemoteCasioWatchFeaturesService.ConvoyData) value;
                        }
                        if (convoyData == null || convoyData.getKindOfData() != 4) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid connection parameter data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }

                        if (mWriteConnectionParameterState == WriteConnectionParameterState.START) {
                            // 書き込み開始時は Androidとして要求する
                            requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForAndroid(6000));
                        } else {
                            if (mDeviceType.isPartTimeLinkAndAlwaysConnect()) {
                                requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForFinishTransData(380, 400, 15000));
                            } else if (mOnConfiguration) {
                                // WATCHから通知された値をそのまま返す
                                requestWriteConvoy(convoyData);
                            } else {
                                requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForFinishTransData(90, 100, 6000));
                            }
                        }
                        break;
                    }

                    // Same validation and offset arithmetic as the multi-element writer, using
                    // this single element's total length.
                    case MSG_CHANGED_CONVOY_CURRENT_PARAMETER:
                    case MSG_CHANGED_CONVOY_CURRENT_PARAMETER_2:  {
                        removeMessages(MSG_INTERRUPT_NORMAL);
                        RemoteCasioWatchFeaturesService.ConvoyData convoyData = null;
                        if (value instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                            convoyData = (RemoteCasioWatchFeaturesService.ConvoyData) value;
                        }
                        if (convoyData == null ||
                                (convoyData.getKindOfData() != 2 &&
                                 convoyData.getKindOfData() != 6) ||
                                convoyData.getCurrentParameterMtuSize() <= 0 ||
                                convoyData.getCurrentParameterDataSizeOf1Sector() <= 0 ||
                                convoyData.getCurrentParameterOffsetSector() < 0) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid current parameter data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() current parameter data."
                                + " mtuSize=" + convoyData.getCurrentParameterMtuSize()
                                + ", dataSizeOf1Sector=" + convoyData.getCurrentParameterDataSizeOf1Sector()
                                + ", offsetSector=" + convoyData.getCurrentParameterOffsetSector()
                                + ", areaNumber=" + convoyData.getCurrentParameterAreaNumber()
                        );

                        mResultInfo.setMtuSize(convoyData.getCurrentParameterMtuSize());
                        mWriteData.setCurrentParameter(convoyData);

                        long offset = convoyData.getCurrentParameterDataSizeOf1Sector() *
                                convoyData.getCurrentParameterOffsetSector();
                        long writeDataSize = aWriteDataInfo.mTotalDataLength - offset;
                        if (writeDataSize <= 0) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() writeDataSize <= 0. size=" + writeDataSize);
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }

                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirDataInformation(
                                aWriteDataInfo.mTotalDataLength, writeDataSize,
                                aWriteDataInfo.mAcceptor1, aWriteDataInfo.mAcceptor2, aWriteDataInfo.mDataType.getTimeoutMinute()));
                        sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
                        break;
                    }

                    case MSG_FINISH_WRITE_CONVOY_CONNECTION_PARAMETER: {
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() finish write convoy connection parameter. state=" + mWriteConnectionParameterState);
                        if (mWriteConnectionParameterState == WriteConnectionParameterState.START ||
                            mWriteConnectionParameterState == WriteConnectionParameterState.END) {
                            // 処理なし
                            break;
                        } else if (mWriteConnectionParameterState == WriteConnectionParameterState.FAIL) {
                            requestWriteDataRequestSP((byte) 3, aWriteDataInfo.mDataType.getDrspCategories()); // Abort Transaction
                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid write connection parameter state.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                        }
                        break;
                    }
                    // Unlike the multi-element writer, no progress is reported here.
                    case MSG_FINISH_WRITE_CONVOY_AIR_DATA_INFORMATION: {
                        if (mWriteConnectionParameterState != WriteConnectionParameterState.FAIL) {
                            mWriteConnectionParameterState = WriteConnectionParameterState.START;
                        }
                        break;
                    }
                    case MSG_FINISH_WRITE_CONVOY_FAIL_REASON: {
                        mWriteConnectionParameterState = WriteConnectionParameterState.FAIL;
                        break;
                    }
                    // Terminal step. Progress only for types that update it, then one completion
                    // event chosen by the final state. A normal cancel without a user request
                    // reports nothing. The result record is closed before the callback.
                    case MSG_FINISH_WRITE_DRSP_CCC_DISABLE: {
                        mClose = true;
                        if (aWriteDataInfo.mUpdateProgress) {
                            if (mWriteState == WriteState.COMPLETED) {
                                notifyWatchDataProgress(aWriteDataInfo.mDataType, 100, false);
                            } else {
                                notifyWatchDataProgress(aWriteDataInfo.mDataType, mWriteData.getWriteFinishedDataSize(), mWriteData.getWriteAllDataSize(), true);
                            }
                        }
                        if (mWriteState == WriteState.COMPLETED) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataTransmitCompleted() success");
                            notifyWatchDataTransmitCompleted(
                                    aCompleteEventDataType, true, true, 0, null);
                        } else if (mWriteState == WriteState.CANCEL_ABNORMAL) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataTransmitCompleted() failed");
                            notifyWatchDataTransmitCompleted(
                                    aCompleteEventDataType, false, true, -1, null);
                        } else if (mWriteState == WriteState.CANCEL_NORMAL) {
                            if (mCancelRequest) {
                                Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataTransmitCompleted() user_canceled");
                                notifyWatchDataTransmitCompleted(
                                        aCompleteEventDataType, false, false, -2, null);
                            }
                        }
                        if (mWriteState == WriteState.COMPLETED) {
                            mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                        } else if (mWriteState == WriteState.CANCEL_NORMAL) {
                            mResultInfo.setSequenceResult(
                                    mCancelRequest ?
                                            WatchDataSequenceResultInfo.SequenceResult.USER_STOP :
                                            WatchDataSequenceResultInfo.SequenceResult.ABORT);
                        }
                        mResultInfo.finishWriteAirData();
                        aCallback.onWrite(mWriteState);
                        break;
                    }
                    // Same pump as the multi-element writer: 50 ms between chunks, the next block
                    // built without waiting, and a 30-second wait for Sector End once the sector
                    // is fully sent.
                    case MSG_FINISH_WRITE_CONVOY_AIR_DATA: {
                        if (mWaitWriteConvoyForRestartTransaction) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() wait write convoy for restart transaction.");
                            break;
                        }
                        byte[] writeData = mWriteData.getWriteDataInMtu();
                        Runnable runnable;
                        if (writeData == null) {
                            // 通知を待たずに次のデータへ進める
                            mWriteData.onRestartTransaction();
                            writeData = mWriteData.getWriteDataInMtu();
                            if (writeData == null) {
                                // Sector End の確認を待つ
                                sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME_FOR_CONFIRMATION_SECTOR_END);
                                break;
                            } else {
                                final byte[] fLastData = writeData;
                                runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mClose) {
                                            return;
                                        }
                                        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() restart transaction for no notification.");
                                        requestWriteConvoy(
                                                RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(fLastData));
                                    }
                                };
                            }
                        } else {
                            final byte[] fLastWriteData = writeData;
                            runnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (!mClose) {
                                        requestWriteConvoy(
                                                RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(fLastWriteData));
                                    }
                                }
                            };
                        }
                        // 一定間隔を空けて書き込む
                        postDelayed(runnable, WRITE_CONVOY_DATA_INTERVAL);
                        break;
                    }
                    // --- END - for GATT_SERVICE_ID_CASIO_WATCH_FEATURES ---
                }
            }
        };

        requestWriteDataRequestSPCcc(true);
    }

    /**
     * Writes a short payload without sectors or CRC blocks. Start Transaction carries the payload
     * length. After the start state and a current-parameter notification, chunks go out 50 ms
     * apart, and the watch's End Transaction is answered with our own. Every interrupt here writes
     * Abort Transaction directly, with no fail reason and no abnormal counter.
     */
    private void writeDataSimple(
            final WriteWatchDataType aWriteType, final byte[] aWriteData,
            final IOnFinishListener aCallback) {
        // The filter drops DRSP notifications for other categories into abnormal interrupts.
        final byte categories = aWriteType.getDrspCategories();
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeData(). writeType=" + aWriteType +
                ", writeConvoyDataInterval=" + WRITE_CONVOY_DATA_INTERVAL);

        mWatchFeatureServiceListener.setTargetDataRequestSPCategories(categories);

        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            private final WriteDataSimple mWriteData = new WriteDataSimple(aWriteData);

            /** 要求を処理済か */
            private boolean mClose = false;

            /** 書き込み処理の状態 */
            private WriteState mWriteState = WriteState.WRITING;

            @Override
            public void handleMessage(Message msg) {
                if (mClose) {
                    return;
                }

                Object value = msg.obj;
                switch (msg.what) {
                    // --- START - for GATT_SERVICE_ID_CASIO_WATCH_FEATURES ---
                    case MSG_FINISH_WRITE_DRSP_CCC_ENABLE:
                        requestWriteConvoyCcc(true);
                        break;
                    case MSG_FINISH_WRITE_CONVOY_CCC_ENABLE:
                        requestWriteDataRequestSP((byte) 0, categories, aWriteData.length); // Start Transaction
                        sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
                        break;
                    case MSG_FINISH_WRITE_CONVOY_CCC_DISABLE:
                        requestWriteDataRequestSPCcc(false);
                        break;
                    case MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION:
                        requestWriteConvoyCcc(false);
                        break;
                    // Completion of our End Transaction write is the only path to COMPLETED.
                    case MSG_FINISH_WRITE_DRSP_END_TRANSACTION: {
                        mWriteState = WriteState.COMPLETED;
                        requestWriteConvoyCcc(false);
                        break;
                    }

                    // End Transaction is only answered when every byte was sent; otherwise the
                    // transfer is cancelled through Abort Transaction.
                    case MSG_CHANGED_DRSP_END_TRANSACTION: {
                        removeMessages(MSG_INTERRUPT_NORMAL);
                        if (mWriteData.isSendAllData()) {
                            requestWriteDataRequestSP((byte) 4, categories); // End Transaction
                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() mismatch send data.");
                            sendEmptyMessage(MSG_INTERRUPT_NORMAL);
                        }
                        break;
                    }

                    case MSG_CHANGED_CONVOY_START_STATE: {
                        removeMessages(MSG_INTERRUPT_NORMAL);
                        RemoteCasioWatchFeaturesService.ConvoyData convoyData = null;
                        if (value instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                            convoyData = (RemoteCasioWatchFeaturesService.ConvoyData) value;
                        }
                        if (convoyData == null || convoyData.getKindOfData() != 0) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid start state data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }
                        mResultInfo.setStartStateReason(convoyData.getStartReason());
                        // Start state 0 re-arms the timeout for the parameter notification. Any
                        // other state is logged with its reason and cancelled; no failure event is
                        // sent here, and teardown reports the cancel with reason -1.
                        if (convoyData.getStartState() == 0) {
                            // 書き込み開始。次のパラメータ通知を待つ。
                            sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
                        } else {
                            final byte startReason = convoyData.getStartReason();
                            Log.d(Log.Tag.BLUETOOTH,
                                    "WatchDataWriter - handleMessage() cannot write data. start state reason=" + startReason);
                            sendEmptyMessage(MSG_INTERRUPT_NORMAL);
                            break;
                        }
                        break;
                    }
                    // Needs only the application-data MTU. The chunk size is the maximum air-data
                    // MTU for that value minus 4, at least 1, and the first chunk is sent at once.
                    case MSG_CHANGED_CONVOY_CURRENT_PARAMETER:
                    case MSG_CHANGED_CONVOY_CURRENT_PARAMETER_2:  {
                        removeMessages(MSG_INTERRUPT_NORMAL);
                        RemoteCasioWatchFeaturesService.ConvoyData convoyData = null;
                        if (value instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                            convoyData = (RemoteCasioWatchFeaturesService.ConvoyData) value;
                        }
                        if (convoyData == null ||
                                (convoyData.getKindOfData() != 2 &&
                                        convoyData.getKindOfData() != 6) ||
                                convoyData.getCurrentParameterMtuSizeOnAppData() <= 0) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid current parameter data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() current parameter data."
                                + " mtuSize=" + convoyData.getCurrentParameterMtuSizeOnAppData());

                        mResultInfo.setMtuSize(convoyData.getCurrentParameterMtuSizeOnAppData());
                        mWriteData.setCurrentParameter(convoyData.getCurrentParameterMtuSizeOnAppData());

                        byte[] writeData = mWriteData.getWriteDataInMtu();
                        if (writeData == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onStartTransaction data is null.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }
                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData));
                        break;
                    }

                    // COMPLETED reports success and CANCEL_NORMAL reports failure with -1.
                    // CANCEL_ABNORMAL sends no event and sets no result. The callback gets true
                    // only on COMPLETED.
                    case MSG_FINISH_WRITE_DRSP_CCC_DISABLE: {
                        mClose = true;
                        if (mWriteState == WriteState.COMPLETED) {
                            mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                            notifyWatchDataTransmitCompleted(
                                    aWriteType, true, true, 0, null);
                        } else if (mWriteState == WriteState.CANCEL_NORMAL) {
                            mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                            notifyWatchDataTransmitCompleted(
                                    aWriteType, false, true, -1, null);
                        }
                        mResultInfo.finishWriteAirData();
                        aCallback.onFinish(mWriteState == WriteState.COMPLETED);
                        break;
                    }
                    // Each completed chunk schedules the next one 50 ms later. After the last
                    // chunk the watch gets up to 60 s to send End Transaction before a normal
                    // interrupt aborts.
                    case MSG_FINISH_WRITE_CONVOY_AIR_DATA: {
                        final byte[] writeData = mWriteData.getWriteDataInMtu();
                        if (writeData != null) {
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!mClose) {
                                        requestWriteConvoy(
                                                RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData));
                                    }
                                }
                            }, WRITE_CONVOY_DATA_INTERVAL);
                        } else {
                            // 全部書き終わったので、待ちタイマーを長くしてWATCHからの応答を待つ。
                            sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME_FOR_LONG);
                            break;
                        }
                        break;
                    }

                    // Both interrupts abort directly. Abort completion is always treated as
                    // success by the listener, so teardown follows even if the abort write fails.
                    case MSG_INTERRUPT_NORMAL: {
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() interrupt normal.");
                        mWriteState = WriteState.CANCEL_NORMAL;
                        requestWriteDataRequestSP((byte) 3, categories); // Abort Transaction
                        break;
                    }
                    // A repeated abnormal interrupt sleeps 3 s on the handler thread before
                    // writing another abort; there is no limit on repeats.
                    case MSG_INTERRUPT_ABNORMAL: {
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() interrupt abnormal.");
                        if (mWriteState == WriteState.CANCEL_ABNORMAL) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - on interrupted abnormal more than once. waiting...");
                            SystemClock.sleep(3000);
                        }
                        mWriteState = WriteState.CANCEL_ABNORMAL;
                        requestWriteDataRequestSP((byte) 3, categories); // Abort Transaction
                        break;
                    }
                    // --- END - for GATT_SERVICE_ID_CASIO_WATCH_FEATURES ---
                }
            }
        };

        // Starts the chain by enabling DRSP notifications.
        requestWriteDataRequestSPCcc(true);
    }

    /**
     * Tide variant of the simple writer on category 35, with 400 ms between chunks. When our End
     * Transaction write completes, the tide value is written with id 2, and that write's
     * completion marks success. No transmit-completed event is sent; the result only reaches the
     * callback.
     */
    private void writeTideData(final byte[] aWriteData, final byte[] aTideDataValue,
                                                final IOnFinishListener aCallback) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeTideData()." +
                " writeData.Len=" + aWriteData.length );

        mWatchFeatureServiceListener.setTargetDataRequestSPCategories((byte) 35); // Tide Data

        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            private final WriteDataSimple mWriteData = new WriteDataSimple(aWriteData);

            /** 要求を処理済か */
            private boolean mClose = false;

            /** 書き込み処理の状態 */
            private WriteState mWriteState = WriteState.WRITING;

            @Override
            public void handleMessage(Message msg) {
                if (mClose) {
                    return;
                }

                Object value = msg.obj;
                switch (msg.what) {
                    // --- START - for GATT_SERVICE_ID_CASIO_WATCH_FEATURES ---
                    case MSG_FINISH_WRITE_DRSP_CCC_ENABLE:
                        requestWriteConvoyCcc(true);
                        break;
                    case MSG_FINISH_WRITE_CONVOY_CCC_ENABLE:
                        requestWriteDataRequestSP((byte) 0, (byte) 35, aWriteData.length); // Start Transaction
                        sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
                        break;
                    case MSG_FINISH_WRITE_CONVOY_CCC_DISABLE:
                        requestWriteDataRequestSPCcc(false);
                        break;
                    case MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION:
                        requestWriteConvoyCcc(false);
                        break;
                    // Success is not set yet; it waits for the tide-data write completion.
                    case MSG_FINISH_WRITE_DRSP_END_TRANSACTION: {
                        requestWriteTideData((byte) 2, aTideDataValue);
                        break;
                    }

                    case MSG_CHANGED_DRSP_END_TRANSACTION: {
                        removeMessages(MSG_INTERRUPT_NORMAL);
                        if (mWriteData.isSendAllData()) {
                            requestWriteDataRequestSP((byte) 4, (byte) 35); // End Transaction
                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() mismatch send data.");
                            sendEmptyMessage(MSG_INTERRUPT_NORMAL);
                        }
                        break;
                    }

                    case MSG_CHANGED_CONVOY_START_STATE: {
                        removeMessages(MSG_INTERRUPT_NORMAL);
                        RemoteCasioWatchFeaturesService.ConvoyData convoyData = null;
                        if (value instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                            convoyData = (RemoteCasioWatchFeaturesService.ConvoyData) value;
                        }
                        if (convoyData == null || convoyData.getKindOfData() != 0) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid start state data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }
                        mResultInfo.setStartStateReason(convoyData.getStartReason());
                        if (convoyData.getStartState() == 0) {
                            // 書き込み開始。次のパラメータ通知を待つ。
                            sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
                        } else {
                            final byte startReason = convoyData.getStartReason();
                            Log.d(Log.Tag.BLUETOOTH,
                                    "WatchDataWriter - handleMessage() cannot write data. start state reason=" + startReason);
                            sendEmptyMessage(MSG_INTERRUPT_NORMAL);
                            break;
                        }
                        break;
                    }
                    case MSG_CHANGED_CONVOY_CURRENT_PARAMETER:
                    case MSG_CHANGED_CONVOY_CURRENT_PARAMETER_2:  {
                        removeMessages(MSG_INTERRUPT_NORMAL);
                        RemoteCasioWatchFeaturesService.ConvoyData convoyData = null;
                        if (value instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                            convoyData = (RemoteCasioWatchFeaturesService.ConvoyData) value;
                        }
                        if (convoyData == null ||
                                (convoyData.getKindOfData() != 2 &&
                                        convoyData.getKindOfData() != 6) ||
                                convoyData.getCurrentParameterMtuSizeOnAppData() <= 0) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid current parameter data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() current parameter data."
                                + " mtuSize=" + convoyData.getCurrentParameterMtuSizeOnAppData());

                        mResultInfo.setMtuSize(convoyData.getCurrentParameterMtuSizeOnAppData());
                        mWriteData.setCurrentParameter(convoyData.getCurrentParameterMtuSizeOnAppData());

                        byte[] writeData = mWriteData.getWriteDataInMtu();
                        if (writeData == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onStartTransaction data is null.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }
                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData));
                        break;
                    }

                    case MSG_FINISH_WRITE_DRSP_CCC_DISABLE: {
                        mClose = true;
                        if (mWriteState == WriteState.COMPLETED) {
                            mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                        } else if (mWriteState == WriteState.CANCEL_NORMAL) {
                            mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                        }
                        mResultInfo.finishWriteAirData();
                        aCallback.onFinish(mWriteState == WriteState.COMPLETED);
                        break;
                    }
                    // Chunks are spaced 400 ms apart here instead of 50 ms; after the last chunk
                    // the watch again gets 60 s.
                    case MSG_FINISH_WRITE_CONVOY_AIR_DATA: {
                        final byte[] writeData = mWriteData.getWriteDataInMtu();
                        if (writeData != null) {
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!mClose) {
                                        requestWriteConvoy(
                                                RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData));
                                    }
                                }
                            }, WRITE_CONVOY_DATA_INTERVAL_ON_LONG);
                        } else {
                            // 全部書き終わったので、待ちタイマーを長くしてWATCHからの応答を待つ。
                            sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME_FOR_LONG);
                            break;
                        }
                        break;
                    }
                    // The tide value was written; teardown starts with COMPLETED.
                    case MSG_FINISH_WRITE_TD: {
                        mWriteState = WriteState.COMPLETED;
                        requestWriteConvoyCcc(false);
                        break;
                    }


                    case MSG_INTERRUPT_NORMAL: {
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() interrupt normal.");
                        mWriteState = WriteState.CANCEL_NORMAL;
                        requestWriteDataRequestSP((byte) 3, (byte) 35); // Abort Transaction
                        break;
                    }
                    case MSG_INTERRUPT_ABNORMAL: {
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() interrupt abnormal.");
                        if (mWriteState == WriteState.CANCEL_ABNORMAL) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - on interrupted abnormal more than once. waiting...");
                            SystemClock.sleep(3000);
                        }
                        mWriteState = WriteState.CANCEL_ABNORMAL;
                        requestWriteDataRequestSP((byte) 3, (byte) 35); // Abort Transaction
                        break;
                    }
                    // --- END - for GATT_SERVICE_ID_CASIO_WATCH_FEATURES ---
                }
            }
        };
        // Starts the chain by enabling DRSP notifications.
        requestWriteDataRequestSPCcc(true);
    }

    /**
     * WATCHのコースを削除する。
     * @see #deleteCourseData(IOnWriteCallback)
     */
    public void deleteCourseData() {
        // Skips checkClassVariable and builds the thread and listeners inline without a result
        // record, which the delete sequence does not use. The delete reports through
        // notifyWatchDataDeleteCompleted and never sets mNotifyCompleteEvent. So finish afterwards
        // also sends a transmit-completed failure for COURSE with reason -1 and no popup.
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - deleteCourseData() post");

        // The task's run receives the token; everything that touches the watch happens inside it.
        mConnectWatchClient.requestConnectionProcessToken(
                ConnectWatchClient.ConnectionProcessTokenType.WATCH_DATA_WRITER,
                new ConnectWatchClient.ConnectionProcessTokenTask() {
                    @Override
                    protected void run(ConnectWatchClient.ConnectionProcessToken aToken) {
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - deleteCourseData() run");
                        mConnectionProcessToken = aToken;

                        HandlerThread handlerThread = new HandlerThread("watchdata-writer-handler");
                        handlerThread.start();
                        mHandlerThreadLooper = handlerThread.getLooper();

                        mGattClientService.addWatchDataUserInterface(mWatchDataUserInterface);
                        mWatchFeaturesService.addListener(mWatchFeatureServiceListener);

                        mNotifyCompleteEventDataType = WriteWatchDataType.COURSE;

                        mGattClientService.notifyWatchDataTransmitStarted(
                                mDevice, mNotifyCompleteEventDataType.getGlobalType());

                        deleteCourseData(new IOnWriteCallback() {
                            @Override
                            public void onWrite(WriteState state) {
                                finish();
                            }
                        });
                    }
                });
    }

    /**
     * Sends at most one completion event per writer instance. The flag is set on the first call
     * and never cleared, so later calls, including the one in finish, do nothing.
     */
    public void notifyWatchDataTransmitCompleted(final WriteWatchDataType aDataType,
                                                 final boolean success, final boolean showPopup, final int errorReason, final byte[] param) {
        if (mNotifyCompleteEvent) {
            return;
        }
        mNotifyCompleteEvent = true;
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataTransmitCompleted() success=" + success + ", showPopup=" + showPopup + ", reason=" + errorReason);
        mGattClientService.notifyWatchDataTransmitCompleted(
                mDevice, aDataType.getGlobalType(), success, showPopup, errorReason, param);
    }

    /**
     * コースを書き込む。
     *
     * @param aCourseHeaderData コース情報ヘッダーデータ
     * @param aCourseData コース情報データ
     */
    public void writeCourseData(final byte[] aCourseHeaderData, final byte[] aCourseData) {
        // Public course write without POI. Null data or missing service or device ends at once
        // through mCallback; otherwise the token task starts the CEP upload and then the course
        // sequence.
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeCourseData()" +
                " headerData.Len=" + ((aCourseHeaderData == null) ? -1 : aCourseHeaderData.length) +
                ", data.Len=" + ((aCourseData == null) ? -1 : aCourseData.length));

        if ((aCourseHeaderData == null) || (aCourseData == null)) {
            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - writeCourseData() data is null");
            if (mCallback != null) {
                mCallback.onFinish();
            }
            return;
        }
        if (!checkClassVariable()) {
            if (mCallback != null) {
                mCallback.onFinish();
            }
            return;
        }

        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeCourseData() post");

        mConnectWatchClient.requestConnectionProcessToken(
                ConnectWatchClient.ConnectionProcessTokenType.WATCH_DATA_WRITER,
                new ConnectWatchClient.ConnectionProcessTokenTask() {
                    @Override
                    protected void run(ConnectWatchClient.ConnectionProcessToken aToken) {
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeCourseData() run");
                        mConnectionProcessToken = aToken;

                        // Must run before any sequence method, since those use the looper, the
                        // listener registration and mResultInfo.
                        init();

                        // Setting the completion type lets finish report a failure if the sequence
                        // ends without a report.
                        mNotifyCompleteEventDataType = WriteWatchDataType.COURSE;

                        mGattClientService.notifyWatchDataTransmitStarted(
                                mDevice, mNotifyCompleteEventDataType.getGlobalType());

                        preWriteCourseData(aCourseHeaderData, aCourseHeaderData.length,
                                aCourseData, aCourseData.length,
                                null, 0,
                                null, 0);
                    }
                });
    }

    /**
     * Looks up the port id in the 4-component tide list first, then the 60-component list; the
     * first match supplies the data to write. An unknown port or a missing service or device
     * returns false without requesting a token. The tide write uses its own token type.
     */
    public void writeTideData(int portId, final byte[] aTideDataValue, final IOnFinishListener aCallback) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeTideData()" +
                " portId=" + portId + ", TideDataValue=" + CasioLibUtil.toHaxString(aTideDataValue));

        byte[] writeData = null;
        for (Port4ComponentTideInfo info : CasioLib.getInstance().getPort4ComponentTideInfoList()) {
            if (info.getId() == portId) {
                writeData = info.getWriteData(mGattClientService);
                break;
            }
        }
        if (writeData == null) {
            for (Port60ComponentTideInfo info : CasioLib.getInstance().getPort60ComponentTideInfoList()) {
                if (info.getId() == portId) {
                    writeData = info.getWriteData(mGattClientService);
                    break;
                }
            }
        }
        if (writeData == null) {
            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - writeTideData() not found port id=" + portId);
            aCallback.onFinish(false);
            return;
        }
        if (!checkClassVariable()) {
            aCallback.onFinish(false);
            return;
        }

        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeTideData() post");

        final byte[] fWriteData = writeData;
        mConnectWatchClient.requestConnectionProcessToken(
                ConnectWatchClient.ConnectionProcessTokenType.WATCH_DATA_WRITER_FOR_TIDE,
                new ConnectWatchClient.ConnectionProcessTokenTask() {
                    @Override
                    protected void run(ConnectWatchClient.ConnectionProcessToken aToken) {
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeTideData() run");
                        mConnectionProcessToken = aToken;

                        init();

                        writeTideData(fWriteData, aTideDataValue,
                                new IOnFinishListener() {
                                    @Override
                                    public void onFinish(boolean success) {
                                        // finish runs before the caller's callback, so the token
                                        // is released and the looper quit before the caller is
                                        // told the result.
                                        finish();
                                        aCallback.onFinish(success);
                                    }
                                });
                    }
                });
    }

    /**
     * WATCHに登録されているデータを書き込む。
     * 対応していないデータは処理できない。
     * @param aWatchDataType WATCHデータの種類
     */
    public void writeWatchData(final WatchDataManager.WatchDataType aWatchDataType) {
        // Passes a null group. COURSE then falls to the unsupported branch, so only CEP does any
        // writing through this overload.
        writeWatchData(aWatchDataType, (String) null);
    }

    /**
     * WATCHに登録されているデータを書き込む。
     * 送信するデータが複数ある場合に使用する。
     * 対応していないデータは処理できない。
     * @param aWatchDataType WATCHデータの種類
     * @param aGroup 書き込むデータのグループ。
     */
    public void writeWatchData(final WatchDataManager.WatchDataType aWatchDataType, final String aGroup) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeWatchData() type=" + aWatchDataType + ", group=" + aGroup);

        // The lookup returns the first enum constant with the matching global type, so a COURSE
        // request maps to COURSE and never to the header or POI constants.
        final WriteWatchDataType writeType = WriteWatchDataType.getWriteWatchDataTypeFrom(aWatchDataType);
        if (writeType == null) {
            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - writeWatchData() unsupported data type. type=" + aWatchDataType);
            mCallback.onFinish();
            return;
        }
        if (!checkClassVariable()) {
            if (mCallback != null) {
                mCallback.onFinish();
            }
            return;
        }

        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeWatchData() post");

        mConnectWatchClient.requestConnectionProcessToken(
                ConnectWatchClient.ConnectionProcessTokenType.WATCH_DATA_WRITER,
                new ConnectWatchClient.ConnectionProcessTokenTask() {
                    @Override
                    protected void run(ConnectWatchClient.ConnectionProcessToken aToken) {
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeWatchData() run");
                        mConnectionProcessToken = aToken;

                        init();

                        // Course needs a group name to load its files; CEP needs none. Every other
                        // supported type, such as QR_CODE, ends here without writing.
                        if (writeType == WriteWatchDataType.COURSE && aGroup != null) {
                            // コース
                            mNotifyCompleteEventDataType = WriteWatchDataType.COURSE;

                            // A missing course entry ends the sequence; finish then reports a
                            // failure because the completion type is already set.
                            CourseData.DataInfo courseHeader = CourseData.getCourseDataInfo(aGroup);
                            if (courseHeader == null) {
                                Log.w(Log.Tag.BLUETOOTH, "failed load course data.");
                                finish();
                                return;
                            }
                            CourseData.DataInfo poi = CourseData.getPOIDataInfo(aGroup);
                            preWriteCourseData(courseHeader.mHeaderData, courseHeader.mHeaderDataLength, courseHeader.mData, courseHeader.mDataLength,
                                    (poi == null ? null : poi.mHeaderData),
                                    (poi == null ? 0 : poi.mHeaderDataLength),
                                    (poi != null ? poi.mData : null),
                                    (poi == null ? 0 : poi.mDataLength));
                        } else if (writeType == WriteWatchDataType.CEP) {
                            // CEP
                            mNotifyCompleteEventDataType = WriteWatchDataType.CEP;
                            writeCEPData(writeType);
                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - writeWatchData() unsupported data.");
                            finish();
                            return;
                        }
                    }
                });
    }

    /**
     * Sends any mapped type, including COURSE and CEP, as one simple payload with no sectors or
     * CRC. Completion is reported by the simple writer, and finish follows.
     */
    public void writeWatchData(final WatchDataManager.WatchDataType aWatchDataType, final byte[] aWriteData) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeWatchData()" +
                " type=" + aWatchDataType +
                ", data-len=" + ((aWriteData == null) ? "null" : aWriteData.length));

        final WriteWatchDataType writeType = WriteWatchDataType.getWriteWatchDataTypeFrom(aWatchDataType);
        if (writeType == null) {
            Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - writeWatchData() unsupported data type. type=" + aWatchDataType);
            mCallback.onFinish();
            return;
        }
        if (!checkClassVariable()) {
            if (mCallback != null) {
                mCallback.onFinish();
            }
            return;
        }
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeWatchData() post");

        mConnectWatchClient.requestConnectionProcessToken(
                ConnectWatchClient.ConnectionProcessTokenType.WATCH_DATA_WRITER,
                new ConnectWatchClient.ConnectionProcessTokenTask() {
                    @Override
                    protected void run(ConnectWatchClient.ConnectionProcessToken aToken) {
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeWatchData() run");
                        mConnectionProcessToken = aToken;

                        init();

                        mNotifyCompleteEventDataType = writeType;

                        // 簡易書き込み
                        writeDataSimple(writeType, aWriteData, new IOnFinishListener() {
                            @Override
                            public void onFinish(boolean success) {
                                finish();
                            }
                        });
                    }
                });
    }

    /**
     * Final state of a sequence handler. WRITING until something decides the outcome; teardown
     * messages pick events and results from it.
     */
    private enum WriteState {
        // 書き込み中
        WRITING,
        // 完全完了
        COMPLETED,
        // (意図的な) 中断
        CANCEL_NORMAL,
        // 異常発生の中断
        CANCEL_ABNORMAL
    }

    /**
     * 書き込み終了時に呼び出すコールバック
     */
    public interface IWriteCallback {
        /**
         * Called once per public request: either at once when validation fails or from finish.
         */
        public void onFinish();
    }

    /**
     * 書き込み状態監視用
     */
    private interface IOnWriteCallback {
        /**
         * Receives the handler's final WriteState; callers use it to chain the next step or to
         * call finish.
         */
        void onWrite(WriteState state);
    }

    private interface IOnLoadConditionDataCallback {
        /**
         * Receives the parsed condition, or null when the read failed or timed out.
         */
        void onLoad(ConditionDataInfo data);
    }

    /**
     * フォーマットに合わせて書き込みデータを管理する。（非Course向け）
     */
    private static class WriteDataSimple {

        /**
         * Payload split into consecutive chunks of mMtuSize bytes; a null payload becomes an empty
         * array.
         */
        private byte[] mAllData;

        /**
         * Stays 1 until a current-parameter notification sets the real chunk size.
         */
        private int mMtuSize = 1;

        private int mCountInWriteData = 0;

        public WriteDataSimple(byte[] aAllData) {
            if (aAllData != null) {
                mAllData = aAllData;
            } else {
                mAllData = new byte[0];
            }
        }

        /**
         * Returns the next chunk and advances the count, or null when all bytes are sent. Example:
         * 50 bytes with a chunk size of 20 gives 20, 20 and 10 bytes, then null.
         */
        public byte[] getWriteDataInMtu() {
            if (mAllData == null) {
                return null;
            }

            int oval = mCountInWriteData * mMtuSize;
            int writeSize = mAllData.length - oval;
            if (writeSize <= 0) {
                return null;
            }
            writeSize = Math.min(mMtuSize, writeSize);

            byte[] value = new byte[writeSize];
            System.arraycopy(mAllData, oval, value, 0, value.length);

            mCountInWriteData++;
            return value;
        }

        /**
         * True once the chunk count covers the whole payload. An empty payload counts as fully
         * sent.
         */
        public boolean isSendAllData() {
            if (mAllData == null) {
                return true;
            }
            int oval = mCountInWriteData * mMtuSize;
            int writeSize = mAllData.length - oval;
            return (writeSize > 0) ? false : true;
        }

        /**
         * Chunk size is the maximum air-data MTU for the given value minus 4, kept at least 1.
         */
        public void setCurrentParameter(int mtuSize) {
            mMtuSize = Math.max(CasioLibUtil.getMaxMtuSizeForAirData(mtuSize) - 4, 1);
        }

        public void setData(byte[] data) {
            mAllData = data;
        }
    }

    /**
     * フォーマットに合わせて書き込みデータを管理する。
     */
    private static class WriteData {

        /** CRC計算するデータ長の既定値 */
        private static final int DEFAULT_MAX_WRITE_DATA_SIZE = 256;

        /** Restart Sector 要求の最大回数 */
        private static final int MAX_RESTART_SECTOR_COUNT = 1;

        /**
         * Limits request-for-same-data retries to one per CRC block.
         */
        private static final int MAX_REQUEST_FOR_SAME_DATA_COUNT = 1;

        /**
         * Size of each CRC block inside a sector: 256 by default, or the watch's value for
         * kindOfData 6.
         */
        private int mDataSizeForCrcCalc = DEFAULT_MAX_WRITE_DATA_SIZE;

        /**
         * Full payload; sectors are cut from it by setCurrentParameter.
         */
        private byte[] mAllData;

        /** セクタデータ */
        private final List<byte[]> mSectorDataList = new ArrayList<byte[]>();

        /** セクタの処理対象Index */
        private int mCountInSector = 0;

        /** CRCを付加したデータ */
        private byte[] mWriteData = null;

        /**
         * Chunk size for one air-data write. setCurrentParameter sets it; until then it is 1.
         */
        private int mMtuSize = 1;

        /**
         * Chunks of the current CRC block already handed out; reset whenever a block is built.
         */
        private int mCountInWriteData = 0;

        /**
         * Counted per block and reset in setWriteData.
         */
        private int mRequestForSameDataCount = 0;

        /**
         * Counted per sector and reset in onSectorEnd.
         */
        private int mRestartSectorCount = 0;

        /**
         * Bytes from the offset sector to the end of the payload; the basis for progress.
         */
        private long mWriteAllDataSize = 0;

        public WriteData(byte[] aAllData) {
            if (aAllData != null) {
                mAllData = aAllData;
            } else {
                mAllData = new byte[0];
            }
        }

        /**
         * Debug log of the sector, block and chunk counters on entry and exit of each step.
         */
        private void log(String method, boolean in) {
            StringBuilder sb = new StringBuilder();
            sb.append("WatchDataWriter - WriteData#");
            sb.append(method);
            sb.append(in ? "() [in]" : "() [out]");
            sb.append(" sectorDataList.size=");
            sb.append(mSectorDataList.size());
            if (!mSectorDataList.isEmpty()) {
                sb.append(", sectorData.length=");
                sb.append(mSectorDataList.get(0).length);
            }
            sb.append(", countInSector=");
            sb.append(mCountInSector);
            sb.append(", writeData.length=");
            sb.append((mWriteData != null ? mWriteData.length : -1));
            sb.append(", countInWriteData=");
            sb.append(mCountInWriteData);
            Log.d(Log.Tag.BLUETOOTH, sb.toString());
        }

        /**
         * Rebuilds the sector list from offsetSector onward. Example: 10000 bytes, sector size
         * 4096, offset sector 1 gives sectors of 4096 and 1808 bytes, and mWriteAllDataSize 5904.
         * The block and chunk counters are not reset here; onStartTransaction sets the block index
         * before sending.
         */
        private void setCurrentParameter(int mtuSize, long dataSizeOf1Sector, long offsetSector, int dataSizeForCrcCalc) {
            mMtuSize = mtuSize;
            mDataSizeForCrcCalc = dataSizeForCrcCalc;

            mSectorDataList.clear();
            for (long oval = offsetSector; ; oval++) {
                long lval = dataSizeOf1Sector * oval;
                if ((mAllData.length - lval) <= 0L) {
                    break;
                }

                int writeSize = (int)Math.min(dataSizeOf1Sector, (mAllData.length - lval));
                byte[] data = new byte[writeSize];
                System.arraycopy(mAllData, (int)lval, data, 0, data.length);

                mSectorDataList.add(data);
            }

            // offset分を除いた残りデータサイズ
            mWriteAllDataSize = (mAllData.length - (dataSizeOf1Sector * offsetSector));
        }

        /**
         * kindOfData 2: the MTU is first capped by the no-argument maximum, then reduced by 4 and
         * kept at least 1; CRC blocks stay at 256 bytes.
         */
        public void setCurrentParameter(int mtuSize, long dataSizeOf1Sector, long offsetSector) {
            mtuSize = Math.max(Math.min(mtuSize, CasioLibUtil.getMaxMtuSizeForAirData()) - 4, 1);
            setCurrentParameter(mtuSize, dataSizeOf1Sector, offsetSector, DEFAULT_MAX_WRITE_DATA_SIZE);
        }

        /**
         * kindOfData 2 uses the plain form; every other kind, in practice 6 after the handler's
         * check, uses the second form with the watch's CRC block size.
         */
        public void setCurrentParameter(RemoteCasioWatchFeaturesService.ConvoyData convoyData) {
            if (convoyData.getKindOfData() == 2) {
                setCurrentParameter(
                        convoyData.getCurrentParameterMtuSize(),
                        convoyData.getCurrentParameterDataSizeOf1Sector(),
                        convoyData.getCurrentParameterOffsetSector());
            } else {
                setCurrentParameter2(
                        convoyData.getCurrentParameterMtuSize(),
                        convoyData.getCurrentParameterDataSizeOf1Sector(),
                        convoyData.getCurrentParameterOffsetSector(),
                        convoyData.getCurrentParameter2DataSizeForCrcCalc());
            }
        }

        /**
         * kindOfData 6: the MTU comes from the MTU-dependent maximum minus 4, at least 1, with the
         * watch's CRC block size.
         */
        public void setCurrentParameter2(int mtuSize, long dataSizeOf1Sector, long offsetSector, int dataSizeForCrcCalc) {
            mtuSize = Math.max(CasioLibUtil.getMaxMtuSizeForAirData(mtuSize) - 4, 1);
            setCurrentParameter(mtuSize, dataSizeOf1Sector, offsetSector, dataSizeForCrcCalc);
        }

        /**
         * Builds block mCountInSector of the first sector. The bytes are bit-inverted, and a
         * 2-byte CRC over them is appended low byte first. Example: a 600-byte sector with
         * 256-byte blocks gives blocks 0..2 of 256, 256 and 88 bytes (258, 258 and 90 with CRC);
         * block 3 leaves mWriteData null. Chunk and same-data counters reset each time.
         */
        private void setWriteData() {
            mWriteData = null;
            mCountInWriteData = 0;
            mRequestForSameDataCount = 0;

            if (mSectorDataList.isEmpty()) {
                return;
            }
            final byte[] sectorData = mSectorDataList.get(0);

            int oval = mDataSizeForCrcCalc * mCountInSector;
            int size = sectorData.length - oval;
            if (size <= 0) {
                return;
            }
            size = Math.min(mDataSizeForCrcCalc, size);

            byte[] value = new byte[size + 2];
            System.arraycopy(sectorData, oval, value, 0, size);

            // 反転
            for (int i = 0; i < size; i++) {
                // XOR with all ones flips every bit of the byte before the CRC is computed.
                value[i] = (byte)(0xFFFFFFFF ^ value[i]);
            }
            // CRC計算
            int crc1 = CalcCrcApi.crc(size, value);
            value[size] = (byte) (crc1 & 0xFF);
            value[size + 1] = (byte) ((crc1 >>> 8) & 0xFF);
            mWriteData = value;
        }

        /**
         * Starts the first sector's transfer at block 0.
         */
        public void onStartTransaction() {
            log("onStartTransaction", true);
            mCountInSector = 0;
            setWriteData();
            log("onStartTransaction", false);
        }

        /**
         * Moves to the next block. After onSectorEnd or onRestartSector set the index to -1, this
         * yields block 0 of the current first sector.
         */
        public void onRestartTransaction() {
            log("onRestartTransaction", true);
            mCountInSector++;
            setWriteData();
            log("onRestartTransaction", false);
        }

        /**
         * True only when the current block is the sector's last one and all its chunks were sent,
         * or when the block index is already past the sector. Example: a 600-byte sector at block
         * 2 with 90 bytes and 20-byte chunks succeeds after the fifth chunk. On success the sector
         * is removed and the counters reset.
         */
        public boolean onSectorEnd() {
            log("onSectorEnd", true);
            if (mSectorDataList.isEmpty()) {
                return false;

            } else if (!mSectorDataList.isEmpty()) {
                final byte[] sectorData = mSectorDataList.get(0);
                int oval = mDataSizeForCrcCalc * mCountInSector;
                int remain = sectorData.length - oval;
                if (remain > 0) {
                    if (mWriteData != null) {
                        if ((mWriteData.length - 2) < remain) {
                            return false;
                        }
                    } else {
                        return false;
                    }
                    oval = mMtuSize * mCountInWriteData;
                    remain = mWriteData.length - oval;
                    if (remain > 0) {
                        return false;
                    }
                }
            }

            mSectorDataList.remove(0);
            mCountInSector = -1;
            mWriteData = null;
            mRestartSectorCount = 0;
            log("onSectorEnd", false);
            return true;
        }

        /**
         * A second Restart Sector within the same sector fails. Otherwise the block is cleared and
         * the index set to -1, so the following restart rebuilds block 0.
         */
        public boolean onRestartSector() {
            log("onRestartSector", true);
            mRestartSectorCount++;
            if (mRestartSectorCount > MAX_RESTART_SECTOR_COUNT) {
                return false;
            }

            // あとは Restart Transaction を待ち受ける。
            mCountInSector = -1;
            mWriteData = null;
            log("onRestartSector", false);
            return true;
        }

        /**
         * Closes a pending block's sector, then a single remaining sector. Returns true only when
         * the sector list ends up empty; any leftover sector fails the confirmation.
         */
        public boolean onConfirmationAllData() {
            log("onConfirmationAllData", true);
            if (mWriteData != null) {
                if (!onSectorEnd()) {
                    return false;
                }
            }
            if (mSectorDataList.size() == 1) {
                if (!onSectorEnd()) {
                    return false;
                }
            }
            if (!mSectorDataList.isEmpty()) {
                return false;
            }

            log("onConfirmationAllData", false);
            return true;
        }

        /**
         * Rewinds to the first chunk of the current block; a second request within the same block
         * fails.
         */
        public boolean onRequestForSameData() {
            log("onRequestForSameData", true);
            mRequestForSameDataCount++;
            if (mRequestForSameDataCount > MAX_REQUEST_FOR_SAME_DATA_COUNT) {
                return false;
            }
            mCountInWriteData = 0;
            log("onRequestForSameData", false);
            return true;
        }

        /**
         * Same chunking as WriteDataSimple, but over the current CRC block only. Null means the
         * block is fully sent or none is built.
         */
        public byte[] getWriteDataInMtu() {
            log("getWriteDataInMtu", true);
            if (mWriteData == null) {
                return null;
            }

            int oval = mCountInWriteData * mMtuSize;
            int writeSize = mWriteData.length - oval;
            if (writeSize <= 0) {
                return null;
            }
            writeSize = Math.min(mMtuSize, writeSize);
            byte[] value = new byte[writeSize];
            System.arraycopy(mWriteData, oval, value, 0, value.length);

            mCountInWriteData++;

            log("getWriteDataInMtu", false);
            return value;
        }

        public void setData(byte[] data) {
            mAllData = data;
        }

        /**
         * Counts whole sectors only: total minus the bytes of sectors not yet ended. Example:
         * total 5904 with a 1808-byte sector left gives 4096.
         */
        public long getWriteFinishedDataSize() {
            long sectorSize = 0L;
            for (byte[] sectorData : mSectorDataList) {
                sectorSize += sectorData.length;
            }
            return mWriteAllDataSize - sectorSize;
        }

        public long getWriteAllDataSize() {
            return mWriteAllDataSize;
        }

        public boolean hasSectorData() {
            return !mSectorDataList.isEmpty();
        }
    }

    /**
     * 書き込み対象データを管理する。
     */
    private static class WriteDataInfo {
        /** データ種別 */
        public WriteWatchDataType mDataType;
        /** データ */
        public byte[] mData;
        /** データの全体のサイズ */
        public long mTotalDataLength;
        /** プログレス通知を行うかどうか */
        public boolean mUpdateProgress;
        /**
         * Default acceptor values sent with the air data information; no shown code changes them.
         */
        public int mAcceptor1 = 250;
        public int mAcceptor2 = 245;
    }

    /**
     * WATCHに書き込むデータの種類を示す。
     * {@link WatchDataManager.WatchDataType}の変換可能な種類のみ対応。
     */
    private enum WriteWatchDataType {
        /**
         * Each constant pairs a global data type with its DRSP category and the timeout sent in
         * the air data information. All four course parts share the COURSE global type, and every
         * timeout is 0.
         */
        COURSE(WatchDataManager.WatchDataType.COURSE, (byte) 22, 0),
        COURSE_HEADER(WatchDataManager.WatchDataType.COURSE, (byte) 21, 0),
        POI(WatchDataManager.WatchDataType.COURSE, (byte) 20, 0),
        POI_HEADER(WatchDataManager.WatchDataType.COURSE, (byte) 19, 0),
        CEP(WatchDataManager.WatchDataType.CEP, (byte) 24, 0),
        QR_CODE(WatchDataManager.WatchDataType.QR_CODE, (byte) 39, 0);

        private final WatchDataManager.WatchDataType mType;
        private final byte mDrspCategories;
        private final int mTimeoutMinute;

        WriteWatchDataType(WatchDataManager.WatchDataType aType, byte aDrspCategories, int aTimeoutMinute) {
            mType = aType;
            mDrspCategories = aDrspCategories;
            mTimeoutMinute = aTimeoutMinute;
        }

        public byte getDrspCategories() {
            return mDrspCategories;
        }

        public WatchDataManager.WatchDataType getGlobalType() {
            return mType;
        }

        public int getTimeoutMinute() {
            return mTimeoutMinute;
        }

        /**
         * Linear search in declaration order, so the first constant with the global type wins;
         * null means the type cannot be written.
         */
        public static WriteWatchDataType getWriteWatchDataTypeFrom(WatchDataManager.WatchDataType type) {
            for (WriteWatchDataType value : WriteWatchDataType.values()) {
                if (value.getGlobalType() == type) {
                    return value;
                }
            }
            return null;
        }
    }

    /**
     * WATCH条件データの情報。
     */
    private static class ConditionDataInfo {

        /**
         * Raw condition bytes; the getters pass them to static parsers in
         * RemoteCasioWatchFeaturesService and hold null until setWatchCondition is called.
         */
        private byte[] mWatchConditionValue;

        public ConditionDataInfo() {
        }

        public int getBatteryLevel() {
            return RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(mWatchConditionValue);
        }

        public int getFlashStatus() {
            return RemoteCasioWatchFeaturesService.getWatchConditionFlashStatus(mWatchConditionValue);
        }

        public int getTemperature() {
            return RemoteCasioWatchFeaturesService.getWatchConditionTemperature(mWatchConditionValue);
        }

        public boolean isWatchConditionNeedEphemerisData() {
            return RemoteCasioWatchFeaturesService.isWatchConditionNeedEphemerisData(mWatchConditionValue);
        }

        /**
         * WatchConditionを設定する。
         *
         * @param watchCondition WATCH条件データ
         */
        public void setWatchCondition(byte[] watchCondition) {
            // Copies the array, so later changes to the caller's array do not affect the stored
            // condition.
            mWatchConditionValue = Arrays.copyOf(watchCondition, watchCondition.length);
        }
    }

    /**
     * 接続パラメータの取得・書き込みの状態。
     */
    private enum WriteConnectionParameterState {
        // 書き込み開始
        START,
        // 書き込み完了
        END,
        // 失敗
        FAIL
    }

    /**
     * Carries the commands and categories of a DRSP notification as msg.obj; the multi-element
     * writer uses the category to tell the outer and element transactions apart.
     */
    private static class DataRequestSPData {
        private final byte mCommands;
        private final byte mCategories;

        public DataRequestSPData(byte commands, byte categories) {
            mCommands = commands;
            mCategories = categories;
        }

        public byte getCategories() {
            return mCategories;
        }

        public byte getCommands() {
            return mCommands;
        }
    }

    /**
     * WATCHとやり取りし結果を受け取るクラス。
     */
    private class WatchFeatureServiceListener extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {

        /**
         * Single slot shared by the Convoy and DRSP CCC writes; reading it resets it to
         * MSG_INTERRUPT_ABNORMAL.
         */
        private volatile int mOneTimeWriteCccCallbackMsg = MSG_INTERRUPT_ABNORMAL;

        /**
         * Category filter for DRSP notifications; a negative value lets every category through.
         */
        private volatile byte mTargetDataRequestSPCategories = -1;

        /**
         * First-in first-out queues of expected completion messages, so consecutive DRSP or Convoy
         * writes are matched to their completions in order.
         */
        private final List<Integer> mOneTimeWriteDataRequestSPCallbackMsgList = new ArrayList<Integer>();
        private final List<Integer> mOneTimeWriteConvoyCallbackMsgMsgList = new ArrayList<Integer>();
        private final Object mCallbackMsgLock = new Object();

        private void callHandler(int status, int msg) {
            callHandler(status, msg, null);
        }

        /**
         * Any callback removes the pending abnormal timeout of the current handler before posting.
         * A non-success status becomes an abnormal interrupt instead of the requested message.
         * Without a current handler the callback is dropped.
         */
        private void callHandler(int status, int msg, Object data) {
            if (msg == MSG_INTERRUPT_ABNORMAL) {
                Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - callHandler interrupt abnormal.");
            }

            Handler handler = mCurrentHandler;
            if (handler != null) {
                handler.removeMessages(MSG_INTERRUPT_ABNORMAL);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (data == null) {
                        handler.sendEmptyMessage(msg);
                    } else {
                        handler.sendMessage(handler.obtainMessage(msg, data));
                    }
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter is failed. what=" + msg);
                    handler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                }
            }
        }

        /**
         * Read-and-reset under the lock, so each CCC write completion is delivered once.
         */
        public int getOneTimeWriteCccCallbackMsg() {
            synchronized (mCallbackMsgLock) {
                int val = mOneTimeWriteCccCallbackMsg;
                mOneTimeWriteCccCallbackMsg = MSG_INTERRUPT_ABNORMAL;
                return val;
            }
        }

        /**
         * Pops the oldest expected Convoy completion; an empty queue yields an abnormal interrupt.
         */
        public int getOneTimeWriteConvoyCallbackMsg() {
            synchronized (mCallbackMsgLock) {
                int val = MSG_INTERRUPT_ABNORMAL;
                if (!mOneTimeWriteConvoyCallbackMsgMsgList.isEmpty()) {
                    val = mOneTimeWriteConvoyCallbackMsgMsgList.remove(0);
                }
                return val;
            }
        }

        public int getOneTimeWriteDataRequestSPCallbackMsg() {
            synchronized (mCallbackMsgLock) {
                int val = MSG_INTERRUPT_ABNORMAL;
                if (!mOneTimeWriteDataRequestSPCallbackMsgList.isEmpty()) {
                    val = mOneTimeWriteDataRequestSPCallbackMsgList.remove(0);
                }
                return val;
            }
        }

        /**
         * Maps kindOfData 0, 2, 3, 4 and 6 to their notification messages; any other kind is
         * posted as an abnormal interrupt with the parsed data attached.
         */
        @Override
        public void onChangedConvoy(byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - onChangedConvoy value=" + CasioLibUtil.toHaxString(value));
            RemoteCasioWatchFeaturesService.ConvoyData data
                    = new RemoteCasioWatchFeaturesService.ConvoyData(value);
            int what;
            byte kindOfData = data.getKindOfData();
            if (kindOfData == 0) {
                what = MSG_CHANGED_CONVOY_START_STATE;
            } else if (kindOfData == 6) {
                what = MSG_CHANGED_CONVOY_CURRENT_PARAMETER_2;
            } else if (kindOfData == 2) {
                what = MSG_CHANGED_CONVOY_CURRENT_PARAMETER;
            } else if (kindOfData == 3) {
                what = MSG_CHANGED_CONVOY_FAIL_REASON;
            } else if (kindOfData == 4) {
                what = MSG_CHANGED_CONVOY_CONNECTION_PARAMETER;
            } else {
                // 未サポート
                what = MSG_INTERRUPT_ABNORMAL;
            }
            callHandler(BluetoothGatt.GATT_SUCCESS, what, data);
        }

        /**
         * Notifications for the target category, or all of them when the filter is negative, map
         * commands 0, 2, 4, 5, 6, 7 and 9 to messages. Other commands and other categories become
         * abnormal interrupts.
         */
        @Override
        public void onChangedDataRequestSP(byte commands, byte categories, int arg1, int arg2) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - onChangedDataRequestSP"
                    + " commands=" + commands
                    + ", categories=" + categories
                    + ", target-categories=" + mTargetDataRequestSPCategories);

            int what;
            DataRequestSPData data = new DataRequestSPData(commands, categories);
            if (mTargetDataRequestSPCategories < 0 ||
                    data.getCategories() == mTargetDataRequestSPCategories) {
                byte cmds = data.getCommands();
                if (cmds == 0) {
                    what = MSG_CHANGED_DRSP_START_TRANSACTION;
                } else if (cmds == 2) {
                    what = MSG_CHANGED_DRSP_RESTART_TRANSACTION;
                } else if (cmds == 9) {
                    what = MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA;
                } else if (cmds == 4) {
                    what = MSG_CHANGED_DRSP_END_TRANSACTION;
                } else if (cmds == 5) {
                    what = MSG_CHANGED_DRSP_REQUEST_FOR_SAME_DATA;
                } else if (cmds == 6) {
                    what = MSG_CHANGED_DRSP_RESTART_SECTOR;
                } else if (cmds == 7) {
                    what = MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END;
                } else {
                    // 未サポート
                    what = MSG_INTERRUPT_ABNORMAL;
                }
            } else {
                // 対象外のカテゴリ
                what = MSG_INTERRUPT_ABNORMAL;
            }
            callHandler(BluetoothGatt.GATT_SUCCESS, what, data);
        }

        @Override
        public void onReadWatchCondition(int status, byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - onReadWatchCondition"
                    + " state=" + status
                    + ", value=" + CasioLibUtil.toHaxString(value));

            callHandler(status, MSG_FINISH_READ_WATCH_CONDITION, value);
        }

        @Override
        public void onWriteConvoy(int status) {
            // The queued message is taken before logging, so each completion uses up exactly one
            // entry.
            int msg = getOneTimeWriteConvoyCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - onWriteConvoy"
                    + " state=" + status
                    + ", msg=" + msg);

            callHandler(status, msg);
        }

        @Override
        public void onWriteConvoyCcc(int status) {
            int msg = getOneTimeWriteCccCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - onWriteConvoyCcc"
                    + " state=" + status
                    + ", msg=" + msg);

            // A CCC completion with no registered message is dropped instead of interrupting the
            // sequence.
            if (msg != MSG_INTERRUPT_ABNORMAL) {
                callHandler(status, msg);
            }
        }

        @Override
        public void onWriteDataRequestSP(int status) {
            int msg = getOneTimeWriteDataRequestSPCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - onWriteDataRequestSP"
                    + " state=" + status
                    + ", msg=" + msg);

            // An Abort Transaction completion always counts as success, so teardown continues even
            // when the abort write fails.
            if (msg == MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION) {
                // 結果にかかわらず完了扱い
                status = BluetoothGatt.GATT_SUCCESS;
            }
            callHandler(status, msg);
        }

        @Override
        public void onWriteDataRequestSPCcc(int status) {
            int msg = getOneTimeWriteCccCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - onWriteDataRequestSPCcc"
                    + " state=" + status
                    + ", msg=" + msg);

            if (msg != MSG_INTERRUPT_ABNORMAL) {
                callHandler(status, msg);
            }
        }

        @Override
        public void onWriteTideData(int status, byte unit) {
            int msg = MSG_FINISH_WRITE_TD;
            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - onWriteTideData state=" + status +
                    ", unit=" + unit);

                // Always posts MSG_FINISH_WRITE_TD; a failed status becomes an abnormal interrupt
                // in callHandler.
                callHandler(status, msg);
        }

        /**
         * Overwrites the single slot; a CCC write issued before the previous one completes would
         * replace its message.
         */
        public void setOneTimeWriteCccCallbackMsg(int msg) {
            synchronized (mCallbackMsgLock) {
                mOneTimeWriteCccCallbackMsg = msg;
            }
        }

        /**
         * 連続してConvoyコマンドを書き込むため、応答メッセージを一時的にストックしておく。
         */
        public void setOneTimeWriteConvoyCallbackMsg(int msg) {
            // Appended under the lock; consumed in order by onWriteConvoy.
            synchronized (mCallbackMsgLock) {
                mOneTimeWriteConvoyCallbackMsgMsgList.add(msg);
            }
        }

        /**
         * Appended under the lock; consumed in order by onWriteDataRequestSP.
         */
        public void setOneTimeWriteDataRequestSPCallbackMsg(int msg) {
            synchronized (mCallbackMsgLock) {
                mOneTimeWriteDataRequestSPCallbackMsgList.add(msg);
            }
        }

        /**
         * 処理対象のDataRequestSPのcategoriesを設定する。
         * @param categories 対象categories（負の値の場合はすべて対象）
         */
        public void setTargetDataRequestSPCategories(byte categories) {
            // Set by the single-data, simple, tide and delete sequences before their first
            // request; the multi-element writer leaves it unchanged.
            mTargetDataRequestSPCategories = categories;
        }
    }
}
