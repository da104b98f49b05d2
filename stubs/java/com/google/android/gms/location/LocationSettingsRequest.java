// Stand-in for Google Play services' LocationSettingsRequest (not served here): the location requests whose settings SettingsApi checks.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class LocationSettingsRequest {

    final List<LocationRequest> locationRequests = new ArrayList<>();

    public static final class Builder {

        private final LocationSettingsRequest request = new LocationSettingsRequest();

        public Builder addLocationRequest(LocationRequest locationRequest) {
            request.locationRequests.add(locationRequest);
            return this;
        }

        // only changes the look of Play services' own dialog, which the stand-in replaces with the platform settings screen
        public Builder setAlwaysShow(boolean show) {
            return this;
        }

        public LocationSettingsRequest build() {
            return request;
        }
    }
}
