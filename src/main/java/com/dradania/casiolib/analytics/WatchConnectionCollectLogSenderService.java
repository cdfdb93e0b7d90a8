/*
 * Runs as an IntentService that handles queued send and cleanup requests one at a time on its
 * worker thread. Send collects every stored connection log into one value, uploads it through the
 * Firebase wrapper under a UTC date and push key, and deletes those rows only in the completion
 * callback. Cleanup deletes rows older than a configured hold period. Both actions read their
 * settings from the Firebase wrapper and return early when it is null.
 * WatchConnectionCollectLogInfo triggers send after each successful insert.
 */
package com.dradania.casiolib.analytics;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.firebase.Firebase;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * 時計接続情報収集ログ（各時計接続時に書き込まれるログ）送信サービス<br>
 * WatchConnectionCollectLogSenderService <br>
 * IntentService.
 */
public class WatchConnectionCollectLogSenderService extends IntentService {

    /**
     * These action strings are only matched inside this class, so their text matters only for
     * telling the two actions apart.
     */
    private static final String ACTION_SEND = "com.dradania.gshockplus.analytics.action.FOO";
    private static final String ACTION_CLEANUP = "com.dradania.gshockplus.analytics.action.CLEANUP";
    /**
     * Day-level key for the upload path, formatted in UTC in handleActionSend.
     */
    private static final String FORMAT_YYYYMMDD = "yyyyMMdd";

    /**
     * 時計接続情報収集ログ送信サービス<br>
     * コンストラクタ
     */
    public WatchConnectionCollectLogSenderService() {
        super("WatchConnectionCollectLogSenderService");
    }

    /**
     * Start this service to perform action with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     * @param context this
     */
    public static void startActionSend(final Context context) {
        Intent i = new Intent(context, WatchConnectionCollectLogSenderService.class);
        i.setAction(ACTION_SEND);
        // Starting goes through a shared helper; onCreate pairs with it by entering the foreground
        // when the helper reports that this is required.
        CasioLibUtil.startService(context, i);
    }

    /**
     * Start this service to perform cleanup action with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     * @param context this
     */
    public static void startActionCleanup(final Context context) {
        Intent i = new Intent(context, WatchConnectionCollectLogSenderService.class);
        i.setAction(ACTION_CLEANUP);
        CasioLibUtil.startService(context, i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // When the platform requires a foreground service, startForeground has to be called soon
        // after the service starts, which is why it happens in onCreate before any intent is
        // handled.
        if (CasioLibUtil.isNeedStartForegroundService()) {
            Log.d(Log.Tag.OTHER,"startForeground: " + this.getClass().getName());
            CasioLibUtil.startForeground(this,true);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or an unknown action is ignored without doing any work.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SEND.equals(action)) {
                // 情報収集が無効な場合は何もしない
                // 条件によりリポジトリ書き込み
                handleActionSend();
            } else if (ACTION_CLEANUP.equals(action)) {
                // 有効期限切れログ削除
                handleActionCleanup();
            }
        }
    }

    /**
     * Handle action Send in the provided background thread with the provided
     * parameters.
     */
    private void handleActionSend() {
        // The order of checks is: wrapper present, collection enabled, pending logs in the send
        // window, and a non-empty list. The first check that fails ends the send quietly.
        Firebase fb = CasioLib.getInstance().getFirebase();
        if (fb == null) {
            return;
        }

        // --- 情報収集が無効な場合は何もしない ---
        if (!fb.getBoolean("watch_connection_collect_enabled")) {
            return;
        }

        // DBヘルパー取得
        final CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();

        // 条件によりリポジトリ書き込み
        // 設定：watch_connection_collect_send（記録継続時間）
        long currentTime = TimeCorrectInfo.getInstance().currentTimeMillis();
        // The setting is in minutes; for example, a value of 60 gives a start time one hour before
        // now, and the helper decides from that boundary whether a send is due.
        long startTime = currentTime - TimeUnit.MINUTES.toMillis(fb.getLong("watch_connection_collect_send"));
        if (!dbHelper.hasWatchConnectionCollectLogToSend(startTime)) {
            return;
        }
        // 時計接続情報収集ログを取得
        final List<WatchConnectionCollectLogInfo> watchConnectionCollectLogList = dbHelper.getWatchConnectionCollectLogList();
        // An empty list can still occur after the pending check passed, so this guard prevents an
        // empty upload.
        if (watchConnectionCollectLogList.isEmpty()) {
            return;
        }
        WatchConnectionCollectLogValue collectLog = new WatchConnectionCollectLogValue();
        for (WatchConnectionCollectLogInfo info : watchConnectionCollectLogList) {
            collectLog.AddLog(new WatchConnectionCollectLogItem(info));
        }
        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_YYYYMMDD, Locale.ENGLISH);
        sdf.setTimeZone(TimeCorrectInfo.getCommonTimeZoneUTC()); // UTC基準
        // The date comes from the same currentTime used for the send window, so both describe the
        // same instant in UTC.
        final String date = sdf.format(TimeCorrectInfo.getCommonDate(currentTime));
        final String pushKey = fb.getWatchConnectionCollectLogKey(date);
        // Produces text such as "date/key. Num=3" for the request and completion log lines.
        final String logMessage =  date + "/" + pushKey + ". Num=" + watchConnectionCollectLogList.size();
        Log.d(Log.Tag.FILE, "FB:WC:Request:" + logMessage);
        // Rows are deleted only after completion and only those in the captured list, so a failed
        // upload keeps them for a later send, and rows inserted meanwhile are not removed.
        fb.putWatchConnectionCollectLog(date, pushKey, collectLog, watchConnectionCollectLogList.size(), new Runnable() {
            @Override
            public void run() {
                // フローログを記録
                TimeCorrectInfo.getInstance().addFlowLog("FB:WC:Complete:" + logMessage);
                Log.d(Log.Tag.FILE, "FB:WC:Complete:" + logMessage);
                // アップロード済みデータを削除
                for (WatchConnectionCollectLogInfo info : watchConnectionCollectLogList) {
                    dbHelper.deleteWatchConnectionCollectLog(info.mId);
                }
            }
        });

    }

    /**
     * Handle action cleanup in the provided background thread with the provided
     * parameters.
     */
    private void handleActionCleanup() {
        // DBヘルパー取得
        CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
        // Cleanup also needs the wrapper, because the hold period comes from its settings.
        Firebase fb = CasioLib.getInstance().getFirebase();

        // 要求：時計接続情報収集ログ取得 有効期限切れのログ削除
        if (fb == null) {
            return;
        }
        // The hold setting is also in minutes; rows before the resulting start time count as
        // expired and are deleted.
        long startTime = TimeCorrectInfo.getInstance().currentTimeMillis() - TimeUnit.MINUTES.toMillis(fb.getLong("watch_connection_collect_hold"));
        dbHelper.deleteWatchConnectionCollectLogExpired(startTime);
    }
}
