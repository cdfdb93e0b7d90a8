// Stand-in for the fields that the AMap location SDK's cell payloads (com.amap.openapi), which no served
// AMap jar holds, have in common.
package com.amap.openapi;

public class CellPayload {
    public int lac;
    public int cid;
    public int rssi;
}
