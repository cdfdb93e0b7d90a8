package com.dradania.casiolib.ble.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dradania.casiolib.ble.common.BleConstants.GattUuid;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import watchdevice.WatchDevice;

/**
 * The connection's configuration (BleConfiguration with the handler that
 * BleConfigurationHandlers.createHandler gives the model) runs to CONNECTED on the watch
 * stand-in, one model of each handler family; the watch then holds the time and the DST Watch
 * State that the phone wrote, and a disconnect ends the link.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class BleConfigurationTest {

    /** All-features classes of Current Time and DST Watch State. */
    private static final byte CURRENT_TIME = 9;
    private static final byte DST_WATCH_STATE = 0x3E;

    @Parameters(name = "{0}")
    public static List<Object[]> models() {
        return List.of(new Object[] {"GB-6900A"}, new Object[] {"MRG-B1000"}, new Object[] {"GBD-H1000"},
                new Object[] {"MRG-B2000"}, new Object[] {"ECB-10"});
    }

    private final String mModel;

    public BleConfigurationTest(String aModel) {
        mModel = aModel;
    }

    @Test
    public void connectionIsConfiguredAndEndsOnDisconnect() throws Exception {
        WatchDevice watch = new WatchDevice(mModel);
        WatchConnection connection = WatchConnection.connect(watch);
        ConnectWatchClient client = connection.mClient;
        assertEquals(ConnectWatchClient.ConnectionState.CONNECTED, client.getConnectionState());

        byte[] time;
        if (mModel.equals("GB-6900A")) {
            // This model takes the time through its Current Time characteristic.
            List<byte[]> written = watch.getWritten(GattUuid.CURRENT_TIME);
            time = written.get(written.size() - 1);
        } else {
            time = watch.getValue(CURRENT_TIME);
            byte[] state = watch.getValue(DST_WATCH_STATE);
            assertArrayEquals(lastWritten(watch, DST_WATCH_STATE), state);
            assertTrue(state[1] != 0 || state[2] != 0);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set((time[0] & 0xFF) | (time[1] & 0xFF) << 8, time[2] - 1, time[3], time[4], time[5], time[6]);
        assertTrue(Math.abs(calendar.getTimeInMillis() - System.currentTimeMillis()) < 60000);

        client.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConnectWatchClient.ConnectionState.DISCONNECTED, client.getConnectionState());
        connection.mController.destroy();
    }

    /**
     * The last value that the phone wrote for an all-features class, without the class byte.
     */
    private static byte[] lastWritten(WatchDevice aWatch, byte aClass) {
        byte[] last = null;
        for (byte[] value : aWatch.getWritten(GattUuid.CASIO_ALL_FEATURES)) {
            if (value[0] == aClass) {
                last = Arrays.copyOfRange(value, 1, value.length);
            }
        }
        return last;
    }
}
