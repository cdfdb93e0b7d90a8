/*
 * Tests the BleUtil BCD conversions and the lookup of GattUuid constants by their UUID. All calls
 * are static and need no Android runtime, so the class has no Robolectric runner.
 */
package com.dradania.casiolib.ble.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.UUID;

import org.junit.Test;

public class BleUtilTest {

    @Test
    public void convertsBcdBothWays() {
        // Each nibble holds one decimal digit, so 0x59 reads as 5 * 10 + 9 = 59, not as its binary
        // value 89.
        assertEquals(59, BleUtil.toIntFromBCD((byte) 0x59));
        assertEquals(0, BleUtil.toIntFromBCD((byte) 0x00));
        assertEquals(99, BleUtil.toIntFromBCD((byte) 0x99));
        assertEquals((byte) 0x59, BleUtil.toBCDFromInt(59));
        assertEquals((byte) 0x07, BleUtil.toBCDFromInt(7));
        // The round trip over 0 to 99 covers every value that two BCD digits can hold.
        for (int i = 0; i < 100; i++) {
            assertEquals(i, BleUtil.toIntFromBCD(BleUtil.toBCDFromInt(i)));
        }
    }

    @Test
    public void aBadDigitReadsAsInvalidAndAnOutOfRangeNumberWritesNoValue() {
        // A nibble above 9 makes the whole byte invalid. 0x5A fails in its low digit and 0xA5 in
        // its high one.
        assertEquals(BleUtil.INVALID_BCD, BleUtil.toIntFromBCD((byte) 0x5A));
        assertEquals(BleUtil.INVALID_BCD, BleUtil.toIntFromBCD((byte) 0xA5));
        assertEquals(BleUtil.INVALID_BCD, BleUtil.toIntFromBCD((byte) 0xFF));
        // Only 0 to 99 fit in two digits, so 100 and -1 both give the no-value byte.
        assertEquals(BleUtil.NO_VALUE_BCD, BleUtil.toBCDFromInt(100));
        assertEquals(BleUtil.NO_VALUE_BCD, BleUtil.toBCDFromInt(-1));
    }

    @Test
    public void findsEachGattUuidByItsUuidAndNoneForAForeignOne() {
        // Every constant must map back to itself, so two constants that shared one UUID would fail
        // here.
        for (BleConstants.GattUuid gattUuid : BleConstants.GattUuid.values()) {
            assertSame(gattUuid, BleConstants.GattUuid.getGattUuidFromUuid(gattUuid.getUuid()));
        }
        // A random UUID matches no declared constant, and the lookup returns null for it.
        assertNull(BleConstants.GattUuid.getGattUuidFromUuid(UUID.randomUUID()));
    }
}
