package com.dradania.casiolib.timeadjustment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dradania.casiolib.ble.client.WatchConnection;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.timeadjustment.TimeAdjustmentServerForAlwaysConnect.UpdateTimeResult;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import watchdevice.WatchDevice;

/**
 * The always-connect time adjustment of a connected GBD-H1000 (the watch stand-in), driven by the
 * current time manager commands that the watch sends.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeAdjustmentServerForAlwaysConnectTest {

    /**
     * DST Watch State entry 0 with London (city 2, zone 0, DST difference 4, rule 1, auto DST) as
     * the home time and New York (city 3) as world time 1.
     */
    private static final byte[] LONDON_HOME_TIME = {0, 2, 2, 0, 0, 4, 1, 0, 3, 0, -20, 4, 2};

    private final List<UpdateTimeResult> mResults = new CopyOnWriteArrayList<>();
    private volatile int mWatchConditionReadsAfterUpdate = 0;

    @Test
    public void command4WithNoChangeOnThePhoneIsAnsweredWith4AndCannotUpdate() throws Exception {
        WatchDevice watch = new WatchDevice();
        WatchConnection connection = connect(watch);

        watch.sendNotification(GattUuid.CASIO_CURRENT_TIME_MANAGER, new byte[] {4});
        settle(() -> !mResults.isEmpty());

        // The phone's connection set-up writes there too; the answer to command 4 is one of the writes.
        assertTrue(watch.getWritten(GattUuid.CASIO_ALL_FEATURES).stream()
                .anyMatch(value -> Arrays.equals(new byte[] {0x50, 4}, value)));
        assertEquals(List.of(UpdateTimeResult.CANNOT_UPDATE), mResults);
        connection.mController.destroy();
    }

    @Test
    public void command4WithAnotherHomeTimeZoneOnThePhoneUpdatesTheWatch() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            WatchDevice watch = new WatchDevice();
            WatchConnection connection = connect(watch);
            // The watch keeps London as its home time; the phone is in Tokyo.
            connection.mClient.getRemoteValueCache().put(GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                    GattUuid.CASIO_DST_WATCH_STATE, LONDON_HOME_TIME);

            // The phone writes the leap second and asks for the DST Watch State, then, after its
            // writes, for the Watch Condition (a permitting one).
            int asked = readRequests(watch);
            watch.sendNotification(GattUuid.CASIO_CURRENT_TIME_MANAGER, new byte[] {4});
            settle(() -> readRequests(watch) > asked);
            watch.answerReadRequest(LONDON_HOME_TIME);
            settle(() -> !mResults.isEmpty() && readRequests(watch) > asked + 1);
            assertEquals(List.of(UpdateTimeResult.SUCCESS), mResults);
            watch.answerReadRequest(new byte[] {0, 0, 0, 0});
            settle(() -> mWatchConditionReadsAfterUpdate > 0);
            assertEquals(1, mWatchConditionReadsAfterUpdate);

            // The home time became Tokyo (city 5, zone 36, no DST); the current time is Tokyo's.
            List<byte[]> written = watch.getWritten(GattUuid.CASIO_ALL_FEATURES);
            assertTrue(written.stream().anyMatch(value -> Arrays.equals(new byte[] {0, 2, 5, 0, 36, 0, 0, 0, 3, 0, -20, 4, 2},
                    Arrays.copyOfRange(value, 1, value.length))));
            // Class 9 is Current Time.
            byte[] time = written.stream().filter(value -> value[0] == 9).findFirst().orElseThrow();
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
            calendar.clear();
            calendar.set((time[1] & 0xFF) | (time[2] & 0xFF) << 8, time[3] - 1, time[4], time[5], time[6], time[7]);
            assertTrue(Math.abs(calendar.getTimeInMillis() - System.currentTimeMillis()) < 60000);
            connection.mController.destroy();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private static int readRequests(WatchDevice aWatch) {
        return aWatch.getWritten(GattUuid.CASIO_READ_REQUEST_FOR_ALL_FEATURES).size();
    }

    /**
     * Runs the main looper until the time adjustment, which also works on the client's own threads,
     * has got as far as the condition says (20 s of real time at most).
     */
    private static void settle(BooleanSupplier aDone) throws InterruptedException {
        WatchConnection.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return aDone.getAsBoolean();
        });
    }

    /**
     * Connects the watch, which takes the phone's writes and read requests through the
     * all-features characteristics (class byte, then value), and listens to its time adjustment.
     */
    private WatchConnection connect(WatchDevice aWatch) throws InterruptedException {
        aWatch.offer(GattUuid.CASIO_WATCH_FEATURES_SERVICE, GattUuid.CASIO_ALL_FEATURES,
                GattUuid.CASIO_READ_REQUEST_FOR_ALL_FEATURES, GattUuid.CASIO_CURRENT_TIME_MANAGER);
        WatchConnection connection = WatchConnection.connect(aWatch, "CASIO GBD-H1000");
        // The set-up, on its own thread, asks for the watch name and waits for it; unanswered, it
        // stays there, so the read requests that follow are the time adjustment's.
        WatchConnection.waitFor(() -> !aWatch.getWritten(GattUuid.CASIO_READ_REQUEST_FOR_ALL_FEATURES).isEmpty());
        connection.mClient.getTimeAdjustmentServerForAlwaysConnect().addOnUpdateTimeListener(
                new TimeAdjustmentServerForAlwaysConnect.IOnUpdateTimeListener() {
                    @Override
                    public void onUpdateTime(boolean aIsUpdateTimeCaseOfReadWatchCondition, UpdateTimeResult aResult) {
                        mResults.add(aResult);
                    }

                    @Override
                    public void onReadWatchConditionAfterUpdateTime() {
                        mWatchConditionReadsAfterUpdate++;
                    }

                    @Override
                    public void onModifiedWatchStatus(boolean aIsModifiedBtOfTheWatch, boolean aIsModifiedHtCityDst) {
                    }
                });
        return connection;
    }
}
