package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothStatusCodes;

import com.dradania.casiolib.ble.server.GattServerServiceTest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import watchdevice.WatchDevice;

/**
 * The radio between the phone's GATT server and the watches linked to the phone, beside the
 * stack's part that {@link GattServerServiceTest.StackGattServer} plays: what the server
 * indicates or notifies to a device goes to the watch stand-in that {@link WatchConnection}
 * joined there, and the watch's writes reach the server's callback as write requests.
 */
@Implements(BluetoothGattServer.class)
public class ServerRadio extends GattServerServiceTest.StackGattServer {

    /** The watch linked at each device address. */
    private static final Map<String, WatchDevice> sWatches = new ConcurrentHashMap<>();
    private static final AtomicInteger sRequestId = new AtomicInteger();

    static void join(BluetoothDevice aDevice, WatchDevice aWatch) {
        sWatches.put(aDevice.getAddress(), aWatch);
    }

    @Implementation
    protected int notifyCharacteristicChanged(BluetoothDevice aDevice, BluetoothGattCharacteristic aCharacteristic,
            boolean aConfirm, byte[] aValue) {
        WatchDevice watch = sWatches.get(aDevice.getAddress());
        if (watch == null) {
            return BluetoothStatusCodes.ERROR_DEVICE_NOT_CONNECTED;
        }
        watch.onServerSent(aCharacteristic, aValue, (characteristic, value) -> notifyOnCharacteristicWriteRequest(aDevice,
                sRequestId.incrementAndGet(), characteristic, false, true, 0, value));
        return BluetoothStatusCodes.SUCCESS;
    }
}
