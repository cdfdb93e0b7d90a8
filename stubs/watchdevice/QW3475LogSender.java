// Part of the watch stand-in (WatchDevice): the activity and GPS log memory of a GBD-H1000, which the phone reads block by block (WatchDataForQW3475LogReceiver).
package watchdevice;

import com.dradania.casiolib.ble.common.BleConstants.GattUuid;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity and GPS log memory of the watch and its transactions: the log transaction (Data
 * Request SP category 28) and, inside it, the GPS transaction (category 14). The phone opens a
 * transaction, and the watch answers its start state, connection parameters and current
 * parameter 2. Then the phone asks for the memory at an address by Data Request SP {00, category,
 * address LE3, length LE2}: the group header (category 29), a log's header (30) or GPS header
 * (33), each sent whole (then {09, category}), or a 0x1000-byte block of a log (31), of its laps
 * (32) or of its GPS records (16), each sent as one sector (then {07, category}). The memory goes
 * out in blocks of 512 bytes (a shorter request in one block), each byte inverted and followed by
 * the CRC of the inverted bytes, low byte first.
 * <p>
 * Memory map: the group header at 0x46A000 (a cleared bit n in bytes 0 to 12: log n is held; in
 * bytes 138 to 150: log n was taken by the phone), log n's header at 0x46A100 + n x 0x100, its GPS
 * header at 0x2000 + n x 0x200, and the records in linked 0x1000-byte blocks from 0x10000.
 * Memory that holds nothing reads 0xFF, as erased flash does.
 */
final class QW3475LogSender extends LogTransfer {

    /** Data Request SP categories: the transactions. */
    private static final byte TRANSACTION = 28;
    private static final byte GPS_TRANSACTION = 14;
    /** Data Request SP categories of the memory sent whole: the group header, a header, a GPS header. */
    private static final byte GROUP_HEADER = 29;
    private static final byte HEADER = 30;
    private static final byte GPS_HEADER = 33;
    /** Data Request SP categories of the memory sent by sectors: blocks of logs, laps, GPS records. */
    private static final byte LOG_BLOCKS = 31;
    private static final byte LAP_BLOCKS = 32;
    private static final byte GPS_BLOCKS = 16;
    /** Convoy kinds: current parameter 2, log status manager. */
    private static final byte CURRENT_PARAMETER_2 = 6;
    private static final byte LOG_STATUS_MANAGER = 7;

    private static final int GROUP_HEADER_ADDRESS = 0x46A000;
    /** The taken flags of the logs in the group header. */
    private static final int TAKEN_FLAGS = 138;
    private static final int FIRST_HEADER_ADDRESS = 0x46A100;
    private static final int HEADER_LENGTH = 0x100;
    private static final int FIRST_GPS_HEADER_ADDRESS = 0x2000;
    private static final int GPS_HEADER_LENGTH = 0x200;
    private static final int FIRST_BLOCK_ADDRESS = 0x10000;
    /** A block of records: a 16-byte head (length of the records, address of the next block), then the records. */
    private static final int BLOCK_LENGTH = 0x1000;
    private static final int BLOCK_HEAD_LENGTH = 16;
    /** The length of a piece of memory sent with its CRC. */
    private static final int CRC_BLOCK_LENGTH = 512;

    /** The memory that the watch holds, by address. */
    private final Map<Integer, byte[]> mMemory = new LinkedHashMap<>();
    private final byte[] mGroupHeader = erased(HEADER_LENGTH);
    private int mLogCount;
    private int mNextBlockAddress = FIRST_BLOCK_ADDRESS;
    private boolean mOpen;
    /** The transaction that the phone opened last, and the memory that it asked for. */
    private byte mTransaction;
    private int mAddress;
    private int mLength;

    QW3475LogSender(WatchDevice aWatch) {
        super(aWatch);
        mMemory.put(GROUP_HEADER_ADDRESS, mGroupHeader);
    }

    /**
     * Records a log in the next free place of the memory: its bit in the group header, its header
     * (GPS flag, lengths, start time, addresses of the first blocks), its GPS header if it has GPS
     * records (length, count, address of the first block) and the blocks of its records.
     */
    synchronized void putLog(Calendar aStart, byte[][] aRecords, byte[][] aLaps, byte[][] aGpsRecords) {
        int number = mLogCount++;
        mGroupHeader[number / 8] &= (byte) ~(1 << (number % 8));
        byte[] header = erased(HEADER_LENGTH);
        header[0] = (byte) (aGpsRecords.length > 0 ? 0xFD : 0xFF);
        putNumber(header, 132, 4, length(aRecords));
        putNumber(header, 140, 4, length(aLaps));
        putNumber(header, 149, 2, aStart.get(Calendar.YEAR));
        byte[] time = {(byte) (aStart.get(Calendar.MONTH) + 1), (byte) aStart.get(Calendar.DAY_OF_MONTH),
                (byte) aStart.get(Calendar.HOUR_OF_DAY), (byte) aStart.get(Calendar.MINUTE), (byte) aStart.get(Calendar.SECOND)};
        System.arraycopy(time, 0, header, 151, time.length);
        putNumber(header, 163, 4, putBlocks(aRecords, false));
        putNumber(header, 167, 4, putBlocks(aLaps, false));
        mMemory.put(FIRST_HEADER_ADDRESS + number * HEADER_LENGTH, header);
        if (aGpsRecords.length > 0) {
            byte[] gpsHeader = erased(GPS_HEADER_LENGTH);
            putNumber(gpsHeader, 260, 4, length(aGpsRecords));
            putNumber(gpsHeader, 264, 4, aGpsRecords.length);
            putNumber(gpsHeader, 275, 4, putBlocks(aGpsRecords, true));
            mMemory.put(FIRST_GPS_HEADER_ADDRESS + number * GPS_HEADER_LENGTH, gpsHeader);
        }
    }

    /**
     * Lays records out in linked blocks, as many whole records in a block as it holds; a GPS
     * block keeps the length of its records at 0 and the next block's address at 5, another
     * block at 1 and 6. The last block links to no other (0xFF).
     *
     * @return the address of the first block
     */
    private int putBlocks(byte[][] aRecords, boolean aGps) {
        int first = mNextBlockAddress;
        int next = 0;
        while (next < aRecords.length) {
            ByteArrayOutputStream records = new ByteArrayOutputStream();
            while (next < aRecords.length && records.size() + aRecords[next].length <= BLOCK_LENGTH - BLOCK_HEAD_LENGTH) {
                records.writeBytes(aRecords[next++]);
            }
            byte[] block = erased(BLOCK_LENGTH);
            putNumber(block, aGps ? 0 : 1, 2, records.size());
            System.arraycopy(records.toByteArray(), 0, block, BLOCK_HEAD_LENGTH, records.size());
            mMemory.put(mNextBlockAddress, block);
            mNextBlockAddress += BLOCK_LENGTH;
            if (next < aRecords.length) {
                putNumber(block, aGps ? 5 : 6, 4, mNextBlockAddress);
            }
        }
        return first;
    }

    @Override
    public boolean onDataRequest(byte[] aRequest) {
        byte command = aRequest[0];
        byte category = aRequest[1];
        if (category == TRANSACTION) {
            // Start (0) opens the transaction; end (4) and abort (3) close it.
            mOpen = command == 0;
            mTransaction = category;
            return true;
        }
        if (!mOpen || !List.of(GPS_TRANSACTION, GROUP_HEADER, HEADER, GPS_HEADER, LOG_BLOCKS, LAP_BLOCKS, GPS_BLOCKS).contains(category)) {
            return false;
        }
        if (category == GPS_TRANSACTION) {
            mTransaction = category;
        } else if (command == 0) {
            mAddress = Transfer.argument(aRequest);
            mLength = (aRequest[5] & 0xFF) | (aRequest[6] & 0xFF) << 8;
            sendDataRequest(0, category);
            send(category);
        } else if (command == 6) {
            // The phone asks for the sector again.
            sendDataRequest(6, category);
            send(category);
        }
        return true;
    }

    @Override
    public boolean onConvoy(byte[] aValue) {
        if (!mOpen) {
            return false;
        }
        if (aValue[0] == CURRENT_PARAMETER_2) {
            // MTU, sector length, offset sector 0, area 0, length of a piece with a CRC.
            mWatch.sendNotification(GattUuid.CASIO_CONVOY, new byte[] {CURRENT_PARAMETER_2, MTU, 0,
                    0, BLOCK_LENGTH >> 8, 0, 0, 0, 0, 0, 0, 0, 0, CRC_BLOCK_LENGTH >> 8});
        } else if (aValue[0] == LOG_STATUS_MANAGER) {
            // The phone's taken flags of the logs.
            synchronized (this) {
                System.arraycopy(aValue, 2, mGroupHeader, TAKEN_FLAGS, aValue.length - 2);
            }
        } else {
            return answerLink(aValue, mTransaction);
        }
        return true;
    }

    /**
     * Sends the memory that the phone asked for, then tells its end: a header is sent whole, a
     * block as one sector.
     */
    private void send(byte aCategory) {
        int length = Math.min(CRC_BLOCK_LENGTH, mLength);
        for (int offset = 0; offset < mLength; offset += length) {
            sendBlock(read(mAddress + offset, length), true);
        }
        boolean whole = aCategory == GROUP_HEADER || aCategory == HEADER || aCategory == GPS_HEADER;
        sendDataRequest(whole ? 9 : 7, aCategory);
    }

    /**
     * @return the memory at an address
     */
    private synchronized byte[] read(int aAddress, int aLength) {
        byte[] block = erased(aLength);
        mMemory.forEach((address, data) -> copy(address, data, aAddress, block));
        return block;
    }

    private static int length(byte[][] aRecords) {
        return Arrays.stream(aRecords).mapToInt(record -> record.length).sum();
    }

    private static void putNumber(byte[] aData, int aOffset, int aLength, int aNumber) {
        for (int i = 0; i < aLength; i++) {
            aData[aOffset + i] = (byte) (aNumber >> (8 * i));
        }
    }
}
