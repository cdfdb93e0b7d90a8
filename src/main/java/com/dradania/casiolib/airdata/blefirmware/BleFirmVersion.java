package com.dradania.casiolib.airdata.blefirmware;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataVersion;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;

/**
 * Version file of the BLE firmware data ({@link AirDataConfig.BleFirmwareDataFiles.BleFirm#VERSION}).
 */
public final class BleFirmVersion extends AirDataVersion {
    private BleFirmVersion(Context context, DeviceType type) {
        super(context, AirDataConfig.BleFirmwareDataFiles.BleFirm.VERSION.getLocalFile(context, true, type),
                AirDataConfig.BleFirmwareDataFiles.BleFirm.VERSION.getLocalFile(context, false, type), KEY_VERSION);
    }

    /**
     * Reads the version of the BLE firmware data, the newer of the preset and the download.
     *
     * @param context the context
     * @param type device type
     * @return the version, null if neither file exists
     */
    public static BleFirmVersion load(Context context, DeviceType type) {
        BleFirmVersion version = new BleFirmVersion(context, type);
        return version.isLoaded() ? version : null;
    }
}
