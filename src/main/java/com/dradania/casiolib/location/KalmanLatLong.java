package com.dradania.casiolib.location;

/**
 * カルマン・フィルター (緯度・経度)
 *
 * <pre>
 * A one-dimensional Kalman filter run on latitude and longitude alike, with one shared variance
 * in square metres. The process noise grows the variance by the expected movement, Q metres per
 * second, over the time that passed; each measurement's accuracy (metres) is its noise.
 * </pre>
 */
class KalmanLatLong {

    /**
     * Accuracies under one metre are taken as one metre, so a fix never gets full trust.
     */
    private static final float MIN_ACCURACY = 1f;

    /** 期待される移動速度 (m/sec) */
    private final float mQMetresPerSecond;

    private double mLat;
    private double mLng;

    /** 推定値の分散 (m^2)。負の値は未初期化 */
    private double mVariance = -1;

    /** 連続して拒否した回数。利用側が数える */
    int consecutiveRejectCount = 0;

    KalmanLatLong(float aQMetresPerSecond) {
        mQMetresPerSecond = aQMetresPerSecond;
    }

    /**
     * 測定値を取り込む
     *
     * @param aLat      測定した緯度
     * @param aLng      測定した経度
     * @param aAccuracy 測定の水平精度 (m)
     * @param aElapsedTimeMillis 前回の推定からの経過時間 (ms)。0以下なら分散を増やさない
     * @param aQMetresPerSecond  この間の移動速度 (m/sec)。0以下ならコンストラクタの値
     */
    void Process(double aLat, double aLng, float aAccuracy, long aElapsedTimeMillis, float aQMetresPerSecond) {
        final float accuracy = Math.max(aAccuracy, MIN_ACCURACY);
        final float q = (aQMetresPerSecond > 0) ? aQMetresPerSecond : mQMetresPerSecond;

        if (mVariance < 0) {
            // The first measurement is taken as it is.
            mLat = aLat;
            mLng = aLng;
            mVariance = accuracy * accuracy;
            return;
        }

        if (aElapsedTimeMillis > 0) {
            // Predict: the position may have moved q metres per second since the last estimate.
            mVariance += aElapsedTimeMillis * q * q / 1000.0;
        }

        // Update: the gain weighs the estimate's variance against the measurement's.
        final double gain = mVariance / (mVariance + accuracy * accuracy);
        mLat += gain * (aLat - mLat);
        mLng += gain * (aLng - mLng);
        mVariance = (1 - gain) * mVariance;
    }

    /** 推定した緯度 */
    double get_lat() {
        return mLat;
    }

    /** 推定した経度 */
    double get_lng() {
        return mLng;
    }
}
