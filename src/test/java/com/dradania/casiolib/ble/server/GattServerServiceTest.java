package com.dradania.casiolib.ble.server;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;

import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.CasioLibPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGattServer;

@RunWith(RobolectricTestRunner.class)
public class GattServerServiceTest {

    /**
     * The stack's part: it answers each service added to the server with onServiceAdded.
     */
    @Implements(BluetoothGattServer.class)
    public static class StackGattServer extends ShadowBluetoothGattServer {
        static BluetoothGattServer sLastServer;

        @RealObject
        private BluetoothGattServer mRealServer;

        @Implementation
        @Override
        protected boolean addService(BluetoothGattService service) {
            sLastServer = mRealServer;
            boolean added = super.addService(service);
            getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, service);
            return added;
        }
    }

    @Before
    public void enableBluetooth() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The app started before at this version: the service does not power-cycle the adapter,
        // whose restart no later test would see end.
        CasioLibPrefs.isNewAppVersion(RuntimeEnvironment.getApplication());
    }

    @Test
    @Config(shadows = StackGattServer.class)
    public void theClientServiceOpensTheServerWithBothServicesAndClosesIt() {
        ServiceController<GattClientService> controller = Robolectric.buildService(GattClientService.class).create();
        WatchFeaturesService watchFeatures = controller.get().getGattServerService().getWatchFeaturesService();

        assertNotNull(watchFeatures.getService(GattUuid.KEY_COMMANDER_SERVICE));
        assertNotNull(watchFeatures.getService(GattUuid.CASIO_WATCH_FEATURES_SERVICE));

        controller.destroy();
        assertTrue(shadowOf(StackGattServer.sLastServer).isClosed());
    }

    @Test
    public void theNextServiceWaitsUntilTheStackHasAddedTheOneBefore() {
        ServiceController<GattClientService> controller = Robolectric.buildService(GattClientService.class).create();
        WatchFeaturesService watchFeatures = controller.get().getGattServerService().getWatchFeaturesService();

        assertNotNull(watchFeatures.getService(GattUuid.KEY_COMMANDER_SERVICE));
        assertNull(watchFeatures.getService(GattUuid.CASIO_WATCH_FEATURES_SERVICE));
        controller.destroy();
    }
}
