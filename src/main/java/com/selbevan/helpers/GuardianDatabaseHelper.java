package com.selbevan.helpers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selbevan.SelbevanApplication;
import com.selbevan.database.BreachDao;
import com.selbevan.database.CheckInDao;
import com.selbevan.database.GeofenceDao;
import com.selbevan.database.GeofenceStore;
import com.selbevan.database.LogFileManager;
import com.selbevan.database.SettingsSchema;

/**
 * The app's database: the DAOs' tables, and the cache of request bodies kept until the server takes them
 * (key = request path).
 */
public class GuardianDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "guardian.db";
    /**
     * Raising this runs onUpgrade on existing installs with their old version.
     */
    private static final int DATABASE_VERSION = 3;

    private static final String CACHE_TABLE = "request_cache";
    private static final String COLUMN_KEY = "cache_key";
    private static final String COLUMN_DATA = "data";
    private static final String COLUMN_TIMESTAMP = "timestamp";
    /**
     * The key is the primary key, so there is at most one cached body per request path.
     */
    private static final String CREATE_CACHE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + CACHE_TABLE + " ("
            + COLUMN_KEY + " TEXT PRIMARY KEY, "
            + COLUMN_DATA + " TEXT, "
            + COLUMN_TIMESTAMP + " INTEGER);";

    private static GuardianDatabaseHelper instance;

    private GuardianDatabaseHelper() {
        // Needs the Application to be created first, since its instance is the context.
        super(SelbevanApplication.getInstance(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized, so two threads cannot create two helpers for the same file.
     */
    public static synchronized GuardianDatabaseHelper getInstance() {
        if (instance == null) {
            instance = new GuardianDatabaseHelper();
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(BreachDao.CREATE_TABLE_SQL);
        db.execSQL(CheckInDao.CREATE_TABLE_SQL);
        db.execSQL(GeofenceDao.CREATE_TABLE_SQL);
        db.execSQL(GeofenceStore.CREATE_TABLE_SQL);
        db.execSQL(SettingsSchema.CREATE_TABLE_SQL);
        db.execSQL(LogFileManager.CREATE_TABLE_SQL);
        db.execSQL(CREATE_CACHE_TABLE_SQL);
    }

    // version 2 added the breach table's extra column, version 3 its read flag; geofences are fetched again
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps add up: a version 1 database gets both columns, a version 2 database only the
        // second.
        if (oldVersion < 2) db.execSQL(BreachDao.ADD_DEVICE_DATE_TIME_COLUMN_SQL);
        if (oldVersion < 3) db.execSQL(BreachDao.ADD_FAKE_LOCATION_COLUMN_SQL);
        // onCreate then runs over the existing tables, so each of its statements must tolerate a
        // table that already exists.
        db.execSQL(GeofenceDao.DROP_TABLE_SQL);
        onCreate(db);
    }

    public String getCachedRequest(String key) {
        Cursor cursor = getWritableDatabase().query(CACHE_TABLE, new String[]{COLUMN_DATA}, COLUMN_KEY + " = ?",
                new String[]{key}, null, null, null);
        try {
            // Null when the key is not cached. The cursor is closed even if reading fails.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    // stores (or replaces) the cached body; returns the time it was stored
    public long insertCacheRequest(String data, String key) {
        long timestamp = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(COLUMN_KEY, key);
        values.put(COLUMN_DATA, data);
        values.put(COLUMN_TIMESTAMP, timestamp);
        // REPLACE overwrites an existing row with the same key instead of failing.
        getWritableDatabase().insertWithOnConflict(CACHE_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return timestamp;
    }

    /**
     * Unlike insert, an unknown key changes nothing. The time is returned either way.
     */
    public long updateCacheRequest(String data, String key) {
        long timestamp = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(COLUMN_DATA, data);
        values.put(COLUMN_TIMESTAMP, timestamp);
        getWritableDatabase().update(CACHE_TABLE, values, COLUMN_KEY + " = ?", new String[]{key});
        return timestamp;
    }

    public boolean deleteCacheRequest(String key) {
        // True only if a row with this key existed.
        return getWritableDatabase().delete(CACHE_TABLE, COLUMN_KEY + " = ?", new String[]{key}) > 0;
    }
}
