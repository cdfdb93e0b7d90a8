// Part of the watch stand-in (WatchDevice): the watch sends the records it holds when the phone asks for them.
package watchdevice;

import com.dradania.casiolib.ble.common.BleConstants.GattUuid;

import java.util.Arrays;
import java.util.List;

/**
 * The records that the watch sends on the phone's Data Request SP start {00, category, length}:
 * it tells their length by Data Request SP {00, category, length LE3}, then sends them as plain
 * Convoy values. A length that the phone names is the length it takes.
 */
final class RecordSender implements Transfer {

    /**
     * The Data Request SP categories of the records that the watch sends: its usage data (Google
     * Analytics), altitude, exercise, dive and fish records.
     */
    private static final List<Byte> CATEGORIES = List.of((byte) 5, (byte) 0x19, (byte) 17, (byte) 34, (byte) 37, (byte) 38);
    /** The largest value of a notification, as the default MTU allows. */
    private static final int PIECE = 20;

    private final WatchDevice mWatch;

    RecordSender(WatchDevice aWatch) {
        mWatch = aWatch;
    }

    @Override
    public boolean onDataRequest(byte[] aRequest) {
        byte category = aRequest[1];
        if (aRequest[0] != 0 || !CATEGORIES.contains(category)) {
            return false;
        }
        int length = Transfer.argument(aRequest);
        byte[] data = mWatch.getRecords(category);
        if (length != 0) {
            data = Arrays.copyOf(data, length);
        }
        mWatch.sendNotification(GattUuid.CASIO_DATA_REQUEST_SP, new byte[] {0, category, (byte) data.length,
                (byte) (data.length >> 8), (byte) (data.length >> 16), 0, 0});
        for (int offset = 0; offset < data.length; offset += PIECE) {
            mWatch.sendNotification(GattUuid.CASIO_CONVOY, Arrays.copyOfRange(data, offset, Math.min(data.length, offset + PIECE)));
        }
        return true;
    }

    @Override
    public boolean onConvoy(byte[] aValue) {
        return false;
    }
}
