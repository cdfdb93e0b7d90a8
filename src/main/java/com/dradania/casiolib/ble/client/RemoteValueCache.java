package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The last value read, written or notified of each characteristic of a watch. The characteristics
 * that hold one entry per number (city, DST, reminder, timer, tide, location) carry that number in
 * their first byte; their values are kept per number as well as under the characteristic.
 */
public class RemoteValueCache {

    /**
     * The characteristics kept per number in their first byte.
     */
    private static final GattUuid[] INDEXED_CHARACTERISTICS = {
            GattUuid.CASIO_CITY_NAME,
            GattUuid.CASIO_DST_SETTING,
            GattUuid.CASIO_DST_WATCH_STATE,
            GattUuid.CASIO_LOCATION_AND_RADIO_INFORMATION,
            GattUuid.CASIO_REMINDER_NAME,
            GattUuid.CASIO_SETTING_FOR_REMINDER,
            GattUuid.CASIO_TIMER_NAME,
            GattUuid.CASIO_TIDE_DATA
    };

    /**
     * The characteristics that {@link #copyDstDataIfEmpty} takes over.
     */
    private static final GattUuid[] DST_CHARACTERISTICS = {
            GattUuid.CASIO_DST_SETTING,
            GattUuid.CASIO_DST_WATCH_STATE
    };

    private final Map<String, byte[]> mData = new ConcurrentHashMap<>();

    private static String getKey(final GattUuid serviceUuid, final GattUuid characteristicUuid) {
        return serviceUuid.getUuid() + "/" + characteristicUuid.getUuid();
    }

    private static String getKey(final GattUuid characteristicUuid, final byte index) {
        return getKey(GattUuid.CASIO_WATCH_FEATURES_SERVICE, characteristicUuid) + "/" + (index & 0xFF);
    }

    private static boolean isIndexed(final GattUuid characteristicUuid) {
        for (GattUuid uuid : INDEXED_CHARACTERISTICS) {
            if (uuid == characteristicUuid) {
                return true;
            }
        }
        return false;
    }

    public void clear() {
        mData.clear();
    }

    /**
     * Takes over the DST entries of source for every DST characteristic that this cache holds
     * nothing of.
     */
    public void copyDstDataIfEmpty(final RemoteValueCache source) {
        for (GattUuid uuid : DST_CHARACTERISTICS) {
            final String prefix = getKey(GattUuid.CASIO_WATCH_FEATURES_SERVICE, uuid);
            boolean hasEntry = false;
            for (String key : mData.keySet()) {
                if (key.startsWith(prefix)) {
                    hasEntry = true;
                    break;
                }
            }
            if (hasEntry) {
                continue;
            }
            for (Map.Entry<String, byte[]> entry : source.mData.entrySet()) {
                if (entry.getKey().startsWith(prefix)) {
                    mData.put(entry.getKey(), entry.getValue().clone());
                }
            }
        }
    }

    public void dump() {
        for (Map.Entry<String, byte[]> entry : new TreeMap<>(mData).entrySet()) {
            Log.d(Log.Tag.BLUETOOTH, "RemoteValueCache " + entry.getKey() + "=" + CasioLibUtil.toHaxString(entry.getValue()));
        }
    }

    /**
     * Returns the cached array itself, or null when none is cached.
     */
    public byte[] get(final GattUuid serviceUuid, final GattUuid characteristicUuid) {
        return mData.get(getKey(serviceUuid, characteristicUuid));
    }

    public byte[] getCityNameValue(final byte watchNo) {
        return this.getIndexedValue(GattUuid.CASIO_CITY_NAME, watchNo);
    }

    /**
     * A copy of every entry, for {@link #replaceData}.
     */
    public Map<String, byte[]> getData() {
        final Map<String, byte[]> data = new HashMap<>();
        for (Map.Entry<String, byte[]> entry : mData.entrySet()) {
            data.put(entry.getKey(), entry.getValue().clone());
        }
        return data;
    }

    public byte[] getDstSettingValue(final byte dstIndex) {
        return this.getIndexedValue(GattUuid.CASIO_DST_SETTING, dstIndex);
    }

    public byte[] getDstWatchStateValue(final byte dstIndex) {
        return this.getIndexedValue(GattUuid.CASIO_DST_WATCH_STATE, dstIndex);
    }

    public byte[] getLocationAndRadioInformationValue(final byte locationParamNo) {
        return this.getIndexedValue(GattUuid.CASIO_LOCATION_AND_RADIO_INFORMATION, locationParamNo);
    }

    public byte[] getReminderNameValue(final byte unit) {
        return this.getIndexedValue(GattUuid.CASIO_REMINDER_NAME, unit);
    }

    public byte[] getSettingForReminderValue(final byte unit) {
        return this.getIndexedValue(GattUuid.CASIO_SETTING_FOR_REMINDER, unit);
    }

    public byte[] getTideDataValue(final byte unit) {
        return this.getIndexedValue(GattUuid.CASIO_TIDE_DATA, unit);
    }

    public byte[] getTimerNameValue(final byte unit) {
        return this.getIndexedValue(GattUuid.CASIO_TIMER_NAME, unit);
    }

    /**
     * A null value removes the entry. The array is kept as it is given. A value of a per-number
     * characteristic is also kept under the number in its first byte.
     */
    public void put(final GattUuid serviceUuid, final GattUuid characteristicUuid, final byte[] value) {
        final String key = getKey(serviceUuid, characteristicUuid);
        if (value == null) {
            mData.remove(key);
            return;
        }
        mData.put(key, value);
        if ((serviceUuid == GattUuid.CASIO_WATCH_FEATURES_SERVICE) && isIndexed(characteristicUuid) && (value.length > 0)) {
            mData.put(getKey(characteristicUuid, value[0]), value);
        }
    }

    /**
     * Replaces every entry by those of data.
     */
    public void replaceData(final Map<String, byte[]> data) {
        mData.clear();
        for (Map.Entry<String, byte[]> entry : data.entrySet()) {
            if (entry.getValue() != null) {
                mData.put(entry.getKey(), entry.getValue().clone());
            }
        }
    }

    private byte[] getIndexedValue(final GattUuid characteristicUuid, final byte index) {
        return mData.get(getKey(characteristicUuid, index));
    }
}
