package com.dradania.casiolib.airdata.gpsfirmware;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataSetting;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;

/**
 * Setting file of the SONY GPS firmware data ({@link AirDataConfig.GpsFirmwareDataFiles.SonyFirm#SETTING}).
 */
public final class SonyFirmSetting extends AirDataSetting {
    private SonyFirmSetting(Context context, boolean usePreset, DeviceType type) {
        super(context, usePreset, AirDataConfig.GpsFirmwareDataFiles.SonyFirm.SETTING.getLocalFile(context, usePreset, type));
    }

    /**
     * Reads the setting of the SONY GPS firmware data.
     *
     * @param context the context
     * @param usePreset {@code true} for the preset in the assets, {@code false} for the download
     * @param type device type
     * @return the setting, null if the file is missing
     */
    public static SonyFirmSetting load(Context context, boolean usePreset, DeviceType type) {
        SonyFirmSetting setting = new SonyFirmSetting(context, usePreset, type);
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
