package com.dradania.casiolib.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;
import android.util.SparseLongArray;

import com.dradania.casiolib.analytics.AccurateTimeCollectLogInfo;
import com.dradania.casiolib.analytics.WatchConnectionCollectLogInfo;
import com.dradania.casiolib.application.AppControlInfo;
import com.dradania.casiolib.application.LaptimeInfo;
import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.RemoteValueCache;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.location.LocationAndHeightManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The library's SQLite database {@value #DATABASE_NAME}: what it keeps of watches, their data and
 * the phone's services between runs.
 */
public class CasioLibDBHelper extends SQLiteOpenHelper {

    /** File name of the database. */
    static final String DATABASE_NAME = "casiolib.db";
    private static final int DATABASE_VERSION = 1;

    /** Applications that control the watch's keys, one row per control name. */
    private static final String TABLE_APP_CONTROL = "app_control";
    /** Mail accounts whose new mail the watch is told of, one row per address. */
    private static final String TABLE_MAIL_ACCOUNT = "mail_account";
    /** Pieces of a log whose transfer from the watch was cut off, to go on from later. */
    private static final String TABLE_WATCH_DATA_FOR_INTERRUPTION = "watch_data_for_interruption";

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_ADDRESS = "address";
    private static final String COLUMN_APP_NAME = "app_name";
    private static final String COLUMN_DATA = "data";
    private static final String COLUMN_DATA_NUM = "data_num";
    private static final String COLUMN_DATA_TYPE = "data_type";
    private static final String COLUMN_MODULE_ID = "module_id";
    private static final String COLUMN_NEWEST_DATA = "newest_data";
    private static final String COLUMN_OWNER = "owner";
    private static final String COLUMN_PACKAGE_NAME = "package_name";

    private final Context mContext;

    /**
     * @param context a context of the app
     */
    public CasioLibDBHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_APP_CONTROL + " ("
                + COLUMN_APP_NAME + " TEXT PRIMARY KEY, "
                + COLUMN_PACKAGE_NAME + " TEXT NOT NULL, "
                + COLUMN_OWNER + " INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE " + TABLE_MAIL_ACCOUNT + " ("
                + COLUMN_ADDRESS + " TEXT PRIMARY KEY, "
                + COLUMN_NEWEST_DATA + " INTEGER NOT NULL DEFAULT -1)");
        db.execSQL("CREATE TABLE " + TABLE_WATCH_DATA_FOR_INTERRUPTION + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_MODULE_ID + " TEXT, "
                + COLUMN_DATA_TYPE + " INTEGER NOT NULL, "
                + COLUMN_DATA_NUM + " INTEGER NOT NULL, "
                + COLUMN_DATA + " BLOB)");
        for (final String table : new String[]{TABLE_ACCURATE_TIME_COLLECT_LOG, TABLE_WATCH_CONNECTION_COLLECT_LOG}) {
            db.execSQL("CREATE TABLE " + table + " ("
                    + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_COLLECT_TIME + " INTEGER NOT NULL, "
                    + COLUMN_DATA + " TEXT NOT NULL)");
        }
        db.execSQL("CREATE TABLE " + TABLE_RECEIVED_WATCH_DATA + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_ADDRESS + " TEXT, "
                + COLUMN_DATA_TYPE + " INTEGER, "
                + COLUMN_DATA + " BLOB, "
                + COLUMN_LINKED_ID + " INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_WATCH_DATA + " ("
                + COLUMN_NAME + " TEXT PRIMARY KEY, "
                + COLUMN_FILE_PATH + " TEXT, "
                + COLUMN_DEVICE_TYPE + " TEXT, "
                + COLUMN_DATA_TYPE + " INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_LOCATION_RESULT + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_KIND + " INTEGER NOT NULL, " + String.join(", ", LOCATION_RESULT_COLUMNS) + ")");
        db.execSQL("CREATE TABLE " + TABLE_PAIRED_WATCH + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_ADDRESS + " TEXT NOT NULL UNIQUE, "
                + COLUMN_PAIRED + " INTEGER NOT NULL, "
                + COLUMN_DATA + " TEXT NOT NULL)");
        db.execSQL("CREATE TABLE " + TABLE_CONNECTION_HISTORY + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_ADDRESS + " TEXT NOT NULL, " + String.join(", ", CONNECTION_HISTORY_COLUMNS) + ")");
        db.execSQL("CREATE TABLE " + TABLE_WATCH_STATUS + " ("
                + COLUMN_ADDRESS + " TEXT NOT NULL, " + String.join(", ", WATCH_STATUS_COLUMNS) + ", "
                + "PRIMARY KEY (" + COLUMN_ADDRESS + ", " + WATCH_STATUS_COLUMNS[0] + "))");
        db.execSQL("CREATE TABLE " + TABLE_LAPTIME + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_DEVICE_TYPE + " TEXT, "
                + COLUMN_DATA + " BLOB NOT NULL, "
                + COLUMN_TITLE + " TEXT, "
                + COLUMN_LENGTH + " INTEGER, "
                + COLUMN_LENGTH_UNIT + " TEXT, "
                + COLUMN_PHOTO_ID + " INTEGER)");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Version 1 is the only one so far.
    }

    /**
     * Deletes the database file with everything in it; the next use makes a new, empty one.
     */
    public synchronized void deleteAllData() {
        close();
        mContext.deleteDatabase(DATABASE_NAME);
    }

    // Application control.

    /**
     * Registers an application under its control name, or updates its row.
     *
     * @param info the application
     * @return {@code false} when another package already holds the name
     */
    public synchronized boolean insertOrUpdateAppControlInfo(final AppControlInfo info) {
        final AppControlInfo current = getAppControlInfo(info.getAppName());
        if (current != null && !current.getPackageName().equals(info.getPackageName())) {
            return false;
        }
        final ContentValues values = new ContentValues();
        values.put(COLUMN_APP_NAME, info.getAppName());
        values.put(COLUMN_PACKAGE_NAME, info.getPackageName());
        values.put(COLUMN_OWNER, info.getOwner());
        return getWritableDatabase().insertWithOnConflict(TABLE_APP_CONTROL, null, values,
                SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    /**
     * @param appName control name
     * @return the application registered under it, or {@code null}
     */
    public synchronized AppControlInfo getAppControlInfo(final String appName) {
        try (Cursor cursor = getReadableDatabase().query(TABLE_APP_CONTROL,
                new String[]{COLUMN_PACKAGE_NAME, COLUMN_OWNER},
                COLUMN_APP_NAME + " = ?", new String[]{appName}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            final AppControlInfo info = new AppControlInfo();
            info.setAppName(appName);
            info.setPackageName(cursor.getString(0));
            info.setOwner(cursor.getInt(1));
            return info;
        }
    }

    // Mail accounts.

    /**
     * Remembers the date of the newest mail reported for an account.
     *
     * @param address address of the account
     * @param newestData date of the mail in milliseconds
     */
    public synchronized void updateNewestDataMailAccount(final String address, final long newestData) {
        final ContentValues values = new ContentValues();
        values.put(COLUMN_NEWEST_DATA, newestData);
        getWritableDatabase().update(TABLE_MAIL_ACCOUNT, values, COLUMN_ADDRESS + " = ?", new String[]{address});
    }

    // Watch data of a cut-off transfer.

    /**
     * One piece of a cut-off transfer.
     */
    public static class WatchDataForInterruptionInfo {
        /** Module ID of the watch that sent the piece. */
        public String mModuleId;
        /** Kind of the piece, as the receiver numbers them. */
        public int mDataType;
        /** Place of the piece among those of its kind. */
        public int mDataNum;
        /** The piece. */
        public byte[] mData;
    }

    public synchronized void insertWatchDataForInterruptionInfo(final WatchDataForInterruptionInfo info) {
        final ContentValues values = new ContentValues();
        values.put(COLUMN_MODULE_ID, info.mModuleId);
        values.put(COLUMN_DATA_TYPE, info.mDataType);
        values.put(COLUMN_DATA_NUM, info.mDataNum);
        values.put(COLUMN_DATA, info.mData);
        getWritableDatabase().insert(TABLE_WATCH_DATA_FOR_INTERRUPTION, null, values);
    }

    /**
     * @param moduleId module ID of the watch
     * @return the pieces kept for that watch, in the order they were stored
     */
    public synchronized List<WatchDataForInterruptionInfo> getWatchDataForInterruptionInfoList(final String moduleId) {
        final List<WatchDataForInterruptionInfo> list = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE_WATCH_DATA_FOR_INTERRUPTION,
                new String[]{COLUMN_DATA_TYPE, COLUMN_DATA_NUM, COLUMN_DATA},
                COLUMN_MODULE_ID + " = ?", new String[]{moduleId}, null, null, COLUMN_ID)) {
            while (cursor.moveToNext()) {
                final WatchDataForInterruptionInfo info = new WatchDataForInterruptionInfo();
                info.mModuleId = moduleId;
                info.mDataType = cursor.getInt(0);
                info.mDataNum = cursor.getInt(1);
                info.mData = cursor.getBlob(2);
                list.add(info);
            }
        }
        return list;
    }

    /**
     * @param moduleId module ID of the watch whose pieces are dropped
     */
    public synchronized void deleteWatchDataForInterruptionInfo(final String moduleId) {
        getWritableDatabase().delete(TABLE_WATCH_DATA_FOR_INTERRUPTION, COLUMN_MODULE_ID + " = ?", new String[]{moduleId});
    }

    // Mail accounts and collect logs.

    /** Accurate time logs waiting to be sent, one row per time update, the row's values as JSON. */
    private static final String TABLE_ACCURATE_TIME_COLLECT_LOG = "accurate_time_collect_log";
    /** Watch connection logs waiting to be sent, one row per connection event, the row's values as JSON. */
    private static final String TABLE_WATCH_CONNECTION_COLLECT_LOG = "watch_connection_collect_log";
    private static final String COLUMN_COLLECT_TIME = "collect_time";

    /**
     * Adds a mail account's row, with no mail reported yet, unless it is there.
     *
     * @param address address of the account
     */
    public synchronized void addMailAccount(final String address) {
        final ContentValues values = new ContentValues();
        values.put(COLUMN_ADDRESS, address);
        getWritableDatabase().insertWithOnConflict(TABLE_MAIL_ACCOUNT, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * @param address address of the account
     * @return date of the newest mail reported for it in milliseconds, or -1
     */
    public synchronized long getNewestDataMailAccount(final String address) {
        try (Cursor cursor = getReadableDatabase().query(TABLE_MAIL_ACCOUNT, new String[]{COLUMN_NEWEST_DATA},
                COLUMN_ADDRESS + " = ?", new String[]{address}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1L;
        }
    }

    /**
     * @param info the log; its id is set from the new row
     * @return id of the new row, or -1
     */
    public synchronized long insertAccurateTimeCollectLog(final AccurateTimeCollectLogInfo info) {
        info.mId = insertCollectLog(TABLE_ACCURATE_TIME_COLLECT_LOG, info, info.mGtsCurrentTimeMillis);
        return info.mId;
    }

    /**
     * @param date time in milliseconds
     * @return whether a log collected at or before the time waits
     */
    public synchronized boolean hasAccurateTimeCollectLogToSend(final long date) {
        return hasCollectLogToSend(TABLE_ACCURATE_TIME_COLLECT_LOG, date);
    }

    /**
     * @return every waiting log, oldest first
     */
    public synchronized List<AccurateTimeCollectLogInfo> getAccurateTimeCollectLogList() {
        return getCollectLogList(TABLE_ACCURATE_TIME_COLLECT_LOG, AccurateTimeCollectLogInfo.class);
    }

    public synchronized void deleteAccurateTimeCollectLog(final long id) {
        deleteCollectLog(TABLE_ACCURATE_TIME_COLLECT_LOG, COLUMN_ID + " = ?", id);
    }

    /**
     * Deletes the logs collected before the time.
     *
     * @param date time in milliseconds
     */
    public synchronized void deleteAccurateTimeCollectLogExpired(final long date) {
        deleteCollectLog(TABLE_ACCURATE_TIME_COLLECT_LOG, COLUMN_COLLECT_TIME + " < ?", date);
    }

    // Watch connection logs, paired watches, their connection history and status, received data,
    // laptimes and location results.

    /** Data received from watches, each piece linked to the next piece of the same transfer. */
    private static final String TABLE_RECEIVED_WATCH_DATA = "received_watch_data";
    /** Files of data received from watches, one row per file name. */
    private static final String TABLE_WATCH_DATA = "watch_data";
    /** Location and height results: kind 0 is the history, kind 1 the point last written to a watch. */
    private static final String TABLE_LOCATION_RESULT = "location_result";
    /** Watches ever paired, one row per address, kept when unpaired; the watch's state as JSON. */
    private static final String TABLE_PAIRED_WATCH = "paired_watch";
    /** Connections of each watch, one row per connection. */
    private static final String TABLE_CONNECTION_HISTORY = "connection_history";
    /** Daily status of each watch, one row per watch and day. */
    private static final String TABLE_WATCH_STATUS = "watch_status";
    /** Laptime memories read from stopwatches. */
    private static final String TABLE_LAPTIME = "laptime";

    private static final String COLUMN_DEVICE_TYPE = "device_type";
    private static final String COLUMN_FILE_PATH = "file_path";
    private static final String COLUMN_KIND = "kind";
    private static final String COLUMN_LENGTH = "length";
    private static final String COLUMN_LENGTH_UNIT = "length_unit";
    private static final String COLUMN_LINKED_ID = "linked_id";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_PAIRED = "paired";
    private static final String COLUMN_PHOTO_ID = "photo_id";
    private static final String COLUMN_TITLE = "title";

    private static final String[] LOCATION_RESULT_COLUMNS = {"address", "time", "event", "latitude", "longitude",
            "altitude", "geoid_height", "accuracy", "vertical_accuracy", "provider", "request_times",
            "sequence_path", "error_message", "watch_result"};
    private static final int LOCATION_RESULT_HISTORY = 0;
    private static final String[] CONNECTION_HISTORY_COLUMNS = {"time_provider", "time", "time_offset", "kinds",
            "time_zone", "dst_offset", "tz_provider"};
    /** Columns of a watch status, in the order of {@link #toStatusInfo(Cursor)}; the date comes first. */
    private static final String[] WATCH_STATUS_COLUMNS = {"date", "set_time_count", "set_time_other_ble_count",
            "charge_power", "charge_power_da", "battery_peak", "sleep_time", "gps_time_place_get_count",
            "auto_hand_set_hands", "light_count", "buzzer_count", "tide_calc_count",
            "second_hand_max", "second_hand_polarity_error", "second_hand_gear_error",
            "minute_hand_max", "minute_hand_gear_error", "pulse_controller_error"};

    private long insertCollectLog(final String table, final Object info, final long collectTime) {
        final JSONObject json = new JSONObject();
        try {
            for (final Field field : info.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !field.getName().equals("mId")) {
                    json.put(field.getName(), field.get(info));
                }
            }
        } catch (IllegalAccessException | JSONException e) {
            throw new IllegalStateException(e);
        }
        final ContentValues values = new ContentValues();
        values.put(COLUMN_COLLECT_TIME, collectTime);
        values.put(COLUMN_DATA, json.toString());
        return getWritableDatabase().insert(table, null, values);
    }

    private boolean hasCollectLogToSend(final String table, final long date) {
        try (Cursor cursor = getReadableDatabase().query(table, new String[]{COLUMN_ID},
                COLUMN_COLLECT_TIME + " <= ?", new String[]{String.valueOf(date)}, null, null, null, "1")) {
            return cursor.moveToFirst();
        }
    }

    private <T> List<T> getCollectLogList(final String table, final Class<T> type) {
        final List<T> list = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(table,
                new String[]{COLUMN_ID, COLUMN_DATA}, null, null, null, null, COLUMN_ID)) {
            while (cursor.moveToNext()) {
                final T info = type.getConstructor().newInstance();
                type.getField("mId").setLong(info, cursor.getLong(0));
                final JSONObject json = new JSONObject(cursor.getString(1));
                for (final Field field : type.getFields()) {
                    if (json.has(field.getName())) {
                        final Object value = json.get(field.getName());
                        if (field.getType() == int.class) {
                            field.setInt(info, ((Number) value).intValue());
                        } else if (field.getType() == long.class) {
                            field.setLong(info, ((Number) value).longValue());
                        } else {
                            field.set(info, value);
                        }
                    }
                }
                list.add(info);
            }
        } catch (ReflectiveOperationException | JSONException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    private void deleteCollectLog(final String table, final String where, final long value) {
        getWritableDatabase().delete(table, where, new String[]{String.valueOf(value)});
    }

    /**
     * @param info the log
     * @return id of the new row, or -1
     */
    public synchronized long insertWatchConnectionCollectLog(final WatchConnectionCollectLogInfo info) {
        info.mId = insertCollectLog(TABLE_WATCH_CONNECTION_COLLECT_LOG, info, info.mCollectTimeMillis);
        return info.mId;
    }

    /**
     * @param date time in milliseconds
     * @return whether a log collected at or before the time waits
     */
    public synchronized boolean hasWatchConnectionCollectLogToSend(final long date) {
        return hasCollectLogToSend(TABLE_WATCH_CONNECTION_COLLECT_LOG, date);
    }

    /**
     * @return every waiting log, oldest first
     */
    public synchronized List<WatchConnectionCollectLogInfo> getWatchConnectionCollectLogList() {
        return getCollectLogList(TABLE_WATCH_CONNECTION_COLLECT_LOG, WatchConnectionCollectLogInfo.class);
    }

    public synchronized void deleteWatchConnectionCollectLog(final long id) {
        deleteCollectLog(TABLE_WATCH_CONNECTION_COLLECT_LOG, COLUMN_ID + " = ?", id);
    }

    /**
     * Deletes the logs collected before the time.
     *
     * @param date time in milliseconds
     */
    public synchronized void deleteWatchConnectionCollectLogExpired(final long date) {
        deleteCollectLog(TABLE_WATCH_CONNECTION_COLLECT_LOG, COLUMN_COLLECT_TIME + " < ?", date);
    }

    // Paired watches.

    /**
     * Stores a watch as paired, or updates its row, and sets its database id.
     *
     * @param info the watch
     */
    public synchronized void insertOrUpdatePairedWatchInfo(final WatchInfo info) {
        final String address = info.getDevice().getAddress();
        final ContentValues values = new ContentValues();
        values.put(COLUMN_ADDRESS, address);
        values.put(COLUMN_PAIRED, 1);
        values.put(COLUMN_DATA, toJson(info).toString());
        final SQLiteDatabase db = getWritableDatabase();
        long id = db.insertWithOnConflict(TABLE_PAIRED_WATCH, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (id == -1) {
            db.update(TABLE_PAIRED_WATCH, values, COLUMN_ADDRESS + " = ?", new String[]{address});
            try (Cursor cursor = db.query(TABLE_PAIRED_WATCH, new String[]{COLUMN_ID}, COLUMN_ADDRESS + " = ?",
                    new String[]{address}, null, null, null)) {
                id = cursor.moveToFirst() ? cursor.getLong(0) : -1;
            }
        }
        info.setId(id);
    }

    /**
     * Unpairs a watch. Its row stays for {@link #getPairedWatchHistoryInfoList()}.
     *
     * @param info the watch
     */
    public synchronized void deletePairedWatch(final WatchInfo info) {
        final ContentValues values = new ContentValues();
        values.put(COLUMN_PAIRED, 0);
        getWritableDatabase().update(TABLE_PAIRED_WATCH, values, COLUMN_ADDRESS + " = ?",
                new String[]{info.getDevice().getAddress()});
        info.setId(-1);
    }

    /**
     * @return the watches paired now, in the order they were first paired
     */
    public synchronized List<WatchInfo> getPairedWatchInfoList() {
        return queryPairedWatchInfo(COLUMN_PAIRED + " = 1");
    }

    /**
     * @return every watch ever paired, those unpaired since included, in the order they were first paired
     */
    public synchronized List<WatchInfo> getPairedWatchHistoryInfoList() {
        return queryPairedWatchInfo(null);
    }

    private List<WatchInfo> queryPairedWatchInfo(final String selection) {
        final List<WatchInfo> list = new ArrayList<>();
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return list;
        }
        try (Cursor cursor = getReadableDatabase().query(TABLE_PAIRED_WATCH,
                new String[]{COLUMN_ID, COLUMN_ADDRESS, COLUMN_PAIRED, COLUMN_DATA}, selection, null, null, null, COLUMN_ID)) {
            while (cursor.moveToNext()) {
                final WatchInfo info = toWatchInfo(adapter.getRemoteDevice(cursor.getString(1)),
                        new JSONObject(cursor.getString(3)));
                info.setId(cursor.getInt(2) == 1 ? cursor.getLong(0) : -1);
                list.add(info);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    private static String encode(final byte[] data) {
        return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
    }

    private static byte[] decode(final JSONObject json, final String key) {
        return json.isNull(key) ? null : Base64.decode(json.optString(key), Base64.NO_WRAP);
    }

    private static JSONObject toJson(final WatchInfo info) {
        try {
            final JSONObject json = new JSONObject();
            json.put("device_name", info.getDeviceName());
            json.put("name", info.getName());
            json.put("pairing_time", info.getPairingTime());
            json.put("connected_time", info.getConnectedTime());
            json.put("connected_order", info.getConnectedOrder());
            json.put("module_id", info.getModuleId());
            json.put("serial", info.getSerial());
            json.put("model_name_global", info.getModelNameGlobal());
            json.put("warranty_start_date", info.getWarrantyStartDate());
            json.put("warranty_period", info.getWarrantyPeriod());
            json.put("watch_id_for_collect_log", info.getWatchIdForCollectLog());
            json.put("wt_city_list", new JSONArray(info.getWTCityList()));
            json.put("wt_extra_city", info.getWTExtraCity());
            json.put("auto_connect_time", info.getAutoConnectTime());
            json.put("auto_connect_history", new JSONArray(info.getAutoConnectHistory()));
            json.put("battery_log_history", encode(info.getBatteryLogHistory()));
            json.put("battery_log_latest", info.getBatteryLogLatest());
            json.put("trans_google_analytics_data", encode(info.getTransGoogleAnalyticsData()));
            json.put("trans_google_analytics_time", info.getTransGoogleAnalyticsTimeForOnceADay());
            json.put("enable_update_digital_attention_data", info.isEnableUpdateDigitalAttentionData());
            final SparseLongArray timeData = info.getTimeData();
            final JSONObject times = new JSONObject();
            for (int i = 0; i < timeData.size(); i++) {
                times.put(String.valueOf(timeData.keyAt(i)), timeData.valueAt(i));
            }
            json.put("time_data", times);
            final JSONObject remoteValues = new JSONObject();
            for (final Map.Entry<String, byte[]> entry : info.getRemoteValueCache().getData().entrySet()) {
                remoteValues.put(entry.getKey(), encode(entry.getValue()));
            }
            json.put("remote_value_cache", remoteValues);
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> toStringList(final JSONArray array) throws JSONException {
        final List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    private static WatchInfo toWatchInfo(final BluetoothDevice device, final JSONObject json) throws JSONException {
        // An unknown device name was never taken, so the watch is made with the name it was paired under.
        final WatchInfo info = new WatchInfo(device, json.optString("device_name", json.optString("name", null)));
        info.setName(json.optString("name", null));
        info.setPairingTime(json.getLong("pairing_time"));
        info.setConnectedTime(json.getLong("connected_time"));
        info.setConnectedOrder(json.getInt("connected_order"));
        info.setModuleId(json.optString("module_id", null));
        info.setSerial(json.optString("serial", null));
        info.setModelNameGlobal(json.optString("model_name_global", null));
        info.setWarrantyStartDate(json.optString("warranty_start_date", null));
        info.setWarrantyPeriod(json.optString("warranty_period", null));
        info.setWatchIdForCollectLog(json.optString("watch_id_for_collect_log", null));
        info.setWTCityList(toStringList(json.getJSONArray("wt_city_list")));
        info.setWTExtraCity(json.optString("wt_extra_city", null));
        info.setAutoConnectTime(json.getInt("auto_connect_time"));
        info.setAutoConnectHistory(toStringList(json.getJSONArray("auto_connect_history")));
        info.setBatteryLogHistory(decode(json, "battery_log_history"));
        info.setBatteryLogLatest((byte) json.getInt("battery_log_latest"));
        info.setTransGoogleAnalyticsData(decode(json, "trans_google_analytics_data"));
        info.setTransGoogleAnalyticsTimeForOnceADay(json.getLong("trans_google_analytics_time"));
        info.setEnableUpdateDigitalAttentionData(json.getBoolean("enable_update_digital_attention_data"));
        final JSONObject times = json.getJSONObject("time_data");
        final SparseLongArray timeData = new SparseLongArray();
        for (final Iterator<String> keys = times.keys(); keys.hasNext(); ) {
            final String key = keys.next();
            timeData.put(Integer.parseInt(key), times.getLong(key));
        }
        info.setTimeData(timeData);
        final JSONObject remoteValues = json.getJSONObject("remote_value_cache");
        final Map<String, byte[]> data = new HashMap<>();
        for (final Iterator<String> keys = remoteValues.keys(); keys.hasNext(); ) {
            final String key = keys.next();
            data.put(key, decode(remoteValues, key));
        }
        final RemoteValueCache cache = new RemoteValueCache();
        cache.replaceData(data);
        info.setRemoteValueCache(cache);
        return info;
    }

    // Connection history and status of watches.

    /**
     * Adds a connection to the history of a watch.
     *
     * @param info the watch
     * @param history the connection
     */
    public synchronized void insertConnectionHistory(final WatchInfo info, final WatchInfo.ConnectionHistory history) {
        final Object[] row = {history.getGtsTime().getTimeProvider().getValue(), history.getGtsTime().getTime(),
                history.getGtsTime().getOffset(), history.getKinds(), history.getTimeZoneInMinute(),
                history.getDstOffsetInMinute(), history.getTzProvider().getValue()};
        final ContentValues values = new ContentValues();
        values.put(COLUMN_ADDRESS, info.getDevice().getAddress());
        for (int i = 0; i < row.length; i++) {
            values.put(CONNECTION_HISTORY_COLUMNS[i], ((Number) row[i]).longValue());
        }
        getWritableDatabase().insert(TABLE_CONNECTION_HISTORY, null, values);
    }

    /**
     * @param info the watch
     * @return its connections, newest first
     */
    public synchronized List<WatchInfo.ConnectionHistory> getConnectionHistoryList(final WatchInfo info) {
        final List<WatchInfo.ConnectionHistory> list = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE_CONNECTION_HISTORY, CONNECTION_HISTORY_COLUMNS,
                COLUMN_ADDRESS + " = ?", new String[]{info.getDevice().getAddress()}, null, null, COLUMN_ID + " DESC")) {
            while (cursor.moveToNext()) {
                final TimeCorrectInfo.GtsTime gtsTime = new TimeCorrectInfo.GtsTime(
                        TimeCorrectInfo.GtsTime.TimeProvider.getTimeProvider(cursor.getInt(0)), cursor.getLong(1), cursor.getLong(2));
                list.add(new WatchInfo.ConnectionHistory(gtsTime, cursor.getInt(3), cursor.getInt(4), cursor.getInt(5),
                        WatchInfo.TzProvider.getTzProvider(cursor.getInt(6))));
            }
        }
        return list;
    }

    /**
     * @param device the watch
     * @param date last day, yyyymmdd
     * @param count most days returned
     * @return the watch's status of that day and the days before it, newest first
     */
    public synchronized List<WatchInfo.StatusInfo> getWatchStatusList(final BluetoothDevice device, final int date, final int count) {
        final List<WatchInfo.StatusInfo> list = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE_WATCH_STATUS, WATCH_STATUS_COLUMNS,
                COLUMN_ADDRESS + " = ? AND " + WATCH_STATUS_COLUMNS[0] + " <= ?",
                new String[]{device.getAddress(), String.valueOf(date)}, null, null,
                WATCH_STATUS_COLUMNS[0] + " DESC", String.valueOf(count))) {
            while (cursor.moveToNext()) {
                list.add(toStatusInfo(cursor));
            }
        }
        return list;
    }

    private static WatchInfo.StatusInfo toStatusInfo(final Cursor cursor) {
        final WatchInfo.StatusInfo status = new WatchInfo.StatusInfo(cursor.getInt(0), cursor.getInt(1));
        status.setSetTimeOtherBLECount(cursor.getInt(2));
        status.setChargePower(cursor.getInt(3));
        status.setChargePowerDa(cursor.getInt(4));
        status.setBatteryPeak(cursor.getInt(5));
        status.setSleepTime(cursor.getInt(6));
        status.setGpsTimePlaceGetCount(cursor.getInt(7));
        status.setAutoHandSetHands(cursor.getInt(8));
        status.setLightCount(cursor.getInt(9));
        status.setBuzzerCount(cursor.getInt(10));
        status.setTideCalcCount(cursor.getInt(11));
        status.setSecondHandPositionAutoDetectionMaxValue(cursor.getInt(12));
        status.setSecondHandPositionAutoDetectionPolarityError(cursor.getInt(13) != 0);
        status.setSecondHandPositionAutoDetectionGearError(cursor.getInt(14) != 0);
        status.setMinuteHandPositionAutoDetectionMaxValue(cursor.getInt(15));
        status.setMinuteHandPositionAutoDetectionGearError(cursor.getInt(16) != 0);
        status.setPulseControllerError(cursor.getInt(17) != 0);
        return status;
    }

    // Laptimes.

    /**
     * @param info laptime memory read from a stopwatch
     * @return {@code true} when it was stored
     */
    public synchronized boolean insertLaptimeInfo(final LaptimeInfo info) {
        final ContentValues values = new ContentValues();
        values.put(COLUMN_DEVICE_TYPE, info.getDeviceType() == null ? null : info.getDeviceType().name());
        values.put(COLUMN_DATA, info.getData());
        values.put(COLUMN_TITLE, info.getTitle());
        values.put(COLUMN_LENGTH, info.getLength());
        values.put(COLUMN_LENGTH_UNIT, info.getLengthUnit());
        values.put(COLUMN_PHOTO_ID, info.getPhotoId());
        return getWritableDatabase().insert(TABLE_LAPTIME, null, values) != -1;
    }

    // Data received from watches.

    /**
     * One piece of data received from a watch. A transfer of several pieces is kept as a chain:
     * each piece links to the next one, and only the first carries the data type.
     */
    public static class ReceivedWatchDataInfo {
        /** Number of the piece in the database, set when it is stored. */
        public long mDataNo;
        /** Address of the watch that sent the piece. */
        public String mDeviceAddress;
        /** Kind of the data, or {@code null} on the pieces after the first. */
        public WatchDataManager.WatchDataType mDataType;
        /** The piece. */
        public byte[] mData;
        /** The next piece of the same transfer, or {@code null} for the last. */
        public ReceivedWatchDataInfo mLinkedDataInfo;
    }

    /**
     * Stores a chain of pieces, and sets the number of each.
     *
     * @param info first piece of the chain
     */
    public synchronized void insertReceivedWatchDataInfo(final ReceivedWatchDataInfo info) {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            insertReceivedWatchDataChain(db, info);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stores one piece of data received from a watch.
     *
     * @param address address of the watch
     * @param dataType kind of the data
     * @param data the data
     * @return number of the piece in the database
     */
    public synchronized long insertReceivedWatchDataInfo(final String address,
                                                         final WatchDataManager.WatchDataType dataType, final byte[] data) {
        final ReceivedWatchDataInfo info = new ReceivedWatchDataInfo();
        info.mDeviceAddress = address;
        info.mDataType = dataType;
        info.mData = data;
        insertReceivedWatchDataInfo(info);
        return info.mDataNo;
    }

    /**
     * @param dataNo number of the first piece
     * @return that piece with the pieces linked to it, or {@code null} when there is none
     */
    public synchronized ReceivedWatchDataInfo getReceivedWatchDataInfo(final long dataNo) {
        try (Cursor cursor = getReadableDatabase().query(TABLE_RECEIVED_WATCH_DATA,
                new String[]{COLUMN_ADDRESS, COLUMN_DATA_TYPE, COLUMN_DATA, COLUMN_LINKED_ID},
                COLUMN_ID + " = ?", new String[]{String.valueOf(dataNo)}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            final ReceivedWatchDataInfo info = new ReceivedWatchDataInfo();
            info.mDataNo = dataNo;
            info.mDeviceAddress = cursor.getString(0);
            info.mDataType = cursor.isNull(1) ? null : WatchDataManager.WatchDataType.getInstanceFromValue(cursor.getInt(1));
            info.mData = cursor.getBlob(2);
            if (!cursor.isNull(3)) {
                info.mLinkedDataInfo = getReceivedWatchDataInfo(cursor.getLong(3));
            }
            return info;
        }
    }

    private static long insertReceivedWatchDataChain(final SQLiteDatabase db, final ReceivedWatchDataInfo info) {
        final ContentValues values = new ContentValues();
        values.put(COLUMN_ADDRESS, info.mDeviceAddress);
        if (info.mDataType != null) {
            values.put(COLUMN_DATA_TYPE, info.mDataType.getValue());
        }
        values.put(COLUMN_DATA, info.mData);
        if (info.mLinkedDataInfo != null) {
            values.put(COLUMN_LINKED_ID, insertReceivedWatchDataChain(db, info.mLinkedDataInfo));
        }
        info.mDataNo = db.insert(TABLE_RECEIVED_WATCH_DATA, null, values);
        return info.mDataNo;
    }

    /**
     * @return names of all files of received data
     */
    public synchronized List<String> getWatchDataNameList() {
        final List<String> list = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE_WATCH_DATA, new String[]{COLUMN_NAME},
                null, null, null, null, COLUMN_NAME)) {
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
        }
        return list;
    }

    /**
     * Records a file of received data, or updates the record of its name.
     *
     * @param info the file
     */
    public synchronized void insertOrUpdateWatchDataInfo(final WatchDataManager.WatchDataInfo info) {
        final ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, info.getName());
        values.put(COLUMN_FILE_PATH, info.getFilePath());
        values.put(COLUMN_DEVICE_TYPE, info.getDeviceType() == null ? null : info.getDeviceType().name());
        values.put(COLUMN_DATA_TYPE, info.getDataType() == null ? null : info.getDataType().getValue());
        getWritableDatabase().insertWithOnConflict(TABLE_WATCH_DATA, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // Location results.

    private static ContentValues toContentValues(final int kind, final LocationAndHeightManager.LocationResultInfo info) {
        final StringBuilder requestTimes = new StringBuilder();
        for (final Long time : info.mRequestTimeList) {
            requestTimes.append(requestTimes.length() == 0 ? "" : ",").append(time);
        }
        final Object[] row = {info.mDeviceAddress, info.mCalendar == null ? null : info.mCalendar.getTimeInMillis(), info.mEvent,
                info.mLatitude, info.mLongitude, info.mAltitude, info.mGeoidHeight, info.mAccuracy, info.mVerticalAccuracy,
                info.mProvider, requestTimes.toString(), info.mSequencePath, info.mErrorMessage, info.mWatchResult};
        final ContentValues values = new ContentValues();
        values.put(COLUMN_KIND, kind);
        for (int i = 0; i < row.length; i++) {
            // NaN is stored as NULL, which SQLite keeps apart from every number.
            final Object value = row[i];
            if (value == null || (value instanceof Double && ((Double) value).isNaN()) || (value instanceof Float && ((Float) value).isNaN())) {
                values.putNull(LOCATION_RESULT_COLUMNS[i]);
            } else {
                values.put(LOCATION_RESULT_COLUMNS[i], value.toString());
            }
        }
        return values;
    }

    private static LocationAndHeightManager.LocationResultInfo toLocationResultInfo(final Cursor cursor) {
        final LocationAndHeightManager.LocationResultInfo info = new LocationAndHeightManager.LocationResultInfo();
        info.mDeviceAddress = cursor.getString(0);
        if (!cursor.isNull(1)) {
            info.mCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            info.mCalendar.setTimeInMillis(cursor.getLong(1));
        }
        info.mEvent = cursor.getInt(2);
        info.mLatitude = cursor.isNull(3) ? Double.NaN : cursor.getDouble(3);
        info.mLongitude = cursor.isNull(4) ? Double.NaN : cursor.getDouble(4);
        info.mAltitude = cursor.isNull(5) ? Double.NaN : cursor.getDouble(5);
        info.mGeoidHeight = cursor.isNull(6) ? Double.NaN : cursor.getDouble(6);
        info.mAccuracy = cursor.isNull(7) ? Float.NaN : cursor.getFloat(7);
        info.mVerticalAccuracy = cursor.isNull(8) ? Float.NaN : cursor.getFloat(8);
        info.mProvider = cursor.getString(9);
        final List<Long> requestTimes = new ArrayList<>();
        for (final String time : cursor.getString(10).split(",")) {
            if (!time.isEmpty()) {
                requestTimes.add(Long.parseLong(time));
            }
        }
        info.mRequestTimeList = requestTimes;
        info.mSequencePath = cursor.getString(11);
        info.mErrorMessage = cursor.getString(12);
        info.mWatchResult = cursor.getInt(13);
        return info;
    }

    /**
     * Adds a location and height result to the history.
     */
    public synchronized void insertLocationResultInfo(final LocationAndHeightManager.LocationResultInfo info) {
        getWritableDatabase().insert(TABLE_LOCATION_RESULT, null, toContentValues(LOCATION_RESULT_HISTORY, info));
    }

    /**
     * Stores a changed history entry, found by its watch, time and event.
     */
    public synchronized void updateLocationResultInfo(final LocationAndHeightManager.LocationResultInfo info) {
        // SQLite binds no null, so a missing time is matched by IS NULL.
        final boolean hasTime = info.mCalendar != null;
        getWritableDatabase().update(TABLE_LOCATION_RESULT, toContentValues(LOCATION_RESULT_HISTORY, info),
                COLUMN_KIND + " = ? AND address = ? AND event = ? AND time " + (hasTime ? "= ?" : "IS NULL"),
                hasTime ? new String[]{String.valueOf(LOCATION_RESULT_HISTORY), info.mDeviceAddress, String.valueOf(info.mEvent),
                        String.valueOf(info.mCalendar.getTimeInMillis())}
                        : new String[]{String.valueOf(LOCATION_RESULT_HISTORY), info.mDeviceAddress, String.valueOf(info.mEvent)});
    }

    /**
     * @return the history of one watch, oldest first
     */
    public synchronized List<LocationAndHeightManager.LocationResultInfo> getLocationResultInfoList(final String address) {
        return queryLocationResultInfo(LOCATION_RESULT_HISTORY, address);
    }

    private List<LocationAndHeightManager.LocationResultInfo> queryLocationResultInfo(final int kind, final String address) {
        final List<LocationAndHeightManager.LocationResultInfo> list = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE_LOCATION_RESULT, LOCATION_RESULT_COLUMNS,
                COLUMN_KIND + " = ? AND address = ?", new String[]{String.valueOf(kind), address}, null, null, COLUMN_ID)) {
            while (cursor.moveToNext()) {
                list.add(toLocationResultInfo(cursor));
            }
        }
        return list;
    }

    /**
     * @param kind the event the point was written for (1: the point saved by the watch's command)
     * @return the last point written for it, or null when none is kept
     */
    public synchronized LocationAndHeightManager.LocationResultInfo getLocationResultInfoOnWriteWatch(final String address, final int kind) {
        final List<LocationAndHeightManager.LocationResultInfo> list = queryLocationResultInfo(kind, address);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /**
     * Keeps a result as the point last written to its watch for its event, in place of the one
     * before.
     */
    public synchronized void insertOrUpdateLocationResultInfoOnWriteWatch(final LocationAndHeightManager.LocationResultInfo info) {
        deleteLocationResultInfoOnWriteWatch(info.mDeviceAddress, info.mEvent);
        getWritableDatabase().insert(TABLE_LOCATION_RESULT, null, toContentValues(info.mEvent, info));
    }

    public synchronized void deleteLocationResultInfoOnWriteWatch(final String address, final int kind) {
        getWritableDatabase().delete(TABLE_LOCATION_RESULT, COLUMN_KIND + " = ? AND address = ?",
                new String[]{String.valueOf(kind), address});
    }
}
