package com.dradania.casiolib.airdata.gpsmap;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataBinary;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;

import java.io.File;

/**
 * Data file of the GPS map data, named by its setting file.
 */
public final class MapData extends AirDataBinary {
    private MapData(Context context, boolean usePreset, DeviceType type, String fileName) {
        super(context, usePreset, new File(AirDataConfig.GpsMapDataFiles.Map.getLocalDir(context, usePreset, type), fileName));
    }

    /**
     * Reads the GPS map data.
     *
     * @param context the context
     * @param usePreset {@code true} for the preset in the assets, {@code false} for the download
     * @param type device type
     * @param fileName name of the data file
     * @return the data, null if the file is missing
     */
    public static MapData load(Context context, boolean usePreset, DeviceType type, String fileName) {
        MapData data = new MapData(context, usePreset, type, fileName);
        return data.isLoaded() ? data : null;
    }
}
