package com.selbevan.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.selbevan.TestSupport;
import com.selbevan.callbacks.ApiListener;
import com.selbevan.controllers.DeviceErrorController;
import com.selbevan.controllers.LoginController;
import com.selbevan.data.CheckInData;
import com.selbevan.data.UserProfile;
import com.selbevan.services.parsers.FieldResponseParser;
import com.selbevan.session.SessionManager;
import com.tenpearls.android.network.ApiError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import backend.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each kind of request (GET, POST, PUT, multipart) against the backend stand-in, with the app's handling of its failures. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRequestsTest {

    /**
     * STATE is one static object for every test in this class, so anything a test changes in it
     * must be put back in restore().
     */
    private static final State STATE = TestSupport.BACKEND.state();
    private ServiceHolder services;
    /**
     * Saved before each test, because the version test sets STATE.apiVersion to "0" and restore()
     * writes this value back.
     */
    private String apiVersion;

    /**
     * Keeps the last success or failure of one request. Each request needs its own Result: once a
     * field is set, await() returns at once.
     */
    private static class Result implements ApiListener {
        ApiError success, failure;

        @Override
        public void onSuccess(ApiError result) {
            success = result;
        }

        @Override
        public void onFailure(ApiError error) {
            failure = error;
        }

        /**
         * Returns on the first answer of either kind, so a test reads only the field it expects
         * and the other stays null.
         */
        Result await() {
            TestSupport.waitFor(() -> success != null || failure != null);
            return this;
        }
    }

    @Before
    public void signIn() throws Exception {
        TestSupport.grantPermissions();
        apiVersion = STATE.apiVersion;
        services = new ServiceHolder(RuntimeEnvironment.getApplication());
        Result signIn = new Result();
        services.auth.signIn("2468", "555-555-0123", signIn);
        assertEquals(200, signIn.await().success.getStatusCode());
        SessionManager.getInstance().setUser((UserProfile) signIn.success.getData());
    }

    @After
    public void restore() {
        // Puts back the two fields tests change: the api version and the clock tolerance of 600000
        // ms (10 minutes), which the clock test sets to -1.
        synchronized (STATE) {
            STATE.apiVersion = apiVersion;
            STATE.clockToleranceMillis = 600000;
        }
        TestSupport.signOut();
    }

    @Test
    public void getPutAndMultipartReachTheBackend() throws Exception {
        Result checkin = new Result();
        services.checkin.getCheckin(checkin);
        assertTrue(checkin.await().success.getData() instanceof CheckInData);

        // Counted before both registrations, so each of the next two requests must add exactly one
        // entry.
        int stored = STATE.registrations.size();
        Result register = new Result();
        services.user.registerUser("{\"pictures\":[\"cGhvdG8=\"]}", register);
        assertEquals(200, register.await().success.getStatusCode());

        // 4096 zero bytes, so the size recorded for the upload can be checked against the same
        // number.
        File video = File.createTempFile("enrol", ".mp4");
        Files.write(video.toPath(), new byte[4096]);
        Result upload = new Result();
        services.user.registerUserWithVideo("[]", video, upload);
        assertEquals(200, upload.await().success.getStatusCode());
        // The requests are awaited one after the other, so index stored + 1 is the second one
        // added, the video upload.
        assertEquals(stored + 2, STATE.registrations.size());
        assertEquals(4096, STATE.registrations.get(stored + 1).get("video_size").getAsInt());
    }

    @Test
    public void aFailureCarriesTheServersMessage() {
        Result pin = new Result();
        services.pin.requestPin("555-555-9999", pin);
        assertEquals(400, pin.await().failure.getStatusCode());
        assertEquals("No account is registered with this phone number.", pin.failure.getMessage());
    }

    /**
     * No headers and notModified false: only the status and the body matter to the listeners under
     * test.
     */
    private static NetworkResponse response(int status, String body) {
        return new NetworkResponse(status, body.getBytes(), new HashMap<>(), false);
    }

    @Test
    public void anErrorPageAnErrorWithoutErrorObjectAndAnErrorIn200FailWithTheirStatus() {
        // These listeners are called directly on this thread, with no request sent, so the asserts
        // follow without await().
        Result page = new Result(), bare = new Result(), refused = new Result();
        services.pin.createErrorListener(page, "user/pin").onErrorResponse(new VolleyError(response(403, "<html>Forbidden</html>")));
        assertEquals(403, page.failure.getStatusCode());
        services.pin.createErrorListener(bare, "user/pin").onErrorResponse(new VolleyError(response(500, "{\"result\":{}}")));
        assertEquals(500, bare.failure.getStatusCode());
        // A 200 whose body holds an error object still goes to onFailure, with 400, and never to
        // onSuccess.
        services.pin.createListener(refused, new FieldResponseParser<>("result"), "user/pin", "user/pin")
                .onResponse(response(200, "{\"error\":{\"message\":\"Refused\"}}"));
        assertNull(refused.success);
        assertEquals(400, refused.failure.getStatusCode());
    }

    @Test
    public void aWrongDeviceClockIsBroadcastForTheDateTimeDialog() {
        // An array, so the anonymous receiver can write a value the test reads afterwards.
        int[] type = new int[1];
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                type[0] = intent.getIntExtra("broadcast_type", 0);
            }
        }, new IntentFilter("ui-local-broadcast-receiver"));
        // A tolerance of -1 makes every device clock count as wrong. The server then answers 412
        // and the app broadcasts with broadcast_type 3.
        STATE.clockToleranceMillis = -1;
        Result checkin = new Result();
        services.checkin.getCheckin(checkin);
        assertEquals(412, checkin.await().failure.getStatusCode());
        assertEquals(3, type[0]);
    }

    @Test
    public void anEndedTokenLogsOutAndAnUnsupportedVersionLocksTheSession() {
        // Built first so that there is a screen whose started activities show where the app sends
        // the user on log-out.
        LoginController screen = Robolectric.buildActivity(LoginController.class).setup().get();
        // Clearing every server token ends this session. The next request gets 403, the local
        // token is dropped and log-in starts.
        STATE.tokens.clear();
        Result checkin = new Result();
        services.checkin.getCheckin(checkin);
        assertEquals(403, checkin.await().failure.getStatusCode());
        assertNull(SessionManager.getInstance().getToken());
        assertEquals(LoginController.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // An api version of "0" is refused with 406, and the device error screen is started from
        // the application, not from a screen.
        STATE.apiVersion = "0";
        Result pin = new Result();
        services.pin.requestPin("555-555-0123", pin);
        assertEquals(406, pin.await().failure.getStatusCode());
        assertEquals(DeviceErrorController.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
