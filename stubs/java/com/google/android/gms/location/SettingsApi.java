// Stand-in for Google Play services' SettingsApi (not served here): the settings are met when the platform providers each request needs are enabled; otherwise the platform's location settings screen resolves it.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;

public class SettingsApi {

    SettingsApi() {
    }

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        LocationManager locationManager = LocationServices.locationManager(client);
        boolean met = true;
        for (LocationRequest locationRequest : request.locationRequests) {
            List<String> providers = locationRequest.providers(locationManager);
            met &= !providers.isEmpty();
            for (String provider : providers) {
                met &= locationManager.isProviderEnabled(provider);
            }
        }
        Status status = met
                ? new Status(CommonStatusCodes.SUCCESS, null)
                : new Status(CommonStatusCodes.RESOLUTION_REQUIRED, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        return new PendingResult<>(new LocationSettingsResult(status));
    }
}
