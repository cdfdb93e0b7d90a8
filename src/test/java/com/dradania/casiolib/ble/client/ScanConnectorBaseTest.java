package com.dradania.casiolib.ble.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import com.dradania.casiolib.util.CasioLibPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ScanConnectorBaseTest {

    @Test
    public void aWatchFoundByTheScanOfTheServiceIsHandedToItAsAdvertising() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:66");
        // The app started before at this version: the service does not power-cycle the adapter,
        // whose restart no later test would see end.
        CasioLibPrefs.isNewAppVersion(RuntimeEnvironment.getApplication());
        ServiceController<GattClientService> controller = Robolectric.buildService(GattClientService.class).create();
        GattClientService service = controller.get();
        service.setScanConnectorMode(ScanConnectorBase.Mode.SCAN);
        assertFalse(service.getWatchInfo(device).isAdvertising());

        // The stack reports the watch to the scan that the service's connector runs.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -60, 0L));
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(service.getWatchInfo(device).isAdvertising());
        service.setScanConnectorMode(ScanConnectorBase.Mode.STOP);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        controller.destroy();
    }
}
