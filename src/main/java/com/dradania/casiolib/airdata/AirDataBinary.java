package com.dradania.casiolib.airdata;

import android.content.Context;

import java.io.File;

/**
 * A data file of one kind of air data: the bytes written to the watch as they are.
 */
public abstract class AirDataBinary {
    private final byte[] mData;

    /**
     * Reads the data file.
     *
     * @param context the context
     * @param usePreset {@code true} to read the preset in the assets
     * @param file the file (asset path for the preset)
     */
    protected AirDataBinary(Context context, boolean usePreset, File file) {
        mData = AirDataVersion.loadBytes(context, usePreset, file);
    }

    /**
     * Returns whether the data file was read.
     *
     * @return {@code true} if read
     */
    protected boolean isLoaded() {
        return mData != null;
    }

    /**
     * Returns the data.
     *
     * @return data
     */
    public byte[] getData() {
        return mData;
    }
}
