package jp.co.dradania.crc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CalcCrcApiTest {

    /** The standard check value of CRC-16/CCITT-FALSE, over the first nine bytes only. */
    @Test
    public void crcOfTheFirstLengthBytesIsTheCcittCheckValue() {
        byte[] data = "123456789 and a trailer".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0x29B1, CalcCrcApi.crc(9, data));
    }

    /** A block as the writers send it (CRC low byte first after the payload) fails the receivers' compare once a bit flips. */
    @Test
    public void receiverCompareCatchesAFlippedBit() {
        byte[] block = new byte[258];
        for (int i = 0; i < 256; i++) {
            block[i] = (byte) ~i;
        }
        int crc = CalcCrcApi.crc(256, block);
        block[256] = (byte) (crc & 0xFF);
        block[257] = (byte) ((crc >>> 8) & 0xFF);
        block[100] ^= 0x01;
        int check = CalcCrcApi.crc(256, block);
        assertFalse((byte) (check & 0xFF) == block[256] && (byte) ((check >>> 8) & 0xFF) == block[257]);
    }
}
