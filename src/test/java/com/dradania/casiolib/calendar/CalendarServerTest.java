package com.dradania.casiolib.calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;

import com.dradania.casiolib.ble.client.BluetoothGattWrapper;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteCasioAlertNotificationService;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.ble.common.ScheduledTaskService;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalendarServerTest {

    /**
     * The phone's calendar for the test: instances and reminders, answered by SQL as the
     * platform's calendar provider answers them.
     */
    public static class CalendarProvider extends ContentProvider {
        private SQLiteDatabase mDatabase;

        @Override
        public boolean onCreate() {
            mDatabase = SQLiteDatabase.create(null);
            mDatabase.execSQL("CREATE TABLE instances (event_id INTEGER, begin INTEGER, title TEXT)");
            mDatabase.execSQL("CREATE TABLE reminders (event_id INTEGER, minutes INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return mDatabase.query(uri.getPathSegments().get(0), projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            mDatabase.insert(uri.getPathSegments().get(0), null, values);
            getContext().getContentResolver().notifyChange(CalendarContract.Reminders.CONTENT_URI, null);
            return uri;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int count = mDatabase.delete(uri.getPathSegments().get(0), selection, args);
            getContext().getContentResolver().notifyChange(CalendarContract.Reminders.CONTENT_URI, null);
            return count;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    private static final Uri INSTANCES = Uri.parse("content://com.android.calendar/instances");

    private GattClientService mService;
    private BluetoothDevice mDevice;
    private BluetoothGatt mGatt;
    private ConnectWatchClient mClient;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        mService = Robolectric.setupService(GattClientService.class);
        mService.getSharedPreferences("casiolib_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("enabled_calendar_notification", true).commit();
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:88");
        // The watch's alert service, over the phone's GATT link to the watch.
        mGatt = mDevice.connectGatt(mService, false, new BluetoothGattCallback() { });
        BluetoothGattService alerts = new BluetoothGattService(GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE.getUuid(),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        alerts.addCharacteristic(new BluetoothGattCharacteristic(GattUuid.NEW_ALERT.getUuid(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(mGatt).addDiscoverableService(alerts);
        mGatt.discoverServices();
        final RemoteCasioAlertNotificationService alertService =
                new RemoteCasioAlertNotificationService(BluetoothGattWrapper.newInstance(mGatt), null);
        mClient = new ConnectWatchClient(mService, mDevice) {
            @Override
            public RemoteCasioAlertNotificationService getCasioAlertNotificationService() {
                return alertService;
            }
        };
    }

    private void addEvent(long id, long begin, String title, int reminderMinutes) {
        ContentValues instance = new ContentValues();
        instance.put("event_id", id);
        instance.put("begin", begin);
        instance.put("title", title);
        mService.getContentResolver().insert(INSTANCES, instance);
        ContentValues reminder = new ContentValues();
        reminder.put("event_id", id);
        reminder.put("minutes", reminderMinutes);
        mService.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, reminder);
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void alertsTheWatchFiveSecondsBeforeTheNearestReminderAndFollowsCalendarChanges() {
        long now = System.currentTimeMillis();
        addEvent(1, now + TimeUnit.MINUTES.toMillis(20), "Meeting", 15);
        addEvent(2, now + TimeUnit.HOURS.toMillis(3), "Dinner", 10);
        addEvent(3, now - TimeUnit.HOURS.toMillis(1), "Past", 0);
        CalendarServer server = new CalendarServer(mService, mClient, new Handler(Looper.getMainLooper()));
        server.onFinishedConfiguration(ConnectWatchClient.ConnectType.NORMAL, 0);

        String type = ScheduledTaskService.getType("private/calendar", mDevice);
        assertTrue(mService.hasTask(type));
        idleFor(TimeUnit.MINUTES.toMillis(5) - 8000);
        assertNull(shadowOf(mGatt).getLatestWrittenBytes());
        idleFor(6000);
        byte[] title = "Meeting".getBytes(StandardCharsets.UTF_8);
        byte[] alert = new byte[2 + title.length];
        alert[0] = 7;
        alert[1] = 1;
        System.arraycopy(title, 0, alert, 2, title.length);
        assertArrayEquals(alert, shadowOf(mGatt).getLatestWrittenBytes());

        // The calendar loses every reminder: the provider's change cancels the watch's alarm.
        mService.getContentResolver().delete(CalendarContract.Reminders.CONTENT_URI, null, null);
        idleFor(0);
        assertFalse(mService.hasTask(type));
        server.close();
    }
}
