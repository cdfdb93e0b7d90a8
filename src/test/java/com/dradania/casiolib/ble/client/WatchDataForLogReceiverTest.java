package com.dradania.casiolib.ble.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.dradania.casiolib.application.WatchDataManager.WatchDataType;
import com.dradania.casiolib.ble.client.GattClientService.WatchDataUserInterfaceBase.LogDataInfo;
import com.dradania.casiolib.ble.client.GattClientService.WatchDataUserInterfaceBase.LogHeaderDataInfo;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import watchdevice.WatchDevice;

/**
 * The log receive of a connected MRG-B1000 (the watch stand-in): the app's WatchDataForLogReceiver
 * reads the watch's log memory, with the test as the app's managed host that agrees to the
 * transfer and picks every log that the header lists.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchDataForLogReceiverTest {

    private final List<Boolean> mFinished = new CopyOnWriteArrayList<>();
    private final List<Calendar> mHeaders = new CopyOnWriteArrayList<>();
    private final List<String> mRecords = new CopyOnWriteArrayList<>();

    @Test
    public void twoLogsReachTheHostRecordByRecordAndAreSaved() throws Exception {
        WatchDevice watch = new WatchDevice("MRG-B1000");
        byte[] first = record(1, 35.5, 139.25, 12.5f, 1013, 215);
        byte[] second = record(2, 35.75, 139.5, 40f, 1009, -30);
        watch.putLog(new GregorianCalendar(2024, Calendar.MAY, 1, 9, 30, 0), first, second);
        // The second log is longer than a sector (4096 bytes): 130 records, a second apart.
        byte[][] records = new byte[130][];
        ByteBuffer longLog = ByteBuffer.allocate(130 * 32);
        for (int i = 0; i < records.length; i++) {
            records[i] = record(i % 60, -33.875, 151.25, i, 1020, 180);
            longLog.put(records[i]);
        }
        watch.putLog(new GregorianCalendar(2024, Calendar.MAY, 2, 7, 0, 0), records);

        WatchConnection connection = run(watch);
        assertEquals(List.of(true), mFinished);
        assertEquals(132, mRecords.size());
        assertEquals(List.of("2024-05-01 09:30:01 35.5 139.25 12.5 1013 215",
                "2024-05-01 09:30:02 35.75 139.5 40.0 1009 -30",
                "2024-05-01 09:30:00 -33.875 151.25 0.0 1020 180"), mRecords.subList(0, 3));
        assertEquals("2024-05-01 09:30:09 -33.875 151.25 129.0 1020 180", mRecords.get(131));
        assertArrayEquals(ByteBuffer.allocate(64).put(first).put(second).array(), saved("_data1_success.bin"));
        assertArrayEquals(longLog.array(), saved("_data2_success.bin"));
        connection.mController.destroy();
    }

    @Test
    public void blocksWithAWrongCrcAreRefused() throws Exception {
        WatchDevice watch = new WatchDevice("MRG-B1000");
        watch.putLog(new GregorianCalendar(2024, Calendar.MAY, 1, 9, 30, 0), record(1, 35.5, 139.25, 12.5f, 1013, 215));
        watch.corruptBlocks();

        WatchConnection connection = run(watch);
        // The phone refuses the block and asks for the header again; the blocks stay wrong, so the
        // run ends without taking it.
        assertEquals(List.of(false), mFinished);
        assertTrue(mHeaders.isEmpty());
        assertEquals(0, saved("_header_fail.bin").length);
        connection.mController.destroy();
    }

    /**
     * A log record: its kind, its time (1 May 2024, 09:30 and the given second), latitude,
     * longitude, altitude, pressure and temperature, little endian.
     */
    private static byte[] record(int aSecond, double aLatitude, double aLongitude, float aAltitude, int aPressure, int aTemperature) {
        return ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0).putShort((short) 2024)
                .put(new byte[] {5, 1, 9, 30, (byte) aSecond}).putDouble(aLatitude).putDouble(aLongitude)
                .putFloat(aAltitude).putShort((short) aPressure).putShort((short) aTemperature).array();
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
            public void onLogHeaderDataReceived(BluetoothDevice device, List<LogHeaderDataInfo> dataMap) {
                List<Calendar> dates = new ArrayList<>();
                dataMap.forEach(header -> dates.add(header.mDate));
                mHeaders.addAll(dates);
                service.notifySelectLogHeaderAndTransmit(device, dates);
            }

            @Override
            public void onLogAndPointMemoryDataReceived(BluetoothDevice device, List<LogDataInfo> data,
                    List<PointMemoryDataInfo> pointMemoryMap) {
                data.forEach(info -> mRecords.add(String.format(Locale.ROOT, "%tF %<tT %s %s %s %d %d", info.mDate,
                        info.mLatitude, info.mLongitude, info.mAltitude, info.mPressure, info.mTemperature)));
            }
        });
        new WatchDataForLogReceiver(service, connection.mClient, mFinished::add).loadLogAndPointMemory();
        settle(() -> !mFinished.isEmpty());
        return connection;
    }

    /**
     * @return the bytes of the one watch data file that WatchDataManager saved under that ending
     */
    static byte[] saved(String aEnding) throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "casiolib/watchdata");
        File[] files = folder.listFiles((dir, name) -> name.endsWith(aEnding));
        assertEquals(1, files.length);
        return Files.readAllBytes(files[0].toPath());
    }

    /**
     * Runs the main looper until the receive, which works on its own thread, has got as far as
     * the condition says (20 s of real time at most).
     */
    private static void settle(BooleanSupplier aDone) throws InterruptedException {
        WatchConnection.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return aDone.getAsBoolean();
        });
    }
}
