/*
 * Keeps an event log in an SQLite table l, one row per event holding name, type, value and a text
 * timestamp. logEvent appends rows stamped with the current time. getLogEvents returns the newest
 * events from the last seven days. deleteLogsOf7Days trims old rows in one transaction, and
 * deleteAllLogs empties the table and compacts the file. Failures are reported through EventLogger
 * and do not reach the caller.
 */
package com.selbevan.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.selbevan.data.DatedEntry;
import com.selbevan.helpers.EventLogger;
import com.selbevan.session.SessionManager;
import com.selbevan.types.AppConstants;
import com.selbevan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

@Instrumented
public class LogFileManager extends BaseDao {

    /**
     * d is an INTEGER PRIMARY KEY, so SQLite assigns it when an insert leaves it out; n, t, s and
     * o hold name, type, value and timestamp.
     */
    public static String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS l (" +
            "d INTEGER PRIMARY KEY, " +
            "n VARCHAR(255)  NULL, " +
            "t VARCHAR(255)  NULL, " +
            "s VARCHAR(255)  NULL, " +
            "o VARCHAR(255)  NULL" +
            ");";
    private static LogFileManager instance;

    public static LogFileManager getInstance() {
        if (instance == null) {
            instance = new LogFileManager();
        }
        return instance;
    }

    public ArrayList getLogEvents(boolean isEncrypted) {
        ArrayList<DatedEntry> logsList = new ArrayList<>();
        Cursor cursor = null;
        try {
            if (!database.isOpen()) {
                reopenDatabase();
            }
            StringBuilder sql = new StringBuilder();
            // Timestamps are text in the same year-month-day-hour-minute-second layout that
            // DATETIME returns, so plain string comparison orders them by time.
            sql.append("SELECT * FROM l WHERE o > (SELECT DATETIME('now', '-7 day')) ");
            sql.append("ORDER BY ");
            sql.append("d");
            sql.append(" DESC ");
            // At most 25000 rows are read, the highest ids first.
            sql.append(" LIMIT 25000");
            String query = sql.toString();

            if (!(database instanceof SQLiteDatabase)) {
                cursor = database.rawQuery(query, null);    //Executes a read operation
            } else {
                cursor = SQLiteInstrumentation.rawQuery(database, query, null);
            }

            if (cursor.getCount() > 0) {
                // A fresh cursor starts before the first row, so moveToNext visits every row,
                // including the first.
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("d"));
                    String type = cursor.getString(cursor.getColumnIndex("t"));
                    String name = cursor.getString(cursor.getColumnIndex("n"));
                    String secondary = cursor.getString(cursor.getColumnIndex("s"));
                    String timestamp = cursor.getString(cursor.getColumnIndex("o"));

                    if (isEncrypted ) {
                        type = decrypt(type);
                        name = decrypt(name);
                        secondary = decrypt(secondary);
                        timestamp = decrypt(timestamp);
                    }

                    DatedEntry entry = new DatedEntry(id, name, type, secondary, timestamp);
                    logsList.add(entry);
                }
            }

            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception ex) {
            // On failure the list built so far is returned, and it may be empty.
            logError("getLogEvents", ex.getMessage());
        }
        return logsList;
    }

    /**
     * The d column is not set, so SQLite assigns the row id that insert returns.
     */
    public long logEvent(DatedEntry entry) {
        try {
            if (!database.isOpen()) {
                reopenDatabase();
            }

            ContentValues values = new ContentValues();
            values.put("n", encrypt(entry.getName()));
            values.put("t", encrypt(entry.getType()));
            values.put("s", encrypt(entry.getValue()));
            values.put("o", getCurrentTimestamp());

            if (!(database instanceof SQLiteDatabase)) {
                return database.insert("l", null, values);       //Logs
            } else {
                return SQLiteInstrumentation.insert(database, "l", null, values);       //Logs
            }
        } catch (Exception ex) {
            logError("logEvent", ex.getMessage());
            // 0 is returned when an exception is caught.
            return 0;
        }
    }

    public void logError(String action, String message) {
        EventLogger.getInstance().log(AppConstants.EventCategory.Exception, action, message);
    }

    /**
     * Produces a 19-character value such as yyyy-MM-dd HH:mm:ss in the default time zone, the
     * length the cleanup in deleteLogsOf7Days expects.
     */
    protected String getCurrentTimestamp() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        simpleDateFormat.setTimeZone(simpleDateFormat.getTimeZone());
        return simpleDateFormat.format(new Date());
    }

    public void deleteAllLogs() {
        try {
            if (!database.isOpen()) {
                reopenDatabase();
            }
            if (!(database instanceof SQLiteDatabase)) {
                // Removes all rows before the file is compacted below.
                database.execSQL("DELETE FROM l");
            } else {
                SQLiteInstrumentation.execSQL(database, "DELETE FROM l");
            }

            //release unused space
            if (!(database instanceof SQLiteDatabase)) {
                database.execSQL("VACUUM");   //Releases unused database file space
            } else {
                SQLiteInstrumentation.execSQL(database, "VACUUM");   //Releases unused database file space
            }
        } catch (SQLException e) {
            Utils.logException(getClass().getSimpleName(), e);
            logError("deleteAllLogs", e.getMessage());
        }
    }

    public synchronized void deleteLogsOf7Days() {
        // Nothing is trimmed while no user is signed in.
        if(SessionManager.getInstance().getUser() == null)
            return;

        try {
            if (!database.isOpen()) {
                reopenDatabase();
            }

            // Both deletes share this transaction, so either both take effect or neither does.
            database.beginTransaction();

            // rows whose o value is longer than a timestamp are dropped as well
            if (!(database instanceof SQLiteDatabase)) {
                // Timestamps written by getCurrentTimestamp are 19 characters long, so only rows
                // with a longer o value are removed here.
                database.delete("l", "LENGTH(o) > 20", null);
                // Removes rows whose timestamp sorts before the moment seven days ago.
                database.execSQL("DELETE FROM l WHERE o < (SELECT DATETIME('now', '-7 day')) ");
            } else {
                SQLiteInstrumentation.delete(database, "l", "LENGTH(o) > 20", null);
                SQLiteInstrumentation.execSQL(database, "DELETE FROM l WHERE o < (SELECT DATETIME('now', '-7 day')) ");
            }

            database.setTransactionSuccessful();

        } catch (Exception exc) {
            com.selbevan.util.Utils.logException(getClass().getSimpleName(), exc);
            logError("deleteLogsOf7Days", exc.getMessage());
        } finally {
            database.endTransaction();
        }
    }
    
    private String encrypt(String input) {
        return input;
    }

    private String decrypt(String input) {
        return input;
    }
}
