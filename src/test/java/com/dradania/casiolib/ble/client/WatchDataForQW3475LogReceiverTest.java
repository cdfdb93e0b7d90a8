package com.dradania.casiolib.ble.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;

import com.dradania.casiolib.airdata.cep.CEPFileUploader;
import com.dradania.casiolib.application.WatchDataManager.WatchDataType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import airdataserver.AirDataServer;
import watchdevice.WatchDevice;

/**
 * The activity and GPS log receive of a connected GBD-H1000 (the watch stand-in): the app's
 * WatchDataForQW3475LogReceiver reads the watch's log memory, with the test as the app's managed
 * host that agrees to the transfer (the connection's host answers the live check).
 */
@RunWith(RobolectricTestRunner.class)
public class WatchDataForQW3475LogReceiverTest {

    /** Data Request SP category of the CEP data. */
    private static final byte CEP = 24;

    private final List<Boolean> mFinished = new CopyOnWriteArrayList<>();
    /** Each log that reached the host: its header, records, laps, GPS header and GPS records. */
    private final List<byte[][]> mLogs = new CopyOnWriteArrayList<>();

    @Test
    public void twoLogsReachTheHostRecordByRecordAndAreSaved() throws Exception {
        WatchDevice watch = new WatchDevice("GBD-H1000");
        // The first log, started later: records over two blocks, laps and GPS records over two blocks.
        byte[][] records = records(200, 32);
        byte[][] laps = records(3, 16);
        byte[][] gpsRecords = records(150, 30);
        watch.putActivityLog(new GregorianCalendar(2024, Calendar.MAY, 2, 7, 0, 0), records, laps, gpsRecords);
        byte[][] shortRecords = records(2, 32);
        watch.putActivityLog(new GregorianCalendar(2024, Calendar.MAY, 1, 9, 30, 0), shortRecords, new byte[0][], new byte[0][]);

        WatchConnection connection = run(watch);
        assertEquals(List.of(true), mFinished);
        // The oldest log comes first.
        assertEquals(2, mLogs.size());
        assertArrayEquals(join(shortRecords), mLogs.get(0)[1]);
        assertNull(mLogs.get(0)[2]);
        assertNull(mLogs.get(0)[4]);
        assertArrayEquals(join(records), mLogs.get(1)[1]);
        assertArrayEquals(join(laps), mLogs.get(1)[2]);
        assertArrayEquals(join(gpsRecords), mLogs.get(1)[4]);
        assertArrayEquals(join(shortRecords), WatchDataForLogReceiverTest.saved("_act_log2data_success.bin"));
        assertArrayEquals(join(records), WatchDataForLogReceiverTest.saved("_act_log1data_success.bin"));
        assertArrayEquals(join(laps), WatchDataForLogReceiverTest.saved("_act_log1lap_success.bin"));
        assertArrayEquals(join(gpsRecords), WatchDataForLogReceiverTest.saved("_gps_log1data_success.bin"));
        connection.mController.destroy();
    }

    @Test
    public void aConnectionOfKind13BringsTheLogsThenTakesTheCepData() throws Exception {
        // The host has fetched the CEP (GPS ephemeris) data from the air data server.
        AirDataServer.start(new File("stubs/airdataserver/objects"));
        List<Boolean> fetched = new CopyOnWriteArrayList<>();
        CEPFileUploader.uploadForceAsync(RuntimeEnvironment.getApplication(), fetched::add);
        WatchConnection.settle(() -> !fetched.isEmpty());
        assertEquals(List.of(true), fetched);
        WatchDevice watch = new WatchDevice("GBD-H1000");
        byte[][] records = records(2, 32);
        watch.putActivityLog(new GregorianCalendar(2024, Calendar.MAY, 1, 9, 30, 0), records, new byte[0][], new byte[0][]);
        WatchConnection.pair(watch);

        // The user connects the watch for its data: the configuration receives the logs, then
        // writes the CEP data that the watch asks for in its condition.
        watch.setKindOfConnection(13);
        WatchConnection connection = WatchConnection.connect(watch);
        WatchConnection.settle(() -> watch.getAirData(CEP) != null);
        assertArrayEquals(join(records), WatchDataForLogReceiverTest.saved("_act_log1data_success.bin"));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/airdataserver/objects/airdata-prod-example/cep/cep_data.bin")),
                watch.getAirData(CEP));
        connection.mController.destroy();
    }

    @Test
    public void blocksWithAWrongCrcAreRefused() throws Exception {
        WatchDevice watch = new WatchDevice("GBD-H1000");
        watch.putActivityLog(new GregorianCalendar(2024, Calendar.MAY, 1, 9, 30, 0), records(2, 32), new byte[0][], new byte[0][]);
        watch.corruptBlocks();

        WatchConnection connection = run(watch);
        // The phone refuses the group header and asks for it again; it stays wrong, so the run
        // ends without taking it.
        assertEquals(List.of(false), mFinished);
        assertTrue(mLogs.isEmpty());
        assertEquals(0, WatchDataForLogReceiverTest.saved("_act_groupheader_fail.bin").length);
        connection.mController.destroy();
    }

    /**
     * @return records of the given length, each filled with its number
     */
    private static byte[][] records(int aCount, int aLength) {
        byte[][] records = new byte[aCount][];
        for (int i = 0; i < aCount; i++) {
            records[i] = ByteBuffer.allocate(aLength).putInt(i).putInt(aLength - i).array();
        }
        return records;
    }

    private static byte[] join(byte[][] aRecords) {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (byte[] record : aRecords) {
            joined.writeBytes(record);
        }
        return joined.toByteArray();
    }

    /**
     * Connects the watch and runs the log receive to its end, answering as the host.
     */
    private WatchConnection run(WatchDevice aWatch) throws InterruptedException {
        WatchConnection connection = WatchConnection.connect(aWatch);
        GattClientService service = connection.mController.get();
        service.addWatchDataUserInterface(new GattClientService.WatchDataUserInterfaceBase() {
            @Override
            public void onWatchDataTransmitAsked(BluetoothDevice device, WatchDataType dataType) {
                service.notifyWatchDataTransmitAskResult(device, dataType, true);
            }

            @Override
            public void onActivityAndGpsLogReceived(BluetoothDevice device, byte[] header, byte[] records, byte[] laps,
                    byte[] gpsHeader, byte[] gpsRecords) {
                mLogs.add(new byte[][] {header, records, laps, gpsHeader, gpsRecords});
            }
        });
        new WatchDataForQW3475LogReceiver(service, connection.mClient, mFinished::add).loadActAndGpsLog();
        WatchConnection.settle(() -> !mFinished.isEmpty());
        return connection;
    }
}
