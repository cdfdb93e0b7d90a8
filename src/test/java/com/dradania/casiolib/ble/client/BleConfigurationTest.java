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
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import watchdevice.WatchDevice;

/**
 * The connection's configuration (BleConfiguration with the handler that
 * BleConfigurationHandlers.createHandler gives the model) runs to CONNECTED on the watch
 * stand-in, one model of each handler family; the watch then holds the time and the DST Watch
 * State that the phone wrote, the link stays up for ten minutes, a disconnect ends it, and the
 * same watch connects again.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class BleConfigurationTest {

    /** All-features classes of Current Time and DST Watch State. */
    private static final byte CURRENT_TIME = 9;
    private static final byte DST_WATCH_STATE = 0x3E;

    /**
     * One model of each handler family, and whether it holds a DST Watch State.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> models() {
        return List.of(new Object[] {"GB-6900A", false}, new Object[] {"GB-6900B", false}, new Object[] {"STB-1000", false},
                new Object[] {"EQB-500", false}, new Object[] {"EQB-510", true}, new Object[] {"ECB-500", true},
                new Object[] {"SHB-100", true}, new Object[] {"EQB-501", true}, new Object[] {"GPW-2000", true},
                new Object[] {"MRG-B1000", true}, new Object[] {"GBA-800", true}, new Object[] {"GPR-B1000", true},
                new Object[] {"GMW-B5000", true}, new Object[] {"GMC-B100", true}, new Object[] {"GWR-B1000", true},
                new Object[] {"OCW-S5000", true}, new Object[] {"EQB-1000", true}, new Object[] {"GBD-H1000", true},
                new Object[] {"ECB-10", true}, new Object[] {"MRG-B2000", true}, new Object[] {"PRT-B70", true},
                new Object[] {"GST-B400", true}, new Object[] {"GBD-100", true});
    }

    private final String mModel;
    private final boolean mHasDstWatchState;

    public BleConfigurationTest(String aModel, boolean aHasDstWatchState) {
        mModel = aModel;
        mHasDstWatchState = aHasDstWatchState;
    }

    @Test
    public void connectionIsConfiguredAndEndsOnDisconnect() throws Exception {
        WatchDevice watch = new WatchDevice(mModel);
        WatchConnection connection = WatchConnection.connect(watch);
        ConnectWatchClient client = connection.mClient;
        assertEquals(ConnectWatchClient.ConnectionState.CONNECTED, client.getConnectionState());

        // The watch stores what the phone wrote on its own thread.
        WatchConnection.waitFor(() -> watch.getValue(CURRENT_TIME).length > 0
                && (!mHasDstWatchState || Arrays.equals(lastWritten(watch), watch.getValue(DST_WATCH_STATE))));
        byte[] time = watch.getValue(CURRENT_TIME);
        if (mHasDstWatchState) {
            byte[] state = watch.getValue(DST_WATCH_STATE);
            assertArrayEquals(lastWritten(watch), state);
            assertTrue(state[1] != 0 || state[2] != 0);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set((time[0] & 0xFF) | (time[1] & 0xFF) << 8, time[2] - 1, time[3], time[4], time[5], time[6]);
        assertTrue(Math.abs(calendar.getTimeInMillis() - System.currentTimeMillis()) < 60000);

        // The link stays up while the phone polls the watch.
        connection.runFor(TimeUnit.MINUTES.toMillis(10));
        assertEquals(ConnectWatchClient.ConnectionState.CONNECTED, client.getConnectionState());
        client.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConnectWatchClient.ConnectionState.DISCONNECTED, client.getConnectionState());
        connection.mController.destroy();

        // The same watch connects again.
        WatchConnection again = WatchConnection.connect(watch);
        assertEquals(ConnectWatchClient.ConnectionState.CONNECTED, again.mClient.getConnectionState());
        again.end();
    }

    /**
     * The last DST Watch State that the phone wrote, directly or as an all-features write.
     */
    private static byte[] lastWritten(WatchDevice aWatch) {
        List<byte[]> direct = aWatch.getWritten(GattUuid.CASIO_DST_WATCH_STATE);
        byte[] last = direct.isEmpty() ? null : direct.get(direct.size() - 1);
        for (byte[] value : aWatch.getWritten(GattUuid.CASIO_ALL_FEATURES)) {
            if (value[0] == DST_WATCH_STATE) {
                last = Arrays.copyOfRange(value, 1, value.length);
            }
        }
        return last;
    }
}
