package com.selbevan.managers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.JsonArray;
import com.selbevan.callbacks.ApiListener;
import com.selbevan.database.CheckInDao;
import com.tenpearls.android.network.ApiError;
import com.tenpearls.android.utils.AppLog;

/**
 * Reads the stored check-ins (table ch) off the main thread, then sends them with POST checkins
 */
public class CheckInTask extends AsyncTask<Void, Void, JsonArray> {

    private final CheckInManager manager;
    private final Context context;
    private final boolean saveCheckIn;

    public CheckInTask(CheckInManager manager, Context context, boolean saveCheckIn) {
        this.manager = manager;
        this.context = context;
        this.saveCheckIn = saveCheckIn;
    }

    @Override
    protected JsonArray doInBackground(Void... params) {
        return CheckInDao.getInstance().buildOfflineCheckInsJson();
    }

    @Override
    protected void onPostExecute(final JsonArray checkIns) {
        manager.submitCheckIn(checkIns, context, saveCheckIn, new ApiListener() {
            @Override
            public void onSuccess(ApiError result) {
                AppLog.log(Log.DEBUG, "CheckInTask", "Stored check-ins sent: " + checkIns.size());
            }

            @Override
            public void onFailure(ApiError error) {
                AppLog.log(Log.DEBUG, "CheckInTask", "Stored check-ins not sent: " + error.getStatusCode());
            }
        });
    }
}
