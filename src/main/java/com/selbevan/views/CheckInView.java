/*
 * Drives the check-in screen in one of two roles chosen by the active flag. The active view shows
 * the check-in-required state and follows the application's check-in timer, while the inactive
 * view shows the last successful or missed check-in. onLoad binds the widgets and loads the
 * previous check-in photo; for the active role it also enters the required state, and then it
 * decides whether the balance bar shows. onUnload wires the buttons: the check-in and next buttons
 * ask for permissions and wait for a free camera before handing off to the controller in tag, and
 * the voluntary button starts a check-in only when a location is known. The tag and the
 * constructor context are cast to controller types when clicks and timer events arrive, so they
 * must be of those types by then.
 */
package com.selbevan.views;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.selbevan.SelbevanApplication;
import com.selbevan.callbacks.ResetListener;
import com.selbevan.callbacks.PermissionCallbacks;
import com.selbevan.controllers.BaseController;
import com.selbevan.controllers.CheckInController;
import com.selbevan.controllers.TabController;
import com.selbevan.controls.PurseBalanceBar;
import com.selbevan.data.AmountDue;
import com.selbevan.data.CheckinStatus;
import com.selbevan.data.UserProfile;
import com.selbevan.fragments.CheckInFragment;
import com.selbevan.helpers.PermissionHelper;
import com.selbevan.managers.LocationTracker;
import com.selbevan.session.SessionManager;
import com.selbevan.util.ImageUtils;
import com.selbevan.util.Utils;
import com.selbevan.prod.R;
import com.tenpearls.android.config.RemoteConfig;
import com.tenpearls.android.components.Button;
import com.tenpearls.android.components.TextView;
import com.tenpearls.android.utils.StringUtils;

/**
 * the view of the check-in screen
 */
public class CheckInView extends BaseLayoutView {
    /**
     * Fixed at construction. True means the view follows the live timer and shows the required
     * state; false means it only shows past check-in results.
     */
    boolean active;
    Button voluntaryCheckInButton;
    TextView checkInTime;
    TextView ffgcCheckInTime;
    TextView checkInInfo;
    ImageView icon;
    Button checkInButton;
    RelativeLayout bottomLayout;
    TextView label;
    TextView elapsedText;
    ImageView missedIcon;
    Button nextButton;
    RelativeLayout ffgcLayout;
    RelativeLayout checkInRequiredLayout;
    PurseBalanceBar purseBalanceBar;

    /**
     * Used for permission prompts, the blink animation and string lookups; the voluntary and pay
     * paths cast it to BaseController.
     */
    Context activityContext;

    public CheckInView(Context context, boolean active) {
        super(context);
        activityContext = context;
        this.active = active;
    }

    /**
     * shows the details of the last successful check-in; does nothing for the active view
     *
     * @param status last successful check data
     */
    public void setLastSuccessfulCheckInTime(CheckinStatus status) {
        // checkInTime stays null until onLoad has bound the views, so any earlier call is ignored,
        // and so is a null status.
        if (active || checkInTime == null || status == null) {
            return;
        }

        checkInTime.setText(status.getDisplayTime());
        checkInInfo.setText(status.getDisplayMessage());
        // A success is shown with a blue background and the missed icon hidden with its blinking
        // stopped. The missed case below uses yellow with the icon blinking.
        bottomLayout.setBackgroundColor(getResources().getColor(R.color.blue));
        missedIcon.clearAnimation();
        missedIcon.setVisibility(View.GONE);
        updateStatusIcon(false);
    }

    /**
     * shows the details of the last missed check-in; does nothing for the active view
     *
     * @param status last missed check details
     */
    public void setLastMissedCheckInTime(CheckinStatus status) {
        if (active || checkInTime == null) {
            return;
        }

        checkInTime.setText(status.getDisplayTime());
        checkInInfo.setText(status.getDisplayMessage());
        bottomLayout.setBackgroundColor(getResources().getColor(R.color.yellow));
        missedIcon.setVisibility(View.VISIBLE);
        updateStatusIcon(false);
        // Blinking starts only after the icon is made visible; setLastSuccessfulCheckInTime clears
        // this animation when a later success is shown.
        ImageUtils.startBlinking(activityContext, missedIcon);
    }

    /**
     * shows the check-in required state, using the photo layout when a previous image is available
     */
    public void showCheckInRequired() {
        // When onLoad calls this, updateBalanceBar runs right after it. Because this method hides
        // the voluntary button, that call can show the bar again only for a flagged amount.
        purseBalanceBar.setVisibility(View.GONE);

        // An empty previous image selects the plain required layout; any stored image selects the
        // photo layout, which onLoad filled with that image.
        if (StringUtils.isEmpty(SelbevanApplication.getInstance().getCheckIn().getPreviousImage())) {
            checkInRequiredLayout.setVisibility(View.VISIBLE);
            ffgcLayout.setVisibility(View.GONE);
        } else {
            ffgcLayout.setVisibility(View.VISIBLE);
            checkInRequiredLayout.setVisibility(View.GONE);
        }

        updateStatusIcon(true);
        label.setText(getResources().getString(R.string.check_in_required));
        elapsedText.setText(getResources().getString(R.string.time_elapsed));
        checkInButton.setVisibility(View.VISIBLE);
        voluntaryCheckInButton.setVisibility(View.GONE);
        // Has an effect only for the active view, so an inactive view keeps its static texts.
        registerCheckInListener();
    }

    /**
     * for the active view, starts listening to the timer and updating the time text views
     */
    public void registerCheckInListener() {
        if (!active) {
            return;
        }
        // Each tick's progress is passed to setTimeText as seconds. A reset greys out both buttons
        // and tells the controller in tag that the check-in expired.
        SelbevanApplication.getInstance().setProgressListener(new ResetListener() {

            @Override
            public void onTick(int progress) {
                setTimeText(progress);
            }

            @Override
            public void onReset() {
                disableButtons();
                try {
                    ((BaseController) tag).onCheckInExpired();
                }
                catch (Exception e) {
                    // A failure in onCheckInExpired is logged here instead of escaping the timer
                    // callback, and that includes a tag that is not a BaseController.
                    Utils.logException(getClass().getSimpleName(), e);
                }
            }
        });
    }

    @Override
    public void onLoad() {
        icon = (ImageView) view.findViewById(R.id.icon);
        checkInButton = (Button) view.findViewById(R.id.checkin_button);
        checkInTime = (TextView) view.findViewById(R.id.checkin_time);
        ffgcCheckInTime = (TextView) view.findViewById(R.id.ffgc_checkin_time);
        checkInInfo = (TextView) view.findViewById(R.id.checkin_info);
        bottomLayout = (RelativeLayout) view.findViewById(R.id.bottom_layout);
        label = (TextView) view.findViewById(R.id.label);
        // Uses the same id as checkInInfo, so both fields point at one text view and whichever is
        // written last is shown.
        elapsedText = (TextView) view.findViewById(R.id.checkin_info);
        voluntaryCheckInButton = (Button) view.findViewById(R.id.button_voluntary_checkin);
        missedIcon = (ImageView) view.findViewById(R.id.icon_missed);
        nextButton = (Button) view.findViewById(R.id.btnNext);
        ffgcLayout = (RelativeLayout) view.findViewById(R.id.ffgcLayout);
        checkInRequiredLayout = (RelativeLayout) view.findViewById(R.id.checkInRequiredLayout);
        purseBalanceBar = (PurseBalanceBar) view.findViewById(R.id.purseBalanceBar);

        final com.tenpearls.android.components.ImageView photo =
                (com.tenpearls.android.components.ImageView) view.findViewById(R.id.ffgcPhoto);

        // Glide shows the placeholder until the previous image has loaded, then center-crops the
        // image into the slot.
        Glide.with(getContext())
                .load(SelbevanApplication.getInstance().getCheckIn().getPreviousImage())
                .centerCrop()
                .placeholder(R.drawable.person_placeholder)
                .into(photo);

        // make the photo square once its height is known
        photo.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams layoutParams = photo.getLayoutParams();
                // post runs this after layout, so the height is real. For example, a photo laid
                // out 120 px tall gets a width of 120 px, and setLayoutParams asks for a new
                // layout pass at that size.
                layoutParams.width = photo.getHeight();
                photo.setLayoutParams(layoutParams);
            }
        });

        // Only the active view enters the required state on load; the inactive view waits for
        // setLastSuccessfulCheckInTime or setLastMissedCheckInTime.
        if (active) {
            showCheckInRequired();
        }

        updateBalanceBar();
    }

    @Override
    public void onUnload() {
        // Lets the fragment refresh the check-in status; this step is skipped when tag is of any
        // other type.
        if (tag instanceof CheckInFragment) {
            ((CheckInFragment) tag).updateCheckInStatus();
        }

        // The check-in button and the next button below follow the same path. PermissionHelper
        // requests permissions, a denial shows a rationale dialog, and a grant goes through
        // handleCameraBusy.
        checkInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new PermissionHelper(activityContext, new PermissionCallbacks() {
                    @Override
                    public void onPermissionDenied(String text) {
                        // A denied RECORD_AUDIO picks the microphone title and message; any other
                        // denied permission picks the camera texts.
                        String title = text.equals(Manifest.permission.RECORD_AUDIO) ? activityContext.getString(R.string.permission_microphone_title) : activityContext.getString(R.string.permission_camera_title);
                        String message = text.equals(Manifest.permission.RECORD_AUDIO) ? activityContext.getString(R.string.permission_microphone_msg) : activityContext.getString(R.string.permission_camera_msg);
                        PermissionHelper.showRationale(activityContext, title, message);
                    }

                    @Override
                    public void onPermissionsGranted() {
                        handleCameraBusy();
                    }
                });
            }
        });
        voluntaryCheckInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a known location the check-in starts. Otherwise the controller's
                // syncIfNeeded runs, and this tap does not start a check-in.
                if (LocationTracker.getInstance().isLocationAvailable()) {
                    startCheckIn();
                } else {
                    ((BaseController) activityContext).syncIfNeeded();
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new PermissionHelper(activityContext, new PermissionCallbacks() {
                    @Override
                    public void onPermissionDenied(String text) {
                        String title = text.equals(Manifest.permission.RECORD_AUDIO) ? activityContext.getString(R.string.permission_microphone_title) : activityContext.getString(R.string.permission_camera_title);
                        String message = text.equals(Manifest.permission.RECORD_AUDIO) ? activityContext.getString(R.string.permission_microphone_msg) : activityContext.getString(R.string.permission_camera_msg);
                        PermissionHelper.showRationale(activityContext, title, message);
                    }

                    @Override
                    public void onPermissionsGranted() {
                        handleCameraBusy();
                    }
                });
            }
        });
        purseBalanceBar.setPurseBalanceBarListener(new PurseBalanceBar.PurseBalanceBarListener() {
            @Override
            public void onPayClicked() {
                // The payment URL is the remote config value with the user's id appended directly,
                // after conversion by UserProfile.toScaledLong.
                String url = RemoteConfig.getInstance().getString("payment_url");
                url += UserProfile.toScaledLong(SessionManager.getInstance().getUser().getUserId());
                ((BaseController) activityContext).openPaymentPage(activityContext.getString(R.string.make_deposit), url);
            }

            @Override
            public void onBalanceClicked() {
                // Switches to the status tab only when an amount is due and is not flagged. This
                // path needs tag to be a CheckInFragment whose activity is a TabController.
                if (SessionManager.getInstance().getAmountDue() != null && !SessionManager.getInstance().getAmountDue().isFlagged()) {
                    ((TabController) ((CheckInFragment) tag).getActivity()).showStatusTab();
                }
            }
        });
    }

    /**
     * called in scenario when there is no checkin required
     */
    public void showNoCheckInRequired() {
        // Unlike showCheckInRequired, this method and showCheckInRequiredState only change the
        // icon, the label and the voluntary button. They leave the layouts, the check-in button
        // and the timer listener as they are.
        updateStatusIcon(false);
        label.setText(getResources().getString(R.string.no_check_in_required));
        voluntaryCheckInButton.setVisibility(View.VISIBLE);
    }

    /**
     * called in scenario when there is a checkin required
     */
    public void showCheckInRequiredState() {
        updateStatusIcon(true);
        label.setText(getResources().getString(R.string.check_in_required));
        // Hiding the voluntary button also means the next updateBalanceBar keeps an unflagged
        // negative balance hidden.
        voluntaryCheckInButton.setVisibility(View.GONE);
    }

    public void disableButtons() {
        // Half alpha dims the disabled buttons and enableButtons restores full alpha. Neither
        // method touches the next button.
        voluntaryCheckInButton.setEnabled(false);
        voluntaryCheckInButton.setAlpha(0.5f);

        checkInButton.setEnabled(false);
        checkInButton.setAlpha(0.5f);
    }

    public void enableButtons() {
        voluntaryCheckInButton.setEnabled(true);
        voluntaryCheckInButton.setAlpha(1f);

        checkInButton.setEnabled(true);
        checkInButton.setAlpha(1f);
    }

    /**
     * called when checkin starts
     */
    private void startCheckIn() {
        // Only a CheckInFragment tag can request permissions; with any other tag nothing happens
        // and the buttons stay enabled.
        if (!(tag instanceof CheckInFragment)) {
            return;
        }
        // Disabling first stops further taps on both buttons while the permission request is
        // pending.
        disableButtons();
        ((CheckInFragment) tag).requestPermissions();
    }

    /**
     * called when the camera is being used by some app
     * displays an alert to user and then starts checking if that app has been closed.
     */
    private void handleCameraBusy() {
        // While the camera is unavailable, a dialog with an OK label and an empty second label is
        // shown. OK runs this method again, so the dialog repeats until the camera is free, and
        // then the controller in tag starts the check-in.
        if (Utils.isCameraUnavailable()) {
            DialogInterface.OnClickListener listener = (dialog, whichButton) -> {
                if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                    dialog.dismiss();
                    // recursively call this method to keep retrying until the
                    // camera is no longer used by some other app
                    handleCameraBusy();
                }
            };
            // tag is passed as the dialog's owner, so it must be a CheckInController here.
            Utils.showDialog(getContext().getString(R.string.title_camera_error), getContext().getString(R.string.camera_in_use_error),
                    getContext().getString(R.string.ok), "", listener, ((CheckInController) tag));
        } else {
            ((CheckInController) tag).startCheckIn();
        }
    }

    /**
     * sets the time-elapsed text to the given seconds
     *
     * @param totalSeconds seconds to display
     */
    private void setTimeText(int totalSeconds) {
        // The time is written to both time views so the elapsed time shows in whichever of the
        // photo or plain layout is visible.
        String time = Utils.formatDuration(totalSeconds);
        checkInTime.setText(time);
        ffgcCheckInTime.setText(time);
    }

    /**
     * updates the status icon. it is green when no check-in is required and red otherwise.
     *
     * @param checkInRequired true if check-in required, false otherwise
     */
    private void updateStatusIcon(boolean checkInRequired) {
        // The small drawables are used when Utils.isScreenHeightUnder800 returns true. The flag
        // then picks red when a check-in is required and green otherwise.
        if (Utils.isScreenHeightUnder800()) {
            if (!checkInRequired) {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_alert_green_small));
            } else {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_alert_red_small));
            }
        } else {
            if (!checkInRequired) {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_alert_green));
            } else {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_alert_red));
            }
        }
    }

    @Override
    public int getViewLayout() {
        return R.layout.view_checkin;
    }

    public void updateBalanceBar() {
        AmountDue amountDue = SessionManager.getInstance().getAmountDue();

        // The bar shows for a flagged amount, or for an amount that is not zero or more while the
        // voluntary button is visible. For example, -25 shows while the button is visible and
        // stays hidden once the button is gone, and a flagged 0 always shows.
        if (amountDue != null && ((!(amountDue.getAmount() >= 0) && voluntaryCheckInButton.getVisibility() != View.GONE) || amountDue.isFlagged())) {
            String amount = Utils.formatCurrency(amountDue.getAmount());

            purseBalanceBar.updateStatus(amountDue.getLabel(), amount, true, amountDue.isFlagged());
            purseBalanceBar.setVisibility(View.VISIBLE);
        } else {
            purseBalanceBar.setVisibility(View.GONE);
        }
    }

}
