/*
 * Drives calendar reminders end to end against a connected watch. A test ContentProvider
 * registered under the calendar authority keeps instances and reminders in an in-memory SQLite
 * database. After the calendar notification preference is set, the app reads them, and the watch
 * records each NEW_ALERT write. Every insert or delete notifies the Reminders URI. The last step
 * deletes all reminders and checks that the device's calendar task is gone.
 */
package com.dradania.casiolib.calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;

import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.WatchConnection;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.ble.common.ScheduledTaskService;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import watchdevice.WatchDevice;

/**
 * The calendar's reminders on a connected GB-6900A (the watch stand-in): the watch gets an alert
 * of each event's title at its reminder, in turn, while the link stays up.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarServerTest {

    /**
     * The phone's calendar for the test: instances and reminders, answered by SQL as the
     * platform's calendar provider answers them.
     */
    public static class CalendarProvider extends ContentProvider {
        /**
         * One database per provider instance; it exists only for the life of the test's provider.
         */
        private SQLiteDatabase mDatabase;

        @Override
        public boolean onCreate() {
            // A null cursor factory passed to create gives an in-memory database, so no file
            // remains after the test.
            mDatabase = SQLiteDatabase.create(null);
            mDatabase.execSQL("CREATE TABLE instances (event_id INTEGER, begin INTEGER, title TEXT)");
            mDatabase.execSQL("CREATE TABLE reminders (event_id INTEGER, minutes INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The first path segment names the table, so instance and reminder URIs map straight
            // to their tables and any later segments are ignored.
            return mDatabase.query(uri.getPathSegments().get(0), projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            mDatabase.insert(uri.getPathSegments().get(0), null, values);
            // The Reminders URI is notified whichever table changed, so an observer registered
            // there sees instance inserts too.
            getContext().getContentResolver().notifyChange(CalendarContract.Reminders.CONTENT_URI, null);
            return uri;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // A null selection deletes every row of the table, and the test's last step relies on
            // that.
            int count = mDatabase.delete(uri.getPathSegments().get(0), selection, args);
            getContext().getContentResolver().notifyChange(CalendarContract.Reminders.CONTENT_URI, null);
            return count;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates change nothing and report zero rows; the test never edits an event.
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /**
     * The provider reads only the first path segment of this URI.
     */
    private static final Uri INSTANCES = Uri.parse("content://com.android.calendar/instances");

    /**
     * Inserts one instance and one reminder that share the event id, in that order, so by the
     * second notification both rows exist.
     */
    private static void addEvent(long id, long begin, String title, int reminderMinutes) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues instance = new ContentValues();
        instance.put("event_id", id);
        instance.put("begin", begin);
        instance.put("title", title);
        resolver.insert(INSTANCES, instance);
        ContentValues reminder = new ContentValues();
        reminder.put("event_id", id);
        reminder.put("minutes", reminderMinutes);
        resolver.insert(CalendarContract.Reminders.CONTENT_URI, reminder);
    }

    /**
     * Builds the value the watch should receive for a title: two fixed leading bytes, then the
     * title in UTF-8. A four-letter ASCII title gives a 6-byte array.
     */
    private static byte[] alert(String title) {
        byte[] text = title.getBytes(StandardCharsets.UTF_8);
        byte[] alert = new byte[2 + text.length];
        alert[0] = 7;
        alert[1] = 1;
        System.arraycopy(text, 0, alert, 2, text.length);
        return alert;
    }

    @Test
    public void connectedWatchIsAlertedOfEachReminderInTurnAndFollowsCalendarChanges() throws Exception {
        // The provider is registered before the connection, so the app's calendar queries reach
        // this database.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        // commit writes the calendar notification flag synchronously, so it is set before the
        // watch connects.
        RuntimeEnvironment.getApplication().getSharedPreferences("casiolib_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("enabled_calendar_notification", true).commit();
        WatchDevice watch = new WatchDevice("GB-6900A");
        WatchConnection connection = WatchConnection.connect(watch);
        // The calendar's alarms go by the phone's wall clock: reminders in 6 and 9 s, one in hours.
        long now = System.currentTimeMillis();
        // A begin time 66 s ahead minus the 1-minute reminder puts the reminder 6 s from now; 69 s
        // minus 60 s gives 9 s for the second event.
        addEvent(1, now + TimeUnit.SECONDS.toMillis(66), "Dentist", 1);
        addEvent(2, now + TimeUnit.SECONDS.toMillis(69), "Team sync", 1);
        // This reminder falls 2 h 50 min away, beyond the 31 minutes the link runs, and the past
        // event's reminder is already over; neither should produce an alert.
        addEvent(3, now + TimeUnit.HOURS.toMillis(3), "Dinner", 10);
        addEvent(4, now - TimeUnit.HOURS.toMillis(1), "Past", 0);

        // Each alert goes 5 s before its reminder, in turn; the link stays up for 31 minutes.
        WatchConnection.settle(() -> watch.getWritten(GattUuid.NEW_ALERT).size() >= 2);
        // Running the link for 31 more minutes shows that no late or repeated alert is written and
        // that the connection is still up afterwards.
        connection.runFor(TimeUnit.MINUTES.toMillis(31));
        assertEquals(ConnectWatchClient.ConnectionState.CONNECTED, connection.mClient.getConnectionState());
        List<byte[]> alerts = watch.getWritten(GattUuid.NEW_ALERT);
        // Exactly two alerts, so neither the distant reminder nor the past one fired.
        assertEquals(2, alerts.size());
        assertArrayEquals(alert("Dentist"), alerts.get(0));
        assertArrayEquals(alert("Team sync"), alerts.get(1));

        // The calendar loses every reminder: the provider's change cancels the watch's alarm.
        String type = ScheduledTaskService.getType("private/calendar", connection.mClient.getDevice());
        assertTrue(connection.mController.get().hasTask(type));
        // The null selection removes every reminder row, and the provider then notifies the
        // Reminders URI.
        RuntimeEnvironment.getApplication().getContentResolver().delete(CalendarContract.Reminders.CONTENT_URI, null, null);
        // Idling the main looper delivers the change notification, and whatever it posts, before
        // the task is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(connection.mController.get().hasTask(type));
        connection.mController.destroy();
    }
}
