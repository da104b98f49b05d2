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

	public static String TABLE_NAME = "chb";

	public static String COLUMN_ID = "i";
	public static String COLUMN_LATITUDE = "ac";
	public static String COLUMN_LOCATION_NAME = "ad";
	public static String COLUMN_LONGITUDE = "al";
	public static String COLUMN_DEVICE_TYPE = "da";
	public static String COLUMN_BREACH_ID = "db";
	public static String COLUMN_DEVICE_NAME = "di";
	public static String COLUMN_SPEED = "dr";
	public static String COLUMN_TRIP_ID = "gi";
	public static String COLUMN_FLAG_ONE = "ia";
	public static String COLUMN_ODOMETER = "lt";
	public static String COLUMN_ALTITUDE = "lg";
	public static String COLUMN_NOTE = "lo";
	public static String COLUMN_COUNT = "of";
	public static String COLUMN_HEADING = "vl";
	public static String COLUMN_EXTRA = "dd";
    public static String COLUMN_IS_READ = "fl";

	public static String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + " (" + COLUMN_ID
			+ " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_LATITUDE + " VARCHAR(50) NULL, " + COLUMN_LOCATION_NAME
			+ " VARCHAR(50) NULL, " + COLUMN_LONGITUDE + " VARCHAR(50) NULL, "
			+ COLUMN_DEVICE_TYPE + " VARCHAR(50) NULL, " + COLUMN_BREACH_ID
			+ " REAL, " + COLUMN_DEVICE_NAME + " VARCHAR(50) NULL, "
			+ COLUMN_SPEED + " VARCHAR(50) NULL, " + COLUMN_TRIP_ID
			+ " VARCHAR(50) NULL, " + COLUMN_FLAG_ONE
			+ " INTEGER DEFAULT 0, " + COLUMN_ODOMETER + " VARCHAR(50) NULL, "
			+ COLUMN_ALTITUDE + " VARCHAR(50) NULL, " + COLUMN_NOTE
			+ " VARCHAR(50) NULL, " + COLUMN_COUNT
			+ " INTEGER DEFAULT 0, " + COLUMN_HEADING + " VARCHAR(50) NULL, "
            + COLUMN_IS_READ + " INTEGER DEFAULT 0, " + COLUMN_EXTRA + " VARCHAR(50) NULL );";

	public static String ADD_EXTRA_COLUMN_SQL = "ALTER TABLE " + TABLE_NAME
			+ " ADD COLUMN " + COLUMN_EXTRA + " VARCHAR(50) NULL;";
    public static String ADD_IS_READ_COLUMN_SQL = "ALTER TABLE " + TABLE_NAME
            + " ADD COLUMN " + COLUMN_IS_READ + " INTEGER DEFAULT 0;";

	private static BreachDao instance;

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
		try {
			database.beginTransaction();
			ContentValues initialValues = new ContentValues();
			initialValues.put(COLUMN_LATITUDE, breach.getAccuracy());
			initialValues.put(COLUMN_LOCATION_NAME,
					breach.getAddressComponents());
			initialValues.put(COLUMN_LONGITUDE, breach.getAltitude());
			initialValues.put(COLUMN_DEVICE_TYPE,
					breach.getBreachDateTime());
			initialValues.put(COLUMN_BREACH_ID, breach.getDeviceBreachId());
			initialValues.put(COLUMN_DEVICE_NAME, breach.getDeviceInfo());
			initialValues.put(COLUMN_SPEED, breach.getDirection());
			initialValues.put(COLUMN_TRIP_ID, breach.getGeofenceId());
			initialValues.put(COLUMN_FLAG_ONE, breach.isRealLocation());
			initialValues.put(COLUMN_ODOMETER, breach.getLatitude());
			initialValues.put(COLUMN_ALTITUDE, breach.getLongitude());
			initialValues.put(COLUMN_NOTE, breach.getLocation());
			initialValues.put(COLUMN_COUNT, breach.getInaccuracy());
			initialValues.put(COLUMN_HEADING, breach.getVelocity());
			initialValues.put(COLUMN_EXTRA, breach.getDeviceDateTime());
            initialValues.put(COLUMN_IS_READ, breach.isFakeLocation());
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
		Cursor cursor = SQLiteInstrumentation.query(database,TABLE_NAME, null, null, null,
				null, null, (COLUMN_ID + " DESC"), null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				BreachReport breach = new BreachReport();
				int breachType = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
				breach.setBreachType(breachType);
				breach.setAccuracy(cursor.getDouble(cursor
						.getColumnIndex(COLUMN_LATITUDE)));
				breach.setAddressComponents(cursor.getString(cursor
						.getColumnIndex(COLUMN_LOCATION_NAME)));
				breach.setAltitude(cursor.getDouble(cursor
						.getColumnIndex(COLUMN_LONGITUDE)));
				breach.setBreachDateTime(cursor.getString(cursor
						.getColumnIndex(COLUMN_DEVICE_TYPE)));
				breach.setDeviceBreachId(cursor.getDouble(cursor
						.getColumnIndex(COLUMN_BREACH_ID)));
				breach.setDeviceInfo(cursor.getString(cursor
						.getColumnIndex(COLUMN_DEVICE_NAME)));
				breach.setDirection(cursor.getDouble(cursor
						.getColumnIndex(COLUMN_SPEED)));
				breach.setGeofenceId(cursor.getString(cursor
						.getColumnIndex(COLUMN_TRIP_ID)));
				breach.setRealLocation((cursor.getInt(cursor
						.getColumnIndex(COLUMN_FLAG_ONE)) != 0));
				breach.setLatitude(cursor.getDouble(cursor
						.getColumnIndex(COLUMN_ODOMETER)));
				breach.setLocation(cursor.getString(cursor
						.getColumnIndex(COLUMN_NOTE)));
				breach.setLongitude(cursor.getDouble(cursor
						.getColumnIndex(COLUMN_ALTITUDE)));
				breach.setInaccuracy(cursor.getInt(cursor
						.getColumnIndex(COLUMN_COUNT)));
				breach.setVelocity(cursor.getDouble(cursor
						.getColumnIndex(COLUMN_HEADING)));
				breach.setDeviceDateTime(cursor.getString(cursor
						.getColumnIndex(COLUMN_EXTRA)));
                breach.setFakeLocation((cursor.getInt(cursor
                        .getColumnIndex(COLUMN_IS_READ)) != 0));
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

		if (breachIds == null || breachIds.size() == 0)
			return false;

		try {
			if (!database.isOpen()) {
				reopenDatabase();
			}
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
		return (recordAffected > 0);
	}

	/**
	 * Reset geofence alert log
	 */
	public void clearBreaches() {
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
