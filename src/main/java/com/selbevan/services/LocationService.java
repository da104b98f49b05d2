/*
 * Sends location data: a batch of recorded locations goes through a request cache, and a single
 * current location is posted directly. Both replies are read by a FieldResponseParser keyed on
 * "result".
 */
package com.selbevan.services;

import android.content.Context;

import com.google.gson.JsonObject;
import com.selbevan.callbacks.ApiListener;
import com.selbevan.data.LocationRecord;
import com.selbevan.network.LocationRequestCache;
import com.selbevan.services.parsers.FieldResponseParser;

import java.util.ArrayList;

/**
 * Abstraction for communicating with the location capabilities of API servers
 **/
public class LocationService extends BaseService {

    public LocationService(Context context) {
        super(context);
    }

    @SuppressWarnings("unchecked")
    public <T> void queueLocations(ArrayList<LocationRecord> rootArray, JsonObject body, String page, ApiListener listener) {
        // The records become a JSON array built with the stored context. Wrapping it in a
        // LocationRequestCache tagged with the path selects the cache overload of sendPost, which
        // deletes the cached data only after a 200 reply.
        String locationsJson = LocationRecord.toJsonArray(context, rootArray).toString();
        String urlTag = "user/queue_location";
        sendPost(urlTag, null, new LocationRequestCache(locationsJson, urlTag), listener, new FieldResponseParser<>("result"));
    }

    @SuppressWarnings("unchecked")
    public <T> void updateLocation(JsonObject location, ApiListener listener) {
        String url = "current_location";
        String body = location.toString();
        sendPost(url, null, body, listener, new FieldResponseParser<>("result"));
    }

}
