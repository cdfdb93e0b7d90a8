package com.dradania.casiolib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.WatchConnection;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import warrantyserver.WarrantyServer;
import watchdevice.WatchDevice;

/**
 * The service's WatchSerialGetter asks the warranty server, here the stand-in on this machine,
 * for a connected watch's serial and warranty, and asks it to delete them.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchSerialGetterTest {

    private WarrantyServer mServer;

    @After
    public void tearDown() {
        mServer.close();
        System.clearProperty(WatchSerialGetter.PROPERTY_SERVER_OVERRIDE);
    }

    /** Runs the main looper, where the getter calls back, until the result has come. */
    private static <T> T await(List<T> results) throws InterruptedException {
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void aConnectedWatchGetsTheHeldSerialAndAfterItsDeletionTheNgSerial() throws Exception {
        // The module ID of the MRG-B1000 stand-in, as the app keeps it: its bytes in hex.
        String moduleId = "35353236";
        mServer = new WarrantyServer();
        mServer.putRecord(moduleId, "SN12345", "MRG-B1000", "2024-04-01", "12");
        System.setProperty(WatchSerialGetter.PROPERTY_SERVER_OVERRIDE, mServer.getBase());

        // The connection's configuration asks for the serial and is done once the answer came.
        WatchConnection connection = WatchConnection.connect(new WatchDevice("MRG-B1000"));
        GattClientService service = connection.mController.get();
        BluetoothDevice device = connection.mClient.getDevice();
        WatchInfo stored = service.getWatchInfo(device);
        assertEquals(moduleId, stored.getModuleId());
        assertEquals("SN12345", stored.getSerial());
        assertEquals("MRG-B1000", stored.getModelNameGlobal());
        assertEquals("2024-04-01", stored.getWarrantyStartDate());
        assertEquals("12", stored.getWarrantyPeriod());

        WatchSerialGetter getter = service.getWatchSerialGetter();
        List<Boolean> deleted = new ArrayList<>();
        getter.requestDeletePersonalInfo(moduleId, deleted::add);
        assertTrue(await(deleted));

        List<WatchSerialGetter.GetSerialResponse> responses = new ArrayList<>();
        getter.request(device, responses::add);
        WatchSerialGetter.GetSerialResponse response = await(responses);
        assertEquals("NG", response.mGetSerial);
        assertNull(response.mModelNameGlobal);
        assertEquals("NG", service.getWatchInfo(device).getSerial());
        connection.mController.destroy();
    }
}
