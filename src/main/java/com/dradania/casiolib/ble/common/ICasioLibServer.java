package com.dradania.casiolib.ble.common;

import com.dradania.casiolib.ble.client.ConnectWatchClient;

/**
 * A server that works for one connected watch. ConnectWatchClient holds one of each kind, tells
 * each when the watch's configuration is done, and closes each when the link ends.
 */
public interface ICasioLibServer {

    /**
     * Stops the server's work for the watch and lets go of what it holds.
     */
    void close();

    /**
     * @param type how the watch connected
     * @param kindsOfConnection kinds of connection that the watch's BLE features give
     */
    void onFinishedConfiguration(ConnectWatchClient.ConnectType type, int kindsOfConnection);
}
