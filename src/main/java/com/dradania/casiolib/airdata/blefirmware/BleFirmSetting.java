package com.dradania.casiolib.airdata.blefirmware;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataSetting;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;

/**
 * Setting file of the BLE firmware data ({@link AirDataConfig.BleFirmwareDataFiles.BleFirm#SETTING}).
 */
public final class BleFirmSetting extends AirDataSetting {
    private BleFirmSetting(Context context, boolean usePreset, DeviceType type) {
        super(context, usePreset, AirDataConfig.BleFirmwareDataFiles.BleFirm.SETTING.getLocalFile(context, usePreset, type));
    }

    /**
     * Reads the setting of the BLE firmware data.
     *
     * @param context the context
     * @param usePreset {@code true} for the preset in the assets, {@code false} for the download
     * @param type device type
     * @return the setting, null if the file is missing
     */
    public static BleFirmSetting load(Context context, boolean usePreset, DeviceType type) {
        BleFirmSetting setting = new BleFirmSetting(context, usePreset, type);
        return setting.isLoaded() ? setting : null;
    }

    /**
     * Returns whether the firmware is written before the watch software.
     *
     * @return {@code true} if written before ({@code write_before_watch_soft=1})
     */
    public boolean isWriteBeforeWatchSoft() {
        return getInt("write_before_watch_soft") == 1;
    }
}
