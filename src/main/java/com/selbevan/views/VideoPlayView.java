/*
 * Plays a bundled training video and offers replay, a button that moves on to video recording, and
 * a close button that cancels registration. The view is its own MediaPlayer listener: once the
 * video is prepared, playback starts with a MediaController attached. On completion the controller
 * is removed and a replay image appears; tapping it restarts playback the same way. Button actions
 * go to the RegistrationTrainingVideoPlayController held in tag.
 */
package com.selbevan.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.selbevan.controllers.RegistrationTrainingVideoPlayController;
import com.selbevan.prod.R;
import com.tenpearls.android.components.Button;
import com.urbanairship.UAirship;

public class VideoPlayView extends BaseLayoutView implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener{



    public VideoPlayView(Context context) {
        super(context);
    }

    VideoView videoView;
    ImageView replyImage;
    Button startTimerButton;
    ImageView crossButton;

    @Override
    public void onLoad() {
        bindViews();
        setupVideo();
    }

    private void bindViews() {
        startTimerButton = view.findViewById(R.id.btnStartTimer);
        videoView = view.findViewById(R.id.videoView);
        replyImage = view.findViewById(R.id.imgReply);
        crossButton = view.findViewById(R.id.btnCross);
    }

    private void setupVideo() {
        // Resource URI built from the package name returned by UAirship and the raw resource id.
        String path = "android.resource://" + UAirship.getPackageName() + "/" + R.raw.sections_overview;
        // The prepared listener is registered before setVideoURI starts loading, so the start in
        // onPrepared is not missed.
        videoView.setOnPreparedListener(this);
        videoView.setVideoURI(Uri.parse(path));
        videoView.setOnCompletionListener(this);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        replyImage.setVisibility(View.VISIBLE);
        // Without the controller, the replay image is the only way to play the video again.
        videoView.setMediaController(null);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        replyImage.setVisibility(View.INVISIBLE);
        videoView.start();
        videoView.setMediaController(new MediaController(getContext()));
    }
    @Override
    public void onUnload() {

        replyImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playVideo();
            }
        });

        startTimerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RegistrationTrainingVideoPlayController controller = (RegistrationTrainingVideoPlayController)tag;
                controller.openVideoRecording();
            }
        });

        crossButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RegistrationTrainingVideoPlayController controller = (RegistrationTrainingVideoPlayController)tag;
                controller.cancelRegistration();
            }
        });

    }

    @Override
    public int getViewLayout() {
        return R.layout.activity_registration_training_video_play;
    }

    /**
     * Same steps as onPrepared, reusing the video already loaded.
     */
    private void playVideo(){
        replyImage.setVisibility(View.INVISIBLE);
        videoView.start();
        videoView.setMediaController(new MediaController(getContext()));
    }
}
