/*
 * Speaks to the watch's Virtual Server service. It writes the fixed set of services the phone
 * serves, and relays the watch's A-Not W-Req-Not requests as a service id and a request type. Two
 * CCC descriptors, A-Not W-Req-Not and A-Not Com-Set-Not, are switched separately. Each keeps its
 * own requested state, which travels with its descriptor answer or with status 6 when the write
 * cannot be queued. Listener callbacks are dispatched over a copy of the copy-on-write list.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * CASIO Virtual Server Service: the phone tells the watch which of its services it serves, and the
 * watch asks for writes through A-Not W-Req-Not: a service id and a request type.
 */
public class RemoteCasioVirtualServerService extends RemoteGattServiceBase {

    public interface IRemoteCasioVirtualServerServiceListener {
        void onChangedCasioANotWReqNot(int serviceId, byte requestType);

        void onWriteCasioANotComSetNotCcc(int status, boolean enabled);

        void onWriteCasioANotWReqNotCcc(int status, boolean enabled);

        void onWriteCasioVirtualServerFeature(int status);
    }

    /**
     * The services the phone serves, one bit each: Current Time, Local Time Information,
     * Immediate Alert, Alert Notification, Phone Alert Status, Link Loss, More Alert Notification.
     */
    private static final byte[] VIRTUAL_SERVER_FEATURE_VALUE = {(byte) 0xFF, 0x00};

    /**
     * All-features class sent with the feature write. At 11 it lies below 0x20, where the
     * watch-features table starts, so getCharacteristicOfAllFeaturesClass finds no characteristic
     * for it.
     */
    static final byte ALL_FEATURES_CLASS_VIRTUAL_SERVER_FEATURE = 11;

    private final List<IRemoteCasioVirtualServerServiceListener> mListeners = new CopyOnWriteArrayList<>();

    /**
     * Requested CCC state of each of the two characteristics. Each is set just before its
     * descriptor write and read back when that write is answered.
     */
    private volatile boolean mANotWReqNotCccEnabled = false;
    private volatile boolean mANotComSetNotCccEnabled = false;

    public RemoteCasioVirtualServerService(final BluetoothGattWrapper gatt, final DeviceType deviceType) {
        super(gatt, deviceType, GattUuid.CASIO_VIRTUAL_SERVER_SERVICE);
    }

    public void addListener(final IRemoteCasioVirtualServerServiceListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(final IRemoteCasioVirtualServerServiceListener listener) {
        mListeners.remove(listener);
    }

    /**
     * A-Not W-Req-Not: byte 0 the service id, byte 1 the request type. A shorter value is
     * dropped.
     */
    @Override
    protected boolean onCharacteristicChanged(final GattUuid serviceUuid, final GattUuid characteristicUuid, final byte[] rcvValue) {
        if ((serviceUuid != GattUuid.CASIO_VIRTUAL_SERVER_SERVICE) || (characteristicUuid != GattUuid.CASIO_A_NOT_W_REQ_NOT)) {
            return false;
        }
        // Values shorter than two bytes are handled but dropped. rcvValue[0] & 0xFF gives the id
        // as 0..255, so byte 0xFF arrives as 255, while the request type stays a signed byte;
        // bytes after index 1 are ignored.
        if ((rcvValue != null) && (rcvValue.length >= 2)) {
            for (IRemoteCasioVirtualServerServiceListener listener : new ArrayList<>(mListeners)) {
                listener.onChangedCasioANotWReqNot(rcvValue[0] & 0xFF, rcvValue[1]);
            }
        }
        return true;
    }

    @Override
    protected boolean onCharacteristicWrite(final GattUuid serviceUuid, final GattUuid characteristicUuid, final int status, final byte[] rcvValue) {
        if ((serviceUuid != GattUuid.CASIO_VIRTUAL_SERVER_SERVICE) || (characteristicUuid != GattUuid.CASIO_VIRTUAL_SERVER_FEATURE)) {
            return false;
        }
        // Every answer to the feature write is passed on whatever its status; the echoed rcvValue
        // is not used.
        this.notifyOnWriteCasioVirtualServerFeature(status);
        return true;
    }

    @Override
    protected boolean onDescriptorWrite(final GattUuid serviceUuid, final GattUuid characteristicUuid, final GattUuid descriptorUuid, final int status) {
        // Both CCC answers pass this common check. The characteristic then picks the callback and
        // the recorded state, and a CCC of any other characteristic returns false.
        if ((serviceUuid != GattUuid.CASIO_VIRTUAL_SERVER_SERVICE) || (descriptorUuid != GattUuid.CCC)) {
            return false;
        }
        if (characteristicUuid == GattUuid.CASIO_A_NOT_W_REQ_NOT) {
            this.notifyOnWriteCcc(status, mANotWReqNotCccEnabled, true);
            return true;
        }
        if (characteristicUuid == GattUuid.CASIO_A_NOT_COM_SET_NOT) {
            this.notifyOnWriteCcc(status, mANotComSetNotCccEnabled, false);
            return true;
        }
        return false;
    }

    public void writeCasioVirtualServerFeature() {
        // Always sends VIRTUAL_SERVER_FEATURE_VALUE with the default write type, which expects a
        // response, under class 11.
        final boolean isRequested = this.writeCharacteristic(GattUuid.CASIO_VIRTUAL_SERVER_FEATURE, VIRTUAL_SERVER_FEATURE_VALUE,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, ALL_FEATURES_CLASS_VIRTUAL_SERVER_FEATURE);
        Log.d(Log.Tag.BLUETOOTH, "writeCasioVirtualServerFeature() success=" + isRequested);
        if (!isRequested) {
            // No write callback follows a request that was not queued, so status 6 is reported
            // here instead.
            this.notifyOnWriteCasioVirtualServerFeature(6);
        }
    }

    public void writeEnabledCasioANotComSetNotNotification(final boolean enabled) {
        mANotComSetNotCccEnabled = enabled;
        // The requested state is recorded first. If the descriptor write cannot be queued,
        // onWriteCasioANotComSetNotCcc gets status 6 at once.
        if (!this.writeDescriptor(GattUuid.CASIO_A_NOT_COM_SET_NOT, GattUuid.CCC, getCccValue(enabled))) {
            this.notifyOnWriteCcc(6, enabled, false);
        }
    }

    public void writeEnabledCasioANotWReqNotNotification(final boolean enabled) {
        mANotWReqNotCccEnabled = enabled;
        // Same order as the Com-Set-Not write: record, request, then report status 6 through
        // onWriteCasioANotWReqNotCcc if the request failed.
        if (!this.writeDescriptor(GattUuid.CASIO_A_NOT_W_REQ_NOT, GattUuid.CCC, getCccValue(enabled))) {
            this.notifyOnWriteCcc(6, enabled, true);
        }
    }

    /**
     * Enabling writes the notification value, never the indication value; disabling writes the
     * common off value.
     */
    private static byte[] getCccValue(final boolean enabled) {
        return enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
    }

    private void notifyOnWriteCasioVirtualServerFeature(final int status) {
        for (IRemoteCasioVirtualServerServiceListener listener : new ArrayList<>(mListeners)) {
            listener.onWriteCasioVirtualServerFeature(status);
        }
    }

    /**
     * isANotWReqNot picks one of the two CCC callbacks, so both write paths and the descriptor
     * answer share one dispatch loop.
     */
    private void notifyOnWriteCcc(final int status, final boolean enabled, final boolean isANotWReqNot) {
        for (IRemoteCasioVirtualServerServiceListener listener : new ArrayList<>(mListeners)) {
            if (isANotWReqNot) {
                listener.onWriteCasioANotWReqNotCcc(status, enabled);
            } else {
                listener.onWriteCasioANotComSetNotCcc(status, enabled);
            }
        }
    }
}
