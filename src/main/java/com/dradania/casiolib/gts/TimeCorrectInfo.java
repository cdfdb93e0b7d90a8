/*
 * Keeps one process-wide record of corrected time and time-zone state, fed by NTP and GPS results,
 * and answers "what time and zone is it now" from it. setNtpTimeAndReference or
 * setGpsTimeAndOffset store a sample, and setOSTimeOffsetByNTP or setOSTimeOffsetByGps then copy
 * that sample's time into mOSTime. currentTime later uses that copy to recognise the active source
 * and extrapolates from it with the elapsed-realtime clock. City info set from the OS zone or the
 * Tz library drives getGtsTimeZone and getGtsCityInfo, but only once the DST update is marked as
 * not failed. Three bounded log lists and getDumpText expose the state for diagnosis, and reset
 * returns everything to the failed, device-time starting state.
 */
package com.dradania.casiolib.gts;

import android.bluetooth.BluetoothDevice;
import android.location.Location;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator;
import com.dradania.casiolib.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Singleton holder whose instance methods are synchronized on the one instance, so the NTP, GPS,
 * active-offset and city fields are read and written together under one lock.
 */
public class TimeCorrectInfo {

    /**
     * Generic log entries, capped at 100 by addLog with the oldest entry dropped first.
     */
    private final List<String> mLogList = new ArrayList<>();

    /**
     * Formatted entries from addFlowLog, capped at 100; getDumpText prints these at the end of the
     * dump.
     */
    private final List<String> mFlowLogList = new ArrayList<>();

    /**
     * Upload log entries, capped at 50 by addUploadLogList.
     */
    private final List<String> mUploadLogList = new ArrayList<>();

    // Fields named xxxRealtime hold SystemClock.elapsedRealtime() values [msec].

    // Launch Info
    private long mLaunchRealtime; // OS uptime [msec]

    // NTP Info
    private long mNtpTime;  // UTC
    /**
     * Realtime at which mNtpTime was valid; currentTime adds the realtime elapsed since this value
     * to mNtpTime.
     */
    private long mNtpReference; // OS uptime [msec]
    /**
     * Reported as the GtsTime offset while NTP is active, and added to device time for the
     * "Corrected Time by NtpOffset" line of the dump.
     */
    private long mNtpOffset;
    private long mNtpOffsetRealtime; // OS uptime [msec]

    // GPS Info
    private long mGpsTime;  // UTC
    /**
     * Reported as the GtsTime offset while GPS is active, and added to device time for the
     * "Corrected Time by GpsOffset" line of the dump.
     */
    private long mGpsOffset;
    /**
     * Realtime paired with mGpsTime; currentTime extrapolates GPS time from it, and it is zero
     * after clearGpsTimeAndOffset or reset.
     */
    private long mGpsOffsetRealtime; // OS uptime [msec]
    private Location mLastLocation;

    // Time source currently in use (NTP or GPS)
    private long mOSTime;  // UTC
    private long mOSTimeOffset;
    private long mOSTimeOffsetRealtime; // OS uptime [msec]
    /**
     * Value mOSTimeOffsetRealtime held before the most recent switch of source, so the gap between
     * two consecutive applications can be read back.
     */
    private long mOSTimeOffsetRealtimePrevious; // OS uptime previous [msec]
    /**
     * When true and the last application is older than TimeCorrectInfoUpdater.OffsetTimer_LIMIT,
     * currentTime falls back to device time; reset sets it true and each setOSTimeOffsetBy call
     * clears it.
     */
    private boolean mOSTimeOffsetFailed;

    // TimeZone Info
    private boolean mTimeZoneManually;
    /**
     * Starts as the default zone captured at class load; reset re-reads the default.
     */
    @NonNull private TimeZone mOSTimeZone = TimeZone.getDefault();
    /**
     * Updated only by setOSTimeZoneWithUpdateTime; setOSTimeZone changes the zone without touching
     * this timestamp.
     */
    private long mOSTimeZoneRealtime; // OS uptime [msec]
    /**
     * reset sets it true; while true, getGtsTimeZone and getGtsCityInfo ignore mCityInfo and fall
     * back to the device zone.
     */
    private boolean mTzDSTUpdateFailed;

    // CityInfo Info
    @Nullable
    private CityInfo mCityInfo;
    /**
     * Realtime of the last city info assignment, also returned by getTzDSTUpdateRealtime.
     */
    private long mCityInfoRealtime; // OS uptime [msec]
    /**
     * True when mCityInfo came from the OS time zone and false when it came from the Tz library;
     * this selects DEVICE or TZLIB in getGtsTimeZone and APP_OS or APP_TZ_LIB in getGtsCityInfo.
     */
    private boolean mCityInfoByOsTimezone = true;

    private String mSimOperator;

    /**
     * Devices flagged by setTimeZoneChangedWhileConnected; as a set, flagging a device twice keeps
     * one entry and clearing an unflagged device does nothing.
     */
    private final Set<BluetoothDevice> mTimeZoneChangedWhileConnectedDevices = new HashSet<>();

    // ----------------------------------------------------------------------------------
    // Global Time Sync
    private static final TimeCorrectInfo INSTANCE = new TimeCorrectInfo();

    /**
     * Private so that INSTANCE is the only object; its fields start at Java defaults, so both
     * failed flags are false until reset runs.
     */
    private TimeCorrectInfo() {
    }

    // ----------------------------------------------------------------------------------
    // Get Global Time Sync Instance
    @NonNull
    public static TimeCorrectInfo getInstance() {
        return INSTANCE;
    }

    // ----------------------------------------------------------------------------------
    // CityInfo Equals Check
    // Equals CityInfo:
    // - TimeZone, DstRule, DstDiff
    public static boolean isCityInfoEquals(@NonNull CityInfo cityInfo1, @NonNull CityInfo cityInfo2) {
        // Two cities count as equal when zone offset, DST rule and DST difference all match,
        // whatever their city number or display name; the setCityInfoBy methods use this to report
        // a change.
        return cityInfo1.getTimeZone(null) == cityInfo2.getTimeZone(null) &&
                cityInfo1.getDstRule(null) == cityInfo2.getDstRule(null) &&
                cityInfo1.getDstDiff(null) == cityInfo2.getDstDiff(null);
    }

    // ----------------------------------------------------------------------------------
    // Time Provider
    public static class GtsTime {

        /**
         * Source tag of a GtsTime; getTimeProvider(int) maps the int values back to constants.
         */
        public enum TimeProvider {
            NTP(0),
            GPS(1),
            DEVICE(2);
            
            private final int mValue;
            
            TimeProvider(int value) {
                mValue = value;
            }

            public int getValue() {
                return mValue;
            }

            @Nullable
            public static TimeProvider getTimeProvider(int value) {
                // Linear scan over the constants; an int that matches no constant yields null, so
                // callers must handle unknown values.
                for (TimeProvider type : TimeProvider.values()) {
                    if (type.getValue() == value) {
                        return type;
                    }
                }
                return null;
            }
        }

        @NonNull private final TimeProvider mTimeProvider;
        private final long mTime;
        private final long mOffset;

        /**
         * Immutable value: time is the estimated UTC epoch milliseconds and offset is the active
         * source's stored offset, which currentTime sets to zero for DEVICE.
         */
        public GtsTime(@NonNull TimeProvider timeProvider, long time, long offset) {
            mTimeProvider = timeProvider;
            mTime = time;
            mOffset = offset;
        }

        @NonNull
        public TimeProvider getTimeProvider() {
            return mTimeProvider;
        }

        public long getTime() {
            return mTime;
        }

        public long getOffset() {
            return mOffset;
        }
    }

    // ----------------------------------------------------------------------------------
    // TimeZone Provider
    public static class GtsTimeZone {

        /**
         * Tells whether getGtsTimeZone took the zone from the device or from Tz library city info.
         */
        public enum TimeZoneProvider {
            DEVICE(0),
            TZLIB(1);

            private final int mValue;

            TimeZoneProvider(int value) {
                mValue = value;
            }

            public int getValue() {
                return mValue;
            }

            @Nullable
            public static TimeZoneProvider getTimeZoneProvider(int value) {
                // Same lookup as TimeProvider, returning null for an unknown value.
                for (TimeZoneProvider type : TimeZoneProvider.values()) {
                    if (type.getValue() == value) {
                        return type;
                    }
                }
                return null;
            }
        }

        @NonNull private final TimeZoneProvider mTimeZoneProvider;
        private final TimeZone mTimeZone;

        public GtsTimeZone(@NonNull TimeZoneProvider timeZoneProvider, @NonNull TimeZone timeZone) {
            mTimeZoneProvider = timeZoneProvider;
            mTimeZone = timeZone;
        }

        @NonNull
        public TimeZoneProvider getTimeZoneProvider() {
            return mTimeZoneProvider;
        }

        @NonNull
        public TimeZone getTimeZone() {
            return mTimeZone;
        }
    }

    // ----------------------------------------------------------------------------------
    // NTP Info
    public synchronized void setNtpTimeAndReference(long ntpTime, long ntpReference) {
        // Only records the sample; currentTime does not treat it as NTP until setOSTimeOffsetByNTP
        // copies mNtpTime into mOSTime, so this call must come first.
        mNtpTime = ntpTime;
        mNtpReference = ntpReference;
    }

    public synchronized void setOSTimeOffsetByNTP(long ntpOffset, long ntpOffsetRealtime) {
        // Store to NtpInfo
        mNtpOffset = ntpOffset;
        mNtpOffsetRealtime = ntpOffsetRealtime;

        // Switch current time source to NTP
        mOSTime = mNtpTime;
        mOSTimeOffset = ntpOffset;
        // The old realtime must be saved before the next line overwrites it, otherwise both fields
        // would hold the new value.
        mOSTimeOffsetRealtimePrevious = mOSTimeOffsetRealtime;
        mOSTimeOffsetRealtime = ntpOffsetRealtime;
        // currentTime selects NTP by the equality mOSTime == mNtpTime, so a later
        // setNtpTimeAndReference with a different time deselects NTP until this method runs again.
        mOSTimeOffsetFailed = false;
    }

    // ----------------------------------------------------------------------------------
    // GPS Info
    public synchronized void setGpsTimeAndOffset(long gpsTime, long gpsOffset, long gpsOffsetRealtime) {
        // Stores a GPS sample without selecting it; setOSTimeOffsetByGps does the selecting. A
        // zero gpsTime makes hasGpsTime false and makes the GPS branch of currentTime unreachable.
        mGpsTime = gpsTime;
        mGpsOffset = gpsOffset;
        mGpsOffsetRealtime = gpsOffsetRealtime;
    }

    public synchronized void clearGpsTimeAndOffset() {
        // If GPS was the active source, currentTime then returns device time unless mOSTime
        // happens to equal a nonzero mNtpTime.
        setGpsTimeAndOffset(0L, 0L, 0L);
    }

    // ----------------------------------------------------------------------------------
    // Last Location
    public synchronized void setLastLocation(Location lastLocation) {
        // Null is accepted; getDumpText prints "(NA)" for it.
        mLastLocation = lastLocation;
    }

    @Nullable
    public synchronized Location getLastLocation() {
        return mLastLocation;
    }

    // OS uptime [msec]
    public synchronized void setOSTimeOffsetByGps(long osTimeOffsetRealtime) {
        // Switch current time source to GPS
        mOSTime = mGpsTime;
        // Copies the stored GPS sample into the active slot, so setGpsTimeAndOffset must run
        // first. The argument is recorded separately, and currentTime still extrapolates from
        // mGpsOffsetRealtime, not from this value.
        mOSTimeOffset = mGpsOffset;
        mOSTimeOffsetRealtimePrevious = mOSTimeOffsetRealtime;
        mOSTimeOffsetRealtime = osTimeOffsetRealtime;
        mOSTimeOffsetFailed = false;
    }

    // ----------------------------------------------------------------------------------
    // Launch Info
    // OS uptime [msec]
    public synchronized void setLaunchRealtimeNow() {
        // Baseline for isLaunchRealtimePast; reset sets it to 0, so until this is called the
        // duration is measured from boot.
        long launchRealtime = SystemClock.elapsedRealtime();
        mLaunchRealtime = launchRealtime;
    }
    // OS uptime [msec]
    public synchronized long getLaunchRealtime() {
        return mLaunchRealtime;
    }

    // OS uptime [msec]
    public synchronized boolean isLaunchRealtimePast(long msec) {
        final long realtime = SystemClock.elapsedRealtime();
        long durationLaunch = realtime - mLaunchRealtime;
        // The comparison is strict: with launch at 10,000 and realtime 15,000,
        // isLaunchRealtimePast(5,000) is false and isLaunchRealtimePast(4,999) is true.
        if (durationLaunch > msec) {
            return true;
        }
        else {
            return false;
        }
    }


    // ----------------------------------------------------------------------------------
    // Initialize
    public synchronized void reset(boolean enableTimeZoneManually) {
        // Both failed flags become true, so time comes from the device and the zone from the
        // device default. All samples are zeroed, so hasGpsTime is false, and the manual flag is
        // taken from the argument.
        mLogList.clear();
        mFlowLogList.clear();
        mUploadLogList.clear();
        mLaunchRealtime = 0;
        mNtpTime = 0;
        mNtpReference = 0;
        mNtpOffset = 0;
        mNtpOffsetRealtime = 0;
        mGpsTime = 0;
        mGpsOffset = 0;
        mGpsOffsetRealtime = 0;
        mLastLocation = null;
        mOSTime = 0;
        mOSTimeOffset = 0;
        mOSTimeOffsetRealtime = 0;
        mOSTimeOffsetRealtimePrevious = 0;
        // With this true and mOSTimeOffsetRealtime at 0, currentTime returns device time once
        // uptime passes OffsetTimer_LIMIT. Before that it also ends in the device branch, because
        // mNtpTime and mGpsTime are 0.
        mOSTimeOffsetFailed = true;
        mCityInfo = null;
        mCityInfoRealtime = 0;
        mCityInfoByOsTimezone = true;
        mSimOperator = null;
        mTzDSTUpdateFailed = true;
        mTimeZoneManually = enableTimeZoneManually;
        mOSTimeZone = TimeZone.getDefault();
        mOSTimeZoneRealtime = 0;
        mTimeZoneChangedWhileConnectedDevices.clear();
    }

    // ----------------------------------------------------------------------------------
    // Add Log
    public synchronized void addLog(@NonNull String log) {
        mLogList.add(log);
        // When the 101st entry arrives the first one is removed, so the list never holds more than
        // 100.
        if (mLogList.size() > 100) {
            mLogList.remove(0);
        }
    }

    public synchronized void addFlowLog(@NonNull String flowLog) {

        // Time and zone are chosen first, so each entry is stamped with the corrected time rather
        // than device time and tagged with where each came from.
        GtsTime gtsTime = currentTime();
        GtsTimeZone gtsTimeZone = getGtsTimeZone();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd HH:mm:ssZ", Locale.ENGLISH);
        // The formatter's zone is the chosen GtsTimeZone, so the Z suffix shows that zone's
        // offset.
        simpleDateFormat.setTimeZone(gtsTimeZone.getTimeZone());

        StringBuilder flowLogBuilder = new StringBuilder(256);

        // The resulting layout is source tag, "MM/dd HH:mm:ssZ", zone tag, a space, then the
        // message; for example, NTP time with a Tz library zone gives "[N]…[L] message".
        switch (gtsTime.getTimeProvider()) {
            case DEVICE:
                flowLogBuilder.append("[D]");
                break;

            case NTP:
                flowLogBuilder.append("[N]");
                break;

            case GPS:
                flowLogBuilder.append("[G]");
                break;

            default:
                break;
        }

        // The long is boxed, and DateFormat.format(Object) treats a Number as epoch milliseconds.
        flowLogBuilder.append(simpleDateFormat.format(gtsTime.getTime()));

        switch (gtsTimeZone.getTimeZoneProvider()) {
            case DEVICE:
                flowLogBuilder.append("[D]");
                break;

            case TZLIB:
                flowLogBuilder.append("[L]");
                break;

            default:
                break;
        }

        flowLogBuilder.append(" ");
        flowLogBuilder.append(flowLog);

        String log = flowLogBuilder.toString();

        mFlowLogList.add(log);
        if (mFlowLogList.size() > 100) {
            mFlowLogList.remove(0);
        }

        // Each entry is also sent to the GTS debug log tag.
        Log.d(Log.Tag.GTS, log);
    }

    public synchronized void addUploadLogList(@NonNull String uploadLog) {
        mUploadLogList.add(uploadLog);
        // Capped at 50, oldest first out, unlike the 100-entry cap of the other two lists.
        if (mUploadLogList.size() > 50) {
            mUploadLogList.remove(0);
        }
    }

    // ----------------------------------------------------------------------------------
    // Get Current Time
    // if NTP time is in use
    //    mNtpTime + elapsed since mNtpReference
    // else if GPS time is in use
    //    mGpsTime + elapsed since mGpsOffsetRealtime
    // else device time

    @NonNull
    @UseGtsTime
    private synchronized GtsTime currentTime(long currentRealtime) {
        GtsTime gtsTime;
        // The fail-safe applies only when the offset is failed and also stale; if it is failed but
        // was applied no longer than OffsetTimer_LIMIT ago, the last NTP or GPS selection still
        // wins.
        if (mOSTimeOffsetFailed && ((currentRealtime - mOSTimeOffsetRealtime) > TimeCorrectInfoUpdater.OffsetTimer_LIMIT))
        {
            // fail safe
            gtsTime = new GtsTime(GtsTime.TimeProvider.DEVICE, getDeviceCurrentTimeMillis(), 0);
        }
        else if (mNtpTime != 0 && mOSTime == mNtpTime)
        {
            // Example: mNtpTime 1,000,000, mNtpReference 5,000 and currentRealtime 8,000 give
            // 1,003,000. elapsedRealtime keeps counting in deep sleep and ignores wall-clock
            // changes, so the user setting the device clock does not move this estimate.
            long time = mNtpTime + currentRealtime - mNtpReference;
            gtsTime = new GtsTime(GtsTime.TimeProvider.NTP, time, mNtpOffset);
        }
        else if (mGpsTime != 0 && mOSTime == mGpsTime)
        {
            // The GPS reference is mGpsOffsetRealtime. If the NTP and GPS samples held the same
            // time, the NTP branch above wins.
            long time = mGpsTime + currentRealtime - mGpsOffsetRealtime;
            gtsTime = new GtsTime(GtsTime.TimeProvider.GPS, time, mGpsOffset);
        }
        else
        {
            // Reached when no source was selected, or when the active sample was replaced after
            // selection: the result is the device clock with offset 0.
            gtsTime = new GtsTime(GtsTime.TimeProvider.DEVICE, getDeviceCurrentTimeMillis(), 0);
        }
        return gtsTime;
    }

    public synchronized GtsTime currentTime() {
        // Reads realtime once per call; getDumpText passes its own reading instead, so all values
        // in the dump share one reference moment.
        return currentTime(SystemClock.elapsedRealtime());
    }

    // ----------------------------------------------------------------------------------
    // Get Elapsed Realtime
    // OS uptime [msec]
    public synchronized long getNtpReference() {
        return mNtpReference;
    }

    // OS uptime [msec]
    public synchronized long getNtpOffsetRealtime() {
        return mNtpOffsetRealtime;
    }

    // OS uptime [msec]
    public synchronized long getGpsOffsetRealtime() {
        return mGpsOffsetRealtime;
    }

    // OS uptime [msec]
    public synchronized long getOSTimeOffsetRealtime() { return mOSTimeOffsetRealtime; }

    // OS uptime [msec]
    public synchronized long getOSTimeOffsetRealtimePrevious() { return mOSTimeOffsetRealtimePrevious; }

    // ----------------------------------------------------------------------------------
    // Get UTC Time
    public synchronized long getNtpTime() { return mNtpTime; }
    public synchronized long getGpsTime() { return mGpsTime; }
    public synchronized long getOSTime() { return mOSTime; }

    // ----------------------------------------------------------------------------------
    // Get UTC Offset Time
    public synchronized long getNtpOffset() {
        return mNtpOffset;
    }
    public synchronized long getGpsOffset() {
        return mGpsOffset;
    }
    public synchronized long getOSTimeOffset() {
        return mOSTimeOffset;
    }

    public synchronized boolean isTimeZoneManually() {
        return mTimeZoneManually;
    }

    public synchronized void setTimeZoneManually(boolean timeZoneManually) {
        mTimeZoneManually = timeZoneManually;
    }

    /**
     * Unlike setOSTimeZoneWithUpdateTime, this leaves mOSTimeZoneRealtime unchanged.
     */
    public synchronized void setOSTimeZone(@NonNull TimeZone osTimeZone) {
        mOSTimeZone = osTimeZone;
    }

    public synchronized long getOSTimeZoneRealtime() {
        return mOSTimeZoneRealtime;
    }

    @NonNull
    public synchronized TimeZone getOSTimeZone() {
        return mOSTimeZone;
    }

    // ----------------------------------------------------------------------------------
    // GPS Valid
    public synchronized boolean hasGpsTime() {
        // Zero means no sample, which is the state that clearGpsTimeAndOffset and reset leave.
        return (mGpsTime != 0);
    }

    // ----------------------------------------------------------------------------------
    // Offset Valid
    public synchronized boolean isOSTimeOffsetFailed() {
        return mOSTimeOffsetFailed;
    }

    public synchronized void setOSTimeOffsetFailed(boolean offsetFailed) {
        // Does not touch mOSTimeOffsetRealtime. Marking the offset failed long after the last
        // application makes currentTime return device time immediately, while marking it soon
        // after keeps the active source until the limit passes.
        mOSTimeOffsetFailed = offsetFailed;
    }


    // ----------------------------------------------------------------------------------
    // CityInfo of Device TimeZone
    public synchronized void setCityInfoByOsTimezoneAtInitialize(@NonNull CityInfo cityInfo) {
        // Same assignment as setCityInfoByOsTimezone, but it does not report whether the city
        // changed.
        mCityInfo = cityInfo;
        mCityInfoRealtime = SystemClock.elapsedRealtime();
        mCityInfoByOsTimezone = true;
    }

    public synchronized void setOSTimeZoneWithUpdateTime(@NonNull TimeZone osTimeZone) {
        mOSTimeZone = osTimeZone;
        mOSTimeZoneRealtime = SystemClock.elapsedRealtime();
    }

    public synchronized boolean setCityInfoByOsTimezone(@NonNull CityInfo cityInfo) {

        // A first assignment (mCityInfo null) reports no change; otherwise a change means the zone
        // offset, DST rule or DST difference differs.
        boolean changed = (mCityInfo != null) && (!isCityInfoEquals(mCityInfo, cityInfo));

        mCityInfo = cityInfo;
        mCityInfoRealtime = SystemClock.elapsedRealtime();
        mCityInfoByOsTimezone = true;

        return changed;
    }

    // ----------------------------------------------------------------------------------
    // CityInfo of Tz Library
    public synchronized boolean setCityInfoByTzLib(@NonNull CityInfo cityInfo) {

        // Same change rule as setCityInfoByOsTimezone, but the city is marked as coming from the
        // Tz library.
        boolean changed = (mCityInfo != null) && (!isCityInfoEquals(mCityInfo, cityInfo));

        mCityInfo = cityInfo;
        mCityInfoRealtime = SystemClock.elapsedRealtime();
        mCityInfoByOsTimezone = false;

        return changed;
    }

    public synchronized boolean isCityInfoByOsTimezone() {
        return mCityInfoByOsTimezone;
    }

    // ----------------------------------------------------------------------------------
    // Get Default TimeZone
    @UseGtsTime
    public synchronized TimeZone getDefaultTimeZone() {

        TimeZone defaultTimeZone;

        // Unlike getGtsTimeZone, this ignores mTzDSTUpdateFailed; per TimeZone.getTimeZone, an
        // unrecognised id yields GMT.
        if (mCityInfo != null && mCityInfo.getTimeZoneId() != null) {
            defaultTimeZone = TimeZone.getTimeZone(mCityInfo.getTimeZoneId());
        }
        else
        {
            defaultTimeZone = TimeZone.getDefault();
        }

        return defaultTimeZone;
    }

    // ----------------------------------------------------------------------------------
    // Get CityInfo
    @Nullable
    public synchronized CityInfo getCityInfo() {
        return mCityInfo;
    }
    // OS uptime [msec]
    public synchronized long getCityInfoRealtime() {
        return mCityInfoRealtime;
    }
    // OS uptime [msec]
    public synchronized long getTzDSTUpdateRealtime() {
        // Reuses the city info timestamp, because no separate DST update time is kept.
        return getCityInfoRealtime();
    }


    public synchronized void setSimOperator(String simOperator) {
        mSimOperator = simOperator;
    }

    public synchronized String getSimOperator() {
        return mSimOperator;
    }

    public synchronized void setTzDSTUpdateFailed(boolean tzDSTUpdateFailed) {
        mTzDSTUpdateFailed = tzDSTUpdateFailed;
    }

    public synchronized boolean isTzDSTUpdateFailed() {
        return mTzDSTUpdateFailed;
    }

    // ----------------------------------------------------------------------------------
    // Devices whose time zone changed while connected
    public synchronized boolean isTimeZoneChangedWhileConnected(BluetoothDevice device) {
        // Membership follows BluetoothDevice.equals and hashCode.
        return mTimeZoneChangedWhileConnectedDevices.contains(device);
    }

    public synchronized void setTimeZoneChangedWhileConnected(BluetoothDevice device) {
        mTimeZoneChangedWhileConnectedDevices.add(device);
    }

    public synchronized void resetTimeZoneChangedWhileConnected(BluetoothDevice device) {
        mTimeZoneChangedWhileConnectedDevices.remove(device);
    }

    // ================================================================
    // DumpInfo返却処理
    // ================================================================
    @NonNull
    public synchronized String getDumpText() {

        // The three formatters show the same instant in UTC, in the device zone and in the app's
        // city zone.
        final SimpleDateFormat sdfDevice = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSSZ", Locale.ENGLISH);
        sdfDevice.setTimeZone(getDeviceTimeZone());
        final SimpleDateFormat sdfUtc = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSSZ", Locale.ENGLISH);
        sdfUtc.setTimeZone(getCommonTimeZoneUTC());

        // 時刻情報
        final long deviceCurrentTimeMillis = getDeviceCurrentTimeMillis();
        // メイン時刻
        final long realtime = SystemClock.elapsedRealtime();
        final long realtimeNano = SystemClock.elapsedRealtimeNanos();
        // This single realtime reading feeds currentTime and every relative field below, so all
        // durations refer to the same moment.
        final GtsTime gtsTime = currentTime(realtime);
        // アプリ表示用時刻
        final GtsCityInfo gtsCityInfo = getGtsCityInfo();
        final SimpleDateFormat sdfApp = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSSZ", Locale.ENGLISH);
        sdfApp.setTimeZone(getCommonTimeZone(gtsCityInfo.getCityInfo().getTimeZoneId()));
        // 出力
        StringBuilder dump = new StringBuilder(256);
        // メイン時刻
        dump.append("Time of Global Time Sync:\n");
        dump.append("Time Provider=");
        dump.append(gtsTime.getTimeProvider());
        dump.append("\n");
        dump.append("TzDST Provider=");
        dump.append(gtsCityInfo.getCityInfoProvider());
        dump.append("\n");
        dump.append("UTC=");
        dump.append(sdfUtc.format(getCommonDate(gtsTime.getTime())));
        dump.append("\n");
        dump.append("Dev=");
        dump.append(sdfDevice.format(getCommonDate(gtsTime.getTime())));
        dump.append("\n");
        dump.append("App=");
        dump.append(sdfApp.format(getCommonDate(gtsTime.getTime())));
        dump.append("\n");
        dump.append("\n");
        // 端末時刻
        dump.append("Time of Device:\n");
        dump.append("UTC=");
        dump.append(sdfUtc.format(getCommonDate(deviceCurrentTimeMillis)));
        dump.append("\n");
        dump.append("Dev=");
        dump.append(sdfDevice.format(getCommonDate(deviceCurrentTimeMillis)));
        dump.append("\n");
        dump.append("\n");
        // TimeCorrectInfo情報
        final long launchRealtime = getLaunchRealtime();
        final long ntpTime = getNtpTime();
        final long ntpReference = getNtpReference();
        final long ntpOffset = getNtpOffset();
        final long ntpOffsetRealtime = getNtpOffsetRealtime();
        final long gpsTime = getGpsTime();
        final long gpsOffset = getGpsOffset();
        final long gpsOffsetRealtime = getGpsOffsetRealtime();
        Location lastLocation = getLastLocation();
        final long OSTime = getOSTime();
        final long OSTimeOffset = getOSTimeOffset();
        final long OSTimeOffsetRealtime = getOSTimeOffsetRealtime();
        final long OSTimeOffsetRealtimePrevious = getOSTimeOffsetRealtimePrevious();
        final boolean isOSTimeOffsetFailed = isOSTimeOffsetFailed();
        final CityInfo cityInfo = getCityInfo();
        final long cityInfoRealtime = getCityInfoRealtime();
        final boolean isCityInfoByOSTimezone = isCityInfoByOsTimezone();
        final String simOperator = getSimOperator();
        final List<String> flowLogList = getFlowLogList();
        getUploadLogList();
        dump.append("TimeCorrectInfo:\n");
        dump.append("LaunchRealtime=");
        // Realtime fields print as stored value minus now, so past events are negative, and a
        // field still at 0 shows roughly minus the uptime.
        dump.append(convertMillisString(launchRealtime - realtime));
        dump.append(" (");
        dump.append(launchRealtime);
        dump.append(")\n");
        dump.append("\n");
        dump.append("NtpTime=");
        dump.append(sdfUtc.format(getCommonDate(ntpTime)));
        dump.append(" (");
        dump.append(ntpTime);
        dump.append(")\n");
        dump.append("NtpReference=");
        dump.append(convertMillisString(ntpReference - realtime));
        dump.append(" (");
        dump.append(ntpReference);
        dump.append(")\n");
        dump.append("NtpOffset=");
        dump.append(convertMillisString(ntpOffset));
        dump.append(" (");
        dump.append(ntpOffset);
        dump.append(")\n");
        dump.append("NtpOffsetRealtime=");
        dump.append(convertMillisString(ntpOffsetRealtime - realtime));
        dump.append(" (");
        dump.append(ntpOffsetRealtime);
        dump.append(")\n");
        dump.append("\n");
        dump.append("Corrected Time by NtpOffset=\n");
        // Shows what device time plus each stored offset would give, whichever source is currently
        // active.
        dump.append(sdfUtc.format(getCommonDate(deviceCurrentTimeMillis + ntpOffset)));
        dump.append(" (");
        dump.append(deviceCurrentTimeMillis + ntpOffset);
        dump.append(")\n");
        dump.append("---\n");
        dump.append("GpsTime=");
        dump.append(sdfUtc.format(getCommonDate(gpsTime)));
        dump.append(" (");
        dump.append(gpsTime);
        dump.append(")\n");
        dump.append("GpsOffset=");
        dump.append(convertMillisString(gpsOffset));
        dump.append(" (");
        dump.append(gpsOffset);
        dump.append(")\n");
        dump.append("GpsOffsetRealtime=");
        dump.append(convertMillisString(gpsOffsetRealtime - realtime));
        dump.append(" (");
        dump.append(gpsOffsetRealtime);
        dump.append(")\n");
        dump.append("\n");
        dump.append("Corrected Time by GpsOffset=\n");
        dump.append(sdfUtc.format(getCommonDate(deviceCurrentTimeMillis + gpsOffset)));
        dump.append(" (");
        dump.append(deviceCurrentTimeMillis + gpsOffset);
        dump.append(")\n");
        dump.append("---\n");
        if (lastLocation == null) {
            dump.append("LastLocation=");
            dump.append("(NA)\n");
        }
        else {
            dump.append("LastLocation=\n");
            dump.append("    Provider=");
            dump.append(lastLocation.getProvider());
            if (lastLocation.isFromMockProvider()) {
                dump.append("(Mock)"); // モック判定
            }
            dump.append("\n");
            dump.append("    Latitude=");
            dump.append(lastLocation.getLatitude());
            dump.append("\n");
            dump.append("    Longitude=");
            dump.append(lastLocation.getLongitude());
            dump.append("\n");
            dump.append("    Accuracy=");
            if (lastLocation.hasAccuracy()) {
                dump.append(lastLocation.getAccuracy());
            }
            else {
                dump.append("(NA)");
            }
            dump.append("\n");
            dump.append("    Time=");
            dump.append(sdfUtc.format(getCommonDate(lastLocation.getTime())));
            dump.append("\n");
            final long locationRealTimeNano = lastLocation.getElapsedRealtimeNanos();
            dump.append("    ERT=");
            // The fix's realtime is in nanoseconds, so it is compared with the nanosecond reading
            // taken alongside realtime and then converted to milliseconds.
            dump.append(convertMillisString(TimeUnit.NANOSECONDS.toMillis(locationRealTimeNano - realtimeNano))); // (location - dump開始nano)
            dump.append(" (");
            dump.append(locationRealTimeNano);
            dump.append("ns)\n");
        }
        dump.append("---\n");
        dump.append("OSTime=");
        dump.append(sdfUtc.format(getCommonDate(OSTime)));
        dump.append(" (");
        dump.append(OSTime);
        dump.append(")\n");
        dump.append("OSTimeOffset=");
        dump.append(convertMillisString(OSTimeOffset));
        dump.append(" (");
        dump.append(OSTimeOffset);
        dump.append(")\n");
        dump.append("OSTimeOffsetRealtime=");
        dump.append(convertMillisString(OSTimeOffsetRealtime - realtime));
        dump.append(" (");
        dump.append(OSTimeOffsetRealtime);
        dump.append(")\n");
        dump.append("OSTimeOffsetRealtimePrevious=");
        dump.append(convertMillisString(OSTimeOffsetRealtimePrevious - realtime));
        dump.append(" (");
        dump.append(OSTimeOffsetRealtimePrevious);
        dump.append(")\n");
        dump.append("OSTimeOffsetFailed=");
        dump.append(isOSTimeOffsetFailed);
        dump.append("\n");
        dump.append("---\n");
        dump.append("TimeZoneManually=");
        dump.append(mTimeZoneManually);
        dump.append("\n");
        if(mOSTimeZone == null) {
            dump.append("OSTimeZone=null\n");
        }
        else {
            dump.append("OSTimeZone=");
            dump.append(mOSTimeZone.getID());
            dump.append("\n");
        }
        dump.append("TzDSTUpdateFailed=");
        dump.append(mTzDSTUpdateFailed);
        dump.append("\n");
        dump.append("---\n");
        // CityInfo may be null
        if (cityInfo == null) {
            dump.append("CityInfo=null\n");
        }
        else {
            dump.append("CityInfo=");
            dump.append("\n");
            dump.append(isCityInfoByOSTimezone ? "    By OS Timezone\n" : "    By TzLib\n");
            dump.append("    CityNo=");
            // The city number is printed as four-digit hexadecimal.
            dump.append(String.format("0x%04x", cityInfo.getCityNo()));
            dump.append("\n");
            dump.append("    DisplayCity=");
            dump.append(cityInfo.getDisplayCityForApp());
            dump.append("\n");
            dump.append("    CityType=");
            dump.append(cityInfo.getCityType());
            dump.append("\n");
            dump.append("    TimeZoneId=");
            dump.append(cityInfo.getTimeZoneId());
            dump.append("\n");
            dump.append("    TimeZone=");
            dump.append(cityInfo.getTimeZone(null));
            dump.append("min\n");
            dump.append("    DstRule=");
            dump.append(cityInfo.getDstRule(null));
            dump.append("\n");
            dump.append("    DstDiff=");
            dump.append(cityInfo.getDstDiff(null));
            dump.append("min\n");
        }
        dump.append("CityInfoRealtime=");
        dump.append(convertMillisString(cityInfoRealtime - realtime));
        dump.append(" (");
        dump.append(cityInfoRealtime);
        dump.append(")\n");
        dump.append("SimOperator=");
        dump.append(simOperator);
        dump.append("\n");
        dump.append("TimeZoneChangedWhileConnectedDevices=");
        dump.append(mTimeZoneChangedWhileConnectedDevices);
        dump.append("\n");
        dump.append("\n--- Logs ---\n");
        // Logs
        for (String flowLog : flowLogList) {
            dump.append(flowLog);
            dump.append("\n");
        }

        return dump.toString();
    }

    // ミリ秒を日時文字列に変換
    @NonNull
    private String convertMillisString(long dateTimeLong)
    {
        // The fields are computed on the absolute value and the sign is added separately, so
        // negative durations print like "-0:00:05.000".
        final long abs = Math.abs(dateTimeLong);
        final long days = TimeUnit.MILLISECONDS.toDays(abs);
        final long hours = TimeUnit.MILLISECONDS.toHours(abs) % 24;
        final long minutes = TimeUnit.MILLISECONDS.toMinutes(abs) % 60;
        final long seconds = TimeUnit.MILLISECONDS.toSeconds(abs) % 60;
        final long milliseconds = abs % 1000;

        StringBuilder sb = new StringBuilder(32);

        sb.append(dateTimeLong < 0 ? "-" : "+");

        // Under one second the raw milliseconds print without a unit: -750 gives "-750".
        if (abs < TimeUnit.SECONDS.toMillis(1)) {
            sb.append(abs);
        }
        else if (days > 0) {
            // 90,000,000 gives days 1 and hours 25 % 24 = 1, producing "+1 days and 01:00:00.000";
            // 3,723,004 takes the branch below and gives "+1:02:03.004".
            sb.append(String.format("%d days and %02d:%02d:%02d.%03d", days, hours, minutes, seconds, milliseconds));
        }
        else {
            sb.append(String.format("%d:%02d:%02d.%03d", hours, minutes, seconds, milliseconds));
        }

        return sb.toString();
    }

    @NonNull
    @UseCommonTime
    public static Date getCommonDate(long time) {
        // Wraps epoch milliseconds with no correction applied.
        return new Date(time);
    }

    @UseCommonTime
    public static Calendar getCommonCalendarUTC() {
        // Calendar.getInstance with the UTC zone and the default locale, holding the current
        // device time.
        return Calendar.getInstance(getCommonTimeZoneUTC());
    }

    @UseCommonTime
    public static Calendar getCommonCalendarUTC(long time) {
        Calendar cal = getCommonCalendarUTC();
        cal.setTimeInMillis(time);
        return cal;
    }

    @UseCommonTime
    public static Calendar getCommonCalendar() {
        return Calendar.getInstance();
    }

    @UseCommonTime
    public static Calendar getCommonCalendar(TimeZone timeZone) {
        return Calendar.getInstance(timeZone);
    }

    @UseCommonTime
    public static Calendar getCommonCalendar(@NonNull TimeZone timeZone, long time) {
        Calendar cal = Calendar.getInstance(timeZone);
        cal.setTimeInMillis(time);
        return cal;
    }

    @NonNull
    @UseCommonTime
    public static TimeZone getCommonTimeZoneUTC() {
        return TimeZone.getTimeZone("UTC");
    }

    @UseCommonTime
    public static TimeZone getCommonTimeZoneGMT(@NonNull String offsetId) {
        // Prefixes "GMT" to the offset, so "+09:00" gives "GMT+09:00"; a malformed offset resolves
        // to GMT per TimeZone.getTimeZone.
        return TimeZone.getTimeZone("GMT" + offsetId);
    }

    @UseCommonTime
    public static TimeZone getCommonTimeZone(String id) {
        return TimeZone.getTimeZone(id);
    }

    @UseDeviceTime
    public static long getDeviceCurrentTimeMillis() {
        // The uncorrected wall clock; currentTime's DEVICE branches and the dump's device lines
        // use it.
        return System.currentTimeMillis();
    }

    @UseDeviceTime
    public static TimeZone getDeviceTimeZone() {
        return TimeZone.getDefault();
    }

    @UseDeviceTime
    public static Calendar getDeviceCalendar() {
        return Calendar.getInstance();
    }

    @UseDeviceTime
    public static Calendar getDeviceCalendar(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        return cal;
    }

    // ================================================================
    // List of Log Equipped with Info
    // ================================================================
    @NonNull
    public synchronized List<String> getLogList() {
        // Returns the backing list itself, so later adds and removals made by this class show up
        // in it.
        return mLogList;
    }
    // ================================================================
    // List of Logs related to GTS functions
    // ================================================================
    @NonNull
    public synchronized List<String> getFlowLogList() {
        return mFlowLogList;
    }
    // ================================================================
    // List of Logs related to Uploading logs
    // ================================================================
    @NonNull
    public synchronized List<String> getUploadLogList() {
        return mUploadLogList;
    }

    @UseGtsTime
    public synchronized long currentTimeMillis() {
        return currentTimeMillis(SystemClock.elapsedRealtime());
    }

    @UseGtsTime
    private synchronized long currentTimeMillis(long currentRealtime) {
        // Same source selection as currentTime, reduced to its milliseconds.
        return currentTime(currentRealtime).getTime();
    }

    @UseGtsTime
    public synchronized Date currentDate() {
        return new Date(currentTimeMillis());
    }

    @UseGtsTime
    public synchronized Calendar currentCalendarUTC() {
        // A UTC calendar set to the corrected instant, not to device time.
        Calendar cal = getCommonCalendarUTC();
        cal.setTimeInMillis(currentTimeMillis());
        return cal;
    }

    @UseGtsTime
    public synchronized Calendar currentCalendar() {
        // Corrected instant in the device default zone and locale.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(currentTimeMillis());
        return cal;
    }

    @NonNull
    @UseGtsTime
    private synchronized GtsTimeZone getGtsTimeZone() {

        TimeZone timeZone;
        GtsTimeZone gtsTimeZone;

        // City info is used only when the DST update has not failed and a city is present;
        // otherwise the device default zone is returned, tagged DEVICE.
        if (!mTzDSTUpdateFailed && mCityInfo != null) {
            timeZone = TimeZone.getTimeZone(mCityInfo.getTimeZoneId());
            // City info derived from the OS zone is still tagged DEVICE; only Tz library info is
            // tagged TZLIB.
            if (mCityInfoByOsTimezone) {
                gtsTimeZone = new GtsTimeZone(GtsTimeZone.TimeZoneProvider.DEVICE, timeZone);
            }
            else {
                gtsTimeZone = new GtsTimeZone(GtsTimeZone.TimeZoneProvider.TZLIB, timeZone);
            }
        }
        else {
            timeZone = getDeviceTimeZone();
            gtsTimeZone = new GtsTimeZone(GtsTimeZone.TimeZoneProvider.DEVICE, timeZone);
        }

        return gtsTimeZone;
    }

    public static class GtsCityInfo {
        /**
         * Records where getGtsCityInfo obtained the city: the device zone directly, city info set
         * from the OS zone, or city info from the Tz library.
         */
        public enum CityInfoProvider {
            DEVICE(0),
            APP_OS(1),
            APP_TZ_LIB(2);

            private final int mValue;

            CityInfoProvider(int value) {
                mValue = value;
            }

            public int getValue() {
                return mValue;
            }

            @Nullable
            public static CityInfoProvider getCityInfoProvider(int value) {
                for (CityInfoProvider type : CityInfoProvider.values()) {
                    if (type.getValue() == value) {
                        return type;
                    }
                }
                return null;
            }
        }

        @NonNull private final CityInfoProvider mCityInfoProvider;
        @NonNull private final CityInfo mCityInfo;

        public GtsCityInfo(@NonNull CityInfoProvider cityInfoProvider, @NonNull CityInfo cityInfo) {
            mCityInfoProvider = cityInfoProvider;
            mCityInfo = cityInfo;
        }

        @NonNull
        public CityInfoProvider getCityInfoProvider() {
            return mCityInfoProvider;
        }

        @NonNull
        public CityInfo getCityInfo() {
            return mCityInfo;
        }
    }

    @NonNull
    @UseGtsTime
    public synchronized GtsCityInfo getGtsCityInfo() {

        final Log.Tag logTag = Log.Tag.GTS;

        Log.d(logTag, "getGtsCityInfo()");
        Log.d(logTag, "mTzDSTUpdateFailed=" + mTzDSTUpdateFailed);
        Log.d(logTag, "mCityInfo=" + mCityInfo);
        Log.d(logTag, "mCityInfoByOsTimezone=" + mCityInfoByOsTimezone);

        GtsCityInfo gtsCityInfo;
        final CityInfo cityInfo;

        // Same gate as getGtsTimeZone, so the zone and the city reported together agree on their
        // source.
        if (!mTzDSTUpdateFailed && mCityInfo != null) {
            cityInfo = mCityInfo;
            if (mCityInfoByOsTimezone) {
                gtsCityInfo = new GtsCityInfo(GtsCityInfo.CityInfoProvider.APP_OS, cityInfo);
            }
            else {
                gtsCityInfo = new GtsCityInfo(GtsCityInfo.CityInfoProvider.APP_TZ_LIB, cityInfo);
            }
        }
        else {
            // The fallback builds a city from the device default zone through
            // DstWatchStateValuesCreator.getHTCityInfo.
            cityInfo = DstWatchStateValuesCreator.getHTCityInfo(TimeZone.getDefault());
            gtsCityInfo = new GtsCityInfo(GtsCityInfo.CityInfoProvider.DEVICE, cityInfo);
        }

        return gtsCityInfo;
    }
}
