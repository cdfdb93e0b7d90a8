/*
 * Represents one city's UTC offset, DST shift, DST rule and display names as an immutable value
 * that can be passed through a Parcel. A city comes from one of three places, marked by its
 * CityType: a row of the city file read by loadCityInfoList, a zero-or-given offset in
 * createDummyCityInfoFrom, or a location lookup through TzLib in createCityInfoFromTzLib. The
 * getters that take a device type ignore it and return the stored value. isSummerTime asks the
 * DstRules held by the library's DstInfo, while isSummerTimeOnAndroidTimeZone asks Java's TimeZone
 * for the stored time zone id.
 */
package com.dradania.casiolib.airdata.dstinfo;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import jp.co.dradania.tzlibandroid.TzLibApi;

/**
 * 都市情報です。
 * <p>
 * The cities come from the city file of the DST data ({@link AirDataConfig.DstInfoFiles.DstRule#CITY_WT}),
 * one CSV row each after a header row:
 * {@code city no, city, display city, display city for app, country, time zone (minutes),
 * DST difference (minutes), DST rule no, time zone id, bit of the DST flag, extra (0/1)}.
 * The tables are the same for every device type, so the device type arguments select nothing.
 */
public final class CityInfo implements Parcelable {

    /**
     * 都市の種類。
     */
    public enum CityType {
        /** 都市ファイルの都市。 */
        CITY,
        /** 時差とDSTルールだけから作った都市。 */
        DUMMY,
        /** 位置からTzLibで作った都市。 */
        TZ_LIB,
    }

    /** Number of columns of a row of the city file. */
    private static final int COLUMN_SIZE = 11;

    /** DST差分が不明な場合に使う値(分)。 */
    private static final int DEFAULT_DST_DIFF = 60;

    private final CityType mCityType;
    private final int mCityNo;
    private final String mCity;
    private final String mDisplayCity;
    private final String mDisplayCityForApp;
    private final String mCountry;
    /**
     * Offset from UTC in minutes, as read from the file or computed for DUMMY and TZ_LIB cities.
     */
    private final int mTimeZone;
    private final int mDstDiff;
    private final int mDstRule;
    private final String mTimeZoneId;
    /**
     * Bit number for this city in the watch's DST flag; DUMMY and TZ_LIB cities store -1.
     */
    private final int mCityNoOnDstFlag;
    private final boolean mExtra;

    private CityInfo(CityType cityType, int cityNo, String city, String displayCity, String displayCityForApp,
                     String country, int timeZone, int dstDiff, int dstRule, String timeZoneId,
                     int cityNoOnDstFlag, boolean extra) {
        mCityType = cityType;
        mCityNo = cityNo;
        mCity = city;
        mDisplayCity = displayCity;
        mDisplayCityForApp = displayCityForApp;
        mCountry = country;
        mTimeZone = timeZone;
        mDstDiff = dstDiff;
        mDstRule = dstRule;
        mTimeZoneId = timeZoneId;
        mCityNoOnDstFlag = cityNoOnDstFlag;
        mExtra = extra;
    }

    /**
     * 時差とDSTルールだけを持つ都市情報を生成します。
     *
     * @param cityNo 都市番号
     * @param timeZone 時差(分)。nullは0
     * @param dstDiff サマータイム差分(分)
     * @param dstRule DSTルール番号
     * @return 都市情報
     */
    public static CityInfo createDummyCityInfoFrom(int cityNo, Integer timeZone, int dstDiff, int dstRule) {
        // A null offset is treated as UTC, so the name becomes "GMT" plus the formatted zero
        // offset.
        int offset = (timeZone == null) ? 0 : timeZone;
        // The same synthetic name is used as the city, both display names and the time zone id;
        // the country is left null, the DST flag bit is -1 and extra is false.
        String name = "GMT" + CasioLibUtil.getTimeZone(offset);
        return new CityInfo(CityType.DUMMY, cityNo, name, name, name, null, offset, dstDiff, dstRule,
                name, -1, false);
    }

    /**
     * 位置からTzLibで時差とDST情報を求め、都市情報を生成します。
     *
     * @param calendar 判定する日時。nullは現在時刻
     * @param latitude 緯度
     * @param longitude 経度
     * @param dstIdData TzLibのDST IDをDSTルール番号にする表。nullはDSTなし
     * @return 都市情報
     */
    public static CityInfo createCityInfoFromTzLib(Calendar calendar, double latitude, double longitude, DstIdData dstIdData) {
        // With no calendar given, the lookup uses the TimeCorrectInfo UTC calendar set to
        // TimeCorrectInfo's current time, not the raw system clock.
        Calendar target = calendar;
        if (target == null) {
            target = TimeCorrectInfo.getCommonCalendarUTC();
            target.setTimeInMillis(TimeCorrectInfo.getInstance().currentTimeMillis());
        }
        TzLibApi.TzInfo tzInfo = TzLibApi.getInstance().getTzInfo(latitude, longitude, target);
        int timeZone = (tzInfo.timezoneCorrectMin == null) ? 0 : tzInfo.timezoneCorrectMin;
        // A missing or zero DST shift becomes DEFAULT_DST_DIFF, so the city always carries a
        // usable shift; for example, null or 0 gives 60 minutes.
        int dstDiff = (tzInfo.dstCorrectMin == null || tzInfo.dstCorrectMin == 0) ? DEFAULT_DST_DIFF : tzInfo.dstCorrectMin;
        // The rule is 0 (no DST) when there is no table or TzLib reports no DST ID; getDstRule
        // also returns 0 for an ID that is not in the table.
        int dstRule = (dstIdData == null || tzInfo.dstId == null) ? 0 : dstIdData.getDstRule(tzInfo.dstId);
        String name = "GMT" + CasioLibUtil.getTimeZone(timeZone);
        // TzLib cities have no city number in the file, so they all use 0.
        return new CityInfo(CityType.TZ_LIB, 0, name, name, name, null, timeZone, dstDiff, dstRule, name, -1, false);
    }

    /**
     * 都市ファイルから都市情報のリストを読み込みます。
     *
     * @param context コンテキスト
     * @param useDownloadFile ダウンロードしたファイルを使う場合true、アセットを使う場合false
     * @return 都市情報のリスト(読めない行は除く)
     */
    static List<CityInfo> loadCityInfoList(Context context, boolean useDownloadFile) {
        List<CityInfo> list = new ArrayList<>();
        FileReader reader = null;
        try {
            // The caller's flag picks the downloaded city file or the preset asset; this method
            // does not check which one is newer.
            if (useDownloadFile) {
                reader = FileReader.createFromFile(AirDataConfig.DstInfoFiles.DstRule.CITY_WT.getLocalFile(context, false));
            } else {
                reader = FileReader.createFromAssets(context, AirDataConfig.DstInfoFiles.DstRule.CITY_WT.getLocalFile(context, true).getPath());
            }
            String line;
            // The first line is the column header and is skipped whatever it contains.
            boolean isTitle = true;
            while ((line = reader.readLine()) != null) {
                if (isTitle) {
                    isTitle = false;
                    continue;
                }
                // The limit -1 keeps trailing empty fields, so a row whose last columns are empty
                // still counts 11 columns; for example, "a,b," splits into three values instead of
                // two.
                String[] values = line.split(",", -1);
                // Shorter rows are logged and skipped; longer rows are accepted and their extra
                // columns ignored.
                if (values.length < COLUMN_SIZE) {
                    Log.w(Log.Tag.OTHER, "Unknown city data:" + line);
                    continue;
                }
                try {
                    // The city number uses Integer.decode, so "0x1A" reads as 26 and plain decimal
                    // also works; the other numbers are decimal only. Name columns are kept
                    // untrimmed, and extra is true only for "1".
                    list.add(new CityInfo(CityType.CITY, Integer.decode(values[0].trim()), values[1], values[2], values[3],
                            values[4], Integer.parseInt(values[5].trim()), Integer.parseInt(values[6].trim()),
                            Integer.parseInt(values[7].trim()), values[8], Integer.parseInt(values[9].trim()),
                            "1".equals(values[10].trim())));
                } catch (NumberFormatException e) {
                    // A bad number drops only this row; reading goes on with the next line.
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
                }
            }
        } catch (IOException e) {
            // An I/O error ends reading but keeps the rows already parsed, so the list may be
            // partial.
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            // The reader stays null if opening the file failed.
            if (reader != null) {
                reader.close();
            }
        }
        // The result is never null; it is empty when nothing could be read.
        return list;
    }

    public CityType getCityType() {
        return mCityType;
    }

    public int getCityNo() {
        return mCityNo;
    }

    /**
     * @return 都市名(都市を特定する名前)
     */
    public String getCity() {
        return mCity;
    }

    /**
     * @return ウォッチに表示する都市名
     */
    public String getDisplayCity() {
        return mDisplayCity;
    }

    /**
     * @return アプリに表示する都市名
     */
    public String getDisplayCityForApp() {
        return mDisplayCityForApp;
    }

    public String getCountry() {
        return mCountry;
    }

    /**
     * @return AndroidのタイムゾーンID
     */
    public String getTimeZoneId() {
        return mTimeZoneId;
    }

    /**
     * @param deviceType 端末タイプ(nullはアプリ)
     * @return 時差(分)
     */
    public int getTimeZone(CasioLibUtil.DeviceType deviceType) {
        // The device type does not select anything; every caller gets the same stored offset.
        return mTimeZone;
    }

    /**
     * @param deviceType 端末タイプ(nullはアプリ)
     * @return "+9:30" 形式の時差
     */
    public String getTimeZoneString(CasioLibUtil.DeviceType deviceType) {
        // Formats the offset in the "+9:30" style; for example, 570 minutes gives the
        // nine-and-a-half-hour form.
        return CasioLibUtil.getTimeZone(getTimeZone(deviceType));
    }

    /**
     * @param deviceType 端末タイプ(nullはアプリ)
     * @return サマータイム差分(分)
     */
    public int getDstDiff(CasioLibUtil.DeviceType deviceType) {
        return mDstDiff;
    }

    /**
     * @param deviceType 端末タイプ(nullはアプリ)
     * @return DSTルール番号(0:サマータイムなし)
     */
    public int getDstRule(CasioLibUtil.DeviceType deviceType) {
        return mDstRule;
    }

    /**
     * @param deviceType 端末タイプ
     * @return ウォッチのDSTフラグでこの都市を表すビット番号
     */
    public int getCityNoOnDstFlag(CasioLibUtil.DeviceType deviceType) {
        return mCityNoOnDstFlag;
    }

    /**
     * @param deviceType 端末タイプ
     * @return アプリが指定する追加の都市の場合true
     */
    public boolean isExtra(CasioLibUtil.DeviceType deviceType) {
        return mExtra;
    }

    /**
     * 現在時刻がDSTルールでサマータイムかを返します。
     *
     * @param deviceType 端末タイプ
     * @return サマータイムの場合true
     */
    public boolean isSummerTime(CasioLibUtil.DeviceType deviceType) {
        // Uses the corrected clock of TimeCorrectInfo, so a corrected time difference also shifts
        // the DST check.
        return isSummerTime(TimeCorrectInfo.getInstance().currentTimeMillis(), deviceType);
    }

    /**
     * 指定時刻がDSTルールでサマータイムかを返します。
     *
     * @param timeInMillis UTCのミリ秒
     * @param deviceType 端末タイプ
     * @return サマータイムの場合true
     */
    public boolean isSummerTime(long timeInMillis, CasioLibUtil.DeviceType deviceType) {
        // Before the DST rules are loaded, or if they failed to load, the rules are null and the
        // answer is false.
        DstRules rules = CasioLib.getInstance().getAirData().getDstInfo().getDstRules();
        return rules != null && rules.isSummerTime(this, deviceType, timeInMillis);
    }

    /**
     * 現在時刻がAndroidのタイムゾーンでサマータイムかを返します。
     *
     * @return サマータイムの場合true
     */
    public boolean isSummerTimeOnAndroidTimeZone() {
        return isSummerTimeOnAndroidTimeZone(TimeCorrectInfo.getInstance().currentTimeMillis());
    }

    /**
     * 指定時刻がAndroidのタイムゾーンでサマータイムかを返します。
     *
     * @param timeInMillis UTCのミリ秒
     * @return サマータイムの場合true
     */
    public boolean isSummerTimeOnAndroidTimeZone(long timeInMillis) {
        // A city without a time zone id is never in summer time by this check.
        return mTimeZoneId != null && TimeZone.getTimeZone(mTimeZoneId).inDaylightTime(new Date(timeInMillis));
    }

    /**
     * @return 都市名
     */
    @Override
    public String toString() {
        return mCity;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the argument order read back in CREATOR; changing one without
        // the other shifts every later field.
        dest.writeString(mCityType.name());
        dest.writeInt(mCityNo);
        dest.writeString(mCity);
        dest.writeString(mDisplayCity);
        dest.writeString(mDisplayCityForApp);
        dest.writeString(mCountry);
        dest.writeInt(mTimeZone);
        dest.writeInt(mDstDiff);
        dest.writeInt(mDstRule);
        dest.writeString(mTimeZoneId);
        dest.writeInt(mCityNoOnDstFlag);
        // The boolean is written as 1 or 0 and read back as true only for 1.
        dest.writeInt(mExtra ? 1 : 0);
    }

    public static final Parcelable.Creator<CityInfo> CREATOR = new Parcelable.Creator<CityInfo>() {
        @Override
        public CityInfo createFromParcel(Parcel in) {
            // The type is rebuilt from its enum name with valueOf, which throws for a name that is
            // not a CityType constant.
            return new CityInfo(CityType.valueOf(in.readString()), in.readInt(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readInt(), in.readInt(), in.readInt(), in.readString(),
                    in.readInt(), in.readInt() == 1);
        }

        @Override
        public CityInfo[] newArray(int size) {
            return new CityInfo[size];
        }
    };
}
