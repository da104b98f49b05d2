// Stand-in for Google Play services' FusedLocationProviderApi (not served here): passes on the fixes of the platform LocationManager's providers the request needs, until removed or the client disconnects.
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

    FusedLocationProviderApi() {
    }

    public PendingResult<Status> requestLocationUpdates(final GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        final LocationManager locationManager = LocationServices.locationManager(client);
        removeLocationUpdates(client, listener);
        android.location.LocationListener fixListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (client.isConnected()) {
                    listener.onLocationChanged(location);
                } else {
                    locationManager.removeUpdates(this);
                    listeners.remove(listener, this);
                }
            }
        };
        listeners.put(listener, fixListener);
        for (String provider : request.providers(locationManager)) {
            locationManager.requestLocationUpdates(provider, request.interval, request.smallestDisplacement, fixListener, Looper.getMainLooper());
        }
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS, null));
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener fixListener = listeners.remove(listener);
        if (fixListener != null) {
            LocationServices.locationManager(client).removeUpdates(fixListener);
        }
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS, null));
    }
}
