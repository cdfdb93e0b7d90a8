package com.dradania.casiolib.airdata.sotbwatchsoft;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataSetting;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;

/**
 * Setting file of the SOTB watch software data ({@link AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft#SETTING}).
 */
public final class SotbWatchSoftSetting extends AirDataSetting {
    private SotbWatchSoftSetting(Context context, boolean usePreset, DeviceType type) {
        super(context, usePreset, AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.SETTING.getLocalFile(context, usePreset, type));
    }

    /**
     * Reads the setting of the SOTB watch software data.
     *
     * @param context the context
     * @param usePreset {@code true} for the preset in the assets, {@code false} for the download
     * @param type device type
     * @return the setting, null if the file is missing
     */
    public static SotbWatchSoftSetting load(Context context, boolean usePreset, DeviceType type) {
        SotbWatchSoftSetting setting = new SotbWatchSoftSetting(context, usePreset, type);
        return setting.isLoaded() ? setting : null;
    }

    /**
     * Returns the name of the data file for area 0 of the watch.
     *
     * @return file name ({@code file_area0}), null if missing
     */
    public String getFileNameArea0() {
        return getString("file_area0");
    }

    /**
     * Returns the name of the data file for area 1 of the watch.
     *
     * @return file name ({@code file_area1}), null if missing
     */
    public String getFileNameArea1() {
        return getString("file_area1");
    }
}
