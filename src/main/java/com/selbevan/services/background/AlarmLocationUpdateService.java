package com.selbevan.services.background;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.selbevan.callbacks.ApiListener;
import com.selbevan.callbacks.ResponseHandler;
import com.selbevan.data.LocationRecord;
import com.selbevan.helpers.EventLogger;
import com.selbevan.managers.LocationTracker;
import com.selbevan.services.LocationService;
import com.selbevan.session.SessionManager;
import com.selbevan.types.AppConstants;
import com.tenpearls.android.network.ApiError;

import java.util.ArrayList;

/**
 * Runs every bg_location_interval (alarm 501) or when a push asks for the location: queues the last known fix, with its
 * address, and sends the queue to user/queue_location (kept in the request cache until the server takes it).
 */
public class AlarmLocationUpdateService extends IntentService {

    public AlarmLocationUpdateService() {
        super("AlarmLocationUpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final Context context = getApplicationContext();
        Location location = LocationTracker.getInstance().getLastKnownLocation();
        if (AppConstants.LocationProvider.FAKE_PROVIDER.toString().equals(location.getProvider())) {
            EventLogger.getInstance().log(AppConstants.EventCategory.LocationEvent, "Background location", "No location yet");
            return;
        }

        LocationTracker.getInstance().reportBestLocation(120000, location, new ResponseHandler() {
            @Override
            public void onLocationLoaded(LocationRecord record) {
                SessionManager.getInstance().setLastLocationDateTime(System.currentTimeMillis());
                ArrayList<LocationRecord> locations = new ArrayList<>();
                locations.add(record);
                new LocationService(context).queueLocations(locations, null, null, new ApiListener() {
                    @Override
                    public void onSuccess(ApiError response) {
                        EventLogger.getInstance().log(AppConstants.EventCategory.LocationEvent, "Background location sent", true);
                    }

                    @Override
                    public void onFailure(ApiError response) {
                        EventLogger.getInstance().log(AppConstants.EventCategory.LocationEvent, "Background location sent", false);
                    }
                });
            }

            @Override
            public void onError(String error, AppConstants.LocationError type) {
            }
        });
    }
}
