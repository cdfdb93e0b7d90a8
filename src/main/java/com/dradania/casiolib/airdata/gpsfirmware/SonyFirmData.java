package com.dradania.casiolib.airdata.gpsfirmware;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataBinary;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;

import java.io.File;

/**
 * Data file of the SONY GPS firmware data, named by its setting file.
 */
public final class SonyFirmData extends AirDataBinary {
    private SonyFirmData(Context context, boolean usePreset, DeviceType type, String fileName) {
        super(context, usePreset, new File(AirDataConfig.GpsFirmwareDataFiles.SonyFirm.getLocalDir(context, usePreset, type), fileName));
    }

    /**
     * Reads the SONY GPS firmware data.
     *
     * @param context the context
     * @param usePreset {@code true} for the preset in the assets, {@code false} for the download
     * @param type device type
     * @param fileName name of the data file
     * @return the data, null if the file is missing
     */
    public static SonyFirmData load(Context context, boolean usePreset, DeviceType type, String fileName) {
        SonyFirmData data = new SonyFirmData(context, usePreset, type, fileName);
        return data.isLoaded() ? data : null;
    }
}
