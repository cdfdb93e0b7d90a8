/*
 * Pairs a CityInfo with a daylight-saving mode held as two flags and answers whether daylight
 * saving applies and which GMT zone results. getDSTSetting and setDSTSetting translate between the
 * flags and DSTSetting, with mAuto taking priority over mDstOn. In auto mode, isSummerTime asks
 * the city's own rule, or else the Android time zone of the city. In manual mode it returns the
 * stored flag. getTimeZone builds on isSummerTime, and saveDataTo and createFrom round-trip the
 * state through Intent extras under a caller-chosen key prefix, which must be the same on both
 * sides.
 */
package com.dradania.casiolib.application;

import android.content.Intent;
import android.text.TextUtils;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;

import java.util.TimeZone;

/**
 * ワールドタイムの設定情報を管理するクラス。
 */
public class DSTCityInfo {
    /**
     * ワールドタイムのサマータイム設定を表すenumクラス。
     */
    public enum DSTSetting {
        /** 地理に応じた自動判定。 */
        AUTO,
        /** サマータイム On。 */
        DST_ON,
        /** サマータイム Off。 */
        DST_OFF,
    }

    //----------------------------------------------------------------------------------------------
    // Extra.
    private static final String EXTRA_CITY_INFO = "extra_city_info";
    /**
     * All three keys are prefixed by the caller's keyPrefix, so several instances can be stored in
     * one Intent without collisions.
     */
    private static final String EXTRA_AUTO = "extra_auto";
    private static final String EXTRA_DST_ON = "extra_dst_on";

    //----------------------------------------------------------------------------------------------
    private final CityInfo mCityInfo;
    /**
     * When mAuto is true, mDstOn is ignored by getDSTSetting and both isSummerTime overloads, but
     * it is still stored and saved.
     */
    private boolean mAuto = false;
    private boolean mDstOn = false;

    //----------------------------------------------------------------------------------------------
    /**
     * 都市サマータイム設定情報を生成する。サマータイムの初期設定は{@link DSTSetting#AUTO}となる。
     *
     * @param cityInfo 都市情報
     */
    public DSTCityInfo(final CityInfo cityInfo) {
        // These defaults, auto on and DST off, are the same values createFrom uses when the flag
        // extras are absent.
        this(cityInfo, true, false);
    }

    /**
     * 都市サマータイム設定情報を生成する。
     *
     * @param cityInfo 都市情報
     * @param auto 自動サマータイム設定の場合にtrue、手動設定の場合にfalseをとる
     * @param dstOn dstがtrueの場合サマータイムにあわせて、dstがfalseの場合
     *              非サマータイムにあわせて設定を行う
     */
    public DSTCityInfo(final CityInfo cityInfo, final boolean auto, final boolean dstOn) {
        mCityInfo = cityInfo;
        mAuto = auto;
        mDstOn = dstOn;
    }

    /**
     * 都市サマータイム設定情報をコピーで生成する。
     *
     * @param orig コピー元
     */
    public DSTCityInfo(final DSTCityInfo orig) {
        // The CityInfo reference is shared with the source, and only the two flags are set
        // independently.
        mCityInfo = orig.mCityInfo;
        mAuto = orig.mAuto;
        mDstOn = orig.mDstOn;
    }

    /**
     * Intentから都市情報を生成する。
     *
     * @param intent 都市情報を保持するintent
     * @param keyPrefix intentに格納した都市情報のキーのprefix
     * @return Intentから生成された都市情報
     */
    public static DSTCityInfo createFrom(final Intent intent, final String keyPrefix) {
        final CityInfo cityInfo = intent.getParcelableExtra(keyPrefix + EXTRA_CITY_INFO);
        final boolean auto = intent.getBooleanExtra(keyPrefix + EXTRA_AUTO, true);
        final boolean dstOn = intent.getBooleanExtra(keyPrefix + EXTRA_DST_ON, false);

        // A missing city extra yields null rather than an instance, so callers must check the
        // result.
        return cityInfo == null ? null : new DSTCityInfo(cityInfo, auto, dstOn);
    }

    /**
     * 都市情報を取得する。
     *
     * @return 都市情報
     */
    public CityInfo getCityInfo() {
        return mCityInfo;
    }

    /**
     * 都市情報のサマータイム設定を取得する。
     *
     * @return 都市のサマータイム設定
     */
    public DSTCityInfo.DSTSetting getDSTSetting() {
        // Example: mAuto=false with mDstOn=true gives DST_ON, while mAuto=true gives AUTO whatever
        // mDstOn holds.
        DSTSetting setting = DSTSetting.DST_OFF;
        if (mAuto) {
            setting = DSTSetting.AUTO;
        } else if (mDstOn) {
            setting = DSTSetting.DST_ON;
        }
        return setting;
    }

    /**
     * 時差、サマータイム設定をもとにTimeZoneを取得する。
     * @return TimeZone
     */
    public TimeZone getTimeZone(final CasioLibUtil.DeviceType deviceType) {
        final int timezoneOffset;
        {
            // The city offset and its DST difference are summed in the units CityInfo returns, and
            // CasioLibUtil.getTimeZone converts that sum.
            int time = mCityInfo.getTimeZone(deviceType);
            // This uses the current-time overload, so the returned zone reflects the DST state at
            // the moment of the call.
            if (isSummerTime(deviceType)) {
                time += mCityInfo.getDstDiff(deviceType);
            }
            timezoneOffset = time;
        }
        return TimeCorrectInfo.getCommonTimeZoneGMT(CasioLibUtil.getTimeZone(timezoneOffset));
    }

    /**
     * 現在の日時でサマータイム中であるかを取得する。
     *
     * @return 現在の日時においてサマータイム中であればtrue
     */
    public boolean isSummerTime(final CasioLibUtil.DeviceType deviceType) {
        boolean ret = false;
        if (mAuto) {
            // Decision order: first the DstWatchStateValuesCreator rule check on the city number,
            // then a non-zero city DST rule, then a non-empty Android time zone ID. If none
            // applies, the result stays false.
            if (DstWatchStateValuesCreator.isEnableDstRule(mCityInfo.getCityNo())) {
                // サマータイムルールが有効な都市は、都市情報からサマータイム判定を行う。
                ret = mCityInfo.isSummerTime(deviceType);
            } else {
                if (mCityInfo.getDstRule(deviceType) != 0) {
                    // 都市情報のサマータイムルールを使用する。
                    ret = mCityInfo.isSummerTime(deviceType);
                } else if (!TextUtils.isEmpty(mCityInfo.getTimeZoneId())) {
                    // Android端末のサマータイムルールを使用する。
                    ret = mCityInfo.isSummerTimeOnAndroidTimeZone();
                }
            }
        } else {
            // Manual mode ignores the date entirely and returns the stored flag.
            ret = mDstOn;
        }

        return ret;
    }

    /**
     * 指定されたUTC時間においてサマータイム中であるかを取得する。
     *
     * @param timeInMillis UTC時間をミリ秒で指定する
     * @return 指定された日時においてサマータイム中であればtrue
     */
    public boolean isSummerTime(final long timeInMillis, final CasioLibUtil.DeviceType deviceType) {
        // Same decision order as the current-time overload, but evaluated at the given UTC
        // instant. Keep both overloads in step when changing either.
        boolean ret = false;
        if (mAuto) {
            if (DstWatchStateValuesCreator.isEnableDstRule(mCityInfo.getCityNo())) {
                // サマータイムルールが有効な都市は、都市情報からサマータイム判定を行う。
                ret = mCityInfo.isSummerTime(timeInMillis, deviceType);
            } else {
                if (mCityInfo.getDstRule(deviceType) != 0) {
                    // 都市情報のサマータイムルールを使用する。
                    ret = mCityInfo.isSummerTime(timeInMillis, deviceType);
                } else if (!TextUtils.isEmpty(mCityInfo.getTimeZoneId())) {
                    // Android端末のサマータイムルールを使用する。
                    ret = mCityInfo.isSummerTimeOnAndroidTimeZone(timeInMillis);
                }
            }
        } else {
            ret = mDstOn;
        }

        return ret;
    }

    /**
     * Intentに都市情報を保存する。
     *
     * @param intent 都市情報を保存するintent
     * @param keyPrefix intentに格納する都市情報のキーのprefix
     */
    public void saveDataTo(final Intent intent, final String keyPrefix) {
        // Key names and the prefix must match those read in createFrom for the round trip to
        // restore this state.
        intent.putExtra(keyPrefix + EXTRA_CITY_INFO, mCityInfo);
        intent.putExtra(keyPrefix + EXTRA_AUTO, mAuto);
        intent.putExtra(keyPrefix + EXTRA_DST_ON, mDstOn);
    }

    /**
     * ワールドタイムのサマータイム設定を変更する。
     *
     * @param dstSetting ワールドタイムに設定するサマータイム設定
     */
    public void setDSTSetting(final DSTCityInfo.DSTSetting dstSetting) {
        // AUTO sets only mAuto and leaves mDstOn as it was, while the manual cases overwrite both
        // flags.
        switch (dstSetting){
            case AUTO:
                mAuto = true;
                break;
            case DST_ON:
                mAuto = false;
                mDstOn = true;
                break;
            case DST_OFF:
                mAuto = false;
                mDstOn = false;
                break;
        }
    }

    //----------------------------------------------------------------------------------------------
}
