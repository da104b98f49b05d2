/*
 * Caches a list of survey questions in an SQLite table keyed by question id. saveQuestions writes
 * a whole list in one transaction, with options serialised to JSON text. getQuestions rebuilds
 * SurveyQuestion objects in id order and parses the options back. updateSelectedOptionId changes
 * one stored answer, and deleteAllRecords clears the table.
 */
package com.selbevan.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.selbevan.data.SurveyQuestion;
import com.selbevan.helpers.EventLogger;
import com.selbevan.types.AppConstants;
import com.selbevan.util.Utils;

import java.util.ArrayList;
import java.util.List;

@Instrumented
public class SettingsSchema extends BaseDao {

	/**
	 * Column names are short codes shared by the create statement and every read and write below.
	 */
	public static String TABLE_NAME = "qu";
	
	public static String COLUMN_QUESTION_ID = "ci";
	public static String COLUMN_TEXT = "qs";
	public static String COLUMN_OPTIONS = "op";
	public static String COLUMN_OPTION_ID = "oi";
	public static String COLUMN_TYPE = "qt";
	public static String COLUMN_MANDATORY = "qm";
	public static String COLUMN_RESPONSE = "qr";
	public static String COLUMN_TEXT_LIMIT = "rl";

	/**
	 * The question id is the primary key, so the table holds at most one row per id.
	 */
	public static String CREATE_TABLE_SQL = 
		"CREATE TABLE IF NOT EXISTS " 
		+ TABLE_NAME 
		+ " (" + COLUMN_QUESTION_ID + " INTEGER PRIMARY KEY, " 
		+ COLUMN_TEXT + " VARCHAR(255)  NULL, " 
		+ COLUMN_OPTIONS + " VARCHAR(255)  NULL, "
		+ COLUMN_OPTION_ID + " INTEGER, "
		+ COLUMN_TYPE + " VARCHAR(255)  NULL, "
		+ COLUMN_MANDATORY + " INTEGER, "
		+ COLUMN_RESPONSE + " VARCHAR(255)  NULL, "
		+ COLUMN_TEXT_LIMIT + " INTEGER NULL"
		+ ");";
	
	private static SettingsSchema instance;
	
	public static SettingsSchema getInstance() {
		if(instance == null) {
			instance = new SettingsSchema();
		}
		return instance;
	}

	/**
	 * Every insert runs in a single transaction; an exception while building a row rolls back the
	 * whole batch.
	 */
	public void saveQuestions(List<SurveyQuestion> questionList) {
	    // Open database if needed
		if(!database.isOpen()) {
			reopenDatabase();
		}
		try {
		    database.beginTransaction();
	        for (SurveyQuestion question : questionList) {
	            ContentValues values = new ContentValues();
	            // An id that is already stored breaks the primary key, so SQLiteDatabase.insert
	            // returns -1 for that row while the other rows are still saved.
	            values.put(COLUMN_QUESTION_ID, question.getId());
	            values.put(COLUMN_TEXT, question.getText());
	            values.put(COLUMN_OPTION_ID, question.getOptionId());
	            values.put(COLUMN_OPTIONS, question.buildOptionsJson().toString());
	            values.put(COLUMN_TYPE, question.getType());
	            // The boolean is stored as 1 or 0, and getQuestions reads it back as mandatory ==
	            // 1.
	            values.put(COLUMN_MANDATORY, question.isMandatory());
	            values.put(COLUMN_RESPONSE, question.getResponse());
	            values.put(COLUMN_TEXT_LIMIT, question.getTextLimit());

				if(!(database instanceof SQLiteDatabase)) {
					database.insert(TABLE_NAME, null, values);
				}else{
					SQLiteInstrumentation.insert(database, TABLE_NAME, null, values);
				}
	        }
	        database.setTransactionSuccessful();
		} catch (Exception e) {
			// The exception is logged and not thrown, so the caller is not told that nothing was
			// saved.
			EventLogger.getInstance().log(AppConstants.EventCategory.Exception, "List<Question> questionList", e.getMessage());
		} finally {
	        database.endTransaction();
		}
	}
	
	/**
	 * Returns an empty list when the table has no rows, and null when any exception occurs.
	 */
	public List<SurveyQuestion> getQuestions() {
	    Cursor cursor = null;
	    List<SurveyQuestion> listQuestions= new ArrayList<>();
        if(!database.isOpen()) {
        	reopenDatabase();
        }
        try {
			if(!(database instanceof SQLiteDatabase)) {
				// Rows come back in ascending question id.
				cursor = database.query(TABLE_NAME, null, null, null, null, null, COLUMN_QUESTION_ID, null);
			} else {
				cursor = SQLiteInstrumentation.query(database, TABLE_NAME, null, null, null, null, null, COLUMN_QUESTION_ID, null);
			}
        	if(cursor.getCount() > 0) {
        		cursor.moveToFirst();
        		while(!cursor.isAfterLast()) {
        			SurveyQuestion q = new SurveyQuestion();
        			q.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_QUESTION_ID)));
        			q.setText(cursor.getString(cursor.getColumnIndex(COLUMN_TEXT)));
        			q.setOptionId(cursor.getInt(cursor.getColumnIndex(COLUMN_OPTION_ID)));
        			q.setOptions(SurveyQuestion.parseOptions(cursor.getString(cursor.getColumnIndex(COLUMN_OPTIONS))));
        			q.setType(cursor.getString(cursor.getColumnIndex(COLUMN_TYPE)));
                    int mandatory = cursor.getInt(cursor.getColumnIndex(COLUMN_MANDATORY));
        			q.setMandatory(mandatory == 1);
                    q.setResponse(cursor.getString(cursor.getColumnIndex(COLUMN_RESPONSE)));
                    // getInt yields 0 for a NULL column, so a question saved without a text limit
                    // reads back as 0.
                    q.setTextLimit(cursor.getInt(cursor.getColumnIndex(COLUMN_TEXT_LIMIT)));
        			listQuestions.add(q);
        			cursor.moveToNext();
        		}
        	}
        	if (!cursor.isClosed()) {
        		cursor.close();
        	}
        	return listQuestions;
        } catch (Exception e) {
        	Utils.logException(getClass().getName(), e);
        	return null;
        }
	}
	
	public void updateSelectedOptionId(int questionId, int optionId) {
		try {
			if(!database.isOpen()) {
				reopenDatabase();
			}

			// Both ids are ints placed directly into the SQL; the option id is quoted, and the
			// INTEGER column affinity stores it as a number. No row changes if the question id is
			// absent.
			String sql = "UPDATE " + TABLE_NAME + " SET " + COLUMN_OPTION_ID + " = '" + optionId + "' WHERE " + COLUMN_QUESTION_ID + " = " + questionId;

			if(!(database instanceof SQLiteDatabase)) {
				database.execSQL(sql);      // Updates
			}else{
				SQLiteInstrumentation.execSQL(database, sql);  // Updates
			}
			
		} catch (SQLException exception) {
			EventLogger.getInstance().log(AppConstants.EventCategory.Exception, "updateSelectedOptionIdOfQuestion(id, optionId)", exception.getMessage());
		}
	}

	/**
	 * A null where clause deletes every row; only SQLException is caught and logged.
	 */
	public void deleteAllRecords() {
		try {
			if(!database.isOpen()) {
				reopenDatabase();
			}
			
			String tableName = TABLE_NAME;

			if(!(database instanceof SQLiteDatabase)) {
				database.delete(tableName, null, null);      // Deletes
			}else{
				SQLiteInstrumentation.delete(database, tableName, null, null);  // Deletes
			}
			
		} catch (SQLException exception) {
			EventLogger.getInstance().log(AppConstants.EventCategory.Exception, "deleteAllRecords", exception.getMessage());
		}
	}
	
}
