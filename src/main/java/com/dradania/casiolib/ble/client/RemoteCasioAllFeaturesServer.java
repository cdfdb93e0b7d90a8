package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGatt;

import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Carries the reads and writes of every remote service through the two all-features
 * characteristics of the CASIO Watch Features Service, on watches that have them. A request goes
 * out as its class byte and its data; the watch answers through All Features notifications that
 * start with the class byte, and this server hands each answer to the service of that class as if
 * it came from the service's own characteristic.
 */
public class RemoteCasioAllFeaturesServer implements ICasioLibServer {

    /**
     * The classes of the services other than the CASIO Watch Features Service: service,
     * characteristic, class. The services write with these classes.
     */
    private static final Object[][] CLASSES = {
            {GattUuid.LINK_LOSS_SERVICE, GattUuid.ALERT_LEVEL, (byte) 0},
            {GattUuid.IMMEDIATE_ALERT_SERVICE, GattUuid.ALERT_LEVEL, (byte) 1},
            {GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE, GattUuid.NEW_ALERT, RemoteCasioAlertNotificationService.ALL_FEATURES_CLASS_NEW_ALERT},
            {GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE, GattUuid.ALERT_LEVEL, (byte) 3},
            {GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE, GattUuid.RINGER_CONTROL_POINT, (byte) 4},
            {GattUuid.CASIO_CURRENT_TIME_SERVICE, GattUuid.CURRENT_TIME, RemoteCasioCurrentTimeService.ALL_FEATURES_CLASS_CURRENT_TIME},
            {GattUuid.CASIO_CURRENT_TIME_SERVICE, GattUuid.LOCAL_TIME_INFORMATION, RemoteCasioCurrentTimeService.ALL_FEATURES_CLASS_LOCAL_TIME_INFORMATION},
            {GattUuid.CASIO_VIRTUAL_SERVER_SERVICE, GattUuid.CASIO_VIRTUAL_SERVER_FEATURE, RemoteCasioVirtualServerService.ALL_FEATURES_CLASS_VIRTUAL_SERVER_FEATURE},
            {GattUuid.CASIO_VIRTUAL_SERVER_SERVICE, GattUuid.CASIO_A_NOT_W_REQ_NOT, (byte) 12},
            {GattUuid.MORE_ALERT_NOTIFICATION_SERVICE, GattUuid.MORE_ALERT, (byte) 14},
            {GattUuid.MORE_ALERT_NOTIFICATION_SERVICE, GattUuid.MORE_ALERT_FOR_LONG, (byte) 15}
    };

    private final ConnectWatchClient mConnectWatchClient;
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;

    /**
     * The writes that wait for their answer, class byte first, in the order they went out.
     */
    private final Queue<byte[]> mWrites = new ConcurrentLinkedQueue<>();
    /**
     * The classes of the reads that wait for their answer.
     */
    private final Set<Byte> mReadClasses = ConcurrentHashMap.newKeySet();

    private final RemoteWatchFeatureServiceListenerBase mListener = new RemoteWatchFeatureServiceListenerBase() {
        @Override
        public void onChangedAllFeatures(final byte[] aValue) {
            if (aValue.length == 0) {
                return;
            }
            final byte featureClass = aValue[0];
            final byte[] data = CasioLibUtil.getSubByteArray(1, aValue);
            dispatch(featureClass, mReadClasses.remove(featureClass), BluetoothGatt.GATT_SUCCESS, data, false);
        }

        @Override
        public void onWriteAllFeatures(final int aStatus) {
            final byte[] value = mWrites.poll();
            if (value != null) {
                // As on a characteristic of its own, a written value is kept once the watch took it.
                final byte[] data = (aStatus == BluetoothGatt.GATT_SUCCESS) ? CasioLibUtil.getSubByteArray(1, value) : null;
                dispatch(value[0], false, aStatus, data, true);
            }
        }
    };

    public RemoteCasioAllFeaturesServer(final ConnectWatchClient aConnectWatchClient) {
        mConnectWatchClient = aConnectWatchClient;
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
        mWrites.clear();
        mReadClasses.clear();
    }

    @Override
    public void onFinishedConfiguration(final ConnectWatchClient.ConnectType aConnectType, final int aKindsOfConnection) {
        // 処理なし
    }

    /**
     * Asks the watch for the value of a class; aOption, which may be null, selects an entry of
     * it.
     */
    public void readRequest(final byte aClass, final byte[] aOption) {
        if (mWatchFeaturesService == null) {
            return;
        }
        mReadClasses.add(aClass);
        mWatchFeaturesService.writeAllFeaturesCharacteristic(GattUuid.CASIO_READ_REQUEST_FOR_ALL_FEATURES, join(aClass, aOption));
    }

    public void writeRequest(final byte aClass, final byte[] aValue) {
        if (mWatchFeaturesService == null) {
            return;
        }
        final byte[] value = join(aClass, aValue);
        mWrites.add(value);
        mWatchFeaturesService.writeAllFeaturesCharacteristic(GattUuid.CASIO_ALL_FEATURES, value);
    }

    private static byte[] join(final byte aClass, final byte[] aData) {
        final byte[] value = new byte[1 + ((aData != null) ? aData.length : 0)];
        value[0] = aClass;
        if (aData != null) {
            System.arraycopy(aData, 0, value, 1, aData.length);
        }
        return value;
    }

    /**
     * Hands an answer of a class to the services as an answer of its own characteristic, and
     * keeps a value in the value cache of the link.
     */
    private void dispatch(final byte aClass, final boolean aIsRead, final int aStatus, final byte[] aData, final boolean aIsWrite) {
        GattUuid serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
        GattUuid characteristicUuid = RemoteCasioWatchFeaturesService.getCharacteristicOfAllFeaturesClass(aClass);
        for (Object[] entry : CLASSES) {
            if ((Byte) entry[2] == aClass) {
                serviceUuid = (GattUuid) entry[0];
                characteristicUuid = (GattUuid) entry[1];
            }
        }
        if (characteristicUuid == null) {
            Log.w(Log.Tag.BLUETOOTH, "RemoteCasioAllFeaturesServer unknown class=" + aClass + ", value=" + CasioLibUtil.toHaxString(aData));
            return;
        }
        if (aData != null) {
            mConnectWatchClient.getRemoteValueCache().put(serviceUuid, characteristicUuid, aData);
        }
        final RemoteGattServiceBase[] services = {
                mConnectWatchClient.getGAPService(), mConnectWatchClient.getImmediateAlertService(),
                mConnectWatchClient.getLinkLossService(), mConnectWatchClient.getMoreAlertNotificationService(),
                mConnectWatchClient.getTxPowerService(), mConnectWatchClient.getCasioWatchFeaturesService(),
                mConnectWatchClient.getCasioPhoneAlertStatusService(), mConnectWatchClient.getCasioCurrentTimeService(),
                mConnectWatchClient.getCasioImmediateAlertService(), mConnectWatchClient.getCasioAlertNotificationService(),
                mConnectWatchClient.getCasioVirtualServerService()};
        for (RemoteGattServiceBase service : services) {
            if (service == null) {
                continue;
            }
            final boolean handled;
            if (aIsWrite) {
                handled = service.onCharacteristicWrite(serviceUuid, characteristicUuid, aStatus, aData);
            } else if (aIsRead) {
                handled = service.onCharacteristicRead(serviceUuid, characteristicUuid, aStatus, aData);
            } else {
                handled = service.onCharacteristicChanged(serviceUuid, characteristicUuid, aData);
            }
            if (handled) {
                return;
            }
        }
    }
}
