// Stand-in for the AMap location SDK's LocationMessage (com.amap.openapi), which no served AMap jar holds:
// one scanned cell, its payload class given by type.
package com.amap.openapi;

public class LocationMessage {
    /** 1 GSM (GsmCellPayload), 2 WifiPayload, 3 WCDMA (WcdmaCellPayload), 4 LTE (LteCellPayload). */
    public int type;
    public Object payload;

    public LocationMessage(int type, Object payload) {
        this.type = type;
        this.payload = payload;
    }
}
