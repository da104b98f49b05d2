/*
 * Shows the result of a check-in or a video call on a CheckInStatusView and logs each shown result
 * as a Screen event under this screen name. Each outcome handler takes the same three steps:
 * switch the theme color to royal blue, log its own message, and put the view into the matching
 * state, often passing the call record. The theme color starts green and is set back to green in
 * onCreate, so getThemeColor reports green until a handler runs. The presenter, when set, is
 * started when a check-in is requested and told to stop whenever the fragment resumes.
 */
package com.selbevan.fragments;

import android.app.Activity;
import android.os.Bundle;

import com.selbevan.callbacks.StateListener;
import com.selbevan.data.TimedRecord;
import com.selbevan.helpers.EventLogger;
import com.selbevan.prod.R;
import com.selbevan.types.AppConstants;
import com.selbevan.views.BaseLayoutView;
import com.selbevan.views.CheckInStatusView;

public class CheckInStatusFragment extends BaseFragment {

    // presenter
    public StateListener presenter;
    /**
     * Backs getThemeColor; only onCreate and the outcome handlers change it.
     */
    private int colorRes = R.color.green;

    @Override
    public String getScreenName() {
        return "CheckInStatusFragment";
    }

    @Override
    public BaseLayoutView createView(Activity activity) {
        return new CheckInStatusView(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        colorRes = R.color.green;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (presenter != null) {
            // Resuming stops the presenter rather than starting it; onCheckInRequested is the path
            // that starts it.
            presenter.onStop();
        }
    }

    public void updateView() {
        // Only refreshes the time labels; the state shown stays as the last handler set it.
        if (layoutView != null) {
            ((CheckInStatusView) layoutView).updateTimeLabels();
        }
    }

    public void onCheckInDone() {
        ((CheckInStatusView) layoutView).setQuestionnaireCompleteState();
        // The view is set to the questionnaire-complete state here and again inside
        // onQuestionnaireSuccess, which also does the color change and the logging.
        onQuestionnaireSuccess();
    }

    public void onCheckInRequested() {
        // Without a presenter, a check-in request is dropped silently.
        if (presenter == null) {
            return;
        }
        presenter.onStart();
    }

    public void onCheckInSuccess() {
        // Sets the plain complete state, which differs from the questionnaire-complete state used
        // by onQuestionnaireSuccess, though both use the same color.
        colorRes = R.color.royal_blue;
        EventLogger.getInstance().log(AppConstants.EventCategory.Screen, getScreenName(), getString(R.string.log_view_checkin_successful));
        ((CheckInStatusView) layoutView).setCompleteState();
    }

    public void onQuestionnaireSuccess() {
        colorRes = R.color.royal_blue;
        EventLogger.getInstance().log(AppConstants.EventCategory.Screen, getScreenName(), getString(R.string.log_view_questionnaire_successful));
        ((CheckInStatusView) layoutView).setQuestionnaireCompleteState();
    }

    public void onMissedCheckIn() {
        colorRes = R.color.royal_blue;
        EventLogger.getInstance().log(AppConstants.EventCategory.Screen, getScreenName(), getString(R.string.log_view_missed_checkin));
        ((CheckInStatusView) layoutView).setMissedState();
    }

    /**
     * The call record is passed to the view untouched and the view decides what to show from it;
     * the cancelled, dropped, declined and completed handlers below do the same with their own log
     * message and view state.
     */
    public void onMissedCall(TimedRecord call) {
        colorRes = R.color.royal_blue;
        EventLogger.getInstance().log(AppConstants.EventCategory.Screen, getScreenName(), getString(R.string.log_view_missedcall));
        ((CheckInStatusView) layoutView).setViewForOnMissedCall(call);
    }

    public void onCancelledCall(TimedRecord call) {
        colorRes = R.color.royal_blue;
        EventLogger.getInstance().log(AppConstants.EventCategory.Screen, getScreenName(), getString(R.string.log_view_cancel_call));

        ((CheckInStatusView) layoutView).setViewForOnCancelledCall(call);
    }

    public void onDroppedCall(TimedRecord call) {
        colorRes = R.color.royal_blue;
        EventLogger.getInstance().log(AppConstants.EventCategory.Screen, getScreenName(), getString(R.string.log_view_dropped_call));

        ((CheckInStatusView) layoutView).setViewForOnDroppedCall(call);
    }

    public void onDeclinedCall(TimedRecord call) {
        colorRes = R.color.royal_blue;
        EventLogger.getInstance().log(AppConstants.EventCategory.Screen, getScreenName(), getString(R.string.log_view_declined_call));

        ((CheckInStatusView) layoutView).setViewForOnDeclinedCall(call);
    }

    public void onCompletedCall(TimedRecord call) {
        colorRes = R.color.royal_blue;
        EventLogger.getInstance().log(AppConstants.EventCategory.Screen, getScreenName(), getString(R.string.log_view_call_completed));
        ((CheckInStatusView) layoutView).setViewForOnCompletedCall(call);
    }

    @Override
    public String getTitle() {
        return getResources().getString(R.string.checkin);
    }

    @Override
    public int getThemeColor() {
        return colorRes;
    }

    @Override
    public void initialize() {
    }
}
