/*
 * A static, synchronized front end to one shared CacheStore that holds recent cell and Wi-Fi
 * scans. Scan inputs become ScanEntry objects keyed by a long, which is the packed lac and cid for
 * cells and the 48-bit BSSID value for Wi-Fi, and are then passed to the store. Lookups take the
 * same keys and return the store's short answer. Every public method except packCellKey locks the
 * class, so updates and lookups never interleave.
 */
package com.amap.openapi;

import android.net.wifi.ScanResult;

import com.amap.location.common.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

public class CellWifiCache {
    /**
     * 基站和wifi缓存
     */
    private static CacheStore cache = new CacheStore();

    /**
     * 将基站的lac和cid打包
     *
     * @param lac 基站lac
     * @param cid 基站cid
     * @return 打包后的key
     */
    public static long packCellKey(int lac, int cid) {
        // Masking stops sign extension. Lac 1 and cid -1 give 0x00000001FFFFFFFF, whereas an
        // unmasked -1 would set all 64 bits and hide the lac.
        return (((long) lac & 0xFFFFFFFFL) << 32) | ((long) cid & 0xFFFFFFFFL);
    }

    public static class CellEntry implements ScanEntry {
        private int lac;
        private int cid;
        private int rssi;


        CellEntry(int lac, int cid, int rssi) {
            this.lac = lac;
            this.cid = cid;
            this.rssi = rssi;
        }

        @Override
        public long getKey() {
            return packCellKey(lac, cid);
        }

        @Override
        public int getRssi() {
            return rssi;
        }
    }

    /**
     * Message types 1, 3, 4 and 2 are read through the payload classes cast below, and other types
     * are skipped. A payload that does not match its type throws ClassCastException. A null or
     * empty list leaves the cache untouched.
     */
    public synchronized static void updateCells(List<LocationMessage> cellList) {
        if (cellList == null || cellList.isEmpty()) {
            return;
        }
        List<ScanEntry> cells = new ArrayList<>(cellList.size());
        for (LocationMessage cell : cellList) {
            CellEntry cellEntry = null;
            if (cell.type == 1) {
                GsmCellPayload payload = (GsmCellPayload) cell.payload;
                cellEntry = new CellEntry(payload.lac, payload.cid, payload.rssi);

            } else if (cell.type == 3) {
                WcdmaCellPayload payload = (WcdmaCellPayload) cell.payload;
                cellEntry = new CellEntry(payload.lac, payload.cid, payload.rssi);

            } else if (cell.type == 4) {
                LteCellPayload payload = (LteCellPayload) cell.payload;
                cellEntry = new CellEntry(payload.lac, payload.cid, payload.rssi);

            } else if (cell.type == 2) {
                WifiPayload payload = (WifiPayload) cell.payload;
                cellEntry = new CellEntry(payload.lac, payload.cid, payload.rssi);
            } else {
                continue;
            }
            cells.add(cellEntry);
        }
        cache.updateCells(cells);
    }

    public synchronized static short lookupCell(long cellKey) {
        return cache.lookupCell(cellKey);
    }

    public static class WifiEntry implements ScanEntry {
        private long bssid;
        private int rssi;

        WifiEntry(long bssid, int rssi) {
            this.bssid = bssid;
            this.rssi = rssi;
        }

        @Override
        public long getKey() {
            return bssid;
        }

        @Override
        public int getRssi() {
            return rssi;
        }
    }

    public synchronized static void updateWifi(List<ScanResult> scanResults) {
        if (scanResults == null || scanResults.isEmpty()) {
            return;
        }
        List<ScanEntry> wifiList = new ArrayList<>(scanResults.size());
        for (ScanResult scanResult : scanResults) {
            // A BSSID that cannot be parsed gives key 0 and is still passed to the cache.
            long mac = NetworkUtil.macToLong(scanResult.BSSID);
            WifiEntry wifi = new WifiEntry(mac, scanResult.level);
            wifiList.add(wifi);
        }
        cache.updateWifi(wifiList);
    }

    public synchronized static short lookupWifi(long mac) {
        return cache.lookupWifi(mac);
    }

    public synchronized static void clear() {
        cache.clear();
    }
}
