package com.dradania.casiolib.ble.server;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;

import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The service class for the Casio Watch Feature Service.
 */
public class WatchFeaturesService extends GattServiceBase {
    /** The callback interface to notify a status of write request of Data Request SP. */
    public interface IWatchFeatureServiceListener {
        /**
         * Called when the data is wrote to Data Request SP.
         *
         * @param aCommands Commands.
         * @param aCategories Categories.
         * @param aLength Length.
         * @param aUnit Unit.
         */
        public void onWriteRequestDataRequestSP(final byte aCommands, final byte aCategories,
                                                final int aLength, final int aUnit);
    }

    /** The callback interface to notify a result of sending CONVOY data. */
    public interface ISendConvoyDataListener {
        /**
         * Called when Sending Convoy data is done. 
         * 
         * @param result The result.
         */
        public void onSendConvoyData(final boolean result);
    }

    /**
     * The maximum bytes of one CONVOY data.
     */
    public static final int CONVOY_ONE_DATA_MAX_LENGTH = 20;

    /** The "Categories" value of DST data in Data Request SP. */
    public static final byte WFS_DRSP_CATEGORIES_DST_DATA = 0x02;

    /**
     * Values of the Commands byte: START opens a CONVOY transfer and END closes it.
     */
    private static final byte WFS_DRSP_COMMANDS_START_TRANSACTION = 0x00;
    private static final byte WFS_DRSP_COMMANDS_END_TRANSACTION = 0x04;
    private static final int WFS_DRSP_LENGTH_BIT_MASK = 0xff;
    private static final int WFS_DRSP_LENGTH_FIRST_BIT_SHIFT = 0;
    private static final int WFS_DRSP_LENGTH_SECOND_BIT_SHIFT = 8;
    private static final int WFS_DRSP_LENGTH_THIRD_BIT_SHIFT = 16;
    private static final int WFS_DRSP_UNIT_BIT_MASK = 0xff;
    private static final int WFS_DRSP_UNIT_FIRST_BIT_SHIFT = 0;
    private static final int WFS_DRSP_UNIT_SECOND_BIT_SHIFT = 8;
    /**
     * Data Request SP layout, 7 bytes: [0] commands, [1] categories, [2..4] length (24-bit, low
     * byte first), [5..6] unit (16-bit, low byte first). For example, length 300 is sent as 0x2C,
     * 0x01, 0x00.
     */
    private static final int WFS_DRSP_COMMANDS_OFFSET = 0;
    private static final int WFS_DRSP_CATEGORIES_OFFSET = 1;
    private static final int WFS_DRSP_LENGTH_FIRST_OFFSET = 2;
    private static final int WFS_DRSP_LENGTH_SECOND_OFFSET = 3;
    private static final int WFS_DRSP_LENGTH_THIRD_OFFSET = 4;
    private static final int WFS_DRSP_UNIT_FIRST_OFFSET = 5;
    private static final int WFS_DRSP_UNIT_SECOND_OFFSET = 6;

    /** The waiting time for Write Request of Data Request SP. */
    private static final int WAIT_TIME_WRITE_REQUEST_DATA_REQUEST_SP = 5000;

    /** The CCC value of Data Request SP. */
    private static volatile byte[] sDataRequestSPCccDescVal = {0, 0};
    /** The CCC value of Convoy. */
    private static volatile byte[] sConvoyCccDescVal = {0, 0};

    private final GattServerService mGattServerService;
    private final Handler mServiceHandler;
    /**
     * A copy-on-write list lets a callback remove itself while the listeners are being notified.
     */
    private final List<IWatchFeatureServiceListener> mListeners = new CopyOnWriteArrayList<>();

    /** The interface what combines a Runnable and IWatchFeatureServiceListener to be easy unregistering. **/
    private static interface IDataRequestSPCallback extends IWatchFeatureServiceListener, Runnable {
    }

    public WatchFeaturesService(final BluetoothGattServer aGattServer, final GattServerService aServerService,
            final Handler aServiceHandler) {
        super(aGattServer);
        mGattServerService = aServerService;
        mServiceHandler = aServiceHandler;
    }

    /**
     * Indicates a response value of Data Request SP characteristics to the connected device.
     *
     * @param aDevice A client to send response.
     * @param aCommands Commands.
     * @param aCategories Categories.
     * @param aLength Length.
     * @param aUnit Unit.
     * @return If indicating to client succeeded, return true.
     */
    private boolean indicateDataRequestSP(final BluetoothDevice aDevice,
            final byte aCommands, final byte aCategories, final int aLength, final int aUnit) {

        Log.Tag tag = Log.Tag.BLUETOOTH;

        Log.d(tag, "indicateDataRequestSP() commands=" + aCommands + ", categories=" + aCategories
                + ", length=" + aLength + ", unit=" + aUnit);

        String errorMsg = null;

        if (aDevice == null) {
            errorMsg = "Connected device is not found.";
        } else {
            final BluetoothGattService service = getService(GattUuid.CASIO_WATCH_FEATURES_SERVICE);
            if (service == null) {
                errorMsg = "Watch Feature Service is not found.";
            } else {
                final BluetoothGattCharacteristic chara =
                        service.getCharacteristic(GattUuid.CASIO_DATA_REQUEST_SP.getUuid());

                if (chara != null) {
                    // Only the low 24 bits of aLength and the low 16 bits of aUnit are sent. A
                    // length of 0x01000000 is sent as 0.
                    chara.setValue(new byte[] {
                            aCommands,
                            aCategories,

                            (byte) ((aLength >>> WFS_DRSP_LENGTH_FIRST_BIT_SHIFT) & WFS_DRSP_LENGTH_BIT_MASK),
                            (byte) ((aLength >>> WFS_DRSP_LENGTH_SECOND_BIT_SHIFT) & WFS_DRSP_LENGTH_BIT_MASK),
                            (byte) ((aLength >>> WFS_DRSP_LENGTH_THIRD_BIT_SHIFT) & WFS_DRSP_LENGTH_BIT_MASK),

                            (byte) ((aUnit >>> WFS_DRSP_UNIT_FIRST_BIT_SHIFT) & WFS_DRSP_UNIT_BIT_MASK),
                            (byte) ((aUnit >>> WFS_DRSP_UNIT_SECOND_BIT_SHIFT) & WFS_DRSP_UNIT_BIT_MASK) });

                    // True is used here, which matches the characteristic's INDICATE property.
                    // Convoy uses false with its NOTIFY property.
                    final boolean ret = notifyCharacteristicChanged(aDevice, chara, true);
                    Log.d(tag, "indicateDataRequestSP() ret=" + ret);
                    return ret;
                } else {
                    errorMsg = "WFS/Data Request SP is not found.";
                }
            }
        }

        // Every failure path logs and returns false, and nothing is sent.
        Log.w(tag, errorMsg);
        return false;
    }

    /**
     * Notifications CONVOY characteristic value to the connected device.
     *
     * @param aDevice A client to notify.
     * @param aValue The value to notify the characteristic.
     * @return If notifying to client succeeded, return true.
     */
    private boolean notificationConvoy(final BluetoothDevice aDevice, final byte[] aValue) {
        Log.Tag tag = Log.Tag.BLUETOOTH;
        Log.d(tag, "notificationConvoy() value=" + Arrays.toString(aValue));

        String errorMsg = null;

        if (aDevice == null) {
            errorMsg = "Connected device is not found.";
        } else {
            final BluetoothGattService service =
                    getService(GattUuid.CASIO_WATCH_FEATURES_SERVICE);
            if (service == null) {
                errorMsg = "Watch Feature Service is not found.";
            } else {
                final BluetoothGattCharacteristic chara =
                        service.getCharacteristic(GattUuid.CASIO_CONVOY.getUuid());

                if (chara != null) {
                    // The value is sent as given, with no length check here.
                    chara.setValue(aValue);
                    final boolean ret = notifyCharacteristicChanged(aDevice, chara, false);
                    Log.d(tag, "notificationConvoy() ret=" + ret);
                    return ret;
                } else {
                    errorMsg = "WFS/Convoy is not found.";
                }
            }
        }

        Log.w(tag, errorMsg);
        return false;
    }

    /**
     * Notifies a result of write request of Data Request SP to listeners.
     *
     * @param aCommands Commands.
     * @param aCategories Categories.
     * @param aLength Length.
     * @param aUnit Unit.
     */
    private void notifyOnWriteRequestDataRequestSP(final byte aCommands, final byte aCategories,
            final int aLength, final int aUnit) {
        // Listeners added or removed during this loop do not change who receives this event.
        for (final IWatchFeatureServiceListener listener : new ArrayList<>(mListeners)) {
            listener.onWriteRequestDataRequestSP(aCommands, aCategories, aLength, aUnit);
        }
    }

    /**
     * Called when a write request is notified.
     *
     * @param aValue The value of write request.
     */
    private void onWriteRequestDataRequestSP(final byte[] aValue) {

        // Null or empty values are dropped, and listeners are not called.
        if ((aValue == null) || (aValue.length == 0)) {
            return;
        }

        // A missing field falls back to -1 for commands and categories and 0 for length and unit.
        // For example, {0x04, 0x02, 0x2C, 0x01, 0x00, 0x10, 0x00} gives commands 4, categories 2,
        // length 300, unit 16.
        final byte commands = aValue.length >= WFS_DRSP_CATEGORIES_OFFSET ?
                aValue[WFS_DRSP_COMMANDS_OFFSET] : (byte) -1;       // (byte) -1 is just value for error.
        final byte categories = aValue.length >= WFS_DRSP_LENGTH_FIRST_OFFSET ?
                aValue[WFS_DRSP_CATEGORIES_OFFSET] : (byte) -1;     // (byte) -1 is just value for error.
        // All three length bytes (offsets 2 to 4) must be present, so the value needs at least 5
        // bytes.
        final int length = aValue.length >= WFS_DRSP_UNIT_FIRST_OFFSET ?
                ((aValue[WFS_DRSP_LENGTH_FIRST_OFFSET] & WFS_DRSP_LENGTH_BIT_MASK) << WFS_DRSP_LENGTH_FIRST_BIT_SHIFT)
                | ((aValue[WFS_DRSP_LENGTH_SECOND_OFFSET] & WFS_DRSP_LENGTH_BIT_MASK) << WFS_DRSP_LENGTH_SECOND_BIT_SHIFT)
                | ((aValue[WFS_DRSP_LENGTH_THIRD_OFFSET] & WFS_DRSP_LENGTH_BIT_MASK) << WFS_DRSP_LENGTH_THIRD_BIT_SHIFT) : 0;
        // Both unit bytes (offsets 5 and 6) must be present, so the value needs at least 7 bytes.
        final int unit = aValue.length >= (WFS_DRSP_UNIT_SECOND_OFFSET + 1) ?
                ((aValue[WFS_DRSP_UNIT_FIRST_OFFSET] & WFS_DRSP_UNIT_BIT_MASK) << WFS_DRSP_UNIT_FIRST_BIT_SHIFT)
                | ((aValue[WFS_DRSP_UNIT_SECOND_OFFSET] & WFS_DRSP_UNIT_BIT_MASK) << WFS_DRSP_UNIT_SECOND_BIT_SHIFT) : 0;

        notifyOnWriteRequestDataRequestSP(commands, categories, length, unit);
    }

    /**
     * Adds the callback interface to notify a status of write request of Data Request SP.
     *
     * @param aListener The callback interface.
     */
    public void addListener(final IWatchFeatureServiceListener aListener) {
        mListeners.add(aListener);
    }

    /* (non-Javadoc)
     * @see com.dradania.casiolib.ble.server.GattServiceBase#close()
     */
    @Override
    protected void close() {
        // no-op
    }

    /* (non-Javadoc)
     * @see com.dradania.casiolib.ble.server.GattServiceBase#onCharacteristicWriteRequest(com.dradania.casiolib.ble.common.BleConstants.GattUuid, com.dradania.casiolib.ble.common.BleConstants.GattUuid, android.bluetooth.BluetoothDevice, int, boolean, int, byte[])
     */
    @Override
    public boolean onCharacteristicWriteRequest(final GattUuid aServiceUuid, final GattUuid aCharaUuid,
            final BluetoothDevice aDevice, final int aRequestId, final boolean aPrepareWrite, final int aOffset,
            final byte[] aValue) {
        if ((aServiceUuid == GattUuid.CASIO_WATCH_FEATURES_SERVICE)
                && (aCharaUuid == GattUuid.CASIO_DATA_REQUEST_SP)) {
            // Listeners are notified before any response. This is what completes a pending
            // sendConvoyData.
            onWriteRequestDataRequestSP(aValue);

            if (aPrepareWrite) {
                sendResponse(aDevice, aRequestId, BluetoothGatt.GATT_SUCCESS, aOffset, aValue);
            }
            return true;
        }

        return false;
    }

    /* (non-Javadoc)
     * @see com.dradania.casiolib.ble.server.GattServiceBase#onDescriptorReadRequest(com.dradania.casiolib.ble.common.BleConstants.GattUuid, com.dradania.casiolib.ble.common.BleConstants.GattUuid, com.dradania.casiolib.ble.common.BleConstants.GattUuid, android.bluetooth.BluetoothDevice, int)
     */
    @Override
    public boolean onDescriptorReadRequest(final GattUuid aServiceUuid, final GattUuid aCharaUuid,
            final GattUuid aDescUuid, final BluetoothDevice aDevice, final int aRequestId) {
        byte[] ret = null;

        if ((aServiceUuid == GattUuid.CASIO_WATCH_FEATURES_SERVICE)
                && (aCharaUuid == GattUuid.CASIO_DATA_REQUEST_SP) && (aDescUuid == GattUuid.CCC)) {
            ret = sDataRequestSPCccDescVal;
        } else if ((aServiceUuid == GattUuid.CASIO_WATCH_FEATURES_SERVICE)
                && (aCharaUuid == GattUuid.CASIO_CONVOY) && (aDescUuid == GattUuid.CCC)) {
            ret = sConvoyCccDescVal;
        }

        if (ret == null) {
            return false;
        }

        sendResponse(aDevice, aRequestId, BluetoothGatt.GATT_SUCCESS, 0, ret);
        return true;
    }

    /* (non-Javadoc)
     * @see com.dradania.casiolib.ble.server.GattServiceBase#onDescriptorWriteRequest(com.dradania.casiolib.ble.common.BleConstants.GattUuid, com.dradania.casiolib.ble.common.BleConstants.GattUuid, com.dradania.casiolib.ble.common.BleConstants.GattUuid, android.bluetooth.BluetoothDevice, int, boolean, int, byte[])
     */
    @Override
    public boolean onDescriptorWriteRequest(final GattUuid aServiceUuid, final GattUuid aCharaUuid,
            final GattUuid aDescUuid, final BluetoothDevice aDevice, final int aRequestId,
            final boolean aPrepareWrite, final int aOffset, final byte[] aValue) {

        if ((aServiceUuid == GattUuid.CASIO_WATCH_FEATURES_SERVICE)
                && (aCharaUuid == GattUuid.CASIO_DATA_REQUEST_SP) && (aDescUuid == GattUuid.CCC)) {
            // Only the reference changes, so a reader gets either the old array or the new one.
            sDataRequestSPCccDescVal = CasioLibUtil.getSubByteArray(aOffset, aValue);
        } else if ((aServiceUuid == GattUuid.CASIO_WATCH_FEATURES_SERVICE)
                && (aCharaUuid == GattUuid.CASIO_CONVOY) && (aDescUuid == GattUuid.CCC)) {
            sConvoyCccDescVal = CasioLibUtil.getSubByteArray(aOffset, aValue);
        } else {
            return false;
        }

        if (aPrepareWrite) {
            sendResponse(aDevice, aRequestId, BluetoothGatt.GATT_SUCCESS, aOffset, aValue);
        }

        return true;
    }

    /**
     * Removes the callback interface to notify a status of write request of Data Request SP.
     *
     * @param aListener The callback interface.
     */
    public void removeListener(final IWatchFeatureServiceListener aListener) {
        mListeners.remove(aListener);
    }

    /* (non-Javadoc)
     * @see com.dradania.casiolib.ble.server.GattServiceBase#requestRegisterService()
     */
    @Override
    public void requestRegisterService() {
        final BluetoothGattService service =
                new BluetoothGattService(GattUuid.CASIO_WATCH_FEATURES_SERVICE.getUuid(),
                        BluetoothGattService.SERVICE_TYPE_PRIMARY);

        final BluetoothGattCharacteristic dataRequestSPChar =
                new BluetoothGattCharacteristic(GattUuid.CASIO_DATA_REQUEST_SP.getUuid(),
                        BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                        BluetoothGattCharacteristic.PERMISSION_WRITE);
        final BluetoothGattDescriptor dataRequestSPCCCDesc =
                new BluetoothGattDescriptor(GattUuid.CCC.getUuid(),
                        BluetoothGattDescriptor.PERMISSION_READ
                        | BluetoothGattDescriptor.PERMISSION_WRITE);

        // Data Request SP starts empty. Its content is set only when indicating.
        dataRequestSPChar.setValue(new byte[] {});

        // The CCC values are reset to the default on each registration. Both fields may then refer
        // to the same DEFAULT_CCC_VALUE array, so it must not be changed in place.
        dataRequestSPCCCDesc.setValue(sDataRequestSPCccDescVal = BleConstants.DEFAULT_CCC_VALUE);
        dataRequestSPChar.addDescriptor(dataRequestSPCCCDesc);

        // Permission 0: Convoy can be neither read nor written by the client, only notified.
        final BluetoothGattCharacteristic convoyChar =
                new BluetoothGattCharacteristic(GattUuid.CASIO_CONVOY.getUuid(),
                        BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        final BluetoothGattDescriptor convoyCCCDesc =
                new BluetoothGattDescriptor(GattUuid.CCC.getUuid(),
                        BluetoothGattDescriptor.PERMISSION_READ
                        | BluetoothGattDescriptor.PERMISSION_WRITE);

        convoyCCCDesc.setValue(sConvoyCccDescVal = BleConstants.DEFAULT_CCC_VALUE);
        convoyChar.addDescriptor(convoyCCCDesc);

        service.addCharacteristic(dataRequestSPChar);
        service.addCharacteristic(convoyChar);
        addService(service);
    }

    /**
     * Sends CONVOY data to the client device.
     *
     * @param aDevice A client to send data.
     * @param aCategories Categories.
     * @param aData The CONVOY data to send.
     * @param aListener The callback interface to notify a result of this method.
     */
    public void sendConvoyData(final BluetoothDevice aDevice, final byte aCategories, final List<byte[]> aData,
            final ISendConvoyDataListener aListener) {

        // This total is announced in both the START and END indications. For example, chunks of
        // 20, 20 and 5 bytes give 45. An empty list gives 0, and START is still followed by END.
        int length = 0;
        for (byte[] data : aData) {
            length += data.length;
        }

        final int fLength = length;

        // Send opening notification for Data Request Service Point.
        if (!indicateDataRequestSP(aDevice, WFS_DRSP_COMMANDS_START_TRANSACTION, aCategories, fLength, 0)) {
            Log.w(Tag.BLUETOOTH, "Failed to indicate Data Request SP.");
            aListener.onSendConvoyData(false);
            return;
        }

        // Notify CONVOY data one by one, after a wait time each.
        mServiceHandler.postDelayed(new Runnable() {
            // The Runnable keeps its own index and re-posts itself, so chunks go out in list order
            // on the handler.
            private int mDataIndex = 0;

            @Override
            public void run() {
                if (mDataIndex < aData.size()) {
                    // If a chunk fails, the rest are not sent and no END indication is sent.
                    if (!notificationConvoy(aDevice, aData.get(mDataIndex))) {
                        Log.w(Tag.BLUETOOTH, "Failed to notification Convoy.");
                        aListener.onSendConvoyData(false);
                        return;
                    }
                    mDataIndex++;
                    mServiceHandler.postDelayed(this, 100);
                    return;
                }

                // Any write to Data Request SP counts as the client's reply. Its contents are only
                // logged.
                final IDataRequestSPCallback callback = new IDataRequestSPCallback() {
                    @Override
                    public void onWriteRequestDataRequestSP(final byte commands, final byte categories,
                            final int length, final int unit) {
                        // Cancels the pending timeout so a false result does not follow the true
                        // one.
                        mServiceHandler.removeCallbacks(this);
                        removeListener(this);

                        Log.d(Tag.BLUETOOTH, "onWriteRequestDataRequestSP. "
                                + "commands=" + commands + ", categories=" + categories
                                + ", length=" + length + ", aUnit=" + unit);

                        aListener.onSendConvoyData(true);
                    }

                    @Override
                    public void run() {
                        Log.w(Tag.BLUETOOTH, "Timeout from write request Data Request SP.");

                        mServiceHandler.removeCallbacks(this);
                        removeListener(this);

                        aListener.onSendConvoyData(false);
                    }
                };
                // The listener is added before END so a quick client reply is not missed.
                addListener(callback);

                // Send closing notification for Data Request Service Point.
                if (!indicateDataRequestSP(aDevice, WFS_DRSP_COMMANDS_END_TRANSACTION, aCategories, fLength, 0)) {
                    Log.w(Tag.BLUETOOTH, "Failed to indicate Data Request SP.");
                    // END failed, so the listener is removed and no timeout is posted.
                    removeListener(callback);
                    aListener.onSendConvoyData(false);
                } else {
                    // The timeout starts only after END was indicated successfully.
                    mServiceHandler.postDelayed(callback, WAIT_TIME_WRITE_REQUEST_DATA_REQUEST_SP);
                }
            }
        }, 300);
    }
}
