/*
 * Stores key/value preference rows in a single SQLite table, keyed by a lower-cased key string,
 * with a timestamp recorded on each write. getByKey reads the newest row for a key into a
 * UserPreference. saveUserPreference first looks the key up: when a row exists it updates that row
 * through updateUserPreference, and otherwise it inserts a new row. Each write runs in its own
 * transaction. Each operation reopens the inherited database handle when it is closed. When the
 * handle is an SQLiteDatabase, calls go through SQLiteInstrumentation.
 */
package com.selbevan.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.selbevan.data.UserPreference;
import com.selbevan.helpers.EventLogger;
import com.selbevan.types.AppConstants;
import com.tenpearls.android.utils.AppLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@Instrumented
public class GeofenceStore extends BaseDao {

	/**
	 * Table and column names are short codes; every query in this class builds its SQL from these
	 * fields.
	 */
	public static String TABLE_NAME = "upt";
	public static String COLUMN_ID = "i";
	public static String COLUMN_KEY = "ky";
	public static String COLUMN_VALUE = "vu";
	public static String COLUMN_UPDATED_AT = "ua"; //timestamp when preference was last stored


	/**
	 * Concatenated once, when the class initialises, so reassigning the public name fields later
	 * does not change this statement.
	 */
	public static String CREATE_TABLE_SQL =
		"CREATE TABLE IF NOT EXISTS " 
		+ TABLE_NAME + " (" 
		+ COLUMN_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " 
		+ COLUMN_KEY + " VARCHAR(50) NULL, " 
		+ COLUMN_VALUE + " VARCHAR(50) NULL, "
		+ COLUMN_UPDATED_AT + " VARCHAR(50) NULL "
		+ ");";
	
	private static GeofenceStore instance;

	/**
	 * Lazily creates one shared instance and returns the same object on each later call.
	 */
	public static GeofenceStore getInstance() {
		if(instance == null) {
			instance = new GeofenceStore();
		}
		return instance;
	}

	/**
	 * Returns null when no row has the key; key must be non-null because it is lower-cased before
	 * the query.
	 */
	public UserPreference getByKey(String key) {
		if(!database.isOpen()) {
			reopenDatabase();
		}

		UserPreference userPreference = null;
		Cursor cursor;
		String tableName = TABLE_NAME;
		String selection = COLUMN_KEY + " = ?";
		// Keys are written lower-cased as well, so lookups ignore case: "Home" and "home" reach
		// the same row.
		String[] selectionArgs = new String[] { key.toLowerCase() };
		final String groupBy = null;
		final String having = null;
		// Descending id order puts the most recently inserted row first if several rows share a
		// key.
		final String sortOrder = COLUMN_ID + " DESC";

		// An SQLiteDatabase is queried through the SQLiteInstrumentation wrapper; any other handle
		// type is queried directly.
		if(!(database instanceof SQLiteDatabase)) {
			cursor = database.query(tableName, null, selection, selectionArgs, groupBy, having, sortOrder, null); //Selects
		}else{
			cursor =  SQLiteInstrumentation.query(database, tableName, null, selection, selectionArgs, groupBy, having, sortOrder, null);
		}
		
		// Only the first row is read, so the result is the newest match.
		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			userPreference = new UserPreference();
			// The row id is stored as the preference's sort order.
			userPreference.setSortOrder(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
			userPreference.setKey(cursor.getString(cursor.getColumnIndex(COLUMN_KEY)));
			userPreference.setValue(cursor.getString(cursor.getColumnIndex(COLUMN_VALUE)));
			userPreference.parseUpdatedAt(cursor.getString(cursor.getColumnIndex(COLUMN_UPDATED_AT)));
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return userPreference;
	}

	/**
	 * @param newPreference to be added or updated
	 * @return boolean updatedPreference
	 */
	public boolean saveUserPreference(UserPreference newPreference, UserPreference oldPreference) {
		// Open database if needed
		if(!database.isOpen()) {
			reopenDatabase();
		}
		// Decides between update and insert by reading the current row, so callers need not know
		// whether the key already exists.
		UserPreference temp = getByKey(newPreference.getKey());
		if(temp != null) { // preference Exist then update
			boolean updated = updateUserPreference(temp, newPreference);
			// After a successful update, oldPreference receives the values the row held before the
			// write; it must be non-null whenever the key exists, and it is left untouched on
			// insert.
			if (updated)
				oldPreference.copyFrom(temp);
			return updated;
		} else {
			try {
				// The insert is wrapped in a transaction so that endTransaction in the finally
				// block rolls it back unless setTransactionSuccessful was reached.
				database.beginTransaction();
				String timestamp = getCurrentTimestamp();
				// Add new UserPreference
				ContentValues values = new ContentValues();
				values.put(COLUMN_KEY, newPreference.getKey().toLowerCase());
				values.put(COLUMN_VALUE, newPreference.getValue());
				values.put(COLUMN_UPDATED_AT, timestamp);

				String tableName = TABLE_NAME;

				if(!(database instanceof SQLiteDatabase)) {
					database.insert(tableName, null, values); //Inserts
				} else {
					SQLiteInstrumentation.insert(database, tableName, null, values);             //Inserts
				}
				database.setTransactionSuccessful();
				// newPreference carries the same timestamp string that was written to the row.
				newPreference.parseUpdatedAt(timestamp);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				EventLogger.getInstance().log(AppConstants.EventCategory.Exception, "addUserPreference()", e.getMessage());
				return false;
			} finally {
				database.endTransaction();
			}
		}
	}

	private boolean updateUserPreference(UserPreference existingPreference, UserPreference newPreference) {
		// Returns false without writing when the stored row already matches the new one, so
		// saveUserPreference reports no change.
		if (existingPreference != null && existingPreference.matches(newPreference))
			return false;
		// Open database if needed
		if(!database.isOpen()) {
			reopenDatabase();
		}
		try {
			database.beginTransaction();
			String timestamp = getCurrentTimestamp();
			// Update existing
			ContentValues values = new ContentValues();
			values.put(COLUMN_VALUE, newPreference.getValue());
			values.put(COLUMN_UPDATED_AT, timestamp);

			String tableName = TABLE_NAME;
			String where = COLUMN_KEY + " = ?";
			// The where clause matches every row with this key, so duplicate rows for one key are
			// all overwritten.
			String[] whereArgs = new String[] { newPreference.getKey().toLowerCase() };

			if(!(database instanceof SQLiteDatabase)) {
				database.update(tableName, values, where, whereArgs);    // Updates
			} else {
				SQLiteInstrumentation.update(database, tableName, values, where, whereArgs);    // Updates
			}
			database.setTransactionSuccessful();
			newPreference.parseUpdatedAt(timestamp);
			AppLog.log(Log.DEBUG, "UserPreferencesTable", "updateUserPreference: " + newPreference.toString());
		} catch (Exception e) {
			e.printStackTrace();
			EventLogger.getInstance().log(AppConstants.EventCategory.Exception, "updateUserPreference()", e.getMessage());
			return false;
		} finally {
			database.endTransaction();
		}
		return true;
	}

	private String getCurrentTimestamp() {
		// SSSS pads milliseconds to four digits, so 45 ms is written as 0045.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'", Locale.getDefault());
		return simpleDateFormat.format(new Date());
	}


	/**
	 * Deletes every row; only SQLException is caught and logged, and any other exception reaches
	 * the caller.
	 */
	public void deleteAll() {
		try {
			if(!database.isOpen()) {
				reopenDatabase();
			}
			String tableName = TABLE_NAME;
			if(!(database instanceof SQLiteDatabase)) {
				database.delete(tableName, null, null);      // Deletes
			} else {
				SQLiteInstrumentation.delete(database, tableName, null, null); // Deletes
			}
			AppLog.log(Log.DEBUG, "UserPreferencesTable", "deleteUserPreferences");
		} catch (SQLException exception) {
			exception.printStackTrace();
			EventLogger.getInstance().log(AppConstants.EventCategory.Exception, "deteUserPreferences()", exception.getMessage());
		}
	}
}
