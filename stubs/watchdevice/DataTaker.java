// Part of the watch stand-in (WatchDevice): the watch takes the data that the phone writes to it (a QR code, a tide station).
package watchdevice;

import com.dradania.casiolib.ble.common.BleConstants.GattUuid;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * The data that the phone writes after its Data Request SP start {00, category, length LE3}: the
 * watch tells it the start state {00, 00, 00} and its current parameter {02, MTU LE2, 9 x 00},
 * joins the phone's Convoy {05, piece} values in order and, once the length is in, holds the
 * data (as its records of that category) and ends the transaction by Data Request SP
 * {04, category}; the phone ends it too.
 */
final class DataTaker implements Transfer {

    /** The Data Request SP categories of the data that the watch takes: tide data, QR code. */
    private static final List<Byte> CATEGORIES = List.of((byte) 35, (byte) 39);
    /** The MTU of the link, as the default allows: the phone sends pieces of MTU - 4 bytes. */
    private static final int MTU = 23;

    private final WatchDevice mWatch;
    /** The data of the open transaction so far; null when none is open. */
    private ByteArrayOutputStream mData;
    private byte mCategory;
    private int mLength;

    DataTaker(WatchDevice aWatch) {
        mWatch = aWatch;
    }

    @Override
    public boolean onDataRequest(byte[] aRequest) {
        byte category = aRequest[1];
        if (!CATEGORIES.contains(category)) {
            return false;
        }
        if (aRequest[0] == 0) {
            mCategory = category;
            mLength = Transfer.argument(aRequest);
            mData = new ByteArrayOutputStream();
            mWatch.sendNotification(GattUuid.CASIO_CONVOY, new byte[] {0, 0, 0});
            mWatch.sendNotification(GattUuid.CASIO_CONVOY, new byte[] {2, MTU, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        } else {
            // The phone ends or aborts the transaction.
            mData = null;
        }
        return true;
    }

    @Override
    public boolean onConvoy(byte[] aValue) {
        if (mData == null || aValue[0] != 5) {
            return false;
        }
        mData.write(aValue, 1, aValue.length - 1);
        if (mData.size() == mLength) {
            mWatch.putRecords(mCategory, mData.toByteArray());
            mWatch.sendNotification(GattUuid.CASIO_DATA_REQUEST_SP, new byte[] {4, mCategory, 0, 0, 0, 0, 0});
        }
        return true;
    }
}
