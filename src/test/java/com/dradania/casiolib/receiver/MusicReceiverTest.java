package com.dradania.casiolib.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.WatchConnection;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.CasioLibPrefs;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import watchdevice.WatchDevice;

/**
 * A music app's track broadcasts reach the watches connected to the phone through the receiver
 * that the phone's key commander registers.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicReceiverTest {

    /**
     * Two track broadcasts in a row reach a connected GBD-H1000 (over All Features) and a
     * connected GB-6900B (over More Alert For Long): each watch receives both track texts in
     * order, and no broadcast throws.
     */
    @Test
    public void eachTrackOfAMusicAppReachesTheConnectedWatchInOrder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The GBD-H1000's keys control this app, as the watch told the phone before.
        CasioLibPrefs.setAppControlName(context, context.getString(CasioLib.getInstance().getConfig().mNameOfApplicationResId));
        for (String model : List.of("GBD-H1000", "GB-6900B")) {
            WatchDevice watch = new WatchDevice(model);
            WatchConnection connection = WatchConnection.connect(watch);

            for (String track : List.of("FIRST SONG", "SECOND SONG")) {
                context.sendBroadcast(new Intent(MusicReceiver.ACTION_MUSIC_METACHANGED).putExtra("track", track));
                shadowOf(Looper.getMainLooper()).idle();
            }

            WatchConnection.settle(() -> tracks(watch).size() >= 2);
            assertEquals(model, List.of("FIRST SONG", "SECOND SONG"), tracks(watch));
            connection.mController.destroy();
        }
    }

    /**
     * The track texts that the watch received, oldest first: More Alert For Long values
     * {pattern, category, alert number, text}, on the all-features characteristic after its class.
     */
    private static List<String> tracks(WatchDevice aWatch) {
        List<byte[]> values = aWatch.getWritten(GattUuid.MORE_ALERT_FOR_LONG);
        aWatch.getWritten(GattUuid.CASIO_ALL_FEATURES).stream().filter(value -> value[0] == 15)
                .map(value -> Arrays.copyOfRange(value, 1, value.length)).forEach(values::add);
        return values.stream().map(value -> new String(value, 3, value.length - 3, StandardCharsets.US_ASCII))
                .collect(Collectors.toList());
    }
}
