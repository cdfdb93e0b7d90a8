package com.dradania.casiolib.ble.client;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 気象データを更新・書き込みするためのシーケンス
 */
public class BleConfigurationAirDataSequence {
    private enum WriteState {
        WRITING,            // 書き込み中
        COMPLETED,          // 完了
        CANCEL_NORMAL,      // キャンセル成功
        CANCEL_ABNORMAL,    // キャンセル失敗(異常終了)
    }

    private interface IOnWriteCallback {
        void onWrite(WriteState aState);
    }

    private WatchFeatureServiceListener mWatchFeatureServiceListener = new WatchFeatureServiceListener();     // GATTのリスナー
    private ConnectWatchClient.ConnectionProcessToken mConnectionProcessToken = null;  // privilege(権限)を得た後に保持
    private volatile Looper mHandlerThreadLooper;
    /**
     * This is read by callHandler() without a lock. It is volatile so a change, including back to
     * null, is seen there at once.
     */
    private volatile Handler mCurrentHandler = null;                            // 現在実行中のHandler

    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
    private final ISequenceCallback mCallback;
    private final GattClientService mGattClientService;
    private final WatchInfo mWatchInfo;
    private final ConnectWatchClient mConnectWatchClient;
    private final int mKindsOfConnection;

    /**
     * 外部が呼び出す際のインターフェース
     */
    public void updateAirData() {
        // Without the service, the callback reports failure at once and no token is requested.
        if (mWatchFeaturesService == null) {
            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - updateAirData() not found CASIO Watch Features Service.");
            mCallback.onFinish(false);
            return;
        }

        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - updateAirData() post");
        // 排他権限を得てから起動する
        mConnectWatchClient.requestConnectionProcessToken(ConnectWatchClient.ConnectionProcessTokenType.BLE_CONFIGURATION_AIR_DATA_SEQUENCE, new ConnectWatchClient.ConnectionProcessTokenTask() {

            @Override
            protected void run(ConnectWatchClient.ConnectionProcessToken aToken) {
                Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - updateAirData() run");
                mConnectionProcessToken = aToken;

                // Each run starts a new HandlerThread. getLooper() waits until that thread's
                // looper is ready, so mHandlerThreadLooper is set before the listeners below are
                // added and before any result can arrive.
                HandlerThread thread = new HandlerThread("configuration-airdata-handler");
                thread.start();
                mHandlerThreadLooper = thread.getLooper();

                mGattClientService.addAirDataUserInterface(mAirDataUserInterface);
                mWatchFeaturesService.addListener(mWatchFeatureServiceListener);

                updateDstData();
            }
        });
    }

    /**
     * 外部が呼び出す際のインターフェース
     */
    public void writeWatchSetting() {
        if (mWatchFeaturesService == null) {
            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - writeWatchSetting() not found CASIO Watch Features Service.");
            mCallback.onFinish(false);
            return;
        }

        // 対象の接続種別のみ処理する
        if (mKindsOfConnection != 5) {
            // Only connection kind 5 is handled. For any other kind the limit is cleared as well,
            // so it cannot carry over to a later call.
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - writeWatchSetting() no update. kinds of connection is not target.");
            mWatchInfo.setTime(WatchInfo.TimeDataType.WRITE_WATCH_SETTING_LIMIT_ON_AIR_DATA, 0L);
            mCallback.onFinish(false);
            return;
        }

        {
            long writeLimitTime = mWatchInfo.getTime(WatchInfo.TimeDataType.WRITE_WATCH_SETTING_LIMIT_ON_AIR_DATA);
            long current = TimeCorrectInfo.getInstance().currentTimeMillis();
            // The limit is cleared before it is checked, so a stored limit allows at most one
            // attempt. A later call reads 0, which is below any current time, and stops. For
            // example, limit 1500 with current 1000 runs, limit 1000 with current 1500 does not,
            // and equal values run.
            mWatchInfo.setTime(WatchInfo.TimeDataType.WRITE_WATCH_SETTING_LIMIT_ON_AIR_DATA, 0L); // 無条件で削除する
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - writeWatchSetting() writeLimitTime=" + writeLimitTime + ", current=" + current);
            if (writeLimitTime < current) { // 期限切れの場合、動作させない
                Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - writeWatchSetting() no update.");
                mCallback.onFinish(false);
                return;
            }
        }

        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - writeWatchSetting() post");
        // 排他権限を得てから起動する
        mConnectWatchClient.requestConnectionProcessToken(ConnectWatchClient.ConnectionProcessTokenType.BLE_CONFIGURATION_AIR_DATA_SEQUENCE, new ConnectWatchClient.ConnectionProcessTokenTask() {

            @Override
            protected void run(ConnectWatchClient.ConnectionProcessToken aToken) {
                Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - writeWatchSetting() run");
                mConnectionProcessToken = aToken;

                HandlerThread thread = new HandlerThread("configuration-airdata-handler");
                thread.start();
                mHandlerThreadLooper = thread.getLooper();

                mGattClientService.addAirDataUserInterface(mAirDataUserInterface);
                mWatchFeaturesService.addListener(mWatchFeatureServiceListener);

                writeWatchSetting(new IOnWriteCallback() {
                    @Override
                    public void onWrite(final WriteState aState) {
                        // Only COMPLETED counts as success. Both cancel states, including a normal
                        // cancel, finish with false.
                        BleConfigurationAirDataSequence.this.finish(aState == WriteState.COMPLETED);
                    }
                });
            }
        });
    }

    /**
     * This holds the command and category pair sent as the message object, so the handler step can
     * read both values.
     */
    private static class DataRequestSPData {
        private final byte mCommands;
        private final byte mCategories;

        public DataRequestSPData(final byte aCommands, final byte aCategories) {
            mCommands = aCommands;
            mCategories = aCategories;
        }

        public byte getCategories() {
            return mCategories;
        }

        public byte getCommands() {
            return mCommands;
        }
    }

    /**
     * This turns GATT results and notifications into messages for the current handler. Every
     * failed state or unexpected value becomes message 999.
     */
    private class WatchFeatureServiceListener extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {
        private volatile int mOneTimeWriteCccCallbackMsg;
        /**
         * These queues hold messages for pending write results. They are guarded by
         * mCallbackMsgLock, and each callback consumes one entry from the head.
         */
        private final List<Integer> mOneTimeWriteDataRequestSPCallbackMsgList;
        private final List<Integer> mOneTimeWriteConvoyCallbackMsgMsgList;
        private volatile byte mTargetDataRequestSPCategories;

        private final Object mCallbackMsgLock;

        public WatchFeatureServiceListener() {
            // The target is a byte starting at -1, so until it is changed only a notification
            // whose category byte is 0xFF matches.
            mTargetDataRequestSPCategories = -1;

            mOneTimeWriteCccCallbackMsg = 999;
            mOneTimeWriteDataRequestSPCallbackMsgList = new ArrayList<Integer>();
            mOneTimeWriteConvoyCallbackMsgMsgList = new ArrayList<Integer>();

            mCallbackMsgLock = new Object();
        }

        private void callHandler(final int aState, final int aMsgWhat) {
            callHandler(aState, aMsgWhat, null);
        }

        private void callHandler(final int aState, final int aMsgWhat, final Object aObj) {
            // 999 は異常終了を示すメッセージ
            if (aMsgWhat == 999) {
                Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - callHandler interrupt abnormal.");
            }

            Handler handler = mCurrentHandler;
            // With no current handler the event is dropped without a log, so callbacks that arrive
            // while the handler is null have no effect.
            if (handler != null) {
                // Any queued 999 is dropped before each new message, so a later result replaces a
                // pending abnormal-end message. When this call itself fails, a fresh 999 is queued
                // right after, so this path leaves at most one.
                handler.removeMessages(999);

                if (aState == 0) {
                    if (aObj == null) {
                        handler.sendEmptyMessage(aMsgWhat);
                    } else {
                        handler.sendMessage(handler.obtainMessage(aMsgWhat, aObj));
                    }
                } else {
                    // A non-zero state always becomes 999, whatever message was asked for, and
                    // aObj is discarded.
                    Log.w(Log.Tag.BLUETOOTH, "AirDataSequence is failed. what=" + aMsgWhat);
                    handler.sendEmptyMessage(999);
                }
            }
        }

        public int getOneTimeWriteCccCallbackMsg() {
            synchronized (mCallbackMsgLock) {
                // This is a read-and-reset under the lock, so a registered message is delivered
                // once and the slot falls back to 999. The Data Request SP CCC and Convoy CCC
                // callbacks share this one slot, so whichever write result arrives first consumes
                // it.
                int callbackMsg = mOneTimeWriteCccCallbackMsg;
                mOneTimeWriteCccCallbackMsg = 999;
                return callbackMsg;
            }
        }

        public int getOneTimeWriteDataRequestSPCallbackMsg() {
            synchronized (mCallbackMsgLock) {
                if (!mOneTimeWriteDataRequestSPCallbackMsgList.isEmpty()) {
                    return mOneTimeWriteDataRequestSPCallbackMsgList.remove(0);
                } else {
                    return 999;
                }
            }
        }

        public int getOneTimeWriteConvoyCallbackMsg() {
            synchronized (mCallbackMsgLock) {
                if (!mOneTimeWriteConvoyCallbackMsgMsgList.isEmpty()) {
                    return mOneTimeWriteConvoyCallbackMsgMsgList.remove(0);
                } else {
                    return 999;
                }
            }
        }

        @Override
        public void onReadVersionInformation(final int aState, final byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadVersionInformation state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));

            // The cache is refreshed before message 1 is posted, so the handler step sees watch
            // info already updated from this read.
            if (aState == 0) {
                mWatchInfo.setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
                mGattClientService.updateWatchInfo(mWatchInfo);
            }

            callHandler(aState, 1, aValue);
        }

        @Override
        public void onReadWatchCondition(final int aState, final byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadWatchCondition state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            callHandler(aState, 2, aValue);
        }

        @Override
        public void onReadDstWatchState(final int aState, final byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadDstWatchState state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            // Read results use even message numbers from 30 up, and the write results shown take
            // the next odd number: 30/31, 32/33, 34/35, 36/37 and 70/71. Only version information
            // and watch condition pass the read bytes on.
            callHandler(aState, 30);
        }

        @Override
        public void onReadDstSetting(final int aState, final byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadDstSetting state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            callHandler(aState, 32);
        }

        @Override
        public void onReadCityName(final int aState, final byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadCityName state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            callHandler(aState, 34);
        }

        @Override
        public void onReadLocationAndRadioInformation(final int aState, final byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadLocationAndRadioInformation state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            callHandler(aState, 36);
        }

        @Override
        public void onReadSettingForBasic(final int aState, final byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForBasic state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            callHandler(aState, 38);
        }

        @Override
        public void onReadSettingForSensor(final int aState, final byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForSensor state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            callHandler(aState, 40);
        }

        @Override
        public void onReadSettingForALM(final int aState, final byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForALM state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            callHandler(aState, 42);
        }

        @Override
        public void onReadSettingForSTWTargetTime(final int aState, final byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForSTWTargetTime state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            callHandler(aState, 46);
        }

        @Override
        public void onReadSettingForTMR(final int aState, final byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForTMR state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            callHandler(aState, 44);
        }

        @Override
        public void onReadSettingForProgramTMR(final int aState, final byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForProgramTMR state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            callHandler(aState, 48);
        }

        @Override
        public void onReadTimerName(final int aState, final byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadTimerName state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            callHandler(aState, 50);
        }

        @Override
        public void onReadSettingForExercise(final int aState, final byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForExercise state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            callHandler(aState, 52);
        }

        @Override
        public void onReadTideData(final int aState, final byte aKind, final byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadTideData state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            // aKind is not forwarded, so every tide read gives message 54.
            callHandler(aState, 54);
        }

        @Override
        public void onReadReminderName(final int aState, final byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadReminderName state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            callHandler(aState, 56);
        }

        @Override
        public void onReadSettingForReminder(final int aState, final byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForReminder state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            callHandler(aState, 58);
        }

        @Override
        public void onReadSettingForRunModeFace(final int aState, final byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForRunModeFace state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            callHandler(aState, 60);
        }

        @Override
        public void onReadSettingForCustomAlert(final int aState, final byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForCustomAlert state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            callHandler(aState, 62);
        }

        @Override
        public void onReadSettingForRunMeasurement(final int aState, final byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForRunMeasurement state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            callHandler(aState, 64);
        }

        @Override
        public void onReadSettingForHeartRateMonitor(final int aState, final byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForHeartRateMonitor state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            callHandler(aState, 66);
        }

        @Override
        public void onReadSettingForNotificationMethod(final int aState, final byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForNotificationMethod state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            callHandler(aState, 68);
        }

        @Override
        public void onReadNotificationManager(final int aState, final byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadNotificationManager state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            callHandler(aState, 70);
        }

        @Override
        public void onReadSettingForTargetValue(int aState, byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForTargetValue state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            callHandler(aState, 72);
        }

        @Override
        public void onReadSettingForUserProfile(int aState, byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForUserProfile state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            callHandler(aState, 74);
        }

        @Override
        public void onReadSettingForMarkingNaviPoint(int aState, byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForMarkingNaviPoint state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            callHandler(aState, 76);
        }

        @Override
        public void onReadSettingForModeCustomize2(int aState, byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onReadSettingForModeCustomize2 state=" + aState + ", value=" + CasioLibUtil.toHaxString(aValue));
            callHandler(aState, 78);
        }

        @Override
        public void onWriteDstWatchState(final int aState) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteDstWatchState state=" + aState);
            callHandler(aState, 31);
        }

        @Override
        public void onWriteDstSetting(final int aState) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteDstSetting state=" + aState);
            callHandler(aState, 33);
        }

        @Override
        public void onWriteCityName(final int aState, final byte aData) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteCityName state=" + aState);
            callHandler(aState, 35);
        }

        @Override
        public void onWriteLocationAndRadioInformation(final int aState) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteLocationAndRadioInformation state=" + aState);
            callHandler(aState, 37);
        }

        @Override
        public void onWriteNotificationManager(final int aState) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteNotificationManager state=" + aState);
            callHandler(aState, 71);
        }

        @Override
        public void onChangedDataRequestSP(byte aCommands, byte aCategories, int aDataCount, int aDataTypes) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onChangedDataRequestSP commands=" + aCommands + ", categories=" + aCategories + ", target-categories=" + mTargetDataRequestSPCategories);
            DataRequestSPData dataRequestSPData = new DataRequestSPData(aCommands, aCategories);

            {
                int msg = 999;

                // 対象のカテゴリの場合のみ、コマンドに応じたメッセージを送る
                if (dataRequestSPData.getCategories() == mTargetDataRequestSPCategories) {
                    // Two cases leave msg at 999 and end the sequence abnormally, even though
                    // state 0 is passed. One is a notification for another category. The other is
                    // a command outside 0, 2, 4, 5, 6, 7 and 9, for example 1, 3 or 8.
                    switch (dataRequestSPData.getCommands()) {
                        case 0:
                            msg = 100;
                            break;
                        case 2:
                            msg = 101;
                            break;
                        case 4:
                            msg = 102;
                            break;
                        case 5:
                            msg = 103;
                            break;
                        case 6:
                            msg = 104;
                            break;
                        case 7:
                            msg = 105;
                            break;
                        case 9:
                            msg = 106;
                            break;
                    }
                }
                callHandler(0, msg, dataRequestSPData);
            }
        }

        @Override
        public void onWriteDataRequestSP(final int aState) {
            // Messages are taken first-in first-out, one per write result. If none was queued, 999
            // comes back and callHandler() takes the abnormal path, even when aState is 0.
            int msg = getOneTimeWriteDataRequestSPCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteDataRequestSP state=" + aState + ", msg=" + msg);

            // msg が 8 の場合は書き込み結果に関わらず成功として扱う
            callHandler(msg == 8 ? 0 : aState, msg);
        }

        @Override
        public void onWriteDataRequestSPCcc(final int aState) {
            int msg = getOneTimeWriteCccCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteDataRequestSPCcc state=" + aState + ", msg=" + msg);
            // Here 999 means no CCC write was registered, so the result is ignored instead of
            // ending the sequence.
            if (msg != 999) {
                callHandler(aState, msg);
            }
        }

        @Override
        public void onWriteConvoyCcc(final int aState) {
            int msg = getOneTimeWriteCccCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteConvoyCcc state=" + aState + ", msg=" + msg);
            if (msg != 999) {
                callHandler(aState, msg);
            }
        }

        @Override
        public void onWriteConvoy(final int aState) {
            // The Convoy queue follows the same rule as the Data Request SP queue: a write result
            // with nothing queued is sent as 999.
            int msg = getOneTimeWriteConvoyCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteConvoy state=" + aState + ", msg=" + msg);
            callHandler(aState, msg);
        }

        @Override
        public void onChangedConvoy(byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onChangedConvoy value=" + CasioLibUtil.toHaxString(aValue));
            RemoteCasioWatchFeaturesService.ConvoyData convoyData = new RemoteCasioWatchFeaturesService.ConvoyData(aValue);

            int msg;
            byte value = convoyData.getKindOfData();
            // Kinds map to 107 through 111 in the order 0, 2, 6, 3, 4, so 6 gives 109 and 3 gives
            // 110. Any other kind becomes 999 and ends the sequence abnormally.
            switch (value) {
                case 0:
                    msg = 107;
                    break;
                case 2:
                    msg = 108;
                    break;
                case 6:
                    msg = 109;
                    break;
                case 3:
                    msg = 110;
                    break;
                case 4:
                    msg = 111;
                    break;
                default:
                    msg = 999;
                    break;
            }
            callHandler(0, msg, convoyData);
        }
    }
}
