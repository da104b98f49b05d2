package com.selbevan.checkin;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.FaceDetector;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.JsonObject;
import com.selbevan.TestSupport;
import com.selbevan.controllers.CheckInController;
import com.selbevan.controllers.CheckInRecordingController;
import com.selbevan.controllers.CheckinTrainingVideoController;
import com.selbevan.controllers.LoginController;
import com.selbevan.controllers.TabController;
import com.selbevan.data.CheckInData;
import com.selbevan.data.UserProfile;
import com.selbevan.database.CheckInDao;
import com.selbevan.helpers.FaceDetectionHelper;
import com.selbevan.network.ApiRequest;
import com.selbevan.prod.R;
import com.selbevan.services.background.LocalWorkerService;
import com.selbevan.util.BitmapUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Date;

import backend.State;

import static com.selbevan.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Check-ins from the tabs against the backend stand-in: scheduled, missed, voluntary with its offline queue. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {CheckInFlowTest.Microphone.class, CheckInFlowTest.SkinFaceDetector.class, CheckInFlowTest.ContainerProbe.class})
public class CheckInFlowTest {

    // One backend state serves every test, hence the clean-up in setUp.
    private static final State STATE = TestSupport.BACKEND.state();
    // FACE passes SkinFaceDetector (red 224 > 150, 224 > 172 + 20, green 172 > blue 105); WALL
    // fails it, as red 128 is not above 150.
    private static final int FACE = 0xFFE0AC69, WALL = 0xFF808080;
    private Application app;
    private ActivityController<TabController> tabs;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera 0 is registered as front-facing.
        ShadowCamera.addCameraInfo(0, front);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        located();
        synchronized (STATE) {
            // Check-ins left open by earlier tests are closed as missed, so only the one a test
            // schedules is due.
            for (State.Checkin c : STATE.checkins) if (c.isOpen()) c.state = "MISSED";
            STATE.questionnairePending = false;
        }
    }

    @Test
    public void scheduledCheckInSendsLocationPicturesAndAudio() throws Exception {
        State.Checkin due = STATE.scheduleCheckin(0, 900, "scheduled");
        login();
        CheckInController checkIn = open(CheckInController.class);
        boolean alarm = false;
        // Drains every started service, checking that one of them was the audible alarm.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) alarm |= i.getComponent().getClassName().endsWith("AudibleAlarmService");
        assertTrue(alarm);
        checkIn.findViewById(R.id.checkin_button).performClick();
        // located() always returns true. Inside a condition it feeds a fresh fix on every round
        // without changing the result.
        waitFor(() -> located() && due.state.equals("STARTED"));
        assertTrue(due.startBody.has("location"));

        CheckInRecordingController recording = record(open(CheckinTrainingVideoController.class), FACE);
        assertEquals(due.audioCode, ((TextView) recording.findViewById(R.id.txtAudioNumbers)).getText().toString());
        View submit = recording.findViewById(R.id.btnSubmit);
        assertTrue(submit.isEnabled());
        submit.performClick();
        waitFor(() -> located() && due.state.equals("COMPLETED"));
        assertTrue(due.endBody.getAsJsonArray("pictures").size() > 0);
        assertFalse(due.endBody.get("audio").getAsString().isEmpty());
        assertTrue(due.endBody.has("location"));
        assertTrue(shows(open(TabController.class), app.getString(R.string.checkin_complete)));
    }

    @Test
    public void timerReachingTheLimitMarksTheCheckInMissed() {
        State.Checkin due = STATE.scheduleCheckin(0, 30, "scheduled");
        login();
        open(CheckInController.class);
        idle(31);
        waitFor(() -> located() && due.state.equals("MISSED"));
        assertTrue(open(TabController.class).getIntent().getBooleanExtra("is_checked_in_missed", false));
        assertTrue(shows(tabs.get(), app.getString(R.string.checkin_missed)));
    }

    @Test
    public void voluntaryCheckInIsQueuedOfflineThenUploaded() throws Exception {
        login().findViewById(R.id.button_voluntary_checkin).performClick();
        waitFor(() -> located() && shadowOf(app).peekNextStartedActivity() != null);
        CheckInRecordingController recording = record(open(CheckinTrainingVideoController.class), FACE);
        String url = ReflectionHelpers.getStaticField(ApiRequest.class, "baseUrl"); // then offline
        // A port from a closed ServerSocket has no listener, so every request is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            ReflectionHelpers.setStaticField(ApiRequest.class, "baseUrl", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        recording.findViewById(R.id.btnSubmit).performClick();
        waitFor(() -> located() && CheckInDao.getInstance().getTotalCount() == 1);
        open(TabController.class);
        // The send_voluntary_cache workers run each round; the stored check-in must be marked
        // offline.
        waitFor(() -> sendStoredCheckIns() && stored().get("is_offline").getAsInt() == 1);
        String reference = stored().get("reference_id").getAsString();
        ReflectionHelpers.setStaticField(ApiRequest.class, "baseUrl", url);
        // With the URL restored, the next minute poll lets the stored check-in go.
        idle(61);
        waitFor(() -> sendStoredCheckIns() && CheckInDao.getInstance().getTotalCount() == 0);
        idle(61); // a later poll starts no second voluntary check-in
        // Each remaining activity start is drained after a fresh fix and must not be the training
        // video.
        for (Intent i; located() && (i = shadowOf(app).getNextStartedActivity()) != null; )
            assertFalse(String.valueOf(i.getComponent()).contains(CheckinTrainingVideoController.class.getName()));
        JsonObject sent = STATE.offlineCheckins.stream().filter(o -> o.get("reference_id").getAsString().equals(reference)).findFirst().get();
        assertEquals("1", sent.get("checkin_type").getAsString());
        assertTrue(sent.getAsJsonArray("pictures").size() > 0);
        assertFalse(sent.get("audio").getAsString().isEmpty());
    }

    @Test
    public void recordingWithoutFaceOrAudioKeepsSubmitDisabled() {
        State.Checkin due = STATE.scheduleCheckin(0, 900, "scheduled");
        login();
        CheckInController checkIn = open(CheckInController.class);
        checkIn.findViewById(R.id.checkin_button).performClick();
        waitFor(() -> located() && shadowOf(app).peekNextStartedActivity() != null);
        // A static flag on the shadow, reset in finally so later tests record sound again.
        Microphone.silent = true;
        try {
            CheckInRecordingController recording = record(open(CheckinTrainingVideoController.class), WALL);
            assertFalse(recording.findViewById(R.id.btnSubmit).isEnabled());
            // Nothing was submitted, so the check-in stays started.
            assertEquals("STARTED", due.state);
        } finally {
            Microphone.silent = false;
        }
    }

    // a check-in reported to a profile with no check-in dates nor status yet sets its status
    @Test
    public void checkInEventSetsTheStatusOfAProfileWithoutOne() {
        CheckInData event = new CheckInData();
        event.setLastCheckIn(new Date());
        UserProfile profile = new UserProfile();
        profile.applyCheckinEvent(event);
        assertEquals("Completed", profile.getCheckinStatus().getCheckinStatus());
    }

    // a picture that cannot be decoded is passed over, the others are still searched for a face
    @Test
    public void faceDetectionPassesOverAPictureThatCannotBeDecoded() {
        Bitmap face = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        face.eraseColor(FACE);
        SparseArray<byte[]> pictures = new SparseArray<>();
        pictures.put(0, new byte[]{1, 2, 3});
        pictures.put(1, BitmapUtils.toByteArray(face));
        assertEquals(1, new FaceDetectionHelper().detectFaces(app, pictures).size());
    }

    private TabController login() {
        LoginController login = Robolectric.buildActivity(LoginController.class).setup().get();
        idle(1);
        while (shadowOf(app).getNextStartedActivity() != null) ;
        login.login(STATE.user.get("pin").getAsString(), STATE.user.get("phone_number").getAsString());
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        tabs = Robolectric.buildActivity(TabController.class, nextIntent(TabController.class)).setup();
        idle(61); // the tabs poll GET checkin every minute
        return tabs.get();
    }

    // the next screen the app opens; the tabs come back to the front with the new intent
    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Class<T> type) {
        Intent intent = nextIntent(type);
        // The tabs already exist, so the intent goes to the same controller as a new intent
        // instead of building a second one.
        if (type == TabController.class) return (T) tabs.newIntent(intent).get();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private Intent nextIntent(Class<?> type) {
        Intent intent;
        do {
            // Intents without a component are skipped. The first explicit one must name the
            // expected class.
            waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
            intent = shadowOf(app).getNextStartedActivity();
        } while (intent.getComponent() == null); // settings screens the app offers
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    // the training video plays to its end, then the recording screen films the given scene for 11 seconds
    private CheckInRecordingController record(CheckinTrainingVideoController training, int scene) {
        VideoView video = training.findViewById(R.id.videoView);
        // Reports completion with no player, as the video view would at the end of the video.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        CheckInRecordingController recording = open(CheckInRecordingController.class);
        // The camera comes from the camera fragment's field "camera".
        Camera camera = ReflectionHelpers.getField(recording.getFragmentManager().findFragmentById(R.id.fragmentCamera), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A single preview frame of the scene is delivered before the recording time runs.
        shadowOf(camera).invokePreviewCallback(frame(scene, size.width, size.height));
        // 12 s of looper time covers the 11 s recording with a second to spare.
        idle(12);
        waitFor(() -> recording.findViewById(R.id.layoutButtons).getVisibility() == View.VISIBLE);
        waitFor(() -> recording.getFragmentManager().findFragmentById(R.id.fragmentCamera).isHidden()); // the review hides the camera
        return recording;
    }

    // NV21 frame: a disc of the scene colour on a dark background
    private static byte[] frame(int scene, int width, int height) {
        // The Y plane of width*height bytes is followed by interleaved chroma at half resolution.
        // 640x480 gives 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The disc is centred, with a radius of a third of the height.
                boolean inside = Math.hypot(x - width / 2.0, y - height / 2.0) < height / 3.0;
                int c = inside ? scene : Color.BLACK;
                int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                // BT.601 limited-range coefficients: black gives Y 16 and chroma 128.
                nv21[y * width + x] = (byte) (16 + (66 * r + 129 * g + 25 * b) / 256);
                // x & ~1 rounds down to even, so each 2x2 block shares one chroma pair. NV21 puts
                // V before U.
                int uv = width * height + (y / 2) * width + (x & ~1);
                nv21[uv] = (byte) (128 + (112 * r - 94 * g - 18 * b) / 256);
                nv21[uv + 1] = (byte) (128 + (-38 * r - 74 * g + 112 * b) / 256);
            }
        }
        return nv21;
    }

    // the device is at the check-in site: every pending location request gets this fix
    private boolean located() {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(24.35);
        fix.setLongitude(64.86);
        fix.setAccuracy(5);
        // Stamped with the wall clock and uptime of now, so the fix is current on both clocks.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(fix);
        return true;
    }

    private static JsonObject stored() {
        // Takes the first offline check-in in the built JSON; at least one must be stored.
        return CheckInDao.getInstance().buildOfflineCheckInsJson().get(0).getAsJsonObject();
    }

    // runs the send_voluntary_cache workers the app has started (services do not run by themselves here)
    private boolean sendStoredCheckIns() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // Other started services are dropped from the queue here. startCommand(0, 1) means no
            // flags and start id 1.
            if ("send_voluntary_cache".equals(i.getAction())) Robolectric.buildService(LocalWorkerService.class, i).create().startCommand(0, 1);
        }
        // Always true, so it can lead an && inside a waitFor condition.
        return true;
    }

    private static void idle(int seconds) {
        // Advances the main looper's clock by that many seconds, running whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static boolean shows(Activity activity, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        return shows(activity.getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        // isShown needs the view and every ancestor visible; contentEquals compares the text
        // whatever CharSequence holds it.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The microphone: a level while recording, and on stop an 8 s recording in the output file (none when silent). */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        static boolean silent;

        @Implementation
        protected int getMaxAmplitude() {
            // The level is 3000 while recording and 0 when silent.
            return silent ? 0 : 3000;
        }

        @Implementation
        protected void stop() {
            super.stop();
            try {
                // Files.copy without options throws if the output file already exists, so it must
                // not have been created yet.
                if (!silent) Files.copy(Paths.get("src/test/data/checkin-tone.3gp"), Paths.get(getOutputPath()));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The platform face detector's native part is missing here: a face is a skin-toned centre of the picture. */
    @Implements(FaceDetector.class)
    public static class SkinFaceDetector {
        @Implementation
        protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
            // Only the centre pixel is judged: FACE (224, 172, 105) gives one face, WALL none.
            int c = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            return Color.red(c) > 150 && Color.red(c) > Color.green(c) + 20 && Color.green(c) > Color.blue(c) ? 1 : 0;
        }
    }

    /** The platform metadata retriever's native part is missing here: reads an MP4/3GP file's duration and audio track. */
    @Implements(MediaMetadataRetriever.class)
    public static class ContainerProbe {
        private File file;

        @Implementation
        protected void setDataSource(Context context, Uri uri) {
            file = new File(uri.getPath());
        }

        @Implementation
        protected String extractMetadata(int key) throws Exception {
            byte[] data = Files.readAllBytes(file.toPath());
            // Latin-1 maps each byte to one char, so string indexes equal file offsets.
            String boxes = new String(data, "ISO-8859-1");
            if (key == MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) {
                int hdlr = boxes.indexOf("hdlr");
                // In ISO base media files, handler_type sits 12 bytes past "hdlr" (4 type, 4
                // version and flags, 4 pre_defined); "soun" marks an audio track.
                return hdlr > 0 && boxes.startsWith("soun", hdlr + 12) ? "yes" : null;
            }
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                // In a version-0 mvhd, timescale starts 16 bytes past "mvhd": 4 type, 4 version
                // and flags, 4 creation time, 4 modification time.
                in.seek(boxes.indexOf("mvhd") + 16);
                // Both fields are read as unsigned 32-bit values.
                long timescale = in.readInt() & 0xffffffffL, duration = in.readInt() & 0xffffffffL;
                // Gives milliseconds: duration 8000 at timescale 1000 returns "8000".
                return String.valueOf(duration * 1000 / timescale);
            }
        }
    }
}
