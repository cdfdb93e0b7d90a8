package com.dradania.casiolib.ble.client;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import android.os.Handler;

import com.dradania.casiolib.util.Log;

import java.util.List;

/**
 * Scans for watches with the phone's Bluetooth LE scanner. Every watch found goes to the
 * {@link IScanCallback} of the service, then to the connector's own {@link #onLeScan}, which
 * decides on a connection.
 */
@SuppressLint("MissingPermission")
public abstract class ScanConnectorBase {

    public enum Mode {
        /** No scan. */
        STOP,
        /** Scan, without connecting. */
        SCAN,
        /** Scan to reconnect paired watches. */
        RECONNECT,
        SCAN_AND_RECONNECT
    }

    public interface IScanCallback {
        void onLeScan(BluetoothDevice device, String deviceName, int rssi, byte[] scanRecord);
    }

    protected final GattClientService mGattClientService;
    protected final Handler mCallScanHandler;
    private final IScanCallback mScanCallback;

    private volatile boolean mScanning = false;

    private final ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {
            final ScanRecord record = result.getScanRecord();
            final String name = (record != null) ? record.getDeviceName() : null;
            final byte[] bytes = (record != null) ? record.getBytes() : null;
            mScanCallback.onLeScan(result.getDevice(), name, result.getRssi(), bytes);
            ScanConnectorBase.this.onLeScan(result.getDevice(), result.getRssi(), bytes);
        }

        @Override
        public void onScanFailed(final int errorCode) {
            Log.w(Log.Tag.BLUETOOTH, "ScanConnectorBase onScanFailed() errorCode=" + errorCode);
            mScanning = false;
        }
    };

    public ScanConnectorBase(final GattClientService gattClientService, final IScanCallback scanCallback, final Handler handler) {
        mGattClientService = gattClientService;
        mScanCallback = scanCallback;
        mCallScanHandler = handler;
    }

    public abstract Mode getMode();

    public abstract List<BluetoothDevice> getReconnectDeviceList();

    public abstract void setMode(Mode mode, List<BluetoothDevice> deviceList);

    /**
     * Drops a reconnection on its way to the device. Connectors without one do nothing.
     */
    public void cancelReconnect(final BluetoothDevice device) {
    }

    /**
     * The GATT a connector has already opened to the device, or null.
     */
    public BluetoothGatt getNewConnection(final BluetoothDevice device) {
        return null;
    }

    /**
     * Called after the service's callback for each watch found.
     */
    protected void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
    }

    protected boolean isBluetoothAdapterEnabled() {
        final BluetoothAdapter adapter = mGattClientService.getBluetoothAdapter();
        return (adapter != null) && adapter.isEnabled();
    }

    /**
     * Starts the scan unless it runs. Without Bluetooth nothing starts.
     */
    protected synchronized void startScan() {
        final BluetoothLeScanner scanner = this.getScanner();
        if (mScanning || (scanner == null)) {
            return;
        }
        Log.d(Log.Tag.BLUETOOTH, "ScanConnectorBase startScan()");
        scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build(), mLeScanCallback);
        mScanning = true;
    }

    protected synchronized void stopScan() {
        final BluetoothLeScanner scanner = this.getScanner();
        if (!mScanning) {
            return;
        }
        Log.d(Log.Tag.BLUETOOTH, "ScanConnectorBase stopScan()");
        mScanning = false;
        if (scanner != null) {
            scanner.stopScan(mLeScanCallback);
        }
    }

    /**
     * Starts a running scan anew, as the stack stops long scans by itself.
     */
    public synchronized void restartScanIfNeeded() {
        if (mScanning) {
            this.stopScan();
            this.startScan();
        }
    }

    private BluetoothLeScanner getScanner() {
        return this.isBluetoothAdapterEnabled() ? mGattClientService.getBluetoothAdapter().getBluetoothLeScanner() : null;
    }
}
