// Part of the watch stand-in (WatchDevice): the watch as a client of the phone's own GATT server on the same link, which sends it DST data.
package watchdevice;

import android.bluetooth.BluetoothGattCharacteristic;

import com.dradania.casiolib.ble.common.BleConstants.GattUuid;

import java.io.ByteArrayOutputStream;
import java.util.function.BiConsumer;

/**
 * What the phone's GATT server (its Watch Features Service) sends to the watch: Data Request SP
 * indications {command, category, length LE3, unit LE2} and Convoy notifications. The start
 * {00, category, length} opens a transfer, whose Convoy values the watch joins in order; the end
 * {04, category, length} closes it: the watch holds the data (as its records of that category)
 * and, a moment later as over the air, writes Data Request SP {04, category, length taken LE3,
 * 0, 0} to the server's Data Request SP.
 */
final class ServerClient {

    /** The time (ms) that the watch's write takes to reach the phone. */
    private static final long LATENCY = 20;

    private final WatchDevice mWatch;
    /** The data of the open transfer so far; null when none is open. */
    private ByteArrayOutputStream mData;

    ServerClient(WatchDevice aWatch) {
        mWatch = aWatch;
    }

    /**
     * Takes a value that the server sent, on the watch's own thread.
     *
     * @param aServer writes a value to a characteristic of the server
     */
    void onSent(BluetoothGattCharacteristic aCharacteristic, byte[] aValue, BiConsumer<BluetoothGattCharacteristic, byte[]> aServer) {
        GattUuid uuid = GattUuid.getGattUuidFromUuid(aCharacteristic.getUuid());
        if (uuid == GattUuid.CASIO_CONVOY && mData != null) {
            mData.write(aValue, 0, aValue.length);
        } else if (uuid == GattUuid.CASIO_DATA_REQUEST_SP && aValue[0] == 0) {
            mData = new ByteArrayOutputStream();
        } else if (uuid == GattUuid.CASIO_DATA_REQUEST_SP && aValue[0] == 4 && mData != null) {
            byte[] data = mData.toByteArray();
            mData = null;
            mWatch.putRecords(aValue[1], data);
            WatchDevice.pause(LATENCY);
            aServer.accept(aCharacteristic, new byte[] {4, aValue[1], (byte) data.length, (byte) (data.length >> 8),
                    (byte) (data.length >> 16), 0, 0});
        }
    }
}
