package com.dradania.casiolib.gts;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of one TimeCorrectInfoUpdater#requestUpdateAll: what the update found and did,
 * with the device state at its start. GTSClock reads it for its notifications and its log.
 */
class Result {

    /**
     * The answer of one NTP server.
     */
    static class NtpData {

        enum State {
            SUCCESS,
            FAILED_TIMEOUT,
            FAILED_UNKNOWN_HOST,
            FAILED_UNKNOWN,
        }

        @NonNull
        private final NtpServer mNtpServer;
        @NonNull
        private final State mState;
        private final String mIPAddress;
        private final int mStratum;
        private final long mTime;
        private final long mReference;
        private final long mRoundtrip;
        private long mOffset;

        NtpData(@NonNull NtpServer aNtpServer, String aIPAddress, int aStratum, long aTime, long aReference, long aRoundtrip) {
            this(aNtpServer, State.SUCCESS, aIPAddress, aStratum, aTime, aReference, aRoundtrip);
        }

        /**
         * A server that gave no answer.
         */
        NtpData(@NonNull NtpServer aNtpServer, @NonNull State aState) {
            this(aNtpServer, aState, null, 0, 0L, 0L, 0L);
        }

        private NtpData(@NonNull NtpServer aNtpServer, @NonNull State aState, String aIPAddress, int aStratum, long aTime, long aReference, long aRoundtrip) {
            mNtpServer = aNtpServer;
            mState = aState;
            mIPAddress = aIPAddress;
            mStratum = aStratum;
            mTime = aTime;
            mReference = aReference;
            mRoundtrip = aRoundtrip;
        }

        @NonNull
        NtpServer getNtpServer() {
            return mNtpServer;
        }

        @NonNull
        State getState() {
            return mState;
        }

        int getStratum() {
            return mStratum;
        }

        /**
         * Server time (UTC, ms) at getReference.
         */
        long getTime() {
            return mTime;
        }

        /**
         * SystemClock.elapsedRealtime() at which getTime was valid.
         */
        long getReference() {
            return mReference;
        }

        long getRoundtrip() {
            return mRoundtrip;
        }

        /**
         * Sets the offset of the server's time from the device clock, both taken at one moment:
         * the server time carried forward to aElapsedRealtime, less aCurrentTimeMillis.
         */
        void setOffset(long aElapsedRealtime, long aCurrentTimeMillis) {
            mOffset = mTime + (aElapsedRealtime - mReference) - aCurrentTimeMillis;
        }

        /**
         * Server time less device time (ms), as set by setOffset.
         */
        long getOffset() {
            return mOffset;
        }
    }

    @NonNull
    private final GTSClock.UpdateReason mUpdateReason;
    private final List<NtpData> mDataList = new ArrayList<>();

    private String mSimOperator;
    private int mNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
    private int mConnectionType = -1;
    private int mWiFiLinkSpeed;
    private boolean mAutoTime;
    private boolean mAutoTimeZone;
    private String mTimeZoneID;

    private boolean mUseTzLib;
    private boolean mUnknownTimezone;
    private boolean mTimezoneChanged;
    private boolean mTzDSTUpdateFailed = true;
    private boolean mOffsetUpdateFailed;
    private boolean mGetGpsTime;

    private double mLatitude = Double.NaN;
    private double mLongitude = Double.NaN;
    private String mProvider;
    private long mLocationRealtime;
    private Location mLastKnownLocation;
    private String mDiffCacheLOC = "";

    private long mRequestStartRealtime;
    private long mRequestEndRealtime;

    Result(@NonNull GTSClock.UpdateReason aUpdateReason) {
        mUpdateReason = aUpdateReason;
    }

    @NonNull
    GTSClock.UpdateReason getUpdateReason() {
        return mUpdateReason;
    }

    /**
     * Marks the start of the update. The device is not read here; the caller has already recorded
     * its state.
     */
    void onRequestStart(@NonNull Context aContext) {
        mRequestStartRealtime = SystemClock.elapsedRealtime();
        mRequestEndRealtime = 0;
    }

    /**
     * Marks the end of the update. It may be called again by a later stage; the last call counts.
     */
    void onRequestEnd() {
        mRequestEndRealtime = SystemClock.elapsedRealtime();
    }

    void addData(@NonNull NtpData aData) {
        mDataList.add(aData);
    }

    /**
     * The accepted NTP answers. The list itself is returned, so sorting it reorders the result.
     */
    @NonNull
    List<NtpData> getDataList() {
        return mDataList;
    }

    String getSimOperator() {
        return mSimOperator;
    }

    void setSimOperator(String aSimOperator) {
        mSimOperator = aSimOperator;
    }

    int getNetworkType() {
        return mNetworkType;
    }

    void setNetworkType(int aNetworkType) {
        mNetworkType = aNetworkType;
    }

    int getConnectionType() {
        return mConnectionType;
    }

    void setConnectionType(int aConnectionType) {
        mConnectionType = aConnectionType;
    }

    int getWiFiLinkSpeed() {
        return mWiFiLinkSpeed;
    }

    void setWiFiLinkSpeed(int aWiFiLinkSpeed) {
        mWiFiLinkSpeed = aWiFiLinkSpeed;
    }

    boolean isAutoTime() {
        return mAutoTime;
    }

    void setAutoTime(boolean aAutoTime) {
        mAutoTime = aAutoTime;
    }

    boolean isAutoTimeZone() {
        return mAutoTimeZone;
    }

    void setAutoTimeZone(boolean aAutoTimeZone) {
        mAutoTimeZone = aAutoTimeZone;
    }

    String getTimeZoneID() {
        return mTimeZoneID;
    }

    void setTimeZoneID(String aTimeZoneID) {
        mTimeZoneID = aTimeZoneID;
    }

    boolean isUseTzLib() {
        return mUseTzLib;
    }

    void setUseTzLib(boolean aUseTzLib) {
        mUseTzLib = aUseTzLib;
    }

    boolean isUnknownTimeZone() {
        return mUnknownTimezone;
    }

    void setUnknownTimezone() {
        mUnknownTimezone = true;
    }

    boolean isTimezoneChanged() {
        return mTimezoneChanged;
    }

    void setTimezoneChanged() {
        mTimezoneChanged = true;
    }

    /**
     * True until a TzDST stage clears it, so an update that skipped that stage counts as failed.
     */
    boolean isTzDSTUpdateFailed() {
        return mTzDSTUpdateFailed;
    }

    void setTzDSTUpdateFailed(boolean aTzDSTUpdateFailed) {
        mTzDSTUpdateFailed = aTzDSTUpdateFailed;
    }

    boolean isOffsetUpdateFailed() {
        return mOffsetUpdateFailed;
    }

    void setOffsetUpdateFailed(boolean aOffsetUpdateFailed) {
        mOffsetUpdateFailed = aOffsetUpdateFailed;
    }

    void setGetGpsTime(boolean aGetGpsTime) {
        mGetGpsTime = aGetGpsTime;
    }

    double getLatitude() {
        return mLatitude;
    }

    void setLatitude(double aLatitude) {
        mLatitude = aLatitude;
    }

    double getLongitude() {
        return mLongitude;
    }

    void setLongitude(double aLongitude) {
        mLongitude = aLongitude;
    }

    @Nullable
    String getProvider() {
        return mProvider;
    }

    void setProvider(String aProvider) {
        mProvider = aProvider;
    }

    /**
     * Elapsed realtime (ms) of the location fix.
     */
    long getLocationRealtime() {
        return mLocationRealtime;
    }

    void setLocationRealtime(long aLocationRealtime) {
        mLocationRealtime = aLocationRealtime;
    }

    @Nullable
    Location getLastKnownLocation() {
        return mLastKnownLocation;
    }

    void setLastKnownLocation(Location aLastKnownLocation) {
        mLastKnownLocation = aLastKnownLocation;
    }

    /**
     * GMT offset ("+9:00") of the last known location, empty when none was known.
     */
    String getDiffCacheLOC() {
        return mDiffCacheLOC;
    }

    void setDiffCacheLOC(String aDiffCacheLOC) {
        mDiffCacheLOC = aDiffCacheLOC;
    }
}
