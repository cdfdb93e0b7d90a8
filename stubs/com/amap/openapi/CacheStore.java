// Stand-in for the AMap location SDK's CacheStore (com.amap.openapi), which no served AMap jar holds:
// keeps the last signal level of the cells and access points seen lately, the most recently seen first
// to stay.
package com.amap.openapi;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CacheStore {
    /** Most cells, and most access points, kept. */
    static final int MAX_ENTRIES = 256;

    private final Map<Long, Short> mCells = newMap();
    private final Map<Long, Short> mWifis = newMap();

    private static Map<Long, Short> newMap() {
        return new LinkedHashMap<Long, Short>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, Short> eldest) {
                return size() > MAX_ENTRIES;
            }
        };
    }

    private static void put(Map<Long, Short> map, List<ScanEntry> entries) {
        for (ScanEntry entry : entries) {
            map.put(entry.getKey(), (short) entry.getRssi());
        }
    }

    public void updateCells(List<ScanEntry> cells) {
        put(mCells, cells);
    }

    /**
     * @return the cell's last signal level, or 0 (which no real level reads) when it is not kept
     */
    public short lookupCell(long cellKey) {
        Short rssi = mCells.get(cellKey);
        return rssi == null ? 0 : rssi;
    }

    public void updateWifi(List<ScanEntry> wifis) {
        put(mWifis, wifis);
    }

    /**
     * @return the access point's last signal level, or 0 when it is not kept
     */
    public short lookupWifi(long mac) {
        Short rssi = mWifis.get(mac);
        return rssi == null ? 0 : rssi;
    }

    public void clear() {
        mCells.clear();
        mWifis.clear();
    }
}
