package com.dradania.casiolib.ble.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.FileUploader;
import com.dradania.casiolib.airdata.dstinfo.DstInfo;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.BleConfigurationHandlers;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.ble.client.ServerRadio;
import com.dradania.casiolib.ble.client.WatchConnection;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.CasioLibPrefs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.EnumSet;
import java.util.List;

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

import airdataserver.AirDataServer;
import watchdevice.WatchDevice;

@RunWith(RobolectricTestRunner.class)
public class GattServerServiceTest {

    /** The all-features class of Version Information, under which the watch holds it. */
    private static final byte VERSION_INFORMATION = 0x40;
    /** The id of the phone's notification that the watch's DST rules are new. */
    private static final int DST_UPDATED_NOTIFICATION = 3;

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

    /**
     * An ECB-500, an EQB-510 and an SHB-100 holding an older DST version than the app's (fetched
     * from the air data server) take the app's DST rules and selections in their connection's
     * configuration (the first two through the phone's server), which then reaches CONNECTED: the
     * watch then holds the app's DST version and the phone tells its user that the watch's time
     * zones are new. The next connection reaches CONNECTED with no DST data sent, so nothing told.
     */
    @Test
    @Config(shadows = ServerRadio.class)
    public void aWatchOfAnOlderDstVersionTakesTheDstDataThroughTheServerWhileConnectingAndOnlyOnce() throws Exception {
        AirDataServer.start(new File("stubs/airdataserver/objects"));
        FileUploader.Result[] fetched = new FileUploader.Result[1];
        FileUploader.uploadAsync(RuntimeEnvironment.getApplication(), EnumSet.of(AirData.Type.DST_INFO),
                (result, dstUpdated) -> fetched[0] = result);
        WatchConnection.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return fetched[0] != null;
        });
        assertEquals(FileUploader.Result.SUCCESS_UPDATE, fetched[0]);
        DstInfo dst = CasioLib.getInstance().getAirData().getDstInfo();
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (String model : List.of("ECB-500", "EQB-510", "SHB-100")) {
            WatchDevice watch = new WatchDevice(model);
            WatchConnection connection = WatchConnection.connect(watch);

            assertEquals(ConnectWatchClient.ConnectionState.CONNECTED, connection.mClient.getConnectionState());
            ByteArrayOutputStream expected = new ByteArrayOutputStream();
            for (int i = 0; i < dst.getDstRules().getSize(); i++) {
                expected.write(dst.getDstRules().getData(i));
            }
            // The ECB-500 takes the DST selections too.
            for (int i = 0; model.equals("ECB-500") && i < dst.getDstSelections().getSize(); i++) {
                expected.write(dst.getDstSelections().getData(i));
            }
            assertArrayEquals(model, expected.toByteArray(), watch.getRecords(WatchFeaturesService.WFS_DRSP_CATEGORIES_DST_DATA));
            assertEquals(model, BleConfigurationHandlers.getDstVersion(),
                    RemoteCasioWatchFeaturesService.VersionInformation.DST_VERSION.getVersion(watch.getValue(VERSION_INFORMATION)));
            assertNotNull(model, shadowOf(notifications).getNotification(DST_UPDATED_NOTIFICATION));
            connection.end();
            // The user has read what the phone told.
            notifications.cancelAll();

            WatchConnection again = WatchConnection.connect(watch);

            assertEquals(ConnectWatchClient.ConnectionState.CONNECTED, again.mClient.getConnectionState());
            assertNull(model, shadowOf(notifications).getNotification(DST_UPDATED_NOTIFICATION));
            again.end();
        }
    }
}
