/*
 * Checks, under Robolectric's application context, that the preference helpers answer their
 * defaults before anything is written, return what was written, and forget it again after
 * deleteAllData. A second test checks that the new-app-version flag fires once and that
 * CasioLibWatchPrefs keeps values apart by watch key. Each test starts from empty storage, which
 * is why the first reads see defaults.
 */
package com.dradania.casiolib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dradania.casiolib.ble.common.BleConstants;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CasioLibPrefsTest {

    @Test
    public void answersDefaultsKeepsWhatIsSetAndForgetsOnDeleteAllData() {
        Context context = RuntimeEnvironment.getApplication();
        // With nothing stored, the helpers answer their defaults: auto-connect on, a mild
        // link-loss alert, "km" as the stopwatch unit and no app control name.
        assertTrue(CasioLibPrefs.isUseAutoConnect(context));
        assertEquals(BleConstants.AlertLevel.MILD_ALERT, CasioLibPrefs.getLinkLossAlertLevel(context));
        assertEquals("km", CasioLibPrefs.getStopwatchUnit(context));
        assertNull(CasioLibPrefs.getAppControlName(context));
        // The second argument is the fallback and comes back here only because nothing is stored
        // yet; after the set below, the stored false wins over it.
        assertTrue(CasioLibPrefs.isEnablePrivacySettingMandatory(context, true));

        // An int, a string set and a boolean are written, so deleteAllData is checked across more
        // than one stored type.
        CasioLibPrefs.setAirDataServerAccessFailedCount(context, 3);
        CasioLibPrefs.setOsPairingDeviceSet(context, Collections.singleton("00:11:22:33:44:55"));
        CasioLibPrefs.setEnablePrivacySettingMandatory(context, false);
        assertEquals(3, CasioLibPrefs.getAirDataServerAccessFailedCount(context));
        assertEquals(Collections.singleton("00:11:22:33:44:55"), CasioLibPrefs.getOsPairingDeviceSet(context));
        assertFalse(CasioLibPrefs.isEnablePrivacySettingMandatory(context, true));

        // After deleteAllData the count reads 0 and the device set reads as an empty set, not
        // null, since isEmpty is called on it directly.
        CasioLibPrefs.deleteAllData(context);
        assertEquals(0, CasioLibPrefs.getAirDataServerAccessFailedCount(context));
        assertTrue(CasioLibPrefs.getOsPairingDeviceSet(context).isEmpty());
    }

    @Test
    public void aNewAppVersionIsReportedOnceAndEachWatchKeepsItsOwnValues() {
        Context context = RuntimeEnvironment.getApplication();
        // The first call answers true and records the version it saw, so the second answers false;
        // calling it just to look consumes the flag.
        assertTrue(CasioLibPrefs.isNewAppVersion(context));
        assertFalse(CasioLibPrefs.isNewAppVersion(context));

        // Each access goes through a new getInstance lookup, so the values must survive between
        // lookups under the key "AA", while key "BB" still reads null.
        CasioLibWatchPrefs.getInstance(context, "AA").setNotificationManagerValue(new byte[]{1, 2, 3});
        CasioLibWatchPrefs.getInstance(context, "AA").setNotificationManagerLastUpdateWatchTime(42);
        assertArrayEquals(new byte[]{1, 2, 3}, CasioLibWatchPrefs.getInstance(context, "AA").getNotificationManagerValue());
        assertEquals(42, CasioLibWatchPrefs.getInstance(context, "AA").getNotificationManagerLastUpdateWatchTime());
        assertNull(CasioLibWatchPrefs.getInstance(context, "BB").getNotificationManagerValue());
    }
}
