/*
 * Keeps the clock of a continuously connected watch in step with the phone over BLE. It reacts to
 * three sources: bytes the watch puts in its current time manager, reads and changes of the watch
 * condition, and the phone's minute-tick, time-change and time-zone broadcasts. An update first
 * reads the watch condition under a connection process token, guarded by a 20 s timeout. A
 * main-looper Handler then runs a chain of GATT steps (leap seconds, DST state, current time,
 * watch condition), where each completion callback posts the next message. Results go to the
 * registered IOnUpdateTimeListener objects, and a final result also releases the token and cancels
 * the timeout.
 */
package com.dradania.casiolib.timeadjustment;

import static com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionProcessTokenType.TIME_ADJUSTMENT_SERVER_FOR_ALWAYS_CONNECT;

import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.airdata.dstinfo.LeapSecond;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.DSTCityInfo;
import com.dradania.casiolib.ble.client.BleConfigurationServer;
import com.dradania.casiolib.ble.client.CityReaderWriter;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectType;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionProcessToken;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionProcessTokenTask;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator.DstWatchStateValuesReader;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator.IOnReadDstWatchStateValuesListener;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator.IOnWriteDstWatchStateValuesListener;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteCasioCurrentTimeService;
import com.dradania.casiolib.ble.client.RemoteCasioMultipleAllFeaturesServer;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.ble.common.ScheduledTaskService;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 常時接続時の時刻同期を行うクラスです。<br>
 */
public class TimeAdjustmentServerForAlwaysConnect implements ICasioLibServer {

    /**
     * 時刻更新の実行結果です。<br>
     */
    public enum UpdateTimeResult {
        /**
         * 更新に成功<br>
         */
        SUCCESS,
        /**
         * 更新に失敗<br>
         */
        FAIL,
        /**
         * 同期不可<br>
         */
        CANNOT_UPDATE,
    }

    /**
     * 時刻更新の結果を通知するためのリスナです。<br>
     * addOnUpdateTimeListenerで登録します。<br>
     */
    public interface IOnUpdateTimeListener {
        /**
         * 時刻更新の成否を通知します。<br>
         * @param aIsUpdateTimeCaseOfReadWatchCondition Read特性のタイミングで時刻更新が行われる場合はtrue<br>
         * @param aResult 更新結果<br>
         */
        void onUpdateTime(boolean aIsUpdateTimeCaseOfReadWatchCondition, UpdateTimeResult aResult);
        /**
         * 時刻更新完了後にCASIOWatchFeaturesの特性のReadが完了したときに通知します。<br>
         */
        void onReadWatchConditionAfterUpdateTime();
        /**
         * 時計状態の変化を通知します。<br>
         * @param aIsModifiedBtOfTheWatch 時計側で時刻設定が変更された場合はtrue<br>
         * @param aIsModifiedHtCityDst 時差情報などが変更された場合はtrue<br>
         */
        void onModifiedWatchStatus(boolean aIsModifiedBtOfTheWatch, boolean aIsModifiedHtCityDst);
    }

    /**
     * Name given to the connection process token when an update comes from the phone's own
     * time-zone check. Watch-initiated and forced updates request the token with a null name
     * instead.
     */
    private static final String TOKEN_NAME_TRIGGER_OS = "Trigger_OS";

    /**
     * Delay for the task scheduled in postRunUpdateTime: 20 * 1000 = 20000 ms. If no final update
     * result and no command 2 cancels it first, the task marks the adjustment canceled and reports
     * CANNOT_UPDATE.
     */
    private static final long NO_RESPONSE_TIMEOUT = 20 * 1000L; // ms

    /**
     * Registered in onFinishedConfiguration and unregistered in close. Null means no receiver is
     * currently registered.
     */
    private BroadcastReceiver mTzDstBroadcastReceiver = null;
    /**
     * Guards mIsDaylightTime. isChangedTimeZoneOrDst both reads and overwrites it, and
     * onFinishedConfiguration seeds it.
     */
    private final Object mIsDaylightTimeLock = new Object();
    /**
     * Summer-time state remembered from the last check. A DST change is found only by comparing
     * the host's current state with this stored value, not with the watch.
     */
    private boolean mIsDaylightTime;

    /**
     * Starts false, so watch-condition reads are not forwarded to listeners until command 2 or 4
     * arrives or configuration finishes. It is volatile so a write is visible to the callbacks
     * that read it.
     */
    private volatile boolean mIsEnableNotifyModifiedWatchStatusOnRead = false;

    /**
     * Permanent listener, registered in the constructor and removed only in close. It sends each
     * successfully read or notified current time manager value to
     * onReceiveCurrentTimeManagerCommand. It also turns watch-condition reads and changes into
     * onModifiedWatchStatus calls. The one-shot listeners added elsewhere are separate objects.
     */
    private final RemoteWatchFeatureServiceListenerBase mWatchFeatureServiceListener = new RemoteWatchFeatureServiceListenerBase() {
        @Override
        public void onWriteCurrentTimeManager(final int aStatus) {
            // A failed current time manager write seen here ends the update as FAIL. Because the
            // first argument is false, notifyOnUpdateTime also releases the token and cancels the
            // timeout.
            if (aStatus != BluetoothGatt.GATT_SUCCESS) {
                notifyOnUpdateTime(false, UpdateTimeResult.FAIL);
            }
        }

        @Override
        public void onReadCurrentTimeManager(final int aStatus, final byte aValue) {
            if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                onReceiveCurrentTimeManagerCommand(aValue);
            }
        }

        @Override
        public void onReadWatchCondition(final int aStatus, final byte[] aValue) {
            // Reads are forwarded only once enabled. Unlike onChangedWatchCondition, a read is
            // forwarded even when both flags are false, so listeners also hear that nothing was
            // modified.
            if (mIsEnableNotifyModifiedWatchStatusOnRead) {
                boolean modifiedBt = RemoteCasioWatchFeaturesService.isWatchConditionModifiedBt(aValue);
                boolean modifiedHtCityDst = RemoteCasioWatchFeaturesService.isWatchConditionModifiedHtCityDst(aValue);
                Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect onReadWatchCondition() isModifiedBtOfTheWatch=" + modifiedBt
                        + ", isModifiedHtCityDst=" + modifiedHtCityDst);
                notifyOnModifiedWatchStatus(modifiedBt, modifiedHtCityDst);
            }
        }

        @Override
        public void onChangedWatchCondition(final byte[] aValue) {
            boolean modifiedBt = RemoteCasioWatchFeaturesService.isWatchConditionModifiedBt(aValue);
            boolean modifiedHtCityDst = RemoteCasioWatchFeaturesService.isWatchConditionModifiedHtCityDst(aValue);
            Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect onChangedWatchCondition() isModifiedBtOfTheWatch=" + modifiedBt
                    + ", isModifiedHtCityDst=" + modifiedHtCityDst);
            // Change notifications reach listeners only when at least one of the two modification
            // flags is set.
            if (modifiedBt || modifiedHtCityDst) {
                notifyOnModifiedWatchStatus(modifiedBt, modifiedHtCityDst);
            }
        }

        // Notified values of the current time manager take the same path as successful reads.
        @Override
        public void onChangedCurrentTimeManager(final byte aValue) {
            onReceiveCurrentTimeManagerCommand(aValue);
        }
    };

    /**
     * Bound to the main looper. It owns the multi-step update sequence and the deferred time-zone
     * checks.
     */
    private final RunUpdateTimeHandler mRunUpdateTimeHandler;

    /**
     * 時刻更新の結果を通知するリスナのセットです。<br>
     * スレッドセーフなset <br>
     */
    private final Set<IOnUpdateTimeListener> mOnUpdateTimeListenerSet;

    private final ConnectWatchClient mConnectWatchClient;
    private final GattClientService mService;
    private final CasioLibUtil.DeviceType mDeviceType;
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
    /**
     * Holds the token while an update started by postRunUpdateTime is in progress. A final result
     * in notifyOnUpdateTime releases it and clears this field.
     */
    private ConnectionProcessToken mConnectionProcessTokenForTimeUpdated;
    /**
     * Set by the 20 s timeout and cleared when a new token task starts. While it is set, a late
     * command 2 and the pending watch-condition read from postRunUpdateTime are ignored.
     */
    private boolean mCanceledCurrentTimeAdjust;
    /**
     * Becomes true the first time the handler sequence reaches MSG_FINISH_READ_CWFS_WC. Nothing in
     * this class sets it back to false afterwards, and isUpdateTimeAtOnce reports it.
     */
    private boolean mIsUpdateTimeAtOnce;

    /**
     * State machine for one time update. Each request method registers a one-shot listener and
     * issues a GATT read or write, and that listener posts the next message, so steps run one at a
     * time on this looper. mRunning marks a sequence in progress. While it is false, every message
     * except MSG_START, MSG_CHECK_TASK and MSG_FINISH_READ_CWFS_WC_AFTER_CHECK_TASK is discarded,
     * which also drops callbacks that arrive after a sequence has ended.
     */
    private final class RunUpdateTimeHandler extends Handler {
        // ++WHAT++
        private static final int MSG_START = 1;
        /**
         * The numbers are only message identifiers and do not follow the step order: the
         * leap-second write (2) runs before the DST state read (3).
         */
        private static final int MSG_FINISH_READ_CWFS_DWS = 3;
        private static final int MSG_FINISH_WRITE_CWFS_LSI = 2;
        private static final int MSG_FINISH_READ_CWFS_DWSR = 4;
        private static final int MSG_FINISH_WRITE_CWFS_DWSV = 5;
        private static final int MSG_FINISH_WRITE_CTS_CT = 6;
        private static final int MSG_FINISH_READ_CWFS_WC = 7;
        private static final int MSG_FINISH_WRITE_CWFS_CTM_FAIL = 8;
        /**
         * MSG_FAILED comes from the watch sending command 5 and ends the sequence directly.
         * MSG_FAILED_FROM_APP comes from a local failure and first writes 5 back to the watch.
         */
        private static final int MSG_FAILED = 999;
        private static final int MSG_FAILED_FROM_APP = 998;
        /**
         * MSG_CHECK_TASK is posted on each time tick, time change or time-zone change broadcast.
         * The message after it carries the watch condition read for that check.
         */
        private static final int MSG_CHECK_TASK = 1000;
        private static final int MSG_FINISH_READ_CWFS_WC_AFTER_CHECK_TASK = 1001;
        // --WHAT--

        private boolean mRunning = false;
        /**
         * Set when MSG_CHECK_TASK arrives mid-sequence. The check is then re-posted by whichever
         * of the three ending messages finishes the sequence, instead of being lost.
         */
        private boolean mNeedCheckOnFinish = false;

        RunUpdateTimeHandler(Looper aLooper) {
            super(aLooper);
        }

        @Override
        public void handleMessage(Message msg) {

            Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler handleMessage() what=" + msg.what);

            // Example: after MSG_FAILED has cleared mRunning, a late MSG_FINISH_WRITE_CWFS_DWSV
            // from a callback still in flight is logged and ignored here, so the current time is
            // not written.
            if (!mRunning && msg.what != MSG_START && msg.what != MSG_CHECK_TASK && msg.what != MSG_FINISH_READ_CWFS_WC_AFTER_CHECK_TASK) {
                Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler handler is stopping. cancel request what=" + msg.what);
                return;
            }

            final Object obj = msg.obj;
            switch (msg.what) {
                case MSG_START:
                    // Rejects a duplicate start, e.g. when two commands each reach
                    // requestRunUpdateTime before the first sequence ends.
                    if (mRunning) {
                        Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler cancel second start request.");
                        return;
                    }
                    mRunning = true;
                    // Every sequence begins with the leap-second write.
                    requestWriteCwfsLeapSecondInformation();
                    break;
                case MSG_FINISH_WRITE_CWFS_LSI:
                    RemoteCasioMultipleAllFeaturesServer remoteCasioMultipleAllFeaturesServer =
                        mConnectWatchClient.getCasioMultipleAllFeaturesServer();
                    // With multiple features enabled, the DST state is read through
                    // DstWatchStateValuesReader. A null server or a disabled flag falls back to a
                    // single DstWatchState read. Both paths converge on
                    // requestWriteCwfsDstWatchStateValues.
                    if (remoteCasioMultipleAllFeaturesServer != null && remoteCasioMultipleAllFeaturesServer.isEnableMultiple()) {
                        requestReadCwfsDstWatchStateReader();
                    } else {
                        requestReadCwfsDstWatchState();
                    }
                    break;
                case MSG_FINISH_READ_CWFS_DWS: {
                    // A payload that is not a byte array counts as a local failure, so the watch
                    // is answered with command 5.
                    if (obj instanceof byte[]) {
                        DstWatchStateValuesCreator.DstWatchStateValues dwsv =
                            DstWatchStateValuesCreator.getDstWatchStateValues(mService, mConnectWatchClient, (byte[]) obj);
                        requestWriteCwfsDstWatchStateValues(dwsv);
                    } else {
                        sendEmptyMessage(MSG_FAILED_FROM_APP);
                    }
                    break;
                }
                // Same conversion as the raw byte-array case, but built from the values the reader
                // collected.
                case MSG_FINISH_READ_CWFS_DWSR: {
                    if (obj instanceof DstWatchStateValuesReader) {
                        DstWatchStateValuesReader reader = (DstWatchStateValuesReader) obj;
                        DstWatchStateValuesCreator.DstWatchStateValues dwsv =
                            DstWatchStateValuesCreator.getDstWatchStateValuesOnMultiple(mService, mConnectWatchClient, reader);
                        requestWriteCwfsDstWatchStateValues(dwsv);
                    } else {
                        sendEmptyMessage(MSG_FAILED_FROM_APP);
                    }
                    break;
                }
                // The current time is written only after the DST values, as the last write of the
                // sequence.
                case MSG_FINISH_WRITE_CWFS_DWSV:
                    requestWriteCctsCt();
                    break;
                case MSG_FINISH_WRITE_CTS_CT:
                    // Stores the client's remote value cache into this watch's info before
                    // listeners hear of the success.
                    mService.getWatchInfo(mConnectWatchClient.getDevice())
                            .setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
                    // This is the final result: besides informing listeners, it releases the token
                    // and cancels the 20 s timeout before the follow-up watch-condition read
                    // starts.
                    notifyOnUpdateTime(false, UpdateTimeResult.SUCCESS);
                    requestReadCwfsWatchCondition(MSG_FINISH_READ_CWFS_WC);
                    break;
                case MSG_FINISH_READ_CWFS_WC:
                    // The sequence ends only after the post-update watch-condition read. If that
                    // read fails, the sequence goes through MSG_FAILED_FROM_APP instead, while
                    // mRunning is still true.
                    mRunning = false;
                    mIsUpdateTimeAtOnce = true;
                    notifyOnReadWatchConditionAfterUpdateTime();
                    if (mNeedCheckOnFinish) {
                        sendEmptyMessage(MSG_CHECK_TASK);
                    }
                    break;
                case MSG_FINISH_WRITE_CWFS_CTM_FAIL:
                    mRunning = false;
                    notifyOnUpdateTime(false, UpdateTimeResult.FAIL);
                    if (mNeedCheckOnFinish) {
                        sendEmptyMessage(MSG_CHECK_TASK);
                    }
                    break;
                // App-side failures write 5 to the current time manager before ending, and
                // MSG_FINISH_WRITE_CWFS_CTM_FAIL then reports FAIL. If that write fails,
                // MSG_FINISH_WRITE_CWFS_CTM_FAIL is posted all the same.
                case MSG_FAILED_FROM_APP:
                    requestWriteCwfsCurrentTimeManagerFail();
                    break;
                // Unlike MSG_FAILED_FROM_APP, nothing is written back to the watch, because this
                // failure was reported by the watch.
                case MSG_FAILED:
                    mRunning = false;
                    notifyOnUpdateTime(false, UpdateTimeResult.FAIL);
                    if (mNeedCheckOnFinish) {
                        sendEmptyMessage(MSG_CHECK_TASK);
                    }
                    break;
                case MSG_CHECK_TASK:
                    // A check during a running sequence is only remembered here, and it is
                    // re-posted when the sequence ends.
                    if (mRunning) {
                        mNeedCheckOnFinish = true;
                        break;
                    }
                    mNeedCheckOnFinish = false;
                    // isChangedTimeZoneOrDst also records the current summer-time state. An
                    // unchanged tick therefore returns false and nothing is read from the watch.
                    boolean changedTimeZoneOrDst = isChangedTimeZoneOrDst();
                    if (changedTimeZoneOrDst) {
                        requestReadCwfsWatchCondition(MSG_FINISH_READ_CWFS_WC_AFTER_CHECK_TASK);
                    }
                    break;
                case MSG_FINISH_READ_CWFS_WC_AFTER_CHECK_TASK:
                    if (obj instanceof byte[]) {
                        // The condition used here comes from a fresh GATT read, whereas command 4
                        // uses the cached value.
                        boolean modifiedWatchStatus = RemoteCasioWatchFeaturesService.isWatchConditionModifiedWatchStatusNotPermitted((byte[]) obj);
                        Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler isModifiedWatchStatus=" + modifiedWatchStatus);
                        if (modifiedWatchStatus) {
                            // 時計状態が許可以外なら処理しない
                            writeRequestCurrentTimeManager((byte) 7, null);
                            return;
                        }
                        // The change is permitted, so a full update is queued behind a token named
                        // Trigger_OS.
                        postRunUpdateTime(true);
                    }
                    break;
                default:
                    break;
            }

        }

        /**
         * Both the current time service (for the result callback) and the configuration server (to
         * issue the write) must exist. If either is missing, it counts as a local failure.
         */
        private void requestWriteCctsCt() {
            Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler requestWriteCctsCt()");
            final RemoteCasioCurrentTimeService service = mConnectWatchClient.getCasioCurrentTimeService();
            if (service == null) {
                Log.d(Log.Tag.BLUETOOTH, "not found CASIO Current Time Service.");
                sendEmptyMessage(MSG_FAILED_FROM_APP);
                return;
            }
            final BleConfigurationServer bleConfigurationServer = mConnectWatchClient.getBleConfigurationServer();
            if (bleConfigurationServer == null) {
                Log.d(Log.Tag.BLUETOOTH, "not found BleConfigurationServer.");
                sendEmptyMessage(MSG_FAILED_FROM_APP);
                return;
            }
            service.addListener(new RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener() {
                @Override
                public void onWriteCurrentTime(int aStatus, boolean aInAdjusting) {
                    // Removing itself on the first callback ties this listener to exactly one
                    // write.
                    service.removeListener(this);
                    if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                        sendEmptyMessage(MSG_FINISH_WRITE_CTS_CT);
                    } else {
                        Log.w(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler is failed. in requestWriteCctsCt()");
                        sendEmptyMessage(MSG_FAILED_FROM_APP);
                    }
                }

                @Override
                public void onWriteLocalTimeInformation(int aStatus) {
                    // 何もしない
                }
            });
            bleConfigurationServer.requestWriteCctsCt();
        }

        /**
         * A missing service skips the command 5 write but still ends the sequence through
         * MSG_FINISH_WRITE_CWFS_CTM_FAIL.
         */
        private void requestWriteCwfsCurrentTimeManagerFail() {
            Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler requestWriteCwfsCurrentTimeManagerFail()");
            final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
            if (service == null) {
                Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
                sendEmptyMessage(MSG_FINISH_WRITE_CWFS_CTM_FAIL);
                return;
            }
            service.addListener(new RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onWriteCurrentTimeManager(int aStatus) {
                    service.removeListener(this);
                    if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                        sendEmptyMessage(MSG_FINISH_WRITE_CWFS_CTM_FAIL);
                    } else {
                        Log.w(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler is failed. in requestWriteCwfsCurrentTimeManagerFail()");
                        sendEmptyMessage(MSG_FINISH_WRITE_CWFS_CTM_FAIL);
                    }
                }
            });
            service.writeCasioCurrentTimeManager((byte) 5);
        }

        private void requestReadCwfsDstWatchState() {
            Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler requestReadCwfsDstWatchState()");
            final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
            if (service == null) {
                Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
                sendEmptyMessage(MSG_FAILED_FROM_APP);
                return;
            }
            service.addListener(new RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onReadDstWatchState(int aStatus, byte[] aValue) {
                    Log.d(Log.Tag.BLUETOOTH, "onReadDstWatchState value=" + Arrays.toString(aValue));
                    service.removeListener(this);
                    if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                        Message msg = obtainMessage(MSG_FINISH_READ_CWFS_DWS);
                        // The message carries its own copy of the value, separate from the array
                        // handed to the callback.
                        msg.obj = Arrays.copyOf(aValue, aValue.length);
                        sendMessage(msg);
                    } else {
                        Log.w(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler is failed. in requestReadCwfsDstWatchState()");
                        sendEmptyMessage(MSG_FAILED_FROM_APP);
                    }
                }
            });
            service.readCasioDstWatchState();
        }

        private void requestReadCwfsDstWatchStateReader() {
            Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler requestReadCwfsDstWatchStateReader()");
            // The reader object itself travels in the message, because
            // getDstWatchStateValuesOnMultiple builds the values from what that reader has read.
            final DstWatchStateValuesReader reader = new DstWatchStateValuesReader(mConnectWatchClient);
            reader.requestReadWfs(new IOnReadDstWatchStateValuesListener() {
                @Override
                public void onReadDstWatchStateValues(int aStatus) {
                    Log.d(Log.Tag.BLUETOOTH, "onReadDstWatchStateValues status=" + aStatus);
                    if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                        Message msg = obtainMessage(MSG_FINISH_READ_CWFS_DWSR);
                        msg.obj = reader;
                        sendMessage(msg);
                    } else {
                        Log.w(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler is failed. in requestReadCwfsDstWatchStateReader()");
                        sendEmptyMessage(MSG_FAILED_FROM_APP);
                    }
                }
            });
        }

        private void requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.DstWatchStateValues aValues) {
            Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler - requestWriteCwfsDstWatchStateValues()");
            // A null result from either conversion ends the sequence as a local failure.
            if (aValues == null) {
                Log.w(Log.Tag.BLUETOOTH, "DstWatchStateValues is null.");
                sendEmptyMessage(MSG_FAILED_FROM_APP);
                return;
            }

            // When the DST state is not automatic, the configuration server is told whether DST is
            // on before the values are written. A missing server only skips this step.
            if (!aValues.isDstStateHTAuto()) {
                final BleConfigurationServer bleConfigurationServer = mConnectWatchClient.getBleConfigurationServer();
                if (bleConfigurationServer != null) {
                    bleConfigurationServer.setCurrentTimeDst(aValues.isDstStateHTDstOn());
                }
            }

            aValues.requestWriteWfs(mConnectWatchClient, new IOnWriteDstWatchStateValuesListener() {
                @Override
                public void onWriteDstWatchStateValues(int aStatus) {
                    if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                        sendEmptyMessage(MSG_FINISH_WRITE_CWFS_DWSV);
                    } else {
                        Log.w(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler is failed. in requestWriteCwfsDstWatchStateValues()");
                        sendEmptyMessage(MSG_FAILED_FROM_APP);
                    }
                }
            });
        }

        private void requestWriteCwfsLeapSecondInformation() {
            Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler requestWriteCwfsLeapSecondInformation()");
            final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
            if (service == null) {
                Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
                sendEmptyMessage(MSG_FAILED_FROM_APP);
                return;
            }

            // Leap-second data comes from the library's air data. It is written as the current and
            // next leap second plus the year, month and day of the next update.
            LeapSecond leapSecond = CasioLib.getInstance().getAirData().getDstInfo().getLeapSecond();

            service.addListener(new RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onWriteLeapSecondInformation(int aStatus) {
                    service.removeListener(this);
                    if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                        sendEmptyMessage(MSG_FINISH_WRITE_CWFS_LSI);
                    } else {
                        Log.w(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler is failed. in requestWriteCwfsLeapSecondInformation()");
                        sendEmptyMessage(MSG_FAILED_FROM_APP);
                    }
                }
            });
            service.writeLeapSecondInformation(
                leapSecond.getCurrentLeapSecond(),
                leapSecond.getNextLeapSecond(),
                leapSecond.getNextUpdateYear(),
                leapSecond.getNextUpdateMonth(),
                leapSecond.getNextUpdateDay());
        }

        /**
         * aFinishMsg picks the next step: MSG_FINISH_READ_CWFS_WC ends a sequence, and
         * MSG_FINISH_READ_CWFS_WC_AFTER_CHECK_TASK continues a time-zone check. A failed read
         * posts MSG_FAILED_FROM_APP in both cases.
         */
        private void requestReadCwfsWatchCondition(final int aFinishMsg) {
            Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler requestReadCwfsWatchCondition()");
            TimeAdjustmentServerForAlwaysConnect.this.requestReadCwfsWatchCondition(new RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onReadWatchCondition(int aStatus, byte[] aValue) {
                    if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                        Message msg = obtainMessage(aFinishMsg);
                        msg.obj = Arrays.copyOf(aValue, aValue.length);
                        sendMessage(msg);
                    } else {
                        Log.w(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect RunUpdateTimeHandler is failed. in requestReadCwfsWatchCondition()");
                        sendEmptyMessage(MSG_FAILED_FROM_APP);
                    }
                }
            });
        }
    }

    /**
     * Registers the permanent listener at once, so current time manager commands are handled from
     * construction on. The watch features service is captured once and must already exist on the
     * client, because addListener is called on it directly.
     */
    public TimeAdjustmentServerForAlwaysConnect(GattClientService aService, ConnectWatchClient aConnectWatchClient) {
        mOnUpdateTimeListenerSet = Collections.newSetFromMap(new ConcurrentHashMap<IOnUpdateTimeListener, Boolean>());
        // With the handler bound to the main looper, all sequence steps and every mRunning change
        // happen on the main thread.
        mRunUpdateTimeHandler = new RunUpdateTimeHandler(Looper.getMainLooper());
        mConnectionProcessTokenForTimeUpdated = null;
        mCanceledCurrentTimeAdjust = false;
        mIsUpdateTimeAtOnce = false;

        mService = aService;
        mConnectWatchClient = aConnectWatchClient;
        mDeviceType = mConnectWatchClient.getDeviceType();
        mWatchFeaturesService = mConnectWatchClient.getCasioWatchFeaturesService();

        // Listenerの登録
        mWatchFeaturesService.addListener(mWatchFeatureServiceListener);

    }

    /**
     * The same type string is used to schedule and to cancel the timeout, which keys it to this
     * watch's device.
     */
    private String getTimeoutTaskType() {
        return ScheduledTaskService.getType("private/time_adjustment_always_connect_timeout", mConnectWatchClient.getDevice());
    }

    /**
     * Prefers the HT city read through the live client and falls back to the one stored in the
     * watch info. Returns null if neither has one.
     */
    private DSTCityInfo getWatchHTDSTCityInfo() {
        DSTCityInfo ret = CityReaderWriter.getHTCity(mConnectWatchClient);
        if (ret == null) {
            ret = CityReaderWriter.getHTCity(mService.getWatchInfo(mConnectWatchClient.getDevice()));
        }
        return ret;
    }

    /**
     * 時計に設定されているHTのTimeZone、DST情報と、端末の現在のHT情報を比較し、差分を返します。（City名も判定）
     * 判定後、mIsDaylightTimeに現在の値が代入されます。
     *
     * @return 変更が無い場合にはfalseを、変更があった場合にはtrue
     */
    private boolean isChangedTimeZoneOrDst() {
        synchronized (mIsDaylightTimeLock) {
            DSTCityInfo info = getWatchHTDSTCityInfo();
            // With no known watch city, nothing counts as changed and the remembered summer-time
            // state is left as it was.
            if (info == null) {
                return false;
            }
            CityInfo watchHTCity = info.getCityInfo();
            CityInfo currentHostCity = DstWatchStateValuesCreator.getHTCityInfo(mService);
            long timeMillis = TimeCorrectInfo.getInstance().currentTimeMillis();
            boolean currentIsDaylightTime = currentHostCity.isSummerTime(timeMillis, mDeviceType);
            boolean changed;
            // Three independent triggers: a different time zone, a summer-time flip since the last
            // check (counted only when the watch's DST setting is AUTO), or different city names
            // when both are known. Example: stored false, AUTO, and the host now in summer time
            // gives true; the next call with the same state gives false.
            if ((watchHTCity.getTimeZone(mDeviceType) != currentHostCity.getTimeZone(mDeviceType))
                    || ((info.getDSTSetting() == DSTCityInfo.DSTSetting.AUTO) &&  mIsDaylightTime != currentIsDaylightTime)
                    || (watchHTCity.getCity() != null && currentHostCity.getCity() != null && !watchHTCity.getCity().equals(currentHostCity.getCity()))) {
                changed = true;
            } else {
                changed = false;
            }
            Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect isChangedTimeZoneOrDst()"
                    + " isDaylightTime=" + mIsDaylightTime
                    + ", currentIsDaylightTime=" + currentIsDaylightTime
                    + ", changed=" + changed);
            // Stored whether or not a change was found, so each flip is reported only once.
            mIsDaylightTime = currentIsDaylightTime;

            return changed;
        }
    }

    /**
     * The set is backed by a ConcurrentHashMap, so adding or removing a listener during this loop
     * does not throw.
     */
    private void notifyOnModifiedWatchStatus(boolean aIsModifiedBtOfTheWatch, boolean aIsModifiedHtCityDst) {
        for (IOnUpdateTimeListener listener : mOnUpdateTimeListenerSet) {
            listener.onModifiedWatchStatus(aIsModifiedBtOfTheWatch, aIsModifiedHtCityDst);
        }
    }

    private void notifyOnReadWatchConditionAfterUpdateTime() {
        for (IOnUpdateTimeListener listener : mOnUpdateTimeListenerSet) {
            listener.onReadWatchConditionAfterUpdateTime();
        }
    }

    private void notifyOnUpdateTime(boolean aIsUpdateTimeCaseOfReadWatchCondition, UpdateTimeResult aResult) {
        for (IOnUpdateTimeListener listener : mOnUpdateTimeListenerSet) {
            listener.onUpdateTime(aIsUpdateTimeCaseOfReadWatchCondition, aResult);
        }

        // Only a final result (first argument false) releases the token and cancels the timeout.
        // The intermediate SUCCESS sent after a permitted watch-condition read keeps both in place
        // for the steps that follow.
        if (!aIsUpdateTimeCaseOfReadWatchCondition && mConnectionProcessTokenForTimeUpdated != null) {
            mConnectionProcessTokenForTimeUpdated.releaseToken();
            mConnectionProcessTokenForTimeUpdated = null;
        }

        if (!aIsUpdateTimeCaseOfReadWatchCondition) {
            mService.cancel(getTimeoutTaskType());
        }


    }

    /**
     * Dispatches on the byte the watch puts in the current time manager. 0 queues a
     * watch-initiated update, 2 runs the handler sequence, 5 ends it as failed, and 4 checks
     * whether the phone side changed. Any other value is only logged.
     */
    private void onReceiveCurrentTimeManagerCommand(final byte aCommand) {
        Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect onReceiveCurrentTimeManagerCommand() command=" + aCommand);

        if (aCommand == 0) {
            postRunUpdateTime(false);
        } else if (aCommand == 2) {
            // Command 2 stops the 20 s timeout first, so the timeout cannot cut the handler
            // sequence short.
            mIsEnableNotifyModifiedWatchStatusOnRead = true;
            mService.cancel(getTimeoutTaskType());

            // 書き込み遅延（キャンセルになっていた場合は書き込みコマンドが来る可能性がある。）
            if (mCanceledCurrentTimeAdjust) {
                Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect onReceiveCurrentTimeManagerCommand() receive write command after canceled.");
                return;
            }

            requestRunUpdateTime();
        } else if (aCommand == 5) {
            // Goes straight to MSG_FAILED, which the handler ignores if no sequence is running.
            mRunUpdateTimeHandler.sendEmptyMessage(RunUpdateTimeHandler.MSG_FAILED);
        } else if (aCommand == 4) {
            mIsEnableNotifyModifiedWatchStatusOnRead = true;
            boolean isChangedTimeZoneOrDst = isChangedTimeZoneOrDst();
            // Command 4 uses the cached watch condition instead of reading it again.
            byte[] watchCondition = mConnectWatchClient.getRemoteValueCache().get(
                BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                BleConstants.GattUuid.CASIO_WATCH_CONDITION);
            boolean modifiedWatchStatus = RemoteCasioWatchFeaturesService.isWatchConditionModifiedWatchStatusNotPermitted(watchCondition);
            boolean modifiedBt = RemoteCasioWatchFeaturesService.isWatchConditionModifiedBt(watchCondition);
            boolean modifiedHtCityDst = RemoteCasioWatchFeaturesService.isWatchConditionModifiedHtCityDst(watchCondition);

            Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect onReceiveCurrentTimeManagerCommand() "
                    + "not need change. isChangedTimeZoneOrDst=" + isChangedTimeZoneOrDst
                    + ", isModifiedWatchStatus=" + modifiedWatchStatus
                    + ", isModifiedBtOfTheWatch=" + modifiedBt
                    + ", isModifiedHtCityDst=" + modifiedHtCityDst);

            // No phone-side change: modifications are still passed to listeners, then 4 is written
            // back. After a successful write, CANNOT_UPDATE is reported as a final result, which
            // releases the token and cancels the timeout.
            if (!isChangedTimeZoneOrDst) {
                if (modifiedBt || modifiedHtCityDst) {
                    notifyOnModifiedWatchStatus(modifiedBt, modifiedHtCityDst);
                }
                writeRequestCurrentTimeManager(
                            (byte) 4,
                            new RemoteWatchFeatureServiceListenerBase() {
                                @Override
                                public void onWriteCurrentTimeManager(final int aStatus) {
                                    if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                                        // 書き込みに成功した場合もキャンセルとする
                                        notifyOnUpdateTime(false, UpdateTimeResult.CANNOT_UPDATE);
                                    }
                                }
                            });
            } else if (modifiedWatchStatus) {
                // 時計状態が許可以外なら処理しない
                if (modifiedBt || modifiedHtCityDst) {
                    notifyOnModifiedWatchStatus(modifiedBt, modifiedHtCityDst);
                }
                writeRequestCurrentTimeManager(
                        (byte) 7,
                        new RemoteWatchFeatureServiceListenerBase() {
                            @Override
                            public void onWriteCurrentTimeManager(final int aStatus) {
                                if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                                    // 書き込みに成功した場合もキャンセルとする
                                    notifyOnUpdateTime(false, UpdateTimeResult.CANNOT_UPDATE);
                                }
                            }
                        });
            } else {
                // The phone side changed and the watch permits it, so the handler sequence starts
                // directly, with no new token request.
                requestRunUpdateTime();
            }
        }
    }

    /**
     * Queues the update behind the client's connection process token. When the client runs the
     * task, it stores the token, clears the cancel flag and arms the 20 s timeout before reading
     * the watch condition.
     */
    private void postRunUpdateTime(final boolean aTriggerOs) {

        String tokenName = TimeAdjustmentServerForAlwaysConnect.TOKEN_NAME_TRIGGER_OS;
        if (!aTriggerOs) {
            tokenName = null;
        }

        Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect postRunUpdateTime() post triggerOs=" + aTriggerOs);

        // OS-triggered requests pass the Trigger_OS token name; all others pass null.
        mConnectWatchClient.requestConnectionProcessToken(TIME_ADJUSTMENT_SERVER_FOR_ALWAYS_CONNECT, tokenName,
            new ConnectionProcessTokenTask() {
                @Override
                public void run(ConnectionProcessToken aTask) {

                    Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect postRunUpdateTime() run triggerOs=" + aTriggerOs);

                    mConnectionProcessTokenForTimeUpdated = aTask;

                    mCanceledCurrentTimeAdjust = false;

                    // If this fires first, later watch replies are ignored through
                    // mCanceledCurrentTimeAdjust, and its CANNOT_UPDATE result releases the token.
                    mService.schedule(getTimeoutTaskType(), new Runnable() {
                        @Override
                        public void run() {
                            Log.w(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect postRunUpdateTime() on canceled.");
                            mCanceledCurrentTimeAdjust = true;
                            notifyOnUpdateTime(false, UpdateTimeResult.CANNOT_UPDATE);
                        }
                    }, NO_RESPONSE_TIMEOUT);

                    requestReadCwfsWatchCondition(new RemoteWatchFeatureServiceListenerBase() {
                        @Override
                        public void onReadWatchCondition(int aStatus, byte[] aValue) {
                            if (mCanceledCurrentTimeAdjust) {
                                // キャンセルになっていた場合はコマンド返答の可能性があるReadは無視する
                                Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect postRunUpdateTime() read watch condition after canceled.");
                                return;
                            }
                            if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                                final boolean modifiedWatchStatus = RemoteCasioWatchFeaturesService.isWatchConditionModifiedWatchStatusNotPermitted(aValue);
                                Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect postRunUpdateTime() isModifiedWatchStatus=" + modifiedWatchStatus);
                                byte command;
                                RemoteWatchFeatureServiceListenerBase callback = null;
                                // The watch refuses the change. An OS-triggered update answers 7
                                // and reports CANNOT_UPDATE only if the write succeeds. A
                                // watch-initiated update answers 5 instead.
                                if (modifiedWatchStatus) {
                                    // 時計状態が許可以外なら処理しない
                                    if (aTriggerOs) {
                                        command = (byte) 7;
                                        callback = new RemoteWatchFeatureServiceListenerBase() {
                                            @Override
                                            public void onWriteCurrentTimeManager(final int aStatus) {
                                                if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                                                    // 書き込みに成功した場合もキャンセルとする
                                                    notifyOnUpdateTime(false, UpdateTimeResult.CANNOT_UPDATE);
                                                }
                                            }
                                        };
                                    }
                                    else {
                                        command = (byte) 5;
                                        callback = new RemoteWatchFeatureServiceListenerBase() {
                                            @Override
                                            public void onWriteCurrentTimeManager(final int aStatus) {
                                                // 書き込み結果に関わらずキャンセルとする
                                                notifyOnUpdateTime(false, UpdateTimeResult.CANNOT_UPDATE);
                                            }
                                        };
                                    }
                                }
                                else {
                                    // Permitted: a first argument of true marks an intermediate
                                    // result, so the token and timeout stay in place. Command 3 is
                                    // then written with no callback, which leaves any write
                                    // failure to the permanent listener.
                                    notifyOnUpdateTime(true, UpdateTimeResult.SUCCESS);
                                    command = (byte) 3;
                                }

                                writeRequestCurrentTimeManager(
                                    command,
                                    callback);
                            } else {
                                Log.w(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect postRunUpdateTime() read watch condition is failed.");
                                // A failed read is a final FAIL, which releases the token and
                                // cancels the timeout.
                                notifyOnUpdateTime(false, UpdateTimeResult.FAIL);
                            }
                        }
                    });
                    
                }
            }
        );
    }

    /**
     * Wraps a single watch-condition read: the listener removes itself on the first read callback
     * and then forwards it to aCallback.
     */
    private void requestReadCwfsWatchCondition(final RemoteWatchFeatureServiceListenerBase aCallback) {
        Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect requestReadCwfsWatchCondition()");
        mWatchFeaturesService.addListener(new RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadWatchCondition(int aStatus, byte[] aValue) {
                Log.d(Log.Tag.BLUETOOTH, "onReadWatchCondition value=" + Arrays.toString(aValue));
                mWatchFeaturesService.removeListener(this);
                aCallback.onReadWatchCondition(aStatus, aValue);
            }

        });
        mWatchFeaturesService.readCasioWatchCondition();
    }

    private void requestRunUpdateTime() {
        Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect requestRunUpdateTime()");
        // If a sequence is already running, the handler drops this MSG_START.
        mRunUpdateTimeHandler.sendEmptyMessage(RunUpdateTimeHandler.MSG_START);
    }

    /**
     * With a null callback no one-shot listener is added, so only the permanent listener observes
     * the write result.
     */
    private void writeRequestCurrentTimeManager(byte aCommand, final RemoteWatchFeatureServiceListenerBase aCallback) {
        Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect writeRequestCurrentTimeManager() command=" + aCommand);

        if (aCallback != null) {
            mWatchFeaturesService.addListener(new RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onWriteCurrentTimeManager(final int aStatus) {
                    Log.d(Log.Tag.BLUETOOTH, "onWriteCurrentTimeManager status=" + aStatus);
                    mWatchFeaturesService.removeListener(this);
                    aCallback.onWriteCurrentTimeManager(aStatus);
                }

            });
        }

        mWatchFeaturesService.writeCasioCurrentTimeManager(aCommand);
    }

    /**
     * 時刻更新の結果を通知するリスナを登録します。<br>
     *
     * @param aListener 登録するリスナ
     */
    public void addOnUpdateTimeListener(IOnUpdateTimeListener aListener) {
        // A listener that is already registered is not added twice, so it is notified once per
        // event.
        mOnUpdateTimeListenerSet.add(aListener);
    }

    /**
     * Undoes the constructor's listener registration and the receiver registration from
     * onFinishedConfiguration. The receiver field is nulled, so a second call skips unregistering.
     */
    @Override
    public void close() {
        // Listenerの削除
        mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);

        // ブロードキャストレシーバの削除
        if (mTzDstBroadcastReceiver != null) {
            mService.unregisterReceiver(mTzDstBroadcastReceiver);
            mTzDstBroadcastReceiver = null;
        }
    }

    /**
     * CASIO Watch Conditionのキャッシュ値をもとに時計と時刻が異なる場合はtrueとする。<br>
     * <br>
     *
     * @return 時刻が異なる場合にはtrue <br>
     */
    public boolean isDifferentWatchStatusBaseTime() {
        // Reads only what the client's value cache holds; no GATT read is issued.
        byte[] watchCondition = mConnectWatchClient.getRemoteValueCache().get(
            BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
            BleConstants.GattUuid.CASIO_WATCH_CONDITION);
        return RemoteCasioWatchFeaturesService.isWatchConditionModifiedBt(watchCondition);
    }

    /**
     * 本クラスの処理の中で時刻補正が実行されたかどうかを返します。
     *
     * @return 時刻補正が本クラスの処理で実行された場合はtrue<br>
     */
    public boolean isUpdateTimeAtOnce() {
        return mIsUpdateTimeAtOnce;
    }

    /**
     * Seeds mIsDaylightTime from the watch's own HT city, so the first check compares the host's
     * summer-time state with the watch's. Example: with the watch city in summer time, the host
     * city not, and DST on AUTO, the first tick reports a change. It then registers for ticks,
     * time changes and time-zone changes, each posting MSG_CHECK_TASK.
     */
    @Override
    public void onFinishedConfiguration(ConnectType aConnectType, int aStatus) {
        synchronized (mIsDaylightTimeLock) {
            DSTCityInfo info = getWatchHTDSTCityInfo();
            if (info != null) {
                long timeMillis = TimeCorrectInfo.getInstance().currentTimeMillis();
                mIsDaylightTime = info.getCityInfo().isSummerTime(timeMillis, mDeviceType);
            }
        }

        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        mTzDstBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context aContext, final Intent aIntent) {
                Log.d(Log.Tag.OTHER, "TimeAdjustmentServerForAlwaysConnect TzDstBroadcastReceiver onReceive()");
                mRunUpdateTimeHandler.sendEmptyMessage(RunUpdateTimeHandler.MSG_CHECK_TASK);
            }
        };
        mService.registerReceiver(mTzDstBroadcastReceiver, filter);

        mIsEnableNotifyModifiedWatchStatusOnRead = true;
    }

    /**
     * 時刻更新の結果を通知するリスナを登録解除します。<br>
     * まだ登録していないリスナを登録解除した場合は何も実行されません。<br>
     *
     * @param aListener 登録解除するリスナ
     */
    public void removeOnUpdateTimeListener(IOnUpdateTimeListener aListener) {
        mOnUpdateTimeListenerSet.remove(aListener);
    }

    /**
     * 強制的に時刻補正を行います。<br>
     */
    public void runUpdateTimeForced() {
        // Writes 6 to the watch. Only after a successful write is an update queued with an unnamed
        // token; a failed write reaches the permanent listener, which reports FAIL.
        writeRequestCurrentTimeManager((byte) 6,
            new RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onWriteCurrentTimeManager(final int aStatus) {
                    if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                        postRunUpdateTime(false);
                    }
                }
            }
        );
    }
}
