/*
 * Shows the outcome of the latest check-in or call as a title, a start-time label, an elapsed-time
 * label, a coloured bottom band and an icon. onLoad binds these views and fills the time labels
 * from the session's user. Each state method then rewrites the same views for one outcome: a blue
 * band for completed check-ins, questionnaires and calls, and a yellow band for missed check-ins
 * and missed, cancelled, dropped or declined calls. On screens under 800 high, each state swaps in
 * the small variant of its icon. onUnload wires the back-to-menu label to the fragment in tag.
 */
package com.selbevan.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selbevan.fragments.CheckInStatusFragment;
import com.selbevan.data.TimedRecord;
import com.selbevan.prod.R;
import com.selbevan.session.SessionManager;
import com.selbevan.util.Utils;
import com.tenpearls.android.components.TextView;

/**
 * The fields stay null until onLoad binds them, so the state methods must be called after onLoad.
 */
public class CheckInStatusView extends BaseLayoutView {
    public CheckInStatusView(Context context) {
        super(context);
    }

    TextView labelElapsedTime;
    TextView labelCreatedOn;
    TextView titleText;
    RelativeLayout bottomLayout;
    TextView labelTimeElapsedStatic;
    ImageView iconImage;

    @Override
    public void onLoad() {

        labelElapsedTime = (TextView) view.findViewById(R.id.label_elapsed_time);
        labelCreatedOn = (TextView) view.findViewById(R.id.label_created_on);
        titleText = (TextView) view.findViewById(R.id.title);
        bottomLayout = (RelativeLayout) view.findViewById(R.id.bottom_layout);
        iconImage = (ImageView) view.findViewById(R.id.icon);
        labelTimeElapsedStatic = (TextView) view.findViewById(R.id.label_time_elapsed_static);

        // Starts with the check-in labels; a state method called later overwrites them.
        updateTimeLabels();

        // Only the title is shrunk here, on screens at most 800 high; the icons are resized inside
        // each state method.
        if (Utils.isScreenHeightAtMost800()) {
            titleText.setTextSize(30);
        }
    }

    @Override
    public void onUnload() {
        // The click handler asks the fragment held in tag, which must be a CheckInStatusFragment,
        // to start a new check-in.
        TextView backToMenu = (TextView) view.findViewById(R.id.back_to_menu);

        backToMenu.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ((CheckInStatusFragment) tag).onCheckInRequested();
            }
        });
    }

    /**
     * Returns quietly if called before onLoad has bound the labels. Otherwise it reads both values
     * from the current session user and formats the elapsed time with Utils.formatDuration.
     */
    public void updateTimeLabels() {
        if (labelCreatedOn == null) {
            return;
        }
        labelCreatedOn.setText(SessionManager.getInstance().getUser().getLastCheckinText());
        String lastCheckinElapse = Utils.formatDuration(SessionManager.getInstance().getUser().getElapsedTime());
        labelElapsedTime.setText(lastCheckinElapse);
    }

    /**
     * Hides both elapsed labels and replaces the last check-in text with the missed text.
     */
    public void setMissedState() {
        titleText.setText(getResources().getString(R.string.checkin_missed));
        labelCreatedOn.setText(SessionManager.getInstance().getUser().getLastCheckinMissedText());
        bottomLayout.setBackgroundColor(getResources().getColor(R.color.yellow));
        iconImage.setImageResource(R.drawable.icon_alert_red);
        labelTimeElapsedStatic.setVisibility(GONE);
        labelElapsedTime.setVisibility(GONE);

        // The small icon replaces the one set just above, so the order of these two calls matters.
        if (Utils.isScreenHeightUnder800()) {
            iconImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_alert_red_small));
        }
    }

    public void setCompleteState() {
        titleText.setText(getResources().getString(R.string.checkin_complete));
        labelCreatedOn.setText(SessionManager.getInstance().getUser().getLastCheckinText());
        bottomLayout.setBackgroundColor(getResources().getColor(R.color.new_blue));
        iconImage.setImageResource(R.drawable.icon_alert_green);
        labelTimeElapsedStatic.setVisibility(VISIBLE);
        labelElapsedTime.setVisibility(VISIBLE);

        if (Utils.isScreenHeightUnder800()) {
            iconImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_alert_green_small));
        }
    }

    /**
     * Clears the timestamp label and hides the elapsed labels while keeping the blue band and
     * green icon of the completed look.
     */
    public void setQuestionnaireCompleteState() {
        titleText.setText(getResources().getString(R.string.questionnaire_complete));
        labelCreatedOn.setText("");
        bottomLayout.setBackgroundColor(getResources().getColor(R.color.new_blue));
        iconImage.setImageResource(R.drawable.icon_alert_green);
        labelTimeElapsedStatic.setVisibility(GONE);
        labelElapsedTime.setVisibility(GONE);
        if (Utils.isScreenHeightUnder800()) {
            iconImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_alert_green_small));
        }
    }

    /**
     * The only call state that shows an elapsed time. The record's duration is narrowed to int
     * before formatting, and its start time fills the timestamp label.
     */
    public void setViewForOnCompletedCall(TimedRecord callRecord) {
        titleText.setText(getResources().getString(R.string.call_complete_title));
        labelCreatedOn.setText(callRecord.formatStart());
        labelElapsedTime.setText(Utils.formatDuration((int) callRecord.getDurationMillis()));
        bottomLayout.setBackgroundColor(getResources().getColor(R.color.new_blue));
        iconImage.setImageResource(R.drawable.icon_alert_call_complete);
        labelTimeElapsedStatic.setVisibility(VISIBLE);
        labelElapsedTime.setVisibility(VISIBLE);

        if (Utils.isScreenHeightUnder800()) {
            iconImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_alert_call_complete_small));
        }
    }

    /**
     * Missed, cancelled, dropped and declined calls share this yellow layout with the incomplete
     * icon and differ only in the title string.
     */
    public void setViewForOnMissedCall(TimedRecord callRecord) {
        titleText.setText(getResources().getString(R.string.call_missed_title));
        labelCreatedOn.setText(callRecord.formatStart());
        bottomLayout.setBackgroundColor(getResources().getColor(R.color.yellow));
        iconImage.setImageResource(R.drawable.icon_alert_call_incomplete);
        labelTimeElapsedStatic.setVisibility(GONE);
        labelElapsedTime.setVisibility(GONE);

        if (Utils.isScreenHeightUnder800()) {
            iconImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_alert_call_incomplete_small));
        }
    }

    public void setViewForOnCancelledCall(TimedRecord callRecord) {
        titleText.setText(getResources().getString(R.string.call_cancelled_title));
        labelCreatedOn.setText(callRecord.formatStart());
        bottomLayout.setBackgroundColor(getResources().getColor(R.color.yellow));
        iconImage.setImageResource(R.drawable.icon_alert_call_incomplete);
        labelTimeElapsedStatic.setVisibility(GONE);
        labelElapsedTime.setVisibility(GONE);

        if (Utils.isScreenHeightUnder800()) {
            iconImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_alert_call_incomplete_small));
        }
    }

    public void setViewForOnDroppedCall(TimedRecord callRecord) {
        titleText.setText(getResources().getString(R.string.call_dropped_title));
        labelCreatedOn.setText(callRecord.formatStart());
        bottomLayout.setBackgroundColor(getResources().getColor(R.color.yellow));
        iconImage.setImageResource(R.drawable.icon_alert_call_incomplete);
        labelTimeElapsedStatic.setVisibility(GONE);
        labelElapsedTime.setVisibility(GONE);

        if (Utils.isScreenHeightUnder800()) {
            iconImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_alert_call_incomplete_small));
        }
    }

    public void setViewForOnDeclinedCall(TimedRecord callRecord) {
        titleText.setText(getResources().getString(R.string.call_declined_title));
        labelCreatedOn.setText(callRecord.formatStart());
        bottomLayout.setBackgroundColor(getResources().getColor(R.color.yellow));
        iconImage.setImageResource(R.drawable.icon_alert_call_incomplete);
        labelTimeElapsedStatic.setVisibility(GONE);
        labelElapsedTime.setVisibility(GONE);

        if (Utils.isScreenHeightUnder800()) {
            iconImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_alert_call_incomplete_small));
        }
    }

    @Override
    public int getViewLayout() {
        return R.layout.view_checkin_status;
    }

}
