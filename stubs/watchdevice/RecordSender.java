// Part of the watch stand-in (WatchDevice): the watch sends the records it holds when the phone asks for them.
package watchdevice;

import com.dradania.casiolib.ble.common.BleConstants.GattUuid;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * The records that the watch sends on the phone's Data Request SP start {00, category, length}:
 * it tells their length by Data Request SP {00, category, length LE3}, then sends them as plain
 * Convoy values. The phone names the length only of the usage data, and takes that length; a
 * start of another category that names a length opens the phone's own Convoy write
 * ({@link ConvoyTaker}). A GBD-H1000 (module 3475) puts the length of its exercise records in
 * front of them (2 bytes, little endian) and inverts every byte it sends of them.
 */
final class RecordSender implements Transfer {

    /**
     * The Data Request SP categories of the records that the watch sends: its laps, usage data
     * (Google Analytics), altitude, exercise, dive and fish records.
     */
    private static final List<Byte> CATEGORIES = List.of((byte) 0, (byte) 5, (byte) 0x19, (byte) 17, (byte) 34, (byte) 37,
            (byte) 38);
    private static final byte USAGE_DATA = 5;
    private static final byte EXERCISE = 17;
    /** The largest value of a notification, as the default MTU allows. */
    private static final int PIECE = 20;

    private final WatchDevice mWatch;

    RecordSender(WatchDevice aWatch) {
        mWatch = aWatch;
    }

    @Override
    public boolean onDataRequest(byte[] aRequest) {
        byte category = aRequest[1];
        int length = Transfer.argument(aRequest);
        if (aRequest[0] != 0 || !CATEGORIES.contains(category) || (length != 0 && category != USAGE_DATA)) {
            return false;
        }
        byte[] data = mWatch.getRecords(category);
        if (length != 0) {
            data = Arrays.copyOf(data, length);
        }
        if (category == EXERCISE && Arrays.equals(mWatch.getValue(WatchDevice.MODULE_ID), "3475".getBytes(StandardCharsets.US_ASCII))) {
            byte[] records = data;
            data = new byte[2 + records.length];
            data[0] = (byte) records.length;
            data[1] = (byte) (records.length >> 8);
            System.arraycopy(records, 0, data, 2, records.length);
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) ~data[i];
            }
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
