/*
 * Keeps the shared TimeCorrectInfo singleton's time correction data current while global time sync
 * is enabled, driven by intents handed to onCommand and by BLE connection state callbacks.
 * setGlobalTimeSyncEnabled turns the machinery on through resume, which registers broadcast
 * receivers, a phone state listener, an INITIALIZE request and a periodic log task, and turns it
 * off through suspend, which undoes them. Each trigger funnels into updateTimeCorrectInfo, which
 * lets only one TimeCorrectInfoUpdater run at a time. It hands the updater a listener that
 * completes the wakeful intent, sends notifications and records an analytics row plus a
 * comma-separated log line. A randomized AlarmManager timer re-arms the interval update, and a
 * scheduled task purges and uploads the stored rows through Firebase.
 */
package com.dradania.casiolib.gts;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.analytics.AccurateTimeCollectLogInfo;
import com.dradania.casiolib.analytics.AccurateTimeCollectLogItem;
import com.dradania.casiolib.analytics.AccurateTimeCollectLogValue;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.DSTCityInfo;
import com.dradania.casiolib.application.WakefulBroadcastReceiver;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.CityReaderWriter;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.common.IOnConnectionStateChangeListener;
import com.dradania.casiolib.ble.common.IOnExtraBleEventListener;
import com.dradania.casiolib.firebase.Firebase;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * GTSを使用した時刻補正情報の構築クラス。
 */
public class GTSClock implements IOnConnectionStateChangeListener {

    /**
     * Action of the update-request broadcast, used both for one-shot requests from
     * requestUpdateTimeCorrectInfo and for the alarm PendingIntent; each of these intents carries
     * a "reason" extra holding an UpdateReason name.
     */
    private static final String ACTION_UPDATE_TIME_CORRECT_INFO
            = "com.dradania.casiolib.action.UPDATE_TIME_CORRECT_INFO";

    /**
     * Broadcast sent by reportTimezoneChangedWhileConnected when a watch that was connected during
     * a timezone change disconnects; the matching onCommand branch requires its "time-zone-before"
     * extra.
     */
    private static final String ACTION_TIMEZONE_CHANGED_WHILE_CONNECTED
            = "com.dradania.casiolib.action.TIMEZONE_CHANGED_WHILE_CONNECTED";

    private static final String EXTRA_TIMEZONE_AUTO = "timezone_auto";
    private static final String EXTRA_TIMEZONE_BEFORE = "timezone_before";
    public static final String EXTRA_TIMEZONE_AFTER = "timezone_after";

    public static final String ACTION_DEVICE_TIMEZONE_CHANGED
            = "com.dradania.casiolib.action.DEVICE_TIMEZONE_CHANGED";

    /**
     * 日付フォーマット(yyyyMMdd)
     */
    public static final String FORMAT_YYYYMMDD = "yyyyMMdd";

    /**
     * Pattern for the local time fields of the accurate time log, down to milliseconds, always
     * formatted with Locale.ENGLISH.
     */
    public static final String FORMAT_LOG_DATE_TIME = "yyyy/MM/dd HH:mm:ss.SSS";

    /**
     * TimeZone をログに出力する時のフォーマット
     */
    public static final String FORMAT_TIME_ZONE_GMT = "%+d:%02d";

    /**
     * NTP取得間隔最大値(最小値)(秒)
     */
    private static final int NtpInterval_MAX = 45 * 60;
    /**
     * Lower bound of the random alarm delay: 2700 - 900 + 1 = 1801 seconds, so getNtpInterval
     * returns 1801 to 2700 seconds, just over 30 minutes up to 45.
     */
    private static final int NtpInterval_MIN = NtpInterval_MAX - 15 * 60 + 1;

    /**
     * Owning service: the Context for system services, receivers and broadcasts, the source of the
     * watch client list, and the target of the outgoing notifications.
     */
    private final GattClientService mGattClientService;
    /**
     * Performs the actual update; requestUpdateAll reports back through the IOnLoadListener it is
     * given.
     */
    private final TimeCorrectInfoUpdater mTimeCorrectInfoUpdater;
    /**
     * Used only for the alarm jitter in getNtpInterval; the constructor seeds it from the wall
     * clock.
     */
    private final Random mRandom = new Random();
    /**
     * True between resume and suspend; it gates the onCommand branches and decides whether
     * requestUpdateTimeCorrectInfo broadcasts at all.
     */
    private boolean mEnabled = false;
    /**
     * When true, the alarm delay is fixed at 300 seconds instead of the random range.
     */
    private boolean mGlobalTimeSyncTestEnabled;

    /**
     * OSのタイムゾーンの自動設定有効フラグ
     */
    private boolean mTimezoneAuto = true;

    private TimeCorrectInfoUpdateRequestReceiver mUpdateRequestReceiver;
    /**
     * Single-flight guard: set when an update is handed to the updater and cleared in a listener's
     * onLoad or by suspend; while it is set, new requests are answered through onSkipped.
     */
    private boolean isProcessingUpdateTimeCorrectInfo = false;
    private final TelephonyManager mTelephonyManager;
    private BroadcastReceiver mAirplaneModeChangedReceiver;
    private BroadcastReceiver mTimeChangedReceiver;
    private BroadcastReceiver mTimezoneChangedReceiver;
    private BroadcastReceiver mConnectivityChangedReceiver;
    private BroadcastReceiver mBatteryChangedReceiver;
    /**
     * Last known in-service state, initialised in registerReceiver and compared with each
     * connectivity command so that only transitions are handled.
     */
    private boolean mMobileNetworkAreaInside;
    /**
     * Battery percentage and charging flag (1 or 0) copied into each log row; -1 means unknown,
     * which is the value before the first battery broadcast and after unregisterReceiver.
     */
    private int mBatteryLevel;
    private int mIsBatteryCharging;
    /**
     * Created in resume and shut down in suspend; within this class only its state is checked, in
     * updateTimeCorrectInfo.
     */
    private ExecutorService mExecutor;

    /**
     * デバイスのタイムゾーン
     */
    private String mTimezone;

    /**
     * Kept so unregisterListenPhoneState can pass the same instance with LISTEN_NONE.
     */
    private PhoneStateListener mPhoneStateListener;

    /**
     * Only wires collaborators; nothing is registered until setGlobalTimeSyncEnabled(true) runs
     * resume.
     */
    public GTSClock(@NonNull GattClientService service) {
        TimeCorrectInfo.getInstance().addFlowLog("Constructor");
        mGattClientService = service;
        mTelephonyManager = (TelephonyManager) mGattClientService.getSystemService(Context.TELEPHONY_SERVICE);

        mTimeCorrectInfoUpdater = new TimeCorrectInfoUpdater(mGattClientService);
        mRandom.setSeed(System.currentTimeMillis());
    }

    /**
     * suspend runs only when enabled because it unregisters receivers and shuts down the executor,
     * which exist only after resume; unregistering a receiver that was never registered throws
     * IllegalArgumentException. The updater is closed in every case.
     */
    public void terminate() {
        Log.d(Log.Tag.GTS, "terminate()");

        TimeCorrectInfo.getInstance().addFlowLog("Terminate");

        // リソース解放。
        if (mEnabled) {
            suspend();
            mEnabled = false;
        }
        mTimeCorrectInfoUpdater.close();
    }

    /**
     * 時刻補正情報の構築を開始・終了する。
     *
     * @param aEnabled 有効にする時に true。
     */
    public void setGlobalTimeSyncEnabled(boolean aEnabled) {
        Log.d(Log.Tag.GTS, "setGlobalTimeSyncEnabled() aEnabled=" + aEnabled);

        TimeCorrectInfo.getInstance().addFlowLog("set Enabled=" + aEnabled);

        // mEnabled is set before resume because resume sends the INITIALIZE request through
        // requestUpdateTimeCorrectInfo, which broadcasts only when enabled. A call that repeats
        // the current state is only logged, so this method never runs resume or suspend twice in a
        // row.
        if (!mEnabled && aEnabled) {
            resetTimeCorrectInfo();
            mEnabled = true;
            resume();
        } else if (mEnabled && !aEnabled) {
            suspend();
            mEnabled = false;
        } else {
            Log.w(Log.Tag.OTHER, "setGlobalTimeSyncEnabled() aEnabled=" + aEnabled + ", but mEnabled=" + mEnabled);
        }
    }

    /**
     * 時刻更新間隔のテスト
     *
     * @param enabled true の場合、5分
     */
    public void setGlobalTimeSyncTestEnabled(boolean enabled) {
        // Stored for getNtpInterval and forwarded to the updater; the new interval takes effect at
        // the next setNextTask.
        mGlobalTimeSyncTestEnabled = enabled;
        mTimeCorrectInfoUpdater.setGlobalTimeSyncTestEnabled(enabled);
    }

    @Override
    public void onConnectionStateChange(ConnectionStateChangeArgs aConnectionStateChangeArgs) {
        Log.d(Log.Tag.GTS, "GTSClock#onConnectionStateChange aConnectionState=" + aConnectionStateChangeArgs.mConnectionState.name());
        // Connection events only track timezone changes per device: CONNECTED clears the device's
        // flag, and DISCONNECTED reports a change that happened while it was connected so it can
        // be applied once the link is gone.
        switch (aConnectionStateChangeArgs.mConnectionState) {
            case CONNECTED:
                // 接続成功時の処理。
                TimeCorrectInfo.getInstance().resetTimeZoneChangedWhileConnected(aConnectionStateChangeArgs.mDevice);
                break;

            case DISCONNECTED:
                // 切断された時の処理。
                if (TimeCorrectInfo.getInstance().isTimeZoneChangedWhileConnected(aConnectionStateChangeArgs.mDevice)) {
                    reportTimezoneChangedWhileConnected(aConnectionStateChangeArgs.mDevice);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onChangedAdvertiseState(WatchInfo watchInfo) {
        // do nothing
    }

    @Override
    public void onBluetoothStateChange(int aState) {
        // do nothing
    }

    /**
     * Dispatches on the "action" extra rather than on the intent's own action. Handlers that start
     * an update return early and leave completing the wakeful intent to the listener's onLoad or
     * onSkipped; the airplane-on and out-of-service handlers complete it themselves, and branches
     * that do nothing fall through to the completeWakefulIntent at the end.
     */
    public void onCommand(@NonNull Intent aIntent, ConnectWatchClient.ConnectionState connectionState) {
        String extraAction = aIntent.getStringExtra("action");
        Log.d(Log.Tag.GTS, "GTSClock.onCommand() extraAction=" + extraAction);

        // 常時接続のデバイスが接続中かどうか
        boolean isConnectBigdipperOrCatalog2Connected = false;
        // Becomes true when any client whose device type reports isPartTimeLinkAndAlwaysConnect is
        // CONNECTED; such a link lets updates run even when connectionState is not DISCONNECTED.
        List<ConnectWatchClient> connectWatchClientList = mGattClientService.getConnectWatchClientList();
        for (ConnectWatchClient connectWatchClient : connectWatchClientList) {
            if (connectWatchClient.getDeviceType().isPartTimeLinkAndAlwaysConnect()) {
                if (connectWatchClient.getConnectionState() == ConnectWatchClient.ConnectionState.CONNECTED) {
                    isConnectBigdipperOrCatalog2Connected = true;
                }
            }
        }

        // action が無い場合は時刻補正情報更新要求として扱う
        switch (extraAction != null ? extraAction : "") {
            case Intent.ACTION_TIMEZONE_CHANGED:
                // タイムゾーンが変更された時の処理。
                if (mEnabled) {
                    // A missing isAutoTimeZone extra counts as automatic, so timezoneOff is false.
                    boolean aIsAutoTimeZone = aIntent.getBooleanExtra("isAutoTimeZone", true);
                    boolean timezoneOff = !aIsAutoTimeZone;

                    String timezoneId;
                    TimeZone timeZone;

                    // Without a time-zone extra the current default zone is used;
                    // TimeZone.getTimeZone returns GMT for an id it does not know.
                    if (aIntent.hasExtra("time-zone")) {
                        timezoneId = aIntent.getStringExtra("time-zone");
                        timeZone = TimeZone.getTimeZone(timezoneId);
                    } else {
                        timeZone = TimeZone.getDefault();
                        timezoneId = timeZone.getID();
                    }

                    TimeCorrectInfo.getInstance().addFlowLog("-----");
                    TimeCorrectInfo.getInstance().addFlowLog("TimeZone Changed");
                    TimeCorrectInfo.getInstance().addFlowLog("check Auto Timezone OFF=" + timezoneOff);
                    TimeCorrectInfo.getInstance().addFlowLog("Set Tz Manually=" + timezoneOff);

                    TimeCorrectInfo.getInstance().setTimeZoneManually(timezoneOff);
                    if (timezoneOff) {
                        TimeCorrectInfo.getInstance().addFlowLog("Set Timezone=" + timezoneId);
                        TimeCorrectInfo.getInstance().setOSTimeZone(timeZone);      //時差を変更
                    } else {
                        TimeCorrectInfo.getInstance().addFlowLog("Set Timezone(and tz-upd-time)=" + timezoneId);
                        TimeCorrectInfo.getInstance().setOSTimeZoneWithUpdateTime(timeZone);      //時差を変更
                    }
                    TimeCorrectInfo.getInstance().addFlowLog("-----");

                    // The update runs now only if the phone side is disconnected or an
                    // isPartTimeLinkAndAlwaysConnect watch is connected; mTimezone, the zone
                    // recorded at start or at the previous change, is passed as the before value.
                    if (ConnectWatchClient.ConnectionState.DISCONNECTED == connectionState ||
                            isConnectBigdipperOrCatalog2Connected) {
                        onDeviceTimezoneChanged(aIntent, aIsAutoTimeZone, mTimezone, timezoneId); //RegisterCityの時差を変更する
                        return;
                    } else {
                        // Otherwise the change is deferred: each listed client except a
                        // disconnected isPartTimeLinkAndAlwaysConnect one is flagged, and the flag
                        // becomes an ACTION_TIMEZONE_CHANGED_WHILE_CONNECTED broadcast when that
                        // device disconnects.
                        List<ConnectWatchClient> gattClientList = mGattClientService.getConnectWatchClientList();
                        for (ConnectWatchClient gattClient : gattClientList) {
                            if (ConnectWatchClient.ConnectionState.DISCONNECTED == gattClient.getConnectionState() &&
                                    gattClient.getDeviceType().isPartTimeLinkAndAlwaysConnect()) {
                                // 常時接続 をデバイスリストから除く
                                continue;
                            }
                            TimeCorrectInfo.getInstance().setTimeZoneChangedWhileConnected(gattClient.getDevice());
                        }
                    }
                }
                break;

            case ACTION_TIMEZONE_CHANGED_WHILE_CONNECTED:
                if (mEnabled) {
                    boolean aIsAutoTimeZone = aIntent.getBooleanExtra("isAutoTimeZone", true);
                    String timezoneBefore;
                    // The before zone is the home city zone captured at disconnect and may be
                    // empty; a missing extra throws. The after zone is whatever TimeCorrectInfo
                    // holds as the OS zone at this moment.
                    if (aIntent.hasExtra("time-zone-before")) {
                        timezoneBefore = aIntent.getStringExtra("time-zone-before");
                    } else {
                        throw new IllegalArgumentException("No time-zone-before extra");
                    }
                    String timezoneAfter = TimeCorrectInfo.getInstance().getOSTimeZone().getID();

                    TimeCorrectInfo.getInstance().addFlowLog("-----");
                    TimeCorrectInfo.getInstance().addFlowLog("TimeZone Changed while connected");
                    TimeCorrectInfo.getInstance().addFlowLog(timezoneBefore + " -> " + timezoneAfter);
                    TimeCorrectInfo.getInstance().addFlowLog("-----");

                    // Unlike the direct timezone branch, an isPartTimeLinkAndAlwaysConnect link
                    // does not allow the update here; only a DISCONNECTED state does.
                    if (ConnectWatchClient.ConnectionState.DISCONNECTED == connectionState) {
                        // 時差を変える
                        onDeviceTimezoneChanged(aIntent, aIsAutoTimeZone, timezoneBefore, timezoneAfter);
                        return;
                    }
                }
                break;

            case Intent.ACTION_AIRPLANE_MODE_CHANGED:
                // 機内モードの変更時の処理。
                if (mEnabled) {
                    if (ConnectWatchClient.ConnectionState.DISCONNECTED == connectionState ||
                            isConnectBigdipperOrCatalog2Connected) {
                        // A missing state extra counts as off. On only releases the wakeful
                        // intent, while off starts an AIRPLANE_MODE_OFF update.
                        if (aIntent.getBooleanExtra("state", false)) {

                            // 機内モード ON
                            onAirplaneModeOn(aIntent);
                        } else {

                            // 機内モード OFF
                            onAirplaneModeOff(aIntent);
                        }
                        return;
                    }
                }
                break;

            case Intent.ACTION_TIME_CHANGED:
                // OSの時刻が変更された時の処理。
                if (mEnabled) {
                    if (ConnectWatchClient.ConnectionState.DISCONNECTED == connectionState ||
                            isConnectBigdipperOrCatalog2Connected) {
                        onDeviceTimeChanged(aIntent);
                        return;
                    }
                }
                break;

            default:
                // STEP-3-1: 時刻補正情報更新要求(ACTION_UPDATE_TIME_CORRECT_INFO)を受信
                // STEP-3-2: 現在時刻を使ってインターネット時刻を取得
                String extraReason = aIntent.getStringExtra("reason");
                Log.d(Log.Tag.GTS, "  extraReason=" + extraReason);
                // valueOf throws NullPointerException for a missing reason and
                // IllegalArgumentException for a name that is not an UpdateReason constant.
                UpdateReason updateReason = UpdateReason.valueOf(extraReason);

                switch (updateReason) {
                    // Demo and operator-change requests restart the timer: the pending alarm is
                    // cancelled, the update runs without checking the connection state, and
                    // setNextTask below arms a fresh delay counted from now. When disabled, a demo
                    // request still gets its completion notification with didUpdate false.
                    case DEMO_MODE:
                    case NETWORK_OPERATOR_CHANGED:
                        if (mEnabled) {
                            cancelNextTask();
                            updateTimeCorrectInfo(updateReason, new UpdateTimeCorrectInfoOnLoadListener(aIntent, updateReason));
                        } else {
                            WakefulBroadcastReceiver.completeWakefulIntent(aIntent);
                            if (updateReason == UpdateReason.DEMO_MODE) {
                                notifyOnGtsUpdated(false);
                            }
                            return;
                        }
                        break;

                    case INITIALIZE:
                    // Initial and timer updates follow the same connection rule as the other
                    // triggers; in either case the break reaches setNextTask, so the periodic
                    // alarm is re-armed even when no update is started.
                    case INTERVAL_TIMER:
                        if (mEnabled && (ConnectWatchClient.ConnectionState.DISCONNECTED == connectionState ||
                                isConnectBigdipperOrCatalog2Connected)) {
                            updateTimeCorrectInfo(updateReason, new UpdateTimeCorrectInfoOnLoadListener(aIntent, updateReason));
                        } else {
                            WakefulBroadcastReceiver.completeWakefulIntent(aIntent);
                        }
                        break;

                    case AIRPLANE_MODE_OFF:
                    case INSIDE_SERVICE_AREA_DETECTED:
                    case DEVICE_TIME_CHANGED:
                    case DEVICE_TIMEZONE_CHANGED:
                        // In this class these reasons are passed straight to updateTimeCorrectInfo
                        // by the handlers; arriving as a broadcast reason they are rejected.
                        throw new IllegalArgumentException("");

                    default:
                        return;
                }

                setNextTask();
                return;

            case ConnectivityManager.CONNECTIVITY_ACTION:
                // 圏内/圏外が変わった時の処理。
                if (mEnabled) {
                    if (ConnectWatchClient.ConnectionState.DISCONNECTED == connectionState ||
                            isConnectBigdipperOrCatalog2Connected) {
                        // A missing isInside extra counts as inside. Only a change from the stored
                        // state acts, outside to inside starting an update and inside to outside
                        // just logging, and the new state is stored afterwards.
                        boolean insideMobileNetworkArea = aIntent.getBooleanExtra("isInside", true);
                        if (!mMobileNetworkAreaInside && insideMobileNetworkArea) {

                            // 圏外->圏内
                            onInsideServiceAreaDetected(aIntent);
                        } else if (mMobileNetworkAreaInside && !insideMobileNetworkArea) {

                            // 圏内->圏外
                            onOutsideServiceAreaDetected(aIntent);
                        }
                        mMobileNetworkAreaInside = insideMobileNetworkArea;
                        return;
                    }
                }
                break;
        }

        WakefulBroadcastReceiver.completeWakefulIntent(aIntent);
    }

    /**
     * The launch time and executor are set up first, the auto timezone setting is read, then
     * registerReceiver installs the receivers and sends the INITIALIZE request. If AUTO_TIME_ZONE
     * cannot be read, mTimezoneAuto keeps its previous value.
     */
    private void resume() {
        Log.d(Log.Tag.GTS, "resume()");

        // GTSクロック開始時刻を保存
        TimeCorrectInfo.getInstance().setLaunchRealtimeNow();

        // Executor 生成。
        mExecutor = Executors.newSingleThreadExecutor();

        // OS の auto_time_zone の値を取得する。
        try {
            mTimezoneAuto = (Settings.Global.getInt(mGattClientService.getContentResolver(), Settings.Global.AUTO_TIME_ZONE) == 1);
        } catch (Settings.SettingNotFoundException e) {
            Log.e(Log.Tag.GTS, "Failed to get AUTO_TIME_ZONE settings.", e);
        }

        registerReceiver();
        registerListenPhoneState();

        // アクセス時刻収集ログ送信周期設定
        Firebase firebase = CasioLib.getInstance().getFirebase();
        // The log task is scheduled only when Firebase is available; delay and period come from
        // remote config in minutes, so 60 becomes 3,600,000 ms. Cancelling the tag first leaves a
        // single schedule after repeated resumes.
        if (firebase != null) {
            long firstTime = TimeUnit.MINUTES.toMillis(firebase.getLong("accurate_time_collect_delay"));
            long period = TimeUnit.MINUTES.toMillis(firebase.getLong("accurate_time_collect_period"));

            Log.d(Log.Tag.GTS, "PollingLogDbTask delay=" + firstTime + ", period=" + period);
            mGattClientService.cancel("private/gts_log");
            mGattClientService.schedule("private/gts_log", new PollingLogDbTask(), firstTime, period);
        }
    }

    /**
     * Undoes resume: receivers and the phone listener are removed, the alarm is cancelled,
     * TimeCorrectInfo is reset, the executor is interrupted and the single-flight flag is cleared
     * so the next resume can start an update at once.
     */
    private void suspend() {
        Log.d(Log.Tag.GTS, "suspend()");

        unregisterReceiver();
        unregisterListenPhoneState();
        releaseTimer();
        resetTimeCorrectInfo();
        mExecutor.shutdownNow();
        isProcessingUpdateTimeCorrectInfo = false;

        // アクセス時刻収集ログ送信周期設定解除
        mGattClientService.cancel("private/gts_log");
    }

    /**
     * デモモード用に時刻補正情報の更新を要求する。
     */
    public void requestUpdateTimeCorrectInfoForDemoMode() {
        requestUpdateTimeCorrectInfo(UpdateReason.DEMO_MODE);
    }

    /**
     * Removes every comma so a field cannot add a column to the comma-separated log line, e.g.
     * "1,234" becomes "1234".
     */
    private static String trimComma(@NonNull String text) {
        return text.replace(",", "");
    }

    /**
     * 次のタスクを登録する。
     */
    private void setNextTask() {
        Log.Tag tag = Log.Tag.GTS;

        Log.d(tag, "setNextTask()");

        long interval = getNtpInterval();

        Log.d(tag, "  delay=" + interval);

        TimeCorrectInfo.getInstance().addFlowLog("Set Next Timer delay=" + interval);

        AlarmManager alarmManager = (AlarmManager) mGattClientService.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP ties the trigger to wall-clock time; a 1801 second delay fires 1,801,000 ms
        // after now. From KitKat on, set may be batched, so setExact is used there.
        long triggerAtMillis = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(interval);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, createPendingIntent());
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, createPendingIntent());
        }
    }

    /**
     * 更新タイマとして使用したAlarmManagerを解放する。
     */
    private void releaseTimer() {
        cancelNextTask();
    }

    /**
     * cancel matches PendingIntents by request code and Intent.filterEquals, which compares action
     * and package but not extras, so a freshly built intent finds the one armed by setNextTask.
     */
    private void cancelNextTask() {
        AlarmManager alarmManager = (AlarmManager) mGattClientService.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(createPendingIntent());
    }

    /**
     * Request code -1 with FLAG_UPDATE_CURRENT makes repeated calls map to the same PendingIntent,
     * refreshing its extras; the reason carried is INTERVAL_TIMER.
     */
    private PendingIntent createPendingIntent() {
        Intent intent = new Intent(ACTION_UPDATE_TIME_CORRECT_INFO);
        intent.setPackage(mGattClientService.getPackageName());
        intent.putExtra("reason", UpdateReason.INTERVAL_TIMER.name());

        return PendingIntent.getBroadcast(mGattClientService, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    private void dumpAccurateTimeLog(@NonNull String str) {
        String[] array = str.split(",");
        for (int i = 0; i < array.length; i++) {
            Log.d(Log.Tag.GTS, String.valueOf(i + 1) + ") " + array[i]);
        }
    }

    /**
     * 時刻補正情報の再構築をリクエストする。
     *
     * @param updateReason UpdateReason
     */
    private void requestUpdateTimeCorrectInfo(UpdateReason updateReason) {
        // Requests travel as a broadcast restricted to this package. When disabled nothing is
        // sent; only a demo request is answered, with didUpdate false.
        Log.d(Log.Tag.GTS, "requestUpdateTimeCorrectInfo() aUpdateReason=" + updateReason);

        if (mEnabled) {
            Intent intent = new Intent(ACTION_UPDATE_TIME_CORRECT_INFO);
            intent.setPackage(mGattClientService.getPackageName());
            intent.putExtra("reason", updateReason.name());

            mGattClientService.sendBroadcast(intent);
        } else if (updateReason == UpdateReason.DEMO_MODE) {
            notifyOnGtsUpdated(false);
        }
    }

    /**
     * 時刻補正情報の再構築を行う。
     *
     * @param updateReason     UpdateReason
     * @param onLoadListener   Listener
     */
    private void updateTimeCorrectInfo(UpdateReason updateReason, TimeCorrectInfoUpdater.IOnLoadListener onLoadListener) {

        TimeCorrectInfo.getInstance().addFlowLog("----------");

        // This check only logs; the update continues whether or not the executor is usable.
        if (mExecutor == null || mExecutor.isShutdown() || mExecutor.isTerminated()) {
            Log.e(Log.Tag.GTS, "GTSClock#updateTimeCorrectInfo() Can not use mExecutor");
        }

        // A request arriving while an update is in flight is not queued: its listener's onSkipped
        // releases its intent right away.
        if (isProcessingUpdateTimeCorrectInfo) {
            Log.d(Log.Tag.GTS, String.format("updateTimeCorrectInfo(%s) ignored.", updateReason.getUpdateReason()));
            onLoadListener.onSkipped();
        } else {
            Log.d(Log.Tag.GTS, String.format("updateTimeCorrectInfo(%s)", updateReason.getUpdateReason()));
            TimeCorrectInfo.getInstance().addFlowLog(String.format("Update (%s) Started.", updateReason.getUpdateReason()));

            // The flag is set before requestUpdateAll so that any request arriving meanwhile is
            // skipped. The Handler created below binds to the calling thread's Looper, so this
            // must run on a thread that has one.
            isProcessingUpdateTimeCorrectInfo = true;

            // STEP-3-5: OSの現在時刻と補正時刻の差分値を登録
            mTimeCorrectInfoUpdater.requestUpdateAll(onLoadListener, new Handler());
        }
    }

    /**
     * Passes true when the OS AUTO_TIME_ZONE setting is 0, meaning the timezone is set manually;
     * if the setting cannot be read, false is passed.
     */
    private void resetTimeCorrectInfo() {
        boolean tzFlag = false;
        try {
            tzFlag = (Settings.Global.getInt(mGattClientService.getContentResolver(), Settings.Global.AUTO_TIME_ZONE) == 0);
        } catch (Settings.SettingNotFoundException e) {
            Log.e(Log.Tag.GTS, "Failed to get AUTO_TIME_ZONE settings.", e);
        }

        TimeCorrectInfo.getInstance().reset(tzFlag);
    }

    /**
     * The update-request receiver is registered before the INITIALIZE broadcast is sent so that
     * this first request has a receiver.
     */
    private void registerReceiver() {
        // STEP-3-1: 時刻補正情報更新要求(ACTION_UPDATE_TIME_CORRECT_INFO)を受信
        mUpdateRequestReceiver = new TimeCorrectInfoUpdateRequestReceiver();
        mGattClientService.registerReceiver(mUpdateRequestReceiver, new IntentFilter(ACTION_UPDATE_TIME_CORRECT_INFO));

        requestUpdateTimeCorrectInfo(UpdateReason.INITIALIZE);

        mAirplaneModeChangedReceiver = new AirplaneModeChangedReceiver();
        mGattClientService.registerReceiver(mAirplaneModeChangedReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));

        mTimeChangedReceiver = new TimeChangedReceiver();
        mGattClientService.registerReceiver(mTimeChangedReceiver, new IntentFilter(Intent.ACTION_TIME_CHANGED));

        // タイムゾーン変更検出用Receiver生成
        mTimezoneChangedReceiver = new TimezoneChangedReceiver();

        // OSのタイムゾーンから時差を設定
        TimeZone zone = TimeZone.getDefault();
        // Seeds mTimezone, the before value of the next direct timezone change, and seeds
        // TimeCorrectInfo's city from the same OS zone.
        mTimezone = zone.getID();
        TimeCorrectInfo.getInstance().addFlowLog("[Init] Set TzDST Tz=" + mTimezone);
        // ここでCityInfoの時差と、夏時間フラグを更新する。
        CityInfo cityInfo = DstWatchStateValuesCreator.getHTCityInfo(zone);
        TimeCorrectInfo.getInstance().setCityInfoByOsTimezoneAtInitialize(cityInfo);

        // タイムゾーン変更検出用Receiver登録
        mGattClientService.registerReceiver(mTimezoneChangedReceiver, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));

        // 接続中のタイムゾーン変更通知用Receiver登録
        mGattClientService.registerReceiver(mTimezoneChangedReceiver, new IntentFilter(ACTION_TIMEZONE_CHANGED_WHILE_CONNECTED));

        // 圏内/圏外 データ接続できない領域に入ったことを検知
        mMobileNetworkAreaInside = ConnectivityChangedReceiver.isMobileNetworkAreaInside(mGattClientService);
        // The current in-service state is read before the receiver is registered, so the first
        // connectivity command is compared against the real state.
        mConnectivityChangedReceiver = new ConnectivityChangedReceiver();
        mGattClientService.registerReceiver(mConnectivityChangedReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // バッテリー情報受信用BroadcastReceiver設定
        // 電池残量(%)/充電中かの取得
        mBatteryChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra gives -1, and any negative level or scale marks the level
                // unknown. Other scales are converted to percent, e.g. level 150 with scale 200
                // gives 150 * 100 / 200 = 75.
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

                if ((level >= 0) && (scale >= 0)) {
                    if (scale == 100) {
                        mBatteryLevel = level;
                    } else {
                        // %表記になるようにスケール調整をする
                        mBatteryLevel = level * 100 / scale;
                    }
                } else {
                    mBatteryLevel = -1;
                }

                if (status >= 0) {
                    // Only CHARGING counts as 1; full, discharging and the other known statuses
                    // give 0.
                    mIsBatteryCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING) ? 1 : 0;
                } else {
                    mIsBatteryCharging = -1;
                }
            }
        };

        // Reset to unknown just before registering; ACTION_BATTERY_CHANGED is sticky, so the
        // receiver gets the current values right after registration.
        mBatteryLevel = -1;
        mIsBatteryCharging = -1;

        mGattClientService.registerReceiver(mBatteryChangedReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Mirrors registerReceiver, so it must run only after that method; the battery fields go back
     * to unknown.
     */
    private void unregisterReceiver() {
        mGattClientService.unregisterReceiver(mUpdateRequestReceiver);
        mGattClientService.unregisterReceiver(mAirplaneModeChangedReceiver);
        mGattClientService.unregisterReceiver(mTimeChangedReceiver);
        mGattClientService.unregisterReceiver(mTimezoneChangedReceiver);
        mGattClientService.unregisterReceiver(mConnectivityChangedReceiver);
        mGattClientService.unregisterReceiver(mBatteryChangedReceiver);

        // バッテリ情報を初期化
        mBatteryLevel = -1;
        mIsBatteryCharging = -1;
    }

    /**
     * SIMオペレータの変更を監視する。
     * 変更されていれば時刻補正情報の更新を要求する。
     */
    private void registerListenPhoneState() {

        // Only onCellInfoChanged acts: with the SIM ready, an operator that differs from the saved
        // one requests a NETWORK_OPERATOR_CHANGED update and then saves the new value, so one
        // change triggers one request.
        mPhoneStateListener = new PhoneStateListener() {

            @Override
            public void onCellInfoChanged(List<CellInfo> cellInfo) {
                super.onCellInfoChanged(cellInfo);
                Log.d(Log.Tag.GTS, "onCellInfoChanged()");

                if (mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                    String nowSimOperator = mTelephonyManager.getSimOperator();
                    String savedSimOperator = TimeCorrectInfo.getInstance().getSimOperator();

                    Log.d(Log.Tag.GTS, "  nowSimOperator=" + nowSimOperator);
                    Log.d(Log.Tag.GTS, "  savedSimOperator=" + savedSimOperator);

                    if (!TextUtils.equals(nowSimOperator, savedSimOperator)) {
                        requestUpdateTimeCorrectInfo(UpdateReason.NETWORK_OPERATOR_CHANGED);
                        TimeCorrectInfo.getInstance().setSimOperator(nowSimOperator);
                    }
                }
            }

            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                super.onSignalStrengthsChanged(signalStrength);
            }
        };

        // SIMオペレータをセット
        if (mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            // Saving the operator before listening means a cell info callback for the same SIM
            // requests nothing.
            TimeCorrectInfo.getInstance().setSimOperator(mTelephonyManager.getSimOperator());
        }
        // Callbacks are requested only when both phone state and coarse location permissions are
        // granted; without them, operator changes are not watched.
        if ((ContextCompat.checkSelfPermission(mGattClientService, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(mGattClientService, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CELL_INFO | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }
    }

    private void unregisterListenPhoneState() {
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * 次回時刻更新の実行間隔を取得する。
     *
     * @return 間隔<sec>
     */
    private long getNtpInterval() {
        // Example: nextInt(900) returning 0 gives 1801 seconds, and returning 899 gives 2700
        // seconds.
        long interval;

        if (mGlobalTimeSyncTestEnabled) {
            // 5 分(秒)
            interval = 300;
        } else {
            // 最小 30 分
            // 最大 45 分まで ランダム(秒)
            interval = mRandom.nextInt(NtpInterval_MAX - NtpInterval_MIN + 1) + NtpInterval_MIN;
        }

        return interval;
    }

    /**
     * GTSが更新された事を通知する。
     *
     * @param didUpdate 更新された場合true
     */
    private void notifyOnGtsUpdated(boolean didUpdate) {
        mGattClientService.notifyOnGtsUpdated(didUpdate);
    }

    /**
     * The ids are only logged; the notification carries the CityInfo that TimeCorrectInfo holds
     * for GTS, with type CHANGE.
     */
    private void notifyTimezoneChanged(String beforeId, String afterId) {
        Log.d(Log.Tag.GTS, "notifyTimezoneChanged() tz-before=" + beforeId + ", tz-after=" + afterId);

        CityInfo cityInfo = TimeCorrectInfo.getInstance().getGtsCityInfo().getCityInfo();
        mGattClientService.notifyOnAppTimeZoneChanged(IOnExtraBleEventListener.ChangeTimeZoneType.CHANGE, cityInfo);
    }

    /**
     * Same notification path as notifyTimezoneChanged, with type CHANGE_UNKNOWN.
     */
    private void notifyUnknownTimezone() {
        Log.d(Log.Tag.GTS, "notifyUnknownTimezone() unknown");

        CityInfo cityInfo = TimeCorrectInfo.getInstance().getGtsCityInfo().getCityInfo();
        mGattClientService.notifyOnAppTimeZoneChanged(IOnExtraBleEventListener.ChangeTimeZoneType.CHANGE_UNKNOWN, cityInfo);
    }

    /**
     * Runs when a flagged watch disconnects. The before zone sent is the timezone id of the
     * watch's home city read from its WatchInfo, or an empty string when the city or its id is
     * missing.
     */
    private void reportTimezoneChangedWhileConnected(BluetoothDevice device) {
        Log.d(Log.Tag.GTS, "reportTimezoneChangedWhileConnected() aDevice=" + device);
        if (mEnabled) {
            Intent intent = new Intent(ACTION_TIMEZONE_CHANGED_WHILE_CONNECTED);
            intent.setPackage(mGattClientService.getPackageName());

            WatchInfo watchInfo = mGattClientService.getWatchInfo(device);
            DSTCityInfo dstCityInfo = CityReaderWriter.getHTCity(watchInfo);
            CityInfo cityInfo = dstCityInfo == null ? null : dstCityInfo.getCityInfo();

            String timezone = "";
            if (cityInfo != null) {
                if (cityInfo.getTimeZoneId() != null) {
                    timezone = cityInfo.getTimeZoneId();
                }
            }
            intent.putExtra("time-zone-before", timezone);

            mGattClientService.sendBroadcast(intent);
        }
    }

    /**
     * 機内モードが ON になった時の処理。
     *
     * @param intent Intent
     */
    private void onAirplaneModeOn(Intent intent) {
        // Only releases the wakeful intent; no update is started.
        Log.d(Log.Tag.GTS, "onAirplaneModeOn()");

        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * 機内モードが OFF になった時の処理。
     *
     * @param intent Intent
     */
    private void onAirplaneModeOff(Intent intent) {
        Log.d(Log.Tag.GTS, "onAirplaneModeOff()");

        UpdateReason updateReason = UpdateReason.AIRPLANE_MODE_OFF;
        updateTimeCorrectInfo(updateReason, new UpdateTimeCorrectInfoOnLoadListener(intent, updateReason));
    }

    /**
     * 圏外->圏内になった時の処理。
     *
     * @param intent Intent
     */
    private void onInsideServiceAreaDetected(Intent intent) {
        Log.d(Log.Tag.GTS, "onInsideServiceAreaDetected()");

        UpdateReason updateReason = UpdateReason.INSIDE_SERVICE_AREA_DETECTED;
        updateTimeCorrectInfo(updateReason, new UpdateTimeCorrectInfoOnLoadListener(intent, updateReason));
    }

    /**
     * 圏内->圏外になった時の処理。
     *
     * @param intent Intent
     */
    private void onOutsideServiceAreaDetected(Intent intent) {
        // Only writes the flow log and releases the wakeful intent; no update is started.
        Log.d(Log.Tag.GTS, "onOutsideServiceAreaDetected()");

        TimeCorrectInfo.getInstance().addFlowLog("-----");
        TimeCorrectInfo.getInstance().addFlowLog("(Outside detected)");
        TimeCorrectInfo.getInstance().addFlowLog("-----");

        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * タイムゾーン変更時の時刻補正情報更新を行う。
     *
     * @param aIntent    Intent
     * @param aTimezoneAuto タイムゾーン自動設定フラグ
     * @param aTzBefore 変更前のTimezone
     * @param aTzAfter 遷移先のTimezone
     */
    private void onDeviceTimezoneChanged(Intent aIntent, boolean aTimezoneAuto, final String aTzBefore, final String aTzAfter) {
        // Uses its own listener so the before and after ids and the auto flag reach onLoad, where
        // mTimezone and mTimezoneAuto are updated.
        Log.d(Log.Tag.GTS, "onDeviceTimezoneChanged()" +
                " aIsAutoTimeZone=" + aTimezoneAuto +
                ", aTimezoneBefore=" + aTzBefore +
                ", aTimezoneAfter=" + aTzAfter);

        UpdateReason updateReason = UpdateReason.DEVICE_TIMEZONE_CHANGED;
        updateTimeCorrectInfo(updateReason, new UpdateTimeCorrectInfoByTimezoneChangedOnLoadListener(aIntent, updateReason, aTimezoneAuto, aTzBefore, aTzAfter));

    }

    /**
     * OSの時刻が変更された時の処理を行う。
     *
     * @param intent Intent
     */
    private void onDeviceTimeChanged(Intent intent) {
        Log.d(Log.Tag.GTS, "onDeviceTimeChanged()");

        // 端末時刻が変更された場合 端末時刻の補正を行う
        UpdateReason updateReason = UpdateReason.DEVICE_TIME_CHANGED;
        updateTimeCorrectInfo(updateReason, new UpdateTimeCorrectInfoOnLoadListener(intent, updateReason));
    }

    /**
     * 時刻補正情報更新の完了リスナー。
     */
    private class UpdateTimeCorrectInfoOnLoadListener implements TimeCorrectInfoUpdater.IOnLoadListener {
        private final Intent mIntent;
        private final UpdateReason mUpdateReason;

        public UpdateTimeCorrectInfoOnLoadListener(Intent aIntent, UpdateReason aUpdateReason) {
            mIntent = aIntent;
            mUpdateReason = aUpdateReason;
        }

        @NonNull
        @Override
        public UpdateReason getUpdateReason() {
            return mUpdateReason;
        }

        @Override
        public void onLoad(@NonNull Result result) {
            Log.d(Log.Tag.GTS, "GTSClock.UpdateTimeCorrectInfoOnLoadListener#onLoad()");

            // Clearing the guard here lets updateTimeCorrectInfo start the next request.
            isProcessingUpdateTimeCorrectInfo = false;

            callCompleteWakefulIntent(mIntent);

            // An unknown timezone takes precedence over a changed one, so at most one timezone
            // notification is sent.
            if (result.isUnknownTimeZone()) {

                // 不明なタイムゾーンの場合
                notifyUnknownTimezone();
            } else if (result.isTimezoneChanged()) {
                notifyTimezoneChanged(null, TimeCorrectInfo.getInstance().getCityInfo().getTimeZoneId());

            }

            TimeCorrectInfo.getInstance().addFlowLog("Update (" + mUpdateReason.getUpdateReason() + ") finished.");
            TimeCorrectInfo.getInstance().addFlowLog("----------");

            // === GTS更新ログ出力開始 ===
            addAccurateTimeLog(result);

            // Sent after the log row is written, with didUpdate true even when the result reports
            // failed steps.
            notifyOnGtsUpdated(true);
        }

        @Override
        public void onSkipped() {
            callCompleteWakefulIntent(mIntent);

            TimeCorrectInfo.getInstance().addFlowLog("Update (" + mUpdateReason.getUpdateReason() + ") skipped.");
            TimeCorrectInfo.getInstance().addFlowLog("----------");

            notifyOnGtsUpdated(false);
        }
    }

    /**
     * Null-safe wrapper that logs the intent's action, action extra and reason before releasing
     * it.
     */
    private static void callCompleteWakefulIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String extraAction = intent.getStringExtra("action");
            String extraReason = intent.getStringExtra("reason");
            Log.d(Log.Tag.GTS, "GTSClock.UpdateTimeCorrectInfoOnLoadListener#completeWakefulIntent()"
                    + " action=" + action + " extraAction=" + extraAction + " extraReason=" + extraReason);

            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * タイムゾーン変更による時刻補正情報更新の完了リスナー。
     */
    private class UpdateTimeCorrectInfoByTimezoneChangedOnLoadListener implements TimeCorrectInfoUpdater.IOnLoadListener {
        private final Intent mIntent;
        private final UpdateReason mUpdateReason;
        private final boolean mTimezoneAuto;
        private final String mTimezoneBefore;
        private final String mTimezoneAfter;

        public UpdateTimeCorrectInfoByTimezoneChangedOnLoadListener(Intent aIntent, UpdateReason aUpdateReason, boolean aTimezoneAuto, String aTimezoneBefore, String aTimezoneAfter) {
            mIntent = aIntent;
            mUpdateReason = aUpdateReason;
            mTimezoneAuto = aTimezoneAuto;
            mTimezoneBefore = aTimezoneBefore;
            mTimezoneAfter = aTimezoneAfter;
        }

        @NonNull
        @Override
        public UpdateReason getUpdateReason() {
            return mUpdateReason;
        }

        @Override
        public void onLoad(@NonNull Result result) {

            Log.d(Log.Tag.GTS, "GTSClock.UpdateTimeCorrectInfoByTimezoneChangedOnLoadListener#onLoad()");

            isProcessingUpdateTimeCorrectInfo = false;

            callCompleteWakefulIntent(mIntent);

            boolean mIsTzDSTUpdateFailed = TimeCorrectInfo.getInstance().isTzDSTUpdateFailed();
            CityInfo afterCityInfo = TimeCorrectInfo.getInstance().getCityInfo();
            // The after id prefers the CityInfo produced by the update; if the timezone/DST step
            // failed or no CityInfo exists, the id from the triggering change is used.
            String tzAfterId = (!mIsTzDSTUpdateFailed && afterCityInfo != null) ? afterCityInfo.getTimeZoneId() : mTimezoneAfter;

            if (result.isUnknownTimeZone()) {

                // 不明なタイムゾーンの場合
                notifyUnknownTimezone();
            } else if (result.isTimezoneChanged()) {
                // The auto flag from the trigger is stored only when the result reports an actual
                // change.
                GTSClock.this.mTimezoneAuto = mTimezoneAuto;
                notifyTimezoneChanged(mTimezoneBefore, tzAfterId);
            }

            //時差IDが変ったかにかかわらず設定を行う
            mTimezone = tzAfterId;

            TimeCorrectInfo.getInstance().addFlowLog("Update (" + mUpdateReason.getUpdateReason() + ") finished.");
            TimeCorrectInfo.getInstance().addFlowLog("----------");

            // Timezone 切替時のログ
            addAccurateTimeLog(result);

            notifyOnGtsUpdated(true);
        }

        @Override
        public void onSkipped() {
            callCompleteWakefulIntent(mIntent);

            TimeCorrectInfo.getInstance().addFlowLog("Update (" + mUpdateReason.getUpdateReason() + ") skipped.");
            TimeCorrectInfo.getInstance().addFlowLog("----------");

            notifyOnGtsUpdated(false);
        }
    }

    /**
     * Log送信の実行を行う Runnable。
     */
    private class PollingLogDbTask implements Runnable {

        @Override
        public void run() {
            // Each run first deletes expired rows, then uploads only when
            // accurate_time_collect_enabled is set, and finally calls fetchRemoteConfig.
            Log.d(Log.Tag.GTS, "PollingLogDbTask run()");

            Firebase firebase = CasioLib.getInstance().getFirebase();
            if (firebase == null) {
                return;
            }

            // 期限切れのログを削除する。
            executeCleanupLogDb();

            // GTSログの送信
            if (firebase.getBoolean("accurate_time_collect_enabled")) {
                executeCheckLogDb();
            }

            firebase.fetchRemoteConfig();
        }
    }

    /**
     * GTSログを送信する。
     */
    private void executeCheckLogDb() {
        // Uploads only when the DB helper reports rows to send for the cutoff, which is the
        // corrected current time minus accurate_time_collect_send minutes (30 gives 1,800,000 ms
        // earlier); then the full list from getAccurateTimeCollectLogList is sent as one batch.
        Firebase firebase = CasioLib.getInstance().getFirebase();
        if (firebase == null) {
            return;
        }

        CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
        long currentTimeMillis = TimeCorrectInfo.getInstance().currentTimeMillis();
        long date = currentTimeMillis - TimeUnit.MINUTES.toMillis(firebase.getLong("accurate_time_collect_send"));
        boolean hasLog = dbHelper.hasAccurateTimeCollectLogToSend(date);
        if (!hasLog) {
            return;
        }

        final List<AccurateTimeCollectLogInfo> accurateTimeCollectLogList = dbHelper.getAccurateTimeCollectLogList();      // レコード一括取得
        if (accurateTimeCollectLogList.isEmpty()) {
            return;
        }

        // The day key is the UTC calendar day of the corrected current time, formatted as
        // yyyyMMdd.
        SimpleDateFormat format = new SimpleDateFormat(FORMAT_YYYYMMDD, Locale.ENGLISH);
        TimeZone utc = TimeCorrectInfo.getCommonTimeZoneUTC();
        format.setTimeZone(utc);
        final String strYMD = format.format(TimeCorrectInfo.getCommonDate(currentTimeMillis));

        AccurateTimeCollectLogValue value = new AccurateTimeCollectLogValue();
        for (AccurateTimeCollectLogInfo info : accurateTimeCollectLogList) {
            value.AddLog(new AccurateTimeCollectLogItem(info));
        }

        String key = firebase.getAccurateTimeCollectLogKey(strYMD);
        final String strKey = key;
        final String logMessage = strYMD + "/" + strKey + ". Num=" + accurateTimeCollectLogList.size();
        TimeCorrectInfo.getInstance().addFlowLog("FB:ATS:Request:" + logMessage);
        Log.d(Log.Tag.FILE, "FB:ATS:Request:" + logMessage);

        final CasioLibDBHelper finalDbHelper = dbHelper;
        // Rows are deleted by id only in the completion callback and only those in the captured
        // list, so rows added during the upload stay for the next run; until the callback runs,
        // the sent rows remain stored.
        firebase.putAccurateTimeCollectLog(strYMD, strKey, value, accurateTimeCollectLogList.size(), new Runnable() {
            @Override
            public void run() {
                TimeCorrectInfo.getInstance().addFlowLog("FB:ATS:Complete:" + logMessage);
                Log.d(Log.Tag.FILE, "FB:ATS:Complete:" + logMessage);

                for (AccurateTimeCollectLogInfo info : accurateTimeCollectLogList) {
                    finalDbHelper.deleteAccurateTimeCollectLog(info.mId);
                }
            }
        });

    }

    /**
     * 期限切れのGTSログを削除する。
     */
    private void executeCleanupLogDb() {
        // Deletes rows older than the corrected current time minus accurate_time_collect_hold
        // minutes.
        CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();

        Firebase firebase = CasioLib.getInstance().getFirebase();
        if (firebase == null) {
            return;
        }

        long date = TimeCorrectInfo.getInstance().currentTimeMillis() - TimeUnit.MINUTES.toMillis(firebase.getLong("accurate_time_collect_hold"));
        dbHelper.deleteAccurateTimeCollectLogExpired(date);
    }

    /**
     * 更新理由。
     */
    public enum UpdateReason {
        /**
         * Each constant carries a short label used in flow and debug logs; the numeric code
         * written to the analytics log comes from convertUpdateReasonToString.
         */
        INITIALIZE("Init"), // 初期化
        DEMO_MODE("DemoMode"), // デモモード
        INTERVAL_TIMER("Timer"), // 一定間隔
        NETWORK_OPERATOR_CHANGED("Operator"), // ネットワークオペレータの変更を検出
        AIRPLANE_MODE_OFF("Airplane"), // 機内モードOFF
        INSIDE_SERVICE_AREA_DETECTED("Inside"), // 圏内を検出
        DEVICE_TIME_CHANGED("TimeChange"), // 時刻の変更を検出
        DEVICE_TIMEZONE_CHANGED("Timezone"); // タイムゾーンの変更を検出

        private final String mUpdateReason;

        UpdateReason(String aUpdateReason) {
            mUpdateReason = aUpdateReason;
        }

        public String getUpdateReason() {
            return mUpdateReason;
        }
    }

    /**
     * Formats a corrected time in the current CityInfo's offset, adding the DST difference when
     * summer time applies at that instant. The offset is treated as minutes: 540 gives "+9:00",
     * and -570 gives hour -9 and min 30, so "-9:30". Returns null when no CityInfo is set.
     */
    @Nullable
    private String getLocalTimeString(long compensatedTime) {
        String dispLocalTime = null;
        CityInfo cityInfo = TimeCorrectInfo.getInstance().getCityInfo();
        if (cityInfo != null) {
            int timeZone = cityInfo.getTimeZone(null);
            int dstDiff = cityInfo.getDstDiff(null);
            boolean isSummerTime = cityInfo.isSummerTime(compensatedTime, null);

            if (isSummerTime) {
                timeZone += dstDiff;
            }
            int hour = timeZone / 60;
            int min = Math.abs(timeZone % 60);
            String zoneStr = String.format(Locale.ENGLISH, FORMAT_TIME_ZONE_GMT, hour, min);
            TimeZone tz = TimeCorrectInfo.getCommonTimeZoneGMT(zoneStr);

            SimpleDateFormat format = new SimpleDateFormat(FORMAT_LOG_DATE_TIME, Locale.ENGLISH);
            Calendar calendar = TimeCorrectInfo.getCommonCalendar(tz);
            format.setCalendar(calendar);
            Date aDate = new Date(compensatedTime);
            dispLocalTime = format.format(aDate);
        }
        return dispLocalTime;
    }

    /**
     * 時刻情報ログを追加する。
     *
     * @param aResult Result
     */
    private void addAccurateTimeLog(@NonNull Result aResult) {
        // Writes one analytics row to the DB and one comma-separated line to the upload list from
        // the same Result; nothing is recorded unless Firebase exists and
        // accurate_time_collect_enabled is true.
        Firebase firebase = CasioLib.getInstance().getFirebase();
        if (firebase == null || !firebase.getBoolean("accurate_time_collect_enabled")) {
            return;
        }

        String appName = mGattClientService.getApplicationInfo().loadLabel(mGattClientService.getPackageManager()).toString();
        String appVersion = CasioLibUtil.getApplicationVersionName(mGattClientService);

        AccurateTimeCollectLogInfo info = new AccurateTimeCollectLogInfo();
        info.mBatteryLevel = mBatteryLevel;
        info.mIsBatteryCharging = mIsBatteryCharging;
        // Captured once, so the location age and offset age are measured from the same instant in
        // both the row and the line.
        long realtime = SystemClock.elapsedRealtime();

        // 現在時刻 時差取得
        String currentTs;
        // Offset string of the corrected time, kept only when the result used the timezone library
        // and otherwise empty; it is reused as the location diff field.
        String diff = "";
        {
            String dispLocalTime = "";

            CityInfo cityInfo = TimeCorrectInfo.getInstance().getCityInfo();
            // Without a CityInfo the current time field stays empty and the GTS time fields of the
            // row are left unset.
            if (cityInfo != null) {
                int timeZone = cityInfo.getTimeZone(null);
                int dstDiff = cityInfo.getDstDiff(null);

                long compensatedTime = TimeCorrectInfo.getInstance().currentTimeMillis();

                boolean isSummerTime = cityInfo.isSummerTime(compensatedTime, null);

                if (isSummerTime) {
                    timeZone += dstDiff;
                }
                int hour = timeZone / 60;
                int min = Math.abs(timeZone % 60);
                String zoneStr = String.format(Locale.ENGLISH, FORMAT_TIME_ZONE_GMT, hour, min);
                TimeZone tz = TimeCorrectInfo.getCommonTimeZoneGMT(zoneStr);

                if (aResult.isUseTzLib()) {
                    diff = zoneStr;
                }

                SimpleDateFormat format = new SimpleDateFormat(FORMAT_LOG_DATE_TIME, Locale.ENGLISH);
                Calendar calendar = TimeCorrectInfo.getCommonCalendar(tz);
                format.setCalendar(calendar);
                Date aDate = new Date(compensatedTime);
                dispLocalTime = format.format(aDate);

                // CurrentGts を登録
                info.mGtsCurrentTimeMillis = compensatedTime;
                info.mGtsCurrentTime = dispLocalTime;
                info.mIsGtsCurrentSummerTime = isSummerTime ? 1 : 0;
            }
            currentTs = dispLocalTime;
        }

        List<Result.NtpData> ntpList = aResult.getDataList();
        int ntpSize = ntpList.size();

        int linkSpeed = aResult.getWiFiLinkSpeed();
        String loc = convertLocationProviderToString(aResult.getProvider());

        // Each chained assignment fills the DB row and keeps the same value for the line.
        String brand = info.mDeviceBrand = Build.BRAND;
        String manufacturer = info.mDeviceManufacturer = Build.MANUFACTURER;
        String model = info.mDeviceModel = Build.MODEL;
        String version = info.mOSVersion = Build.VERSION.RELEASE;
        info.mAppName = appName;
        info.mAppVersion = appVersion;

        // Integer.valueOf turns the numeric code string into the row's integer, e.g.
        // INTERVAL_TIMER becomes 3.
        info.mGtsUpdateReason = Integer.valueOf(convertUpdateReasonToString(aResult.getUpdateReason()));
        info.mSimOperator = aResult.getSimOperator();

        info.mNetworkType = aResult.getNetworkType();
        info.mConnectionType = aResult.getConnectionType();
        // 値が4桁以上はイレギュラーなのではじく
        info.mWiFiLinkSpeed = Math.min(linkSpeed, 999);

        // 設定
        info.mIsAutoTime = aResult.isAutoTime();
        info.mIsAutoTimeZone = aResult.isAutoTimeZone();

        // TimeZoneID
        info.mTimeZoneID = "";

        // OSTimezone
        long osTimeDevice = TimeCorrectInfo.getDeviceCurrentTimeMillis();
        {
            // The row's OS offset comes from the result's timezone id, with DST evaluated at the
            // device's current time, and the row's city number comes from the same lookup.
            CityInfo resultCityInfo = DstWatchStateValuesCreator.getHTCityInfo(TimeZone.getTimeZone(aResult.getTimeZoneID()));
            int timeZone = resultCityInfo.getTimeZone(null);
            int dstDiff = resultCityInfo.getDstDiff(null);
            boolean isSummerTime = resultCityInfo.isSummerTime(osTimeDevice, null);
            if (isSummerTime) {
                timeZone += dstDiff;
            }
            int hour = timeZone / 60;
            int min = Math.abs(timeZone % 60);
            String zoneStr = String.format(Locale.ENGLISH, FORMAT_TIME_ZONE_GMT, hour, min);
            info.mOSDiff = zoneStr;

            // OSタイムゾーンに対応する都市番号
            info.mCityNo = resultCityInfo.getCityNo();
        }

        String latitude = convertLngLatToString(aResult.getLatitude());
        String longitude = convertLngLatToString(aResult.getLongitude());

        // Provider code 0 leaves the location age unset; otherwise the age is realtime minus the
        // fix's realtime in minutes, capped at 9999, e.g. 3,600,000 ms gives 60.
        info.mLocationProvider = Integer.valueOf(loc);
        if (!"0".equals(loc)) {
            long eTime = aResult.getLocationRealtime();

            long df = realtime - eTime;
            long minutes = Math.min(TimeUnit.MILLISECONDS.toMinutes(df), 9999L);
            info.mLocPastMinutes = minutes;
        }

        // 位置情報による時差
        String gtsDiff;
        {
            gtsDiff = diff;
            info.mLocDiff = gtsDiff;
        }

        // GTS Result
        String result = convertResultToString(aResult.isTzDSTUpdateFailed(), aResult.isOffsetUpdateFailed());
        // Stored as the integer form of the 0 to 3 code from convertResultToString.
        info.mGtsUpdateResult = Integer.valueOf(result);

        // Minutes since the previous OS offset update on the elapsed realtime clock; 0 when none
        // has been recorded.
        long lastTime = TimeCorrectInfo.getInstance().getOSTimeOffsetRealtimePrevious();
        long deltaMinutes = 0;
        {
            if (lastTime != 0) {
                deltaMinutes = TimeUnit.MILLISECONDS.toMinutes(realtime - lastTime);
            }
        }
        info.mOffsetPastMinutes = deltaMinutes;

        // NTP接続回数
        int tryNum = ntpSize;
        {

            // NTP取得回数データ
            info.mNtpDataListNum = tryNum;
        }

        String ntp1RoundTrip = "";
        String ntp1Stratum = "";
        // Up to four NTP samples are recorded in list order; round trips are capped at 9999, and
        // absent samples leave their fields unset in the row and empty in the line.
        if (ntpSize > 0) {
            Result.NtpData ntp = ntpList.get(0);
            long roundtrip = ntp.getRoundtrip();
            int stratum = ntp.getStratum();

            // 値が5桁以上はイレギュラーなのではじく
            ntp1RoundTrip = String.valueOf(Math.min(roundtrip, 9999));
            ntp1Stratum = String.valueOf(stratum);
            info.mNtp1Rtt = Math.min(roundtrip, 9999);
            info.mNtp1Stratum = stratum;
        }

        String ntp2RoundTrip = "";
        String ntp2Stratum = "";
        if (ntpSize > 1) {
            Result.NtpData ntp = ntpList.get(1);
            long roundtrip = ntp.getRoundtrip();
            int stratum = ntp.getStratum();

            // 値が5桁以上はイレギュラーなのではじく
            ntp2RoundTrip = String.valueOf(Math.min(roundtrip, 9999));
            ntp2Stratum = String.valueOf(stratum);
            info.mNtp2Rtt = Math.min(roundtrip, 9999);
            info.mNtp2Stratum = stratum;
        }

        String ntp3RoundTrip = "";
        String ntp3Stratum = "";
        if (ntpSize > 2) {
            Result.NtpData ntp = ntpList.get(2);
            long roundtrip = ntp.getRoundtrip();
            int stratum = ntp.getStratum();

            // 値が5桁以上はイレギュラーなのではじく
            ntp3RoundTrip = String.valueOf(Math.min(roundtrip, 9999));
            ntp3Stratum = String.valueOf(stratum);
            info.mNtp3Rtt = Math.min(roundtrip, 9999);
            info.mNtp3Stratum = stratum;
        }

        String ntp4RoundTrip = "";
        String ntp4Stratum = "";
        if (ntpSize > 3) {
            Result.NtpData ntp = ntpList.get(3);
            long roundtrip = ntp.getRoundtrip();
            int stratum = ntp.getStratum();

            // 値が5桁以上はイレギュラーなのではじく
            ntp4RoundTrip = String.valueOf(Math.min(roundtrip, 9999));
            ntp4Stratum = String.valueOf(stratum);
            info.mNtp4Rtt = Math.min(roundtrip, 9999);
            info.mNtp4Stratum = stratum;
        }

        {
            info.mHasGpsTime = TimeCorrectInfo.getInstance().hasGpsTime();
            // The stored offset has its sign flipped and is clamped to ±99,999,999 ms, e.g. an
            // offset of 1500 is stored as -1500.
            long offsetMillis = TimeCorrectInfo.getInstance().getOSTimeOffset() * -1;
            if (offsetMillis > 99999999) {
                info.mOSTimeOffset = 99999999;
            } else if (offsetMillis < -99999999) {
                info.mOSTimeOffset = -99999999;
            } else {
                info.mOSTimeOffset = offsetMillis;
            }
        }

        // 位置情報キャッシュ活用かどうか
        info.mCacheLocDiff = aResult.getDiffCacheLOC();

        // The row is inserted before the line is built; the line repeats many of the same values
        // but takes its OS offset field from the device's timezone rather than the result's.
        CasioLib.getInstance().getDBHelper().insertAccurateTimeCollectLog(info);

        // The list always gets 34 entries in fixed order: each block below adds exactly one entry,
        // or two for each NTP sample slot, whether or not the value exists.
        List<String> gtsLogDataList = new ArrayList<>();
        gtsLogDataList.add(currentTs);
        gtsLogDataList.add(brand);
        gtsLogDataList.add(manufacturer);
        gtsLogDataList.add(model);
        gtsLogDataList.add(version);
        gtsLogDataList.add(appName);
        gtsLogDataList.add(appVersion);
        gtsLogDataList.add(convertUpdateReasonToString(aResult.getUpdateReason()));
        gtsLogDataList.add(aResult.getSimOperator());
        gtsLogDataList.add(String.valueOf(aResult.getNetworkType()));
        gtsLogDataList.add(String.valueOf(aResult.getConnectionType()));
        gtsLogDataList.add(String.valueOf(Math.min(linkSpeed, 999)));
        gtsLogDataList.add(convertBooleanToString(aResult.isAutoTime()));
        gtsLogDataList.add(convertBooleanToString(aResult.isAutoTimeZone()));
        gtsLogDataList.add(aResult.getTimeZoneID());
        gtsLogDataList.add(latitude);
        gtsLogDataList.add(longitude);
        gtsLogDataList.add(loc);

        if ("0".equals(loc)) {
            gtsLogDataList.add("");
        } else {
            long eTime = aResult.getLocationRealtime();

            long df = realtime - eTime;
            long minutes = Math.min(TimeUnit.MILLISECONDS.toMinutes(df), 9999L);
            String past = String.valueOf(minutes);

            gtsLogDataList.add(past);
        }

        {
            // Re-read so the device offset field reflects the time when the line is built.
            osTimeDevice = TimeCorrectInfo.getDeviceCurrentTimeMillis();
        }

        {
            // Device offset: the device's timezone with DST applied at that time, e.g. 60 minutes
            // plus a 60 minute DST difference gives "+2:00".
            CityInfo deviceCityInfo = DstWatchStateValuesCreator.getHTCityInfo(TimeCorrectInfo.getDeviceTimeZone());
            int timeZone = deviceCityInfo.getTimeZone(null);
            int dstDiff = deviceCityInfo.getDstDiff(null);
            boolean isSummerTime = deviceCityInfo.isSummerTime(osTimeDevice, null);
            if (isSummerTime) {
                timeZone += dstDiff;
            }
            int hour = timeZone / 60;
            int min = Math.abs(timeZone % 60);
            String zoneStr = String.format(Locale.ENGLISH, FORMAT_TIME_ZONE_GMT, hour, min);
            gtsLogDataList.add(zoneStr);
        }

        gtsLogDataList.add(gtsDiff);

        boolean isTzDSTUpdateFailed = aResult.isTzDSTUpdateFailed();
        boolean isOffsetUpdateFailed = aResult.isOffsetUpdateFailed();
        gtsLogDataList.add(convertResultToString(isTzDSTUpdateFailed, isOffsetUpdateFailed));

        // Unlike the row's value, this field is capped at 9999 minutes.
        lastTime = TimeCorrectInfo.getInstance().getOSTimeOffsetRealtimePrevious();
        {
            if (lastTime == 0) {
                deltaMinutes = 0;
            } else {
                deltaMinutes = TimeUnit.MILLISECONDS.toMinutes(realtime - lastTime);
            }
        }
        gtsLogDataList.add(String.valueOf(Math.min(deltaMinutes, 9999)));

        // NTP接続回数
        tryNum = ntpSize;
        {

            // NTP取得回数データ
            gtsLogDataList.add(String.valueOf(tryNum));
        }

        // ここで RTT と Stratum の値を取得して入れる
        if (ntpSize > 0) {
            Result.NtpData ntp = ntpList.get(0);
            long roundtrip = ntp.getRoundtrip();
            int stratum = ntp.getStratum();

            // 値が5桁以上はイレギュラーなのではじく
            ntp1RoundTrip = String.valueOf(Math.min(roundtrip, 9999));
            ntp1Stratum = String.valueOf(stratum);

            gtsLogDataList.add(ntp1RoundTrip);
            gtsLogDataList.add(ntp1Stratum);
        } else {
            // With no sample the strings are still empty, so the two fields are added blank.
            gtsLogDataList.add(ntp1RoundTrip);
            gtsLogDataList.add(ntp1Stratum);
        }

        if (ntpSize > 1) {
            Result.NtpData ntp = ntpList.get(1);
            long roundtrip = ntp.getRoundtrip();
            int stratum = ntp.getStratum();

            // 値が5桁以上はイレギュラーなのではじく
            ntp2RoundTrip = String.valueOf(Math.min(roundtrip, 9999));
            ntp2Stratum = String.valueOf(stratum);

            gtsLogDataList.add(ntp2RoundTrip);
            gtsLogDataList.add(ntp2Stratum);
        } else {
            gtsLogDataList.add(ntp2RoundTrip);
            gtsLogDataList.add(ntp2Stratum);
        }

        if (ntpSize > 2) {
            Result.NtpData ntp = ntpList.get(2);
            long roundtrip = ntp.getRoundtrip();
            int stratum = ntp.getStratum();

            // 値が5桁以上はイレギュラーなのではじく
            ntp3RoundTrip = String.valueOf(Math.min(roundtrip, 9999));
            ntp3Stratum = String.valueOf(stratum);

            gtsLogDataList.add(ntp3RoundTrip);
            gtsLogDataList.add(ntp3Stratum);
        } else {
            gtsLogDataList.add(ntp3RoundTrip);
            gtsLogDataList.add(ntp3Stratum);
        }

        if (ntpSize > 3) {
            Result.NtpData ntp = ntpList.get(3);
            long roundtrip = ntp.getRoundtrip();
            int stratum = ntp.getStratum();

            // 値が5桁以上はイレギュラーなのではじく
            ntp4RoundTrip = String.valueOf(Math.min(roundtrip, 9999));
            ntp4Stratum = String.valueOf(stratum);

            gtsLogDataList.add(ntp4RoundTrip);
            gtsLogDataList.add(ntp4Stratum);
        } else {
            gtsLogDataList.add(ntp4RoundTrip);
            gtsLogDataList.add(ntp4Stratum);
        }

        gtsLogDataList.add(convertBooleanToString(TimeCorrectInfo.getInstance().hasGpsTime()));
        // Same sign flip as the row's value, written as seconds with three decimals by
        // convertOSTimeOffsetToString.
        gtsLogDataList.add(convertOSTimeOffsetToString(TimeCorrectInfo.getInstance().getOSTimeOffset()));


        // A separator is added only once the builder holds text; commas inside a field are
        // stripped and null fields add no text.
        StringBuilder builder = new StringBuilder(256);
        for (String data : gtsLogDataList) {
            if (builder.length() > 0) {
                builder.append(",");
            }
            if (data != null) {
                builder.append(trimComma(data));
            }
        }
        String log = builder.toString();

        Log.d(Log.Tag.GTS, "Add AccurateTime log=" + log);

        TimeCorrectInfo.getInstance().addUploadLogList(log);
    }

    /**
     * Codes 1 to 8 follow the enum's declaration order; 0 is returned only for a reason that has
     * no case.
     */
    private static String convertUpdateReasonToString(@NonNull UpdateReason aUpdateReason) {
        String result;
        switch (aUpdateReason) {
            case INITIALIZE:
                result = "1";
                break;
            case DEMO_MODE:
                result = "2";
                break;
            case INTERVAL_TIMER:
                result = "3";
                break;
            case NETWORK_OPERATOR_CHANGED:
                result = "4";
                break;
            case AIRPLANE_MODE_OFF:
                result = "5";
                break;
            case INSIDE_SERVICE_AREA_DETECTED:
                result = "6";
                break;
            case DEVICE_TIME_CHANGED:
                result = "7";
                break;
            case DEVICE_TIMEZONE_CHANGED:
                result = "8";
                break;

            default:
                result = "0";
                break;
        }
        return result;
    }

    /**
     * Encodes two failures as one digit: a timezone/DST failure adds 2 and an offset failure adds
     * 1, so only offset failing gives "1" and both failing give "3".
     */
    private static String convertResultToString(boolean aIsTzDSTUpdateFailed, boolean aIsOffsetUpdateFailed) {
        String result;
        if (aIsTzDSTUpdateFailed) {

            // TimeZone更新でエラー
            result = aIsOffsetUpdateFailed ? "3" : "2";
        } else {

            // OffsetのみFailのケース
            result = aIsOffsetUpdateFailed ? "1" : "0";
        }
        return result;
    }

    /**
     * Flips the sign, then prints seconds and milliseconds, e.g. an offset of 1500 gives "-1.500"
     * and -250 gives "+0.250"; magnitudes over 99,999,999 ms become "99999.999" with no sign.
     */
    private static String convertOSTimeOffsetToString(long offsetMillis) {
        offsetMillis *= -1;
        long absOffsetMillis = Math.abs(offsetMillis);
        final String value;
        if (absOffsetMillis > 99999999) {
            // あり得ない値なのでこれは５桁.３桁の表示で入れとく
            value = "99999.999";
        } else {
            // 1秒未満の負の値でも符号が残るように符号を別に付ける
            value = String.format(Locale.ENGLISH, "%s%d.%03d", offsetMillis < 0 ? "-" : "+",
                    absOffsetMillis / 1000, absOffsetMillis % 1000);
        }
        return value;
    }

    private static String convertBooleanToString(boolean bool) {
        return bool ? "1" : "0";
    }

    /**
     * null and any other provider string give "0", which addAccurateTimeLog treats as having no
     * location age.
     */
    private static String convertLocationProviderToString(@Nullable String value) {
        // 位置情報取得方法を表す数値を保持する
        String result;
        if ("network".equals(value)) {
            result = "1";
        } else if ("gps".equals(value)) {
            result = "2";
        } else if ("fused".equals(value)) {
            result = "3";
        } else {
            result = "0";
        }
        return result;
    }

    /**
     * Two decimals with an explicit sign, e.g. 35.6812 gives "+35.68" and -122.4194 gives
     * "-122.42"; NaN or infinity gives an empty field.
     */
    private static String convertLngLatToString(double lngLat) {
        String result;
        if (Double.isNaN(lngLat) || Double.isInfinite(lngLat)) {
            result = "";
        } else {
            result = String.format(Locale.ENGLISH, "%+.2f", lngLat);
        }
        return result;
    }

}
