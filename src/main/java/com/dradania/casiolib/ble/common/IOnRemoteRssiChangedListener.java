package com.dradania.casiolib.ble.common;

/**
 * Told of each new set of RSSI readings of the connected watch.
 */
public interface IOnRemoteRssiChangedListener {

    /**
     * @param rssi the latest RSSI readings in dBm, oldest first
     */
    void onChangedRemoteRssi(int[] rssi);
}
