/*
 * Starts GattClientService, sends three system broadcasts (time changed, time zone changed and
 * airplane mode changed), and runs the main looper. It then drains every service start the
 * application recorded and keeps the EXTRA_ACTION of each GTS command start. The test checks that
 * those actions come back in the order sent, after GTSClock's own first request. The service is
 * destroyed in the finally block, so a failed assertion still tears it down.
 */
package com.dradania.casiolib.gts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dradania.casiolib.ble.client.GattClientService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * GTSClock, as GattClientService starts it, listens for the system's clock broadcasts through the
 * gts receivers, which hand each to the service as a GTS command.
 */
@RunWith(RobolectricTestRunner.class)
public class GTSClockTest {

    @Test
    public void theSystemsClockBroadcastsReachTheServiceAsGtsCommands() {
        Application app = RuntimeEnvironment.getApplication();
        // create() runs the service's creation, which per the class comment is where GTSClock
        // starts listening.
        ServiceController<GattClientService> service = Robolectric.buildService(GattClientService.class).create();
        try {
            for (String action : new String[] {Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED,
                    Intent.ACTION_AIRPLANE_MODE_CHANGED}) {
                app.sendBroadcast(new Intent(action));
            }
            // Robolectric queues the broadcasts on the main looper, so the receivers run only when
            // it is idled.
            shadowOf(Looper.getMainLooper()).idle();

            List<String> commands = new ArrayList<>();
            // Each call removes one recorded start and returns null once none are left. Starts
            // with other actions are read and dropped rather than failing the test.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                if (GattClientService.ACTION_GTS_COMMAND.equals(started.getAction())) {
                    commands.add(started.getStringExtra(GattClientService.EXTRA_ACTION));
                }
            }
            // The first is GTSClock's own request for its first update.
            assertEquals(List.of("com.dradania.casiolib.action.UPDATE_TIME_CORRECT_INFO", Intent.ACTION_TIME_CHANGED,
                    Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_AIRPLANE_MODE_CHANGED), commands);
        } finally {
            service.destroy();
        }
    }
}
