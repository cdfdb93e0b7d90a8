package com.dradania.casiolib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.GattClientService;
import com.google.firebase.provider.FirebaseInitProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import warrantyserver.WarrantyServer;

/**
 * The service's WatchSerialGetter asks the warranty server, here the stand-in on this machine,
 * for a paired watch's serial and warranty, and asks it to delete them.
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
    public void bringsBackAndStoresTheHeldSerialAndAfterItsDeletionTheNgSerial() throws Exception {
        mServer = new WarrantyServer();
        mServer.putRecord("0A1B", "SN12345", "MRG-B2000", "2024-04-01", "12");
        System.setProperty(WatchSerialGetter.PROPERTY_SERVER_OVERRIDE, mServer.getBase());
        WatchInfo watch = new WatchInfo(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:88"), "W1");
        watch.setModuleId("0A1B");
        CasioLib.getInstance().getDBHelper().insertOrUpdatePairedWatchInfo(watch);
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        GattClientService service = Robolectric.setupService(GattClientService.class);
        WatchSerialGetter getter = service.getWatchSerialGetter();

        List<WatchSerialGetter.GetSerialResponse> responses = new ArrayList<>();
        getter.request(watch.getDevice(), responses::add);
        WatchSerialGetter.GetSerialResponse response = await(responses);
        assertEquals("SN12345", response.mGetSerial);
        assertEquals("SN12345", response.mSavedSerial);
        assertEquals("MRG-B2000", response.mModelNameGlobal);
        assertEquals("2024-04-01", response.mWarrantyStartDate);
        assertEquals("12", response.mWarrantyPeriod);
        WatchInfo stored = CasioLib.getInstance().getDBHelper().getPairedWatchInfoList().get(0);
        assertEquals("SN12345", stored.getSerial());
        assertEquals("MRG-B2000", stored.getModelNameGlobal());
        assertEquals("2024-04-01", stored.getWarrantyStartDate());
        assertEquals("12", stored.getWarrantyPeriod());

        List<Boolean> deleted = new ArrayList<>();
        getter.requestDeletePersonalInfo("0A1B", deleted::add);
        assertTrue(await(deleted));

        responses.clear();
        getter.request(watch.getDevice(), responses::add);
        response = await(responses);
        assertEquals("NG", response.mGetSerial);
        assertNull(response.mModelNameGlobal);
        assertEquals("NG", service.getWatchInfo(watch.getDevice()).getSerial());
    }
}
