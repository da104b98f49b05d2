package com.selbevan.views;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.selbevan.SelbevanApplication;
import com.selbevan.callbacks.DelayListener;
import com.selbevan.callbacks.DialogListener;
import com.selbevan.callbacks.PermissionCallbacks;
import com.selbevan.controllers.VideoRequestController;
import com.selbevan.controls.TimerView;
import com.selbevan.data.TimedRecord;
import com.selbevan.helpers.EventLogger;
import com.selbevan.helpers.PermissionHelper;
import com.selbevan.managers.CallSessionManager;
import com.selbevan.prod.R;
import com.selbevan.session.SessionManager;
import com.selbevan.types.AppConstants;
import com.selbevan.util.AlertDialogBuilder;
import com.tenpearls.android.components.Button;
import com.tenpearls.android.components.TextView;
import com.tenpearls.android.util.NetworkUtil;

import java.util.ArrayList;
import java.util.Date;

/**
 * Screen for an incoming video call. Flipper child 0 holds accept and decline, and child 1 holds
 * the connected call. Each ending (missed, completed, cancelled, dropped) stops the timer, stamps
 * the end time and state on videoCall, and hands it to the controller.
 */
public class VideoRequestView extends BaseLayoutView {
    private ViewFlipper callViewFlipper;
    private Button declineButton, acceptButton;
    private TextView onScreenStatusText;
    private TextView caseManagerText;
    private TimerView callTimer;
    private Button endCallButton, swapButton;
    private TimedRecord videoCall;
    private RelativeLayout videoContainer;


    public VideoRequestView(Context context) {
        super(context);
    }

    @Override
    public int getViewLayout() {
        return R.layout.view_video_request;
    }

    @Override
    public void onLoad() {
        acceptButton = (Button) view.findViewById(R.id.btnAccept);
        declineButton = (Button) view.findViewById(R.id.btnDecline);
        endCallButton = (Button) view.findViewById(R.id.btnEndCall);
        swapButton = (Button) view.findViewById(R.id.btnSwap);
        callViewFlipper = (ViewFlipper) view.findViewById(R.id.viewFlipper);
        onScreenStatusText = (TextView) view.findViewById(R.id.txtOnScreen);
        callTimer = (TimerView) view.findViewById(R.id.eltCall);
        caseManagerText = (TextView) view.findViewById(R.id.txtCaseManager);
        videoContainer = (RelativeLayout) view.findViewById(R.id.videoContainer);
        // The start time is taken at load. The code arrives later through setVideoCallId.
        videoCall = new TimedRecord();
        videoCall.setStartMillis(System.currentTimeMillis());
        // Index 1 gives the "back" label; see setSwapButtonText.
        setSwapButtonText(1);
    }

    @Override
    public void onUnload() {


        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Accepting requires the permissions first. The denial callback receives the
                // permission name: RECORD_AUDIO gets the microphone rationale, and any other
                // permission gets the camera one.
                new PermissionHelper(context, new PermissionCallbacks() {
                    @Override
                    public void onPermissionDenied(String text) {
                        String title = "";
                        String message = "";
                        if (text.equals(Manifest.permission.RECORD_AUDIO)) {
                            title = VideoRequestView.this.context.getString(R.string.permission_microphone_title);
                            message = VideoRequestView.this.context.getString(R.string.permission_microphone_msg);
                        } else {
                            title = VideoRequestView.this.context.getString(R.string.permission_camera_title);
                            message = VideoRequestView.this.context.getString(R.string.permission_camera_msg);
                        }
                        PermissionHelper.showRationale(VideoRequestView.this.context, title, message);
                    }

                    @Override
                    public void onPermissionsGranted() {
                        onAcceptCallClicked();
                    }
                });
            }
        });

        endCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onEndCallClicked();
            }
        });

        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDeclineClicked();
            }
        });

        swapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventLogger.getInstance().log(AppConstants.EventCategory.WebRTCEvent, getContext().getString(R.string.log_camera_swaped), true);
                // The camera switch is posted to the main looper rather than run inside the click.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        CallSessionManager.getInstance().switchCamera();
                    }
                });
            }
        });

        callTimer.setTimeListener(new DelayListener() {
            @Override
            public void onTick(long t) {

            }

            @Override
            public void onMaximumTimeReached() {
                // Cleared first so the limit cannot fire again. The remote side receives
                // "call-timeout" before the disconnect, and the call is then ended as completed.
                callTimer.clearTimerListener();
                CallSessionManager.getInstance().sendSignal("call-timeout");
                CallSessionManager.getInstance().disconnect();
                onCallCompleted();
            }
        });
    }

    /**
     * 0 selects the front label; any other value selects back.
     */
    public void setSwapButtonText(int cameraIndex) {
        String position = cameraIndex == 0 ? getContext().getString(R.string.front) : getContext().getString(R.string.back);
        swapButton.setText(String.format(context.getResources().getString(R.string.call_switch_camera), position));
    }

    public void enableCallButtons() {
        acceptButton.setEnabled(true);
        declineButton.setEnabled(true);
        // Alpha 1.0 marks enabled buttons, 0.5 disabled ones.
        acceptButton.setAlpha(1.0f);
        declineButton.setAlpha(1.0f);
    }

    public void disableCallButtons() {
        acceptButton.setEnabled(false);
        acceptButton.setAlpha(0.5f);
        declineButton.setEnabled(false);
        declineButton.setAlpha(0.5f);
    }

    public void setEndCallEnabled(boolean isEnabled) {
        if (isEnabled) {
            endCallButton.setEnabled(true);
            endCallButton.setAlpha(1.0f);
        } else {
            endCallButton.setEnabled(false);
            endCallButton.setAlpha(0.5f);
        }
    }

    public void setOnScreenStatus(String statusMessage) {
        // Guards calls that arrive before onLoad has found the view.
        if (onScreenStatusText == null) return;
        onScreenStatusText.setText(statusMessage);
    }

    public void setCaseManagerName(String caseMangerName) {
        if (caseManagerText == null) return;
        caseManagerText.setText(caseMangerName);
    }

    /**
     * A record created here has no start time set.
     */
    public void setVideoCallId(int callId) {
        if (videoCall == null) {
            videoCall = new TimedRecord();
        }
        videoCall.setCode(callId);
    }

    /**
     * With no network, nothing is sent and the buttons stay enabled. Otherwise the decline is
     * queued as pending signal 2 until the session connects, or sent at once when it is connected.
     */
    private void onDeclineClicked() {
        if (!NetworkUtil.isNetworkAvailable(context)) {
            showNoNetworkDialog();
            return;
        }
        EventLogger.getInstance().log(AppConstants.EventCategory.WebRTCEvent, getContext().getString(R.string.log_call_declined), true);
        disableCallButtons();
        ((VideoRequestController) context).stopRinger();
        if (!CallSessionManager.getInstance().isConnected()) {
            CallSessionManager.getInstance().addPendingSignal(2);
        } else {
            CallSessionManager.getInstance().sendSignal("call-declined");
            CallSessionManager.getInstance().onDeclineCall();
        }
    }

    private void onEndCallClicked() {
        // Disabled before ending, so a second tap cannot end the call again.
        setEndCallEnabled(false);
        ((VideoRequestController) context).endCall(true);
        CallSessionManager.getInstance().onCompletedCall();
    }

    /**
     * With no network, the buttons stay enabled so the user can retry. If the session is not
     * connected yet, pending signal 1 is queued; if it is, the call timeout starts.
     */
    private void onAcceptCallClicked() {
        if (!NetworkUtil.isNetworkAvailable(context)) {
            showNoNetworkDialog();
            return;
        }
        setOnScreenStatus(getResources().getString(R.string.call_connecting));
        EventLogger.getInstance().log(AppConstants.EventCategory.WebRTCEvent, getContext().getString(R.string.log_call_accepted), true);

        ((VideoRequestController) context).stopRinger();
        if (!CallSessionManager.getInstance().isConnected()) { // session not connected yet
            CallSessionManager.getInstance().addPendingSignal(1);
        } else {
            CallSessionManager.getInstance().startCallTimeout();
            if (CallSessionManager.getInstance().isConnected()) {
                ((VideoRequestController) context).stopMissedCallTimer();
            }
        }
        disableCallButtons();
    }

    private void showNoNetworkDialog() {
        // The dialog is built on the context from SelbevanApplication, and its title and message
        // are literal strings rather than resources.
        final AlertDialogBuilder alertDialog = new AlertDialogBuilder(SelbevanApplication.getInstance().getContext());
        ArrayList<String> options = new ArrayList<>();
        options.add(getResources().getString(R.string.ok));
        alertDialog.setButtons(options);

        alertDialog.setTitle("No Network Connection");
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setMessage("No internet connection was detected. Please check your connection settings and try again.");
        alertDialog.show();
        // Set after show. The OK button dismisses the dialog.
        alertDialog.setButtonListener(0, new DialogListener() {
            @Override
            public void onItemAction(Dialog dialog, View view, int action) {
                alertDialog.dismiss();
            }

            @Override
            public void dismiss() {

            }
        });
    }

    public void showIdleView() {
        callViewFlipper.setDisplayedChild(0);
        enableCallButtons();
    }

    public void showConnectedView() {
        // Returns when the connected view is already showing, so the preview attach and timer
        // start happen once.
        if (callViewFlipper.getDisplayedChild() == 1) return;
        ((VideoRequestController) context).showActionBar();
        callViewFlipper.setDisplayedChild(1);
        CallSessionManager.getInstance().attachPreview(videoContainer);
        videoCall.setState(AppConstants.RequestStatus.accepted);
        callTimer.start();
    }

    public void onMissedCall() {
        callTimer.stop();
        callTimer.clearTimerListener();
        disableCallButtons();
        ((VideoRequestController) context).stopRinger();
        videoCall.setEndMillis(System.currentTimeMillis());
        // The value passed is the timer's elapsed seconds, for example 90 for a call lasting one
        // minute thirty.
        videoCall.setDurationMillis(callTimer.getElapsedTimeInSeconds());
        videoCall.setState(AppConstants.RequestStatus.missed);
        // Missed and completed calls are recorded on the user's check-in status with the current
        // date. Cancelled and dropped calls are not.
        SessionManager.getInstance().getUser().getCheckinStatus().recordCall(AppConstants.MessageStatus.MISSED, context.getResources().getString(R.string.call_missed_message), new Date());
        ((VideoRequestController) tag).openTabsAfterCall(videoCall);
    }

    public void onCallCompleted() {
        callTimer.stop();
        callTimer.clearTimerListener();
        setEndCallEnabled(false);
        // Also reached from onMaximumTimeReached, after the listener has already been cleared
        // there.
        CallSessionManager.getInstance().onCompletedCall();
        videoCall.setEndMillis(System.currentTimeMillis());
        videoCall.setDurationMillis(callTimer.getElapsedTimeInSeconds());
        videoCall.setState(AppConstants.RequestStatus.completed);
        SessionManager.getInstance().getUser().getCheckinStatus().recordCall(AppConstants.MessageStatus.COMPLETED, context.getResources().getString(R.string.call_completed_message), new Date());
        ((VideoRequestController) tag).openTabsAfterCall(videoCall);
    }

    public void onCallCancelled() {
        callTimer.stop();
        callTimer.clearTimerListener();
        disableCallButtons();
        ((VideoRequestController) context).stopRinger();
        videoCall.setEndMillis(System.currentTimeMillis());
        videoCall.setDurationMillis(callTimer.getElapsedTimeInSeconds());
        videoCall.setState(AppConstants.RequestStatus.cancelled);
        ((VideoRequestController) tag).openTabsAfterCall(videoCall);
    }

    public void onCallDropped() {
        callTimer.stop();
        callTimer.clearTimerListener();
        disableCallButtons();
        ((VideoRequestController) context).stopRinger();
        videoCall.setEndMillis(System.currentTimeMillis());
        videoCall.setDurationMillis(callTimer.getElapsedTimeInSeconds());
        videoCall.setState(AppConstants.RequestStatus.dropped);
        ((VideoRequestController) tag).openTabsAfterCall(videoCall);
    }

    public void onStatusMessage(String message) {

    }
}
