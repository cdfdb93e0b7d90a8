// Stand-in for the AMap location SDK's ScanEntry (com.amap.openapi), which no served AMap jar holds: one
// cell or access point of a scan, as CacheStore keeps it.
package com.amap.openapi;

public interface ScanEntry {
    /**
     * @return the cell's packed lac and cid, or the access point's BSSID as a number
     */
    long getKey();

    int getRssi();
}
