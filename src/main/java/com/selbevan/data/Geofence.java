/*
 * Holds one geofence as parsed from a server JSON object and converts it into a Play Services
 * Geofence for registration. parse fills the id, title, centre, radius and transition type, and
 * always sets the expiration to never expire. toGoogleGeofence passes these fields straight to the
 * builder. The dwell, enter, exit and loitering flags are not read by parse, so they only take
 * values through their setters.
 */
package com.selbevan.data;

import com.google.gson.JsonObject;
import com.tenpearls.android.utils.JsonUtils;

public class Geofence extends ParsableResponse {

    private String id;
    private double latitude;
    private double longitude;
    private float radius;
    private float dwellRadius;
    private long expiration;
    private int geoType;
    private String title;
    private boolean enterEnabled;
    private boolean exitEnabled;
    private boolean dwellEnabled;
    private boolean loiteringEnabled;

    /**
     * Only written through setPending; no other method of this class reads or changes it.
     */
    private boolean pending;

    public Geofence() {

    }

    /**
     * Reads only id, title, latitude, longitude, radius and geo_type; the dwell radius and the
     * boolean flags keep their current values.
     */
    @Override
    public void parse(String jsonString) {
        JsonObject geofenceData = JsonUtils.parseObject(jsonString);
        JsonUtils.getInt(geofenceData, "remaining_time");
        title = JsonUtils.getString(geofenceData, "title");
        id = JsonUtils.getString(geofenceData, "id");
        // The coordinates and radius arrive as JSON strings and are parsed here. An absent or
        // non-numeric value throws, leaving the fields assigned before it already set.
        latitude = Double.parseDouble(JsonUtils.getString(geofenceData, "latitude"));
        longitude = Double.parseDouble(JsonUtils.getString(geofenceData, "longitude"));
        radius = Float.parseFloat(JsonUtils.getString(geofenceData, "radius"));
        // Every parsed geofence is set never to expire, whatever the server sends.
        expiration = com.google.android.gms.location.Geofence.NEVER_EXPIRE;
        // Used directly as the transition-type bitmask in toGoogleGeofence, so the server value
        // must use the Play Services transition constants.
        geoType = JsonUtils.getInt(geofenceData, "geo_type");//1: Enter, 2: Exit
    }

    public String getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public long getExpiration() {
        return expiration;
    }

    public int getGeoType() {
        return geoType;
    }

    public String getTitle() {
        return title;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setExpiration(long expiration) {
        this.expiration = expiration;
    }

    public void setGeoType(int geoType) {
        this.geoType = geoType;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The id becomes the request id, which is how a transition reported by Play Services is
     * matched back to this geofence.
     */
    public com.google.android.gms.location.Geofence toGoogleGeofence() {
        return new com.google.android.gms.location.Geofence.Builder()
                .setRequestId(id)
                .setTransitionTypes(geoType)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(expiration)
                .build();
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }


    public boolean isDwellEnabled() {
        return dwellEnabled;
    }

    public void setDwellEnabled(boolean dwellEnabled) {
        this.dwellEnabled = dwellEnabled;
    }

    /**
     * Any value other than the enter constant is named "Exit", including combined values such as
     * enter plus exit.
     */
    public String getTransitionName() {
        return geoType == com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_ENTER ? "Enter" : "Exit";
    }

    public float getDwellRadius() {
        return dwellRadius;
    }

    public void setDwellRadius(float dwellRadius) {
        this.dwellRadius = dwellRadius;
    }

    public boolean isEnterEnabled() {
        return enterEnabled;
    }

    public void setEnterEnabled(boolean enterEnabled) {
        this.enterEnabled = enterEnabled;
    }

    public boolean isExitEnabled() {
        return exitEnabled;
    }

    public void setExitEnabled(boolean exitEnabled) {
        this.exitEnabled = exitEnabled;
    }

    /**
     * BreachReport uses the negation of this flag as its realLocation.
     */
    public boolean isLoiteringEnabled() {
        return loiteringEnabled;
    }
}
