/*
 * Plays the bundled check-in training video while showing the elapsed check-in time from the
 * application's timer. The expired flag links the two flows. A timer reset sets it and shows an
 * expired dialog that cannot be cancelled, whose OK stores the check-in on the user and returns to
 * the tabs. Video completion reports to the controller in tag only while the flag is still false.
 * Timer updates start only after registerListener is called, since onLoad only binds the views and
 * sets up the video.
 */
package com.selbevan.views;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.selbevan.SelbevanApplication;
import com.selbevan.callbacks.DialogListener;
import com.selbevan.callbacks.ResetListener;
import com.selbevan.controllers.CheckinTrainingVideoController;
import com.selbevan.data.CheckInData;
import com.selbevan.helpers.EventLogger;
import com.selbevan.prod.R;
import com.selbevan.session.SessionManager;
import com.selbevan.types.AppConstants;
import com.selbevan.util.AlertDialogBuilder;
import com.selbevan.util.Utils;
import com.tenpearls.android.components.TextView;
import com.urbanairship.UAirship;

import java.util.ArrayList;
import java.util.Collections;

/**
 * View for check-in training screen
 */
public class TrainingVideoView extends BaseLayoutView implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener {
    VideoView videoView;
    TextView checkInTime;
    TextView checkInInfo;

    /**
     * Set once the timer resets; after that, the end of the video no longer notifies the
     * controller.
     */
    boolean expired;

    public TrainingVideoView(Context context) {
        super(context);
    }

    @Override
    public void onLoad() {
        bindViews();

        setupVideo();
    }

    /**
     * finds all the views from the current layout
     */
    private void bindViews() {
        videoView = (VideoView) view.findViewById(R.id.videoView);
        checkInTime = (TextView) view.findViewById(R.id.checkin_time);
        checkInInfo = (TextView) view.findViewById(R.id.checkin_info);
        // The label is fixed at bind time; only checkInTime changes with the timer.
        checkInInfo.setText(getResources().getString(R.string.time_elapsed));
    }

    /**
     * plays the video from resources
     */
    private void setupVideo() {
        // An android.resource URI built from the package name and the raw resource id points
        // VideoView at the video packaged with the app.
        String path = "android.resource://" + UAirship.getPackageName() + "/" + R.raw.checkin_training_video;
        // The prepared listener is registered before setVideoURI so it is in place when
        // preparation starts; playback begins in onPrepared.
        videoView.setOnPreparedListener(this);
        videoView.setVideoURI(Uri.parse(path));
        videoView.setOnCompletionListener(this);
    }

    /**
     * updates the time text view with the timer and shows the expired dialog when it resets
     */
    public void registerListener() {
        // Each tick passes its progress to setTimeText as seconds, and a reset shows the expired
        // dialog.
        SelbevanApplication.getInstance().setProgressListener(new ResetListener() {
            @Override
            public void onTick(int progress) {
                setTimeText(progress);
            }

            @Override
            public void onReset() {
                showExpiredDialog();
            }
        });
    }

    /**
     * marks the check-in as expired and shows the expired dialog
     */
    private void showExpiredDialog() {
        expired = true;
        EventLogger.getInstance().log(AppConstants.EventCategory.CheckIn, "Missed");
        final AlertDialogBuilder builder = new AlertDialogBuilder(SelbevanApplication.getInstance().getContext());
        builder.setButtons(new ArrayList(Collections.singletonList(getResources().getString(R.string.ok))));
        builder.setTitle(SelbevanApplication.getInstance().getResources().getString(R.string.title_checkin_expired));
        // Neither back nor an outside tap closes the dialog, so the user has to press OK.
        builder.setCancelable(false);
        builder.setCanceledOnTouchOutside(false);
        builder.setMessage(SelbevanApplication.getInstance().getResources().getString(R.string.message_checkin_expired));
        builder.show();
        builder.setButtonListener(0, new DialogListener() {
            @Override
            public void onItemAction(Dialog dialog, View view, int position) {
                // OK copies the application's current check-in data onto the user, closes the
                // dialog and sends the controller back to the tabs with false.
                CheckInData data = SelbevanApplication.getInstance().getCheckIn();
                SessionManager.getInstance().getUser().setCheckinFromEvent(data);
                builder.dismiss();
                ((CheckinTrainingVideoController) tag).navigateToTabs(false);
            }

            @Override
            public void dismiss() {

            }
        });
    }

    /**
     * sets the time-elapsed text to the given seconds
     *
     * @param totalSeconds seconds to display
     */
    private void setTimeText(int totalSeconds) {
        String time = Utils.formatDuration(totalSeconds);
        checkInTime.setText(time);
    }

    /**
     * called when the video ends.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        videoView.setMediaController(null);
        if (!expired) { // skipped when the check-in has already expired
            ((CheckinTrainingVideoController) tag).onVideoEnded();
        }
    }

    /**
     * called when the video is prepared; starts playback with a hidden media controller
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        videoView.start();
        // The media controller is created hidden, so no playback controls appear over the video.
        MediaController mediaController = new MediaController(this.context);
        mediaController.setVisibility(View.GONE);
        videoView.setMediaController(mediaController);
    }

    @Override
    public void onUnload() {

    }

    @Override
    public int getViewLayout() {
        return R.layout.activity_checkin_training_video;
    }
}
