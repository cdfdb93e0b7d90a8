/*
 * Decides whether the device counts as set to Japan for home time and for world time, and tests
 * whether the system locale is Japanese or Simplified Chinese. Both Japan checks first require the
 * default locale to be Japan or Japanese. The home-time check then reads the city for the device
 * time zone. When that city's number is 65533, it resolves the cached last known location through
 * TzLibApi instead. The world-time check only compares the country of the city it is given.
 */
package com.dradania.casiolib.location;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator;
import com.dradania.casiolib.gts.GpsClient;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.Log;

import java.util.Locale;

import jp.co.dradania.tzlibandroid.TzLibApi;

public class LocationUtils {

    /**
     * The constructor is private, so the class is used only through its static methods.
     */
    private LocationUtils() {
    }

    /**
     * Homeの日本設定かどうか
     */
    public static boolean isJapanForHomeTimeOnSensorSettings(Context context, Handler handler) {
        if (!isJapanOnSystemLocale()) {
            Log.d(Log.Tag.OTHER, "isJapanForHomeTimeOnSensorSettings() locale is not japan. locale=" + Locale.getDefault());
            return false;
        }

        // The city comes from the device time zone, and its number chooses between the coordinate
        // check and the display-name check below.
        CityInfo cityInfo = DstWatchStateValuesCreator.getHTCityInfo(TimeCorrectInfo.getDeviceTimeZone());
        // CityNoが不正値の場合は座標判定を行う
        if (cityInfo.getCityNo() == 65533) {
            GpsClient.UseType useType = GpsClient.UseType.OTHER;

            // Only an already cached location is used, so this call never waits for a new fix.
            Location location = GpsClient.getLastKnownLocation(context, useType);
            if (location == null) {
                Log.d(Log.Tag.OTHER, "isJapanForHomeTimeOnSensorSettings() location cache is null.");
                // With no cached location, a location load is started but its callback discards
                // the result, and this call returns false at once.
                GpsClient client = new GpsClient(context, handler, useType);
                client.loadLocation(new GpsClient.IOnGpsLoadListener() {
                    @Override
                    public void onLoad(Location location) {
                        // nothing.
                    }
                }, null);
                return false;
            }

            // The time zone is evaluated at the cached coordinates for the current calendar from
            // TimeCorrectInfo.
            TzLibApi.TzInfo tzInfo = TzLibApi.getInstance().getTzInfo(location.getLatitude(), location.getLongitude(), TimeCorrectInfo.getInstance().currentCalendar());
            if (!tzInfo.isSuccess) {
                Log.d(Log.Tag.OTHER, "isJapanForHomeTimeOnSensorSettings() failed access tz_lib.");
                return false;
            }

            if (tzInfo.dstId != 38) { // japan == 38
                Log.d(Log.Tag.OTHER, "isJapanForHomeTimeOnSensorSettings() tz_lib dstId=" + tzInfo.dstId);
                return false;
            }

            Log.d(Log.Tag.OTHER, "isJapanForHomeTimeOnSensorSettings() setting is japan on tz_lib.");
        } else {
            // Either display name passes, and both comparisons are exact and case-sensitive.
            if (!"TOKYO".equals(cityInfo.getDisplayCity()) && !"JAPAN".equals(cityInfo.getDisplayCity())) {
                Log.d(Log.Tag.OTHER, "isJapanForHomeTimeOnSensorSettings() os city is not japan. city=" + cityInfo.getDisplayCity());
                return false;
            }

            Log.d(Log.Tag.OTHER, "isJapanForHomeTimeOnSensorSettings() setting is japan on system.");
        }

        return true;
    }

    /**
     * WorldTimeの日本設定かどうか
     */
    public static boolean isJapanForWorldTimeOnSensorSettings(CityInfo cityInfo) {
        if (!isJapanOnSystemLocale()) {
            Log.d(Log.Tag.OTHER, "isJapanForWorldTimeOnSensorSettings() locale is not japan. locale=" + Locale.getDefault());
            return false;
        }

        // NOTE ワールドタイムは判定値の''Japan''は端末依存ではない
        if (!"Japan".equals(cityInfo.getCountry())) {
            Log.d(Log.Tag.OTHER, "isJapanForWorldTimeOnSensorSettings() wt city is not japan. country=" + cityInfo.getCountry());
            return false;
        }

        Log.d(Log.Tag.OTHER, "isJapanForWorldTimeOnSensorSettings() wt city is japan.");
        return true;
    }

    /**
     * システムの言語が日本かどうか
     */
    public static boolean isJapanOnSystemLocale() {
        Locale locale = Locale.getDefault();
        // Only exact locales match: "ja_JP" or bare "ja", so for example "ja_US" returns false.
        return Locale.JAPAN.equals(locale) || Locale.JAPANESE.equals(locale);
    }

    /**
     * システムの言語が簡体中国語かどうか
     */
    public static boolean isSimplifiedOnSystemLocale() {
        boolean result = false;
        // ISO 639-1 と ISO 3166-1 で定義された文字列である。
        Locale locale = Locale.getDefault();
        Log.d(Log.Tag.OTHER, "isSimplifiedOnSystemLocale() locale.getLanguage() is " + locale.getLanguage() + " locale.getCountry() is " + locale.getCountry());
        // Both parts must match, so "zh_CN" passes while "zh_TW" or bare "zh" fail.
        if ("zh".equals(locale.getLanguage()) && "CN".equals(locale.getCountry())) {
            result = true;
        }
        return result;
    }
}
