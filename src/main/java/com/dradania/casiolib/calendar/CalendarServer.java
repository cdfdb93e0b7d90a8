/*
 * Keeps exactly one timer pending on the GATT client service for the next calendar reminder, and
 * when it fires sends that event's title to the connected watch as an alert. Once the connection
 * setup finishes, a content observer is registered and the notification preference decides whether
 * to schedule or cancel. Calendar changes seen by the observer, and each fired timer, run
 * setScheduleAlarm again, which queries the provider and replaces the timer only when the nearest
 * reminder differs from mSetAlarmTimerInfo. mSetAlarmTimerInfo and mFinishedConfiguration are
 * shared between the observer path and the timer path under mCalenderLockObject; close cancels the
 * timer and unregisters the observer.
 */
package com.dradania.casiolib.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Instances;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;

import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteCasioAlertNotificationService;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.ble.common.ScheduledTaskService;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * カレンダー機能の制御を行うクラス.
 */
public class CalendarServer implements ICasioLibServer {
    /**
     * 通知する文字列.
     */
	private static final String NOTIFY_STRING_IN_UNKNOWN_SCHEDULE_TITLE = "Calendar";

    /**
     * Event情報取得時のプロジェクション.
     */
    private static final String[] INSTANCE_PROJECTION = new String[] {Instances.EVENT_ID, Instances.BEGIN,
                                                                      Instances.TITLE};

    /**
     * Reminders情報取得時のプロジェクション.
     */
    private static final String[] REMINDERS_PROJECTION = new String[] {Reminders.MINUTES};

    /** 最大チェック対象予定件数 */
    private static final int CHECK_EVENT_SIZE = 100;

    /**
     * 時計側スケジュールをセットする時間（アラーム通知時間の 何秒前にセットするか）.
     */
    private static final long TIME_TO_SET_EARLY_A_TIMER = TimeUnit.SECONDS.toMillis(5);

    /**
     * アラーム通知情報クラス.
     */
    private final class AlarmEventInfo {
        /** integerのbit数. */
        private static final int INTEGER_BIT_SIZE = 32;
        /** hashCode デフォルト値. */
        private static final int HASHCODE_DEFAULT_VALUE = 17;
        /** hashCode 乗算数 */
        private static final int HASHCODE_TIMES_NUMBER = 31;

        /** イベントID */
        private long mId = 0;
        /** 予定の開始時間 */
        private long mBeginMillis = 0;
        /** リマインダー時間（開始時間の何ミリ秒前に通知するか） */
        private long mReminderMillis = 0;
        /** アラーム通知文字列 */
        private String mTitle = null;

        /**
         * このオブジェクトを初期化する.
         */
        private void clear() {
            // Resetting to all zeros is what isEmpty treats as "no timer set", and it also makes
            // the next equals check against a found reminder fail, so the following
            // setScheduleAlarm schedules again.
            mId = 0;
            mBeginMillis = 0;
            mReminderMillis = 0;
            mTitle = null;
        }

        /**
         * 予定の開始時間を返す.
         *
         * @return 予定の開始時間
         */
        private long getBeginMillis() {
            return mBeginMillis;
        }

        /**
         * リマインダー時間を返す.
         *
         * @return リマインダー時間
         */
        private long getReminderMillis() {
            return mReminderMillis;
        }

        /**
         * アラーム通知文字列を返す.
         *
         * @return アラーム通知文字列
         */
        private String getTitle() {
            return mTitle;
        }

        /**
         * このオブジェクトが空（未設定）かを判定する.
         *
         * @return 空（未設定）である場合は {@code true}、そうでない場合は {@code false}
         */
        private boolean isEmpty() {
            // The title is not checked here; only the three numeric fields decide emptiness.
            return mId == 0 && mBeginMillis == 0 && mReminderMillis == 0;
        }

        /**
         * 指定されたアラーム通知情報を自身に設定する.
         *
         * @param info    アラーム通知情報
         */
        private void set(AlarmEventInfo info) {
            // Copies field by field so mSetAlarmTimerInfo stays the same final instance that the
            // lock-guarded code reads.
            mId = info.mId;
            mBeginMillis = info.mBeginMillis;
            mReminderMillis = info.mReminderMillis;
            mTitle = info.mTitle;
        }

        /**
         * 予定の開始時間を設定する.
         *
         * @param mBeginMillis    予定の開始時間
         */
        private void setBeginMillis(long mBeginMillis) {
            this.mBeginMillis = mBeginMillis;
        }

        /**
         * ID を設定する.
         *
         * @param mId ID
         */
        private void setId(long mId) {
            this.mId = mId;
        }

        /**
         * リマインダー時間を設定する.
         *
         * @param mReminderMillis リマインダー時間
         */
        private void setReminderMillis(long mReminderMillis) {
            this.mReminderMillis = mReminderMillis;
        }

        /**
         * アラーム通知文字列を設定する.
         *
         * @param mTitle アラーム通知文字列
         */
        private void setTitle(String mTitle) {
            this.mTitle = mTitle;
        }

        /*
         * (非 Javadoc)
         *
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof AlarmEventInfo)) {
                return false;
            }
            AlarmEventInfo other = (AlarmEventInfo) obj;
            // Identity is event id, begin time and reminder offset; the title is left out, so a
            // title-only change compares equal and the pending timer, which holds the title it was
            // built with, is kept.
            if (mId != other.mId) {
                return false;
            }
            if (mBeginMillis != other.mBeginMillis) {
                return false;
            }
            if (mReminderMillis != other.mReminderMillis) {
                return false;
            }
            return true;
        }

        /*
         * (非 Javadoc)
         *
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            int resultHashCode = HASHCODE_DEFAULT_VALUE;
            // Each long is folded to an int by XORing its high and low 32 bits, then combined with
            // the 17/31 scheme over the same three fields equals uses, keeping the two consistent.
            resultHashCode = HASHCODE_TIMES_NUMBER * resultHashCode + (int) (mId ^ (mId >>> INTEGER_BIT_SIZE));
            resultHashCode = HASHCODE_TIMES_NUMBER * resultHashCode + (int) (mBeginMillis ^ (mBeginMillis >>> INTEGER_BIT_SIZE));
            resultHashCode = HASHCODE_TIMES_NUMBER * resultHashCode + (int) (mReminderMillis ^ (mReminderMillis >>> INTEGER_BIT_SIZE));
            return resultHashCode;
        }
    }

    /**
     * スケジュール通知時間になったら動作するタイマータスククラス.
     *
     */
    private class AlarmTimerTask implements Runnable {
        /** Handler. */
        private final Handler mHandler = new Handler();

        /** 通知文字列. */
        private final String mTitle;

        /**
         * コンストラクタ.
         *
         * @param title 通知文字列
         */
        public AlarmTimerTask(String title) {
            // The Handler field is created with the Looper of the thread that constructs this
            // task, so run() hands the work to that thread rather than doing it on the scheduler's
            // thread.
            mTitle = title;
        }

        /*
         * (非 Javadoc)
         *
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {
            // Everything, including the follow-up rescheduling, runs on the Handler's thread.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // ログ出力
                    Calendar calendar = TimeCorrectInfo.getDeviceCalendar();
                    // Logs the actual firing time, which is meant to be five seconds before the
                    // reminder time.
                    Log.d(Log.Tag.USER, "AlarmTimerTask " + calendar.get(Calendar.DATE) + "日" + calendar.get(Calendar.HOUR_OF_DAY) + "時"
                            + calendar.get(Calendar.MINUTE) + "分" + calendar.get(Calendar.SECOND) + "秒" + calendar.get(Calendar.MILLISECOND));

                    // Taken so the configuration flag and the stored alarm are not changed by the
                    // observer path while the alert is sent.
                    synchronized (mCalenderLockObject) {
                        // 接続シーケンス終了後、通知処理を行う .
                        if (mFinishedConfiguration) {
                            // 通知する文字列を決定する.
                            String writeAlertText = NOTIFY_STRING_IN_UNKNOWN_SCHEDULE_TITLE;
                            // A null or empty title keeps the default text "Calendar".
                            if (!TextUtils.isEmpty(mTitle)) {
                                // 時計で表示できる文字列に変換する.
                                CasioLibUtil.DeviceType deviceType = mConnectWatchClient.getDeviceType();
                                // The title is converted for the connected device type; if the
                                // converted text contains a substitute character, the default
                                // "Calendar" text is sent instead.
                                writeAlertText = CasioLibUtil.convertToDisplayString(mTitle, deviceType);
                                // 変換不可文字が存在する場合
                                if (CasioLibUtil.getIndexOfSubstituteChar(writeAlertText, 18) >= 0) {
                                    // 既定の通知文字列にする.
                                    writeAlertText = NOTIFY_STRING_IN_UNKNOWN_SCHEDULE_TITLE;
                                }
                            }

                            // アラート送信
                            RemoteCasioAlertNotificationService casioANS = mConnectWatchClient.getCasioAlertNotificationService();
                            // Without the alert notification service nothing is sent, but the
                            // stored alarm is still cleared below.
                            if (casioANS != null) {
                                casioANS.writeNewAlert((byte) 7, (byte) 1, writeAlertText);
                            }
                        }
                        // Cleared whether or not an alert was sent, so the fired reminder is no
                        // longer seen as "already set" by the following setScheduleAlarm.
                        mSetAlarmTimerInfo.clear();

                    }

                    // 次のアラームを設定する.
                    setScheduleAlarm();
                }
            });
        }
    }

    /**
     * GATT Client サービスオブジェクト.
     */
    private final GattClientService mGattClientService;

    /**
     * BLE 接続クライアントインスタンス.
     */
    private final ConnectWatchClient mConnectWatchClient;

    /**
     * 接続シーケンス終了フラグ.
     */
    private boolean mFinishedConfiguration = false;

    /**
     * Content Provider Observer.
     */
    private final ContentObserver mContentObserver;

    /**
     * スレッドロックオブジェクト.
     */
    private final Object mCalenderLockObject = new Object();

    /**
     * セット済みアラーム情報.
     */
    private final AlarmEventInfo mSetAlarmTimerInfo = new AlarmEventInfo();

    /**
     * コンストラクタ.
     *
     * @param gattClienService GATT Client サービスオブジェクト
     * @param connCli BLE 接続クライアントインスタンス
     * @param mainHandler Observer の Looper を取得する Handler
     */
    public CalendarServer(GattClientService gattClienService, ConnectWatchClient connCli, Handler mainHandler) {
        // The observer is only built here; it is registered in onFinishedConfiguration, so no
        // change notifications arrive before then.
        mGattClientService = gattClienService;
        mConnectWatchClient = connCli;
        // Callbacks run on the Looper of the passed handler.
        mContentObserver = new ContentObserver(new Handler(mainHandler.getLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);
                // Only URIs under the calendar provider authority trigger a refresh.
                if (uri.toString().startsWith("content://com.android.calendar")) {
                    Calendar calendar = TimeCorrectInfo.getDeviceCalendar();
                    Log.d(Log.Tag.OTHER, "onChange " + calendar.get(Calendar.DATE) + "日" + calendar.get(Calendar.HOUR_OF_DAY) + "時"
                            + calendar.get(Calendar.MINUTE) + "分" + calendar.get(Calendar.SECOND) + "秒" + calendar.get(Calendar.MILLISECOND));
                    // Goes through the preference check before touching the timer.
                    onCalenderChanged();
                }
            }
        };
    }

    /**
     * カレンダーアラームタイマーを全てキャンセルして、内部情報を初期化する.
     */
    private void cancelScheduleAlarm() {
        synchronized (mCalenderLockObject) {
            // The task type is built from the same "private/calendar" key and device that
            // setScheduleAlarm schedules with, so this removes the pending calendar timer.
            mGattClientService.cancel(ScheduledTaskService.getType("private/calendar", mConnectWatchClient.getDevice()));

            if (mSetAlarmTimerInfo.isEmpty()) {
                Log.d(Log.Tag.USER, "cancelScheduleAlarm cancel Timer [ nil ]");
            } else {
                // Rebuilds the firing time used when scheduling: begin minus reminder minus five
                // seconds, e.g. begin 10:00:00 with a 15-minute reminder gives 09:44:55.
                Calendar calendar = TimeCorrectInfo.getDeviceCalendar(mSetAlarmTimerInfo.getBeginMillis() - mSetAlarmTimerInfo.getReminderMillis()
                        - TIME_TO_SET_EARLY_A_TIMER);
                Log.d(Log.Tag.USER, "cancelScheduleAlarm cancel Timer [" + calendar.get(Calendar.DATE) + "日" + calendar.get(Calendar.HOUR_OF_DAY)
                        + "時" + calendar.get(Calendar.MINUTE) + "分" + calendar.get(Calendar.SECOND) + "秒" + calendar.get(Calendar.MILLISECOND) + "]");

            }
            // Clearing here lets the next setScheduleAlarm schedule even the same reminder again.
            mSetAlarmTimerInfo.clear();
        }
    }

    /**
     * 指定の時刻よりも先にある一番近いアラーム情報を取得する.<br>
     * アラームがセットされていない場合もしくは指定時刻よりも前にあるアラームしかない場合は {@code null} を返却する.
     *
     * @param timeMillis ミリ秒単位の時刻情報
     * @return アラーム情報
     */
    private AlarmEventInfo getNearestAlarmEventInfo(long timeMillis) {
        // Initialize.
        long alertDateTimeMillis = Long.MAX_VALUE;
        // Filled in only when a reminder passes the filter below; otherwise it is replaced by null
        // at the end.
        AlarmEventInfo resultAlarmfo = new AlarmEventInfo();

        ContentResolver cr = mGattClientService.getContentResolver();

        // WHERE clause.
        Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
        // The Instances URI carries the search range as two path ids, begin time then end time;
        // here from timeMillis with no upper bound.
        ContentUris.appendId(builder, timeMillis);
        ContentUris.appendId(builder, Long.MAX_VALUE);
        // Only instances starting at or after timeMillis are read, and the sort string appends a
        // limit, so at most the first 100 instances by begin time are examined.
        String whereClause = Instances.BEGIN + ">=" + timeMillis;
        // ORDER BY clause
        String sortOrder = Instances.BEGIN + " asc limit " + CHECK_EVENT_SIZE;

        // Retrieve Events.
        Cursor cursor = cr.query(builder.build(), INSTANCE_PROJECTION, whereClause, null, sortOrder);
        // Column indices are looked up once, in the order of INSTANCE_PROJECTION.
        int eventIdIndex = cursor.getColumnIndex(Instances.EVENT_ID);
        int dtstartColumn = cursor.getColumnIndex(Instances.BEGIN);
        int titleColumn = cursor.getColumnIndex(Instances.TITLE);
        while (cursor.moveToNext()) {
            long eventId = cursor.getLong(eventIdIndex);
            long beginTimeMillis = cursor.getLong(dtstartColumn);
            String title = cursor.getString(titleColumn);

            // Retrieve Reminders.
            Cursor remCursor = Reminders.query(cr, eventId, REMINDERS_PROJECTION);
            // Each instance's reminders are read through its event id; an event may have several,
            // one, or none.
            int minutesColumn = remCursor.getColumnIndex(Reminders.MINUTES);
            while (remCursor.moveToNext()) {
                // Minutes before begin become an absolute alarm time, e.g. begin 10:00 with 15
                // minutes gives 09:45.
                long scheduledTimeMillis = TimeUnit.MINUTES.toMillis(remCursor.getLong(minutesColumn));
                long alermTimeMillis = beginTimeMillis - scheduledTimeMillis;
                // 一番小さい値を設定する.
                // 指定時刻よりも未来の値を設定する.
                if (alertDateTimeMillis > alermTimeMillis && alermTimeMillis > timeMillis) {
                    // Keeps the earliest alarm strictly later than timeMillis; on equal times the
                    // first one read wins because the comparison is strict.
                    alertDateTimeMillis = alermTimeMillis;
                    resultAlarmfo.setId(eventId);
                    resultAlarmfo.setBeginMillis(beginTimeMillis);
                    resultAlarmfo.setReminderMillis(scheduledTimeMillis);
                    resultAlarmfo.setTitle(title);
                }
            }
            // Each reminder cursor is closed inside the loop before the next instance is read.
            remCursor.close();
        }
        cursor.close();

        // 通知時間が更新されていない場合は、抽出なしでnullを返す.
        if (alertDateTimeMillis == Long.MAX_VALUE) {
            // The untouched Long.MAX_VALUE sentinel means no reminder qualified.
            resultAlarmfo = null;
        }

        return resultAlarmfo;
    }

    /**
     * 時計側のカレンダースケジュールアラームを更新する.
     */
    private void onCalenderChanged() {
        Log.d(Log.Tag.OTHER, "onCalenderChanged");
        // When disabled, nothing is changed here; the existing timer stays until
        // onCalendarNotificationChanged or close cancels it.
        if (!CasioLibPrefs.isEnabledCalendarNotification(mGattClientService)) {
            Log.d(Log.Tag.USER, "no notify schedule's alarm. calendar notification setting is false.");
            return;
        }

        // アラーム設定.
        setScheduleAlarm();
    }

    /**
     * 時計側のカレンダースケジュールアラームを更新する.
     */
    private void setScheduleAlarm() {
        // 現在の時刻を取得する.
        TimeCorrectInfo correctInfo = TimeCorrectInfo.getInstance();
        // Device time comes from TimeCorrectInfo, the same clock used for the log timestamps.
        long currentTimeMillis = correctInfo.getDeviceCurrentTimeMillis();

        // 次のスケジュールアラームがあるかを検索する.
        long checkTimeMillis = currentTimeMillis + TIME_TO_SET_EARLY_A_TIMER;
        // Searching from now plus five seconds skips reminders whose early-fire point has already
        // passed, so the computed delay below is always positive.
        AlarmEventInfo nearAlarmInfo = getNearestAlarmEventInfo(checkTimeMillis);

        // With no qualifying reminder, the else branch always cancels, so a stale timer never
        // outlives its reminder.
        if (nearAlarmInfo != null) {
            // cancelScheduleAlarm takes the same monitor again; Java monitors are reentrant, so
            // the nested lock does not block.
            synchronized (mCalenderLockObject) {
                // Same event id, begin and reminder means the pending timer already matches, so it
                // is kept as is.
                if (nearAlarmInfo.equals(mSetAlarmTimerInfo)) {
                    // 既に同じアラームがセットされている場合は何もしない.
                    return;
                }

                // 一番近いものが存在する場合は setting on.
                // 置き換える前に一度キャンセルする.
                cancelScheduleAlarm();

                // Delay is alarm time minus now minus five seconds, e.g. now 09:00:00 and alarm
                // 09:45:00 give 2,695,000 ms, firing at 09:44:55.
                mSetAlarmTimerInfo.set(nearAlarmInfo);
                long diffTimeMillis = mSetAlarmTimerInfo.getBeginMillis() - mSetAlarmTimerInfo.getReminderMillis() - currentTimeMillis
                        - TIME_TO_SET_EARLY_A_TIMER;
                // Scheduled under the same task type that cancelScheduleAlarm removes, with the
                // title captured now.
                mGattClientService.schedule(ScheduledTaskService.getType("private/calendar", mConnectWatchClient.getDevice()),
                        new AlarmTimerTask(mSetAlarmTimerInfo.getTitle()), diffTimeMillis);

                // ログ出力.
                Calendar calendar = TimeCorrectInfo.getDeviceCalendar(currentTimeMillis + diffTimeMillis);
                // Logs the absolute firing time rebuilt from now plus the delay.
                Log.d(Log.Tag.USER, "setScheduleAlarm set Timer [" + calendar.get(Calendar.DATE) + "日" + calendar.get(Calendar.HOUR_OF_DAY) + "時"
                        + calendar.get(Calendar.MINUTE) + "分" + calendar.get(Calendar.SECOND) + "秒" + calendar.get(Calendar.MILLISECOND) + "]");
            }

        } else {
            // 対象がないので一度必ずキャンセルしておく.
            cancelScheduleAlarm();
        }
    }

    /**
     * Cancels the pending timer before unregistering the observer.
     */
    @Override
    public void close() {
        cancelScheduleAlarm();

        // Content Provider Observer登録解除.
        mGattClientService.getContentResolver().unregisterContentObserver(mContentObserver);
    }

    /**
     * カレンダーのスケジュールアラーム通知設定変更時処理.
     */
    public void onCalendarNotificationChanged() {
        // Called both on a preference change and at the end of onFinishedConfiguration.
        Log.d(Log.Tag.USER, "onCalendarNotificationChanged");
        // 設定OFFだと通知しない.
        if (CasioLibPrefs.isEnabledCalendarNotification(mGattClientService)) {
            // OFF時に止めているのでON時にアラームを更新する.
            setScheduleAlarm();
        } else {
            // Turning the preference off removes the pending timer and clears the stored alarm.
            cancelScheduleAlarm();
        }
    }

    /**
     * Registers for calendar changes, marks the configuration finished, then applies the
     * notification preference.
     */
    @Override
    public void onFinishedConfiguration(ConnectWatchClient.ConnectType connType, int status) {
        // Content Provider Observer登録.
        ContentResolver cr = mGattClientService.getContentResolver();
        // Observes only the Reminders URI, with notifyForDescendants false.
        cr.registerContentObserver(CalendarContract.Reminders.CONTENT_URI, false, mContentObserver);

        // アラーム処理と重なる場合の為にロックオブジェクトを利用.
        synchronized (mCalenderLockObject) {
            // Written under the lock because the timer task reads the flag under the same lock
            // before sending.
            mFinishedConfiguration = true;
        }

        // 通知設定に応じてアラームを更新する.
        onCalendarNotificationChanged();
    }
}
