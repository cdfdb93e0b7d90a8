// Part of the watch stand-in (WatchDevice): the watch's log memory, which the phone reads block by block (WatchDataForLogReceiver).
package watchdevice;

import com.dradania.casiolib.ble.common.BleConstants.GattUuid;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.dradania.crc.CalcCrcApi;

/**
 * The log memory of the watch and its transaction (Data Request SP category 0x0E). The phone opens
 * the transaction, and the watch answers its start state, connection parameters and current
 * parameter. Then the phone asks for the memory at an address by Data Request SP {00, category,
 * address LE3, length LE2}: the header area (category 0x0F, sent whole) or a log (category 0x10,
 * sent a sector at a time, each sector taken by the phone). The memory goes out in blocks of 256
 * bytes, each byte inverted and followed by the CRC of the plain block, low byte first, as Convoy
 * air data values {05, ...}.
 * <p>
 * Memory that holds nothing reads 0xFF, as erased flash does.
 */
final class LogSender implements Transfer {

    /** Data Request SP categories: the transaction, the header area and the logs. */
    private static final byte TRANSACTION = 0x0E;
    private static final byte HEADER = 0x0F;
    private static final byte LOGS = 0x10;
    /** Convoy kinds: start state, current parameter, fail reason, connection parameter, air data. */
    private static final byte START_STATE = 0;
    private static final byte CURRENT_PARAMETER = 2;
    private static final byte FAIL_REASON = 3;
    private static final byte CONNECTION_PARAMETER = 4;
    private static final byte AIR_DATA = 5;

    /** The header area: the status bits of the logs, then a 64-byte header per log at n x 64. */
    private static final int HEADER_ADDRESS = 0x1000;
    private static final int HEADER_LENGTH = 8192;
    private static final int LOG_HEADER_LENGTH = 64;
    /** The point memory's flags (bit 0 set: none) and count, in the header area. */
    private static final int POINT_MEMORY_FLAGS = 4096;
    private static final int POINT_MEMORY_COUNT = 4160;
    /** Log n's records are at FIRST_LOG_ADDRESS + (n - 1) x LOG_AREA_LENGTH. */
    private static final int FIRST_LOG_ADDRESS = 53248;
    private static final int LOG_AREA_LENGTH = 118784;
    private static final int BLOCK_LENGTH = 256;
    private static final int SECTOR_LENGTH = 4096;
    /** The MTU of the link; a notification holds MTU - 3 bytes. */
    private static final int MTU = 23;

    private final WatchDevice mWatch;
    /** The header area, and the records of each log by their address. */
    private final byte[] mHeader = new byte[HEADER_LENGTH];
    private final Map<Integer, byte[]> mLogs = new LinkedHashMap<>();
    /**
     * The connection parameter of the link: intervals of 30 and 50 ms (1.25 ms units), no
     * latency, supervision timeout 6 s (10 ms units).
     */
    private byte[] mConnectionParameter = {CONNECTION_PARAMETER, 0, 24, 0, 40, 0, 0, 0, 0x58, 2};
    private volatile boolean mCorruptBlocks;
    private boolean mOpen;
    /** The memory that the phone asked for, and how much of it the phone has taken. */
    private byte mCategory;
    private int mAddress;
    private int mLength;
    private int mTaken;

    LogSender(WatchDevice aWatch) {
        mWatch = aWatch;
        Arrays.fill(mHeader, (byte) 0xFF);
        mHeader[POINT_MEMORY_FLAGS] = 1;
        mHeader[POINT_MEMORY_COUNT] = 0;
    }

    /**
     * Records a log in the next free place of the memory: its status bit, its header (count, size,
     * start time) and its records.
     */
    synchronized void putLog(Calendar aStart, byte[]... aRecords) {
        int number = mLogs.size() + 1;
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        for (byte[] record : aRecords) {
            records.writeBytes(record);
        }
        mLogs.put(FIRST_LOG_ADDRESS + (number - 1) * LOG_AREA_LENGTH, records.toByteArray());
        mHeader[(number - 1) / 8] &= (byte) ~(1 << ((number - 1) % 8));
        int year = aStart.get(Calendar.YEAR);
        byte[] header = {(byte) aRecords.length, (byte) (aRecords.length >> 8), 0, 0,
                (byte) aRecords[0].length, (byte) (aRecords[0].length >> 8), (byte) year, (byte) (year >> 8),
                (byte) (aStart.get(Calendar.MONTH) + 1), (byte) aStart.get(Calendar.DAY_OF_MONTH),
                (byte) aStart.get(Calendar.HOUR_OF_DAY), (byte) aStart.get(Calendar.MINUTE), (byte) aStart.get(Calendar.SECOND)};
        System.arraycopy(header, 0, mHeader, number * LOG_HEADER_LENGTH, header.length);
    }

    /**
     * Each block sent from now on carries a wrong CRC, as over a faulty link.
     */
    void corruptBlocks() {
        mCorruptBlocks = true;
    }

    @Override
    public boolean onDataRequest(byte[] aRequest) {
        byte command = aRequest[0];
        byte category = aRequest[1];
        if (category != TRANSACTION && category != HEADER && category != LOGS) {
            return false;
        }
        if (category == TRANSACTION) {
            // Start (0) opens the transaction; end (4) and abort (3) close it.
            mOpen = command == 0;
        } else if (command == 0) {
            mCategory = category;
            mAddress = (aRequest[2] & 0xFF) | (aRequest[3] & 0xFF) << 8 | (aRequest[4] & 0xFF) << 16;
            mLength = (aRequest[5] & 0xFF) | (aRequest[6] & 0xFF) << 8;
            mTaken = 0;
            sendDataRequest(0);
            sendSector();
        } else if (command == 6) {
            // The phone asks for the sector again.
            sendDataRequest(6);
            sendSector();
        } else if (command == 7) {
            // The phone took the sector: the next one, or the end of the data.
            mTaken += SECTOR_LENGTH;
            if (mTaken < mLength) {
                sendSector();
            } else {
                sendDataRequest(9);
            }
        }
        return true;
    }

    @Override
    public boolean onConvoy(byte[] aValue) {
        if (!mOpen) {
            return false;
        }
        if (aValue[0] == START_STATE) {
            // Ready (state 0, reason 0); then the watch starts the transaction.
            mWatch.sendNotification(GattUuid.CASIO_CONVOY, new byte[] {START_STATE, 0, 0});
            mCategory = TRANSACTION;
            sendDataRequest(0);
        } else if (aValue[0] == CONNECTION_PARAMETER) {
            // A value that asks for a change (byte 1 set) becomes the link's parameter.
            if (aValue[1] != 0) {
                mConnectionParameter = aValue.clone();
            }
            mWatch.sendNotification(GattUuid.CASIO_CONVOY, mConnectionParameter);
        } else if (aValue[0] == CURRENT_PARAMETER) {
            // MTU, sector length, offset sector 0, area 0.
            mWatch.sendNotification(GattUuid.CASIO_CONVOY, new byte[] {CURRENT_PARAMETER, MTU, 0,
                    0, SECTOR_LENGTH >> 8, 0, 0, 0, 0, 0, 0, 0});
        } else {
            return aValue[0] == FAIL_REASON;
        }
        return true;
    }

    private void sendDataRequest(int aCommand) {
        mWatch.sendNotification(GattUuid.CASIO_DATA_REQUEST_SP, new byte[] {(byte) aCommand, mCategory, 0, 0, 0, 0, 0});
    }

    /**
     * Sends the sector not yet taken, then tells its end: the header area is one sector, whose end
     * is the end of its data.
     */
    private void sendSector() {
        int length = mCategory == HEADER ? mLength : Math.min(SECTOR_LENGTH, mLength - mTaken);
        for (int offset = 0; offset < length; offset += BLOCK_LENGTH) {
            sendBlock(read(mAddress + mTaken + offset));
        }
        sendDataRequest(mCategory == HEADER ? 9 : 7);
    }

    private void sendBlock(byte[] aBlock) {
        byte[] value = new byte[BLOCK_LENGTH + 2];
        for (int i = 0; i < BLOCK_LENGTH; i++) {
            value[i] = (byte) ~aBlock[i];
        }
        int crc = CalcCrcApi.crc(BLOCK_LENGTH, aBlock) ^ (mCorruptBlocks ? 1 : 0);
        value[BLOCK_LENGTH] = (byte) crc;
        value[BLOCK_LENGTH + 1] = (byte) (crc >> 8);
        // A notification holds the kind byte and MTU - 4 bytes of the block.
        int piece = MTU - 4;
        for (int offset = 0; offset < value.length; offset += piece) {
            int length = Math.min(piece, value.length - offset);
            byte[] air = new byte[1 + length];
            air[0] = AIR_DATA;
            System.arraycopy(value, offset, air, 1, length);
            mWatch.sendNotification(GattUuid.CASIO_CONVOY, air);
        }
    }

    /**
     * @return the block of memory at an address
     */
    private synchronized byte[] read(int aAddress) {
        byte[] block = new byte[BLOCK_LENGTH];
        Arrays.fill(block, (byte) 0xFF);
        copy(HEADER_ADDRESS, mHeader, aAddress, block);
        mLogs.forEach((address, records) -> copy(address, records, aAddress, block));
        return block;
    }

    private static void copy(int aFrom, byte[] aData, int aTo, byte[] aBlock) {
        int start = Math.max(aFrom, aTo);
        int end = Math.min(aFrom + aData.length, aTo + aBlock.length);
        if (start < end) {
            System.arraycopy(aData, start - aFrom, aBlock, start - aTo, end - start);
        }
    }
}
