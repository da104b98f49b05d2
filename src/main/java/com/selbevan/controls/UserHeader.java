/*
 * Shows the signed-in user's name and last check-in status in a header. Its colours, its log
 * button background and a blinking missed icon follow whether the last check-in was missed. init
 * inflates the layout, shows the log button when the showLogButton attribute is true, and passes
 * the views it found to bindViews, which stores them and calls refresh. refresh reads the current
 * user from SessionManager and can be called again to redraw.
 */
package com.selbevan.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selbevan.data.CheckinStatus;
import com.selbevan.data.UserProfile;
import com.selbevan.prod.R;
import com.selbevan.session.SessionManager;
import com.selbevan.types.AppConstants;
import com.selbevan.util.ImageUtils;
import com.tenpearls.android.components.Button;
import com.tenpearls.android.components.TextView;

public class UserHeader extends RelativeLayout {
    Context context;
    RelativeLayout container;
    TextView labelView;
    TextView nameView;
    TextView lastCheckInView;
    Button logButton;
    ImageView missedIcon;

    public UserHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public UserHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        View rootView = LayoutInflater.from(context).inflate(R.layout.view_header, null, true);

        // These locals shadow the fields of the same names; the fields are filled only in
        // bindViews.
        RelativeLayout container = (RelativeLayout) rootView.findViewById(R.id.status_header_container);
        TextView labelView = (TextView) rootView.findViewById(R.id.labelLastCheckIn);
        TextView nameView = (TextView) rootView.findViewById(R.id.txtName);
        TextView lastCheckIn = (TextView) rootView.findViewById(R.id.lastCheckIn);
        Button logButton = (Button) rootView.findViewById(R.id.btnLog);
        ImageView icon = (ImageView) rootView.findViewById(R.id.icon_missed);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UserHeader);
        boolean isClickable = a.getBoolean(R.styleable.UserHeader_showLogButton, false);
        // This only ever sets VISIBLE. When the attribute is false, the button keeps the
        // visibility it has in the layout.
        if (isClickable) {
            logButton.setVisibility(VISIBLE);
        }
        a.recycle();
        // Runs before addView, so the header already shows session data when it is attached; a
        // user must be in the session at this point.
        bindViews(container, labelView, nameView, lastCheckIn, logButton, icon);

        addView(rootView);
    }

    private void bindViews(RelativeLayout container, TextView labelView, TextView nameView, TextView lastCheckInView, Button logButton, ImageView icon) {
        this.container = container;
        this.labelView = labelView;
        this.nameView = nameView;
        this.lastCheckInView = lastCheckInView;
        this.logButton = logButton;
        this.missedIcon = icon;

        refresh();
    }

    /**
     * Needs a non-null user and a non-null check-in status from the session. A MISSED outcome
     * selects the yellow background, the orange button shape and a blinking icon. Any other
     * outcome selects blue and the plain shape, and hides the icon.
     */
    public void refresh() {
        UserProfile profile = SessionManager.getInstance().getUser();
        CheckinStatus status = profile.getCheckinStatus();
        boolean isMissed = status.getOutcome() == AppConstants.MessageStatus.MISSED;

        String labelText;
        String lastCheckinTimeText;
        // The padding is saved here because setting a background drawable can replace a view's
        // padding with the drawable's; it is put back after the background changes.
        int paddingBottom = logButton.getPaddingBottom();
        int paddingTop = logButton.getPaddingTop();
        int paddingRight = logButton.getPaddingRight();
        int paddingLeft = logButton.getPaddingLeft();
        int backgroundColor;
        int buttonBackground;

        if (!isMissed) {
            labelText = status.getDisplayMessage();
            lastCheckinTimeText = status.getDisplayTime();
            backgroundColor = getResources().getColor(R.color.blue_transparent);
            buttonBackground = R.drawable.shape_btn_log;
            // The animation is cleared before hiding, so a blink started by an earlier missed
            // state does not keep running.
            missedIcon.clearAnimation();
            missedIcon.setVisibility(GONE);
        } else {
            labelText = status.getDisplayMessage();
            lastCheckinTimeText = status.getDisplayTime();
            backgroundColor = getResources().getColor(R.color.yellow_transparent);
            missedIcon.setVisibility(VISIBLE);
            ImageUtils.startBlinking(context, missedIcon);
            buttonBackground = R.drawable.shape_btn_log_orange;
        }
        logButton.setBackgroundResource(buttonBackground);
        container.setBackgroundColor(backgroundColor);
        nameView.setText(profile.getFullName());
        labelView.setText(labelText);
        lastCheckInView.setText(lastCheckinTimeText);
        logButton.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
