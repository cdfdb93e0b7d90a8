/*
 * Turns one collected connection log into a flat row of forty strings that Firebase can write and
 * read back. The no-argument constructor lets Firebase build an empty item and fill it when
 * reading. The other constructor copies every value across without converting it, so a null in the
 * info stays null here. The annotation makes Firebase skip stored keys that have no matching
 * field.
 */
package com.dradania.casiolib.analytics;

import com.google.firebase.database.IgnoreExtraProperties;

/**
 * 時計接続情報収集ログの送信用アイテム。 <br>
 * One row of WatchConnectionCollectLogInfo as Firebase stores it: the public field names are the
 * keys, v01 to v40 in the order the info class declares its values. The row id and the collect
 * time in milliseconds stay local.
 */
@IgnoreExtraProperties
public class WatchConnectionCollectLogItem {

    // Firebase のキー名としてフィールド名が使われる
    public String v01;
    /**
     * Each field is public and has no annotation, so Firebase reads and writes it by its own name;
     * renaming a field changes the key that Firebase stores.
     */
    public String v02;
    public String v03;
    public String v04;
    public String v05;
    public String v06;
    public String v07;
    public String v08;
    public String v09;
    public String v10;
    public String v11;
    public String v12;
    public String v13;
    public String v14;
    public String v15;
    public String v16;
    public String v17;
    public String v18;
    public String v19;
    public String v20;
    public String v21;
    public String v22;
    public String v23;
    public String v24;
    public String v25;
    public String v26;
    public String v27;
    public String v28;
    public String v29;
    public String v30;
    public String v31;
    public String v32;
    public String v33;
    public String v34;
    public String v35;
    public String v36;
    public String v37;
    public String v38;
    public String v39;
    public String v40;

    /**
     * Firebase のデータマッピング用。<br>
     * コンストラクタ
     */
    public WatchConnectionCollectLogItem() { }

    /**
     * アイテムの生成<br>
     * @param info 時計接続情報収集ログ
     */
    public WatchConnectionCollectLogItem(final WatchConnectionCollectLogInfo info) {
        // Each field takes the info value at its own position, starting with watch id, collect
        // time and city number; reordering these lines would move values under different keys.
        v01 = info.mWatchId;
        v02 = info.mCollectTime;
        v03 = info.mCityNo;
        v04 = info.mDeviceBrand;
        v05 = info.mDeviceManufacturer;
        v06 = info.mDeviceModel;
        v07 = info.mOSVersion;
        v08 = info.mAppName;
        v09 = info.mAppVersion;
        v10 = info.mSimOperator;
        v11 = info.mNetworkType;
        // v12 to v18 hold the phone's network, Wi-Fi, airplane mode and battery state as strings.
        v12 = info.mConnectionType;
        v13 = info.mAirplaneMode;
        v14 = info.mWiFiState;
        v15 = info.mWiFiLinkSpeed;
        v16 = info.mBatteryLevel;
        v17 = info.mIsBatteryCharging;
        v18 = info.mClearOSPairingFlag;
        v19 = info.mLogType;
        v20 = info.mAppState;
        v21 = info.mClearAppPairingFlag;
        // v22 to v30 describe the BLE link: the watch model, how it connected and disconnected,
        // the connection time and four RSSI readings.
        v22 = info.mBLEWatchModel;
        v23 = info.mBLEConnectType;
        v24 = info.mBLEDisconnectedState;
        v25 = info.mBLEConnectionTime;
        v26 = info.mBLEDisconnectedReason;
        v27 = info.mBLERssi0;
        v28 = info.mBLERssi1;
        v29 = info.mBLERssi2;
        v30 = info.mBLERssi3;
        // v31 to v40 hold the result of the air data transfer and the state the watch reported.
        v31 = info.mAirDataResult;
        v32 = info.mAirDataWatchVersion;
        v33 = info.mAirDataAppVersion;
        v34 = info.mAirDataCategories;
        v35 = info.mAirDataBatteryLevel;
        v36 = info.mAirDataTemperature;
        v37 = info.mAirDataFlashStatus;
        v38 = info.mAirDataStartStateReason;
        v39 = info.mAirDataMtuSize;
        v40 = info.mAirDataRestartSectorCount;
    }
}
