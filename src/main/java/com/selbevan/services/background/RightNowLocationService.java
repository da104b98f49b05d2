package com.selbevan.services.background;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.selbevan.callbacks.ResponseHandler;
import com.selbevan.data.LocationRecord;
import com.selbevan.helpers.EventLogger;
import com.selbevan.managers.LocationTracker;
import com.selbevan.services.LocationService;
import com.selbevan.types.AppConstants;

/**
 * The "current_location" push: gets a fix now (on the main thread, like the screens do) and posts it to current_location.
 */
public class RightNowLocationService extends IntentService {

    public RightNowLocationService() {
        super("RightNowLocationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final Context context = getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                LocationTracker.getInstance().startListening(true, new ResponseHandler() {
                    @Override
                    public void onLocationLoaded(LocationRecord location) {
                        new LocationService(context).updateLocation(location.toLocationJson(context), null);
                    }

                    @Override
                    public void onError(String error, AppConstants.LocationError type) {
                        EventLogger.getInstance().log(AppConstants.EventCategory.LocationEvent, "Current location", error);
                    }
                });
            }
        });
    }
}
