package com.dradania.casiolib.ble.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.FileUploader;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import airdataserver.AirDataServer;
import watchdevice.WatchDevice;

/**
 * The air data that FileUploader fetches for a paired watch goes to the watch on its next
 * connection (BleConfigurationAirDataSequence in the connection's configuration), kind by kind,
 * each once the host agrees (DST without asking).
 */
@RunWith(RobolectricTestRunner.class)
public class BleConfigurationAirDataSequenceTest {

    private static final String SERVED = "stubs/airdataserver/objects/airdata-prod-example/";
    /** All-features class of Version Information, Data Request SP categories of DST and map. */
    private static final byte VERSION_INFORMATION = 0x40;
    private static final byte DST = 0x0B;
    private static final byte MAP = 0x07;

    /**
     * The host's part: it answers each question of the sequence and records what the sequence
     * reports.
     */
    private static final class Host extends GattClientService.AirDataUserInterfaceBase implements Consumer<GattClientService> {
        private final boolean mAgree;
        private GattClientService mService;
        final List<String> mReports = new CopyOnWriteArrayList<>();

        Host(boolean aAgree) {
            mAgree = aAgree;
        }

        @Override
        public void accept(GattClientService aService) {
            mService = aService;
            aService.addAirDataUserInterface(this);
        }

        @Override
        public void onAirDataUpdateAsked(BluetoothDevice device, AirData.Type type) {
            mReports.add("asked " + type);
            mService.notifyAirDataUpdateAskResult(device, type, mAgree);
        }

        @Override
        public void onAirDataUpdateCompleted(BluetoothDevice device, AirData.Type type, boolean isSuccess) {
            mReports.add(type + " " + isSuccess);
        }

        @Override
        public void onAirDataUpdateCompletedAll(BluetoothDevice device) {
            mReports.add("all");
        }
    }

    /**
     * Pairs the watch by a first connection (nothing is newer yet), then lets FileUploader fetch
     * the served air data for it.
     */
    private static void pairAndFetch(WatchDevice aWatch) throws Exception {
        AirDataServer.start(new File("stubs/airdataserver/objects"));
        Application app = RuntimeEnvironment.getApplication();
        connect(aWatch, new Host(true));
        FileUploader.Result[] result = new FileUploader.Result[1];
        FileUploader.uploadAsync(app, EnumSet.allOf(AirData.Type.class), (r, dstUpdated) -> result[0] = r);
        WatchConnection.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return result[0] != null;
        });
        assertEquals(FileUploader.Result.SUCCESS_UPDATE, result[0]);
    }

    /**
     * One connection of the watch, its configuration done, until the host has heard the end of
     * the last air data sequence (after new watch software the watch restarts and the phone
     * connects again by itself); then the link ends.
     */
    private static WatchConnection connect(WatchDevice aWatch, Host aHost) throws Exception {
        WatchConnection connection = WatchConnection.connect(aWatch, aHost);
        WatchConnection.waitFor(() -> aHost.mReports.size() > 0 && aHost.mReports.get(aHost.mReports.size() - 1).equals("all")
                && connection.mClient.getConnectionState() == ConnectWatchClient.ConnectionState.CONNECTED);
        connection.end();
        return connection;
    }

    private static byte[] served(String aKey) throws Exception {
        return Files.readAllBytes(Paths.get(SERVED + aKey));
    }

    /** The Data Request SP starts of a category that the phone wrote. */
    private static long starts(WatchDevice aWatch, byte aCategory) {
        return aWatch.getWritten(GattUuid.CASIO_ALL_FEATURES).stream()
                .filter(value -> value[0] == 0x49 && value[1] == 0 && value[2] == aCategory).count();
    }

    /**
     * An MRG-B1000 takes the DST rules (the 512-byte rule area of the fetched dst_rule_2.txt) and
     * the DST ID data byte for byte, holds the new versions, and a further connection writes
     * nothing.
     */
    @Test
    public void nextConnectionWritesTheFetchedDstDataOnce() throws Exception {
        WatchDevice watch = new WatchDevice("MRG-B1000");
        pairAndFetch(watch);
        Host host = new Host(true);
        connect(watch, host);
        assertEquals(List.of("DST_INFO true", "all"), host.mReports);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        List<String> rules = Files.readAllLines(Paths.get(SERVED + "dstinfo/dstrule/dst_rule_2.txt"));
        for (String row : rules.subList(1, rules.size())) {
            for (String value : row.split(",")) {
                expected.write(Integer.decode(value.trim()));
            }
        }
        byte[] unused = new byte[512 - expected.size()];
        Arrays.fill(unused, (byte) 0xFF);
        expected.write(unused);
        expected.write(served("dstinfo/dstid-5501/DS5501-data.bin"));
        assertArrayEquals(expected.toByteArray(), watch.getAirData(DST));
        // DST version and DST ID version 2.
        assertArrayEquals(new byte[] {1, 0, 1, 0, 1, 0, 2, 0, 2, 0, 1, 0, 1, 0, 1, 0, 1, 0}, watch.getValue(VERSION_INFORMATION));

        Host further = new Host(true);
        connect(watch, further);
        assertEquals(List.of("all"), further.mReports);
        assertEquals(1, starts(watch, DST));
    }

    /**
     * A GBD-H1000 whose host says no to the map takes the DST data and then nothing (the sequence
     * ends, failed: no further kind is tried); on the next connection, with the host agreeing, it takes the map, then the SONY
     * firmware of the area it asks for, the CASIO firmware and its BLE firmware, each reported
     * completed, and holds their versions.
     */
    @Test
    public void gpsWatchTakesTheMapAndFirmwareOnceTheHostAgrees() throws Exception {
        WatchDevice watch = new WatchDevice("GBD-H1000");
        pairAndFetch(watch);
        Host no = new Host(false);
        connect(watch, no);
        assertEquals(List.of("DST_INFO true", "asked MAP", "all"), no.mReports);
        assertNull(watch.getAirData(MAP));
        assertArrayEquals(new byte[] {1, 0, 1, 0, 1, 0, 2, 0, 2, 0, 1, 0, 1, 0, 1, 0, 1, 0}, watch.getValue(VERSION_INFORMATION));

        Host yes = new Host(true);
        connect(watch, yes);
        assertEquals(List.of("asked MAP", "MAP true", "asked SONY_FIRM", "SONY_FIRM true", "asked CASIO_FIRM",
                "CASIO_FIRM true", "asked BLE_FIRM", "BLE_FIRM true", "all"), yes.mReports);
        assertArrayEquals(served("gpsmapdata/map2x-3475/MA2X3475-data.bin"), watch.getAirData(MAP));
        assertArrayEquals(served("gpsfirmware/5603f-sonyfirm-03/SF03-area1.bin"), watch.getAirData((byte) 0x09));
        assertArrayEquals(served("gpsfirmware/5603f-casiofirm-03/CF03-data.bin"), watch.getAirData((byte) 0x0A));
        assertArrayEquals(served("blefirmware/da14531-03-3475/DA03-data.bin"), watch.getAirData((byte) 0x1A));
        assertArrayEquals(new byte[] {2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 1, 0, 1, 0}, watch.getValue(VERSION_INFORMATION));
    }

    /** The classes of the settings that the phone wrote back after the restart (DRSP {00,0D} to {04,0D}). */
    private static List<Byte> settingsWrittenBack(WatchDevice aWatch) {
        List<Byte> classes = new ArrayList<>();
        boolean writing = false;
        for (byte[] value : aWatch.getWritten(GattUuid.CASIO_ALL_FEATURES)) {
            if (value[0] == 0x49 && value[2] == 0x0D) {
                writing = value[1] == 0;
            } else if (writing) {
                classes.add(value[0]);
            }
        }
        return classes;
    }

    /**
     * An MRG-B2000 takes its watch software, the phone reads its settings, the watch restarts,
     * and on the reconnect the phone writes each setting back (the watch then holds what it held
     * before), reports the watch software completed and goes on with the BLE firmware; the next
     * connection is a plain one.
     */
    @Test
    public void watchSoftIsFollowedBySettingsReadAndWrittenBackOnTheReconnect() throws Exception {
        WatchDevice watch = new WatchDevice("MRG-B2000");
        // The protect version 1 folder of its watch software, as the app's assets hold it
        // (Robolectric's asset listing does not give folder names).
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "airdata/watchsoft/5624-01").mkdirs();
        pairAndFetch(watch);
        Host host = new Host(true);
        connect(watch, host);
        assertEquals(List.of("DST_INFO true", "asked WATCH_SOFT", "WATCH_SOFT true", "all", "asked BLE_FIRM", "BLE_FIRM true", "all"),
                host.mReports);
        assertArrayEquals(served("watchsoft/5624-01/AR5624-01-data.bin"), watch.getAirData((byte) 0x01));
        // DST Watch State, DST Settings 0 and 1, Location and Radio Information 0 and 1, Basic, ALM, TMR.
        assertEquals(List.of((byte) 0x3E, (byte) 0x3D, (byte) 0x3D, (byte) 0x3F, (byte) 0x3F, (byte) 0x21, (byte) 0x20, (byte) 0x22),
                settingsWrittenBack(watch));
        WatchDevice before = new WatchDevice("MRG-B2000");
        for (byte setting : new byte[] {0x21, 0x20, 0x22}) {
            assertArrayEquals(before.getValue(setting), watch.getValue(setting));
        }

        // Its next connection comes up once and writes no air data.
        long softStarts = starts(watch, (byte) 0x01);
        long bleStarts = starts(watch, (byte) 0x1A);
        Host further = new Host(true);
        WatchConnection again = connect(watch, further);
        assertEquals(List.of("all"), further.mReports);
        assertEquals(1, again.mStates.stream().filter(state -> state == ConnectWatchClient.ConnectionState.CONNECTED).count());
        assertEquals(softStarts, starts(watch, (byte) 0x01));
        assertEquals(bleStarts, starts(watch, (byte) 0x1A));
    }

    /**
     * A GBD-100 takes the SOTB watch software of the area it asks for; after the settings and
     * the restart it is reported completed and the BLE firmware follows.
     */
    @Test
    public void sotbWatchSoftGoesToTheAreaTheWatchAsksFor() throws Exception {
        WatchDevice watch = new WatchDevice("GBD-100");
        pairAndFetch(watch);
        Host host = new Host(true);
        connect(watch, host);
        assertEquals(List.of("DST_INFO true", "asked SOTB_WATCH_SOFT", "SOTB_WATCH_SOFT true", "all", "asked BLE_FIRM", "BLE_FIRM true",
                "all"), host.mReports);
        assertArrayEquals(served("sotbwatchsoft/3481/SB3481-area1.bin"), watch.getAirData((byte) 0x1B));
        assertEquals(21, settingsWrittenBack(watch).size());
    }
}
