package com.selbevan.controllers;

import com.selbevan.views.BaseLayoutView;
import com.selbevan.views.RegistrationVideoRecordingView;
import com.tenpearls.android.base.activity.BaseActivity;

import java.io.File;
import java.io.FileNotFoundException;

public class RegistrationVideoRecordingController extends BaseController {

    @Override
    public BaseLayoutView createScreen(BaseActivity activity) {
        return new RegistrationVideoRecordingView(this);
    }

    @Override
    protected void onPause() {
        // The recording view is reset every time this screen pauses.
        super.onPause();
        ((RegistrationVideoRecordingView) screen).reset();
    }

    // Record again: the last recording released the camera, the preview opens it again
    public void recordAgain() {
        ((RegistrationVideoRecordingView) screen).getRecordingView().startPreview();
    }

    // Continue: the photo and the enrolment video go to the server
    public void submitVideo(File video) throws FileNotFoundException {
        // A missing or non-file video is refused before any request. The message is its path, or
        // "null".
        if (video == null || !video.isFile()) throw new FileNotFoundException(String.valueOf(video));
        showMessage("");
        // The photo kept by the photo step goes with the video. Success leads to the tabs through
        // the shared listener.
        serviceHolder.user.registerUserWithVideo(RegistrationController.pictures, video, RegistrationController.onRegistered(this));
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
        return "RegistrationVideoRecordingController";
    }
}
