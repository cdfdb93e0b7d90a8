/*
 * Checks every configured mail account through PopMailClient and writes each new mail's writing
 * data to the connected watch as an e-mail category alert. checkMail copies the account list, sets
 * a countdown of expected results and switches to CHECKING. Each account's result is posted to
 * mHandler and handled in onFinishedCheck, which writes the alert and counts down. At zero the
 * state goes back to IDLE and, unless closed, the next check is scheduled. onFinishedConfiguration
 * starts this cycle and close cancels it. The lock on mMailAccountInfoList guards the list, the
 * CHECKING test and the countdown together.
 */
package com.dradania.casiolib.email;

import android.os.Handler;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.MailAccountInfo;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteCasioAlertNotificationService;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.ble.common.ScheduledTaskService;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

/**
 * メール機能の制御を行うクラス.<br>
 * Checks the app's mail accounts on their POP3 servers and writes the sender of new mail to the
 * watch as an e-mail alert. A fully linked watch is checked every {@link #CHECK_INTERVAL} ms; a
 * watch that triggers the check itself is checked each time it finishes connecting; the app may
 * ask for a check at any time with {@link #checkMail()}.
 */
public class MailServer implements ICasioLibServer {

    /**
     * 状態.
     */
    public enum State {
        /** 待機中 */
        IDLE,
        /** メールチェック中 */
        CHECKING
    }

    /**
     * 状態変化通知用リスナー.
     */
    public interface IOnStateChangedListener {
        void onStateChanged(State state);
    }

    /** 定期チェックの間隔. */
    private static final long CHECK_INTERVAL = TimeUnit.MINUTES.toMillis(15);

    /** 電波の回復を待つ時間. */
    private static final long WAIT_RADIO_ON_MILLIS = TimeUnit.SECONDS.toMillis(10);

    /** Alert Notification のカテゴリ: Email. */
    private static final byte ALERT_CATEGORY_EMAIL = 1;

    private final GattClientService mGattClientService;
    private final ConnectWatchClient mConnectWatchClient;
    private final boolean mEnablePeriodicCheck;
    private final boolean mTriggerFromWatch;
    private final Handler mHandler;
    private final PopMailClient mPopMailClient;
    /**
     * A copy-on-write set lets changeState iterate while other threads add or remove listeners,
     * without a ConcurrentModificationException.
     */
    private final Set<IOnStateChangedListener> mListeners = new CopyOnWriteArraySet<>();
    /**
     * Also serves as the lock for the state test in checkMail and for mRemainingChecks.
     */
    private final List<MailAccountInfo> mMailAccountInfoList = new ArrayList<>();
    private State mState = State.IDLE;
    /**
     * The number of account results still expected in the running check. checkMail sets it and
     * onFinishedCheck lowers it by one per result.
     */
    private int mRemainingChecks = 0;
    /**
     * Volatile because close may run on a different thread from the mHandler thread that reads it
     * in onFinishedCheck.
     */
    private volatile boolean mClosed = false;

    /**
     * コンストラクタ.
     *
     * @param service GATT Client サービス
     * @param client 接続先の時計
     * @param enablePeriodicCheck 定期チェックを行うかどうか
     * @param triggerFromWatch 時計の接続でチェックを行うかどうか
     * @param handler 結果を処理するハンドラ
     */
    public MailServer(GattClientService service, ConnectWatchClient client, boolean enablePeriodicCheck,
            boolean triggerFromWatch, Handler handler) {
        mGattClientService = service;
        mConnectWatchClient = client;
        mEnablePeriodicCheck = enablePeriodicCheck;
        mTriggerFromWatch = triggerFromWatch;
        mHandler = handler;
        mPopMailClient = new PopMailClient(service);
    }

    public void addListener(IOnStateChangedListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(IOnStateChangedListener listener) {
        mListeners.remove(listener);
    }

    public State getState() {
        return mState;
    }

    /**
     * チェックするメールアカウントを設定する.
     *
     * @param list メールアカウント情報
     */
    public void setMailAccountInfoList(List<MailAccountInfo> list) {
        // Locked so that checkMail never copies a list that is halfway replaced.
        synchronized (mMailAccountInfoList) {
            mMailAccountInfoList.clear();
            mMailAccountInfoList.addAll(list);
        }
        CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
        for (MailAccountInfo info : list) {
            dbHelper.addMailAccount(info.getAddress());
        }
    }

    /**
     * 全アカウントのメールチェックを行う. A check asked for while one runs is dropped.
     */
    public void checkMail() {
        final List<MailAccountInfo> accounts;
        synchronized (mMailAccountInfoList) {
            // A check asked for while one runs is dropped. An empty list starts no check, so no
            // next periodic check is scheduled from here.
            if (mState == State.CHECKING || mMailAccountInfoList.isEmpty()) {
                return;
            }
            // Copied so the loop below runs outside the lock, even if setMailAccountInfoList
            // replaces the list meanwhile.
            accounts = new ArrayList<>(mMailAccountInfoList);
            // Set before any request starts, so no callback can count down first. With three
            // accounts it goes 3, 2, 1, 0, and only the third result finishes the check.
            mRemainingChecks = accounts.size();
            changeState(State.CHECKING);
        }
        CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
        for (MailAccountInfo account : accounts) {
            // The newest date reported so far is read again for each check.
            MailAccountInfo info = new MailAccountInfo(account.getAddress(), account.getAccountName(),
                    account.getAccountPassword(), account.getHost(), account.getPort(),
                    dbHelper.getNewestDataMailAccount(account.getAddress()));
            mPopMailClient.checkNewMail(mConnectWatchClient.getDeviceType(), info, true, WAIT_RADIO_ON_MILLIS,
                    false, new IOnFinishedMailCheckListener() {
                        @Override
                        public void onFinishedMailCheck(final NewMailInfo newMailInfo, final ResultCode resultCode) {
                            // The result may arrive on another thread. Posting it makes every
                            // onFinishedCheck, and so the countdown and rescheduling, run on the
                            // mHandler thread.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onFinishedCheck(newMailInfo, resultCode);
                                }
                            });
                        }
                    });
        }
    }

    private void onFinishedCheck(NewMailInfo newMailInfo, ResultCode resultCode) {
        Log.d(Log.Tag.MAIL, "MailServer onFinishedMailCheck() result=" + resultCode + ", info=" + newMailInfo);
        if (newMailInfo != null) {
            RemoteCasioAlertNotificationService service = mConnectWatchClient.getCasioAlertNotificationService();
            // No alert is written when the watch client has no alert notification service, but the
            // result is still counted.
            if (service != null) {
                service.writeNewAlert(ALERT_CATEGORY_EMAIL, (byte) 1, newMailInfo.getWritingData());
            }
        }
        boolean finished;
        synchronized (mMailAccountInfoList) {
            finished = (--mRemainingChecks <= 0);
        }
        if (finished) {
            changeState(State.IDLE);
            // After close no further check is scheduled. The state still returns to IDLE, but
            // close has already cleared the listeners.
            if (!mClosed) {
                schedulePeriodicCheck();
            }
        }
    }

    /**
     * Listeners run on the caller's thread: checkMail's caller, while it holds the list lock, for
     * CHECKING, and the mHandler thread for IDLE.
     */
    private void changeState(State state) {
        mState = state;
        for (IOnStateChangedListener listener : mListeners) {
            listener.onStateChanged(state);
        }
    }

    /**
     * The key depends on the connected device, so close cancels exactly what schedulePeriodicCheck
     * scheduled for this watch.
     */
    private String getScheduledType() {
        return ScheduledTaskService.getType("private/mail_check", mConnectWatchClient.getDevice());
    }

    private void schedulePeriodicCheck() {
        if (mEnablePeriodicCheck) {
            // The runnable posts checkMail to mHandler, so a scheduled check also starts on the
            // handler thread, 15 minutes later.
            mGattClientService.schedule(getScheduledType(), new Runnable() {
                @Override
                public void run() {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            checkMail();
                        }
                    });
                }
            }, CHECK_INTERVAL);
        }
    }

    @Override
    public void close() {
        // Set first so that results still in flight do not schedule a new check after the cancel.
        mClosed = true;
        mGattClientService.cancel(getScheduledType());
        mPopMailClient.close();
        mListeners.clear();
    }

    @Override
    public void onFinishedConfiguration(ConnectWatchClient.ConnectType type, int kindsOfConnection) {
        // A watch that triggers checks is checked at once. Otherwise the first check only follows
        // the schedule, and then only when periodic checks are enabled.
        if (mTriggerFromWatch) {
            checkMail();
        } else {
            schedulePeriodicCheck();
        }
    }
}
