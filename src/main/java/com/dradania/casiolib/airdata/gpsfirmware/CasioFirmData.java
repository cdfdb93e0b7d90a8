package com.dradania.casiolib.airdata.gpsfirmware;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataBinary;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;

import java.io.File;

/**
 * Data file of the CASIO GPS firmware data, named by its setting file.
 */
public final class CasioFirmData extends AirDataBinary {
    private CasioFirmData(Context context, boolean usePreset, DeviceType type, String fileName) {
        super(context, usePreset, new File(AirDataConfig.GpsFirmwareDataFiles.CasioFirm.getLocalDir(context, usePreset, type), fileName));
    }

    /**
     * Reads the CASIO GPS firmware data.
     *
     * @param context the context
     * @param usePreset {@code true} for the preset in the assets, {@code false} for the download
     * @param type device type
     * @param fileName name of the data file
     * @return the data, null if the file is missing
     */
    public static CasioFirmData load(Context context, boolean usePreset, DeviceType type, String fileName) {
        CasioFirmData data = new CasioFirmData(context, usePreset, type, fileName);
        return data.isLoaded() ? data : null;
    }
}
