package com.dradania.casiolib.airdata;

import android.content.Context;

import com.dradania.casiolib.airdata.dstinfo.DstInfo;
import com.dradania.casiolib.util.CasioLibUtil;

import java.util.ArrayList;

/**
 * Class handling air data, such as DST rule data and leap second data.
 */
public class AirData {

    /**
     * DST information
     */
    private final DstInfo mDstInfo = new DstInfo();

    /**
     * The type of file info on AirData.
     */
    public enum Type {
        /**
         * Each constant carries a fixed name returned by getPrefName(); changing a name changes
         * every lookup keyed by it.
         */
        DST_INFO("dstinfo"),
        LEAP_SECOND("leapsecond"),
        WATCH_SOFT("watchsoft"),
        MAP("map"),
        SONY_FIRM("sfirm"),
        CASIO_FIRM("casiofirm"),
        BLE_FIRM("blefirm"),
        SOTB_WATCH_SOFT("sotbwatchsoft");

        private final String mPrefName;

        private Type(String prefName) {
            mPrefName = prefName;
        }

        public String getPrefName() {
            return mPrefName;
        }
    }

    /**
     * Returns whether the air data is supported by the device type.
     * 
     * @param type air data type
     * @param deviceType device type
     * @return {@code true} if supported
     */
    public static boolean isEnableAirDataForDeviceType(Type type, CasioLibUtil.DeviceType deviceType) {
        // A device using the SOTB watch soft doesn't use the normal watch soft, and vice versa.
        if (deviceType.isUseSotbWatchSoft()) {
            if (type == Type.WATCH_SOFT) {
                return false;
            }
        } else {
            if (type == Type.SOTB_WATCH_SOFT) {
                return false;
            }
        }

        // Devices without GPS get no leap second, map, SONY or CASIO firmware data. DST_INFO
        // passes every check, so it is enabled for all device types.
        if (!deviceType.hasFeaturesGps()) {
            if (type == Type.LEAP_SECOND || type == Type.MAP || type == Type.SONY_FIRM
                    || type == Type.CASIO_FIRM) {
                return false;
            }
        }
        if (!deviceType.isUseBleFirmAirData()) {
            if (type == Type.BLE_FIRM) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the DST information.
     * 
     * @return DST information
     */
    public DstInfo getDstInfo() {
        return mDstInfo;
    }

    /**
     * Loads air-data.
     * 
     * @param context The Context
     */
    public void init(Context context) {
        // Both loads fill the same mDstInfo: DST rules first, then leap seconds.
        mDstInfo.loadDstRuleData(context);
        mDstInfo.loadLeapSecondData(context);
    }

    /**
     * Returns byte data parsed from a comma-separated list of numbers.
     * 
     * @param strBinary comma-separated numbers (decimal, hex or octal)
     * @return byte type data, empty if {@code strBinary} is null
     */
    public static byte[] getBinaryFromValue(String strBinary) {
        // Only null gives an empty array; an empty string splits to one empty token and
        // Integer.decode throws NumberFormatException.
        if (strBinary == null) {
            return new byte[0];
        }
        ArrayList<Byte> binList = new ArrayList<Byte>();
        // Limit 0 drops trailing empty tokens, so "1,2," gives two bytes, but "1,,2" throws.
        for (String binary : strBinary.split(",", 0)) {
            // decode accepts a sign, "0x" or "#" hex and leading-zero octal; byteValue keeps the
            // low 8 bits, so "0xFF" and "255" both give -1 and "256" gives 0.
            binList.add(Integer.decode(binary.trim()).byteValue());
        }
        int size = binList.size();
        byte[] buffer = new byte[size];
        for (int i = 0; i < size; i++) {
            buffer[i] = binList.get(i);
        }
        return buffer;
    }
}
