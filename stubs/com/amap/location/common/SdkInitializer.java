// Stand-in for the AMap location SDK's SdkInitializer (com.amap.location.common), which no served AMap
// jar holds: keeps the device's adiu (AMap's device id) in the app's preferences.
package com.amap.location.common;

import android.content.Context;

public class SdkInitializer {
    /** Preferences file and key that hold the adiu. */
    private static final String PREFS_NAME = "amap_location_sdk";
    private static final String KEY_ADIU = "adiu";

    public static void setAdiu(Context context, String adiu) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_ADIU, adiu).apply();
    }

    /**
     * @return the adiu last set, or null
     */
    public static String getAdiu(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_ADIU, null);
    }
}
