package com.dradania.casiolib.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * 緯度経度から国を判定するクラス
 *
 * <pre>
 * The country comes from the platform's reverse geocoder, which asks a server. The call blocks,
 * so it must not run on the main thread.
 * </pre>
 */
public class CountryJudgmentServer {

    /**
     * 国の種類
     */
    public enum CountryType {
        /** 中国 */
        CN,
        /** 中国以外 */
        OTHER,
        /** 判定できない */
        UNKNOWN,
    }

    /**
     * 国の判定結果の通知Listener
     */
    public interface IOnCountryTypeResultListener {
        /**
         * @param aCountryType 判定結果
         */
        void onCountryTypeResult(CountryType aCountryType);
    }

    private CountryJudgmentServer() {
    }

    /**
     * 緯度経度から国を判定する
     *
     * @return 中国なら CN。ジオコーダが無い・失敗した・住所が得られない場合は UNKNOWN
     */
    public static CountryType getCountryType(Context aContext, double aLatitude, double aLongitude) {
        if (!Geocoder.isPresent()) {
            return CountryType.UNKNOWN;
        }
        final List<Address> addresses;
        try {
            addresses = new Geocoder(aContext, Locale.ENGLISH).getFromLocation(aLatitude, aLongitude, 1);
        } catch (IOException | IllegalArgumentException e) {
            // No network or a bad coordinate.
            return CountryType.UNKNOWN;
        }
        if (addresses == null || addresses.isEmpty() || addresses.get(0).getCountryCode() == null) {
            return CountryType.UNKNOWN;
        }
        final String countryCode = addresses.get(0).getCountryCode();
        return "CN".equalsIgnoreCase(countryCode) ? CountryType.CN : CountryType.OTHER;
    }
}
