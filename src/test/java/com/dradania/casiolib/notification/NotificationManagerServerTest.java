package com.dradania.casiolib.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.dradania.casiolib.ble.client.WatchConnection;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import watchdevice.WatchDevice;

/**
 * The notifications of a connected GBD-H1000 (the watch stand-in): a notification posted on the
 * phone goes to the watch as one record of the Notification characteristic.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationManagerServerTest {

    /** The all-features class of Notification. */
    private static final byte NOTIFICATION = 0x4E;

    private final TimeZone mPhoneZone = TimeZone.getDefault();

    @After
    public void restorePhoneZone() {
        TimeZone.setDefault(mPhoneZone);
    }

    @Test
    public void postedNotificationIsWrittenToTheWatch() throws Exception {
        // The GBD-H1000 answers and takes its values through the all-features characteristic:
        // class byte, then value. Its user connects it with notifications on (kind 9); its home
        // time is London.
        WatchDevice watch = new WatchDevice("GBD-H1000");
        watch.setKindOfConnection(9);
        WatchConnection connection = WatchConnection.connect(watch);
        // The phone reads the watch's Notification Manager: notifications on, at most 2 bytes of
        // app name, 5 of title, 10 of message.
        WatchConnection.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return connection.mClient.getNotificationManagerServer().isEnableNotification();
        });

        // The phone's zone then differs from the watch's home time.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        Context context = RuntimeEnvironment.getApplication();
        long when = 1_700_000_000_000L;
        Notification notification = new Notification.Builder(context, "mail").setContentTitle("Lunch today")
                .setContentText("At noon").setCategory(Notification.CATEGORY_EMAIL).setWhen(when).build();
        connection.mClient.getNotificationManagerServer().updateNotifications(List.of(new StatusBarNotification(
                context.getPackageName(), context.getPackageName(), 7, null, 0, 0, notification, Process.myUserHandle(), null, when)));

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // Id 0, added, cut in, e-mail, then the date text.
        expected.write(new byte[] {0, 0, 0, 0, 0, 1, 6});
        // The date is the watch's home time, whatever the phone's zone.
        expected.write("20231114T221320".getBytes());
        // The app's name (MRG), the title, no subtitle, the message, each cut to the watch's sizes.
        expected.write(new byte[] {2, 0, 'M', 'R', 5, 0, 'L', 'u', 'n', 'c', 'h', 0, 0, 7, 0, 'A', 't', ' ', 'n', 'o', 'o', 'n'});
        WatchConnection.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return received(watch).length >= expected.size();
        });
        assertEquals(new String(expected.toByteArray(), StandardCharsets.ISO_8859_1),
                new String(received(watch), StandardCharsets.ISO_8859_1));
        // The 44-byte record goes in writes of at most 19 bytes (the watch's MTU of 23, less 4).
        assertEquals(3, watch.getWritten(GattUuid.CASIO_ALL_FEATURES).stream().filter(value -> value[0] == NOTIFICATION).count());
        connection.mController.destroy();
    }

    /**
     * The writes the watch received for the Notification characteristic, joined and unmasked.
     */
    private static byte[] received(WatchDevice aWatch) {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (byte[] value : aWatch.getWritten(GattUuid.CASIO_ALL_FEATURES)) {
            for (int i = 1; value[0] == NOTIFICATION && i < value.length; i++) {
                joined.write(value[i] ^ 0xFF);
            }
        }
        return joined.toByteArray();
    }
}
