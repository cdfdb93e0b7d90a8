/*
 * Writes a one-byte alert level to the remote Immediate Alert service as a write without response,
 * or as all-features class 1 when a server is set. Neither a failed request nor a completed write
 * is reported to callers; the outcome is only logged.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGattCharacteristic;

import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.Log;

public class RemoteImmediateAlertService extends RemoteGattServiceBase {

    public RemoteImmediateAlertService(final BluetoothGattWrapper gatt, final DeviceType deviceType) {
        super(gatt, deviceType, GattUuid.IMMEDIATE_ALERT_SERVICE);
    }

    public void writeAlertLevel(final byte alertLevel) {
        final byte[] value = new byte[1];
        value[0] = alertLevel;

        boolean isRequested = this.writeCharacteristic(GattUuid.ALERT_LEVEL, value, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE,
                (byte) 1);

        Log.d(Log.Tag.BLUETOOTH, "writeAlertLevel() success=" + isRequested);
    }

    public void writeAlertLevel(final BleConstants.AlertLevel alertLevel) {
        this.writeAlertLevel(alertLevel.getValue());
    }
}
