package com.selbevan.helpers;

import android.content.Context;

import com.selbevan.data.DatedEntry;
import com.selbevan.database.LogFileManager;
import com.selbevan.types.AppConstants;
import com.selbevan.util.Utils;
import com.tenpearls.android.utils.AppLog;

/**
 * The app's event log: each event (category, name, value) is kept in the log table, which is sent on request.
 */
public class EventLogger {

    private static EventLogger instance;

    public static synchronized EventLogger getInstance() {
        if (instance == null) {
            instance = new EventLogger();
        }
        return instance;
    }

    public void log(AppConstants.EventCategory category, String name) {
        log(category, name, "");
    }

    public void log(AppConstants.EventCategory category, String name, boolean success) {
        log(category, name, success ? "Success" : "Failed");
    }

    public void log(AppConstants.EventCategory category, String name, String value) {
        AppLog.debug("EventLogger", category + " | " + name + " | " + value);
        LogFileManager.getInstance().logEvent(new DatedEntry(name, category.toString(), value));
    }

    // the "send log" menu item: the worker sends the kept events
    public static void sendLogs(Context context) {
        Utils.startWorkerAction(context, "send_logs");
    }
}
