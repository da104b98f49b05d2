package com.selbevan.services.background;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.selbevan.helpers.PreferenceStore;
import com.selbevan.managers.LocationTracker;

/**
 * Receives the background GPS fixes (LocationTracker's update PendingIntent) and keeps the best one as the last known location.
 */
public class BackgroundLocationProviderService extends IntentService {

    public BackgroundLocationProviderService() {
        super("BackgroundLocationProviderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Location location = intent == null ? null : intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        if (location == null) {
            return;
        }

        if (LocationTracker.isBetterLocation(120000, location, LocationTracker.getInstance().getLastKnownLocation())) {
            PreferenceStore.saveLocation(this, location);
        }
    }
}
