// Stands in for the watch, a device that can't be had here: a plain one whose GATT services a phone's client (ConnectWatchClient) reaches over Robolectric's Bluetooth shadows.
package watchdevice;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.dradania.casiolib.ble.common.BleConstants.GattUuid;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The watch's side of one link. It offers its services with their characteristics (each can be
 * read, written and notified), answers a read with the value it holds, keeps each value the phone
 * writes (a later read answers it) and acknowledges the write, and sends notifications.
 * <p>
 * The shadowed GATT of the phone hands each read and write to the characteristics offered here
 * and calls {@link #link}'s callback, which notes the writes and passes every answer on to the
 * phone's callback.
 */
public final class WatchDevice {

    private final Map<GattUuid, BluetoothGattService> mServices = new LinkedHashMap<>();
    private final Map<GattUuid, List<byte[]>> mWritten = new LinkedHashMap<>();
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mPhone;

    /**
     * Offers a primary service with the given characteristics, each holding an empty value and
     * having its client configuration descriptor.
     */
    public void offer(GattUuid aService, GattUuid... aCharacteristics) {
        BluetoothGattService service = new BluetoothGattService(aService.getUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (GattUuid uuid : aCharacteristics) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid.getUuid(),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.setValue(new byte[0]);
            characteristic.addDescriptor(new BluetoothGattDescriptor(GattUuid.CCC.getUuid(),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        mServices.put(aService, service);
    }

    /**
     * @return the services offered, for the phone's service discovery
     */
    public List<BluetoothGattService> getServices() {
        return new ArrayList<>(mServices.values());
    }

    /**
     * Joins the watch to the phone's GATT.
     *
     * @param aGatt  the phone's GATT to this watch
     * @param aPhone the phone's callback
     * @return the callback that the shadowed GATT is to call in the phone's place
     */
    public BluetoothGattCallback link(BluetoothGatt aGatt, BluetoothGattCallback aPhone) {
        mGatt = aGatt;
        mPhone = aPhone;
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                mPhone.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                mPhone.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
                mPhone.onCharacteristicRead(gatt, characteristic, value, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                GattUuid uuid = GattUuid.getGattUuidFromUuid(characteristic.getUuid());
                synchronized (mWritten) {
                    mWritten.computeIfAbsent(uuid, key -> new ArrayList<>()).add(characteristic.getValue().clone());
                }
                mPhone.onCharacteristicWrite(gatt, characteristic, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                mPhone.onDescriptorWrite(gatt, descriptor, status);
            }
        };
    }

    /**
     * Tells the phone that the link is up, as the watch does once it accepts the connection.
     */
    public void acceptConnection() {
        mPhone.onConnectionStateChange(mGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    /**
     * Sends a notification of a characteristic's new value to the phone.
     */
    public void sendNotification(GattUuid aCharacteristic, byte[] aValue) {
        BluetoothGattCharacteristic characteristic = find(aCharacteristic);
        characteristic.setValue(aValue.clone());
        mPhone.onCharacteristicChanged(mGatt, characteristic, aValue.clone());
    }

    /**
     * @return the values the phone wrote to a characteristic, oldest first
     */
    public List<byte[]> getWritten(GattUuid aCharacteristic) {
        synchronized (mWritten) {
            return new ArrayList<>(mWritten.getOrDefault(aCharacteristic, new ArrayList<>()));
        }
    }

    private BluetoothGattCharacteristic find(GattUuid aCharacteristic) {
        for (BluetoothGattService service : mServices.values()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(aCharacteristic.getUuid());
            if (characteristic != null) {
                return characteristic;
            }
        }
        throw new IllegalArgumentException("the watch offers no " + aCharacteristic);
    }

    /**
     * Answers the phone's latest read request of the all-features characteristics as the watch
     * does: an All Features notification of the request's class byte followed by the value.
     */
    public void answerReadRequest(byte[] aValue) {
        List<byte[]> requests = getWritten(GattUuid.CASIO_READ_REQUEST_FOR_ALL_FEATURES);
        byte[] answer = new byte[1 + aValue.length];
        answer[0] = requests.get(requests.size() - 1)[0];
        System.arraycopy(aValue, 0, answer, 1, aValue.length);
        sendNotification(GattUuid.CASIO_ALL_FEATURES, answer);
    }
}
