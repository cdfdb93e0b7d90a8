// Part of the watch stand-in (WatchDevice): the watch's log memory, which the phone reads block by block (WatchDataForLogReceiver).
package watchdevice;

import com.dradania.casiolib.ble.common.BleConstants.GattUuid;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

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
final class LogSender extends LogTransfer {

    /** Data Request SP categories: the transaction, the header area and the logs. */
    private static final byte TRANSACTION = 0x0E;
    private static final byte HEADER = 0x0F;
    private static final byte LOGS = 0x10;
    /** Convoy kind: current parameter. */
    private static final byte CURRENT_PARAMETER = 2;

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

    /** The header area, and the records of each log by their address. */
    private final byte[] mHeader = new byte[HEADER_LENGTH];
    private final Map<Integer, byte[]> mLogs = new LinkedHashMap<>();
    private boolean mOpen;
    /** The memory that the phone asked for, and how much of it the phone has taken. */
    private byte mCategory;
    private int mAddress;
    private int mLength;
    private int mTaken;

    LogSender(WatchDevice aWatch) {
        super(aWatch);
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
            mAddress = Transfer.argument(aRequest);
            mLength = (aRequest[5] & 0xFF) | (aRequest[6] & 0xFF) << 8;
            mTaken = 0;
            sendDataRequest(0, mCategory);
            sendSector();
        } else if (command == 6) {
            // The phone asks for the sector again.
            sendDataRequest(6, mCategory);
            sendSector();
        } else if (command == 7) {
            // The phone took the sector: the next one, or the end of the data.
            mTaken += SECTOR_LENGTH;
            if (mTaken < mLength) {
                sendSector();
            } else {
                sendDataRequest(9, mCategory);
            }
        }
        return true;
    }

    @Override
    public boolean onConvoy(byte[] aValue) {
        if (!mOpen) {
            return false;
        }
        if (aValue[0] != CURRENT_PARAMETER) {
            return answerLink(aValue, TRANSACTION);
        }
        // MTU, sector length, offset sector 0, area 0.
        mWatch.sendNotification(GattUuid.CASIO_CONVOY, new byte[] {CURRENT_PARAMETER, MTU, 0,
                0, SECTOR_LENGTH >> 8, 0, 0, 0, 0, 0, 0, 0});
        return true;
    }

    /**
     * Sends the sector not yet taken, then tells its end: the header area is one sector, whose end
     * is the end of its data.
     */
    private void sendSector() {
        int length = mCategory == HEADER ? mLength : Math.min(SECTOR_LENGTH, mLength - mTaken);
        for (int offset = 0; offset < length; offset += BLOCK_LENGTH) {
            sendBlock(read(mAddress + mTaken + offset), false);
        }
        sendDataRequest(mCategory == HEADER ? 9 : 7, mCategory);
    }

    /**
     * @return the block of memory at an address
     */
    private synchronized byte[] read(int aAddress) {
        byte[] block = erased(BLOCK_LENGTH);
        copy(HEADER_ADDRESS, mHeader, aAddress, block);
        mLogs.forEach((address, records) -> copy(address, records, aAddress, block));
        return block;
    }
}
