/*
 * Tests CellWifiCache, a static store of cell signal levels keyed by LAC and CID packed into one
 * long and of Wi-Fi levels keyed by the BSSID as a long; lookups give 0 for a key it does not
 * hold, and tearDown clears it so no test sees another's entries.
 */
package com.amap.openapi;

import static org.junit.Assert.assertEquals;

import android.net.wifi.ScanResult;

import com.amap.location.common.util.NetworkUtil;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CellWifiCacheTest {
    /**
     * Sets LAC, CID and level on the payload and wraps it in a message of the given type.
     */
    private static LocationMessage cell(int type, CellPayload payload, int lac, int cid, int rssi) {
        payload.lac = lac;
        payload.cid = cid;
        payload.rssi = rssi;
        return new LocationMessage(type, payload);
    }

    @After
    public void tearDown() {
        CellWifiCache.clear();
    }

    @Test
    public void keepsCellsAndWifiByKeyAndGivesBackTheirLevel() {
        // Types 1, 3 and 4 each carry the payload class the cache expects; type 9 is not taken.
        CellWifiCache.updateCells(Arrays.asList(
                cell(1, new GsmCellPayload(), 1, 2, -70),
                cell(3, new WcdmaCellPayload(), 3, -1, -75),
                cell(4, new LteCellPayload(), 5, 6, -80),
                cell(9, new LteCellPayload(), 7, 8, -85)));
        ScanResult wifi = new ScanResult();
        wifi.BSSID = "00:00:00:00:01:0a";
        wifi.level = -60;
        CellWifiCache.updateWifi(Collections.singletonList(wifi));

        // LAC 1 in the high 32 bits and CID 2 in the low 32: the GSM cell's key written out by
        // hand.
        assertEquals(-70, CellWifiCache.lookupCell(0x0000000100000002L));
        assertEquals(-75, CellWifiCache.lookupCell(CellWifiCache.packCellKey(3, -1)));
        assertEquals(-80, CellWifiCache.lookupCell(CellWifiCache.packCellKey(5, 6)));
        // An unknown type is skipped.
        assertEquals(0, CellWifiCache.lookupCell(CellWifiCache.packCellKey(7, 8)));
        assertEquals(-60, CellWifiCache.lookupWifi(NetworkUtil.macToLong("00:00:00:00:01:0a")));
        // "00:00:00:00:01:0a" read as a 48-bit number is 0x10A, which is 266.
        assertEquals(0x10A, NetworkUtil.macToLong(wifi.BSSID));

        CellWifiCache.clear();
        // After clear, a key that was held looks the same as one never seen.
        assertEquals(0, CellWifiCache.lookupCell(CellWifiCache.packCellKey(5, 6)));
        assertEquals(0, CellWifiCache.lookupWifi(0x10A));
    }

    @Test
    public void negativeCidDoesNotSpillIntoTheLac() {
        // CID -1 keeps only its low 32 bits (0xFFFFFFFF), and LAC 0 leaves the high half zero with
        // no sign extension.
        assertEquals(0x00000000FFFFFFFFL, CellWifiCache.packCellKey(0, -1));
    }

    @Test(expected = ClassCastException.class)
    public void payloadOfAnotherClassIsRefused() {
        // Type 1 takes a GSM payload, so an LTE payload under it is refused with a cast error.
        CellWifiCache.updateCells(Collections.singletonList(cell(1, new LteCellPayload(), 1, 2, -70)));
    }
}
