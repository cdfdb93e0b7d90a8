/*
 * Checks that ScheduledTaskService reports a named task's period: the repeat period for a
 * repeating task, 0 for a one-shot task, and 0 after the task is cancelled.
 */
package com.dradania.casiolib.ble.common;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScheduledTaskServiceTest {

    @Test
    public void thePeriodOfAWaitingTaskTellsARepeatingOneFromAOneShotOrNone() {
        // The anonymous subclass supplies onBind, which Service declares abstract, so the service
        // can be built here without a service controller.
        ScheduledTaskService service = new ScheduledTaskService() {
            @Override
            public IBinder onBind(Intent intent) {
                return null;
            }
        };
        Runnable task = () -> { };
        service.schedule("poll", task, 100, 30000);
        assertEquals(30000, service.getScheduledTaskPeriod("poll"));
        // Scheduling again under the same name replaces the repeating task, so the period falls to
        // 0.
        service.schedule("poll", task, 100);
        assertEquals(0, service.getScheduledTaskPeriod("poll"));
        service.schedule("poll", task, 100, 5000);
        service.cancel("poll");
        assertEquals(0, service.getScheduledTaskPeriod("poll"));
    }
}
