/*
 * Passes the watch's Ringer Control Point notifications on to registered listeners as a single
 * byte, and switches those notifications on or off through the CCC descriptor. The requested
 * on/off state is stored before the descriptor write. That stored state accompanies the write's
 * status when the answer arrives, or accompanies status 6 straight away when the request cannot be
 * queued. Each dispatch iterates a copy of the copy-on-write listener list.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGattDescriptor;

import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * CASIO Phone Alert Status Service: the watch notifies its Ringer Control Point when its user
 * silences or mutes the phone's ringer.
 */
public class RemoteCasioPhoneAlertStatusService extends RemoteGattServiceBase {

    public interface IRemoteCasioPhoneAlertStatusServiceListener {
        void onChangedRingerControlPoint(byte ringerControlPoint);

        void onWriteRingerControlPointCcc(int status, boolean enabled);
    }

    private final List<IRemoteCasioPhoneAlertStatusServiceListener> mListeners = new CopyOnWriteArrayList<>();

    /**
     * Holds the state asked for by the most recent CCC write, for onDescriptorWrite to report. It
     * is not confirmed by the watch.
     */
    private volatile boolean mRingerControlPointCccEnabled = false;

    public RemoteCasioPhoneAlertStatusService(final BluetoothGattWrapper gatt, final DeviceType deviceType) {
        super(gatt, deviceType, GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE);
    }

    public void addListener(final IRemoteCasioPhoneAlertStatusServiceListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(final IRemoteCasioPhoneAlertStatusServiceListener listener) {
        mListeners.remove(listener);
    }

    @Override
    protected boolean onCharacteristicChanged(final GattUuid serviceUuid, final GattUuid characteristicUuid, final byte[] rcvValue) {
        // Anything outside this service's Ringer Control Point returns false and is not handled
        // here.
        if ((serviceUuid != GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE) || (characteristicUuid != GattUuid.RINGER_CONTROL_POINT)) {
            return false;
        }
        // A null or empty value reaches no listener but still counts as handled. Only byte 0 is
        // passed on, as a signed byte, and later bytes are dropped.
        if ((rcvValue != null) && (rcvValue.length > 0)) {
            for (IRemoteCasioPhoneAlertStatusServiceListener listener : new ArrayList<>(mListeners)) {
                listener.onChangedRingerControlPoint(rcvValue[0]);
            }
        }
        return true;
    }

    @Override
    protected boolean onDescriptorWrite(final GattUuid serviceUuid, final GattUuid characteristicUuid, final GattUuid descriptorUuid, final int status) {
        if ((serviceUuid == GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE) && (characteristicUuid == GattUuid.RINGER_CONTROL_POINT)
                && (descriptorUuid == GattUuid.CCC)) {
            // The enabled flag comes from mRingerControlPointCccEnabled, so overlapping writes
            // both report whichever request came last.
            this.notifyOnWriteRingerControlPointCcc(status, mRingerControlPointCccEnabled);
            return true;
        }
        return false;
    }

    public void writeEnabledRingerControlPointNotification(final boolean enabled) {
        // Stored before the descriptor write is requested, so the answer cannot arrive ahead of
        // the state it must report.
        mRingerControlPointCccEnabled = enabled;
        final boolean isRequested = this.writeDescriptor(GattUuid.RINGER_CONTROL_POINT, GattUuid.CCC,
                enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        Log.d(Log.Tag.BLUETOOTH, "writeEnabledRingerControlPointNotification() success=" + isRequested);
        if (!isRequested) {
            // A request that never left produces no descriptor callback, so listeners hear of it
            // here with status 6.
            this.notifyOnWriteRingerControlPointCcc(6, enabled);
        }
    }

    private void notifyOnWriteRingerControlPointCcc(final int status, final boolean enabled) {
        for (IRemoteCasioPhoneAlertStatusServiceListener listener : new ArrayList<>(mListeners)) {
            listener.onWriteRingerControlPointCcc(status, enabled);
        }
    }
}
