package com.selbevan.services.background;

import android.app.IntentService;
import android.content.Intent;

import com.selbevan.session.SessionManager;
import com.selbevan.util.Utils;

/**
 * Runs every 5 minutes (alarm 504): while the server's log request is open and the logs have not gone yet, sends them again.
 */
public class LogUpdateService extends IntentService {

    public LogUpdateService() {
        super("LogUpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (SessionManager.getInstance().isLogSending()) {
            Utils.startWorkerAction(this, "send_logs");
        }
    }
}
