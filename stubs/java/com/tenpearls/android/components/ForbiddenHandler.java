// Stand-in for the com.tenpearls.android framework library (not available): the hook run on HTTP 403 (the app logs out itself in ApiRequest).
package com.tenpearls.android.components;

import android.util.Log;

import com.tenpearls.android.utils.AppLog;

public class ForbiddenHandler {

    public static void handle() {
        AppLog.log(Log.WARN, "ForbiddenHandler", "403 Forbidden");
    }
}
