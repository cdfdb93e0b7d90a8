/*
 * Drives OfflineUploader on its "OfflineUpload" looper thread with faked telephony, Wi-Fi and
 * connectivity, and a RecordingClient in place of HTTP. setUp fakes an LTE and a GSM cell and one
 * scan result, makes Wi-Fi the active network and fills a config that stores every second and
 * uploads every five. runSeconds moves that thread's looper clock one second at a time, so the
 * store and upload rounds run at known points. The tests then read the posted bodies, one record
 * per line. tearDown stops the uploader for this config so its thread does not run on into the
 * next test.
 */
package com.amap.location.offline.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.amap.location.common.network.IHttpClient;
import com.amap.location.offline.IOfflineCloudConfig;
import com.amap.location.offline.OfflineConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class OfflineUploaderTest {
    /** Records each post; answers with status, or throws while failing is set. */
    private static class RecordingClient implements IHttpClient {
        /**
         * Written by the upload thread and read by the test thread, hence a concurrent list.
         */
        final List<Map<String, String>> headers = new CopyOnWriteArrayList<>();
        final List<String> bodies = new CopyOnWriteArrayList<>();
        /**
         * Volatile so a switch made by the test is seen by the upload thread on its next post.
         */
        volatile boolean failing;

        @Override
        public int post(Map<String, String> headers, byte[] body, int timeoutMillis) throws IOException {
            if (failing) {
                // Thrown before anything is recorded, so a failed post leaves no body or header
                // behind.
                throw new IOException("no route");
            }
            this.headers.add(headers);
            bodies.add(new String(body, StandardCharsets.UTF_8));
            return 200;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final RecordingClient client = new RecordingClient();
    private final OfflineConfig config = new OfflineConfig();

    @Before
    public void setUp() {
        // TAC 0x1234 (4660) and CI 99 appear as "4,4660,99,…" in each record; no signal level is
        // set, and the record shows Integer.MAX_VALUE in that place.
        CellInfo lte = CellInfoLteBuilder.newBuilder()
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setTac(0x1234).setCi(99).build()).build();
        // The GSM cell appears as "1,7,8,…" after the LTE one, split from it by ';'.
        CellInfo gsm = CellInfoGsmBuilder.newBuilder()
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setLac(7).setCid(8).build()).build();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setAllCellInfo(Arrays.asList(lte, gsm));
        ScanResult wifi = new ScanResult();
        wifi.BSSID = "00:11:22:33:44:55";
        wifi.level = -60;
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(wifi));
        // Wi-Fi lets uploads run without nonWifiEnable; the mobile test switches this to
        // TYPE_MOBILE.
        setNetwork(ConnectivityManager.TYPE_WIFI);

        // Product 4 is the one the uploader starts for; the second test shows that 3 starts
        // nothing.
        config.productId = 4;
        config.locEnable = true;
        config.productVersion = "1.0";
        config.packageName = context.getPackageName();
        config.adiu = "adiu-1";
        config.mapKey = "map-key";
        config.license = "licence";
        config.httpClient = client;
        config.uploadConfig = new OfflineConfig.UploadConfig();
        config.uploadConfig.maxDbSize = 100000;
        config.uploadConfig.expireTimeInDb = 24L * 3600 * 1000;
        // One record is stored each second and an upload round comes every five seconds, so each
        // runSeconds(5) reaches one round.
        config.uploadConfig.storePeriod = 1000;
        config.uploadConfig.uploadPeriod = 5000;
        config.uploadConfig.bufferSize = 100;
        // Both byte limits are far above what the first tests produce; the last test lowers them
        // between rounds.
        config.uploadConfig.sizePerRequest = 100000;
        config.uploadConfig.maxSizePerDay = 100000;
    }

    @After
    public void tearDown() {
        // Stops the thread started for this config; the tests that never start one still call it.
        OfflineUploader.stopUpload(config);
    }

    private void setNetwork(int type) {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static IOfflineCloudConfig cloud(final boolean enable) {
        return new IOfflineCloudConfig() {
            @Override
            public boolean isEnable() {
                return enable;
            }

            @Override
            public List<String> getContentProviderList() {
                return null;
            }
        };
    }

    /** Runs the upload thread a second at a time. */
    private static void runSeconds(int seconds) {
        // Advancing a second at a time runs each store and upload task at its own due time, in
        // order.
        for (int i = 0; i < seconds; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Only the live upload thread is advanced; the main looper and the threads of
                // stopped uploaders are left alone.
                if (looper.getThread().isAlive() && "OfflineUpload".equals(looper.getThread().getName())) {
                    shadowOf(looper).idleFor(Duration.ofSeconds(1));
                }
            }
        }
    }

    @Test
    public void startUploadHandsTheRecordedCellsAndWifiOnWithTheHeader() {
        OfflineUploader.startUpload(context, config, cloud(true));
        runSeconds(10);
        // Ten records are the threshold; an upload runs before a record stored at the same time.
        assertEquals(0, client.bodies.size());
        // Five more seconds reach the next upload round, which posts the 14 records held by then.
        runSeconds(5);

        assertEquals(1, client.bodies.size());
        String[] records = client.bodies.get(0).split("\n");
        assertEquals(14, records.length);
        // Each record is a timestamp followed by "|cells|wifi"; the check covers all but the
        // timestamp.
        assertTrue(records[0], records[0].endsWith("|4,4660,99," + Integer.MAX_VALUE + ";1,7,8," + Integer.MAX_VALUE + "|00:11:22:33:44:55,-60"));
        // The header map carries the config's identity fields under the keys checked below.
        Map<String, String> headers = client.headers.get(0);
        assertEquals("4", headers.get("productId"));
        assertEquals("1.0", headers.get("productVersion"));
        assertEquals("map-key", headers.get("mapkey"));
        assertEquals("licence", headers.get("license"));
        assertEquals("adiu-1", headers.get("adiu"));
    }

    @Test
    public void nothingStartsForAnotherProductOrWithTheCloudSwitchOff() {
        // With the cloud switch off nothing starts; then product 3 with the switch on starts
        // nothing either.
        OfflineUploader.startUpload(context, config, cloud(false));
        config.productId = 3;
        OfflineUploader.startUpload(context, config, cloud(true));
        runSeconds(20);
        assertEquals(0, client.bodies.size());
    }

    @Test
    public void mobileNetworkWaitsForWifiUnlessAllowed() {
        // Mobile is active before start, so the upload rounds find no Wi-Fi.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        OfflineUploader.startUpload(context, config, cloud(true));
        runSeconds(15);
        assertEquals(0, client.bodies.size());

        // Set on the shared config while the thread runs; the next round reads it without a
        // restart.
        config.uploadConfig.nonWifiEnable = true;
        runSeconds(5);
        assertEquals(1, client.bodies.size());
        // No round has sent anything for 20 seconds, so the first post carries all 19 records
        // held.
        assertEquals(19, client.bodies.get(0).split("\n").length);
    }

    @Test
    public void failedPostKeepsTheRecordsAndSizeLimitsSplitThem() {
        OfflineUploader.startUpload(context, config, cloud(true));
        // Set before any round has run, so the first upload attempt fails.
        client.failing = true;
        runSeconds(15);
        assertEquals(0, client.bodies.size());

        // The next round sends what the failed one held, no more than one request's size.
        client.failing = false;
        // One record in bytes: the newline, the "|cells|wifi" part and as many timestamp digits as
        // the current time has.
        int recordSize = 1 + ("|4,4660,99," + Integer.MAX_VALUE + ";1,7,8," + Integer.MAX_VALUE + "|00:11:22:33:44:55,-60").length()
                + String.valueOf(System.currentTimeMillis()).length();
        // Room for exactly twelve records per request, fewer than the failed round held.
        config.uploadConfig.sizePerRequest = 12L * recordSize;
        runSeconds(5);
        assertEquals(1, client.bodies.size());
        // Only twelve of the held records go out; the rest stay for later rounds.
        assertEquals(12, client.bodies.get(0).split("\n").length);

        // The day's limit leaves room for three more records only.
        config.uploadConfig.maxSizePerDay = 15L * recordSize;
        runSeconds(5);
        assertEquals(2, client.bodies.size());
        assertEquals(3, client.bodies.get(1).split("\n").length);
    }
}
