/*
 * Reads the remote GAP device-name characteristic and hands the decoded name to registered
 * listeners. readDeviceName posts the read through the base class, and onCharacteristicRead later
 * picks out DEVICE_NAME under GAP_SERVICE and fans the string out. If the read cannot be posted,
 * listeners hear at once with status 6 and a null name, so callers see the same callback shape on
 * both paths.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemoteGAPService extends RemoteGattServiceBase {

    public interface IRemoteGATServiceListener {
        void onReadDeviceName(int status, String deviceName);
    }

    private final List<IRemoteGATServiceListener> mListeners = new CopyOnWriteArrayList<>();

    public RemoteGAPService(final BluetoothGattWrapper gatt, final DeviceType deviceType) {
        super(gatt, deviceType, GattUuid.GAP_SERVICE);
    }

    /**
     * Decodes the raw value with CasioLibUtil.toString and passes null through unchanged. It then
     * calls each listener registered at this moment; the ArrayList copy fixes the set for this
     * round, so a listener that adds or removes listeners inside its callback affects only later
     * rounds.
     */
    private void notifyOnReadDeviceName(final int status, final byte[] deviceNameBytes) {
        final String deviceName = (deviceNameBytes == null) ? null : CasioLibUtil.toString(deviceNameBytes);
        List<IRemoteGATServiceListener> list = new ArrayList<>(mListeners);
        for (IRemoteGATServiceListener listener : list) {
            listener.onReadDeviceName(status, deviceName);
        }
    }

    public void addListener(final IRemoteGATServiceListener listener) {
        mListeners.add(listener);
    }

    @Override
    protected boolean onCharacteristicRead(final GattUuid serviceUuid, final GattUuid characteristicUuid, final int status, final byte[] rcvValue) {

        boolean read = false;
        if (serviceUuid == GattUuid.GAP_SERVICE) {
            if (characteristicUuid == GattUuid.DEVICE_NAME) {
                read = true;
                this.notifyOnReadDeviceName(status, rcvValue);
            }
        }

        return read;
    }

    public void readDeviceName() {
        final boolean isRequested = this.readCharacteristic(GattUuid.DEVICE_NAME);
        Log.d(Log.Tag.BLUETOOTH, "readDeviceName() success=" + isRequested);
        if (!isRequested) {
            this.notifyOnReadDeviceName(6, null);
        }
    }

    public void removeListener(final IRemoteGATServiceListener listener) {
        mListeners.remove(listener);
    }
}
