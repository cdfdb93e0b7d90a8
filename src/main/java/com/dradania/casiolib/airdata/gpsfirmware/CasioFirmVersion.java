package com.dradania.casiolib.airdata.gpsfirmware;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataVersion;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;

/**
 * Version file of the CASIO GPS firmware data ({@link AirDataConfig.GpsFirmwareDataFiles.CasioFirm#VERSION}).
 */
public final class CasioFirmVersion extends AirDataVersion {
    private CasioFirmVersion(Context context, DeviceType type) {
        super(context, AirDataConfig.GpsFirmwareDataFiles.CasioFirm.VERSION.getLocalFile(context, true, type),
                AirDataConfig.GpsFirmwareDataFiles.CasioFirm.VERSION.getLocalFile(context, false, type), KEY_VERSION);
    }

    /**
     * Reads the version of the CASIO GPS firmware data, the newer of the preset and the download.
     *
     * @param context the context
     * @param type device type
     * @return the version, null if neither file exists
     */
    public static CasioFirmVersion load(Context context, DeviceType type) {
        CasioFirmVersion version = new CasioFirmVersion(context, type);
        return version.isLoaded() ? version : null;
    }
}
