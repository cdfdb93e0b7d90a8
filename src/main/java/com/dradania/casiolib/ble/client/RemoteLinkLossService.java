/*
 * Writes the link-loss alert level to the remote watch and reports each outcome to registered
 * listeners. writeAlertLevel posts a write with response, or all-features class 0 when a server is
 * set. A posting failure is reported at once with status 6 and isSuccess false, while a completed
 * write comes back through onCharacteristicWrite.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGattCharacteristic;

import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemoteLinkLossService extends RemoteGattServiceBase {

    public interface IRemoteLinkLossServiceListener {
        void onWriteAlertLevel(int status, boolean isSuccess);
    }

    private final List<IRemoteLinkLossServiceListener> mListeners = new CopyOnWriteArrayList<>();

    public RemoteLinkLossService(final BluetoothGattWrapper gatt, final DeviceType deviceType) {
        super(gatt, deviceType, GattUuid.LINK_LOSS_SERVICE);
    }

    private void notifyOnWriteAlertLevel(final int status, final boolean isSuccess) {
        List<IRemoteLinkLossServiceListener> list = new ArrayList<>(mListeners);
        for (IRemoteLinkLossServiceListener listener : list) {
            listener.onWriteAlertLevel(status, isSuccess);
        }
    }

    public void addListener(final IRemoteLinkLossServiceListener listener) {
        mListeners.add(listener);
    }

    @Override
    protected boolean onCharacteristicWrite(final GattUuid serviceUuid, final GattUuid characteristicUuid, final int status, final byte[] rcvValue) {

        boolean isWrite = false;
        if (serviceUuid == GattUuid.LINK_LOSS_SERVICE) {
            if (characteristicUuid == GattUuid.ALERT_LEVEL) {
                isWrite = true;
                // isSuccess is true whenever this write callback arrives, whatever status says, so
                // listeners must check status to tell a failed write.
                this.notifyOnWriteAlertLevel(status, true);
            }
        }

        return isWrite;
    }

    public void removeListener(final IRemoteLinkLossServiceListener listener) {
        mListeners.remove(listener);
    }

    public void writeAlertLevel(final BleConstants.AlertLevel alertLevel) {

        BleConstants.AlertLevel writeLevel = alertLevel;
        // For GMIX_GBA_400 devices MILD_ALERT is sent as NO_ALERT; every other level and every
        // other device type is sent unchanged.
        if ((this.getDeviceType() == DeviceType.GMIX_GBA_400) && (alertLevel == BleConstants.AlertLevel.MILD_ALERT)) {
            writeLevel = BleConstants.AlertLevel.NO_ALERT;
        }

        final byte value[] = new byte[1];
        value[0] = writeLevel.getValue();

        boolean isRequested = this.writeCharacteristic(GattUuid.ALERT_LEVEL, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                (byte) 0);

        Log.d(Log.Tag.BLUETOOTH, "writeAlertLevel() success=" + isRequested);
        if (!isRequested) {
            this.notifyOnWriteAlertLevel(6, false);
        }
    }
}
