/*
 * Holds the app-side state kept for one Bluetooth watch: names and type, time-zone data captured
 * at connect time, world-time cities, button functions, battery-log bytes, Google Analytics bytes,
 * keyed timestamps, remote value caches and an advertise window. Instances are equal by their
 * BluetoothDevice alone. updateAdvertiseTime and setAdvertiseTime drive the advertise window and
 * post start and stop tasks on a Handler registered through setOnUpdateAdvertiseStateListener;
 * without a handler the window is still tracked but no callbacks run. Connection history and
 * per-day StatusInfo records go through the library's database helper, and each ConnectionHistory
 * snapshots the time-zone fields last set by setCtsLtiDataOnConnect. Getters for the stored
 * arrays, lists and time map hand out copies, so callers cannot change the held state through
 * them.
 */
package com.dradania.casiolib.application;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.SparseLongArray;

import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.RemoteValueCache;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Device のアプリケーション情報.
 * 主に CASIOLib が保持する情報を操作する場合に使用する.
 */
public final class WatchInfo {

    /**
     * Minute precision: two auto connects within the same minute produce identical history
     * strings.
     */
    private static final String AUTO_CONNECT_HISTORY_FORMAT = "yyyy/MM/dd/HH:mm";

    private static final int AUTO_CONNECT_HISTORY_SIZE = 2147483647; // no limit
    /**
     * Number of battery-log bytes kept; setBatteryLogHistory shifts older bytes off the end beyond
     * this count.
     */
    private static final int BATTERY_LOG_HISTORY_SIZE = 12;
    /**
     * Advertise window lengths in milliseconds of SystemClock.elapsedRealtime: 30 s after a first
     * sighting, 3 s once sightings follow each other quickly; see updateAdvertiseTime.
     */
    private static final long ADVERTISE_DURATION_ONLY_ONCE = 30 * 1000;
    private static final long ADVERTISE_DURATION_CONSECUTIVE = 3 * 1000;
    /**
     * Extra milliseconds added to the stop delay, so when the stop task runs the window end has
     * passed and isAdvertising() already returns false.
     */
    private static final long CALLBACK_DELAY = 10;

    public static final String SERIAL_FAILED = "NG";

    /**
     * デフォルトの world time 都市リスト.
     */
    private static final List<String> DEFAULT_CITY_LIST = new ArrayList<>();

    static {
        // Six entries. setWTCityList pads or truncates every list to exactly this count, and the
        // constructor uses its size as the initial mCityListSize.
        DEFAULT_CITY_LIST.add("New York, United States");
        DEFAULT_CITY_LIST.add("London, UK");
        DEFAULT_CITY_LIST.add("Paris, France");
        DEFAULT_CITY_LIST.add("Hong Kong, Hong Kong SAR");
        DEFAULT_CITY_LIST.add("Tokyo, Japan");
        DEFAULT_CITY_LIST.add("Rio de Janeiro, Brazil");
    }

    /**
     * 時間系データの種別.<br>
     * {@link #getTime} で使用.
     */
    public static enum TimeDataType {
        /**
         * 「Limit On Air」設定の書き込み日時.
         */
        WRITE_WATCH_SETTING_LIMIT_ON_AIR_DATA(0x3),
        /**
         * NoticeMessage 側へ Reconnect On Air 情報を通知した日時.
         */
        NOTIFY_RECONNECT_ON_AIR_DATA_FOR_NM(0x4),
        /**
         * アプリ側へ Reconnect On Air 情報を通知した日時.
         */
        NOTIFY_RECONNECT_ON_AIR_DATA_FOR_APP(0x5),
        /**
         * 最終時刻設定日時.
         */
        SET_TIME_LATEST(0x6),
        /**
         * Google Analytics データの最終取得日時.
         */
        GET_GOOGLE_ANALYTICS_DATA_LATEST(0x7),
        /**
         * 時刻取得接続の最終日時.
         *
         * @see ConnectionHistory
         */
        GET_TIME_CONNECTION_LATEST_TIME(0x8),
        /**
         * アプリ側へ、ログ・ポイントのメモリ使用量の警告を通知した日時.<br>
         */
        NOTIFY_LOG_AND_POINT_MEMORY_DATA_WARNING_FOR_APP(0x9),
        /**
         * 自動でログ・ポイントのメモリ使用量を取得した最終日時.<br>
         */
        GET_LOG_AND_POINT_MEMORY_DATA_LATEST_ON_AUTO(0xA);

        /**
         * 各時間タイプの int 値.
         */
        public final int mValue;

        /**
         * mValue is the key in the SparseLongArray behind getTime and setTime, and it also appears
         * in the map returned by getTimeData, so each constant needs a distinct value.
         */
        private TimeDataType(int value) {
            mValue = value;
        }
    }

    /**
     * タイムゾーン情報のプロバイダー
     */
    public enum TzProvider {
        /** プロバイダーが未設定 */
        UNKNOWN(-1),
        /** デバイスのタイム ゾーン */
        DEVICE(0),
        /** タイム ゾーン ライブラリ */
        TZ_LIB(1);
        private final int mValue;

        /**
         * enumにvalueを設定するコンストラクタ.
         *
         * @param value タイムゾーン情報のプロバイダーの情報
         */
        private TzProvider(int value) {
            mValue = value;
        }

        /**
         * プロバイダー情報をenumから取得する.
         *
         * @return タイムゾーン情報のプロバイダーの情報(value)
         */
        public int getValue() {
            return mValue;
        }

        /**
         * プロバイダー情報をenumの値から取得する.
         *
         * @param value value
         * @return タイムゾーン情報のプロバイダー
         */
        public static TzProvider getTzProvider(int value) {
            // Linear search over the constants; any unmatched value, for example 2, yields UNKNOWN
            // rather than null.
            for (TzProvider data : TzProvider.values()) {
                if (data.mValue == value) {
                    return data;
                }
            }
            return UNKNOWN;
        }
    }


    /**
     * ボタン機能.
     */
    public enum ButtonFunction {
        /**
         * 無効なボタン.
         */
        NONE(0x00),
        /**
         * 再生/停止ボタン.
         */
        PLAY_PAUSE(0x01),
        /**
         * 次ボタン.
         */
        NEXT(0x02),
        /**
         * 戻るボタン.
         */
        BACK(0x03),
        /**
         * Volume+ ボタン.
         */
        VOLUME_PLUS(0x04),
        /**
         * Volume- ボタン.
         */
        VOLUME_MINUS(0x05),
        /**
         * オプション・ディスプレイ切替ボタン.
         */
        OPTIONS_DISPLAY(0x06);

        private final int mValue;

        private ButtonFunction(int value) {
            mValue = value;
        }

        /**
         * ボタン機能の値を取得する.
         *
         * @return ボタン機能の値
         */
        public int getValue() {
            return mValue;
        }

        /**
         * ボタン機能を値から取得する.
         *
         * @param value value
         * @return ボタン機能
         */
        public static ButtonFunction getButtonFunction(final int value) {
            // An unmatched value, for example 7, falls back to NONE, the same result as an
            // explicitly disabled button.
            for (ButtonFunction func : ButtonFunction.values()) {
                if (func.mValue == value) {
                    return func;
                }
            }
            return NONE;
        }
    }

    /**
     * デバイスのボタン.
     * ボタン機能を取得する場合に必要となるボタン情報.
     */
    public enum Button {
        /**
         * ボタン 1.
         */
        BUTTON1(0x00),
        /**
         * ボタン 2.
         */
        BUTTON2(0x01),
        /**
         * ボタン 3.
         */
        BUTTON3(0x02),
        /**
         * ボタン 4.
         */
        BUTTON4(0x03),
        /**
         * ボタン 5.
         */
        BUTTON5(0x04);

        /**
         * Zero-based index into the per-watch button-function array read by getButtonFunction and
         * written by setButtonFunction.
         */
        private final int mValue;

        private Button(int value) {
            mValue = value;
        }

        /**
         * KeyCommander サービスのボタン値を Button に変換.
         *
         * @return Button、該当なしの場合は null
         */
        public static Button getButtonFromKeyCommanderServiceButtonValue(int value) {
            // After the shift, 1 maps to BUTTON1 and 5 to BUTTON5, while 0 or 6 match no constant
            // and give null.
            int target = value - 1; // ボタン値は 1 始まり
            for (Button button: Button.values()) {
                if (button.mValue == target) {
                    return button;
                }
            }
            return null;
        }
    }

    /**
     * ConnectionHistoryの情報保有クラス
     */
    public static class ConnectionHistory {
        private static final CharSequence FORMAT = "yyyy/MM/dd/HH:mm";
        private final TimeCorrectInfo.GtsTime mGtsTime;
        private final int mKinds;
        private final int mTimeZoneInMinute;
        private final int mDstOffsetInMinute;
        private final TzProvider mTzProvider;

        /**
         * コンストラクタ
         * @param gtsTime GTS型の日時
         * @param kinds 接続の種類
         * @param timeZoneInMinute タイムゾーンの分
         * @param dstOffsetInMinute DSTオフセットの分
         * @param tzProvider タイムゾーンの提供元
         */
        public ConnectionHistory(TimeCorrectInfo.GtsTime gtsTime, int kinds, int timeZoneInMinute, int dstOffsetInMinute, TzProvider tzProvider) {
            mGtsTime = gtsTime;
            mKinds = kinds;
            mTimeZoneInMinute = timeZoneInMinute;
            mDstOffsetInMinute = dstOffsetInMinute;
            mTzProvider = tzProvider;
        }

        /**
         * DSTオフセット情報を取得
         *
         * @return dstOffsetInMinute DSTオフセット情報
         */
        public int getDstOffsetInMinute() {
            return mDstOffsetInMinute;
        }

        /**
         * 時刻情報を取得
         *
         * @return gtsTime 時刻
         */
        public TimeCorrectInfo.GtsTime getGtsTime() {
            return mGtsTime;
        }

        /**
         * 接続の種類の情報を取得
         *
         * @return kinds 接続の種類
         */
        public int getKinds() {
            return mKinds;
        }

        /**
         * タイムゾーン情報を取得
         *
         * @return timeZoneInMinute タイムゾーン情報
         */
        public int getTimeZoneInMinute() {
            return mTimeZoneInMinute;
        }

        /**
         * タイムゾーンの提供元を取得
         *
         * @return provider タイムゾーンの提供元
         */
        public TzProvider getTzProvider() {
            return mTzProvider;
        }

        /**
         * ホストアプリ用の情報生成メソッド
         * @return String Connection historyに表示する文字列
         */
        @Override
        public String toString() {
            // The timestamp is rendered in TimeCorrectInfo's default time zone at the moment of
            // formatting, not in the zone stored in this entry.
            Calendar cal = TimeCorrectInfo.getCommonCalendar(TimeCorrectInfo.getInstance().getDefaultTimeZone(),
                    mGtsTime.getTime());

            TimeCorrectInfo.GtsTime time = getGtsTime();
            String kindString;
            // Kind codes 1 and 5 both display as Reconnect; any code outside 0 to 5 shows a dash.
            switch (getKinds()) {
                case 0:
                    kindString = "Pairing";
                    break;
                case 1:
                case 5:
                    kindString = "Reconnect";
                    break;
                case 2:
                    kindString = "FindMe";
                    break;
                case 3:
                    kindString = "AutoTimeConnection";
                    break;
                case 4:
                    kindString = "GetTime";
                    break;
                default:
                    kindString = "-";
                    break;
            }
            StringBuilder sb = new StringBuilder(256);
            sb.append(DateFormat.format(FORMAT, cal).toString()).append(" ").append(kindString);
            // Only NTP and GPS sources show their offset, DEVICE shows a fixed note, and any other
            // provider adds nothing after the kind.
            switch (time.getTimeProvider()) {
                case NTP:
                    sb.append(" NTP Offset:").append(time.getOffset());
                    break;
                case GPS:
                    sb.append(" GPS Offset:").append(time.getOffset());
                    break;
                case DEVICE:
                    sb.append(" No Offset (Device Time)");
                    break;
                default:
                    break;
            }
            // An entry saved while the provider was UNKNOWN stays on one line; otherwise a second
            // line names the provider and shows the GMT offset and the DST offset in minutes.
            if (getTzProvider() != TzProvider.UNKNOWN) {
                sb.append("\n");
                switch (getTzProvider()) {
                    case TZ_LIB:
                        sb.append("TimeZone (Lib)");
                        break;
                    case DEVICE:
                        sb.append("TimeZone (Device)");
                        break;
                    default:
                        break;
                }
                sb.append(" GMT").append(CasioLibUtil.getTimeZone(getTimeZoneInMinute()));
                sb.append(" DST Offset:").append(getDstOffsetInMinute()).append("min");
            }
            return sb.toString();
        }
    }

    /**
     * {@link WatchInfo#setOnUpdateAdvertiseStateListener(IOnAdvertiseStateChangedListener, Handler)} に渡すリスナーのインターフェース.
     * <p>
     * 各コールバックは {@link Handler} を通して呼び出される.
     */
    public interface IOnAdvertiseStateChangedListener {

        /**
         * Advertise の開始・停止時に呼び出される.
         *
         * @param info Advertise 状態が変化した {@link WatchInfo}
         */
        void onChangedAdvertiseState(WatchInfo info);
    }

    /*
     * メタデータ
     */
    private String mName;
    /**
     * Sole identity of this object: equals and hashCode use only this device.
     */
    private final BluetoothDevice mDevice;
    private String mDeviceName;
    private CasioLibUtil.DeviceType mDeviceType;
    // GTS
    private int mTimeZoneInMinute = 0; // 何も設定されていない状態を全て 0 として扱う
    private int mDstOffsetInMinute = 0;
    /**
     * Filled by setCtsLtiDataOnConnect and copied into each ConnectionHistory by
     * saveConnectionHistory; clearCtsLtiDataOnConnect returns all three to these initial values.
     */
    private TzProvider mTzProvider = TzProvider.UNKNOWN;

    /**
     * Database id; -1 means not stored yet, and isPaired() tests for a non-negative value.
     */
    private long mId = -1;
    private long mPairingTime = -1;
    /**
     * Generated on first read by getWatchIdForCollectLog unless setWatchIdForCollectLog supplied a
     * value earlier.
     */
    private String mWatchIdForCollectLog;

    /*
     * MetaData
     */
    private String mModuleId;
    private String mSerial;
    private String mModelNameGlobal;

    private String mWarrantyStartDate;
    private String mWarrantyPeriod;

    /**
     * Empty until setDeviceName recognises a device type, so until then getButtonFunction returns
     * NONE for every button.
     */
    private ButtonFunction[] mButtonFunctions = new ButtonFunction[0];

    /*
     * world time 都市
     */
    private final List<String> mWTCityList;
    /**
     * Kept apart from mWTCityList, so replacing the city list leaves favourites as they are; being
     * a set, marking a city twice has no extra effect.
     */
    private final Set<String> mFavoriteWTCityList;
    /**
     * Number of leading entries of mWTCityList that getWTCityList returns; starts at the default
     * list size and is replaced by the device type's value in setDeviceName.
     */
    private int mCityListSize;
    private String mWTExtraCity;

    /**
     * 接続日時.
     */
    private long mConnectedTime;
    @SuppressWarnings("unused")
    private int mConnectedOrder;
    /**
     * -1 until setAutoConnectTime is called.
     */
    private int mAutoConnectTime;
    /**
     * Newest entry first, since addAutoConnectHistory inserts at index 0.
     */
    private final List<String> mAutoConnectHistory;

    /*
     * 取得した Google Analytics 情報を変換したもの
     */
    private byte[] mTransGoogleAnalyticsData;
    /*
     * Google Analytics 情報を取得した時間
     */
    private long mTransGoogleAnalyticsTimeForOnceADay;

    /**
     * Always BATTERY_LOG_HISTORY_SIZE bytes, newest first; slots never filled stay 0x00.
     */
    private final byte[] mBatteryLogHistory;
    private byte mBatteryLogLatest;

    @SuppressWarnings("unused")
    private boolean mEnableUpdateDigitalAttentionData;

    /*
     * 時間系データ
     */
    private final SparseLongArray mTimeData;

    /*
     * リモート値のキャッシュ
     */
    private final RemoteValueCache mRemoteValueCache;
    /**
     * Both caches are final, so references handed out by the getters stay valid across
     * setRemoteValueCache, which swaps data inside mRemoteValueCache instead of replacing the
     * object.
     */
    private final RemoteValueCache mRemoteValueCacheForDisplay;

    /**
     * 接続形態.
     */
    private ConnectWatchClient.ConnectType mConnectType;

    /**
     * End of the current advertise window in SystemClock.elapsedRealtime milliseconds; 0 means no
     * window has opened yet, and isAdvertising() compares against it.
     */
    private long mAdvertiseTime;
    /**
     * True while the current window is a 30-second one, which decides how updateAdvertiseTime
     * extends it on the next sighting.
     */
    private boolean mUseAdvertiseDurationOnlyOnce;
    private IOnAdvertiseStateChangedListener mOnAdvertiseStateChangedListener;
    /**
     * Handler on which the start and stop tasks are posted; while it is null the window is still
     * tracked but neither callback runs.
     */
    private Handler mHandler;

    /**
     * WatchInfo コンストラクタ.
     *
     * @param device BluetoothDevice
     * @param name 説明用の名前
     */
    public WatchInfo(final BluetoothDevice device, final String name) {
        // Fields are set up first because setDeviceName, called below, overwrites mCityListSize
        // and mButtonFunctions when the name maps to a known type, and setWTCityList needs the
        // list allocated.
        mCityListSize = DEFAULT_CITY_LIST.size();
        mWTExtraCity = null;
        mConnectedTime = 0;
        mConnectType = null;
        mAdvertiseTime = 0;
        mUseAdvertiseDurationOnlyOnce = false;
        mAutoConnectTime = -1;
        mAutoConnectHistory = new ArrayList<>();
        mOnAdvertiseStateChangedListener = null;
        mHandler = null;
        mTransGoogleAnalyticsData = null;
        mTransGoogleAnalyticsTimeForOnceADay = 0;
        mBatteryLogHistory = new byte[BATTERY_LOG_HISTORY_SIZE];
        mBatteryLogLatest = 0;
        mEnableUpdateDigitalAttentionData = true;
        mRemoteValueCache = new RemoteValueCache();
        mRemoteValueCacheForDisplay = new RemoteValueCache();
        mTimeData = new SparseLongArray();
        mWTCityList = new ArrayList<>();
        mFavoriteWTCityList = new HashSet<>();
        mDevice = device;
        setDeviceName(name);
        // For an unrecognised name setDeviceName leaves mDeviceName and mDeviceType null here,
        // while setName still stores the name or an empty string.
        setName(name);

        // Seeds the six default cities so getWTCityList returns a full list before any user list
        // is set.
        setWTCityList(DEFAULT_CITY_LIST);

        // 0x00 marks an empty slot; isEnableBatteryLogData treats it as no data.
        Arrays.fill(mBatteryLogHistory, (byte) 0x00);
    }

    /**
     * Both 0x00 and 0xFF count as no data; setBatteryLogHistory stops taking bytes at the first
     * such value.
     */
    private static boolean isEnableBatteryLogData(byte data) {
        return !(data == 0x00 || data == (byte) 0xFF);
    }

    /**
     * 今の日付を Auto Connect 履歴に追加.
     * {@link #AUTO_CONNECT_HISTORY_FORMAT} で登録.
     */
    public void addAutoConnectHistory() {
        // Uses TimeCorrectInfo's corrected current calendar rather than the raw system clock.
        final CharSequence DateText = DateFormat.format(AUTO_CONNECT_HISTORY_FORMAT, TimeCorrectInfo.getInstance().currentCalendar());
        mAutoConnectHistory.add(0, DateText.toString());
        if (mAutoConnectHistory.size() > AUTO_CONNECT_HISTORY_SIZE) mAutoConnectHistory.remove(AUTO_CONNECT_HISTORY_SIZE);
    }

    /**
     * 前回接続時のCTSから取得したタイムゾーン情報を削除.
     */
    public void clearCtsLtiDataOnConnect() {
        mTimeZoneInMinute = 0;
        mDstOffsetInMinute = 0;
        mTzProvider = TzProvider.UNKNOWN;
    }

    @Override
    public boolean equals(final Object o) {
        // Compares devices only, so two WatchInfo objects for the same watch are equal whatever
        // their other state; hashCode follows the same rule.
        if (o instanceof WatchInfo) {
            return mDevice.equals(((WatchInfo) o).mDevice);
        }
        return false;
    }

    /**
     * Auto Connect 履歴を取得.
     *
     * @return List<String> 表示対処リスト
     */
    public List<String> getAutoConnectHistory() {
        // Returns a copy; changes to the returned list do not reach the stored history.
        return new ArrayList<>(mAutoConnectHistory);
    }

    /**
     * Auto Connect で次に接続できる時間を分単位で返す.
     *
     * @return 次接続可能時間（分単位）
     */
    public int getAutoConnectTime() {
        return mAutoConnectTime;
    }

    /**
     * バッテリ・ログ履歴の取得.
     *
     * @return バッテリーログ履歴
     */
    public byte[] getBatteryLogHistory() {
        // Copy of all 12 slots, including trailing 0x00 slots that hold no data.
        return Arrays.copyOf(mBatteryLogHistory, BATTERY_LOG_HISTORY_SIZE);
    }

    /**
     * バッテリ・ログ最新の取得.
     *
     * @return バッテリーログ最新
     */
    public byte getBatteryLogLatest() {
        return mBatteryLogLatest;
    }

    /**
     * ボタンの機能を取得.
     *
     * @param button {@link Button}
     * @return {@link ButtonFunction}
     */
    public ButtonFunction getButtonFunction(final Button button) {
        // An index past the array returns NONE instead of throwing, for example BUTTON5 (index 4)
        // on a type whose default array has four entries.
        return (button.mValue < mButtonFunctions.length) ? mButtonFunctions[button.mValue]
                : ButtonFunction.NONE;
    }

    /**
     * 接続形態を取得.
     *
     * @return 接続形態.
     */
    public ConnectWatchClient.ConnectType getConnectType() {
        return mConnectType;
    }

    /**
     * 接続順の取得.
     * @return 接続順
     */
    @SuppressWarnings("unused")
    public int getConnectedOrder() {
        return mConnectedOrder;
    }

    /**
     * 接続日時の取得.
     *
     * @return 接続日時
     */
    public long getConnectedTime() {
        return mConnectedTime;
    }

    /**
     * {@link ConnectionHistory Connection History}リストを返す.
     *
     * @return {@link ConnectionHistory Connection History}リスト
     */
    public List<ConnectionHistory> getConnectionHistory() {
        // Not cached: every call queries the database helper for this watch's rows.
        return CasioLib.getInstance().getDBHelper().getConnectionHistoryList(this);
    }

    /**
     * Device の取得.
     *
     * @return Device
     */
    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /**
     * デバイス名の取得.
     *
     * @return String
     */
    @SuppressWarnings("WeakerAccess")
    public String getDeviceName() {
        return mDeviceName;
    }

    /**
     * デバイスタイプの取得.
     *
     * @return DeviceType
     */
    public CasioLibUtil.DeviceType getDeviceType() {
        return mDeviceType;
    }

    /**
     * データベースID の取得.
     *
     * @return DBID
     */
    public long getId() {
        return mId;
    }

    /**
     * 時計毎のモデル名情報
     *
     * @return モデル名
     */
    public String getModelNameGlobal() {
        return mModelNameGlobal;
    }

    /**
     * Module ID の取得.
     *
     * @return ID
     */
    @SuppressWarnings("unused")
    public String getModuleId() {
        return mModuleId;
    }

    /**
     * 任意の名前取得.
     *
     * @return ユーザーデバイス名
     */
    public String getName() {
        return mName;
    }

    /**
     * ペアリング時間の取得.
     *
     * @return ペアリング時間.
     */
    public long getPairingTime() {
        return mPairingTime;
    }

    /**
     * RemoteValueCache の取得.
     *
     * @return RemoteValueCache
     */
    public RemoteValueCache getRemoteValueCache() {
        return mRemoteValueCache;
    }

    /**
     * ディスプレイ表示用 RemoteValueCache の取得.
     *
     * @return RemoteValueCache
     */
    public RemoteValueCache getRemoteValueCacheForDisplay() {
        return mRemoteValueCacheForDisplay;
    }

    /**
     * シリアル番号の取得.
     *
     * @return シリアル番号
     */
    public String getSerial() {
        return mSerial;
    }

    /**
     * 時間系データの取得.
     *
     * @param type  時間系データ種別 {@link TimeDataType}
     * @return 該当データ未登録時は 0
     */
    public long getTime(final TimeDataType type) {
        // SparseLongArray.get returns 0 for a missing key, so 0 also means never recorded.
        return mTimeData.get(type.mValue);
    }

    /**
     * 時間系データを取得.
     *
     * @return 時間系データ
     */
    public SparseLongArray getTimeData() {
        // Cloned so callers can edit the result without touching the stored map.
        return mTimeData.clone();
    }

    /**
     * 変換済みの Google Analytics データを取得.
     *
     * @return Google Analytics データのコピー、未設定の場合は null
     */
    public byte[] getTransGoogleAnalyticsData() {
        return (mTransGoogleAnalyticsData == null) ? null
                : Arrays.copyOf(mTransGoogleAnalyticsData, mTransGoogleAnalyticsData.length);
    }

    /**
     * Google Analytics 情報を収集した時間を取得.
     *
     * @return Google Analytics を収集した日時
     */
    public long getTransGoogleAnalyticsTimeForOnceADay() {
        return mTransGoogleAnalyticsTimeForOnceADay;
    }

    /**
     * WTに設定されたworld timeの都市リストを取得.
     *
     * @return world timeの都市リスト
     */
    public List<String> getWTCityList() {
        // mWTCityList holds six entries after every setWTCityList call; this copies only the first
        // mCityListSize of them, for example four cities when the device type's history size is 4.
        return new ArrayList<>(mWTCityList.subList(0, mCityListSize));
    }

    /**
     * WT の Extra City を取得.
     *
     * @return City
     */
    @SuppressWarnings("unused")
    public String getWTExtraCity() {
        return mWTExtraCity;
    }

    /**
     * 保証書 保証期間を取得.
     *
     * @return 保証期間
     */
    public String getWarrantyPeriod() {
        return mWarrantyPeriod;
    }

    /**
     * 保証書 保証期間起算日を取得.
     *
     * @return 保証期間起算日
     */
    public String getWarrantyStartDate() {
        return mWarrantyStartDate;
    }

    /**
     * 内部ログ収集用のIDを取得. null の可能性があり.
     *
     * @return WatchIdForCollectLog
     */
    public String getWatchIdForCollectLog() {
        // Built once on the first call and reused afterwards; while the device reports no address,
        // null is returned and generation is tried again on the next call.
        if (mWatchIdForCollectLog == null) {
            String address = mDevice.getAddress();
            if (address != null) {
                address = address.replace(":", "");
                // The id is 12 characters: the last 8 hex digits of a random UUID followed by the
                // last 4 characters of the colon-free address, upper-cased. The random part makes
                // each generated id different, so a stable id needs setWatchIdForCollectLog.
                String uuid = UUID.randomUUID().toString().replace("-", "");
                uuid = uuid.substring(uuid.length() - 8) + address.substring(address.length() - 4);
                mWatchIdForCollectLog = CasioLibUtil.toUpperCase(uuid);
                Log.d(Log.Tag.OTHER, "set watch-id for collect log. device=" + mDevice
                        + ", watch-id=" + mWatchIdForCollectLog);
            }
        }
        return mWatchIdForCollectLog;
    }

    @Override
    public int hashCode() {
        return mDevice.hashCode();
    }

    /**
     * Advertising か判定.
     *
     * @return Advertiseなら true
     */
    public boolean isAdvertising() {
        // Strict comparison, so the window counts as over from its exact end millisecond.
        return SystemClock.elapsedRealtime() < mAdvertiseTime;
    }

    /**
     * デジタルアテンションデータの更新を許可するか取得.
     *
     * @return デジタルアテンションデータの更新許可
     */
    @SuppressWarnings("unused")
    public boolean isEnableUpdateDigitalAttentionData() {
        return mEnableUpdateDigitalAttentionData;
    }

    /**
     * お気に入り都市か判定.
     *
     * @param city 都市を表す文字列
     * @return お気に入り都市なら true
     */
    public boolean isFavoriteWTCity(String city) {
        return mFavoriteWTCityList.contains(city);
    }

    /**
     * ペアリング済みか判定.
     *
     * @return ペアリング済みなら true
     */
    public boolean isPaired() {
        // mId starts at -1, so a WatchInfo counts as paired only after setId gives it a
        // non-negative database id.
        return mId >= 0;
    }

    /**
     * 接続種別をConnection historyに保存<br>
     * 設定されたCtsLtiDataと共に接続情報を保存する.
     *
     * @param kinds 接続種別
     */
    public void saveConnectionHistory(final int kinds) {
        Log.d(Log.Tag.BLUETOOTH, "saveConnectionHistory() kinds=" + kinds);
        // Snapshots the corrected current time with the time-zone fields as they are now; if
        // setCtsLtiDataOnConnect was not called since the last clear, the entry stores zeros and
        // UNKNOWN, and its display omits the time-zone line.
        ConnectionHistory connectionHistory =
                new ConnectionHistory(TimeCorrectInfo.getInstance().currentTime(), kinds, mTimeZoneInMinute, mDstOffsetInMinute, mTzProvider);
        CasioLib.getInstance().getDBHelper().insertConnectionHistory(this, connectionHistory);
    }

    /**
     * Advertise 期間を設定する.
     *
     * @param info Advertise に合致する情報を持っている {@link WatchInfo}
     */
    public void setAdvertiseTime(WatchInfo info) {
        // Takes another instance's connect type and window end; both are
        // SystemClock.elapsedRealtime values, so they compare directly.
        // mUseAdvertiseDurationOnlyOnce keeps this instance's own value, which decides how a later
        // updateAdvertiseTime here extends the window.
        mConnectType = info.mConnectType;
        mAdvertiseTime = info.mAdvertiseTime;
        long now = SystemClock.elapsedRealtime();
        Log.d(Log.Tag.OTHER, "setAdvertiseTime now=" + now + ", mAdvertiseTime=" + mAdvertiseTime);

        Handler handler = mHandler;
        // Only a window still open needs a stop callback; no start callback is posted from here.
        if (now < mAdvertiseTime && handler != null) {
            handler.postDelayed(mCallOnAdvertiseStateStopListenerTask, mAdvertiseTime - now + CALLBACK_DELAY);
        }
    }

    /**
     * Start and stop are separate Runnable instances so a pending stop can be cancelled with
     * removeCallbacks without touching a queued start. Both read the listener when they run, so a
     * listener swapped in before that gets the call, and the listener can tell start from stop
     * through isAdvertising().
     */
    private final Runnable mCallOnAdvertiseStateStartListenerTask = new Runnable() {
        @Override
        public void run() {
            Log.d(Log.Tag.BLUETOOTH, "onChangedAdvertiseState Start - " + mDevice.toString());
            IOnAdvertiseStateChangedListener listener = mOnAdvertiseStateChangedListener;
            if (listener != null) listener.onChangedAdvertiseState(WatchInfo.this);
        }
    };

    private final Runnable mCallOnAdvertiseStateStopListenerTask = new Runnable() {
        @Override
        public void run() {
            Log.d(Log.Tag.BLUETOOTH, "onChangedAdvertiseState Stop - " + mDevice.toString());
            IOnAdvertiseStateChangedListener listener = mOnAdvertiseStateChangedListener;
            if (listener != null) listener.onChangedAdvertiseState(WatchInfo.this);
        }
    };

    /**
     * Auto Connect 履歴を設定.
     *
     * @param history 履歴（ホスト側表示用文字列リスト）
     */
    public void setAutoConnectHistory(List<String> history) {
        // Replaces all entries with the argument's elements; later changes to the argument list do
        // not affect the stored history.
        mAutoConnectHistory.clear();
        mAutoConnectHistory.addAll((history.size() > AUTO_CONNECT_HISTORY_SIZE) ? history.subList(0, AUTO_CONNECT_HISTORY_SIZE) : history);
    }

    /**
     * Auto Connect で次に接続できる時刻を登録.
     *
     * @param time 接続可能分
     */
    public void setAutoConnectTime(final int time) {
        mAutoConnectTime = time;
    }

    /**
     * バッテリ・ログ履歴を追加.
     * 有効なデータを先頭に挿入し、既存の履歴は後ろへずらす.
     *
     * @param value 値
     */
    public void setBatteryLogHistory(byte[] value) {
        if (value == null) return;
        int insertCount = 0;
        for (byte data : value) {
            // Counts only the leading valid bytes, capped at 12: the first 0x00 or 0xFF ends the
            // batch even when valid bytes follow it.
            if (!isEnableBatteryLogData(data) || (insertCount >= BATTERY_LOG_HISTORY_SIZE)) break;
            insertCount++;
        }
        // System.arraycopy handles the overlapping shift like a move: stored bytes slide right by
        // insertCount and the oldest fall off the end. Example: history a to l and value {5, 7,
        // 0x00, 9} give insertCount 2 and history 5, 7, a to j. An empty array, or one starting
        // with an invalid byte, gives insertCount 0 and leaves the history unchanged.
        System.arraycopy(mBatteryLogHistory, 0, mBatteryLogHistory, insertCount, BATTERY_LOG_HISTORY_SIZE - insertCount);
        System.arraycopy(value, 0, mBatteryLogHistory, 0, insertCount);
    }

    /**
     * バッテリ・ログ最新を設定.
     *
     * @param value 値
     */
    public void setBatteryLogLatest(final byte value) {
        mBatteryLogLatest = value;
    }

    /**
     * ボタンの機能を設定.
     *
     * @param button {@link Button}
     * @param func   {@link ButtonFunction}
     */
    @SuppressWarnings("unused")
    public void setButtonFunction(final Button button, final ButtonFunction func) {
        // A button index past the array is ignored without any error.
        if (button.mValue < mButtonFunctions.length) mButtonFunctions[button.mValue] = func;
    }

    /**
     * 接続順の設定.
     *
     * @param order 順番
     */
    public void setConnectedOrder(final int order) {
        mConnectedOrder = order;
    }

    /**
     * 接続日時の設定.
     *
     * @param time 時間
     */
    public void setConnectedTime(final long time) {
        mConnectedTime = time;
    }

    /**
     * 時刻同期時のCTSから取得したタイムゾーン情報を保存(設定).
     * {@link ConnectionHistory}の登録時に使用される.
     *
     * @param tzMinute タイムゾーンの分
     * @param dstOffset DSTオフセットの分
     * @param tzProvider タイムゾーンの提供元
     */
    public void setCtsLtiDataOnConnect(int tzMinute, int dstOffset, TzProvider tzProvider) {
        // The values stay until the next call here or clearCtsLtiDataOnConnect, and every
        // saveConnectionHistory in between records them.
        Log.d(Log.Tag.BLUETOOTH, "setCtsLtiDataOnConnect() tz=" + tzMinute + ", dst-offset=" + dstOffset + ", provider=" + tzProvider);
        mTimeZoneInMinute = tzMinute;
        mDstOffsetInMinute = dstOffset;
        mTzProvider = tzProvider;
    }

    /**
     * {@link BluetoothDevice} が持っているデバイス名を元に DeviceName の値を更新.
     * 未知のタイプの場合は更新しない.
     *
     * @param name 機器固有のデバイス名
     */
    public void setDeviceName(final String name) {
        // The device type is derived from the name first; for an unknown name every field keeps
        // its previous value and only a warning is logged.
        CasioLibUtil.DeviceType deviceType = CasioLibUtil.DeviceType.getDeviceType(name);
        if (deviceType == null) {
            Log.w(Log.Tag.BLUETOOTH, "WatchInfo setDeviceName() unknown type from device name. device=" + mDevice
                    + ", name=" + name + ", m-name=" + mDeviceName);
            return;
        }

        mDeviceName = name;
        mDeviceType = deviceType;
        ButtonFunction[] defaultFunctions = deviceType.getDefaultWatchButtonFunctions();
        // Copied so setButtonFunction writes to an array owned by this instance; a new recognised
        // name resets all buttons to that type's defaults, discarding earlier changes.
        mButtonFunctions = Arrays.copyOf(defaultFunctions, defaultFunctions.length);
        mCityListSize = mDeviceType.getCityListHistorySize();
    }

    /**
     * デジタルアテンションデータの更新を許可するかを指定.
     *
     * @param enable 許可の場合は true
     */
    public void setEnableUpdateDigitalAttentionData(final boolean enable) {
        mEnableUpdateDigitalAttentionData = enable;
    }

    /**
     * お気に入り都市を設定.
     *
     * @param city 都市を表す文字列
     * @param enable お気に入りとする場合は true、解除する場合は false
     */
    @SuppressWarnings("unused")
    public void setFavoriteWTCity(String city, boolean enable) {
        if (enable) {
            mFavoriteWTCityList.add(city);
        } else {
            mFavoriteWTCityList.remove(city);
        }
    }

    /**
     * データベースID の設定.
     * @param id dbid
     */
    public void setId(final long id) {
        mId = id;
    }

    /**
     * 時計毎のモデル名情報
     *
     * @param modelNameGlobal モデル名
     */
    public void setModelNameGlobal(final String modelNameGlobal) {
        mModelNameGlobal = modelNameGlobal;
    }

    /**
     * Module ID の設定.
     *
     * @param moduleId Module ID
     */
    public void setModuleId(final String moduleId) {
        mModuleId = moduleId;
    }

    /**
     * 任意の名前の設定. null の場合は空文字.
     *
     * @param name 名前
     */
    public void setName(final String name) {
        mName = (name == null) ? "" : name;
    }

    /**
     * Advertise 状態の変化を通知するリスナーを設定.
     * null に上書きすることも可能.
     *
     * @param l      {@link IOnAdvertiseStateChangedListener}
     * @param handler コールバックを呼び出す {@link Handler}
     */
    public void setOnUpdateAdvertiseStateListener(final IOnAdvertiseStateChangedListener l, final Handler handler) {
        // Cancels a stop callback queued on the previous handler so it cannot fire after the
        // switch; passing a null handler stops future callbacks.
        Handler oldHandler = mHandler;
        if (oldHandler != null) oldHandler.removeCallbacks(mCallOnAdvertiseStateStopListenerTask);

        mOnAdvertiseStateChangedListener = l;
        mHandler = handler;
    }

    /**
     * ペアリング時間の設定.
     *
     * @param time 時間
     */
    public void setPairingTime(final long time) {
        mPairingTime = time;
    }

    /**
     * RemoteValueCache の設定.
     * 保持しているキャッシュのデータを渡されたデータで置き換える.
     *
     * @param rvc 取得したデータ
     */
    public void setRemoteValueCache(RemoteValueCache rvc) {
        // The call on rvc runs against the held data before that data is replaced; the held cache
        // object itself stays, only its contents change, so references from getRemoteValueCache
        // stay current.
        rvc.copyDstDataIfEmpty(mRemoteValueCache);
        mRemoteValueCache.replaceData(rvc.getData());
    }

    /**
     * シリアル番号の設定.
     *
     * @param serial SerialId
     */
    public void setSerial(final String serial) {
        mSerial = serial;
    }

    /**
     * 時間系データの設定.
     *
     * @param type 時間種別 {@link TimeDataType }
     * @param time 時間
     */
    public void setTime(final TimeDataType type, final long time) {
        // Overwrites any earlier timestamp of the same type.
        mTimeData.put(type.mValue, time);
    }

    /**
     * 時間系データの設定.
     *
     * @param data 時間系データ
     */
    public void setTimeData(SparseLongArray data) {
        // Clears first, so keys missing from data are dropped rather than kept.
        mTimeData.clear();
        for (int lp1 = 0; lp1 < data.size(); lp1++) {
            mTimeData.put(data.keyAt(lp1), data.valueAt(lp1));
        }
    }

    /**
     * Google Analytics データを設定.
     * バッテリ・ログの情報は別途保存.
     *
     * @param data 取得した GoogleAnalytics
     */
    public void setTransGoogleAnalyticsData(final WatchGoogleAnalyticsInfo data) {
        // A null info clears the analytics bytes but leaves both battery logs untouched.
        setTransGoogleAnalyticsData((data == null) ? null : data.getData());
        if (data != null) {
            /*
             * バッテリ・ログを保存.
             */
            byte[] logData = data.getBatteryLogLatest();
            // Only the first byte of the latest battery log is kept; a null or empty array keeps
            // the previous value.
            if (logData != null && logData.length > 0) setBatteryLogLatest(logData[0]);

            logData = data.getBatteryLogHistory();
            // The history goes through the shift-insert of setBatteryLogHistory, so it is put in
            // front of the stored history rather than replacing it.
            setBatteryLogHistory(logData);
        }
    }

    /**
     * 変換済みの Google Analytics データを設定.
     *
     * @param data Google Analytics データ
     */
    public void setTransGoogleAnalyticsData(final byte[] data) {
        // 呼び出し元の配列を共有しないようコピーを保持する
        mTransGoogleAnalyticsData = (data == null) ? null : Arrays.copyOf(data, data.length);
    }

    /**
     * Google Analytics データを取得した時間を設定.
     *
     * @param time Google Analytics のデータを取得した時間
     */
    public void setTransGoogleAnalyticsTimeForOnceADay(final long time) {
        mTransGoogleAnalyticsTimeForOnceADay = time;
    }

    /**
     * WTに設定する都市リストの選択.
     * リストのホスト側コレクションは引数を直接参照しない.
     * 都市数がデフォルト都市数より多い場合はリストの先頭からデフォルト都市数まで利用される.
     * 都市数が少ない場合はリストの最後尾に足りない都市数分のデフォルト設定の都市が追加される.
     *
     * @param list 都市リスト
     */
    public void setWTCityList(List<String> list) {
        mWTCityList.clear();
        final int size = list.size();
        final int defSize = DEFAULT_CITY_LIST.size();

        // The result always has exactly DEFAULT_CITY_LIST.size() entries. A shorter list is padded
        // from the start of the default list without skipping duplicates: Tokyo, Japan and London,
        // UK get New York, London, Paris and Hong Kong appended, so London appears twice. A longer
        // list keeps only its first six.
        if (size == defSize) {
            mWTCityList.addAll(list);
        } else if (size < defSize) {
            mWTCityList.addAll(list);
            for (String city : DEFAULT_CITY_LIST) {
                mWTCityList.add(city);
                if (mWTCityList.size() == defSize) {
                    break;
                }
            }
        } else {
            mWTCityList.addAll(list.subList(0, defSize));
        }
    }

    /**
     * WT の Extra City を設定.
     *
     * @param city City
     */
    public void setWTExtraCity(final String city) {
        mWTExtraCity = city;
    }

    /**
     * 保証書 保証期間を設定.
     *
     * @param period 保証期間
     */
    public void setWarrantyPeriod(final String period) {
        mWarrantyPeriod = period;
    }

    /**
     * 保証書 保証期間起算日を設定.
     *
     * @param date 保証期間起算日
     */
    public void setWarrantyStartDate(final String date) {
        mWarrantyStartDate = date;
    }

    /**
     * 内部ログ収集用のIDを設定.<br />
     * 空の場合は設定しない.
     *
     * @param id id
     */
    public void setWatchIdForCollectLog(final String id) {
        // Null or empty ids are ignored so a generated or earlier id is kept.
        if (!TextUtils.isEmpty(id)) {
            mWatchIdForCollectLog = id;
        }
    }

    @Override
    public String toString() {
        return "[device=" + mDevice + ", isPaired=" + isPaired() + ']';
    }

    /**
     * Advertise 検出時に Advertise 期間を更新し、開始・停止をリスナーへ通知する.
     *
     * @param connectType 接続形態
     */
    public void updateAdvertiseTime(ConnectWatchClient.ConnectType connectType) {
        mConnectType = connectType;
        long now = SystemClock.elapsedRealtime();
        Handler handler = mHandler;

        Log.d(Log.Tag.OTHER, "updateAdvertiseTime now=" + now + ", mAdvertiseTime=" + mAdvertiseTime);

        // A lapsed window, including the initial 0, opens a fresh 30 s window and posts the start
        // callback; a sighting at or before the window end only extends it, with no new start
        // callback.
        if (mAdvertiseTime < now) {
            mAdvertiseTime = now + ADVERTISE_DURATION_ONLY_ONCE;
            mUseAdvertiseDurationOnlyOnce = true;

            if (handler != null) handler.post(mCallOnAdvertiseStateStartListenerTask);
        } else {
            if (mUseAdvertiseDurationOnlyOnce) {
                // mAdvertiseTime - 30000 is when the current 30 s window opened. Example: opened
                // at 100000 ms with end 130000; a sighting at 101500 is 1500 ms in, under 3000, so
                // the end moves to 104500 and later sightings extend by 3 s. A sighting at 110000
                // is 10000 ms in, so the 30 s window restarts with end 140000.
                if (now - (mAdvertiseTime - ADVERTISE_DURATION_ONLY_ONCE) < ADVERTISE_DURATION_CONSECUTIVE) {
                    mAdvertiseTime = now + ADVERTISE_DURATION_CONSECUTIVE;
                    mUseAdvertiseDurationOnlyOnce = false;
                } else {
                    mAdvertiseTime = now + ADVERTISE_DURATION_ONLY_ONCE;
                }
            } else {
                // In consecutive mode each sighting moves the end to 3 s after this sighting.
                mAdvertiseTime = now + ADVERTISE_DURATION_CONSECUTIVE;
            }

            // Removes the stop queued for the old end, so the listener is not told of a stop at a
            // time the window has already moved past.
            if (handler != null) handler.removeCallbacks(mCallOnAdvertiseStateStopListenerTask);
        }

        // Example: end 104500 and now 101500 post the stop 3010 ms later.
        if (handler != null) handler.postDelayed(mCallOnAdvertiseStateStopListenerTask, mAdvertiseTime - now + CALLBACK_DELAY);
    }

    /**
     * 時計のステータス情報.
     * 日毎の統計情報などをこのクラスで持つ.
     */
    public static class StatusInfo {

        /** Hand Hour flag. {@link #setAutoHandSetHands}で設定 */
        public static final int HAND_HT_HOUR_FLAG = 1 << 2;
        /** Hand Minute flag. {@link #setAutoHandSetHands}で設定 */
        public static final int HAND_HT_MINUTE_FLAG = 1 << 1;
        /** Hand Second flag. {@link #setAutoHandSetHands}で設定 */
        public static final int HAND_HT_SECOND_FLAG = 1;

        /** 日付（yyyymmdd形式） */
        private final int mDate;
        /** 指定日の時刻設定回数 */
        private int mSetTimeCount = 0;
        /** 指定日の他Bluetoothデバイスによる時刻設定回数 */
        private int mSetTimeOtherBLECount = 0;
        /** チャージ電圧 */
        private int mChargePower = -1;
        /** チャージ電圧(デジタルアテンション) */
        private int mChargePowerDa = -1;
        /** バッテリーピーク電圧 */
        private int mBatteryPeak = -1;
        /** スリープ時間 */
        private int mSleepTime = -1;
        /** GPS時間・場所取得回数 */
        private int mGpsTimePlaceGetCount = -1;
        /** 自動修正された針 */
        private int mAutoHandSetHands = 0;
        /** ライト点灯回数 */
        private int mLightCount = -1;
        /** ブザー回数 */
        private int mBuzzerCount = -1;
        /** 潮汐計算実行回数 */
        private int mTideCalcCount = -1;
        /** 秒針位置自動検出最大値 */
        private int mSecondHandPositionAutoDetectionMaxValue = -1;
        /** 秒針位置自動検出結果（極性値異常） */
        private boolean mSecondHandPositionAutoDetectionPolarityError = false;
        /** 秒針位置自動検出結果（歯車値異常） */
        private boolean mSecondHandPositionAutoDetectionGearError = false;
        /** 分針位置自動検出最大値 */
        private int mMinuteHandPositionAutoDetectionMaxValue = -1;
        /** 分針位置自動検出結果（歯車値異常） */
        private boolean mMinuteHandPositionAutoDetectionGearError = false;
        /** パルスコントローラーエラー */
        private boolean mPulseControllerError = false;

        /**
         * Create StatusInfo instance.
         *
         * @param date date （yyyymmdd形式）
         */
        public StatusInfo(final int date) {
            // Other fields start at their unset markers: set-time counts at 0, measurements and
            // hand maxima at -1, error flags false and the hand bitmask 0.
            mDate = date;
        }

        /**
         * Create StatusInfo instance.
         *
         * @param date         date （yyyymmdd形式）
         * @param setTimeCount 指定日の時刻設定回数
         */
        public StatusInfo(final int date, final int setTimeCount) {
            this(date);
            mSetTimeCount = setTimeCount;
        }

        /**
         * Unix時間から yyyymmdd 形式の int を取得
         *
         * @param time Unix時間
         * @return date yyyymmdd形式
         */
        public static int getDateFromTime(long time) {
            // Uses a UTC calendar, so the date rolls over at UTC midnight, not local midnight.
            // Calendar months are 0-based, hence the +1; the result packs year * 10000 + month *
            // 100 + day.
            Calendar calendar = TimeCorrectInfo.getCommonCalendarUTC(time);
            return (calendar.get(Calendar.YEAR) * 10000)
                    + ((calendar.get(Calendar.MONTH) + 1) * 100)
                    + calendar.get(Calendar.DATE);
        }

        /**
         * 今日のステータスを取得する
         *
         * @param device 対象のデバイス
         * @return StatusInfo 指定日のStatus、設定されていない場合は 新規作成したStatusInfo
         */
        public static StatusInfo getTodayWatchStatus(BluetoothDevice device) {
            // Today comes from TimeCorrectInfo's corrected clock and is converted by the UTC rule
            // of getDateFromTime.
            long date = TimeCorrectInfo.getInstance().currentTimeMillis();
            CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
            int today = WatchInfo.StatusInfo.getDateFromTime(date);
            List<WatchInfo.StatusInfo> list = dbHelper.getWatchStatusList(device, today, Integer.MAX_VALUE);
            StatusInfo todayStatus = null;
            // The query result may hold several days; only the entry whose date equals today is
            // used.
            for (StatusInfo status : list) {
                if (status.getDate() == today) {
                    todayStatus = status;
                    break;
                }
            }
            // When the database has no entry for today a new StatusInfo with default values is
            // returned; nothing is written to the database here.
            if (todayStatus == null) {
                // watch status is none
                todayStatus = new WatchInfo.StatusInfo(today);
            }
            return todayStatus;
        }

        /**
         * 時刻設定回数を加算する.
         *
         * @param count 加算する回数
         */
        public void addSetTimeCount(int count) {
            mSetTimeCount += count;
        }

        /**
         * 他BLEデバイスによる時刻設定回数を加算する.
         *
         * @param count 加算する回数
         */
        public void addSetTimeOtherBLECount(int count) {
            mSetTimeOtherBLECount += count;
        }

        /**
         * デジタルアテンションデータを初期値に戻す.
         */
        public void clearDigitalAttentionData() {
            // Resets only the digital-attention fields; mChargePower and the set-time counts
            // belong to clearWatchStatusData, and mDate never changes.
            mChargePowerDa = -1;
            mBatteryPeak = -1;
            mSleepTime = -1;
            mGpsTimePlaceGetCount = -1;
            mAutoHandSetHands = 0;
            mLightCount = -1;
            mBuzzerCount = -1;
            mTideCalcCount = -1;
            mSecondHandPositionAutoDetectionMaxValue = -1;
            mSecondHandPositionAutoDetectionPolarityError = false;
            mSecondHandPositionAutoDetectionGearError = false;
            mMinuteHandPositionAutoDetectionMaxValue = -1;
            mMinuteHandPositionAutoDetectionGearError = false;
            mPulseControllerError = false;
        }

        /**
         * 時刻設定回数とチャージ電圧をクリアする.
         */
        public void clearWatchStatusData() {
            // Counterpart of clearDigitalAttentionData: every digital-attention field,
            // mChargePowerDa included, stays as it is.
            mSetTimeCount = 0;
            mSetTimeOtherBLECount = 0;
            mChargePower = -1;
        }

        /**
         * 自動修正された針を取得
         *
         * @return int 自動修正された針のフラグ
         */
        public int getAutoHandSetHands() {
            return mAutoHandSetHands;
        }

        /**
         * バッテリ ピーク電圧を取得
         *
         * @return int バッテリ電圧
         */
        public int getBatteryPeak() {
            return mBatteryPeak;
        }

        /**
         * ブザー回数を取得
         *
         * @return int ブザー回数
         */
        public int getBuzzerCount() {
            return mBuzzerCount;
        }

        /**
         * チャージ電圧を取得
         *
         * @return int チャージ電圧
         */
        public int getChargePower() {
            return mChargePower;
        }

        /**
         * チャージ電圧(デジタルアテンション)を取得
         *
         * @return int チャージ電圧
         */
        public int getChargePowerDa() {
            return mChargePowerDa;
        }

        /**
         * データ日付を取得.
         *
         * @return date データ日付
         */
        public int getDate() {
            return mDate;
        }

        /**
         * GPS時間・場所取得回数を取得<br/>
         *
         * @return int GPS時間・場所取得回数.
         */
        public int getGpsTimePlaceGetCount() {
            return mGpsTimePlaceGetCount;
        }

        /**
         * ライト点灯回数を取得
         *
         * @return int ライト点灯回数
         */
        public int getLightCount() {
            return mLightCount;
        }

        /**
         * 分針位置自動検出最大値のデータを返す<br />
         *
         * @return int 分針位置自動検出最大値
         */
        public int getMinuteHandPositionAutoDetectionMaxValue() {
            return mMinuteHandPositionAutoDetectionMaxValue;
        }

        /**
         * 秒針位置自動検出最大値のデータを返す<br />
         *
         * @return int 秒針位置自動検出最大値
         */
        public int getSecondHandPositionAutoDetectionMaxValue() {
            return mSecondHandPositionAutoDetectionMaxValue;
        }


        /**
         * 指定日の時刻設定回数を取得
         *
         * @return int 指定日の時刻設定回数
         */
        public int getSetTimeCount() {
            return mSetTimeCount;
        }

        /**
         * 他BLEデバイスによる時刻設定回数を取得
         *
         * @return int 他BLEデバイスによる時刻設定
         */
        public int getSetTimeOtherBLECount() {
            return mSetTimeOtherBLECount;
        }

        /**
         * スリープ時間を取得
         *
         * @return int スリープ時間
         */
        public int getSleepTime() {
            return mSleepTime;
        }


        /**
         * 潮汐計算実行回数を取得
         *
         * @return int 潮汐計算実行回数
         */
        public int getTideCalcCount() {
            return mTideCalcCount;
        }

        /**
         * 分針位置自動検出結果（歯車値異常）を取得<br />
         *
         * @return boolean true: 歯車値異常が存在する false: 歯車値異常は存在しない
         */
        public boolean isMinuteHandPositionAutoDetectionGearError() {
            return mMinuteHandPositionAutoDetectionGearError;
        }

        /**
         * パルスコントローラーエラーを取得<br />
         *
         * @return true:　パルスコントローラーエラー　false:　エラー未発生
         */
        public boolean isPulseControllerError() {
            return mPulseControllerError;
        }

        /**
         * 秒針位置自動検出結果（歯車値異常）を取得<br />
         *
         * @return boolean true: 歯車値異常が存在する false: 歯車値異常は存在しない
         */
        public boolean isSecondHandPositionAutoDetectionGearError() {
            return mSecondHandPositionAutoDetectionGearError;
        }

        /**
         * 秒針位置自動検出結果（極性値異常）を取得<br />
         *
         * @return boolean true: 極性値異常が存在する false: 極性値異常は存在しない
         */
        public boolean isSecondHandPositionAutoDetectionPolarityError() {
            return mSecondHandPositionAutoDetectionPolarityError;
        }

        /**
         * 自動修正された針を設定する
         *
         * @param data HAND_HT_*_FLAG の組み合わせ
         */
        public void setAutoHandSetHands(int data) {
            // Bitmask of HAND_HT_*_FLAG values: hour and minute together are 4 | 2 = 6, all three
            // hands 7.
            mAutoHandSetHands = data;
        }

        /**
         * バッテリ・ピーク電圧値を設定する
         *
         * @param data バッテリ・ピーク電圧値
         */
        public void setBatteryPeak(int data) {
            mBatteryPeak = data;
        }

        /**
         * ブザー回数を設定する
         *
         * @param data ブザー回数
         */
        public void setBuzzerCount(int data) {
            mBuzzerCount = data;
        }

        /**
         * チャージ電圧を設定する
         *
         * @param data チャージ電圧値
         */
        public void setChargePower(int data) {
            mChargePower = data;
        }

        /**
         * チャージ電圧値(デジタルアテンション)を設定する
         *
         * @param data チャージ電圧値
         */
        public void setChargePowerDa(int data) {
            mChargePowerDa = data;
        }

        /**
         * GPS時間・場所取得回数を設定<br/>
         *
         * @param data GPS時間・場所取得回数
         */
        public void setGpsTimePlaceGetCount(int data) {
            mGpsTimePlaceGetCount = data;
        }

        /**
         * ライト点灯回数を設定する
         *
         * @param data ライト点灯回数
         */
        public void setLightCount(int data) {
            mLightCount = data;
        }

        /**
         * 分針位置自動検出結果（歯車値異常）のデータを登録する
         *
         * @param alert true: 歯車値異常有り false: 歯車値異常なし
         */
        public void setMinuteHandPositionAutoDetectionGearError(boolean alert) {
            mMinuteHandPositionAutoDetectionGearError = alert;
        }

        /**
         * 分針位置自動検出最大値のデータを登録する<br />
         *
         * @param value 分針位置自動検出最大値
         */
        public void setMinuteHandPositionAutoDetectionMaxValue(int value) {
            mMinuteHandPositionAutoDetectionMaxValue = value;
        }

        /**
         * パルスコントローラーエラーを設定する<br />
         *
         * @param value true:　エラーあり　false:　エラーなし
         */
        public void setPulseControllerError(boolean value) {
            mPulseControllerError = value;
        }

        /**
         * 秒針位置自動検出結果（歯車値異常）のデータを登録する<br />
         *
         * @param value true: 歯車値異常有り false: 歯車値異常なし
         */
        public void setSecondHandPositionAutoDetectionGearError(boolean value) {
            mSecondHandPositionAutoDetectionGearError = value;
        }

        /**
         * 秒針位置自動検出最大値のデータを登録する<br />
         *
         * @param value 秒針位置自動検出最大値
         */
        public void setSecondHandPositionAutoDetectionMaxValue(int value) {
            mSecondHandPositionAutoDetectionMaxValue = value;
        }

        /**
         * 秒針位置自動検出結果（極性値異常）のデータを登録する<br />
         *
         * @param value true: 極性値異常有り false: 極性値異常なし
         */
        public void setSecondHandPositionAutoDetectionPolarityError(boolean value) {
            mSecondHandPositionAutoDetectionPolarityError = value;
        }

        /**
         * 指定日の時刻設定回数を設定
         *
         * @param count 指定日の時刻設定回数
         */
        public void setSetTimeCount(final int count) {
            mSetTimeCount = count;
        }


        /**
         * Overwrites the count, unlike addSetTimeOtherBLECount, which adds to it.
         */
        public void setSetTimeOtherBLECount(int setTimeOtherBLECount) {
            mSetTimeOtherBLECount = setTimeOtherBLECount;
        }


        /**
         * スリープ時間を設定
         *
         * @param data スリープ時間
         */
        public void setSleepTime(int data) {
            mSleepTime = data;
        }

        /**
         * 潮汐計算実行回数を設定
         *
         * @param data 潮汐計算実行回数
         */
        public void setTideCalcCount(int data) {
            mTideCalcCount = data;
        }

        @Override
        public String toString() {
            // Debug text starting with the packed date; a -1 in it means that field was never set.
            return mDate + " " + "[" +
                    "setTimeCount=" + mSetTimeCount + ", " +
                    "setTimeOtherBLECount=" + mSetTimeOtherBLECount + ", " +
                    "chargePower=" + mChargePower + ", " +
                    "chargePowerDa=" + mChargePowerDa + ", " +
                    "batteryPeak=" + mBatteryPeak + ", " +
                    "sleepTime=" + mSleepTime + ", " +
                    "gpsTimePlaceGetCount=" + mGpsTimePlaceGetCount + ", " +
                    "autoHandSetHands=" + mAutoHandSetHands + ", " +
                    "lightCount=" + mLightCount + ", " +
                    "buzzerCount=" + mBuzzerCount + ", " +
                    "tideCalcCount=" + mTideCalcCount + ", " +
                    "secondHandPositionAutoDetectionMaxValue=" + mSecondHandPositionAutoDetectionMaxValue + ", " +
                    "secondHandPositionAutoDetectionPolarityError=" + mSecondHandPositionAutoDetectionPolarityError + ", " +
                    "secondHandPositionAutoDetectionGearError=" + mSecondHandPositionAutoDetectionGearError + ", " +
                    "minuteHandPositionAutoDetectionMaxValue=" + mMinuteHandPositionAutoDetectionMaxValue + ", " +
                    "minuteHandPositionAutoDetectionGearError=" + mMinuteHandPositionAutoDetectionGearError + ", " +
                    "pulseControllerError=" + mPulseControllerError + ']';
        }
    }
}
