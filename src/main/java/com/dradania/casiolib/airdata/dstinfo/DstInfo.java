/*
 * Holds the DST data the library uses in fields other threads can read: the version, the DST
 * rules, Ramadan periods, DST selections, the city list, the UTC city and leap seconds.
 * loadDstRuleData reads the version first because its preset-or-download choice decides where the
 * selections and cities are read from; leap seconds load separately through loadLeapSecondData.
 * Until loading, most getters return null, while the city list is empty and the UTC city is a
 * zero-offset dummy.
 */
package com.dradania.casiolib.airdata.dstinfo;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.AirDataVersion;

import java.util.Collections;
import java.util.List;

/**
 * DST情報(DSTルール、ラマダン期間、DST Selection、都市情報、うるう秒)です。
 * <p>
 * The DST version file ({@link AirDataConfig.DstInfoFiles.DstRule#VERSION}, {@code version=N})
 * decides whether the downloaded DST files or the preset ones in the assets are read.
 */
public class DstInfo {

    /**
     * DSTデータのバージョンです。
     */
    public static final class DstVersion extends AirDataVersion {
        /**
         * Passes both the preset and the downloaded version file to AirDataVersion, read with
         * KEY_VERSION.
         */
        private DstVersion(Context context) {
            super(context, AirDataConfig.DstInfoFiles.DstRule.VERSION.getLocalFile(context, true),
                    AirDataConfig.DstInfoFiles.DstRule.VERSION.getLocalFile(context, false), KEY_VERSION);
        }

        /**
         * @return ウォッチに書き込むDSTデータのバージョン(-1:不明)
         */
        public int getWatchVersion() {
            // The watch version is the same number as the app version.
            return getAppVersion();
        }

        /**
         * @return ダウンロードしたファイルを使う場合true
         */
        public boolean isUseDownloadFile() {
            // The inverse of the preset choice, which the city and selection loaders take as their
            // flag.
            return !isUsePreset();
        }
    }

    /** UTCの都市名。 */
    private static final String UTC_CITY = "UTC";

    /**
     * Each field is volatile, so a reader on another thread sees a whole new object, but a reload
     * assigns them one by one, and a reader may briefly see a mix of old and new data.
     */
    private volatile DstVersion mDstVersion;
    private volatile DstRules mDstRules;
    private volatile DstRamadan mDstRamadan;
    private volatile DstSelections mDstSelections;
    private volatile List<CityInfo> mCityInfoList = Collections.emptyList();
    /**
     * Default before loading, so getUtcCityInfo never returns null.
     */
    private volatile CityInfo mUtcCityInfo = CityInfo.createDummyCityInfoFrom(0, 0, 0, 0);
    private volatile LeapSecond mLeapSecond;

    /**
     * DSTのデータを読み込みます。バージョンが先で、ルールとラマダン期間はそれを見て読み込み元を選びます。
     *
     * @param context コンテキスト
     */
    public void loadDstRuleData(Context context) {
        mDstVersion = new DstVersion(context);
        boolean useDownloadFile = mDstVersion.isUseDownloadFile();
        mDstRules = DstRules.loadDstRules(context, AirDataConfig.DstInfoFiles.DstRule.RULE);
        mDstRamadan = DstRamadan.loadDstRamadan(context);
        mDstSelections = DstSelections.load(context, useDownloadFile);
        List<CityInfo> cities = CityInfo.loadCityInfoList(context, useDownloadFile);
        // Fallback when the city file has no row named exactly "UTC".
        CityInfo utc = CityInfo.createDummyCityInfoFrom(0, 0, 0, 0);
        for (CityInfo city : cities) {
            // Matching is exact and case-sensitive on the city name, and the first match wins.
            if (UTC_CITY.equals(city.getCity())) {
                utc = city;
                break;
            }
        }
        // The list is published read-only, so callers cannot change the shared city list.
        mCityInfoList = Collections.unmodifiableList(cities);
        mUtcCityInfo = utc;
    }

    /**
     * うるう秒のデータを読み込みます。
     *
     * @param context コンテキスト
     */
    public void loadLeapSecondData(Context context) {
        mLeapSecond = LeapSecond.load(context);
    }

    public DstVersion getDstVersion() {
        return mDstVersion;
    }

    public DstRules getDstRules() {
        return mDstRules;
    }

    public DstRamadan getDstRamadan() {
        return mDstRamadan;
    }

    public DstSelections getDstSelections() {
        return mDstSelections;
    }

    public List<CityInfo> getCityInfoList() {
        return mCityInfoList;
    }

    /**
     * @return 都市ファイルのUTCの都市。ない場合は時差0の都市
     */
    public CityInfo getUtcCityInfo() {
        return mUtcCityInfo;
    }

    public LeapSecond getLeapSecond() {
        return mLeapSecond;
    }
}
