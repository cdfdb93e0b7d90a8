package com.dradania.casiolib.airdata.dstinfo;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataBinary;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;

import java.io.File;

/**
 * Data file of the DST ID data, named by its setting file.
 */
public final class DstIdData extends AirDataBinary {
    private DstIdData(Context context, boolean usePreset, DeviceType type, String fileName) {
        super(context, usePreset, new File(AirDataConfig.DstInfoFiles.DstId.getLocalDir(context, usePreset, type), fileName));
    }

    /**
     * Reads the DST ID data.
     *
     * @param context the context
     * @param usePreset {@code true} for the preset in the assets, {@code false} for the download
     * @param type device type
     * @param fileName name of the data file
     * @return the data, null if the file is missing
     */
    public static DstIdData load(Context context, boolean usePreset, DeviceType type, String fileName) {
        DstIdData data = new DstIdData(context, usePreset, type, fileName);
        return data.isLoaded() ? data : null;
    }

    /**
     * Reads the DST ID data that the version and setting files name, as the air data sequence
     * does: the version chooses the preset or the download, and the setting names the data file.
     *
     * @param context the context
     * @param type device type
     * @return the data, null if a file is missing
     */
    public static DstIdData load(Context context, DeviceType type) {
        DstIdVersion version = DstIdVersion.load(context, type);
        DstIdSetting setting = (version == null) ? null : DstIdSetting.load(context, version.isUsePreset(), type);
        if (setting == null || setting.getFileName() == null) {
            return null;
        }
        return load(context, version.isUsePreset(), type, setting.getFileName());
    }

    /**
     * Returns the DST rule of a DST ID of the time zone library. The data is a table of two-byte
     * records: the DST ID, then the DST rule number.
     *
     * @param dstId DST ID of the time zone library
     * @return DST rule number, 0 (no DST) if the ID is not in the table
     */
    public int getDstRule(int dstId) {
        byte[] data = getData();
        for (int i = 0; i + 1 < data.length; i += 2) {
            if ((data[i] & 0xFF) == dstId) {
                return data[i + 1] & 0xFF;
            }
        }
        return 0;
    }
}
