// Stand-in for Google Play services' GeofencingApi (not served here): keeps the added fences, follows the platform LocationManager's GPS and network fixes, and fires a fence's PendingIntent when a fix crosses its circle (Location.distanceBetween against the radius).
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GeofencingApi {

    static final int GEOFENCE_NOT_AVAILABLE = 1000;

    static final class Fence implements Geofence {
        String requestId;
        int transitionTypes;
        double latitude;
        double longitude;
        float radius;
        long expirationDuration = NEVER_EXPIRE;

        @Override
        public String getRequestId() {
            return requestId;
        }
    }

    private static final class Registration {
        final Fence fence;
        final PendingIntent pendingIntent;
        final long expiresAt;
        // a fence starts outside, so a first fix inside it enters it
        boolean inside;

        Registration(Fence fence, PendingIntent pendingIntent, long expiresAt) {
            this.fence = fence;
            this.pendingIntent = pendingIntent;
            this.expiresAt = expiresAt;
        }
    }

    private final List<Registration> registrations = new ArrayList<>();
    private Context context;
    private LocationManager locationManager;

    private final android.location.LocationListener fixListener = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onFix(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            for (String watched : providers()) {
                if (locationManager.isProviderEnabled(watched)) {
                    return;
                }
            }
            // location is off: the fences are dropped and each PendingIntent is told so
            List<PendingIntent> targets = new ArrayList<>();
            for (Registration registration : registrations) {
                if (!targets.contains(registration.pendingIntent)) {
                    targets.add(registration.pendingIntent);
                }
            }
            registrations.clear();
            locationManager.removeUpdates(this);
            for (PendingIntent target : targets) {
                send(target, new Intent().putExtra(GeofencingEvent.EXTRA_ERROR, GEOFENCE_NOT_AVAILABLE));
            }
        }
    };

    GeofencingApi() {
    }

    public PendingResult<Status> addGeofences(GoogleApiClient client, List<Geofence> geofences, PendingIntent pendingIntent) {
        context = client.getContext();
        locationManager = LocationServices.locationManager(client);
        long now = SystemClock.elapsedRealtime();
        for (Geofence geofence : geofences) {
            Fence fence = (Fence) geofence;
            registrations.removeIf(registration -> registration.fence.requestId.equals(fence.requestId));
            registrations.add(new Registration(fence, pendingIntent,
                    fence.expirationDuration < 0 ? Long.MAX_VALUE : now + fence.expirationDuration));
        }
        for (String provider : providers()) {
            locationManager.requestLocationUpdates(provider, 0L, 0f, fixListener, Looper.getMainLooper());
        }
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS, null));
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        registrations.removeIf(registration -> registration.pendingIntent.equals(pendingIntent));
        if (registrations.isEmpty()) {
            LocationServices.locationManager(client).removeUpdates(fixListener);
        }
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS, null));
    }

    private List<String> providers() {
        return LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).providers(locationManager);
    }

    private void onFix(Location location) {
        long now = SystemClock.elapsedRealtime();
        float[] distance = new float[1];
        List<Registration> crossed = new ArrayList<>();
        for (Iterator<Registration> iterator = registrations.iterator(); iterator.hasNext(); ) {
            Registration registration = iterator.next();
            if (registration.expiresAt <= now) {
                iterator.remove();
                continue;
            }
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    registration.fence.latitude, registration.fence.longitude, distance);
            boolean inside = distance[0] <= registration.fence.radius;
            if (inside != registration.inside) {
                registration.inside = inside;
                crossed.add(registration);
            }
        }
        if (registrations.isEmpty()) {
            locationManager.removeUpdates(fixListener);
        }
        for (Registration registration : crossed) {
            int transition = registration.inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            if ((registration.fence.transitionTypes & transition) != 0) {
                send(registration.pendingIntent, new Intent()
                        .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                        .putExtra(GeofencingEvent.EXTRA_REQUEST_ID, registration.fence.requestId)
                        .putExtra(GeofencingEvent.EXTRA_LOCATION, location));
            }
        }
    }

    private void send(PendingIntent pendingIntent, Intent fillIn) {
        try {
            pendingIntent.send(context, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            registrations.removeIf(registration -> registration.pendingIntent.equals(pendingIntent));
        }
    }
}
