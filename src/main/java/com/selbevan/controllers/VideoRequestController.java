/*
 * Drives the video call screen, for a call delivered as a parcelled session and for one the app
 * requests from the server. onCreate goes on only while a one-time session flag allows it. It then
 * marks a call in progress and passes the intent to handleCallIntent, which onNewIntent also uses.
 * Session and server callbacks move VideoRequestView between idle, connected, missed, cancelled,
 * dropped and completed states, and stop the missed-call timer where a call ends. Shared state is
 * the missed-call Handler and Runnable pair and a wake lock, both released in onDestroy.
 */
package com.selbevan.controllers;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import com.google.gson.JsonObject;
import com.selbevan.callbacks.ApiListener;
import com.selbevan.callbacks.ProgressCallbacks;
import com.selbevan.callbacks.ResponseHandler;
import com.selbevan.callbacks.PermissionCallbacks;
import com.selbevan.types.AppConstants.EventCategory;
import com.selbevan.types.AppConstants.LocationError;
import com.selbevan.types.AppConstants.RequestStatus;
import com.selbevan.data.LocationRecord;
import com.selbevan.data.TimedRecord;
import com.selbevan.data.VideoSession;
import com.selbevan.helpers.EventLogger;
import com.selbevan.helpers.PermissionHelper;
import com.selbevan.helpers.RingerPlayer;
import com.selbevan.managers.CallSessionManager;
import com.selbevan.managers.LocationTracker;
import com.selbevan.prod.R;
import com.selbevan.services.parsers.FieldResponseParser;
import com.selbevan.session.SessionManager;
import com.selbevan.util.DateUtils;
import com.selbevan.views.BaseLayoutView;
import com.selbevan.views.VideoRequestView;
import com.tenpearls.android.network.ApiError;
import com.tenpearls.android.base.activity.BaseActivity;
import com.tenpearls.android.utils.AppLog;
import com.tenpearls.android.utils.JsonUtils;

public class VideoRequestController extends BaseController {
    /**
     * startMissedCallTimer replaces this handler and missedCallTimerTask together.
     * stopMissedCallTimer can only remove the pending expiry while both refer to the same post.
     */
    private Handler missedCallHandler;
    private Runnable missedCallTimerTask;
    /**
     * Acquired without a timeout when a call starts. It is held until onDestroy releases it or
     * acquireWakeLock replaces it.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * @return the video request view to be shown on screen
     */
    @Override
    public BaseLayoutView createScreen(BaseActivity baseActivity) {
        return new VideoRequestView(baseActivity);
    }

    /**
     * Marks the call as in progress and handles the incoming call intent.
     *
     * @param savedInstanceState basic activity parameter
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When launch is not allowed, returns before the call is marked in progress and before any
        // intent handling. onDestroy still clears the in-progress flag.
        if(!isLaunchAllowed()){
            return;
        }
        SessionManager.getInstance().setCallInProgress(true);
        handleCallIntent(getIntent());
        EventLogger.getInstance().log(EventCategory.WebRTCEvent, getString(R.string.log_call_incoming), true);
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The call manager is reset before the new intent is handled, in the same way onCreate
        // handles the first one.
        CallSessionManager.resetInstance();
        handleCallIntent(intent);

    }
    private void handleCallIntent(Intent intent) {
        // Any previous session is disconnected before a new one is bound or requested.
        if (CallSessionManager.getSession() != null) {
            CallSessionManager.getSession().disconnect();
        }
        // An intent without extras returns here, before showIdleView is reached.
        if (intent.getExtras() == null) {
            return;
        }
        // Three cases: a parcelled session is bound and rung with the missed-call timer running;
        // implicit_session set to true asks the server for a new call, with no missed timer;
        // anything else stops the timer and finishes.
        if (intent.getExtras().getParcelable("session") != null) {
            VideoSession session = intent.getExtras().getParcelable("session");
            assert session != null;
            new CallStarter()
                    .setSession(session)
                    .startSession()
                    .startMissedTimer()
                    .configureAudio()
                    .keepAwake();
            ((VideoRequestView) screen).setVideoCallId(session.getVideoCallId());
            ((VideoRequestView) screen).setCaseManagerName(session.getCaseManager());
        } else if (intent.getExtras().getBoolean("implicit_session")) {
            new CallStarter().connectDefault().configureAudio().keepAwake();
        } else {
            stopMissedCallTimer();
            finish();
        }
        ((VideoRequestView) screen).showIdleView();
    }

    private void startRinger() {
        RingerPlayer.start(this, null);
    }

    @Override
    protected void onDestroy() {
        // Clears the in-progress flag set in onCreate, cancels any pending missed-call expiry and
        // releases the wake lock before the base class tears down.
        SessionManager.getInstance().setCallInProgress(false);
        stopMissedCallTimer();
        if (mWakeLock != null) mWakeLock.release();
        super.onDestroy();
    }

    public void startCall(RequestStatus requestStatus) {
        // A call is placed in each branch: with an empty record when location is unavailable, with
        // a live fix when one loads, or with the last known location when listening fails.
        if (!LocationTracker.getInstance().isLocationAvailable()) {
            placeCall(new LocationRecord(), requestStatus);
        } else {
            LocationTracker.getInstance().startListening(true, new ResponseHandler() {
                @Override
                public void onLocationLoaded(LocationRecord liveRecord) {
                    placeCall(liveRecord, requestStatus);
                }

                @Override
                public void onError(String message, LocationError error) {
                    LocationRecord lastLocation = new LocationRecord();
                    lastLocation.updateFrom(LocationTracker.getInstance().getLastKnownLocation(), VideoRequestController.this);
                    placeCall(lastLocation, requestStatus);
                }
            });
        }
    }

    private void placeCall(LocationRecord record, RequestStatus requestStatus) {
        AppLog.log(Log.DEBUG, "WebRTCManager", "Service Call: " + requestStatus);
        // The location record is sent as JSON together with the request status. On success, the
        // returned session fills in the view and is bound to the call callbacks.
        serviceHolder.videoCall.startVideoCall(record.toLocationJson(VideoRequestController.this), requestStatus, new ApiListener() {

            @Override
            public void onSuccess(ApiError apiResponse) {
                AppLog.log(Log.DEBUG, "WebRTCManager", "getSessionAndTokenCall onSuccess");
                VideoSession session = (VideoSession) apiResponse.getData();
                EventLogger.getInstance().log(EventCategory.WebRTCEvent, getString(R.string.log_video_data), session.toString());
                ((VideoRequestView) screen).setVideoCallId(session.getVideoCallId());
                ((VideoRequestView) screen).setCaseManagerName(session.getCaseManager());
                bindCallListener(session);

            }

            @Override
            public void onFailure(ApiError response) {
                AppLog.log(Log.DEBUG, "WebRTCManager", "getSessionAndTokenCall onFailure");
                // The three checks are independent: 601 shows a missed call, 619 a cancelled call,
                // and 400 ends and drops the call. Any other status code changes nothing on
                // screen.
                if (response.getStatusCode() == 601) {
                    ((VideoRequestView) screen).onMissedCall();
                }
                if(response.getStatusCode() == 619){
                    ((VideoRequestView) screen).onCallCancelled();
                }
                if (response.getStatusCode() == 400) {
                    if (CallSessionManager.getInstance().isConnected()) {
                        // endCall(false) sends no signal and only schedules a stop two seconds
                        // later. dropCall then disconnects at once and shows the dropped state.
                        endCall(false);
                    }
                    dropCall();
                }
            }
        });
    }

    private void bindCallListener(VideoSession session) {
        // Each callback maps a session event to a view state. onClear, onRefresh and onCancel also
        // stop the missed-call timer and disconnect if still connected.
        CallSessionManager.getInstance().start(session, new ProgressCallbacks() {
            @Override
            public void onShow() {
                if (CallSessionManager.getInstance().isConnected()) {
                    endCall(false);
                }

            }

            @Override
            public void onHide() {
                // The missed-call timer is stopped only when at least one signal is pending. An
                // empty list leaves it running.
                if (CallSessionManager.getInstance().getPendingSignals().size() > 0) {
                    stopMissedCallTimer();
                }
            }

            @Override
            public void onMessage(String message) {
                if (CallSessionManager.getInstance().isConnected()) {
                    endCall(false);
                }
                ((VideoRequestView) screen).onStatusMessage(message);
            }

            @Override
            public void onClear() {
                stopMissedCallTimer();
                if (CallSessionManager.getInstance().isConnected()) {
                    CallSessionManager.getInstance().disconnect();
                }
                ((VideoRequestView) screen).onCallCompleted();
            }

            @Override
            public void onRefresh() {
                stopMissedCallTimer();
                if (CallSessionManager.getInstance().isConnected()) {
                    CallSessionManager.getInstance().disconnect();
                }
                ((VideoRequestView) screen).onMissedCall();
            }

            @Override
            public void onEmpty() {
                ((VideoRequestView) screen).onCallCancelled();
            }

            @Override
            public void onProgress(int progress) {
                ((VideoRequestView) screen).setSwapButtonText(progress);
            }

            @Override
            public void onCancel() {
                stopMissedCallTimer();
                if (CallSessionManager.getInstance().isConnected()) {
                    CallSessionManager.getInstance().disconnect();
                }
                ((VideoRequestView) screen).onCallDropped();
            }
        });
    }

    public void stopRinger() {
        RingerPlayer.stop();
    }

    public void endCall(boolean userFinished) {
        // Only a call the user finished sends the call-completed signal. Both paths stop the
        // session after 2000 ms.
        if (userFinished) {
            CallSessionManager.getInstance().sendSignal("call-completed");
        }
        stopSessionDelayed();
    }

    public void stopSessionDelayed() {
        // No reference to this runnable is kept, so a scheduled stop cannot be withdrawn and runs
        // even if the screen has gone.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                CallSessionManager.getInstance().stopSession();
            }
        }, 2000);
    }

    public void startMissedCallTimer() {
        AppLog.log(Log.DEBUG, "Opentokmanager", "startMissedCallTimer");
        // Any earlier pending expiry is removed first, so restarting the timer leaves exactly one
        // pending post.
        if (missedCallHandler != null) {
            missedCallHandler.removeCallbacks(missedCallTimerTask);
        }

        missedCallHandler = new Handler();
        missedCallTimerTask = new Runnable() {
            @Override
            public void run() {
                EventLogger.getInstance().log(EventCategory.WebRTCEvent, getString(R.string.log_call_missed_timer_expired), true);
                // On expiry the server is told the call was missed, with an empty location. A
                // success response is read by handleMissedCallStatus; a failure shows the
                // missed-call state directly.
                serviceHolder.videoCall.updateVideoCall(new LocationRecord().toLocationJson(VideoRequestController.this), RequestStatus.missed, new ApiListener() {
                    @Override
                    public void onSuccess(ApiError response) {
                        handleMissedCallStatus(response);
                    }

                    @Override
                    public void onFailure(ApiError response) {
                        ((VideoRequestView) screen).onMissedCall();
                    }
                });
            }
        };
        // The timeout is 50 seconds, converted to milliseconds by DateUtils for postDelayed.
        missedCallHandler.postDelayed(missedCallTimerTask, DateUtils.secondsToMillis(50));
    }

    public void dropCall() {
        AppLog.log(Log.DEBUG, "WebRTCManager", "onSomethingWrongHappened");
        CallSessionManager.getInstance().disconnect();
        ((VideoRequestView) screen).onCallDropped();
    }

    public void stopMissedCallTimer() {
        AppLog.log(Log.DEBUG, "WebRTCManager", "stopMissedCallTimer");
        // Before the timer has ever started, the handler is null and this does nothing. Removing a
        // task that has already run is harmless.
        if (missedCallHandler == null) {
            return;
        }
        missedCallHandler.removeCallbacks(missedCallTimerTask);
    }

    private void acquireWakeLock() {
        PowerManager mPowerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // Any earlier lock is released before a new one is made, so repeated keepAwake calls hold
        // only one. The flags keep the screen fully on and turn it on when acquired.
        if (mWakeLock != null) mWakeLock.release();
        mWakeLock = mPowerManager.newWakeLock(
                PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        mWakeLock.acquire();
    }

    public void showConnectedView() {
        ((VideoRequestView) screen).showConnectedView();
    }

    public void showCallCompleted() {
        ((VideoRequestView) screen).onCallCompleted();
    }

    public void openTabsAfterCall(TimedRecord callRecord) {
        // Unlike openTabs, this passes the call record and is_call_ended=true and does not finish
        // this screen.
        Intent intent = new Intent(this, TabController.class);
        intent.putExtra("video_call", callRecord);
        intent.putExtra("is_call_ended", true);
        startActivity(intent);
    }

    public void openTabs() {
        startActivity(new Intent(this, TabController.class));
        finish();
    }

    public void showActionBar() {
        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.show();
        }
    }

    @Override
    protected String getAppName() {
        return getString(R.string.video_call);
    }

    @Override
    public String getScreenName() {
        return "VideoRequestController";
    }

    private void handleMissedCallStatus(ApiError apiError) {
        // The response data is cast to FieldResponseParser and its value parsed as JSON. When
        // parsing fails or there is no status field, nothing on screen changes. A status of
        // CANCELLED shows the cancelled state, and any other value shows a missed call.
        FieldResponseParser serverResponse = (FieldResponseParser) apiError.getData();
        JsonObject json = JsonUtils.parseObject(serverResponse.getValue());
        if (json != null && json.get("status") != null) {
            EventLogger.getInstance().log(EventCategory.WebRTCEvent, getString(R.string.log_call_missed), (getString(R.string.response) + json.get("status").getAsString()));
            if (json.get("status").getAsString().equals("CANCELLED")) {
                ((VideoRequestView) screen).onCallCancelled();
            } else {
                ((VideoRequestView) screen).onMissedCall();
            }
        }
    }

    @Override
    protected boolean shouldHideActionBar() {
        return true;
    }

    /**
     * Left empty so the Back button cannot leave an active call screen.
     */
    @Override
    public void onBackPressed() {
    }

    // Returns whether the call screen may start; the flag is cleared once it is used
    public boolean isLaunchAllowed() {
        // Both callbacks open the tabs screen, whether permissions were denied or granted, but
        // only if the controller flag is no longer valid by then.
        PermissionHelper mPermissionHelper = new PermissionHelper(this, new PermissionCallbacks() {
            @Override
            public void onPermissionDenied(String s) {
                if (!SessionManager.getInstance().isVideoControllerValid()) {
                    openTabs();
                }
            }

            @Override
            public void onPermissionsGranted() {
                if (!SessionManager.getInstance().isVideoControllerValid()) {
                    openTabs();
                }
            }
        });
        // Read once: when true it is cleared, so the first call returns true and later calls
        // return false until the flag is set again.
        boolean isValidController = SessionManager.getInstance().isVideoControllerValid();
        if (isValidController) {
            SessionManager.getInstance().setVideoControllerValid(false);
        }
        return isValidController;
    }

    /**
     * A chained helper in which each step calls one outer method and returns itself. startSession
     * binds whatever setSession stored, so setSession must come first or a null session is bound.
     */
    public class CallStarter {
        private VideoSession session;

        public CallStarter setSession(VideoSession session) {
            this.session = session;

            return this;
        }

        public CallStarter startSession() {
            bindCallListener(session);

            return this;
        }

        public CallStarter configureAudio() {
            startRinger();

            return this;
        }

        public CallStarter keepAwake() {
            acquireWakeLock();

            return this;
        }

        public CallStarter connectDefault() {
            startCall(RequestStatus.None);

            return this;
        }

        public CallStarter startMissedTimer() {
            startMissedCallTimer();

            return this;
        }
    }

    @Override
    protected void onPause() {
        // Pauses the current session, if any, before the activity pauses.
        if (CallSessionManager.getSession() != null) {
            CallSessionManager.getSession().onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Resumes the current session, if any, before the base class resumes the activity.
        if (CallSessionManager.getSession() != null) {
            CallSessionManager.getSession().onResume();
        }
        super.onResume();
    }
}
