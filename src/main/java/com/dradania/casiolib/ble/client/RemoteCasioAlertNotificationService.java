/*
 * Wraps the CASIO Alert Notification Service of a connected watch.
 * writeEnabledAlertNotificationControlPointIndication records the requested state and then writes
 * the CCC descriptor. When that write completes, onDescriptorWrite reports the recorded state with
 * the write's status to the listeners; if the write cannot be requested, they hear status 6 at
 * once. writeNewAlert builds a New Alert value and writes it with its all-features class.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * CASIO Alert Notification Service: the phone writes New Alert to show an alert on the watch, and
 * the watch indicates its Alert Notification Control Point.
 */
public class RemoteCasioAlertNotificationService extends RemoteGattServiceBase {

    public interface IRemoteCasioAlertNotificationServiceListener {
        void onWriteAlertNotificationControlPointCcc(int status, boolean enabled);
    }

    /**
     * The longest text of a New Alert, so that the value fits in 20 bytes with its 2 header bytes.
     */
    private static final int MAX_BYTE_LENGTH_NEW_ALERT_TEXT = 18;

    /**
     * RemoteCasioAllFeaturesServer maps this class back to NEW_ALERT of this service.
     */
    static final byte ALL_FEATURES_CLASS_NEW_ALERT = 2;

    private final List<IRemoteCasioAlertNotificationServiceListener> mListeners = new CopyOnWriteArrayList<>();

    /**
     * Holds the last requested state, which onDescriptorWrite reports instead of reading the
     * descriptor back. A second call made before the first write completes changes what the first
     * callback reports.
     */
    private volatile boolean mControlPointCccEnabled = false;

    public RemoteCasioAlertNotificationService(final BluetoothGattWrapper gatt, final DeviceType deviceType) {
        super(gatt, deviceType, GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE);
    }

    public void addListener(final IRemoteCasioAlertNotificationServiceListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(final IRemoteCasioAlertNotificationServiceListener listener) {
        mListeners.remove(listener);
    }

    @Override
    protected boolean onDescriptorWrite(final GattUuid serviceUuid, final GattUuid characteristicUuid, final GattUuid descriptorUuid, final int status) {
        if ((serviceUuid == GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE)
                && (characteristicUuid == GattUuid.ALERT_NOTIFICATION_CONTROL_POINT) && (descriptorUuid == GattUuid.CCC)) {
            // Returning true marks the event as handled by this service.
            this.notifyOnWriteAlertNotificationControlPointCcc(status, mControlPointCccEnabled);
            return true;
        }
        return false;
    }

    public void writeEnabledAlertNotificationControlPointIndication(final boolean enabled) {
        // Set before the write so the completion callback already sees the new state.
        mControlPointCccEnabled = enabled;
        // DISABLE_NOTIFICATION_VALUE is all zero, which clears indications too.
        final boolean isRequested = this.writeDescriptor(GattUuid.ALERT_NOTIFICATION_CONTROL_POINT, GattUuid.CCC,
                enabled ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        Log.d(Log.Tag.BLUETOOTH, "writeEnabledAlertNotificationControlPointIndication() success=" + isRequested);
        if (!isRequested) {
            this.notifyOnWriteAlertNotificationControlPointCcc(6, enabled);
        }
    }

    /**
     * New Alert: category id, number of new alerts, then the text. The result is only logged.
     */
    public void writeNewAlert(final byte categoryId, final byte numberOfNewAlert, final String text) {
        // A null text gives an empty text, so the value is just the 2 header bytes.
        final byte[] textBytes = (text == null) ? new byte[0] : CasioLibUtil.getBytes(text, MAX_BYTE_LENGTH_NEW_ALERT_TEXT);
        final byte[] value = new byte[2 + textBytes.length];
        value[0] = categoryId;
        value[1] = numberOfNewAlert;
        // Example: category 1, count 3 and a 5-byte text give the 7-byte value [1, 3, t0..t4].
        System.arraycopy(textBytes, 0, value, 2, textBytes.length);
        final boolean isRequested = this.writeCharacteristic(GattUuid.NEW_ALERT, value,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, ALL_FEATURES_CLASS_NEW_ALERT);
        Log.d(Log.Tag.BLUETOOTH, "writeNewAlert() success=" + isRequested);
    }

    private void notifyOnWriteAlertNotificationControlPointCcc(final int status, final boolean enabled) {
        // Iterating a copy keeps listeners added or removed during a callback out of this round.
        for (IRemoteCasioAlertNotificationServiceListener listener : new ArrayList<>(mListeners)) {
            listener.onWriteAlertNotificationControlPointCcc(status, enabled);
        }
    }
}
