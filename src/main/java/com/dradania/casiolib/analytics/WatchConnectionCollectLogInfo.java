/*
 * Holds one watch-connection log record as public string fields and fills it from device, network,
 * Bluetooth, screen and preference state. setFixedValueAndSave stamps the time through
 * setCollectTime and captures most values at once. It then registers a receiver for the
 * battery-changed broadcast, and the record is inserted into the database only when that receiver
 * fires. A successful insert starts the sender service. The OS and app pairing flags in
 * preferences carry over between calls: non-BLE calls persist what they detect, while BLE-type
 * calls report the flags and then reset them.
 */
package com.dradania.casiolib.analytics;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.gts.UseDeviceTime;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * 時計接続情報収集ログ（各時計接続時に書き込まれるログ）<br>
 * WatchConnectionCollectLogInfo
 */
public class WatchConnectionCollectLogInfo {

    /**
     * Log type values passed to setFixedValueAndSave, stored in mLogType as decimal strings;
     * LOG_TYPE_BLE also changes how the pairing preferences are written.
     */
    public static final int LOG_TYPE_BT_OFF = 0;
    public static final int LOG_TYPE_BT_ON = 1;
    public static final int LOG_TYPE_BLE = 2;

    /**
     * Millisecond-precision pattern with an English locale, so the digits and separators do not
     * depend on the device locale.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.ENGLISH);

    static {
        // Formats in UTC, so mCollectTime shows UTC wall time rather than device local time.
        SDF.setTimeZone(TimeCorrectInfo.getCommonTimeZoneUTC());
    }

    /**
     * Database row id; the sender service deletes uploaded rows by this value.
     */
    public long mId;
    public String mWatchId;
    public String mCollectTime;
    /**
     * Raw device-time milliseconds, kept in step with the formatted mCollectTime by
     * setCollectTime.
     */
    @UseDeviceTime
    public long mCollectTimeMillis;
    public String mCityNo;
    public String mDeviceBrand;
    public String mDeviceManufacturer;
    public String mDeviceModel;
    public String mOSVersion;
    public String mAppName;
    public String mAppVersion;
    public String mSimOperator;
    public String mNetworkType;
    public String mConnectionType;
    public String mAirplaneMode;
    public String mWiFiState;
    public String mWiFiLinkSpeed;
    public String mBatteryLevel;
    public String mIsBatteryCharging;
    public String mClearOSPairingFlag;
    public String mLogType;
    public String mAppState;
    public String mClearAppPairingFlag;
    public String mBLEWatchModel;
    public String mBLEConnectType;
    public String mBLEDisconnectedState;
    public String mBLEConnectionTime;
    public String mBLEDisconnectedReason;
    public String mBLERssi0;
    public String mBLERssi1;
    public String mBLERssi2;
    /**
     * The AirData fields below are not assigned anywhere in this class; they are only printed by
     * dumpStatus.
     */
    public String mBLERssi3;  // 4件目

    public String mAirDataResult;
    public String mAirDataWatchVersion;
    public String mAirDataAppVersion;
    public String mAirDataCategories;
    public String mAirDataBatteryLevel;
    public String mAirDataTemperature;
    public String mAirDataFlashStatus;
    public String mAirDataStartStateReason;
    public String mAirDataMtuSize;
    public String mAirDataRestartSectorCount;


    /**
     * Writes every field to the debug log; it runs inside the battery receiver right before the
     * database insert, so it shows the exact values being stored.
     */
    private void dumpStatus() {
        Log.Tag tag = Log.Tag.OTHER;
        Log.d(tag, "dump WatchConnectionCollectLogInfo status. WatchId=" + mWatchId);
        Log.d(tag, "    CollectTime=" + mCollectTime + ", CityNo=" + mCityNo);
        Log.d(tag, "    DeviceBrand=" + mDeviceBrand + ", DeviceManufacturer=" + mDeviceManufacturer + ", DeviceModel=" + mDeviceModel + ", OSVersion=" + mOSVersion);
        Log.d(tag, "    AppName=" + mAppName + ", AppVersion=" + mAppVersion);
        Log.d(tag, "    SimOperator=" + mSimOperator + ", NetworkType=" + mNetworkType + ", ConnectionType=" + mConnectionType + ", WiFiLinkSpeed=" + mWiFiLinkSpeed + ", AirplaneMode=" + mAirplaneMode + ", WiFiState=" + mWiFiState + ", LogType=" + mLogType);
        Log.d(tag, "    BatteryLevel=" + mBatteryLevel + ", IsBatteryCharging=" + mIsBatteryCharging + ", ClearOSPairingFlag=" + mClearOSPairingFlag);
        Log.d(tag, "    AppState=" + mAppState + ", ClearAppPairingFlag=" + mClearAppPairingFlag);
        Log.d(tag, "    BLEWatchModel=" + mBLEWatchModel + ", BLEConnectType=" + mBLEConnectType + ", BLEDisconnectedState=" + mBLEDisconnectedState + ", BLEConnectionTime=" + mBLEConnectionTime + ", BLEDisconnectedReason=" + mBLEDisconnectedReason);
        Log.d(tag, "    BLERssi0=" + mBLERssi0 + ", BLERssi1=" + mBLERssi1 + ", BLERssi2=" + mBLERssi2 +", BLERssi3=" + mBLERssi3);
        Log.d(tag, "    AirData Result=" + mAirDataResult + ", WatchVersion=" + mAirDataWatchVersion + ", AppVersion=" + mAirDataAppVersion + ", Categories=" + mAirDataCategories);
        Log.d(tag, "    AirData BatteryLevel=" + mAirDataBatteryLevel + ", Temperature=" + mAirDataTemperature + ", FlashStatus=" + mAirDataFlashStatus + ", Categories=" + mAirDataCategories);
        Log.d(tag, "    AirData StartStateReason=" + mAirDataStartStateReason + ", MtuSize=" + mAirDataMtuSize + ", RestartSectorCount=" + mAirDataRestartSectorCount);
    }

    /**
     * Sets the numeric and text forms of the collect time together; assigning only one of the two
     * fields would leave them describing different instants.
     */
    public void setCollectTime(long value) {
        mCollectTimeMillis = value;
        Calendar cal = TimeCorrectInfo.getCommonCalendarUTC(value);
        mCollectTime = SDF.format(cal.getTime());
    }

    /**
     * 記録するログの固定値を保存<br>
     * @param context コンテキスト
     * @param type 収集ログタイプ（LOG_TYPE_BT_OFF, LOG_TYPE_BT_ON, LOG_TYPE_BLE）
     */
    public void setFixedValueAndSave(final Context context, final int type) {
        // Must be called with a context that can register receivers; the record is saved
        // asynchronously, after this method has returned.
        Log.d(Log.Tag.OTHER, "WatchConnectionCollectLogInfo called setFixedValueAndSave");
        // 関係クラスを取得
        CityInfo cityInfo = DstWatchStateValuesCreator.getHTCityInfo(TimeCorrectInfo.getDeviceTimeZone());
        ApplicationInfo appInfo = context.getApplicationInfo();
        String appVer = CasioLibUtil.getApplicationVersionName(context);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // 時刻を取得
        setCollectTime(TimeCorrectInfo.getDeviceCurrentTimeMillis());
        // 固定値を設定
        mCityNo = String.valueOf(cityInfo.getCityNo());
        mDeviceBrand = Build.BRAND;
        mDeviceManufacturer = Build.MANUFACTURER;
        mDeviceModel = Build.MODEL;
        mOSVersion = Build.VERSION.RELEASE;
        mAppName = appInfo.packageName;
        mAppVersion = appVer;
        // 可変値を設定
        if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
            // When the SIM is not ready, mSimOperator keeps its previous value, which is null on a
            // new object.
            mSimOperator = tm.getSimOperator();
        }
        // Without READ_PHONE_STATE the type is recorded as "0". On API 24 and up, the data network
        // type is used instead of getNetworkType.
        mNetworkType = (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) ?
                String.valueOf(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? tm.getDataNetworkType() : tm.getNetworkType()) : String.valueOf(0);
        // With no active network, mConnectionType and mWiFiLinkSpeed stay unset; the link speed is
        // recorded only when the active network is Wi-Fi.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null) {
            int type2 = ni.getType();
            mConnectionType = String.valueOf(type2);
            if (type2 == ConnectivityManager.TYPE_WIFI) {
                WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // Caps the speed at three digits; for example, a 1200 Mbps link is stored as "999"
                // and 866 is stored unchanged.
                int linkSpeed = Math.min(wm.getConnectionInfo().getLinkSpeed(), 999);  // 3桁に制限
                mWiFiLinkSpeed = String.valueOf(linkSpeed);
            }
        }
        // Global settings flags are read as integers with a default of 0 when absent and stored as
        // strings such as "1".
        mAirplaneMode = String.valueOf(Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0));
        mWiFiState = String.valueOf(Settings.Global.getInt(context.getContentResolver(), Settings.Global.WIFI_ON, 0));
        mLogType = String.valueOf(type);
        // OSペアリング解除状態の判定（OSペアリングデバイス リストを利用）
        Set<String> osPairingDevices = new HashSet<String>(CasioLibPrefs.getOsPairingDeviceSet(context));
        boolean isClearOsPairing = CasioLibPrefs.isClearOsPairing(context);
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // When Bluetooth is off, the stored set is neither checked nor updated, and the reported
        // flag is the stored one.
        if (btAdapter.isEnabled()) {
            Set<BluetoothDevice> devices = btAdapter.getBondedDevices();
            // isClearOsPairing が false 時のみ、デバイス一覧に存在しない保存済み端末を確認して isClearOsPairing を設定
            if (!isClearOsPairing) {
                // A stored address missing from the current bonded list means an OS pairing was
                // removed. For example, stored {A, B} and bonded {A} leaves B unmatched, so the
                // flag becomes 1 and the scan stops at that first miss. Only non-BLE calls persist
                // the flag.
                OUTER: for (String address : osPairingDevices) {
                    boolean isFound = false;
                    for (BluetoothDevice device : devices) {
                        if (address.equals(device.getAddress())) {
                            isFound = true;
                            break;
                        }
                    }
                    if (!isFound) {
                        if (type != LOG_TYPE_BLE) {
                            CasioLibPrefs.setClearOsPairing(context, true);
                        }
                        isClearOsPairing = true;
                        break OUTER;
                    }
                }
            }
            // 一覧のデバイスを保存
            boolean isChanged = false;
            // Adds the currently bonded addresses to the set. The set only grows here, so an
            // address that later loses its bond is still stored, and that is what lets a later
            // call detect the removal.
            for (BluetoothDevice device: devices) {
                String address = device.getAddress();
                if (address != null) {
                    isChanged |= osPairingDevices.add(address);
                }
            }
            // Saves only if add returned true for at least one address; BLE-type calls skip the
            // save because they empty the set just below.
            if (isChanged) {
                if (type != LOG_TYPE_BLE) {
                    CasioLibPrefs.setOsPairingDeviceSet(context, osPairingDevices);
                }
            }
        }
        // BLEクライアント実行でclearOsPairingが1になった場合は、フラグとデバイス情報を初期化
        mClearOSPairingFlag = String.valueOf(isClearOsPairing ? 1 : 0);
        // After reporting, a BLE-type call resets the set to empty and the flag to false, so the
        // next detection compares only against bonds seen from this point on.
        if (type == LOG_TYPE_BLE) {
            CasioLibPrefs.setOsPairingDeviceSet(context, Collections.emptySet());
            CasioLibPrefs.setClearOsPairing(context, false);
        }
        // アプリ状態
        PowerManager pwm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Encodes the app state as 0 when the screen is off, 1 when the screen is on with the app
        // in the background, and 2 when it is in the foreground.
        if (pwm.isScreenOn()) {
            boolean isStateForeground = CasioLib.getInstance().getActivityLifecycleCallbacks().isApplicationInForeground();
            mAppState = String.valueOf(isStateForeground ? 2 : 1);
        } else {
            mAppState = String.valueOf(0);
        }
        // アプリペアリング解除状態の判定（isClearAppPairing で判定）
        mClearAppPairingFlag = String.valueOf(CasioLibPrefs.isClearAppPairing(context) ? 1 : 0);
        // The app pairing flag is reported on every call but cleared only by BLE-type calls.
        if (type == LOG_TYPE_BLE) {
            CasioLibPrefs.setClearAppPairing(context, false);
        }

        // バッテリ
        BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Unregisters on the first delivery, so each setFixedValueAndSave call inserts at
                // most one row. Battery-changed is a sticky broadcast, so delivery normally
                // follows registration without waiting for a real battery change.
                context.unregisterReceiver(this);
                // 可変値を設定
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                if (level >= 0 && scale >= 0) {
                    // Converts to a percentage unless the scale is already 100; for example, level
                    // 45 with scale 50 gives 90. A missing level or scale extra yields -1.
                    mBatteryLevel =  String.valueOf(scale == 100 ? level : (level * 100 / scale));
                } else {
                    mBatteryLevel = String.valueOf(-1);
                }
                if (status >= 0) {
                    // Only BATTERY_STATUS_CHARGING counts as 1; every other reported status,
                    // including full, gives 0, and a missing status gives -1.
                    mIsBatteryCharging = String.valueOf(status == BatteryManager.BATTERY_STATUS_CHARGING ? 1 : 0);
                } else {
                    mIsBatteryCharging = String.valueOf(-1);
                }
                // ログを表示
                dumpStatus();
                CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
                // Starts the sender only when the insert returns a positive value; otherwise the
                // record is not queued for sending.
                if (dbHelper.insertWatchConnectionCollectLog(WatchConnectionCollectLogInfo.this) > 0) {
                    // サービス開始
                    WatchConnectionCollectLogSenderService.startActionSend(context);
                }
            }
        };
        // Sets the battery fields to -1 first, so they hold a defined value until the receiver
        // overwrites them.
        mBatteryLevel = String.valueOf(-1);
        mIsBatteryCharging = String.valueOf(-1);
        IntentFilter infilt = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registers through the caller's context; onReceive unregisters using the context it
        // receives.
        context.registerReceiver(batteryReceiver, infilt);
    }

}
