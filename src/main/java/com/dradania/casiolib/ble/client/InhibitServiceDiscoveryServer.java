/*
 * For watches judged to use a limited random address, starts a task after configuration that reads
 * Tx Power Level (for the two type B device types) or writes an alert level, in order to suppress
 * service discovery. isLimitedRandomAddress requires a random address according to CasioLibUtil, a
 * device type with special random-address support, and a cached CASIO_BLE_FEATURES value whose
 * last byte is 0xFF. close cancels the task under the per-device key.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.ble.common.ScheduledTaskService;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

/**
 * アドレスタイプがランダムのときにService検索を抑止する処理を行うクラス。
 */
public class InhibitServiceDiscoveryServer implements ICasioLibServer {

    /**
     * Milliseconds, passed for both timing arguments of schedule.
     */
    private static final int WRITE_INTERVAL = 2000;

    private final static byte INHIBIT_DISCOVER_AL_VALUE = (byte)0x04;

    /**
     * RemoteImmediateAlertService
     */
    private final RemoteImmediateAlertService mImmediateAlertService;
    private final GattClientService mGattClientService;
    private final ConnectWatchClient mConnectWatchClient;
    private final CasioLibUtil.DeviceType mDeviceType;

    /**
     * InhibitServiceDiscoveryServerを生成する。
     * @param gattClientService GattClientService
     * @param watchClient ConnectWatchClient
     */
    public InhibitServiceDiscoveryServer(GattClientService gattClientService, ConnectWatchClient watchClient) {
        mGattClientService = gattClientService;
        mConnectWatchClient = watchClient;
        mImmediateAlertService = watchClient.getImmediateAlertService();
        mDeviceType = watchClient.getDeviceType();
    }

    /**
     * Alert Level を書き込む。
     */
    private void writeAlertLevel() {
        // Without the Immediate Alert service, nothing is written and nothing is logged.
        if (mImmediateAlertService != null) {
            mImmediateAlertService.writeAlertLevel(INHIBIT_DISCOVER_AL_VALUE);
        }
    }

    /**
     * TxPowerを読み込む。
     */
    private void readTxPower() {
        // Each lookup logs and returns on null, so a run without the service or characteristic
        // does nothing.
        BluetoothGattWrapper bluetoothGatt = mConnectWatchClient.getBluetoothGatt();
        if(bluetoothGatt == null){
            Log.d(Log.Tag.BLUETOOTH, "failed read Tx Power. BluetoothGatt is null.");
            return;
        }
        BluetoothGattService service = bluetoothGatt.getService(BleConstants.GattUuid.TX_POWER_SERVICE.getUuid());
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "failed read Tx Power. Tx Power Service is null.");
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(BleConstants.GattUuid.TX_POWER_LEVEL.getUuid());
        if (characteristic == null) {
            Log.d(Log.Tag.BLUETOOTH, "failed read Tx Power. Tx Power Level is null.");
            return;
        }

        // The value read arrives through a GATT callback that this class does not handle.
        bluetoothGatt.readCharacteristic(characteristic);
    }

    @Override
    public void close() {
        mGattClientService.cancel(ScheduledTaskService.getType("private/inhibit_service_discovery", mConnectWatchClient.getDevice()));
    }

    /**
     * リミテッドランダムアドレスかを判定する。
     * @return 判定結果
     */
    public boolean isLimitedRandomAddress() {
        boolean ret = false;

        if (CasioLibUtil.isRandomAddress(mGattClientService) && mDeviceType != null && mDeviceType.isSpecialSupportForRandomAddress()) {
            // This reads the cached value from configuration, not a fresh read from the watch.
            byte[] value = mConnectWatchClient.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_BLE_FEATURES);
            if (value != null && value.length > 0) {
                // Only the last byte counts: {0x01, 0xFF} gives true, while an empty or null value
                // gives false.
                if (value[value.length - 1] == (byte) 0xFF) {
                    ret = true;
                }
            }
        }

        Log.d(Log.Tag.BLUETOOTH, "isLimitedRandomAddress() ret=" + ret);
        return ret;
    }

    @Override
    public void onFinishedConfiguration(ConnectWatchClient.ConnectType type, int newVersion) {
        // Checked once per configuration; when false, no task is scheduled.
        if (isLimitedRandomAddress()) {
            mGattClientService.schedule(
                    ScheduledTaskService.getType("private/inhibit_service_discovery", mConnectWatchClient.getDevice()),
                    new Runnable() {
                        @Override
                        public void run() {
                            Log.d(Log.Tag.BLUETOOTH, "run inhibit service discovery.");
                            if (mDeviceType == CasioLibUtil.DeviceType.GSHOCK_TYPE_B_2KEY || mDeviceType == CasioLibUtil.DeviceType.GSHOCK_TYPE_B_3KEY) {
                                readTxPower();
                            } else {
                                // Alert Level を書き込む。
                                writeAlertLevel();
                            }
                        }
                    },
                    WRITE_INTERVAL, WRITE_INTERVAL);
        }
    }
}
