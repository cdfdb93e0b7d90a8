package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import jp.co.dradania.crc.CalcCrcApi;

public class BleConfigurationAirDataSequence {

    public interface ISequenceCallback {

        void onFinish(boolean isSuccess);
    }

    /**
     * Settings Write 完了通知受信時の配分用ハンドラ
     */
    private class WatchFeatureServiceListener extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {

        /**
         * Set without mCallbackMsgLock; volatile keeps the value visible to the thread that
         * delivers callbacks.
         */
        private volatile byte mTargetDataRequestSPCategories = -1;
        private volatile int mOneTimeWriteCccCallbackMsg = 999;
        /**
         * Both lists are changed only while holding mCallbackMsgLock.
         */
        private final List<Integer> mOneTimeWriteDataRequestSPCallbackMsgList = new ArrayList<>();
        private final List<Integer> mOneTimeWriteConvoyCallbackMsgMsgList = new ArrayList<>();
        private final Object mCallbackMsgLock = new Object();

        @Override
        public void onWriteReminderName(int state) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteReminderName state=" + state);
            // Each write callback forwards its state with a fixed message number; callbacks share
            // no state here.
            BleConfigurationAirDataSequence.this.callHandler(
                    state,
                    57);
        }

        @Override
        public void onWriteSettingForALM(int state) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForALM state=" + state);
            BleConfigurationAirDataSequence.this.callHandler(
                    state,
                    43);
        }

        @Override
        public void onWriteSettingForBasic(int state) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForBasic state=" + state);
            BleConfigurationAirDataSequence.this.callHandler(
                    state,
                    39);
        }

        @Override
        public void onWriteSettingForCustomAlert(int state) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForCustomAlert state=" + state);
            BleConfigurationAirDataSequence.this.callHandler(
                    state,
                    63);
        }

        @Override
        public void onWriteSettingForExercise(int state) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForExercise state=" + state);
            BleConfigurationAirDataSequence.this.callHandler(
                    state,
                    53);
        }

        @Override
        public void onWriteSettingForHeartRateMonitor(int state) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForHeartRateMonitor state=" + state);
            BleConfigurationAirDataSequence.this.callHandler(
                    state,
                    67);
        }

        @Override
        public void onWriteSettingForMarkingNaviPoint(int state) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForMarkingNaviPoint state=" + state);
            BleConfigurationAirDataSequence.this.callHandler(
                    state,
                    77);
        }

        @Override
        public void onWriteSettingForModeCustomize2(int state) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForModeCustomize2 state=" + state);
            BleConfigurationAirDataSequence.this.callHandler(
                    state,
                    79);
        }

        @Override
        public void onWriteSettingForNotificationMethod(int state) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForNotificationMethod state=" + state);
            BleConfigurationAirDataSequence.this.callHandler(
                    state,
                    69);
        }

        @Override
        public void onWriteSettingForProgramTMR(int state) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForProgramTMR state=" + state);
            BleConfigurationAirDataSequence.this.callHandler(
                    state,
                    49);
        }

        @Override
        public void onWriteSettingForReminder(int state) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForReminder state=" + state);
            BleConfigurationAirDataSequence.this.callHandler(
                    state,
                    59);
        }

        @Override
        public void onWriteSettingForRunMeasurement(int state) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForRunMeasurement state=" + state);
            BleConfigurationAirDataSequence.this.callHandler(
                    state,
                    65);
        }

        @Override
        public void onWriteSettingForRunModeFace(int state) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForRunModeFace state=" + state);
            BleConfigurationAirDataSequence.this.callHandler(
                    state,
                    61);
        }

        @Override
        public void onWriteSettingForSTWTargetTime(int state) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForSTWTargetTime state=" + state);
            BleConfigurationAirDataSequence.this.callHandler(
                    state,
                    47);
        }

        @Override
        public void onWriteSettingForSensor(int state) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForSensor state=" + state);
            BleConfigurationAirDataSequence.this.callHandler(
                    state,
                    41);
        }

        @Override
        public void onWriteSettingForTMR(int state) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForTMR state=" + state);
            BleConfigurationAirDataSequence.this.callHandler(
                    state,
                    45);
        }

        @Override
        public void onWriteSettingForTargetValue(int state) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForTargetValue state=" + state);
            BleConfigurationAirDataSequence.this.callHandler(
                    state,
                    73);
        }

        @Override
        public void onWriteSettingForUserProfile(int state) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteSettingForUserProfile state=" + state);
            BleConfigurationAirDataSequence.this.callHandler(
                    state,
                    75);
        }

        @Override
        public void onWriteTideData(int state, byte commands) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteTideData state=" + state);
            BleConfigurationAirDataSequence.this.callHandler(
                    state,
                    55);
        }

        @Override
        public void onWriteTimerName(int state) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteTimerName state=" + state);
            BleConfigurationAirDataSequence.this.callHandler(
                    state,
                    51);
        }

        @Override
        public void onWriteVersionInformation(int state) {
            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - onWriteVersionInformation state=" + state);
            BleConfigurationAirDataSequence.this.callHandler(
                    state,
                    14);
        }

        /**
         * ConfigurationMessage Categories CCC のWriteコールバックメッセージ種別設定
         *
         * @param callbackMsg コールバックメッセージ種別
         */
        public void setOneTimeWriteCccCallbackMsg(final int callbackMsg) {
            synchronized (this.mCallbackMsgLock) {
                this.mOneTimeWriteCccCallbackMsg = callbackMsg;
            }
        }

        /**
         * ConfigurationMessage Categories Convoy のWriteコールバックメッセージ種別追加
         *
         * @param callbackMsg コールバックメッセージ種別
         */
        public void setOneTimeWriteConvoyCallbackMsg(final int callbackMsg) {
            synchronized (this.mCallbackMsgLock) {
                this.mOneTimeWriteConvoyCallbackMsgMsgList.add(callbackMsg);
            }
        }

        /**
         * Data Request SP のWriteコールバックメッセージ種別追加
         *
         * @param callbackMsg コールバックメッセージ種別
         */
        public void setOneTimeWriteDataRequestSPCallbackMsg(final int callbackMsg) {
            synchronized (this.mCallbackMsgLock) {
                this.mOneTimeWriteDataRequestSPCallbackMsgList.add(callbackMsg);
            }
        }

        /**
         * コールバック対象
         */
        public void setTargetDataRequestSPCategories(final byte targetDataRequestSPCategories) {
            this.mTargetDataRequestSPCategories = targetDataRequestSPCategories;
        }
    }

    /**
     * 書き込みデータ格納用クラス
     */
    private static class WriteData {

        private static final int DEFAULT_MAX_WRITE_DATA_SIZE = 256;
        private static final int MAX_REQUEST_FOR_SAME_DATA_COUNT = 1;
        private static final int MAX_RESTART_SECTOR_COUNT = 1;

        /**
         * The CRC block size in bytes; setCurrentParameter overwrites it.
         */
        private int mDataSizeForCrcCalc = DEFAULT_MAX_WRITE_DATA_SIZE;
        private final List<byte[]> mSectorDataList = new ArrayList<>();
        /**
         * Index of the current CRC block in the head sector; -1 means the sector has not started.
         */
        private int mCountInSector = 0;
        private byte[] mWriteData = null;
        /**
         * Payload bytes per write; set by setCurrentParameter to at least 1.
         */
        private int mMtuSize = 1;
        private int mCountInWriteData = 0;
        private int mRequestForSameDataCount = 0;
        private int mRestartSectorCount = 0;
        private byte[] mAllData;
        private long mWriteAllDataSize = 0;

        /**
         * A null array becomes an empty one, so any later split yields no sectors and
         * hasSectorData() is false.
         */
        public WriteData(final byte[] allData) {
            this.mAllData = (allData == null ? new byte[0] : allData);
        }

        /**
         * ログ出力
         *
         * @param funcName メソッド名
         * @param isHead {@code boolean}
         *               <ul>
         *                   <li>{@code true}  メソッド実行開始</li>
         *                   <li>{@code false} メソッド実行終了</li>
         *               </ul>
         */
        private void log(final String funcName,
                         final boolean isHead) {
            Log.d(Log.Tag.BLUETOOTH,
                    "AirDataSequence - WriteData#"
                            + funcName + (isHead ? "() [in]" : "() [out]")
                            + " sectorDataList.size=" + this.mSectorDataList.size()
                            + ", countInSector=" + this.mCountInSector
                            + ", writeData.length=" + (this.mWriteData == null ? -1 : this.mWriteData.length)
                            + ", countInWriteData=" + this.mCountInWriteData);
        }

        /**
         * セクターデータ設定(sectorCount 番目のセクター以降を分割して格納)
         */
        private void setCurrentParameter(
                final int mtuSize,
                final long sectorSize,
                final long sectorCount,
                final int dataSizeForCrcCalc) {

            // Only the sectors from index sectorCount onward are queued. Example: 10000 bytes,
            // sectorSize 4096, sectorCount 1 gives sectors of 4096 and 1808 bytes, and
            // mWriteAllDataSize becomes 5904.
            this.mMtuSize = mtuSize;
            this.mDataSizeForCrcCalc = dataSizeForCrcCalc;

            this.mSectorDataList.clear();
            // The loop has no upper bound; it stops only once the start offset reaches the end of
            // mAllData, so each pass must move one whole sector further.
            for (long id = sectorCount;; id++) {
                final long from = sectorSize * id;
                final long dataSize = this.mAllData.length - from;
                if (dataSize <= 0) {
                    break;
                }

                final byte[] data = new byte[(int) Math.min(sectorSize, dataSize)];
                System.arraycopy(this.mAllData, (int) from, data, 0, data.length);

                this.mSectorDataList.add(data);
            }

            // This is the byte count from the first queued sector to the end, and is the base for
            // getWriteFinishedDataSize().
            this.mWriteAllDataSize = this.mAllData.length - (sectorSize * sectorCount);
        }

        /**
         * 書き込みデータ設定
         */
        private void setWriteData() {
            // The block and the resend count are reset first, so an early return leaves no stale
            // block, and each new block gets its own resend allowance.
            this.mWriteData = null;
            this.mCountInWriteData = 0;
            this.mRequestForSameDataCount = 0;

            if (this.mSectorDataList.isEmpty()) {
                return;
            }

            final byte[] data = this.mSectorDataList.get(0);
            // mCountInSector is the index of a CRC block within the head sector. Example: a
            // 600-byte sector with 256-byte blocks gives blocks at 0, 256 and 512, the last one 88
            // bytes long. Index 3 starts past the end and leaves mWriteData null.
            final int from = this.mDataSizeForCrcCalc * this.mCountInSector;
            final int dataSize = data.length - from;
            if (dataSize <= 0) {
                return;
            }

            final int copySize = Math.min(this.mDataSizeForCrcCalc, dataSize);
            // Two extra bytes hold the CRC, so a full 256-byte block is sent as 258 bytes.
            final byte[] writeData = new byte[copySize + 2];
            System.arraycopy(data, from, writeData, 0, copySize);
            // ビット反転
            for (int i = 0; i < copySize; i++) {
                // Each byte is inverted before the CRC, so the CRC covers the inverted bytes that
                // are actually sent.
                writeData[i] ^= 0xffffffff;
            }
            final int crc = CalcCrcApi.crc(copySize, writeData);
            // The CRC is stored low byte first.
            writeData[copySize] = (byte) (crc & 0xff);
            writeData[copySize + 1] = (byte) ((crc >>> 8) & 0xff);
            this.mWriteData = writeData;
        }

        /**
         * {@link #setCurrentParameter(int, long, long, int)}で設定したCRC計算用データサイズを取得します。
         *
         * @return CRC計算用データサイズ(Byte)
         * @see #setCurrentParameter(int, long, long, int)
         */
        public int getDataSizeForCrcCalc() {
            return this.mDataSizeForCrcCalc;
        }

        public long getWriteAllDataSize() {
            return this.mWriteAllDataSize;
        }

        /**
         * MTUサイズ分の書き込みデータ取得
         */
        public byte[] getWriteDataInMtu() {

            // Hands out the current block in slices of mMtuSize bytes and returns null once it is
            // used up. Example: a 258-byte block with mMtuSize 180 gives 180 bytes, then 78, then
            // null.
            log("getWriteDataInMtu", true);

            if (this.mWriteData == null) {
                return null;
            }

            final int from = this.mMtuSize * this.mCountInWriteData;
            final int dataSize = this.mWriteData.length - from;
            if (dataSize <= 0) {
                return null;
            }

            final byte[] writeDataInMtu = new byte[Math.min(this.mMtuSize, dataSize)];
            System.arraycopy(this.mWriteData, from, writeDataInMtu, 0, writeDataInMtu.length);

            this.mCountInWriteData++;

            log("getWriteDataInMtu", false);

            return writeDataInMtu;
        }

        /**
         * Finished sectors are removed from the list in onSectorEnd, so this counts only whole
         * finished sectors. Example: 5904 in total with 1808 still queued gives 4096.
         */
        public long getWriteFinishedDataSize() {
            long l = 0;
            for (byte[] sectorData: this.mSectorDataList) {
                l += sectorData.length;
            }
            return (this.mWriteAllDataSize - l);
        }

        public boolean hasSectorData() {
            return !this.mSectorDataList.isEmpty();
        }

        /**
         * 結果取得時の全てのデータ受信確認
         *
         * @return {@code boolean}
         *         <ul>
         *             <li>
         *                  {@code true}  成功(すべてのデータが正常に送信されたと判断)
         *             </li>
         *             <li>
         *                  {@code false} 失敗(送信完了したと判定できなかった)
         *             </li>
         *         </ul>
         */
        public boolean onConfirmationAllData() {
            // A pending block must first close its sector under the onSectorEnd rules. The result
            // is true only when no sector remains queued.
            log("onConfirmationAllData", true);

            if (this.mWriteData != null) {
                if (!onSectorEnd()) {
                    return false;
                }
            }

            if (!this.mSectorDataList.isEmpty()) {
                return false;
            }

            log("onConfirmationAllData", false);

            return true;
        }

        /**
         * 同じデータに対しての再リクエスト通知
         */
        public boolean onRequestForSameData() {
            // One resend of the same block is allowed, and the count is reset for each new block.
            // A resend rewinds the slices to the start of the block.
            log("onRequestForSameData", true);

            if (MAX_REQUEST_FOR_SAME_DATA_COUNT < ++this.mRequestForSameDataCount) {
                return false;
            }
            this.mCountInWriteData = 0;

            log("onRequestForSameData",false );

            return true;
        }

        /**
         * セクター送信を最初からやり直す場合に呼び出し
         *
         * @return {@code boolean} 次のセクターの送信を開始して良いか
         *         <ul>
         *             <li>{@code true}  開始してもよい</li>
         *             <li>{@code false} 開始してはいけない(最大リトライ回数を超えている)</li>
         *         </ul>
         */
        public boolean onRestartSector() {

            // The count is reset only in onSectorEnd, so each sector may be restarted once. The
            // index -1 makes the next onRestartTransaction start again at block 0.
            log("onRestartSector", true);

            if (MAX_RESTART_SECTOR_COUNT < ++this.mRestartSectorCount) {
                return false;
            }

            this.mCountInSector = -1;
            this.mWriteData = null;

            log("onRestartSector", false);

            return true;
        }

        /**
         * セクター内の次のトランザクションの書き込みデータを準備する
         */
        public void onRestartTransaction() {

            // Moves to the next CRC block of the head sector. Past the last block, mWriteData
            // stays null.
            log("onRestartTransaction", true);

            this.mCountInSector++;
            setWriteData();

            log("onRestartTransaction", false);
        }

        /**
         * A sector ends only when the current block is its last one (its payload covers all
         * remaining bytes) and every slice has been taken. If the block index is already past the
         * sector's end, the sector ends at once. Example: a 600-byte sector at block 2 has 88
         * bytes left, the block is 90 bytes, and with 180-byte slices one slice finishes it.
         * Returns false when no sector is queued.
         */
        public boolean onSectorEnd() {

            log("onSectorEnd", true);

            if (this.mSectorDataList.isEmpty()) {
                return false;
            }
            final byte[] data = this.mSectorDataList.get(0);
            final int from = this.mDataSizeForCrcCalc * this.mCountInSector;
            final int rest = data.length - from;
            if (0 < rest) {
                if (this.mWriteData == null) {
                    return false;
                }
                if ((this.mWriteData.length - 2) < rest) {
                    return false;
                }
                final int to = this.mMtuSize * this.mCountInWriteData;
                final int remains = this.mWriteData.length - to;
                if (0 < remains) {
                    return false;
                }
            }

            // Dropping the head sector makes the next sector current and raises
            // getWriteFinishedDataSize().
            this.mSectorDataList.remove(0);
            this.mCountInSector = -1;
            this.mWriteData = null;
            this.mRestartSectorCount = 0;

            log("onSectorEnd", false);

            return true;
        }

        /**
         * トランザクション実行準備
         */
        public void onStartTransaction() {

            // Always starts at block 0 of the head sector.
            log("onStartTransaction", true);

            this.mCountInSector = 0;
            setWriteData();

            log("onStartTransaction", false);
        }

        /**
         * 任意のセクターサイズを指定
         * CRC計算用データサイズは256Byte固定
         */
        public void setCurrentParameter(
                final int maxMtuSize,
                final long sectorSize,
                final long sectorCount) {

            // The slice size is the smaller of maxMtuSize and the library limit, minus 4, and
            // never below 1. Example: 185 within the limit gives 181-byte slices. The CRC block
            // size is fixed at 256.
            setCurrentParameter(
                    Math.max(Math.min(maxMtuSize, CasioLibUtil.getMaxMtuSizeForAirData()) - 4, 1),
                    sectorSize,
                    sectorCount,
                    256);
        }

        /**
         * 任意のセクターサイズを指定
         * CRC計算用データサイズは任意で設定
         */
        public void setCurrentParameter2(
                final int maxMtuSize,
                final long sectorSize,
                final long sectorCount,
                final int dataSizeForCrcCalc) {

            // Same slice rule as setCurrentParameter, except that the limit comes from
            // getMaxMtuSizeForAirData(maxMtuSize); the caller chooses the CRC block size.
            setCurrentParameter(
                    Math.max(CasioLibUtil.getMaxMtuSizeForAirData(maxMtuSize) - 4, 1),
                    sectorSize,
                    sectorCount,
                    dataSizeForCrcCalc);
        }

        /**
         * Unlike the constructor, null is not replaced here. Queued sectors are rebuilt from the
         * new data only when setCurrentParameter is next called.
         */
        public void setData(final byte[] data) {
            this.mAllData = data;
        }

    }

    /**
     * 書き込み設定に必要な情報
     */
    private static class WriteDataInfo {
        /**
         * データ種別(Data Request SPで使用する値)
         */
        public WriteAirDataType mDataType;
        public int mAcceptor1;
        public int mAcceptor2;
        /**
         * 書き込みデータ
         */
        public byte[] mData;
        /**
         * バージョン
         */
        public byte[] mVersionInformation;
        public long mTotalDataLength;
    }

    /**
     * 条件取得に必要な情報
     */
    private static class ConditionDataInfo {
        private byte[] mVersionInformationValue;
        private byte[] mWatchConditionValue;

        /**
         * バッテリーレベルを取得します。
         */
        public int getBatteryLevel() {
            return RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(this.mWatchConditionValue);
        }

        /**
         * フラッシュ状態を取得します。
         */
        public int getFlashStatus() {
            return RemoteCasioWatchFeaturesService.getWatchConditionFlashStatus(this.mWatchConditionValue);
        }

        /**
         * 内部温度を取得します。
         */
        public int getTemperature() {
            return RemoteCasioWatchFeaturesService.getWatchConditionTemperature(this.mWatchConditionValue);
        }

        /**
         * WATCH VERSION INFO
         */
        public byte[] getVersionInformation() {
            // Returns the stored array itself, not a copy.
            return this.mVersionInformationValue;
        }

        /**
         * Each data type checks its own bit of the watch condition; WATCH_SOFT and SOTB_WATCH_SOFT
         * share bit 1.
         */
        public boolean isFlashStatusNotErase(final WriteAirDataType writeAirDataType) {
            return RemoteCasioWatchFeaturesService.isWatchConditionFlashStatusNotErase(
                    this.mWatchConditionValue,
                    writeAirDataType.getWatchConditionBit());
        }

        /**
         * WATCH VERSION INFO 設定
         */
        public void setVersionInformation(final byte[] versionInformation) {
            // The value is copied, so later changes by the caller do not affect it. A null
            // argument throws NullPointerException.
            this.mVersionInformationValue = Arrays.copyOf(versionInformation, versionInformation.length);
        }

        /**
         * WATCH CONDITION 設定
         */
        public void setWatchCondition(final byte[] watchCondition) {
            this.mWatchConditionValue = Arrays.copyOf(watchCondition, watchCondition.length);
        }
    }

    /**
     * Data Request SP のコマンドとカテゴリ
     */
    private static class DataRequestSPData {

        private final byte mCommands;
        private final byte mCategories;

        public DataRequestSPData(final byte commands, final byte categories) {
            this.mCommands = commands;
            this.mCategories = categories;
        }

        public byte getCategories() {
            return mCategories;
        }

        public byte getCommands() {
            return mCommands;
        }
    }


    /**
     * WATCH VERSION INFO&CONDITION取得のコールバック処理
     */
    private interface IOnLoadConditionDataCallback {
        /**
         * @param conditionData 取得したWATCH VERSION INFO&CONDITION
         */
        void onLoad(final ConditionDataInfo conditionData);
    }

    /**
     * 書き込み処理のコールバック処理
     */
    private interface IOnWriteCallback {
        /**
         * @param writeState 書き込み結果種別
         */
        void onWrite(final WriteState writeState);
    }

    public interface ICheckUpdateCallback {

        void onFinish(final Set<AirData.Type> successAirDataTypeSet);
    }

    /**
     * エアデータ書き込み種別
     */
    private enum WriteAirDataType {
        /**
         * タイムゾーン
         */
        DST_INFO(AirData.Type.DST_INFO, (byte) 11, 0, 0),
        /**
         * 通常アプリ
         */
        WATCH_SOFT(AirData.Type.WATCH_SOFT, (byte) 1, 1, 0),
        /**
         * マップ
         */
        MAP(AirData.Type.MAP, (byte) 7, 2, 0),
        /**
         * センサーモジュールFW
         */
        SONY_FIRM(AirData.Type.SONY_FIRM, (byte) 9, 3, 0),
        /**
         * メインマイコンFW
         */
        CASIO_FIRM(AirData.Type.CASIO_FIRM, (byte) 10, 4, 0),
        /**
         * BLEモジュールFW
         */
        BLE_FIRM(AirData.Type.BLE_FIRM, (byte) 26, 5, 0),
        /**
         * 特殊アプリ
         */
        SOTB_WATCH_SOFT(AirData.Type.SOTB_WATCH_SOFT, (byte) 27, 1, 0);

        /**
         * mDrspCategories is the category byte for Data Request SP. Every type shown has a timeout
         * of 0 minutes.
         */
        private final AirData.Type mType;
        private final byte mDrspCategories;
        private final int mWatchConditionBit;
        private final int mTimeoutMinute;

        WriteAirDataType(final AirData.Type type,
                         final byte drspCategories,
                         final int watchConditionBit,
                         final int timeoutMinute) {
            this.mType = type;
            this.mDrspCategories = drspCategories;
            this.mWatchConditionBit = watchConditionBit;
            this.mTimeoutMinute = timeoutMinute;
        }

        public byte getDrspCategories() {
            return this.mDrspCategories;
        }

        public AirData.Type getGlobalType() {
            return this.mType;
        }

        public int getTimeoutMinute() {
            return mTimeoutMinute;
        }

        public int getWatchConditionBit() {
            return this.mWatchConditionBit;
        }
    }

    /**
     * エアデータ書き込み結果種別用
     */
    private enum WriteState {
        /**
         * 書き込み中
         */
        WRITING,
        /**
         * 書き込み完了
         */
        COMPLETED,
        /**
         * ERROR:キャンセル(正常)
         */
        CANCEL_NORMAL,
        /**
         * ERROR:キャンセル(異常)
         */
        CANCEL_ABNORMAL
    }

}
