package com.dradania.casiolib.ble.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchDataManager.WatchDataType;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.portdata.Port4ComponentTideInfo;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import watchdevice.WatchDevice;

/**
 * The phone's data writes to a connected MRG-B1000 (the watch stand-in), started as the app's host
 * starts them: a QR code and a tide station through WatchDataWriter, the configuration parameters
 * through ConfigParameterWriter, the MTU setting through WatchRamDataWriter.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchWriteTest {

    /** All-features class of Convoy. */
    private static final byte CONVOY = 0x48;

    private final List<Boolean> mResults = new CopyOnWriteArrayList<>();
    private WatchDevice mWatch;
    private WatchConnection mConnection;

    @Before
    public void connect() throws InterruptedException {
        mWatch = new WatchDevice("MRG-B1000");
        mConnection = WatchConnection.connect(mWatch);
    }

    @After
    public void destroy() {
        mConnection.mController.destroy();
    }

    @Test
    public void twoQrCodesReachTheWatchByteForByteAndEachReportsSuccess() throws InterruptedException {
        mConnection.mController.get().addWatchDataUserInterface(new GattClientService.WatchDataUserInterfaceBase() {
            @Override
            public void onWatchDataTransmitCompleted(BluetoothDevice aDevice, WatchDataType aType, boolean aSuccess,
                    boolean aShowPopup, int aReason, byte[] aParam) {
                mResults.add(aType == WatchDataType.QR_CODE && aSuccess);
            }
        });
        byte[] shortCode = "https://example.org/".getBytes();
        byte[] longCode = new byte[100];
        Arrays.fill(longCode, (byte) 0x5A);
        longCode[99] = 1;
        for (byte[] code : List.of(shortCode, longCode)) {
            int done = mResults.size();
            new WatchDataWriter(mConnection.mController.get(), mConnection.mClient, null)
                    .writeWatchData(WatchDataType.QR_CODE, code);
            settle(() -> mResults.size() > done);
            assertEquals(true, mResults.get(done));
            assertArrayEquals(code, mWatch.getRecords((byte) 39));
        }
    }

    @Test
    public void aTideStationReachesTheWatchThenItsSettingsAndReportsSuccess() throws InterruptedException {
        GattClientService service = mConnection.mController.get();
        // Tide settings of the app's station 1001 (data number 4), as the watch's cache holds them.
        byte[] settings = {2, 4, (byte) 0xE9, 0x03};
        new WatchDataWriter(service, mConnection.mClient, null).writeTideData(1001, settings, mResults::add);
        // The watch keeps the settings on its own thread, after it has acknowledged them.
        settle(() -> !mResults.isEmpty() && mWatch.getValue((byte) 0x57).length > 0);
        assertEquals(List.of(true), mResults);
        Port4ComponentTideInfo station = CasioLib.getInstance().getPort4ComponentTideInfoList().get(0);
        assertArrayEquals(station.getWriteData(service), mWatch.getRecords((byte) 35));
        assertArrayEquals(settings, mWatch.getValue((byte) 0x57));
    }

    @Test
    public void aWatchOfAnotherVersionGetsTheAppsParametersThenHoldsItsVersion() throws InterruptedException {
        // The watch holds version 0; the app's assets give version 1 and the parameters.
        GattClientService service = mConnection.mController.get();
        ConfigParameterWriter.write(service, mConnection.mClient, mResults::add);
        settle(() -> !mResults.isEmpty());
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, mWatch.getRecords((byte) 4));

        // The watch now holds the app's version: the next write sends nothing.
        int writes = mWatch.getWritten(GattUuid.CASIO_ALL_FEATURES).size();
        ConfigParameterWriter.write(service, mConnection.mClient, mResults::add);
        settle(() -> mResults.size() > 1);
        assertEquals(List.of(true, true), mResults);
        List<byte[]> written = mWatch.getWritten(GattUuid.CASIO_ALL_FEATURES);
        assertTrue(written.subList(writes, written.size()).stream().noneMatch(value -> value[0] == CONVOY));
    }

    @Test
    public void theMtuSettingReachesTheWatchsRam() throws InterruptedException {
        new WatchRamDataWriter(mConnection.mClient, mResults::add).writeRamData(WatchRamDataWriter.RamDataType.MTU_SIZE);
        settle(() -> !mResults.isEmpty());
        byte[] ram = mWatch.getRecords((byte) 3);
        assertArrayEquals(new byte[] {0x17, 0}, Arrays.copyOfRange(ram, 0xE714, 0xE716));
    }

    /**
     * Runs the main looper and moves the clock on by steps while the writer, which also works on
     * its own thread and spaces its pieces in time, gets as far as the condition says.
     */
    private static void settle(BooleanSupplier aDone) throws InterruptedException {
        WatchConnection.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return aDone.getAsBoolean();
        });
    }
}
