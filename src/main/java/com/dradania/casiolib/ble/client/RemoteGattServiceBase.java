/*
 * Gives each remote GATT service wrapper one way to find its characteristics and post reads and
 * writes. Requests go either straight through the BluetoothGattWrapper or, once an all-features
 * server is set, as class-tagged requests to that server. A subclass passes its service UUID to
 * the constructor, calls the read/write helpers to start requests, and overrides the on* hooks to
 * receive results for its own service. The helpers return whether a request was posted, not
 * whether it finished.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.dradania.casiolib.ble.client.BluetoothGattWrapper.WaitingType;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.Log;

public abstract class RemoteGattServiceBase {

    public static final int WRITE_COMMAND_MARGIN = 100;

    private final GattUuid mServiceUuid;

    private final BluetoothGattWrapper mBluetoothGatt;
    private final DeviceType mDeviceType;

    /**
     * Null means requests go directly to the GATT characteristics; once set, the overloads taking
     * an allFeaturesClass route through this server instead. It is volatile so a server set on one
     * thread is seen by request methods running on another.
     */
    private volatile RemoteCasioAllFeaturesServer mAllFeaturesServer = null;

    public RemoteGattServiceBase(final BluetoothGattWrapper gatt, final DeviceType deviceType, final GattUuid serviceUuid) {
        mBluetoothGatt = gatt;
        mDeviceType = deviceType;
        mServiceUuid = serviceUuid;
    }

    /**
     * Looks the characteristic up inside this wrapper's own service only, not across the device;
     * returns null when that service is absent or lacks the characteristic.
     */
    protected final BluetoothGattCharacteristic getCharacteristic(final GattUuid uuid) {

        BluetoothGattCharacteristic characteristic = null;

        final BluetoothGattService service = this.getService(mServiceUuid);
        if (service != null) {
            characteristic = service.getCharacteristic(uuid.getUuid());
        }

        return characteristic;
    }

    protected final BluetoothDevice getDevice() {
        return mBluetoothGatt.getDevice();
    }

    protected final DeviceType getDeviceType() {
        return mDeviceType;
    }

    protected final BluetoothGattService getService(final GattUuid uuid) {
        return mBluetoothGatt.getService(uuid.getUuid());
    }

    protected final boolean isUsedAllFeatures() {
        return (mAllFeaturesServer != null);
    }

    /**
     * The default hooks ignore every event and return false; a subclass overrides the ones it
     * needs and returns true only for a service/characteristic pair it owns.
     */
    protected boolean onCharacteristicChanged(final GattUuid serviceUuid, final GattUuid characteristicUuid, final byte[] rcvValue) {
        return false;
    }

    protected boolean onCharacteristicRead(final GattUuid serviceUuid, final GattUuid characteristicUuid, final int status, final byte[] rcvValue) {
        return false;
    }

    protected boolean onCharacteristicWrite(final GattUuid serviceUuid, final GattUuid characteristicUuid, final int status, final byte[] rcvValue) {
        return false;
    }

    protected boolean onDescriptorWrite(final GattUuid serviceUuid, final GattUuid characteristicUuid, final GattUuid descriptorUuid, final int status) {
        return false;
    }

    /**
     * Posts a read to the all-features server only; with no server set it logs and returns false,
     * because this overload names no characteristic to fall back to.
     */
    protected final boolean readCharacteristic(final byte allFeaturesClass, final byte[] allFeaturesOption) {

        if (mAllFeaturesServer == null) {
            Log.w(Log.Tag.BLUETOOTH, "post readCharacteristic() AllFeaturesServer is null. allFeaturesClass=" + allFeaturesClass + ", option=" + CasioLibUtil.toHaxString(allFeaturesOption));
            return false;
        }
        Log.d(Log.Tag.BLUETOOTH, "post readCharacteristic() allFeaturesClass=" + allFeaturesClass + ", option=" + CasioLibUtil.toHaxString(allFeaturesOption));
        mAllFeaturesServer.readRequest(allFeaturesClass, allFeaturesOption);
        return true;
    }

    /**
     * True means the read was handed to the wrapper, not that it succeeded; false only when the
     * characteristic could not be found, which subclasses report to listeners as status 6.
     */
    protected final boolean readCharacteristic(final GattUuid uuid) {
        Log.d(Log.Tag.BLUETOOTH, "post readCharacteristic() UUID=" + uuid);

        final BluetoothGattCharacteristic characteristic = this.getCharacteristic(uuid);
        if (characteristic == null) {
            Log.w(Log.Tag.BLUETOOTH, "  characteristic is not found.");
            return false;
        }

        mBluetoothGatt.readCharacteristic(characteristic);
        return true;
    }

    /**
     * Chooses the route at call time: a direct GATT read of uuid when no server is set, otherwise
     * a server read of allFeaturesClass with no option bytes, in which case uuid is only logged.
     */
    protected final boolean readCharacteristic(final GattUuid uuid, final byte allFeaturesClass) {
        if (mAllFeaturesServer == null) {
            return this.readCharacteristic(uuid);
        } else {
            Log.d(Log.Tag.BLUETOOTH, "post readCharacteristic() UUID=" + uuid + ", allFeaturesClass=" + allFeaturesClass);
            mAllFeaturesServer.readRequest(allFeaturesClass, null);
            return true;
        }
    }

    public final void setAllFeaturesServer(final RemoteCasioAllFeaturesServer allFeaturesServer) {
        mAllFeaturesServer = allFeaturesServer;
    }

    /**
     * The value and write type are stored on the characteristic object itself, which is then what
     * the wrapper receives for the write.
     */
    protected final boolean writeCharacteristic(final GattUuid uuid, final byte[] value, final int writeType) {

        Log.d(Log.Tag.BLUETOOTH, "post writeCharacteristic() UUID=" + uuid + ", value=" + CasioLibUtil.toHaxString(value) + ", writeType=" + writeType);

        final BluetoothGattCharacteristic characteristic = this.getCharacteristic(uuid);
        if (characteristic == null) {
            Log.w(Log.Tag.BLUETOOTH, "  characteristic is not found.");
            return false;
        }

        characteristic.setValue(value);
        characteristic.setWriteType(writeType);
        mBluetoothGatt.writeCharacteristic(characteristic);
        return true;
    }

    /**
     * With a server set, only value and allFeaturesClass reach the server; uuid and writeType are
     * logged but not used, so for example WRITE_TYPE_NO_RESPONSE has no effect on that route.
     */
    protected final boolean writeCharacteristic(final GattUuid uuid, final byte[] value, final int writeType, final byte allFeaturesClass) {
        if (mAllFeaturesServer == null) {
            return this.writeCharacteristic(uuid, value, writeType);
        } else {
            Log.d(Log.Tag.BLUETOOTH, "post writeCharacteristic() UUID=" + uuid + ", value=" + CasioLibUtil.toHaxString(value) + ", writeType=" + writeType + ", allFeaturesClass=" + allFeaturesClass);
            mAllFeaturesServer.writeRequest(allFeaturesClass, value);
            return true;
        }
    }

    /**
     * Same as the direct write but passes waitingType on to the wrapper; this overload never uses
     * the all-features server.
     */
    protected final boolean writeCharacteristic(final GattUuid uuid, final byte[] value, final int writeType, final WaitingType waitingType) {

        Log.d(Log.Tag.BLUETOOTH, "post writeCharacteristic() UUID=" + uuid + ", value=" + CasioLibUtil.toHaxString(value) + ", writeType=" + writeType + ", waitingType=" + waitingType);

        final BluetoothGattCharacteristic characteristic = this.getCharacteristic(uuid);
        if (characteristic == null) {
            Log.w(Log.Tag.BLUETOOTH, "  characteristic is not found.");
            return false;
        }

        characteristic.setValue(value);
        characteristic.setWriteType(writeType);
        mBluetoothGatt.writeCharacteristic(characteristic, waitingType);
        return true;
    }

    /**
     * Returns false when either the characteristic in this service or its descriptor is missing;
     * otherwise it stores value on the descriptor and posts the write.
     */
    protected final boolean writeDescriptor(final GattUuid characteristicUuid, final GattUuid descriptorUuid, final byte[] value) {

        Log.d(Log.Tag.BLUETOOTH, "post writeDescriptor() " +
                "CharUUID=" + characteristicUuid +
                ", DescUUID=" + descriptorUuid +
                ", value=" + CasioLibUtil.toHaxString(value));

        final BluetoothGattCharacteristic characteristic = this.getCharacteristic(characteristicUuid);
        if (characteristic == null) {
            Log.w(Log.Tag.BLUETOOTH, "  characteristic is not found.");
            return false;
        }

        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUuid.getUuid());
        if (descriptor == null) {
            Log.w(Log.Tag.BLUETOOTH, "  descriptor is not found.");
            return false;
        }

        descriptor.setValue(value);
        mBluetoothGatt.writeDescriptor(descriptor);
        return true;
    }
}
