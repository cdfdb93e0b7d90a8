package com.dradania.casiolib.ble.client;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.dradania.casiolib.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.UUID;

/**
 * Wraps a {@link BluetoothGatt} so that its reads and writes run one at a time. The stack takes
 * one request per link: each request here waits in a queue until the answer of the one before has
 * opened its waiting, through the on* methods that the GATT callback calls, or through
 * {@link #openWaitingOfType} when the answer comes another way or not at all.
 */
@SuppressLint("MissingPermission")
public class BluetoothGattWrapper {

    /**
     * What a running request waits for before the next one starts.
     */
    public enum WaitingType {
        READ_CHARACTERISTIC,
        WRITE_CHARACTERISTIC,
        WRITE_DESCRIPTOR,
        READ_REMOTE_RSSI,
        /**
         * A write of the destination of the key commander, which waits until the watch indicates
         * the new destination back.
         */
        WRITE_APP_CONTROL
    }

    private final BluetoothGatt mBluetoothGatt;

    private final Object mLock = new Object();
    private final Queue<Request> mRequests = new ArrayDeque<>();
    /**
     * The request that runs and waits for its answer, null when none does.
     */
    private Request mRunningRequest = null;
    /**
     * True while a request is handed to the stack, so that an answer that comes back at once does
     * not start the next request on top of it.
     */
    private boolean mStarting = false;

    private BluetoothGattWrapper(final BluetoothGatt gatt) {
        mBluetoothGatt = gatt;
    }

    /**
     * Returns null for a null gatt.
     */
    public static BluetoothGattWrapper newInstance(final BluetoothGatt gatt) {
        return (gatt == null) ? null : new BluetoothGattWrapper(gatt);
    }

    /**
     * Drops the requests that have not run yet, then closes the GATT.
     */
    public void close() {
        synchronized (mLock) {
            mRequests.clear();
            mRunningRequest = null;
        }
        mBluetoothGatt.close();
    }

    public boolean connect() {
        return mBluetoothGatt.connect();
    }

    public void disconnect() {
        mBluetoothGatt.disconnect();
    }

    public boolean discoverServices() {
        return mBluetoothGatt.discoverServices();
    }

    public BluetoothDevice getDevice() {
        return mBluetoothGatt.getDevice();
    }

    public BluetoothGattService getService(final UUID uuid) {
        return mBluetoothGatt.getService(uuid);
    }

    public void onCharacteristicRead(final BluetoothGattCharacteristic characteristic) {
        this.openWaitingOfType(WaitingType.READ_CHARACTERISTIC);
    }

    public void onCharacteristicWrite(final BluetoothGattCharacteristic characteristic) {
        this.openWaitingOfType(WaitingType.WRITE_CHARACTERISTIC);
    }

    public void onDescriptorWrite(final BluetoothGattDescriptor descriptor) {
        this.openWaitingOfType(WaitingType.WRITE_DESCRIPTOR);
    }

    public void onReadRemoteRssi() {
        this.openWaitingOfType(WaitingType.READ_REMOTE_RSSI);
    }

    /**
     * Ends the waiting of the running request when it waits for this type, and starts the next
     * request. Any other type changes nothing.
     */
    public void openWaitingOfType(final WaitingType waitingType) {
        synchronized (mLock) {
            if ((mRunningRequest == null) || (mRunningRequest.mWaitingType != waitingType)) {
                return;
            }
            Log.d(Log.Tag.BLUETOOTH, "BluetoothGattWrapper openWaitingOfType() type=" + waitingType);
            mRunningRequest = null;
        }
        this.runNextRequest();
    }

    public void readCharacteristic(final BluetoothGattCharacteristic characteristic) {
        this.postRequest(new Request(WaitingType.READ_CHARACTERISTIC) {
            @Override
            boolean run() {
                return mBluetoothGatt.readCharacteristic(characteristic);
            }
        });
    }

    public void readRemoteRssi() {
        this.postRequest(new Request(WaitingType.READ_REMOTE_RSSI) {
            @Override
            boolean run() {
                return mBluetoothGatt.readRemoteRssi();
            }
        });
    }

    /**
     * Clears the stack's cache of the remote services, a hidden method of {@link BluetoothGatt}.
     * Returns false where it cannot be called.
     */
    public boolean refresh() {
        try {
            final Method method = mBluetoothGatt.getClass().getMethod("refresh");
            return Boolean.TRUE.equals(method.invoke(mBluetoothGatt));
        } catch (Exception e) {
            Log.w(Log.Tag.BLUETOOTH, "BluetoothGattWrapper refresh() failed. " + e);
            return false;
        }
    }

    public boolean requestConnectionPriority(final int connectionPriority) {
        return mBluetoothGatt.requestConnectionPriority(connectionPriority);
    }

    public void writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
        this.writeCharacteristic(characteristic, WaitingType.WRITE_CHARACTERISTIC);
    }

    /**
     * The value and write type set on the characteristic are taken now and set back when the
     * request runs, so a later write to the same characteristic does not change this one.
     */
    public void writeCharacteristic(final BluetoothGattCharacteristic characteristic, final WaitingType waitingType) {
        final byte[] value = characteristic.getValue();
        final int writeType = characteristic.getWriteType();
        this.postRequest(new Request(waitingType) {
            @Override
            void setValue() {
                characteristic.setValue(value);
                characteristic.setWriteType(writeType);
            }

            @Override
            boolean run() {
                this.setValue();
                return mBluetoothGatt.writeCharacteristic(characteristic);
            }
        });
    }

    public void writeDescriptor(final BluetoothGattDescriptor descriptor) {
        final byte[] value = descriptor.getValue();
        this.postRequest(new Request(WaitingType.WRITE_DESCRIPTOR) {
            @Override
            void setValue() {
                descriptor.setValue(value);
            }

            @Override
            boolean run() {
                this.setValue();
                return mBluetoothGatt.writeDescriptor(descriptor);
            }
        });
    }

    /**
     * A request that has to wait sets the value of the running request back, so that the answer
     * of the running write carries the value it wrote.
     */
    private void postRequest(final Request request) {
        synchronized (mLock) {
            mRequests.add(request);
            if (mRunningRequest != null) {
                mRunningRequest.setValue();
            }
        }
        this.runNextRequest();
    }

    /**
     * Starts queued requests until one waits for its answer. A request the stack refuses waits
     * for nothing, and the next one starts.
     */
    private void runNextRequest() {
        while (true) {
            final Request request;
            synchronized (mLock) {
                if (mStarting || (mRunningRequest != null)) {
                    return;
                }
                request = mRequests.poll();
                if (request == null) {
                    return;
                }
                mRunningRequest = request;
                mStarting = true;
            }

            boolean started = false;
            try {
                started = request.run();
            } catch (RuntimeException e) {
                Log.w(Log.Tag.BLUETOOTH, "BluetoothGattWrapper request failed. " + e);
            } finally {
                synchronized (mLock) {
                    mStarting = false;
                    if (!started && (mRunningRequest == request)) {
                        Log.w(Log.Tag.BLUETOOTH, "BluetoothGattWrapper request was not started. type=" + request.mWaitingType);
                        mRunningRequest = null;
                    }
                }
            }
        }
    }

    private abstract static class Request {
        final WaitingType mWaitingType;

        Request(final WaitingType waitingType) {
            mWaitingType = waitingType;
        }

        /**
         * Sets the value that a write request writes on its characteristic or descriptor.
         */
        void setValue() {
        }

        /**
         * Hands the request to the stack. False when the stack refused it.
         */
        abstract boolean run();
    }
}
