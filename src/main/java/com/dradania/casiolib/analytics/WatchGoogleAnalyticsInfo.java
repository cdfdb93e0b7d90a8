package com.dradania.casiolib.analytics;

import android.content.Context;

import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.util.Log;

import java.util.Arrays;

/**
 * 時計から受信した解析データ（Google Analytics データ）。 <br>
 * ConvoyDataReceiveServer builds one from each completed transfer, with the version the watch's
 * data type names; BleConfiguration stores it in the WatchInfo, and the configuration handlers
 * hand it to AWSWatchGoogleAnalyticsDataSender. Each version has a fixed data size. The versions
 * of 100 bytes and more end with the watch's battery log: the latest level in one byte, then
 * {@link #BATTERY_LOG_HISTORY_SIZE} bytes of history, newest first.
 */
public abstract class WatchGoogleAnalyticsInfo {

    /**
     * Bytes of battery history at the end of the data, the size of WatchInfo's history.
     */
    private static final int BATTERY_LOG_HISTORY_SIZE = 12;

    /**
     * Data of this size and more carries the battery log.
     */
    private static final int BATTERY_LOG_MIN_DATA_SIZE = 100;

    /** 受信時刻 */
    private final long mReceivedTime;
    /** 受信データ */
    private final byte[] mData;
    /** バージョンで決まるデータサイズ(複数可) */
    private final int[] mDataSizes;
    /** 受信時の接続形態 */
    private int mKindsOfConnection = -1;

    /**
     * コンストラクタ.
     *
     * @param receivedTime 受信時刻
     * @param data 受信データ(null可)
     * @param dataSizes このバージョンで有効なデータサイズ
     */
    protected WatchGoogleAnalyticsInfo(final long receivedTime, final byte[] data, final int... dataSizes) {
        mReceivedTime = receivedTime;
        mData = (data == null) ? null : Arrays.copyOf(data, data.length);
        mDataSizes = dataSizes;
    }

    /**
     * 受信データを取得する.
     *
     * @return 受信データのコピー(受信データがない場合はnull)
     */
    public byte[] getData() {
        return (mData == null) ? null : Arrays.copyOf(mData, mData.length);
    }

    /**
     * 受信時刻を取得する.
     *
     * @return 受信時刻(ミリ秒)
     */
    public long getReceivedTime() {
        return mReceivedTime;
    }

    /**
     * 受信時の接続形態を取得する.
     *
     * @return 接続形態(未設定の場合は-1)
     */
    public int getKindsOfConnection() {
        return mKindsOfConnection;
    }

    /**
     * データサイズがバージョンの規定どおりかを判定する.
     *
     * @return 規定どおりの場合はtrue
     */
    public boolean isEnableDataSize() {
        if (mData == null) {
            return false;
        }
        for (int size : mDataSizes) {
            if (mData.length == size) {
                return true;
            }
        }
        return false;
    }

    /**
     * バッテリ・ログ最新を取得する.
     *
     * @return 1バイトの配列(バッテリ・ログを持たない場合はnull)
     */
    public byte[] getBatteryLogLatest() {
        if (!hasBatteryLog()) {
            return null;
        }
        int index = mData.length - BATTERY_LOG_HISTORY_SIZE - 1;
        return Arrays.copyOfRange(mData, index, index + 1);
    }

    /**
     * バッテリ・ログ履歴を取得する.
     *
     * @return 履歴(新しい順、バッテリ・ログを持たない場合はnull)
     */
    public byte[] getBatteryLogHistory() {
        if (!hasBatteryLog()) {
            return null;
        }
        return Arrays.copyOfRange(mData, mData.length - BATTERY_LOG_HISTORY_SIZE, mData.length);
    }

    /**
     * 受信データを時計情報へ反映する.
     *
     * @param context コンテキスト
     * @param watchInfo 反映先の時計情報
     * @param kindsOfConnection 接続形態
     * @param isNewConnect 新規接続かどうか
     */
    public void updateWatchStatusData(final Context context, final WatchInfo watchInfo,
            final int kindsOfConnection, final boolean isNewConnect) {
        Log.d(Log.Tag.BLUETOOTH, "WatchGoogleAnalyticsInfo updateWatchStatusData() class=" + getClass().getSimpleName()
                + ", kinds=" + kindsOfConnection + ", newConnect=" + isNewConnect + ", sizeOk=" + isEnableDataSize());
        mKindsOfConnection = kindsOfConnection;
        watchInfo.setTransGoogleAnalyticsData(this);
    }

    /**
     * Only data of a valid size, large enough to hold it, carries the battery log.
     */
    private boolean hasBatteryLog() {
        return isEnableDataSize() && mData.length >= BATTERY_LOG_MIN_DATA_SIZE;
    }

    /** Google Analytics データ Ver.1 (102 bytes) */
    public static class WatchGoogleAnalyticsInfoVer1 extends WatchGoogleAnalyticsInfo {
        public WatchGoogleAnalyticsInfoVer1(final long receivedTime, final byte[] data) {
            super(receivedTime, data, 102);
        }
    }

    /** Google Analytics データ Ver.2 (242 bytes, or 241 when the watch ends one byte early) */
    public static class WatchGoogleAnalyticsInfoVer2 extends WatchGoogleAnalyticsInfo {
        public WatchGoogleAnalyticsInfoVer2(final long receivedTime, final byte[] data) {
            super(receivedTime, data, 242, 241);
        }
    }

    /** Google Analytics データ Ver.3 (272 bytes) */
    public static class WatchGoogleAnalyticsInfoVer3 extends WatchGoogleAnalyticsInfo {
        public WatchGoogleAnalyticsInfoVer3(final long receivedTime, final byte[] data) {
            super(receivedTime, data, 272);
        }
    }

    /** Google Analytics データ Ver.4 (28 bytes) */
    public static class WatchGoogleAnalyticsInfoVer4 extends WatchGoogleAnalyticsInfo {
        public WatchGoogleAnalyticsInfoVer4(final long receivedTime, final byte[] data) {
            super(receivedTime, data, 28);
        }
    }

    /** Google Analytics データ Ver.5 (171 bytes) */
    public static class WatchGoogleAnalyticsInfoVer5 extends WatchGoogleAnalyticsInfo {
        public WatchGoogleAnalyticsInfoVer5(final long receivedTime, final byte[] data) {
            super(receivedTime, data, 171);
        }
    }

    /** Google Analytics データ Ver.6 (241 bytes) */
    public static class WatchGoogleAnalyticsInfoVer6 extends WatchGoogleAnalyticsInfo {
        public WatchGoogleAnalyticsInfoVer6(final long receivedTime, final byte[] data) {
            super(receivedTime, data, 241);
        }
    }

    /** Google Analytics データ Ver.7 (34 bytes) */
    public static class WatchGoogleAnalyticsInfoVer7 extends WatchGoogleAnalyticsInfo {
        public WatchGoogleAnalyticsInfoVer7(final long receivedTime, final byte[] data) {
            super(receivedTime, data, 34);
        }
    }

    /** Google Analytics データ Ver.8 (452 bytes) */
    public static class WatchGoogleAnalyticsInfoVer8 extends WatchGoogleAnalyticsInfo {
        public WatchGoogleAnalyticsInfoVer8(final long receivedTime, final byte[] data) {
            super(receivedTime, data, 452);
        }
    }

    /** Google Analytics データ Ver.9 (172 bytes) */
    public static class WatchGoogleAnalyticsInfoVer9 extends WatchGoogleAnalyticsInfo {
        public WatchGoogleAnalyticsInfoVer9(final long receivedTime, final byte[] data) {
            super(receivedTime, data, 172);
        }
    }
}
