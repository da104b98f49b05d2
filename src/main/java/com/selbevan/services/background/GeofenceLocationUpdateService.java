package com.selbevan.services.background;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.selbevan.callbacks.ResponseHandler;
import com.selbevan.data.LocationRecord;
import com.selbevan.managers.LocationTracker;
import com.selbevan.types.AppConstants;
import com.selbevan.util.Utils;

/**
 * Runs every minute (alarm 503): the last known fix, with its address, is checked against the geofences (GeofenceManager).
 */
public class GeofenceLocationUpdateService extends IntentService {

    public GeofenceLocationUpdateService() {
        super("GeofenceLocationUpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final Context context = getApplicationContext();
        LocationTracker tracker = LocationTracker.getInstance();
        tracker.reportBestLocation(60000, tracker.getLastKnownLocation(), new ResponseHandler() {
            @Override
            public void onLocationLoaded(LocationRecord location) {
                Utils.sendGeofenceEvent(context, location, false);
            }

            @Override
            public void onError(String error, AppConstants.LocationError type) {
            }
        });
    }
}
