/*
 * Fills gaps in location tracking with placeholder entries and stores them in the cached
 * "user/queue_location" request. queueEmptyLocations() loads the cached array and asks
 * generateEmptyLocations() for one zeroed entry per missed interval since the last saved location
 * time. It writes the combined array back, with the new entries ahead of the old ones. Each
 * generated entry also advances the session's last location time, so calling it again right away
 * adds nothing new.
 */
package com.selbevan.helpers;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selbevan.location.LocationUpdateScheduler;
import com.selbevan.session.SessionManager;
import com.selbevan.util.DateUtils;
import com.tenpearls.android.utils.AppLog;
import com.tenpearls.android.utils.JsonUtils;
import com.tenpearls.android.utils.StringUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class EmptyLocationHelper {

    /**
     * Static, so the value is shared across instances. It holds the last generated slot time minus
     * the current time in milliseconds, which is normally negative or near zero.
     */
    private static long intervalDifference;
    private static EmptyLocationHelper instance;
    protected EmptyLocationHelper() {}

    public static EmptyLocationHelper getInstance() {
        if(instance == null) {
            instance =  new EmptyLocationHelper();
        }

        return instance;
    }

    public void queueEmptyLocations()
    {
        AppLog.log(Log.DEBUG, "EmptyLocationHelper", "EmptyLocationHelper start");

        // 1. Pull queued locations
        JsonArray queuedLocations = loadQueuedLocations();

        // 2. create empty locations since last location time
        JsonArray emptyLocations = generateEmptyLocations();

        // The new placeholders come first and the previously cached entries follow them.
        JsonArray finalQueue = new JsonArray();
        finalQueue.addAll(emptyLocations);
        finalQueue.addAll(queuedLocations);

        // A non-empty cache means a row already exists and is updated; otherwise a new row is
        // inserted. An existing row whose array is empty therefore goes down the insert path.
        if(queuedLocations.size() > 0) {
            GuardianDatabaseHelper.getInstance().updateCacheRequest(finalQueue.toString(), "user/queue_location");
        } else {
            GuardianDatabaseHelper.getInstance().insertCacheRequest(finalQueue.toString(), "user/queue_location");
        }
    }

    private JsonArray loadQueuedLocations()
    {
        JsonArray queuedArray = new JsonArray();

        String cacheRequest = GuardianDatabaseHelper.getInstance().getCachedRequest("user/queue_location");

        if(!StringUtils.isEmpty(cacheRequest)) {
            // Only a non-empty cached string is parsed; null or empty leaves the empty array in
            // place.
            queuedArray = JsonUtils.parseJsonArray(cacheRequest);
        }

        return queuedArray;
    }

    private JsonArray generateEmptyLocations()
    {
        AppLog.log(Log.DEBUG, "EmptyLocationHelper", "EmptyLocationHelper generateEmptyLocations");

        // Example, with a 15-minute interval, a last time of 10:00 and a current time of 10:50:
        // the gap of 50 minutes exceeds 15. The loop then steps to 10:15, 10:30 and 10:45,
        // remaining 35, 20 and 15 minutes short of now. At 10:45 only 5 minutes remain, which is
        // not more than 15, so it stops with three entries and 10:45 saved.
        long intervalMillis = LocationUpdateScheduler.getIntervalMillis();
        Date lastTimeUpdate = SessionManager.getInstance().getLastLocationDateTime();
        Date currentTime = DateUtils.getCurrentDate();
        AppLog.log(Log.DEBUG, "EmptyLocationHelper", "1. currentTime: " + currentTime);
        AppLog.log(Log.DEBUG, "EmptyLocationHelper", "1. currentTime: " + currentTime);

        Date loopedTime;
        JsonArray emptyLocations = new JsonArray();

        // If no last location time is saved, start from the current time
        // so the loop doesn't create a large batch of locations initially
        if(lastTimeUpdate == null) {
            lastTimeUpdate = currentTime;
        }

        loopedTime = lastTimeUpdate;

        long differenceInMillis = currentTime.getTime() - lastTimeUpdate.getTime();
        AppLog.log(Log.DEBUG, "EmptyLocationHelper", "3. differenceInMinutes: " + DateUtils.toMinutes(differenceInMillis));

        // A gap of at most one interval produces nothing; the strict > also skips a gap exactly
        // equal to the interval.
        if(differenceInMillis > intervalMillis) {
            while(loopedTime.before(currentTime)) {
                if((currentTime.getTime() - loopedTime.getTime()) > intervalMillis ) {
                    AppLog.log(Log.DEBUG, "EmptyLocationHelper", "4. loopedTime before: " + loopedTime);
                    loopedTime = addInterval(loopedTime);
                    AppLog.log(Log.DEBUG, "EmptyLocationHelper", "5. loopedTime after: " + loopedTime);
                    JsonElement emptyLocation = createEmptyLocation();
                    emptyLocations.add(emptyLocation);
                    // The session time is saved on every step, so if an iteration fails, the
                    // entries already generated are still reflected in the stored time.
                    saveLoopedTime(loopedTime);

                    // In the 10:45 example this is about -5 minutes, and getIntervalDifference()
                    // then reports the interval minus this value, about 20.
                    intervalDifference = loopedTime.getTime() - DateUtils.getCurrentDate().getTime();

                    AppLog.log(Log.DEBUG, "EmptyLocationHelper", "intervalDifference " + String.valueOf(this.getIntervalDifference()));

                } else {
                    // Else we are already up to date in recording location.
                    break;
                }
            }
        }

        return emptyLocations;
    }

    private Date addInterval(Date date)
    {
        Calendar intervalCalendar = Calendar.getInstance(Locale.getDefault());
        intervalCalendar.setTime(date);
        // The interval is added in whole minutes after an int cast, so any sub-minute part of the
        // interval is dropped from each step.
        intervalCalendar.add(Calendar.MINUTE, (int) DateUtils.toMinutes(LocationUpdateScheduler.getIntervalMillis()));

        return intervalCalendar.getTime();
    }

    private JsonElement createEmptyLocation()
    {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("latitude", "0.0");
        jsonObject.addProperty("longitude", "0.0");
        jsonObject.addProperty("altitude", "0.0");
        jsonObject.addProperty("velocity", "0.0");
        jsonObject.addProperty("direction", "0.0");
        jsonObject.addProperty("accuracy", "0.0");
        jsonObject.addProperty("location", "No Location Found");
        jsonObject.addProperty("is_fake_location", Integer.valueOf(0));
        jsonObject.addProperty("mock_location_apps_installed", Integer.valueOf(0));
        // Every placeholder is stamped with the current device time, not the time slot it stands
        // for; its coordinates and "0" flags are fixed values.
        jsonObject.addProperty("device_date_time", DateUtils.getDeviceDateTime());

        return jsonObject;
    }

    private void saveLoopedTime(Date loopedTime)
    {
        SessionManager.getInstance().setLastLocationDateTime(loopedTime.getTime());
    }

    public long getIntervalDifference() {

        // Gives the interval minus the last stored difference, converted with DateUtils.toMinutes.
        // Before any generation the difference is 0 and this yields the plain interval.
        return DateUtils.toMinutes(LocationUpdateScheduler.getIntervalMillis() - intervalDifference);
    }
}
