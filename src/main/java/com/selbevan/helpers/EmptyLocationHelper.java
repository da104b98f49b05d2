package com.selbevan.helpers;

import com.google.b.b_2;
import com.google.b.c_2;
import com.google.b.f;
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
        AppLog.log(3, "EmptyLocationHelper", "EmptyLocationHelper start");

        // 1. Pull queued locations
        b_2 queuedLocations = loadQueuedLocations();

        // 2. create empty locations since last location time
        b_2 emptyLocations = generateEmptyLocations();

        b_2 finalQueue = new b_2();
        finalQueue.a(emptyLocations);
        finalQueue.a(queuedLocations);

        if(queuedLocations.a() > 0) {
            GuardianDatabaseHelper.getInstance().updateCacheRequest(finalQueue.toString(), "user/queue_location");
        } else {
            GuardianDatabaseHelper.getInstance().insertCacheRequest(finalQueue.toString(), "user/queue_location");
        }
    }

    private b_2 loadQueuedLocations()
    {
        b_2 queuedArray = new b_2();

        String cacheRequest = GuardianDatabaseHelper.getInstance().getCachedRequest("user/queue_location");

        if(!StringUtils.isEmpty(cacheRequest)) {
            queuedArray = JsonUtils.toJsonArray(cacheRequest);
        }

        return queuedArray;
    }

    private b_2 generateEmptyLocations()
    {
        AppLog.log(3, "EmptyLocationHelper", "EmptyLocationHelper generateEmptyLocations");

        long intervalMillis = LocationUpdateScheduler.getIntervalMillis();
        Date lastTimeUpdate = SessionManager.getInstance().getLastLocationDateTime();
        Date currentTime = DateUtils.getCurrentDate();
        AppLog.log(3, "EmptyLocationHelper", "1. currentTime: " + currentTime);
        AppLog.log(3, "EmptyLocationHelper", "1. currentTime: " + currentTime);

        Date loopedTime;
        b_2 emptyLocations = new b_2();

        // If no last location time is saved, start from the current time
        // so the loop doesn't create a large batch of locations initially
        if(lastTimeUpdate == null) {
            lastTimeUpdate = currentTime;
        }

        loopedTime = lastTimeUpdate;

        long differenceInMinutes = currentTime.getTime() - lastTimeUpdate.getTime();
        AppLog.log(3, "EmptyLocationHelper", "3. differenceInMinutes: " + DateUtils.toMinutes(differenceInMinutes));

        if(differenceInMinutes > intervalMillis) {
            while(loopedTime.before(currentTime)) {
                if((currentTime.getTime() - loopedTime.getTime()) > intervalMillis ) {
                    AppLog.log(3, "EmptyLocationHelper", "4. loopedTime before: " + loopedTime);
                    loopedTime = addInterval(loopedTime);
                    AppLog.log(3, "EmptyLocationHelper", "5. loopedTime after: " + loopedTime);
                    c_2 emptyLocation = createEmptyLocation();
                    emptyLocations.a(emptyLocation);
                    saveLoopedTime(loopedTime);

                    intervalDifference = loopedTime.getTime() - DateUtils.getCurrentDate().getTime();

                    AppLog.log(3, "EmptyLocationHelper", "intervalDifference " + String.valueOf(this.getIntervalDifference()));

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
        intervalCalendar.add(Calendar.MINUTE, (int) DateUtils.toMinutes(LocationUpdateScheduler.getIntervalMillis()));

        return intervalCalendar.getTime();
    }

    private c_2 createEmptyLocation()
    {
        f jsonObject = new f();
        jsonObject.a("latitude", "0.0");
        jsonObject.a("longitude", "0.0");
        jsonObject.a("altitude", "0.0");
        jsonObject.a("velocity", "0.0");
        jsonObject.a("direction", "0.0");
        jsonObject.a("accuracy", "0.0");
        jsonObject.a("location", "No Location Found");
        jsonObject.a("is_fake_location", Integer.valueOf(0));
        jsonObject.a("mock_location_apps_installed", Integer.valueOf(0));
        jsonObject.a("device_date_time", DateUtils.getDeviceDateTime());

        return jsonObject;
    }

    private void saveLoopedTime(Date loopedTime)
    {
        SessionManager.getInstance().setLastLocationDateTime(loopedTime.getTime());
    }

    public long getIntervalDifference() {

        return DateUtils.toMinutes(LocationUpdateScheduler.getIntervalMillis() - intervalDifference);
    }
}
