/*
 * Schedules the repeating alarm that runs AlarmLocationUpdateService, and reacts to changes of the
 * background location interval preference. A singleton keeps the Context most recently passed to
 * getInstance, and every AlarmBuilder call uses that Context. isScheduled, start, stop and
 * reschedule all address one alarm through the same request code and service class; reschedule
 * cancels that alarm before scheduling it again. The interval comes from the
 * "bg_location_interval" preference in GeofenceStore and defaults to ten minutes.
 */
package com.selbevan.location;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonArray;
import com.selbevan.SelbevanApplication;
import com.selbevan.callbacks.IntervalListener;
import com.selbevan.controllers.BaseController;
import com.selbevan.controllers.LoginController;
import com.selbevan.controllers.RegistrationController;
import com.selbevan.controllers.TermsController;
import com.selbevan.data.UserPreference;
import com.selbevan.database.GeofenceStore;
import com.selbevan.helpers.EventLogger;
import com.selbevan.helpers.GuardianDatabaseHelper;
import com.selbevan.prod.R;
import com.selbevan.services.background.AlarmLocationUpdateService;
import com.selbevan.session.SessionManager;
import com.selbevan.types.AppConstants;
import com.selbevan.util.AlarmBuilder;
import com.selbevan.util.DateUtils;
import com.tenpearls.android.utils.AppLog;
import com.tenpearls.android.utils.JsonUtils;
import com.tenpearls.android.utils.StringUtils;

import java.util.concurrent.TimeUnit;

public class LocationUpdateScheduler implements IntervalListener {
    private Context context;

    private static LocationUpdateScheduler instance;

    private LocationUpdateScheduler() {
    }

    public static LocationUpdateScheduler getInstance(Context context) {
        if (instance == null) {
            instance = new LocationUpdateScheduler();
        }
        // The context is replaced on every call, so later alarm operations use the context of the
        // most recent caller.
        instance.context = context;
        return instance;
    }

    /**
     * Shared request code that identifies the one alarm in isScheduled, start, stop and
     * reschedule.
     */
    public static int getAlarmRequestCode() {
        return 501;
    }

    public boolean isScheduled() {
        return new AlarmBuilder(context).setRequestCode(getAlarmRequestCode())
                .setServiceClass(AlarmLocationUpdateService.class)
                .isScheduled();
    }

    /**
     * Schedules the repeating alarm with no start delay, repeating at the current preference
     * interval.
     */
    public void start() {
        AppLog.log(Log.DEBUG, "UserPreference", "startLocationUpdateService");
        long intervalMillis = getIntervalMillis();
        new AlarmBuilder(context).setRequestCode(getAlarmRequestCode())
                .setServiceClass(AlarmLocationUpdateService.class)
                .setStartDelay(0)
                .setRepeatInterval(intervalMillis)
                .schedule();
    }

    public void stop() {
        AppLog.log(Log.DEBUG, "UserPreference", "stopLocationUpdateService");
        new AlarmBuilder(context).setRequestCode(getAlarmRequestCode())
                .setServiceClass(AlarmLocationUpdateService.class)
                .cancel();
    }

    /**
     * A null delay makes the first run wait one full interval; with no stored preference that is
     * 600000 ms.
     */
    public void reschedule(Long delay) {
        long intervalMillis = getIntervalMillis();

        if (delay == null) {
            delay = intervalMillis;
        }

        // Cancels the alarm under the shared request code before it is scheduled again with the
        // new delay.
        stop();

        AppLog.log(Log.DEBUG, "UserPreference", "rescheduleLocationUpdateService delay: " + delay + " | interval: " + intervalMillis);
        new AlarmBuilder(context).setRequestCode(LocationUpdateScheduler.getAlarmRequestCode())
                .setServiceClass(AlarmLocationUpdateService.class)
                .setStartDelay(delay)
                .setRepeatInterval(intervalMillis)
                .schedule();
    }

    /**
     * Reads the preference on every call. With no stored preference it returns the default of
     * 600000 ms; otherwise it returns the stored value converted by DateUtils.toMillis.
     * Integer.parseInt throws NumberFormatException if the stored value is not an integer.
     */
    public static long getIntervalMillis() {
        // get location interval from user preferences
        UserPreference preference = GeofenceStore.getInstance().getByKey("bg_location_interval");
        long intervalMillis = TimeUnit.MINUTES.toMillis(10);
        if (preference != null) {
            intervalMillis = DateUtils.toMillis(Integer.parseInt(preference.getValue()));
        }
        return intervalMillis;
    }

    /**
     * Counts the entries of the cached location queue; a missing or empty cache entry counts as
     * empty.
     */
    public boolean isQueueEmpty(UserPreference pref) {
        return (getQueue().size() == 0);
    }

    /**
     * Clears the stored timing in SessionManager and cancels the alarm. It restarts the alarm only
     * when the new value is non-zero and the current controller is not a login, registration or
     * terms controller, so a value of "0" leaves updates stopped. newPref must be non-null and
     * numeric; oldPref may be null.
     */
    @Override
    public void onIntervalChanged(UserPreference oldPref, UserPreference newPref) {
        AppLog.log(Log.DEBUG, "UserPreference", "onUpdate: " + newPref.getValue());
        logIntervalChange(oldPref, newPref);
        SessionManager.getInstance().setLastServiceElapsedTime("");
        SessionManager.getInstance().clearLastLocationDateTime();
        stop();
        long interval = Long.parseLong(newPref.getValue());
        if (interval != 0 && !isOnLoginOrTerms()) {
            start();
        }
    }


    private void logIntervalChange(UserPreference oldPref, UserPreference
            newPref) {
        StringBuilder sb = new StringBuilder();

        // A null oldPref leaves the old interval out of the logged message.
        if (oldPref != null) {
            sb.append("Old Interval: ")
                    .append(TimeUnit.SECONDS.toMinutes(Long.parseLong(oldPref.getValue())))
                    .append(" minutes, ");
        }

        // Values are read as seconds and shown in whole minutes, so "600" logs as 10 minutes and
        // "90" truncates to 1.
        sb.append("New Interval: ")
                .append(TimeUnit.SECONDS.toMinutes(Long.parseLong(newPref.getValue())))
                .append(" minutes");

        EventLogger.getInstance().log(
                AppConstants.EventCategory.Application,
                context.getString(R.string.log_background_location_interval_update), sb.toString());
    }

    /**
     * Parses the cached "user/queue_location" request; an empty cache yields a new empty array.
     */
    private JsonArray getQueue() {

        JsonArray queue = new JsonArray();
        String cacheData = GuardianDatabaseHelper.getInstance()
                .getCachedRequest("user/queue_location");
        if (!StringUtils.isEmpty(cacheData)) {
            queue = JsonUtils.parseJsonArray(cacheData);
        }
        return queue;
    }

    public boolean isDisabled() {
        return getIntervalMillis() == 0;
    }

    /**
     * A null current controller counts as not being on any of these controllers.
     */
    private boolean isOnLoginOrTerms() {
        BaseController currentController = SelbevanApplication.getCurrentController();
        return (currentController != null
                && (currentController instanceof LoginController
                || currentController instanceof RegistrationController
                || currentController instanceof TermsController));
    }
}
