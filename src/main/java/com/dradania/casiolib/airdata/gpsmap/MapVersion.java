package com.dradania.casiolib.airdata.gpsmap;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataVersion;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;

/**
 * Version file of the GPS map data ({@link AirDataConfig.GpsMapDataFiles.Map#VERSION}).
 */
public final class MapVersion extends AirDataVersion {
    /** Key of the map version. */
    public static final String KEY_MAP_VERSION = "map_version";

    /** Key of the version of the time zone and DST table. */
    public static final String KEY_TZ_DST_TBL_VERSION = "tz_dst_tbl_version";

    private MapVersion(Context context, DeviceType type) {
        super(context, AirDataConfig.GpsMapDataFiles.Map.VERSION.getLocalFile(context, true, type),
                AirDataConfig.GpsMapDataFiles.Map.VERSION.getLocalFile(context, false, type), KEY_MAP_VERSION, KEY_TZ_DST_TBL_VERSION);
    }

    /**
     * Reads the version of the GPS map data, the newer of the preset and the download.
     *
     * @param context the context
     * @param type device type
     * @return the version, null if neither file exists
     */
    public static MapVersion load(Context context, DeviceType type) {
        MapVersion version = new MapVersion(context, type);
        return version.isLoaded() ? version : null;
    }

    /**
     * Returns the version of the map.
     *
     * @return version ({@code map_version}), -1 if unknown
     */
    public int getMapVersion() {
        return getInt(KEY_MAP_VERSION);
    }

    /**
     * Returns the version of the time zone and DST table of the map.
     *
     * @return version ({@code tz_dst_tbl_version}), -1 if unknown
     */
    public int getTzDstTblVersion() {
        return getInt(KEY_TZ_DST_TBL_VERSION);
    }
}
