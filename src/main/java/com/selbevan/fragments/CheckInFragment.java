/*
 * Shows the check-in screen and keeps its CheckInView in step with the session user's check-in
 * status, the app's foreground state and the purse balance. The status is read from SessionManager
 * on start and on refresh. It drives both the last check-in label and the theme color: a MISSED
 * outcome turns the screen yellow, and any other outcome, or none, keeps it blue. A local
 * broadcast receiver, registered in initialize and unregistered in onDestroy, redraws the balance
 * bar. requestPermissions runs the permission flow and hands control to permissionGrantedCallback
 * once everything is granted.
 */
package com.selbevan.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.selbevan.SelbevanApplication;
import com.selbevan.callbacks.Actionable;
import com.selbevan.callbacks.PermissionCallbacks;
import com.selbevan.data.CheckinStatus;
import com.selbevan.helpers.PermissionHelper;
import com.selbevan.prod.R;
import com.selbevan.session.SessionManager;
import com.selbevan.types.AppConstants;
import com.selbevan.views.BaseLayoutView;
import com.selbevan.views.CheckInView;

public class CheckInFragment extends BaseFragment {

    // invoked once the requested permissions are granted
    public Actionable permissionGrantedCallback;

    @Override
    public String getScreenName() {
        return "CheckInFragment";
    }

    @Override
    public BaseLayoutView createView(Activity activity) {
        return new CheckInView(activity, false);
    }

    public void updateCheckInStatus() {
        CheckinStatus checkinStatus = SessionManager.getInstance().getUser().getCheckinStatus();
        // A null status counts as not missed, so it goes to setLastSuccessfulCheckInTime as null.
        boolean isMissed = checkinStatus != null && checkinStatus.getOutcome() == AppConstants.MessageStatus.MISSED;
        if (!isMissed) {
            ((CheckInView) layoutView).setLastSuccessfulCheckInTime(checkinStatus);
        } else {
            ((CheckInView) layoutView).setLastMissedCheckInTime(checkinStatus);
        }
    }

    /**
     * Fires on the local "purse_balance" action and only redraws the balance bar; the intent's
     * extras are not read.
     */
    private BroadcastReceiver balanceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((CheckInView) layoutView).updateBalanceBar();
        }
    };

    @Override
    public void initialize() {
        registerBalanceReceiver();
    }

    private void registerBalanceReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(balanceReceiver, new IntentFilter("purse_balance"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in initialize, so balance broadcasts no longer reach this
        // fragment's view after it is destroyed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(balanceReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        updateCheckInStatus();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A foreground app shows the check-in-required state, otherwise the no-check-in-required
        // state; the buttons are re-enabled either way by refreshView.
        if (SelbevanApplication.getInstance().isForeground())
            showActive();
        else
            showInactive();
        refreshView();
    }

    public void showInactive() {
        ((CheckInView) layoutView).showNoCheckInRequired();
    }

    public void showActive() {
        ((CheckInView) layoutView).showCheckInRequiredState();
    }

    @Override
    public String getTitle() {
        return getResources().getString(R.string.checkin);
    }

    @Override
    public int getThemeColor() {
        CheckinStatus checkinStatus = SessionManager.getInstance().getUser().getCheckinStatus();
        return checkinStatus != null && checkinStatus.getOutcome() == AppConstants.MessageStatus.MISSED ? R.color.yellow : R.color.blue;
    }

    public void requestPermissions() {
        // With no callback there is nothing to run on grant, so no permission prompt is shown at
        // all.
        if (permissionGrantedCallback == null) return;
        new PermissionHelper(getActivity(), new PermissionCallbacks() {
            @Override
            public void onPermissionDenied(String permission) {
                // enable button
                ((CheckInView) layoutView).enableButtons();
                // A denial re-enables the buttons first; RECORD_AUDIO gets the microphone title
                // and message, and every other permission falls back to the camera text.
                String title;
                title = permission.equals(android.Manifest.permission.RECORD_AUDIO) ?
                        getString(R.string.permission_microphone_title) :
                        getString(R.string.permission_camera_title);
                String message;
                message = permission.equals(android.Manifest.permission.RECORD_AUDIO) ?
                        getString(R.string.permission_microphone_msg) :
                        getString(R.string.permission_camera_msg);

                PermissionHelper.showRationale(getActivity(), title, message);
            }

            @Override
            public void onPermissionsGranted() {
                // The field is read when the grant arrives, so a callback replaced after the
                // request is the one that runs.
                permissionGrantedCallback.perform();
            }
        });
    }

    @Override
    public void refresh() {
        updateCheckInStatus();
    }

    public void refreshView() {
        // enable buttons
        ((CheckInView) layoutView).enableButtons();
    }
}
