/*
 * Tracks whether Multiple All Features notifications are in effect on the connected watch. The
 * constructor borrows the watch-features service from the ConnectWatchClient and listens for
 * answers to CCC writes on that characteristic. On a successful answer it copies the state the
 * service recorded for the request; a failed answer leaves the flag as it was. close detaches the
 * listener and clears the flag. Without a features service the flag stays false.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGatt;

import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.ble.common.ICasioLibServer;

/**
 * Watches with the Multiple All Features characteristic answer several entries of a class with
 * one request. It is in use once its notifications are enabled.
 */
public class RemoteCasioMultipleAllFeaturesServer implements ICasioLibServer {

    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
    private volatile boolean mIsEnableMultiple = false;

    private final RemoteWatchFeatureServiceListenerBase mListener = new RemoteWatchFeatureServiceListenerBase() {
        @Override
        public void onWriteMultipleAllFeaturesCcc(final int aStatus) {
            if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                // isCccEnabled returns the state last requested, so a successful disable also
                // arrives here and turns the flag back to false.
                mIsEnableMultiple = mWatchFeaturesService.isCccEnabled(GattUuid.CASIO_MULTIPLE_ALL_FEATURES);
            }
        }
    };

    public RemoteCasioMultipleAllFeaturesServer(final ConnectWatchClient aConnectWatchClient) {
        mWatchFeaturesService = aConnectWatchClient.getCasioWatchFeaturesService();
        if (mWatchFeaturesService != null) {
            mWatchFeaturesService.addListener(mListener);
        }
    }

    @Override
    public void close() {
        if (mWatchFeaturesService != null) {
            mWatchFeaturesService.removeListener(mListener);
        }
        mIsEnableMultiple = false;
    }

    @Override
    public void onFinishedConfiguration(final ConnectWatchClient.ConnectType aConnectType, final int aKindsOfConnection) {
        // 処理なし
    }

    public boolean isEnableMultiple() {
        return mIsEnableMultiple;
    }
}
