package com.selbevan.broadcastreceivers;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.selbevan.SelbevanApplication;
import com.selbevan.callbacks.DialogListener;
import com.selbevan.controllers.BaseController;
import com.selbevan.controllers.CheckInController;
import com.selbevan.controllers.CheckInRecordingController;
import com.selbevan.controllers.CheckinTrainingVideoController;
import com.selbevan.controllers.GuardianWebViewController;
import com.selbevan.controllers.QuestionnaireController;
import com.selbevan.controllers.QuestionnaireLaunchController;
import com.selbevan.controllers.SplashController;
import com.selbevan.controllers.TabController;
import com.selbevan.controllers.VideoRequestController;
import com.selbevan.helpers.AlarmScheduler;
import com.selbevan.helpers.AlarmSoundPlayer;
import com.selbevan.helpers.EventLogger;
import com.selbevan.helpers.GeofenceHelper;
import com.selbevan.managers.LocationTracker;
import com.selbevan.prod.R;
import com.selbevan.services.AuthService;
import com.selbevan.services.background.RightNowLocationService;
import com.selbevan.session.SessionManager;
import com.selbevan.types.AppConstants;
import com.selbevan.util.AlertDialogBuilder;
import com.selbevan.util.DateUtils;
import com.selbevan.util.DeviceUtils;
import com.selbevan.util.Utils;
import com.tenpearls.android.components.TextView;
import com.tenpearls.android.utils.AppLog;
import com.urbanairship.AirshipReceiver;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushMessage;

import java.util.ArrayList;
import java.util.Collections;

public class PushNotificationIntentReceiver extends AirshipReceiver {

    @Override
    protected void onChannelCreated(Context context, String channelId) {
        AppLog.debug("SelbevanPush", "Channel created. Channel Id:" + channelId + ".");
        registerChannel(context, channelId);
    }

    @Override
    protected void onChannelUpdated(Context context, String channelId) {
        AppLog.debug("SelbevanPush", "Channel updated. Channel Id:" + channelId + ".");
        registerChannel(context, channelId);
    }

    @Override
    protected void onChannelRegistrationFailed(Context context) {
        AppLog.debug("SelbevanPush", "Channel registration failed.");
    }

    @Override
    protected void onPushReceived(Context context, PushMessage message, boolean notificationPosted) {
        AppLog.debug("SelbevanPush", "Received push notification. Alert: "
                + message.getAlert()
                + ". Notification Posted: "
                + notificationPosted);

        handlePush(message);
    }

    @Override
    protected void onNotificationPosted(Context context, NotificationInfo notification) {
        AppLog.debug("SelbevanPush", "Posted notification. Alert: " + notification.getMessage().getAlert());
    }

    @Override
    protected boolean onNotificationOpened(Context context, NotificationInfo notification) {
        AppLog.debug("SelbevanPush", "User clicked notification. Alert: "
                + notification.getMessage().getAlert());

        boolean handleActionImmediately = false;

        //If video call in progress then ignore notification action
        if (SelbevanApplication.getInstance().getCurrentController() != null
                && SelbevanApplication.getInstance().getCurrentController() instanceof VideoRequestController) {
            AppLog.debug("SelbevanPush", "Action ignored, VideoCall in progress" );
            handleActionImmediately = true;
        }

        return handleActionImmediately;
    }

    @Override
    protected boolean onNotificationOpened(Context context, NotificationInfo notification, ActionButtonInfo actionButtonInfo) {
        AppLog.debug("SelbevanPush", "User clicked notification button. Button ID: "
                + actionButtonInfo.getButtonId()
                + " Alert: " + notification.getMessage().getAlert());

        launchAppActivity();

        return false;
    }

    private void handlePush(PushMessage msg) {

        try {
            if (msg.getPushBundle() == null) {
                return;
            }

            if (msg.getPushBundle().getString("type") == null) {
                return;
            }

            String pushType = msg.getPushBundle().getString("type");
            String sentAtTime = msg.getPushBundle().getString("date");
            String alert = msg.getAlert();
            Context context = SelbevanApplication.getInstance().getApplicationContext();

            assert pushType != null;

            // Geofence
            if (pushType.equals(AppConstants.EventType.geofence.toString())) {
                EventLogger.getInstance().log(AppConstants.EventCategory.Notification,
                        "Geofence Received",
                        "Sent at (UTC) ->" + sentAtTime);

                showGeofenceAlert(alert);
            } else if (pushType.equals(AppConstants.EventType.location.toString())) {
                EventLogger.getInstance().log(AppConstants.EventCategory.Notification,
                        "Received" + (context.getString(R.string.log_type_location)),
                        "Sent at (UTC) ->" + sentAtTime);

                DeviceUtils.requestLocation(SelbevanApplication.getInstance(),
                        DateUtils.getTimestamp(2));
                openApp(UAirship.getApplicationContext());
            } else if (pushType.equals(AppConstants.EventType.video_call.toString())) {
                handleVideoCall();
                EventLogger.getInstance().log(AppConstants.EventCategory.Notification,
                        "Received" + (context.getString(R.string.log_type_video_call)),
                        "Sent at (UTC) ->" + sentAtTime);
            } else if (pushType.equals(AppConstants.EventType.missed_video_call.toString())) {

                EventLogger.getInstance().log(AppConstants.EventCategory.Notification,
                        "Received" + (context.getString(R.string.log_type_video_call_missed)),
                        "Sent at (UTC) ->" + sentAtTime);

            } else if (pushType.equals(AppConstants.EventType.current_location.toString())) {
                EventLogger.getInstance().log(AppConstants.EventCategory.Notification,
                        "Received" + (context.getString(R.string.log_type_current_location)),
                        "Sent at (UTC) ->" + sentAtTime);

                startRightNowLocation();
            } else if (pushType.equals(AppConstants.EventType.checkin.toString())) {
                EventLogger.getInstance().log(AppConstants.EventCategory.Notification,
                        "Received",
                        "Sent at (UTC) ->" + sentAtTime);

                handleCheckIn();
            }else if(pushType.equals(AppConstants.EventType.forced_logout.toString())){
                EventLogger.getInstance().log(AppConstants.EventCategory.Notification,
                        "Received" + (context.getString(R.string.log_type_forced_logout)),
                        "Sent at (UTC) ->" + sentAtTime);

                 handleForcedLogout(alert, msg.getPushBundle().getString("access_token", ""));
            }
        } catch (Exception e) {
            Utils.logException(this.getClass().getSimpleName(), e);
        }
    }

    private void openApp(final Context context) {
        if (SelbevanApplication.getInstance().getCurrentController() != null) {

            if (!SelbevanApplication.getInstance().getCurrentController().isStopped()) {


                return;

            }

            Intent webIntent = new Intent(context, TabController.class);
            webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(webIntent);


        } else {

            Intent launchIntent = new Intent(context,
                    SplashController.class);

            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);

            try {
                GeofenceHelper.getInstance().fetchGeofences(context);
            } catch (Exception e) {
                Utils.logException(this.getClass().getSimpleName(), e);

            }
        }
    }

    private void startRightNowLocation() {
        Intent rightNowLocationIntent = new Intent(UAirship.getApplicationContext(),
                RightNowLocationService.class);
        UAirship.getApplicationContext().startService(rightNowLocationIntent);

        openApp(UAirship.getApplicationContext());
    }

    private void showGeofenceAlert(String message) {
        if (LocationTracker.settingsResolving
                || !LocationTracker.getInstance()
                .isLocationModeEnabled()) {
            return;
        }

        AlarmSoundPlayer.getInstance().playAlarm(
                SelbevanApplication.getInstance().getApplicationContext(),
                R.raw.alarm_fence);
        if (SelbevanApplication.getInstance().getCurrentController() == null) {
            return;
        }

        if (SelbevanApplication
                .getInstance().getCurrentController().isStopped()) {
            return;
        }

        AlertDialogBuilder builder = new AlertDialogBuilder(SelbevanApplication.getInstance().getCurrentController(), true);
        builder.setButtons(new ArrayList<>(
                Collections.singletonList(SelbevanApplication.getInstance().getCurrentController()
                        .getResources().getString(R.string.ok))));

        builder.setTitle(SelbevanApplication.getInstance().getCurrentController()
                .getResources().getString(R.string.warning));
        builder.setCanceledOnTouchOutside(false);
        builder.setMessage(message);
        try {
            builder.show();
            TextView title = builder.findViewById(R.id.dialog_title);
            title.setLineSpacing(1.0f, 1.0f);
            builder.setButtonListener(0, new DialogListener() {
                @Override
                public void dismiss() {

                }

                @Override
                public void onItemAction(Dialog dialog, View view, int tag) {
                    dialog.dismiss();
                }
            });
        } catch (Exception e) {
            Utils.logException(this.getClass().getSimpleName(), e);

        }
    }

    private void handleVideoCall() {

        if (SelbevanApplication.getInstance().getCurrentController() == null) {

            Intent launchIntent = new Intent(UAirship.getApplicationContext(), SplashController.class);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.putExtra("received_videocall", true);
            UAirship.getApplicationContext().startActivity(launchIntent);

        } else if ((SelbevanApplication.getInstance().getCurrentController() instanceof CheckInRecordingController)
                || (SelbevanApplication.getInstance().getCurrentController() instanceof CheckInController) || (SelbevanApplication.getInstance().getCurrentController() instanceof CheckinTrainingVideoController)) {

            if (DeviceUtils.shouldDeferVideoCall(SelbevanApplication.getInstance())) {

                SelbevanApplication.getInstance().getTabController().requestLocationWithTimeout();

                return;
            }

            BaseController currentController;

            if (SelbevanApplication.getInstance().getCurrentController() instanceof CheckInRecordingController) {
                currentController = (CheckInRecordingController) SelbevanApplication.getInstance().getCurrentController();
            } else if (SelbevanApplication.getInstance().getCurrentController() instanceof CheckinTrainingVideoController) {
                currentController = (CheckinTrainingVideoController) SelbevanApplication.getInstance().getCurrentController();
            } else {
                currentController = (CheckInController) SelbevanApplication.getInstance().getCurrentController();
            }

            SelbevanApplication.getInstance().releaseTimer();
            Intent launchIntent = new Intent(UAirship.getApplicationContext(), VideoRequestController.class);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.putExtra("implicit_session", true);
            SessionManager.getInstance().setVideoControllerValid(true);
            UAirship.getApplicationContext().startActivity(launchIntent);

            currentController.finish();
        } else if(SelbevanApplication.getInstance().getCurrentController() != null) {
            SelbevanApplication.getInstance().getTabController()
                    .requestLocationWithTimeout();
        }
    }

    private void handleCheckIn() {
        if (LocationTracker.settingsResolving || !LocationTracker.getInstance().isLocationModeEnabled()) {

            return;

        }

        if(SelbevanApplication.getInstance().getCurrentController() == null) {


            AlarmScheduler.getInstance().start();
            launchAppActivity();

        } else {
            boolean appStopped = SelbevanApplication.getInstance().getCurrentController().isStopped();

            if (!appStopped) {
                AlarmScheduler.getInstance().start();
            }

            if (SelbevanApplication.getInstance().getCurrentController()
                    instanceof GuardianWebViewController) {

                SelbevanApplication.getInstance().getCurrentController().finish();
                SelbevanApplication.getInstance().setContext(SelbevanApplication.getInstance().getTabController());
            }


            if (SelbevanApplication.getInstance().getCurrentController()
                    instanceof TabController
                    ||
                    SelbevanApplication.getInstance().getCurrentController()
                            instanceof QuestionnaireLaunchController
                    || SelbevanApplication.getInstance().getCurrentController()
                    instanceof QuestionnaireController) {

                if (SelbevanApplication.getInstance().isForeground()) {
                    return;

                }

                if (appStopped) {
                    SelbevanApplication.getInstance().resetTabs();

                } else {
                    boolean handled = SelbevanApplication.getInstance().getTabController().handleCheckinTap();

                    if (handled) {
                        return;
                    }

                    SelbevanApplication.getInstance().getTabController().locateAndInitiateCheckIn();

                    AlertDialogBuilder builder = new AlertDialogBuilder(SelbevanApplication.getInstance().getCurrentController(), true);
                    builder.setButtons(new ArrayList<>(
                            Collections.singletonList(SelbevanApplication.getInstance().getCurrentController()
                                    .getResources().getString(R.string.ok))));

                    builder.setTitle(SelbevanApplication.getInstance().getResources().getString(R.string.check_in_received));
                    builder.setCanceledOnTouchOutside(false);
                    builder.setCancelable(false);
                    builder.setMessage(SelbevanApplication.getInstance().getResources().getString(R.string.received_a_checkin_request));
                    try {
                        builder.show();

                        SelbevanApplication.getInstance().setForeground(true);
                        EventLogger.getInstance().log(AppConstants.EventCategory.Notification, "Modal Open", true);

                        builder.setButtonListener(0, new DialogListener() {
                            @Override
                            public void dismiss() {
                                SelbevanApplication.getInstance().setForeground(false);

                                onModalClicked();
                            }

                            @Override
                            public void onItemAction(Dialog dialog, View view, int tag) {
                                dialog.dismiss();
                                SelbevanApplication.getInstance().setForeground(false);

                                onModalClicked();

                            }
                        });
                    } catch (Exception e) {
                        EventLogger.getInstance().log(AppConstants.EventCategory.Notification, "Modal Open", false);
                        e.printStackTrace();

                    }
                }
            }
        }
    }

    private void launchAppActivity() {
        Intent launchIntent;

        if (SelbevanApplication.getInstance().getCurrentController() == null) {

            launchIntent = new Intent(UAirship.getApplicationContext(), SplashController.class);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        } else if (!SelbevanApplication.getInstance().getCurrentController().isStopped()) {


            return;

        } else {

            launchIntent = new Intent(UAirship.getApplicationContext(), SelbevanApplication.getInstance().getCurrentController().getClass());
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            SelbevanApplication.getInstance().getCurrentController().finish();

        }



        SelbevanApplication.getInstance().setForeground(false);

        UAirship.getApplicationContext().startActivity(launchIntent);
    }

    private void onModalClicked() {
        EventLogger.getInstance().log(AppConstants.EventCategory.Notification, "Modal Clicked");

        SelbevanApplication.getInstance().getTabController().startVoluntaryCheckIn();
    }

    private void registerChannel(Context context, String channelId) {
        //register channel to server
        AuthService authService = new AuthService(context);
        authService.registerDevice(channelId, null);
    }

    private void handleForcedLogout(String userId, String accessToken){
        //If logout push belongs to previous access token then ignore
        if(!accessToken.equalsIgnoreCase(SessionManager.getInstance().getToken())) {
            return;
        }

        SelbevanApplication.getInstance().setPendingFlag(true);
        SelbevanApplication.getInstance().setUserId(userId);
        SelbevanApplication.getInstance().logoutAndFinish();
    }
}
