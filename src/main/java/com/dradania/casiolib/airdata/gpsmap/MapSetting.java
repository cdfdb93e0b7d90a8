package com.dradania.casiolib.airdata.gpsmap;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataSetting;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;

/**
 * Setting file of the GPS map data ({@link AirDataConfig.GpsMapDataFiles.Map#SETTING}).
 */
public final class MapSetting extends AirDataSetting {
    private MapSetting(Context context, boolean usePreset, DeviceType type) {
        super(context, usePreset, AirDataConfig.GpsMapDataFiles.Map.SETTING.getLocalFile(context, usePreset, type));
    }

    /**
     * Reads the setting of the GPS map data.
     *
     * @param context the context
     * @param usePreset {@code true} for the preset in the assets, {@code false} for the download
     * @param type device type
     * @return the setting, null if the file is missing
     */
    public static MapSetting load(Context context, boolean usePreset, DeviceType type) {
        MapSetting setting = new MapSetting(context, usePreset, type);
        return setting.isLoaded() ? setting : null;
    }
}
