package com.dradania.casiolib.ble.server;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;

import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.Log;

/**
 * Base class for one service of the phone's GATT server. {@link GattServerService} hands every
 * request of a client to each service in turn; a service returns true only for the requests it
 * answers. The default handlers answer nothing.
 */
@SuppressLint("MissingPermission")
public abstract class GattServiceBase {

    private final BluetoothGattServer mGattServer;

    public GattServiceBase(final BluetoothGattServer aGattServer) {
        mGattServer = aGattServer;
    }

    /**
     * Called once when the GATT server closes. Releases what the service holds.
     */
    protected abstract void close();

    /**
     * Builds the service with its characteristics and adds it through {@link #addService}.
     */
    public abstract void requestRegisterService();

    public boolean onCharacteristicReadRequest(final GattUuid aServiceUuid, final GattUuid aCharaUuid,
            final BluetoothDevice aDevice, final int aRequestId) {
        return false;
    }

    public boolean onCharacteristicWriteRequest(final GattUuid aServiceUuid, final GattUuid aCharaUuid,
            final BluetoothDevice aDevice, final int aRequestId, final boolean aPrepareWrite, final int aOffset,
            final byte[] aValue) {
        return false;
    }

    public boolean onDescriptorReadRequest(final GattUuid aServiceUuid, final GattUuid aCharaUuid,
            final GattUuid aDescUuid, final BluetoothDevice aDevice, final int aRequestId) {
        return false;
    }

    public boolean onDescriptorWriteRequest(final GattUuid aServiceUuid, final GattUuid aCharaUuid,
            final GattUuid aDescUuid, final BluetoothDevice aDevice, final int aRequestId,
            final boolean aPrepareWrite, final int aOffset, final byte[] aValue) {
        return false;
    }

    /**
     * Returns false when the server refused the service.
     */
    protected final boolean addService(final BluetoothGattService aService) {
        final boolean ret = mGattServer.addService(aService);
        Log.d(Log.Tag.BLUETOOTH, "addService() UUID=" + aService.getUuid() + ", ret=" + ret);
        return ret;
    }

    /**
     * Returns null when the server holds no service of that UUID.
     */
    protected final BluetoothGattService getService(final GattUuid aUuid) {
        return mGattServer.getService(aUuid.getUuid());
    }

    /**
     * aConfirm true sends an indication, false a notification.
     */
    protected final boolean notifyCharacteristicChanged(final BluetoothDevice aDevice,
            final BluetoothGattCharacteristic aCharacteristic, final boolean aConfirm) {
        return mGattServer.notifyCharacteristicChanged(aDevice, aCharacteristic, aConfirm);
    }

    protected final boolean sendResponse(final BluetoothDevice aDevice, final int aRequestId, final int aStatus,
            final int aOffset, final byte[] aValue) {
        return mGattServer.sendResponse(aDevice, aRequestId, aStatus, aOffset, aValue);
    }
}
