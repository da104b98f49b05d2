/*
 * Keeps the device's registered geofences in step with the server and uploads stored breach
 * reports. fetchGeofences() downloads the fences, saves them through GeofenceDao and passes them
 * to registerGeofences(). That method connects the location client, calls restoreGeofences() to
 * set the shared context and client and remove earlier fences, then adds the new list. The
 * context, API client and fence list are static fields shared by all callers, and addGeofences()
 * does nothing until init() has supplied a context.
 */
package com.selbevan.helpers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.selbevan.callbacks.ApiListener;
import com.selbevan.callbacks.RetryListener;
import com.selbevan.data.BreachReport;
import com.selbevan.data.Geofence;
import com.selbevan.database.BreachDao;
import com.selbevan.database.GeofenceDao;
import com.selbevan.managers.LocationTracker;
import com.selbevan.prod.R;
import com.selbevan.services.GeofenceService;
import com.selbevan.services.background.GeofenceIntentService;
import com.selbevan.services.parsers.BreachResponseParser;
import com.selbevan.services.parsers.GeofenceResponseParser;
import com.selbevan.session.SessionManager;
import com.selbevan.types.AppConstants;
import com.selbevan.util.DateUtils;
import com.selbevan.util.Utils;
import com.tenpearls.android.network.ApiError;
import com.tenpearls.android.utils.AppLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class GeofenceHelper {

    private static GeofenceHelper instance;

    private static com.google.android.gms.common.api.GoogleApiClient apiClient;
    private static Context context;
    /**
     * Rebuilt on every addGeofences() call; it is cleared first, so it holds only the most recent
     * request.
     */
    private static List<com.google.android.gms.location.Geofence> geofences;

    private GeofenceHelper() {
        geofences = new ArrayList<com.google.android.gms.location.Geofence>();
    }

    public static GeofenceHelper getInstance() {
        if (instance == null) {
            instance = new GeofenceHelper();
        }

        return instance;
    }

    public static void init(Context context, com.google.android.gms.common.api.GoogleApiClient apiClient) {
        GeofenceHelper.context = context;
        GeofenceHelper.apiClient = apiClient;
    }

    public void addGeofences(List<com.selbevan.data.Geofence> requiredGeofences) {
        // Empty Fences
        geofences.clear();

        // Even on this early return the list has already been cleared above.
        if (GeofenceHelper.context == null) {
            return;
        }
        if (requiredGeofences.size() <= 0) {
            return;
        }

        Iterator iterator = requiredGeofences.iterator();

        // toGoogleGeofence converts to Geofence
        String logMsg = "";
        while (iterator.hasNext()) {

            com.selbevan.data.Geofence gf = (com.selbevan.data.Geofence) iterator.next();
            com.google.android.gms.location.Geofence geofence = gf.toGoogleGeofence();
            geofences.add(geofence);
            logMsg += gf.getId() + " => " + gf.getTitle() + ", ";
        }

        // Log Geofence required
        EventLogger.getInstance().log(
                AppConstants.EventCategory.Application,
                context.getString(R.string.log_geofence_required),
                logMsg
        );

        // Add and remove both build the same PendingIntent (same service, request code 0), so
        // removeGeofences() targets the fences registered here.
        PendingIntent geofencePendingIntent = createGeofencePendingIntent(GeofenceHelper.context);
        com.google.android.gms.location.LocationServices.GeofencingApi.addGeofences(GeofenceHelper.apiClient, geofences, geofencePendingIntent);

        // TODO: Move on success of adding geofence
        SessionManager.getInstance().setLocalGeofenceTime(DateUtils.getCurrentDateTime());
    }

    public void removeGeofences() {

        if (GeofenceHelper.apiClient == null) {
            return;
        }

        // A disconnected client leads only to a log entry; no removal is attempted.
        Boolean connected = GeofenceHelper.apiClient.isConnected();
        if (!connected) {
            // Log, Geofence Removed Failure
            EventLogger.getInstance().log(
                    AppConstants.EventCategory.Application,
                    context.getString(R.string.log_geofence_unable_to_remove),
                    "Successful");

            return;
        }

        // Log, Geofence Removed
        EventLogger.getInstance().log(
                AppConstants.EventCategory.Application,
                context.getString(R.string.log_geofence_removed),
                "Successful");


        PendingIntent geofencePendingIntent = createGeofencePendingIntent(GeofenceHelper.context);
        com.google.android.gms.location.LocationServices.GeofencingApi.removeGeofences(GeofenceHelper.apiClient, geofencePendingIntent);
    }

    private PendingIntent createGeofencePendingIntent(Context context) {
        Intent intent = new Intent(context, GeofenceIntentService.class);
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void fetchGeofences(final Context context) {
        GeofenceService geofenceService = new GeofenceService(context);
        geofenceService.getGeofences(new ApiListener() {
            @Override
            public void onSuccess(ApiError response) {
                GeofenceResponseParser responseParser = (GeofenceResponseParser) response.getData();
                ArrayList<Geofence> geofences = responseParser.getItems();

                // Sync Geofences to local
                GeofenceDao.getInstance().syncGeofences(geofences);

                // Register Geofences
                registerGeofences(context, geofences);
            }

            @Override
            public void onFailure(ApiError response) {

            }
        });
    }

    public void registerGeofences(final Context context, final List<Geofence> geofences) {
        LocationTracker.getInstance().connectLocationClient(new RetryListener() {
            @Override
            public void onConnected() {
                // TODO: This code should be moved to location callbacks
                com.google.android.gms.common.api.GoogleApiClient apiClient = LocationTracker.getInstance().getApiClient();
                // This local client is only checked for null; addGeofences() uses the static
                // client set by init().
                if (apiClient == null)
                    return;

                // Remove previously registered geofences
                restoreGeofences(context);

                // Add Geofence to the list
                GeofenceHelper.getInstance().addGeofences(geofences);
            }

            @Override
            public void onFailure(String message, AppConstants.LocationError error) {

            }
        });
    }

    public void restoreGeofences(final Context context) {
        LocationTracker.getInstance().connectLocationClient(new RetryListener() {
            @Override
            public void onConnected() {
                // TODO: This code should be moved to connect callbacks
                com.google.android.gms.common.api.GoogleApiClient apiClient = LocationTracker.getInstance().getApiClient();
                if (apiClient == null) {
                    return;
                }

                // Initialize GeofenceHelper
                GeofenceHelper.init(context, apiClient);

                // Remove Geofences
                GeofenceHelper.getInstance().removeGeofences();
            }

            @Override
            public void onFailure(String message, AppConstants.LocationError error) {

            }
        });
    }

    public static boolean isLocalGeofenceExpired() {
        // Get local geofence date time & current date time
        String localGeofenceString = PreferenceStore.getEncryptedString("local_geofence_time");
        String currentDateTimeString = DateUtils.getCurrentDateTime();

        // Calculate date time difference
        long difference;
        try {
            Date currentDateTime = DateUtils.parseDateTime(currentDateTimeString);
            Date localGeofenceTime = DateUtils.parseDateTime(localGeofenceString);
            difference = DateUtils.getDifference(currentDateTime, localGeofenceTime);

        } catch (Exception e) {
            return false;
        }

        // Expired when the difference exceeds 30
        return difference > 30;
    }

    // Send Cached Geofences
    public static void syncCachedGeofences(Context context) {
        List<BreachReport> breachItems;
        // Breaches are read before the try, so an exception while reading them is not caught here.
        breachItems = BreachDao.getInstance().getBreaches();
        try {
            // Send method for cached Geofences
            if (breachItems.size() > 0) {
                sendBreachesToServer(context, breachItems);
            }
        } catch (Exception e) {
            Utils.logException(getInstance().getClass().getSimpleName(), e);
        }

    }

    private static void sendBreachesToServer(final Context context, final List<BreachReport> breachItems) {

        // The flag stays set until the upload either succeeds or fails; both callbacks clear it.
        SessionManager.getInstance().setGeofenceCacheSending(true);
        GeofenceService geofenceService = new GeofenceService(context);

        // Log
        EventLogger.getInstance().log(
                AppConstants.EventCategory.Application,
                context.getString(R.string.log_cached_geofence_count),
                String.valueOf(breachItems.size())
        );
        AppLog.log(Log.DEBUG, "", "cacherequest: " + breachItems.size());
        JsonObject jsonObject = buildBreachesJson(breachItems);

        geofenceService.updateGeofences(jsonObject, new ApiListener() {
            @Override
            public void onSuccess(ApiError response) {
                BreachResponseParser responseParser = (BreachResponseParser) (response.getData());
                // Only the IDs the server returns are deleted, so breaches it does not acknowledge
                // stay stored for the next sync.
                BreachDao.getInstance().deleteBreaches(responseParser.getBreachIds());

                // Log, Geofences Count Deleted
                EventLogger.getInstance().log(
                        AppConstants.EventCategory.Application,
                        context.getString(R.string.log_deleted_geofences_breach_ids),
                        Arrays.toString(responseParser.getBreachIds().toArray())
                );
                // Reset flag - cache sending has finished!
                SessionManager.getInstance().setGeofenceCacheSending(false);
            }

            @Override
            public void onFailure(ApiError response) {
                // Reset flag - cache sending has finished!
                SessionManager.getInstance().setGeofenceCacheSending(false);
            }
        });
    }

    /**
     * Produces an object with a single "geofences" array holding each breach's toJson() in list
     * order; an empty list gives an empty array.
     */
    public static JsonObject buildBreachesJson(List<BreachReport> breachItems) {
        // Build Json
        JsonArray array = new JsonArray();
        for (BreachReport breach : breachItems) {
            array.add(breach.toJson());
        }

        JsonObject jsonObject = new JsonObject();
        jsonObject.add("geofences", array);

        // Logs
        AppLog.log(Log.DEBUG, "GeofenceHelper", "getBreachesJson-Size: " + breachItems.size());

        // Returns
        return jsonObject;
    }
}
