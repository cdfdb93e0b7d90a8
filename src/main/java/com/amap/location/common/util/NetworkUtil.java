/*
 * Helpers for network state and radio identifiers: a connectivity query that reduces the active
 * network to mobile, Wi-Fi or -1, range checks for cell fields, conversion between MAC strings and
 * 48-bit longs, and an in-place update of a capped cell history list. The methods are static and
 * share no state. updateCellHistory changes the list it is given rather than returning a new one.
 */
package com.amap.location.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.amap.location.common.model.CellStatus;

import java.util.List;

public class NetworkUtil {
    /**
     * Returns the platform TYPE_MOBILE or TYPE_WIFI constant only for a connected active network.
     * No network, a disconnected network, any other type, or any exception thrown while querying
     * all give -1.
     */
    public static int getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if ((networkInfo != null) && networkInfo.isConnected()) {
                int type = networkInfo.getType();
                if (type == ConnectivityManager.TYPE_MOBILE) {
                    return ConnectivityManager.TYPE_MOBILE;
                } else if (type == ConnectivityManager.TYPE_WIFI) {
                    return ConnectivityManager.TYPE_WIFI;
                }
            }
        } catch (Throwable e) {

        }
        return -1;
    }


    public static boolean isUnsignedShort(int value) {
        return value >= 0 && value <= 0xFFFF;
    }


    /**
     * Accepts 28-bit values, from 0 to 268435455.
     */
    public static boolean isValidCellId(int id) {
        return id >= 0 && id <= 0x0FFFFFFF;
    }

    /**
     * Unlike the other range checks, zero is rejected here, so the accepted range is 1 to 32767.
     */
    public static boolean isPositiveShort(int value) {
        return value > 0 && value <= Short.MAX_VALUE;
    }


    public static boolean isValidLac(int lac) {
        return lac >= 0 && lac <= 0xFFFF;
    }


    public static boolean isValidNetworkCode(int code) {
        return code >= 0 && code <= 0xFFFF;
    }

    /**
     * Reads hex digits from the last character backward, and each digit lands 4 bits above the
     * previous one. ':' and '|' separators are skipped. For "00:00:00:00:00:1a", 'a' gives 10 at
     * bit 0 and '1' gives 16, so the result is 26. Any other character, a null or empty string, or
     * a digit count other than twelve returns 0.
     */
    public static long macToLong(String mac) {
        if (TextUtils.isEmpty(mac)) {
            return 0;
        }
        long value = 0;
        int bit = 0;
        for (int i = mac.length() - 1; i >= 0; i--) {
            long c = mac.charAt(i);
            long d;
            if (c >= '0' && c <= '9') {
                d = c - '0';
            } else if (c >= 'a' && c <= 'f') {
                d = c - 'a' + 10;
            } else if (c >= 'A' && c <= 'F') {
                d = c - 'A' + 10;
            } else if (c == ':' || c == '|') {
                continue;
            } else {
                return 0;
            }
            value += d << bit;
            bit += 4;
        }
        // 48 bits means exactly twelve hex digits were read.
        if (bit != 6 * 8) {
            return 0;
        }
        return value;
    }

    public static String longToMac(long mac) {
        // Only values that fit in six bytes are formatted; anything else, including negatives,
        // returns null.
        if (mac < 0 || mac > 0xFFFFFFFFFFFFL) {
            return null;
        }
        byte[] bytes = HexFormatter.longToBytes(mac, 6, true);
        return HexFormatter.bytesToHex(bytes, null, ":");
    }

    /**
     * Keeps historyCells as distinct cells capped at count. A cell equal to scanCell is refreshed
     * in place, and it takes the new time only when its rssi changed. Otherwise the new cell is
     * appended while there is room, or it replaces the entry with the smallest lastUpdateTimeMills
     * if it is newer. For count 3, times [5, 2, 9] and a new cell at 7, index 1 is removed and the
     * list becomes [5, 9, 7].
     */
    public static void updateCellHistory(CellStatus.HistoryCell scanCell, List<CellStatus.HistoryCell> historyCells, int count) {
        if (scanCell == null || historyCells == null) {
            return;
        }
        if (historyCells.size() == 0) {
            historyCells.add(scanCell);
            return;
        }
        long min = Long.MAX_VALUE;
        int min_index = -1;
        // 遇到相同的基站时只更新该基站，不再加入
        boolean clear = false;
        int N = historyCells.size();
        for (int i = 0; i < N; i++) {
            CellStatus.HistoryCell historyCell = historyCells.get(i);
            if (!scanCell.equals(historyCell)) {
                min = Math.min(min, historyCell.lastUpdateTimeMills);
                // On equal times the later index wins, so a tie evicts the last of the oldest
                // entries.
                if (min == historyCell.lastUpdateTimeMills) {
                    min_index = i;
                }
            } else {
                if (scanCell.rssi != historyCell.rssi) {
                    historyCell.lastUpdateTimeMills = scanCell.lastUpdateTimeMills;
                    historyCell.rssi = scanCell.rssi;
                }
                clear = true;
                break;
            }
        }
        if (!clear && min_index >= 0) {
            if (N < count) {//列表中个数未够
                historyCells.add(scanCell);
            } else if (scanCell.lastUpdateTimeMills > min) {//新加入lastTime更大的，踢掉一个lastTime最小的基站
                if (min_index < N) {
                    historyCells.remove(min_index);
                    historyCells.add(scanCell);
                }
            }
        }
    }
}
