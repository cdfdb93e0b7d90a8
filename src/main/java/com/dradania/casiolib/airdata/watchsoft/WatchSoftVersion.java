package com.dradania.casiolib.airdata.watchsoft;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataVersion;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;

/**
 * Version file of the watch software data ({@link AirDataConfig.WatchSoftFiles.WatchSoft#VERSION}).
 */
public final class WatchSoftVersion extends AirDataVersion {
    private WatchSoftVersion(Context context, DeviceType type, int protectVersion) {
        super(context, AirDataConfig.WatchSoftFiles.WatchSoft.VERSION.getLocalFile(context, true, type, protectVersion),
                AirDataConfig.WatchSoftFiles.WatchSoft.VERSION.getLocalFile(context, false, type, protectVersion), KEY_VERSION);
    }

    /**
     * Reads the version of the watch software data, the newer of the preset and the download.
     *
     * @param context the context
     * @param type device type
     * @param protectVersion protect version of the watch
     * @return the version, null if neither file exists
     */
    public static WatchSoftVersion load(Context context, DeviceType type, int protectVersion) {
        WatchSoftVersion version = new WatchSoftVersion(context, type, protectVersion);
        return version.isLoaded() ? version : null;
    }
}
