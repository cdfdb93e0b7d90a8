/*
 * Robolectric tests of how the connection reacts to what the watch reports about itself. In the
 * first test the watch is put in phone-finding mode, the service is switched to scanning, and the
 * watch's scan record is fed to every registered scan callback; the connection must then make
 * FindMeHandler start finding. In the second a test-module watch must receive the two-byte
 * terminate command as the last all-features write. Both then run ten minutes of polling and
 * require the link still CONNECTED before the controller is destroyed.
 */
package com.dradania.casiolib.ble.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.phonefinder.FindMeHandler;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import watchdevice.WatchDevice;

/**
 * How the connection follows what the watch is: one that advertises to find the phone connects
 * as FINDME, the test module is told to end its test once connected, and each link stays up.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectWatchClientTest {

    @Test
    public void watchFindingThePhoneConnectsAsFindMeAndMakesThePhoneRing() throws Exception {
        WatchDevice watch = new WatchDevice("EQB-500");
        // Set before connecting, so the scan record handed to the callbacks below already carries
        // the request.
        watch.findPhone();
        WatchConnection connection = WatchConnection.connect(watch, service -> {
            // The service's scan hears the watch's advertisement before the host connects.
            service.setScanConnectorMode(ScanConnectorBase.Mode.SCAN);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                // One result per callback, for the address the connection uses, with the watch's
                // own scan record parsed, RSSI -60 and timestamp 0.
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice(WatchConnection.ADDRESS),
                        ScanRecord.parseFromBytes(watch.getScanRecord()), -60, 0L));
            }
        });
        // Of the EQB-500's configurations only FINDME's listens to the watch's alert level.
        FindMeHandler finder = FindMeHandler.getInstance(RuntimeEnvironment.getApplication());
        WatchConnection.waitFor(() -> {
            // The main looper is idled on each poll so that work posted there can run and start
            // the finding.
            shadowOf(Looper.getMainLooper()).idle();
            return finder.isFinding();
        });
        assertTrue(finder.isFinding());
        // Ten simulated minutes of polling must not drop the link.
        connection.runFor(TimeUnit.MINUTES.toMillis(10));
        assertEquals(ConnectWatchClient.ConnectionState.CONNECTED, connection.mClient.getConnectionState());
        connection.mController.destroy();
    }

    @Test
    public void testModuleIsToldToEndItsTestOnceConnected() throws Exception {
        WatchDevice watch = new WatchDevice("MODID TEST 5501");
        WatchConnection connection = WatchConnection.connect(watch);
        byte[] terminate = {(byte) 0xFF, 0};
        // Waits until the command appears anywhere among the writes; the next assertion also
        // requires that nothing was written after it.
        WatchConnection.settle(() -> watch.getWritten(GattUuid.CASIO_ALL_FEATURES).stream().anyMatch(value -> Arrays.equals(terminate, value)));
        List<byte[]> written = watch.getWritten(GattUuid.CASIO_ALL_FEATURES);
        assertArrayEquals(terminate, written.get(written.size() - 1));
        connection.runFor(TimeUnit.MINUTES.toMillis(10));
        assertEquals(ConnectWatchClient.ConnectionState.CONNECTED, connection.mClient.getConnectionState());
        connection.mController.destroy();
    }
}
