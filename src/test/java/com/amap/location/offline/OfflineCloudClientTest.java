/*
 * Tests OfflineCloudClient against fake content providers that Robolectric registers under three
 * authorities, one of them owned by the test app's own package. ConfigProvider keeps the selection
 * arguments of each call per authority in static maps. It answers a query with an "enable" row
 * only when the test has set one, and it answers an update with a count the test can set. setUp
 * clears the maps, registers the providers and fills a fingerprint with one history cell and one
 * Wi-Fi scan, which each test hands to queryConfig or updateRecords.
 */
package com.amap.location.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.wifi.ScanResult;

import com.amap.location.common.model.AmapLoc;
import com.amap.location.common.model.CellStatus;
import com.amap.location.common.model.FPS;
import com.amap.openapi.ProviderQuery;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfflineCloudClientTest {
    /** Another app's provider: keeps the arguments it gets and answers what the test set. */
    public static class ConfigProvider extends ContentProvider {
        /**
         * Keyed by authority, so a second call to the same authority overwrites the first; the
         * tests read it to see which providers were reached and with what.
         */
        static final Map<String, String[]> sArgs = new HashMap<>();
        /** By authority: the "enable" value to answer with, or no row when missing. */
        static final Map<String, String> sAnswers = new HashMap<>();
        /**
         * Returned from every update; the update test sets 1 and then 0 to flip updateRecords from
         * true to false.
         */
        static int sUpdateCount;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Recorded before the answer is built, so a provider that returns no row still shows
            // up as asked.
            sArgs.put(uri.getAuthority(), selectionArgs);
            MatrixCursor cursor = new MatrixCursor(new String[]{"enable"});
            // With no answer set, the cursor has its column but no row; "silent" answers this way
            // in the query test.
            if (sAnswers.containsKey(uri.getAuthority())) {
                cursor.addRow(new Object[]{sAnswers.get(uri.getAuthority())});
            }
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // The update's arguments share the map with the query's; index 4 holds the location in
            // the update test.
            sArgs.put(uri.getAuthority(), selectionArgs);
            return sUpdateCount;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final String ownPkg = context.getPackageName();
    private final FPS fps = new FPS();

    @Before
    public void setUp() {
        // Both maps are static and outlive each test instance, so they are emptied before
        // providers are registered again.
        ConfigProvider.sArgs.clear();
        ConfigProvider.sAnswers.clear();
        addProvider("silent", "com.example.silent");
        addProvider("other", "com.example.other");
        // Registered under the app's own package name, which the tests expect the client never to
        // contact.
        addProvider("own", ownPkg);
        // LAC 0x1234 is 4660 in decimal, the form it takes in the expected argument
        // "4,4660,99,-80".
        fps.cellStatus.historyCells.add(new CellStatus.HistoryCell(4, 0x1234, 99, -80, 0));
        ScanResult wifi = new ScanResult();
        wifi.BSSID = "00:11:22:33:44:55";
        wifi.level = -60;
        fps.wifiList.add(wifi);
    }

    private void addProvider(String authority, String packageName) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.packageName = packageName;
        info.name = ConfigProvider.class.getName();
        // Creating the provider with this ProviderInfo gives it the authority that the resolver
        // routes calls by.
        Robolectric.buildContentProvider(ConfigProvider.class).create(info);
        // Lets the package manager report this authority with its package name, which is how the
        // own package can be told apart.
        shadowOf(context.getPackageManager()).addOrUpdateProvider(info);
    }

    /**
     * An always-enabled cloud config that hands back the given authority list.
     */
    private static IOfflineCloudConfig cloud(final List<String> providers) {
        return new IOfflineCloudConfig() {
            @Override
            public boolean isEnable() {
                return true;
            }

            @Override
            public List<String> getContentProviderList() {
                return providers;
            }
        };
    }

    @Test
    public void queryConfigHandsTheFingerprintOnAndFallsToTheNextProvider() {
        OfflineConfig config = new OfflineConfig();
        config.contentProviderList = Arrays.asList("own");
        ConfigProvider.sAnswers.put("other", "1");
        // The local list names only "own" while the cloud list names "silent" and "other"; only
        // "other" has an answer.
        OfflineCloudClient client = new OfflineCloudClient(context, config, cloud(Arrays.asList("silent", "other")));

        ProviderQuery.QueryResult result = client.queryConfig(fps, 4, ownPkg);

        assertTrue(result.success);
        assertEquals("1", result.values.getAsString("enable"));
        // Package name, product id 4 as text, the cell as type,LAC,CID,level, the scan as
        // BSSID,level, then an empty last field.
        String[] expected = {ownPkg, "4", "4,4660,99,-80", "00:11:22:33:44:55,-60", ""};
        assertArrayEquals(expected, ConfigProvider.sArgs.get("silent"));
        assertArrayEquals(expected, ConfigProvider.sArgs.get("other"));
        // The client answered from "other" without ever calling the own-package provider.
        assertFalse(ConfigProvider.sArgs.containsKey("own"));
    }

    @Test
    public void updateRecordsSkipsTheOwnPackageAndDropsAProviderThatFails() {
        OfflineConfig config = new OfflineConfig();
        config.contentProviderList = Arrays.asList("own", "missing", "other");
        // With no cloud config, the local list is used: "own" belongs to this package, "missing"
        // has no provider behind it and only "other" can answer.
        OfflineCloudClient client = new OfflineCloudClient(context, config, null);
        AmapLoc loc = new AmapLoc();
        loc.latitude = 31.25;
        loc.longitude = 121.5;
        loc.accuracy = 20f;

        ConfigProvider.sUpdateCount = 1;
        assertTrue(client.updateRecords(fps, loc, ownPkg));
        // Index 4 carries latitude, longitude and accuracy joined by commas; the float 20f prints
        // as "20.0".
        assertEquals("31.25,121.5,20.0", ConfigProvider.sArgs.get("other")[4]);
        // The update call takes no product id, and "0" fills the slot where the query passed "4".
        assertEquals("0", ConfigProvider.sArgs.get("other")[1]);

        // With the count at 0, "other" reports no rows updated, and neither this update nor the
        // query that follows succeeds.
        ConfigProvider.sUpdateCount = 0;
        assertFalse(client.updateRecords(fps, loc, ownPkg));
        assertFalse(client.queryConfig(fps, 4, ownPkg).success);
    }
}
