// Stand-in for the AMap location SDK's IOfflineCloudConfig (com.amap.location.offline), which no served
// AMap jar holds: the switches that AMap's cloud sends for offline location.
package com.amap.location.offline;

import java.util.List;

public interface IOfflineCloudConfig {
    /**
     * @return whether offline upload is switched on
     */
    boolean isEnable();

    /**
     * @return the content provider authorities to ask, or null to keep the app's own list
     */
    List<String> getContentProviderList();
}
