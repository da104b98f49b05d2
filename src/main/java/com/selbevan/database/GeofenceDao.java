/*
 * Keeps the registered geofences in one SQLite table, with numbers stored as text and two integer
 * flags, a soft-delete mark and a snooze flag. syncGeofences brings the table in line with a new
 * list. It marks every row deleted, updates or inserts each incoming geofence (which clears the
 * mark or never sets it), and then deletes the rows still marked. onGeofenceRemoved runs only the
 * mark and delete steps. Reads parse the text columns back to numbers and turn the snooze flag
 * into the dwell setting.
 */
package com.selbevan.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.selbevan.data.Geofence;
import com.selbevan.helpers.EventLogger;
import com.selbevan.types.AppConstants.EventCategory;
import com.selbevan.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access object for sqlite *
 */
@Instrumented
public class GeofenceDao extends BaseDao {
	/**
	 * The same short codes feed CREATE_TABLE_SQL, COLUMNS and every where clause.
	 */
	public static String TABLE_NAME = "g";
	public static String COLUMN_GEOFENCE_ID = "i";
	public static String COLUMN_NAME = "t";
	public static String COLUMN_LATITUDE = "l";
	public static String COLUMN_LONGITUDE = "e";
	public static String COLUMN_RADIUS = "r";
	public static String COLUMN_TRANSITION_TYPE = "y";
	public static String COLUMN_EXPIRATION = "x";
	/**
	 * 1 marks a row for removal by deleteAllSoftDeleted; updateGeofence resets it to 0, and new
	 * rows get the default 0.
	 */
	public static String COLUMN_SOFT_DELETED = "d";
	/**
	 * 1 means snoozed, which is both the column default and what addGeofence writes; reads report
	 * dwell enabled only when it is 0.
	 */
	public static String COLUMN_SNOOZED = "n";

	public static String DROP_TABLE_SQL = "DROP TABLE IF EXISTS '" + TABLE_NAME + "'";
	/**
	 * The _id key is separate from the geofence id column, which has no unique constraint, so the
	 * schema itself allows two rows with one geofence id; syncGeofences checks for an existing row
	 * before inserting.
	 */
	public static String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
			+ COLUMN_GEOFENCE_ID + " VARCHAR(50)  NULL, " + COLUMN_NAME
			+ " VARCHAR(255)  NULL, " + COLUMN_LATITUDE
			+ " VARCHAR(50)  NULL, " + COLUMN_LONGITUDE
			+ " VARCHAR(50)  NULL, " + COLUMN_RADIUS
			+ " VARCHAR(15)  NULL, " + COLUMN_TRANSITION_TYPE
			+ " VARCHAR(15)  NULL, " + COLUMN_EXPIRATION
			+ " VARCHAR(50)  NULL, " + COLUMN_SOFT_DELETED
			+ " INTEGER DEFAULT 0, " + COLUMN_SNOOZED + " INTEGER DEFAULT 1"
			+ ");";

	private static GeofenceDao instance;

	/**
	 * Get singleton instance
	 */
	public static GeofenceDao getInstance() {
		if (instance == null) {
			instance = new GeofenceDao();
		}
		return instance;
	}

    /**
     * Insert new geofence
     */
	public void addGeofence(Geofence geofence) {
		if (!database.isOpen()) {
			reopenDatabase();
		}
		try {
			database.beginTransaction();

			ContentValues initialValues = new ContentValues();
			initialValues.put(COLUMN_GEOFENCE_ID, geofence.getId());
			initialValues.put(COLUMN_NAME, geofence.getTitle());
			initialValues.put(COLUMN_LATITUDE, geofence.getLatitude());
			initialValues.put(COLUMN_LONGITUDE, geofence.getLongitude());
			initialValues.put(COLUMN_RADIUS, geofence.getRadius());
			initialValues.put(COLUMN_TRANSITION_TYPE, geofence.getGeoType());
			initialValues.put(COLUMN_EXPIRATION, geofence.getExpiration());
			// The soft-delete column is left at its default 0, so a row added during syncGeofences
			// is not removed by the delete step that follows.
			initialValues.put(COLUMN_SNOOZED, 1);

			SQLiteInstrumentation.insert( database,TABLE_NAME, null, initialValues);
			database.setTransactionSuccessful();

		} catch (Exception e) {
			EventLogger.getInstance().log(EventCategory.Exception,
					"addGeofence(GeofenceEntity)", e.getMessage());
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Fetch geofence by id
	 * 
	 * @param geofenceId
	 * @return Geofence, or null if not found
	 */
	public Geofence getGeofence(String geofenceId) {

		Geofence geofence = null;
		try {
			if (!database.isOpen()) {
				reopenDatabase();
			}
			// The id is a bound argument; String.valueOf turns a null id into the text "null"
			// rather than binding null.
			Cursor cursor = SQLiteInstrumentation.query( database,TABLE_NAME, COLUMNS,
					(COLUMN_GEOFENCE_ID + " = ?"),
					new String[] { String.valueOf(geofenceId) }, null,
					null, null, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				// If several rows share the id, each pass overwrites geofence and the last row
				// read is returned; no matching row leaves it null.
				while (!cursor.isAfterLast()) {
					geofence = new Geofence();
					geofence.setId(cursor.getString(cursor
							.getColumnIndex(COLUMN_GEOFENCE_ID)));
					geofence.setTitle(cursor.getString(cursor
							.getColumnIndex(COLUMN_NAME)));
					// Latitude, longitude, radius and type are stored as text and parsed here; a
					// value that does not parse throws NumberFormatException, which is caught
					// below.
					geofence.setLatitude(Double.parseDouble(cursor
							.getString(cursor.getColumnIndex(COLUMN_LATITUDE))));
					geofence.setLongitude(Double
							.parseDouble(cursor.getString(cursor
									.getColumnIndex(COLUMN_LONGITUDE))));
					geofence.setRadius(Float.parseFloat(cursor.getString(cursor
							.getColumnIndex(COLUMN_RADIUS))));
					geofence.setGeoType(Integer.parseInt(cursor
							.getString(cursor
									.getColumnIndex(COLUMN_TRANSITION_TYPE))));
					geofence.setExpiration(cursor.getLong(cursor
							.getColumnIndex(COLUMN_EXPIRATION)));
					geofence.setDwellEnabled((cursor.getInt(cursor
							.getColumnIndex(COLUMN_SNOOZED)) == 0));
					cursor.moveToNext();
				}

			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		} catch (NumberFormatException e) {
			Utils.logException(this.getClass().getSimpleName(), e);
			EventLogger.getInstance().log(EventCategory.Exception,
					"getGeofence()", e.getMessage());
		} catch (SQLException e) {
			EventLogger.getInstance().log(EventCategory.Exception,
					"getGeofence()", e.getMessage());
		}
		return geofence;
	}

	/**
	 * Fetch list of all registered geofences
	 * 
	 * @return List<Geofence>
	 */
	public List<Geofence> getGeofences() {
		List<Geofence> list = new ArrayList<Geofence>();
		if (!database.isOpen()) {
			reopenDatabase();
		}
		// Returns every row, including rows marked soft-deleted; with no try here, a database
		// error reaches the caller.
		Cursor cursor = SQLiteInstrumentation.query( database,TABLE_NAME, COLUMNS, null,
				null, null, null, null, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Geofence geofence = new Geofence();
				geofence.setId(cursor.getString(cursor
						.getColumnIndex(COLUMN_GEOFENCE_ID)));
				geofence.setTitle(cursor.getString(cursor
						.getColumnIndex(COLUMN_NAME)));
				geofence.setLatitude(Double.parseDouble(cursor.getString(cursor
						.getColumnIndex(COLUMN_LATITUDE))));
				geofence.setLongitude(Double.parseDouble(cursor.getString(cursor
						.getColumnIndex(COLUMN_LONGITUDE))));
				geofence.setRadius(Float.parseFloat(cursor.getString(cursor
						.getColumnIndex(COLUMN_RADIUS))));
				// Unlike getGeofence, the type is read with getInt directly, relying on SQLite
				// converting the stored text.
				geofence.setGeoType(cursor.getInt(cursor
						.getColumnIndex(COLUMN_TRANSITION_TYPE)));
				geofence.setExpiration(cursor.getLong(cursor
						.getColumnIndex(COLUMN_EXPIRATION)));
				// A geofence counts as pending when its expiration, read as an int, is above 0;
				// zero or a negative value leaves it not pending.
				geofence.setPending((cursor.getInt(cursor
						.getColumnIndex(COLUMN_EXPIRATION)) > 0) ? true : false);
				geofence.setDwellEnabled((cursor.getInt(cursor
						.getColumnIndex(COLUMN_SNOOZED)) == 0));
				list.add(geofence);
				cursor.moveToNext();
			}
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return list;
	}

	/**
	 * Fetch ids of all registered geofences
	 * 
	 * @return String ids
	 */
	public String getRegisteredGeofenceIds() {
		String ids = null;
		try {
			if (!database.isOpen()) {
				reopenDatabase();
			}
			Cursor cursor = SQLiteInstrumentation.query( database,TABLE_NAME,
					new String[] { COLUMN_GEOFENCE_ID }, null, null, null,
					null, null, null);
			// ids is set only after the query succeeds, so an SQL error returns null while an
			// empty table returns "".
			ids = "";
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					// Each id is followed by ", ", so ids a and b give "a, b, " with the trailing
					// separator kept.
					ids += cursor.getString(cursor
							.getColumnIndex(COLUMN_GEOFENCE_ID)) + ", ";
					cursor.moveToNext();
				}
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		} catch (SQLException e) {
			Utils.logException(this.getClass().getSimpleName(), e);
			EventLogger.getInstance().log(EventCategory.Exception,
					"getRegisteredGeofenceIds()", e.getMessage());
		}
		return ids;
	}
           
	/**
	 * Set geofence snooze enabled
	 * @param geofenceId
	 * @return true if a row was updated
	 */
	public boolean setSnoozeOn(String geofenceId) {
		try {
			if (!database.isOpen()) {
				reopenDatabase();
			}
			ContentValues values = new ContentValues();
			// 1 is the snoozed state, which getGeofence and getGeofences report as dwell disabled.
			values.put(COLUMN_SNOOZED, 1);
			int count = SQLiteInstrumentation.update( database,TABLE_NAME, values,
					COLUMN_GEOFENCE_ID + "=?",
					new String[] { geofenceId });
			return (count > 0);
		} catch (SQLException e) {
			Utils.logException(this.getClass().getSimpleName(), e);
			EventLogger.getInstance().log(EventCategory.Exception,
					"setSnoozeOn(....)", e.getMessage());
			return false;
		}
	}

	/**
	 * Set geofence snooze disabled
	 * @param geofenceId
	 * @return true if a row was updated
	 */
	public boolean setSnoozeOff(String geofenceId) {
		try {
			if (!database.isOpen()) {
				reopenDatabase();
			}
			ContentValues values = new ContentValues();
			// 0 turns snooze off, which reads back as dwell enabled.
			values.put(COLUMN_SNOOZED, 0);
			int count = SQLiteInstrumentation.update(database,TABLE_NAME, values,
					COLUMN_GEOFENCE_ID + "=?",
					new String[] { geofenceId });
			return (count > 0);
		} catch (SQLException e) {
			Utils.logException(this.getClass().getSimpleName(), e);
			EventLogger.getInstance().log(EventCategory.Exception,
					"setSnoozeOff(....)", e.getMessage());
			return false;
		}
	}

	/**
	 * Set soft delete to true for all geofences
	 */
	public void setSoftDelete() {
		try {			
			if (!database.isOpen()) {
				reopenDatabase();
			}
			ContentValues values = new ContentValues();
			values.put(COLUMN_SOFT_DELETED, 1);
			// A null where clause marks every row; this is the mark step of syncGeofences and
			// onGeofenceRemoved.
			SQLiteInstrumentation.update(database,TABLE_NAME, values, null, null);
		} catch (SQLException e) {
			Utils.logException(this.getClass().getSimpleName(), e);
			EventLogger.getInstance().log(EventCategory.Exception,
					"setSoftDelete(....)", e.getMessage());
		}
	}

	/**
	 * Remove all soft_deleted geofence
	 */
	public void deleteAllSoftDeleted() {
		try {			
			if (!database.isOpen()) {
				reopenDatabase();
			}
			// Removes only rows still marked 1; right after setSoftDelete with no updates in
			// between, that is every row.
			SQLiteInstrumentation.delete( database,TABLE_NAME, COLUMN_SOFT_DELETED + "=?",
					new String[] { "1" });
		} catch (SQLException e) {
			Utils.logException(this.getClass().getSimpleName(), e);
			EventLogger.getInstance().log(EventCategory.Exception,
					"deleteAllSoftDeleted(....)", e.getMessage());
		}
	}

	/**
	 * Update geofence
	 * 
	 * @param geofence
	 */
	public void updateGeofence(Geofence geofence) {
		try {			
			if (!database.isOpen()) {
				reopenDatabase();
			}
			ContentValues values = new ContentValues();
			values.put(COLUMN_NAME, geofence.getTitle());
			values.put(COLUMN_LATITUDE, geofence.getLatitude());
			values.put(COLUMN_LONGITUDE, geofence.getLongitude());
			values.put(COLUMN_RADIUS, geofence.getRadius());
			values.put(COLUMN_TRANSITION_TYPE, geofence.getGeoType());
			values.put(COLUMN_EXPIRATION, geofence.getExpiration());
			// Clearing the mark keeps this row through deleteAllSoftDeleted. The snooze flag and
			// id are not in the values, so an existing row keeps its snooze state across a sync.
			values.put(COLUMN_SOFT_DELETED, 0);
			SQLiteInstrumentation.update( database,TABLE_NAME, values, COLUMN_GEOFENCE_ID
					+ "=?", new String[] { geofence.getId() });
		} catch (SQLException e) {
			Utils.logException(this.getClass().getSimpleName(), e);
			EventLogger.getInstance().log(EventCategory.Exception,
					"updateGeofence(....) - " + geofence.getId(),
					e.getMessage());
		}
	}

	/**
	 * Sync geofence list
	 * 
	 * @param geofenceList
	 */
	public void syncGeofences(List<Geofence> geofenceList) {
		// Marking must come first so that the update and insert calls can clear the mark. Example:
		// the table holds A and B and the list holds B and C; all rows are marked, B is updated
		// and unmarked, C is inserted unmarked, and the delete removes only A. An id repeated in
		// the list is inserted the first time and updated the second. An empty list removes every
		// row.
		setSoftDelete();
		for (Geofence geofence : geofenceList) {
			if (getGeofence(geofence.getId()) != null) {
				updateGeofence(geofence);
			} else {
				addGeofence(geofence);
			}
		}
		deleteAllSoftDeleted();
	}

	/**
	 * Reset geofence data
	 */
	public void onGeofenceRemoved() {
		// Logs the event, then marks and deletes every row, leaving the table empty.
		EventLogger.getInstance().log(EventCategory.Geofence,
				"Geofence Removed");
		setSoftDelete();
		deleteAllSoftDeleted();
	}

	/**
	 * Database columns
	 */
	private final String[] COLUMNS = new String[] { COLUMN_GEOFENCE_ID,
			COLUMN_NAME, COLUMN_LATITUDE, COLUMN_LONGITUDE, COLUMN_RADIUS,
			COLUMN_TRANSITION_TYPE, COLUMN_EXPIRATION, COLUMN_SOFT_DELETED,
			COLUMN_SNOOZED };
}
