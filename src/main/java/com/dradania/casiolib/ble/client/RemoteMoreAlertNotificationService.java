/*
 * Builds and sends alert payloads for the remote More Alert Notification service. writeMoreAlert
 * sends a short right-aligned text, or an all-zero payload, and only logs the result.
 * writeMoreAlertForLong sends a three-byte header plus string bytes with response and reports to
 * listeners, either through onCharacteristicWrite for MORE_ALERT_FOR_LONG or at once with status 6
 * when the request could not be posted.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGattCharacteristic;

import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemoteMoreAlertNotificationService extends RemoteGattServiceBase {

    /**
     * Both writers use the same layout: bytes 0 to 2 are a header (pattern/time, category ID and
     * alert number for the long form; zeros for the short form), and text starts at byte 3.
     */
    private static final int BYTE_LENGTH_MORE_ALERT_FOR_LONG_OTHER_INFORMATION = 3;
    public static final int MAX_BYTE_LENGTH_MORE_ALERT_FOR_LONG_STRING_INFORMATION = 17;
    public static final byte MORE_ALERT_FOR_LONG_CATEGORY_ID_NAME_OF_A_SONG = (byte) 0x0A;

    private static final byte MORE_ALERT_FOR_LONG_ALERT_PATTERN_AND_TIME = 0x00;
    private static final int MORE_ALERT_FOR_LONG_ALERT_PATTERN_AND_TIME_INDEX = 0;
    private static final int MORE_ALERT_FOR_LONG_ALERT_CATEGORY_ID_INDEX = 1;
    private static final int MORE_ALERT_FOR_LONG_ALERT_NUMBER_INDEX = 2;

    /**
     * This value (6) is the most characters writeMoreAlert accepts; the next constant (4) is the
     * size of the all-zero payload sent when the text is null.
     */
    private static final int BYTE_LENGTH_MORE_ALERT_VALUE = 6;
    private static final int BYTE_LENGTH_MORE_ALERT_OTHRE_VALUE = 4;

    public interface IRemoteMoreAlertNotificationServiceListener {
        void onWriteMoreAlertForLong(int status);
    }

    private final List<IRemoteMoreAlertNotificationServiceListener> mListeners = new CopyOnWriteArrayList<>();

    public RemoteMoreAlertNotificationService(final BluetoothGattWrapper gatt, final DeviceType deviceType) {
        super(gatt, deviceType, GattUuid.MORE_ALERT_NOTIFICATION_SERVICE);
    }

    private void notifyOnWriteMoreAlertForLong(final int status) {
        List<IRemoteMoreAlertNotificationServiceListener> list = new ArrayList<>(mListeners);
        for (IRemoteMoreAlertNotificationServiceListener listener : list) {
            listener.onWriteMoreAlertForLong(status);
        }
    }

    public void addListener(final IRemoteMoreAlertNotificationServiceListener listener) {
        mListeners.add(listener);
    }

    @Override
    protected boolean onCharacteristicWrite(final GattUuid serviceUuid, final GattUuid characteristicUuid, final int status, final byte[] rcvValue) {

        boolean isWrite = false;
        if (serviceUuid == GattUuid.MORE_ALERT_NOTIFICATION_SERVICE) {
            if (characteristicUuid == GattUuid.MORE_ALERT_FOR_LONG) {
                isWrite = true;
                this.notifyOnWriteMoreAlertForLong(status);
            }
        }

        return isWrite;
    }

    public void removeListener(final IRemoteMoreAlertNotificationServiceListener listener) {
        mListeners.remove(listener);
    }

    public void writeMoreAlert(final String value) {

        final byte moreAlert[];
        if (value == null) {
            moreAlert = new byte[BYTE_LENGTH_MORE_ALERT_OTHRE_VALUE];
            Arrays.fill(moreAlert, (byte) 0);

        }
        else{
            final int length = value.length();
            // Text longer than 6 characters is rejected with only a log line: nothing is written
            // and no listener hears of it.
            if (length > BYTE_LENGTH_MORE_ALERT_VALUE) {
                Log.w(Log.Tag.BLUETOOTH, "invalid value = " + value);
                return;
            }

            // Pads the text to a fixed width: a leading '.', then spaces, then the text. For
            // example, "123" becomes "." plus three spaces plus "123", 7 characters, and an empty
            // string gives "." plus six spaces.
            final StringBuilder inputValue = new StringBuilder(1 + BYTE_LENGTH_MORE_ALERT_VALUE);
            inputValue.append(".");
            for (int i = 0; i < BYTE_LENGTH_MORE_ALERT_VALUE - length; i++) {
                inputValue.append(" ");
            }
            inputValue.append(value);

            final byte[] valueBytes = CasioLibUtil.getBytes(inputValue.toString());
            // The three header bytes stay zero and the encoded text follows from index 3.
            moreAlert = new byte[BYTE_LENGTH_MORE_ALERT_FOR_LONG_OTHER_INFORMATION + valueBytes.length];
            Arrays.fill(moreAlert, (byte) 0);

            for (int i = 0; i < valueBytes.length; i++) {
                moreAlert[i + BYTE_LENGTH_MORE_ALERT_FOR_LONG_OTHER_INFORMATION] = valueBytes[i];
            }
        }

        // Uses all-features class 14 when a server is set; only the posting result is logged.
        final boolean isWrite = this.writeCharacteristic(GattUuid.MORE_ALERT, moreAlert, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE,
                (byte) 14);

        Log.d(Log.Tag.BLUETOOTH, "writeMoreAlert() success=" + isWrite);
    }

    public void writeMoreAlertForLong(final byte categoryId, final byte alertNumber, final String value) {

        // Encodes value through CasioLibUtil.getBytes with
        // MAX_BYTE_LENGTH_MORE_ALERT_FOR_LONG_STRING_INFORMATION (17), so the payload is 3 header
        // bytes plus whatever that call returns.
        final byte[] valueBytes = CasioLibUtil.getBytes(value, MAX_BYTE_LENGTH_MORE_ALERT_FOR_LONG_STRING_INFORMATION);

        final byte moreAlertForLong[] = new byte[BYTE_LENGTH_MORE_ALERT_FOR_LONG_OTHER_INFORMATION + valueBytes.length];
        moreAlertForLong[MORE_ALERT_FOR_LONG_ALERT_PATTERN_AND_TIME_INDEX] = MORE_ALERT_FOR_LONG_ALERT_PATTERN_AND_TIME;
        moreAlertForLong[MORE_ALERT_FOR_LONG_ALERT_CATEGORY_ID_INDEX] = categoryId;
        moreAlertForLong[MORE_ALERT_FOR_LONG_ALERT_NUMBER_INDEX] = alertNumber;

        for (int i = 0; i < valueBytes.length; i++) {
            moreAlertForLong[i + BYTE_LENGTH_MORE_ALERT_FOR_LONG_OTHER_INFORMATION] = valueBytes[i];
        }

        final boolean isWriteRequested = this.writeCharacteristic(GattUuid.MORE_ALERT_FOR_LONG, moreAlertForLong, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                (byte) 15);

        Log.d(Log.Tag.BLUETOOTH, "writeMoreAlertForLong() success=" + isWriteRequested);

        // Only a posting failure is reported here; a posted write reports through
        // onCharacteristicWrite instead.
        if (!isWriteRequested) {
            this.notifyOnWriteMoreAlertForLong(6);
        }
    }
}
