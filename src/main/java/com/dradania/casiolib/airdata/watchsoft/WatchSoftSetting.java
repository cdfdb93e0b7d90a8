package com.dradania.casiolib.airdata.watchsoft;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataSetting;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;

/**
 * Setting file of the watch software data ({@link AirDataConfig.WatchSoftFiles.WatchSoft#SETTING}).
 */
public final class WatchSoftSetting extends AirDataSetting {
    private WatchSoftSetting(Context context, boolean usePreset, DeviceType type, int protectVersion) {
        super(context, usePreset, AirDataConfig.WatchSoftFiles.WatchSoft.SETTING.getLocalFile(context, usePreset, type, protectVersion));
    }

    /**
     * Reads the setting of the watch software data.
     *
     * @param context the context
     * @param usePreset {@code true} for the preset in the assets, {@code false} for the download
     * @param type device type
     * @param protectVersion protect version of the watch
     * @return the setting, null if the file is missing
     */
    public static WatchSoftSetting load(Context context, boolean usePreset, DeviceType type, int protectVersion) {
        WatchSoftSetting setting = new WatchSoftSetting(context, usePreset, type, protectVersion);
        return setting.isLoaded() ? setting : null;
    }
}
