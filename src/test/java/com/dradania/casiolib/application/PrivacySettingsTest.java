/*
 * Robolectric tests of how the saved privacy answers steer Firebase analytics and the wiping of
 * library data. setUp starts the Firebase provider, a GattClientService used as the Context, and
 * the FirebaseAnalytics instance whose logged events are counted. Answers go in through
 * PrivacySettings.setSettings, read back through getSettings, and each analytics call is measured
 * as the number of new events it adds. Allowing Google Analytics lets a connect event through;
 * turning it off stops collection. Declining the mandatory answer files a delete request for each
 * paired watch, empties the paired history and mail data, and resets the answers.
 */
package com.dradania.casiolib.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import com.dradania.casiolib.analytics.Analytics;
import com.dradania.casiolib.ble.client.GattClientService;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.StoredValues;
import com.google.firebase.provider.FirebaseInitProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrivacySettingsTest {

    /**
     * Serves as the Context for every settings call and for the analytics instance.
     */
    private GattClientService mService;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        mService = Robolectric.setupService(GattClientService.class);
        // The tests read logged event names and parameters from this instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mService);
    }

    /**
     * mIsAnswered is left unset here; getSettings shows it set after a save.
     */
    private static PrivacySettings.Settings answers(boolean mandatory, boolean googleAnalytics) {
        PrivacySettings.Settings settings = new PrivacySettings.Settings();
        settings.mMandatory = mandatory;
        settings.mOptionGoogleAnalytics = googleAnalytics;
        return settings;
    }

    private boolean set(PrivacySettings.Settings settings) {
        List<Boolean> results = new ArrayList<>();
        // The list collects the callback results; checking its size right after the call means
        // setSettings must report exactly once before it returns.
        PrivacySettings.setSettings(mService, settings, results::add);
        assertEquals(1, results.size());
        return results.get(0);
    }

    private int trackConnect() {
        // Counting by difference makes the result independent of events logged earlier in the
        // test; 0 means the event was blocked.
        int before = mFirebaseAnalytics.getLoggedEventNames().size();
        CasioLib.getInstance().getAnalytics().sendEventTracker(Analytics.Category.WATCH, Analytics.Action.CONNECT, "MRG");
        return mFirebaseAnalytics.getLoggedEventNames().size() - before;
    }

    @Test
    public void keepsTheAnswersAndLetsAnalyticsSendOnlyWhileGoogleAnalyticsIsAllowed() {
        // Fresh settings are unanswered, and no event gets through before any answer.
        assertFalse(PrivacySettings.getSettings(mService).mIsAnswered);
        assertEquals(0, trackConnect());

        assertTrue(set(answers(true, true)));
        PrivacySettings.Settings kept = PrivacySettings.getSettings(mService);
        assertTrue(kept.mIsAnswered && kept.mMandatory && kept.mOptionGoogleAnalytics);
        assertTrue(mFirebaseAnalytics.isAnalyticsCollectionEnabled());
        assertEquals(1, trackConnect());
        List<String> names = mFirebaseAnalytics.getLoggedEventNames();
        // The event name comes from the category, and the action goes in an "action" parameter.
        assertEquals("watch", names.get(names.size() - 1));
        List<android.os.Bundle> params = mFirebaseAnalytics.getLoggedEventParams();
        assertEquals("connect", params.get(params.size() - 1).getString("action"));

        // Mandatory stays true and only the Google Analytics option is withdrawn.
        assertTrue(set(answers(true, false)));
        assertFalse(PrivacySettings.getSettings(mService).mOptionGoogleAnalytics);
        assertFalse(mFirebaseAnalytics.isAnalyticsCollectionEnabled());
        assertEquals(0, trackConnect());
    }

    @Test
    public void decliningAsksFirebaseToDeleteEachPairedWatchThenWipesTheLibraryData() {
        WatchInfo watch = new WatchInfo(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77"), "W1");
        CasioLib.getInstance().getDBHelper().insertOrUpdatePairedWatchInfo(watch);
        // A mail account is stored so that its removal can be checked after the decline.
        CasioLib.getInstance().getDBHelper().addMailAccount("user@mail.example");
        // The answers are accepted first, so the next save is a change from accepted to declined.
        assertTrue(set(answers(true, true)));

        assertTrue(set(answers(false, true)));
        // Requests sit under pushed keys in unknown order, so every one is checked for the watch's
        // collect-log id in "v01".
        Map<?, ?> requests = (Map<?, ?>) StoredValues.at("watchid_requested_to_delete");
        boolean asked = false;
        for (Object request : requests.values()) {
            asked |= watch.getWatchIdForCollectLog().equals(((Map<?, ?>) request).get("v01"));
        }
        assertTrue(asked);
        assertTrue(CasioLib.getInstance().getDBHelper().getPairedWatchHistoryInfoList().isEmpty());
        // -1 means no newest data is left for that account.
        assertEquals(-1, CasioLib.getInstance().getDBHelper().getNewestDataMailAccount("user@mail.example"));
        PrivacySettings.Settings kept = PrivacySettings.getSettings(mService);
        // Declining clears answered and mandatory but keeps the Google Analytics option as it was
        // passed, true.
        assertFalse(kept.mIsAnswered || kept.mMandatory);
        assertTrue(kept.mOptionGoogleAnalytics);
    }
}
