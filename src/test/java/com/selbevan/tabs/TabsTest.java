package com.selbevan.tabs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.selbevan.TestSupport;
import com.selbevan.controllers.GuardianWebViewController;
import com.selbevan.controllers.LoginController;
import com.selbevan.controllers.TabController;
import com.selbevan.data.AmountDue;
import com.selbevan.prod.R;
import com.selbevan.session.SessionManager;
import com.selbevan.util.DateUtils;
import com.selbevan.views.CustomerServiceView;
import com.tenpearls.android.components.LoadingIndicator;
import com.tenpearls.android.config.RemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's tabs against the backend stand-in, signed in through the log-in screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class TabsTest {

    /**
     * Shared by every test in the class; changes made here are undone before the test ends.
     */
    private static final State STATE = TestSupport.BACKEND.state();

    @Before
    public void noCheckInDue() {
        synchronized (STATE) {
            // Every open check-in is moved an hour ahead (3600000 ms), so a poll during these
            // tests finds none due.
            for (State.Checkin c : STATE.checkins) if (c.isOpen()) c.scheduledAt = State.now() + 3600000;
        }
    }

    /** The next screen of the given class that the given one starts (others started meanwhile are passed over). */
    private static Intent next(Activity from, Class<?> screen) {
        // Intents that are not of the wanted class are taken off the queue and dropped, so a later
        // call cannot find them.
        Intent[] found = new Intent[1];
        TestSupport.waitFor(() -> {
            // Stops taking intents once a match is found, leaving later ones queued for the next
            // call.
            for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; )
                if (i.getComponent().getClassName().equals(screen.getName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Kept so signOut() can log out through the screen a test opened. It stays null if a test
     * never signed in.
     */
    private ActivityController<TabController> screen;

    @After
    public void signOut() {
        // Hides an indicator a test may have left showing before the next test starts.
        LoadingIndicator.hide();
        if (screen != null) screen.get().logout();
    }

    private ActivityController<TabController> signIn() {
        LoginController login = Robolectric.buildActivity(LoginController.class).setup().get();
        ((EditText) login.findViewById(R.id.txt_phone)).setText(STATE.user.get("phone_number").getAsString());
        ((EditText) login.findViewById(R.id.txt_pin)).setText(STATE.user.get("pin").getAsString());
        login.findViewById(R.id.btn_login).performClick();
        // The tab screen is built from the very intent the log-in screen started, so any extras it
        // carries reach TabController.
        return screen = Robolectric.buildActivity(TabController.class, next(login, TabController.class)).setup();
    }

    private TabController openTab(int id) {
        TabController tabs = signIn().get();
        tabs.findViewById(id).performClick();
        // Runs the tab change the click posted to the main looper before the test reads the
        // screen.
        ShadowLooper.idleMainLooper();
        return tabs;
    }

    /**
     * Skips a view that is not VISIBLE together with all its children. The visibility of views
     * above v is not checked.
     */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /**
     * Two decimals with a leading dollar: 12.5 gives "$12.50", -3 gives "$-3.00".
     */
    private static String money(double amount) {
        return String.format("$%.2f", amount);
    }

    // job 5: the poll's GET checkin finds nothing due; the last (missed) check-in and the negative purse balance show
    @Test
    public void statusTabShowsCheckInStateAndPurseBalance() {
        TabController tabs = signIn().get();
        // 61 seconds lets the one-minute poll run at least once.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        View bar = tabs.findViewById(R.id.purseBalanceBar);
        TestSupport.waitFor(() -> bar.getVisibility() == View.VISIBLE);
        // The bar shows amount due less purse credit, which is negative when the credit is larger.
        assertTrue(texts(bar).toString(), texts(bar).contains(money(STATE.amountDue() - STATE.purseCredit)));
        int[] at = new int[2];
        bar.getLocationInWindow(at); // below the action bar, not under it
        assertTrue(at[1] + " < " + tabs.getActionBar().getHeight(), at[1] >= tabs.getActionBar().getHeight());
        List<String> shown = texts(tabs.findViewById(R.id.container));
        assertTrue(shown.toString(), shown.contains(tabs.getString(R.string.no_check_in_required)));
        assertTrue(shown.toString(), shown.contains("Check-in missed"));

        screen.pause().stop().destroy();   // a balance sent after the tabs closed reaches no dead bar
        SessionManager.getInstance().setAmountDue(new AmountDue(0, "Balance", false));
        LocalBroadcastManager.getInstance(tabs).sendBroadcast(new Intent("purse_balance"));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    // job 11: user/summary and billing_status sections, the amount due; Pay opens the payment page for this user
    @Test
    public void accountTabShowsHistoryAndAmountDueAndPayOpensPaymentPage() {
        TabController tabs = openTab(R.id.tab_status);
        RecyclerView list = tabs.findViewById(R.id.sectionedRecycler);
        // The sections are bound after the summary request answers, so the test waits for the
        // first row.
        TestSupport.waitFor(() -> list.getChildCount() > 0);
        List<String> shown = texts(list);
        assertTrue(shown.toString(), shown.contains(money(STATE.amountDue())));
        assertTrue(shown.toString(), shown.containsAll(List.of("Check-ins", "Video calls", "Account", "Billing history")));
        for (JsonObject b : STATE.billing) assertTrue(shown.toString(), shown.contains(b.get("desc").getAsString()));

        list.findViewById(R.id.btnPay).performClick();
        Intent page = next(tabs, GuardianWebViewController.class);
        // For example, a user id of 3 gives payment_url followed by "51".
        String url = RemoteConfig.getInstance().getString("payment_url") + STATE.user.get("id").getAsInt() * 17;
        assertEquals(url, page.getStringExtra("payment_url"));
        GuardianWebViewController web = Robolectric.buildActivity(GuardianWebViewController.class, page).setup().get();
        WebView view = web.findViewById(R.id.webView);
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "", url); // a failed load shows the error text
        assertEquals(View.VISIBLE, web.findViewById(R.id.txtErrorMessage).getVisibility());
    }

    // a failed user/summary (and billing_status) load shows the failure text instead of the sections
    @Test
    public void failedSummaryLoadShowsFailureText() {
        // Text where numbers belong makes the summary load fail. The entry is removed in finally,
        // so other tests see the billing list as it was.
        JsonObject broken = new JsonObject();
        broken.addProperty("desc", "Unreadable entry");
        broken.addProperty("amount", "n/a");
        broken.addProperty("due", "n/a");
        broken.addProperty("paid", false);
        synchronized (STATE) {
            STATE.billing.add(broken);
        }
        try {
            TabController tabs = openTab(R.id.tab_status);
            TextView noData = tabs.findViewById(R.id.noData);
            TestSupport.waitFor(() -> noData.getVisibility() == View.VISIBLE);
            assertEquals(tabs.getString(R.string.failure_loading_data), noData.getText().toString());
        } finally {
            synchronized (STATE) {
                STATE.billing.remove(broken);
            }
        }
    }

    // job 12: version and device rows, the fake-location switch, the support link opens Help; logout signs out on the
    // server, opens log-in, and a later start asks for log-in again
    @Test
    public void settingsShowDeviceRowsAndLogoutReturnsToLogin() {
        // Set first, so the later click on the fake-location box can be seen clearing it.
        SessionManager.getInstance().setPendingUpdate(true);
        TabController tabs = openTab(R.id.tab_settings);
        List<String> shown = texts(tabs.findViewById(R.id.container));
        assertTrue(shown.toString(), shown.contains(Build.MODEL));
        // The version row is the settings_version text followed by at least one digit.
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.matches(tabs.getString(R.string.settings_version) + "\\d.*")));
        CheckBox fakeLocation = tabs.findViewById(R.id.checkbox_fake_location);
        assertTrue(fakeLocation.isChecked()); // shows the setting that is on
        fakeLocation.performClick();
        assertFalse(SessionManager.getInstance().isPendingUpdate());
        tabs.findViewById(R.id.txtCustomerSupport).performClick(); // opens the Help tab, highlighted
        ShadowLooper.idleMainLooper();
        // The Help tab is tab_account; the selected_tab_bg background marks it as highlighted.
        assertEquals(R.drawable.selected_tab_bg, shadowOf(tabs.findViewById(R.id.tab_account).getBackground()).getCreatedFromResId());
        tabs.findViewById(R.id.tab_settings).performClick();
        ShadowLooper.idleMainLooper();

        String token = SessionManager.getInstance().getUser().getAccessToken();
        tabs.findViewById(R.id.btn_logout).performClick();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, next(tabs, LoginController.class).getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);   // else CLEAR_TASK is ignored
        assertFalse(STATE.tokens.contains(token));
        assertTrue(tabs.isFinishing());

        // A fresh tab screen started after log-out has no session and must send the user to
        // log-in.
        TabController later = Robolectric.buildActivity(TabController.class).setup().get();
        next(later, LoginController.class);
    }

    // job 13: the help page is filled in for this user; its bridge starts the send_logs worker
    @Test
    public void customerServiceShowsHelpPageAndBridgeSendsLogs() {
        TabController tabs = openTab(R.id.tab_account);
        WebView page = tabs.findViewById(R.id.webview);
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://support.example/customer-service/?mode=app&firstname="
                + STATE.user.get("first_name").getAsString() + "&lastname=" + STATE.user.get("last_name").getAsString()));
        ((CustomerServiceView.DeviceLogBridge) shadowOf(page).getJavascriptInterface("SelbevanGuardianAndroidApp")).sendDeviceLogs();
        Intent worker, last = null;
        while ((worker = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) last = worker;
        assertEquals("send_logs", last.getAction());
    }

    // job 10: a missed check-in brings up the result tab with the missed state and its time
    @Test
    public void checkInStatusTabShowsMissedCheckIn() {
        TabController tabs = signIn().get();
        // Delivers the missed flag to the running tab screen instead of building a new one.
        screen.newIntent(new Intent(tabs, TabController.class).putExtra("is_checked_in_missed", true));
        ShadowLooper.idleMainLooper();
        List<String> shown = texts(tabs.findViewById(R.id.container));
        assertTrue(shown.toString(), shown.contains(tabs.getString(R.string.checkin_missed)));
        // The time must match the last MISSED check-in, formatted as DateUtils shows it.
        assertTrue(shown.toString(), shown.contains(DateUtils.formatDisplay(new Date(STATE.lastCheckin("MISSED")))));
    }

    // job 16: with data saver on, the data saver prompt shows; turning it off closes it
    @Test
    public void dataSaverPromptFollowsTheSetting() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Set before sign-in, so the prompt shows as the tabs open.
        shadowOf(cm).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        TabController tabs = signIn().get();
        Dialog prompt = null;
        // Picks the prompt out of every shown dialog by its title; if several match, the last one
        // is used.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (texts(d.getWindow().getDecorView()).contains(tabs.getString(R.string.title_data_saver))) prompt = d;
        assertTrue(prompt != null && prompt.isShowing());

        shadowOf(cm).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED);
        // Changing the status alone tells no one; the app learns of it only from this broadcast.
        tabs.sendBroadcast(new Intent(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED));
        ShadowLooper.idleMainLooper();
        assertFalse(prompt.isShowing());
    }
}
