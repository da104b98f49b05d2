package com.selbevan.services.background;

import android.app.IntentService;
import android.content.Intent;

import com.selbevan.helpers.EventLogger;
import com.selbevan.prod.R;
import com.selbevan.session.SessionManager;
import com.selbevan.types.AppConstants;

/**
 * Five minutes after the server asked for the logs (alarm 561): the request is over.
 */
public class LogRequestExpiryService extends IntentService {

    public LogRequestExpiryService() {
        super("LogRequestExpiryService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SessionManager.getInstance().setLogSending(false);
        EventLogger.getInstance().log(AppConstants.EventCategory.Service,
                getString(R.string.log_log_expiry_service), getString(R.string.log_completed));
    }
}
