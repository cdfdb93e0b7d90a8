package com.dradania.casiolib.ble.client;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.dstinfo.DstIdData;
import com.dradania.casiolib.airdata.dstinfo.DstIdSetting;
import com.dradania.casiolib.airdata.dstinfo.DstIdVersion;
import com.dradania.casiolib.airdata.dstinfo.DstRules;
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
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.Arrays;

/**
 * エアデータ書き換えシーケンス
 */
public class BleConfigurationAirDataSequence {

    /** BLE結果 タイムアウト時間(ミリ秒) */
    private static final long BLE_RESULT_TIMEOUT_TIME;

    /**
     * Holder for one air data write, filled by each write method. mData is null where only version
     * and setting are sent.
     */
    private static class WriteDataInfo {
        /** 送信データ本体 */
        public byte[] mData;
        /** エアデータ種別 */
        public WriteAirDataType mDataType;
        /** データ全体長 */
        public long mTotalDataLength;
        /** バージョン情報 */
        public byte[] mVersionInformation;
        /** acceptor1 */
        public int mAcceptor1;
        /** acceptor2 */
        public int mAcceptor2;
    }

    private static interface IOnWriteCallback {
        void onWrite(final WriteState ws);
    }

    /**
     * Only COMPLETED leads to the next step. Every other state makes the callers end the sequence
     * as failed.
     */
    private static enum WriteState {
        WRITING,
        COMPLETED,
        CANCEL_NORMAL,
        CANCEL_ABNORMAL,
    }

    /** DST IDのバージョン情報 */
    private DstIdVersion mDstIdVersion = null;
    /** DST IDのコントロール設定 */
    private DstIdSetting mDstIdSetting = null;
    /** DST IDのエアデータ */
    private DstIdData mDstIdData = null;

    /** 腕時計のエアデータバージョン情報 */
    private WatchSoftVersion mWatchSoftVersion = null;
    /** 腕時計のエアデータコントロール */
    private WatchSoftSetting mWatchSoftSetting = null;
    /** 腕時計のエアデータ */
    private WatchSoftData mWatchSoftData = null;

    /** SotB対応腕時計のエアデータバージョン情報 */
    private SotbWatchSoftVersion mSotbWatchSoftVersion = null;
    /** SotB対応腕時計のエアデータコントロール */
    private SotbWatchSoftSetting mSotbWatchSoftSetting = null;

    /** マップのエアデータバージョン情報 */
    private MapVersion mMapVersion = null;
    /** マップのエアデータコントロール */
    private MapSetting mMapSetting = null;
    /** マップのエアデータ */
    private MapData mMapData = null;

    /** SONYのエアデータバージョン情報 */
    private volatile SonyFirmVersion mSonyFirmVersion = null;
    /** SONYのエアデータコントロール */
    private volatile SonyFirmSetting mSonyFirmSetting = null;

    private volatile Looper mHandlerThreadLooper;

    private volatile Handler mCurrentHandler = null;

    private WatchFeatureServiceListener mWatchFeatureServiceListener = new WatchFeatureServiceListener();

    private final AirData mAirData = CasioLib.getInstance().getAirData();
    private final GattClientService mGattClientService;
    private final WatchInfo mWatchInfo;
    private final WatchDataSequenceResultInfo mResultInfo;
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
    private final ConnectWatchClient mConnectWatchClient;
    private final CasioLibUtil.DeviceType mDeviceType;

    /**
     * DST情報のエアデータ書き換え処理シーケンス
     */
    private void writeDstData(final ConditionDataInfo cdi) {

        final WriteDataInfo writeDataInfo = new WriteDataInfo();
        writeDataInfo.mDataType = WriteAirDataType.DST_INFO;
        
        // Work on a copy so setVersion changes only the buffer sent here and leaves the array held
        // by cdi untouched.
        byte[] versionInformation = Arrays.copyOf(cdi.getVersionInformation(), cdi.getVersionInformation().length);
        RemoteCasioWatchFeaturesService.VersionInformation.DST_VERSION
            .setVersion(versionInformation, mAirData.getDstInfo().getDstVersion().getWatchVersion());
        RemoteCasioWatchFeaturesService.VersionInformation.DST_ID
            .setVersion(versionInformation, mDstIdVersion.getAppVersion());
        
        writeDataInfo.mVersionInformation = versionInformation;
        // The length counts the 512-byte rule area placed in front of the data. For example, a
        // setting length of 2048 gives 2560. The 512L literal keeps the sum in long arithmetic.
        writeDataInfo.mTotalDataLength = mDstIdSetting.getDataLength() + 512L;
        writeDataInfo.mAcceptor1 = mDstIdSetting.getAcceptor1();
        writeDataInfo.mAcceptor2 = mDstIdSetting.getAcceptor2();
        
        // データ本体作成（先頭512バイトはDSTルール領域）
        final byte[] data = mDstIdData.getData();
        // Layout is a 512-byte DST rule area followed by the DST ID data. For example, 1000 bytes
        // of data give a 1512-byte buffer with the data starting at index 512.
        final byte[] dstInfoData = new byte[data.length + 512];

        // Fill before the rules are copied, so the part of the rule area that no rule covers reads
        // 0xff instead of 0.
        Arrays.fill(dstInfoData, 0, 512, (byte) 0xff);

        final DstRules rules = DstRules.loadDstRules(mGattClientService, AirDataConfig.DstInfoFiles.DstRule.RULE_2);
        // An empty rule set ends the whole sequence as failed before anything is written to the
        // watch.
        if (rules.getSize() == 0) {
            Log.w(Log.Tag.BLUETOOTH, "failed load dst_rule_2 file.");
            finish(false);
            return;
        }

        final int size = rules.getSize();
        int offset = 0;
        // Rules are packed back to back in index order from offset 0, and each advances the offset
        // by its own length.
        for (int i = 0; i < size; ++i) {
            final byte[] rule = rules.getData(i);

            System.arraycopy(rule, 0, dstInfoData, offset, rule.length);

            offset += rule.length;
        }

        // The data always starts at byte 512, however many bytes the rules took.
        System.arraycopy(data, 0, dstInfoData, 512, data.length);

        writeDataInfo.mData = dstInfoData;
        
        // 書き込み＆結果
        writeData(writeDataInfo, new IOnWriteCallback() {
            @Override
            public void onWrite(final WriteState ws) {
                // The cached remote values are stored on the watch info only after a completed
                // write, and before the next step starts.
                if (ws == WriteState.COMPLETED) {
                    mWatchInfo.setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
                    mGattClientService.updateWatchInfo(mWatchInfo);
                }
                
                if (ws == WriteState.COMPLETED) {
                    nextFromDstData(null);
                } else {
                    finish(false);
                }
            }
        });
    }

    /**
     * GPSマップのエアデータ書き換え処理シーケンス
     */
    private void writeGpsMap(final ConditionDataInfo cdi) {

        // Map data is sent as it is, with no leading rule area, so the total length is just the
        // setting length.
        final WriteDataInfo writeDataInfo = new WriteDataInfo();
        writeDataInfo.mDataType = WriteAirDataType.MAP;
        
        byte[] versionInformation = Arrays.copyOf(cdi.getVersionInformation(), cdi.getVersionInformation().length);
        RemoteCasioWatchFeaturesService.VersionInformation.MAP
            .setVersion(versionInformation, mMapVersion.getMapVersion());
        RemoteCasioWatchFeaturesService.VersionInformation.TZ_DST_TBL
            .setVersion(versionInformation, mMapVersion.getTzDstTblVersion());
        
        writeDataInfo.mVersionInformation = versionInformation;
        writeDataInfo.mTotalDataLength = mMapSetting.getDataLength();
        writeDataInfo.mAcceptor1 = mMapSetting.getAcceptor1();
        writeDataInfo.mAcceptor2 = mMapSetting.getAcceptor2();
        writeDataInfo.mData = mMapData.getData();

        // 書き込み＆結果
        writeData(writeDataInfo, new IOnWriteCallback() {
            @Override
            public void onWrite(final WriteState ws) {
                if (ws == WriteState.COMPLETED) {
                    mWatchInfo.setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
                    mGattClientService.updateWatchInfo(mWatchInfo);
                }
                
                if (ws == WriteState.COMPLETED) {
                    nextFromGpsMap(null);
                } else {
                    finish(false);
                }
            }
        });
    }

    /**
     * SONYファームウェアのエアデータ書き換え処理シーケンス
     */
    private void writeSonyFirm(final ConditionDataInfo cdi) {

        // Only version and setting information is written. The total length still comes from the
        // setting.
        final WriteDataInfo writeDataInfo = new WriteDataInfo();
        writeDataInfo.mDataType = WriteAirDataType.SONY_FIRM;
        
        byte[] versionInformation = Arrays.copyOf(cdi.getVersionInformation(), cdi.getVersionInformation().length);
        RemoteCasioWatchFeaturesService.VersionInformation.SONY_FIRM
            .setVersion(versionInformation, mSonyFirmVersion.getAppVersion());
        writeDataInfo.mVersionInformation = versionInformation;
        writeDataInfo.mTotalDataLength = mSonyFirmSetting.getDataLength();
        writeDataInfo.mAcceptor1 = mSonyFirmSetting.getAcceptor1();
        writeDataInfo.mAcceptor2 = mSonyFirmSetting.getAcceptor2();
        writeDataInfo.mData = null; // 送信データなし

        // 書き込み＆結果
        writeData(writeDataInfo, new IOnWriteCallback() {
            @Override
            public void onWrite(final WriteState ws) {
                if (ws == WriteState.COMPLETED) {
                    mWatchInfo.setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
                    mGattClientService.updateWatchInfo(mWatchInfo);
                }
                
                if (ws == WriteState.COMPLETED) {
                    nextFromSonyFirm(null);
                } else {
                    finish(false);
                }
            }
        });
    }

    /**
     * SotB対応腕時計ソフトウェアのエアデータ書き換え処理シーケンス
     */
    private void writeSotbWatchSoft(final ConditionDataInfo cdi) {

        // Same shape as the SONY firmware write, but using the rewritable watch soft version slot.
        final WriteDataInfo writeDataInfo = new WriteDataInfo();
        writeDataInfo.mDataType = WriteAirDataType.SOTB_WATCH_SOFT;
        
        byte[] versionInformation = Arrays.copyOf(cdi.getVersionInformation(), cdi.getVersionInformation().length);
        RemoteCasioWatchFeaturesService.VersionInformation.REWRITABLE_WATCH_SOFT
            .setVersion(versionInformation, mSotbWatchSoftVersion.getAppVersion());
        writeDataInfo.mVersionInformation = versionInformation;
        writeDataInfo.mTotalDataLength = mSotbWatchSoftSetting.getDataLength();
        writeDataInfo.mAcceptor1 = mSotbWatchSoftSetting.getAcceptor1();
        writeDataInfo.mAcceptor2 = mSotbWatchSoftSetting.getAcceptor2();
        writeDataInfo.mData = null; // 送信データなし

            // 書き込み＆結果
        writeData(writeDataInfo, new IOnWriteCallback() {
            @Override
            public void onWrite(final WriteState ws) {
                if (ws == WriteState.COMPLETED) {
                    mWatchInfo.setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
                    mGattClientService.updateWatchInfo(mWatchInfo);
                }
                
                if (ws == WriteState.COMPLETED) {
                    nextFromWatchSoft(null);
                } else {
                    finish(false);
                }
            }
        });
    }

    /**
     * 腕時計設定の書き込み処理シーケンス
     */
    private void writeWatchSetting(final IOnWriteCallback aCallback) {

        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - writeWatchSetting()");

        // The device type decides which soft type is reported and finished, and whose categories
        // the closing request uses.
        final WriteAirDataType watchSoft //
            = mDeviceType.isUseSotbWatchSoft() ? WriteAirDataType.SOTB_WATCH_SOFT
                : WriteAirDataType.WATCH_SOFT;

        // Category 13 is used for the result tracking, the listener target, the opening request
        // and the request after the last item. These must stay the same value.
        mResultInfo.startWriteAirData((byte) 13);
        mWatchFeatureServiceListener.setTargetDataRequestSPCategories((byte) 13);
        
        final boolean useWT5City = mDeviceType.isUseWT5City();
        final WriteAirDataType writeAirDataType = watchSoft;
        // A new handler replaces the current one. The counters live in this instance, so each run
        // starts from zero. Messages are handled on the thread of mHandlerThreadLooper.
        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            private int mWriteDstWatchStateCount = 0;
            private int mWriteDstSettingCount = 0;
            private int mWriteCityNameCount = 0;
            private int mWriteLocationAndRadioInformationCount = 0;
            private int mWriteTimerNameCount = 0;
            private int mWriteTideDataCount = 0;
            private int mWriteReminderNameCount = 0;
            private int mWriteSettingForReminderCount = 0;
            private boolean mWriteWatchSoftEndTransaction = false;
            private boolean mClose = false;

            @Override
            public void handleMessage(final Message msg) {

                // After finish has run, every later message is ignored, so the callback fires at
                // most once per handler.
                if (mClose) {
                    return;
                }
                // 各書き込みの完了通知を受けて次の項目を書き込む
                switch (msg.what) {
                case 7: {
                    if (useWT5City) {
                        requestWriteDstWatchState((byte) 0);
                    } else {
                        requestWriteDstWatchState((byte) -1);
                    }
                } break;
                // This message arrives twice. The first time sets the flag and sends a second
                // request using the categories of the chosen soft type. The second time reports
                // completion and ends the sequence with success.
                case 9: {
                    if (mWriteWatchSoftEndTransaction) {
                        // 腕時計ソフトウェアエアデータの最後の書き込みが完了したあと
                        mGattClientService.notifyAirDataUpdateCompleted(mWatchInfo.getDevice(), writeAirDataType.getGlobalType(), true);
                        finish(true);
                    } else {
                        mWriteWatchSoftEndTransaction = true;
                        mWatchFeatureServiceListener.setTargetDataRequestSPCategories(writeAirDataType.getDrspCategories());
                        requestWriteDataRequestSP((byte) 4,
                                writeAirDataType.getDrspCategories());
                    }
                    } break;
                // With WT5City the DST watch state is written for indices 0, 2 and 4 before moving
                // on. Without it only the first write, with index -1, is made.
                case 31: {
                    int count = ++mWriteDstWatchStateCount;
                    if (useWT5City && count < 3) {
                        if (count == 1) {
                            requestWriteDstWatchState((byte) 2);
                        } else {
                            requestWriteDstWatchState((byte) 4);
                        }
                    } else {
                        requestWriteDstSetting((byte) 0);
                    }
                } break;
                // Without WT5City indices 0 and 1 are written. With WT5City indices 0 to 5 are
                // written, and the sequence moves on once the count reaches 6.
                case 33: {
                    int count = ++mWriteDstSettingCount;
                    if (count < 2 || (useWT5City && count < 6)) {
                        requestWriteDstSetting((byte) count);
                    } else {
                        requestWriteCityName((byte) 0);
                    }
                } break;
                // Same index pattern as the DST setting: 0 and 1, or 0 to 5 with WT5City.
                case 35: {
                    int count = ++mWriteCityNameCount;
                    if (count < 2 || (useWT5City && count < 6)) {
                        requestWriteCityName((byte) count);
                    } else {
                        requestWriteLocationAndRadioInformation((byte) 0);
                    }
                } break;
                // Same index pattern again. After the last write the basic settings follow.
                case 37: {
                    int count = ++mWriteLocationAndRadioInformationCount;
                   if (count < 2 || (useWT5City && count < 6)) {
                        requestWriteLocationAndRadioInformation((byte) count);
                    } else {
                        requestWriteSettingForBasic();
                    }
                } break;
                case 39: {
                    requestWriteSettingForSensor();
                    } break;
                case 41: {
                    requestWriteSettingForALM();
                    } break;
                case 43: {
                    requestWriteSettingForTMR();
                    } break;
                case 45: {
                    requestWriteSettingForSTWTargetTime();
                    } break;
                case 47: {
                    requestWriteSettingForProgramTMR();
                    } break;
                case 49: {
                    requestWriteTimerName((byte) 1);
                    } break;
                // Timer names go out for indices 1 to 5. The count reaching 5 moves on to the
                // exercise settings.
                case 51: {
                    int count = ++mWriteTimerNameCount;
                    if (count < 5) {
                        requestWriteTimerName((byte) (count + 1));
                    } else {
                        requestWriteSettingForExercise();
                    }
                    } break;
                case 53: {
                    requestWriteTideData((byte) 2);
                    } break;
                // Tide data goes out for indices 2 to 5, since the first write at 2 comes from the
                // previous step.
                case 55: {
                    int count = ++mWriteTideDataCount;
                    if (count < 4) {
                        requestWriteTideData((byte) (count + 2));
                    } else {
                        requestWriteReminderName((byte) 1);
                    }
                    } break;
                // Reminder names go out for indices 1 to 5.
                case 57: {
                    int count = ++mWriteReminderNameCount;
                    if (count < 5) {
                        requestWriteReminderName((byte) (count + 1));
                    } else {
                        requestWriteSettingForReminder((byte) 1);
                    }
                    } break;
                // Reminder settings go out for indices 1 to 5, then the run mode face follows.
                case 59: {
                    int count = ++mWriteSettingForReminderCount;
                    if (count < 5) {
                        requestWriteSettingForReminder((byte) (count + 1));
                    } else {
                        requestWriteSettingForRunModeFace();
                    }
                    } break;
                case 61: {
                    requestWriteSettingForCustomAlert();
                    } break;
                case 63: {
                    requestWriteSettingForRunMeasurement();
                    } break;
                case 65: {
                    requestWriteSettingForHeartRateMonitor();
                    } break;
                case 67: {
                    requestWriteSettingForNotificationMethod();
                    } break;
                case 69: {
                    requestWriteNotificationManager();
                    } break;
                case 71: {
                    requestWriteSettingForTargetValue();
                    } break;
                case 73: {
                    requestWriteSettingForUserProfile();
                    } break;
                case 75: {
                    requestWriteSettingForMarkingNaviPoint();
                    } break;
                case 77: {
                    requestWriteSettingForModeCustomize2();
                    } break;
                case 79: {
                    requestWriteDataRequestSP((byte) 4,
                            (byte) 13);
                    } break;
                // 999 is the timeout message posted by requestWriteVersionInformation, and it ends
                // this sequence as failed.
                case 999: {
                    finish(false);
                    } break;
                }
            }

            // Progress is always reported as 100, with the error flag set on failure. The SUCCESS
            // result is set only on success. mClose is set before the callback so that reentrant
            // messages are dropped.
            private void finish(final boolean success) {
                notifyAirDataProgress(writeAirDataType.getGlobalType(), 100, !success);
                if (success) {
                    mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                }
                mResultInfo.finishWriteAirData();

                mClose = true;

                aCallback.onWrite(
                    success ? WriteState.COMPLETED : WriteState.CANCEL_ABNORMAL);
            }
        };

        // 書き込みトランザクション開始
        requestWriteDataRequestSP((byte) 0,
                (byte) 13);
    }

    /**
     * 腕時計ソフトウェアのエアデータ書き換え処理シーケンス
     */
    private void writeWatchSoft(final ConditionDataInfo cdi) {

        // The app version goes into the rewritable watch soft slot of a copy of the condition
        // version information.
        final WriteDataInfo writeDataInfo = new WriteDataInfo();
        writeDataInfo.mDataType = WriteAirDataType.WATCH_SOFT;
        
        byte[] versionInformation = Arrays.copyOf(cdi.getVersionInformation(), cdi.getVersionInformation().length);
        RemoteCasioWatchFeaturesService.VersionInformation.REWRITABLE_WATCH_SOFT
            .setVersion(versionInformation, mWatchSoftVersion.getAppVersion());
        
        writeDataInfo.mVersionInformation = versionInformation;
        writeDataInfo.mTotalDataLength = mWatchSoftSetting.getDataLength();
        writeDataInfo.mAcceptor1 = mWatchSoftSetting.getAcceptor1();
        writeDataInfo.mAcceptor2 = mWatchSoftSetting.getAcceptor2();
        writeDataInfo.mData = mWatchSoftData.getData();

            // 書き込み＆結果
        writeData(writeDataInfo, new IOnWriteCallback() {
            @Override
            public void onWrite(final WriteState ws) {
                if (ws == WriteState.COMPLETED) {
                    mWatchInfo.setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
                    mGattClientService.updateWatchInfo(mWatchInfo);
                }
                
                if (ws == WriteState.COMPLETED) {
                    nextFromWatchSoft(null);
                } else {
                    finish(false);
                }
            }
        });
    }

    /**
     * Write Version Information
     * 
     * @param value
     */
    public void requestWriteVersionInformation(final byte[] value) {
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - requestWriteVersionInformation() value=" + CasioLibUtil.toHaxString(value));
        // The handler is read once so that the check and the timeout post go to the same handler
        // even if mCurrentHandler is replaced meanwhile. It must be set before this call.
        final Handler handler = mCurrentHandler;
        mWatchFeaturesService.writeCasioVersionInformation(value);
        // No timeout is posted while message 14 is already queued on this handler.
        if (!handler.hasMessages(14)) {
            handler.sendEmptyMessageDelayed(999, BLE_RESULT_TIMEOUT_TIME);
        }
    }
    
}
