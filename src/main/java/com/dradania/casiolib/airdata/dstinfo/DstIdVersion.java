package com.dradania.casiolib.airdata.dstinfo;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataVersion;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;

/**
 * Version file of the DST ID data ({@link AirDataConfig.DstInfoFiles.DstId#VERSION}).
 */
public final class DstIdVersion extends AirDataVersion {
    private DstIdVersion(Context context, DeviceType type) {
        super(context, AirDataConfig.DstInfoFiles.DstId.VERSION.getLocalFile(context, true, type),
                AirDataConfig.DstInfoFiles.DstId.VERSION.getLocalFile(context, false, type), KEY_VERSION);
    }

    /**
     * Reads the version of the DST ID data, the newer of the preset and the download.
     *
     * @param context the context
     * @param type device type
     * @return the version, null if neither file exists
     */
    public static DstIdVersion load(Context context, DeviceType type) {
        DstIdVersion version = new DstIdVersion(context, type);
        return version.isLoaded() ? version : null;
    }
}
