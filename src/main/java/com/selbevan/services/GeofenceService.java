/*
 * Reads geofences with a GET on "geofence" and sends updates with a POST to the same path. The
 * read reply goes to GeofenceResponseParser and the update reply to BreachResponseParser.
 */
package com.selbevan.services;

import android.content.Context;

import com.google.gson.JsonObject;
import com.selbevan.callbacks.ApiListener;
import com.selbevan.services.parsers.BreachResponseParser;
import com.selbevan.services.parsers.GeofenceResponseParser;

/**
 * Abstraction for communicating with the geofence capabilities of API servers
 **/
public class GeofenceService extends BaseService {

    public GeofenceService(Context context) {
        super(context);
    }

    @SuppressWarnings("unchecked")
    public <T> void getGeofences(ApiListener listener) {
        sendGet("geofence", null, listener, new GeofenceResponseParser());
    }

    public <T> void updateGeofences(JsonObject body, ApiListener listener) {
        sendPost("geofence", null, body.toString(), listener, new BreachResponseParser());
    }

}
