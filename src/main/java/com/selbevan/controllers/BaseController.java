/*
 * Base activity for the app's screens. It builds each screen's view, keeps the app's current
 * controller and login state in step on start, and raises location-problem dialogs. Location
 * errors and resolutions arrive as local broadcasts and pass through onLocationUnavailable and
 * onLocationResolved. Only one location dialog is shown at a time, tracked by dialogShowing and
 * errorCode, and it is dismissed only once the condition behind errorCode clears. A missed
 * check-in runs from onCheckInExpired through submitCheckIn and finishCheckIn to navigateToTabs,
 * which hands control to the tab controller and finishes this activity.
 */
package com.selbevan.controllers;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TableLayout;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.selbevan.StartupTask;
import com.selbevan.SelbevanApplication;
import com.selbevan.adapters.AppLabelAdapter;
import com.selbevan.callbacks.DialogListener;
import com.selbevan.callbacks.ApiListener;
import com.selbevan.callbacks.ResponseHandler;
import com.selbevan.callbacks.ToggleListener;
import com.selbevan.data.CheckInData;
import com.selbevan.data.LocationRecord;
import com.selbevan.database.GeofenceStore;
import com.selbevan.helpers.AlarmScheduler;
import com.selbevan.helpers.AnalyticsHelper;
import com.selbevan.helpers.EventLogger;
import com.selbevan.helpers.GeofenceHelper;
import com.selbevan.helpers.GuardianDatabaseHelper;
import com.selbevan.managers.LocationTracker;
import com.selbevan.prod.R;
import com.selbevan.services.ServiceHolder;
import com.selbevan.services.location.LocationPayload;
import com.selbevan.session.SessionManager;
import com.selbevan.types.AppConstants;
import com.selbevan.types.AppConstants.EventCategory;
import com.selbevan.types.AppConstants.LocationError;
import com.selbevan.util.AlertDialogBuilder;
import com.selbevan.util.DeviceUtils;
import com.selbevan.util.MockAppChecker;
import com.selbevan.util.Utils;
import com.selbevan.views.BaseLayoutView;
import com.tenpearls.android.base.activity.BaseActivity;
import com.tenpearls.android.config.RemoteConfig;
import com.tenpearls.android.components.Button;
import com.tenpearls.android.components.ImageView;
import com.tenpearls.android.components.LoadingIndicator;
import com.tenpearls.android.components.TextView;
import com.tenpearls.android.network.ApiError;
import com.tenpearls.android.utils.AppLog;
import com.tenpearls.android.utils.PreferenceStore;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Subclasses supply the screen view, the action-bar choice and an analytics screen name. They may
 * override requiresLogin, shouldTrackLocation, getAppName and the empty onDialogCancelled and
 * onPrepareError hooks.
 */
@Instrumented
abstract public class BaseController extends BaseActivity {

    /**
     * Called once, from initViews. The returned view's tag is set back to this activity.
     */
    public abstract BaseLayoutView createScreen(BaseActivity activity);

    /**
     * Read in onCreate only when an action bar exists; true hides it.
     */
    protected abstract boolean shouldHideActionBar();

    /**
     * Passed to analytics in onStart and printed in the broadcast receiver's debug log.
     */
    public abstract String getScreenName();

    /**
     * Created in onCreate; submitCheckIn reports a missed check-in through its checkin service.
     */
    ServiceHolder serviceHolder;
    BaseLayoutView screen;
    /**
     * Guards showLocationDialog so a second location error is dropped while a dialog is open. It
     * is cleared when an action button is pressed or when onLocationResolved dismisses the dialog.
     */
    boolean dialogShowing;
    /**
     * Kept so refreshMockAppsList can update the list on resume, or close it once no mock apps
     * remain.
     */
    private AlertDialogBuilder appsDialog;
    /**
     * Starts true and is false only between onStart and onStop; isStopped exposes it.
     */
    boolean stopped = true;
    /**
     * The location dialog built most recently. canDismissLocationDialog refuses to act while it is
     * null.
     */
    AlertDialogBuilder dialog;
    /**
     * Lets runStartupTask run the startup check. It is set true in onStart after that call, and
     * navigateToTabs sets it false on the tab controller.
     */
    boolean checkPending;
    /**
     * Error behind the open location dialog, recorded only when the dialog is shown. It picks
     * which condition must hold before a broadcast may dismiss the dialog.
     */
    private AppConstants.LocationError errorCode;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content is added, so this comes before
        // initViews adds the screen view.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        applyActionBarIcon();
        overridePendingTransition(R.anim.activity_in_animation, R.anim.activity_out_animation);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Built before initViews so the service holder exists for the whole life of the activity.
        serviceHolder = new ServiceHolder(this);
        if (getActionBar() != null) {
            if (shouldHideActionBar()) {
                getActionBar().hide();
            }
        }
        // Logs an event only when at least one mock-location app is found.
        logMockApps();
        initViews();
    }

    private void logMockApps() {
        final List<ApplicationInfo> mockApps = new ArrayList<>();
        // Fills the list passed in. Its boolean result is ignored here; showMockAppsList stops
        // when it returns false.
        MockAppChecker.findMockApps(this, mockApps);
        if (mockApps.size() > 0)
            EventLogger.getInstance().log(EventCategory.Application, getString(R.string.mock_location_app), mockApps.toString());
    }

    @Override
    protected void initViews() {
        screen = createScreen(this);
        // The tag links the view back to its owning controller.
        screen.tag = this;
        // The screen view fills the window in both directions.
        addContentView(screen.getView(), new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
        screen.onLoad();
        screen.onUnload();
        setupActionBar();
    }

    private void setupActionBar() {

        // Without an action bar there is nowhere to put the custom title view.
        if (getActionBar() == null) return;

        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowCustomEnabled(true);
        // Subclasses can change the title by overriding getAppName.
        setActionBarTitle(this.getAppName());
    }

    /**
     * Each call inflates a new custom view and replaces the whole action-bar view. A null title
     * leaves the current view in place.
     */
    public void setActionBarTitle(String title) {
        if (title == null) return;

        LayoutInflater inflator = LayoutInflater.from(this);
        final View v = inflator.inflate(R.layout.view_custom_action_bar, null);

        TextView textViewTitle = (TextView) v.findViewById(R.id.title);
        textViewTitle.setText(title);

        ImageView iconCross = (ImageView) v.findViewById(R.id.btnCross);
        // The close cross appears only on the web view controller.
        iconCross.setVisibility((this instanceof GuardianWebViewController) ? View.VISIBLE : View.GONE);
        iconCross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onStart records each started controller as the application context. The cross is
                // visible only on a web view controller, so this cast expects that controller to
                // be the current one, and finishes it.
                GuardianWebViewController activity = (GuardianWebViewController) SelbevanApplication.getInstance().getContext();
                activity.finish();
            }
        });


        if (getActionBar() != null) {
            getActionBar().setCustomView(v);
        }
    }

    protected String getAppName() {
        return getResources().getString(R.string.app_name);
    }

    protected void openActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    /**
     * Hides progress first. Status 412 is absorbed silently; any other status, such as 500, shows
     * the error message as a long toast.
     */
    protected void onApiError(final ApiError error) {
        hideProgress();
        if (412 != error.getStatusCode())
            showAlert(error.getMessage());
    }

    /**
     * Failures from the loading indicator are printed and swallowed so that the caller carries on.
     */
    protected void showMessage(String message) {
        try {
            LoadingIndicator.show(this, message, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void hideProgress() {
        try {
            LoadingIndicator.hide();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // runStartupTask below runs before this activity becomes the current context. It therefore
        // only acts when this activity was already current and checkPending is true, for example
        // when the same screen returns from the background after an earlier onStart set the flag.
        stopped = false;
        runStartupTask();
        checkPending = true;
        // Records the subclass's screen name with analytics.
        AnalyticsHelper.getInstance().trackScreen(this.getScreenName());
        SelbevanApplication.getInstance().setContext(this);
        // Redirects to login when the screen requires it and the session has no token. openLogin
        // does nothing on the login screen itself.
        if (requiresLogin()) {
            if (SessionManager.getInstance().getToken() == null) {
                openLogin();
            }
        }
        SelbevanApplication.getInstance().setProgressIndicator(false);
    }

    private void runStartupTask() {
        // The splash screen runs no startup check.
        if (SelbevanApplication.getInstance().getContext() instanceof SplashController)
            return;


        if (SelbevanApplication.getInstance().getContext() != null && SelbevanApplication.getInstance().getContext() == this) {
            if (!checkPending) {
                return;
            }
            checkPending = true;
            // The check runs in the background with three zero arguments.
            StartupTask startupTask = new StartupTask();
            AsyncTaskInstrumentation.execute(startupTask, new Integer[]{0, 0, 0});
            startupTask.setListener(new ToggleListener() {
                @Override
                public void onToggle(boolean isChangeRequired) {
                    // A required change stops every location tracker, clears the session, restarts
                    // from the splash screen and closes this activity.
                    if (isChangeRequired) {
                        LocationTracker.getInstance().stopAllTracking();
                        SessionManager.getInstance().clearSession();
                        openActivity(SplashController.class);
                        finish();
                    }
                }
            });
        }
    }

    private void openLogin() {
        if (this instanceof LoginController) return;
        openActivity(LoginController.class);
    }


    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
        // Screen tracking stops for as long as the activity is stopped.
        AnalyticsHelper.getInstance().stopTracking();
    }

    /**
     * Defaults to true; screens that work without a session override it to return false.
     */
    protected boolean requiresLogin() {
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Logging stops on pause, and onResume restarts it when shouldTrackLocation allows.
        SelbevanApplication.getInstance().stopLogging();
    }

    @Override
    protected void onResume() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(uiReceiver);   // once only: it stays registered over a pause, until destroy
        // The action string must match the sender's. The broadcast_type extra then picks a branch
        // in uiReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(uiReceiver, new IntentFilter("ui-local-broadcast-receiver"));
        super.onResume();
        // Pending location logs are flushed only after the tracker holds a location result.
        syncIfNeeded();
        // Updates or closes an open mock-apps list, so it reflects any apps the user removed while
        // away.
        refreshMockAppsList();
        if (shouldTrackLocation())
            SelbevanApplication.getInstance().startLogging(this);
    }

    public void syncIfNeeded() {
        if (LocationTracker.getInstance().getLocationResult() != null) {
            LocationTracker.getInstance().flushPendingLogs();
        }
    }

    /**
     * Defaults to true; override to keep location logging off for a screen.
     */
    protected boolean shouldTrackLocation() {
        return true;
    }

    public boolean isStopped() {
        return stopped;
    }

    protected void applyActionBarIcon() {
        if (getActionBar() != null)
            getActionBar().setIcon(R.drawable.icon_app);
    }

    protected void showProgress(final String message) {
        // Despite its name, this shows a short toast rather than a progress indicator.
        screen.showShortToast(message);
    }

    protected void showAlert(final String alertMessage) {
        screen.showLongToast(alertMessage);
    }

    /**
     * Maps each error to a dialog title, message, target intent and whether a cancel button is
     * added. For example, LOCATION_PERMISSION_DENIED opens this package's app-details settings
     * behind a single settings button.
     */
    public void onLocationUnavailable(final AppConstants.LocationError errorCode) {
        AppLog.log(Log.DEBUG, "BaseController", "onLocationServiceUnavailable: " + errorCode.name());
        Intent intent = null;
        // Cancel is kept only for the play-services and two mock cases.
        Boolean showCancel = true;
        int message = R.string.gps_not_available_message;
        int title = R.string.gps_not_available_title;

        if (errorCode == LocationError.LOCATION_PERMISSION_DENIED) {
            intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri());
            showCancel = false;
            title = R.string.permission_location_title;
            message = R.string.permission_location_msg;

        } else if (errorCode == LocationError.DATETIME_CHANGE) {
            intent = new Intent(android.provider.Settings.ACTION_DATE_SETTINGS);
            showCancel = false;
            // Marks the last date-time as invalid. The DATETIME_CHANGE dismissal check waits for
            // it to become valid again.
            SessionManager.getInstance().setLastDateTimeValid(false);
            title = R.string.datetime_change_title;
            message = R.string.datetime_change_msg;

        } else if (errorCode == LocationError.PLAY_SERVICE_NOT_COMPATIBLE) {
            intent = new Intent(Intent.ACTION_VIEW, getPlayStoreUri());
            title = R.string.play_service_enabled_title;
            message = R.string.play_service_enabled_message;

        } else if (errorCode == LocationError.MOCK_LOCATION_ENABLE) {
            // The current check-in is marked finished before the user is warned about mock
            // locations.
            SelbevanApplication.getInstance().getCheckIn().setFinished(true);
            intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
            title = R.string.mock_location_enabled_title;
            message = R.string.mock_location_enabled_message;
        } else if (errorCode == LocationError.MOCK_APPS_INSTALLED) {
            SelbevanApplication.getInstance().getCheckIn().setFinished(true);
            // Not a system action. bindDialogActions and getDialogButtonText look for it and show
            // the in-app mock-apps list instead of starting an activity.
            intent = new Intent("VIEW_APPS");
            title = R.string.mock_apps_installed_title;
            message = R.string.mock_apps_installed_message;
        } else {
            // For the remaining codes, on KitKat and later, no dialog is shown while the location
            // API client is connected.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && LocationTracker.getInstance().getApiClient() != null && LocationTracker.getInstance().getApiClient().isConnected()) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                message = R.string.high_accuracy_not_available_message;
                title = R.string.high_accuracy_not_available_title;
            }
            showCancel = false;
            // Without a cancel button, the only way out is to open the location source settings.
            intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        }
        showLocationDialog(title, message, intent, showCancel, errorCode);
    }

    private Uri packageUri() {
        return Uri.parse("package:" + getPackageName());
    }

    private Uri getPlayStoreUri() {
        // The session's access token goes into the query string; String.valueOf turns a null token
        // into the text "null".
        String url = String.format("updates/playstoreupdate/?access_token=%s", String.valueOf(SessionManager.getInstance().getUser().getAccessToken()));
        // The path is appended to the base URL read from remote config.
        return Uri.parse(RemoteConfig.getInstance().getString("api_base_url") + url);
    }

    /**
     * With dismissAble true the dialog gets cancel at index 0 and the action at index 1; otherwise
     * only the action, at index 0. The back key cannot close it.
     */
    private void showLocationDialog(int title, int message, final Intent intent, Boolean dismissAble, AppConstants.LocationError errorCode) {
        // Returns early while a dialog is open, so errorCode keeps the first error.
        if (dialogShowing) return;
        EventLogger.getInstance().log(EventCategory.Application, getString(R.string.log_modal_open), getString(title));
        dialog = new AlertDialogBuilder(this);
        dialog.setCancelable(false);
        if (dismissAble) {
            dialog.setButtons(new ArrayList<String>(Arrays.asList(getResources().getString(R.string.cancel), getDialogButtonText(intent))));
        } else {
            dialog.setButtons(new ArrayList<String>(Collections.singletonList(getDialogButtonText(intent))));
        }
        dialog.setTitle(title);
        dialog.setMessage(getResources().getString(message));
        if (!dialogShowing) {
            dialog.show();
            dialogShowing = true;
            this.errorCode = errorCode;
        }
        // Listeners are bound after showing and must match the button layout chosen above.
        if (dismissAble) {
            bindDialogActions(intent);
        } else {
            bindIntentAction(intent);
        }
    }

    /**
     * The single button logs its label, clears the flag, dismisses the dialog and starts the
     * target intent. A dismiss callback runs the onDialogCancelled hook.
     */
    private void bindIntentAction(final Intent intent) {
        dialog.setButtonListener(0, new DialogListener() {
            @Override
            public void onItemAction(Dialog alertDialog, View view, int position) {
                if (isButtonWithText(view))
                    EventLogger.getInstance().log(EventCategory.Application, getString(R.string.log_modal_action), ((Button) view).getText().toString());
                dialogShowing = false;
                dialog.dismiss();
                startActivity(intent);
            }

            @Override
            public void dismiss() {
                onDialogCancelled();
            }
        });
    }

    /**
     * Empty hook; subclasses override it to react when a location dialog closes.
     */
    protected void onDialogCancelled() {

    }

    private void bindDialogActions(final Intent intent) {
        // Index 0 is the cancel button. It goes through onLocationResolved(true), which dismisses
        // unconditionally and runs onDialogCancelled.
        dialog.setButtonListener(0, new DialogListener() {
            @Override
            public void onItemAction(Dialog alertDialog, View view, int position) {
                if (isButtonWithText(view))
                    EventLogger.getInstance().log(EventCategory.Application, getString(R.string.log_modal_action), ((Button) view).getText().toString());
                onLocationResolved(true);
            }

            @Override
            public void dismiss() {
            }
        });

        // Index 1 is the action button. It opens the mock-apps list for VIEW_APPS, or else starts
        // the intent.
        dialog.setButtonListener(1, new DialogListener() {
            @Override
            public void onItemAction(Dialog alertDialog, View view, int position) {
                if (isButtonWithText(view))
                    EventLogger.getInstance().log(EventCategory.Application, getString(R.string.log_modal_action), ((Button) view).getText().toString());
                dialogShowing = false;
                dialog.dismiss();
                if (intent.getAction().equalsIgnoreCase("VIEW_APPS")) {
                    showMockAppsList();
                } else {
                    startActivity(intent);
                }
            }

            @Override
            public void dismiss() {
                onDialogCancelled();
            }
        });
    }

    /**
     * If the list is already open it is refreshed in place. Otherwise a new dialog with one OK
     * button is built over the apps found, and nothing is shown when none are found.
     */
    private void showMockAppsList() {

        if (appsDialog != null && appsDialog.isShowing()) {
            refreshMockAppsList();
            return;
        }

        final List<ApplicationInfo> mockApps = new ArrayList<>();
        if (!MockAppChecker.findMockApps(this, mockApps)) return;

        appsDialog = new AlertDialogBuilder(this);
        appsDialog.setTitle(getString(R.string.mock_apps_list_title));
        appsDialog.setMessage(getString(R.string.mock_apps_list_message));
        appsDialog.setButtons(new ArrayList<String>(Collections.singletonList(getResources().getString(R.string.ok))));
        appsDialog.setCanceledOnTouchOutside(false);
        AppLabelAdapter appLabelAdapter = new AppLabelAdapter(this, android.R.layout.simple_spinner_item);
        appLabelAdapter.setApplications(mockApps);
        appsDialog.setAdapter(appLabelAdapter);
        // Failures while showing are printed and swallowed; the OK listener is bound only after a
        // successful show.
        try {
            appsDialog.show();
            EventLogger.getInstance().log(EventCategory.Permission, getString(R.string.log_modal_view_mocking_apps), true);

            appsDialog.setButtonListener(0, new DialogListener() {
                @Override
                public void onItemAction(Dialog alertDialog, View view, int position) {
                    alertDialog.dismiss();
                    EventLogger.getInstance().log(EventCategory.Permission, getString(R.string.log_ok_view_mocking_apps), true);
                }

                @Override
                public void dismiss() {
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing unless the list dialog is open. It closes the dialog when no mock apps remain,
     * and otherwise swaps in the new list.
     */
    private void refreshMockAppsList() {
        if (appsDialog == null || !appsDialog.isShowing()) return;
        List<ApplicationInfo> mockApps = new ArrayList<>();
        MockAppChecker.findMockApps(this, mockApps);
        if (mockApps.size() == 0) {
            appsDialog.dismiss();
        } else {
            ((AppLabelAdapter) appsDialog.getAdapter()).setApplications(mockApps);
        }
    }

    /**
     * Only labelled buttons have their text logged.
     */
    private boolean isButtonWithText(View view) {
        return view instanceof Button && ((Button) view).getText() != null;
    }

    /**
     * true means the user chose to cancel and always dismisses. false comes from broadcast type 2
     * and dismisses only if the condition behind errorCode now holds. Exceptions are logged rather
     * than thrown.
     */
    public void onLocationResolved(boolean isCallbackResolutionResult) {
        try {
            if (canDismissLocationDialog(isCallbackResolutionResult)) {
                dialogShowing = false;
                dialog.dismiss();
                onDialogCancelled();
            }
        } catch (Exception ex) {
            Utils.logException(getClass().getSimpleName(), ex);
        }
    }

    private boolean canDismissLocationDialog(boolean isCallbackResolutionResult) {

        // No open dialog means there is nothing to dismiss.
        boolean canDismissDialog = dialog != null && dialogShowing;

        if (!canDismissDialog) {
            return false;
        }
        if (isCallbackResolutionResult) {
            return true;
        }

        // For example, with GPS_NOT_AVAILABLE a resolution broadcast closes the dialog only once
        // GPS reports enabled. Codes not listed dismiss straight away.
        switch (errorCode) {
            case LOCATION_PERMISSION_DENIED:
                return LocationTracker.getInstance().hasLocationPermissions();
            case PLAY_SERVICE_NOT_COMPATIBLE:
                return LocationTracker.getInstance().isPlayServicesAvailable();
            case SERVICE_NOT_AVAILABLE:
                return LocationTracker.getInstance().isLocationAvailable();
            case GPS_NOT_AVAILABLE:
                return LocationTracker.getInstance().isGpsEnabled();
            case MOCK_LOCATION_ENABLE:
            case MOCK_APPS_INSTALLED:
                return !MockAppChecker.hasMockApps(this);
            case DATETIME_CHANGE:
                return SessionManager.getInstance().isLastDateTimeValid();
            case UNABLE_TO_CONNECT_API_CLIENT:
                return LocationTracker.getInstance().getApiClient() != null && LocationTracker.getInstance().getApiClient().isConnected();
        }
        return true;
    }

    /**
     * VIEW_APPS gets the view-apps label, the view intent from the play-services branch gets the
     * upgrade label, and every other intent gets the settings label.
     */
    private String getDialogButtonText(Intent intent) {
        if (intent.getAction().equalsIgnoreCase("VIEW_APPS")) {
            return getResources().getString(R.string.view_apps);
        }
        return intent.getAction() == Intent.ACTION_VIEW ? getResources().getString(R.string.upgrade) : getResources().getString(R.string.goto_settings);
    }

    /**
     * Requests a fresh location. On success the missed check-in is reported with it; on error the
     * user goes straight to the tabs marked as missed.
     */
    public void onCheckInExpired() {
        LocationTracker.getInstance().startListening(true, new ResponseHandler() {
            @Override
            public void onLocationLoaded(LocationRecord location) {
                submitCheckIn(location);
            }

            @Override
            public void onError(String logMessage, AppConstants.LocationError errorCode) {
                navigateToTabs(true);
            }
        });
    }

    private void submitCheckIn(final LocationRecord location) {
        // finishCheckIn records the miss and finishes this activity before the report is sent.
        finishCheckIn();
        LocationPayload locationPayload = new LocationPayload();
        // The payload carries the current check-in id, the location and device info.
        locationPayload.setCode(SelbevanApplication.getInstance().getCheckIn().getCheckInId());
        locationPayload.setLocation(location);
        locationPayload.setDeviceInfo(DeviceUtils.getDeviceInfo(this));
        serviceHolder.checkin.markCheckinMissed(locationPayload, new ApiListener() {
            @Override
            public void onSuccess(ApiError error) {

            }

            @Override
            public void onFailure(ApiError error) {
                // On failure the user is sent to the tabs again, but only if this activity is not
                // already finishing.
                if (!isFinishing()) navigateToTabs(true);
            }
        });
    }

    /**
     * Cancels alarms, marks the check-in Completed and releases the timer. The tab screen then
     * receives either is_checked_in_missed or should_fetch_checkin.
     */
    public void navigateToTabs(final boolean isCheckInMissed) {
        AlarmScheduler.getInstance().cancelAlarms();
        SelbevanApplication.getInstance().getCheckIn().setStatus(AppConstants.CheckInStage.Completed);
        SelbevanApplication.getInstance().releaseTimer();

        Intent tabIntent = new Intent(BaseController.this, TabController.class);
        if (isCheckInMissed) {
            tabIntent.putExtra("is_checked_in_missed", true);
        } else {
            tabIntent.putExtra("should_fetch_checkin", true);
        }
        if (SelbevanApplication.getInstance().getTabController() != null) {
            // Stops the tab controller from running the startup check on its next onStart.
            SelbevanApplication.getInstance().getTabController().setCheckPending(false);
        }
        // Makes the tab controller the current context before it starts, then this activity is
        // closed.
        SelbevanApplication.getInstance().setContext(SelbevanApplication.getInstance().getTabController());
        startActivity(tabIntent);
        finish();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            goBack();
            return false;
        } else if (id == R.id.action_sendlog) {
            EventLogger.sendLogs(this);
            showProgress(getResources().getString(R.string.log_in_progress));
            return false;
        }

        return false;
    }

    /**
     * Delegates to the tab controller; any exception is logged rather than thrown.
     */
    public void goBack() {
        try {
            SelbevanApplication.getInstance().getTabController().returnToCheckin();
        } catch (Exception ex) {
            Utils.logException(getClass().getSimpleName(), ex);
        }
    }

    /**
     * Stops tracking and finishes, then clears geofences, the token-backup flag, the database
     * connection, the session and saved questionnaire progress. The login intent's new-task and
     * clear-task flags remove the existing back stack.
     */
    public void logout() {
        stopTrackingAndFinish();
        GeofenceStore.getInstance().deleteAll();
        PreferenceStore.putBoolean(this, "has_token_backup", false);
        GuardianDatabaseHelper.getInstance().close();
        SessionManager.getInstance().clearSession();
        EventLogger.getInstance().log(EventCategory.Application, getString(R.string.log_app_logout), true);
        PreferenceStore.putInt(this, "visible_question_index", 0);
        PreferenceStore.putString(this, "started_at", "");
        Intent loginIntent = new Intent(this, LoginController.class);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(loginIntent);
    }

    /**
     * Restores geofences and stops tracking before finishing. Errors are logged, and the geofence
     * cache request is deleted in every case because that step sits outside the try.
     */
    private void stopTrackingAndFinish() {
        try {
            GeofenceHelper.getInstance().restoreGeofences(this);
            LocationTracker.getInstance().stopAllTracking();
            finish();
        } catch (Exception ex) {
            Utils.logException(getClass().getSimpleName(), ex);
        }
        GuardianDatabaseHelper.getInstance().deleteCacheRequest("geofence");
    }

    /**
     * The debug menu is added only outside the production package. The web view controller returns
     * false so that it shows no menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!Utils.isProdPackage()) {
            if (this instanceof GuardianWebViewController) {
                return false;
            } else {
                getMenuInflater().inflate(R.menu.main, menu);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Empty hook run first in handleLocationError, before progress is hidden.
     */
    protected void onPrepareError() {

    }

    public void setCheckPending(boolean checkPending) {
        this.checkPending = checkPending;
    }

    /**
     * Handles only HTTP 400 and returns true when it did so. A Partial check-in stays put quietly;
     * any other stage shows a toast and goes to the tabs with should_fetch_checkin.
     */
    protected boolean handleCheckInError(int errorCode) {

        if (errorCode != HttpURLConnection.HTTP_BAD_REQUEST)
            return false;

        hideProgress();
        if (SelbevanApplication.getInstance().getCheckIn().getStatus() == AppConstants.CheckInStage.Partial) {
            return true;
        }

        showAlert(getString(R.string.unable_to_check_in));
        navigateToTabs(false);
        return true;
    }

    /**
     * Opens the recording screen and closes this one.
     */
    protected void openCheckInRecording() {
        startActivity(new Intent(this, CheckInRecordingController.class));
        finish();
    }

    protected void handleLocationError(LocationError errorCode) {
        onPrepareError();
        hideProgress();
        onLocationUnavailable(errorCode);
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
    }

    @Override
    protected void onDestroy() {
        // The receiver stays registered across pauses, so it is released here.
        hideProgress();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(uiReceiver);
        super.onDestroy();
    }

    @Override
    protected void onAppBackground() {
        super.onAppBackground();
        AppLog.log(Log.DEBUG, "BaseController", "BACKGROUND ");
        EventLogger.getInstance().log(EventCategory.Application, "Application State", AppConstants.AppState.Background.toString());
        // Each move to the background starts a worker action that deletes saved logs.
        Utils.startWorkerAction(this, "delete_saved_logs");
    }

    @Override
    protected void onAppForeground() {
        super.onAppForeground();
        AppLog.log(Log.DEBUG, "BaseController", "FOREGROUND");
        EventLogger.getInstance().log(EventCategory.Application, "Application State", AppConstants.AppState.Foreground.toString());
    }

    /**
     * Stamps the user's last missed check-in with the check-in's creation time, syncs the user and
     * records a MISSED status message, then moves to the tabs.
     */
    public void finishCheckIn() {
        CheckInData checkIn = SelbevanApplication.getInstance().getCheckIn();
        SessionManager.getInstance().getUser().setLastCheckinMissed(checkIn.getCreatedAt());
        SessionManager.getInstance().syncUser();
        SessionManager.getInstance().getUser().getCheckinStatus().recordCheckin(AppConstants.MessageStatus.MISSED, getResources().getString(R.string.checkin_missed_message), checkIn.getCreatedAt());
        navigateToTabs(true);
    }

    public boolean isDialogShowing() {
        return dialogShowing;
    }

    /**
     * Acts only when this activity is the current controller. A missing broadcast_type reads as 0
     * and matches no case.
     */
    private final BroadcastReceiver uiReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra("broadcast_type", 0);

            if (SelbevanApplication.getCurrentController() != BaseController.this) {
                return;
            }
            AppLog.log(Log.DEBUG, "UIBroadcastReceiver", "Type: " + type + " " + getScreenName());
            LocationError errorCode;
            switch (type) {
                // Type 2 asks whether the open dialog's problem is gone; type 1 carries the error
                // in location_error_code; type 3 is a date-time change.
                case 2:
                    onLocationResolved(false);
                    break;
                case 1:
                    errorCode = (LocationError) intent.getSerializableExtra("location_error_code");
                    onLocationUnavailable(errorCode);
                    break;
                case 3:
                    errorCode = LocationError.DATETIME_CHANGE;
                    onLocationUnavailable(errorCode);
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result for request code 405. OK clears the settings-resolving flag. Cancel exits the
        // app, except on the video request screen, where it only clears the flag.
        if (requestCode == 405) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    try {
                        LocationTracker.settingsResolving = false;
                    } catch (Exception ex) {
                        Utils.logException(getClass().getSimpleName(), ex);
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    try {
                        if (!(SelbevanApplication.getInstance().getContext() instanceof VideoRequestController)) {
                            exitApp();
                        } else {
                            LocationTracker.settingsResolving = false;
                        }
                    } catch (Exception ex) {
                        Utils.logException(getClass().getSimpleName(), ex);
                    }
                    break;
            }
        }
    }

    /**
     * Clears the flag, then closes every activity in the task on Jelly Bean and later; older
     * versions finish and end the process.
     */
    private void exitApp() {
        LocationTracker.settingsResolving = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            finishAffinity();
        else {
            finish();
            System.exit(0);
        }
    }

    public void openPaymentPage(String title, String url) {
        // Sets a flag so the purse balance is synced later. The web view receives the title and
        // the payment_url extra.
        PreferenceStore.putBoolean(getApplicationContext(), "should_sync_purse_balance", true);
        Intent intent = new Intent(this, GuardianWebViewController.class);
        intent.putExtra("title", title);
        intent.putExtra("payment_url", url);
        startActivity(intent);
    }

}
