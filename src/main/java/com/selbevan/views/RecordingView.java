package com.selbevan.views;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.selbevan.data.VideoSettings;
import com.selbevan.helpers.EventLogger;
import com.selbevan.managers.FileStorageManager;
import com.selbevan.prod.R;
import com.selbevan.session.SessionManager;
import com.selbevan.types.AppConstants;
import com.tenpearls.android.utils.AppLog;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * manages the video recording
 */
public class RecordingView extends SurfaceView implements MediaRecorder.OnInfoListener, SurfaceHolder.Callback {

    private boolean flashOn;
    private boolean recording;

    /**
     * the number of seconds remaining
     */
    private int secondsLeft;

    private Camera camera;
    private Timer timer;
    private int cameraId;
    private MediaRecorder mediaRecorder;
    private RecordingListener listener;

    private File outputFile;

    public RecordingView(Context context) {
        super(context);
        init();
    }

    public RecordingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecordingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public RecordingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init(){
        // Skips camera access when drawn in the layout editor.
        if (isInEditMode()) return;
        AppLog.log(Log.DEBUG, "RecordingView", "init() called " + this);
        getHolder().addCallback(this);
        // This runs from the constructor, before setListener can be called, so an open failure
        // here reaches only the logs.
        openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    //region CameraManagement
    /**
     * opens a camera with a given id and initiates a preview. if the camera can't be opened, a
     * RecordingListener.onCameraError() call on the listener is made
     *
     * @param id the camera to be opened
     */
    private void openCamera(int id) {
        // Stored first so a later reopen, the orientation lookup and the recording profile all use
        // this id.
        cameraId = id;
        // The old camera is released first, since a held camera cannot be opened again.
        if (camera != null) {
            stopPreview();
        }
        try {
            camera = Camera.open(id);
            if (camera != null) {
                this.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                configureCamera();
                startPreview();
                // Reapplies the stored flash state, so switching cameras keeps the torch on or
                // off.
                setFlashEnabled(flashOn);
                invalidate();
            } else {
                notifyFailure();
            }
        } catch (Exception e) {
            Log.e("RecordingView", e.toString());
            EventLogger.getInstance().log(AppConstants.EventCategory.Exception,"Error",e.getMessage());
            notifyFailure();
        }
    }

    private void notifyFailure(){
        if (listener == null) return;
        listener.onCameraError();
    }


    /**
     * returns the angle to be used to rotate into portrait mode
     *
     * @param invert true if the call is made from the preview, false if it's from the recorder
     * @return the rotation
     */
    private int getCameraOrientation(boolean invert) {
        int rotation;
        int degrees = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        rotation = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getRotation();
        // An unrecognised rotation leaves degrees at 0.
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int result;
        // Front camera: sensor and display angles add; sensor 270 at ROTATION_0 gives 270,
        // inverted to 90 for the preview and kept as 270 for the recorder.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            if (invert) {
                result = (360 - result) % 360;
            } else {
                result = result % 360;
            }
        } else {
            // Back camera: sensor 90 at ROTATION_90 gives (90 - 90 + 360) % 360 = 0; the +360
            // keeps the result non-negative.
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }

    /**
     * initializes the Camera object that will be used on preview / recording
     */
    private void configureCamera() {
        camera.setDisplayOrientation(getCameraOrientation(true));
        Camera.Parameters parameters = camera.getParameters();
        // The id is compared with the front facing constant; continuous video focus is set for any
        // other id.
        if (cameraId != Camera.CameraInfo.CAMERA_FACING_FRONT) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }

        camera.setParameters(parameters);
        configurePreviewSize();
    }

    /**
     * obtains the best preview size available for this device by looking for the 4:3 size with the
     * largest width in the supported sizes list
     */
    private void configurePreviewSize() {
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = chooseBestSize(camera.getParameters().getSupportedPreviewSizes());
        parameters.setPreviewSize(size.width, size.height);
        // Prefers the size the recorder will use, but only if the camera can also preview at it,
        // so preview and recording frames match.
        size = chooseBestSize(getSupportedSizes());
        if (parameters.getSupportedPreviewSizes().contains(size))
            parameters.setPreviewSize(size.width, size.height);
        camera.setParameters(parameters);
    }

    private Camera.Size chooseBestSize(List<Camera.Size> supportedSizes) {
        boolean correctRatio;
        boolean checkSize;
        Camera.Size result = null;
        for (Camera.Size size : supportedSizes) {
            // Integer division makes this a loose 4:3 test: 640x480 gives 160 == 160, and so does
            // 643x482.
            correctRatio = (size.width / 4) == (size.height / 3);
            int w = (result != null) ? result.width : -1;
            checkSize = size.width > w;
            if (correctRatio && checkSize) {
                result = size;
            }
        }
        if (result == null) {
            AppLog.log(Log.DEBUG, "RecordingView", "cannot find the best camera size");
            // With no 4:3 size the last listed size is used; an empty list throws here.
            return supportedSizes.get(supportedSizes.size() - 1);
        }
        return result;
    }

    /**
     * scales the height from the measured width using the aspect ratio of the camera preview
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            if (camera != null && camera.getParameters().getPreviewSize() != null) {
                Camera.Size size = camera.getParameters().getPreviewSize();
                // Preview 640x480 gives a ratio of 1.33, so a width of 300 yields a height spec of
                // 400 in the parent's height mode.
                float aspectRatio = (float) size.width / (float) size.height;
                int heightSpec = MeasureSpec.makeMeasureSpec((int) (MeasureSpec.getSize(widthMeasureSpec) * aspectRatio), MeasureSpec.getMode(heightMeasureSpec));
                super.onMeasure(widthMeasureSpec, heightSpec);
                return;
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview();
    }

    /**
     * keep the preview display synchronized with orientation changes
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Without a surface there is nothing to show the preview on.
        if (getHolder().getSurface() == null) {
            return;
        }
        // stopPreview releases the camera, so startPreview fails and reopens it through
        // openCamera, which recomputes the display orientation for the new rotation.
        stopPreview();
        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopPreview();
    }

    /**
     * starts the preview for the current camera
     */
    public void startPreview() {
        try {
            // On a null camera this throws and the catch reopens the camera; this is how a preview
            // resumes after stopPreview or a recording released it.
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
        } catch (Exception e) {
            Log.e("RecordingView", e.toString());
            if(camera == null) { // the camera was released: open it again
                openCamera(cameraId);
            }
        }
    }

    /**
     * stops the preview displayed by the current camera
     */
    public void stopPreview() {
        try {
            camera.stopPreview();
            if (camera != null)
                camera.release();
            camera = null;
        } catch (Exception e) {
            Log.e("RecordingView", e.toString());
        }
    }

    /**
     * switches the flash on or off depending of the passed parameter
     *
     * @param value the new state
     */
    public void setFlashEnabled(boolean value) {
        flashOn = value;
        // Throws if no camera is open; torch mode keeps the light on for the whole recording.
        Camera.Parameters parameters = camera.getParameters();
        String mode = value ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        parameters.setFlashMode(mode);
        camera.setParameters(parameters);
    }

    //endregion

    /**
     * returns the supported video sizes of the current camera, or its supported preview sizes
     * if no video sizes are reported
     * @return a list of supported sizes
     */
    private List<Camera.Size> getSupportedSizes() {
        // A null or empty video size list means the camera records at its preview sizes.
        if (camera.getParameters().getSupportedVideoSizes() == null ||
                camera.getParameters().getSupportedVideoSizes().size() <= 0) {
            return camera.getParameters().getSupportedPreviewSizes();
        }
        return camera.getParameters().getSupportedVideoSizes();
    }

    //region Video recording

    /**
     * releases the recorder and all resources allocated by it
     */
    private void releaseRecorder() {
        // Also releases the camera, so after every recording the camera stays null until the next
        // startPreview reopens it.
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (camera != null) {
            releaseCamera();
        }
    }

    /**
     * releases the camera and all its resources
     */
    public void releaseCamera() {
        try {
            camera.release();
            camera = null;
        } catch (Exception e) {
            EventLogger.getInstance().log(AppConstants.EventCategory.Exception,"Error","releaseCamera" + e.getMessage());
            Log.e("RecordingView", e.toString());
        }
    }


    //endregion

    /**
     * returns the next available file to record video
     * @return the ouput file
     */
    private File getOutputVideoFile(){
        FileStorageManager storageManager = new FileStorageManager(getContext(), FileStorageManager.StorageType.VIDEOS);
        String path = storageManager.getFilePath();
        return new File(path);
    }

    /**
     * initializes a new MediaRecorder object
     * @return true if everything goes ok, false if an error was thrown
     */
    private boolean prepareRecorder(int secondsToRecord) {
        VideoSettings settings = null;
        try {
            settings = SessionManager.getInstance().getUser().getFrSettings();
            mediaRecorder = new MediaRecorder();

            // MediaRecorder needs this order: camera and source, then output format, then encoder,
            // bitrate, rate and size, then output file, and prepare last.
            mediaRecorder.setCamera(camera);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            // get recorder parameters from the quality we're using
            CamcorderProfile profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);
            mediaRecorder.setOutputFormat(profile.fileFormat);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setVideoEncodingBitRate(settings.getBitrate());
            mediaRecorder.setVideoFrameRate(profile.videoFrameRate);
            Camera.Size size = chooseBestSize(getSupportedSizes());
            mediaRecorder.setVideoSize(size.width, size.height);
            outputFile = getOutputVideoFile();
            mediaRecorder.setOutputFile(outputFile.getAbsolutePath());

            mediaRecorder.setPreviewDisplay(getHolder().getSurface());
            mediaRecorder.setOrientationHint(getCameraOrientation(false));

            // Passed straight through; MediaRecorder reads it as milliseconds, and reaching it
            // triggers onInfo.
            mediaRecorder.setMaxDuration(settings.getDuration());
            mediaRecorder.setOnInfoListener(this);
            try {
                // The recorder can take over the camera only after this process unlocks it.
                camera.unlock();
                mediaRecorder.prepare();
                return true;
            } catch (IOException | IllegalStateException e) {
                EventLogger.getInstance().log(AppConstants.EventCategory.Exception,"Error", e.getMessage());
                Log.e("RecordingView", e.toString());
                releaseRecorder();
                listener.onCameraError();
                return false;
            }
        } catch (Exception ex) {
            Log.e("RecordingView", ex.toString());
            EventLogger.getInstance().log(AppConstants.EventCategory.Exception,"Error", ex.getMessage());
            // Only the recorder is released on this path; the camera stays open.
            if (mediaRecorder != null) mediaRecorder.release();
            mediaRecorder = null;
            return false;
        }
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // Reaching the maximum duration saves the file as if recording had been stopped normally.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
            stopRecording(true);
    }

    /**
     * initiates the video recording
     *
     * @param duration the video's duration in seconds
     */
    public void startRecording(int duration) {
        startRecordingWithInterval(duration, 1000);
    }

    /**
     * an auxiliary method used to start a recording passing a timer interval to the start
     * function
     * @param duration the duration of the video
     * @param interval the interval in milliseconds between timer ticks
     */
    public void startRecordingWithInterval(int duration, long interval) {
        // Guards against a second recorder on the same camera.
        if (recording) return;
        // Set before the timer starts, because the first tick fires immediately.
        secondsLeft = duration;
        if (prepareRecorder(duration)) {
            try {
                mediaRecorder.start();
                recording = true;
                startTimer(interval);
                if(listener != null){
                    listener.onRecordingStarted();
                }
                EventLogger.getInstance().log(AppConstants.EventCategory.Application,getContext().getString(R.string.log_video_verification),getContext().getString(R.string.log_start));
            } catch (Exception e) {
                Log.e("RecordingView", "startRecording: " + e);
                // A failed start frees both recorder and camera, so the preview must be reopened
                // afterwards.
                releaseRecorder();
                EventLogger.getInstance().log(AppConstants.EventCategory.Exception, getContext().getString(R.string.log_record_video),e.getMessage());
                notifyFailure();
            }
        }
    }

    /**
     * returns true if this view is recording video
     *
     * @return true if this view is recording, false otherwise
     */
    public boolean isRecording() {
        return recording;
    }

    /**
     * stops the video recording started by startRecording() and notifies the listener if the
     * parameter save is true
     *
     * @param save true to trigger the onRecordingSaved() callback of the listener, false otherwise
     */
    public void stopRecording(boolean save) {
        if (!recording) return;
        // Cleared first so a second stop, from onInfo or the caller, returns early.
        recording = false;
        try {
            // stop() throws if no valid data was recorded yet; the listener then gets
            // onRecordingError instead.
            mediaRecorder.stop();
            if (listener != null && save) {
                listener.onRecordingSaved(outputFile);
            }
        } catch (Exception e) {
            EventLogger.getInstance().log(AppConstants.EventCategory.Exception, getContext().getString(R.string.log_record_video), e.getMessage());
            if (listener != null && save) {
                listener.onRecordingError();
            }
        } finally {
            // Runs on every path, so recorder, camera and timer are always freed.
            releaseRecorder();
            stopTimer();
        }
    }

    public RecordingView setListener(RecordingListener listener) {
        this.listener = listener;
        return this;
    }

    //region Timer
    private void startTimer(long interval) {
        timer = new Timer();
        // With delay 0 the first tick reports the full duration, then one less per interval: 10,
        // 9, 8, and below 0 until stopTimer.
        timer.scheduleAtFixedRate(new RecordingTimerTask(), 0, interval);
    }

    private void stopTimer() {
        // A cancelled Timer cannot be reused; startTimer always creates a new one.
        if (timer != null)
            timer.cancel();
    }

    public int getCameraId() {
        return cameraId;
    }

    /**
     * interface used to trigger events from this SurfaceView to the object using it
     */
    public interface RecordingListener {
        void onTick(int secondsLeft);
        void onCameraError();
        void onRecordingStarted();
        void onRecordingSaved(File file);
        void onRecordingError();
    }

    /**
     * the TimerTask used to fire the listener's onTick method once per interval
     */
    private class RecordingTimerTask extends TimerTask {
        @Override
        public void run() {
            if (listener != null)
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onTick(secondsLeft--);
                    }
                });
        }
    }
    //endregion
}
