package jp.co.dradania.crc;

/**
 * The checksum that guards each block of data sent to and received from the watch.
 * <p>
 * It is CRC-16/CCITT-FALSE: polynomial 0x1021, initial value 0xFFFF, no reflection, no final
 * XOR. The writers append the returned value low byte first after the block, and the receivers
 * compare the two bytes after a block with the value computed here, so both sides of every check
 * use this one function.
 */
public final class CalcCrcApi {

    /** CRC-16/CCITT polynomial. */
    private static final int POLYNOMIAL = 0x1021;

    /** Initial register value. */
    private static final int INITIAL_VALUE = 0xFFFF;

    /**
     * Constructor.
     */
    private CalcCrcApi() {
    }

    /**
     * Calculates the CRC of the first bytes of the data.
     *
     * @param length number of bytes from the head of {@code data} to include
     * @param data data
     * @return CRC value in the low 16 bits (0x0000 - 0xFFFF)
     */
    public static int crc(int length, byte[] data) {
        int crc = INITIAL_VALUE;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 0x8000) != 0) {
                    crc = (crc << 1) ^ POLYNOMIAL;
                } else {
                    crc <<= 1;
                }
            }
            crc &= 0xFFFF;
        }
        return crc;
    }
}
