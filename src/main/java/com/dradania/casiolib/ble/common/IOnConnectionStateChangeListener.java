package com.dradania.casiolib.ble.common;

import android.bluetooth.BluetoothDevice;

import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.ConnectWatchClient;

/**
 * Told of changes of the Bluetooth adapter, of a watch's advertising and of a watch's connection.
 */
public interface IOnConnectionStateChangeListener {

    /**
     * @param state new state of the adapter, one of BluetoothAdapter's STATE_* values
     */
    void onBluetoothStateChange(int state);

    /**
     * @param watchInfo the watch whose advertising state changed
     */
    void onChangedAdvertiseState(WatchInfo watchInfo);

    /**
     * @param args what changed, and for which watch
     */
    void onConnectionStateChange(ConnectionStateChangeArgs args);

    /**
     * One change of a watch's connection, as GattClientService reports it.
     */
    class ConnectionStateChangeArgs {
        /** The watch. */
        public BluetoothDevice mDevice;
        /** Status of the GATT command that led to the change. */
        public int mStatus;
        /** The new state. */
        public ConnectWatchClient.ConnectionState mConnectionState;
        /** Kinds of connection that the watch's BLE features give. */
        public int mWfsBlefKindsOfConnection;
        /** {@code true} when the watch is connected for the first time. */
        public boolean mIsNewConnect;
        /** {@code true} when the watch disconnected to update its software. */
        public boolean mIsDisconnectedForUpdateWatchSoft;
        /** Message to show on connection, or {@code null}. */
        public String mConnectedMessage;
        /** {@code true} while the library waits for the watch to connect. */
        public boolean mWaitForConnection;
    }
}
