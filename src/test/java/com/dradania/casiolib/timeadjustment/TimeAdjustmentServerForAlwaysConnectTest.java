package com.dradania.casiolib.timeadjustment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dradania.casiolib.ble.client.WatchConnection;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.timeadjustment.TimeAdjustmentServerForAlwaysConnect.UpdateTimeResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

    private final List<UpdateTimeResult> mResults = new ArrayList<>();

    @Test
    public void command4WithNoChangeOnThePhoneIsAnsweredWith4AndCannotUpdate() throws Exception {
        WatchDevice watch = new WatchDevice();
        // The GBD-H1000 takes its writes through the all-features characteristic: class byte, then value.
        watch.offer(GattUuid.CASIO_WATCH_FEATURES_SERVICE, GattUuid.CASIO_ALL_FEATURES, GattUuid.CASIO_CURRENT_TIME_MANAGER);
        WatchConnection connection = WatchConnection.connect(watch, "CASIO GBD-H1000");
        TimeAdjustmentServerForAlwaysConnect server = connection.mClient.getTimeAdjustmentServerForAlwaysConnect();
        server.addOnUpdateTimeListener(new TimeAdjustmentServerForAlwaysConnect.IOnUpdateTimeListener() {
            @Override
            public void onUpdateTime(boolean aIsUpdateTimeCaseOfReadWatchCondition, UpdateTimeResult aResult) {
                mResults.add(aResult);
            }

            @Override
            public void onReadWatchConditionAfterUpdateTime() {
            }

            @Override
            public void onModifiedWatchStatus(boolean aIsModifiedBtOfTheWatch, boolean aIsModifiedHtCityDst) {
            }
        });

        watch.sendNotification(GattUuid.CASIO_CURRENT_TIME_MANAGER, new byte[] {4});
        shadowOf(Looper.getMainLooper()).idle();

        // The phone's connection set-up writes there too; the answer to command 4 is one of the writes.
        assertTrue(watch.getWritten(GattUuid.CASIO_ALL_FEATURES).stream()
                .anyMatch(value -> Arrays.equals(new byte[] {0x50, 4}, value)));
        assertEquals(List.of(UpdateTimeResult.CANNOT_UPDATE), mResults);
        connection.mController.destroy();
    }
}
