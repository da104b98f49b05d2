/*
 * Stores geofence breach reports in one SQLite table and reads them back. The short column codes
 * are public statics, so the schema strings, the insert, the query and both delete paths all build
 * on the same names. CREATE_TABLE_SQL makes the full table, and the two ALTER statements add the
 * two later columns to a table that lacks them. Each method reopens the inherited database handle
 * when it is closed before touching it. addBreach, deleteBreaches and clearBreaches log database
 * errors through EventLogger instead of throwing, while getBreaches does not catch them.
 */
package com.selbevan.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.selbevan.data.BreachReport;
import com.selbevan.helpers.EventLogger;
import com.selbevan.types.AppConstants.EventCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Data access object for sqlite *
 */
@Instrumented
public class BreachDao extends BaseDao {

	/**
	 * Table and column names are short codes; renaming one changes the schema, so a table already
	 * created under the old name would no longer match these queries.
	 */
	public static String TABLE_NAME = "chb";

	public static String COLUMN_ID = "i";
	public static String COLUMN_ACCURACY = "ac";
	public static String COLUMN_ADDRESS_COMPONENTS = "ad";
	public static String COLUMN_ALTITUDE = "al";
	public static String COLUMN_BREACH_DATE_TIME = "da";
	public static String COLUMN_BREACH_ID = "db";
	public static String COLUMN_DEVICE_INFO = "di";
	public static String COLUMN_DIRECTION = "dr";
	public static String COLUMN_GEOFENCE_ID = "gi";
	public static String COLUMN_REAL_LOCATION = "ia";
	public static String COLUMN_LATITUDE = "lt";
	public static String COLUMN_LONGITUDE = "lg";
	public static String COLUMN_LOCATION = "lo";
	public static String COLUMN_INACCURACY = "of";
	public static String COLUMN_VELOCITY = "vl";
	public static String COLUMN_DEVICE_DATE_TIME = "dd";
    public static String COLUMN_FAKE_LOCATION = "fl";

	/**
	 * The two location flags and the inaccuracy are INTEGER with default 0, the breach id is REAL,
	 * and every other field is text declared VARCHAR(50), a length SQLite does not enforce.
	 */
	public static String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + " (" + COLUMN_ID
			+ " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_ACCURACY + " VARCHAR(50) NULL, " + COLUMN_ADDRESS_COMPONENTS
			+ " VARCHAR(50) NULL, " + COLUMN_ALTITUDE + " VARCHAR(50) NULL, "
			+ COLUMN_BREACH_DATE_TIME + " VARCHAR(50) NULL, " + COLUMN_BREACH_ID
			+ " REAL, " + COLUMN_DEVICE_INFO + " VARCHAR(50) NULL, "
			+ COLUMN_DIRECTION + " VARCHAR(50) NULL, " + COLUMN_GEOFENCE_ID
			+ " VARCHAR(50) NULL, " + COLUMN_REAL_LOCATION
			+ " INTEGER DEFAULT 0, " + COLUMN_LATITUDE + " VARCHAR(50) NULL, "
			+ COLUMN_LONGITUDE + " VARCHAR(50) NULL, " + COLUMN_LOCATION
			+ " VARCHAR(50) NULL, " + COLUMN_INACCURACY
			+ " INTEGER DEFAULT 0, " + COLUMN_VELOCITY + " VARCHAR(50) NULL, "
            + COLUMN_FAKE_LOCATION + " INTEGER DEFAULT 0, " + COLUMN_DEVICE_DATE_TIME + " VARCHAR(50) NULL );";

	/**
	 * Each statement adds one column to a table created before that column was part of
	 * CREATE_TABLE_SQL; running it on a table that already has the column fails with a
	 * duplicate-column error.
	 */
	public static String ADD_DEVICE_DATE_TIME_COLUMN_SQL = "ALTER TABLE " + TABLE_NAME
			+ " ADD COLUMN " + COLUMN_DEVICE_DATE_TIME + " VARCHAR(50) NULL;";
    public static String ADD_FAKE_LOCATION_COLUMN_SQL = "ALTER TABLE " + TABLE_NAME
            + " ADD COLUMN " + COLUMN_FAKE_LOCATION + " INTEGER DEFAULT 0;";

	private static BreachDao instance;

	/**
	 * Creates the one shared instance on the first call and returns that same object on every
	 * later call.
	 */
	public static BreachDao getInstance() {
        if (instance == null) {
            instance = new BreachDao();
        }
        return instance;
    }
	
	public void addBreach(BreachReport breach) {
		if (!database.isOpen()) {
			reopenDatabase();
		}
		// endTransaction in finally commits only if setTransactionSuccessful was reached and rolls
		// back otherwise; any exception is logged and swallowed, so the caller gets no signal that
		// the insert failed.
		try {
			database.beginTransaction();
			ContentValues initialValues = new ContentValues();
			initialValues.put(COLUMN_ACCURACY, breach.getAccuracy());
			initialValues.put(COLUMN_ADDRESS_COMPONENTS,
					breach.getAddressComponents());
			initialValues.put(COLUMN_ALTITUDE, breach.getAltitude());
			initialValues.put(COLUMN_BREACH_DATE_TIME,
					breach.getBreachDateTime());
			initialValues.put(COLUMN_BREACH_ID, breach.getDeviceBreachId());
			initialValues.put(COLUMN_DEVICE_INFO, breach.getDeviceInfo());
			initialValues.put(COLUMN_DIRECTION, breach.getDirection());
			initialValues.put(COLUMN_GEOFENCE_ID, breach.getGeofenceId());
			// Boolean flags go into INTEGER columns, and getBreaches turns any non-zero value back
			// into true.
			initialValues.put(COLUMN_REAL_LOCATION, breach.isRealLocation());
			initialValues.put(COLUMN_LATITUDE, breach.getLatitude());
			initialValues.put(COLUMN_LONGITUDE, breach.getLongitude());
			initialValues.put(COLUMN_LOCATION, breach.getLocation());
			initialValues.put(COLUMN_INACCURACY, breach.getInaccuracy());
			initialValues.put(COLUMN_VELOCITY, breach.getVelocity());
			initialValues.put(COLUMN_DEVICE_DATE_TIME, breach.getDeviceDateTime());
            initialValues.put(COLUMN_FAKE_LOCATION, breach.isFakeLocation());
			SQLiteInstrumentation.insert(database,TABLE_NAME, null, initialValues);
			database.setTransactionSuccessful();
		} catch (Exception e) {
			EventLogger.getInstance().log(EventCategory.Exception,
					"addGeofenceBreach(GeofenceBreachEntity)", e.getMessage());
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Fetch all breaches from db
	 * 
	 * @return List<BreachReport>
	 */
	public List<BreachReport> getBreaches() {

		List<BreachReport> list = new ArrayList<BreachReport>();
		if (!database.isOpen()) {
			reopenDatabase();
		}
		// Orders by the autoincrement row id, highest first, so the most recently inserted breach
		// is first in the list.
		Cursor cursor = SQLiteInstrumentation.query(database,TABLE_NAME, null, null, null,
				null, null, (COLUMN_ID + " DESC"), null);
		// An empty table skips the loop and returns an empty list, never null.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				BreachReport breach = new BreachReport();
				// setBreachType receives the row id, not a stored type column.
				int breachType = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
				breach.setBreachType(breachType);
				// Several numeric fields live in text columns and are read with getDouble, which
				// relies on SQLite converting the stored text.
				breach.setAccuracy(cursor.getDouble(cursor
						.getColumnIndex(COLUMN_ACCURACY)));
				breach.setAddressComponents(cursor.getString(cursor
						.getColumnIndex(COLUMN_ADDRESS_COMPONENTS)));
				breach.setAltitude(cursor.getDouble(cursor
						.getColumnIndex(COLUMN_ALTITUDE)));
				breach.setBreachDateTime(cursor.getString(cursor
						.getColumnIndex(COLUMN_BREACH_DATE_TIME)));
				breach.setDeviceBreachId(cursor.getDouble(cursor
						.getColumnIndex(COLUMN_BREACH_ID)));
				breach.setDeviceInfo(cursor.getString(cursor
						.getColumnIndex(COLUMN_DEVICE_INFO)));
				breach.setDirection(cursor.getDouble(cursor
						.getColumnIndex(COLUMN_DIRECTION)));
				breach.setGeofenceId(cursor.getString(cursor
						.getColumnIndex(COLUMN_GEOFENCE_ID)));
				breach.setRealLocation((cursor.getInt(cursor
						.getColumnIndex(COLUMN_REAL_LOCATION)) != 0));
				breach.setLatitude(cursor.getDouble(cursor
						.getColumnIndex(COLUMN_LATITUDE)));
				breach.setLocation(cursor.getString(cursor
						.getColumnIndex(COLUMN_LOCATION)));
				breach.setLongitude(cursor.getDouble(cursor
						.getColumnIndex(COLUMN_LONGITUDE)));
				breach.setInaccuracy(cursor.getInt(cursor
						.getColumnIndex(COLUMN_INACCURACY)));
				breach.setVelocity(cursor.getDouble(cursor
						.getColumnIndex(COLUMN_VELOCITY)));
				breach.setDeviceDateTime(cursor.getString(cursor
						.getColumnIndex(COLUMN_DEVICE_DATE_TIME)));
                breach.setFakeLocation((cursor.getInt(cursor
                        .getColumnIndex(COLUMN_FAKE_LOCATION)) != 0));
				list.add(breach);
				cursor.moveToNext();
			}

		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return list;
	}


	/**
	 * Delete the breach records with the given ids
	 * 
	 * @return true if any record was deleted
	 */
	public boolean deleteBreaches(List<String> breachIds) {
		int recordAffected = 0;

		// Null or empty input returns false before the database is touched, which also keeps an IN
		// clause with no placeholders from being built.
		if (breachIds == null || breachIds.size() == 0)
			return false;

		try {
			if (!database.isOpen()) {
				reopenDatabase();
			}
			// One ? per id keeps the ids as bound arguments rather than SQL text. For ids ["7",
			// "12"], Arrays.toString gives "[?, ?]", stripping the brackets leaves "?, ?", and the
			// clause becomes "db IN (?, ?)" with whereArgs {"7", "12"}.
			String[] placeholders = new String[breachIds.size()];
			String[] whereArgs = new String[breachIds.size()];
			for (int i = 0; i < breachIds.size(); i++) {
				placeholders[i] = "?";
				whereArgs[i] = String.valueOf(breachIds.get(i));
			}
			String ids = Arrays.toString(placeholders)
					.replace("[", "").replace("]", "");
			String whereClause = COLUMN_BREACH_ID + " IN (" + ids + ")";
			recordAffected = SQLiteInstrumentation.delete( database,TABLE_NAME,
					whereClause, whereArgs);
		} catch (SQLException e) {
			EventLogger.getInstance().log(EventCategory.Exception,
					"deleteGeofenceBreaches(String[] deviceBreachIds)",
					e.getMessage());
		}
		// recordAffected stays 0 when the delete throws, so both a failure and a match of no rows
		// return false.
		return (recordAffected > 0);
	}

	/**
	 * Reset geofence alert log
	 */
	public void clearBreaches() {
		// A null where clause matches every row, so the whole table is emptied; errors are logged
		// and not reported to the caller.
		try {
			if (!database.isOpen()) {
				reopenDatabase();
			}
			SQLiteInstrumentation.delete( database,TABLE_NAME, null, null);
		} catch (SQLException e) {
			EventLogger.getInstance().log(EventCategory.Exception,
					"deleteGeofenceBreaches(String[] deviceBreachIds)",
					e.getMessage());
		}
	}
}
