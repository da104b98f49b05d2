/*
 * Runs the check-in recording screen: it starts capture shortly after loading, shows a countdown,
 * tips and an audio level while recording, then switches to a review state where the captured
 * images flip as a slideshow alongside playback of the recorded audio. onLoad binds the views and
 * listeners and schedules startRecording; onUnload attaches the button handlers and the
 * application-wide progress callback. Recording data and commands go through the controller held
 * in tag, while the view keeps only UI flags: recordingStarted blocks repeated starts and
 * isPlaying tracks whether review playback is running.
 */
package com.selbevan.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.selbevan.SelbevanApplication;
import com.selbevan.controllers.BaseController;
import com.selbevan.controllers.CheckInRecordingController;
import com.selbevan.fragments.CameraFragment;
import com.selbevan.callbacks.LoadListener;
import com.selbevan.callbacks.ResetListener;
import com.selbevan.prod.R;
import com.selbevan.util.BitmapUtils;
import com.selbevan.util.Utils;
import com.tenpearls.android.components.Button;
import com.tenpearls.android.components.TextView;
import com.tenpearls.android.utils.AppLog;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class CheckInRecordingView extends BaseLayoutView {
    private RelativeLayout cameraMask;
    private TextView videoTipText;
    private TextView audioTipText;
    private MediaPlayer audioPlayer;
    private TextView statusMessageText;
    private TextView timeElapsedText;
    private TextView audioNumbersText;
    private LinearLayout buttonsLayout;
    private RelativeLayout videoLayout;
    private Button actionButton;
    private Button recordAgainButton;
    /**
     * Set by startRecording and cleared only by onRecordingFinished; while it is true, further
     * start requests from the timer or the action button are ignored.
     */
    private boolean recordingStarted;
    private Button submitButton;
    private Button videoToggleButton;
    private ProgressBar timerIndicator;
    private CameraFragment cameraFragment;
    private TextView slideShowNumberText;
    /**
     * Flipped by the play/stop button before togglePlayback reads it, and forced back to false
     * when the audio finishes playing.
     */
    private boolean isPlaying;
    private ViewFlipper imageCarousel;
    private TextView recordingCompleteText;
    private RelativeLayout faceDetectedAlert;
    private TextView audioLevelText;
    private View audioLevelView;
    private ProgressBar slideshowProgress;
    /**
     * Replaced on each animateProgress run on the main thread; cancelIndicatorAnimation ends the
     * current one.
     */
    private ObjectAnimator indicatorAnimator;
    private ObjectAnimator slideshowAnimator;
    private TextView notDetectedText;
    private View buttonFrame;

    public CheckInRecordingView(Context context) {
        super(context);
    }

    @Override
    public void onLoad() {
        bindViews();
        bindCarouselListener();
        addCameraLayoutListener();
        applySmallScreenTextSizes();
        scheduleStartRecording();
    }

    /**
     * Starts recording 5 ms after load. The TimerTask runs on the Timer's own thread, so it
     * cancels the Timer, ending that thread after this single run. It then posts startRecording
     * through a Handler bound to the calling thread's Looper, so the view work happens on that
     * thread.
     */
    private void scheduleStartRecording() {
        final Handler handler = new Handler();
        final Timer timer = new Timer();

        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                handler.post(new Runnable() {
                    public void run() {
                        startRecording();
                    }
                });
            }
        };
        timer.schedule(doAsynchronousTask, 5);
    }

    @Override
    public void onUnload() {
        bindActionListener();
        bindRecordAgainListener();
        bindSubmitListener();
        bindVideoToggleListener();
        registerCallbacks();
    }

    /**
     * Must run before any other method here, because every field stays null until it is bound. The
     * camera fragment is looked up through the controller's fragment manager, so tag must already
     * be a CheckInRecordingController.
     */
    public void bindViews() {
        videoTipText = (TextView) view.findViewById(R.id.txtVideoTip);
        audioTipText = (TextView) view.findViewById(R.id.txtAudioTip);
        statusMessageText = (TextView) view.findViewById(R.id.txtStatusMessage);
        timeElapsedText = (TextView) view.findViewById(R.id.txtTimeElapsedValue);
        audioNumbersText = (TextView) view.findViewById(R.id.txtAudioNumbers);
        cameraMask = (RelativeLayout) view.findViewById(R.id.camera_mask);
        buttonsLayout = (LinearLayout) view.findViewById(R.id.layoutButtons);
        videoLayout = (RelativeLayout) view.findViewById(R.id.layoutVideo);
        actionButton = (Button) view.findViewById(R.id.btnAction);
        recordAgainButton = (Button) view.findViewById(R.id.btnRecordAgain);
        submitButton = (Button) view.findViewById(R.id.btnSubmit);
        videoToggleButton = (Button) view.findViewById(R.id.btnVideoToggle);
        slideShowNumberText = (TextView) view.findViewById(R.id.txtSlideShowNumber);
        // The shared slide counter stays hidden until playback starts in togglePlayback.
        slideShowNumberText.setVisibility(GONE);
        recordingCompleteText = (TextView) view.findViewById(R.id.txtRecordingComplete);
        timerIndicator = (ProgressBar) view.findViewById(R.id.timerIndicator);
        timerIndicator.setVisibility(VISIBLE);
        slideshowProgress = (ProgressBar) view.findViewById(R.id.progressSlideshow);
        slideshowProgress.setVisibility(VISIBLE);

        cameraFragment = (CameraFragment) ((CheckInRecordingController) tag).getFragmentManager()
                .findFragmentById(R.id.fragmentCamera);

        buttonFrame = view.findViewById(R.id.btnFrame);

        imageCarousel = (ViewFlipper) view.findViewById(R.id.imageCarouselContainer);
        faceDetectedAlert = (RelativeLayout) view.findViewById(R.id.faceDetectedAlert);
        audioLevelText = (TextView) view.findViewById(R.id.txtAudioLevel);
        audioLevelView = view.findViewById(R.id.audioLevel);
        notDetectedText = (TextView) view.findViewById(R.id.txtNotDetected);

        // Shrinks the audio digits and the action button label on screens at most 800 high.
        if (Utils.isScreenHeightAtMost800()) {
            audioNumbersText.setTextSize(30);

            actionButton.setTextSize(14f);
        }

    }

    /**
     * Updates the slide counter each time a slide finishes sliding in. The flipper must have an
     * in-animation configured; otherwise getInAnimation returns null and binding fails.
     */
    public void bindCarouselListener() {
        imageCarousel.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                if (slideShowNumberText == null || imageCarousel == null) {
                    return;
                }

                // The child index is zero-based, so the third of five slides reads 3 of 5. Once
                // the last slide (5 of 5) arrives, flipping stops so the slideshow does not wrap
                // back to the first image.
                int currentImage = imageCarousel.getDisplayedChild() + 1;
                int totalImages = imageCarousel.getChildCount();

                slideShowNumberText
                        .setText(getResources().getString(R.string.slidshow_image_title, currentImage, totalImages));

                if (currentImage == totalImages) {
                    imageCarousel.stopFlipping();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    public void bindVideoToggleListener() {
        videoToggleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is flipped first because togglePlayback chooses between start and stop
                // from its new value.
                isPlaying = !isPlaying;
                togglePlayback();
            }
        });
    }

    public void bindSubmitListener() {
        submitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                stopCapture(false);
            }
        });
    }

    public void bindRecordAgainListener() {
        recordAgainButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                recordAgain();
            }
        });
    }

    public void bindActionListener() {
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action button is disabled after one press, and the recordingStarted guard in
                // startRecording also ignores a repeat.
                onActionPressed();
                setActionEnabled(false);
            }
        });
    }

    /**
     * Registers a listener with the application. Each tick writes the formatted elapsed time, and
     * a reset tells the controller that the check-in expired; that cast only needs a
     * BaseController.
     */
    public void registerCallbacks() {
        SelbevanApplication.getInstance().setProgressListener(new ResetListener() {
            @Override
            public void onTick(int seconds) {
                updateElapsedTime(seconds);
            }

            @Override
            public void onReset() {
                ((BaseController) tag).onCheckInExpired();
            }
        });
    }

    private void onActionPressed() {
        startRecording();
    }

    public void takePicture() {
        cameraFragment.takePicture();
    }

    public void setCameraCallback(LoadListener callback) {
        cameraFragment.notifyLoaded(callback);
    }

    /**
     * Pauses the camera before asking the controller to stop. If a camera fragment was found, it
     * then swaps the preview for the video layout and rebuilds the slideshow from the images just
     * recorded. isAudioRequired is passed to the controller unchanged.
     */
    public void stopRecording(boolean isAudioRequired) {

        if (cameraFragment != null) {
            cameraFragment.onPause();
        }
        ((CheckInRecordingController) tag).stopRecording(isAudioRequired);

        if (cameraFragment != null) {
            videoLayout.setVisibility(VISIBLE);

            hideCameraFragment();

            rebuildSlideshow();
        }
    }

    private void updateElapsedTime(int seconds) {
        String time = Utils.formatDuration(seconds);
        timeElapsedText.setText(time);
    }

    /**
     * Clears the start guard so a new recording can begin. When audio is still required, the
     * controller is told to continue recording.
     */
    public void onRecordingFinished(boolean isAudioRequired) {
        recordingStarted = false;
        if (isAudioRequired) {
            ((CheckInRecordingController) tag).continueRecording();
        }
    }

    public void startRecording() {

        // Makes repeated calls a no-op until onRecordingFinished resets the flag, so the scheduled
        // start and the action button cannot both start a recording.
        if (recordingStarted) {
            return;
        }

        recordingStarted = true;
        buttonFrame.setVisibility(VISIBLE);
        // The action button takes the stop-button look for the rest of the recording.
        actionButton.setBackgroundResource(R.drawable.selector_button_stop);

        ((CheckInRecordingController) tag).startRecording();
    }

    /**
     * Hides the recording controls and alerts, rewinds the countdown indicator to 0 and clears
     * both messages. setVideoTip also hides the audio tip and digits as a side effect.
     */
    public void resetRecordingUi() {
        buttonFrame.setVisibility(GONE);
        actionButton.setVisibility(GONE);
        timerIndicator.setVisibility(GONE);
        timerIndicator.setProgress(0);
        setVideoTip("");
        setStatusMessage("");
        recordingCompleteText.setVisibility(View.VISIBLE);
        faceDetectedAlert.setVisibility(GONE);
        setAudioLevelVisibility(false);
    }

    /**
     * Goes straight to review when audio already exists or audio is disabled. Otherwise it stops
     * with isAudioRequired true, which the controller receives. Example: audio enabled but nothing
     * recorded leads to stopCapture(true).
     */
    public void onStopPressed() {
        if (cameraFragment != null) {
            cameraFragment.onPause();
        }

        if (((CheckInRecordingController) tag).hasRecordedAudio()
                || !((CheckInRecordingController) tag).isAudioEnabled()) {
            showReviewState();
        } else {
            stopCapture(true);
        }

    }

    /**
     * Calls cameraFragment.onPause with no null check, so the fragment must have been found in
     * bindViews. It hides every recording-time widget, shows the buttons and the video layout, and
     * rebuilds the slideshow. It then refreshes the missing-data alert and the submit button from
     * the controller's flags.
     */
    public void showReviewState() {
        // Re-enable record again
        recordAgainButton.setEnabled(true);
        slideshowProgress.setVisibility(GONE);
        recordingCompleteText.setVisibility(GONE);
        cameraMask.setVisibility(GONE);
        actionButton.setVisibility(GONE);
        audioTipText.setVisibility(GONE);
        audioNumbersText.setVisibility(GONE);
        videoTipText.setVisibility(GONE);

        // Hide camera fragment
        cameraFragment.onPause();

        hideCameraFragment();

        buttonsLayout.setVisibility(VISIBLE);
        videoLayout.setVisibility(VISIBLE);
        rebuildSlideshow();

        updateFaceAudioAlert();
        updateSubmitButton();

    }

    private void updateSubmitButton() {
        boolean hasfaceData = ((CheckInRecordingController) tag).hasFaceData();
        boolean hasAudioData = ((CheckInRecordingController) tag).hasAudioData();

        // Submit needs both kinds of data. For example, face data without audio leaves it disabled
        // with the disabled background.
        boolean isEnabled = hasfaceData && hasAudioData;

        submitButton.setEnabled(isEnabled);
        submitButton.setBackgroundResource(isEnabled ? R.drawable.selector_button_submit
                : R.drawable.shape_button_submit_disabled);
    }

    /**
     * Shows the alert only when something is missing and never hides it here; hiding is left to
     * resetRecordingUi and updateFaceAlert.
     */
    private void updateFaceAudioAlert() {

        String labelString = "";
        boolean isFaceNeeded = !((CheckInRecordingController) tag).hasFaceData();
        boolean isAudioNeeded = !((CheckInRecordingController) tag).hasAudioData();
        if (isFaceNeeded || isAudioNeeded) {
            faceDetectedAlert.setVisibility(VISIBLE);
            if (isFaceNeeded) {
                labelString = getContext().getString(R.string.face);
            }
            if (isAudioNeeded) {
                // The label is either empty or the face string at this point, so a length above 1
                // means face is also missing. If both are missing, the result is the face string,
                // a space and the and_audio string; if only audio is missing, it is just the audio
                // string.
                labelString += labelString.length() > 1 ? " "
                        + getContext().getString(R.string.and_audio) : getContext().getString(R.string.audio);
                // Text size drops to 15 whenever audio is among the missing items.
                notDetectedText.setTextSize(15);
            }

            notDetectedText.setText(getResources().getString(R.string.voice_not_detected, labelString));
        }
    }

    private void recordAgain() {
        ((CheckInRecordingController) tag).recordAgain();

    }

    private void stopCapture(boolean isAudioRequired) {
        stopRecording(isAudioRequired);
    }

    private void setActionEnabled(boolean enabled) {
        actionButton.setEnabled(enabled);
    }

    /**
     * Shows a countdown of 10 minus seconds on the action button and animates the indicator one
     * step ahead; past 10 seconds nothing changes. Example: seconds 3 shows 7 and animates to
     * progress 200 (4 × 50), while seconds 10 shows 0 and animates to 550.
     */
    public void setIndicatorTimerProgress(int seconds) {

        int val = 10 - seconds;
        if (val < 0) {
            return;
        }
        if (seconds == 0) {
            val = 10;
        }

        animateProgress(seconds + 1);

        actionButton.setText(String.format("%d", val));
    }

    /**
     * A true argument shows the alert unless both face and audio data exist; false always hides
     * it. togglePlayback passes false when playback starts and true when it stops.
     */
    public void updateFaceAlert(boolean isPlaying) {
        if (isPlaying) {
            if (((CheckInRecordingController) tag).hasFaceData() && ((CheckInRecordingController) tag).hasAudioData()) {
                return;
            }
            faceDetectedAlert.setVisibility(VISIBLE);
        } else {
            faceDetectedAlert.setVisibility(GONE);
        }
    }

    private void applySmallScreenTextSizes() {
        if (Utils.isScreenHeightAtMost800()) {
            // The camera-mask caption is read as a plain platform TextView, not the library
            // subclass used for the other labels.
            android.widget.TextView imgCameraText = (android.widget.TextView) cameraMask.findViewById(R.id.imgCameraText);
            imgCameraText.setTextSize(10);
        }
    }

    /**
     * Rebuilds the carousel from scratch. Old children are removed so repeated calls do not stack
     * slides, and garbage collection is requested before new bitmaps are decoded.
     */
    private void rebuildSlideshow() {

        System.gc();

        try {
            imageCarousel.removeAllViews();

            SparseArray<byte[]> recordedImages = ((CheckInRecordingController) tag).getRecordedImages();
            int size;

            // recordedImages is null or empty, set slideshow off
            if (recordedImages == null || recordedImages.size() <= 0) {
                AppLog.log(1, "CheckInRecordingView", " recordedImages is null");

                // With no images there is nothing to play, so the play/stop button is hidden.
                videoToggleButton.setVisibility(GONE);

            } else {
                videoToggleButton.setVisibility(VISIBLE);
                // Spreads the images over about ten seconds: with 4 images each flips after 2500
                // ms, and with 3 after 3333 ms because of integer division.
                imageCarousel.setFlipInterval(10000 / recordedImages.size());

                size = recordedImages.size();
                // keyAt walks SparseArray keys in ascending order, so the slides follow the order
                // of the recorded keys.
                for (int i = 0; i < size; i++) {
                    addSlideshowItem(recordedImages.get(recordedImages.keyAt(i)), i, size);
                }
            }
        } catch (Exception ex) {
            // Any failure is logged and leaves the carousel holding whatever slides were added
            // before it.
            AppLog.log(1, "CheckInRecordingView", ex.getMessage());
            Utils.logException(this.getClass().getSimpleName(), ex);
        }
    }

    /**
     * Each slide carries its own position title but hides it; the shared slideShowNumberText shows
     * the position during playback instead.
     */
    private void addSlideshowItem(byte[] bytes, int position, int total) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View slideshowItem = layoutInflater.inflate(R.layout.slideshow_item_view, null);
        ImageView slideshowImage = (ImageView) slideshowItem.findViewById(R.id.slideshow_image);
        TextView slideshowTitle = (TextView) slideshowItem.findViewById(R.id.slideshow_title);
        slideshowImage.setImageBitmap(BitmapUtils.fromBytes(bytes));
        slideshowTitle.setText(getResources().getString(R.string.slidshow_image_title, position + 1, total));
        slideshowTitle.setVisibility(View.GONE);
        imageCarousel.addView(slideshowItem);
    }

    /**
     * Reads isPlaying as already updated by the caller. Starting plays the audio, shows the
     * counter, flips the slides and runs the progress bar. Stopping releases the player, rewinds
     * to the first slide and restores the missing-data alert.
     */
    private void togglePlayback() {

        if (isPlaying) {
            videoToggleButton.setBackgroundResource(R.drawable.btn_stop);
            videoToggleButton.setText("Stop");
            startAudioPlayback();
            slideShowNumberText.setVisibility(VISIBLE);
            imageCarousel.startFlipping();

            startSlideshowProgress();
            updateFaceAlert(false);
        } else {
            videoToggleButton.setBackgroundResource(R.drawable.btn_play);
            videoToggleButton.setText("Play");
            releaseAudioPlayer();
            slideShowNumberText.setVisibility(GONE);
            imageCarousel.stopFlipping();
            imageCarousel.setDisplayedChild(0);
            stopSlideshowProgress();
            updateFaceAlert(true);
        }
    }

    /**
     * A null path plays no audio, but the slideshow still runs. prepare is synchronous; on
     * IOException the half-built player is released and no completion listener is set.
     */
    private void startAudioPlayback() {
        String fileName = ((CheckInRecordingController) tag).getAudioFilePath();

        if (fileName != null) {
            try {
                audioPlayer = new MediaPlayer();
                audioPlayer.setDataSource(fileName);
                audioPlayer.prepare();
                audioPlayer.start();
            } catch (IOException e) {
                Log.e("CheckInRecordingView", "startPlayingAudio prepare() failed");
                releaseAudioPlayer();
                return;
            }

            // When the audio ends, playback stops the same way as pressing stop: the flag is
            // cleared before togglePlayback reads it.
            audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    isPlaying = false;
                    togglePlayback();
                }
            });

        }
    }

    /**
     * Tolerates a null player. Nulling the field makes the next startAudioPlayback create a fresh
     * MediaPlayer.
     */
    public void releaseAudioPlayer() {
        try {
            if (audioPlayer != null) {
                audioPlayer.release();
            }
            audioPlayer = null;
        } catch (Exception ex) {
            Utils.logException(getClass().getSimpleName(), ex);
        }
    }

    /**
     * Posts to the main looper so callers on other threads can drive the indicator. Each step maps
     * to progress × 50 over one second, so 0 animates the bar back to empty.
     */
    public void animateProgress(final int progress) {

        try {
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    indicatorAnimator = ObjectAnimator.ofInt(timerIndicator, "progress", progress * 50);
                    indicatorAnimator.setDuration(1000);
                    indicatorAnimator.start();
                }
            });
        } catch (Exception ex) {
            Utils.logException(getClass().getSimpleName(), ex);
        }
    }

    /**
     * The reset posted by animateProgress(0) runs later on the main thread and assigns a new
     * indicatorAnimator, so the null set here does not last. If no animation has run yet, end()
     * fails on null; the exception is only logged, and the reset is skipped.
     */
    public void cancelIndicatorAnimation() {
        try {
            indicatorAnimator.end();

            timerIndicator.clearAnimation();
            animateProgress(0);
            indicatorAnimator = null;
        } catch (Exception ex) {
            Utils.logException(getClass().getSimpleName(), ex);
        }
    }

    public void startSlideshowProgress() {

        slideshowProgress.setVisibility(VISIBLE);
        // Fills from 1 to 500 over 11 seconds with deceleration, one second longer than the ten
        // seconds the slides are spread over.
        slideshowAnimator = ObjectAnimator.ofInt(slideshowProgress, "progress", 1, 500);

        slideshowAnimator.setDuration(11000);
        slideshowAnimator.setInterpolator(new DecelerateInterpolator());
        slideshowAnimator.start();

    }

    public void stopSlideshowProgress() {
        if (slideshowAnimator != null) {
            // end() jumps the animator to its final value before the bar is hidden.
            slideshowAnimator.end();
        }
        if (slideshowProgress != null) {
            slideshowProgress.clearAnimation();
            slideshowProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Both buttons get the same disabled background.
     */
    public void disableSubmitAndRecordAgain() {
        submitButton.setEnabled(false);
        submitButton.setBackgroundResource(R.drawable.shape_button_submit_disabled);

        recordAgainButton.setEnabled(false);
        recordAgainButton.setBackgroundResource(R.drawable.shape_button_submit_disabled);
    }

    public void enableSubmitAndRecordAgain() {
        submitButton.setEnabled(true);
        submitButton.setBackgroundResource(R.drawable.shape_button_submit);

        recordAgainButton.setEnabled(true);
        recordAgainButton.setBackgroundResource(R.drawable.selector_button_record_again);
    }

    @Override
    public int getViewLayout() {
        return R.layout.view_checkin_recording;
    }

    /**
     * Exposes the audio level label so callers can write level readings into it.
     */
    public TextView getAudioLevel() {
        return audioLevelText;
    }

    public void setAudioLevelVisibility(boolean isVisible) {

        if (isVisible) {
            audioLevelView.setVisibility(VISIBLE);
        } else {
            audioLevelView.setVisibility(GONE);
        }
    }

    /**
     * Hides the fragment through the controller's fragment manager. Any exception from the
     * transaction is logged and swallowed, which leaves the preview visible.
     */
    private void hideCameraFragment() {
        if (cameraFragment != null) {
            try {
                ((CheckInRecordingController) tag).getFragmentManager().beginTransaction().hide(cameraFragment).commit();

            } catch (Exception ex) {
                Utils.logException(getClass().getSimpleName(), ex);
            }
        }
    }

    public ViewFlipper getImageContainer() {
        return imageCarousel;
    }

    public void setStatusMessage(String message) {
        statusMessageText.setText(message);
    }

    /**
     * The video and audio tips are mutually exclusive: showing the video tip hides the audio tip
     * and its digits, and setAudioTip reverses this.
     */
    public void setVideoTip(String message) {
        audioTipText.setVisibility(GONE);
        audioNumbersText.setVisibility(GONE);
        videoTipText.setVisibility(VISIBLE);
        videoTipText.setText(message);
    }

    public void setAudioTip(String message) {
        audioTipText.setVisibility(VISIBLE);
        audioNumbersText.setVisibility(VISIBLE);
        videoTipText.setVisibility(GONE);
        audioTipText.setText(message);
    }

    /**
     * Shows the digits without touching either tip, unlike setAudioTip.
     */
    public void setAudioNumbers(String message) {
        audioNumbersText.setVisibility(VISIBLE);
        audioNumbersText.setText(message);
    }

    /**
     * One-shot layout hook: on the first global layout of the camera view it unregisters itself,
     * then sets the view's own layout params back on it, which requests another layout pass. The
     * fragment's view must already exist when onLoad runs.
     */
    private void addCameraLayoutListener() {

        cameraFragment.getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                int height = cameraFragment.getView().getHeight();
                cameraFragment.getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cameraFragment.getView()
                        .getLayoutParams();
                cameraFragment.getView().setLayoutParams(params);
            }
        });
    }

}
