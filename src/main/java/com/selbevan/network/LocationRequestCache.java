/*
 * Persists pending location uploads under a cache key and builds the upload body from them. The
 * superclass constructor loads any cached entry and calls transform, which puts the new locations
 * ahead of the cached ones, caps the total at 5000 and saves that merged array. The constructor
 * here then wraps the merged array in an object with an offset and logs how many locations are
 * being sent.
 */
package com.selbevan.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.selbevan.location.LocationUpdateScheduler;
import com.selbevan.helpers.EventLogger;
import com.selbevan.types.AppConstants;
import com.selbevan.util.DateUtils;
import com.selbevan.util.Utils;
import com.tenpearls.android.utils.JsonUtils;

public class LocationRequestCache extends RequestCache {

    public LocationRequestCache(String data, String key) {
        super(data, key);
        // this.data already holds the merged array, because the superclass constructor ran
        // transform and saved it; the cache keeps that bare array, not this wrapper.
        JsonArray locations = JsonUtils.parseJsonArray(this.data);
        JsonObject obj = new JsonObject();
        obj.add("locations", locations);
        obj.addProperty("offset", DateUtils.toMillis(LocationUpdateScheduler.getIntervalMillis()));

        EventLogger.getInstance().log(
                AppConstants.EventCategory.Application,
                "Number of Locations send to Server :",
                String.valueOf(locations.size()));

        this.data = obj.toString();
    }

    @Override
    public String transform(String data) {

        String result = "";
        JsonArray array = null;
        try {
            // This runs inside the superclass constructor, while this.data still holds the new
            // locations, so they come first and the cached ones follow.
            array = JsonUtils.parseJsonArray(this.data);

            array.addAll(JsonUtils.parseJsonArray(data));
            // keep at most 5000 locations
            if (array.size() > 5000) {
                JsonArray jsonData = new JsonArray();

                for (int i = 0; i < array.size(); i++) {
                    if (jsonData.size() != 5000) {
                        jsonData.add(array.get(i));
                    }
                }

                array = jsonData;
            }

        } catch (Exception e) {
            Utils.logException(getClass().getSimpleName(), e);
            EventLogger.getInstance().log(
                    AppConstants.EventCategory.Exception,
                    "LocationRequestCache combineObjects",
                    e.getMessage());
        }

        // Conversion is attempted even after a logged failure above; a failure here leaves the
        // result as an empty string.
        try {
            result = array.toString();
        } catch (Exception e) {
            Utils.logException(getClass().getSimpleName(), e);
            EventLogger.getInstance().log(
                    AppConstants.EventCategory.Exception,
                    "LocationRequestCache combineObjects",
                    e.getMessage());
        }
        return result;
    }
}
