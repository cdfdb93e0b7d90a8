// Stand-in for the AMap location SDK's HexFormatter (com.amap.location.common.util), which no served AMap
// jar holds: turns numbers into bytes and bytes into hex text.
package com.amap.location.common.util;

public class HexFormatter {
    /**
     * @param value     the number
     * @param length    how many of its low bytes to give
     * @param bigEndian true for the highest of them first
     */
    public static byte[] longToBytes(long value, int length, boolean bigEndian) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[bigEndian ? length - 1 - i : i] = (byte) (value >>> (8 * i));
        }
        return bytes;
    }

    /**
     * Writes each byte as two lower-case hex digits.
     *
     * @param prefix    put before each byte, or null for none
     * @param separator put between bytes, or null for none
     */
    public static String bytesToHex(byte[] bytes, String prefix, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0 && separator != null) {
                sb.append(separator);
            }
            if (prefix != null) {
                sb.append(prefix);
            }
            sb.append(Character.forDigit((bytes[i] >> 4) & 0xF, 16)).append(Character.forDigit(bytes[i] & 0xF, 16));
        }
        return sb.toString();
    }
}
