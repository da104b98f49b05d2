package com.selbevan.background;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.Vibrator;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selbevan.TestSupport;
import com.selbevan.callbacks.ApiListener;
import com.selbevan.controllers.LoginController;
import com.selbevan.controllers.TabController;
import com.selbevan.data.ExtendedLocation;
import com.selbevan.database.BreachDao;
import com.selbevan.database.GeofenceDao;
import com.selbevan.database.GeofenceStore;
import com.selbevan.helpers.AlarmScheduler;
import com.selbevan.helpers.GuardianDatabaseHelper;
import com.selbevan.managers.CheckInManager;
import com.selbevan.managers.ConfigUpdateManager;
import com.selbevan.managers.GeofenceManager;
import com.selbevan.network.ApiRequest;
import com.selbevan.prod.R;
import com.selbevan.services.background.AlarmLocationUpdateService;
import com.selbevan.services.background.AudibleAlarmService;
import com.selbevan.services.background.GeofenceLocationUpdateService;
import com.selbevan.services.background.RightNowLocationService;
import com.selbevan.session.SessionManager;
import com.selbevan.util.DateUtils;
import com.tenpearls.android.network.ApiError;
import com.tenpearls.android.network.RequestManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Background jobs (issue 17) against the backend stand-in: fixes fed through the platform's LocationManager, alarms fired. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    private Application app;
    private LocationManager locationManager;
    private final State state = TestSupport.BACKEND.state();
    /**
     * Both start at zero in every test, as JUnit builds a new instance per test method.
     * geofenceChecks counts every GeofenceManager run in the test.
     */
    private int geofenceChecks, fixes;

    @Before
    public void signIn() throws Exception {
        // Cleared before the Application is fetched, so no singleton from the previous test
        // carries over.
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        TestSupport.grantPermissions();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // the push channel registers at start-up, before sign-in: its 403 signs out, so it must be over first
        boolean[] registered = {false};
        RequestManager.init(app);
        // The |= keeps the flag set once the register request has finished, whatever other
        // requests finish after it.
        RequestManager.getInstance().getRequestQueue().addRequestFinishedListener(r -> registered[0] |= r.getUrl().contains("device/register"));
        TestSupport.waitFor(() -> registered[0]);
        Robolectric.buildActivity(LoginController.class).setup().get().login("2468", "555-555-0123");
        TestSupport.waitFor(() -> SessionManager.getInstance().getUser().getAccessToken() != null);
    }

    private void openTabs() {
        Robolectric.buildActivity(TabController.class).setup();
    }

    // a fix as the app keeps it (mock flag, device time) comes back whole from a parcel
    @Test
    public void aKeptFixComesBackWholeFromAParcel() {
        ExtendedLocation kept = new ExtendedLocation(LocationManager.GPS_PROVIDER);
        kept.setLatitude(24.35);
        kept.setMockFlag(true);
        kept.setDeviceDateTime("2026-12-11 10:00:00");
        Parcel parcel = Parcel.obtain();
        kept.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ExtendedLocation back = ExtendedLocation.CREATOR.createFromParcel(parcel);
        assertEquals(24.35, back.getLatitude(), 0);
        assertTrue(back.isFromMockProvider());
        assertEquals("2026-12-11 10:00:00", back.getDeviceDateTime());
    }

    @Test
    public void aDeviceClockTheServerRefusesIsMarkedInvalidUntilItAccepts() {
        long tolerance = state.clockToleranceMillis;
        // The backend state is shared by every test, so the tolerance is put back in finally.
        ReflectionHelpers.setField(state, "clockToleranceMillis", -1L); // no device time is close enough now
        try {
            openTabs(); // checks the clock with GET user/summary: 412
            TestSupport.waitFor(() -> !SessionManager.getInstance().isLastDateTimeValid());
        } finally {
            ReflectionHelpers.setField(state, "clockToleranceMillis", tolerance);
        }
        // A second pass with the normal tolerance must bring the flag back to valid.
        openTabs();
        TestSupport.waitFor(() -> SessionManager.getInstance().isLastDateTimeValid());
    }

    @Test
    public void approximateLocationAloneBringsNoPermissionPrompt() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        openTabs();
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS); // the location state is checked every minute
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView title = d.findViewById(R.id.dialog_title);
            // Every dialog shown so far is checked, not just the latest.
            assertFalse(title != null && title.getText().toString().equals(app.getString(R.string.permission_location_title)));
        }
    }

    @Test
    public void fixesFedThroughThePlatformReachTheServer() {
        openTabs();
        int before = state.locations.size();
        feed(24.3495, 64.8575, 10, 0);
        fireAlarm(AlarmLocationUpdateService.class);
        // Each round runs the recorded services, because the upload happens in one the alarm
        // started.
        TestSupport.waitFor(() -> { runStartedServices(); return state.locations.size() > before; });
        assertEquals(24.3495, Double.parseDouble(state.locations.get(state.locations.size() - 1).get("latitude").getAsString()), 0.0001);
    }

    @Test
    public void aFixOutsideAnExitFenceBreachesOnceWhileItStaysOutside() {
        openTabs();
        pollCheckIn();
        int before = state.breaches.size();
        feed(24.3600, 64.8700, 10, 0); // inside "School zone" (Exit, 300 m)
        fireAlarm(GeofenceLocationUpdateService.class);
        feed(24.3800, 64.8700, 10, 0); // 2 km north of it
        fireAlarm(GeofenceLocationUpdateService.class);
        TestSupport.waitFor(() -> { runStartedServices(); return state.breaches.size() > before; });
        // A third fix, still outside: the breach count must stay at one more than before.
        feed(24.3810, 64.8700, 10, 0);
        fireAlarm(GeofenceLocationUpdateService.class);
        // A breach stays in BreachDao until it is sent, so an empty table means none is still
        // pending.
        TestSupport.waitFor(() -> { runStartedServices(); return geofenceChecks == 4 && BreachDao.getInstance().getBreaches().isEmpty(); });
        assertEquals(before + 1, state.breaches.size());
        assertEquals("8", state.breaches.get(before).get("geofence_id").getAsString());
    }

    @Test
    public void fixesTheCodeRejectsProduceNoBreach() {
        openTabs();
        pollCheckIn();
        int before = state.breaches.size();
        feed(24.3600, 64.8700, 10, 0);
        fireAlarm(GeofenceLocationUpdateService.class); // armed inside the Exit fence
        feed(24.3800, 64.8700, 10, 5 * 60000); // leaves it, but the fix is 5 minutes old
        // The device is back inside between the two rejected fixes, so each of them is a fresh
        // exit from inside.
        feed(24.3600, 64.8700, 10, 0);
        feed(24.3800, 64.8700, 500, 0); // leaves it, 500 m accuracy
        fireAlarm(GeofenceLocationUpdateService.class);
        TestSupport.waitFor(() -> { runStartedServices(); return geofenceChecks == 4; });
        assertEquals(before, state.breaches.size());
        assertTrue(BreachDao.getInstance().getBreaches().isEmpty());
    }

    @Test
    public void positionsKeptWhileTheServerIsUnreachableGoWithTheNextUpload() throws Exception {
        openTabs();
        int before = state.locations.size();
        String url = ReflectionHelpers.getStaticField(ApiRequest.class, "baseUrl");
        // A port taken by a ServerSocket and closed again has no listener, so requests to it are
        // refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            ReflectionHelpers.setStaticField(ApiRequest.class, "baseUrl", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        try {
            feed(24.3495, 64.8575, 10, 0);
            fireAlarm(AlarmLocationUpdateService.class);
            TestSupport.waitFor(() -> GuardianDatabaseHelper.getInstance().getCachedRequest("user/queue_location").contains("24.3495"));
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        } finally {
            // Restored in finally, so a failed wait cannot leave the static URL pointing at the
            // dead port.
            ReflectionHelpers.setStaticField(ApiRequest.class, "baseUrl", url);
        }
        feed(24.3700, 64.8575, 10, 0);
        fireAlarm(AlarmLocationUpdateService.class);
        TestSupport.waitFor(() -> GuardianDatabaseHelper.getInstance().getCachedRequest("user/queue_location") == null);
        assertEquals(2, state.locations.size() - before); // the position the server missed came with the next one
        // The leading quote matches the latitude where a JSON string value begins.
        assertTrue(state.locations.subList(before, before + 2).toString().contains("\"24.3495"));
    }

    @Test
    public void aCurrentLocationRequestPostsAFreshFix() {
        openTabs();
        int before = state.currentLocations.size();
        app.startService(new Intent(app, RightNowLocationService.class)); // as the current_location push does
        runStartedServices();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The fix is fed only after the service has run and the looper has turned, so a location
        // request is waiting for it.
        feed(24.3550, 64.8600, 10, 0);
        TestSupport.waitFor(() -> state.currentLocations.size() > before);
        assertEquals(24.3550, state.currentLocations.get(before).get("latitude").getAsDouble(), 0.0001);
    }

    @Test
    public void storedCheckInsSentWithoutSavingFromAnotherScreenEndWhetherSentOrNot() {
        JsonArray stored = JsonParser.parseString("[{\"reference_id\":\"r-32\"}]").getAsJsonArray();
        // Slot 0 records a success and slot 1 a failure; each wait looks at its own slot.
        ApiError[] ended = new ApiError[2];
        ApiListener listener = new ApiListener() {
            @Override
            public void onSuccess(ApiError result) {
                ended[0] = result;
            }

            @Override
            public void onFailure(ApiError error) {
                ended[1] = error;
            }
        };
        CheckInManager.getInstance().submitCheckIn(stored, app, false, listener);
        TestSupport.waitFor(() -> ended[0] != null);
        // Both calls reuse the same stored array; only the server's answer differs.
        state.tokens.clear(); // the server refuses the next one
        CheckInManager.getInstance().submitCheckIn(stored, app, false, listener);
        TestSupport.waitFor(() -> ended[1] != null);
    }

    @Test
    public void logsTheServerAsksForAreSent() {
        openTabs();
        int before = state.logs.size();
        // The backend reads this state on its own thread, so writes take its lock.
        synchronized (state) {
            state.logRequired = true;
        }
        pollCheckIn(() -> state.logs.size() > before);
        assertTrue(state.logs.get(before).get("log").getAsString().contains("Log requested"));
    }

    @Test
    public void theServersLocationIntervalRestartsTheLocationAlarm() {
        openTabs();
        try {
            synchronized (state) {
                state.preferences.addProperty("bg_location_interval", "5");
            }
            pollCheckIn(() -> alarm(AlarmLocationUpdateService.class) != null
                    && alarm(AlarmLocationUpdateService.class).getIntervalMs() == TimeUnit.MINUTES.toMillis(5));
            synchronized (state) {
                state.preferences.addProperty("bg_location_interval", "0"); // 0 turns it off
            }
            pollCheckIn(() -> alarm(AlarmLocationUpdateService.class) == null);
        } finally {
            synchronized (state) {
                state.preferences.addProperty("bg_location_interval", "10");
            }
        }
    }

    @Test
    public void aServerSettingWithCapitalsIsStoredOnceAndFoundAgain() {
        JsonObject settings = new JsonObject();
        settings.addProperty("Chat_Mode", "on");
        ConfigUpdateManager.getInstance(app).applySettings(settings);
        // The sort order identifies the stored row. The same key sent again must lead back to that
        // row.
        int row = GeofenceStore.getInstance().getByKey("Chat_Mode").getSortOrder();
        ConfigUpdateManager.getInstance(app).applySettings(settings); // the next poll sends it again
        assertEquals(row, GeofenceStore.getInstance().getByKey("Chat_Mode").getSortOrder());
    }

    @Test
    public void theCheckInAlarmSoundsEveryMinuteUntilCancelled() {
        openTabs();
        AlarmScheduler.getInstance().start();
        runStartedServices();
        // Starting the alarm runs the audible service, which starts the vibration.
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        fireAlarm(AudibleAlarmService.class);
        // Firing the alarm leaves it scheduled: it repeats until cancelled.
        assertTrue(AlarmScheduler.getInstance().isAlarmScheduled());
        AlarmScheduler.getInstance().cancelAlarms();
        assertEquals(null, alarm(AudibleAlarmService.class));
    }

    // the tab shell's minute poll fetches the check-in; a new last_geofence_updated_at brings the geofences
    private void pollCheckIn() {
        // By default the poll waits until the check-in has brought two geofences.
        pollCheckIn(() -> GeofenceDao.getInstance().getGeofences().size() == 2);
    }

    private void pollCheckIn(BooleanSupplier until) {
        // 61 s of looper time passes the minute poll once.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        TestSupport.waitFor(() -> { runStartedServices(); return until.getAsBoolean(); });
    }

    private void feed(double latitude, double longitude, float accuracy, long ageMillis) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // Age is counted back from DateUtils.getCurrentDate(): 5 * 60000 stamps a fix five minutes
        // old.
        location.setTime(DateUtils.getCurrentDate().getTime() - ageMillis);
        // Fix n gets 31·n s of uptime (31, 62, 93 s), so every two fixes in a row are over 30 s
        // apart.
        location.setElapsedRealtimeNanos(TimeUnit.SECONDS.toNanos(31L * ++fixes)); // GPS updates come at least 30 s apart
        shadowOf(locationManager).simulateLocation(location);
        runStartedServices();
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(Class<?> service) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Alarms are matched by the class in their PendingIntent's saved intent; the result is
            // null when none is scheduled.
            if (service.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) return alarm;
        }
        return null;
    }

    private void fireAlarm(Class<?> service) {
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm(service));
        runStartedServices();
    }

    // the platform only records startService(): run each started IntentService here
    @SuppressWarnings("unchecked")
    private void runStartedServices() {
        Intent intent;
        // Drains the queue. A service that starts another has it picked up by the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
                if (service == GeofenceManager.class) geofenceChecks++;
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }
}
