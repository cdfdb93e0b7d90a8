// Stand-in for the AMap location SDK's CellStatus (com.amap.location.common.model), which no served AMap
// jar holds: the cells a phone has seen, kept by NetworkUtil.updateCellHistory.
package com.amap.location.common.model;

import java.util.ArrayList;
import java.util.List;

public class CellStatus {
    public List<HistoryCell> historyCells = new ArrayList<>();

    /**
     * One cell as last seen. Two cells are equal when type, lac and cid are; rssi and time may differ.
     */
    public static class HistoryCell {
        /** 1 GSM, 3 WCDMA, 4 LTE. */
        public int type;
        /** Location or tracking area code. */
        public int lac;
        public int cid;
        public int rssi;
        public long lastUpdateTimeMills;

        public HistoryCell(int type, int lac, int cid, int rssi, long lastUpdateTimeMills) {
            this.type = type;
            this.lac = lac;
            this.cid = cid;
            this.rssi = rssi;
            this.lastUpdateTimeMills = lastUpdateTimeMills;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof HistoryCell)) {
                return false;
            }
            HistoryCell other = (HistoryCell) o;
            return type == other.type && lac == other.lac && cid == other.cid;
        }

        @Override
        public int hashCode() {
            return (type * 31 + lac) * 31 + cid;
        }

        /**
         * @return "type,lac,cid,rssi"
         */
        @Override
        public String toString() {
            return type + "," + lac + "," + cid + "," + rssi;
        }
    }
}
