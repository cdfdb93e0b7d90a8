package com.dradania.casiolib.timeadjustment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dradania.casiolib.ble.client.WatchConnection;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.timeadjustment.TimeAdjustmentServerForAlwaysConnect.UpdateTimeResult;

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

    /** All-features classes of Current Time and DST Watch State. */
    private static final byte CURRENT_TIME = 9;
    private static final byte DST_WATCH_STATE = 0x3E;

    private final List<UpdateTimeResult> mResults = new CopyOnWriteArrayList<>();
    private volatile int mWatchConditionReadsAfterUpdate = 0;

    @Test
    public void command4UpdatesTheWatchToThePhonesHomeTimeThenAnswers4AndCannotUpdateWithNoChange() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
        try {
            // The phone and the watch are in London when they connect; then the phone's zone is
            // Tokyo's, as GTSClock records it on the system's broadcast.
            WatchDevice watch = new WatchDevice("GBD-H1000");
            WatchConnection connection = connect(watch);
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            TimeCorrectInfo.getInstance().setOSTimeZone(TimeZone.getDefault());

            // The phone writes the leap second, reads the DST Watch State, writes, then reads the
            // Watch Condition (a permitting one).
            watch.sendNotification(GattUuid.CASIO_CURRENT_TIME_MANAGER, new byte[] {4});
            settle(() -> !mResults.isEmpty() && mWatchConditionReadsAfterUpdate > 0);
            assertEquals(List.of(UpdateTimeResult.SUCCESS), mResults);
            assertEquals(1, mWatchConditionReadsAfterUpdate);

            // The home time became Tokyo (city 5, zone 36, no DST); the current time is Tokyo's.
            assertArrayEquals(new byte[] {0, 2, 5, 0, 36, 0, 0, 0, 3, 0, -20, 4, 2}, watch.getValue(DST_WATCH_STATE));
            byte[] time = watch.getValue(CURRENT_TIME);
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
            calendar.clear();
            calendar.set((time[0] & 0xFF) | (time[1] & 0xFF) << 8, time[2] - 1, time[3], time[4], time[5], time[6]);
            assertTrue(Math.abs(calendar.getTimeInMillis() - System.currentTimeMillis()) < 60000);

            // Nothing has changed on the phone since: the answer to command 4 is 4 (Current Time
            // Manager, class 0x50), and the time cannot be updated.
            watch.sendNotification(GattUuid.CASIO_CURRENT_TIME_MANAGER, new byte[] {4});
            settle(() -> mResults.size() > 1);
            assertEquals(List.of(UpdateTimeResult.SUCCESS, UpdateTimeResult.CANNOT_UPDATE), mResults);
            assertArrayEquals(new byte[] {0x50, 4}, last(watch.getWritten(GattUuid.CASIO_ALL_FEATURES)));
            connection.mController.destroy();
        } finally {
            TimeZone.setDefault(zone);
            TimeCorrectInfo.getInstance().setOSTimeZone(zone);
        }
    }

    private static byte[] last(List<byte[]> aValues) {
        return aValues.get(aValues.size() - 1);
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
     * Connects the watch and listens to the phone's time adjustment.
     */
    private WatchConnection connect(WatchDevice aWatch) throws InterruptedException {
        WatchConnection connection = WatchConnection.connect(aWatch);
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
