package com.dradania.casiolib.airdata.sotbwatchsoft;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataVersion;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;

/**
 * Version file of the SOTB watch software data ({@link AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft#VERSION}).
 */
public final class SotbWatchSoftVersion extends AirDataVersion {
    private SotbWatchSoftVersion(Context context, DeviceType type) {
        super(context, AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.VERSION.getLocalFile(context, true, type),
                AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.VERSION.getLocalFile(context, false, type), KEY_VERSION);
    }

    /**
     * Reads the version of the SOTB watch software data, the newer of the preset and the download.
     *
     * @param context the context
     * @param type device type
     * @return the version, null if neither file exists
     */
    public static SotbWatchSoftVersion load(Context context, DeviceType type) {
        SotbWatchSoftVersion version = new SotbWatchSoftVersion(context, type);
        return version.isLoaded() ? version : null;
    }
}
