package com.dradania.casiolib.ble.common;

/**
 * Conversions of the values that the watch sends and receives.
 */
public final class BleUtil {

    /** Returned by {@link #toIntFromBCD(byte)} for a byte that is no two-digit BCD number. */
    public static final int INVALID_BCD = -1;

    /** Written by {@link #toBCDFromInt(int)} for a number outside 0-99: FFh, the watch's "no value". */
    public static final byte NO_VALUE_BCD = (byte) 0xFF;

    private BleUtil() {
    }

    /**
     * Reads a byte of two BCD digits: 0x59 gives 59.
     *
     * @param value BCD byte
     * @return 0-99, or {@link #INVALID_BCD} when a digit is above 9 (FFh, "no value", among them)
     */
    public static int toIntFromBCD(final byte value) {
        final int upper = (value >> 4) & 0x0F;
        final int lower = value & 0x0F;
        if (upper > 9 || lower > 9) {
            return INVALID_BCD;
        }
        return upper * 10 + lower;
    }

    /**
     * Writes a number as a byte of two BCD digits: 59 gives 0x59.
     *
     * @param value 0-99
     * @return the BCD byte, or {@link #NO_VALUE_BCD} for a number outside 0-99
     */
    public static byte toBCDFromInt(final int value) {
        if (value < 0 || value > 99) {
            return NO_VALUE_BCD;
        }
        return (byte) (((value / 10) << 4) | (value % 10));
    }
}
