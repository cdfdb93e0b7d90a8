package com.dradania.casiolib.airdata.sotbwatchsoft;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataBinary;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;

import java.io.File;

/**
 * Data file of the SOTB watch software data, named by its setting file.
 */
public final class SotbWatchSoftData extends AirDataBinary {
    private SotbWatchSoftData(Context context, boolean usePreset, DeviceType type, String fileName) {
        super(context, usePreset, new File(AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.getLocalDir(context, usePreset, type), fileName));
    }

    /**
     * Reads the SOTB watch software data.
     *
     * @param context the context
     * @param usePreset {@code true} for the preset in the assets, {@code false} for the download
     * @param type device type
     * @param fileName name of the data file
     * @return the data, null if the file is missing
     */
    public static SotbWatchSoftData load(Context context, boolean usePreset, DeviceType type, String fileName) {
        SotbWatchSoftData data = new SotbWatchSoftData(context, usePreset, type, fileName);
        return data.isLoaded() ? data : null;
    }
}
