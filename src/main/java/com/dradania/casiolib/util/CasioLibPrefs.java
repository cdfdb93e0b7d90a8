/*
 * Keeps the library's settings and small pieces of state in one private shared preferences file,
 * through static getters and, for some keys, setters. Each accessor opens the file through
 * getPrefs, so the class holds no state of its own, and every reader sees whatever the last write
 * put in the platform's in-memory copy. When nothing is stored, a getter returns a fixed default,
 * or, for the three privacy getters that take one, a default the caller passes in. Setters write
 * with apply, which changes memory at once and the disk later. Some keys are built at call time: a
 * use_ prefix for the BLE test switches, a watch address for altitude correction, and an enum name
 * for the transfer debug modes.
 */
package com.dradania.casiolib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;

import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.ble.common.BleConstants;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The library's settings and small state, kept in the shared preferences file
 * {@value #PREFS_NAME}. Each getter answers its default until the matching setter has stored a
 * value.
 */
public final class CasioLibPrefs {

    /** Name of the shared preferences file of the library. */
    static final String PREFS_NAME = "casiolib_prefs";

    /** Prefix of the switches that turn a fixed BLE parameter on. */
    private static final String KEY_USE_PREFIX = "use_";

    /**
     * These strings are the names under which values sit in the stored file. Renaming one strands
     * the value saved under the old name, and the getter quietly falls back to its default. Each
     * key holds a single type, so reading it with a getter of a different type throws
     * ClassCastException.
     */
    private static final String KEY_AIR_DATA_SERVER_ACCESS_FAILED_COUNT = "air_data_server_access_failed_count";
    private static final String KEY_AIR_DATA_SERVER_ACCESS_TIME = "air_data_server_access_time";
    private static final String KEY_AIR_DATA_SERVER_LAST_ACCESS_TIME = "air_data_server_last_access_time";
    private static final String KEY_AIR_DATA_SERVER_NEXT_ACCESS_TIME = "air_data_server_next_access_time";
    private static final String KEY_AIR_DATA_WRITE_CONVOY_DATA_INTERVAL = "air_data_write_convoy_data_interval";
    private static final String KEY_APP_CONTROL_NAME = "app_control_name";
    private static final String KEY_APP_VERSION = "app_version";
    private static final String KEY_CLEAR_APP_PAIRING = "clear_app_pairing";
    private static final String KEY_CLEAR_OS_PAIRING = "clear_os_pairing";
    private static final String KEY_ENABLED_CALENDAR_NOTIFICATION = "enabled_calendar_notification";
    private static final String KEY_GLOBAL_TIME_SYNC_ENABLED = "global_time_sync_enabled";
    private static final String KEY_GLOBAL_TIME_SYNC_TEST_ENABLED = "global_time_sync_test_enabled";
    private static final String KEY_HT_LOCATION_LATITUDE = "ht_location_latitude";
    private static final String KEY_HT_LOCATION_LONGITUDE = "ht_location_longitude";
    private static final String KEY_HT_LOCATION_TIMESTAMP = "ht_location_timestamp";
    private static final String KEY_LINK_LOSS_ALERT_LEVEL = "link_loss_alert_level";
    private static final String KEY_LOCATION_AND_HEIGHT_ALTITUDE_REQUIRED = "location_and_height_altitude_required";
    private static final String KEY_LOCATION_AND_HEIGHT_COST_ALLOWED = "location_and_height_cost_allowed";
    private static final String KEY_LOCATION_AND_HEIGHT_HORIZONTAL_ACCURACY = "location_and_height_horizontal_accuracy";
    private static final String KEY_LOCATION_AND_HEIGHT_HORIZONTAL_ACCURACY_FILTER = "location_and_height_horizontal_accuracy_filter";
    private static final String KEY_LOCATION_AND_HEIGHT_KALMAN_FILTER = "location_and_height_kalman_filter";
    private static final String KEY_LOCATION_AND_HEIGHT_MINIMUM_DISTANCE = "location_and_height_minimum_distance";
    private static final String KEY_LOCATION_AND_HEIGHT_MINIMUM_TIME = "location_and_height_minimum_time";
    private static final String KEY_LOCATION_AND_HEIGHT_POWER_REQUIREMENT = "location_and_height_power_requirement";
    private static final String KEY_LOCATION_AND_HEIGHT_TIME_FILTER = "location_and_height_time_filter";
    private static final String KEY_LOCATION_AND_HEIGHT_TIMEOUT = "location_and_height_timeout";
    /**
     * The trailing underscore is there because getLocationAndHeightUseAutoCorrectAltitude appends
     * a watch's address to this key. Each watch therefore gets a switch of its own.
     */
    private static final String KEY_LOCATION_AND_HEIGHT_USE_AUTO_CORRECT_ALTITUDE = "location_and_height_use_auto_correct_altitude_";
    private static final String KEY_LOCATION_AND_HEIGHT_VERTICAL_ACCURACY_FILTER = "location_and_height_vertical_accuracy_filter";
    private static final String KEY_LOCATION_AND_HEIGHT_TEST_CALCULATES_LOCATION = "location_and_height_test_calculates_location";
    private static final String KEY_LOCATION_AND_HEIGHT_TEST_CALCULATES_LOCATION_AZIMUTH = "location_and_height_test_calculates_location_azimuth";
    private static final String KEY_LOCATION_AND_HEIGHT_TEST_CALCULATES_LOCATION_DISTANCE = "location_and_height_test_calculates_location_distance";
    /**
     * This key is used twice. Bare, it holds the test altitude value. With "_enabled" appended, it
     * holds the switch that says whether that value is used.
     */
    private static final String KEY_LOCATION_AND_HEIGHT_TEST_CORRECT_ALTITUDE = "location_and_height_test_correct_altitude";
    private static final String KEY_LOCATION_AND_HEIGHT_TEST_PRESERVATION_LOCATION = "location_and_height_test_preservation_location";
    private static final String KEY_LOCATION_AND_HEIGHT_TEST_PRESERVATION_LOCATION_LATITUDE = "location_and_height_test_preservation_location_latitude";
    private static final String KEY_LOCATION_AND_HEIGHT_TEST_PRESERVATION_LOCATION_LONGITUDE = "location_and_height_test_preservation_location_longitude";
    private static final String KEY_NAME_OF_APPLICATION = "name_of_application";
    private static final String KEY_NOTIFICATION_WRITE_DATA_INTERVAL = "notification_write_data_interval";
    private static final String KEY_OS_PAIRING_DEVICE_SET = "os_pairing_device_set";
    private static final String KEY_PRIVACY_SETTING_ANSWERED = "privacy_setting_answered";
    private static final String KEY_PRIVACY_SETTING_MANDATORY = "privacy_setting_mandatory";
    private static final String KEY_PRIVACY_SETTING_OPTION_ADOBE_ANALYTICS = "privacy_setting_option_adobe_analytics";
    private static final String KEY_PRIVACY_SETTING_OPTION_GOOGLE_ANALYTICS = "privacy_setting_option_google_analytics";
    private static final String KEY_RESTRICT_MULTI_CONNECTION = "restrict_multi_connection";
    private static final String KEY_STOPWATCH_UNIT = "stopwatch_unit";
    private static final String KEY_USE_AUTO_CONNECT = "use_auto_connect";
    private static final String KEY_USE_DEMO_RUN_LOCATION = "use_demo_run_location";
    private static final String KEY_WATCH_DATA_LOG_AUTO_TRANSMIT_ENABLED = "watch_data_log_auto_transmit_enabled";

    /** Unit of the stopwatch's lap distances until the user picks one. */
    private static final String DEFAULT_STOPWATCH_UNIT = "km";
    /** Longest wait for a location fix, in milliseconds. */
    private static final long DEFAULT_LOCATION_AND_HEIGHT_TIMEOUT = 30 * 1000;
    /** Oldest fix that the location filter lets through, in milliseconds. */
    private static final long DEFAULT_LOCATION_AND_HEIGHT_TIME_FILTER = 60 * 1000;
    /** Worst horizontal accuracy that the location filter lets through, in meters. */
    private static final int DEFAULT_LOCATION_AND_HEIGHT_HORIZONTAL_ACCURACY_FILTER = 100;

    /**
     * Only static accessors are offered, so no instance is ever needed.
     */
    private CasioLibPrefs() {
    }

    /**
     * The file is opened on each call instead of being kept in a field. The platform hands back
     * one shared instance per file name within a process, so a value put with apply is visible to
     * the next getter at once. MODE_PRIVATE keeps the file to this app.
     */
    private static SharedPreferences getPrefs(final Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Forgets every setting, as the user's request to delete the library's data asks.
     *
     * @param context a context of the app
     */
    public static void deleteAllData(final Context context) {
        // Removes every key in the file, including the per-watch, use_-prefixed and per-data-type
        // ones. Afterwards each getter returns its default again, so the next isNewAppVersion call
        // reports a new version and isPrivacySettingAnswered reads false.
        getPrefs(context).edit().clear().apply();
    }

    // Air data server.

    public static int getAirDataServerAccessFailedCount(final Context context) {
        // Returns 0 until a count is stored. The setter stores any int as given, with no bounds or
        // increment of its own.
        return getPrefs(context).getInt(KEY_AIR_DATA_SERVER_ACCESS_FAILED_COUNT, 0);
    }

    public static void setAirDataServerAccessFailedCount(final Context context, final int count) {
        getPrefs(context).edit().putInt(KEY_AIR_DATA_SERVER_ACCESS_FAILED_COUNT, count).apply();
    }

    /**
     * @return the moment of the month at which the server is checked, in seconds from the start of
     *         the month; 0 until one is drawn
     */
    public static int getAirDataServerAccessTime(final Context context) {
        // The value fits easily in an int: a 31-day month is 31 × 86,400 = 2,678,400 seconds.
        return getPrefs(context).getInt(KEY_AIR_DATA_SERVER_ACCESS_TIME, 0);
    }

    public static void setAirDataServerAccessTime(final Context context, final int seconds) {
        getPrefs(context).edit().putInt(KEY_AIR_DATA_SERVER_ACCESS_TIME, seconds).apply();
    }

    /**
     * @return time of the last check of the server in milliseconds, 0 before the first
     */
    public static long getAirDataServerLastAccessTime(final Context context) {
        // Returns a long in milliseconds. The value 0 stands in for "never checked", so a time of
        // exactly 0 cannot be told apart from that.
        return getPrefs(context).getLong(KEY_AIR_DATA_SERVER_LAST_ACCESS_TIME, 0);
    }

    public static void setAirDataServerLastAccessTime(final Context context, final long time) {
        getPrefs(context).edit().putLong(KEY_AIR_DATA_SERVER_LAST_ACCESS_TIME, time).apply();
    }

    public static void setAirDataServerNextAccessTime(final Context context, final long time) {
        getPrefs(context).edit().putLong(KEY_AIR_DATA_SERVER_NEXT_ACCESS_TIME, time).apply();
    }

    /**
     * @return pause between two convoy writes of air data to the watch, in milliseconds
     */
    public static int getAirDataWriteConvoyDataInterval(final Context context) {
        // Returns 0 until a value is stored. This class has no setter for the key.
        return getPrefs(context).getInt(KEY_AIR_DATA_WRITE_CONVOY_DATA_INTERVAL, 0);
    }

    // Application names.

    /**
     * @return name of the application that the watch's keys control, {@code null} when none
     */
    public static String getAppControlName(final Context context) {
        // The null default keeps "never set" apart from any stored name. Passing null to the
        // setter removes the key, so this getter goes back to null.
        return getPrefs(context).getString(KEY_APP_CONTROL_NAME, null);
    }

    public static void setAppControlName(final Context context, final String name) {
        getPrefs(context).edit().putString(KEY_APP_CONTROL_NAME, name).apply();
    }

    /**
     * @return name that this application gives the watch; empty when none is set
     */
    public static String getNameOfApplication(final Context context) {
        return getPrefs(context).getString(KEY_NAME_OF_APPLICATION, "");
    }

    /**
     * @param name the name, or {@code null} to clear it
     */
    public static void setNameOfApplication(final Context context, final String name) {
        // Passing null to putString removes the key, so the getter falls back to its default.
        getPrefs(context).edit().putString(KEY_NAME_OF_APPLICATION, name).apply();
    }

    /**
     * Tells whether the app runs in a version other than at the last call, and remembers the
     * running one. The first run counts as a new version.
     *
     * @return {@code true} when the version changed
     */
    public static boolean isNewAppVersion(final Context context) {
        String version;
        try {
            // Flags of 0 ask for no extra package details, because only the version name and code
            // are read.
            final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Joins the name and the long code. For example, name "2.1" with code 45 gives
            // "2.1/45", so a build that changes only the code, or only the name, still counts as a
            // new version.
            version = info.versionName + "/" + info.getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            // The fallback stops the method from throwing. The fallback string is then compared
            // and stored like a real version, so a lookup that keeps failing reports a change only
            // once.
            version = "";
        }
        final SharedPreferences prefs = getPrefs(context);
        // Before the first call nothing is stored and the lookup gives null. equals(null) is
        // false, so the first run reports true, and calling equals on the non-null version side
        // avoids a NullPointerException.
        final boolean isNew = !version.equals(prefs.getString(KEY_APP_VERSION, null));
        if (isNew) {
            // The version is written only when it changed, so a second call in the same run
            // returns false. The first caller to ask gets the true answer, and later calls do not.
            prefs.edit().putString(KEY_APP_VERSION, version).apply();
        }
        return isNew;
    }

    // Connection.

    public static boolean isUseAutoConnect(final Context context) {
        // Defaults to true: auto connect stays on until a stored value turns it off.
        return getPrefs(context).getBoolean(KEY_USE_AUTO_CONNECT, true);
    }

    public static boolean isRestrictMultiConnection(final Context context) {
        // Defaults to false: multiple connections are not restricted unless a stored value says
        // so.
        return getPrefs(context).getBoolean(KEY_RESTRICT_MULTI_CONNECTION, false);
    }

    public static BleConstants.AlertLevel getLinkLossAlertLevel(final Context context) {
        // The level is stored as the enum constant's name, with MILD_ALERT as the default. If the
        // stored string names no constant, for example after a constant is renamed, valueOf throws
        // IllegalArgumentException.
        return BleConstants.AlertLevel.valueOf(
                getPrefs(context).getString(KEY_LINK_LOSS_ALERT_LEVEL, BleConstants.AlertLevel.MILD_ALERT.name()));
    }

    public static boolean isClearAppPairing(final Context context) {
        // Both clear-pairing flags default to false and are kept apart from each other. Once set,
        // a flag stays true until its setter stores false or deleteAllData runs.
        return getPrefs(context).getBoolean(KEY_CLEAR_APP_PAIRING, false);
    }

    public static void setClearAppPairing(final Context context, final boolean clear) {
        getPrefs(context).edit().putBoolean(KEY_CLEAR_APP_PAIRING, clear).apply();
    }

    public static boolean isClearOsPairing(final Context context) {
        return getPrefs(context).getBoolean(KEY_CLEAR_OS_PAIRING, false);
    }

    public static void setClearOsPairing(final Context context, final boolean clear) {
        getPrefs(context).edit().putBoolean(KEY_CLEAR_OS_PAIRING, clear).apply();
    }

    /**
     * @return addresses of the watches paired in the phone's settings at the last look
     */
    public static Set<String> getOsPairingDeviceSet(final Context context) {
        // The platform returns its own cached set, which must not be changed. Copying it into a
        // new HashSet lets callers edit the result freely. The empty-set default means the result
        // is never null.
        return new HashSet<>(getPrefs(context).getStringSet(KEY_OS_PAIRING_DEVICE_SET, Collections.<String>emptySet()));
    }

    public static void setOsPairingDeviceSet(final Context context, final Set<String> addresses) {
        // The set is also copied on the way in, so later changes to the caller's set do not reach
        // the stored one. A null argument makes the HashSet constructor throw
        // NullPointerException.
        getPrefs(context).edit().putStringSet(KEY_OS_PAIRING_DEVICE_SET, new HashSet<>(addresses)).apply();
    }

    // Time.

    public static boolean isGlobalTimeSyncEnabled(final Context context) {
        // Defaults to true: global time sync is on until a stored value turns it off. The test
        // switch below defaults to false.
        return getPrefs(context).getBoolean(KEY_GLOBAL_TIME_SYNC_ENABLED, true);
    }

    public static boolean isGlobalTimeSyncTestEnabled(final Context context) {
        return getPrefs(context).getBoolean(KEY_GLOBAL_TIME_SYNC_TEST_ENABLED, false);
    }

    /**
     * @return time of the location kept for the watch's home time and radio information, 0 when
     *         none is kept
     */
    public static long getTimestampForHTLocationAndRadioInformation(final Context context) {
        // This timestamp is stored apart from the coordinates written by
        // setLocationForHTLocationAndRadioInformation. The two may come from separate calls, so a
        // nonzero time does not by itself show that coordinates are stored.
        return getPrefs(context).getLong(KEY_HT_LOCATION_TIMESTAMP, 0);
    }

    public static void setTimestampForHTLocationAndRadioInformation(final Context context, final long time) {
        getPrefs(context).edit().putLong(KEY_HT_LOCATION_TIMESTAMP, time).apply();
    }

    public static void setLocationForHTLocationAndRadioInformation(final Context context, final Location location) {
        // Latitude and longitude are stored as strings because shared preferences offer no double
        // type, and a float would lose precision. String.valueOf(double) reads back exactly
        // through Double.parseDouble. Both keys go through one editor, so they are applied
        // together. The location must be non-null.
        getPrefs(context).edit()
                .putString(KEY_HT_LOCATION_LATITUDE, String.valueOf(location.getLatitude()))
                .putString(KEY_HT_LOCATION_LONGITUDE, String.valueOf(location.getLongitude()))
                .apply();
    }

    // Phone services and watch data.

    public static boolean isEnabledCalendarNotification(final Context context) {
        return getPrefs(context).getBoolean(KEY_ENABLED_CALENDAR_NOTIFICATION, false);
    }

    /**
     * @return pause between two notification writes to the watch, in milliseconds
     */
    public static int getNotificationWriteDataInterval(final Context context) {
        // Returns 0 until a value is stored. This class has no setter for the key.
        return getPrefs(context).getInt(KEY_NOTIFICATION_WRITE_DATA_INTERVAL, 0);
    }

    public static String getStopwatchUnit(final Context context) {
        // Returns "km" until a unit is stored. A stored unit is returned as it is, without any
        // check.
        return getPrefs(context).getString(KEY_STOPWATCH_UNIT, DEFAULT_STOPWATCH_UNIT);
    }

    public static boolean isWatchDataLogAutoTransmitEnabled(final Context context) {
        // Defaults to true, so log auto transmit is on unless a stored value turns it off.
        return getPrefs(context).getBoolean(KEY_WATCH_DATA_LOG_AUTO_TRANSMIT_ENABLED, true);
    }

    public static boolean isUseDemoRunLocation(final Context context) {
        return getPrefs(context).getBoolean(KEY_USE_DEMO_RUN_LOCATION, false);
    }

    // Privacy.

    public static boolean isPrivacySettingAnswered(final Context context) {
        // Reads false until setPrivacySettingAnswered stores true.
        return getPrefs(context).getBoolean(KEY_PRIVACY_SETTING_ANSWERED, false);
    }

    public static void setPrivacySettingAnswered(final Context context, final boolean answered) {
        getPrefs(context).edit().putBoolean(KEY_PRIVACY_SETTING_ANSWERED, answered).apply();
    }

    public static boolean isEnablePrivacySettingMandatory(final Context context, final boolean defaultValue) {
        // The caller supplies the default, so while nothing is stored the answer depends on the
        // call site. Once the setter has stored a value, defaultValue is ignored. The two option
        // getters below follow the same rule.
        return getPrefs(context).getBoolean(KEY_PRIVACY_SETTING_MANDATORY, defaultValue);
    }

    public static void setEnablePrivacySettingMandatory(final Context context, final boolean enable) {
        getPrefs(context).edit().putBoolean(KEY_PRIVACY_SETTING_MANDATORY, enable).apply();
    }

    public static boolean isEnablePrivacySettingOptionAdobeAnalytics(final Context context, final boolean defaultValue) {
        return getPrefs(context).getBoolean(KEY_PRIVACY_SETTING_OPTION_ADOBE_ANALYTICS, defaultValue);
    }

    public static void setEnablePrivacySettingOptionAdobeAnalytics(final Context context, final boolean enable) {
        getPrefs(context).edit().putBoolean(KEY_PRIVACY_SETTING_OPTION_ADOBE_ANALYTICS, enable).apply();
    }

    public static boolean isEnablePrivacySettingOptionGoogleAnalytics(final Context context, final boolean defaultValue) {
        return getPrefs(context).getBoolean(KEY_PRIVACY_SETTING_OPTION_GOOGLE_ANALYTICS, defaultValue);
    }

    public static void setEnablePrivacySettingOptionGoogleAnalytics(final Context context, final boolean enable) {
        getPrefs(context).edit().putBoolean(KEY_PRIVACY_SETTING_OPTION_GOOGLE_ANALYTICS, enable).apply();
    }

    // Location and height.

    public static long getLocationAndHeightTimeout(final Context context) {
        // Returns 30 × 1000 = 30,000 ms, or 30 seconds, until a timeout is stored.
        return getPrefs(context).getLong(KEY_LOCATION_AND_HEIGHT_TIMEOUT, DEFAULT_LOCATION_AND_HEIGHT_TIMEOUT);
    }

    public static long getLocationAndHeightMinimumTime(final Context context) {
        // Returns 0 until a value is stored, and so does the minimum distance below.
        return getPrefs(context).getLong(KEY_LOCATION_AND_HEIGHT_MINIMUM_TIME, 0);
    }

    public static int getLocationAndHeightMinimumDistance(final Context context) {
        return getPrefs(context).getInt(KEY_LOCATION_AND_HEIGHT_MINIMUM_DISTANCE, 0);
    }

    public static boolean getLocationAndHeightAltitudeRequired(final Context context) {
        // Defaults to true: altitude is asked for unless a stored value says otherwise. Cost
        // allowed, below, defaults to false.
        return getPrefs(context).getBoolean(KEY_LOCATION_AND_HEIGHT_ALTITUDE_REQUIRED, true);
    }

    public static boolean getLocationAndHeightCostAllowed(final Context context) {
        return getPrefs(context).getBoolean(KEY_LOCATION_AND_HEIGHT_COST_ALLOWED, false);
    }

    /**
     * @return one of Criteria's ACCURACY_* values
     */
    public static int getLocationAndHeightHorizontalAccuracy(final Context context) {
        // Defaults to Criteria.ACCURACY_HIGH. A stored value is returned without checking that it
        // is one of the ACCURACY_* constants.
        return getPrefs(context).getInt(KEY_LOCATION_AND_HEIGHT_HORIZONTAL_ACCURACY, Criteria.ACCURACY_HIGH);
    }

    /**
     * @return one of Criteria's POWER_* values
     */
    public static int getLocationAndHeightPowerRequirement(final Context context) {
        return getPrefs(context).getInt(KEY_LOCATION_AND_HEIGHT_POWER_REQUIREMENT, Criteria.POWER_HIGH);
    }

    /**
     * @return oldest fix let through in milliseconds, Long.MIN_VALUE for no limit
     */
    public static long getLocationAndHeightTimeFilter(final Context context) {
        // Returns 60 × 1000 = 60,000 ms, or one minute, until a value is stored.
        return getPrefs(context).getLong(KEY_LOCATION_AND_HEIGHT_TIME_FILTER, DEFAULT_LOCATION_AND_HEIGHT_TIME_FILTER);
    }

    /**
     * @return worst horizontal accuracy let through in meters, Integer.MIN_VALUE for no limit
     */
    public static int getLocationAndHeightHorizontalAccuracyFilter(final Context context) {
        // Defaults to 100 m, so the horizontal filter is active from the start. The vertical
        // filter below is inactive until a value is stored.
        return getPrefs(context).getInt(KEY_LOCATION_AND_HEIGHT_HORIZONTAL_ACCURACY_FILTER,
                DEFAULT_LOCATION_AND_HEIGHT_HORIZONTAL_ACCURACY_FILTER);
    }

    /**
     * @return worst vertical accuracy let through in meters, Integer.MIN_VALUE for no limit
     */
    public static int getLocationAndHeightVerticalAccuracyFilter(final Context context) {
        // The Integer.MIN_VALUE default means the vertical filter sets no limit until a value is
        // stored.
        return getPrefs(context).getInt(KEY_LOCATION_AND_HEIGHT_VERTICAL_ACCURACY_FILTER, Integer.MIN_VALUE);
    }

    public static boolean getLocationAndHeightKalmanFilter(final Context context) {
        return getPrefs(context).getBoolean(KEY_LOCATION_AND_HEIGHT_KALMAN_FILTER, false);
    }

    /**
     * @param address address of the watch
     * @return {@code true} when that watch's altimeter is corrected from location fixes
     */
    public static boolean getLocationAndHeightUseAutoCorrectAltitude(final Context context, final String address) {
        // The key is built by appending the watch's address, so each watch gets its own switch. A
        // watch with nothing stored reads false. All of these switches share the one file, so
        // deleteAllData resets them together.
        return getPrefs(context).getBoolean(KEY_LOCATION_AND_HEIGHT_USE_AUTO_CORRECT_ALTITUDE + address, false);
    }

    // Location and height: fixed values for tests on a device.

    public static boolean getLocationAndHeightUseTestCalculatesLocation(final Context context) {
        // Each test value below reads as off or 0 until something is stored. The distance is read
        // as a long and the azimuth as an int.
        return getPrefs(context).getBoolean(KEY_LOCATION_AND_HEIGHT_TEST_CALCULATES_LOCATION, false);
    }

    public static long getLocationAndHeightTestCalculatesLocationDistance(final Context context) {
        return getPrefs(context).getLong(KEY_LOCATION_AND_HEIGHT_TEST_CALCULATES_LOCATION_DISTANCE, 0);
    }

    public static int getLocationAndHeightTestCalculatesLocationAzimuth(final Context context) {
        return getPrefs(context).getInt(KEY_LOCATION_AND_HEIGHT_TEST_CALCULATES_LOCATION_AZIMUTH, 0);
    }

    public static boolean getLocationAndHeightUseTestCorrectAltitude(final Context context) {
        // Unlike the BLE group, which uses a use_ prefix, this switch sits under the base key with
        // "_enabled" appended, and the altitude sits under the bare base key.
        return getPrefs(context).getBoolean(KEY_LOCATION_AND_HEIGHT_TEST_CORRECT_ALTITUDE + "_enabled", false);
    }

    public static int getLocationAndHeightTestCorrectAltitude(final Context context) {
        return getPrefs(context).getInt(KEY_LOCATION_AND_HEIGHT_TEST_CORRECT_ALTITUDE, 0);
    }

    public static boolean getLocationAndHeightUseTestPreservationLocation(final Context context) {
        return getPrefs(context).getBoolean(KEY_LOCATION_AND_HEIGHT_TEST_PRESERVATION_LOCATION, false);
    }

    public static double getLocationAndHeightTestPreservationLocationLatitude(final Context context) {
        // Stored as a string. The default "0" parses to 0.0. A stored string that is not a number
        // makes parseDouble throw NumberFormatException, and the longitude getter below behaves
        // the same way.
        return Double.parseDouble(getPrefs(context).getString(KEY_LOCATION_AND_HEIGHT_TEST_PRESERVATION_LOCATION_LATITUDE, "0"));
    }

    public static double getLocationAndHeightTestPreservationLocationLongitude(final Context context) {
        return Double.parseDouble(getPrefs(context).getString(KEY_LOCATION_AND_HEIGHT_TEST_PRESERVATION_LOCATION_LONGITUDE, "0"));
    }

    // Fixed BLE parameters for tests on a device: each value is used only while its switch is on.

    public static boolean isUseAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertiseInterval(final Context context) {
        // Each BLE test setting is a pair: a boolean switch under "use_" plus the value's key, and
        // an int under the bare key. Both names are written out in full in every pair, so editing
        // one literal without the other splits the pair.
        return getPrefs(context).getBoolean(KEY_USE_PREFIX + "advertise_param_advertise_immediately_after_link_loss_advertise_interval", false);
    }

    public static int getAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertiseInterval(final Context context) {
        // This getter reads the value whether or not its switch is on, and returns 0 when nothing
        // is stored. Callers check the matching isUse method first.
        return getPrefs(context).getInt("advertise_param_advertise_immediately_after_link_loss_advertise_interval", 0);
    }

    public static boolean isUseAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertisingTime(final Context context) {
        return getPrefs(context).getBoolean(KEY_USE_PREFIX + "advertise_param_advertise_immediately_after_link_loss_advertising_time", false);
    }

    public static int getAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertisingTime(final Context context) {
        return getPrefs(context).getInt("advertise_param_advertise_immediately_after_link_loss_advertising_time", 0);
    }

    public static boolean isUseAdvertiseParamAfterSleepResetOrKeyFunctionAdvertiseInterval(final Context context) {
        return getPrefs(context).getBoolean(KEY_USE_PREFIX + "advertise_param_after_sleep_reset_or_key_function_advertise_interval", false);
    }

    public static int getAdvertiseParamAfterSleepResetOrKeyFunctionAdvertiseInterval(final Context context) {
        return getPrefs(context).getInt("advertise_param_after_sleep_reset_or_key_function_advertise_interval", 0);
    }

    public static boolean isUseAdvertiseParamAfterSleepResetOrKeyFunctionAdvertisingTime(final Context context) {
        return getPrefs(context).getBoolean(KEY_USE_PREFIX + "advertise_param_after_sleep_reset_or_key_function_advertising_time", false);
    }

    public static int getAdvertiseParamAfterSleepResetOrKeyFunctionAdvertisingTime(final Context context) {
        return getPrefs(context).getInt("advertise_param_after_sleep_reset_or_key_function_advertising_time", 0);
    }

    public static boolean isUseAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertiseInterval(final Context context) {
        return getPrefs(context).getBoolean(KEY_USE_PREFIX + "advertise_param_high_interval_advertisement_after_link_loss_advertise_interval", false);
    }

    public static int getAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertiseInterval(final Context context) {
        return getPrefs(context).getInt("advertise_param_high_interval_advertisement_after_link_loss_advertise_interval", 0);
    }

    public static boolean isUseAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertisingTime(final Context context) {
        return getPrefs(context).getBoolean(KEY_USE_PREFIX + "advertise_param_high_interval_advertisement_after_link_loss_advertising_time", false);
    }

    public static int getAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertisingTime(final Context context) {
        return getPrefs(context).getInt("advertise_param_high_interval_advertisement_after_link_loss_advertising_time", 0);
    }

    public static boolean isUseAdvertiseParamHighIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(final Context context) {
        return getPrefs(context).getBoolean(KEY_USE_PREFIX + "advertise_param_high_interval_advertisement_after_link_loss_frequency_to_advertise", false);
    }

    public static int getAdvertiseParamHighIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(final Context context) {
        return getPrefs(context).getInt("advertise_param_high_interval_advertisement_after_link_loss_frequency_to_advertise", 0);
    }

    public static boolean isUseAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertiseInterval(final Context context) {
        return getPrefs(context).getBoolean(KEY_USE_PREFIX + "advertise_param_low_interval_advertisement_after_link_loss_advertise_interval", false);
    }

    public static int getAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertiseInterval(final Context context) {
        return getPrefs(context).getInt("advertise_param_low_interval_advertisement_after_link_loss_advertise_interval", 0);
    }

    public static boolean isUseAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertisingTime(final Context context) {
        return getPrefs(context).getBoolean(KEY_USE_PREFIX + "advertise_param_low_interval_advertisement_after_link_loss_advertising_time", false);
    }

    public static int getAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertisingTime(final Context context) {
        return getPrefs(context).getInt("advertise_param_low_interval_advertisement_after_link_loss_advertising_time", 0);
    }

    public static boolean isUseAdvertiseParamLowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(final Context context) {
        return getPrefs(context).getBoolean(KEY_USE_PREFIX + "advertise_param_low_interval_advertisement_after_link_loss_frequency_to_advertise", false);
    }

    public static int getAdvertiseParamLowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(final Context context) {
        return getPrefs(context).getInt("advertise_param_low_interval_advertisement_after_link_loss_frequency_to_advertise", 0);
    }

    /**
     * This setting follows the same switch-and-value pattern, under its own pair of keys.
     */
    public static boolean isUseAdvertiseParamPeriodUntilSuspensionOfAutoAdvertise(final Context context) {
        return getPrefs(context).getBoolean(KEY_USE_PREFIX + "advertise_param_period_until_suspension_of_auto_advertise", false);
    }

    public static int getAdvertiseParamPeriodUntilSuspensionOfAutoAdvertise(final Context context) {
        return getPrefs(context).getInt("advertise_param_period_until_suspension_of_auto_advertise", 0);
    }

    public static boolean isUseAdvertiseParamRegularBeaconAdvertisementAdvertiseInterval(final Context context) {
        return getPrefs(context).getBoolean(KEY_USE_PREFIX + "advertise_param_regular_beacon_advertisement_advertise_interval", false);
    }

    public static int getAdvertiseParamRegularBeaconAdvertisementAdvertiseInterval(final Context context) {
        return getPrefs(context).getInt("advertise_param_regular_beacon_advertisement_advertise_interval", 0);
    }

    public static boolean isUseAdvertiseParamRegularBeaconAdvertisementAdvertisingTime(final Context context) {
        return getPrefs(context).getBoolean(KEY_USE_PREFIX + "advertise_param_regular_beacon_advertisement_advertising_time", false);
    }

    public static int getAdvertiseParamRegularBeaconAdvertisementAdvertisingTime(final Context context) {
        return getPrefs(context).getInt("advertise_param_regular_beacon_advertisement_advertising_time", 0);
    }

    /**
     * The connection parameters follow the same use_ switch pattern as the advertise parameters
     * above.
     */
    public static boolean isUseConnectionParamCommand(final Context context) {
        return getPrefs(context).getBoolean(KEY_USE_PREFIX + "connection_param_command", false);
    }

    /**
     * The getter returns 0 both when the value was never stored and when 0 was stored on purpose.
     * A caller cannot tell these apart, even when the switch is on.
     */
    public static int getConnectionParamCommand(final Context context) {
        return getPrefs(context).getInt("connection_param_command", 0);
    }

    public static boolean isUseConnectionParamConnLatency(final Context context) {
        return getPrefs(context).getBoolean(KEY_USE_PREFIX + "connection_param_conn_latency", false);
    }

    public static int getConnectionParamConnLatency(final Context context) {
        return getPrefs(context).getInt("connection_param_conn_latency", 0);
    }

    public static boolean isUseConnectionParamMaxConnectionInterval(final Context context) {
        return getPrefs(context).getBoolean(KEY_USE_PREFIX + "connection_param_max_connection_interval", false);
    }

    public static int getConnectionParamMaxConnectionInterval(final Context context) {
        return getPrefs(context).getInt("connection_param_max_connection_interval", 0);
    }

    public static boolean isUseConnectionParamMinimumConnectionInterval(final Context context) {
        return getPrefs(context).getBoolean(KEY_USE_PREFIX + "connection_param_minimum_connection_interval", false);
    }

    public static int getConnectionParamMinimumConnectionInterval(final Context context) {
        return getPrefs(context).getInt("connection_param_minimum_connection_interval", 0);
    }

    public static boolean isUseConnectionParamSupervisionTimeout(final Context context) {
        return getPrefs(context).getBoolean(KEY_USE_PREFIX + "connection_param_supervision_timeout", false);
    }

    /**
     * Returns 0 when nothing is stored, like the other values in this group.
     */
    public static int getConnectionParamSupervisionTimeout(final Context context) {
        return getPrefs(context).getInt("connection_param_supervision_timeout", 0);
    }

    // Mail.

    private static final String KEY_ENABLED_MAIL_CONTACTS_FILTER = "enabled_mail_contacts_filter";

    /**
     * @return whether only mail from a sender in the contacts is told to the watch
     */
    public static boolean isEnabledMailContactsFilter(final Context context) {
        // Defaults to false, so mail is passed on without checking the contacts until this is
        // enabled.
        return getPrefs(context).getBoolean(KEY_ENABLED_MAIL_CONTACTS_FILTER, false);
    }

    public static void setEnabledMailContactsFilter(final Context context, final boolean enabled) {
        getPrefs(context).edit().putBoolean(KEY_ENABLED_MAIL_CONTACTS_FILTER, enabled).apply();
    }

    // Watch data transfers.

    /** Start of the keys that switch a kind of watch data transfer to debug mode; the kind's name follows. */
    private static final String KEY_WATCH_DATA_TRANSMIT_DEBUG_MODE = "watch_data_transmit_debug_mode_";

    /**
     * @param dataType kind of the data
     * @return {@code true} when transfers of that kind run in debug mode
     */
    public static boolean isWatchDataTransmitDebugMode(final Context context, final WatchDataManager.WatchDataType dataType) {
        // The key ends with the enum constant's name(), so each data type has its own switch, and
        // all of them default to false. Renaming a constant moves its switch to a new key, and the
        // switch reads false again.
        return getPrefs(context).getBoolean(KEY_WATCH_DATA_TRANSMIT_DEBUG_MODE + dataType.name(), false);
    }
}
