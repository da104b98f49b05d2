package com.selbevan.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.selbevan.controllers.RegistrationVideoRecordingController;
import com.selbevan.helpers.EventLogger;
import com.selbevan.prod.R;
import com.selbevan.types.AppConstants;
import com.tenpearls.android.components.Button;
import com.tenpearls.android.components.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class RegistrationVideoRecordingView extends BaseLayoutView implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    RecordingView recordingView;
    Button retakeButton;
    Button continueButton;
    GifImageView leftGif;
    TextView countdownText;
    VideoView videoView;

    ImageView closeButton;

    private class RecordingCallback implements RecordingView.RecordingListener {

        @Override
        public void onRecordingSaved(File recordedVideo) {
            videoFile = recordedVideo;
            if (leftGif == null) {
                // video is already recorded
                countdownText.setText(context.getString(R.string.all_done));
                showRecordedVideo();
            }
        }

        @Override
        public void onTick(int seconds) {

        }

        @Override
        public void onRecordingStarted() {

        }

        @Override
        public void onRecordingError() {

        }

        @Override
        public void onCameraError() {
            // retry the countdown once
            if (retakeCount == 0) {
                retakeCount++;
                leftGif = null;
                recordingView.startPreview();
                startCountdown();
            }
        }
    }

    private int[] videoSize;
    File videoFile;
    int retakeCount;

    public RegistrationVideoRecordingView(Context context) {
        super(context);
    }

    @Override
    public void onLoad() {
        bindViews();

        Runnable recordingAction = new Runnable() {

            @Override
            public void run() {

                startCountdown();
            }
        };
        Handler handler = new Handler();
        handler.postDelayed(recordingAction, 1000);


    }


    @SuppressWarnings("deprecation")
    private void showRecordedVideo() {
        if (videoFile == null)
            return;

        recordingView.setTag(videoFile);
        countdownText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
        countdownText.setText(R.string.all_done);
        countdownText.setGravity(Gravity.CENTER);
        toggleRecordingState(true);

        videoView.setVideoURI(Uri.fromFile(videoFile));
        EventLogger.getInstance().log(AppConstants.EventCategory.Application,
                getContext().getString(R.string.log_video_verification),
                getContext().getString(R.string.log_completed));
    }


    public RecordingView getRecordingView() {
        return recordingView;
    }

    private void bindViews() {
        recordingView = (RecordingView) view.findViewById(R.id.view_recording);
        countdownText = (TextView) view.findViewById(R.id.tv_sec);
        leftGif = (GifImageView) view.findViewById(R.id.giv_left);
        continueButton = (Button) view.findViewById(R.id.btn_continue);
        retakeButton = (Button) view.findViewById(R.id.btn_record_again);
        videoView = (VideoView) view.findViewById(R.id.vv);
        closeButton = (ImageView) view.findViewById(R.id.btnCross);
    }

    @Override
    public int getViewLayout() {
        return R.layout.activity_registration_video_recording;
    }


    private void startCountdown() {
        toggleRecordingState(false);

        countdownText.setText(context.getString(R.string.get_ready));

        if (leftGif == null)
            leftGif = (GifImageView) view.findViewById(R.id.giv_left);

        try {
            GifDrawable gifFromResource = new GifDrawable(getResources(), R.drawable.countdown);
            gifFromResource.setLoopCount(1);
            gifFromResource.addAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationCompleted(int loopNumber) {
                    videoFile = null;
                    leftGif.setImageBitmap(null);
                    countdownText.setText(context.getString(R.string.training_recording));
                    playBallSpinAnimation();
                }
            });
            leftGif.setImageDrawable(gifFromResource);

            recordingView.startRecording(15);
        } catch (IOException ex) {
            // ignored: the GIF resource could not be loaded
        }
    }

    private void playBallSpinAnimation() {
        try {
            GifDrawable gifFromResource = new GifDrawable(getResources(), R.drawable.ballspin);
            gifFromResource.setLoopCount(1);
            gifFromResource.addAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationCompleted(int loopNumber) {
                    leftGif = null;
                    if (!recordingView.isRecording()) {
                        countdownText.setText(context.getString(R.string.all_done));
                        showRecordedVideo();
                    }
                }
            });
            leftGif.setImageDrawable(gifFromResource);
        } catch (IOException ex) {
            // ignored: the GIF resource could not be loaded
        }
    }

    @Override
    public void onUnload() {
        recordingView.setListener(new RecordingCallback());

        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);

        retakeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((RegistrationVideoRecordingController) tag).recordAgain();
                        startCountdown();
                    }
                }
        );

        continueButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        File recordedFile = (File) recordingView.getTag();
                        try {
                            ((RegistrationVideoRecordingController) tag).submitVideo(recordedFile);
                        } catch (FileNotFoundException ex) {
                            ex.printStackTrace();
                            EventLogger.getInstance().log(AppConstants.EventCategory.Exception,
                                    getContext().getString(R.string.log_onBtnSubmit),
                                    ex.getMessage());
                        }
                    }
                }
        );

        closeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((RegistrationVideoRecordingController) tag).cancelRegistration();
                    }
                }
        );
    }

    @SuppressWarnings("deprecation")
    private void toggleRecordingState(boolean recorded) {
        if (recorded && recordingView.getVisibility() == View.VISIBLE) {
            videoSize = new int[]{recordingView.getWidth(), recordingView.getHeight()};
        }

        recordingView.setVisibility(recorded ? View.INVISIBLE : View.VISIBLE);
        videoView.setVisibility(recorded ? View.VISIBLE : View.INVISIBLE);
        videoView.setMediaController(recorded ? new MediaController(getContext()) : null);

        this.continueButton.setEnabled(recorded);
        retakeButton.setEnabled(recorded);
        if (!recorded) //  if not recorded, stop video if already played
        {
            videoView.stopPlayback();
        }
    }

    // on play completion, play the video again
    @Override
    public void onCompletion(MediaPlayer mp) {
        videoView.start();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        ViewGroup.LayoutParams params = videoView.getLayoutParams();
        params.width = videoSize[0];
        params.height = videoSize[1];
        videoView.setLayoutParams(params);
        videoView.start();
    }

    private void stopRecordingIfActive() {
        if (recordingView.isRecording()) {
            recordingView.stopRecording(false);
        }
    }

    public void reset() {
        stopRecordingIfActive();
        leftGif = null;
    }
}
