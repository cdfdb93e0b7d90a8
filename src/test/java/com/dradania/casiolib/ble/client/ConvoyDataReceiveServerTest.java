package com.dradania.casiolib.ble.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dradania.casiolib.application.WatchDataManager;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import watchdevice.WatchDevice;

/**
 * The altitude transfer of a connected MRG-B1000 (the watch stand-in) through the client's
 * ConvoyDataReceiveServer, as the configuration starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConvoyDataReceiveServerTest {

    @Test
    public void altitudeRecordsOfTheWatchReachTheListenerAndAreSaved() throws Exception {
        WatchDevice watch = new WatchDevice("MRG-B1000");
        byte[] records = new byte[45];
        for (int i = 0; i < records.length; i++) {
            records[i] = (byte) (i * 7);
        }
        watch.putRecords((byte) 0x19, records);
        WatchConnection connection = WatchConnection.connect(watch);

        List<String> names = new CopyOnWriteArrayList<>();
        ConvoyDataReceiveServer server = connection.mClient.getConvoyDataReceiveServer();
        server.addListener(new ConvoyDataReceiveServer.OnStateChangedListener() {
            @Override
            public void onFinishAltitudeDataTrans(String aWatchDataName) {
                names.add(String.valueOf(aWatchDataName));
            }
        });
        server.startDataTransfer(ConvoyDataReceiveServer.DataType.ALTITUDE, ConvoyDataReceiveServer.TimeOutType.ABORT);
        WatchConnection.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return !names.isEmpty();
        });

        assertEquals(1, names.size());
        File folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "casiolib/watchdata");
        assertArrayEquals(records, WatchDataManager.loadFromFilePath(new File(folder, names.get(0)).getPath()));
        connection.mController.destroy();
    }
}
