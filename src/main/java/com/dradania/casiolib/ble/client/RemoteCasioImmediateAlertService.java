/*
 * Relays the watch's Alert Level notifications to registered listeners as AlertLevel values, and
 * lets a caller turn those notifications on or off. writeEnabledAlertLevelNotification records the
 * requested state before it writes the CCC descriptor. Listeners then receive that recorded state
 * together with the descriptor-write status, or with status 6 at once when the write cannot be
 * queued. Listeners are kept in a copy-on-write list, and every dispatch loops over a fresh copy,
 * so a listener may remove itself inside its own callback.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGattDescriptor;

import com.dradania.casiolib.ble.common.BleConstants.AlertLevel;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * CASIO Immediate Alert Service: the watch notifies its Alert Level when its user asks to find
 * the phone.
 */
public class RemoteCasioImmediateAlertService extends RemoteGattServiceBase {

    public interface IRemoteCasioImmediateAlertServiceListener {
        void onChangedAlertLevel(AlertLevel alertLevel);

        void onWriteAlertLevelCcc(int status, boolean enabled);
    }

    private final List<IRemoteCasioImmediateAlertServiceListener> mListeners = new CopyOnWriteArrayList<>();

    /**
     * Whether the last CCC write asked for notifications, for the write's result.
     */
    private volatile boolean mAlertLevelCccEnabled = false;

    public RemoteCasioImmediateAlertService(final BluetoothGattWrapper gatt, final DeviceType deviceType) {
        super(gatt, deviceType, GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE);
    }

    public void addListener(final IRemoteCasioImmediateAlertServiceListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(final IRemoteCasioImmediateAlertServiceListener listener) {
        mListeners.remove(listener);
    }

    /**
     * A value that names no alert level is dropped.
     */
    @Override
    protected boolean onCharacteristicChanged(final GattUuid serviceUuid, final GattUuid characteristicUuid, final byte[] rcvValue) {
        // Events of any other service or characteristic return false, which marks them as not
        // handled here.
        if ((serviceUuid != GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE) || (characteristicUuid != GattUuid.ALERT_LEVEL)) {
            return false;
        }
        AlertLevel alertLevel = null;
        // Only byte 0 is matched against the AlertLevel values, and any further bytes are ignored.
        // A null or empty value leaves alertLevel null. The loop has no break, so if two levels
        // shared a value, the later one in declaration order would win.
        if ((rcvValue != null) && (rcvValue.length > 0)) {
            for (AlertLevel level : AlertLevel.values()) {
                if (level.getValue() == rcvValue[0]) {
                    alertLevel = level;
                }
            }
        }
        if (alertLevel == null) {
            Log.w(Log.Tag.BLUETOOTH, "RemoteCasioImmediateAlertService unknown alert level.");
            // An unknown level still returns true: the notification belongs to this
            // characteristic, it just carries nothing worth reporting.
            return true;
        }
        for (IRemoteCasioImmediateAlertServiceListener listener : new ArrayList<>(mListeners)) {
            listener.onChangedAlertLevel(alertLevel);
        }
        return true;
    }

    @Override
    protected boolean onDescriptorWrite(final GattUuid serviceUuid, final GattUuid characteristicUuid, final GattUuid descriptorUuid, final int status) {
        if ((serviceUuid == GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE) && (characteristicUuid == GattUuid.ALERT_LEVEL)
                && (descriptorUuid == GattUuid.CCC)) {
            // Reports the state recorded by the last writeEnabledAlertLevelNotification, not one
            // read back from the watch. If two writes overlap, both answers carry the later
            // request's state.
            this.notifyOnWriteAlertLevelCcc(status, mAlertLevelCccEnabled);
            return true;
        }
        return false;
    }

    public void writeEnabledAlertLevelNotification(final boolean enabled) {
        // Set before the write is queued so that the descriptor answer, which may arrive on
        // another thread, finds the requested state.
        mAlertLevelCccEnabled = enabled;
        final boolean isRequested = this.writeDescriptor(GattUuid.ALERT_LEVEL, GattUuid.CCC,
                enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        Log.d(Log.Tag.BLUETOOTH, "writeEnabledAlertLevelNotification() success=" + isRequested);
        if (!isRequested) {
            // No descriptor callback follows a write that was never queued, so the failure is
            // reported here, synchronously, with status 6 and the requested state.
            this.notifyOnWriteAlertLevelCcc(6, enabled);
        }
    }

    private void notifyOnWriteAlertLevelCcc(final int status, final boolean enabled) {
        for (IRemoteCasioImmediateAlertServiceListener listener : new ArrayList<>(mListeners)) {
            listener.onWriteAlertLevelCcc(status, enabled);
        }
    }
}
