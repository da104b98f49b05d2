/*
 * Drives device location for the app through one shared instance bound to the application context.
 * Background tracking connects a Play services client, then registers GPS provider updates
 * delivered to BackgroundLocationProviderService, and then starts LocationUpdateScheduler plus
 * repeating geofence and log alarms; stopAllTracking undoes all of these. One-off fixes go through
 * startListening, which checks for mock locations, connects, asks the fused provider for a fix and
 * falls back to the stored last-known location after five seconds. Each fix is filtered against
 * the stored location, optionally reverse-geocoded, recorded as a LocationRecord and handed to a
 * ResponseHandler. Fields such as listener, failureListener, singleUpdate and waitingForFix hold
 * the state of the latest request, so overlapping requests overwrite one another.
 */
package com.selbevan.managers;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.selbevan.SelbevanApplication;
import com.selbevan.callbacks.KeyValueListener;
import com.selbevan.callbacks.ResponseHandler;
import com.selbevan.callbacks.RetryListener;
import com.selbevan.location.LocationUpdateScheduler;
import com.selbevan.controllers.BaseController;
import com.selbevan.controllers.LoginController;
import com.selbevan.controllers.SplashController;
import com.selbevan.controllers.VideoRequestController;
import com.selbevan.data.AddressComponents;
import com.selbevan.data.LocationRecord;
import com.selbevan.geocoding.GeocodeCallback;
import com.selbevan.helpers.EmptyLocationHelper;
import com.selbevan.helpers.EventLogger;
import com.selbevan.helpers.PermissionHelper;
import com.selbevan.helpers.PreferenceStore;
import com.selbevan.helpers.ReverseGeocoder;
import com.selbevan.prod.R;
import com.selbevan.services.background.BackgroundLocationProviderService;
import com.selbevan.services.background.GeofenceLocationUpdateService;
import com.selbevan.services.background.LogUpdateService;
import com.selbevan.types.AppConstants;
import com.selbevan.util.AlarmBuilder;
import com.selbevan.util.DateUtils;
import com.selbevan.util.DeviceUtils;
import com.selbevan.util.MockAppChecker;
import com.selbevan.util.Utils;
import com.tenpearls.android.components.FileLogsHelper;
import com.tenpearls.android.utils.AppLog;

import java.util.ArrayList;

public class LocationTracker implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener
{
    /**
     * Set when a settings-resolution dialog is started, and it blocks further settings checks
     * until notifyStopped clears it.
     */
    public static boolean settingsResolving = false;
    private GoogleApiClient apiClient;
    private static LocationTracker instance;
    /**
     * The RetryListener from the most recent connect call, which receives every connection
     * callback of the client.
     */
    private RetryListener listener;
    /**
     * The latest settings check, kept so flushPendingLogs can cancel it.
     */
    private PendingResult<LocationSettingsResult> locationResult;

    private LocationManager locationManager;
    private ResponseHandler failureListener;
    /**
     * Chooses in onLocationChanged between reverse-geocoding the fix and reporting it with an
     * empty address.
     */
    private boolean singleUpdate;

    private Context context;
    /**
     * After updateLastLocations this holds at most one record, the newest one.
     */
    private ArrayList<LocationRecord> lastLocations;

    /**
     * Set true when a fused request starts and false by the first onLocationChanged, so the
     * five-second fallback only fires if no fix has arrived.
     */
    private boolean waitingForFix = true;

    /**
     * Reset to true after every fix, so setFilterEnabled(false) affects just the next fix.
     */
    private boolean filterEnabled = true;

    public PendingResult<LocationSettingsResult> getLocationResult() {
        return locationResult;
    }

    /**
     * Not synchronized; the context is always the application instance, never an activity.
     */
    public static LocationTracker getInstance() {
        if(instance == null) {
            instance = new LocationTracker();
            instance.context = SelbevanApplication.getInstance();
            instance.locationManager = (LocationManager) instance.context.getSystemService(Context.LOCATION_SERVICE);
        }

        return instance;
    }

    /**
     * Both outcomes end in resetTracking, so GPS updates, the scheduler and the alarms are started
     * even when the client fails; a failure also broadcasts its error first.
     */
    public void startTracking() {
        connectLocationClient(new RetryListener() {
            @Override
            public void onFailure(String resultMessage, AppConstants.LocationError error) {
                try {
                    Utils.broadcastLocationStatus((context != null ? context : SelbevanApplication.getInstance()), error);
                } catch (Exception e) {
                    Utils.logException(getClass().getSimpleName(), e);
                }
                resetTracking();
            }

            @Override
            public void onConnected() {
                resetTracking();
            }
        });
    }

    public void connectLocationClient(RetryListener listener) {
        // Stored before the isConnecting check, so a call made during an ongoing connection
        // replaces the listener that will receive its result; a null listener in that case returns
        // silently instead of throwing.
        this.listener = listener;

        if (apiClient != null && apiClient.isConnecting())
            return;

        if (listener == null)
            throw new IllegalStateException("LocationManager >> LocationServiceConnectionListener cannot be null");

        PermissionHelper permissionHelper = new PermissionHelper(context);
        boolean fineLoc = permissionHelper.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        boolean coarseLoc = permissionHelper.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);

        // Checks run in a fixed order: permission, already connected, Play services, then an
        // enabled provider. Only when all pass is a new client built, replacing any previous
        // reference.
        if (!fineLoc && !coarseLoc) {
            listener.onFailure(context.getResources().getString(R.string.permission_location_msg), AppConstants.LocationError.LOCATION_PERMISSION_DENIED);
            return;
        }

        if (apiClient != null && apiClient.isConnected()) {
            listener.onConnected();
            return;
        }

        if (!isPlayServicesAvailable()) {
            listener.onFailure(context.getResources().getString(R.string.google_play_service_not_connected), AppConstants.LocationError.PLAY_SERVICE_NOT_COMPATIBLE);
            return;
        }

        if (!isLocationAvailable()) {
            listener.onFailure("Location access not allowed in OS settings.", AppConstants.LocationError.SERVICE_NOT_AVAILABLE);
            return;
        }

        apiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        apiClient.connect();
    }

    /**
     * Keeps the client reference; the next connect call sees it as not connected and builds a new
     * one.
     */
    public void disconnectClient() {
        if (apiClient == null) {
            return;
        }
        apiClient.disconnect();
    }

    public void resetTracking() {
        // Clears the remembered fix before restarting every tracking component.
        lastLocations = new ArrayList<>();
        requestGpsUpdates();
        ensureStarted();
        scheduleGeofenceAlarm();
        scheduleLogUpdates();
    }

    public void requestGpsUpdates() {
        Boolean isGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // The existence of the request-code 502 PendingIntent, looked up with FLAG_NO_CREATE,
        // marks updates as already registered; cancelUpdatesPendingIntent removes it so a later
        // call registers again.
        if (isUpdatePendingIntentActive()) {
            return;
        }

        try {
            if (LocationTracker.getInstance().getLocationManager() == null) {
                return;
            }

            // Only the GPS provider is used, so nothing is registered while GPS is switched off.
            if (isGps) {
                if (android.support.v4.app.ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.app.ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    EventLogger.getInstance().log(AppConstants.EventCategory.LocationEvent,
                            context.getString(R.string.log_location_permission_denied),
                            context.getString(R.string.log_success));
                    return;
                }

                // Asks for a GPS fix at most every 30000 ms (30 s) and after moves of 0.5 m, each
                // delivered to BackgroundLocationProviderService through the PendingIntent.
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        30000L,
                        0.5f,
                        getUpdatesPendingIntent());
            }
        }
        catch (Exception ex) {
            Utils.logException(getClass().getSimpleName(), ex);
        }
    }

    public void checkLocationState() {
        BaseController controller = SelbevanApplication.getCurrentController();
        if(controller != null && controller instanceof LoginController
                || controller instanceof SplashController
                || controller instanceof VideoRequestController) {
            return;
        }

        try {
            // A missing permission is reported to the activity held by the application, and the
            // method then still goes on to the settings check.
            if(!hasLocationPermissions()) {
               ((BaseController)SelbevanApplication.getInstance().getContext())
                        .onLocationUnavailable(AppConstants.LocationError.LOCATION_PERMISSION_DENIED);
            }

            // With a connected client the settings are checked through Play services; without one
            // it only reports a switched-off GPS provider.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                    apiClient != null && apiClient.isConnected()) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    requestLocationSettings();
                }
            } else {
                reportGpsUnavailable();
            }

        } catch (Exception e) {
            Utils.logException(getClass().getSimpleName(), e);
        }
    }

    /**
     * Broadcasts GPS_NOT_AVAILABLE only when the GPS provider is off and the current screen shows
     * no dialog, which avoids stacking a prompt over an open one.
     */
    public void reportGpsUnavailable() {
        boolean isGpsEnabled = isGpsEnabled(),
                isDialogShowing = isDialogShowing();

        Context ctx = context != null ? context : SelbevanApplication.getInstance();
        if(!isGpsEnabled && !isDialogShowing && ctx != null) {
            Utils.broadcastLocationStatus(ctx, AppConstants.LocationError.GPS_NOT_AVAILABLE);
        }
    }

    private boolean isDialogShowing() {
        BaseController controller = SelbevanApplication.getCurrentController();
        return controller != null? controller.isDialogShowing() : false;
    }

    /**
     * Skips the check while a dialog is open or a resolution is already in progress, so the user
     * sees at most one settings prompt.
     */
    public void requestLocationSettings() {
        if(isDialogShowing() || settingsResolving) {
            return;
        }

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(createHighAccuracyRequest());

        // Makes the settings dialog appear every time it is needed, with no option for the user to
        // suppress it in future.
        builder.setAlwaysShow(true);

        locationResult = LocationServices.SettingsApi.checkLocationSettings(apiClient, builder.build());
        locationResult.setResultCallback(new ResultCallback<LocationSettingsResult>()
        {
            @Override
            public void onResult(LocationSettingsResult result)
            {
                Status status = result.getStatus();
                final int statusCode = status.getStatusCode();

                // Success needs no action and any other status is ignored; only
                // RESOLUTION_REQUIRED starts the system dialog.
                switch (statusCode) {
                    case com.google.android.gms.common.api.CommonStatusCodes.SUCCESS:
                        break;
                    case com.google.android.gms.common.api.CommonStatusCodes.RESOLUTION_REQUIRED:
                        LocationTracker.settingsResolving = true;
                        resolveSettingsStatus(status);
                        break;
                }
            }

        });
    }

    private void resolveSettingsStatus(Status status) {
        try {
            BaseController controller = SelbevanApplication.getCurrentController();
            if(controller != null) {
                // The result comes back to the current screen's onActivityResult with request code
                // 405. Without a current screen no dialog is shown, but settingsResolving stays
                // true until notifyStopped.
                status.startResolutionForResult(controller, 405);
            }
        } catch (Exception e) {
            Utils.logException(getClass().getSimpleName(), e);
        }
    }

    private PendingIntent getUpdatesPendingIntent() {
        Intent intent = new Intent(context, BackgroundLocationProviderService.class);
        // FLAG_CANCEL_CURRENT replaces any earlier intent for the same request code and component.
        return PendingIntent.getService(context, getUpdatesRequestCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Shared by the register, lookup and cancel code, which all build an intent for the same
     * service so they match the same PendingIntent.
     */
    public static int getUpdatesRequestCode() {
        return 502;
    }

    public boolean isUpdatePendingIntentActive() {
        Intent intent = new Intent(context, BackgroundLocationProviderService.class);
        PendingIntent pi = PendingIntent.getService(context, getUpdatesRequestCode(), intent, PendingIntent.FLAG_NO_CREATE);
        return pi != null;
    }

    /**
     * Order matters: listeners hear of the stop first, then alarms, the client, the scheduler and
     * finally the GPS PendingIntent are torn down, leaving resetTracking free to register
     * everything again.
     */
    public void stopAllTracking() {
        notifyStopped();
        cancelGeofenceAlarm();
        cancelLogUpdates();
        disconnectClient();
        LocationUpdateScheduler.getInstance(context).stop();
        cancelUpdatesPendingIntent();
    }

    public void restart() {
        stopAllTracking();
        resetTracking();
    }

    private void notifyStopped() {
        Context ctx = context != null? context : SelbevanApplication.getInstance();
        if( ctx != null) {
            Bundle bundle = new Bundle();
            // Type 2 identifies a tracking-stopped broadcast to receivers of
            // Utils.broadcastBundle.
            bundle.putInt("broadcast_type", 2);
            Utils.broadcastBundle(ctx, bundle);
        }

        LocationTracker.settingsResolving = false;
    }

    private void cancelUpdatesPendingIntent() {
        Intent intent = new Intent(context, BackgroundLocationProviderService.class);
        PendingIntent pi = PendingIntent.getService(context, getUpdatesRequestCode(), intent, PendingIntent.FLAG_NO_CREATE);
        if(pi != null) {
            // Updates are removed before the intent is cancelled; after cancel, FLAG_NO_CREATE
            // lookups return null, so isUpdatePendingIntentActive reports false.
            locationManager.removeUpdates(pi);
            pi.cancel();
        }
    }

    public void ensureStarted() {
        LocationUpdateScheduler scheduler = LocationUpdateScheduler.getInstance(context);
        // No-op when the scheduler already runs or is disabled; otherwise empty locations are
        // queued before it starts.
        if(scheduler.isScheduled() || scheduler.isDisabled()) {
            return;
        }
        EmptyLocationHelper.getInstance().queueEmptyLocations();
        scheduler.start();
    }

    public void scheduleGeofenceAlarm() {
        // Request code 503 runs GeofenceLocationUpdateService at once and then every
        // DateUtils.toMillis(1); the cancel and reschedule methods must use the same code and
        // service to hit this alarm.
        new AlarmBuilder(context)
                .setRequestCode(503)
                .setServiceClass(GeofenceLocationUpdateService.class)
                .setStartDelay(0L)
                .setRepeatInterval(DateUtils.toMillis(1))
                .schedule();
    }

    public void cancelGeofenceAlarm() {
        new AlarmBuilder(context)
                .setRequestCode(503)
                .setServiceClass(GeofenceLocationUpdateService.class)
                .cancel();
    }

    public void rescheduleGeofenceAlarm() {

        // Unlike scheduleGeofenceAlarm, the first run waits one full interval.
        new AlarmBuilder(context)
                .setRequestCode(503)
                .setServiceClass(GeofenceLocationUpdateService.class)
                .setStartDelay(DateUtils.toMillis(1))
                .setRepeatInterval(DateUtils.toMillis(1))
                .reschedule();
    }

    /**
     * Synchronized only across callers of this method; onLocationChanged reads singleUpdate and
     * failureListener without a lock.
     */
    public synchronized void startListening(boolean singleUpdate, final ResponseHandler failureListener) {

        this.singleUpdate = singleUpdate;
        requestFix(failureListener);
    }

    private void requestFix(final ResponseHandler failureListener) {
        // Stored first because onLocationChanged and the connect callbacks report through the
        // field, not the parameter.
        this.failureListener = failureListener;

        if (this.failureListener == null)
            throw new IllegalStateException("LocationManager >> LocationManagerListener cannot be null");

        // Mock checks run before any connection, so a device with mock locations or mock apps
        // never gets a fused request.
        if (isMockLocationEnabled()) {
            this.failureListener.onError("mock location", AppConstants.LocationError.MOCK_LOCATION_ENABLE);
            return;
        } else if (DeviceUtils.canDetectMockProvider() && MockAppChecker.hasMockApps(context)) {
            this.failureListener.onError("mock location apps installed", AppConstants.LocationError.MOCK_APPS_INSTALLED);
            return;
        }


        connectLocationClient(new RetryListener() {
            @Override
            public void onConnected() {
                waitingForFix = true;

                if (android.support.v4.app.ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.app.ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    EventLogger.getInstance().log(AppConstants.EventCategory.LocationEvent,
                            context.getString(R.string.log_location_permission_denied),
                            context.getString(R.string.log_success));
                    return;
                }

                // Delivers to this object's onLocationChanged, which removes the request after the
                // first fix.
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, createHighAccuracyRequest(), LocationTracker.this);

                // Posted on the current thread's looper; after 5000 ms without a fix, the stored
                // last-known location is fed through onLocationChanged instead.
                new Handler().postDelayed(() -> {
                    if (!waitingForFix)
                        return;

                    onLocationChanged(LocationTracker.this.getLastKnownLocation());
                }, 5000L);
            }

            @Override
            public void onFailure(String resultMessage, AppConstants.LocationError error) {
                // Check if has last known location, report it otherwise report failure
                if(LocationTracker.this.getLastKnownLocation().getLongitude() == 0.0 || LocationTracker.this.getLastKnownLocation().getLatitude() == 0.0) {
                    LocationTracker.this.failureListener.onError(resultMessage, error);
                } else {
                    reportWithAddress(LocationTracker.this.getLastKnownLocation(), LocationTracker.this.failureListener);
                }
            }
        });
    }

    public boolean isMockLocationEnabled() {
        return DeviceUtils.isMockLocationEnabled(context);
    }

    public void clearLastLocations() {
        if (lastLocations == null)
            return;

        lastLocations.clear();
    }

    public boolean isPlayServicesAvailable() {
        return com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(context)
                == ConnectionResult.SUCCESS;
    }

    public boolean isLocationAvailable() {
        return (isGpsEnabled() || isNetworkEnabled());
    }

    public boolean isGpsEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean isNetworkEnabled() {
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Removing the request right away means each requestFix yields one fix; the fallback and a
        // real fix both pass here, and the first clears waitingForFix so the other is ignored.
        if (apiClient != null && apiClient.isConnected())
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);

        waitingForFix = false;

        if (location == null) {
            failureListener.onError("Failed to fetcth Location", AppConstants.LocationError.DEFAULT);
            return;
        }

        // With filtering on, the new fix is compared with the stored one over a 120000 ms window
        // (two minutes), and the better one is kept.
        Location finalLocation = filterEnabled? LocationTracker.getInstance().getBestLocation(120000, location) : location;
        filterEnabled = true;

        // Checked after filtering, so it applies to whichever location was chosen.
        if (DeviceUtils.canDetectMockProvider() && finalLocation.isFromMockProvider()) {
            failureListener.onError("mock location", AppConstants.LocationError.MOCK_LOCATION_ENABLE);
            return;
        }

        if (singleUpdate) {
            reportWithAddress(finalLocation, failureListener);
        } else {
            // Background (non-single) fixes skip geocoding and are recorded with empty address
            // fields.
            saveAndReport("", "", finalLocation, failureListener);
        }
    }

    private void reportWithAddress (final Location location, final ResponseHandler handler) {
        reverseGeocode(location, new KeyValueListener() {
            @Override
            public void onKeyValue(String address, String components) {
                saveAndReport(address, components, location, handler);
            }
        });
    }

    /**
     * Builds the record from the raw location, adds the address text and components, makes it the
     * only remembered fix and then hands it to the caller.
     */
    private void saveAndReport(String address, String components, Location location, ResponseHandler handler) {
        LocationRecord loc = new LocationRecord();
        loc.updateFrom(location,context);
        loc.setLocation(address);
        loc.setAddressComponents(components);

        updateLastLocations(loc);

        handler.onLocationLoaded(loc);
    }

    public void updateLastLocations(LocationRecord loc) {
        if (this.lastLocations == null) {
            this.lastLocations = new ArrayList<>();
        }
        this.lastLocations.clear();
        this.lastLocations.add(loc);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        AppLog.debug("result: " + connectionResult.getErrorCode());
        // Error code 9 maps to PLAY_SERVICE_NOT_COMPATIBLE and every other code to
        // UNABLE_TO_CONNECT_API_CLIENT.
        if (listener != null && connectionResult.getErrorCode() == 9) {
            listener.onFailure("Failed to connect to Google API client", AppConstants.LocationError.PLAY_SERVICE_NOT_COMPATIBLE);
            return;
        }

        if (listener != null) {
            listener.onFailure("Failed to connect to Google API client", AppConstants.LocationError.UNABLE_TO_CONNECT_API_CLIENT);
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        if(listener != null) {
            listener.onConnected();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // A suspended connection is reported as a failed one, which in startTracking leads to
        // resetTracking.
        if(listener != null) {
            listener.onFailure("Failed to connect to Google API client", AppConstants.LocationError.UNABLE_TO_CONNECT_API_CLIENT);
        }
    }

    /**
     * High accuracy, updates every 60000 ms (one minute) and only after moving at least 1 m.
     */
    public LocationRequest createHighAccuracyRequest() {
        LocationRequest request = LocationRequest.create();
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        request.setSmallestDisplacement(1.0f);
        request.setInterval(60*1000L);
        return request;
    }

    /**
     * Same as the high-accuracy request but with a 0 ms interval, so fixes are requested as fast
     * as available.
     */
    public LocationRequest createImmediateRequest() {
        LocationRequest request = LocationRequest.create();
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        request.setSmallestDisplacement(1.0f);
        request.setInterval(0L);
        return request;
    }

    /**
     * The listener gets ("", "") for a null location, a null or blank first address line, or an
     * exception while starting the lookup; otherwise it gets the first address line and a
     * components string built from the result.
     */
    public  <T> void reverseGeocode(Location location, KeyValueListener listener) {

        if (location == null) {
            listener.onKeyValue("","");
            return;
        }

        try {
            GeocodeCallback geocoder = new GeocodeCallback();
            geocoder.setListener(receivedLocation -> {
                if(receivedLocation == null || TextUtils.isEmpty(receivedLocation.getAddressLine(0))) {
                    listener.onKeyValue("","");
                    EventLogger.getInstance()
                            .log(AppConstants.EventCategory.LocationEvent, context.getString(R.string.log_reverse_geocode_error),
                                    context.getString(R.string.log_failed));
                } else {
                    listener.onKeyValue(receivedLocation.getAddressLine(0), AddressComponents.buildAddressComponents(receivedLocation));
                }
            });

            ReverseGeocoder.reverseGeocode(location, context, geocoder);

        } catch (Exception ex) {
            listener.onKeyValue("","");
        }
    }

    public GoogleApiClient getApiClient() {
        return this.apiClient;
    }

    public LocationManager getLocationManager() {
        return this.locationManager;
    }

    /**
     * Picks the better of the given and stored locations and then geocodes and records it like a
     * single update.
     */
    public void reportBestLocation(int millis, final Location location, final ResponseHandler handler) {
        final Location best = getBestLocation(millis, location);
        reverseGeocode(best, new KeyValueListener() {
            @Override
            public void onKeyValue(String address, String components) {
                saveAndReport(address, components, best, handler);
            }
        });
    }

    /**
     * Returns null only when both locations are null; a null new location yields the stored one.
     */
    public Location getBestLocation(int millis, Location newLocation) {
        Location lastLocation = getLastKnownLocation();
        if (lastLocation == null && newLocation == null)
            return null;

        return isBetterLocation(millis, newLocation, lastLocation)
                ? newLocation
                : lastLocation;
    }

    /**
     * For example, with millis 120000 and ignoring the mock-provider checks: a fix 180 s newer
     * wins regardless of accuracy, and a fix 180 s older loses. A fix 60 s newer with accuracy 20
     * m against 15 m has delta 5, so it is less accurate and loses. A fix 60 s older with 10 m
     * against 25 m has delta -15, so it is more accurate and wins. A null current best always
     * makes the new location better.
     */
    public static boolean isBetterLocation(int millis, Location location, Location currentBestLocation) {

        if (currentBestLocation == null) {
            return true;
        }

        if (location == null)
            return false;

        long timeDelta = location.getTime() - currentBestLocation.getTime();

        boolean isSignificantlyNewer = timeDelta > millis;
        boolean isSignificantlyOlder = timeDelta < -millis;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        // The cast truncates, so 15.6 m against 15.2 m gives 0 and counts as equal accuracy,
        // letting a newer fix win.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;

        if(DeviceUtils.canDetectMockProvider()) {
            if (!location.isFromMockProvider() && currentBestLocation.isFromMockProvider()) {
                return true;
            } else if(location.isFromMockProvider()){
                return true;
            }
        }

        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        }

        return false;
    }

    public Location getLastKnownLocation() {
        // Reads the location persisted in preferences rather than asking the system providers.
        return PreferenceStore.loadLocation(context);
    }

    public boolean isLocationModeEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                // If the setting is missing, locationMode stays 0, which is LOCATION_MODE_OFF, so
                // the method returns false.
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                Utils.logException(getClass().getSimpleName(), e);
            }

            // True only for high-accuracy mode; battery-saving or device-only modes return false.
            return locationMode != Settings.Secure.LOCATION_MODE_OFF && locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;

        } else {
            return true;
        }
    }

    public void scheduleLogUpdates() {
        // Request code 504 runs LogUpdateService at once and then every DateUtils.toMillis(5);
        // cancel and reschedule use the same code and service.
        new AlarmBuilder(context)
                .setRequestCode(getLogRequestCode())
                .setServiceClass(LogUpdateService.class)
                .setStartDelay(0L)
                .setRepeatInterval(DateUtils.toMillis(5))
                .schedule();
    }

    public void cancelLogUpdates() {
        new AlarmBuilder(context)
                .setRequestCode(getLogRequestCode())
                .setServiceClass(LogUpdateService.class)
                .cancel();
    }

    public static int getLogRequestCode() {
        return 504;
    }

    public void rescheduleLogUpdates() {

        // The first run waits one full interval instead of starting immediately.
        new AlarmBuilder(context)
                .setRequestCode(getLogRequestCode())
                .setServiceClass(LogUpdateService.class)
                .setStartDelay(DateUtils.toMillis(5))
                .setRepeatInterval(DateUtils.toMillis(5))
                .reschedule();
    }

    public void flushPendingLogs() {
        // Acts only when a settings check has been made and high-accuracy mode is on: the pending
        // check is cancelled and buffered file logs are written out.
        if(getLocationResult() != null && isLocationModeEnabled()) {
            getInstance().getLocationResult().cancel();
            FileLogsHelper.flush();
        }
    }

    public boolean hasLocationPermissions() {
        PermissionHelper permissionHelper = new PermissionHelper(context);
        boolean fineLoc = permissionHelper.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        boolean coarseLoc = permissionHelper.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Either permission is enough, matching the check in connectLocationClient.
        return fineLoc || coarseLoc;
    }

    public void setFilterEnabled(boolean filterEnabled) {
        // Turning the filter off lasts for one fix, because onLocationChanged sets it back to
        // true.
        this.filterEnabled = filterEnabled;
    }
}
