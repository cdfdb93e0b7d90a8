package com.dradania.casiolib.airdata.blefirmware;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataBinary;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;

import java.io.File;

/**
 * Data file of the BLE firmware data, named by its setting file.
 */
public final class BleFirmData extends AirDataBinary {
    private BleFirmData(Context context, boolean usePreset, DeviceType type, String fileName) {
        super(context, usePreset, new File(AirDataConfig.BleFirmwareDataFiles.BleFirm.getLocalDir(context, usePreset, type), fileName));
    }

    /**
     * Reads the BLE firmware data.
     *
     * @param context the context
     * @param usePreset {@code true} for the preset in the assets, {@code false} for the download
     * @param type device type
     * @param fileName name of the data file
     * @return the data, null if the file is missing
     */
    public static BleFirmData load(Context context, boolean usePreset, DeviceType type, String fileName) {
        BleFirmData data = new BleFirmData(context, usePreset, type, fileName);
        return data.isLoaded() ? data : null;
    }
}
