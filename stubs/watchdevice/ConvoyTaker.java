// Part of the watch stand-in (WatchDevice): the watch takes the records that the phone writes to it in one Convoy write (a schedule).
package watchdevice;

import com.dradania.casiolib.ble.common.BleConstants.GattUuid;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * The records that the phone writes after its Data Request SP start {00, category, length LE3}
 * that names their whole length (a request for the watch's records, or for the start of air
 * data, names none): each Convoy value is one record, which the watch joins in order. On the
 * phone's end {04, category, length} it keeps them as its records of that category, if the
 * length is in, and answers with the end {04, category, length}; else it answers the abort
 * {03, category} and keeps nothing.
 */
final class ConvoyTaker implements Transfer {

    private final WatchDevice mWatch;
    /** The records of the open write so far; null when none is open. */
    private ByteArrayOutputStream mData;
    private byte mCategory;

    ConvoyTaker(WatchDevice aWatch) {
        mWatch = aWatch;
    }

    @Override
    public boolean onDataRequest(byte[] aRequest) {
        if (aRequest[0] == 0 && Transfer.argument(aRequest) > 0) {
            mCategory = aRequest[1];
            mData = new ByteArrayOutputStream();
            return true;
        }
        if (mData == null || aRequest[0] != 4 || aRequest[1] != mCategory) {
            return false;
        }
        byte[] answer = Arrays.copyOf(aRequest, aRequest.length);
        if (mData.size() == Transfer.argument(aRequest)) {
            mWatch.putRecords(mCategory, mData.toByteArray());
        } else {
            answer = new byte[] {3, mCategory, 0, 0, 0, 0, 0};
        }
        mData = null;
        mWatch.sendNotification(GattUuid.CASIO_DATA_REQUEST_SP, answer);
        return true;
    }

    @Override
    public boolean onConvoy(byte[] aValue) {
        if (mData == null) {
            return false;
        }
        mData.writeBytes(aValue);
        return true;
    }
}
