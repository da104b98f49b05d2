/*
 * Runs the settings screen: logout, a hidden run of taps on the title that turns on sales mode,
 * and, once sales mode is on, a delayed manual check-in request. clickCount holds the taps since
 * the last resume, and sales mode comes on at the sixth. The public listener is told when logout
 * finishes and when customer support is chosen.
 */
package com.selbevan.fragments;

import android.app.Activity;

import com.selbevan.callbacks.ApiListener;
import com.selbevan.callbacks.VisibilityListener;
import com.selbevan.prod.R;
import com.selbevan.session.SessionManager;
import com.selbevan.views.BaseLayoutView;
import com.selbevan.views.SettingsView;
import com.tenpearls.android.network.ApiError;

import java.util.Timer;
import java.util.TimerTask;

public class SettingsFragment extends BaseFragment {

    /**
     * Counts title taps since the last onResume, or since sales mode was turned on.
     */
    private int clickCount;
    // Visibility Listener for Settings
    public VisibilityListener listener;

    @Override
    public String getScreenName() {
        return "SettingsFragment";
    }

    @Override
    public BaseLayoutView createView(Activity activity) {
        return new SettingsView(activity);
    }

    // Reset click count
    @Override
    public void onResume() {
        super.onResume();
        clickCount = 0;
    }

    public void logout() {
        showLoading("");
        // Both outcomes of the logout call end in listener.onShown(), so the caller moves on even
        // when the server call fails.
        services.auth.logout(new ApiListener() {
            @Override
            public void onSuccess(ApiError error) {
                listener.onShown();
            }

            @Override
            public void onFailure(ApiError error) {
                listener.onShown();
            }
        });
    }

    @Override
    public String getTitle() {
        return getResources().getString(R.string.settings);
    }

    @Override
    public void refresh() {
        ((SettingsView) layoutView).refreshHeader();
    }

    public void scheduleCheckInRequest() {
        Timer timer = new Timer();
        // Runs once after 3000 ms on the Timer's own background thread; cancelling the timer
        // inside run ends that thread once the request is sent.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                services.checkin.createManualCheckin(SessionManager.getInstance().getUser().getUserId(),
                        new ApiListener() {
                            @Override
                            public void onSuccess(ApiError error) {

                            }

                            @Override
                            public void onFailure(ApiError error) {
                                // Only failures are reported back; a successful request is silent.
                                showToast("There was an error to generate Check In request");
                                handleError(error);
                            }
                        });
            }
        }, 3000);

    }

    public void onTitleClick() {
        // Once sales mode is on, further taps are ignored and not counted.
        if (SessionManager.getInstance().isSalesMode()) return;
        // six clicks turn on sales mode
        ++clickCount;
        // Trace: taps 1 and 2 show nothing, taps 3 to 5 each toast the count, and tap 6 resets the
        // count, turns on sales mode and reveals the schedule check-in option.
        if (clickCount > 5) {
            clickCount = 0;
            showToast("Sales Model Turned On");
            SessionManager.getInstance().setSalesMode(true);
            ((SettingsView) layoutView).showScheduleCheckIn();
        } else if (clickCount > 2) {
            showToast("Click Count " + clickCount);
        }
    }

    public void onLiveChatClicked() {
        if (listener == null) return;
    }

    public void onCustomerSupportClicked() {
        if (listener == null) return;
        listener.onHidden();
    }

    @Override
    public void initialize() {
    }
}
