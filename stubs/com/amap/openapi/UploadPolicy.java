// Stand-in for what the AMap location SDK's upload policies (com.amap.openapi), which no served AMap jar
// holds, have in common: sizes in bytes, times in milliseconds.
package com.amap.openapi;

public interface UploadPolicy {
    /** Most bytes of records kept. */
    long getMaxDbSize();

    /** Age after which a record is dropped. */
    long getExpireTimeInDb();

    /** Time between two records. */
    long getStorePeriod();

    /** Time between two upload attempts. */
    long getUploadPeriod();

    /** Called after each upload that the server took. */
    void onUpload();

    /**
     * @param manner the active network, ConnectivityManager.TYPE_WIFI or TYPE_MOBILE, or -1
     */
    boolean isNetworkAllowed(int manner);

    /** Most records kept. */
    long getBufferSize();

    int getRequestTimeout();

    /**
     * @param length bytes waiting
     */
    long getSizePerRequest(int length);

    /**
     * @param length bytes waiting
     */
    long getMaxSizePerDay(int length);
}
