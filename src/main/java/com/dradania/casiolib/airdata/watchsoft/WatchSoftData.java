package com.dradania.casiolib.airdata.watchsoft;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataBinary;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;

import java.io.File;

/**
 * Data file of the watch software data, named by its setting file.
 */
public final class WatchSoftData extends AirDataBinary {
    private WatchSoftData(Context context, boolean usePreset, DeviceType type, String fileName, int protectVersion) {
        super(context, usePreset, new File(AirDataConfig.WatchSoftFiles.WatchSoft.getLocalDir(context, usePreset, type, protectVersion), fileName));
    }

    /**
     * Reads the watch software data.
     *
     * @param context the context
     * @param usePreset {@code true} for the preset in the assets, {@code false} for the download
     * @param type device type
     * @param fileName name of the data file
     * @param protectVersion protect version of the watch
     * @return the data, null if the file is missing
     */
    public static WatchSoftData load(Context context, boolean usePreset, DeviceType type, String fileName, int protectVersion) {
        WatchSoftData data = new WatchSoftData(context, usePreset, type, fileName, protectVersion);
        return data.isLoaded() ? data : null;
    }
}
