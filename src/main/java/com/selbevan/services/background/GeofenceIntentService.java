package com.selbevan.services.background;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.GeofencingEvent;
import com.selbevan.callbacks.KeyValueListener;
import com.selbevan.data.LocationRecord;
import com.selbevan.helpers.EventLogger;
import com.selbevan.managers.LocationTracker;
import com.selbevan.types.AppConstants;
import com.selbevan.util.Utils;

/**
 * Receives the geofence transitions Play services reports: the fix that crossed a fence, with its address, is checked
 * against the geofences (GeofenceManager).
 */
public class GeofenceIntentService extends IntentService {

    public GeofenceIntentService() {
        super("GeofenceIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event == null || event.hasError()) {
            EventLogger.getInstance().log(AppConstants.EventCategory.Geofence, "Geofence event error",
                    event == null ? "" : String.valueOf(event.getErrorCode()));
            return;
        }

        final Location location = event.getTriggeringLocation();
        if (location == null) {
            return;
        }

        final Context context = getApplicationContext();
        LocationTracker.getInstance().reverseGeocode(location, new KeyValueListener() {
            @Override
            public void onKeyValue(String address, String components) {
                LocationRecord record = new LocationRecord();
                record.updateFrom(location, context);
                record.setLocation(address);
                record.setAddressComponents(components);
                Utils.sendGeofenceEvent(context, record, true);
            }
        });
    }
}
