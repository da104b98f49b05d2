package com.selbevan;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.selbevan.callbacks.CompletionListener;
import com.selbevan.callbacks.ResetListener;
import com.selbevan.controllers.BaseController;
import com.selbevan.controllers.DeviceErrorController;
import com.selbevan.controllers.TabController;
import com.selbevan.data.CheckInData;
import com.selbevan.data.ScreenInfo;
import com.selbevan.fragments.BaseFragment;
import com.selbevan.helpers.AnalyticsHelper;
import com.selbevan.managers.LocationTracker;
import com.selbevan.session.SelbevanNotificationBuilder;
import com.selbevan.session.SessionManager;
import com.selbevan.util.CheckInTimer;
import com.tenpearls.android.components.LoadingIndicator;
import com.urbanairship.UAirship;

import java.util.ArrayList;

/**
 * The app: holds the current screen, the check-in in progress with its count-up timer, the check-in polling and the
 * session-wide actions (logout, lock) that requests and pushes trigger.
 */
public class SelbevanApplication extends Application {

    /**
     * One minute in milliseconds (60 × 1000 = 60 000). Both the check-in poll and the location
     * check use it.
     */
    private static final long CHECK_IN_POLL_INTERVAL = 60 * 1000L;

    /**
     * Set in onCreate. The static getters read it, so getCurrentController must not be called
     * before the app is created.
     */
    private static SelbevanApplication instance;

    /**
     * This is the current screen. getCurrentController yields a controller only while this holds a
     * BaseController.
     */
    private Context context;
    private CheckInData checkIn = new CheckInData();
    private TabController tabController;
    private BaseFragment currentFragment;
    private boolean foreground;
    private CheckInTimer checkInTimer;
    private int elapsedSeconds;
    private ResetListener progressListener;
    /**
     * Created while the Application is constructed on the main thread, so both repeating checks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    private Runnable checkInPoll;
    private Runnable locationCheck;

    public static SelbevanApplication getInstance() {
        return instance;
    }

    /**
     * Null when the current context is not a BaseController, including before any screen has set
     * it.
     */
    public static BaseController getCurrentController() {
        return instance.context instanceof BaseController ? (BaseController) instance.context : null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Push notifications are built by the app's own builder once the Urban Airship instance is
        // ready.
        UAirship.takeOff(this, airship -> airship.getPushManager().setNotificationFactory(new SelbevanNotificationBuilder(this)));
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public CheckInData getCheckIn() {
        return checkIn;
    }

    public void setCheckIn(CheckInData checkIn) {
        this.checkIn = checkIn;
    }

    public TabController getTabController() {
        return tabController;
    }

    public void setTabController(TabController tabController) {
        this.tabController = tabController;
    }

    public void setCurrentFragment(BaseFragment fragment) {
        currentFragment = fragment;
    }

    public boolean isForeground() {
        return foreground;
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    /** Starts the check-in's count-up timer at the seconds already elapsed; it expires at the check-in's time limit. */
    public void startCheckInTimer(int elapsedSeconds) {
        // Any running timer is cancelled first, so two timers never advance the same count.
        releaseTimer();
        this.elapsedSeconds = elapsedSeconds;
        // The timer is bound to the main looper, so ticks reach the listener on the UI thread.
        checkInTimer = new CheckInTimer(getMainLooper());
        checkInTimer.scheduleTask(new Runnable() {
            @Override
            public void run() {
                onTimerTick();
            }
        }, 1000);
    }

    /**
     * Each tick adds one second. At the time limit the timer stops, and onReset follows the last
     * onTick. For example, starting at 58 with a limit of 60 gives ticks 59 and 60, then the
     * reset.
     */
    private void onTimerTick() {
        elapsedSeconds++;
        if (progressListener != null) progressListener.onTick(elapsedSeconds);
        // With no check-in the timer keeps counting and never stops itself.
        if (checkIn != null && elapsedSeconds >= checkIn.getCheckInTimeLimit()) {
            releaseTimer();
            if (progressListener != null) progressListener.onReset();
        }
    }

    public void releaseTimer() {
        // Does nothing when no timer runs. Otherwise it also drops any tick message still queued.
        if (checkInTimer == null) return;
        checkInTimer.cancelTask();
        checkInTimer.removeCallbacksAndMessages(null);
        checkInTimer = null;
    }

    public int getElapsedSeconds() {
        return elapsedSeconds;
    }

    /** The timer's listener: a tick each second, and the reset when the check-in expires. */
    public void setProgressListener(ResetListener listener) {
        progressListener = listener;
    }

    public void clearProgressListener() {
        progressListener = null;
    }

    /** Polls for the check-in: the listener runs every minute until the scheduler stops. */
    public void setProgressListener(final CompletionListener listener) {
        stopCheckInScheduler();
        checkInPoll = new Runnable() {
            @Override
            public void run() {
                listener.onDone();
                // Each run schedules the next, so the chain continues until stopCheckInScheduler
                // removes the pending post.
                handler.postDelayed(this, CHECK_IN_POLL_INTERVAL);
            }
        };
        handler.postDelayed(checkInPoll, CHECK_IN_POLL_INTERVAL);
    }

    public void stopCheckInScheduler() {
        if (checkInPoll != null) handler.removeCallbacks(checkInPoll);
        checkInPoll = null;
    }

    public void setProgressIndicator(boolean show) {
        // The indicator is shown only for an Activity context. Otherwise, or when show is false,
        // any shown indicator is hidden.
        if (show && context instanceof Activity) {
            LoadingIndicator.show(context, "", null);
        } else {
            LoadingIndicator.hide();
        }
    }

    public ArrayList<ScreenInfo> getScreenInfo() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        ArrayList<ScreenInfo> info = new ArrayList<>();
        info.add(new ScreenInfo("screenWidth", String.valueOf(metrics.widthPixels)));
        info.add(new ScreenInfo("screenHeight", String.valueOf(metrics.heightPixels)));
        return info;
    }

    /** While a screen that tracks location shows, its location state is checked every minute. */
    public void startLogging(Context context) {
        stopLogging();
        locationCheck = new Runnable() {
            @Override
            public void run() {
                LocationTracker.getInstance().checkLocationState();
                handler.postDelayed(this, CHECK_IN_POLL_INTERVAL);
            }
        };
        // Unlike the check-in poll, the first location check runs at once, then every minute.
        handler.post(locationCheck);
    }

    public void stopLogging() {
        if (locationCheck != null) handler.removeCallbacks(locationCheck);
        locationCheck = null;
    }

    public void sendAnalyticsEvent(String screenName) {
        AnalyticsHelper.getInstance().trackScreen(screenName);
    }

    /** Brings the tab shell back, fetching the check-in (a check-in push while the app was stopped). */
    public void resetTabs() {
        Intent intent = new Intent(this, TabController.class);
        // NEW_TASK is needed to start an activity from the Application context. CLEAR_TOP reuses
        // an existing tab shell and drops the screens above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("should_fetch_checkin", true);
        startActivity(intent);
    }

    /** Once a check-in screen is gone, the tab shell is the current screen again. */
    public void hideTabs() {
        // The tab shell becomes current when no BaseController is shown or the shown one is
        // finishing.
        if (getCurrentController() == null || getCurrentController().isFinishing()) context = tabController;
    }

    public void setPendingFlag(boolean pending) {
        SessionManager.getInstance().setPendingDialog(pending);
    }

    public void setUserId(String userId) {
        SessionManager.getInstance().setSavedUserId(userId);
    }

    /** The server refused the token (403) or logged the user out: log out locally and go to log-in. */
    public void logoutAndFinish() {
        // A shown controller logs out through its own logout. With none, only the stored session
        // is cleared.
        BaseController controller = getCurrentController();
        if (controller != null) {
            controller.logout();
        } else {
            SessionManager.getInstance().clearSession();
        }
    }

    /** The server does not accept this device (406): the session ends and the device error screen shows. */
    public void lockSession() {
        SessionManager.getInstance().clearSession();
        Intent intent = new Intent(this, DeviceErrorController.class);
        // CLEAR_TASK drops every screen of the task, so back cannot return into the ended session.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
