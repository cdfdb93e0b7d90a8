package com.dradania.casiolib.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.HandlerThread;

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

    private final Context mContext;
    /** Handler on which results are reported. */
    private final Handler mHandler;
    /** Thread of the blocking lookups, from {@link #start()} to {@link #close()}. */
    private HandlerThread mLookupThread;

    /**
     * @param aContext a context of the app
     * @param aHandler handler on which {@link #requestCountryType} reports its results
     */
    public CountryJudgmentServer(Context aContext, Handler aHandler) {
        mContext = aContext;
        mHandler = aHandler;
    }

    /**
     * Starts the thread of the lookups.
     */
    public synchronized void start() {
        if (mLookupThread == null) {
            mLookupThread = new HandlerThread("country-judgment");
            mLookupThread.start();
        }
    }

    /**
     * Stops the thread of the lookups; lookups that wait are dropped.
     */
    public synchronized void close() {
        if (mLookupThread != null) {
            mLookupThread.quit();
            mLookupThread = null;
        }
    }

    /**
     * Judges the country of a place on the lookup thread and reports it on the handler. Between
     * {@link #close()} and {@link #start()} nothing is reported.
     */
    public synchronized void requestCountryType(final double aLatitude, final double aLongitude,
                                                final IOnCountryTypeResultListener aListener) {
        if (mLookupThread == null) {
            return;
        }
        new Handler(mLookupThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                final CountryType countryType = getCountryType(mContext, aLatitude, aLongitude);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        aListener.onCountryTypeResult(countryType);
                    }
                });
            }
        });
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
