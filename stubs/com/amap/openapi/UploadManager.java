// Stand-in for the AMap location SDK's offline upload manager (com.amap.openapi.UploadManager), which no
// served AMap jar holds: every store period it records the cells and Wi-Fi access points that the phone
// sees; it keeps the records within the policy's count, size and age; every upload period, once the
// threshold is reached on an allowed network, it hands the oldest records on to the request's HTTP
// client, within the size per request and per day, and drops those that the server took.
package com.amap.openapi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.amap.location.common.HeaderConfig;
import com.amap.location.common.SdkInitializer;
import com.amap.location.common.model.CellStatus;
import com.amap.location.common.model.FPS;
import com.amap.location.common.network.IHttpClient;
import com.amap.location.common.util.NetworkUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class UploadManager {
    /** Upload mode: the request's intPolicy rules the upload (the default). */
    public static final int MODE_INT = 0;
    /** Upload mode: the request's longPolicy rules the upload. */
    public static final int MODE_LONG = 1;

    /** Most cells kept in one record. */
    private static final int MAX_CELLS = 32;
    private static final long DAY_MILLIS = 24L * 3600 * 1000;

    private static int sMode = MODE_INT;
    private static final Map<Integer, byte[]> sExtras = new TreeMap<>();
    private static final LinkedList<Record> sRecords = new LinkedList<>();
    private static Context sContext;
    private static UploadRequest sRequest;
    private static HandlerThread sThread;
    private static Handler sHandler;
    private static long sDay;
    private static long sSentToday;

    /** One stored fingerprint: "time|cells|access points" and a line end. */
    private static final class Record {
        final long time;
        final byte[] data;

        Record(long time, byte[] data) {
            this.time = time;
            this.data = data;
        }
    }

    public static synchronized void setUploadMode(int mode) {
        sMode = mode;
    }

    /**
     * Sends value, Base64 coded, in the header "extra-" + key of every upload; null takes it out.
     */
    public static synchronized void setUploadExtra(int key, byte[] value) {
        if (value == null) {
            sExtras.remove(key);
        } else {
            sExtras.put(key, value.clone());
        }
    }

    /**
     * Stops any upload that runs, then starts recording and uploading for this request.
     */
    public static synchronized void startUpload(Context context, UploadRequest request) {
        stopUpload();
        sContext = context.getApplicationContext();
        sRequest = request;
        sThread = new HandlerThread("OfflineUpload");
        sThread.start();
        sHandler = new Handler(sThread.getLooper());
        schedule(sHandler, true);
        schedule(sHandler, false);
    }

    /**
     * Stops recording and uploading; the records kept wait for the next start.
     */
    public static synchronized void stopUpload() {
        if (sThread != null) {
            sThread.quit();
        }
        sThread = null;
        sHandler = null;
        sRequest = null;
    }

    private static void schedule(final Handler handler, final boolean store) {
        long delay = store ? policy().getStorePeriod() : policy().getUploadPeriod();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (store) {
                    store();
                } else {
                    upload();
                }
                synchronized (UploadManager.class) {
                    if (sHandler == handler) {
                        schedule(handler, store);
                    }
                }
            }
        }, delay);
    }

    private static boolean useLongPolicy() {
        return sRequest.intPolicy == null || (sMode == MODE_LONG && sRequest.longPolicy != null);
    }

    private static UploadPolicy policy() {
        return useLongPolicy() ? sRequest.longPolicy : sRequest.intPolicy;
    }

    private static long threshold() {
        return useLongPolicy() ? sRequest.longPolicy.getUploadThreshold() : sRequest.intPolicy.getUploadThreshold();
    }

    private static synchronized void store() {
        if (sRequest == null) {
            return;
        }
        long now = System.currentTimeMillis();
        FPS fps = scan(sContext, now);
        if (!fps.isEmpty()) {
            String line = now + "|" + fps.cellsToString() + "|" + fps.wifisToString() + "\n";
            sRecords.add(new Record(now, line.getBytes(StandardCharsets.UTF_8)));
        }
        trim(policy(), now);
    }

    /**
     * Drops the expired records, then the oldest while there are too many or too many bytes.
     */
    private static void trim(UploadPolicy policy, long now) {
        while (!sRecords.isEmpty() && now - sRecords.getFirst().time > policy.getExpireTimeInDb()) {
            sRecords.removeFirst();
        }
        while (!sRecords.isEmpty() && (sRecords.size() > policy.getBufferSize() || pendingBytes() > policy.getMaxDbSize())) {
            sRecords.removeFirst();
        }
    }

    private static int pendingBytes() {
        int bytes = 0;
        for (Record record : sRecords) {
            bytes += record.data.length;
        }
        return bytes;
    }

    private static FPS scan(Context context, long now) {
        FPS fps = new FPS();
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            List<CellInfo> cells = tm.getAllCellInfo();
            if (cells != null) {
                for (CellInfo info : cells) {
                    CellStatus.HistoryCell cell = toHistoryCell(info, now);
                    if (cell != null) {
                        NetworkUtil.updateCellHistory(cell, fps.cellStatus.historyCells, MAX_CELLS);
                    }
                }
            }
        } catch (RuntimeException e) {
            // No permission or no telephony: no cells.
        }
        try {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            List<ScanResult> wifis = wm.getScanResults();
            if (wifis != null) {
                fps.wifiList.addAll(wifis);
            }
        } catch (RuntimeException e) {
            // No permission or no Wi-Fi: no access points.
        }
        return fps;
    }

    private static CellStatus.HistoryCell toHistoryCell(CellInfo info, long now) {
        if (info instanceof CellInfoGsm) {
            CellIdentityGsm id = ((CellInfoGsm) info).getCellIdentity();
            return new CellStatus.HistoryCell(1, id.getLac(), id.getCid(), ((CellInfoGsm) info).getCellSignalStrength().getDbm(), now);
        } else if (info instanceof CellInfoWcdma) {
            CellIdentityWcdma id = ((CellInfoWcdma) info).getCellIdentity();
            return new CellStatus.HistoryCell(3, id.getLac(), id.getCid(), ((CellInfoWcdma) info).getCellSignalStrength().getDbm(), now);
        } else if (info instanceof CellInfoLte) {
            CellIdentityLte id = ((CellInfoLte) info).getCellIdentity();
            return new CellStatus.HistoryCell(4, id.getTac(), id.getCi(), ((CellInfoLte) info).getCellSignalStrength().getDbm(), now);
        }
        return null;
    }

    private static void upload() {
        UploadPolicy policy;
        IHttpClient client;
        Map<String, String> headers;
        List<Record> batch = new ArrayList<>();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        synchronized (UploadManager.class) {
            if (sRequest == null || sRequest.httpClient == null) {
                return;
            }
            policy = policy();
            long now = System.currentTimeMillis();
            trim(policy, now);
            if (!policy.isNetworkAllowed(NetworkUtil.getNetworkType(sContext)) || sRecords.size() < threshold()) {
                return;
            }
            if (now / DAY_MILLIS != sDay) {
                sDay = now / DAY_MILLIS;
                sSentToday = 0;
            }
            int pending = pendingBytes();
            long room = Math.min(policy.getSizePerRequest(pending), policy.getMaxSizePerDay(pending) - sSentToday);
            for (Record record : sRecords) {
                if (body.size() + record.data.length > room) {
                    break;
                }
                body.write(record.data, 0, record.data.length);
                batch.add(record);
            }
            if (batch.isEmpty()) {
                return;
            }
            client = sRequest.httpClient;
            headers = HeaderConfig.getHeaders();
            String adiu = SdkInitializer.getAdiu(sContext);
            if (adiu != null) {
                headers.put("adiu", adiu);
            }
            for (Map.Entry<Integer, byte[]> extra : sExtras.entrySet()) {
                headers.put("extra-" + extra.getKey(), Base64.encodeToString(extra.getValue(), Base64.NO_WRAP));
            }
        }
        try {
            if (client.post(headers, body.toByteArray(), policy.getRequestTimeout()) != HttpURLConnection.HTTP_OK) {
                return;
            }
        } catch (IOException e) {
            return;
        }
        synchronized (UploadManager.class) {
            sRecords.removeAll(batch);
            sSentToday += body.size();
        }
        policy.onUpload();
    }
}
