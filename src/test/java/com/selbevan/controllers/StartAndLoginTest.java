package com.selbevan.controllers;

import android.content.Intent;
import android.os.Build;
import android.widget.EditText;

import com.selbevan.TestSupport;
import com.selbevan.prod.R;
import com.selbevan.session.SessionManager;
import com.tenpearls.android.components.Button;
import com.tenpearls.android.components.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app from the splash screen and signs in with the phone and PIN the test backend
 * accepts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {

    private static final String PHONE = "555-555-0123";

    @Before
    public void grantPermissions() throws Exception {
        TestSupport.grantPermissions();
    }

    @After
    public void signOut() {
        TestSupport.signOut();
    }

    /**
     * Returns the next activity the splash starts, or null when a dialog appears first and nothing
     * was started.
     */
    private Intent nextStarted(SplashController splash) {
        Intent[] next = new Intent[1];
        // A lambda cannot assign a local, so the one-element array carries the intent out.
        // Stopping on a dialog keeps the blocked case from waiting on an activity that never
        // comes.
        TestSupport.waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null || ShadowDialog.getLatestDialog() != null);
        return next[0];
    }

    @Test
    public void startupOpensLoginAndARootedDeviceIsStopped() {
        Intent next = nextStarted(Robolectric.buildActivity(SplashController.class).setup().get());
        assertEquals(LoginController.class.getName(), next.getComponent().getClassName());

        // A build tagged "test-keys" is treated as rooted: the splash shows its dialog and starts
        // no screen.
        ShadowBuild.setTags("test-keys");
        assertNull(nextStarted(Robolectric.buildActivity(SplashController.class).setup().get()));
    }

    private LoginController login(String phone, String pin) {
        LoginController login = Robolectric.buildActivity(LoginController.class).setup().get();
        ((EditText) login.findViewById(R.id.txt_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.txt_pin)).setText(pin);
        return login;
    }

    private void signInOpensTabs() {
        LoginController login = login(PHONE, "2468");
        login.findViewById(R.id.btn_login).performClick();
        Intent[] next = new Intent[1];
        TestSupport.waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(TabController.class.getName(), next[0].getComponent().getClassName());
    }

    @Test
    public void signInOpensTabsAndAWrongPinShowsTheServersMessage() {
        signInOpensTabs();
        ReflectionHelpers.setField(SessionManager.getInstance(), "user", null); // as after a restart: the stored profile is read
        // The profile read back must still hold its preferences, including the location interval.
        assertEquals("[UserPreference - bg_location_interval: 10]", String.valueOf(SessionManager.getInstance().getUser().getPreferences()));

        login(PHONE, "1111").findViewById(R.id.btn_login).performClick();
        // The expected text is the server's message in the toast's own layout, so the
        // toast_message view is read instead of the toast's plain text.
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null && "The phone number or PIN is not correct."
                .contentEquals(((android.widget.TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText()));

        // An empty PIN keeps the login button disabled.
        assertFalse(login(PHONE, "").findViewById(R.id.btn_login).isEnabled());
    }

    // a session cleared without logout (rooted check, 406 lock) leaves the token backup; signing in again still works
    @Test
    public void signInAfterSessionClearedWithTokenBackupInPlace() {
        // The second round signs in while the backup left by the first clearSession is still in
        // place.
        for (int i = 0; i < 2; i++) {
            signInOpensTabs();
            SessionManager.getInstance().getToken(); // as the next request's headers do: backs the token up
            SessionManager.getInstance().clearSession();
        }
    }

    private TextView requestPin(String phone) {
        LoginController login = Robolectric.buildActivity(LoginController.class).setup().get();
        ((EditText) login.findViewById(R.id.txtPhoneForRequestPin)).setText(phone);
        ((Button) login.findViewById(R.id.btnRequestPin)).performClick();
        // The result arrives asynchronously, so callers wait on this view's text.
        return login.findViewById(R.id.txtRequestPinResult);
    }

    @Test
    public void requestPinAnswersForAKnownNumberOnly() {
        TextView known = requestPin(PHONE);
        // A known number gets the app's own success string. An unknown one gets the server's
        // message.
        TestSupport.waitFor(() -> known.getContext().getString(R.string.request_pin_success).contentEquals(known.getText()));

        TextView unknown = requestPin("555-555-9999");
        TestSupport.waitFor(() -> "No account is registered with this phone number.".contentEquals(unknown.getText()));
    }
}
