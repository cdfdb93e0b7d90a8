package com.dradania.casiolib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

/**
 * Settings and small state of one watch, kept in a shared preferences file of its own named
 * {@value #PREFS_NAME_PREFIX} and the watch's address.
 */
public final class CasioLibWatchPrefs {

    /** Start of the name of each watch's shared preferences file. */
    static final String PREFS_NAME_PREFIX = "casiolib_watch_prefs_";

    private static final String KEY_NOTIFICATION_MANAGER_LAST_UPDATE_WATCH_TIME = "notification_manager_last_update_watch_time";
    private static final String KEY_NOTIFICATION_MANAGER_VALUE = "notification_manager_value";

    private final SharedPreferences mPrefs;

    private CasioLibWatchPrefs(final SharedPreferences prefs) {
        mPrefs = prefs;
    }

    /**
     * @param context a context of the app
     * @param address address of the watch
     * @return the settings of that watch
     */
    public static CasioLibWatchPrefs getInstance(final Context context, final String address) {
        return new CasioLibWatchPrefs(context.getSharedPreferences(PREFS_NAME_PREFIX + address, Context.MODE_PRIVATE));
    }

    /**
     * @return post time of the newest notification sent to the watch, 0 before the first
     */
    public long getNotificationManagerLastUpdateWatchTime() {
        return mPrefs.getLong(KEY_NOTIFICATION_MANAGER_LAST_UPDATE_WATCH_TIME, 0);
    }

    public void setNotificationManagerLastUpdateWatchTime(final long time) {
        mPrefs.edit().putLong(KEY_NOTIFICATION_MANAGER_LAST_UPDATE_WATCH_TIME, time).apply();
    }

    /**
     * @return the watch's notification manager value as last saved, {@code null} before the first
     */
    public byte[] getNotificationManagerValue() {
        final String value = mPrefs.getString(KEY_NOTIFICATION_MANAGER_VALUE, null);
        return value == null ? null : Base64.decode(value, Base64.NO_WRAP);
    }

    public void setNotificationManagerValue(final byte[] value) {
        mPrefs.edit().putString(KEY_NOTIFICATION_MANAGER_VALUE,
                value == null ? null : Base64.encodeToString(value, Base64.NO_WRAP)).apply();
    }
}
