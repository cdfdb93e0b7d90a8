// Part of the watch stand-in (WatchDevice): the watch takes the phone's writes to its RAM and to its configuration parameters.
package watchdevice;

import com.dradania.casiolib.ble.common.BleConstants.GattUuid;

import java.util.Arrays;

/**
 * The phone's writes to a memory of the watch, between its Data Request SP start {00, category}
 * and end {04 or 03, category}: RAM (category 3) or the configuration parameters (category 4).
 * At the start the watch tells the version of that memory, {02, RAM version LE2} or {01, the
 * parameters' version}; it takes each Convoy write {00, address LE2, length, data} into that
 * memory (held as its records of the category) and echoes it, and keeps and echoes a new
 * parameters' version {01, version}. A RAM transaction takes one write, so the echo goes once.
 */
final class MemoryTaker implements Transfer {

    private static final byte RAM = 3;
    private static final byte CONFIG_PARAMETER = 4;
    /** The RAM version of the watch: one whose MTU setting the phone writes. */
    private static final byte RAM_VERSION = 1;

    private final WatchDevice mWatch;
    /** The category of the open transaction, 0 when none is open. */
    private byte mCategory;
    private boolean mRamWritten;
    /** The version of the configuration parameters that the watch holds. */
    private byte[] mVersion = {0};

    MemoryTaker(WatchDevice aWatch) {
        mWatch = aWatch;
    }

    @Override
    public boolean onDataRequest(byte[] aRequest) {
        byte category = aRequest[1];
        if (category != RAM && category != CONFIG_PARAMETER) {
            return false;
        }
        mCategory = (aRequest[0] == 0) ? category : 0;
        mRamWritten = false;
        if (mCategory == RAM) {
            mWatch.sendNotification(GattUuid.CASIO_CONVOY, new byte[] {2, RAM_VERSION, 0});
        } else if (mCategory == CONFIG_PARAMETER) {
            mWatch.sendNotification(GattUuid.CASIO_CONVOY, versionValue());
        }
        return true;
    }

    @Override
    public boolean onConvoy(byte[] aValue) {
        if (mCategory == 0) {
            return false;
        }
        if (aValue[0] == 1 && mCategory == CONFIG_PARAMETER) {
            mVersion = Arrays.copyOfRange(aValue, 1, aValue.length);
            mWatch.sendNotification(GattUuid.CASIO_CONVOY, versionValue());
        } else if (aValue[0] == 0 && !mRamWritten) {
            int address = (aValue[1] & 0xFF) | (aValue[2] & 0xFF) << 8;
            int length = aValue[3] & 0xFF;
            byte[] memory = mWatch.getRecords(mCategory);
            memory = Arrays.copyOf(memory, Math.max(memory.length, address + length));
            System.arraycopy(aValue, 4, memory, address, length);
            mWatch.putRecords(mCategory, memory);
            mRamWritten = mCategory == RAM;
            mWatch.sendNotification(GattUuid.CASIO_CONVOY, aValue);
        }
        return true;
    }

    private byte[] versionValue() {
        byte[] value = new byte[1 + mVersion.length];
        value[0] = 1;
        System.arraycopy(mVersion, 0, value, 1, mVersion.length);
        return value;
    }
}
