package com.dradania.casiolib.ble.client;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.blefirmware.BleFirmData;
import com.dradania.casiolib.airdata.blefirmware.BleFirmSetting;
import com.dradania.casiolib.airdata.blefirmware.BleFirmVersion;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmVersion;
import com.dradania.casiolib.airdata.gpsmap.MapData;
import com.dradania.casiolib.airdata.gpsmap.MapSetting;
import com.dradania.casiolib.airdata.gpsmap.MapVersion;
import com.dradania.casiolib.airdata.sotbwatchsoft.SotbWatchSoftSetting;
import com.dradania.casiolib.airdata.sotbwatchsoft.SotbWatchSoftVersion;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftData;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftSetting;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftVersion;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.concurrent.TimeUnit;

/**
 * ウォッチへのエアデータ更新を行うシーケンスです。
 */
public class BleConfigurationAirDataSequence {

    /** BLEの結果待ちのタイムアウト時間 */
    private static final long BLE_RESULT_TIMEOUT_TIME;

    private final GattClientService mGattClientService;
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
    private final ConnectWatchClient mConnectWatchClient;
    private final WatchInfo mWatchInfo;
    /** 機種情報 */
    private final CasioLibUtil.DeviceType mDeviceType;
    /** 接続種別 */
    private final int mKindsOfConnection;
    private final WatchDataSequenceResultInfo mResultInfo;

    /** (内部スレッドルーパー) */
    private volatile Looper mHandlerThreadLooper;

    /** ウォッチバージョン */
    private WatchSoftVersion mWatchSoftVersion = null;
    /** ウォッチ設定 */
    private WatchSoftSetting mWatchSoftSetting = null;
    /** ウォッチソフトデータ */
    private WatchSoftData mWatchSoftData = null;
    /** SOTBウォッチバージョン */
    private SotbWatchSoftVersion mSotbWatchSoftVersion = null;
    /** SOTBウォッチ設定 */
    private SotbWatchSoftSetting mSotbWatchSoftSetting = null;
    /** マップバージョン */
    private MapVersion mMapVersion = null;
    /** マップ設定 */
    private MapSetting mMapSetting = null;
    /** マップデータ */
    private MapData mMapData = null;
    /** ソニーファームバージョン */
    private volatile SonyFirmVersion mSonyFirmVersion = null;
    /** ソニーファーム設定 */
    private volatile SonyFirmSetting mSonyFirmSetting = null;
    /** BLEファームバージョン */
    private BleFirmVersion mBleFirmVersion = null;
    /** BLEファーム設定 */
    private BleFirmSetting mBleFirmSetting = null;
    /** BLEファームデータ */
    private BleFirmData mBleFirmData = null;

    /**
     * Replaced by each read sequence. Request methods copy it once into a local, so a step message
     * and its timeout go to the same handler.
     */
    private volatile Handler mCurrentHandler = null;

    private WatchFeatureServiceListener mWatchFeatureServiceListener = new WatchFeatureServiceListener();

    /**
     * ウォッチ設定処理結果待ちの状態
     */
    private enum WriteState {
        /** 書き込み中 */
        WRITING,
        /** 完了 */
        COMPLETED,
        /** 通常のキャンセル */
        CANCEL_NORMAL,
        /** 異常でのキャンセル */
        CANCEL_ABNORMAL,
    }

    /**
     * ウォッチ設定のエアデータ書き込み結果コールバック
     */
    private interface IOnWriteCallback {
        void onWrite(WriteState wait);
    }

    /**
     * 条件情報の読み込み結果コールバック
     */
    private interface IOnLoadConditionDataCallback {
        void onLoad(ConditionDataInfo info);
    }

    /**
     * GPSマップの次の処理（ソニーファーム）を行います。
     * @param aBeforeInfo 事前読み込みした条件情報
     */
    private void nextFromGpsMap(final ConditionDataInfo aBeforeInfo) {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - nextFromGpsMap()");

        // Drops the map data of the finished stage before the Sony firm stage loads its own files.
        mMapVersion = null;
        mMapSetting = null;
        mMapData = null;

        IOnLoadConditionDataCallback callback = new IOnLoadConditionDataCallback() {
            @Override
            public void onLoad(ConditionDataInfo aInfo) {
                // A null info ends the chain with finish(false) and skips all later stages.
                if (aInfo != null) {
                    // ソニーファームが更新できない機種なら次の処理を開始します。
                    if (!isEnableAirDataForDeviceType(AirData.Type.SONY_FIRM, mDeviceType)) {
                        nextFromSonyFirm(aInfo); // 次の処理に回す
                        return;
                    }

                    // ソニーファームのファイルを読み込ませる
                    loadSonyFirmFiles();

                    // 更新すべきかを判定する
                    if (!checkUpdateSonyFirm(aInfo)) {
                        // ソニーファームの更新をしないので次の処理に回す
                        nextFromSonyFirm(aInfo);
                        return;
                    }

                    // ソニーファームを更新する
                    if (isManualConnection()) {
                        writeSonyFirm(aInfo);
                        return;
                    }
                    if (isAutoConnectOnNotPartime()) {
                        if (isEnableUpdateForAutoConnectOnNotParttime()) {
                            writeSonyFirm(aInfo);
                            return;
                        }
                        setRunUpdateAirDataOnForegroundTask(aInfo);

                        sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.SONY_FIRM, aInfo);
                    } else {
                        sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.SONY_FIRM, aInfo);
                    }
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - nextFromGpsMap() failed load condition data.");
                }

                // 全て終了
                finish(false);
            }
        };
        // Null means the condition data is loaded fresh. Otherwise the info from the previous
        // stage is reused, so it is read once per chain: GPS map, then Sony firm, then CASIO firm.
        if (aBeforeInfo == null) {
            loadConditionData(callback);
        } else {
            callback.onLoad(aBeforeInfo);
        }
    }

    /**
     * ソニーファームの次の処理（CASIOファーム）を行います。
     * @param aBeforeInfo 事前読み込みした条件情報
     */
    private void nextFromSonyFirm(final ConditionDataInfo aBeforeInfo) {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - nextFromGpsMap()");

        // Drops the Sony firm data before the CASIO firm stage.
        mSonyFirmVersion = null;
        mSonyFirmSetting = null;

        IOnLoadConditionDataCallback callback = new IOnLoadConditionDataCallback() {
            @Override
            public void onLoad(ConditionDataInfo aInfo) {
                if (aInfo != null) {
                    // CASIOファームが更新できない機種なら次の処理を開始します。
                    if (!isEnableAirDataForDeviceType(AirData.Type.CASIO_FIRM, mDeviceType)) {
                        nextFromCasioFirm(aInfo);
                        return;
                    }

                    // CASIOファームのファイルを読み込ませる
                    loadCasioFirmFiles();

                    // 更新すべきかを判定する
                    if (!checkUpdateCasioFirm(aInfo)) {
                        // CASIOファームの更新をしないので次の処理に回す
                        nextFromCasioFirm(aInfo);
                        return;
                    }

                    // CASIOファームを更新する
                    if (isManualConnection()) {
                        writeCasioFirm(aInfo);
                        return;
                    }
                    if (isAutoConnectOnNotPartime()) {
                        if (isEnableUpdateForAutoConnectOnNotParttime()) {
                            writeCasioFirm(aInfo);
                            return;
                        }
                        setRunUpdateAirDataOnForegroundTask(aInfo);

                        sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.CASIO_FIRM, aInfo);
                    } else {
                        sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.CASIO_FIRM, aInfo);
                    }
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - nextFromSonyFirm() failed load condition data.");
                }

                // 全て終了
                finish(false);
            }
        };
        if (aBeforeInfo == null) {
            loadConditionData(callback);
        } else {
            callback.onLoad(aBeforeInfo);
        }
    }

    /**
     * ウォッチソフトの次の処理（GPSマップ）を行います。
     * @param aBeforeInfo 事前読み込みした条件情報
     */
    private void nextFromWatchSoft(final ConditionDataInfo aBeforeInfo) {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - nextFromWatchSoft()");

        // Drops the BLE firm data and both kinds of watch soft data before the GPS map stage.
        mBleFirmVersion = null;
        mBleFirmSetting = null;
        mBleFirmData = null;
        mWatchSoftVersion = null;
        mWatchSoftSetting = null;
        mWatchSoftData = null;
        mSotbWatchSoftVersion = null;
        mSotbWatchSoftSetting = null;

        IOnLoadConditionDataCallback callback = new IOnLoadConditionDataCallback() {
            @Override
            public void onLoad(ConditionDataInfo aInfo) {
                if (aInfo != null) {
                    // GPSマップが更新できない機種なら次の処理を開始します。
                    if (!isEnableAirDataForDeviceType(AirData.Type.MAP, mDeviceType)) {
                        nextFromGpsMap(aInfo); // 次の処理に回す
                        return;
                    }

                    // GPSマップのファイルを読み込ませる
                    loadGpsMapFiles();

                    // 更新すべきかを判定する
                    if (!checkUpdateGpsMap(aInfo)) {
                        // GPSマップの更新をしないので次の処理に回す
                        nextFromGpsMap(aInfo);
                        return;
                    }

                    // マップを更新する
                    if (isManualConnection()) {
                        writeGpsMap(aInfo);
                        return;
                    }
                    if (isAutoConnectOnNotPartime()) {
                        if (isEnableUpdateForAutoConnectOnNotParttime()) {
                            writeGpsMap(aInfo);
                            return;
                        }
                        setRunUpdateAirDataOnForegroundTask(aInfo);

                        sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.MAP, aInfo);
                    } else {
                        sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.MAP, aInfo);
                    }
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - nextFromWatchSoft() failed load condition data.");
                }

                // 全て終了
                finish(false);
            }
        };
        if (aBeforeInfo == null) {
            loadConditionData(callback);
        } else {
            callback.onLoad(aBeforeInfo);
        }
    }

    /**
     * エアデータの進捗状況を通知します。
     * @param type エアデータ種別
     * @param progress 進捗状態(0～100)
     * @param isCancel キャンセルされたか(trueの時、キャンセル)
     */
    private void notifyAirDataProgress(AirData.Type type, int progress, boolean isCancel) {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - notifyAirDataProgress() progress=" + progress +", canceled=" + isCancel);
        // DST_INFO progress is never forwarded to the service.
        if (type != AirData.Type.DST_INFO) {
            mGattClientService.notifyAirDataProgressUpdated(
                    mWatchInfo.getDevice(), type, progress, isCancel);
        }
    }

    /**
     * エアデータの進捗状況を通知します。
     * @param type エアデータ種別
     * @param offset 現在のオフセット位置
     * @param dataSize 全体のサイズ
     * @param isCancel キャンセルされたか(trueの時、キャンセル)
     */
    private void notifyAirDataProgress(AirData.Type type, long offset, long dataSize, boolean isCancel) {
        // A size of zero or less sends no progress at all, which also keeps the division below
        // from dividing by zero.
        if (dataSize <= 0) {
            return;
        }

        // Maps the byte offset to a percentage, shifts it down by 5 and clamps it to 0..95, so
        // this overload never reports 100. For example, offset 500 of 1000 gives 50 - 5 = 45,
        // offset 20 of 1000 gives -3 and becomes 0, and offset 1000 of 1000 gives 95. The product
        // offset * 100 is computed in long.
        int percent = (int) ((offset * 100) / dataSize) - 5;
        percent = Math.max(0, percent);
        percent = Math.min(95, percent);

        notifyAirDataProgress(type, percent, isCancel);
    }

    /**
     * ウォッチ設定情報を読み込みます。<br>
     * 異常で終了した場合は、コールバックに{@link WriteState#CANCEL_ABNORMAL}が返されます。
     * @param aCallback コールバック
     */
    private void readWatchSetting(final IOnWriteCallback aCallback) {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - readWatchSetting()");

        // This must match the category 12 used in both requestWriteDataRequestSP calls of this
        // sequence.
        mWatchFeatureServiceListener.setTargetDataRequestSPCategories((byte) 12);
        final boolean useReadCityName5 = mDeviceType.isUseWT5City();
        // ウォッチ設定の読み込み
        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            // The counters live in this handler instance, so each readWatchSetting call starts
            // every loop from zero.
            private int mReadDstWatchStateCount = 0;
            private int mReadDstSettingCount = 0;
            private int mReadCityNameCount = 0;
            private int mReadLocationAndRadioInformationCount = 0;
            private int mReadTimerNameCount = 0;
            private int mReadTideDataCount = 0;
            private int mReadReminderNameCount = 0;
            private int mReadSettingForReminderCount = 0;
            private boolean mClose = false;

            @Override
            public void handleMessage(Message msg) {
                // Set by messages 9 and 999. After either one, every later message on this handler
                // is dropped, including any 999 still queued.
                if (mClose) {
                    return;
                }

                switch (msg.what) {
                    // デバイスのＤＳＴウォッチ状態を取得
                    case 7:
                        requestReadDstWatchState();
                        break;
                    case 30:
                        // With useReadCityName5 the DST watch state is requested three times in
                        // total (once for message 7, then on the first two 30s) before moving on.
                        // Without it, it is requested only once.
                        if (++mReadDstWatchStateCount >= 3 || !useReadCityName5) {
                            // デバイスのＤＳＴ情報を取得
                            requestReadDstSetting();
                        } else {
                            // デバイスのＤＳＴウォッチ状態を取得する
                            requestReadDstWatchState();
                        }
                        break;
                    // デバイスのＤＳＴ情報を取得
                    case 32:
                        // The first DST setting request comes from case 30. Without
                        // useReadCityName5 it is sent twice and the second 32 moves on. With it,
                        // it is sent six times and the sixth 32 moves on.
                        if (++mReadDstSettingCount >= 2 && (!useReadCityName5 || mReadDstSettingCount >= 6)) {
                            // デバイスの都市情報を取得
                            requestReadCityName((byte) 0);
                        } else {
                            // デバイスのＤＳＴ情報を取得
                            requestReadDstSetting();
                        }
                        break;
                    // デバイスの都市情報を取得
                    case 34:
                        // The count after increment is both the loop test and the next watch
                        // number, so city names are read for watchNo 0 and 1, or 0 to 5 with
                        // useReadCityName5.
                        if (++mReadCityNameCount >= 2 && (!useReadCityName5 || mReadCityNameCount >= 6)) {
                            // デバイスの地名情報／ラジオ放送局情報を取得
                            requestReadLocationAndRadioInformation((byte) 0);
                        } else {
                            requestReadCityName((byte) (mReadCityNameCount));
                        }
                        break;
                    // デバイスの地名情報／ラジオ放送局情報を取得
                    case 36:
                        // Same pattern as city names: watchNo 0 and 1, or 0 to 5 with
                        // useReadCityName5, then the basic setting read.
                        if (++mReadLocationAndRadioInformationCount >= 2 && (!useReadCityName5 || mReadLocationAndRadioInformationCount >= 6)) {
                            // デバイスの基本設定を取得
                            requestReadSettingForBasic();
                        } else {
                            requestReadLocationAndRadioInformation((byte) (mReadLocationAndRadioInformationCount));
                        }
                        break;
                    // デバイスのセンサー設定を取得
                    case 38:
                        requestReadSettingForSensor();
                        break;
                    // デバイスのALM設定を取得
                    case 40:
                        requestReadSettingForALM();
                        break;
                    // デバイスのTMR設定を取得
                    case 42:
                        requestReadSettingForTMR();
                        break;
                    // デバイスのSTW設定を取得
                    case 44:
                        requestReadSettingForSTWTargetTime();
                        break;
                    // デバイスのプログラムTMR設定を取得
                    case 46:
                        requestReadSettingForProgramTMR();
                        break;
                    // デバイスのタイマー名情報を取得
                    case 48:
                        requestReadTimerName((byte) 1);
                        break;
                    case 50:
                        // Timer names 1 to 5 are read: 48 requests 1, and the first four 50s
                        // request 2 to 5.
                        if (++mReadTimerNameCount < 5) {
                            requestReadTimerName((byte) (mReadTimerNameCount + 1));
                        } else {
                            // デバイスのエクササイズ設定を取得
                            requestReadSettingForExercise();
                        }
                        break;
                    // デバイスの潮汐データを取得
                    case 52:
                        requestReadTideData((byte) 2);
                        break;
                    case 54:
                        // Tide data is read for 2 to 5: 52 requests 2 and the first three 54s
                        // request 3 to 5. The fourth 54 moves on to reminder names, starting at 1.
                        if (++mReadTideDataCount < 4) {
                            requestReadTideData((byte) (mReadTideDataCount + 2));
                        } else {
                            // デバイスのリマインダー名情報を取得
                            requestReadReminderName((byte) 1);
                        }
                        break;
                    // デバイスのリマインダー名情報を取得
                    case 56:
                        // Reminder names 1 to 5 are read: the first comes from case 54 and the
                        // next four from 56.
                        if (++mReadReminderNameCount < 5) {
                            requestReadReminderName((byte) (mReadReminderNameCount + 1));
                        } else {
                            // デバイスのリマインダー設定を取得
                            requestReadSettingForReminder((byte) 1);
                        }
                        break;
                    case 58:
                        // Reminder settings 1 to 5 are read, the first requested from case 56,
                        // then the run mode face setting.
                        if (++mReadSettingForReminderCount < 5) {
                            requestReadSettingForReminder((byte) (mReadSettingForReminderCount + 1));
                        } else {
                            // デバイスのランモード文字盤設定を取得
                            requestReadSettingForRunModeFace();
                        }
                        break;
                    // デバイスのカスタムアラート設定を取得
                    case 60:
                        requestReadSettingForCustomAlert();
                        break;
                    // デバイスのランモード計測設定を取得
                    case 62:
                        requestReadSettingForRunMeasurement();
                        break;
                    // デバイスの心拍モニター設定を取得
                    case 64:
                        requestReadSettingForHeartRateMonitor();
                        break;
                    // デバイスの通知方法設定を取得
                    case 66:
                        requestReadSettingForNotificationMethod();
                        break;
                    // デバイスの通知マネージャを取得
                    case 68:
                        requestReadNotificationManager();
                        break;
                    // デバイスの目標値設定を取得
                    case 70:
                        requestReadSettingForTargetValue();
                        break;
                    // デバイスのユーザープロフィール設定を取得
                    case 72:
                        requestReadSettingForUserProfile();
                        break;
                    // デバイスの現在地印設定を取得
                    case 74:
                        requestReadSettingForMarkingNaviPoint();
                        break;
                    // デバイスのモードカスタマイズ２設定を取得
                    case 76:
                        requestReadSettingForModeCustomize2();
                        break;
                    // 読み込み完了後のデータ要求
                    case 78:
                        // 読み込んだ値をキャッシュにコピーする
                        mWatchInfo.setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());

                        // キャッシュの値を確認
                        mWatchInfo.getRemoteValueCache().dump();

                        // 現在から１時間後をウォッチ設定上限時刻として設定する。
                        long nextHour = TimeCorrectInfo.getInstance().currentTimeMillis() + TimeUnit.HOURS.toMillis(1);
                        // The write limit is one hour after the corrected current time, so 10:00
                        // gives 11:00. It is set before saveWatchInfo so that the saved info
                        // carries it.
                        mWatchInfo.setTime(WatchInfo.TimeDataType.WRITE_WATCH_SETTING_LIMIT_ON_AIR_DATA, nextHour);

                        mGattClientService.saveWatchInfo(mWatchInfo);
                        mGattClientService.updateWatchInfoConnectedTime(mWatchInfo, mKindsOfConnection);
                        requestWriteDataRequestSP((byte) 4, (byte) 12);
                        break;
                    // 読み込みシーケンスの正常終了
                    case 9:
                        // Marks the sequence successful and tells the client that the next
                        // disconnect follows a watch soft update.
                        mClose = true;
                        mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                        mResultInfo.finishWriteAirData();
                        mConnectWatchClient.setNextDisconnectedIsUpdateWatchSoft();
                        break;
                    case 999:
                        // Only this timeout path calls aCallback. The success path (message 9)
                        // reports through mResultInfo instead.
                        mClose = true;
                        aCallback.onWrite(WriteState.CANCEL_ABNORMAL);
                        break;
                }
            }
        };
        // Starts the read chain. mCurrentHandler must already hold the new handler, since every
        // request method posts to it.
        requestWriteDataRequestSP((byte) 0, (byte) 12);
    }

    /**
     * Casio City Name Request コマンドを送信します。
     * @param watchNo ウォッチ番号
     */
    private void requestReadCityName(byte watchNo) {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestReadCityName() watchNo=" + watchNo);
        final Handler cHandler = mCurrentHandler;
        if (mDeviceType != null && !mDeviceType.isUseReadAndWriteCityNameOnUpdateROM()) {
            //未対応の場合次のコマンド処理に進む
            cHandler.sendEmptyMessage(34);
            return;
        }
        mWatchFeaturesService.readCasioCityName(watchNo);
        // The 999 timeout is queued only when no 34 is already waiting. When 999 is handled, the
        // handler closes and aCallback receives CANCEL_ABNORMAL.
        if (!cHandler.hasMessages(34)) {
            // 応答待ちのタイムアウトを設定
            cHandler.sendEmptyMessageDelayed(999, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * DST Setting Request コマンドを送信します。
     */
    private void requestReadDstSetting() {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestReadDstSetting()");
        final Handler cHandler = mCurrentHandler;
        mWatchFeaturesService.readCasioDstSetting();
        // Same timeout rule as requestReadCityName, keyed on 32.
        if (!cHandler.hasMessages(32)) {
            // 応答待ちのタイムアウトを設定
            cHandler.sendEmptyMessageDelayed(999, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * DST Watch State Request コマンドを送信します。
     */
    private void requestReadDstWatchState() {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestReadDstWatchState()");
        final Handler cHandler = mCurrentHandler;
        mWatchFeaturesService.readCasioDstWatchState();
        // Same timeout rule, keyed on 30.
        if (!cHandler.hasMessages(30)) {
            cHandler.sendEmptyMessageDelayed(999, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Location And Radio Information Request コマンドを送信します。
     * @param watchNo ウォッチ番号
     */
    private void requestReadLocationAndRadioInformation(byte watchNo) {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestReadLocationAndRadioInformation() watchNo=" + watchNo);
        final Handler cHandler = mCurrentHandler;
        if (mDeviceType != null && !mDeviceType.isUseReadAndWriteLocationAndRadioInformationOnUpdateROM()) {
            //未対応の場合次のコマンド処理に進む
            cHandler.sendEmptyMessage(36);
            return;
        }
        mWatchFeaturesService.readLocationAndRadioInformation(watchNo);
        if (!cHandler.hasMessages(36)) {
            // 応答待ちのタイムアウトを設定
            cHandler.sendEmptyMessageDelayed(999, BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Notification Manager Request コマンドを送信します。
     */
    private void requestReadNotificationManager() {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestReadNotificationManager()");
        final Handler cHandler = mCurrentHandler;
        if (mDeviceType != null && !mDeviceType.isEnableNotificationManager()) {
            //未対応の場合次のコマンド処理に進む
            cHandler.sendEmptyMessage(70);
            return;
        }
        mWatchFeaturesService.readCasioNotificationManager();
        if (!cHandler.hasMessages(70)) {
            // 応答待ちのタイムアウトを設定
            cHandler.sendEmptyMessageDelayed(999, BLE_RESULT_TIMEOUT_TIME);
        }
    }

}
