package jp.co.dradania.tzlibandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * TzLibApi through the native library stand-in that the build compiles (stubs/jni). It runs in
 * Robolectric's class loader, as the app's tests that reach it do: a native library loads in one
 * class loader only.
 */
@RunWith(RobolectricTestRunner.class)
public class TzLibApiTest {

    @Test
    public void answersZoneOfTwoPlacesWithoutDst() {
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        date.set(2024, Calendar.JULY, 15, 3, 30);

        TzLibApi.TzInfo tokyo = TzLibApi.getInstance().getTzInfo(35.68, 139.77, date);
        assertTrue(tokyo.isSuccess);
        assertEquals(540, (int) tokyo.timezoneCorrectMin);
        assertFalse(tokyo.isDstNow);
        assertEquals(0, (int) tokyo.dstCorrectMin);
        // No DST: the period starts and ends at the requested minute.
        assertEquals(date.get(Calendar.MONTH), tokyo.dstStart.get(Calendar.MONTH));
        assertEquals(tokyo.dstStart.getTimeInMillis(), tokyo.dstEnd.getTimeInMillis());

        TzLibApi.TzInfo newYork = TzLibApi.getInstance().getTzInfo(40.71, -74.01, date);
        assertTrue(newYork.isSuccess);
        assertEquals(-300, (int) newYork.timezoneCorrectMin);
    }
}
