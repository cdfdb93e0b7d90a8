/*
 * Each test points the updater at a local SNTP responder through a system property. It asks for an
 * update through update() and checks both the Result and the TimeCorrectInfo singleton. setUp
 * resets the singleton as GTSClock does. tearDown closes the updater and the responder and clears
 * the property, so no test inherits another's server or offset. The main looper's clock is
 * advanced with idleFor to land either past or within the offset interval between two updates.
 */
package com.dradania.casiolib.gts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator;

import java.net.DatagramSocket;
import java.time.Duration;
import java.util.TimeZone;

import ntpserver.SntpResponder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * TimeCorrectInfoUpdater asks the NTP servers, here the SNTP stand-in on this machine, and keeps
 * the offset in TimeCorrectInfo as GTSClock's updates do.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeCorrectInfoUpdaterTest {

    private TimeCorrectInfoUpdater mUpdater;
    /**
     * Stays null in tests that never call useResponder; tearDown checks for that.
     */
    private SntpResponder mResponder;

    @Before
    public void setUp() {
        // As GTSClock starts: a fresh record with the city of the device's zone.
        TimeCorrectInfo.getInstance().reset(false);
        // The record needs a city before it is used; here it is taken from the JVM's default zone.
        TimeCorrectInfo.getInstance().setCityInfoByOsTimezoneAtInitialize(DstWatchStateValuesCreator.getHTCityInfo(TimeZone.getDefault()));
        mUpdater = new TimeCorrectInfoUpdater(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        mUpdater.close();
        if (mResponder != null) {
            mResponder.close();
        }
        // Without this, the override would carry into later tests in the same JVM.
        System.clearProperty(NtpServer.PROPERTY_SERVER_OVERRIDE);
    }

    /**
     * The tests expect the kept offset to match offsetMillis within 200 ms.
     * rejectsServersAboveStratumFour relies on stratum to be refused.
     */
    private void useResponder(long offsetMillis, int stratum) throws Exception {
        mResponder = new SntpResponder(offsetMillis, stratum);
        // The value is host:port, as the closed-port case below builds it, and it redirects every
        // NtpServer to this responder.
        System.setProperty(NtpServer.PROPERTY_SERVER_OVERRIDE, mResponder.getAddress());
    }

    private Result update() throws InterruptedException {
        // A one-element array lets the anonymous listener hand its result out, since captured
        // locals must be effectively final.
        final Result[] loaded = new Result[1];
        mUpdater.requestUpdateAll(new TimeCorrectInfoUpdater.IOnLoadListener() {
            @NonNull
            @Override
            public GTSClock.UpdateReason getUpdateReason() {
                return GTSClock.UpdateReason.INTERVAL_TIMER;
            }

            @Override
            public void onSkipped() {
                // Every update here expects an answer, so a skip fails the test.
                fail("skipped");
            }

            @Override
            public void onLoad(@NonNull Result aResult) {
                loaded[0] = aResult;
            }
        }, new Handler(Looper.getMainLooper()));
        // The servers are asked on the updater's threads; the answer comes back on the main looper.
        for (int i = 0; i < 500 && loaded[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no result", loaded[0]);
        return loaded[0];
    }

    @Test
    public void keepsTheNtpOffsetAndKeepsItWhenNoServerAnswers() throws Exception {
        useResponder(5000, 2);
        Result result = update();
        assertFalse(result.isOffsetUpdateFailed());
        // Since every server is redirected to the one responder, each NtpServer value yields one
        // data entry.
        assertEquals(NtpServer.values().length, result.getDataList().size());
        TimeCorrectInfo info = TimeCorrectInfo.getInstance();
        long offset = info.getOSTimeOffset();
        // The 200 ms tolerance absorbs the round trip measured on this machine.
        assertEquals(5000, offset, 200);
        assertEquals(TimeCorrectInfo.GtsTime.TimeProvider.NTP, info.currentTime().getTimeProvider());

        // Past the 30-minute offset interval, with nothing listening at the server's address.
        mResponder.close();
        // Binding an ephemeral UDP port and closing it at once gives an address where nothing
        // answers, so the request fails instead of reaching a server.
        try (DatagramSocket closed = new DatagramSocket()) {
            System.setProperty(NtpServer.PROPERTY_SERVER_OVERRIDE, "127.0.0.1:" + closed.getLocalPort());
        }
        // idleFor moves Robolectric's simulated clock, not real time, so 31 minutes pass
        // instantly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        result = update();
        assertTrue(result.isOffsetUpdateFailed());
        assertTrue(result.getDataList().isEmpty());
        assertTrue(info.isOSTimeOffsetFailed());
        // A failed update leaves the earlier offset exactly as it was.
        assertEquals(offset, info.getOSTimeOffset());
        // Within a day of the last offset the NTP time is still served.
        assertEquals(TimeCorrectInfo.GtsTime.TimeProvider.NTP, info.currentTime().getTimeProvider());
    }

    @Test
    public void skipsTheServersWithinTheOffsetInterval() throws Exception {
        useResponder(5000, 2);
        update();
        mResponder.close();
        useResponder(-3000, 2);
        // 29 minutes is under the interval, so the -3000 responder is never asked: the data list
        // is empty and the offset stays about 5000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
        Result result = update();
        assertTrue(result.getDataList().isEmpty());
        assertEquals(5000, TimeCorrectInfo.getInstance().getOSTimeOffset(), 200);
    }

    @Test
    public void rejectsServersAboveStratumFour() throws Exception {
        // Stratum 5 is over the limit of four, so no answer counts.
        useResponder(5000, 5);
        Result result = update();
        assertTrue(result.getDataList().isEmpty());
        assertTrue(result.isOffsetUpdateFailed());
        // The offset is still 0 from setUp's reset, and with no NTP offset the time comes from the
        // device.
        assertEquals(0, TimeCorrectInfo.getInstance().getOSTimeOffset());
        assertEquals(TimeCorrectInfo.GtsTime.TimeProvider.DEVICE, TimeCorrectInfo.getInstance().currentTime().getTimeProvider());
    }
}
