package com.selbevan.push;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbevan.TestSupport;
import com.selbevan.controllers.CheckInController;
import com.selbevan.controllers.LoginController;
import com.selbevan.controllers.SplashController;
import com.selbevan.controllers.TabController;
import com.selbevan.controllers.VideoRequestController;
import com.selbevan.data.DatedEntry;
import com.selbevan.database.LogFileManager;
import com.selbevan.helpers.PreferenceStore;
import com.selbevan.prod.R;
import com.selbevan.services.background.AlarmLocationUpdateService;
import com.selbevan.services.background.AudibleAlarmService;
import com.selbevan.services.background.RightNowLocationService;
import com.selbevan.session.SessionManager;
import com.urbanairship.AirshipReceiver;
import com.urbanairship.push.PushMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

import backend.State;

import static com.selbevan.TestSupport.BACKEND;
import static com.selbevan.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pushes arrive as the Urban Airship broadcasts the manifest registers; the package receiver as the system's PACKAGE_ADDED. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Intent tabsIntent;

    @Before
    public void signIn() throws Exception {
        TestSupport.grantPermissions();
        // Location mode and both providers are switched on so the services that need a fix do not
        // stop at a disabled location setting.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // the app's singletons outlive Robolectric's reset between tests: a fresh tracker, no session, no token backup
        TestSupport.resetSingletons();
        TestSupport.signOut();
        LoginController login = Robolectric.buildActivity(LoginController.class).setup().get();
        // The arguments are the PIN first, then the phone.
        login.login("2468", "555-555-0123");
        // Peek leaves the intent queued so the next line can take it.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        tabsIntent = shadowOf(login).getNextStartedActivity();
        login.finish();
    }

    private TabController openTabs() {
        // Every test after the first sign-in opens tabs from the same intent the login started.
        TabController tabs = Robolectric.buildActivity(TabController.class, tabsIntent).setup().get();
        idle();
        while (shadowOf(app).getNextStartedActivity() != null || shadowOf(app).getNextStartedService() != null) ;
        return tabs;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent broadcast(String action) {
        // Restricts the broadcast to this app and adds the package name as category, matching the
        // receivers the manifest registers for these actions.
        return new Intent(action).setPackage(app.getPackageName()).addCategory(app.getPackageName());
    }

    private void push(String type, String alert, String accessToken) {
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        // The date uses the "yyyy-MM-dd HH:mm:ss" form.
        bundle.putString("date", "2026-01-05 10:00:00");
        bundle.putString(PushMessage.EXTRA_ALERT, alert);
        // Only forced_logout compares this token with the session's. An empty string ties the push
        // to no session.
        bundle.putString("access_token", accessToken);
        app.sendBroadcast(broadcast(AirshipReceiver.ACTION_PUSH_RECEIVED).putExtra(AirshipReceiver.EXTRA_PUSH_BUNDLE, bundle));
        // Runs whatever the receiver posted to the main looper, so assertions right after a push
        // see its effects.
        idle();
    }

    // a GPS fix at the seed's "Home" geofence, delivered to whoever listens
    private Location fix() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(24.3495);
        location.setLongitude(64.8575);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(location);
        idle();
        return location;
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(app.LOCATION_SERVICE);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(app.NOTIFICATION_SERVICE));
    }

    private static String text(Dialog dialog) {
        TextView title = dialog.findViewById(R.id.dialog_title);
        // The message is the second child of the title's parent, so this depends on the dialog
        // layout's child order.
        return title.getText() + " | " + ((TextView) ((ViewGroup) title.getParent()).getChildAt(1)).getText();
    }

    private static void runService(Class<? extends android.app.Service> type, Intent intent) {
        // Checks that the started intent targets the expected service, then runs that service with
        // flags 0 and start id 1.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    @Test
    public void updatedChannelIsRegisteredWithTheBackend() {
        app.sendBroadcast(broadcast(AirshipReceiver.ACTION_CHANNEL_UPDATED).putExtra(AirshipReceiver.EXTRA_CHANNEL_ID, "channel-2"));
        waitFor(() -> "channel-2".equals(BACKEND.state().pushChannel));
        assertEquals("android", BACKEND.state().deviceType);
    }

    @Test
    public void geofencePushSoundsTheAlarmWarnsAndItsTapOpensTheApp() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Every source reports a 1000 ms duration and no preparation delay, so the alarm player
        // can start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Collects each player as it is created. The first one is the alarm's.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        openTabs();

        push("geofence", "You left the zone Home", "");

        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        assertEquals("Warning | You left the zone Home", text(ShadowDialog.getLatestDialog()));
        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals("You left the zone Home", shadowOf(notification).getContentText().toString());
        notification.contentIntent.send(); // the tap
        idle();
        assertEquals(SplashController.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void locationPushesUploadAndShowNothing() {
        // BACKEND outlives each test, so only entries added after these counts are checked.
        int current = BACKEND.state().currentLocations.size(), queued = BACKEND.state().locations.size();
        push("current_location", "Where are you?", "");
        runService(RightNowLocationService.class, shadowOf(app).getNextStartedService());
        waitFor(() -> {
            // A fix is delivered on every poll because the service may register its listener after
            // the first one.
            fix();
            return BACKEND.state().currentLocations.size() > current;
        });
        assertEquals(24.3495, BACKEND.state().currentLocations.get(current).get("latitude").getAsDouble(), 1e-6);

        PreferenceStore.saveLocation(app, fix()); // the fix the background tracking keeps
        push("location", "Where are you?", "");
        runService(AlarmLocationUpdateService.class, shadowOf(app).getNextStartedService());
        waitFor(() -> BACKEND.state().locations.size() > queued);
        // Location pushes post no notification.
        assertEquals(0, notifications().size());
    }

    @Test
    public void videoCallPushStartsTheCallAndAMissedCallIsLogged() {
        openTabs();
        State.VideoCall call;
        // The backend state is shared with the server's threads, so it is changed under its lock.
        synchronized (BACKEND.state()) {
            call = BACKEND.state().requestVideoCall();
        }
        push("video_call", "Your case manager is calling", "");
        waitFor(() -> {
            fix();
            return shadowOf(app).peekNextStartedActivity() != null;
        });
        assertEquals(VideoRequestController.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("RINGING", call.status);
        // The call records exactly one location, taken from the fix.
        assertEquals(1, call.locations.size());

        push("missed_video_call", "You missed a call", "");
        DatedEntry logged = (DatedEntry) LogFileManager.getInstance().getLogEvents(false).get(0);
        assertEquals("ReceivedPush: video call missed", logged.getName());
    }

    @Test
    public void checkInPushRingsAsksAndThenOpensTheCheckIn() {
        State state = BACKEND.state();
        synchronized (state) {
            // Open check-ins left by earlier tests are marked missed, so the one scheduled below
            // is the only open one.
            for (State.Checkin c : state.checkins) if (c.isOpen()) c.state = "MISSED";
        }
        TabController tabs = openTabs();
        State.Checkin checkIn;
        synchronized (state) {
            checkIn = state.scheduleCheckin(0, 900, "scheduled");
        }

        push("checkin", "Check in now", "");
        // The check-in push starts the audible alarm before the modal is checked.
        assertEquals(AudibleAlarmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Dialog modal = ShadowDialog.getLatestDialog();
        assertEquals("Check-in received | You received a check-in request.", text(modal));
        waitFor(() -> {
            fix();
            return checkIn.state.equals("INITIATED");
        });

        ((ViewGroup) ((ViewGroup) modal.findViewById(R.id.dialog_title).getParent()).getChildAt(3)).getChildAt(0).performClick();
        waitFor(() -> shadowOf(tabs).peekNextStartedActivity() != null);
        assertEquals(CheckInController.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forcedLogoutOnlyEndsTheSessionOfItsToken() {
        TabController tabs = openTabs();
        String token = SessionManager.getInstance().getToken();
        // A token that is not the session's leaves both the session and the screen untouched.
        push("forced_logout", "42", "an-earlier-token");
        assertEquals(token, SessionManager.getInstance().getToken());
        assertFalse(tabs.isFinishing());

        push("forced_logout", "42", token);
        assertNull(SessionManager.getInstance().getToken());
        assertTrue(tabs.isFinishing());
        assertEquals(LoginController.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void installingAMockLocationAppPostsTheWarning() {
        PackageInfo mockApp = new PackageInfo();
        mockApp.packageName = "com.example.fakegps";
        mockApp.requestedPermissions = new String[]{"android.permission.ACCESS_MOCK_LOCATION"};
        mockApp.applicationInfo = new ApplicationInfo();
        mockApp.applicationInfo.packageName = mockApp.packageName;
        mockApp.applicationInfo.nonLocalizedLabel = "Fake GPS";
        shadowOf(app.getPackageManager()).installPackage(mockApp);

        // Robolectric registers manifest receivers by action only (no <data>), so the receiver it registered gets the intent directly
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + mockApp.packageName));
        // Exactly one receiver must listen for PACKAGE_ADDED, or the test would not know which one
        // to call.
        List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_PACKAGE_ADDED));
        assertEquals(1, receivers.size());
        receivers.get(0).onReceive(app, added);

        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals("Fake GPS can fake your location. Remove it.", shadowOf(notification).getContentText().toString());
        // Tapping the warning opens the splash screen.
        assertEquals(SplashController.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
