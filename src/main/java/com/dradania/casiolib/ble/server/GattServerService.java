/*
 * Opens the phone's GATT server, registers the key commander and watch features services one after
 * another, and routes each read, write and descriptor request to them. Registration is chained.
 * onCreate starts the first service, and each onServiceAdded callback starts the next, using an
 * index guarded by this object's monitor. Request callbacks walk a copy of the service list in
 * registration order and stop at the first service that returns true. When none does, the server
 * answers with a failure itself. onDestroy closes the services before the server and clears the
 * shared state.
 */
package com.dradania.casiolib.ble.server;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's GATT server. It runs {@link KeyCommanderService} and {@link WatchFeaturesService}
 * for the watches that connect to it, and hands each request of a client to the service that
 * answers it.
 */
@SuppressLint("MissingPermission")
public class GattServerService {

    /**
     * Supplies the Context used to reach the Bluetooth manager and to open the server, and the
     * handler given to each service.
     */
    private final GattClientService mGattClientService;

    /**
     * Set only by a successful onCreate and cleared by onDestroy. Callbacks copy it to a local
     * first, so the null check and the call use the same reference.
     */
    private BluetoothGattServer mGattServer = null;

    /**
     * Registration order. A service is added when the one before it has been added.
     */
    private final List<GattServiceBase> mServices = new ArrayList<>();

    /**
     * Position in mServices of the next service to register. It is read and advanced only under
     * this object's lock.
     */
    private int mNextRegisterIndex = 0;

    /**
     * The same object as the second entry of mServices, kept so the getter can return it.
     */
    private WatchFeaturesService mWatchFeaturesService = null;

    private final BluetoothGattServerCallback mCallback = new BluetoothGattServerCallback() {

        @Override
        public void onConnectionStateChange(final BluetoothDevice aDevice, final int aStatus, final int aNewState) {
            Log.d(Log.Tag.BLUETOOTH, "onConnectionStateChange - server device=" + aDevice + ", status=" + aStatus
                    + ", newState=" + aNewState);
        }

        @Override
        public void onServiceAdded(final int aStatus, final BluetoothGattService aService) {
            Log.d(Log.Tag.BLUETOOTH, "onServiceAdded() UUID=" + aService.getUuid() + ", status=" + aStatus);
            // Runs whatever aStatus is, so a service the server rejects does not stop the ones
            // after it from being registered.
            registerNextService();
        }

        @Override
        public void onCharacteristicReadRequest(final BluetoothDevice aDevice, final int aRequestId, final int aOffset,
                final BluetoothGattCharacteristic aCharacteristic) {
            // When either UUID yields null, no service is asked and the request is answered with a
            // failure.
            final GattUuid serviceUuid = GattUuid.getGattUuidFromUuid(aCharacteristic.getService().getUuid());
            final GattUuid charaUuid = GattUuid.getGattUuidFromUuid(aCharacteristic.getUuid());
            Log.d(Log.Tag.BLUETOOTH, "onCharacteristicReadRequest() UUID=" + aCharacteristic.getUuid());
            if ((serviceUuid != null) && (charaUuid != null)) {
                // getServices returns a copy, so onDestroy clearing the list during this loop does
                // not disturb it. The first service to return true owns the response.
                for (GattServiceBase service : getServices()) {
                    if (service.onCharacteristicReadRequest(serviceUuid, charaUuid, aDevice, aRequestId)) {
                        return;
                    }
                }
            }
            // Reached when no service claimed the request. A read always expects a response, so
            // the failure is sent without condition.
            sendFailure(aDevice, aRequestId, aOffset);
        }

        /**
         * The services send their response when aPrepareWrite is true; they are handed
         * responseNeeded there, so that every write the client waits on is answered.
         */
        @Override
        public void onCharacteristicWriteRequest(final BluetoothDevice aDevice, final int aRequestId,
                final BluetoothGattCharacteristic aCharacteristic, final boolean aPreparedWrite,
                final boolean aResponseNeeded, final int aOffset, final byte[] aValue) {
            final GattUuid serviceUuid = GattUuid.getGattUuidFromUuid(aCharacteristic.getService().getUuid());
            final GattUuid charaUuid = GattUuid.getGattUuidFromUuid(aCharacteristic.getUuid());
            Log.d(Log.Tag.BLUETOOTH, "onCharacteristicWriteRequest() UUID=" + aCharacteristic.getUuid());
            if ((serviceUuid != null) && (charaUuid != null)) {
                for (GattServiceBase service : getServices()) {
                    if (service.onCharacteristicWriteRequest(serviceUuid, charaUuid, aDevice, aRequestId,
                            aResponseNeeded, aOffset, aValue)) {
                        return;
                    }
                }
            }
            // An unclaimed write is answered only when the client asked for a response. A write
            // without response gets none.
            if (aResponseNeeded) {
                sendFailure(aDevice, aRequestId, aOffset);
            }
        }

        @Override
        public void onDescriptorReadRequest(final BluetoothDevice aDevice, final int aRequestId, final int aOffset,
                final BluetoothGattDescriptor aDescriptor) {
            final BluetoothGattCharacteristic chara = aDescriptor.getCharacteristic();
            final GattUuid serviceUuid = GattUuid.getGattUuidFromUuid(chara.getService().getUuid());
            final GattUuid charaUuid = GattUuid.getGattUuidFromUuid(chara.getUuid());
            final GattUuid descUuid = GattUuid.getGattUuidFromUuid(aDescriptor.getUuid());
            // The descriptor's UUID, its characteristic's UUID and its service's UUID must all be
            // known before any service is asked.
            if ((serviceUuid != null) && (charaUuid != null) && (descUuid != null)) {
                for (GattServiceBase service : getServices()) {
                    if (service.onDescriptorReadRequest(serviceUuid, charaUuid, descUuid, aDevice, aRequestId)) {
                        return;
                    }
                }
            }
            sendFailure(aDevice, aRequestId, aOffset);
        }

        @Override
        public void onDescriptorWriteRequest(final BluetoothDevice aDevice, final int aRequestId,
                final BluetoothGattDescriptor aDescriptor, final boolean aPreparedWrite,
                final boolean aResponseNeeded, final int aOffset, final byte[] aValue) {
            final BluetoothGattCharacteristic chara = aDescriptor.getCharacteristic();
            final GattUuid serviceUuid = GattUuid.getGattUuidFromUuid(chara.getService().getUuid());
            final GattUuid charaUuid = GattUuid.getGattUuidFromUuid(chara.getUuid());
            final GattUuid descUuid = GattUuid.getGattUuidFromUuid(aDescriptor.getUuid());
            if ((serviceUuid != null) && (charaUuid != null) && (descUuid != null)) {
                for (GattServiceBase service : getServices()) {
                    if (service.onDescriptorWriteRequest(serviceUuid, charaUuid, descUuid, aDevice, aRequestId,
                            aResponseNeeded, aOffset, aValue)) {
                        return;
                    }
                }
            }
            if (aResponseNeeded) {
                sendFailure(aDevice, aRequestId, aOffset);
            }
        }

        @Override
        public void onExecuteWrite(final BluetoothDevice aDevice, final int aRequestId, final boolean aExecute) {
            // Answers success with offset 0 and no value, both for a commit and for a cancel of
            // queued writes. Nothing is applied here.
            final BluetoothGattServer server = mGattServer;
            if (server != null) {
                server.sendResponse(aDevice, aRequestId, BluetoothGatt.GATT_SUCCESS, 0, null);
            }
        }
    };

    public GattServerService(final GattClientService aGattClientService) {
        mGattClientService = aGattClientService;
    }

    public GattClientService getGattClientService() {
        return mGattClientService;
    }

    /**
     * Null until the server is open, and after it closes.
     */
    public WatchFeaturesService getWatchFeaturesService() {
        return mWatchFeaturesService;
    }

    /**
     * Opens the GATT server and registers its services. Without Bluetooth the server stays closed.
     */
    public synchronized void onCreate() {
        final BluetoothManager manager = (BluetoothManager) mGattClientService.getSystemService(Context.BLUETOOTH_SERVICE);
        // A null manager or a null server from openGattServer leaves every field untouched, so
        // getWatchFeaturesService keeps returning null.
        final BluetoothGattServer server = (manager != null) ? manager.openGattServer(mGattClientService, mCallback) : null;
        if (server == null) {
            Log.w(Log.Tag.BLUETOOTH, "GattServerService onCreate() failed to open GATT server.");
            return;
        }
        mGattServer = server;
        mWatchFeaturesService = new WatchFeaturesService(server, this, mGattClientService.getServiceHandler());
        // Order of registration: the key commander service goes first, and the watch features
        // service follows after its onServiceAdded.
        mServices.add(new KeyCommanderService(server, this, mGattClientService.getServiceHandler()));
        mServices.add(mWatchFeaturesService);
        // Starts the chain at the first service. Later steps run from onServiceAdded.
        mNextRegisterIndex = 0;
        registerNextService();
    }

    /**
     * Closes every service, then the server.
     */
    public synchronized void onDestroy() {
        // Services close while the server is still open, before it is closed below.
        for (GattServiceBase service : mServices) {
            service.close();
        }
        // With the list empty, a late onServiceAdded finds the index at or past the size and
        // registers nothing.
        mServices.clear();
        mWatchFeaturesService = null;
        if (mGattServer != null) {
            mGattServer.close();
            mGattServer = null;
        }
    }

    private synchronized List<GattServiceBase> getServices() {
        // A copy taken under the lock, so callers can iterate it without holding the lock while
        // onDestroy clears the original.
        return new ArrayList<>(mServices);
    }

    /**
     * Registers the next service in order. The server takes one service at a time, so the next
     * one waits for onServiceAdded of the one before.
     */
    private void registerNextService() {
        final GattServiceBase service;
        // The index is read and advanced under the lock, so each service is handed out once, and
        // requestRegisterService runs outside the lock. With two services, onCreate registers
        // index 0, its onServiceAdded registers index 1, and the next onServiceAdded sees 2 >= 2
        // and stops.
        synchronized (this) {
            if (mNextRegisterIndex >= mServices.size()) {
                return;
            }
            service = mServices.get(mNextRegisterIndex++);
        }
        service.requestRegisterService();
    }

    private void sendFailure(final BluetoothDevice aDevice, final int aRequestId, final int aOffset) {
        // Sends no value, and does nothing once the server is closed.
        final BluetoothGattServer server = mGattServer;
        if (server != null) {
            server.sendResponse(aDevice, aRequestId, BluetoothGatt.GATT_FAILURE, aOffset, null);
        }
    }
}
