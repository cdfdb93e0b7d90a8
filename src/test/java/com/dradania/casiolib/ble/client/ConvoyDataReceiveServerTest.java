/*
 * Robolectric tests of data transfers from a connected watch through the client's
 * ConvoyDataReceiveServer. The first test starts an altitude transfer itself and checks both the
 * finished listener's file name and the saved file's bytes. The other two pair the watch, set kind
 * of connection 13 and reconnect, so the connection's configuration starts the transfers itself;
 * host listeners append to mReports. In one, the phone calendar's future events are written to the
 * watch as schedule records before the laps come back; in the other, only dive records come back.
 * The record bytes come from records(), so what arrives can be compared byte for byte.
 */
package com.dradania.casiolib.ble.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.CalendarContract;

import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.application.WatchDataManager.WatchDataType;
import com.dradania.casiolib.calendar.CalendarServerTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import watchdevice.WatchDevice;

/**
 * The data transfers of a connected watch (the watch stand-in) through the client's
 * ConvoyDataReceiveServer: started by the test, or by the connection's own configuration when the
 * watch's user connects it for its data (kind of connection 13).
 */
@RunWith(RobolectricTestRunner.class)
public class ConvoyDataReceiveServerTest {

    /** What the host heard: the schedule's result, and each transfer's type, result and data. */
    private final List<String> mReports = new CopyOnWriteArrayList<>();

    @Test
    public void altitudeRecordsOfTheWatchReachTheListenerAndAreSaved() throws Exception {
        WatchDevice watch = new WatchDevice("MRG-B1000");
        // Forty-five patterned bytes are stored on the watch before connecting, so the transfer
        // has known content.
        byte[] records = records(45);
        watch.putRecords((byte) 0x19, records);
        WatchConnection connection = WatchConnection.connect(watch);

        List<String> names = new CopyOnWriteArrayList<>();
        ConvoyDataReceiveServer server = connection.mClient.getConvoyDataReceiveServer();
        server.addListener(new ConvoyDataReceiveServer.OnStateChangedListener() {
            @Override
            public void onFinishAltitudeDataTrans(String aWatchDataName) {
                // String.valueOf keeps a null name as the text "null" rather than failing inside
                // the callback.
                names.add(String.valueOf(aWatchDataName));
            }
        });
        server.startDataTransfer(ConvoyDataReceiveServer.DataType.ALTITUDE, ConvoyDataReceiveServer.TimeOutType.ABORT);
        // settle waits until the finish callback has delivered a name.
        WatchConnection.settle(() -> !names.isEmpty());

        // Exactly one finish callback for one transfer.
        assertEquals(1, names.size());
        File folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "casiolib/watchdata");
        // The file is looked up under the app's external files folder, casiolib/watchdata, by the
        // reported name, and must hold the watch's bytes unchanged.
        assertArrayEquals(records, WatchDataManager.loadFromFilePath(new File(folder, names.get(0)).getPath()));
        connection.mController.destroy();
    }

    @Test
    public void anEcb10ConnectedForItsDataKeepsTheCalendarsScheduleThenSendsItsLaps() throws Exception {
        // The phone's calendar: two events in the next day, one past.
        Robolectric.setupContentProvider(CalendarServerTest.CalendarProvider.class, CalendarContract.AUTHORITY);
        // Rounded down to a whole minute because a schedule record holds only hour and minute; for
        // example 10:15:42.5 becomes 10:15:00.
        long now = System.currentTimeMillis() / 60000 * 60000;
        addEvent(now + 3 * 3600000, "Team sync");
        addEvent(now + 3600000, "Dentist");
        // Inserted out of time order and with one past event, so the expected schedule checks both
        // sorting and the skipping of past events.
        addEvent(now - 3600000, "Past");
        WatchDevice watch = new WatchDevice("ECB-10");
        byte[] laps = records(30);
        watch.putRecords((byte) 0, laps);

        WatchConnection connection = connectForData(watch);
        // Two reports are awaited: the schedule result and the lap transfer.
        WatchConnection.settle(() -> mReports.size() == 2);
        // The schedule must be reported before the laps, and the lap data must equal the stored
        // records.
        assertEquals(List.of("schedule true", "LAP true " + Arrays.toString(laps)), mReports);
        ByteArrayOutputStream schedule = new ByteArrayOutputStream();
        schedule.writeBytes(record(now + 3600000, "Dentist"));
        schedule.writeBytes(record(now + 3 * 3600000, "Team sync"));
        // Only the two future events, earliest first and with no separator between records, must
        // be held under record kind 1.
        assertArrayEquals(schedule.toByteArray(), watch.getRecords((byte) 1));
        connection.mController.destroy();
    }

    @Test
    public void anMrgB2000ConnectedForItsDataSendsItsDiveRecords() throws Exception {
        WatchDevice watch = new WatchDevice("MRG-B2000");
        byte[] dives = records(50);
        watch.putRecords((byte) 34, dives);

        WatchConnection connection = connectForData(watch);
        WatchConnection.settle(() -> !mReports.isEmpty());
        assertEquals(List.of("DIVE true " + Arrays.toString(dives)), mReports);
        connection.mController.destroy();
    }

    private static byte[] records(int aLength) {
        byte[] records = new byte[aLength];
        for (int i = 0; i < records.length; i++) {
            // i * 7 is cut to a byte, so the pattern wraps; for i = 37, 259 becomes 3.
            records[i] = (byte) (i * 7);
        }
        return records;
    }

    private static void addEvent(long aBegin, String aTitle) {
        ContentValues instance = new ContentValues();
        // Using the start time as the event id gives every inserted instance its own id.
        instance.put("event_id", aBegin);
        instance.put("begin", aBegin);
        instance.put("title", aTitle);
        // Goes to the instances table of the calendar provider set up in the test.
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://com.android.calendar/instances"), instance);
    }

    /**
     * A schedule record as the watch keeps it: the start (year - 2000, month, day, hour, minute),
     * then the title.
     */
    private static byte[] record(long aBegin, String aTitle) {
        // Uses the default time zone, so the expected record is in local time.
        Calendar begin = Calendar.getInstance();
        begin.setTimeInMillis(aBegin);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        // Calendar months start at 0, hence the + 1; the year is stored as an offset from 2000.
        record.writeBytes(new byte[] {(byte) (begin.get(Calendar.YEAR) - 2000), (byte) (begin.get(Calendar.MONTH) + 1),
                (byte) begin.get(Calendar.DAY_OF_MONTH), (byte) begin.get(Calendar.HOUR_OF_DAY), (byte) begin.get(Calendar.MINUTE)});
        // getBytes uses the default charset; the titles here are plain ASCII.
        record.writeBytes(aTitle.getBytes());
        return record.toByteArray();
    }

    /**
     * Pairs the watch, then its user connects it for its data (kind 13), with the host hearing
     * the schedule's result and the end of each transfer.
     */
    private WatchConnection connectForData(WatchDevice aWatch) throws InterruptedException {
        // Pairing comes first, so the kind of connection set next applies to a later connection.
        WatchConnection.pair(aWatch);
        aWatch.setKindOfConnection(13);
        return WatchConnection.connect(aWatch, service -> {
            // Records whether the schedule update the configuration made succeeded.
            service.addOnExtraBleEventListener(new WatchConnection.HostListener() {
                @Override
                public void onScheduleTimerScheduleUpdated(BluetoothDevice aDevice, boolean aSuccess) {
                    mReports.add("schedule " + aSuccess);
                }
            });
            service.addWatchDataUserInterface(new GattClientService.WatchDataUserInterfaceBase() {
                @Override
                public void onWatchDataTransmitCompleted(BluetoothDevice aDevice, WatchDataType aType, boolean aSuccess,
                        boolean aShowPopup, int aReason, byte[] aParam) {
                    // The transferred data arrives as aParam, so the report text carries the type,
                    // the result and the bytes.
                    mReports.add(aType + " " + aSuccess + " " + Arrays.toString(aParam));
                }
            });
        });
    }
}
