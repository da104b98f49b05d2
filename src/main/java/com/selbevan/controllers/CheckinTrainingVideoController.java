/*
 * Plays the check-in training video at full brightness and opens check-in recording when the video
 * ends. Its navigateToTabs override closes the check-in by cancelling alarms, marking it completed
 * and releasing the timer, then opens the tab screen with one flag that says whether the check-in
 * was missed.
 */
package com.selbevan.controllers;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.selbevan.SelbevanApplication;
import com.selbevan.helpers.AlarmScheduler;
import com.selbevan.types.AppConstants;
import com.selbevan.util.DeviceUtils;
import com.selbevan.views.BaseLayoutView;
import com.selbevan.views.TrainingVideoView;
import com.tenpearls.android.base.activity.BaseActivity;

public class CheckinTrainingVideoController extends BaseController
{

    @Override
    public BaseLayoutView createScreen(BaseActivity activity)
    {
        return new TrainingVideoView(activity);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        DeviceUtils.setScreenBrightness(this, 1.0f);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Runnable registerRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                ((TrainingVideoView) screen).registerListener();
            }
        };
        // The view listener is registered 500 ms after resume instead of immediately.
        new Handler().postDelayed(registerRunnable, 500);
    }

    public void onVideoEnded()
    {
        openCheckInRecording();
    }

    @Override
    public void navigateToTabs(boolean isCheckinExpired)
    {
        AlarmScheduler.getInstance().cancelAlarms();
        SelbevanApplication.getInstance().getCheckIn().setStatus(AppConstants.CheckInStage.Completed);
        SelbevanApplication.getInstance().releaseTimer();

        Intent intent = new Intent(this, TabController.class);
        // A missed check-in sets the missed flag; otherwise the tabs are asked to fetch the
        // check-in.
        if (isCheckinExpired)
        {
            intent.putExtra("is_checked_in_missed", true);
        }
        else
        {
            intent.putExtra("should_fetch_checkin", true);
        }

        // The pending flag is cleared only when a tab screen exists, but it becomes the
        // application's context even when null.
        if (SelbevanApplication.getInstance().getTabController() != null)
        {
            SelbevanApplication.getInstance().getTabController().setCheckPending(false);
        }
        SelbevanApplication.getInstance().setContext(SelbevanApplication.getInstance().getTabController());
        startActivity(intent);
        finish();
    }

    @Override
    protected boolean shouldHideActionBar()
    {
        return false;
    }

    @Override
    public String getScreenName()
    {
        return "CheckinTrainingVideoController";
    }

    // Back navigation is disabled on this screen
    @Override
    public void onBackPressed()
    {
    }
}
