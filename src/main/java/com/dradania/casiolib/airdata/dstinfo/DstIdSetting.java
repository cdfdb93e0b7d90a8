package com.dradania.casiolib.airdata.dstinfo;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataSetting;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;

/**
 * Setting file of the DST ID data ({@link AirDataConfig.DstInfoFiles.DstId#SETTING}).
 */
public final class DstIdSetting extends AirDataSetting {
    private DstIdSetting(Context context, boolean usePreset, DeviceType type) {
        super(context, usePreset, AirDataConfig.DstInfoFiles.DstId.SETTING.getLocalFile(context, usePreset, type));
    }

    /**
     * Reads the setting of the DST ID data.
     *
     * @param context the context
     * @param usePreset {@code true} for the preset in the assets, {@code false} for the download
     * @param type device type
     * @return the setting, null if the file is missing
     */
    public static DstIdSetting load(Context context, boolean usePreset, DeviceType type) {
        DstIdSetting setting = new DstIdSetting(context, usePreset, type);
        return setting.isLoaded() ? setting : null;
    }
}
