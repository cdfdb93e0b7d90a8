package com.dradania.casiolib.phonefinder;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * スマートフォンを探す(Find Me)動作の制御クラス.<br>
 * Rings the phone's alarm tone and vibrates while the watch looks for the phone, until stopped or
 * {@link #FIND_ME_TIMEOUT} ms have passed, and tells its listeners when that state changes. One
 * instance serves the whole app; its work runs on the main looper.
 */
public final class FindMeHandler extends Handler {

    /**
     * Find Me 状態の変化通知リスナー.
     */
    public interface IFindMeStateListener {
        /**
         * @param aIsFinding 鳴動中の場合はtrue
         */
        void onChangedFindMeState(boolean aIsFinding);
    }

    /** 鳴動を自動で止めるまでの時間(ミリ秒). */
    private static final long FIND_ME_TIMEOUT = 30 * 1000L;

    /** 振動パターン(待ち, 振動, ...)(ミリ秒). */
    private static final long[] VIBRATION_PATTERN = {0, 800, 400};

    private static FindMeHandler sInstance;

    private final Context mContext;
    private final Set<IFindMeStateListener> mListeners = new CopyOnWriteArraySet<>();
    private final Runnable mTimeoutTask = new Runnable() {
        @Override
        public void run() {
            stop();
        }
    };
    private Ringtone mRingtone;
    private boolean mIsFinding = false;

    private FindMeHandler(Context aContext) {
        super(Looper.getMainLooper());
        mContext = aContext.getApplicationContext();
    }

    /**
     * @param aContext コンテキスト
     * @return アプリで1つのインスタンス
     */
    public static synchronized FindMeHandler getInstance(Context aContext) {
        if (sInstance == null) {
            sInstance = new FindMeHandler(aContext);
        }
        return sInstance;
    }

    public void addListener(IFindMeStateListener aListener) {
        mListeners.add(aListener);
    }

    public void removeListener(IFindMeStateListener aListener) {
        mListeners.remove(aListener);
    }

    /**
     * @return 鳴動中の場合はtrue
     */
    public synchronized boolean isFinding() {
        return mIsFinding;
    }

    /**
     * 鳴動を開始する. While ringing, a new start only restarts the timeout.
     */
    public void start() {
        post(new Runnable() {
            @Override
            public void run() {
                removeCallbacks(mTimeoutTask);
                postDelayed(mTimeoutTask, FIND_ME_TIMEOUT);
                if (changeState(true)) {
                    mRingtone = RingtoneManager.getRingtone(mContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
                    if (mRingtone != null) {
                        mRingtone.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
                        mRingtone.setLooping(true);
                        mRingtone.play();
                    }
                    Vibrator vibrator = mContext.getSystemService(Vibrator.class);
                    if (vibrator != null) {
                        vibrator.vibrate(VibrationEffect.createWaveform(VIBRATION_PATTERN, 0));
                    }
                }
            }
        });
    }

    /**
     * 鳴動を停止する. Stopping while silent does nothing.
     */
    public void stop() {
        post(new Runnable() {
            @Override
            public void run() {
                removeCallbacks(mTimeoutTask);
                if (changeState(false)) {
                    if (mRingtone != null) {
                        mRingtone.stop();
                        mRingtone = null;
                    }
                    Vibrator vibrator = mContext.getSystemService(Vibrator.class);
                    if (vibrator != null) {
                        vibrator.cancel();
                    }
                }
            }
        });
    }

    /**
     * Sets the state and tells the listeners when it changed.
     *
     * @return true when the state changed
     */
    private boolean changeState(boolean aIsFinding) {
        synchronized (this) {
            if (mIsFinding == aIsFinding) {
                return false;
            }
            mIsFinding = aIsFinding;
        }
        for (IFindMeStateListener listener : mListeners) {
            listener.onChangedFindMeState(aIsFinding);
        }
        return true;
    }
}
