// Stand-in for the com.tenpearls.android framework library (not available): logging to android.util.Log.
package com.tenpearls.android.utils;

import android.util.Log;

public class AppLog {

    private static final String TAG = "AppLog";

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        log(Log.DEBUG, tag, msg);
    }

    public static void debug(String msg) {
        log(Log.DEBUG, TAG, msg);
    }
}
