/*
 * Scans for watches and reconnects to paired ones outside pairing. setMode stores the mode and an
 * optional device list, then starts or stops scanning. For each result, onLeScan connects only
 * when background connection is configured, the mode includes reconnecting, auto connection is
 * enabled, the device is in the list (a null list allows any), the device is paired, and its
 * client is DISCONNECTED.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.util.Log;

import java.util.List;

/**
 * ペアリング以外の接続処理を行うクラス。
 */
public class ManualScanConnector extends ScanConnectorBase {

    private Mode mMode = Mode.STOP;
    /**
     * Null means any device may be reconnected; an empty list allows none.
     */
    private List<BluetoothDevice> mEnableReconnectDeviceList = null;

    /**
     * ManualScanConnectorを生成する。
     * @param gattClientService GattClientService
     * @param scanCallback IScanCallback
     * @param handler Handler
     */
    public ManualScanConnector(GattClientService gattClientService, IScanCallback scanCallback, Handler handler) {
        super(gattClientService, scanCallback, handler);
    }

    @Override
    public Mode getMode() {
        return mMode;
    }

    @Override
    public List<BluetoothDevice> getReconnectDeviceList() {
        return mEnableReconnectDeviceList;
    }

    @Override
    protected void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (CasioLib.getInstance().getConfig().mEnableBackgroundConnection) {
            if ((this.mMode == Mode.RECONNECT || this.mMode == Mode.SCAN_AND_RECONNECT)
                    && mGattClientService.isEnabledAutoConnection()) {
                if (mEnableReconnectDeviceList != null && !mEnableReconnectDeviceList.contains(device)) {
                    Log.d(Log.Tag.BLUETOOTH, "ManualScanConnector not connect because not target device. target-list=" + mEnableReconnectDeviceList + ", device=" + device);
                    return;
                }

                if (mGattClientService.getWatchInfo(device).isPaired()) {
                    ConnectWatchClient watch = mGattClientService.getConnectWatchClient(device);
                    Log.d(Log.Tag.BLUETOOTH, "ManualScanConnector discovered connect target. device=" + device + ", connectionState=" + watch.getConnectionState());
                    // Only a DISCONNECTED client is connected, so repeated scan results while a
                    // connection is in progress start nothing new.
                    if (watch.getConnectionState() == ConnectWatchClient.ConnectionState.DISCONNECTED) {
                        mGattClientService.connect(device);
                    }
                } else {
                    Log.d(Log.Tag.BLUETOOTH, "ManualScanConnector not connect because device is not paired. device=" + device);
                }
            }
        }
    }

    @Override
    public void setMode(Mode mode, List<BluetoothDevice> deviceList) {
        // Both fields are stored before the null check. A null mode leaves scanning unchanged, and
        // onLeScan then ignores every result.
        mMode = mode;
        mEnableReconnectDeviceList = deviceList;

        if (mode == null) {
            return;
        }

        switch (mode) {
            case STOP:
                stopScan();
                break;

            case SCAN_AND_RECONNECT:
            case SCAN:
                startScan();
                break;

            case RECONNECT:
                // Scans only while background connection is enabled, a paired watch exists and not
                // all paired watches are connected; otherwise scanning stops.
                if (CasioLib.getInstance().getConfig().mEnableBackgroundConnection
                        && mGattClientService.hasPairingPairedWatch()
                        && !mGattClientService.isConnectedAllPairedWatch()) {
                    startScan();
                } else {
                    stopScan();
                }
                break;
        }
    }
}
