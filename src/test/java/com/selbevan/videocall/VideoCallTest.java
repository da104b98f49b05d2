package com.selbevan.videocall;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.opentok.android.Publisher;
import com.opentok.android.Session;
import com.selbevan.TestSupport;
import com.selbevan.controllers.DeviceErrorController;
import com.selbevan.controllers.LoginController;
import com.selbevan.controllers.SplashController;
import com.selbevan.controllers.TabController;
import com.selbevan.controllers.VideoRequestController;
import com.selbevan.controls.TimerView;
import com.selbevan.helpers.RingerPlayer;
import com.selbevan.managers.CallSessionManager;
import com.selbevan.network.ApiRequest;
import com.selbevan.prod.R;
import com.tenpearls.android.network.RequestManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import backend.State;

import static com.selbevan.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {

    private static final BackendServer BACKEND = TestSupport.BACKEND;   // before the app reads api_base_url

    /**
     * Signal types the officer's session received, in order. ring() clears it for each call.
     */
    private final List<String> officerHeard = new ArrayList<>();
    private ActivityController<TabController> tabs;
    private ActivityController<VideoRequestController> screen;
    private State.VideoCall call;
    private Session officer;
    /**
     * When false, the officer stays silent after call-accepted, so the accepted call is dropped.
     */
    private boolean officerStarts = true;

    // Waits for the activity to start a screen of the class, passing over the others it starts. While the tabs poll,
    // a minute passes now and then, so that a poll that came while another screen was current is followed by the next.
    private static Intent started(Activity activity, Class<?> cls) {
        return started(activity, cls, false);
    }

    private static Intent started(Activity activity, Class<?> cls, boolean polling) {
        Intent[] found = new Intent[1];
        int[] tries = new int[1];
        waitFor(() -> {
            Intent intent;
            // With the pre-increment, the first minute passes on the 400th check, then on every
            // 400th after it.
            if (polling && ++tries[0] % 400 == 0) ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
            // Intents without a component are passed over rather than compared.
            while (found[0] == null && (intent = shadowOf(activity).getNextStartedActivity()) != null)
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName()))
                    found[0] = intent;
            return found[0] != null;
        });
        return found[0];
    }

    // The case manager asks for a call; the tabs learn of it from GET checkin and the call screen rings. The officer
    // is in the OpenTok session: on call-accepted it publishes and sends start-stream, on call-completed it leaves.
    private void ring() {
        officerHeard.clear();
        while (shadowOf(tabs.get()).getNextStartedActivity() != null) ;   // what the tabs started before this call
        call = BACKEND.state().requestVideoCall();
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);                 // the tabs poll GET checkin every minute
        Intent ringing = started(tabs.get(), VideoRequestController.class, true);
        // The poll has already moved the call to RINGING on the server before the call screen
        // opens.
        assertEquals("RINGING", call.status);
        // The listener uses this local, so it always acts on this call's session, even after the
        // next ring() replaces the field.
        Session officer = this.officer = new Session.Builder(RuntimeEnvironment.getApplication(), "key", call.sessionId).build();
        officer.setSignalListener((session, type, data, from) -> {
            officerHeard.add(type);
            if (type.equals("call-accepted") && officerStarts) {
                officer.publish(new Publisher.Builder(RuntimeEnvironment.getApplication()).name("Officer").build());
                officer.sendSignal("start-stream", "");
            } else if (type.equals("call-completed")) {
                officer.disconnect();
            }
        });
        officer.connect("officer-token");
        // The tabs leave the front before the call screen starts, as when one screen takes the
        // place of another.
        tabs.pause().stop();
        screen = Robolectric.buildActivity(VideoRequestController.class, ringing).setup();
        // The call screen has joined the session once the officer hears session-connected.
        waitFor(() -> officerHeard.contains("session-connected"));
    }

    // The call screen hands its result to the tabs (singleTask: the call screen above them goes), and the status tab shows it.
    private void assertEnded(String status, int title) {
        Intent ended = started(screen.get(), TabController.class);
        assertTrue(ended.getBooleanExtra("is_call_ended", false));
        waitFor(() -> call.status.equals(status));
        // The call screen pauses before the tabs resume and stops only afterwards, the order
        // Android uses when one screen replaces another.
        screen.pause();
        tabs.newIntent(ended).restart().resume();
        screen.stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());   // the call screen kept the screen on until it went
        String text = tabs.get().getString(title);
        waitFor(() -> shows(tabs.get().getWindow().getDecorView(), text));
    }

    // With no server to reach, the step's call status update fails while another screen is in front; its spinner goes.
    private void offline(String status, Runnable step) throws Exception {
        // Saved so the finally block can restore it even if the step or the wait fails.
        String url = ReflectionHelpers.getStaticField(ApiRequest.class, "baseUrl");
        boolean[] failed = {false};
        // The flag is set once a request to video_call/<status> finishes, whether it failed or
        // not; |= keeps it set.
        RequestManager.getInstance().getRequestQueue().addRequestFinishedListener(r -> failed[0] |= r.getUrl().endsWith("video_call/" + status));
        // Port 0 takes a free port. The socket closes before the step runs, so nothing listens
        // there and connections are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            ReflectionHelpers.setStaticField(ApiRequest.class, "baseUrl", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        try {
            step.run();
            // Puts another screen in front while the status update is on its way.
            Robolectric.buildActivity(DeviceErrorController.class).setup();
            waitFor(() -> failed[0]);
        } finally {
            ReflectionHelpers.setStaticField(ApiRequest.class, "baseUrl", url);
        }
        // No progress dialog may still be showing after the failed update.
        for (Dialog d : ShadowDialog.getShownDialogs())
            assertFalse(d instanceof ProgressDialog && d.isShowing());
    }

    /**
     * Counts the "Connected" lines CallSessionManager logged; a count above the one taken before
     * shows a new subscription.
     */
    private static long subscribed() {
        return ShadowLog.getLogsForTag(CallSessionManager.class.getName()).stream().filter(l -> l.msg.equals("Connected")).count();
    }

    /**
     * isShown requires this view and all its parents to be visible, so text on a hidden screen
     * does not count.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText()))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    @After
    public void signOut() {
        TestSupport.signOut();
    }

    // a ringer that stopped playing (a playback error) is still stopped, so the next call rings again
    @Test
    public void theRingerRingsAgainAfterAPlaybackError() {
        // A 600000 ms (10 minute) ringtone with no preparation delay, so playback starts at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        RingerPlayer.start(RuntimeEnvironment.getApplication(), null);
        shadowOf(players.get(0)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        RingerPlayer.stop();
        RingerPlayer.start(RuntimeEnvironment.getApplication(), null);
        RingerPlayer.stop();
        // A second player shows that the ringer counted as stopped after the error and built a new
        // one.
        assertEquals(2, players.size());
    }

    @Test
    public void callsAreCompletedDeclinedDroppedAndMissed() throws Exception {
        TestSupport.grantPermissions();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));   // the ringer: no decoder here
        SplashController splash = Robolectric.buildActivity(SplashController.class).setup().get();
        LoginController login = Robolectric.buildActivity(LoginController.class, started(splash, LoginController.class)).setup().get();
        login.login("2468", "555-555-0123");
        tabs = Robolectric.buildActivity(TabController.class, started(login, TabController.class)).setup();

        ring();
        screen.get().findViewById(R.id.btnAccept).performClick();
        waitFor(() -> call.status.equals("ACCEPTED"));
        assertEquals(1, ((ViewFlipper) screen.get().findViewById(R.id.viewFlipper)).getDisplayedChild());
        TimerView timer = screen.get().findViewById(R.id.eltCall);
        long shown = timer.getElapsedTimeInSeconds();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The timer follows looper time: 3 idle seconds add exactly 3.
        assertEquals(shown + 3, timer.getElapsedTimeInSeconds());
        screen.get().findViewById(R.id.btnEndCall).performClick();
        assertEnded("COMPLETED", R.string.call_complete_title);
        assertEquals("[REQUESTED, RINGING, ACCEPTED, COMPLETED]", call.history.toString());

        ring();
        screen.get().findViewById(R.id.btnDecline).performClick();
        assertEnded("DECLINED", R.string.call_declined_title);
        assertTrue(officerHeard.contains("call-declined"));

        officerStarts = false;
        ring();
        screen.get().findViewById(R.id.btnAccept).performClick();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);                 // no start-stream from the officer
        assertEnded("DROPPED", R.string.call_dropped_title);

        ring();
        // After 30 s the call restarts. 79 s pass in all but only 49 since the restart, so the
        // call is still RINGING. One more second reaches 50 and the call is MISSED.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        screen.newIntent(screen.get().getIntent());                        // the call again: its timer starts over
        ShadowLooper.idleMainLooper(49, TimeUnit.SECONDS);
        Thread.sleep(500);                                                 // a missed-call request already sent reaches the server
        assertEquals("RINGING", call.status);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEnded("MISSED", R.string.call_missed_title);

        // the officer's start-stream comes while another screen is in front; the officer then ends the call
        officerStarts = true;
        ring();
        offline("accepted", () -> screen.get().findViewById(R.id.btnAccept).performClick());
        officer.sendSignal("call-completed", "");
        assertEnded("COMPLETED", R.string.call_complete_title);

        ring();
        offline("declined", () -> screen.get().findViewById(R.id.btnDecline).performClick());
        // The decline never reached the server, so the call keeps ringing until, 50 s on, it is
        // missed.
        ShadowLooper.idleMainLooper(50, TimeUnit.SECONDS);
        assertEnded("MISSED", R.string.call_missed_title);

        long before = subscribed();                                        // a call after one the officer ended
        ring();
        screen.get().findViewById(R.id.btnAccept).performClick();
        waitFor(() -> subscribed() > before);
    }
}
