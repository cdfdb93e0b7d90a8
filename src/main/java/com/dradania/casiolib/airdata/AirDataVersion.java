package com.dradania.casiolib.airdata;

import android.content.Context;

import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A version file of one kind of air data, in the plain {@code key=value} form of
 * {@link Properties} ({@code version=3}).
 * <p>
 * The app carries a preset copy of each file in its assets (under the test root of
 * {@link AirDataConfig}), and the server check downloads newer copies into the app's files. The
 * newer of the two is used; on a tie the preset wins. {@link #isUsePreset()} then tells the
 * setting and data loaders which of the two places to read.
 */
public abstract class AirDataVersion {
    /** Key of the version number. */
    public static final String KEY_VERSION = "version";

    private final Properties mProperties;
    private final boolean mUsePreset;

    /**
     * Reads the preset and the downloaded file and keeps the newer.
     *
     * @param context the context
     * @param presetFile asset path of the preset file
     * @param downloadFile downloaded file
     * @param keys the version keys compared, all of which must be newer for the download to win
     */
    protected AirDataVersion(Context context, File presetFile, File downloadFile, String... keys) {
        Properties preset = loadProperties(context, true, presetFile);
        Properties download = loadProperties(context, false, downloadFile);
        boolean usePreset = (download == null);
        if (preset != null && download != null) {
            for (String key : keys) {
                if (getInt(preset, key) >= getInt(download, key)) {
                    usePreset = true;
                    break;
                }
            }
        }
        mUsePreset = usePreset;
        mProperties = usePreset ? preset : download;
    }

    /**
     * Returns whether a version file was read.
     *
     * @return {@code true} if read
     */
    protected boolean isLoaded() {
        return mProperties != null;
    }

    /**
     * Returns the version of the data the app holds.
     *
     * @return version, -1 if unknown
     */
    public int getAppVersion() {
        return getInt(KEY_VERSION);
    }

    /**
     * Returns whether the preset files in the assets are used rather than the downloaded ones.
     *
     * @return {@code true} for the preset files
     */
    public boolean isUsePreset() {
        return mUsePreset;
    }

    /**
     * Returns a number of the version file.
     *
     * @param key key
     * @return value, -1 if missing or not a number
     */
    protected int getInt(String key) {
        return getInt(mProperties, key);
    }

    /**
     * Returns a number of a {@code key=value} file.
     *
     * @param properties values, may be null
     * @param key key
     * @return value, -1 if missing or not a number
     */
    public static int getInt(Properties properties, String key) {
        String value = (properties == null) ? null : properties.getProperty(key);
        if (value == null) {
            return -1;
        }
        try {
            return Integer.decode(value.trim());
        } catch (NumberFormatException e) {
            Log.w(Log.Tag.OTHER, "Unknown value:" + key + "=" + value);
            return -1;
        }
    }

    /**
     * Reads a {@code key=value} file from the assets or the file system.
     *
     * @param context the context
     * @param isPreset {@code true} to read the asset of that path
     * @param file path
     * @return values, null if the file is missing or unreadable
     */
    public static Properties loadProperties(Context context, boolean isPreset, File file) {
        InputStream in = null;
        try {
            in = isPreset ? context.getAssets().open(file.getPath()) : new FileInputStream(file);
            Properties properties = new Properties();
            properties.load(in);
            return properties;
        } catch (IOException e) {
            Log.d(Log.Tag.OTHER, "loadProperties() not found. file=" + file + ", preset=" + isPreset);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Reads a whole file from the assets or the file system.
     *
     * @param context the context
     * @param isPreset {@code true} to read the asset of that path
     * @param file path
     * @return bytes, null if the file is missing or unreadable
     */
    public static byte[] loadBytes(Context context, boolean isPreset, File file) {
        InputStream in = null;
        try {
            in = isPreset ? context.getAssets().open(file.getPath()) : new FileInputStream(file);
            return in.readAllBytes();
        } catch (IOException e) {
            Log.d(Log.Tag.OTHER, "loadBytes() not found. file=" + file + ", preset=" + isPreset);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                Log.w(Log.Tag.OTHER, "catch:", e);
            }
        }
    }
}
