/*
 * Stores check-ins in a local SQLite table and turns them back into JSON for upload. A single
 * lazily created instance inserts one row per LocationPayload and reads the five newest rows. It
 * builds a JSON array from those rows, sending each time as an offset from the current time. It
 * also deletes rows by reference id, flags every row offline, rewrites an end location and counts
 * rows. Each method reopens the database first if it has been closed. Most catch SQLException, log
 * it through EventLogger and return a neutral value.
 */
package com.selbevan.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.selbevan.helpers.EventLogger;
import com.selbevan.services.location.LocationPayload;
import com.selbevan.types.AppConstants;
import com.selbevan.util.DateUtils;
import com.selbevan.util.Utils;
import com.tenpearls.android.utils.JsonUtils;
import com.tenpearls.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

@Instrumented
public class CheckInDao extends BaseDao {
	private static CheckInDao instance;
	public static String TABLE_NAME = "ch";
	public static String COLUMN_ID = "i";
	public static String COLUMN_REFERENCE_ID = "r";
	public static String COLUMN_CHECKIN_ID = "ci";
	public static String COLUMN_RESPONSE_TIME = "tl";
	public static String COLUMN_AUDIO_CODE = "ac";
	public static String COLUMN_CREATED_AT = "ca";
	public static String COLUMN_START_AT = "sa";
	public static String COLUMN_END_AT = "ea";
	public static String COLUMN_START_LOCATION = "sl";
	public static String COLUMN_END_LOCATION = "el";
	public static String COLUMN_CHECKIN_TYPE = "ct";
	public static String COLUMN_STATUS = "cs";
	public static String COLUMN_AUDIO = "ad";
	public static String COLUMN_PICTURES = "pd";
	public static String COLUMN_IS_OFFLINE = "io";

	/**
	 * The is-offline column defaults to 0. Rows are ordered elsewhere by the autoincrement id, so
	 * a larger id means a later insert.
	 */
	public static String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + " ("
			+ COLUMN_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_REFERENCE_ID + " INTEGER NOT NULL, "
			+ COLUMN_CHECKIN_ID + " INTEGER, "
			+ COLUMN_RESPONSE_TIME + " INTEGER, "
			+ COLUMN_AUDIO_CODE + " TEXT, "
			+ COLUMN_CREATED_AT + " TEXT, "
			+ COLUMN_START_AT + " TEXT, "
			+ COLUMN_END_AT + " TEXT, "
			+ COLUMN_START_LOCATION + " TEXT, "
			+ COLUMN_END_LOCATION + " TEXT, "
			+ COLUMN_CHECKIN_TYPE + " INTEGER, "
			+ COLUMN_STATUS + " INTEGER, "
			+ COLUMN_AUDIO + " TEXT, "
			+ COLUMN_PICTURES + " TEXT, "
			+ COLUMN_IS_OFFLINE + " INTEGER DEFAULT 0 );";

	/**
	 * Creates the single instance lazily, and the null check is not synchronized.
	 */
	public static CheckInDao getInstance() {
		if (instance == null) {
			instance = new CheckInDao();
		}
		return instance;
	}

	/**
	 * Returns the new row id, or 0 when an SQLException is caught. The audio and pictures columns
	 * stay NULL when the payload has none, and pictures are stored as the text of a JSON array.
	 */
	public long insertCheckIn(LocationPayload checkInPayload){
		long checkInId = 0;
		try {
			if (!database.isOpen()) {
				reopenDatabase();
			}
			// endTransaction in the finally block commits only when setTransactionSuccessful below
			// was reached; otherwise the insert is rolled back.
			database.beginTransaction();
			ContentValues values = new ContentValues();
			values.put(COLUMN_REFERENCE_ID, checkInPayload.getReferenceId());
			values.put(COLUMN_CHECKIN_ID, checkInPayload.getCode());
			values.put(COLUMN_AUDIO_CODE, checkInPayload.getAudioCode());
			values.put(COLUMN_CREATED_AT, checkInPayload.getCreatedAt());
			values.put(COLUMN_START_AT, checkInPayload.getStartAt());
			values.put(COLUMN_END_AT, checkInPayload.getEndAt());
			values.put(COLUMN_START_LOCATION, checkInPayload.getStartLocation());
			values.put(COLUMN_END_LOCATION, checkInPayload.getEndLocation());
			values.put(COLUMN_CHECKIN_TYPE, checkInPayload.getCheckinType());
			values.put(COLUMN_STATUS, checkInPayload.getStatusCode());
			values.put(COLUMN_RESPONSE_TIME, checkInPayload.getResponseTime());
			if (checkInPayload.getAudioPayload() != null) {
				values.put(COLUMN_AUDIO, checkInPayload.getAudioPayload().toString());
			}
			if(checkInPayload.getPicturesPayload()!=null){
				values.put(COLUMN_PICTURES , checkInPayload.getPicturesPayload().getAsJsonArray().toString());
			}
			checkInId = SQLiteInstrumentation.insert(database,TABLE_NAME,null,values);
			database.setTransactionSuccessful();
			EventLogger.getInstance().log(AppConstants.EventCategory.Database,"Voluntary Checkin Saved" , true);

		} catch (SQLException e) {
			EventLogger.getInstance().log(AppConstants.EventCategory.Exception,"insertCheckIn(....)" , e.getMessage());
		} finally {
			database.endTransaction();
		}
		return checkInId;

	}

	/**
	 * Returns up to five rows, newest first by id, or null when the query fails. The caller owns
	 * the cursor and must close it.
	 */
	public Cursor queryRecentCheckIns() {
		Cursor cursor = null;
		try {
			if (!database.isOpen()) {
				reopenDatabase();
			}
			String query = "SELECT * FROM " + TABLE_NAME + " ORDER BY " + COLUMN_ID +
					" DESC LIMIT 5";
			// The query text holds only constants, so no arguments are bound.
			cursor = SQLiteInstrumentation.rawQuery(database,query,null);
		} catch (SQLException e) {
			EventLogger.getInstance().log(AppConstants.EventCategory.Exception,"getAllCheckIns()" , e.getMessage());
		}
		return cursor;
	}

	/**
	 * Every row returned by queryRecentCheckIns is included whatever its is-offline flag, so at
	 * most five entries are sent. Each entry carries the ids, the audio code, the response time,
	 * the type, the status, the parsed locations, optional audio and pictures, and is_offline.
	 */
	public JsonArray buildOfflineCheckInsJson() {
		JsonArray offlineCheckinsJson = new JsonArray();
		Cursor cursor = queryRecentCheckIns();
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				JsonObject checkinJson = new JsonObject();
				checkinJson.addProperty("reference_id", cursor.getString(cursor.getColumnIndex(COLUMN_REFERENCE_ID)));
				checkinJson.addProperty("checkin_id", cursor.getString(cursor.getColumnIndex(COLUMN_CHECKIN_ID)));
				checkinJson.addProperty("audio_code", cursor.getString(cursor.getColumnIndex(COLUMN_AUDIO_CODE)));
				//For offset values
				long timeDifferenceCreated = 0;
				long timeDifferenceStart = 0;
				long timeDifferenceEnd = 0;
				String createdAt = cursor.getString(cursor.getColumnIndex(COLUMN_CREATED_AT));
				String startAt = cursor.getString(cursor.getColumnIndex(COLUMN_START_AT));
				String endAt = cursor.getString(cursor.getColumnIndex(COLUMN_END_AT));

				// One reference time is taken per row and used for all three offsets. Each offset
				// has its own try block, so a time that fails to parse leaves only that offset at
				// 0 while the others are still sent.
				String serverDateTime = DateUtils.now();
				try {
					Date serverDate = DateUtils.toDate(serverDateTime);
					Date createdAtDate = DateUtils.toDate(createdAt);
					timeDifferenceCreated = DateUtils.offsetBetween(serverDate, createdAtDate);
				} catch (Exception e) {
					Utils.logException(getClass().getSimpleName(), e);
					EventLogger.getInstance().log(AppConstants.EventCategory.Exception,"getOfflineCheckinsJson()" , e.getMessage());
				}

				try {
					Date serverDate = DateUtils.toDate(serverDateTime);
					Date startAtDate = DateUtils.toDate(startAt);
					timeDifferenceStart = DateUtils.offsetBetween(serverDate, startAtDate);
				} catch (Exception e) {
					Utils.logException(getClass().getSimpleName(), e);
					EventLogger.getInstance().log(AppConstants.EventCategory.Exception,"getOfflineCheckinsJson()" , e.getMessage());
				}

				try {
					Date serverDate = DateUtils.toDate(serverDateTime);
					Date endAtDate = DateUtils.toDate(endAt);
					timeDifferenceEnd = DateUtils.offsetBetween(serverDate, endAtDate);
				} catch (Exception e) {
					Utils.logException(getClass().getSimpleName(), e);
					EventLogger.getInstance().log(AppConstants.EventCategory.Exception,"getOfflineCheckinsJson()" , e.getMessage());
				}
				checkinJson.addProperty("created_at_offset", timeDifferenceCreated);
				checkinJson.addProperty("start_at_offset", timeDifferenceStart);
				checkinJson.addProperty("end_at_offset", timeDifferenceEnd);
				// response_time is read as an integer, while type and status go out as strings
				// taken from INTEGER columns.
				checkinJson.addProperty("response_time", cursor.getInt(cursor.getColumnIndex(COLUMN_RESPONSE_TIME)));
				checkinJson.addProperty("checkin_type", cursor.getString(cursor.getColumnIndex(COLUMN_CHECKIN_TYPE)));
				checkinJson.addProperty("status", cursor.getString(cursor.getColumnIndex(COLUMN_STATUS)));
				checkinJson.add("start_location", JsonUtils.parseLocationJson(cursor.getString(cursor.getColumnIndex(COLUMN_START_LOCATION))));
				checkinJson.add("end_location", JsonUtils.parseLocationJson(cursor.getString(cursor.getColumnIndex(COLUMN_END_LOCATION))));
				try {
					if (!StringUtils.isEmpty(cursor.getString(cursor.getColumnIndex(COLUMN_AUDIO)))) {
						// The pattern is the two-character sequence backslash then n, so escaped
						// newline sequences in the stored text are removed, not real line breaks.
						checkinJson.addProperty("audio", cursor.getString(cursor.getColumnIndex(COLUMN_AUDIO)).replace("\\n", ""));

					}
				} catch (Exception e) {
					Utils.logException(getClass().getSimpleName(), e);
					EventLogger.getInstance().log(AppConstants.EventCategory.Exception,"getOfflineCheckinsJson()" , e.getMessage());
				}
				try {
					// Pictures are parsed back into JSON after the same backslash-n removal, and a
					// parse failure drops only the pictures field.
					if (!StringUtils.isEmpty(cursor.getString(cursor.getColumnIndex(COLUMN_PICTURES)))) {
						checkinJson.add("pictures",
								JsonUtils.parsePicturesJson(cursor.getString(cursor.getColumnIndex(COLUMN_PICTURES)).replace("\\n", "")));
					}
				} catch (Exception ex) {
					Utils.logException(getClass().getSimpleName(), ex);
					EventLogger.getInstance().log(AppConstants.EventCategory.Exception,"getOfflineCheckinsJson()" , ex.getMessage());
				}
				int isOffline = 0;
				// A NULL flag counts as 0.
				if (!cursor.isNull(cursor.getColumnIndex(COLUMN_IS_OFFLINE))) {
					isOffline = cursor.getInt(cursor.getColumnIndex(COLUMN_IS_OFFLINE));
				}
				checkinJson.addProperty("is_offline", isOffline);
				offlineCheckinsJson.add(checkinJson);
				cursor.moveToNext();
			}
		}
		// The cursor is closed whether or not it had rows, whenever one was returned.
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		return offlineCheckinsJson;
	}

	/**
	 * Deletes every row whose reference id is in the list and returns true when at least one row
	 * was removed. One placeholder is built per id. For example, ["12", "15"] gives IN ( ?,? ) and
	 * binds both values, so the ids never enter the SQL text.
	 */
	public boolean deleteCheckIns(ArrayList<String> referenceIds) {
		int deletedRows = 0;
		String deletedCheckIns = TextUtils.join(",",referenceIds);
		try {

			if (!database.isOpen()) {
				reopenDatabase();
			}

			String placeholders = TextUtils.join(",", Collections.nCopies(referenceIds.size(), "?"));
			String whereClause = COLUMN_REFERENCE_ID + " IN ( " +
					placeholders + " )";
			String[] whereArgs = referenceIds.toArray(new String[referenceIds.size()]);

			deletedRows = SQLiteInstrumentation.delete(database,TABLE_NAME,whereClause,whereArgs);
			// This is logged after any delete that does not throw, including one that removed no
			// rows.
			EventLogger.getInstance().log(AppConstants.EventCategory.Database,"Voluntary Checkin Deleted ( " + deletedCheckIns + " )",true);
		} catch (SQLException e) {
			EventLogger.getInstance().log(AppConstants.EventCategory.Exception,"deleteCheckIn(String... ids)",e.getMessage());
		}
		return deletedRows > 0;
	}

	/**
	 * Sets the flag on every row. Unlike the other methods, it catches nothing, so an SQLException
	 * from reopening or executing reaches the caller.
	 */
	public void markAllAsOffline() {
		if (!database.isOpen()) {
			reopenDatabase();
		}
		String query = "UPDATE " + TABLE_NAME + " SET " + COLUMN_IS_OFFLINE + " = 1";
		SQLiteInstrumentation.execSQL(database,query);
	}

	/**
	 * Replaces the stored end location of every row with this reference id, and no row changes
	 * when the id is unknown. A null endLocation is stored as the text "null" by String.valueOf.
	 */
	public void updateGoogleAddress(String referenceId, String endLocation) {

		try {
			if (!database.isOpen()) {
				reopenDatabase();
			}
			// Values are bound as arguments so quotes in the address cannot break the statement
			String query = "UPDATE " + TABLE_NAME + " SET " + COLUMN_END_LOCATION + " = ? WHERE " +
					COLUMN_REFERENCE_ID + " = ?";
			database.execSQL(query, new Object[]{String.valueOf(endLocation), referenceId});
		} catch (SQLException e) {
			EventLogger.getInstance().log(AppConstants.EventCategory.Exception,"updateCheckInsGoogleAddress(id, endloc)" , e.getMessage());
		}
	}

	/**
	 * COUNT returns a single row even for an empty table, so the normal result is the row count; 0
	 * is also returned when the query throws.
	 */
	public int getTotalCount() {
		try {
			if (!database.isOpen()) reopenDatabase();
			String query = String.format("SELECT count( %s ) as count FROM %s", COLUMN_ID, TABLE_NAME);
			Cursor cursor = SQLiteInstrumentation.rawQuery(database, query, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				int count = cursor.getInt(cursor.getColumnIndex("count"));
				cursor.close();
				return count;
			}
		}catch(SQLException e){
			EventLogger.getInstance().log(AppConstants.EventCategory.Exception, "getTotalVoluntaryCheckin()", e.getMessage());
		}
		return 0;
	}
}
