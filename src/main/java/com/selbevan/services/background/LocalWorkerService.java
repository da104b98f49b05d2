package com.selbevan.services.background;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.selbevan.callbacks.ApiListener;
import com.selbevan.data.DatedEntry;
import com.selbevan.database.LogFileManager;
import com.selbevan.helpers.EventLogger;
import com.selbevan.helpers.GeofenceHelper;
import com.selbevan.managers.CheckInManager;
import com.selbevan.services.UserService;
import com.selbevan.session.SessionManager;
import com.selbevan.types.AppConstants;
import com.selbevan.util.DateUtils;
import com.tenpearls.android.network.ApiError;

import java.nio.charset.StandardCharsets;

/**
 * Background tasks started by action (Utils.startWorkerAction): send the event log, send the stored check-ins,
 * send the stored geofence breaches, drop logs older than 7 days.
 */
public class LocalWorkerService extends IntentService {

    public LocalWorkerService() {
        super("LocalWorkerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }

        Context context = getApplicationContext();
        switch (intent.getAction()) {
            case "send_logs":
                sendLogs(context);
                break;
            case "send_voluntary_cache":
                CheckInManager.getInstance().runCheckInTask(context, null, true);
                break;
            case "send_geofence_cache":
                if (!SessionManager.getInstance().isGeofenceCacheSending()) {
                    GeofenceHelper.syncCachedGeofences(context);
                }
                break;
            case "delete_saved_logs":
                LogFileManager.getInstance().deleteLogsOf7Days();
                break;
        }
    }

    private void sendLogs(Context context) {
        StringBuilder log = new StringBuilder();
        for (Object item : LogFileManager.getInstance().getLogEvents(false)) {
            DatedEntry entry = (DatedEntry) item;
            log.append(entry.getFormattedTimestamp()).append(" | ").append(entry.getType()).append(" | ")
                    .append(entry.getName()).append(" | ").append(entry.getValue()).append('\n');
        }

        String logBytes = Base64.encodeToString(log.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        new UserService(context).sendLog(logBytes, "log_" + DateUtils.getTimestamp() + ".txt", new ApiListener() {
            @Override
            public void onSuccess(ApiError response) {
                SessionManager.getInstance().setLogSending(false);
                EventLogger.getInstance().log(AppConstants.EventCategory.Service, "Logs sent", true);
            }

            @Override
            public void onFailure(ApiError response) {
                EventLogger.getInstance().log(AppConstants.EventCategory.Service, "Logs sent", false);
            }
        });
    }
}
