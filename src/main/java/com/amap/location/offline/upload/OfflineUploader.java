/*
 * Starts and stops the offline data upload for product 4. startUpload checks the product, the
 * location switch and the cloud switch, writes identity values into HeaderConfig and
 * SdkInitializer, then builds an UploadRequest with two policy objects and hands it to
 * UploadManager. The policies read config.uploadConfig on every call, so each limit falls back to
 * a built-in default when no upload configuration is present, and later changes to that field
 * reach them. stopUpload only calls UploadManager for the same product.
 */
package com.amap.location.offline.upload;

import android.content.Context;
import android.net.ConnectivityManager;

import com.amap.location.common.HeaderConfig;
import com.amap.location.common.SdkInitializer;
import com.amap.location.offline.IOfflineCloudConfig;
import com.amap.location.offline.OfflineConfig;
import com.amap.openapi.IntUploadPolicy;
import com.amap.openapi.LongUploadPolicy;
import com.amap.openapi.UploadManager;
import com.amap.openapi.UploadRequest;

public class OfflineUploader {


    public static void setUploadMode(int mode) {
        UploadManager.setUploadMode(mode);
    }

    public static void setUploadExtra(int key, byte[] value) {
        UploadManager.setUploadExtra(key, value);
    }

    /**
     * config must be non-null. cloudConfig must also be non-null whenever config passes the
     * product and location checks, because both are used without a null check.
     */
    public static void startUpload(final Context context, final OfflineConfig config, IOfflineCloudConfig cloudConfig) {
        //离线上传
        if (config.productId != 4 || !config.locEnable) {
            return;
        }

        if (!cloudConfig.isEnable()) {
            return;
        }

        // The header product id is set to the same value the guard above requires.
        HeaderConfig.setProductId((byte) 4);
        HeaderConfig.setProductVerion(config.productVersion);
        HeaderConfig.setProcessName(config.packageName);
        SdkInitializer.setAdiu(context, config.adiu);

        HeaderConfig.setMapkey(config.mapKey);
        HeaderConfig.setLicense(config.license);

        final UploadRequest request = new UploadRequest();

        /**
         * 离线库上传接口
         */
        request.httpClient = config.httpClient;
        // The int and long policies return the same values; they differ only in the return type of
        // getUploadThreshold.
        request.intPolicy = new IntUploadPolicy() {

            @Override
            public long getMaxDbSize() {
                return config.uploadConfig != null ? config.uploadConfig.maxDbSize : 100000L;
            }

            @Override
            public long getExpireTimeInDb() {
                // The default expiry is 10 days: 10 × 24 × 3600 × 1000 = 864,000,000 ms.
                return config.uploadConfig != null ? config.uploadConfig.expireTimeInDb : 10L * 24 * 3600 * 1000;
            }

            @Override
            public long getStorePeriod() {
                // The default store period is one minute, 60,000 ms.
                return config.uploadConfig != null ? config.uploadConfig.storePeriod : 60L * 1000;
            }

            @Override
            public long getUploadPeriod() {
                // The default upload period is five minutes, 300,000 ms.
                return config.uploadConfig != null ? config.uploadConfig.uploadPeriod : 5L * 60 * 1000;
            }

            @Override
            public void onUpload() {

            }

            @Override
            public boolean isNetworkAllowed(int manner) {
                // Wi-Fi is always allowed. Mobile is allowed only when the upload configuration
                // exists and enables non-Wi-Fi uploads. Any other value, including -1, is refused.
                if (manner == ConnectivityManager.TYPE_WIFI) {
                    return true;
                }
                if (manner == ConnectivityManager.TYPE_MOBILE) {
                    return config.uploadConfig != null ? config.uploadConfig.nonWifiEnable : false;
                }
                return false;
            }

            @Override
            public long getBufferSize() {
                return config.uploadConfig != null ? config.uploadConfig.bufferSize : 100L;
            }

            @Override
            public int getUploadThreshold() {
                return 10;
            }

            @Override
            public int getRequestTimeout() {
                // The request timeout is fixed at 10,000 ms, whatever the upload configuration
                // says.
                return 10 * 1000;
            }

            @Override
            public long getSizePerRequest(int length) {
                // The length argument is not used, so every length gets the same limit.
                return config.uploadConfig != null ? config.uploadConfig.sizePerRequest : 1000L;
            }

            @Override
            public long getMaxSizePerDay(int length) {
                return config.uploadConfig != null ? config.uploadConfig.maxSizePerDay : 5000L;
            }


        };

        request.longPolicy = new LongUploadPolicy() {

            @Override
            public long getMaxDbSize() {
                return config.uploadConfig != null ? config.uploadConfig.maxDbSize : 100000L;
            }

            @Override
            public long getExpireTimeInDb() {
                return config.uploadConfig != null ? config.uploadConfig.expireTimeInDb : 10L * 24 * 3600 * 1000;
            }

            @Override
            public long getStorePeriod() {
                return config.uploadConfig != null ? config.uploadConfig.storePeriod : 60L * 1000;
            }

            @Override
            public long getUploadPeriod() {
                return config.uploadConfig != null ? config.uploadConfig.uploadPeriod : 5L * 60 * 1000;
            }

            @Override
            public void onUpload() {

            }

            @Override
            public boolean isNetworkAllowed(int manner) {
                if (manner == ConnectivityManager.TYPE_WIFI) {
                    return true;
                }
                if (manner == ConnectivityManager.TYPE_MOBILE) {
                    return config.uploadConfig != null ? config.uploadConfig.nonWifiEnable : false;
                }
                return false;
            }

            @Override
            public long getBufferSize() {
                return config.uploadConfig != null ? config.uploadConfig.bufferSize : 100L;
            }

            @Override
            public long getUploadThreshold() {
                // Returns the same threshold of 10 as intPolicy, but as a long.
                return 10;
            }

            @Override
            public int getRequestTimeout() {
                return 10 * 1000;
            }

            @Override
            public long getSizePerRequest(int length) {
                return config.uploadConfig != null ? config.uploadConfig.sizePerRequest : 1000L;
            }

            @Override
            public long getMaxSizePerDay(int length) {
                return config.uploadConfig != null ? config.uploadConfig.maxSizePerDay : 5000L;
            }


        };

        UploadManager.startUpload(context, request);

        return;
    }

    /**
     * A null config or any other product id does nothing, so only uploads started for product 4
     * are stopped; unlike startUpload, locEnable is not checked.
     */
    public static void stopUpload(OfflineConfig config) {
        if (config == null) {
            return;
        }
        //离线上传
        if (config.productId != 4) {
            return;
        }
        UploadManager.stopUpload();
    }
}
