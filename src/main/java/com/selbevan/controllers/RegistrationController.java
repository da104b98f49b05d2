package com.selbevan.controllers;

import android.os.Build;
import android.util.Base64;
import android.util.SparseArray;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.selbevan.callbacks.ApiListener;
import com.selbevan.callbacks.PagesListener;
import com.selbevan.helpers.FaceDetectionHelper;
import com.selbevan.session.SessionManager;
import com.selbevan.util.BitmapUtils;
import com.selbevan.views.BaseLayoutView;
import com.selbevan.views.RegistrationView;
import com.tenpearls.android.base.activity.BaseActivity;
import com.tenpearls.android.network.ApiError;

import java.io.File;

/**
 * Registration photo: capture, face check, then either register at once or hand the photo on to
 * the video steps.
 */
public class RegistrationController extends BaseController implements PagesListener {

    // the photo as a json array of base64 JPEGs, sent with the enrolment video in the four-step flow
    static String pictures;

    private byte[] capturedImage;
    private boolean faceFound;

    @Override
    public BaseLayoutView createScreen(BaseActivity activity) {
        return new RegistrationView(this);
    }

    // the X button
    public void cancelRegistration() {
        logout();
    }

    // the four-step flow: the photo is followed by the face-recognition training video and recording
    public boolean isFaceRecognitionFlow() {
        return SessionManager.getInstance().getUser().isFrEnabled();
    }

    // Submit (or Next in the four-step flow)
    public void submitPhoto() {
        // Needs capturedImage to be set, as it is once a photo was captured and checked.
        JsonArray images = new JsonArray();
        // NO_WRAP keeps the base64 text free of line breaks inside the JSON string.
        images.add(Base64.encodeToString(capturedImage, Base64.NO_WRAP));
        if (isFaceRecognitionFlow()) {
            // Kept in a static field because the following steps are separate activities. The
            // recording screen sends it with the video.
            pictures = images.toString();
            openActivity(RegistrationTrainingVideoPlayController.class);
            finish();
            return;
        }
        JsonObject body = new JsonObject();
        body.add("pictures", images);
        showMessage("");
        serviceHolder.user.registerUser(body.toString(), onRegistered(this));
    }

    // the server has registered the user: on to the tabs
    static ApiListener onRegistered(final BaseController controller) {
        return new ApiListener() {
            @Override
            public void onSuccess(ApiError result) {
                controller.hideProgress();
                // The local user is marked registered and synced before the tabs open.
                SessionManager.getInstance().getUser().setRegistered(true);
                SessionManager.getInstance().syncUser();
                controller.openActivity(TabController.class);
                controller.finish();
            }

            @Override
            public void onFailure(ApiError error) {
                controller.onApiError(error);
            }
        };
    }

    // the view passes null: the camera fragment has written the picture into files/recorded
    public void onImageCaptured(byte[] data) {
        SparseArray<byte[]> images = new SparseArray<>();
        // Only the first file listed is used.
        File[] files = new File(getFilesDir(), "recorded").listFiles();
        if (files != null && files.length > 0) {
            // Nexus 6 models get a 90 degree rotation, all others 270.
            int rotation = Build.MODEL.toLowerCase().contains("nexus 6") ? 90 : 270;
            capturedImage = BitmapUtils.loadRotatedImage(files[0], BitmapUtils.Orientation.VERTICAL, rotation);
        }
        // When no picture is on disk, the previous photo, if any, is checked again.
        if (capturedImage != null) images.put(0, capturedImage);
        // This controller is the listener, so the result arrives in onPagesLoaded.
        new FaceDetectionHelper().detectFacesAsync(this, images, this);
    }

    @Override
    public void onPagesLoaded(SparseArray<byte[]> faces) {
        // Any detected face counts. The photo is shown either way.
        faceFound = faces.size() > 0;
        ((RegistrationView) screen).showCapturedPhoto();
    }

    // Retake: the view shows the camera again
    public void retakePhoto() {
        // Clearing both keeps Submit off until a new photo passes the face check.
        capturedImage = null;
        faceFound = false;
    }

    // a face was found in the photo, which enables Submit
    public boolean isFaceFound() {
        return faceFound;
    }

    // the captured JPEG
    public byte[] getCapturedImage() {
        return capturedImage;
    }

    @Override
    protected boolean shouldHideActionBar() {
        return true;
    }

    @Override
    public String getScreenName() {
        return "RegistrationController";
    }
}
