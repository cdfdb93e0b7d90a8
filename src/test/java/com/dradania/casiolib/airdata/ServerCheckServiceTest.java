/*
 * Runs the air-data server check and FileUploader against a local object server, then checks which
 * files get installed, which versions are kept, the failure count and the retry alarm. Each test
 * starts AirDataServer on the stubs directory or on a temporary copy it edits. Tests that change
 * the server set its root or fail status back in finally, so later tests see the stock objects.
 * Work runs in the background and reports through the main looper; waitFor pumps that looper until
 * a condition holds. Checks go through runServerCheck, which starts the service, or through
 * upload, which calls FileUploader directly.
 */
package com.dradania.casiolib.airdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dradania.casiolib.airdata.dstinfo.DstInfo;
import com.dradania.casiolib.airdata.gpsmap.MapVersion;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.EnumSet;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import airdataserver.AirDataServer;

@RunWith(RobolectricTestRunner.class)
public class ServerCheckServiceTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Waits at most two minutes; the assert after the loop turns a timeout into a failure.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 120000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checks the condition once more, so a pass needs it to hold after the loop ends.
        assertTrue(done.getAsBoolean());
    }

    /** Starts the service declared in the manifest as the app does (startCheckAccess) and waits until it has run its check and stopped. */
    private static void runServerCheck(Application app) throws Exception {
        ServerCheckService.startCheckAccess(app);
        // startCheckAccess only queues the intent under Robolectric; it is taken back here to
        // start the service by hand.
        Intent intent = shadowOf(app).getNextStartedService();
        // The intent's component must resolve to the service the manifest declares.
        assertEquals(ServerCheckService.class.getName(), app.getPackageManager().getServiceInfo(intent.getComponent(), 0).name);
        ServiceController<ServerCheckService> controller =
                Robolectric.buildService(ServerCheckService.class, intent).create().startCommand(0, 1);
        // The check ends when the service stops itself.
        waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
    }

    private static DstInfo.DstVersion dstVersion() {
        return CasioLib.getInstance().getAirData().getDstInfo().getDstVersion();
    }

    /** The check downloads the server's version 2 over the preset version 1 and keeps it; a second check finds nothing new. */
    @Test
    public void checkDownloadsNewerDataKeepsItsVersionAndThenFindsNothingNew() throws Exception {
        AirDataServer.start(new File("stubs/airdataserver/objects"));
        Application app = RuntimeEnvironment.getApplication();
        // Before any check, the preset DST data is version 1.
        assertEquals(1, dstVersion().getAppVersion());

        runServerCheck(app);
        assertEquals(2, dstVersion().getAppVersion());
        assertTrue(dstVersion().isUseDownloadFile());
        assertEquals(0, CasioLibPrefs.getAirDataServerAccessFailedCount(app));
        // A successful check resets the failure count and stores a positive access time.
        assertTrue(CasioLibPrefs.getAirDataServerAccessTime(app) > 0);

        // The data just downloaded is already the served version, so this second run finds no
        // update.
        assertEquals(FileUploader.Result.SUCCESS_NO_UPDATE, upload(app));
        assertEquals(2, dstVersion().getAppVersion());
    }

    private static FileUploader.Result upload(Application app) throws InterruptedException {
        final FileUploader.Result[] result = new FileUploader.Result[1];
        // Asks for every data type; the callback keeps only the result and ignores whether DST was
        // updated.
        FileUploader.uploadAsync(app, EnumSet.allOf(AirData.Type.class), (r, dstUpdated) -> result[0] = r);
        waitFor(() -> result[0] != null);
        return result[0];
    }

    /**
     * A newer DST rule file whose header sums do not match its rows is refused and nothing of its
     * set is installed; the paired watch's DST ID fetched after it does not make the check a
     * success, so it stops before the leap seconds.
     */
    @Test
    public void newerRulesThatFailTheirCheckAreNotInstalled() throws Exception {
        File root = copyOfServedObjects();
        // The rule file sits under the bucket folder at the key that getAWSS3DownloadKey(false)
        // gives.
        File rule = new File(root, "airdata-prod-example/" + AirDataConfig.DstInfoFiles.DstRule.RULE.getAWSS3DownloadKey(false));
        String text = new String(Files.readAllBytes(rule.toPath()), StandardCharsets.US_ASCII);
        // Only the first line's leading "6," changes, which leaves the rows as they were.
        Files.write(rule.toPath(), text.replaceFirst("^6,", "7,").getBytes(StandardCharsets.US_ASCII));
        AirDataServer server = AirDataServer.start(root);
        Application app = RuntimeEnvironment.getApplication();
        // A paired watch of this model is stored before the upload, so the upload also covers that
        // watch's data.
        CasioLib.getInstance().getDBHelper().insertOrUpdatePairedWatchInfo(
                new WatchInfo(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:88"), "MRG-B1000"));
        try {
            assertEquals(FileUploader.Result.FAILED_INVALID_DATA, upload(app));
        } finally {
            // Points the shared server back at the stock objects even when the assert fails.
            server.setRoot(new File("stubs/airdataserver/objects"));
        }
        // Neither the refused rule file nor the leap second version appears locally, and the DST
        // version stays 1.
        assertFalse(AirDataConfig.DstInfoFiles.DstRule.RULE.getLocalFile(app, false).exists());
        assertEquals(1, dstVersion().getAppVersion());
        assertFalse(AirDataConfig.DstInfoFiles.LeapSecond.VERSION.getLocalFile(app, false).exists());
    }

    private File copyOfServedObjects() throws Exception {
        // The folder belongs to the TemporaryFolder rule, which removes it after the test.
        File root = temp.newFolder("objects");
        Path served = Paths.get("stubs/airdataserver/objects");
        try (Stream<Path> paths = Files.walk(served)) {
            // Files.walk yields each folder before its contents, so targets exist before files
            // land in them; the first path is the root itself, which maps onto the folder that
            // already exists, hence REPLACE_EXISTING.
            for (Path path : (Iterable<Path>) paths::iterator) {
                Files.copy(path, root.toPath().resolve(served.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return root;
    }

    /** Served map data whose time zone table alone is newer than the downloaded one is fetched again. */
    @Test
    public void mapDataWithOnlyANewerTimeZoneTableIsFetched() throws Exception {
        File root = copyOfServedObjects();
        AirDataServer server = AirDataServer.start(root);
        Application app = RuntimeEnvironment.getApplication();
        CasioLib.getInstance().getDBHelper().insertOrUpdatePairedWatchInfo(
                new WatchInfo(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:99"), "GBD-H1000"));
        try {
            // The first upload fetches this model's map data, with time zone table version 2.
            upload(app);
            assertEquals(2, MapVersion.load(app, CasioLibUtil.DeviceType.GBD_H1000).getTzDstTblVersion());
            // The served version file now has map version 2, as before, and time zone table
            // version 3.
            Files.write(new File(root, "airdata-prod-example/gpsmapdata/map2x-3475/MA2X3475-version2.txt").toPath(),
                    "map_version=2\ntz_dst_tbl_version=3\n".getBytes(StandardCharsets.US_ASCII));
            assertEquals(FileUploader.Result.SUCCESS_UPDATE, upload(app));
        } finally {
            server.setRoot(new File("stubs/airdataserver/objects"));
        }
        MapVersion map = MapVersion.load(app, CasioLibUtil.DeviceType.GBD_H1000);
        // The map version is unchanged while the time zone table moves to 3.
        assertEquals(2, map.getMapVersion());
        assertEquals(3, map.getTzDstTblVersion());
    }

    /** A server error leaves the preset data in use, counts one failure and retries a day later. */
    @Test
    public void serverErrorLeavesTheOldDataAndCountsTheFailure() throws Exception {
        AirDataServer server = AirDataServer.start(new File("stubs/airdataserver/objects"));
        Application app = RuntimeEnvironment.getApplication();
        // While set, the server answers requests with status 500; 0 turns that off again.
        server.setFailStatus(500);
        try {
            runServerCheck(app);
        } finally {
            server.setFailStatus(0);
        }
        assertEquals(1, dstVersion().getAppVersion());
        assertFalse(AirDataConfig.DstInfoFiles.DstRule.VERSION.getLocalFile(app, false).exists());
        // One failed check counts one failure and does not install the version file.
        assertEquals(1, CasioLibPrefs.getAirDataServerAccessFailedCount(app));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The next alarm is due one day after the last access, give or take a second.
        assertEquals(CasioLibPrefs.getAirDataServerLastAccessTime(app) + TimeUnit.DAYS.toMillis(1),
                shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs(), 1000);
    }
}
