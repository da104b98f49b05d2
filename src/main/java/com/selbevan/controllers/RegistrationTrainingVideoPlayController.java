package com.selbevan.controllers;

import com.selbevan.views.BaseLayoutView;
import com.selbevan.views.VideoPlayView;
import com.tenpearls.android.base.activity.BaseActivity;

/**
 * Training video in the four-step flow, shown between the photo and the recording.
 */
public class RegistrationTrainingVideoPlayController extends BaseController {

    @Override
    public BaseLayoutView createScreen(BaseActivity activity) {
        return new VideoPlayView(this);
    }

    // Start: on to the enrolment video recording
    public void openVideoRecording() {
        openActivity(RegistrationVideoRecordingController.class);
        // Finishing keeps the video out of the back stack.
        finish();
    }

    // the X button
    public void cancelRegistration() {
        logout();
    }

    @Override
    protected boolean shouldHideActionBar() {
        return true;
    }

    @Override
    public String getScreenName() {
        return "RegistrationTrainingVideoPlayController";
    }
}
