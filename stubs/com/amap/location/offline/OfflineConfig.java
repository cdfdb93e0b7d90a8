// Stand-in for the AMap location SDK's OfflineConfig (com.amap.location.offline), which no served AMap jar
// holds: the app's settings for offline location and its uploads.
package com.amap.location.offline;

import com.amap.location.common.network.IHttpClient;

import java.util.List;

public class OfflineConfig {
    /** Offline upload runs only for product 4. */
    public int productId;
    public boolean locEnable;
    public String productVersion;
    public String packageName;
    /** AMap's device id. */
    public String adiu;
    public String mapKey;
    public String license;
    /** Posts the uploads; the app's client decides where they go. */
    public IHttpClient httpClient;
    /** Null for the uploader's defaults. */
    public UploadConfig uploadConfig;
    /** Authorities of the content providers asked for the cloud configuration, in order. */
    public List<String> contentProviderList;

    /**
     * Upload limits: sizes in bytes, times in milliseconds.
     */
    public static class UploadConfig {
        /** Most bytes of records kept. */
        public long maxDbSize;
        /** Age after which a record is dropped. */
        public long expireTimeInDb;
        /** Time between two records. */
        public long storePeriod;
        /** Time between two upload attempts. */
        public long uploadPeriod;
        /** Whether uploads may go over a mobile network. */
        public boolean nonWifiEnable;
        /** Most records kept. */
        public long bufferSize;
        public long sizePerRequest;
        public long maxSizePerDay;
    }
}
