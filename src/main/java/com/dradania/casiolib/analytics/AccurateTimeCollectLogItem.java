/*
 * Flattens one time-log row into 38 public fields that Firebase reads by name. The copying
 * constructor fills every field from the info object, and AccurateTimeCollectLogValue gathers such
 * items for one upload. The no-argument constructor leaves every field at its default.
 */
package com.dradania.casiolib.analytics;

import com.google.firebase.database.IgnoreExtraProperties;

/**
 * 時刻情報収集ログの送信用アイテム。 <br>
 * One row of AccurateTimeCollectLogInfo as Firebase stores it: the public field names are the
 * keys, v01 to v38 in the order the info class declares its values. The row id stays local.
 */
@IgnoreExtraProperties
public class AccurateTimeCollectLogItem {

    // Firebase のキー名としてフィールド名が使われる
    public int v01;
    /**
     * Each field's type matches its source field in the info class, so values are copied without
     * conversion. For example, mNetworkType is a long and goes into the long v14. Renaming a field
     * changes its key in the stored data.
     */
    public int v02;
    public long v03;
    public String v04;
    public int v05;
    public String v06;
    public String v07;
    public String v08;
    public String v09;
    public String v10;
    public String v11;
    public int v12;
    public String v13;
    public long v14;
    public long v15;
    public long v16;
    public boolean v17;
    public boolean v18;
    public String v19;
    public String v20;
    public long v21;
    public int v22;
    public long v23;
    public String v24;
    public int v25;
    public long v26;
    public int v27;
    public long v28;
    public int v29;
    public long v30;
    public int v31;
    public long v32;
    public int v33;
    public long v34;
    public int v35;
    public boolean v36;
    public long v37;
    public String v38;

    /**
     * Firebase のデータマッピング用。<br>
     * コンストラクタ
     */
    public AccurateTimeCollectLogItem() { }

    /**
     * アイテムの生成<br>
     * @param info 時刻情報収集ログ
     */
    public AccurateTimeCollectLogItem(final AccurateTimeCollectLogInfo info) {
        // The numbering starts at mBatteryLevel because mId is never copied.
        v01 = info.mBatteryLevel;
        v02 = info.mIsBatteryCharging;
        v03 = info.mGtsCurrentTimeMillis;
        v04 = info.mGtsCurrentTime;
        v05 = info.mIsGtsCurrentSummerTime;
        v06 = info.mDeviceBrand;
        v07 = info.mDeviceManufacturer;
        v08 = info.mDeviceModel;
        v09 = info.mOSVersion;
        v10 = info.mAppName;
        v11 = info.mAppVersion;
        v12 = info.mGtsUpdateReason;
        v13 = info.mSimOperator;
        v14 = info.mNetworkType;
        v15 = info.mConnectionType;
        v16 = info.mWiFiLinkSpeed;
        v17 = info.mIsAutoTime;
        v18 = info.mIsAutoTimeZone;
        v19 = info.mTimeZoneID;
        v20 = info.mOSDiff;
        v21 = info.mCityNo;
        v22 = info.mLocationProvider;
        v23 = info.mLocPastMinutes;
        v24 = info.mLocDiff;
        v25 = info.mGtsUpdateResult;
        v26 = info.mOffsetPastMinutes;
        v27 = info.mNtpDataListNum;
        // From v28 to v35 the four NTP samples alternate between round-trip time (long) and
        // stratum (int). So v28 and v29 hold the first sample, and v34 and v35 hold the fourth.
        v28 = info.mNtp1Rtt;
        v29 = info.mNtp1Stratum;
        v30 = info.mNtp2Rtt;
        v31 = info.mNtp2Stratum;
        v32 = info.mNtp3Rtt;
        v33 = info.mNtp3Stratum;
        v34 = info.mNtp4Rtt;
        v35 = info.mNtp4Stratum;
        v36 = info.mHasGpsTime;
        v37 = info.mOSTimeOffset;
        v38 = info.mCacheLocDiff;
    }
}
