// Stand-in for Google Play services' GeofencingEvent (not served here): reads the transition, fence id, fix or error GeofencingApi put into the Intent it fired.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.Collections;
import java.util.List;

public class GeofencingEvent {

    static final String EXTRA_ERROR = "com.google.android.gms.location.GEOFENCE_ERROR";
    static final String EXTRA_TRANSITION = "com.google.android.gms.location.GEOFENCE_TRANSITION";
    static final String EXTRA_REQUEST_ID = "com.google.android.gms.location.GEOFENCE_REQUEST_ID";
    static final String EXTRA_LOCATION = "com.google.android.gms.location.GEOFENCE_LOCATION";

    private final Intent intent;

    private GeofencingEvent(Intent intent) {
        this.intent = intent;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return intent == null ? null : new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return getErrorCode() != -1;
    }

    public int getErrorCode() {
        return intent.getIntExtra(EXTRA_ERROR, -1);
    }

    public int getGeofenceTransition() {
        return intent.getIntExtra(EXTRA_TRANSITION, -1);
    }

    /**
     * Gives at most one fence, holding only its request id; Play services can report several.
     */
    public List<Geofence> getTriggeringGeofences() {
        String requestId = intent.getStringExtra(EXTRA_REQUEST_ID);
        return requestId == null ? null : Collections.singletonList(new Geofence.Builder().setRequestId(requestId).build());
    }

    public Location getTriggeringLocation() {
        return intent.getParcelableExtra(EXTRA_LOCATION);
    }
}
