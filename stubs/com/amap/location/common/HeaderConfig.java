// Stand-in for the AMap location SDK's HeaderConfig (com.amap.location.common), which no served AMap jar
// holds: keeps the product and key values that go into the header of every upload.
package com.amap.location.common;

import java.util.LinkedHashMap;
import java.util.Map;

public class HeaderConfig {
    private static byte sProductId;
    private static String sProductVersion;
    private static String sProcessName;
    private static String sMapkey;
    private static String sLicense;

    public static synchronized void setProductId(byte productId) {
        sProductId = productId;
    }

    public static synchronized void setProductVerion(String productVersion) {
        sProductVersion = productVersion;
    }

    public static synchronized void setProcessName(String processName) {
        sProcessName = processName;
    }

    public static synchronized void setMapkey(String mapkey) {
        sMapkey = mapkey;
    }

    public static synchronized void setLicense(String license) {
        sLicense = license;
    }

    /**
     * The header values by name; a value that was never set is left out.
     */
    public static synchronized Map<String, String> getHeaders() {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("productId", String.valueOf(sProductId));
        putIfSet(headers, "productVersion", sProductVersion);
        putIfSet(headers, "processName", sProcessName);
        putIfSet(headers, "mapkey", sMapkey);
        putIfSet(headers, "license", sLicense);
        return headers;
    }

    private static void putIfSet(Map<String, String> headers, String name, String value) {
        if (value != null) {
            headers.put(name, value);
        }
    }
}
