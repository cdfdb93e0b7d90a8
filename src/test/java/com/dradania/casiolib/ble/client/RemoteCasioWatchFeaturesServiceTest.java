/*
 * Checks how RemoteCasioWatchFeaturesService writes tide data to the watch through a Robolectric
 * GATT. The GATT callback set in connect hands each write's answer first to the wrapper and then
 * to the service. The service's listener records each report as "status/data" in mResults. Each
 * test runs discoverWatchFeaturesService before writing so that the service has characteristics to
 * find. Setting mHeldAnswers to a list holds answers back, which lets a test see the wrapper keep
 * a second write until the first is answered.
 */
package com.dradania.casiolib.ble.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.dradania.casiolib.ble.common.BleConstants.GattUuid;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * The Watch Features Service on a connected watch's GATT (Robolectric's), whose answers reach the
 * wrapper and the service as ConnectWatchClient's GATT callback hands them on.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteCasioWatchFeaturesServiceTest {

    private BluetoothGatt mGatt;
    private RemoteCasioWatchFeaturesService mService;
    /** Answers of the watch held back until the test lets them go; null answers at once. */
    private List<Runnable> mHeldAnswers = null;
    /**
     * Reports from onWriteTideData in the order the service gave them; in these tests the data
     * byte is the value's first byte.
     */
    private final List<String> mResults = new ArrayList<>();

    @Before
    public void connect() {
        mGatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        BluetoothGattWrapper wrapper = BluetoothGattWrapper.newInstance(mGatt);
        mService = new RemoteCasioWatchFeaturesService(wrapper, null, null, null);
        mService.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteTideData(int aStatus, byte aData) {
                mResults.add(aStatus + "/" + aData);
            }
        });
        shadowOf(mGatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                Runnable answer = () -> {
                    // Taken before the wrapper starts the next request, which sets its own value.
                    byte[] value = characteristic.getValue().clone();
                    // The wrapper hears of the answer before the service, and releasing a held
                    // answer lets the wrapper send the write it kept back.
                    wrapper.onCharacteristicWrite(characteristic);
                    mService.onCharacteristicWrite(GattUuid.getGattUuidFromUuid(characteristic.getService().getUuid()),
                            GattUuid.getGattUuidFromUuid(characteristic.getUuid()), status, value);
                };
                if (mHeldAnswers == null) {
                    answer.run();
                } else {
                    mHeldAnswers.add(answer);
                }
            }
        });
        // The GATT is connected before any test adds and discovers its services.
        mGatt.connect();
    }

    private void discoverWatchFeaturesService(GattUuid... characteristics) {
        BluetoothGattService service = new BluetoothGattService(GattUuid.CASIO_WATCH_FEATURES_SERVICE.getUuid(),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (GattUuid uuid : characteristics) {
            // Only the listed UUIDs exist in the discovered service, which the status-6 test
            // relies on to leave tide data missing.
            service.addCharacteristic(new BluetoothGattCharacteristic(uuid.getUuid(),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        shadowOf(mGatt).addDiscoverableService(service);
        mGatt.discoverServices();
    }

    @Test
    public void writesTheCachedTideSettingsWithTheirKindOnceAndReportsTheWrite() {
        discoverWatchFeaturesService(GattUuid.CASIO_TIDE_DATA);
        RemoteValueCache cache = new RemoteValueCache();
        cache.put(GattUuid.CASIO_WATCH_FEATURES_SERVICE, GattUuid.CASIO_TIDE_DATA, new byte[] {2, 4, 0x34, 0x12});

        // As WatchDataWriter hands back the tide settings that BleConfiguration took from the cache.
        mService.writeCasioTideData((byte) 2, cache.getTideDataValue((byte) 2));

        assertArrayEquals(new byte[] {2, 4, 0x34, 0x12}, shadowOf(mGatt).getLatestWrittenBytes());
        // 0 is the write's status and 2 is the tide kind, the first byte of the cached value.
        assertEquals(List.of("0/2"), mResults);
    }

    @Test
    public void aWriteWaitsForTheAnswerToTheOneBeforeAndKeepsItsOwnValue() {
        discoverWatchFeaturesService(GattUuid.CASIO_TIDE_DATA);
        mHeldAnswers = new ArrayList<>();

        mService.writeCasioTideData(new byte[] {1, 7});
        mService.writeCasioTideData(new byte[] {3, 9});
        // Only the first value has reached the GATT, because the second write waits until the
        // first is answered.
        assertArrayEquals(new byte[] {1, 7}, shadowOf(mGatt).getLatestWrittenBytes());
        assertEquals(1, mHeldAnswers.size());

        mHeldAnswers.remove(0).run();
        // Running the first held answer lets the waiting write go out with its own bytes.
        assertArrayEquals(new byte[] {3, 9}, shadowOf(mGatt).getLatestWrittenBytes());
        mHeldAnswers.remove(0).run();
        // The reports carry 1 and then 3, because each answer cloned its value before the next
        // write replaced it.
        assertEquals(List.of("0/1", "0/3"), mResults);
    }

    @Test
    public void aCharacteristicTheWatchLacksFailsAtOnceWithStatus6() {
        discoverWatchFeaturesService(GattUuid.CASIO_WATCH_NAME);

        mService.writeCasioTideData(new byte[] {2, 4});

        // No bytes reach the GATT when the watch lacks the characteristic, yet the listener still
        // hears status 6 with the kind byte 2.
        assertEquals(null, shadowOf(mGatt).getLatestWrittenBytes());
        assertEquals(List.of("6/2"), mResults);
    }
}
