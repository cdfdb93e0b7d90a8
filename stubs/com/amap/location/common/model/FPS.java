// Stand-in for the AMap location SDK's FPS (com.amap.location.common.model), which no served AMap jar
// holds: a fingerprint, the cells and Wi-Fi access points seen at one moment.
package com.amap.location.common.model;

import android.net.wifi.ScanResult;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class FPS {
    public CellStatus cellStatus = new CellStatus();
    public List<ScanResult> wifiList = new ArrayList<>();

    /**
     * @return the cells as "type,lac,cid,rssi", joined by ';'
     */
    public String cellsToString() {
        return TextUtils.join(";", cellStatus.historyCells);
    }

    /**
     * @return the access points as "bssid,level", joined by ';'
     */
    public String wifisToString() {
        List<String> wifis = new ArrayList<>(wifiList.size());
        for (ScanResult wifi : wifiList) {
            wifis.add(wifi.BSSID + "," + wifi.level);
        }
        return TextUtils.join(";", wifis);
    }

    public boolean isEmpty() {
        return cellStatus.historyCells.isEmpty() && wifiList.isEmpty();
    }
}
