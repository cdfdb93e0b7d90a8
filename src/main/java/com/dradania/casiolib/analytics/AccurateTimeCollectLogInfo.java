package com.dradania.casiolib.analytics;

/**
 * 時刻情報収集ログ（時刻取得ごとに書き込まれるログ）<br>
 * One row of the accurate time log: GTSClock fills it after each time update, CasioLibDBHelper
 * stores and reads it, and AccurateTimeCollectLogItem carries it to Firebase.
 */
public class AccurateTimeCollectLogInfo {

    /**
     * Row id from the database; the sender deletes uploaded rows by this value.
     */
    public long mId;
    public int mBatteryLevel;
    public int mIsBatteryCharging;
    public long mGtsCurrentTimeMillis;
    public String mGtsCurrentTime;
    public int mIsGtsCurrentSummerTime;
    public String mDeviceBrand;
    public String mDeviceManufacturer;
    public String mDeviceModel;
    public String mOSVersion;
    public String mAppName;
    public String mAppVersion;
    public int mGtsUpdateReason;
    public String mSimOperator;
    public long mNetworkType;
    public long mConnectionType;
    public long mWiFiLinkSpeed;
    public boolean mIsAutoTime;
    public boolean mIsAutoTimeZone;
    public String mTimeZoneID;
    public String mOSDiff;
    public long mCityNo;
    public int mLocationProvider;
    public long mLocPastMinutes;
    public String mLocDiff;
    public int mGtsUpdateResult;
    public long mOffsetPastMinutes;
    public int mNtpDataListNum;
    public long mNtp1Rtt;
    public int mNtp1Stratum;
    public long mNtp2Rtt;
    public int mNtp2Stratum;
    public long mNtp3Rtt;
    public int mNtp3Stratum;
    public long mNtp4Rtt;
    public int mNtp4Stratum;
    public boolean mHasGpsTime;
    public long mOSTimeOffset;
    /**
     * The zone offset text taken from the cached location, as GTSClock's result gives it.
     */
    public String mCacheLocDiff;
}
