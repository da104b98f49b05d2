package com.selbevan.registration;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.FaceDetector;
import android.media.MediaRecorder;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.VideoView;

import com.google.gson.JsonObject;
import com.selbevan.TestSupport;
import com.selbevan.controllers.LoginController;
import com.selbevan.controllers.RegistrationController;
import com.selbevan.controllers.RegistrationTrainingVideoPlayController;
import com.selbevan.controllers.RegistrationVideoRecordingController;
import com.selbevan.controllers.TabController;
import com.selbevan.controllers.TermsController;
import com.selbevan.fragments.CameraFragment;
import com.selbevan.managers.FileStorageManager;
import com.selbevan.prod.R;
import com.selbevan.session.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import backend.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3, 4, 4b, 4c: a new user accepts the terms, has a photo taken and, in the four-step flow, records the enrolment video. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegistrationFlowTest {

    /** The test's own stand-in for the device's face detector (its native code is absent here): a face in every picture. */
    @Implements(FaceDetector.class)
    public static class FaceInPicture {
        /**
         * An empty constructor, so nothing native is set up.
         */
        @Implementation
        protected void __constructor__(int width, int height, int maxFaces) {
        }

        @Implementation
        protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
            // Reports one face without filling the faces array.
            return 1;
        }
    }

    private final State state = TestSupport.BACKEND.state();

    @Before
    public void newUser() throws Exception {
        TestSupport.grantPermissions();
        // The back camera is id 0 and the front is id 1. The front camera is opened below as 1.
        Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        synchronized (state) {
            // An unregistered user is sent to the terms after login. The shared state is restored
            // in registeredUser.
            state.registered = false;
        }
    }

    @After
    public void registeredUser() {
        TestSupport.signOut();
        synchronized (state) {
            // Restores the registered user without the four-step flow for the tests that follow.
            state.registered = true;
            state.user.addProperty("fr_enabled", false);
        }
    }

    @Test
    @Config(shadows = FaceInPicture.class)
    public void termsAcceptedAndPhotoSubmittedLeadToTabs() {
        TermsController terms = logIn();
        WebView page = terms.findViewById(R.id.termsWebview);
        assertEquals("https://www.terms.example/app-terms/en-us/", shadowOf(page).getLastLoadedUrl());
        // Accepting stays disabled until the terms page has loaded.
        assertFalse(terms.findViewById(R.id.acceptTerms).isEnabled());
        shadowOf(page).performSuccessfulPageLoadClientCallbacks();
        terms.findViewById(R.id.acceptTerms).performClick();
        terms.findViewById(R.id.btnAccept).performClick();

        RegistrationController registration = next(RegistrationController.class);
        takePhoto(registration);
        int before = registrations();
        registration.findViewById(R.id.btnSubmit).performClick();
        next(TabController.class);
        // "/9j/" is how a Base64 JPEG begins, so the body starts with a pictures list holding the
        // photo.
        assertTrue(sent(before).get("body").getAsString().startsWith("{\"pictures\":[\"/9j/"));
        assertTrue(SessionManager.getInstance().getUser().isRegistered());
    }

    @Test
    @Config(shadows = FaceInPicture.class)
    public void enrolmentVideoIsRecordedAndSentInTheFourStepFlow() throws Exception {
        synchronized (state) {
            // fr_enabled selects the four-step flow with the training and enrolment videos.
            state.user.addProperty("fr_enabled", true);
        }
        logIn();
        RegistrationController registration = Robolectric.buildActivity(RegistrationController.class).setup().get();
        takePhoto(registration);
        registration.findViewById(R.id.btnSubmit).performClick();

        RegistrationTrainingVideoPlayController training = next(RegistrationTrainingVideoPlayController.class);
        VideoView video = training.findViewById(R.id.videoView);
        // The video URI ends in the raw resource id of the overview video.
        assertTrue(shadowOf(video).getVideoURIString().endsWith("/" + R.raw.sections_overview));
        training.findViewById(R.id.btnStartTimer).performClick();

        // The front camera's high profile must exist before the recording screen opens. It is 15
        // s, MPEG-4 with H.264 at 2,000,000 bit/s and 30 fps, 640x480, and AAC at 96,000 bit/s,
        // 44,100 Hz, one channel.
        ShadowCamcorderProfile.addProfile(1, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(15,
                CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                2000000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        // These parameters are set before the recording screen opens the camera.
        Camera.Parameters front = Camera.open(1).getParameters();
        front.set("video-size-values", "1280x960");   // a video size the preview lacks
        RegistrationVideoRecordingController recording = next(RegistrationVideoRecordingController.class);
        // The preview must follow the profile's 640x480 and not the offered 1280x960 video size.
        assertEquals("640x480", front.get("preview-size"));
        // These bytes are 24 long, the video_size the upload must report.
        byte[] mp4 = "ftypmp42 enrolment video".getBytes();
        for (int take = 1; take <= 2; take++) {   // a take, then a retake on the camera opened again
            if (take == 2) recording.findViewById(R.id.btn_record_again).performClick();
            // Five seconds of main-looper time cover the countdown and the start of recording.
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);   // the countdown, then recording under the spinning ball
            MediaRecorder recorder = ReflectionHelpers.getField(recording.findViewById(R.id.view_recording), "mediaRecorder");
            // On the retake the camera has been opened again and must not be released.
            assertFalse(shadowOf(shadowOf(recorder).getCamera()).isReleased());
            // the device's recorder writes the video and reports its 15 s limit
            Files.write(new File(shadowOf(recorder).getOutputPath()).toPath(), mp4);
            // Reaching the maximum duration ends a take, and only then may Continue be enabled.
            shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
            assertTrue(recording.findViewById(R.id.btn_continue).isEnabled());
        }

        int before = registrations();
        recording.findViewById(R.id.btn_continue).performClick();
        next(TabController.class);
        JsonObject sent = sent(before);
        assertTrue(sent.get("fr_flow").getAsBoolean());
        // The retake overwrote the first take, so the size is still one take's 24 bytes.
        assertEquals(mp4.length, sent.get("video_size").getAsInt());
        // Here pictures is a JSON string holding the array, not an array in a body.
        assertTrue(sent.get("pictures").getAsString().startsWith("[\"/9j/"));
    }

    private static long storageThreads() {
        // Counts live threads by name only.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("StorageManagerThread")).count();
    }

    @Test
    public void videoFilesShareOneStorageThreadAndAreAllDeleted() {
        long threads = storageThreads();
        FileStorageManager videos = new FileStorageManager(RuntimeEnvironment.getApplication(), FileStorageManager.StorageType.VIDEOS);
        new FileStorageManager(RuntimeEnvironment.getApplication(), FileStorageManager.StorageType.VIDEOS);
        // Two managers of one type may add at most one thread.
        assertTrue(storageThreads() <= threads + 1);
        File saved = new File(videos.saveBytes(new byte[]{1, 2, 3}));
        // deleteFile with no argument must remove the saved file as well.
        assertTrue(videos.deleteFile());
        assertFalse(saved.exists());
    }

    @Test
    public void photoWithoutFaceKeepsSubmitDisabledAndXLogsOut() {
        logIn();
        RegistrationController registration = Robolectric.buildActivity(RegistrationController.class).setup().get();
        takePhoto(registration);
        // Without the FaceInPicture shadow no face is found, so Submit stays disabled and the
        // alert shows.
        assertFalse(registration.findViewById(R.id.btnSubmit).isEnabled());
        assertEquals(View.VISIBLE, registration.findViewById(R.id.faceDetectedAlert).getVisibility());

        registration.findViewById(R.id.btnCross).performClick();
        assertEquals(LoginController.class.getName(), shadowOf(registration).getNextStartedActivity().getComponent().getClassName());
        // The cross button ends the session as well as returning to login.
        assertNull(SessionManager.getInstance().getToken());
    }

    private TermsController logIn() {
        LoginController login = Robolectric.buildActivity(LoginController.class).setup().get();
        ((EditText) login.findViewById(R.id.txt_phone)).setText("555-555-0123");
        ((EditText) login.findViewById(R.id.txt_pin)).setText("2468");
        login.findViewById(R.id.btn_login).performClick();
        return next(TermsController.class);
    }

    // the front camera delivers a preview frame, the user taps Take Photo and the photo is shown
    private static void takePhoto(RegistrationController registration) {
        CameraFragment fragment = (CameraFragment) registration.getFragmentManager().findFragmentById(R.id.fragmentCamera);
        Camera camera = ReflectionHelpers.getField(fragment, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An NV21 frame needs 12 bits per pixel. For 640x480 that is 640 × 480 × 3 / 2 = 460,800
        // bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int i = 0; i < frame.length; i++) frame[i] = (byte) (i % 251);
        shadowOf(camera).invokePreviewCallback(frame);
        registration.findViewById(R.id.btnTakePhoto).performClick();
        TestSupport.waitFor(() -> registration.findViewById(R.id.capturedImage).getVisibility() == View.VISIBLE);
    }

    private static <T extends Activity> T next(Class<T> type) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Peek waits without taking the intent, which the next line takes.
        TestSupport.waitFor(() -> app.peekNextStartedActivity() != null);
        Intent started = app.getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    private int registrations() {
        // Reads go under the state lock because the backend's threads write to it.
        synchronized (state) {
            return state.registrations.size();
        }
    }

    private JsonObject sent(int index) {
        synchronized (state) {
            return state.registrations.get(index);
        }
    }
}
