/*
 * Runs the check-in screen. It checks permissions on creation, and when the view calls
 * startCheckIn it gets a location and sends it to the check-in service, together with the current
 * check-in's start location, id and device info. After that it moves on to the training video. A
 * successful reply marks the shared check-in as Partial, stores the returned value as its audio
 * code and cancels scheduled alarms. The view's buttons are disabled while a check-in is in flight
 * and re-enabled on creation, on start or on error.
 */
package com.selbevan.controllers;

import android.content.Intent;
import android.os.Bundle;

import com.selbevan.SelbevanApplication;
import com.selbevan.callbacks.ApiListener;
import com.selbevan.callbacks.ResponseHandler;
import com.selbevan.callbacks.PermissionCallbacks;
import com.selbevan.data.LocationRecord;
import com.selbevan.helpers.AlarmScheduler;
import com.selbevan.helpers.PermissionHelper;
import com.selbevan.managers.LocationTracker;
import com.selbevan.prod.R;
import com.selbevan.services.location.LocationPayload;
import com.selbevan.services.parsers.FieldResponseParser;
import com.selbevan.session.SessionManager;
import com.selbevan.types.AppConstants;
import com.selbevan.util.DeviceUtils;
import com.selbevan.util.Utils;
import com.selbevan.views.BaseLayoutView;
import com.selbevan.views.CheckInView;
import com.tenpearls.android.base.activity.BaseActivity;
import com.tenpearls.android.network.ApiError;

public class CheckInController extends BaseController {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkPermissions();
        ((CheckInView) screen).enableButtons();
    }


    /**
     * Both permission callbacks close this screen only when the session's check-in flag is false,
     * and on grant the flag is set to true first. The flag is cleared after the helper is built,
     * so a later callback finds it false unless something else has set it in the meantime.
     */
    private void checkPermissions() {
        new PermissionHelper(this, new PermissionCallbacks() {
            @Override
            public void onPermissionDenied(String message) {
                if (!SessionManager.getInstance().isCheckinControllerValid())
                    finish();
            }

            @Override
            public void onPermissionsGranted() {
                if (!SessionManager.getInstance().isCheckinControllerValid()) {
                    SessionManager.getInstance().setCheckinControllerValid(true);
                    finish();
                }
            }
        });
        SessionManager.getInstance().setCheckinControllerValid(false);
    }

    @Override
    public BaseLayoutView createScreen(BaseActivity activity) {
        return new CheckInView(activity, true);
    }

    /**
     * Disabling the buttons first stops a second tap from starting a parallel check-in. They come
     * back through onPrepareError or onStart.
     */
    public void startCheckIn() {
        ((CheckInView) screen).disableButtons();
        locateAndStartCheckIn();
    }

    @Override
    protected void onResume() {
        super.onResume();

        ((CheckInView) screen).registerCheckInListener();
    }

    @Override
    protected String getAppName() {
        return getResources().getString(R.string.checkin);
    }

    /**
     * Also called when the check-in request fails (see submitCheckIn), so the buttons are usable
     * again for a retry.
     */
    @Override
    protected void onPrepareError() {
        super.onPrepareError();
        ((CheckInView) screen).enableButtons();
    }

    private void locateAndStartCheckIn() {
        showMessage(getString(R.string.loader_searching_for_gps));
        // On an emulator or with a pending update a fixed location is used instead of GPS
        if (Utils.isEmulator() || SessionManager.getInstance().isPendingUpdate()) {
            // Progress is hidden and a record tagged FAKE_PROVIDER is submitted at once, without
            // waiting for LocationTracker.
            hideProgress();
            LocationRecord loc = new LocationRecord();
            loc.setProvider(AppConstants.LocationProvider.FAKE_PROVIDER.toString());
            loc.setLatitude(24.3495);
            loc.setLongitude(64.8575);
            submitCheckIn(loc);
        } else {
            // A loaded record is submitted after progress is hidden. A location error goes to
            // handleLocationError, and no check-in is sent.
            LocationTracker.getInstance().startListening(true, new ResponseHandler() {

                @Override
                public void onLocationLoaded(LocationRecord data) {
                    hideProgress();
                    submitCheckIn(data);
                }

                @Override
                public void onError(String message, AppConstants.LocationError error) {
                    handleLocationError(error);
                }
            });
        }
    }

    /**
     * The payload combines the start location and check-in id held by the application-wide
     * check-in with the newly obtained location.
     */
    private void submitCheckIn(LocationRecord loc) {
        showMessage(getString(R.string.loader_initializing_checkin));
        LocationPayload payload = new LocationPayload();
        payload.setStartLocation(SelbevanApplication.getInstance().getCheckIn().getStartLocation());
        payload.setCode(SelbevanApplication.getInstance().getCheckIn().getCheckInId());
        payload.setLocation(loc);
        payload.setDeviceInfo(DeviceUtils.getDeviceInfo(this));
        serviceHolder.checkin.startCheckin(payload, new ApiListener() {
            @Override
            public void onSuccess(ApiError data) {
                onCheckInResponse(data);
            }

            @Override
            public void onFailure(ApiError error) {
                // The buttons are re-enabled before the error is handled. The generic onApiError
                // runs only when handleCheckInError returns false for the status code.
                onPrepareError();
                if (!handleCheckInError(error.getStatusCode())) {
                    onApiError(error);
                }
            }
        });
    }

    /**
     * The reply's data is cast to FieldResponseParser, and its value becomes the check-in's audio
     * code. The status moves to Partial before the screen changes.
     */
    private void onCheckInResponse(ApiError data) {
        SelbevanApplication.getInstance().getCheckIn().setStatus(AppConstants.CheckInStage.Partial);
        hideProgress();
        FieldResponseParser response = (FieldResponseParser) data.getData();
        String token = response.getValue();
        SelbevanApplication.getInstance().getCheckIn().setAudioCode(token);
        AlarmScheduler.getInstance().cancelAlarms();
        openTrainingVideo();

    }

    protected void openTrainingVideo() {

        startActivity(new Intent(this, CheckinTrainingVideoController.class));
        // Finishing removes this screen, so backing out of the video does not return to check-in.
        finish();
    }

    /**
     * The empty override ignores the back button, so back presses do not leave this screen mid
     * check-in.
     */
    @Override
    public void onBackPressed()
    {
    }

    /**
     * The buttons are re-enabled each time the activity becomes visible again, for example after a
     * disabled state left over from an earlier attempt.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ((CheckInView) screen).enableButtons();
    }

    @Override
    protected boolean shouldHideActionBar() {
        return false;
    }

    @Override
    public String getScreenName() {
        return "CheckInController";
    }
}
