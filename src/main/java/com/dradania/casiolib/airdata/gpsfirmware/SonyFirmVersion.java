package com.dradania.casiolib.airdata.gpsfirmware;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataVersion;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;

/**
 * Version file of the SONY GPS firmware data ({@link AirDataConfig.GpsFirmwareDataFiles.SonyFirm#VERSION}).
 */
public final class SonyFirmVersion extends AirDataVersion {
    private SonyFirmVersion(Context context, DeviceType type) {
        super(context, AirDataConfig.GpsFirmwareDataFiles.SonyFirm.VERSION.getLocalFile(context, true, type),
                AirDataConfig.GpsFirmwareDataFiles.SonyFirm.VERSION.getLocalFile(context, false, type), KEY_VERSION);
    }

    /**
     * Reads the version of the SONY GPS firmware data, the newer of the preset and the download.
     *
     * @param context the context
     * @param type device type
     * @return the version, null if neither file exists
     */
    public static SonyFirmVersion load(Context context, DeviceType type) {
        SonyFirmVersion version = new SonyFirmVersion(context, type);
        return version.isLoaded() ? version : null;
    }
}
