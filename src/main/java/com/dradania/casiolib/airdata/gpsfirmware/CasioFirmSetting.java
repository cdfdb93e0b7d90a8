package com.dradania.casiolib.airdata.gpsfirmware;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataSetting;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;

/**
 * Setting file of the CASIO GPS firmware data ({@link AirDataConfig.GpsFirmwareDataFiles.CasioFirm#SETTING}).
 */
public final class CasioFirmSetting extends AirDataSetting {
    private CasioFirmSetting(Context context, boolean usePreset, DeviceType type) {
        super(context, usePreset, AirDataConfig.GpsFirmwareDataFiles.CasioFirm.SETTING.getLocalFile(context, usePreset, type));
    }

    /**
     * Reads the setting of the CASIO GPS firmware data.
     *
     * @param context the context
     * @param usePreset {@code true} for the preset in the assets, {@code false} for the download
     * @param type device type
     * @return the setting, null if the file is missing
     */
    public static CasioFirmSetting load(Context context, boolean usePreset, DeviceType type) {
        CasioFirmSetting setting = new CasioFirmSetting(context, usePreset, type);
        return setting.isLoaded() ? setting : null;
    }
}
