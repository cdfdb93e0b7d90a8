package jp.co.dradania.crc;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CalcCrcApiTest {

    /** The standard check value of CRC-16/CCITT-FALSE, over the first nine bytes only. */
    @Test
    public void crcOfTheFirstLengthBytesIsTheCcittCheckValue() {
        byte[] data = "123456789 and a trailer".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0x29B1, CalcCrcApi.crc(9, data));
    }
}
