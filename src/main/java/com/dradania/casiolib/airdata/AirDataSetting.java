package com.dradania.casiolib.airdata;

import android.content.Context;

import java.io.File;
import java.util.Properties;

/**
 * A setting file of one kind of air data, in the {@code key=value} form of {@link Properties}:
 * {@code enable} (1 to write the data to the watch), {@code file} (name of the data file beside
 * it), {@code length} (bytes sent to the watch), {@code acceptor1} and {@code acceptor2} (the
 * watch's receivers of the data).
 */
public abstract class AirDataSetting {
    private final Properties mProperties;

    /**
     * Reads the setting file.
     *
     * @param context the context
     * @param usePreset {@code true} to read the preset in the assets
     * @param file the file (asset path for the preset)
     */
    protected AirDataSetting(Context context, boolean usePreset, File file) {
        mProperties = AirDataVersion.loadProperties(context, usePreset, file);
    }

    /**
     * Returns whether the setting file was read.
     *
     * @return {@code true} if read
     */
    protected boolean isLoaded() {
        return mProperties != null;
    }

    /**
     * Returns a text of the setting file.
     *
     * @param key key
     * @return value, null if missing
     */
    protected String getString(String key) {
        return mProperties.getProperty(key);
    }

    /**
     * Returns a number of the setting file.
     *
     * @param key key
     * @return value, -1 if missing
     */
    protected int getInt(String key) {
        return AirDataVersion.getInt(mProperties, key);
    }

    /**
     * Returns whether the data is to be written to the watch.
     *
     * @return {@code true} if enabled
     */
    public boolean isEnable() {
        return getInt("enable") == 1;
    }

    /**
     * Returns the name of the data file.
     *
     * @return file name, null if missing
     */
    public String getFileName() {
        return getString("file");
    }

    /**
     * Returns the number of bytes sent to the watch.
     *
     * @return data length
     */
    public long getDataLength() {
        return getInt("length");
    }

    /**
     * Returns the first receiver of the data on the watch.
     *
     * @return acceptor
     */
    public int getAcceptor1() {
        return getInt("acceptor1");
    }

    /**
     * Returns the second receiver of the data on the watch.
     *
     * @return acceptor
     */
    public int getAcceptor2() {
        return getInt("acceptor2");
    }
}
