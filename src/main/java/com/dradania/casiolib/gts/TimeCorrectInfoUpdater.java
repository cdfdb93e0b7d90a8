/*
 * Runs one time-correction update and fills a Result with what happened. requestUpdateAll records
 * SIM, network and auto-time settings, then updateRequestForTzDST decides whether to refresh the
 * time zone and DST rule, and when that finishes updateRequestForOSTimeOffset decides whether to
 * refresh the offset between the OS clock and real time. The zone comes from the OS time zone or,
 * for INITIALIZE and AIRPLANE_MODE_OFF requests with automatic time zone on, from a location fix
 * resolved through TzLibApi. The offset comes from parallel SNTP queries, with a GPS-derived
 * offset as the fallback. Each stage passes the same Result on through an IOnLoadListener, and the
 * shared TimeCorrectInfo singleton holds the timestamps, city info, offsets, failure flags and
 * flow log that decide when each stage runs again.
 */
package com.dradania.casiolib.gts;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.dradania.casiolib.BuildConfig;
import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.airdata.dstinfo.DstRules;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator;
import com.dradania.casiolib.util.Log;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import jp.co.dradania.tzlibandroid.TzLibApi;

/**
 * 時間補正の対象である時刻の補正量を更新する
 * 更新されるデータは TimeCorrectInfo に保持されるデータ
 */
class TimeCorrectInfoUpdater {

    /**
     * Signed hours and zero-padded minutes; setDiffCacheLOC passes diff / 60 and |diff % 60|, so
     * 330 minutes becomes "+5:30" and -210 becomes "-3:30".
     */
    private static final String FORMAT_TIME_ZONE_GMT = "%+d:%02d";

    /**
     * Callback contract between the update stages: getUpdateReason is read at several decision
     * points, so it must return the same reason for the whole request. onLoad receives the Result
     * that has been filled so far.
     */
    public interface IOnLoadListener {
        @NonNull
        GTSClock.UpdateReason getUpdateReason();

        void onSkipped();

        void onLoad(@NonNull Result aResult);
    }

    private static final long Offset_Interval = TimeUnit.SECONDS.toMillis(1800);
    /**
     * Minimum gap of 30 minutes between OS time offset refreshes; updateRequestForOSTimeOffset
     * reads it through getOffsetTimer_MAX.
     */
    private static final long OffsetTimer_MAX = TimeUnit.SECONDS.toMillis(1800);
    /**
     * Minimum gap of 10 minutes between TzDST refreshes for INTERVAL_TIMER and DEVICE_TIME_CHANGED
     * requests; it is read through getTzDST_Timer_MAX.
     */
    private static final long TzDST_Timer_MAX = TimeUnit.SECONDS.toMillis(600);
    static final long OffsetTimer_LIMIT = TimeUnit.SECONDS.toMillis(86400);

    /**
     * Location accuracy, in meters, that a GPS fix must beat before its time is used; it is read
     * through getAcc_Limit.
     */
    private static final float Acc_Limit = 50;

    /**
     * Largest accepted NTP round trip in milliseconds; loadNtp raises it to RTT_MAX_EXTENDED when
     * the last offset is older than RTT_MAX_EXTEND_TIME, is unset, or the request follows airplane
     * mode being turned off.
     */
    private static final long RTT_MAX = TimeUnit.MILLISECONDS.toMillis(200);
    private static final long RTT_MAX_EXTENDED = TimeUnit.MILLISECONDS.toMillis(800);
    private static final long RTT_MAX_EXTEND_TIME = TimeUnit.HOURS.toMillis(6);

    /**
     * Highest NTP stratum accepted; loadNtp keeps only replies with stratum 1 to 4.
     */
    private static final int ST_MAX = 4;
    private static final long TzDST_Interval = TimeUnit.SECONDS.toMillis(600);
    /**
     * A GPS-based zone lookup is skipped unless more than 10 minutes have passed since the last
     * TzDST update, or the zone was set manually.
     */
    private static final long TZ_PASSED_TIME_LIMIT = TimeUnit.SECONDS.toMillis(600);

    /**
     * Per-server SNTP timeout in milliseconds, passed to SntpClient.requestTime.
     */
    private static final int NTP_RES_TO = (int) TimeUnit.MILLISECONDS.toMillis(1000);

    @NonNull
    private final Context mContext;
    @NonNull
    private final ExecutorService mExecutor;
    @NonNull
    private final TelephonyManager mTelephonyManager;
    @NonNull
    private final ConnectivityManager mConnectivityManager;
    @NonNull
    private final WifiManager mWifiManager;
    /**
     * Test switch that loosens the accuracy limit and shortens both refresh timers; see the three
     * getters below.
     */
    private boolean mGlobalTimeSyncTestEnabled;

    /**
     * Queries one NtpServer on an executor thread and always returns an NtpData. On success it
     * carries the address, stratum, time, reference and round trip; on failure it carries only a
     * state that tells timeouts and unresolved hosts apart from other errors.
     */
    private static class SntpCallable implements Callable<Result.NtpData> {
        private final NtpServer mNtpServer;

        public SntpCallable(NtpServer aNtpServer) {
            mNtpServer = aNtpServer;
        }

        @Override
        public Result.NtpData call() throws Exception {
            final SntpClient client = new SntpClient();

            final Result.NtpData data;
            if (client.requestTime(mNtpServer.getUrl(), NTP_RES_TO)) {
                data = new Result.NtpData(
                        mNtpServer,
                        client.getIPAddress(),
                        client.getStratum(),
                        client.getNtpTime(),
                        client.getNtpTimeReference(),
                        client.getRoundTripTime());
            } else {
                final Exception error = client.getError();
                final Result.NtpData.State state;
                // Timeouts and unknown hosts get their own states so loadNtp can log why a server
                // was ignored; any other error, including a null one, maps to FAILED_UNKNOWN.
                if (error instanceof SocketTimeoutException) {
                    state = Result.NtpData.State.FAILED_TIMEOUT;
                } else if (error instanceof UnknownHostException) {
                    state = Result.NtpData.State.FAILED_UNKNOWN_HOST;
                } else {
                    state = Result.NtpData.State.FAILED_UNKNOWN;
                }
                data = new Result.NtpData(mNtpServer, state);
            }

            return data;
        }
    }

    public TimeCorrectInfoUpdater(@NonNull Context context) {
        mContext = context;

        // One thread per defined server, so every SNTP query of a request can run at once. The
        // collector task that loadNtp adds is queued behind them and waits on their futures.
        mExecutor = Executors.newFixedThreadPool(NtpServer.values().length);

        mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

    }

    /**
     * 50 m normally and 2000 m in test mode; loadGps accepts a fix's time only when its accuracy
     * is strictly below this.
     */
    private float getAcc_Limit() {
        if (mGlobalTimeSyncTestEnabled) {
            return Acc_Limit * 40f;
        }
        return Acc_Limit;
    }

    /**
     * Rules come from the application-wide air data; the Context argument is not read.
     */
    @SuppressWarnings("unused")
    private static DstRules getDstRules(final Context aContext) {
        return CasioLib.getInstance().getAirData().getDstInfo().getDstRules();
    }

    /**
     * 1800 s normally and 30 s in test mode.
     */
    private long getOffsetTimer_MAX() {
        if (mGlobalTimeSyncTestEnabled) {
            return OffsetTimer_MAX / 60L;
        }
        return OffsetTimer_MAX;
    }

    /**
     * 600 s normally and 10 s in test mode.
     */
    private long getTzDST_Timer_MAX() {
        if (mGlobalTimeSyncTestEnabled) {
            return TzDST_Timer_MAX / 60L;
        }
        return TzDST_Timer_MAX;
    }

    /**
     * Gets a location and, when one arrives, derives the zone and DST rule from it through
     * TzLibApi and stores them as TimeCorrectInfo's city info. A precise GPS fix also records GPS
     * time and its offset for loadNtp's fallback. The filled Result is posted to aCallbackHandler,
     * and no callback is made when that handler is null.
     */
    @SuppressWarnings("MissingPermission")
    private void loadGps(@NonNull final IOnLoadListener aOnLoadListener, final Handler aCallbackHandler, @NonNull final Result aResult) {

        Log.d(Log.Tag.GTS, "loadGps()");

        // The GpsClient callback handler is created on the calling thread, so that thread must
        // have a Looper; aResult.getLastKnownLocation(), set earlier by updateForTzDST, is passed
        // along with the request.
        final GpsClient gpsClient = new GpsClient(mContext, new Handler(), GpsClient.UseType.GTS);
        gpsClient.loadLocation(new GpsClient.IOnGpsLoadListener() {
            @Override
            public void onLoad(@Nullable final Location location) {

                // With no location, the cached city info is left unchanged and only the shared
                // failure flag is set, so updateForTzDST's Result keeps whatever failure state it
                // had.
                if (location == null) {
                    // 取得に失敗した場合、現状維持を使用
                    Log.d(Log.Tag.GTS, "TZ-DST Update failed.");
                    TimeCorrectInfo.getInstance().addFlowLog("TZ-DST Update failed.");

                    // 更新失敗フラグをセット
                    TimeCorrectInfo.getInstance().setTzDSTUpdateFailed(true);

                } else {
                    TimeCorrectInfo.getInstance().addFlowLog("Succeed to get Location.");

                    // 最後に取得した緯度・経度情報を生データのままキャッシュする
                    TimeCorrectInfo.getInstance().setLastLocation(location);

                    // TzLibを使用する
                    Log.d(Log.Tag.GTS, "Use TzLib");
                    TimeCorrectInfo.getInstance().addFlowLog("Use TzLib");

                    // ログ用
                    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));


                    // TzLibロケーションとDSTルールから、CityInfo を作成してセットする。
                    {
                        // getTzInfoを呼ぶ際のcalendarの値を用意
                        final Calendar commonCalendar = TimeCorrectInfo.getCommonCalendarUTC();
                        // The lookup uses the corrected current time from TimeCorrectInfo, not the
                        // raw OS clock, so the DST period returned matches corrected time.
                        commonCalendar.setTime(TimeCorrectInfo.getInstance().currentDate());

                        // TzLibで最新のTzDST情報を取得
                        final TzLibApi tzLibApi = TzLibApi.getInstance();

                        // [!] getTzInfoを使用(ただし戻り値はtzInfoとする)
                        final double tmpLatitude = location.getLatitude();
                        final double tmpLongitude = location.getLongitude();

                        // TzInfo supplies the standard offset and DST amount in minutes and the
                        // current DST start and end, which the lines below use and log.
                        final TzLibApi.TzInfo tzInfo = tzLibApi.getTzInfo(
                                tmpLatitude,
                                tmpLongitude,
                                commonCalendar);

                        // [!] TzLib側TimezoneCorrectMin を使用する (リゾーンしない)
                        final Integer tzCorrectMin = tzInfo.timezoneCorrectMin;

                        Log.d(
                                Log.Tag.GTS,
                                "getTzInfo("
                                        + tmpLatitude
                                        + ", "
                                        + tmpLongitude
                                        + ", "
                                        + sdf.format(commonCalendar.getTime()));
                        Log.d(Log.Tag.GTS, "dstId=" + String.format("%x", tzInfo.dstId));
                        Log.d(Log.Tag.GTS, "dstStart=" + sdf.format(tzInfo.dstStart.getTime()));
                        Log.d(Log.Tag.GTS, "dstEnd=" + sdf.format(tzInfo.dstEnd.getTime()));
                        Log.d(Log.Tag.GTS, "dstCorrectMin=" + tzInfo.dstCorrectMin);
                        Log.d(Log.Tag.GTS, "timezoneCorrectMin=" + tzCorrectMin);

                        aResult.setUseTzLib(true);

                        // DST補正値が0の場合は60分とみなす
                        final int dstCorrectMin = tzInfo.dstCorrectMin == 0 ? 60 : tzInfo.dstCorrectMin;

                        final DstRules dstRules = TimeCorrectInfoUpdater.getDstRules(mContext);
                        // The DST amount is forced to 60 when TzLib reports 0, before the rule is
                        // matched, so a zone without DST is still matched with a 60-minute amount.
                        final int dstRule = dstRules.getDstRuleFromStartEnd(tzInfo.dstStart, tzInfo.dstEnd, dstCorrectMin, tzCorrectMin);
                        Log.d(Log.Tag.GTS, "dstRule=" + dstRule);
                        // City number 65533 marks city info built from TzLib data; updateForTzDST
                        // does not count a change as a zone change when either city carries this
                        // number.
                        final CityInfo cityInfo = CityInfo.createDummyCityInfoFrom(
                                65533,
                                tzCorrectMin, dstCorrectMin, dstRule);

                        TimeCorrectInfo.getInstance().addFlowLog("Set TzDST(TzLib) Tz=" + cityInfo.getTimeZoneId());
                        // Returns whether the stored city info changed; it is used only when the
                        // zone is not marked unknown below.
                        final boolean isTzChangedByTzLib = TimeCorrectInfo.getInstance().setCityInfoByTzLib(cityInfo);
                        TimeCorrectInfo.getInstance().addFlowLog("check TzDST Changed=" + isTzChangedByTzLib);
                        // If the OS zone maps to a known city and that city differs from the
                        // TzLib-derived one, the zone is reported as unknown instead of changed.
                        // If the OS zone maps to no city, only the change flag is considered.
                        final CityInfo cityInfoByHT = DstWatchStateValuesCreator.getHTCityInfo(TimeCorrectInfo.getInstance().getOSTimeZone());

                        // 設定したTzLibの情報が、端末の示すTzと一致しないなら、不明なTimezoneとする
                        if (cityInfoByHT != null && !TimeCorrectInfo.isCityInfoEquals(cityInfoByHT, cityInfo)) {
                            TimeCorrectInfo.getInstance().addFlowLog("  TzDST => unknown");
                            aResult.setUnknownTimezone();
                        }
                        // CasioLib 内部でのタイムゾーンに変化があった場合、フラグを立てる
                        else if (isTzChangedByTzLib) {
                            TimeCorrectInfo.getInstance().addFlowLog("  TzDST => changed");
                            aResult.setTimezoneChanged();
                        }

                        // 更新失敗フラグをリセット
                        TimeCorrectInfo.getInstance().setTzDSTUpdateFailed(false);
                        aResult.setTzDSTUpdateFailed(false);
                    }


                    {
                        final String provider = location.getProvider();
                        final boolean hasAccuracy = location.hasAccuracy();
                        final float accuracy = location.getAccuracy();
                        // Computed even when hasAccuracy is false, since Location then reports 0;
                        // the hasAccuracy check below keeps such fixes out.
                        final boolean isAccuracyValid = accuracy < getAcc_Limit();

                        TimeCorrectInfo.getInstance().addFlowLog("check Provider=" + provider);
                        if (hasAccuracy) {
                            TimeCorrectInfo.getInstance().addFlowLog("check Accuracy=" + accuracy + " Valid=" + isAccuracyValid);
                        } else {
                            TimeCorrectInfo.getInstance().addFlowLog("check Accuracy=N/A");
                        }

                        // Elapsed realtime of the fix; Result stores it in milliseconds and it is
                        // used below to find the OS wall time at the moment of the fix.
                        final long locationRealtimeNanos = location.getElapsedRealtimeNanos();
                        final long locationRealtime = TimeUnit.NANOSECONDS.toMillis(locationRealtimeNanos);
                        aResult.setLatitude(location.getLatitude());
                        aResult.setLongitude(location.getLongitude());
                        aResult.setProvider(provider);
                        aResult.setLocationRealtime(locationRealtime);

                        // Only a GPS-provider fix with a reported accuracy under getAcc_Limit
                        // supplies time. Network fixes still update the zone and location fields
                        // above.
                        if (LocationManager.GPS_PROVIDER.equals(provider)
                                && hasAccuracy
                                && isAccuracyValid) {

                            // GPSが来たので、時刻のOffsetを出す
                            Log.d(Log.Tag.GTS, "Calc GPS Offset");

                            final long systemTimeMillis = System.currentTimeMillis();
                            final long systemElapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();

                            // The offset is GPS time minus the OS wall time at the fix, worked out
                            // as now minus the realtime elapsed since the fix. For example, GPS
                            // time 1,000,500, OS time now 1,002,000, elapsed now 50,000 and fix
                            // elapsed 48,000 give an OS time of 1,000,000 at the fix and an offset
                            // of +500 ms.
                            final long gpsLocationTime = location.getTime();

                            // 位置取得時点のOS時刻とGPS時刻との差(ミリ秒)
                            final long Offset = TimeUnit.NANOSECONDS.toMillis(
                                    TimeUnit.MILLISECONDS.toNanos(gpsLocationTime)
                                            - (TimeUnit.MILLISECONDS.toNanos(systemTimeMillis)
                                            - (systemElapsedRealtimeNanos - locationRealtimeNanos)));

                            {
                                TimeCorrectInfo.getInstance().addFlowLog("Get GPS Time");
                                TimeCorrectInfo.getInstance().addFlowLog("Calc GPS Offset=" + Offset);

                                // Stored in TimeCorrectInfo so that loadNtp can use it with
                                // setOSTimeOffsetByGps when NTP gives no usable result.
                                TimeCorrectInfo.getInstance().setGpsTimeAndOffset(
                                        gpsLocationTime,
                                        Offset,
                                        locationRealtime);
                            }
                            aResult.setGetGpsTime(true);
                        }

                    }

                }

                TimeCorrectInfo.getInstance().addFlowLog("Finished to update TzDST");

                // Delivery goes through the handler, so the next stage runs on the handler's
                // thread, not the GPS callback's thread.
                if(aCallbackHandler != null) {
                    aCallbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(aOnLoadListener != null) {
                                aOnLoadListener.onLoad(aResult);
                            }
                        }
                    });
                }

                return;
            }
        }, aResult.getLastKnownLocation());
    }

    /**
     * Asks every enabled NtpServer at once and then, on an executor thread, keeps replies that
     * succeeded and have stratum 1 to 4. When at least three remain it picks one by offset and
     * round trip and stores its offset in TimeCorrectInfo, falling back to a cached GPS offset
     * otherwise. The filled Result is then posted to aCallbackHandler.
     */
    private void loadNtp(@NonNull final IOnLoadListener aOnLoadListener, final Handler aCallbackHandler, @NonNull final Result aResult) {

        Log.d(Log.Tag.GTS, "loadNtp()");

        // After close() the request ends here and no listener is called for it.
        if (mExecutor.isShutdown()) {
            return;
        }

        TimeCorrectInfo.getInstance().addFlowLog("NTP-Pool");

        final ArrayList<Future<Result.NtpData>> ntpResults = new ArrayList<>();
        for (final NtpServer aNtpServer : NtpServer.values()) {
            if (aNtpServer.isEnable()) {
                final Future<Result.NtpData> future = mExecutor.submit(new SntpCallable(aNtpServer));
                ntpResults.add(future);
            }
        }

        // The collector runs on the same pool; it blocks on each future in turn, so it finishes
        // only after the slowest server has answered or timed out.
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {

                for (final Future<Result.NtpData> ntpResult : ntpResults) {
                    try {
                        // ExecutionException covers a callable that threw; a failed query normally
                        // arrives as an NtpData with a failure state instead.
                        final Result.NtpData ntpData = ntpResult.get();
                        if (ntpData == null) {
                            Log.d(Log.Tag.GTS, "Can not get NtpData.");
                            continue;
                        }

                        if (ntpData.getState() != Result.NtpData.State.SUCCESS) {
                            Log.d(Log.Tag.GTS, String.format(Locale.US, "%s is ignored because status %s",
                                    ntpData.getNtpServer().getUrl(),
                                    ntpData.getState().toString()
                            ));
                            continue;
                        }

                        final int stratum = ntpData.getStratum();
                        TimeCorrectInfo.getInstance().addFlowLog("Stratum=" + stratum);

                        // Zero or negative stratum and anything above ST_MAX are ignored.
                        if (stratum <= 0 || stratum > ST_MAX) {
                            Log.d(Log.Tag.GTS, String.format(Locale.US, "%s is ignored because stratum %d",
                                    ntpData.getNtpServer().getUrl(),
                                    ntpData.getStratum()
                            ));
                            continue;
                        }

                        aResult.addData(ntpData);
                    } catch (InterruptedException | ExecutionException e) {
                        Log.e(Log.Tag.GTS, "Failed to get aResult from Future.", e);
                    }
                }

                final List<Result.NtpData> dataList = aResult.getDataList();
                TimeCorrectInfo.getInstance().addFlowLog("NTP Data List num=" + dataList.size());
                boolean doneNtpOffset = false;
                // With fewer than three usable servers no NTP offset is set, and the GPS fallback
                // below decides the outcome.
                if (dataList.size() >= 3) {

                    // One elapsed-realtime reading is used both for every sample's offset and as
                    // the time stored with the chosen offset, so they line up.
                    final long systemElapsedRealtime = SystemClock.elapsedRealtime();
                    {
                        final long systemTimeMillis = System.currentTimeMillis();
                        for (Result.NtpData data : dataList) {
                            data.setOffset(systemElapsedRealtime, systemTimeMillis);
                            Log.d(Log.Tag.GTS, String.format("NTP Data from %s Offset:%d RTT:%d",
                                    data.getNtpServer().getUrl(),
                                    data.getOffset(),
                                    data.getRoundtrip()
                            ));
                        }

                        // Sorting by offset lets the middle entries stand for the consensus and
                        // keeps outliers at both ends out of the choice.
                        Collections.sort(dataList, new Comparator<Result.NtpData>() {
                            @Override
                            public int compare(Result.NtpData left, Result.NtpData right) {
                                final long leftOffset = left.getOffset();
                                final long rightOffset = right.getOffset();
                                if (leftOffset < rightOffset) {
                                    return -1;
                                } else if (leftOffset == rightOffset) {
                                    return 0;
                                } else {
                                    return 1;
                                }
                            }
                        });
                    }


                    Result.NtpData choosen = null;
                    // Three samples give the median. With four or more, the one with the smaller
                    // round trip of the second- and third-smallest offsets wins, and ties go to
                    // the third. For offsets -40, 5, 12, 300 with round trips 90 and 60 at index 1
                    // and 2, the sample with offset 12 is chosen.
                    if (dataList.size() == 3) {
                        choosen = dataList.get(1);
                    } else {
                        // 4つ以上ある場合
                        final Result.NtpData dataA = dataList.get(1);
                        final Result.NtpData dataB = dataList.get(2);
                        if (dataA.getRoundtrip() < dataB.getRoundtrip()) {
                            choosen = dataA;
                        } else {
                            choosen = dataB;
                        }
                    }

                    Log.d(Log.Tag.GTS, String.format("Choosed NTP Data:%s Offset:%d RTT:%d",
                            choosen.getNtpServer().getUrl(),
                            choosen.getOffset(),
                            choosen.getRoundtrip()
                    ));

                    long rttMax = RTT_MAX;

                    // A stored realtime of 0 means no offset has been set yet; together with a
                    // stale offset or leaving airplane mode, it raises the limit from 200 ms to
                    // 800 ms.
                    final long osTimeOffsetRealtime = TimeCorrectInfo.getInstance().getOSTimeOffsetRealtime();
                    final long diffElapsedRealtime = systemElapsedRealtime - osTimeOffsetRealtime;
                    if (diffElapsedRealtime > RTT_MAX_EXTEND_TIME
                            || osTimeOffsetRealtime == 0
                            || aOnLoadListener.getUpdateReason() == GTSClock.UpdateReason.AIRPLANE_MODE_OFF) {
                        rttMax = RTT_MAX_EXTENDED;
                        Log.d(Log.Tag.GTS, "RTT_MAX is extended");
                    }

                    // A round trip from -200 to -1 ms is treated as 0 and accepted; -201 or below,
                    // or above rttMax, rejects the chosen sample without trying the others. For
                    // example, -50 becomes 0, and 350 passes only when the limit is extended.
                    long rtt = choosen.getRoundtrip();

                    // 0より少し小さい値は0に丸める
                    if (rtt >= -200 && rtt < 0) {
                        rtt = 0;
                    }

                    TimeCorrectInfo.getInstance().addFlowLog("RTT=" + rtt);
                    if (rtt < 0 || rtt > rttMax) {
                        Log.d(Log.Tag.GTS, String.format("%s is ignored because rtt too large / small(%d)",
                                choosen.getNtpServer().getUrl(),
                                rtt
                        ));
                    } else {

                        // NTP time and reference are saved before the offset is set from the
                        // chosen sample.
                        TimeCorrectInfo.getInstance().setNtpTimeAndReference(choosen.getTime(), choosen.getReference());

                        // The stored realtime here is what updateRequestForOSTimeOffset and the
                        // extended-RTT check later compare against.
                        TimeCorrectInfo.getInstance().setOSTimeOffsetByNTP(
                                choosen.getOffset(),
                                systemElapsedRealtime);

                        TimeCorrectInfo.getInstance().addFlowLog("OS Time Offset(by NTP)=" + TimeCorrectInfo.getInstance().getOSTimeOffset());

                        doneNtpOffset = true;
                    }
                }

                {
                    // OSTimeoffset 計算、更新失敗フラグの処理
                    if (doneNtpOffset) {

                        // NTPで更新できたので、GPS時刻を無効化しておく
                        TimeCorrectInfo.getInstance().clearGpsTimeAndOffset();
                    } else {

                        // Without an NTP offset, any GPS time still held in TimeCorrectInfo is
                        // used, whether loadGps set it in this request or an earlier one. A
                        // successful NTP run clears it, so it is not reused after a newer NTP
                        // offset.
                        final boolean isGTSTimeSetOK = TimeCorrectInfo.getInstance().hasGpsTime();
                        TimeCorrectInfo.getInstance().addFlowLog("check Has GPS Offset=" + isGTSTimeSetOK);
                        if (isGTSTimeSetOK) {
                            TimeCorrectInfo.getInstance().setOSTimeOffsetByGps(SystemClock.elapsedRealtime());
                            TimeCorrectInfo.getInstance().addFlowLog("OS Time Offset(by GPS)=" + TimeCorrectInfo.getInstance().getOSTimeOffset());
                        }
                        // The failed flag is cleared only when a GPS offset could be applied; the
                        // Result then copies the shared flag.
                        TimeCorrectInfo.getInstance().setOSTimeOffsetFailed(!isGTSTimeSetOK);
                        TimeCorrectInfo.getInstance().addFlowLog("set OSTimeOffsetFailed=" + !isGTSTimeSetOK);
                    }

                    aResult.setOffsetUpdateFailed(TimeCorrectInfo.getInstance().isOSTimeOffsetFailed());
                }

                TimeCorrectInfo.getInstance().addFlowLog("Finished to update OS Time Offset");

                // The caller's original listener and handler receive the final Result here, so
                // this post ends the whole chain.
                if(aCallbackHandler != null) {
                    aCallbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (aOnLoadListener != null) {
                                aOnLoadListener.onLoad(aResult);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Resolves the zone and DST rule for a location exactly as loadGps does, works out the current
     * offset from GMT in minutes, and stores it in aResult as text. TimeCorrectInfo's city info is
     * not changed.
     */
    private void setDiffCacheLOC(@NonNull Result aResult, @NonNull Location aLocation) {

        // 位置情報からTzDSTを求め、GMTからの差をキャッシュする

        final double tmpLatitude = aLocation.getLatitude();
        final double tmpLongitude = aLocation.getLongitude();

        // [!] getTzInfoを使用(ただし戻り値はtzInfoとする)
        final Calendar commonCalendar = TimeCorrectInfo.getCommonCalendarUTC();
        commonCalendar.setTime(TimeCorrectInfo.getInstance().currentDate());
        final TzLibApi tzLibApi = TzLibApi.getInstance();
        final TzLibApi.TzInfo tzInfo = tzLibApi.getTzInfo(
                tmpLatitude,
                tmpLongitude,
                commonCalendar);

        // [!] TzLib側TimezoneCorrectMin を使用する (リゾーンしない)
        final Integer tzCorrectMin = tzInfo.timezoneCorrectMin;

        // DST補正値が0の場合は60分とみなす
        final int dstCorrectMin = tzInfo.dstCorrectMin == 0 ? 60 : tzInfo.dstCorrectMin;

        final DstRules dstRules = TimeCorrectInfoUpdater.getDstRules(mContext);
        // The DST amount defaults to 60 when TzLib reports 0, as in loadGps, so both give the same
        // rule for the same place.
        final int dstRule = dstRules.getDstRuleFromStartEnd(tzInfo.dstStart, tzInfo.dstEnd, dstCorrectMin, tzCorrectMin);

        final CityInfo cityInfo = CityInfo.createDummyCityInfoFrom(
                65533,
                tzCorrectMin, dstCorrectMin, dstRule);

        // Standard offset and DST amount in minutes; the DST amount is added only while
        // isSummerTime holds for corrected current time.
        final int timeZoneMin = cityInfo.getTimeZone(null);
        final int dstMin = cityInfo.getDstDiff(null);

        final boolean isSummerTime = cityInfo.isSummerTime(TimeCorrectInfo.getInstance().currentTimeMillis(), null);

        final int diff;
        if (isSummerTime) {
            diff = timeZoneMin + dstMin;
        } else {
            diff = timeZoneMin;
        }

        // For example, +540 with no DST gives "+9:00", and -300 plus 60 of DST gives -240 and
        // "-4:00".
        aResult.setDiffCacheLOC(String.format(Locale.ENGLISH, FORMAT_TIME_ZONE_GMT, diff / 60, Math.abs(diff % 60)));
    }

    /**
     * Refreshes the zone and DST rule. It uses the GPS path only when automatic time zone is on,
     * the reason is INITIALIZE or AIRPLANE_MODE_OFF, and more than 10 minutes have passed or the
     * zone was set manually. Otherwise it uses the OS time zone directly. Both paths call
     * aResult.onRequestEnd() and then aOnLoadListener.onLoad.
     */
    private void updateForTzDST(@NonNull final IOnLoadListener aOnLoadListener, @NonNull Handler aHandler, @NonNull final Result aResult) {
        Log.d(Log.Tag.GTS, "updateForTzDST");

        {
            // A cached location, when present, fills the GMT difference text at once and is handed
            // to loadGps, through the Result, for the GPS request.
            final Location lastKnownLocation = GpsClient.getLastKnownLocation(mContext, GpsClient.UseType.GTS);
            if(lastKnownLocation != null) {
                aResult.setLastKnownLocation(lastKnownLocation);

                setDiffCacheLOC(aResult, lastKnownLocation);
            }
        }

        boolean isAutoTimeZone;
        try {
            isAutoTimeZone = Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.AUTO_TIME_ZONE) != 0;
        } catch (Settings.SettingNotFoundException e) {
            Log.e(Log.Tag.GTS, "Failed to get AUTO_TIME_ZONE settings.", e);
            // If the setting cannot be read, automatic time zone is assumed on, so the GPS path
            // stays possible.
            isAutoTimeZone = true;
        }
        TimeCorrectInfo.getInstance().addFlowLog("check Auto Timezone ON=" + isAutoTimeZone);

        final GTSClock.UpdateReason timeZoneUpdateReason = aOnLoadListener.getUpdateReason();
        final boolean isTimeZoneUpdateReasonInitialize = GTSClock.UpdateReason.INITIALIZE.equals(timeZoneUpdateReason);
        final boolean isTimeZoneUpdateReasonAirplaneModeOff = GTSClock.UpdateReason.AIRPLANE_MODE_OFF.equals(timeZoneUpdateReason);
        TimeCorrectInfo.getInstance().addFlowLog("check Init=" + isTimeZoneUpdateReasonInitialize);
        TimeCorrectInfo.getInstance().addFlowLog("check Airplane=" + isTimeZoneUpdateReasonAirplaneModeOff);

        final long tzDstUpdateTimer = TimeCorrectInfo.getInstance().getTzDSTUpdateRealtime();
        final long tzDstUpdateTimerMSec = SystemClock.elapsedRealtime() - tzDstUpdateTimer;
        // A timestamp of 0 counts as a very old update and passes, as long as elapsed realtime
        // exceeds 10 minutes.
        final boolean isTzDstUpdateTimerMSecOk = tzDstUpdateTimerMSec > TZ_PASSED_TIME_LIMIT;
        TimeCorrectInfo.getInstance().addFlowLog("check tzPassedTime=" + TimeUnit.MILLISECONDS.toSeconds(tzDstUpdateTimerMSec) + " (> TZ_PASSED_TIME_LIMIT=" + isTzDstUpdateTimerMSecOk + ")");
        final boolean isTZManually = TimeCorrectInfo.getInstance().isTimeZoneManually();
        TimeCorrectInfo.getInstance().addFlowLog("check Tz Manually=" + isTZManually);
        final boolean shouldUpdateTimeZone = isAutoTimeZone
                && (isTimeZoneUpdateReasonInitialize || isTimeZoneUpdateReasonAirplaneModeOff)
                && (isTzDstUpdateTimerMSecOk || isTZManually);

        if (shouldUpdateTimeZone) {
            // GPSから緯度経度を取れれば、TzLibのデータを流用し、各種更新
            loadGps(
                    new IOnLoadListener() {
                        @NonNull
                        @Override
                        public GTSClock.UpdateReason getUpdateReason() {
                            return aOnLoadListener.getUpdateReason();
                        }

                        @Override
                        public void onSkipped() {
                            // GPS からは skip が呼ばれないはず
                            if (BuildConfig.DEBUG) {
                                throw new IllegalStateException();
                            }
                        }

                        // loadGps posts through aHandler, so this runs on the handler's thread
                        // before the outer listener continues the chain.
                        @Override
                        public void onLoad(@NonNull final Result aResult) {
                            aResult.onRequestEnd();
                                aOnLoadListener.onLoad(aResult);
                        }
                    },
                    aHandler,
                    aResult);
        } else {

            // A change is reported only when the OS zone maps to a known city whose number differs
            // from the stored one, and neither number is 65533. Moving between two TzLib-derived
            // or unmapped zones therefore raises no change flag.
            final boolean isTzChangedByOs;
            {
                // OSのタイムゾーン新しいのを取得
                final TimeZone timeZoneAtOS = TimeCorrectInfo.getInstance().getOSTimeZone();

                TimeCorrectInfo.getInstance().addFlowLog("Set TzDST(OS) Tz=" + timeZoneAtOS.getID());

                final CityInfo cityInfoByHT = DstWatchStateValuesCreator.getHTCityInfo(timeZoneAtOS);
                final CityInfo cityInfoOld = TimeCorrectInfo.getInstance().getCityInfo();

                if (cityInfoByHT != null
                        && cityInfoByHT.getCityNo() != cityInfoOld.getCityNo()
                        && cityInfoByHT.getCityNo() != 65533
                        && cityInfoOld.getCityNo() != 65533) {

                    isTzChangedByOs = true;
                } else {

                    isTzChangedByOs = false;
                }
                // The stored city info is replaced whenever the OS zone maps to a city, even when
                // no change is reported.
                if (cityInfoByHT != null) {
                    TimeCorrectInfo.getInstance().setCityInfoByOsTimezone(cityInfoByHT);
                }
                TimeCorrectInfo.getInstance().addFlowLog("check TzDST Changed=" + isTzChangedByOs);
                if (isTzChangedByOs) {
                    aResult.setTimezoneChanged();
                }
            }

            {
                // The OS path cannot fail, so both the shared failure flag and the Result flag are
                // cleared.
                TimeCorrectInfo.getInstance().setTzDSTUpdateFailed(false);
                aResult.setTzDSTUpdateFailed(false);
            }

            TimeCorrectInfo.getInstance().addFlowLog("Finished to update TzDST");
            aResult.onRequestEnd();
            aOnLoadListener.onLoad(aResult);
        }
    }

    /**
     * Entry point of the chain after requestUpdateAll. Any reason other than INTERVAL_TIMER or
     * DEVICE_TIME_CHANGED forces a TzDST refresh. Those two reasons refresh only when no update
     * has been recorded or the TzDST timer has run out. Either way the OS offset stage runs next
     * with the same Result.
     */
    private void updateRequestForTzDST(@NonNull final IOnLoadListener aOnLoadListener, final Handler aHandler, @NonNull final Result aResult) {
        // 更新要求時の入口

        final boolean needForceUpdate;
        {
            final GTSClock.UpdateReason updateReason = aOnLoadListener.getUpdateReason();
            needForceUpdate = !GTSClock.UpdateReason.INTERVAL_TIMER.equals(updateReason) && !GTSClock.UpdateReason.DEVICE_TIME_CHANGED.equals(updateReason);
        }

        final boolean shouldUpdateTzDST;
        {
            final long tzDstUpdateTimer = TimeCorrectInfo.getInstance().getTzDSTUpdateRealtime();
            final long systemElapsedRealtime = SystemClock.elapsedRealtime();
            final long offsetDiffElapsedRealtime = systemElapsedRealtime - tzDstUpdateTimer;
            final boolean isTZDiffElapsedRealtimeOk = offsetDiffElapsedRealtime >= getTzDST_Timer_MAX();

            if (needForceUpdate) {
                shouldUpdateTzDST = true;
            } else {

                TimeCorrectInfo.getInstance().addFlowLog("check offsetUpdateTimer=" + TimeUnit.MILLISECONDS.toSeconds(offsetDiffElapsedRealtime) + " (>=TzDST_Timer_MAX=" + isTZDiffElapsedRealtimeOk + ")");
                // For example, with the 600 s timer, an INTERVAL_TIMER request 420 s after the
                // last update skips TzDST, while one 660 s after refreshes it.
                shouldUpdateTzDST = (tzDstUpdateTimer == 0) || isTZDiffElapsedRealtimeOk;
            }

            if (shouldUpdateTzDST) {

                if (tzDstUpdateTimer == 0) {
                    TimeCorrectInfo.getInstance().addFlowLog("Start to update TzDST(Init)");
                } else {
                    TimeCorrectInfo.getInstance().addFlowLog("Start to update TzDST");
                }
            }
        }

        if (shouldUpdateTzDST) {
            // TzDST更新
            updateForTzDST(new IOnLoadListener() {
                @NonNull
                @Override
                public GTSClock.UpdateReason getUpdateReason() {
                    return aOnLoadListener.getUpdateReason();
                }

                @Override
                public void onSkipped() {
                    // updateForTzDST は skip を呼び出さないので、ここはCallされない
                    if (BuildConfig.DEBUG) {
                        throw new IllegalStateException();
                    }
                }

                // Chains into the offset stage once the zone work is done; a GPS lookup reaches
                // this through aHandler.
                @Override
                public void onLoad(@NonNull final Result aResult) {
                    // Offset時間更新
                    updateRequestForOSTimeOffset(
                            aOnLoadListener,
                            aHandler,
                            aResult);
                }
            }, aHandler, aResult);
        } else {
            // The skip path calls onRequestEnd itself, because updateForTzDST, which would
            // otherwise call it, does not run.
            TimeCorrectInfo.getInstance().addFlowLog("Skipped to update TzDST.");
            aResult.onRequestEnd();

            // Offset時間更新
            updateRequestForOSTimeOffset(
                    aOnLoadListener,
                    aHandler,
                    aResult);
        }
    }

    /**
     * Runs NTP unless an offset was set less than getOffsetTimer_MAX ago. A stored realtime of 0
     * always triggers NTP. If skipped, the Result is finished and sent straight to the caller's
     * listener on the current thread.
     */
    private void updateRequestForOSTimeOffset(@NonNull final IOnLoadListener aOnLoadListener, @NonNull Handler aHandler, @NonNull final Result aResult) {
        // Offset時間更新
        final long offsetUpdateTimer = TimeCorrectInfo.getInstance().getOSTimeOffsetRealtime();
        final long timeDiff = SystemClock.elapsedRealtime() - offsetUpdateTimer;
        TimeCorrectInfo.getInstance().addFlowLog("check tzDstUpdateTimer=" + TimeUnit.MILLISECONDS.toSeconds(timeDiff));

        // For example, with the 1800 s timer, an offset set 1200 s ago is kept and one set 2000 s
        // ago is refreshed.
        if (offsetUpdateTimer != 0 && timeDiff < getOffsetTimer_MAX()) {

            Log.d(Log.Tag.GTS, "  ignored by Offset_Interval");
            TimeCorrectInfo.getInstance().addFlowLog("Skipped to update OS Time Offset.");

            {
                aResult.onRequestEnd();
                aOnLoadListener.onLoad(aResult);
            }
        } else {

            TimeCorrectInfo.getInstance().addFlowLog(offsetUpdateTimer == 0
                    ? "Start to update OS Time Offset(Init)"
                    : "Start to update OS Time Offset");

            // NTP要求
            loadNtp(aOnLoadListener, aHandler, aResult);
        }
    }

    /**
     * Interrupts running SNTP tasks and makes later loadNtp calls return without a callback.
     */
    public void close() {
        mExecutor.shutdownNow();
    }

    /**
     * 最新の時刻情報にオフセットをセットする
     */
    public void requestUpdateAll(@NonNull final IOnLoadListener aOnLoadListener, @NonNull Handler aHandler) {

        // Gathers device context into a new Result, marks the request as started, and starts the
        // TzDST then OS offset chain; all listener calls for this request go to aOnLoadListener.
        Log.d(Log.Tag.GTS, "TimeCorrectInfoUpdater called requestUpdateAll");

        final Result result = new Result(aOnLoadListener.getUpdateReason());

        // The SIM operator is recorded only for a ready SIM; otherwise that Result field is left
        // unset.
        if (mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            result.setSimOperator(mTelephonyManager.getSimOperator());
        }
        // Network type needs READ_PHONE_STATE and uses getDataNetworkType from API 24 onward;
        // without the permission NETWORK_TYPE_UNKNOWN is stored.
        if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                result.setNetworkType(mTelephonyManager.getDataNetworkType());
            } else {
                result.setNetworkType(mTelephonyManager.getNetworkType());
            }
        } else {
            result.setNetworkType(TelephonyManager.NETWORK_TYPE_UNKNOWN);
        }
        {
            // No active network leaves the connection type and Wi-Fi speed unset; the link speed
            // is in Mbps and is read only for Wi-Fi.
            final NetworkInfo activeNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                final int type = activeNetworkInfo.getType();
                result.setConnectionType(type);
                if (type == ConnectivityManager.TYPE_WIFI) {
                    // ネットワーク接続タイプがWiFi接続だったときは接続速度を記録
                    result.setWiFiLinkSpeed(mWifiManager.getConnectionInfo().getLinkSpeed());
                }
            }
        }

        // All three values share one try block, so a missing AUTO_TIME setting also leaves
        // AUTO_TIME_ZONE and the time zone ID unset.
        try {
            result.setAutoTime(Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.AUTO_TIME) == 1);
            result.setAutoTimeZone(Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.AUTO_TIME_ZONE) == 1);
            result.setTimeZoneID(TimeZone.getDefault().getID());
        } catch (Settings.SettingNotFoundException e) {
            Log.e(Log.Tag.GTS, "Failed to get AUTO_TIME or AUTO_TIME_ZONE settings.", e);
        }

        {
            // The request start is recorded before any stage runs, so every onRequestEnd call made
            // later in the chain follows it.
            result.onRequestStart(mContext);
        }

        updateRequestForTzDST(aOnLoadListener, aHandler, result);
    }

    /**
     * Switches to test limits: an accuracy limit 40 times looser and refresh timers 60 times
     * shorter, applied on the next getter call.
     */
    public void setGlobalTimeSyncTestEnabled(boolean aGlobalTimeSyncTestEnabled) {
        mGlobalTimeSyncTestEnabled = aGlobalTimeSyncTestEnabled;
    }
}
