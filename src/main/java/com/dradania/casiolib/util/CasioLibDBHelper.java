package com.dradania.casiolib.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dradania.casiolib.analytics.AccurateTimeCollectLogInfo;
import com.dradania.casiolib.application.AppControlInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;

import java.util.ArrayList;
import java.util.List;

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

    // Mail accounts and collect logs (issue 10).

    /** Accurate time logs waiting to be sent, one row per time update, the row's values as JSON. */
    private static final String TABLE_ACCURATE_TIME_COLLECT_LOG = "accurate_time_collect_log";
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

    private SQLiteDatabase getAccurateTimeCollectLogDatabase() {
        final SQLiteDatabase db = getWritableDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_ACCURATE_TIME_COLLECT_LOG + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_COLLECT_TIME + " INTEGER NOT NULL, "
                + COLUMN_DATA + " TEXT NOT NULL)");
        return db;
    }

    /**
     * @param info the log; its id is set from the new row
     * @return id of the new row, or -1
     */
    public synchronized long insertAccurateTimeCollectLog(final AccurateTimeCollectLogInfo info) {
        final JSONObject json = new JSONObject();
        try {
            for (final Field field : AccurateTimeCollectLogInfo.class.getFields()) {
                if (!field.getName().equals("mId")) {
                    json.put(field.getName(), field.get(info));
                }
            }
        } catch (IllegalAccessException | JSONException e) {
            throw new IllegalStateException(e);
        }
        final ContentValues values = new ContentValues();
        values.put(COLUMN_COLLECT_TIME, info.mGtsCurrentTimeMillis);
        values.put(COLUMN_DATA, json.toString());
        info.mId = getAccurateTimeCollectLogDatabase().insert(TABLE_ACCURATE_TIME_COLLECT_LOG, null, values);
        return info.mId;
    }

    /**
     * @param date time in milliseconds
     * @return whether a log collected at or before the time waits
     */
    public synchronized boolean hasAccurateTimeCollectLogToSend(final long date) {
        try (Cursor cursor = getAccurateTimeCollectLogDatabase().query(TABLE_ACCURATE_TIME_COLLECT_LOG,
                new String[]{COLUMN_ID}, COLUMN_COLLECT_TIME + " <= ?", new String[]{String.valueOf(date)},
                null, null, null, "1")) {
            return cursor.moveToFirst();
        }
    }

    /**
     * @return every waiting log, oldest first
     */
    public synchronized List<AccurateTimeCollectLogInfo> getAccurateTimeCollectLogList() {
        final List<AccurateTimeCollectLogInfo> list = new ArrayList<>();
        try (Cursor cursor = getAccurateTimeCollectLogDatabase().query(TABLE_ACCURATE_TIME_COLLECT_LOG,
                new String[]{COLUMN_ID, COLUMN_DATA}, null, null, null, null, COLUMN_ID)) {
            while (cursor.moveToNext()) {
                final AccurateTimeCollectLogInfo info = new AccurateTimeCollectLogInfo();
                info.mId = cursor.getLong(0);
                final JSONObject json = new JSONObject(cursor.getString(1));
                for (final Field field : AccurateTimeCollectLogInfo.class.getFields()) {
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
        } catch (IllegalAccessException | JSONException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    public synchronized void deleteAccurateTimeCollectLog(final long id) {
        getAccurateTimeCollectLogDatabase().delete(TABLE_ACCURATE_TIME_COLLECT_LOG, COLUMN_ID + " = ?",
                new String[]{String.valueOf(id)});
    }

    /**
     * Deletes the logs collected before the time.
     *
     * @param date time in milliseconds
     */
    public synchronized void deleteAccurateTimeCollectLogExpired(final long date) {
        getAccurateTimeCollectLogDatabase().delete(TABLE_ACCURATE_TIME_COLLECT_LOG, COLUMN_COLLECT_TIME + " < ?",
                new String[]{String.valueOf(date)});
    }
}
