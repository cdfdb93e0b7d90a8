/*
 * Downloads activity logs, their lap data and optional GPS logs from a connected watch, checks
 * each CRC-protected chunk, and hands the joined records to the database and to GattClientService
 * listeners. Work runs on a private HandlerThread as a chain of stages, each installing a fresh
 * Handler in mCurrentHandler. WatchFeatureServiceListener turns GATT write results and
 * notifications into message codes for whichever stage is current. Stages run in this order:
 * liveness check, transfer setup, group header, per-log headers, resume of an interrupted log,
 * then each log's data, and finally a close sequence. Every received block is also stored so a
 * broken download can resume.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.DateFormat;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.IOnExtraBleEventListener;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import jp.co.dradania.crc.CalcCrcApi;

/**
 * Drives one whole download for the watch held by the given ConnectWatchClient. Call
 * loadActAndGpsLog() once; the result comes back through IOnFinishListener after the handler
 * thread has been stopped and the listeners removed. Most state is read and written only on the
 * handler thread. The fields shared with binder callbacks (handler, looper, cancel flag, result
 * info) are volatile.
 */
public class WatchDataForQW3475LogReceiver {
    /**
     * Final result of the whole download, and also of each single stage. Stage callbacks are
     * invoked on the handler thread.
     */
    public interface IOnFinishListener {
        void onFinish(boolean success);
    }

    /**
     * Picks the ending that startCloseSequence performs. SUCCESS writes an end-transaction
     * command, while every other type writes an abort. SUCCESS is also the only type that reports
     * true to the close callback. NO_DATA and INTERRUPT_ABNORMAL pick their own fail reasons for
     * the completion notice.
     */
    private enum CloseType {
        SUCCESS,
        NO_DATA,
        INTERRUPT_NORMAL,
        INTERRUPT_ABNORMAL,
    }

    /**
     * Result sink for one startReceiveData call. It gets the decoded bytes, or whatever was
     * gathered so far on failure, which may be null.
     */
    private static abstract class OnFinishReceiveDataListener {
        abstract void onFinish(boolean success, byte data[]);

        /**
         * Asked after each confirmed sector. Returning true ends the current stage early with
         * success, without writing an end-transaction command, so the caller can request the next
         * block inside the same transaction. The default of false lets the stage end the
         * transaction.
         */
        boolean hasNextBlock(byte data[]) {
            return false;
        }
    }

    /**
     * Per-log result, keyed by the log's bit index. Bit -1 is used when no particular log is
     * meant, for example when there was nothing to resume.
     */
    private interface IOnFinishReceiveSingleBitCallback {
        void onFinish(int bit, boolean success);
    }

    /**
     * Reads the 0x100-byte group header, which holds one bit per log slot. A cleared bit marks a
     * slot as in use in the first bitmap, and as already sent to the app in a second bitmap
     * starting at byte 138. Slots 0 to 99 are scanned.
     */
    private static class ActLogGroupHeaderParser {
        /**
         * Address passed to the category-29 read of this header in
         * startReceiveActLogGroupHeaderData.
         */
        private static final int HEADER_ADDRESS = 0x46A000;

        private static final int HEADER_LENGTH = 0x100;

        /**
         * The same array that was received. setFinishedForAppTrans changes it in place, so later
         * calls to getAppTransValues and hasNeedTransData see the logs already handled in this
         * run.
         */
        private final byte mData[];

        public ActLogGroupHeaderParser(byte data[]) {
            mData = data;
        }

        /**
         * Builds the 13-byte bitmap written back to the watch in the log-status convoy. Every bit
         * starts set, and the bit of each finished slot is cleared. Example: if only slot 9 is
         * finished, byte 1 becomes 0xFF & ~0x02 = 0xFD and every other byte stays 0xFF.
         */
        public byte[] getAppTransValues() {
            byte values[] = new byte[13];
            Arrays.fill(values, (byte) 0xFF);
            // 13 bytes give 104 bits, but only slots 0 to 99 are checked, so the top four bits of
            // byte 12 are never cleared.
            for (int i = 0 ; i < 100 ; i++) {
                if (isFinishedForAppTrans(i)) {
                    int index = i / 8;
                    int bit = i % 8;
                    values[index] &= ~(1 << bit);
                }
            }
            return values;
        }

        /**
         * True while some slot is in use but not yet sent to the app. It is recomputed after each
         * log is marked, so the value sent to the watch reflects the logs downloaded so far.
         */
        public boolean hasNeedTransData() {
            for (int i = 0 ; i < 100 ; i++) {
                boolean isEnableLog = isEnableLog(i);
                boolean isFinishedForAppTrans = isFinishedForAppTrans(i);
                if (isEnableLog && !isFinishedForAppTrans) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Bit b lives in byte b/8 at position b%8 and counts as enabled when it is 0. Example: bit
         * 10 tests byte 1, mask 0x04. A null or short array reads as not enabled.
         */
        public boolean isEnableLog(int bit) {
            int index = bit / 8;
            int i = bit % 8;
            return(mData != null && mData.length > index && (mData[index] & (1 << i)) == 0);
        }

        /**
         * Same bit layout as isEnableLog, shifted by 8 + 130 = 138 bytes. Example: bit 10 tests
         * byte 139, mask 0x04. A null or short array reads as not finished, so the slot would be
         * requested again.
         */
        public boolean isFinishedForAppTrans(int bit) {
            int index = 8 + 130 + bit / 8;
            int i = bit % 8;
            return(mData != null && mData.length > index && (mData[index] & (1 << i)) == 0);
        }

        /**
         * Clears the slot's bit in the shared array. With a short or null array it does nothing,
         * so the slot keeps reading as not finished.
         */
        public void setFinishedForAppTrans(int bit) {
            int index = 8 + 130 + bit / 8;
            int i = bit % 8;
            if (mData != null && mData.length > index) {
                mData[index] &= ~(1 << i);
            }
        }
    }

    /**
     * Wraps one 0x100-byte per-log header read with category 30 and remembers which slot bit it
     * came from. All multi-byte fields are little-endian. Every getter returns 0 or null when the
     * array is too short, which downstream code treats as "no data" or "no address".
     */
    private static class ActLogHeaderParser {
        private static final int HEADER_FIRST_ADDRESS = 0x46A100;
        private static final int HEADER_LENGTH = 0x100;

        private final int mBit;
        private final byte mData[];

        public ActLogHeaderParser(int bit, byte data[]) {
            mBit = bit;
            mData = data;
        }

        /**
         * Headers sit back to back after the group header. Example: bit 2 gives 0x46A100 + 2 *
         * 0x100 = 0x46A300.
         */
        public static int getHeaderAddress(int bit) {
            return HEADER_FIRST_ADDRESS + HEADER_LENGTH * bit;
        }

        public int getBit() {
            return mBit;
        }

        public byte[] getData() {
            return mData;
        }

        /**
         * Little-endian int from bytes 167 to 170, the four bytes right after the first log-data
         * address. It is used as the start of lap reading and when resuming with no lap blocks
         * saved. A byte of 0x80 or more in the top position yields a negative int.
         */
        public int getFirstLapDataAddress() {
            if (mData == null || mData.length <= 7 + 163) {
                return 0;
            }
            return (mData[163 + 4] & 0xFF) | ((mData[163 + 5] & 0xFF) << 8) | ((mData[163 + 6] & 0xFF) << 16) | ((mData[163 + 7] & 0xFF) << 24);
        }

        /**
         * Little-endian int from bytes 163 to 166, used as the address of the first log block
         * requested for this log.
         */
        public int getFirstLogDataAddress() {
            if (mData == null || mData.length <= 166) {
                return 0;
            }
            return (mData[163] & 0xFF) | ((mData[164] & 0xFF) << 8) | ((mData[165] & 0xFF) << 16) | ((mData[166] & 0xFF) << 24);
        }

        /**
         * Year is a 16-bit little-endian value at bytes 149 and 150. Month, day, hour, minute and
         * second follow one byte each at bytes 151 to 155. Milliseconds come from whatever
         * getCommonCalendarUTC(0) returns, because set() leaves them untouched.
         */
        public Calendar getStartCalendar() {
            if (mData == null || mData.length <= 7 + 148) {
                return null;
            }
            int year = (mData[7 + 142] & 0xFF) | ((mData[7 + 143] & 0xFF) << 8);
            int month = (mData[7 + 144] & 0xFF);
            int day = (mData[7 + 145] & 0xFF);
            int hour = (mData[7 + 146] & 0xFF);
            int min = (mData[7 + 147] & 0xFF);
            int second = (mData[7 + 148] & 0xFF);
            Calendar cal = TimeCorrectInfo.getCommonCalendarUTC(0);
            // The stored month is 1-based, while Calendar months start at 0.
            cal.set(year, month - 1, day, hour, min, second);
            return cal;
        }

        /**
         * Lap data size as little-endian bytes 140 to 143. The top byte is widened to long, so a
         * value of 0x80000000 or more stays positive.
         */
        public long getTotalLapDataSize() {
            if (mData == null || mData.length <= 141) {
                return 0;
            }
            return (mData[140] & 0xFF) | ((mData[141] & 0xFF) << 8) | ((mData[142] & 0xFF) << 16) | ((long) (mData[143] & 0xFF) << 24);
        }

        /**
         * Log data size as little-endian bytes 132 to 135, widened to long like the lap size. It
         * is compared with the running sum of enabled block bytes to decide when to stop following
         * block links.
         */
        public long getTotalLogDataSize() {
            if (mData == null || mData.length <= 7 + 128) {
                return 0;
            }
            return (mData[7 + 125] & 0xFF) | ((mData[7 + 126] & 0xFF) << 8) | ((mData[7 + 127] & 0xFF) << 16) | ((long) (mData[7 + 128] & 0xFF) << 24);
        }

        /**
         * GPS data is present when bit 1 (mask 0x02) of byte 0 is clear. An empty or null array
         * counts as no GPS.
         */
        public boolean hasGpsData() {
            return mData != null && mData.length > 0 && (mData[0] & 0x02) == 0;
        }

        /**
         * Compares the seven raw start-time bytes (149 to 155) rather than Calendar objects. This
         * is how a stored interrupted header is matched to the same log in a fresh read, even if
         * its slot bit changed.
         */
        public boolean isEqualsStartCalendar(ActLogHeaderParser other) {
            if (mData == null || mData.length <= 7 + 148 || other.mData == null || other.mData.length <= 7 + 148) {
                return false;
            }
            // The loop condition i + 149 <= 155 runs i from 0 to 6, covering year, month, day,
            // hour, minute and second.
            for (int i = 0 ; i + 7 + 142 <= 7 + 148 ; i++) {
                if (mData[7 + 142 + i] != other.mData[7 + 142 + i]) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Wraps one 0x1000-byte data block. Bytes 0 to 15 form a block header and the payload starts
     * at offset 16. Activity and GPS blocks place the payload length and the next-block address at
     * different offsets, chosen by isGps in the constructor.
     */
    private static class BlockDataParser {
        /**
         * Length requested for every activity, lap and GPS block read.
         */
        private static final int BLOCK_DATA_LENGTH = 0x1000;
        private static final int INDEX_DATA_SIZE_ON_ACT = 1;
        private static final int INDEX_DATA_SIZE_ON_GPS = 0;

        private static final int INDEX_NEXT_BLOCK_FIRST_ON_ACT = 6;
        private static final int INDEX_NEXT_BLOCK_FIRST_ON_GPS = 5;

        /**
         * The raw decoded block as received, header included. It is null when a failed read
         * produced no data.
         */
        private final byte mData[];
        private final int mIndexDataSize;
        private final int mIndexNextBlockFirst;

        public BlockDataParser(byte data[], boolean isGps) {
            mData = data;
            mIndexDataSize = isGps ? INDEX_DATA_SIZE_ON_GPS : INDEX_DATA_SIZE_ON_ACT;
            mIndexNextBlockFirst = isGps ? INDEX_NEXT_BLOCK_FIRST_ON_GPS : INDEX_NEXT_BLOCK_FIRST_ON_ACT;
        }

        /**
         * Joins the raw blocks, headers included, in list order. Null blocks are skipped. The
         * array is grown and copied once per block.
         */
        public static byte[] getAllConnectedData(List<BlockDataParser> list) {
            byte allData[] = new byte[0];
            for (BlockDataParser parser : list) {
                if (parser.mData != null) {
                    int startIndex = allData.length;
                    allData = Arrays.copyOf(allData, startIndex + parser.mData.length);
                    System.arraycopy(parser.mData, 0, allData, startIndex, parser.mData.length);
                }
            }
            return allData;
        }

        /**
         * Joins only the payload of each block, as cut by getEnabledData. Example: payloads of 528
         * and 4080 bytes give a 4608-byte result. Each step reallocates, so the cost grows with
         * the total size.
         */
        public static byte[] getAllEnabledData(List<BlockDataParser> list) {
            byte allData[] = new byte[0];
            for (BlockDataParser parser : list) {
                byte enabledData[] = parser.getEnabledData();
                allData = Arrays.copyOf(allData, allData.length + enabledData.length);
                System.arraycopy(enabledData, 0, allData, allData.length - enabledData.length, enabledData.length);
            }
            return allData;
        }

        /**
         * Builds the whole joined array just to take its length. Every caller runs this again
         * after each new block.
         */
        public static int getAllEnabledDataSize(List<BlockDataParser> list) {
            return getAllEnabledData(list).length;
        }

        /**
         * Payload length is a 16-bit little-endian value at offset 1 (activity) or 0 (GPS).
         * Example: an activity block with bytes 0x10 and 0x02 at offsets 1 and 2 has length 0x0210
         * = 528, so bytes 16 to 543 are returned. A null or too-short block gives an empty array.
         */
        public byte[] getEnabledData() {
            if (mData == null || mData.length <= mIndexDataSize + 1) {
                return new byte[0];
            }
            int enableDataSize = (mData[mIndexDataSize] & 0xFF) | ((mData[mIndexDataSize + 1] & 0xFF) << 8);
            // At most length - 16 payload bytes exist. A claimed size above that (over 4080 for a
            // full block) is clamped, and Math.max keeps the size at 0 or more when the block is
            // shorter than 16 bytes.
            int maxDataSize = mData.length - 16;
            if (maxDataSize < enableDataSize) {
                Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver BlockDataParser - getEnabledData() warning data len. enableDataSize=" + enableDataSize + ", dataSize=" + maxDataSize);
                enableDataSize = Math.max(0, maxDataSize);
            }
            return Arrays.copyOfRange(mData, 16, enableDataSize + 16);
        }

        /**
         * Little-endian int at offset 6 (activity) or 5 (GPS). It returns 0 when hasNextBlock is
         * false, and callers that resume treat 0 as no further block.
         */
        public int getNextBlockAddress() {
            if (!hasNextBlock()) {
                return 0;
            }
            return (mData[mIndexNextBlockFirst] & 0xFF) | ((mData[mIndexNextBlockFirst + 1] & 0xFF) << 8) | ((mData[mIndexNextBlockFirst + 2] & 0xFF) << 16) | ((mData[mIndexNextBlockFirst + 3] & 0xFF) << 24);
        }

        /**
         * A null block or one too short to hold all four address bytes also ends the chain.
         */
        public boolean hasNextBlock() {
            // 0xFF を含むアドレスは次ブロックなしとみなす
            return mData != null && mData.length > mIndexNextBlockFirst + 3 &&
                    mData[mIndexNextBlockFirst] != (byte) 0xFF && mData[mIndexNextBlockFirst + 1] != (byte) 0xFF && mData[mIndexNextBlockFirst + 2] != (byte) 0xFF && mData[mIndexNextBlockFirst + 3] != (byte) 0xFF;
        }
    }

    /**
     * Wraps the 0x200-byte GPS header for one log, read with category 33 and keyed by the same
     * slot bit as the activity header. The fields are little-endian and the getters return 0 on a
     * short or null array.
     */
    private static class GpsLogHeaderParser {
        private static final int HEADER_FIRST_ADDRESS = 0x2000;
        private static final int HEADER_LENGTH = 0x200;

        private final int mBit;
        private final byte mData[];

        public GpsLogHeaderParser(int bit, byte data[]) {
            mBit = bit;
            mData = data;
        }

        /**
         * Example: bit 3 gives 0x2000 + 3 * 0x200 = 0x2600.
         */
        public static int getHeaderAddress(int bit) {
            return HEADER_FIRST_ADDRESS + HEADER_LENGTH * bit;
        }

        public int getBit() {
            return mBit;
        }

        public byte[] getData() {
            return mData;
        }

        /**
         * Little-endian int at bytes 275 to 278, where GPS block reading starts.
         */
        public int getFirstBlockAddress() {
            if (mData == null || mData.length <= 11 + 267)
                return 0;
            return (mData[11 + 264] & 0xFF) | ((mData[11 + 265] & 0xFF) << 8) | ((mData[11 + 266] & 0xFF) << 16) | ((mData[11 + 267] & 0xFF) << 24);
        }

        /**
         * Little-endian int at bytes 264 to 267. Zero makes startReceiveGpsLogData skip straight
         * to the end of the log.
         */
        public int getTotalLogDataCount() {
            if (mData == null || mData.length <= 267)
                return 0;
            return (mData[264] & 0xFF) | ((mData[265] & 0xFF) << 8) | ((mData[266] & 0xFF) << 16) | ((mData[267] & 0xFF) << 24);
        }

        /**
         * Little-endian bytes 260 to 263, with the top byte widened to long. GPS block reading
         * stops once the joined payload reaches this size.
         */
        public long getTotalLogDataSize() {
            if (mData == null || mData.length <= 263)
                return 0;
            return (mData[260] & 0xFF) | ((mData[261] & 0xFF) << 8) | ((mData[262] & 0xFF) << 16) | ((long) (mData[263] & 0xFF) << 24);
        }
    }

    /**
     * Rebuilds, from rows stored during an earlier run, the header and block lists of the one log
     * that was being downloaded. Type codes are the DATA_TYPE_* constants, and mDataNum is the
     * slot bit for headers or the block index for blocks.
     */
    private static class InterruptWatchData {
        private ActLogHeaderParser mActLogHeaderParser = null;
        private final List<BlockDataParser> mActLogBlockDataParserList = new ArrayList<>();
        private final List<BlockDataParser> mActLapBlockDataParserList = new ArrayList<>();
        private GpsLogHeaderParser mGpsLogHeaderParser = null;
        private final List<BlockDataParser> mGpsLogBlockDataParserList = new ArrayList<>();

        public InterruptWatchData(List<CasioLibDBHelper.WatchDataForInterruptionInfo> dbHelperInfoList) {
            // Sorts in place by type and then by number, so each block list is filled in index
            // order even if the rows came back unordered. It subtracts ints, which is fine for
            // small type codes and block indexes.
            Collections.sort(dbHelperInfoList, new Comparator<CasioLibDBHelper.WatchDataForInterruptionInfo>() {
                @Override
                public int compare(CasioLibDBHelper.WatchDataForInterruptionInfo o1, CasioLibDBHelper.WatchDataForInterruptionInfo o2) {
                    if (o1.mDataType != o2.mDataType) {
                        return o1.mDataType - o2.mDataType;
                    } else {
                        return o1.mDataNum - o2.mDataNum;
                    }
                }
            });

            // A second header of the same type replaces the first, with a warning. Rows of unknown
            // type are ignored.
            for (CasioLibDBHelper.WatchDataForInterruptionInfo dbHelperInfo : dbHelperInfoList) {
                if (dbHelperInfo.mDataType == DATA_TYPE_ACT_LOG_HEADER) {
                    if (mActLogHeaderParser != null) {
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver InterruptWatchData() ActLogHeaderParser is not null.");
                    }
                    mActLogHeaderParser = new ActLogHeaderParser(dbHelperInfo.mDataNum, dbHelperInfo.mData);
                } else if (dbHelperInfo.mDataType == DATA_TYPE_ACT_LOG_DATA) {
                    // A gap or duplicate in block numbers is only logged. The block is still
                    // appended, so the list position, not mDataNum, decides its place.
                    if (mActLogBlockDataParserList.size() != dbHelperInfo.mDataNum) {
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver InterruptWatchData() mismatch Act Log Block Data list size and data num. list=" + mActLogBlockDataParserList.size() + ", data-num=" + dbHelperInfo.mDataNum);
                    }
                    mActLogBlockDataParserList.add(new BlockDataParser(dbHelperInfo.mData, false));
                } else if (dbHelperInfo.mDataType == DATA_TYPE_ACT_LAP_DATA) {
                    if (mActLapBlockDataParserList.size() != dbHelperInfo.mDataNum) {
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver InterruptWatchData() mismatch Act Lap Block Data list size and data num. list=" + mActLapBlockDataParserList.size() + ", data-num=" + dbHelperInfo.mDataNum);
                    }
                    mActLapBlockDataParserList.add(new BlockDataParser(dbHelperInfo.mData, false));
                } else if (dbHelperInfo.mDataType == DATA_TYPE_GPS_LOG_HEADER) {
                    if (mGpsLogHeaderParser != null) {
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver InterruptWatchData() GpsLogHeaderParser is not null.");
                    }
                    mGpsLogHeaderParser = new GpsLogHeaderParser(dbHelperInfo.mDataNum, dbHelperInfo.mData);
                } else if (dbHelperInfo.mDataType == DATA_TYPE_GPS_LOG_DATA) {
                    if (mGpsLogBlockDataParserList.size() != dbHelperInfo.mDataNum) {
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver InterruptWatchData() mismatch GPS Log Block Data list size and data num. list=" + mGpsLogBlockDataParserList.size() + ", data-num=" + dbHelperInfo.mDataNum);
                    }
                    mGpsLogBlockDataParserList.add(new BlockDataParser(dbHelperInfo.mData, true));
                }
            }
        }
    }

    /**
     * Collects one read request. The watch sends chunks of mOneDataSize bytes plus a two-byte CRC,
     * split across notifications. Verified chunks are bit-inverted and placed in a sector buffer,
     * and accepted sectors are copied into mAllReceiveData. Without sectors, the whole request is
     * one sector that closes itself when full.
     */
    private class ReceiveData {
        /**
         * Chunk sizes before the CRC: 256 bytes for the group and activity headers, 512 for GPS
         * headers and for every block read.
         */
        private static final int DECODE_ONE_DATA_SIZE_256 = 0x100;
        private static final int DECODE_ONE_DATA_SIZE_512 = 0x200;

        /**
         * Final buffer sized to the requested length. mAllReceiveDataIndex counts the bytes
         * committed from accepted sectors.
         */
        private final byte mAllReceiveData[];

        private final int mSectorSize;
        private final int mOneDataSize;

        /**
         * Null between sectors. isSectorEnd reports that state, and registerReceivingData
         * allocates a new sector on the next chunk.
         */
        private byte mSectorData[] = null;
        private int mSectorDataIndex;

        /**
         * Bytes gathered since the last complete chunk. It is cleared after a chunk is accepted
         * and by onRestartSector, but kept after a CRC failure.
         */
        private byte mReceivingData[] = null;
        private int mAllReceiveDataIndex;
        private boolean mUseSector;

        /**
         * Single-sector form: the sector is as large as the whole request, so it is committed as
         * soon as it fills.
         */
        public ReceiveData(int dataLength, int oneDataSize) {
            this(dataLength, dataLength, oneDataSize, false);
        }

        /**
         * Sector form: sectors are committed only on the watch's sector-end notice, through
         * onSectorEnd.
         */
        public ReceiveData(int dataLength, int sectorSize, int oneDataSize) {
            this(dataLength, sectorSize, oneDataSize, true);
        }

        private ReceiveData(int dataLength, int sectorSize, int oneDataSize, boolean useSector) {
            mAllReceiveData = new byte[dataLength];
            mAllReceiveDataIndex = 0;

            mSectorSize = sectorSize;
            mOneDataSize = oneDataSize;
            this.mUseSector = useSector;
        }

        /**
         * Copies the first dataLength bytes of the current chunk into the sector and reports
         * progress. In single-sector mode it commits the sector once it is full.
         */
        private void registerReceivingData(int dataLength) {
            if (mSectorData == null) {
                mSectorData = new byte[mSectorSize];
                mSectorDataIndex = 0;
            }
            // A chunk longer than the space left is cut to fit. Example: with 1400 of 1500 sector
            // bytes used, a 512-byte chunk adds only 100 bytes.
            if (mSectorDataIndex + dataLength > mSectorData.length) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver.ReceiveData over data length. sectorIndex=" + mSectorDataIndex + ", dataLength=" + dataLength);
                dataLength = mSectorData.length - mSectorDataIndex;
            }
            System.arraycopy(mReceivingData, 0, mSectorData, mSectorDataIndex, dataLength);
            mSectorDataIndex += dataLength;
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver.ReceiveData inserted new sector data. index=" + mSectorDataIndex);
            // Progress adds the bytes from blocks finished earlier, the committed bytes of this
            // request and the bytes of the open sector.
            notifyWatchDataTransmitProgress(mTransDataLength + mAllReceiveDataIndex + mSectorDataIndex, mTotalDataLength);
            // Sector mode waits for the sector-end notice instead, where a short sector can be
            // rejected.
            if (!mUseSector && mSectorData.length <= mSectorDataIndex) {
                onSectorEnd();
            }
        }

        /**
         * Returns only the committed prefix. Bytes in an open sector are left out.
         */
        public byte[] getAllData() {
            return Arrays.copyOf(mAllReceiveData, mAllReceiveDataIndex);
        }

        /**
         * True once committed bytes fill the requested length.
         */
        public boolean isReceivedAllData() {
            return mAllReceiveData.length <= mAllReceiveDataIndex;
        }

        public boolean isSectorEnd() {
            return mSectorData == null;
        }

        /**
         * Appends a notification payload and, once a full chunk plus CRC is present, checks it and
         * registers it. It returns false only on a CRC mismatch. Partial chunks return true and
         * wait for more bytes.
         */
        public boolean onReceive(byte data[]) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver.ReceiveData onReceive() data length: " + data.length);
            if (mReceivingData == null) {
                mReceivingData = Arrays.copyOf(data, data.length);
            } else {
                int receivingDataLength = mReceivingData.length;
                mReceivingData = Arrays.copyOf(mReceivingData, receivingDataLength + data.length);
                System.arraycopy(data, 0, mReceivingData, receivingDataLength, data.length);
            }

            // データ終了チェック
            // 最後のバイト配列は2バイト。CRC計算では最後の2バイトを抜かし。
            int dataLength = mReceivingData.length - 2;
            // Example: with a 512-byte chunk size, notifications of 244, 244 and 26 bytes make 514
            // bytes, and 514 - 2 = 512 triggers the check. More than 512 bytes is only logged, and
            // all of them are passed on.
            if (dataLength >= mOneDataSize) {
                if (dataLength > mOneDataSize) {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver.ReceiveData invalid data length: " + dataLength);
                }
                // In debug mode a CRC of 0x00 0x00 skips the check, but the bytes are still
                // inverted.
                if (mDebugMode && mReceivingData[dataLength] == 0x00 && mReceivingData[dataLength + 1] == 0x00) {
                    Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver.ReceiveData no check crc on debug mode.");
                    for (int i = 0; i < dataLength; i++) {
                        // XOR with 0xFFFFFFFF, narrowed to a byte, flips every bit of each data
                        // byte. The two CRC bytes are left as they are, but registerReceivingData
                        // copies only dataLength bytes anyway.
                        mReceivingData[i] ^= 0xFFFFFFFF;
                    }
                } else {
                    // CRC計算
                    int crc = CalcCrcApi.crc(dataLength, mReceivingData);
                    // 照合と有効無効判定
                    if ((byte) (crc & 0xFF) != mReceivingData[dataLength] || (byte) ((crc >>> 8) & 0xFF) != mReceivingData[dataLength + 1]) {
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver.ReceiveData mismatch CRC. crc=" + crc + ", receive=" + CasioLibUtil.toHaxString(mReceivingData));
                        return false;
                    }
                    for (int i = 0; i < dataLength; i++)
                        mReceivingData[i] ^= 0xFFFFFFFF;
                }
                // registerReceivingData may commit the sector and send a progress notice before
                // the chunk buffer is cleared on the next line.
                registerReceivingData(dataLength);
                mReceivingData = null;
            }
            return true;
        }

        /**
         * Throws away the open sector and any partial chunk so the resent sector starts clean.
         * Committed sectors stay.
         */
        public void onRestartSector() {
            mSectorData = null;
            mSectorDataIndex = 0;
            mReceivingData = null;
        }

        /**
         * Commits the open sector if it is full, or if it fills the rest of the request. Example:
         * a 4096-byte block with 1500-byte sectors takes 1500, 1500, then a 1096-byte last sector
         * that is accepted because 3000 + 1096 reaches 4096. Any other short sector is rejected
         * and left open.
         */
        public boolean onSectorEnd() {
            if (mSectorData == null) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver.ReceiveData onSectorEnd() sector data is null.");
                return false;
            }
            if (mSectorData.length <= mSectorDataIndex || mAllReceiveData.length <= mAllReceiveDataIndex + mSectorDataIndex) {
                // Limiting the copy to the remaining space keeps the last, longer-than-needed
                // sector from running past the end of the final buffer.
                int dataSize = Math.min(mSectorData.length, mAllReceiveData.length - mAllReceiveDataIndex);
                System.arraycopy(mSectorData, 0, mAllReceiveData, mAllReceiveDataIndex, dataSize);
                mAllReceiveDataIndex += dataSize;
                mSectorData = null;
                mSectorDataIndex = 0;
                return true;
            } else {
                Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver.ReceiveData invalid sector size. sectorData.Len=" + mSectorData.length + ", sectorDataIndex=" + mSectorDataIndex + ", allData.Len=" + mAllReceiveData.length + ", allDataIndex=" + mAllReceiveDataIndex);
                return false;
            }
        }
    }

    /**
     * Plain holder for one stored download, in the order of the record chain built by
     * saveReceivedWatchDataInfo.
     */
    public static final class ActivityAndGpsLogInfo {
        public byte[] mActLogHeaderData;
        public byte[] mActLogData;
        public byte[] mActLapData;
        public byte[] mGpsLogHeaderData;
        public byte[] mGpsLogData;
    }

    /**
     * Bridges feature-service callbacks, which arrive on other threads, to the current stage. Each
     * write result is matched to the message its request registered beforehand, and notifications
     * are mapped from their kind or command to a message code. Missing matches become
     * MSG_INTERRUPT_ABNORMAL.
     */
    private class WatchFeatureServiceListener extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {
        /**
         * One slot shared by both CCC writes. Reading it resets it to MSG_INTERRUPT_ABNORMAL, so a
         * second or unexpected CCC result finds nothing and is dropped by the CCC callbacks.
         */
        private volatile int mOneTimeWriteCccCallbackMsg = MSG_INTERRUPT_ABNORMAL;
        /**
         * FIFO lists, so several data-request or convoy writes in flight are matched to their
         * results in the order they were issued.
         */
        private final List<Integer> mOneTimeWriteDataRequestSPCallbackMsgList = new ArrayList<>();
        private final List<Integer> mOneTimeWriteConvoyCallbackMsgMsgList = new ArrayList<>();
        private final Object mCallbackMsgLock = new Object();

        /**
         * Read and reset happen under one lock, so a result and a new request cannot see a
         * half-updated slot.
         */
        public int getOneTimeWriteCccCallbackMsg() {
            synchronized(mCallbackMsgLock) {
                int what = mOneTimeWriteCccCallbackMsg;
                mOneTimeWriteCccCallbackMsg = MSG_INTERRUPT_ABNORMAL;
                return what;
            }
        }

        /**
         * An empty queue means a write result arrived that no request expected, and the stage is
         * told to abort.
         */
        public int getOneTimeWriteConvoyCallbackMsg() {
            synchronized(mCallbackMsgLock) {
                if (!mOneTimeWriteConvoyCallbackMsgMsgList.isEmpty()) {
                    return mOneTimeWriteConvoyCallbackMsgMsgList.remove(0);
                }
                return MSG_INTERRUPT_ABNORMAL;
            }
        }

        public int getOneTimeWriteDataRequestSPCallbackMsg() {
            synchronized(mCallbackMsgLock) {
                if (!mOneTimeWriteDataRequestSPCallbackMsgList.isEmpty()) {
                    return mOneTimeWriteDataRequestSPCallbackMsgList.remove(0);
                }
                return MSG_INTERRUPT_ABNORMAL;
            }
        }

        /**
         * The convoy kind picks the message. Kinds not listed (1, 2 and others) become
         * MSG_INTERRUPT_ABNORMAL. The parsed ConvoyData rides along as msg.obj so the stage can
         * check its kind again and read its fields.
         */
        @Override
        public void onChangedConvoy(byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - onChangedConvoy value=" + CasioLibUtil.toHaxString(value));
            RemoteCasioWatchFeaturesService.ConvoyData data = new RemoteCasioWatchFeaturesService.ConvoyData(value);
            int what = MSG_INTERRUPT_ABNORMAL;
            switch (data.getKindOfData()) {
                case 0:
                    // 転送開始パラメータ
                    what = MSG_CHANGED_CONVOY_START_STATE;
                    break;
                case 3:
                    // 転送異常停止理由
                    what = MSG_CHANGED_CONVOY_FAIL_REASON;
                    break;
                case 4:
                    // コネクションパラメータ
                    what = MSG_CHANGED_CONVOY_CONNECTION_PARAMETER;
                    break;
                case 5:
                    // エアデータ
                    what = MSG_CHANGED_CONVOY_AIR_DATA;
                    break;
                case 6:
                    // カレントパラメータ2
                    what = MSG_CHANGED_CONVOY_CURRENT_PARAMETER_2;
                    break;
                case 7:
                    // ログステータスマネージャ
                    what = MSG_CHANGED_CONVOY_LOG_STATUS_MANAGER;
                    break;
            }
            // Status 0 is passed because a notification has no GATT status, so it is never turned
            // into a failure here.
            callHandler(0, what, data);
        }

        /**
         * Only commands 0, 6, 7 and 9 map to stage messages. Any other command aborts the current
         * stage.
         */
        @Override
        public void onChangedDataRequestSP(byte commands, byte categories, int address, int noOfData) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - onChangedDataRequestSP commands=" + commands + ", categories=" + categories);
            int what = MSG_INTERRUPT_ABNORMAL;
            switch (commands) {
                case 0:
                    // 準備完了
                    what = MSG_CHANGED_DRSP_START_TRANSACTION;
                    break;
                case 6:
                    // 再送要求
                    what = MSG_CHANGED_DRSP_RESTART_SECTOR;
                    break;
                case 7:
                    // 確認
                    what = MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END;
                    break;
                case 9:
                    // 全体確認OK
                    what = MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA;
                    break;
            }
            callHandler(0, what);
        }

        /**
         * The write status is passed through, so a failed convoy write becomes
         * MSG_INTERRUPT_ABNORMAL in callHandler.
         */
        @Override
        public void onWriteConvoy(int status) {
            int what = getOneTimeWriteConvoyCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - onWriteConvoy state=" + status + ", msg=" + what);
            callHandler(status, what);
        }

        /**
         * A result with nothing expected is ignored rather than treated as an error, unlike the
         * queued write callbacks.
         */
        @Override
        public void onWriteConvoyCcc(int status) {
            int what = getOneTimeWriteCccCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - onWriteConvoyCcc state=" + status + ", msg=" + what);
            if (what != MSG_INTERRUPT_ABNORMAL) {
                callHandler(status, what);
            }
        }

        /**
         * Takes the oldest expected message. If the queue was empty, the result is still forwarded
         * as MSG_INTERRUPT_ABNORMAL.
         */
        @Override
        public void onWriteDataRequestSP(int status) {
            int what = getOneTimeWriteDataRequestSPCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - onWriteDataRequestSP state=" + status + ", msg=" + what);

            if (what == MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION) {
                // 強制全体停止の書き込みは常に成功として扱う
                status = 0;
            }
            callHandler(status, what);
        }

        @Override
        public void onWriteDataRequestSPCcc(int status) {
            int what = getOneTimeWriteCccCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - onWriteDataRequestSPCcc state=" + status + ", msg=" + what);
            if (what != MSG_INTERRUPT_ABNORMAL) {
                callHandler(status, what);
            }
        }

        /**
         * Must be called before the write is issued, or a quick callback could find the slot
         * empty.
         */
        public void setOneTimeWriteCccCallbackMsg(int what) {
            synchronized(mCallbackMsgLock) {
                mOneTimeWriteCccCallbackMsg = what;
            }
        }

        public void setOneTimeWriteConvoyCallbackMsg(int what) {
            synchronized(mCallbackMsgLock) {
                mOneTimeWriteConvoyCallbackMsgMsgList.add(what);
            }
        }

        public void setOneTimeWriteDataRequestSPCallbackMsg(int what) {
            synchronized(mCallbackMsgLock) {
                mOneTimeWriteDataRequestSPCallbackMsgList.add(what);
            }
        }

        /**
         * Used by the callbacks that carry no payload.
         */
        private void callHandler(int status, int what) {
            callHandler(status, what, null);
        }

        /**
         * Any result removes the pending write timeout posted by the requestWrite methods, while
         * a MSG_INTERRUPT_ABNORMAL already queued by a stage stays. A non-zero GATT status
         * becomes MSG_INTERRUPT_ABNORMAL whatever message was expected. Nothing is posted before
         * the first stage handler exists.
         */
        private void callHandler(int status, int what, Object obj) {
            if (what == MSG_INTERRUPT_ABNORMAL) {
                Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - callHandler interrupt abnormal.");
            }
            Handler handler = mCurrentHandler;
            if (handler != null) {
                handler.removeMessages(MSG_INTERRUPT_ABNORMAL, WatchDataForQW3475LogReceiver.this);
                if (status == 0) {
                    if (obj == null) {
                        handler.sendEmptyMessage(what);
                    } else {
                        handler.sendMessage(handler.obtainMessage(what, obj));
                    }
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver is failed. what=" + what);
                    handler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                }
            }
        }
    }

    /**
     * Message codes 1 to 16 mark finished writes that this class requested, each tied to one
     * command or convoy kind.
     */
    private static final int MSG_FINISH_WRITE_DRSP_CCC_ENABLE = 1;
    private static final int MSG_FINISH_WRITE_DRSP_CCC_DISABLE = 2;
    private static final int MSG_FINISH_WRITE_CONVOY_CCC_ENABLE = 3;
    private static final int MSG_FINISH_WRITE_CONVOY_CCC_DISABLE = 4;
    private static final int MSG_FINISH_WRITE_DRSP_START_TRANSACTION = 5;
    private static final int MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION = 6;
    private static final int MSG_FINISH_WRITE_DRSP_END_TRANSACTION = 7;
    private static final int MSG_FINISH_WRITE_DRSP_RESTART_SECTOR = 8;
    private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END = 9;
    private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_FAIL = 10;
    private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_ALL_DATA = 11;

    private static final int MSG_FINISH_WRITE_CONVOY_START_STATE = 12;
    private static final int MSG_FINISH_WRITE_CONVOY_CONNECTION_PARAMETER = 13;
    private static final int MSG_FINISH_WRITE_CONVOY_CURRENT_PARAMETER_2 = 14;
    private static final int MSG_FINISH_WRITE_CONVOY_LOG_STATUS_MANAGER = 15;
    private static final int MSG_FINISH_WRITE_CONVOY_FAIL_REASON = 16;

    /**
     * Codes 50 to 59 mark notifications from the watch on the data-request and convoy channels.
     */
    private static final int MSG_CHANGED_DRSP_START_TRANSACTION = 50;
    private static final int MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END = 51;
    private static final int MSG_CHANGED_DRSP_RESTART_SECTOR = 52;
    private static final int MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA = 53;

    private static final int MSG_CHANGED_CONVOY_START_STATE = 54;
    private static final int MSG_CHANGED_CONVOY_CONNECTION_PARAMETER = 55;
    private static final int MSG_CHANGED_CONVOY_CURRENT_PARAMETER_2 = 56;
    private static final int MSG_CHANGED_CONVOY_AIR_DATA = 57;
    private static final int MSG_CHANGED_CONVOY_LOG_STATUS_MANAGER = 58;
    private static final int MSG_CHANGED_CONVOY_FAIL_REASON = 59;

    /**
     * Codes 90 to 92 carry the user's answer to the transfer prompt and its timeout.
     */
    private static final int MSG_USER_REQUEST_TIMEOUT = 90;
    private static final int MSG_USER_TRANS_START = 91;
    private static final int MSG_USER_TRANS_NOT_START = 92;
    /**
     * Every stage handler treats these two codes as its exit: a normal stop or an error. Write
     * timeouts post MSG_INTERRUPT_ABNORMAL with this receiver as msg.obj.
     */
    private static final int MSG_INTERRUPT_NORMAL = 98;
    private static final int MSG_INTERRUPT_ABNORMAL = 99;

    /**
     * Last part of each saved binary file name, picked by getFileNameSuffix.
     */
    private static final String NAME_STATE_SUCCESS = "success";
    private static final String NAME_STATE_FAIL = "fail";
    private static final String NAME_STATE_CANCEL = "cancel";

    /**
     * Middle parts of saved file names. %d is filled with the slot bit plus 1, so bit 0 is saved
     * as, for example, act_log1header.
     */
    private static final String NAME_DATA_ACT_GROUP_HEADER = "act_groupheader";
    private static final String NAME_DATA_ACT_HEADER_D = "act_log%dheader";
    private static final String NAME_DATA_ACT_LOG_DATA_D = "act_log%ddata";
    private static final String NAME_DATA_ACT_LAP_DATA_D = "act_log%dlap";
    private static final String NAME_DATA_GPS_HEADER_D = "gps_log%dheader";
    private static final String NAME_DATA_GPS_LOG_DATA_D = "gps_log%ddata";

    /**
     * Row types for the interruption table, also the sort key used in InterruptWatchData.
     */
    private static final int DATA_TYPE_ACT_LOG_HEADER = 1;
    private static final int DATA_TYPE_ACT_LOG_DATA = 2;
    private static final int DATA_TYPE_ACT_LAP_DATA = 3;
    private static final int DATA_TYPE_GPS_LOG_HEADER = 4;
    private static final int DATA_TYPE_GPS_LOG_DATA = 5;

    /**
     * 5 s wait for the watch's start-state or final confirmation, 10 s limit per GATT write
     * result, and 30 s for the user to answer the prompt.
     */
    private static final long WAIT_WATCH_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(5);
    private static final long BLE_RESULT_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(10);
    private static final long USER_REQUEST_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(30);

    /**
     * Format of the run's start time used in every file name of one download, for example
     * 202401011230 style digits.
     */
    private static final String START_TIME_FORMAT = "yyyyMMddHHmm";

    /**
     * Receives the user's answers. Events for another data type or another device are ignored.
     */
    private final GattClientService.WatchDataUserInterfaceBase mWatchDataUserInterface = new GattClientService.WatchDataUserInterfaceBase() {
        @Override
        public void onWatchDataTransmitAskResult(BluetoothDevice device, WatchDataManager.WatchDataType watchDataType, boolean isTransmit) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - onWatchDataTransmitAskResult() device=" + device + ", type=" + watchDataType + ", transmit=" + isTransmit);
            if (watchDataType != mWatchDataType) {
                return;
            }

            // The answer is posted to the current stage. Only the setup stage acts on it, and only
            // while its 30 s timeout is still pending.
            if (mDevice.equals(device)) {
                Handler handler = mCurrentHandler;
                if (handler != null) {
                    handler.sendEmptyMessage(isTransmit ? MSG_USER_TRANS_START : MSG_USER_TRANS_NOT_START);
                }
            }
        }

        @Override
        public void onWatchDataTransmitCancelRequest(BluetoothDevice device, WatchDataManager.WatchDataType watchDataType) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - onWatchDataTransmitCancelRequest() device=" + device + ", type=" + watchDataType);
            if (watchDataType != mWatchDataType) {
                return;
            }

            // Cancel only sets a flag. The receive stage checks it on the next air-data notice and
            // then stops with a normal interrupt.
            if (mDevice.equals(device)) {
                mUserCanceled = true;
            }
        }
    };

    /**
     * Set once in the constructor from the ConnectWatchClient. mWatchFeaturesService may be null,
     * which loadActAndGpsLog checks first.
     */
    private final GattClientService mGattClientService;
    private final ConnectWatchClient mConnectWatchClient;
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
    private final BluetoothDevice mDevice;
    private final CasioLibUtil.DeviceType mDeviceType;
    private final WatchDataManager.WatchDataType mWatchDataType;
    private final String mModuleId;
    private final IOnFinishListener mCallback;
    /**
     * True when started through the package-private constructor with onConfiguration set. The user
     * prompt is then skipped and the transfer starts right away.
     */
    private final boolean mOnConfiguration;

    /**
     * Read from prefs at construction. It allows all-zero CRCs in ReceiveData and skips resuming
     * interrupted data.
     */
    private final boolean mDebugMode;

    /**
     * Handler of the stage now running. Each stage replaces it, and callbacks read it on their own
     * threads, hence volatile. Messages already queued on an earlier handler still go to that
     * handler.
     */
    private volatile Handler mCurrentHandler = null;
    /**
     * Looper of the thread started in loadActAndGpsLog. Every stage handler is built on it, and
     * finish() quits it.
     */
    private volatile Looper mHandlerThreadLooper;
    private WatchFeatureServiceListener mWatchFeatureServiceListener = new WatchFeatureServiceListener();

    /**
     * Set when the token task runs and used to build file names. Both stay fixed for the rest of
     * the run.
     */
    private String mWatchName;
    private String mStartTimeStr;

    /**
     * Last current-parameter convoy read during setup. Its MTU and sector size are used by every
     * later read, so no read may start before setup succeeds.
     */
    private RemoteCasioWatchFeaturesService.ConvoyData mCurrentParameterData = null;
    /**
     * Set after the group header arrives and cleared in finish(). startReceiveActLogHeader fails
     * any bit if it is null.
     */
    private ActLogGroupHeaderParser mActLogGroupHeaderParser = null;
    /**
     * Headers of logs still to download. They are sorted by start time before data reading, and
     * the interrupted log is matched against them.
     */
    private final List<ActLogHeaderParser> mActLogHeaderParserList = new ArrayList<>();
    /**
     * Blocks of the log now being read. They are cleared at the start of each log and preloaded
     * with stored blocks when resuming. onActivityAndGpsLogReceived joins them.
     */
    private final List<BlockDataParser> mCurrentActLogBlockDataParserList = new ArrayList<>();
    private final List<BlockDataParser> mCurrentActLapBlockDataParserList = new ArrayList<>();
    private GpsLogHeaderParser mCurrentGpsLogHeaderParser = null;
    private final List<BlockDataParser> mCurrentGpsLogBlockDataParserList = new ArrayList<>();
    /**
     * mTotalDataLength is the estimate used for progress. mTransDataLength sums the raw block
     * lengths received, including resumed ones, and the close sequence compares the two.
     */
    private long mTotalDataLength = 0;
    private long mTransDataLength = 0;
    /**
     * Last percent sent, reused when a cancel is reported.
     */
    private int mLastNotifyProgress = 0;
    private volatile boolean mUserCanceled = false;
    /**
     * Ensures only one completion notice per run. The first notifier wins, and finish() cannot
     * send a second one.
     */
    private volatile boolean mNotifyCompleteEvent = false;

    /**
     * Set when setup changed the connection parameter. The close sequence then writes the
     * parameters back before ending the transaction.
     */
    private boolean mIsNeedChangeConnectionParameterOnCloseSequence = false;

    /**
     * Per-sequence report object, created by setup and reused by later stages. Each read records
     * its category and MTU in it.
     */
    private volatile WatchDataSequenceResultInfo mResultInfo = null;

    /**
     * Held from the token task until finish() releases it.
     */
    private ConnectWatchClient.ConnectionProcessToken mConnectionProcessToken = null;

    public WatchDataForQW3475LogReceiver(GattClientService gattClientService, ConnectWatchClient connectWatchClient, IOnFinishListener callback) {
        this(gattClientService, connectWatchClient, callback, false);
    }

    /**
     * The data type depends on the device: GBD_100 and GBX_100 use the QW3481 type, and every
     * other device uses QW3475. The watch info must exist for this device, since its module ID is
     * read here.
     */
    WatchDataForQW3475LogReceiver(GattClientService service, ConnectWatchClient client, IOnFinishListener callback, boolean onConfiguration) {
        mGattClientService = service;
        mConnectWatchClient = client;
        mWatchFeaturesService = mConnectWatchClient.getCasioWatchFeaturesService();
        mDevice = mConnectWatchClient.getDevice();
        mDeviceType = mConnectWatchClient.getDeviceType();
        if (mDeviceType == CasioLibUtil.DeviceType.GBD_100 || mDeviceType == CasioLibUtil.DeviceType.GBX_100) {
            mWatchDataType = WatchDataManager.WatchDataType.ACTIVITY_AND_GPS_LOG_QW3481;
        } else {
            mWatchDataType = WatchDataManager.WatchDataType.ACTIVITY_AND_GPS_LOG_QW3475;
        }
        mModuleId = mGattClientService.getWatchInfo(mDevice).getModuleId();
        mCallback = callback;
        mOnConfiguration = onConfiguration;
        mDebugMode = CasioLibPrefs.isWatchDataTransmitDebugMode(mGattClientService, mWatchDataType);
    }

    /**
     * Walks a stored chain of linked records in the order header, log, lap, GPS header, GPS log. A
     * null link makes that entry and all later ones null.
     */
    public static ActivityAndGpsLogInfo convertReceivedActivityAndGpsLogInfo(CasioLibDBHelper.ReceivedWatchDataInfo info) {
        CasioLibDBHelper.ReceivedWatchDataInfo actLogDataInfo = info == null ? null : info.mLinkedDataInfo;
        CasioLibDBHelper.ReceivedWatchDataInfo actLapDataInfo = actLogDataInfo == null ? null : actLogDataInfo.mLinkedDataInfo;
        CasioLibDBHelper.ReceivedWatchDataInfo gpsLogHeaderDataInfo = actLapDataInfo == null ? null : actLapDataInfo.mLinkedDataInfo;
        CasioLibDBHelper.ReceivedWatchDataInfo gpsLogDataInfo = gpsLogHeaderDataInfo == null ? null : gpsLogHeaderDataInfo.mLinkedDataInfo;

        ActivityAndGpsLogInfo logInfo = new ActivityAndGpsLogInfo();
        logInfo.mActLogHeaderData = info == null ? null : info.mData;
        logInfo.mActLogData = actLogDataInfo == null ? null : actLogDataInfo.mData;
        logInfo.mActLapData = actLapDataInfo == null ? null : actLapDataInfo.mData;
        logInfo.mGpsLogHeaderData = gpsLogHeaderDataInfo == null ? null : gpsLogHeaderDataInfo.mData;
        logInfo.mGpsLogData = gpsLogDataInfo == null ? null : gpsLogDataInfo.mData;
        return logInfo;
    }

    private WatchInfo getWatchInfo() {
        return mGattClientService.getWatchInfo(mDevice);
    }

    /**
     * Example: a watch named W started at 202401011230 gives W_202401011230.
     */
    private String getFileNamePrefix() {
        return mWatchName + "_" + mStartTimeStr;
    }

    /**
     * A failed part is named cancel instead of fail when the user had cancelled.
     */
    private String getFileNameSuffix(String dataName, boolean success) {
        return "_" + dataName + "_" + (success ? NAME_STATE_SUCCESS : mUserCanceled ? NAME_STATE_CANCEL : NAME_STATE_FAIL);
    }

    private void updateWatchInfo(WatchInfo watchInfo) {
        mGattClientService.updateWatchInfo(watchInfo);
    }

    /**
     * Sends a completion notice only if no stage has sent one yet, then stops the handler thread
     * and unregisters both listeners. It releases the token and reports to the caller. It must run
     * only after loadActAndGpsLog's token task, since it quits mHandlerThreadLooper.
     */
    private void finish(boolean success) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - finish() success=" + success);
        notifyWatchDataTransmitCompleted(success, false, -1);
        mActLogGroupHeaderParser = null;
        // Quitting drops any pending stage messages, including leftover timeouts.
        mHandlerThreadLooper.quit();
        mGattClientService.removeWatchDataUserInterface(mWatchDataUserInterface);
        mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
        if (mConnectionProcessToken != null) {
            mConnectionProcessToken.releaseToken();
            mConnectionProcessToken = null;
        }
        mCallback.onFinish(success);
    }

    /**
     * Stores the five parts as a chain of five linked records. Only the first gets the data type.
     * Null parts are stored as records with null data.
     */
    private long saveReceivedWatchDataInfo(byte[] s1, byte[] s2, byte[] s3, byte[] s4, byte[] s5) {
        final String deviceAddress = mDevice.getAddress();

        CasioLibDBHelper.ReceivedWatchDataInfo info1 = new CasioLibDBHelper.ReceivedWatchDataInfo();
        info1.mDeviceAddress = deviceAddress;
        info1.mDataType = mWatchDataType;
        info1.mData = s1;

        CasioLibDBHelper.ReceivedWatchDataInfo info2 = new CasioLibDBHelper.ReceivedWatchDataInfo();
        info2.mDeviceAddress = deviceAddress;
        info2.mData = s2;

        CasioLibDBHelper.ReceivedWatchDataInfo info3 = new CasioLibDBHelper.ReceivedWatchDataInfo();
        info3.mDeviceAddress = deviceAddress;
        info3.mData = s3;

        CasioLibDBHelper.ReceivedWatchDataInfo info4 = new CasioLibDBHelper.ReceivedWatchDataInfo();
        info4.mDeviceAddress = deviceAddress;
        info4.mData = s4;

        CasioLibDBHelper.ReceivedWatchDataInfo info5 = new CasioLibDBHelper.ReceivedWatchDataInfo();
        info5.mDeviceAddress = deviceAddress;
        info5.mData = s5;

        info1.mLinkedDataInfo = info2;
        info2.mLinkedDataInfo = info3;
        info3.mLinkedDataInfo = info4;
        info4.mLinkedDataInfo = info5;

        CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
        dbHelper.insertReceivedWatchDataInfo(info1);
        // mDataNo is read back after the insert, so the value comes from
        // insertReceivedWatchDataInfo.
        return info1.mDataNo;
    }

    private CasioLibDBHelper getDBHelper() {
        return CasioLib.getInstance().getDBHelper();
    }

    /**
     * アクティビティ＆GPSのログファイルをリクエストします。
     * 処理はBLEスレッドとは異なるワーカースレッドで行います。
     */
    public void loadActAndGpsLog() {
        // Without the feature service nothing can be written, so the caller is told at once and no
        // thread or token is created.
        if (mWatchFeaturesService == null) {
            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - loadActAndGpsLog() not found CASIO Watch Features Service.");
            mCallback.onFinish(false);
            return;
        }

        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - loadActAndGpsLog() post");

        // The real work waits for a connection-process token, so it does not overlap other
        // processes that use the same connection.
        mConnectWatchClient.requestConnectionProcessToken(ConnectWatchClient.ConnectionProcessTokenType.WATCH_DATA_FOR_QW3475_LOG_RECEIVER, new ConnectWatchClient.ConnectionProcessTokenTask() {
            @Override
            protected void run(ConnectWatchClient.ConnectionProcessToken token) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - loadActAndGpsLog() run");
                mConnectionProcessToken = token;

                // One thread per run. Every stage handler, and every callback chain started from a
                // handler, runs on it.
                HandlerThread thread = new HandlerThread("watchdata-qw3475-receiver-handler");
                thread.start();
                mHandlerThreadLooper = thread.getLooper();
                mGattClientService.addWatchDataUserInterface(mWatchDataUserInterface);
                mWatchFeaturesService.addListener(mWatchFeatureServiceListener);

                mWatchName = getWatchInfo().getName();
                // Taken once, so every file saved in this run shares one prefix.
                mStartTimeStr = DateFormat.format(START_TIME_FORMAT, TimeCorrectInfo.getCommonCalendar()).toString();

                // The download begins only after the liveness check reports the watch alive.
                requestLiveCheck();
            }
        });
    }

    /**
     * The mNotifyCompleteEvent guard makes this a one-shot. A later call, for example from
     * finish(), does nothing after the first.
     */
    private void notifyWatchDataTransmitCompleted(boolean success, boolean showFailPopup, int failReason) {
        if (mNotifyCompleteEvent) {
            return;
        }
        mNotifyCompleteEvent = true;
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - notifyWatchDataTransmitCompleted() success=" + success + ", showPopup=" + showFailPopup + ", reason=" + failReason);
        mGattClientService.notifyWatchDataTransmitCompleted(mDevice, mWatchDataType, success, showFailPopup, failReason, null);
    }

    /**
     * Example: write 6144 and total 20480 give 614400 / 20480 = 30 percent. The result is clamped
     * to 0 to 100, and a total of 0 or less sends nothing.
     */
    private void notifyWatchDataTransmitProgress(long write, long totalSize) {
        if (totalSize <= 0) {
            return;
        }
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - notifyWatchDataTransmitProgress() write=" + write + ", totalSize=" + totalSize);
        int percent = (int) (write * 100 / totalSize);
        percent = Math.min(Math.max(0, percent), 100);
        notifyWatchDataTransmitProgress(percent, false);
    }

    private void notifyWatchDataTransmitProgress(int percent, boolean canceled) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - notifyWatchDataTransmitProgress() progress=" + percent + ", canceled=" + canceled);
        mLastNotifyProgress = percent;
        mGattClientService.notifyWatchDataTransmitProgressUpdated(mDevice, mWatchDataType, percent, canceled);
    }

    private void notifyActivityAndGpsLogReceived(byte[] actLogHeaderData, byte[] actLogData, byte[] actLapData, byte[] gpsHeaderData, byte[] gpsLogData) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - notifyActivityAndGpsLogReceived() actLogHeaderData=" + CasioLibUtil.toHaxString(actLogHeaderData));
        mGattClientService.notifyActivityAndGpsLogReceived(mDevice, actLogHeaderData, actLogData, actLapData, gpsHeaderData, gpsLogData);
    }

    // GATT通信(AirData)
    private void requestLiveCheck() {
        // A one-shot listener. It removes itself on the result, then either starts the transfer or
        // ends the run with false.
        mGattClientService.addOnExtraBleEventListener(new IOnExtraBleEventListener() {
            @Override
            public void onGtsUpdated(boolean isSuccess) {
            }

            @Override
            public void onUpdateTimeConnectionLogHistory(BluetoothDevice device, List<Calendar> calendarList, int distance, boolean weakOnly) {
            }

            @Override
            public void onLiveCheckRequest() {
            }

            @Override
            public void onSetLiveCheckResult(boolean alive) {
                Log.d(Log.Tag.OTHER, "WatchDataForQW3475LogReceiver onSetLiveCheckResult() alive=" + alive);
                mGattClientService.removeOnExtraBleEventListener(this);
                if (alive) {
                    startActAndGpsLog();
                } else {
                    finish(false);
                }
            }

            @Override
            public void onScheduleTimerScheduleUpdated(BluetoothDevice device, boolean success) {

            }

            @Override
            public void onFixedKindsOfConnection(BluetoothDevice device, Calendar connectTime, int mKindOfConnection, boolean mIsMoving) {

            }

            @Override
            public void onNotificationChanged() {

            }

            @Override
            public void onAppTimeZoneChanged(IOnExtraBleEventListener.ChangeTimeZoneType type, CityInfo cityInfo) {

            }
        });
        // The request goes out after the listener is registered, so the result cannot be missed.
        mGattClientService.notifyOnLiveCheckRequest();
    }

    /**
     * Enables or disables data-request notifications and waits for the write result through the
     * one CCC slot.
     */
    private void requestWriteDataRequestSPCcc(boolean isEnable) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - requestWriteDataRequestSPCcc() enable=" + isEnable);
        int what = isEnable ? MSG_FINISH_WRITE_DRSP_CCC_ENABLE : MSG_FINISH_WRITE_DRSP_CCC_DISABLE;
        Handler handler = mCurrentHandler;
        // The expected message is registered before the write starts, so a result that arrives at
        // once still finds it.
        mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(what);
        mWatchFeaturesService.writeEnabledCasioDataRequestSPNotification(isEnable);
        // If the result message is already queued, callHandler has already run and cleared
        // timeouts, so no new 10 s timeout is posted.
        if (!handler.hasMessages(what)) {
            handler.sendMessageDelayed(handler.obtainMessage(MSG_INTERRUPT_ABNORMAL, this), BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Same pattern as requestWriteDataRequestSPCcc, but for convoy notifications.
     */
    private void requestWriteConvoyCcc(boolean isEnable) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - requestWriteConvoyCcc() enable=" + isEnable);
        int what = isEnable ? MSG_FINISH_WRITE_CONVOY_CCC_ENABLE : MSG_FINISH_WRITE_CONVOY_CCC_DISABLE;
        Handler handler = mCurrentHandler;
        mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(what);
        mWatchFeaturesService.writeEnabledCasioConvoyNotification(isEnable);
        if (!handler.hasMessages(what)) {
            handler.sendMessageDelayed(handler.obtainMessage(MSG_INTERRUPT_ABNORMAL, this), BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Short form for commands that carry no address or length.
     */
    private void requestWriteDataRequestSP(byte command, byte categories) {
        requestWriteDataRequestSP(command, categories, 0, 0);
    }

    /**
     * Maps the command to the write-result message the current stage waits for, registers it,
     * writes it and arms a 10 s timeout. An unknown command aborts the current stage at once,
     * without a write.
     */
    private void requestWriteDataRequestSP(byte command, byte categories, int address, int length) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - requestWriteWFSDataRequestSP() commands=" + command);
        Handler handler = mCurrentHandler;
        int what;

        switch (command) {
            case 0:
                // 転送準備
                what = MSG_FINISH_WRITE_DRSP_START_TRANSACTION;
                break;

            case 3:
                // 強制全体停止
                what = MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION;
                // For the abort command, categories 0x1F, 0x20, 0x0E and 0x10 are sent as 0x1C,
                // the category used by the main setup. Other categories go out as they are.
                if (categories == 0x1F || categories == 0x20 || categories == 0x0E || categories == 0x10) {
                    categories = 0x1C;
                }
                break;

            case 4:
                // 全体終了
                what = MSG_FINISH_WRITE_DRSP_END_TRANSACTION;
                break;

            case 6:
                // 再送
                what = MSG_FINISH_WRITE_DRSP_RESTART_SECTOR;
                break;

            case 7:
                // 確認
                what = MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END;
                break;

            case 8:
                // 確認NG
                what = MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_FAIL;
                break;

            case 9:
                // 全体確認
                what = MSG_FINISH_WRITE_DRSP_CONFIRMATION_ALL_DATA;
                break;

            default:
                Log.w(Log.Tag.BLUETOOTH, "unknown commands. commands=" + command);
                handler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                return;
        }

        // Queued rather than slotted, so results of several data-request writes are matched in
        // order.
        mWatchFeatureServiceListener.setOneTimeWriteDataRequestSPCallbackMsg(what);
        mWatchFeaturesService.writeCasioDataRequestSP(command, categories, address, length);
        if (!handler.hasMessages(what)) {
            handler.sendMessageDelayed(handler.obtainMessage(MSG_INTERRUPT_ABNORMAL, this), BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Same pattern as requestWriteDataRequestSP for convoy writes. The expected message comes from
     * the ConvoyData kind, and kind 5 or any other kind not listed aborts.
     */
    private void requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData data) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - requestWriteConvoy() data=" + CasioLibUtil.toHaxString(data.getData()));
        Handler handler = mCurrentHandler;
        int what;

        switch (data.getKindOfData()) {
            case 0:
                // 開始パラメータ
                what = MSG_FINISH_WRITE_CONVOY_START_STATE;
                break;

            case 3:
                // 転送異常停止理由
                what = MSG_FINISH_WRITE_CONVOY_FAIL_REASON;
                break;

            case 4:
                // コネクションパラメータ
                what = MSG_FINISH_WRITE_CONVOY_CONNECTION_PARAMETER;
                break;

            case 6:
                // カレントパラメータ2
                what = MSG_FINISH_WRITE_CONVOY_CURRENT_PARAMETER_2;
                break;

            case 7:
                // ログステータスマネージャ
                what = MSG_FINISH_WRITE_CONVOY_LOG_STATUS_MANAGER;
                break;

            default:
                Log.w(Log.Tag.BLUETOOTH, "unknown kindOfData. kindOfData=" + data.getKindOfData());
                handler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                return;
        }
        mWatchFeatureServiceListener.setOneTimeWriteConvoyCallbackMsg(what);
        mWatchFeaturesService.writeCasioConvoy(data.getData());
        if (!handler.hasMessages(what)) {
            handler.sendMessageDelayed(handler.obtainMessage(MSG_INTERRUPT_ABNORMAL, this), BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Tells the app the transfer has started, runs setup with category 28, and on success moves on
     * to the group header.
     */
    private void startActAndGpsLog() {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startActAndGpsLog() debug=" + mDebugMode);

        mGattClientService.notifyWatchDataTransmitStarted(mDevice, mWatchDataType);

        // アクティビティおよびGPSログ転送準備
        startReadyToTransDataSequence(new IOnFinishListener() {
            @Override
            public void onFinish(boolean success) {
                // The result info closes its current air-data entry whether setup succeeded or
                // not.
                mResultInfo.finishWriteAirData();
                if (success) {
                    startReceiveActLogGroupHeaderData();
                } else {
                    // startReadyToTransDataSequence()にてすでにclose済み
                    finish(false);
                }
            }
        });
    }

    /**
     * Setup stage. It enables data-request and convoy notifications, sends a start-transaction
     * request, then checks the watch's start state. After the user agrees (or in configuration
     * mode) it raises the connection parameter and reads the current parameters. Success stores
     * them in mCurrentParameterData.
     */
    private void startReadyToTransDataSequence(final IOnFinishListener callback) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToTransDataSequence().");

        // A fresh result object for the run, registered with the analytics server for this device.
        mResultInfo = new WatchDataSequenceResultInfo(mGattClientService, mDeviceType);
        mResultInfo.startWriteAirData((byte) 28);
        mGattClientService.getAnalyticsServer().setAirDataSequenceResultInfo(mDevice, mResultInfo);

        // Each stage installs its own handler, so messages meant for earlier stages cannot reach
        // this one.
        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            // The first connection-parameter notice follows the "no change" write and leads to the
            // Android parameter write. The second leads to the current-parameter read.
            private boolean mWriteConvoyConnectionParameterNotChange;
            // The first current-parameter notice is written back to the watch as received. The
            // second is the one kept.
            private boolean mWriteConvoyCurrentParameter2All0;
            private boolean mClose = false;

            @Override
            public void handleMessage(Message msg) {
                // After a stage hands control on, its own leftover messages, such as old timeouts,
                // are ignored.
                if (mClose) {
                    return;
                }
                Object obj = msg.obj;
                switch (msg.what) {
                    // Write order: data-request CCC, then convoy CCC, then start transaction with
                    // category 28.
                    case MSG_FINISH_WRITE_DRSP_CCC_ENABLE:
                        requestWriteConvoyCcc(true);
                        break;

                    case MSG_FINISH_WRITE_CONVOY_CCC_ENABLE:
                        requestWriteDataRequestSP((byte) 0, (byte) 28);
                        break;

                    // The start-state request goes out together with a 5 s normal-interrupt timer,
                    // which a start-state notice cancels.
                    case MSG_FINISH_WRITE_DRSP_START_TRANSACTION:
                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromStartState());
                        sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
                        break;

                    // The watch is ready. Outside configuration mode the user is asked first, with
                    // a 30 s limit.
                    case MSG_CHANGED_DRSP_START_TRANSACTION:
                        if (!mOnConfiguration) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - notifyAirDataUpdateAsked()");
                            mGattClientService.notifyWatchDataTransmitAsked(mDevice, mWatchDataType);
                            sendEmptyMessageDelayed(MSG_USER_REQUEST_TIMEOUT, USER_REQUEST_TIMEOUT_TIME);
                            break;
                        }
                        notifyWatchDataTransmitProgress(0, false);
                        mWriteConvoyConnectionParameterNotChange = true;
                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForNotChange());
                        break;

                    // An answer is used only while the prompt's timeout is still queued. A late
                    // answer, or one meant for another stage, is dropped.
                    case MSG_USER_TRANS_START:
                        if (!hasMessages(MSG_USER_REQUEST_TIMEOUT)) {
                            return;
                        }
                        removeMessages(MSG_USER_REQUEST_TIMEOUT);
                        notifyWatchDataTransmitProgress(0, false);
                        mWriteConvoyConnectionParameterNotChange = true;
                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForNotChange());
                        break;

                    // A refusal ends setup as a user cancel, through the normal interrupt path.
                    case MSG_USER_TRANS_NOT_START:
                        if (!hasMessages(MSG_USER_REQUEST_TIMEOUT)) {
                            return;
                        }
                        mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.USER_CANCEL);
                        removeMessages(MSG_USER_REQUEST_TIMEOUT);
                        sendEmptyMessage(MSG_INTERRUPT_NORMAL);
                        break;

                    // The completion notice is sent here without a popup. The later finish()
                    // cannot send a second one.
                    case MSG_USER_REQUEST_TIMEOUT:
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - notifyWatchDataTransmitCompleted() user_request_timeout");
                        notifyWatchDataTransmitCompleted(false, false, -1);
                        sendEmptyMessage(MSG_INTERRUPT_NORMAL);
                        break;

                    // The start-state notice cancels the 5 s timer. State 0 means the stage waits
                    // for the watch's start-transaction notice.
                    case MSG_CHANGED_CONVOY_START_STATE: {
                        removeMessages(MSG_INTERRUPT_NORMAL);
                        RemoteCasioWatchFeaturesService.ConvoyData data = null;
                        if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                            data = (RemoteCasioWatchFeaturesService.ConvoyData) obj;
                        }
                        if (data == null || data.getKindOfData() != 0) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToTransDataSequence() invalid start state data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }

                        mResultInfo.setStartStateReason(data.getStartReason());
                        if (data.getStartState() == 0) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToTransDataSequence() start state ok. wait for start transaction.");
                            return;
                        }

                        byte startReason = data.getStartReason();
                        // For start reasons 1 and 2 the stored warning time is updated when its
                        // day is not today in GTS time. The failure notice passes the reason and
                        // shows a popup only on the first such day.
                        if (startReason == 0x01 || startReason == 0x02) {
                            // 関連するログのログ読み込み日時がGTS時刻の日付ではない場合は更新する
                            WatchInfo watchInfo = getWatchInfo();
                            WatchInfo.TimeDataType timeType = WatchInfo.TimeDataType.NOTIFY_LOG_AND_POINT_MEMORY_DATA_WARNING_FOR_APP;
                            boolean isToday = CasioLibUtil.isTodayOnGtsTime(watchInfo.getTime(timeType));
                            if (!isToday) {
                                watchInfo.setTime(timeType, TimeCorrectInfo.getInstance().currentTimeMillis());
                                updateWatchInfo(watchInfo);
                            }
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - notifyAirDataCannotUpdated() isToday=" + isToday);
                            notifyWatchDataTransmitCompleted(false, !isToday, startReason);
                        }
                        // Any non-zero start state ends setup with a normal interrupt, whatever
                        // the reason.
                        sendEmptyMessage(MSG_INTERRUPT_NORMAL);
                        break;
                    }

                    // The first notice raises the parameter with value 15000 and marks that the
                    // close sequence must write it back. The second notice moves on to the
                    // current-parameter exchange.
                    case MSG_CHANGED_CONVOY_CONNECTION_PARAMETER:
                        if (mWriteConvoyConnectionParameterNotChange) {
                            mWriteConvoyConnectionParameterNotChange = false;
                            mIsNeedChangeConnectionParameterOnCloseSequence = true;
                            requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForAndroid(15000));
                        } else {
                            mWriteConvoyCurrentParameter2All0 = true;
                            requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromCurrentParameter2());
                        }
                        break;

                    // An MTU of 0 or less or a negative sector size is rejected as invalid. The
                    // MTU is recorded even for the first notice.
                    case MSG_CHANGED_CONVOY_CURRENT_PARAMETER_2: {
                        RemoteCasioWatchFeaturesService.ConvoyData data = null;
                        if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                            data = (RemoteCasioWatchFeaturesService.ConvoyData) obj;
                        }
                        if (data == null || data.getKindOfData() != 6 || data.getCurrentParameterMtuSize() <= 0 || data.getCurrentParameterDataSizeOf1Sector() < 0) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToTransDataSequence() invalid current parameter data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }
                        mResultInfo.setMtuSize(data.getCurrentParameterMtuSize());
                        // The first current-parameter notice is written back as received. Only the
                        // watch's next notice is kept.
                        if (mWriteConvoyCurrentParameter2All0) {
                            mWriteConvoyCurrentParameter2All0 = false;
                            requestWriteConvoy(data);
                            return;
                        }
                        // Later reads take the MTU and the sector size from this data.
                        mCurrentParameterData = data;
                        mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                        callback.onFinish(true);
                        break;
                    }

                    // A fail-reason notice from the watch closes without writing a fail reason
                    // back. Reason "no issue" counts as a normal interrupt and also marks the
                    // sequence as aborted.
                    case MSG_CHANGED_CONVOY_FAIL_REASON: {
                        RemoteCasioWatchFeaturesService.ConvoyData failData = null;
                        if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                            failData = (RemoteCasioWatchFeaturesService.ConvoyData) obj;
                        }
                        if (failData == null || failData.getKindOfData() != 3) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToTransDataSequence() invalid fail reason data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }
                        if (failData.isFailReasonNoIssue()) {
                            mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                        }
                        // mClose is set before the close sequence replaces mCurrentHandler, so any
                        // leftover message here is ignored.
                        mClose = true;
                        startCloseSequence(callback, failData.isFailReasonNoIssue() ? CloseType.INTERRUPT_NORMAL : CloseType.INTERRUPT_ABNORMAL, false);
                        break;
                    }

                    // Normal interrupts close with a fail-reason write that marks the stop as
                    // normal.
                    case MSG_INTERRUPT_NORMAL:
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToTransDataSequence() interrupt normal.");
                        mClose = true;
                        mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                        startCloseSequence(callback, CloseType.INTERRUPT_NORMAL, true);
                        break;

                    // Errors and write timeouts close with a fail-reason write that marks the stop
                    // as abnormal. The sequence result is left as it was.
                    case MSG_INTERRUPT_ABNORMAL:
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToTransDataSequence() interrupt abnormal.");
                        mClose = true;
                        startCloseSequence(callback, CloseType.INTERRUPT_ABNORMAL, true);
                        break;
                }
            }
        };
        // The first write of the chain. Its result message, MSG_FINISH_WRITE_DRSP_CCC_ENABLE,
        // drives the rest.
        requestWriteDataRequestSPCcc(true);
    }

    /**
     * Close stage. It optionally writes a fail reason, restores the connection parameter if setup
     * changed it, ends or aborts the category-28 transaction, disables both notifications, sends
     * the completion notice and reports closeType == SUCCESS. An error inside this stage reports
     * false at once and skips the rest.
     */
    private void startCloseSequence(final IOnFinishListener callback, final CloseType closeType, final boolean writeFailReason) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startCloseSequence(). type=" + closeType + ", writeFailReason=" + writeFailReason + ", isNeedChangeConnectionParameter=" + mIsNeedChangeConnectionParameterOnCloseSequence);

        // A new handler, so closing is no longer driven by the stage that started it.
        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            private boolean mWriteConvoyConnectionParameterNotChange;
            private boolean mClose = false;

            @Override
            public void handleMessage(Message msg) {
                if (mClose) {
                    return;
                }
                Object obj = msg.obj;
                switch (msg.what) {
                    // Both interrupts stop the close chain where it stands, reporting false
                    // without the remaining writes or a completion notice.
                    case MSG_INTERRUPT_ABNORMAL:
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startCloseSequence() interrupt abnormal.");
                        mClose = true;
                        callback.onFinish(false);
                        break;

                    case MSG_INTERRUPT_NORMAL:
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startCloseSequence() interrupt normal.");
                        mClose = true;
                        callback.onFinish(false);
                        break;

                    // Reached after the fail-reason write or, when none is written, from the
                    // direct post at the end of this method.
                    case MSG_FINISH_WRITE_CONVOY_FAIL_REASON:
                        if (writeFailReason) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startCloseSequence() wait 3 seconds for stop transmit data...");
                            // Blocks the handler thread for 3 seconds after a fail-reason write,
                            // so no other stage message is handled meanwhile.
                            SystemClock.sleep(3000);
                        }
                        // Without a parameter change, the parameter steps are skipped by sending a
                        // parameter notice to itself with the flag false. That goes straight to
                        // end or abort.
                        if (!mIsNeedChangeConnectionParameterOnCloseSequence) {
                            mWriteConvoyConnectionParameterNotChange = false;
                            sendEmptyMessage(MSG_CHANGED_CONVOY_CONNECTION_PARAMETER);
                            return;
                        }
                        mWriteConvoyConnectionParameterNotChange = true;
                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForNotChange());
                        break;

                    // With the flag true, the watch's reply to the "no change" write is checked.
                    // Then the finish parameters (380, 400, 15000) are written. Their reply
                    // arrives with the flag false and leads to end or abort.
                    case MSG_CHANGED_CONVOY_CONNECTION_PARAMETER: {
                        if (!mWriteConvoyConnectionParameterNotChange) {
                            if (closeType == CloseType.SUCCESS) {
                                requestWriteDataRequestSP((byte) 4, (byte) 28);
                            } else {
                                requestWriteDataRequestSP((byte) 3, (byte) 28);
                            }
                            return;
                        }
                        RemoteCasioWatchFeaturesService.ConvoyData data = null;
                        if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                            data = (RemoteCasioWatchFeaturesService.ConvoyData) obj;
                        }
                        if (data == null || data.getKindOfData() != 4) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startCloseSequence() invalid connection parameter data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }
                        mWriteConvoyConnectionParameterNotChange = false;
                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForFinishTransData(380, 400, 15000));
                        break;
                    }

                    // After end or abort, notifications are switched off in reverse order: convoy
                    // first, then data request.
                    case MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION:
                    case MSG_FINISH_WRITE_DRSP_END_TRANSACTION:
                        requestWriteConvoyCcc(false);
                        break;

                    case MSG_FINISH_WRITE_CONVOY_CCC_DISABLE:
                        requestWriteDataRequestSPCcc(false);
                        break;

                    // Last step. The completion notice depends on the close type and on progress.
                    // A normal interrupt with no cancel and unfinished data sends none here, which
                    // leaves the notice to finish().
                    case MSG_FINISH_WRITE_DRSP_CCC_DISABLE:
                        mClose = true;
                        if (closeType == CloseType.INTERRUPT_ABNORMAL) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - notifyWatchDataTransmitCompleted() abnormal");
                            notifyWatchDataTransmitCompleted(false, true, -1);
                        } else if (closeType == CloseType.NO_DATA) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - notifyWatchDataTransmitCompleted() no data.");
                            notifyWatchDataTransmitCompleted(false, true, -3);
                        } else if (mTransDataLength < mTotalDataLength && mUserCanceled) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - notifyWatchDataTransmitCompleted() user cancel");
                            notifyWatchDataTransmitProgress(mLastNotifyProgress, true);
                            notifyWatchDataTransmitCompleted(false, false, -2);
                        } else if (mTotalDataLength <= mTransDataLength) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - notifyWatchDataTransmitCompleted() finish all data transmit.");
                            notifyWatchDataTransmitCompleted(true, true, -1);
                        }
                        callback.onFinish(closeType == CloseType.SUCCESS);
                        break;
                }
            }
        };
        // SUCCESS, or a close already triggered by the watch's fail reason, skips the fail-reason
        // write and starts from the step after it.
        if (closeType == CloseType.SUCCESS || !writeFailReason) {
            mCurrentHandler.sendEmptyMessage(MSG_FINISH_WRITE_CONVOY_FAIL_REASON);
        } else {
            requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromFailReason(closeType == CloseType.INTERRUPT_NORMAL));
        }
    }

    /**
     * Opens a category-14 transaction for one log's GPS data. Unlike main setup it reuses the
     * enabled notifications and stored current parameters, so setup must have run first. Success
     * arrives when the watch reports the start transaction.
     */
    private void startReadyToGpsTransDataSequence(final IOnFinishListener callback) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToGpsTransDataSequence().");

        // A result object is created only if none exists. Otherwise the one from setup records
        // this entry too.
        if (mResultInfo == null) {
            mResultInfo = new WatchDataSequenceResultInfo(mGattClientService, mDeviceType);
        }
        // The MTU comes from mCurrentParameterData, so it must be set by setup before this runs.
        mResultInfo.startWriteAirData((byte) 14);
        mResultInfo.setMtuSize(mCurrentParameterData.getCurrentParameterMtuSize());

        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            private boolean mClose = false;

            @Override
            public void handleMessage(Message msg) {
                if (mClose) {
                    return;
                }
                Object obj = msg.obj;
                switch (msg.what) {
                    case MSG_INTERRUPT_ABNORMAL:
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToGpsTransDataSequence() interrupt abnormal.");
                        mClose = true;
                        startCloseSequence(callback, CloseType.INTERRUPT_ABNORMAL, true);
                        break;

                    case MSG_INTERRUPT_NORMAL:
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToGpsTransDataSequence() interrupt normal.");
                        mClose = true;
                        mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                        startCloseSequence(callback, CloseType.INTERRUPT_NORMAL, true);
                        break;

                    // As in main setup: start-state request plus a 5 s normal-interrupt timer.
                    case MSG_FINISH_WRITE_DRSP_START_TRANSACTION:
                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromStartState());
                        sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
                        break;

                    case MSG_CHANGED_CONVOY_START_STATE:
                        removeMessages(MSG_INTERRUPT_NORMAL);
                        RemoteCasioWatchFeaturesService.ConvoyData data = null;
                        if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                            data = (RemoteCasioWatchFeaturesService.ConvoyData) obj;
                        }
                        if (data == null || data.getKindOfData() != 0) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToGpsTransDataSequence() invalid start state data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }

                        mResultInfo.setStartStateReason(data.getStartReason());
                        // State 0 keeps waiting for the start-transaction notice. Other states,
                        // with reason 1 or 2, follow the same warning-date rule as main setup.
                        if (data.getStartState() == 0) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToGpsTransDataSequence() start state ok. wait for start transaction.");
                            break;
                        }

                        byte startReason = data.getStartReason();
                        if (startReason == 0x01 || startReason == 0x02) {
                            // 関連するログのログ読み込み日時がGTS時刻の日付ではない場合は更新する
                            WatchInfo watchInfo = getWatchInfo();
                            WatchInfo.TimeDataType timeType = WatchInfo.TimeDataType.NOTIFY_LOG_AND_POINT_MEMORY_DATA_WARNING_FOR_APP;
                            boolean isToday = CasioLibUtil.isTodayOnGtsTime(watchInfo.getTime(timeType));
                            if (!isToday) {
                                watchInfo.setTime(timeType, TimeCorrectInfo.getInstance().currentTimeMillis());
                                updateWatchInfo(watchInfo);
                            }
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - notifyAirDataCannotUpdated() isToday=" + isToday);
                            notifyWatchDataTransmitCompleted(false, !isToday, startReason);
                        }
                        sendEmptyMessage(MSG_INTERRUPT_NORMAL);
                        break;

                    case MSG_CHANGED_CONVOY_FAIL_REASON:
                        RemoteCasioWatchFeaturesService.ConvoyData failData = null;
                        if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                            failData = (RemoteCasioWatchFeaturesService.ConvoyData) obj;
                        }
                        if (failData == null || failData.getKindOfData() != 3) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToGpsTransDataSequence() invalid fail reason data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }
                        if (failData.isFailReasonNoIssue()) {
                            mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                        }
                        mClose = true;
                        startCloseSequence(callback, failData.isFailReasonNoIssue() ? CloseType.INTERRUPT_NORMAL : CloseType.INTERRUPT_ABNORMAL, false);
                        break;

                    // The GPS transaction is open. This stage hands over without closing it, and
                    // the GPS header read sends its own request inside it.
                    case MSG_CHANGED_DRSP_START_TRANSACTION:
                        mClose = true;
                        callback.onFinish(true);
                        break;
                }
            }
        };
        // No CCC writes here, unlike main setup. The start request goes out directly with category
        // 14.
        requestWriteDataRequestSP((byte) 0, (byte) 14);
    }

    /**
     * Finishes one log with its GPS data, or without it when the activity header says there is
     * none. Either way the log's slot is marked as sent before the log-status write, and the
     * result goes to callback with the log's bit.
     */
    private void startReceiveGpsData(final ActLogHeaderParser actLogHeaderParser, final IOnFinishReceiveSingleBitCallback callback) {
        if (!actLogHeaderParser.hasGpsData()) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveGpsData() GPS data is nothing.");

            // Marked before the flags are read below, so the bitmap sent to the watch already
            // includes this log.
            mActLogGroupHeaderParser.setFinishedForAppTrans(actLogHeaderParser.getBit());
            // isEndGps false: no GPS transaction was opened, so the end-transaction write is
            // skipped.
            startEndOneLogDataCloseSequence(new IOnFinishListener() {
                @Override
                public void onFinish(boolean success) {
                    callback.onFinish(actLogHeaderParser.getBit(), success);
                }
            }, false, mActLogGroupHeaderParser.hasNeedTransData(), mActLogGroupHeaderParser.getAppTransValues());
            return;
        }

        // アクティビティおよびGPSログ転送準備
        startReadyToGpsTransDataSequence(new IOnFinishListener() {
            @Override
            public void onFinish(boolean success) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveGpsData() onFinish success=" + success);
                // On failure the prepare stage has already run its close sequence, so only
                // finish() is left.
                if (success) {
                    startReceiveGpsLogHeaderData(actLogHeaderParser, callback);
                } else {
                    // 転送準備の中でcloseしているのでcloseは不要
                    finish(false);
                }
            }
        });
    }

    /**
     * Reads the 0x200-byte GPS header of one log (category 33, 512-byte chunks, single sector)
     * inside the open GPS transaction. It stores the header for resume, then reads the GPS blocks.
     */
    private void startReceiveGpsLogHeaderData(final ActLogHeaderParser uniqueDataParser, final IOnFinishReceiveSingleBitCallback callback) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveGpsLogHeaderData()");
        startReceiveData(new OnFinishReceiveDataListener() {
            @Override
            void onFinish(boolean success, byte[] data) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveGpsLogHeaderData() onFinish success=" + success);

                // The header is saved as a file even on failure, named with success or fail.
                WatchDataManager.saveNewBinaryData(mGattClientService, data, mDeviceType, mWatchDataType, getFileNamePrefix(), getFileNameSuffix(String.format(Locale.ENGLISH, NAME_DATA_GPS_HEADER_D, uniqueDataParser.getBit() + 1), success));

                if (success) {
                    mCurrentGpsLogHeaderParser = new GpsLogHeaderParser(uniqueDataParser.getBit(), data);
                    CasioLibDBHelper.WatchDataForInterruptionInfo info = new CasioLibDBHelper.WatchDataForInterruptionInfo();
                    info.mModuleId = mModuleId;
                    info.mDataType = DATA_TYPE_GPS_LOG_HEADER;
                    info.mDataNum = uniqueDataParser.getBit();
                    info.mData = data;
                    // Stored before the blocks are read, so a resume can skip straight to GPS
                    // blocks.
                    getDBHelper().insertWatchDataForInterruptionInfo(info);
                    // Block reading starts at the header's first-block address.
                    startReceiveGpsLogData(mCurrentGpsLogHeaderParser, callback, mCurrentGpsLogHeaderParser.getFirstBlockAddress());
                } else {
                    callback.onFinish(uniqueDataParser.getBit(), false);
                }
            }
        }, (byte) 33, GpsLogHeaderParser.getHeaderAddress(uniqueDataParser.getBit()), GpsLogHeaderParser.HEADER_LENGTH, ReceiveData.DECODE_ONE_DATA_SIZE_512, false);
    }

    /**
     * Reads the GPS blocks of one log as a chain, each 4096 bytes in 512-byte chunks with sectors,
     * starting at nextBlockAddress. It stops when the joined payload reaches the header's total
     * size or a block has no next address, and every block is stored for resume.
     */
    private void startReceiveGpsLogData(final GpsLogHeaderParser gpsHeaderParser, final IOnFinishReceiveSingleBitCallback callback, final int nextBlockAddress) {
        // Shared ending: mark the slot as sent, end the category-14 transaction and write the
        // log-status convoy.
        final Runnable endTransactionSequence = new Runnable() {
            @Override
            public void run() {
                mActLogGroupHeaderParser.setFinishedForAppTrans(gpsHeaderParser.getBit());
                startEndOneLogDataCloseSequence(new IOnFinishListener() {
                    @Override
                    public void onFinish(boolean success) {
                        callback.onFinish(gpsHeaderParser.getBit(), success);
                    }
                }, true, mActLogGroupHeaderParser.hasNeedTransData(), mActLogGroupHeaderParser.getAppTransValues());
            }
        };

        // A count of 0 ends at once, without opening a block read.
        if (gpsHeaderParser.getTotalLogDataCount() == 0) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveGpsLogData() gps log data count is 0.");
            endTransactionSequence.run();
            return;
        }

        // Passing `this` again for the next block keeps one listener across the chain.
        // hasNextBlock stops each read after its sector confirmation without ending the
        // transaction.
        startReceiveData(new OnFinishReceiveDataListener() {
            @Override
            boolean hasNextBlock(byte[] data) {
                // Same test as onFinish below, done before the new block is added to the list.
                BlockDataParser dataParser = new BlockDataParser(data, true);
                int totalSize = BlockDataParser.getAllEnabledDataSize(mCurrentGpsLogBlockDataParserList) + dataParser.getEnabledData().length;
                return totalSize < gpsHeaderParser.getTotalLogDataSize() && dataParser.hasNextBlock();
            }

            @Override
            void onFinish(boolean success, byte[] data) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveGpsLogData() onFinish success=" + success);

                if (success) {
                    // Counts the raw block length, headers included, toward progress and the final
                    // completeness check.
                    mTransDataLength += data == null ? 0 : data.length;
                    BlockDataParser dataParser = new BlockDataParser(data, true);
                    mCurrentGpsLogBlockDataParserList.add(dataParser);

                    CasioLibDBHelper.WatchDataForInterruptionInfo info = new CasioLibDBHelper.WatchDataForInterruptionInfo();
                    info.mModuleId = mModuleId;
                    info.mDataType = DATA_TYPE_GPS_LOG_DATA;
                    // The index stored here is how InterruptWatchData orders blocks on resume.
                    info.mDataNum = mCurrentGpsLogBlockDataParserList.indexOf(dataParser);
                    info.mData = data;
                    getDBHelper().insertWatchDataForInterruptionInfo(info);

                    int dataSize = BlockDataParser.getAllEnabledDataSize(mCurrentGpsLogBlockDataParserList);
                    // Next block: a new read is started on the same transaction with the block's
                    // link address.
                    if (dataSize < gpsHeaderParser.getTotalLogDataSize() && dataParser.hasNextBlock()) {
                        startReceiveData(this, (byte) 16, dataParser.getNextBlockAddress(), BlockDataParser.BLOCK_DATA_LENGTH, ReceiveData.DECODE_ONE_DATA_SIZE_512, true);
                    } else {
                        byte allLogData[] = BlockDataParser.getAllEnabledData(mCurrentGpsLogBlockDataParserList);
                        WatchDataManager.saveNewBinaryData(mGattClientService, allLogData, mDeviceType, mWatchDataType, getFileNamePrefix(), getFileNameSuffix(String.format(Locale.ENGLISH, NAME_DATA_GPS_LOG_DATA_D, gpsHeaderParser.getBit() + 1), true));
                        endTransactionSequence.run();
                    }
                } else {
                    // The partial GPS payload is still saved, marked fail or cancel, before the
                    // failure goes back.
                    byte allLogData[] = BlockDataParser.getAllEnabledData(mCurrentGpsLogBlockDataParserList);
                    WatchDataManager.saveNewBinaryData(mGattClientService, allLogData, mDeviceType, mWatchDataType, getFileNamePrefix(), getFileNameSuffix(String.format(Locale.ENGLISH, NAME_DATA_GPS_LOG_DATA_D, gpsHeaderParser.getBit() + 1), false));
                    callback.onFinish(gpsHeaderParser.getBit(), false);
                }
            }
        }, (byte) 16, nextBlockAddress, BlockDataParser.BLOCK_DATA_LENGTH, ReceiveData.DECODE_ONE_DATA_SIZE_512, true);
    }

    /**
     * Resumes the one log left unfinished by an earlier run, using stored rows for this module. It
     * reports the bit it handled, or -1 when nothing was resumed, so the main loop can skip that
     * log. Stored blocks are placed in the current lists and their sizes added to progress, and
     * reading goes on from the first part still incomplete.
     */
    private void startReceiveInterruptData(final IOnFinishReceiveSingleBitCallback callback) {
        // Debug mode never resumes.
        if (mDebugMode) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveInterruptData() debug mode is on.");
            callback.onFinish(-1, true);
            return;
        }

        List<CasioLibDBHelper.WatchDataForInterruptionInfo> dbHelperInfoList = getDBHelper().getWatchDataForInterruptionInfoList(mModuleId);
        final InterruptWatchData interruptWatchData = new InterruptWatchData(dbHelperInfoList);
        // Without a stored activity header there is nothing to match, whatever block rows exist.
        if (interruptWatchData.mActLogHeaderParser == null) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveInterruptData() nothing interrupt watch data.");
            callback.onFinish(-1, true);
            return;
        }

        ActLogHeaderParser forInterruptActLogHeaderParser = null;
        // Matched by raw start-time bytes against freshly read headers. A log that is no longer in
        // the list, for example one already marked as sent, is not resumed.
        for (ActLogHeaderParser parser : mActLogHeaderParserList) {
            if (parser.isEqualsStartCalendar(interruptWatchData.mActLogHeaderParser)) {
                forInterruptActLogHeaderParser = parser;
                break;
            }
        }
        if (forInterruptActLogHeaderParser == null) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveInterruptData() nothing same start calendar data.");
            callback.onFinish(-1, true);
            return;
        }

        final ActLogHeaderParser actLogHeaderParserOnSameStartCalendarF = forInterruptActLogHeaderParser;
        // On success the resumed log is saved and announced, built from the current lists that now
        // hold both stored and new blocks.
        final IOnFinishReceiveSingleBitCallback notifyCallback = new IOnFinishReceiveSingleBitCallback() {
            @Override
            public void onFinish(int bit, boolean success) {
                if (success) {
                    onActivityAndGpsLogReceived(actLogHeaderParserOnSameStartCalendarF);
                }
                callback.onFinish(bit, success);
            }
        };

        // Nothing is resumed if the stored header reports no log data or no activity blocks were
        // saved. Lap and GPS-only progress is then dropped.
        if (interruptWatchData.mActLogHeaderParser.getTotalLogDataSize() == 0 || interruptWatchData.mActLogBlockDataParserList.isEmpty()) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveInterruptData() total log data size is 0.");
            callback.onFinish(-1, true);
            return;
        }

        // Example: two stored blocks with 4080 and 2000 payload bytes give 6080. With a stored
        // total of 10000 and a non-zero link in the last block, reading goes on from that link.
        int dataSize = BlockDataParser.getAllEnabledDataSize(interruptWatchData.mActLogBlockDataParserList);
        // The list is known to be non-empty here, so the link comes from its last block.
        int blockDataAddress = interruptWatchData.mActLogBlockDataParserList.isEmpty() ? 0 : interruptWatchData.mActLogBlockDataParserList.get(interruptWatchData.mActLogBlockDataParserList.size() - 1).getNextBlockAddress();
        mTransDataLength += dataSize;
        mCurrentActLogBlockDataParserList.addAll(interruptWatchData.mActLogBlockDataParserList);
        // Sizes come from the stored header, while the reading uses the freshly read header
        // matched to it.
        if (dataSize < interruptWatchData.mActLogHeaderParser.getTotalLogDataSize() && blockDataAddress != 0) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveInterruptData() restart from interrupted Act Log data.");
            startReceiveActLogData(forInterruptActLogHeaderParser, notifyCallback, blockDataAddress);
            return;
        }

        // The activity log is complete, so lap data is checked next. With no stored lap blocks,
        // reading starts at the header's first lap address.
        dataSize = BlockDataParser.getAllEnabledDataSize(interruptWatchData.mActLapBlockDataParserList);
        blockDataAddress = interruptWatchData.mActLapBlockDataParserList.isEmpty() ? interruptWatchData.mActLogHeaderParser.getFirstLapDataAddress() : interruptWatchData.mActLapBlockDataParserList.get(interruptWatchData.mActLapBlockDataParserList.size() - 1).getNextBlockAddress();
        mTransDataLength += dataSize;
        mCurrentActLapBlockDataParserList.addAll(interruptWatchData.mActLapBlockDataParserList);
        // Unlike the activity check, a zero link is not tested here, so reading starts even from
        // address 0.
        if (dataSize < interruptWatchData.mActLogHeaderParser.getTotalLapDataSize()) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveInterruptData() restart from interrupted Act Lap data.");
            startReceiveActLapData(forInterruptActLogHeaderParser, notifyCallback, blockDataAddress);
            return;
        }

        // The GPS part resumes from the header read when no GPS header was stored. Otherwise it
        // resumes from the stored GPS blocks.
        if (interruptWatchData.mActLogHeaderParser.hasGpsData()) {
            if (interruptWatchData.mGpsLogHeaderParser == null) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveInterruptData() restart from GPS Log header.");
                startReceiveGpsData(forInterruptActLogHeaderParser, notifyCallback);
                return;
            }

            // The stored GPS header is reused, so the saved record includes it.
            mCurrentGpsLogHeaderParser = interruptWatchData.mGpsLogHeaderParser;
            dataSize = BlockDataParser.getAllEnabledDataSize(interruptWatchData.mGpsLogBlockDataParserList);
            blockDataAddress = interruptWatchData.mGpsLogBlockDataParserList.isEmpty() ? interruptWatchData.mGpsLogHeaderParser.getFirstBlockAddress() : interruptWatchData.mGpsLogBlockDataParserList.get(interruptWatchData.mGpsLogBlockDataParserList.size() - 1).getNextBlockAddress();
            mTransDataLength += dataSize;
            mCurrentGpsLogBlockDataParserList.addAll(interruptWatchData.mGpsLogBlockDataParserList);
            // More GPS data is needed: a new category-14 transaction is opened before the block
            // reads resume.
            if (dataSize < interruptWatchData.mGpsLogHeaderParser.getTotalLogDataSize()) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveInterruptData() restart from interrupted GPS Log data.");
                final int nextBlockAddress = blockDataAddress;
                startReadyToGpsTransDataSequence(new IOnFinishListener() {
                    @Override
                    public void onFinish(boolean success) {
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveInterruptData() ready to gps onFinish success=" + success);
                        if (success) {
                            startReceiveGpsLogData(interruptWatchData.mGpsLogHeaderParser, notifyCallback, nextBlockAddress);
                        } else {
                            // 転送準備の中でcloseしているのでcloseは不要
                            finish(false);
                        }
                    }
                });
                return;
            }
        }

        // Everything was already received, so only the slot marking and the log-status write
        // remain.
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveInterruptData() completed interrupted watch data.");
        final int bit = forInterruptActLogHeaderParser.getBit();
        // Marked before the log-status values are read, so the watch learns that this log is done.
        mActLogGroupHeaderParser.setFinishedForAppTrans(bit);
        startEndOneLogDataCloseSequence(new IOnFinishListener() {
            @Override
            public void onFinish(boolean success) {
                notifyCallback.onFinish(bit, success);
            }
        }, false, mActLogGroupHeaderParser.hasNeedTransData(), mActLogGroupHeaderParser.getAppTransValues());
    }

    /**
     * Ends one log. With isEndGps the category-14 transaction is ended first, and otherwise that
     * step is skipped by posting its completion to itself. Then the log-status convoy is written
     * with the two values computed by the caller. Failures and fail-reason notices run the full
     * close sequence and report false.
     */
    private void startEndOneLogDataCloseSequence(final IOnFinishListener callback, boolean isEndGps, final boolean hasNeedTransData, final byte logGroupHeaderAppTransValues[]) {
        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            private boolean mClose = false;

            @Override
            public void handleMessage(Message msg) {
                if (mClose) {
                    return;
                }
                Object obj = msg.obj;
                switch (msg.what) {
                    // Both interrupts close the whole transfer, not just this log.
                    case MSG_INTERRUPT_ABNORMAL:
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() interrupt abnormal.");
                        mClose = true;
                        startCloseSequence(new IOnFinishListener() {
                            @Override
                            public void onFinish(boolean success) {
                                callback.onFinish(false);
                            }
                        }, CloseType.INTERRUPT_ABNORMAL, true);
                        break;

                    case MSG_INTERRUPT_NORMAL:
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() interrupt normal.");
                        mClose = true;
                        startCloseSequence(new IOnFinishListener() {
                            @Override
                            public void onFinish(boolean success) {
                                mResultInfo.setSequenceResult(mUserCanceled ? WatchDataSequenceResultInfo.SequenceResult.USER_STOP : WatchDataSequenceResultInfo.SequenceResult.ABORT);
                                callback.onFinish(false);
                            }
                        }, CloseType.INTERRUPT_NORMAL, true);
                        break;

                    // Reached after the real end-transaction write or the self-posted message.
                    case MSG_FINISH_WRITE_DRSP_END_TRANSACTION:
                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromLogStatusManager(hasNeedTransData, logGroupHeaderAppTransValues));
                        break;

                    // Success keeps the main category-28 transaction open for the next log.
                    case MSG_FINISH_WRITE_CONVOY_LOG_STATUS_MANAGER:
                        mClose = true;
                        callback.onFinish(true);
                        break;

                    // A fail-reason notice from the watch closes without writing a fail reason
                    // back, as in the other stages.
                    case MSG_CHANGED_CONVOY_FAIL_REASON:
                        RemoteCasioWatchFeaturesService.ConvoyData data = null;
                        if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                            data = (RemoteCasioWatchFeaturesService.ConvoyData) obj;
                        }
                        if (data == null || data.getKindOfData() != 3) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToTransDataSequence() invalid fail reason data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }
                        mClose = true;
                        if (data.isFailReasonNoIssue()) {
                            mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                        }
                        startCloseSequence(new IOnFinishListener() {
                            @Override
                            public void onFinish(boolean success) {
                                callback.onFinish(false);
                            }
                        }, data.isFailReasonNoIssue() ? CloseType.INTERRUPT_NORMAL : CloseType.INTERRUPT_ABNORMAL, false);
                        break;
                }
            }
        };
        // The GPS transaction must be ended before the log-status write. The activity-only path
        // has no transaction of its own to end.
        if (isEndGps) {
            // アクティビティログ、GPSメインログの転送を終了する
            requestWriteDataRequestSP((byte) 4, (byte) 14);
        } else {
            mCurrentHandler.sendEmptyMessage(MSG_FINISH_WRITE_DRSP_END_TRANSACTION);
        }
    }

    /**
     * Reads the 0x100-byte group header (category 29, 256-byte chunks, single sector) and then
     * walks every log slot.
     */
    private void startReceiveActLogGroupHeaderData() {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveActLogGroupHeaderData()");
        startReceiveData(new OnFinishReceiveDataListener() {
            @Override
            public void onFinish(boolean success, byte[] data) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveActLogGroupHeaderData() finished success=" + success);

                // The raw header is saved as a file even when the read failed.
                WatchDataManager.saveNewBinaryData(mGattClientService, data, mDeviceType, mWatchDataType, getFileNamePrefix(), getFileNameSuffix(NAME_DATA_ACT_GROUP_HEADER, success));

                // Closes the category-29 entry in the result info before the next read opens
                // another.
                mResultInfo.finishWriteAirData();

                if (success) {
                    // This parser's array is the one later changed by setFinishedForAppTrans.
                    mActLogGroupHeaderParser = new ActLogGroupHeaderParser(data);
                    startReceiveActLogHeader();
                } else {
                    finish(false);
                }
            }
        }, (byte) 29, ActLogGroupHeaderParser.HEADER_ADDRESS, ActLogGroupHeaderParser.HEADER_LENGTH, ActLogGroupHeaderParser.HEADER_LENGTH, false);
    }

    /**
     * Walks the slots one by one starting at bit 0. Each call reads that slot's header or skips
     * it, and the callback starts the next one. The first failure ends the run.
     */
    private void startReceiveActLogHeader() {
        startReceiveActLogHeader(0, new IOnFinishReceiveSingleBitCallback() {
            @Override
            public void onFinish(int bit, boolean success) {
                if (success) {
                    // 次のActivityLogHeaderDataがあるかチェック
                    if (bit < 100) {
                        // Each slot's read ends inside the previous callback, so this chains on
                        // the handler thread rather than looping.
                        startReceiveActLogHeader(bit + 1, this);
                    } else {
                        startReceiveActLogData();
                    }
                } else {
                    finish(false);
                }
            }
        });
    }

    /**
     * Reads one slot's 0x100-byte header (category 30, 256-byte chunks) at its computed address.
     * Unused slots and slots already sent to the app succeed without a read.
     */
    private void startReceiveActLogHeader(final int bit, final IOnFinishReceiveSingleBitCallback callback) {
        if (mActLogGroupHeaderParser == null) {
            callback.onFinish(bit, false);
            return;
        }

        boolean isEnableLog = mActLogGroupHeaderParser.isEnableLog(bit);
        boolean isFinishedForAppTrans = mActLogGroupHeaderParser.isFinishedForAppTrans(bit);
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveActLogHeader() bit=" + bit + ", isEnableLog=" + isEnableLog + ", isFinishedForAppTrans=" + isFinishedForAppTrans);

        // Skipped slots report success but add nothing to mActLogHeaderParserList.
        if (!isEnableLog || isFinishedForAppTrans) {
            callback.onFinish(bit, true);
            return;
        }

        int address = ActLogHeaderParser.getHeaderAddress(bit);
        startReceiveData(new OnFinishReceiveDataListener() {
            @Override
            public void onFinish(boolean success, byte[] data) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveActLogHeader() finished bit=" + bit + ", success=" + success);

                WatchDataManager.saveNewBinaryData(mGattClientService, data, mDeviceType, mWatchDataType, getFileNamePrefix(), getFileNameSuffix(String.format(Locale.ENGLISH, NAME_DATA_ACT_HEADER_D, bit + 1), success));

                if (success) {
                    // Only successful reads are kept. A failure still goes to the callback, which
                    // ends the run.
                    mActLogHeaderParserList.add(new ActLogHeaderParser(bit, data));
                }
                callback.onFinish(bit, success);
            }
        }, (byte) 30, address, ActLogHeaderParser.HEADER_LENGTH, ActLogHeaderParser.HEADER_LENGTH, false);
    }

    /**
     * Downloads every collected log. It orders logs by start time, estimates the total, resumes an
     * interrupted log if one matches, then reads each remaining log's activity, lap and GPS data
     * in turn. It ends with a SUCCESS close, or with NO_DATA when no headers were collected.
     */
    private void startReceiveActLogData() {
        // Headers whose start time cannot be read compare as equal to everything, so their place
        // in the order is not fixed.
        Collections.sort(mActLogHeaderParserList, new Comparator<ActLogHeaderParser>() {
            @Override
            public int compare(ActLogHeaderParser o1, ActLogHeaderParser o2) {
                Calendar cal1 = o1.getStartCalendar();
                Calendar cal2 = o2.getStartCalendar();
                return cal1 != null && cal2 != null ? cal1.compareTo(cal2) : 0;
            }
        });

        mTotalDataLength = 0;
        for (ActLogHeaderParser parser : mActLogHeaderParserList) {
            // Example: log size 3000 with GPS plus lap size 500 adds 3000 * 3 + 500 = 9500.
            // Without GPS the same log adds 3500.
            mTotalDataLength = mTotalDataLength + parser.getTotalLogDataSize() * (parser.hasGpsData() ? 3 : 1) + parser.getTotalLapDataSize();
        }
        mTransDataLength = 0;
        mLastNotifyProgress = 0;
        // The resumed log's bit comes back as interruptedBit, so it is not downloaded twice below.
        startReceiveInterruptData(new IOnFinishReceiveSingleBitCallback() {
            @Override
            public void onFinish(final int interruptedBit, boolean success) {
                if (success) {
                    // No headers means nothing to download, and the close sends the no-data
                    // notice.
                    if (mActLogHeaderParserList.isEmpty()) {
                        startCloseSequence(new IOnFinishListener() {
                            @Override
                            public void onFinish(boolean success) {
                                finish(success);
                            }
                        }, CloseType.NO_DATA, false);
                    } else {
                        // The Runnable calls run() again from each log's callback, moving the same
                        // iterator one log at a time.
                        final Iterator<ActLogHeaderParser> iterator = mActLogHeaderParserList.iterator();
                        new Runnable() {
                            @Override
                            public void run() {
                                final CasioLibDBHelper dbHelper = getDBHelper();
                                // Runs at the start of each step, so stored rows always belong to
                                // the log being read. The rows from the interrupted log are
                                // removed on the first step.
                                dbHelper.deleteWatchDataForInterruptionInfo(mModuleId);

                                if (iterator.hasNext()) {
                                    final ActLogHeaderParser actLogHeaderParser = iterator.next();
                                    Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveActLogData() data bit=" + actLogHeaderParser.getBit() + ", start=" + actLogHeaderParser.getStartCalendar());

                                    // The resumed log is skipped by moving straight to the next
                                    // one.
                                    if (actLogHeaderParser.getBit() == interruptedBit) {
                                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveActLogData() skip this data for interrupted data.");
                                        run();
                                        return;
                                    }

                                    // Resets per-log state, so the saved record and later resume
                                    // data hold only this log.
                                    mCurrentActLogBlockDataParserList.clear();
                                    mCurrentActLapBlockDataParserList.clear();
                                    mCurrentGpsLogHeaderParser = null;
                                    mCurrentGpsLogBlockDataParserList.clear();

                                    // The header row is written first. InterruptWatchData needs it
                                    // to rebuild the block lists.
                                    CasioLibDBHelper.WatchDataForInterruptionInfo info = new CasioLibDBHelper.WatchDataForInterruptionInfo();
                                    info.mModuleId = mModuleId;
                                    info.mDataType = DATA_TYPE_ACT_LOG_HEADER;
                                    info.mDataNum = actLogHeaderParser.getBit();
                                    info.mData = actLogHeaderParser.getData();
                                    dbHelper.insertWatchDataForInterruptionInfo(info);
                                    // Each log starts at its header's first log address and runs
                                    // activity blocks, then lap, then GPS, then the log-status
                                    // write.
                                    startReceiveActLogData(actLogHeaderParser, new IOnFinishReceiveSingleBitCallback() {
                                        @Override
                                        public void onFinish(int bit, boolean success) {
                                            if (success) {
                                                onActivityAndGpsLogReceived(actLogHeaderParser);
                                                run();
                                            } else {
                                                finish(false);
                                            }
                                        }
                                    }, actLogHeaderParser.getFirstLogDataAddress());
                                } else {
                                    // All logs done: the main transaction is ended rather than
                                    // aborted.
                                    startCloseSequence(new IOnFinishListener() {
                                        @Override
                                        public void onFinish(boolean success) {
                                            finish(success);
                                        }
                                    }, CloseType.SUCCESS, false);
                                }
                            }
                        }.run();
                    }
                } else {
                    finish(false);
                }
            }
        });
    }

    /**
     * Joins the current lists into one record, stores it as a linked chain and notifies listeners.
     * Empty parts become null.
     */
    private void onActivityAndGpsLogReceived(final ActLogHeaderParser actLogHeaderParser) {
        byte actLogHeaderData[] = actLogHeaderParser.getData();
        byte actLogData[] = BlockDataParser.getAllEnabledData(mCurrentActLogBlockDataParserList);
        if (actLogData.length == 0) {
            // 空データをnullとする
            actLogData = null;
        }
        byte actLapData[] = BlockDataParser.getAllEnabledData(mCurrentActLapBlockDataParserList);
        if (actLapData.length == 0) {
            // 空データをnullとする
            actLapData = null;
        }
        byte gpsLogHeaderData[] = mCurrentGpsLogHeaderParser == null ? null : mCurrentGpsLogHeaderParser.getData();
        byte gpsLogData[] = BlockDataParser.getAllEnabledData(mCurrentGpsLogBlockDataParserList);
        if (gpsLogData.length == 0) {
            // 空データをnullとする
            gpsLogData = null;
        }

        // The database is written before listeners are told.
        saveReceivedWatchDataInfo(actLogHeaderData, actLogData, actLapData, gpsLogHeaderData, gpsLogData);

        notifyActivityAndGpsLogReceived(actLogHeaderData, actLogData, actLapData, gpsLogHeaderData, gpsLogData);
    }

    /**
     * Reads one log's lap blocks (category 32) starting at address, then continues with GPS. A lap
     * size of 0 goes straight to GPS without a read.
     */
    private void startReceiveActLapData(final ActLogHeaderParser actLogHeaderParser, final IOnFinishReceiveSingleBitCallback callback, int address) {
        if (actLogHeaderParser.getTotalLapDataSize() == 0) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveActLogData() total lap data size is 0.");
            startReceiveGpsData(actLogHeaderParser, callback);
            return;
        }

        startReceiveData(new OnFinishReceiveDataListener() {
            @Override
            boolean hasNextBlock(byte[] data) {
                // Same stop test as onFinish, done before the new block is added.
                BlockDataParser dataParser = new BlockDataParser(data, false);
                int totalSize = BlockDataParser.getAllEnabledDataSize(mCurrentActLapBlockDataParserList) + dataParser.getEnabledData().length;
                return totalSize < actLogHeaderParser.getTotalLapDataSize() && dataParser.hasNextBlock();
            }

            @Override
            void onFinish(boolean success, byte[] data) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveActLapData() onFinish success=" + success);
                if (success) {
                    // Counted the same way as activity blocks: raw length, header included.
                    mTransDataLength += data == null ? 0 : data.length;
                    BlockDataParser dataParser = new BlockDataParser(data, false);
                    mCurrentActLapBlockDataParserList.add(dataParser);

                    CasioLibDBHelper.WatchDataForInterruptionInfo info = new CasioLibDBHelper.WatchDataForInterruptionInfo();
                    info.mModuleId = mModuleId;
                    info.mDataType = DATA_TYPE_ACT_LAP_DATA;
                    info.mDataNum = mCurrentActLapBlockDataParserList.indexOf(dataParser);
                    info.mData = data;
                    getDBHelper().insertWatchDataForInterruptionInfo(info);

                    int dataSize = BlockDataParser.getAllEnabledDataSize(mCurrentActLapBlockDataParserList);
                    // Next block on the same transaction, or, once lap data is complete, the file
                    // is saved and GPS handling begins.
                    if (dataSize < actLogHeaderParser.getTotalLapDataSize() && dataParser.hasNextBlock()) {
                        startReceiveData(this, (byte) 32, dataParser.getNextBlockAddress(), BlockDataParser.BLOCK_DATA_LENGTH, ReceiveData.DECODE_ONE_DATA_SIZE_512, true);
                    } else {
                        byte allLogData[] = BlockDataParser.getAllEnabledData(mCurrentActLapBlockDataParserList);
                        WatchDataManager.saveNewBinaryData(mGattClientService, allLogData, mDeviceType, mWatchDataType, getFileNamePrefix(), getFileNameSuffix(String.format(Locale.ENGLISH, NAME_DATA_ACT_LAP_DATA_D, actLogHeaderParser.getBit() + 1), true));
                        startReceiveGpsData(actLogHeaderParser, callback);
                    }
                } else {
                    // The partial lap payload is saved as fail or cancel before the failure goes
                    // back.
                    byte allLogData[] = BlockDataParser.getAllEnabledData(mCurrentActLapBlockDataParserList);
                    WatchDataManager.saveNewBinaryData(mGattClientService, allLogData, mDeviceType, mWatchDataType, getFileNamePrefix(), getFileNameSuffix(String.format(Locale.ENGLISH, NAME_DATA_ACT_LAP_DATA_D, actLogHeaderParser.getBit() + 1), false));
                    callback.onFinish(actLogHeaderParser.getBit(), false);
                }
            }
        }, (byte) 32, address, BlockDataParser.BLOCK_DATA_LENGTH, ReceiveData.DECODE_ONE_DATA_SIZE_512, true);
    }

    /**
     * Reads one log's activity blocks (category 31) starting at address, then continues with lap
     * data at the header's first lap address. A log size of 0 skips to lap data.
     */
    private void startReceiveActLogData(final ActLogHeaderParser actLogHeaderParser, final IOnFinishReceiveSingleBitCallback callback, int address) {
        // Lap reading starts from the header's first lap address, not from where activity reading
        // ended.
        if (actLogHeaderParser.getTotalLogDataSize() == 0) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveActLogData() total log data size is 0.");
            startReceiveActLapData(actLogHeaderParser, callback, actLogHeaderParser.getFirstLapDataAddress());
            return;
        }

        startReceiveData(new OnFinishReceiveDataListener() {
            @Override
            boolean hasNextBlock(byte[] data) {
                // Stops the read after a confirmed sector when more blocks are needed, leaving the
                // transaction open for the next address.
                BlockDataParser dataParser = new BlockDataParser(data, false);
                int totalSize = BlockDataParser.getAllEnabledDataSize(mCurrentActLogBlockDataParserList) + dataParser.getEnabledData().length;
                return totalSize < actLogHeaderParser.getTotalLogDataSize() && dataParser.hasNextBlock();
            }

            @Override
            void onFinish(boolean success, byte[] data) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveActLogData() onFinish success=" + success);
                if (success) {
                    mTransDataLength += data == null ? 0 : data.length;
                    BlockDataParser dataParser = new BlockDataParser(data, false);
                    mCurrentActLogBlockDataParserList.add(dataParser);

                    CasioLibDBHelper.WatchDataForInterruptionInfo info = new CasioLibDBHelper.WatchDataForInterruptionInfo();
                    info.mModuleId = mModuleId;
                    info.mDataType = DATA_TYPE_ACT_LOG_DATA;
                    info.mDataNum = mCurrentActLogBlockDataParserList.indexOf(dataParser);
                    info.mData = data;
                    getDBHelper().insertWatchDataForInterruptionInfo(info);

                    int dataSize = BlockDataParser.getAllEnabledDataSize(mCurrentActLogBlockDataParserList);
                    // Example: with a total of 6000, a first block of 4080 payload bytes and a
                    // valid link, a second read follows. Once the sum reaches 6000, the file is
                    // saved and lap reading starts.
                    if (dataSize < actLogHeaderParser.getTotalLogDataSize() && dataParser.hasNextBlock()) {
                        startReceiveData(this, (byte) 31, dataParser.getNextBlockAddress(), BlockDataParser.BLOCK_DATA_LENGTH, ReceiveData.DECODE_ONE_DATA_SIZE_512, true);
                    } else {
                        byte allLogData[] = BlockDataParser.getAllEnabledData(mCurrentActLogBlockDataParserList);
                        WatchDataManager.saveNewBinaryData(mGattClientService, allLogData, mDeviceType, mWatchDataType, getFileNamePrefix(), getFileNameSuffix(String.format(Locale.ENGLISH, NAME_DATA_ACT_LOG_DATA_D, actLogHeaderParser.getBit() + 1), true));
                        startReceiveActLapData(actLogHeaderParser, callback, actLogHeaderParser.getFirstLapDataAddress());
                    }
                } else {
                    byte allLogData[] = BlockDataParser.getAllEnabledData(mCurrentActLogBlockDataParserList);
                    WatchDataManager.saveNewBinaryData(mGattClientService, allLogData, mDeviceType, mWatchDataType, getFileNamePrefix(), getFileNameSuffix(String.format(Locale.ENGLISH, NAME_DATA_ACT_LOG_DATA_D, actLogHeaderParser.getBit() + 1), false));
                    callback.onFinish(actLogHeaderParser.getBit(), false);
                }
            }
        }, (byte) 31, address, BlockDataParser.BLOCK_DATA_LENGTH, ReceiveData.DECODE_ONE_DATA_SIZE_512, true);
    }

    /**
     * Generic read stage. It sends a start-transaction request for address and length, gathers
     * air-data notices into ReceiveData, and handles sector confirmation, resend and final
     * confirmation. Two CRC errors, two bad sectors or two size mismatches (one with sectors) end
     * in an abnormal close. The result goes to callback with whatever was committed.
     */
    private void startReceiveData(final OnFinishReceiveDataListener callback, final byte categories, final int address, final int length, final int decodeOneDataSize, final boolean useSector) {

        // Normally set by setup. It is created here only as a fallback.
        if (mResultInfo == null) {
            mResultInfo = new WatchDataSequenceResultInfo(mGattClientService, mDeviceType);
        }
        mResultInfo.startWriteAirData(categories);
        // mCurrentParameterData must be set by setup. The MTU and sector size come from it.
        mResultInfo.setMtuSize(mCurrentParameterData.getCurrentParameterMtuSize());

        // Counters live in this handler, so each read, including each block of a chain, starts
        // with fresh limits.
        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            private boolean mClose = false;
            // Created on each start-transaction notice and replaced after an abort retry. Null
            // means no transaction has started yet.
            private ReceiveData mReceiveData = null;
            private int mMismatchCrcCount = 0;
            private int mMismatchSectorSizeCount = 0;
            private int mMismatchDataSizeCount = 0;
            // Set after a CRC failure. Air data is then ignored until the watch confirms a resend
            // or a new start.
            private boolean mCancelReceiveDataForWaitRestart = false;

            @Override
            public void handleMessage(Message msg) {
                if (mClose) {
                    return;
                }
                Object obj = msg.obj;
                switch (msg.what) {
                    // Both interrupts close the whole transfer and pass back the bytes committed
                    // so far.
                    case MSG_INTERRUPT_ABNORMAL:
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() interrupt abnormal.");
                        mClose = true;
                        startCloseSequence(new IOnFinishListener() {
                            @Override
                            public void onFinish(boolean success) {
                                callback.onFinish(false, mReceiveData == null ? null : mReceiveData.getAllData());
                            }
                        }, CloseType.INTERRUPT_ABNORMAL, true);
                        break;

                    // Normal interrupts include user cancel, which decides the recorded result.
                    case MSG_INTERRUPT_NORMAL:
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() interrupt normal.");
                        mClose = true;
                        startCloseSequence(new IOnFinishListener() {
                            @Override
                            public void onFinish(boolean success) {
                                mResultInfo.setSequenceResult(mUserCanceled ? WatchDataSequenceResultInfo.SequenceResult.USER_STOP : WatchDataSequenceResultInfo.SequenceResult.ABORT);
                                callback.onFinish(false, mReceiveData == null ? null : mReceiveData.getAllData());
                            }
                        }, CloseType.INTERRUPT_NORMAL, true);
                        break;

                    // Clearing mReceiveData drops bytes from the failed attempt. The new
                    // start-transaction notice creates a fresh buffer.
                    case MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION:
                        // 強制全体停止後に転送準備からやり直す
                        mReceiveData = null;
                        requestWriteDataRequestSP((byte) 0, categories, address, length);
                        break;

                    // Sector size is the stored per-sector size when sectors are used. Otherwise
                    // the whole length is one sector.
                    case MSG_CHANGED_DRSP_START_TRANSACTION:
                        mCancelReceiveDataForWaitRestart = false;
                        mReceiveData = useSector
                                ? new ReceiveData(length, (int) mCurrentParameterData.getCurrentParameterDataSizeOf1Sector(), decodeOneDataSize)
                                : new ReceiveData(length, decodeOneDataSize);
                        break;

                    // The final confirmation cancels the 5 s wait timer. An open sector is
                    // committed first, so a last short sector still counts.
                    case MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA:
                        removeMessages(MSG_INTERRUPT_NORMAL);
                        if (mReceiveData == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() not receive data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }
                        if (!mReceiveData.isSectorEnd()) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() end sector on confirmation all data.");
                            mReceiveData.onSectorEnd();
                        }
                        // The full length must be committed before the whole transfer is confirmed
                        // back.
                        if (mReceiveData.isReceivedAllData()) {
                            requestWriteDataRequestSP((byte) 9, categories, 0, 0);
                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() mismatch data size count: " + mMismatchDataSizeCount);
                            // With sectors a size mismatch is fatal at once. Without sectors one
                            // retry is allowed by aborting and starting again.
                            if (useSector || ++mMismatchDataSizeCount >= 2) {
                                sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                                return;
                            }
                            requestWriteDataRequestSP((byte) 3, categories, 0, 0);
                        }
                        break;

                    // On a resend notice the open sector is dropped and the CRC skip is lifted, so
                    // the resent chunks fill a clean sector.
                    case MSG_CHANGED_DRSP_RESTART_SECTOR:
                        if (mReceiveData == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() not start transaction on restart sector.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }
                        mResultInfo.incrementRestartSectorCount();
                        mCancelReceiveDataForWaitRestart = false;
                        mReceiveData.onRestartSector();
                        break;

                    // Air data is checked for kind 5 and a started transaction. Then cancel and
                    // the resend wait are checked before the bytes are decoded.
                    case MSG_CHANGED_CONVOY_AIR_DATA:
                        RemoteCasioWatchFeaturesService.ConvoyData data = null;
                        if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                            data = (RemoteCasioWatchFeaturesService.ConvoyData) obj;
                        }
                        if (data == null || data.getKindOfData() != 5) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() invalid air data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }
                        if (mReceiveData == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() not start transaction on receive air data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }
                        // Cancel is checked before each chunk, so it takes effect at the next
                        // notice.
                        if (mUserCanceled) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() canceled from user.");
                            sendEmptyMessage(MSG_INTERRUPT_NORMAL);
                            return;
                        }
                        // Bytes that arrive while waiting for the resend are discarded, so the
                        // sector is not mixed with old chunks.
                        if (mCancelReceiveDataForWaitRestart) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() cancel receive data for wait restart.");
                            return;
                        }
                        // A CRC error allows one recovery per sector: a resend with sectors, or an
                        // abort and restart without. The count resets only when a sector is
                        // confirmed.
                        if (!mReceiveData.onReceive(data.getAirData())) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() mismatch crc count: " + mMismatchCrcCount);
                            mCancelReceiveDataForWaitRestart = true;
                            if (++mMismatchCrcCount >= 2) {
                                sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            } else if (useSector) {
                                // 再送要求
                                requestWriteDataRequestSP((byte) 6, categories, 0, 0);
                            } else {
                                // 強制全体停止
                                requestWriteDataRequestSP((byte) 3, categories, 0, 0);
                            }
                        } else if (mReceiveData.isReceivedAllData()) {
                            // Everything is committed. The watch's final confirmation is awaited
                            // for 5 s before a normal interrupt.
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() all data received. wait for confirmation all data.");
                            sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
                        }
                        break;

                    // A sector-end notice cancels the wait timer. A good sector resets both error
                    // counters and is confirmed, and a short sector is answered with a failed
                    // confirmation.
                    case MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END:
                        removeMessages(MSG_INTERRUPT_NORMAL);
                        if (mReceiveData == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() not start transaction on sector end.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            break;
                        }
                        // onSectorEnd returns false also when no sector is open, which leads to a
                        // failed confirmation.
                        if (mReceiveData.onSectorEnd()) {
                            mMismatchCrcCount = 0;
                            mMismatchSectorSizeCount = 0;
                            // 確認
                            requestWriteDataRequestSP((byte) 7, categories, 0, 0);
                        } else {
                            // 確認NG
                            requestWriteDataRequestSP((byte) 8, categories, 0, 0);
                        }
                        break;

                    // The failed confirmation was written. The first time a resend is asked for,
                    // and the second time the transfer is ended as an error.
                    case MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_FAIL:
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() mismatch sector size count: " + mMismatchSectorSizeCount);
                        if (++mMismatchSectorSizeCount >= 2) {
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                        } else {
                            // 再送要求
                            requestWriteDataRequestSP((byte) 6, categories, 0, 0);
                        }
                        break;

                    // After a good sector the listener decides whether this block is done. The
                    // source holds all committed bytes so far.
                    case MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END:
                    {
                        byte source[] = mReceiveData == null ? null : mReceiveData.getAllData();
                        // When no further block follows, the transaction is ended from this side.
                        if (!callback.hasNextBlock(source)) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() on sector end. end transaction.");
                            requestWriteDataRequestSP((byte) 4, categories);
                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() on sector end. has next block.");
                            // Hands over with the transaction still open. The caller's next read
                            // sends its own start request for the next address.
                            mClose = true;
                            if (mReceiveData != null) {
                                mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                            }
                            callback.onFinish(mReceiveData != null, mReceiveData == null ? null : mReceiveData.getAllData());
                        }
                    }
                    break;

                    // The whole-transfer confirmation was written, so the transaction is ended.
                    case MSG_FINISH_WRITE_DRSP_CONFIRMATION_ALL_DATA:
                        requestWriteDataRequestSP((byte) 4, categories);
                        break;

                    // Success requires that a transaction had started. Otherwise the listener gets
                    // false and null.
                    case MSG_FINISH_WRITE_DRSP_END_TRANSACTION:
                        mClose = true;
                        if (mReceiveData != null) {
                            mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                        }
                        callback.onFinish(mReceiveData != null, mReceiveData == null ? null : mReceiveData.getAllData());
                        break;

                    // A fail reason from the watch closes without writing one back. The listener
                    // gets false with the committed bytes.
                    case MSG_CHANGED_CONVOY_FAIL_REASON:
                        RemoteCasioWatchFeaturesService.ConvoyData failData = null;
                        if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                            failData = (RemoteCasioWatchFeaturesService.ConvoyData) obj;
                        }
                        if (failData == null || failData.getKindOfData() != 3) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToTransDataSequence() invalid fail reason data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            return;
                        }
                        if (failData.isFailReasonNoIssue()) {
                            mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                        }
                        mClose = true;
                        startCloseSequence(new IOnFinishListener() {
                            @Override
                            public void onFinish(boolean success) {
                                callback.onFinish(false, mReceiveData == null ? null : mReceiveData.getAllData());
                            }
                        }, failData.isFailReasonNoIssue() ? CloseType.INTERRUPT_NORMAL : CloseType.INTERRUPT_ABNORMAL, false);
                        break;
                }
            }
        };
        // Opens the read. The watch's start-transaction notice creates the buffer, and the data
        // flows from there.
        requestWriteDataRequestSP((byte) 0, categories, address, length);
    }

}
