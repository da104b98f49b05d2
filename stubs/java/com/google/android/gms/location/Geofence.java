// Stand-in for Google Play services' Geofence (not served here): a circular fence with the transitions it reports, kept and watched by GeofencingApi.
package com.google.android.gms.location;

public interface Geofence {

    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {

        private final GeofencingApi.Fence fence = new GeofencingApi.Fence();

        public Builder setRequestId(String requestId) {
            fence.requestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            fence.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            fence.latitude = latitude;
            fence.longitude = longitude;
            fence.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long expirationDuration) {
            fence.expirationDuration = expirationDuration;
            return this;
        }

        public Geofence build() {
            return fence;
        }
    }
}
