package com.dradania.casiolib.ble.client;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.dradania.casiolib.util.CasioLibPrefs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothGatt;

import watchdevice.WatchDevice;

/**
 * Plays the phone's host for a test: Bluetooth on and allowed, the app started before at this
 * version (so GattClientService does not power-cycle the adapter), and a bonded watch in range
 * that the stand-in answers for. {@link #connect} lets GattClientService connect to it; the
 * client then discovers the watch's services and builds its servers.
 */
public final class WatchConnection {

    public final ServiceController<GattClientService> mController;
    public final ConnectWatchClient mClient;

    private WatchConnection(ServiceController<GattClientService> aController, ConnectWatchClient aClient) {
        mController = aController;
        mClient = aClient;
    }

    public static WatchConnection connect(WatchDevice aWatch, String aName) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:77");
        shadowOf(device).setName(aName);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        java.util.concurrent.atomic.AtomicBoolean linked = new java.util.concurrent.atomic.AtomicBoolean();
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            for (BluetoothGattService service : aWatch.getServices()) {
                shadow.addDiscoverableService(service);
                service.getCharacteristics().forEach(shadow::allowCharacteristicNotification);
            }
            shadow.setGattCallback(aWatch.link(gatt, shadow.getGattCallback()));
            linked.set(true);
        });
        CasioLibPrefs.isNewAppVersion(context);
        ServiceController<GattClientService> controller = Robolectric.buildService(GattClientService.class).create();
        GattClientService service = controller.get();
        service.connect(device);
        // The client connects on the service's scan-connect thread.
        waitFor(linked::get);
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        aWatch.acceptConnection();
        ConnectWatchClient client = service.getConnectWatchClient(device);
        // Discovery runs on the client's bonding thread; the run-mode location server is built last.
        waitFor(() -> client.getRunModeLocationServer() != null);
        shadowOf(Looper.getMainLooper()).idle();
        return new WatchConnection(controller, client);
    }

    /**
     * Waits up to 20 s of real time for work on the client's own threads.
     */
    public static void waitFor(java.util.function.BooleanSupplier aDone) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!aDone.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }
}
