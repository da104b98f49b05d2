/*
 * Runs the tabbed main screen and drives the check-in cycle around it. It fetches the current
 * check-in from the server and decides whether to show a result, launch the check-in flow or start
 * a video call. It also reacts to intents that report outcomes from those flows. Fetches enter
 * through fetchCheckIn, which is called from intent extras, onComplete, startVoluntaryCheckIn, the
 * purse balance sync and the progress listener installed in onCreate. Video calls pass through
 * requestLocationWithTimeout, a race between a location fix and a 10-second fallback, and then
 * through sendWebRtcLocation. The voluntaryCheckIn, locationFailed, locationTimedOut and
 * skipNextCheckIn flags are shared between these asynchronous callbacks, and data saver and
 * battery optimization state are watched so dialogs can send the user to system settings.
 */
package com.selbevan.controllers;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.google.gson.JsonObject;
import com.selbevan.SelbevanApplication;
import com.selbevan.logging.Outcome;
import com.selbevan.logging.Tracker;
import com.selbevan.logging.TrackingEvent;
import com.selbevan.callbacks.ApiListener;
import com.selbevan.callbacks.DialogListener;
import com.selbevan.callbacks.ResponseHandler;
import com.selbevan.data.AmountDue;
import com.selbevan.data.CheckInData;
import com.selbevan.data.LocationRecord;
import com.selbevan.data.TimedRecord;
import com.selbevan.data.VideoSession;
import com.selbevan.fragments.BaseFragment;
import com.selbevan.helpers.AlarmScheduler;
import com.selbevan.helpers.EventLogger;
import com.selbevan.helpers.GeofenceHelper;
import com.selbevan.managers.CheckInManager;
import com.selbevan.managers.LocationTracker;
import com.selbevan.prod.R;
import com.selbevan.receivers.DataSaverReceiver;
import com.selbevan.services.background.LogRequestExpiryService;
import com.selbevan.services.location.LocationPayload;
import com.selbevan.session.SessionManager;
import com.selbevan.types.AppConstants;
import com.selbevan.util.AlarmBuilder;
import com.selbevan.util.AlertDialogBuilder;
import com.selbevan.util.DeviceUtils;
import com.selbevan.util.Utils;
import com.selbevan.views.BaseLayoutView;
import com.selbevan.views.TabView;
import com.tenpearls.android.base.activity.BaseActivity;
import com.tenpearls.android.components.Button;
import com.tenpearls.android.components.TextView;
import com.tenpearls.android.network.ApiError;
import com.tenpearls.android.utils.AppLog;
import com.tenpearls.android.utils.PreferenceStore;
import com.tenpearls.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Stores itself in the application object on creation, and reaches its UI by casting screen to
 * TabView, the type createScreen builds.
 */
public class TabController extends BaseController {

    /**
     * Passed to startActivityForResult by the battery dialog and matched in onActivityResult, so
     * only results from that request are handled there.
     */
    private final int requestCode = 1992;

    /**
     * Set by startVoluntaryCheckIn. While true, the no-check-in branch of fetchCheckIn goes on to
     * request a location and submit, and showCheckIn will not launch a scheduled check-in. Most
     * exit paths clear it.
     */
    boolean voluntaryCheckIn;
    /**
     * Set when a voluntary location request fails. If a location then still arrives while it is
     * true, the check-in fragment is reloaded instead of submitting. startVoluntaryCheckIn resets
     * it.
     */
    boolean locationFailed;

    /**
     * Built lazily on the first show and then reused, so the same instance can later be dismissed.
     */
    private AlertDialogBuilder dataSaverDialog;

    /**
     * Stays null when data saver status is 0, which is why onDestroy checks it before
     * unregistering.
     */
    private DataSaverReceiver dataSaverReceiver;

    @Override
    public BaseLayoutView createScreen(BaseActivity instance) {
        // Every cast of screen to TabView in this class depends on this return type.
        return new TabView(instance);
    }

    // Whether fragments inside this tab controller need a refresh
    boolean needsRefresh = true;

    /**
     * Kept so showBatteryWhitelistDialog can return early while a dialog is already showing. A new
     * instance is built on each real show.
     */
    private AlertDialogBuilder batteryDialog;
    /**
     * Reset at the start of each requestLocationWithTimeout and set by onLocationTimeout. The
     * location callbacks check it so that a late result does not send a second location after the
     * fallback was sent.
     */
    private boolean locationTimedOut;
    /**
     * Set by the low-amount intent. fetchCheckInIfRequired skips exactly one fetch while it is
     * true and then clears it.
     */
    boolean skipNextCheckIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SelbevanApplication.getInstance().setTabController(this);
        // Installs the progress listener. Each time it fires, fetchCheckInIfRequired decides
        // whether a fetch actually happens.
        scheduleGcAndFetch();
        SessionManager.getInstance().setCallInProgress(false);
        // Seeds the last location time only when none is stored, so an existing timestamp survives
        // re-creation.
        initCheckInTime();
        LocationTracker.getInstance().scheduleLogUpdates();
        Utils.initLocationListener(this);
        initDataSaverReceiver();
    }

    private void initDataSaverReceiver() {
        // Status 0 means no data saver status is available (as in handleDataSaverState), so no
        // receiver is created and the field stays null.
        if (Utils.getDataSaverStatus(this) == 0) return;
        dataSaverReceiver = new DataSaverReceiver();
        registerReceiver(dataSaverReceiver, new IntentFilter(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED));
        // Every restrict-background broadcast is routed to handleDataSaverState, which shows or
        // hides the prompt.
        dataSaverReceiver.setListener(TabController.this::handleDataSaverState);
    }

    private void handleDataSaverState(int state) {
        // ENABLED shows the prompt, while DISABLED, WHITELISTED and any unrecognised value dismiss
        // it. Status 0 leaves the dialog as it is. onResume also calls this with the current
        // status, so the dialog matches the setting after the user returns from Settings.
        switch (state) {
            // 0: no data saver status available
            case 0:
                break;
            case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED:
            case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED:
                dismissDataSaverDialog();
                break;
            case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED:
                showDataSaverDialog();
                break;
            default:
                dismissDataSaverDialog();
        }
    }

    private void showDataSaverDialog() {
        if (dataSaverDialog == null)
            dataSaverDialog = Utils.createDialog(this, getString(R.string.title_data_saver), getString(R.string.message_data_saver), getString(R.string.ok), true);
        dataSaverDialog.show();
        // The listener is attached again on every show. The OK button opens the background data
        // restriction settings for this app's own package through a package: URI, and dismiss does
        // nothing extra.
        dataSaverDialog.setButtonListener(0, new DialogListener() {
            @Override
            public void onItemAction(Dialog dialog, View v, int which) {
                Intent intent = new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, Uri.parse("package:" + TabController.this.getPackageName()));
                startActivity(intent);
            }

            @Override
            public void dismiss() {
            }
        });
    }

    private void dismissDataSaverDialog() {
        // Does nothing when the dialog was never built or is not showing.
        if (dataSaverDialog != null && dataSaverDialog.isShowing()) dataSaverDialog.dismiss();
    }

    // Fetches the current check-in and shows the matching view for it
    public void fetchCheckIn(boolean timeout) {
        AppLog.log(Log.INFO, "TabController", "tryingToGetCheckIn");
        // Without a current activity there is nothing to present on, so progress is hidden and the
        // voluntary flag is dropped before returning.
        if(getCurrentActivity() == null){
            hideProgress();
            voluntaryCheckIn = false;
            return;
        }
        boolean isTabController = getCurrentActivity() instanceof TabController;
        boolean isQuestionnaireLaunchController = getCurrentActivity() instanceof QuestionnaireLaunchController;
        boolean isQuestionnaireController = getCurrentActivity() instanceof QuestionnaireController;


        // A fetch goes ahead only when the tracked activity is this tab screen or one of the two
        // questionnaire screens. Otherwise the voluntary flag is cleared so a later fetch does not
        // inherit it.
        if (!isTabController && !isQuestionnaireLaunchController && !isQuestionnaireController) {
            hideProgress();
            voluntaryCheckIn = false;
            return;
        }

        AppLog.log(Log.INFO, "TabController", "WillGetCheckIn");
        // Queues a flush of cached voluntary data before the check-in request goes out.
        Utils.startWorkerAction(TabController.this, "send_voluntary_cache");
        serviceHolder.checkin.getCheckin(new ApiListener() {
            @Override
            public void onSuccess(ApiError response) {
                hideProgress();
                AppLog.log(Log.INFO, "TabController", "Got Response");
                // The success payload comes back inside the ApiError wrapper and is cast to
                // CheckInData.
                CheckInData data = (CheckInData) response.getData();
                updateLogExpiry(data);
                updateSessionIfChanged(TabController.this, data.getLastGeofenceUpdatedAt());
                updateUserFromCheckIn(data);
                // Reads and clears the received-videocall extra before the video-call branch, so
                // the flag is consumed even when a call is required now.
                boolean receivedVideoCall = consumeReceivedVideoCall();
                saveBalanceAndBroadcast(data.getPurseBalance());
                // When a video call is required, the location and video flow replaces check-in
                // handling: nothing below runs and the voluntary flag is dropped.
                if (data.isVideoCallRequired()) {
                    EventLogger.getInstance().log(AppConstants.EventCategory.WebRTCEvent, getString(R.string.log_videocall_polling), true);
                    requestLocationWithTimeout();
                    voluntaryCheckIn = false;
                    return;
                }
                // A received-videocall extra with no call now required is shown as a cancelled
                // call.
                if(receivedVideoCall)
                    recordCancelledCall();
                // Id 0 means there is no active check-in. The result is applied to the user, and
                // for a voluntary check-in a location request follows, which leads to
                // submitCheckIn. Example: the user taps check-in, the server returns id 0,
                // handleCheckInResult runs, then requestVoluntaryLocation and submitCheckIn.
                if (data.getCheckInId() == 0) {
                    handleCheckInResult(data, timeout);
                    requestVoluntaryLocation();
                } else {
                    SelbevanApplication.getInstance().setCheckIn(data);
                    startCheckInTimer(data);
                    // Cleared before showCheckIn so its voluntary guard does not block a check-in
                    // that the server scheduled.
                    voluntaryCheckIn = false;
                    showCheckIn(data, timeout);
                }
            }

            @Override
            public void onFailure(ApiError response) {
                // Even when the fetch fails, a voluntary check-in goes on to the location request.
                // A non-voluntary fetch only restarts the check-in view.
                requestVoluntaryLocation();
                refreshCurrentFragment();
                hideProgress();
            }
        });
        // Requests garbage collection right after queuing the request, not after the response
        // arrives.
        Runtime.getRuntime().gc();
    }

    /**
     * Builds a cancelled record stamped with the current time and no call code, and hands it to
     * the call status view.
     */
    private void recordCancelledCall() {
        TimedRecord timedRecord = new TimedRecord();
        timedRecord.setState(AppConstants.RequestStatus.cancelled);
        timedRecord.setStartMillis(new Date().getTime());
        endVideoCallRecord(timedRecord);
        AppLog.log(Log.INFO, "TabController", "call cancelled before fetching");
    }

    /**
     * Updates the case manager from the raw response and persists the user before setting session
     * activity from the questionnaire flag.
     */
    private void updateUserFromCheckIn(CheckInData data) {
        SessionManager.getInstance().getUser().updateCaseManager(data.getRawResponse());
        SessionManager.getInstance().syncUser();
        SessionManager.getInstance().setSessionActive(data.isQuestionnaireEnabled());
    }

    private void saveBalanceAndBroadcast(AmountDue amountDue) {
        // A missing balance keeps the stored amount and skips the broadcast.
        if(amountDue == null) return;
        SessionManager.getInstance().setAmountDue(amountDue);
        // The broadcast carries no extras; the new amount is held only in SessionManager.
        Intent intent = new Intent("purse_balance");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected boolean shouldHideActionBar() {
        return false;
    }

    /**
     * Reading and then removing the extra means one intent reports a received call at most once.
     */
    public boolean consumeReceivedVideoCall() {
        boolean receivedVideoCall = getIntent().getBooleanExtra("received_videocall", false);
        getIntent().removeExtra("received_videocall");
        return receivedVideoCall;
    }

    // Take check in result and display appropriate views based on result. Clear user data
    private void handleCheckInResult(CheckInData data, boolean timeout) {
        SessionManager.getInstance().getUser().applyCheckinEvent(data);
        // With a timeout, the missed fields are filled from the event before the check-in status
        // is set and the user is saved.
        if (timeout)
            SessionManager.getInstance().getUser().setMissedFromEvent(data);
        SessionManager.getInstance().getUser().setCheckinStatus(data.getQuestionnaire());
        SessionManager.getInstance().syncUser();

        ((TabView) screen).refreshCurrentFragment();
        // If the saved user is marked missed after a timeout, the missed fields are applied again
        // and a Missed outcome is recorded. Otherwise the check-in view restarts.
        if (timeout && SessionManager.getInstance().getUser().isMissedCheckin()) {
            SessionManager.getInstance().getUser().setMissedFromEvent(data);
            recordCheckInOutcome(true);
        } else {
            refreshCurrentFragment();
        }
    }

    /**
     * isCheckInTimeReached is the timeout flag passed from the fetch.
     */
    private void showCheckIn(CheckInData data, boolean isCheckInTimeReached) {
        if (getCurrentActivity() == null) return;
        // Nothing happens while location settings are being resolved or while location mode is
        // off.
        if (!LocationTracker.settingsResolving && LocationTracker.getInstance().isLocationModeEnabled()) {
            if (!(getCurrentActivity() instanceof TabController) && !(getCurrentActivity() instanceof QuestionnaireLaunchController) && !(getCurrentActivity() instanceof QuestionnaireController))
                return;
            // A check-in past its time limit is recorded as missed instead of being launched.
            if (data.isTimeLimitReached()) {
                recordCheckInOutcome(true);
                return;
            }
            // Launches only for a real, uncompleted check-in that is not voluntary. If the time is
            // not yet reached, the alarm starts first; then location is requested, the event is
            // logged and the check-in screen opens.
            if (data.getCheckInId() != 0 && data.getStatus() != AppConstants.CheckInStage.Completed) {
                if (voluntaryCheckIn) return;
                AppLog.log(Log.INFO, "TabController", "Got Checkin");
                if (!isCheckInTimeReached) {
                    AlarmScheduler.getInstance().start();
                }
                requestLocationForCheckIn();
                EventLogger.getInstance().log(AppConstants.EventCategory.CheckIn, "Initiated");
                launchCheckIn();
            }
        }
    }

    private void requestLocationForCheckIn() {
        // On a device with no pending update, a fresh location is sent with the check-in. Location
        // errors are ignored, so no request is sent in that case.
        if(!Utils.isEmulator() && !SessionManager.getInstance().isPendingUpdate()) {
            LocationTracker.getInstance().startListening(true, new ResponseHandler() {
                @Override
                public void onLocationLoaded(LocationRecord location) {
                    sendCheckInRequest(location);
                }

                @Override
                public void onError(String msg, AppConstants.LocationError error) {

                }
            });
        }
        else{
            // Emulator or pending update: send a fixed location
            hideProgress();
            // No location wait happens here, so progress was hidden above before sending the fixed
            // record.
            LocationRecord record = new LocationRecord();
            record.setLatitude(24.3495);
            record.setLongitude(64.8575);
            sendCheckInRequest(record);
        }
    }

    private void launchCheckIn() {
        ((TabView) screen).refreshIfCallTab();
        Context currentActivity = getCurrentActivity();
        Intent intent = new Intent(currentActivity, CheckInController.class);
        // Marks the check-in controller valid before starting it and finishes a video request
        // screen that is in front.
        SessionManager.getInstance().setCheckinControllerValid(true);
        if (currentActivity instanceof VideoRequestController) {
            ((VideoRequestController) currentActivity).finish();
        }
        // Clearing the application context makes fetchCheckIn and showCheckIn return early for as
        // long as it stays null.
        SelbevanApplication.getInstance().setContext(null);
        startActivity(intent);
    }

    private void launchVideoCall(VideoSession data) {
        // Passes the session to the video screen as an extra, starts it in a new task after
        // marking it valid, and then clears the settings-resolving flag.
        Intent intent = new Intent(this, VideoRequestController.class);
        intent.putExtra("session", data);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SessionManager.getInstance().setVideoControllerValid(true);
        startActivity(intent);
        LocationTracker.settingsResolving = false;
    }

    private void startCheckInTimer(CheckInData data) {
        // The timer starts from the server's elapsed time, so it continues an existing check-in
        // instead of starting again at zero.
        SelbevanApplication.getInstance().startCheckInTimer(data.getTimeElapsed());
    }

    @Override
    protected void onResume() {
        AppLog.log(Log.DEBUG, "", "Tabcontroller onResume");
        // The voluntary cache flush is queued before the base resume runs, and then the check-in
        // view restarts.
        Utils.startWorkerAction(TabController.this, "send_voluntary_cache");
        super.onResume();
        refreshCurrentFragment();

        // A pending balance sync flag set by a previous session triggers a sync, which clears the
        // flag and fetches again on success.
        if (PreferenceStore.getBoolean(TabController.this, "should_sync_purse_balance", false)) {
            syncPurseBalance();
        }

        // A non-empty started_at preference reopens the questionnaire launch screen.
        if (!TextUtils.isEmpty(PreferenceStore.getString(getApplicationContext(), "started_at", "")))
            startActivity(new Intent(getApplicationContext(), QuestionnaireLaunchController.class));

        handleDataSaverState(Utils.getDataSaverStatus(this));
    }

    @Override
    protected void onStart() {
        super.onStart();
        SelbevanApplication.getInstance().sendAnalyticsEvent("TabController");
        Intent intent = getIntent();
        // Same completion extras as onNewIntent. The questionnaire extra is removed only when it
        // is true, so a false value stays on the intent.
        if (intent.getExtras() != null && intent.getExtras().containsKey("is_checked_in_complete")) {
            intent.removeExtra("is_checked_in_complete");
            recordCheckInOutcome(false);
        }
        if (intent.getExtras() != null && intent.getExtras().containsKey("is_questionnaire_completed")) {
            if (intent.getBooleanExtra("is_questionnaire_completed", false)) {
                intent.removeExtra("is_questionnaire_completed");
                recordQuestionnaireCompleted();
            }
        }

        LocationTracker.getInstance().startTracking();
        // The tap is handled only while the application reports being in the foreground.
        // Exceptions are logged so the rest of onStart still runs.
        if(SelbevanApplication.getInstance().isForeground()) {
            try {
                handleCheckinTap();
            } catch (Exception ex) {
                Utils.logException(getClass().getSimpleName(), ex);
            }
        }
        // Checked on every start. showBatteryWhitelistDialog applies its own further gates.
        if(!DeviceUtils.isIgnoringBatteryOptimizations(this))
            showBatteryWhitelistDialog();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void showBatteryWhitelistDialog() {
        // Returns when a dialog is already showing, when the device does not support battery
        // optimization, or when the session says not to show the alert.
        if(batteryDialog != null && batteryDialog.isShowing()) return;
        if(!DeviceUtils.isBatteryOptimizationSupported()) return;
        if(!SessionManager.getInstance().shouldShowWhiteListAlert()) return;
        EventLogger.getInstance().log(AppConstants.EventCategory.Application, getString(R.string.log_battery_optimization), getString(R.string.log_not_in_whitelist));
        batteryDialog = new AlertDialogBuilder(getCurrentActivity(), true);
        batteryDialog.setButtons(new ArrayList<>(Collections.singletonList(SelbevanApplication.getInstance().getContext().getResources().getString(R.string.ok))));
        batteryDialog.setTitle(getString(R.string.white_list_title));
        batteryDialog.setCanceledOnTouchOutside(false);
        batteryDialog.setCancelable(false);
        batteryDialog.setMessage(getString(R.string.white_list_message));
        try {
            batteryDialog.show();
            // Changes the line spacing of the dialog_title view once the dialog is shown.
            TextView messageTV = (TextView) batteryDialog.findViewById(R.id.dialog_title);
            messageTV.setLineSpacing(1.0f, 1.0f);
            batteryDialog.setButtonListener(0, new DialogListener() {
                @Override
                public void onItemAction(Dialog dialog, View v, int which) {
                    EventLogger.getInstance().log(AppConstants.EventCategory.Application, getString(R.string.log_modal_action), ((Button) v).getText().toString());
                    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:com.selbevan.prod"));
                    // The outcome returns to onActivityResult under requestCode, and the dialog is
                    // dismissed at once.
                    startActivityForResult(intent, requestCode);
                    dialog.dismiss();
                }

                @Override
                public void dismiss() {
                }
            });
            EventLogger.getInstance().log(AppConstants.EventCategory.Application, getString(R.string.log_modal_open), getString(R.string.log_white_listing));
        } catch (Exception ex) {
            Utils.logException(getClass().getSimpleName(), ex);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK resets the alert counter and, if the app is still not exempt, turns further
        // alerts off. RESULT_CANCELED resets the counter and shows the dialog again. Any other
        // code increments the counter and shows it again, subject to the gates in
        // showBatteryWhitelistDialog. The base class receives every result.
        if (requestCode == this.requestCode) {
            if (resultCode == RESULT_OK) {
                EventLogger.getInstance().log(AppConstants.EventCategory.Application, getString(R.string.log_battery_optimization_modal), getString(R.string.log_pressed_yes));
                SessionManager.getInstance().resetWhiteListAlertsCounter();
                if (DeviceUtils.isIgnoringBatteryOptimizations(this)) {
                    EventLogger.getInstance().log(AppConstants.EventCategory.Application, getString(R.string.log_battery_optimization_modal), getString(R.string.log_in_whitelist));
                } else {
                    SessionManager.getInstance().setShouldShowWhiteListAlert(false);
                    //No alert will be shown after the user has taken action on the app
                    EventLogger.getInstance().log(AppConstants.EventCategory.Application, getString(R.string.log_battery_optimization_modal), getString(R.string.log_status_contradicts_user_action));
                }

            } else if (resultCode == RESULT_CANCELED) {
                EventLogger.getInstance().log(AppConstants.EventCategory.Application, getString(R.string.log_battery_optimization_modal), getString(R.string.log_pressed_no));
                SessionManager.getInstance().resetWhiteListAlertsCounter();
                showBatteryWhitelistDialog();
            } else {
                EventLogger.getInstance().log(AppConstants.EventCategory.Application, getString(R.string.log_battery_optimization_modal), getString(R.string.log_unable_to_detect_user));
                SessionManager.getInstance().incrementWhiteListAlertsCounter();
                showBatteryWhitelistDialog();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void fetchCheckInIfRequired() {
        AppLog.log(Log.DEBUG, "", "getCheckInInfoIfRequired");
        // Fetches only when the application does not report foreground and no skip is pending. The
        // skip flag is cleared either way. Example: a low-amount intent sets the skip, the next
        // listener call fetches nothing, and the call after that fetches.
        if (!SelbevanApplication.getInstance().isForeground() && !skipNextCheckIn)
            fetchCheckIn(false);
        skipNextCheckIn = false;
        // The geofence cache flush is queued on every call, skipped or not.
        Utils.startWorkerAction(TabController.this, "send_geofence_cache");
    }


    /**
     * Installed again after every call-ended fetch, on both success and failure.
     */
    private void scheduleGcAndFetch() {
        SelbevanApplication.getInstance().setProgressListener(
                () -> {
                    System.gc();
                    fetchCheckInIfRequired();
                }
        );
    }

    private void recordCheckInOutcome(boolean isTimeout) {
        // Logs Missed or Successful and tells TabView the call ended, with the questionnaire flag
        // false.
        EventLogger.getInstance().log(AppConstants.EventCategory.CheckIn, isTimeout ? "Missed" : "Successful");
        ((TabView) screen).handleCallEnded(isTimeout, false);
    }

    private void recordQuestionnaireCompleted() {
        // Same notification as a successful check-in, but with the questionnaire flag set.
        EventLogger.getInstance().log(AppConstants.EventCategory.CheckIn, getString(R.string.log_questionnaire_completed));
        ((TabView) screen).handleCallEnded(false, true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets consumeReceivedVideoCall and onStart see the new
        // extras. Each extra below is checked on its own, so one intent can trigger several
        // branches.
        setIntent(intent);
        if (intent.getExtras() != null && intent.getExtras().containsKey("is_checked_in_complete")) {
            intent.removeExtra("is_checked_in_complete");
            recordCheckInOutcome(false);
        }
        // Unlike the completion extra, this extra is not removed.
        if (intent.getExtras() != null && intent.getExtras().containsKey("is_checked_in_missed")) {
            recordCheckInOutcome(true);
        }
        // A finished call stops the scheduler, refetches the check-in without the video branch,
        // and shows the call record carried as the video_call parcelable.
        if (intent.getExtras() != null && intent.getExtras().containsKey("is_call_ended")) {
            SelbevanApplication.getInstance().stopCheckInScheduler();
            fetchCallEndedCheckIn();
            TimedRecord timedRecord = intent.getExtras().getParcelable("video_call");
            endVideoCallRecord(timedRecord);
        }
        if (intent.getExtras() != null && intent.getExtras().containsKey("is_questionnaire_completed")) {
            intent.removeExtra("is_questionnaire_completed");
            recordQuestionnaireCompleted();
        }
        if (intent.getExtras() != null && intent.getExtras().containsKey("should_fetch_checkin")) {
            ((TabView) screen).refreshCurrentFragment();
            fetchCheckIn(false);
        }
        // Passes timeout true so a missed check-in can be recorded from the result.
        if (intent.getExtras() != null && intent.getExtras().containsKey("should_fetch_checkin_modal_open")) {
            showMessage("");
            fetchCheckIn(true);
        }
        // Releases the check-in timer, suppresses the next automatic fetch and switches to the
        // status tab.
        if (intent.getExtras() != null && intent.getExtras().containsKey("is_checked_in_amount_low")) {
            SelbevanApplication.getInstance().releaseTimer();
            skipNextCheckIn = true;
            showStatusTab();
        }
    }

    public void onComplete() {
        // Fetches with timeout true, the same as the should_fetch_checkin_modal_open intent.
        showMessage("");
        fetchCheckIn(true);
    }

    public void showStatusTab() {
        ((TabView) screen).showStatusTab();
    }


    public void startVoluntaryCheckIn() {
        // The flags must be set before the fetch, because the fetch's no-check-in branch reads
        // voluntaryCheckIn to decide on requestVoluntaryLocation.
        voluntaryCheckIn = true;
        locationFailed = false;
        showMessage("");
        fetchCheckIn(false);
    }

    private void requestVoluntaryLocation() {
        // Runs only for a voluntary check-in. A location submits the check-in unless an earlier
        // failure was flagged, in which case the check-in fragment is reloaded. An error clears
        // the voluntary flag, sets the failure flag and passes the error type to
        // handleLocationError.
        if(!voluntaryCheckIn) return;
        EventLogger.getInstance().log(AppConstants.EventCategory.CheckIn, getString(R.string.log_voluntary_get_location_time));
        LocationTracker.getInstance().startListening(true, new ResponseHandler() {
            @Override
            public void onLocationLoaded(LocationRecord data) {
                EventLogger.getInstance().log(AppConstants.EventCategory.CheckIn, getString(R.string.log_voluntary_location_received));
                hideProgress();
                if (locationFailed) {
                    voluntaryCheckIn = false;
                    reloadCheckIn();
                } else {
                    submitCheckIn(data);
                }
            }


            @Override
            public void onError(String msg, AppConstants.LocationError error) {
                hideProgress();
                voluntaryCheckIn = false;
                locationFailed = true;
                handleLocationError(error);

            }

        });
    }

    @Override
    protected void onDialogCancelled() {
        // Cancelling a dialog reloads the check-in fragment.
        reloadCheckIn();
    }

    protected void reloadCheckIn() {
        ((TabView) screen).refreshCheckinFragment();
    }

    @Override
    protected void onDestroy() {
        AppLog.log(Log.DEBUG, "", "TabContoller onDestroy");
        // Unregisters only when initDataSaverReceiver actually registered a receiver, then stops
        // the check-in scheduler.
        if (dataSaverReceiver != null) unregisterReceiver(dataSaverReceiver);
        SelbevanApplication.getInstance().stopCheckInScheduler();
        super.onDestroy();
    }

    @Override
    protected String getAppName() {
        return getResources().getString(R.string.checkin);
    }


    @Override
    public void onBackPressed() {
        // Clears the application's current context before leaving, so later fetches return early.
        SelbevanApplication.getInstance().setContext(null);
        super.onBackPressed();
    }

    public void handleFragmentResult(BaseFragment fragment) {
        // Opens whichever screen the fragment reports as its next screen.
        openActivity(fragment.getNextScreen());
    }

    @Override
    public void logout() {
        // Stops the check-in scheduler before the base logout runs.
        SelbevanApplication.getInstance().stopCheckInScheduler();
        super.logout();
    }

    /**
     * Delegates to restartCheckin, which is different from TabView's own refreshCurrentFragment
     * used elsewhere.
     */
    public void refreshCurrentFragment() {
        ((TabView) screen).restartCheckin();
    }

    public boolean handleCheckinTap() {
        ((TabView) screen).handleCheckinTap();
        // Always returns false, whatever the view does.
        return false;
    }

    public void returnToCheckin() {
        ((TabView) screen).returnToCheckin();
    }

    /**
     * Unlike sendCheckInRequest, hands the payload to CheckInManager, clears the voluntary flag
     * and moves on to the training video screen.
     */
    private void submitCheckIn(LocationRecord location) {
        LocationPayload payload = new LocationPayload();
        payload.setLocation(location);
        payload.setDeviceInfo(DeviceUtils.getDeviceInfo(this));

        CheckInManager.getInstance().initiateCheckIn(this, payload);
        voluntaryCheckIn = false;
        openActivity(CheckinTrainingVideoController.class);
    }

    /**
     * Static so it can run with any Context. An empty server timestamp returns at once. A stored
     * null is treated as "", so the first non-empty value triggers a fetch. Example: stored null
     * with an incoming non-empty value stores that value and posts a geofence fetch. The new value
     * is stored before the fetch is posted to the main looper, and exceptions are logged.
     */
    public static void updateSessionIfChanged(final Context context, String updatedAt) {
        try {
            if (StringUtils.isEmpty(updatedAt)) {
                return;
            }
            String lastUpdate = SessionManager.getLastGeofenceUpdated();
            if (lastUpdate == null) {
                lastUpdate = "";
            }
            if (!lastUpdate.equals(updatedAt)) {
                SessionManager.setLastGeofenceUpdated(updatedAt);
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        GeofenceHelper.getInstance().fetchGeofences(context);
                    }
                });
            }
        } catch (Exception ex) {
            Utils.logException(TabController.class.getSimpleName(), ex);
        }
    }

    public boolean isVoluntaryCheckIn() {
        return voluntaryCheckIn;
    }

    public void setVoluntaryCheckIn(boolean voluntaryCheckIn) {
        this.voluntaryCheckIn = voluntaryCheckIn;
    }

    public void locateAndInitiateCheckIn() {
        // Location errors are ignored, so no check-in request is sent when no location arrives.
        LocationTracker.getInstance().startListening(true, new ResponseHandler() {
            @Override
            public void onLocationLoaded(LocationRecord data) {
                sendCheckInRequest(data);
            }


            @Override
            public void onError(String msg, AppConstants.LocationError error) {

            }
        });
    }

    /**
     * Posts the location and device info directly and only tracks the outcome. The failure event
     * adds the server message to the status.
     */
    private void sendCheckInRequest(LocationRecord location) {
        LocationPayload payload = new LocationPayload();
        payload.setLocation(location);
        payload.setDeviceInfo(DeviceUtils.getDeviceInfo(this));
        serviceHolder.checkin.initiateCheckin(payload, new ApiListener() {
            @Override
            public void onSuccess(ApiError response) {
                Tracker.getInstance().track(new TrackingEvent("Checkin - Initiated", Outcome.Status.Success.toString(), true));

            }

            @Override
            public void onFailure(ApiError response) {
                Tracker.getInstance().track(new TrackingEvent("Checkin - Initiated", Outcome.Status.Failed + " " + response.getMessage(), true));

            }
        });
    }

    /**
     * Keeps the log-sending flag in line with the server's isLogRequired. Expiry scheduling and
     * the send_logs worker run only on a change from not sending to sending, so repeated fetches
     * that require logs do nothing more. Null data changes nothing.
     */
    private void updateLogExpiry(CheckInData data) {
        if (data != null && !data.isLogRequired() && SessionManager.getInstance().isLogSending())
            SessionManager.getInstance().setLogSending(false);
        if (data != null && data.isLogRequired() && !SessionManager.getInstance().isLogSending()) {
            SessionManager.getInstance().setLogSending(true);
            scheduleLogExpiry();
            EventLogger.getInstance().log(AppConstants.EventCategory.Service,
                    getString(R.string.log_log_expiry_service), getString(R.string.log_scheduled));
            EventLogger.getInstance().log(AppConstants.EventCategory.Service,
                    getString(R.string.log_log_requested), getString(R.string.log_success));
            Utils.startWorkerAction(this, "send_logs");
        }
    }

    public void scheduleLogExpiry() {
        // Schedules LogRequestExpiryService to run 5 minutes from now under fixed request code
        // 561.
        new AlarmBuilder(this)
                .setRequestCode(561)
                .setServiceClass(LogRequestExpiryService.class)
                .setStartDelay(TimeUnit.MINUTES.toMillis(5))
                .schedule();
    }

    private void initCheckInTime() {
        // Only an absent timestamp is seeded with the current time.
        if (SessionManager.getInstance().getLastLocationDateTime() == null) {
            SessionManager.getInstance().setLastLocationDateTime(new Date().getTime());
        }
    }

    private void fetchCallEndedCheckIn() {
        // Mirrors fetchCheckIn's success path but has no video-call branch, always passes timeout
        // false and does no voluntary handling.
        serviceHolder.checkin.getCheckin(new ApiListener() {
            @Override
            public void onSuccess(ApiError response) {
                scheduleGcAndFetch();
                hideProgress();
                CheckInData data = (CheckInData) response.getData();
                if (data.getCheckInId() == 0) {
                    handleCheckInResult(data, false);
                } else {
                    SelbevanApplication.getInstance().setCheckIn(data);
                    startCheckInTimer(data);
                    showCheckIn(data, false);
                }

            }

            @Override
            public void onFailure(ApiError response) {
                scheduleGcAndFetch();
                refreshCurrentFragment();
                hideProgress();
            }
        });
    }

    /**
     * Shows the record, such as a cancelled or missed call, in the call status view.
     */
    private void endVideoCallRecord(TimedRecord record) {
        ((TabView) screen).showCallStatus(record);
    }

    public void requestLocationWithTimeout() {
        // When no location is available, an empty record is sent immediately and no timer is
        // started.
        if (!LocationTracker.getInstance().isLocationAvailable()) {
            sendWebRtcLocation(new LocationRecord(), AppConstants.RequestStatus.None);
            return;
        }
        locationTimedOut = false;
        EventLogger.getInstance().log(AppConstants.EventCategory.WebRTCEvent, getString(R.string.log_reset_location_timeout));
        Runnable locationTimeout = new Runnable() {
            @Override
            public void run() {
                onLocationTimeout();
            }
        };
        final Handler handler = new Handler();
        // The first event wins. A fix cancels the timer and is sent, and an error cancels it and
        // sends the last known location. If 10000 ms pass first, onLocationTimeout sends the last
        // known location and later callbacks are ignored. Example: a fix at 3 s is sent; with no
        // fix by 10 s, the last known location goes out and a fix at 12 s is dropped.
        handler.postDelayed(locationTimeout, 10000);
        LocationTracker.getInstance().startListening(true, new ResponseHandler() {
            @Override
            public void onLocationLoaded(LocationRecord data) {
                if (locationTimedOut) return;
                if (handler != null) handler.removeCallbacks(locationTimeout);
                EventLogger.getInstance().log(AppConstants.EventCategory.WebRTCEvent, getString(R.string.log_location_received));
                sendWebRtcLocation(data, AppConstants.RequestStatus.None);
            }


            @Override
            public void onError(String msg, AppConstants.LocationError error) {
                if (locationTimedOut) return;
                if (handler != null) handler.removeCallbacks(locationTimeout);
                EventLogger.getInstance().log(AppConstants.EventCategory.WebRTCEvent, getString(R.string.log_location_error));
                LocationRecord location = new LocationRecord();
                location.updateFrom(LocationTracker.getInstance().getLastKnownLocation(), TabController.this);
                sendWebRtcLocation(location, AppConstants.RequestStatus.None);
            }

        });
    }

    /**
     * Sets the flag before sending, so a location callback that arrives later returns early.
     */
    private void onLocationTimeout() {
        EventLogger.getInstance().log(AppConstants.EventCategory.WebRTCEvent, getString(R.string.log_last_know_location));
        locationTimedOut = true;
        LocationRecord location = new LocationRecord();
        location.updateFrom(LocationTracker.getInstance().getLastKnownLocation(), this);
        sendWebRtcLocation(location, AppConstants.RequestStatus.None);
    }

    //After location request
    private void sendWebRtcLocation(final LocationRecord location, final AppConstants.RequestStatus callStatus) {
        AppLog.log(Log.DEBUG, "WebRTCManager", "Service Call: " + callStatus);
        AppLog.log(Log.DEBUG, "WebRTCManager", "isPhoneCallActive: " + DeviceUtils.isPhoneCallActive(this));

        // The phone call state is read once before the request, so the success handler acts on the
        // state at the time of sending.
        final boolean phoneCallActive = DeviceUtils.isPhoneCallActive(this);
        serviceHolder.videoCall.startVideoCall(location.toLocationJson(this), callStatus, new ApiListener() {
            @Override
            public void onSuccess(ApiError response) {
                AppLog.log(Log.DEBUG, "WebRTCManager", "getVideoCallSessionAndToken onSuccess");
                // During an ongoing phone call the call is recorded as missed instead of launching
                // the video screen.
                if (phoneCallActive) {
                    handlePhoneCallActive(response, location);
                } else {
                    handleVideoCallSession(response);
                }
            }

            @Override
            public void onFailure(ApiError response) {
                AppLog.log(Log.DEBUG, "WebRTCManager", "getVideoCallSessionAndToken onFailure");
                handleVideoCallFailure(response);
            }
        });

    }

    private void handleVideoCallSession(ApiError apiError) {
        // The success payload is cast to VideoSession, logged and passed to the video screen.
        VideoSession data = (VideoSession) apiError.getData();
        EventLogger.getInstance().log(AppConstants.EventCategory.WebRTCEvent, getString(R.string.log_video_data), data.toString());
        launchVideoCall(data);

    }


    private void handleVideoCallFailure(ApiError apiError) {
        // 412: precondition failed, nothing to record
        if (apiError.getStatusCode() == 412) {
            return;
        }

        JsonObject errorJSON = apiError.getErrorJson();
        // An error body without video_call_id cannot be tied to a call, so nothing is recorded.
        if (errorJSON == null || errorJSON.get("video_call_id") == null)
            return;
        TimedRecord timedRecord = new TimedRecord();
        timedRecord.setCode(errorJSON.get("video_call_id").getAsInt());
        timedRecord.setState(AppConstants.RequestStatus.missed);
        timedRecord.setStartMillis(new Date().getTime());
        EventLogger.getInstance().log(AppConstants.EventCategory.WebRTCEvent, getString(R.string.log_token_call_failure), getString(R.string.log_response) + errorJSON.get("status").getAsString());
        // A CANCELLED status from the server gives a cancelled record; any other status is shown
        // as missed.
        if (errorJSON.get("status").getAsString().equals("CANCELLED")) {
            timedRecord.setState(AppConstants.RequestStatus.cancelled);
            endVideoCallRecord(timedRecord);
        } else {
            timedRecord.setState(AppConstants.RequestStatus.missed);
            endVideoCallRecord(timedRecord);
        }
    }


    private void syncPurseBalance() {
        serviceHolder.user.syncPurseBalance(new ApiListener() {
            @Override
            public void onSuccess(ApiError response) {
                // Clears the sync flag only on success and then refetches. On failure the flag
                // stays set, so the next onResume tries again.
                PreferenceStore.putBoolean(TabController.this.getApplicationContext(), "should_sync_purse_balance", false);
                fetchCheckIn(false);
            }

            @Override
            public void onFailure(ApiError response) {

            }
        });
    }

    private void handlePhoneCallActive(ApiError apiError, LocationRecord location) {
        VideoSession data = (VideoSession) apiError.getData();

        EventLogger.getInstance().log(AppConstants.EventCategory.WebRTCEvent, getString(R.string.log_phone_call_in_progress), true);

        // Adds a missed-call message with the current time to the user's check-in status, then
        // reports the call to the server as missed without a listener.
        SessionManager.getInstance().getUser().getCheckinStatus().recordCall(AppConstants.MessageStatus.MISSED,
                getString(R.string.call_missed_message),
                new Date());
        serviceHolder.videoCall.updateVideoCall(location.toLocationJson(this), AppConstants.RequestStatus.missed, null);
    }

    private Context getCurrentActivity() {
        // Returns whatever context the application tracks, which becomes null after the
        // setContext(null) calls in this class. Callers check for that.
        return SelbevanApplication.getInstance().getContext();
    }

    @Override
    public String getScreenName() {
        return "TabController";
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Marks fragments for refresh when the UI is hidden while this screen is the tracked
        // activity.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            if (getCurrentActivity() instanceof TabController) {
                needsRefresh = true;
                AppLog.log(Log.DEBUG, "TRIM MEMORY", "onTrimMemory");
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
