/*
 * Gives data access subclasses the helper instance and a writable database opened at construction;
 * reopenDatabase fetches the database again after it has been closed.
 */
package com.selbevan.database;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.selbevan.helpers.GuardianDatabaseHelper;

public class BaseDao {

	protected GuardianDatabaseHelper dbHelper;
	protected SQLiteDatabase database;

	protected BaseDao() {
		dbHelper = GuardianDatabaseHelper.getInstance();
		database = dbHelper.getWritableDatabase();
	}

	public void reopenDatabase() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}
}
