package com.dradania.casiolib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CasioLibPrefsTest {

    @Test
    public void aNewAppVersionIsReportedOnceAndEachWatchKeepsItsOwnValues() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(CasioLibPrefs.isNewAppVersion(context));
        assertFalse(CasioLibPrefs.isNewAppVersion(context));

        CasioLibWatchPrefs.getInstance(context, "AA").setNotificationManagerValue(new byte[]{1, 2, 3});
        CasioLibWatchPrefs.getInstance(context, "AA").setNotificationManagerLastUpdateWatchTime(42);
        assertArrayEquals(new byte[]{1, 2, 3}, CasioLibWatchPrefs.getInstance(context, "AA").getNotificationManagerValue());
        assertEquals(42, CasioLibWatchPrefs.getInstance(context, "AA").getNotificationManagerLastUpdateWatchTime());
        assertNull(CasioLibWatchPrefs.getInstance(context, "BB").getNotificationManagerValue());
    }
}
