/*
 * Robolectric tests of the service that uploads stored watch connection logs to Firebase and
 * prunes them. Each test inserts logs into the library database, asks the service to send or clean
 * up, runs the queued intent by hand, then checks the database and the Firebase stored values. A
 * send does nothing while the oldest log is under a day old. Once one is older, every stored log
 * is uploaded as one record under the UTC day, its count goes into a matching index entry, and the
 * table is emptied. Cleanup deletes only logs past the hold time, which these tests put between
 * one and three days.
 */
package com.dradania.casiolib.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.google.firebase.database.StoredValues;
import com.google.firebase.provider.FirebaseInitProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WatchConnectionCollectLogSenderServiceTest {

    /**
     * Sets only the watch id and the collect time; the tests go by the collect time for both send
     * and cleanup.
     */
    private static WatchConnectionCollectLogInfo log(String watchId, long collectTime) {
        WatchConnectionCollectLogInfo info = new WatchConnectionCollectLogInfo();
        info.mWatchId = watchId;
        info.setCollectTime(collectTime);
        return info;
    }

    /** Runs the intent that startActionSend or startActionCleanup asked for through the service. */
    private static void runStartedService(Application app) {
        // The start methods only queue an intent on the shadow application; taking it here means
        // each start must be followed by exactly one run.
        Intent intent = shadowOf(app).getNextStartedService();
        // onHandleIntent is called directly on the test thread, so the send or cleanup has
        // finished before the next assertion reads the database.
        Robolectric.buildService(WatchConnectionCollectLogSenderService.class, intent).create().get()
                .onHandleIntent(intent);
    }

    @Test
    public void sendsTheStoredLogsOnceTheOldestIsADayOldThenClearsThem() {
        // Creates the Firebase default app before the service needs it.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        Application app = RuntimeEnvironment.getApplication();
        // The mandatory privacy answer is set before sending; the cleanup test does not set it.
        CasioLibPrefs.setEnablePrivacySettingMandatory(app, true);
        CasioLibDBHelper db = CasioLib.getInstance().getDBHelper();
        // One instant is used for every log age and for the day key, so the logs and the date path
        // always agree.
        long now = System.currentTimeMillis();
        db.insertWatchConnectionCollectLog(log("W-RECENT", now - TimeUnit.HOURS.toMillis(1)));

        // A day's logs (the send setting's default) are not there yet: nothing is sent.
        WatchConnectionCollectLogSenderService.startActionSend(app);
        runStartedService(app);
        // The one-hour-old log is still stored, so nothing was sent or removed.
        assertEquals(1, db.getWatchConnectionCollectLogList().size());

        // A two-day-old log makes the oldest log older than a day, so this send goes through.
        db.insertWatchConnectionCollectLog(log("W-OLD", now - TimeUnit.DAYS.toMillis(2)));
        WatchConnectionCollectLogSenderService.startActionSend(app);
        runStartedService(app);
        // The recent log is removed too: the whole table goes in one send, not just the logs past
        // a day.
        assertTrue(db.getWatchConnectionCollectLogList().isEmpty());

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The day key is year, month and day as eight digits in UTC, taken from the same instant
        // as the logs.
        Map<?, ?> day = (Map<?, ?>) StoredValues.at("watch_connection/logs/raw/" + format.format(new Date(now)));
        // One child under the day means both logs went up as a single pushed record.
        assertEquals(1, day.size());
        Object key = day.keySet().iterator().next();
        // The logs list keeps insertion order (recent, then old), not collect-time order.
        List<?> logs = (List<?>) ((Map<?, ?>) day.get(key)).get("logs");
        assertEquals("W-RECENT", ((Map<?, ?>) logs.get(0)).get("v01"));
        assertEquals("W-OLD", ((Map<?, ?>) logs.get(1)).get("v01"));
        // The index entry uses the same pushed key as the raw record and holds the number of logs
        // it carries, here 2.
        assertEquals(2L, StoredValues.at("watch_connection/logs/index/" + format.format(new Date(now)) + "/" + key + "/count"));
    }

    @Test
    public void cleanupDropsOnlyLogsPastTheHoldTime() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        Application app = RuntimeEnvironment.getApplication();
        CasioLibDBHelper db = CasioLib.getInstance().getDBHelper();
        long now = System.currentTimeMillis();
        db.insertWatchConnectionCollectLog(log("W-EXPIRED", now - TimeUnit.DAYS.toMillis(3)));
        // Three days old is past the hold time; one day old is within it.
        db.insertWatchConnectionCollectLog(log("W-HELD", now - TimeUnit.DAYS.toMillis(1)));

        WatchConnectionCollectLogSenderService.startActionCleanup(app);
        runStartedService(app);
        List<WatchConnectionCollectLogInfo> left = db.getWatchConnectionCollectLogList();
        assertEquals(1, left.size());
        assertEquals("W-HELD", left.get(0).mWatchId);
    }
}
