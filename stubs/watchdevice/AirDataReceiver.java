// Part of the watch stand-in (WatchDevice): the watch takes the air data that the phone writes to it (DST, map, firmware, watch software, GPS ephemeris).
package watchdevice;

import com.dradania.casiolib.ble.common.BleConstants.GattUuid;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.dradania.crc.CalcCrcApi;

/**
 * The air data that the phone writes on its Data Request SP start {00, category}: the watch is
 * ready (Convoy start state 0); once the phone has written the new Version Information (at once
 * for CEP data, which has none) it tells its current parameter (MTU, sector size, no sector held
 * yet, the area it takes the data into);
 * on the phone's air data information it starts the transaction and takes the blocks of each
 * sector (inverted bytes, then their CRC low byte first), asks for a block again whose CRC does
 * not match, tells each sector taken {07} and, after the phone's {07} of the last, that all is in
 * {09}; on the phone's {09} it keeps the data by category and ends {04}.
 * <p>
 * After new watch software the phone reads the watch's settings (category 12); when it ends them
 * the watch restarts with the new software: it drops the link and comes back with kind of
 * connection 5, on which the phone writes the settings back (category 13); once they are written
 * its kind of connection is as before.
 */
final class AirDataReceiver implements Transfer {

    /** The category of the CEP (GPS ephemeris) data. */
    private static final byte CEP = 0x18;
    /** Data Request SP categories: DST, watch software, map, SONY, CASIO and BLE firmware, SOTB watch software, CEP. */
    private static final List<Byte> CATEGORIES = List.of((byte) 0x0B, (byte) 0x01, (byte) 0x07, (byte) 0x09, (byte) 0x0A,
            (byte) 0x1A, (byte) 0x1B, CEP);
    /** The categories of the settings read before new watch software and written back after it. */
    private static final byte READ_SETTINGS = 12;
    private static final byte WRITE_SETTINGS = 13;
    /** The categories of the data kept in two areas (SONY firmware, SOTB watch software). */
    private static final List<Byte> AREAS = List.of((byte) 0x09, (byte) 0x1B);
    /** The watch runs from area 0 and takes new data into area 1. */
    private static final byte NEW_AREA = 1;
    private static final int MTU = 247;
    private static final int SECTOR = 512;
    private static final int BLOCK = 256;
    /** Kind of connection after the watch restarts with new software. */
    private static final byte KIND_AFTER_WATCH_SOFT = 5;

    private final WatchDevice mWatch;
    private final Map<Byte, byte[]> mReceived = new HashMap<>();
    private byte mCategory;
    private boolean mWaitVersion;
    private int mLength;
    private final ByteArrayOutputStream mData = new ByteArrayOutputStream();
    private final ByteArrayOutputStream mBlock = new ByteArrayOutputStream();
    private byte[] mKinds;

    AirDataReceiver(WatchDevice aWatch) {
        mWatch = aWatch;
    }

    @Override
    public boolean onDataRequest(byte[] aRequest) {
        byte command = aRequest[0];
        byte category = aRequest[1];
        if (category == READ_SETTINGS && command == 4) {
            // The settings are read: the watch restarts with its new software.
            mKinds = mWatch.getValue(WatchDevice.BLE_FEATURES);
            byte[] kinds = mKinds.clone();
            kinds[0] = KIND_AFTER_WATCH_SOFT;
            mWatch.putValue(WatchDevice.BLE_FEATURES, kinds);
            mWatch.restart();
            return true;
        } else if (category == WRITE_SETTINGS && command == 4 && mKinds != null) {
            mWatch.putValue(WatchDevice.BLE_FEATURES, mKinds);
            mKinds = null;
            return true;
        } else if (!CATEGORIES.contains(category)) {
            return category == READ_SETTINGS || category == WRITE_SETTINGS;
        }
        if (command == 0) {
            mCategory = category;
            mWaitVersion = true;
            mData.reset();
            mBlock.reset();
            mWatch.sendNotification(GattUuid.CASIO_CONVOY, new byte[] {0, 0, 0});
            if (category == CEP) {
                onVersionInformation();
            }
        } else if ((command == 7 || command == 8) && mData.size() == mLength) {
            notifyDataRequest(9);
        } else if (command == 9) {
            synchronized (mReceived) {
                mReceived.put(category, mData.toByteArray());
            }
            notifyDataRequest(4);
            mCategory = 0;
        }
        return true;
    }

    /**
     * The phone wrote Version Information: once a transfer has started, the watch tells its
     * current parameter.
     */
    void onVersionInformation() {
        if (mWaitVersion) {
            mWaitVersion = false;
            byte area = AREAS.contains(mCategory) ? NEW_AREA : 0;
            mWatch.sendNotification(GattUuid.CASIO_CONVOY, new byte[] {2, (byte) MTU, (byte) (MTU >> 8),
                    (byte) SECTOR, (byte) (SECTOR >> 8), 0, 0, 0, 0, 0, 0, area});
        }
    }

    @Override
    public boolean onConvoy(byte[] aValue) {
        if (mCategory == 0) {
            return false;
        }
        if (aValue[0] == 1) {
            // Air data information: total length, then the length to send.
            mLength = (aValue[5] & 0xFF) | (aValue[6] & 0xFF) << 8 | (aValue[7] & 0xFF) << 16 | (aValue[8] & 0xFF) << 24;
            notifyDataRequest(0);
        } else if (aValue[0] == 5) {
            mBlock.write(aValue, 1, aValue.length - 1);
            int inSector = mData.size() % SECTOR;
            int size = Math.min(BLOCK, Math.min(SECTOR - inSector, mLength - mData.size()));
            if (mBlock.size() < size + 2) {
                return true;
            }
            byte[] block = mBlock.toByteArray();
            mBlock.reset();
            int crc = CalcCrcApi.crc(size, block);
            if (block.length != size + 2 || (block[size] & 0xFF | (block[size + 1] & 0xFF) << 8) != crc) {
                notifyDataRequest(5);
                return true;
            }
            for (int i = 0; i < size; i++) {
                mData.write(~block[i]);
            }
            if (mData.size() % SECTOR == 0 || mData.size() == mLength) {
                notifyDataRequest(7);
            }
        } else if (aValue[0] == 3) {
            // The phone gave up.
            mCategory = 0;
        }
        return true;
    }

    private void notifyDataRequest(int aCommand) {
        mWatch.sendNotification(GattUuid.CASIO_DATA_REQUEST_SP, new byte[] {(byte) aCommand, mCategory, 0, 0, 0, 0, 0});
    }

    /**
     * @return the data of a category that the watch took in full (null if none)
     */
    byte[] getReceived(byte aCategory) {
        synchronized (mReceived) {
            return mReceived.get(aCategory);
        }
    }
}
