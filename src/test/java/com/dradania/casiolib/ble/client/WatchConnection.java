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

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.IOnConnectionStateChangeListener;
import com.dradania.casiolib.ble.common.IOnExtraBleEventListener;
import com.dradania.casiolib.ble.common.ScheduledTaskService;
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
 * client then discovers the watch's services, builds its servers and configures the link until
 * it is CONNECTED. The host also answers the service's live check, as the app's managed half does.
 */
public final class WatchConnection {

    /** The watch's Bluetooth address. */
    public static final String ADDRESS = "00:11:22:33:44:77";

    public final ServiceController<GattClientService> mController;
    public final ConnectWatchClient mClient;
    /** The states of the link that the service reported to the host, oldest first. */
    public final List<ConnectWatchClient.ConnectionState> mStates;

    private WatchConnection(ServiceController<GattClientService> aController, ConnectWatchClient aClient,
            List<ConnectWatchClient.ConnectionState> aStates) {
        mController = aController;
        mClient = aClient;
        mStates = aStates;
    }

    public static WatchConnection connect(WatchDevice aWatch) throws InterruptedException {
        return connect(aWatch, service -> { });
    }

    /**
     * Connects as {@link #connect(WatchDevice)}, with the host's own part (an air data user
     * interface, for example) added to the service before the link comes up, since the
     * configuration already asks the host.
     */
    public static WatchConnection connect(WatchDevice aWatch, java.util.function.Consumer<GattClientService> aHost)
            throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(aWatch.getName());
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        java.util.concurrent.atomic.AtomicBoolean linked = new java.util.concurrent.atomic.AtomicBoolean();
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            for (BluetoothGattService service : aWatch.getServices()) {
                shadow.addDiscoverableService(service);
                service.getCharacteristics().forEach(shadow::allowCharacteristicNotification);
            }
            shadow.setGattCallback(aWatch.link(gatt, shadow.getGattCallback()));
            // The watch is a client of the phone's GATT server on the same link.
            ServerRadio.join(device, aWatch);
            linked.set(true);
        });
        CasioLibPrefs.isNewAppVersion(context);
        ServiceController<GattClientService> controller = Robolectric.buildService(GattClientService.class).create();
        GattClientService service = controller.get();
        // The app's managed half answers the live check before the watch sends its data.
        service.addOnExtraBleEventListener(new HostListener() {
            @Override
            public void onLiveCheckRequest() {
                service.notifyOnSetLiveCheckResult(true);
            }
        });
        // The client connects on the service's scan-connect thread; the watch takes the link once
        // the service reports that the client waits for it.
        List<ConnectWatchClient.ConnectionState> states = new java.util.concurrent.CopyOnWriteArrayList<>();
        service.addOnConnectionStateChangeListener(new IOnConnectionStateChangeListener() {
            @Override
            public void onBluetoothStateChange(int aState) {
            }

            @Override
            public void onChangedAdvertiseState(WatchInfo aWatchInfo) {
            }

            @Override
            public void onConnectionStateChange(ConnectionStateChangeArgs aArgs) {
                states.add(aArgs.mConnectionState);
            }
        });
        aHost.accept(service);
        service.connect(device);
        ConnectWatchClient client = service.getConnectWatchClient(device);
        waitFor(() -> linked.get() && states.contains(ConnectWatchClient.ConnectionState.CONNECTING));
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        aWatch.acceptConnection();
        // Discovery and the configuration run on the client's threads and the main looper, whose
        // clock runs meanwhile (the phone's server spaces what it sends in time).
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return client.getConnectionState() == ConnectWatchClient.ConnectionState.CONNECTED;
        });
        return new WatchConnection(controller, client, states);
    }

    /**
     * Lets the phone's clock run on, a tenth of a second at a time; while the phone waits for the
     * answer to its keep-alive read (its fail timer is set), the clock waits for the watch, once
     * for each read that the watch answers.
     */
    public void runFor(long aMillis) throws InterruptedException {
        String failTimer = ScheduledTaskService.getType("private/read_tx_power_fail", mClient.getDevice());
        boolean answered = true;
        for (long run = 0; run < aMillis; run += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (answered) {
                waitFor(() -> !mController.get().hasTask(failTimer));
            }
            answered = !mController.get().hasTask(failTimer);
        }
    }

    /**
     * Runs the main looper, its clock as the real one, until the work on the client's and the
     * watch's threads has got as far as the condition says (20 s of real time at most).
     */
    public static void settle(java.util.function.BooleanSupplier aDone) throws InterruptedException {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return aDone.getAsBoolean();
        });
    }

    /**
     * Pairs the watch as its user does, by a first connection (kind 1) that ends once CONNECTED:
     * the phone then takes the watch's later kinds of connection.
     */
    public static void pair(WatchDevice aWatch) throws InterruptedException {
        connect(aWatch).end();
    }

    /**
     * The phone ends the link, then the service stops.
     */
    public void end() {
        mClient.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        mController.destroy();
    }

    /**
     * The host's listener of the service's extra events; each does nothing unless overridden.
     */
    public static class HostListener implements IOnExtraBleEventListener {
        @Override
        public void onAppTimeZoneChanged(IOnExtraBleEventListener.ChangeTimeZoneType aType, CityInfo aCityInfo) {
        }

        @Override
        public void onFixedKindsOfConnection(BluetoothDevice aDevice, Calendar aConnectTime, int aKindsOfConnection, boolean aIsMoving) {
        }

        @Override
        public void onGtsUpdated(boolean aSuccess) {
        }

        @Override
        public void onLiveCheckRequest() {
        }

        @Override
        public void onNotificationChanged() {
        }

        @Override
        public void onScheduleTimerScheduleUpdated(BluetoothDevice aDevice, boolean aSuccess) {
        }

        @Override
        public void onSetLiveCheckResult(boolean aAlive) {
        }

        @Override
        public void onUpdateTimeConnectionLogHistory(BluetoothDevice aDevice, List<Calendar> aConnectedList, int aKindsOfConnection, boolean aWeakOnly) {
        }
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
