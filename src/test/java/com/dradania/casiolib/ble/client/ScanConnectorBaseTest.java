package com.dradania.casiolib.ble.client;

import static org.junit.Assert.assertEquals;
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

import java.time.Duration;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.util.CasioLibPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import watchdevice.WatchDevice;

@RunWith(RobolectricTestRunner.class)
public class ScanConnectorBaseTest {

    /** All-features class of the DST Watch State. */
    private static final byte DST_WATCH_STATE = 0x3E;

    @Test
    public void aWatchFoundByTheScanOfTheServiceIsHandedToItAsAdvertising() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:66");
        // The app started before at this version, so the service does not power-cycle the adapter
        // (a pending power cycle is static, and would stop the connections of later tests).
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

    /**
     * After a first connection the service reconnects through AutoScanConnector, whose reset task
     * reads the home city that the paired watch's stored values hold: the one the phone wrote.
     */
    @Test
    public void aFirstConnectionStoresTheHomeCityForTheAutoConnectReset() throws Exception {
        WatchDevice watch = new WatchDevice("MRG-B1000");
        WatchConnection connection = WatchConnection.connect(watch);
        GattClientService service = connection.mController.get();
        // The host registers when the watch connects by itself, as the app's managed half does.
        service.getWatchInfo(connection.mClient.getDevice()).setAutoConnectTime(8 * 60);
        // The connector's reconnect task runs on the service's Bluetooth thread a second after
        // CONNECTED, by the clock that the main looper advances.
        WatchConnection.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return service.hasTask("private/reset_connect_auto_for_auto_connect_time");
        });
        assertTrue(service.hasTask("private/reset_connect_auto_for_auto_connect_time"));
        WatchInfo watchInfo = CasioLib.getInstance().getDBHelper().getPairedWatchInfoList().get(0);
        // The DST Watch State's home time city number, after its entry number and state bytes.
        byte[] held = watch.getValue(DST_WATCH_STATE);
        assertEquals((held[2] & 0xFF) | (held[3] & 0xFF) << 8, CityReaderWriter.getHTCity(watchInfo).getCityInfo().getCityNo());

        connection.mClient.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConnectWatchClient.ConnectionState.DISCONNECTED, connection.mClient.getConnectionState());
        connection.mController.destroy();
    }
}
