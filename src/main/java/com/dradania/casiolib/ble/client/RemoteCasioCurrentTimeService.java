package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGattCharacteristic;

import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * CASIO Current Time Service: the phone writes the current time and the local time information of
 * its time zone to the watch. The time comes from {@link TimeCorrectInfo}, the library's corrected
 * clock.
 */
public class RemoteCasioCurrentTimeService extends RemoteGattServiceBase {

    /**
     * How daylight saving time enters the written time.
     */
    public enum CurrentTimeType {
        /** The local time of the zone, with DST when the zone is on DST. */
        AUTO,
        /** Standard time plus the zone's DST saving. */
        DST_ON,
        /** Standard time. */
        DST_OFF
    }

    public interface IRemoteCasioCurrentTimeServiceListener {
        void onWriteCurrentTime(int status, boolean hasError);

        void onWriteLocalTimeInformation(int status);
    }

    /**
     * All-features classes of Current Time and Local Time Information.
     */
    static final byte ALL_FEATURES_CLASS_CURRENT_TIME = 9;
    static final byte ALL_FEATURES_CLASS_LOCAL_TIME_INFORMATION = 10;

    /**
     * The DST saving when a zone gives none, one hour.
     */
    private static final int DEFAULT_DST_SAVINGS = 60 * 60 * 1000;

    private final List<IRemoteCasioCurrentTimeServiceListener> mListeners = new CopyOnWriteArrayList<>();

    public RemoteCasioCurrentTimeService(final BluetoothGattWrapper gatt, final DeviceType deviceType,
            final GattClientService service, final ConnectWatchClient client) {
        super(gatt, deviceType, GattUuid.CASIO_CURRENT_TIME_SERVICE);
    }

    public void addListener(final IRemoteCasioCurrentTimeServiceListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(final IRemoteCasioCurrentTimeServiceListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Current Time: year (2 bytes, little endian), month, day, hours, minutes, seconds, day of week
     * (1 Monday to 7 Sunday), fractions of 1/256 s, adjust reason.
     */
    static byte[] createCurrentTimeValue(final long time, final TimeZone timeZone, final CurrentTimeType type,
            final byte adjustReason) {
        final int dstSavings = (timeZone.getDSTSavings() != 0) ? timeZone.getDSTSavings() : DEFAULT_DST_SAVINGS;
        final int offset;
        switch (type) {
        case DST_ON:
            offset = timeZone.getRawOffset() + dstSavings;
            break;
        case DST_OFF:
            offset = timeZone.getRawOffset();
            break;
        default:
            offset = timeZone.getOffset(time);
            break;
        }
        final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(time + offset);
        final int year = calendar.get(Calendar.YEAR);
        final int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        return new byte[] {
                (byte) (year & 0xFF),
                (byte) ((year >> 8) & 0xFF),
                (byte) (calendar.get(Calendar.MONTH) + 1),
                (byte) calendar.get(Calendar.DAY_OF_MONTH),
                (byte) calendar.get(Calendar.HOUR_OF_DAY),
                (byte) calendar.get(Calendar.MINUTE),
                (byte) calendar.get(Calendar.SECOND),
                (byte) ((dayOfWeek == Calendar.SUNDAY) ? 7 : (dayOfWeek - 1)),
                (byte) (calendar.get(Calendar.MILLISECOND) * 256 / 1000),
                adjustReason
        };
    }

    /**
     * Local Time Information: the standard offset in 15-minute steps, then the DST offset (0
     * standard, 2 half an hour, 4 one hour, 8 two hours).
     */
    static byte[] createLocalTimeInformationValue(final long time, final TimeZone timeZone) {
        final int dstOffset = timeZone.inDaylightTime(new Date(time)) ? timeZone.getDSTSavings() : 0;
        return new byte[] {
                (byte) (timeZone.getRawOffset() / (15 * 60 * 1000)),
                (byte) (dstOffset / (15 * 60 * 1000))
        };
    }

    @Override
    protected boolean onCharacteristicWrite(final GattUuid serviceUuid, final GattUuid characteristicUuid, final int status, final byte[] rcvValue) {
        if (serviceUuid != GattUuid.CASIO_CURRENT_TIME_SERVICE) {
            return false;
        }
        if (characteristicUuid == GattUuid.CURRENT_TIME) {
            this.notifyOnWriteCurrentTime(status, false);
            return true;
        }
        if (characteristicUuid == GattUuid.LOCAL_TIME_INFORMATION) {
            this.notifyOnWriteLocalTimeInformation(status);
            return true;
        }
        return false;
    }

    /**
     * Writes the time of the corrected clock in the phone's time zone.
     *
     * @param adjustReason the adjust reason byte of the value.
     * @param writeType one of the write types of BluetoothGattCharacteristic.
     * @param type how DST enters the time.
     */
    public void writeCurrentTime(final byte adjustReason, final int writeType, final CurrentTimeType type) {
        final TimeCorrectInfo info = TimeCorrectInfo.getInstance();
        final byte[] value = createCurrentTimeValue(info.currentTime().getTime(), info.getOSTimeZone(), type, adjustReason);
        final boolean isRequested = this.writeCharacteristic(GattUuid.CURRENT_TIME, value, writeType, ALL_FEATURES_CLASS_CURRENT_TIME);
        Log.d(Log.Tag.BLUETOOTH, "writeCurrentTime() success=" + isRequested);
        if (!isRequested) {
            this.notifyOnWriteCurrentTime(6, true);
        }
    }

    public void writeLocalTimeInformation() {
        final TimeCorrectInfo info = TimeCorrectInfo.getInstance();
        final byte[] value = createLocalTimeInformationValue(info.currentTime().getTime(), info.getOSTimeZone());
        final boolean isRequested = this.writeCharacteristic(GattUuid.LOCAL_TIME_INFORMATION, value,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, ALL_FEATURES_CLASS_LOCAL_TIME_INFORMATION);
        Log.d(Log.Tag.BLUETOOTH, "writeLocalTimeInformation() success=" + isRequested);
        if (!isRequested) {
            this.notifyOnWriteLocalTimeInformation(6);
        }
    }

    private void notifyOnWriteCurrentTime(final int status, final boolean hasError) {
        for (IRemoteCasioCurrentTimeServiceListener listener : new ArrayList<>(mListeners)) {
            listener.onWriteCurrentTime(status, hasError);
        }
    }

    private void notifyOnWriteLocalTimeInformation(final int status) {
        for (IRemoteCasioCurrentTimeServiceListener listener : new ArrayList<>(mListeners)) {
            listener.onWriteLocalTimeInformation(status);
        }
    }
}
