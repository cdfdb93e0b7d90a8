/*
 * Receives music-player broadcasts, takes the "track" extra and sends it to each qualifying
 * connected watch as a long more-alert write. At most one WriteMoreAlertForLongTask is current at
 * a time, guarded by mTaskLock, and only the newest different track waits in mNextTask. The
 * current task closes when every watch has called back, or straight away when no watch qualifies.
 * It can also close when a new notification arrives more than five seconds after it started.
 * Closing it starts the waiting task. mLastReceivedTrack lets notifyLastReceivedTrack send the
 * latest track again.
 */
package com.dradania.casiolib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteMoreAlertNotificationService;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 音楽再生状態のブロードキャストを受信し、
 * 接続された各デバイスに通知するクラス.
 */
public class MusicReceiver extends BroadcastReceiver {

    public static final String ACTION_MUSIC_PLAYSTATECHANGED = "com.android.music.playstatechanged";
    public static final String ACTION_MUSIC_METACHANGED = "com.android.music.metachanged";

    /** 実行中のタスクを強制的に終了するまでの時間(ミリ秒). */
    private final static long CANCEL_TASK_TIME = 5000;
    /** 通知対象外の場合の表示文字列 */
    private final static String DEFAULT_MUSIC_INFORMATION = "Music<";
    private final static String EXTRA_TRACK                 = "track";
    private final GattClientService mGattClientService;
    private final String mMusicAppControlName;
    private String         mLastReceivedTrack               = null;
    private final Object   mTaskLock                        = new Object();
    private WriteMoreAlertForLongTask mCurrentTask          = null;
    private WriteMoreAlertForLongTask mNextTask            = null;
    
    /**
     * コンストラクタ.
     * @param aGattClientService GATTクライアントサービス
     */
    public MusicReceiver(GattClientService aGattClientService) {
        mGattClientService = aGattClientService;
        // The application's control name is resolved once here. Each run compares it with the
        // stored app control setting to decide which watches get the track.
        mMusicAppControlName = aGattClientService.getString(CasioLib.getInstance().getConfig().mNameOfApplicationResId);
    }

    /**
     * 音楽再生状態変更を通知する.
     * @param aTrack 楽曲情報
     */
    private void notifyTrackChanged(final String aTrack) {
        Log.d(Log.Tag.USER, "notifyMusicPlayStateChanged. aTrack=" + aTrack);
        // The track is recorded before any deduplication, so a later notifyLastReceivedTrack
        // resends it even if it was never written.
        mLastReceivedTrack = aTrack;
        WriteMoreAlertForLongTask newRequester = new WriteMoreAlertForLongTask(aTrack);

        synchronized (mTaskLock) {
            if (mCurrentTask != null) {
                // The timeout is checked only when a new notification arrives; there is no timer.
                // For example, if task A started six seconds ago and B is waiting, a new track C
                // closes A, which runs B. B becomes current, so C is queued behind it. The nested
                // lock inside close is allowed because Java monitors are reentrant.
                mCurrentTask.closeIfNeeded();
            }
            
            if (mCurrentTask == null) {
                // 要求待ちのモノは無いので要求スレッド開始
                mCurrentTask = newRequester;
                // run executes on this thread while the lock is held. If no watch qualifies, run
                // closes the task at once and mCurrentTask goes back to null.
                newRequester.run();
            }
            else {
                // A track equal to the one in flight cancels any waiting task, so the in-flight
                // one stays the latest. Otherwise the new task replaces whatever was waiting.
                if (mCurrentTask.equalsTrack(aTrack)) {
                    // 要求中のタスクと同じ楽曲情報なら開始しない
                    mNextTask = null;
                }
                else {
                    mNextTask = newRequester;
                }
            }
            
        }
    }

    /**
     * 最後に受信した楽曲情報を各デバイスに通知する.
     */
    public void notifyLastReceivedTrack() {
        if (mLastReceivedTrack != null) {
            notifyTrackChanged(mLastReceivedTrack);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        Log.d(Log.Tag.USER, "Receive intent. action=" + action);
        
        if (ACTION_MUSIC_PLAYSTATECHANGED.equals(action)
         || ACTION_MUSIC_METACHANGED.equals(action)) {
            String track = null;
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Every extra is logged, but only the "track" string is used. A missing extra
                // leaves track null, which later sends the default text.
                Iterator<String> it = bundle.keySet().iterator();
                String key = null;
                while (it.hasNext()) {
                    key = it.next();
                    Log.d(Log.Tag.USER, "Key = " + key + ", value = " + bundle.get(key));
                }
                track = bundle.getString(EXTRA_TRACK);
            }

            notifyTrackChanged(track);
        }
    }

    /** 1つのWriteMoreAlertForLong()動作を管理するクラス */
    private class WriteMoreAlertForLongTask {
        /** リスナーの管理リスト */
        private final List<RemoteMoreAlertNotificationServiceListener> mServiceListenerList = new ArrayList<>();
        /** このタスクオブジェクトが要求処理を終了させたらtrue */
        private boolean mClosed     = false;
        /** WriteMoreAlertForLong()を要求した時刻 */
        private long    mTimeOnRun  = 0;
        /** 要求対象の楽曲情報 */
        private final String  mTrack;

        /**
         * コンストラクタ.
         * @param aTrack 対象の楽曲情報
         */
        public WriteMoreAlertForLongTask(String aTrack) {
            mTrack = aTrack;
        }

        /** このインスタンスが管理するリソースを解放する. */
        private void close() {
            // The flag makes a second close do nothing. This matters when the timeout has already
            // closed the task and its last callback arrives later, or the other way round.
            if (mClosed) {
                return;
            }
            mClosed = true;
            
            // Listeners are removed from their services, so that callbacks arriving after close do
            // not reach this task.
            for (WriteMoreAlertForLongTask.RemoteMoreAlertNotificationServiceListener listener : mServiceListenerList) {
                listener.mService.removeListener(listener);
            }
            mServiceListenerList.clear();

            // 次の要求を処理する
            synchronized (mTaskLock) {
                // This is the hand-off: the waiting task becomes current and runs; with none
                // waiting, the slot is cleared.
                if (mNextTask == null) {
                    mCurrentTask = null;
                }
                else {
                    mCurrentTask = mNextTask;
                    mNextTask = null;
                    mCurrentTask.run();
                }
            }
        }

        /** 指定時間を超えていたらこのインスタンスが管理するリソースを開放する. */
        public void closeIfNeeded() {
            // elapsedRealtime is monotonic, so changing the wall clock does not affect the 5000 ms
            // limit.
            if (SystemClock.elapsedRealtime() - mTimeOnRun > CANCEL_TASK_TIME) {
                close();
            }
        }

        /** 管理している楽曲名と同じならtrue.
         * @param aTrack 比較する楽曲名
         * @return trueの場合、両者は同じ楽曲を指す
         */
        public boolean equalsTrack(String aTrack) {
            // Compares the tracks in a null-safe way, so two null tracks count as the same.
            return (mTrack == null) 
                 ? (aTrack == null)
                 : mTrack.equals(aTrack);
        }

        /** WriteMoreAlertForLong()を要求する. */
        public void run() {
            // The start time is what closeIfNeeded measures from.
            mTimeOnRun = SystemClock.elapsedRealtime();

            for (ConnectWatchClient client : mGattClientService.getConnectWatchClientList()) {
                // 接続ステータスチェック
                if (client.getConnectionState() != ConnectWatchClient.ConnectionState.CONNECTED) {
                    Log.d(Log.Tag.OTHER, "MusicReceiver - Not connected.");
                    continue;
                }
                CasioLibUtil.DeviceType deviceType = client.getDeviceType();
                // The two TYPE_B models always get the track. Every other model gets it only when
                // the stored app control name equals this application's name.
                if (deviceType != CasioLibUtil.DeviceType.GSHOCK_TYPE_B_2KEY &&
                    deviceType != CasioLibUtil.DeviceType.GSHOCK_TYPE_B_3KEY)
                {
                    // TYPE_B系以外はアプリ連動モードをチェックする
                    String appControlName = CasioLibPrefs.getAppControlName(mGattClientService);
                    if (!mMusicAppControlName.equals(appControlName)) {
                        Log.d(Log.Tag.OTHER, "MusicReceiver - Not app control mode "+mMusicAppControlName+". mode="+appControlName);
                        continue;
                    }
                }
                RemoteMoreAlertNotificationService service = client.getMoreAlertNotificationService();
                if (service != null) {
                    // 通知対象外の場合は既定の文字列を書き込む
                    String information = DEFAULT_MUSIC_INFORMATION;

                    // 楽曲情報が表示可能な値であればそれを書き込む
                    if (mTrack != null) {
                        // The text is written only when the converted string returns a negative
                        // index from getIndexOfSubstituteChar(displayTrack, 17); any other result
                        // keeps the default text.
                        String displayTrack = CasioLibUtil.convertToDisplayString(mTrack, deviceType);
                        
                        if (CasioLibUtil.getIndexOfSubstituteChar(displayTrack, 17) < 0) {
                            information = displayTrack;
                        }
                    }

                    RemoteMoreAlertNotificationServiceListener listener
                      = new RemoteMoreAlertNotificationServiceListener(service, information);
                    // Every listener is registered and added to the list before any write is sent,
                    // so a callback can never see a list that is only partly filled.
                    service.addListener(listener);
                    mServiceListenerList.add(listener);
                }
                else {
                    Log.d(Log.Tag.OTHER, "MusicReceiver - More Alert Notification Service is not found.");
                }
            }
            
            // With no watch to wait for, closing here at once lets a waiting task start.
            if (mServiceListenerList.isEmpty()) {
                // 処理対象が無いので直ちに開放
                close();
            }
            else {
                // 要求を出す
                for (WriteMoreAlertForLongTask.RemoteMoreAlertNotificationServiceListener listener : mServiceListenerList) {
                    listener.writeRequest();
                }
            }
        }

        /** コールバックを受けるリスナー本体 */
        private class RemoteMoreAlertNotificationServiceListener
                implements RemoteMoreAlertNotificationService.IRemoteMoreAlertNotificationServiceListener {
            private final RemoteMoreAlertNotificationService mService;
            private final String mInformation;
        
            /** コンストラクタ */
            public RemoteMoreAlertNotificationServiceListener(RemoteMoreAlertNotificationService aService, String aInformation) {
                mService = aService;
                mInformation = aInformation;
            }

            @Override
            public void onWriteMoreAlertForLong(int status) {
                // Each callback removes only its own listener. The status is ignored, so a failed
                // write also counts as finished.
                mService.removeListener(this);
                mServiceListenerList.remove(this);

                // 全デバイスへの通知処理が完了したのでこのタスクを終了
                if (mServiceListenerList.isEmpty()) {
                    close();
                }
            }

            /** WriteMoreAlertForLongを要求する */
            public void writeRequest() {
                // Sends the stored text with two fixed byte arguments, 10 and 1; the result comes
                // back through onWriteMoreAlertForLong.
                mService.writeMoreAlertForLong((byte) 10, (byte)1, mInformation);
            }
        }
    }
}
