/*
 * Hosts a tab bar over one fragment container and switches between five fragments: check-in,
 * status, customer service, settings, and a check-in status screen that has no tab button of its
 * own. Every switch goes through switchToTab, which records currentTab and swaps the fragment into
 * the container through the controller's fragment manager. highlightTab then repaints the tab bar.
 * Call and check-in outcomes are stored in pendingCall, callNotStarted and callSucceeded, and
 * onStop reads them to pick the message the status fragment shows. The view's tag is cast to
 * TabController or BaseController for navigation, logout and starting a check-in.
 */
package com.selbevan.views;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.selbevan.SelbevanApplication;
import com.selbevan.callbacks.Actionable;
import com.selbevan.callbacks.FragmentListener;
import com.selbevan.callbacks.StateListener;
import com.selbevan.callbacks.VisibilityListener;
import com.selbevan.controllers.BaseController;
import com.selbevan.controllers.TabController;
import com.selbevan.data.TimedRecord;
import com.selbevan.fragments.BaseFragment;
import com.selbevan.fragments.CheckInFragment;
import com.selbevan.fragments.CheckInStatusFragment;
import com.selbevan.fragments.CustomerServiceFragment;
import com.selbevan.fragments.SettingsFragment;
import com.selbevan.fragments.StatusFragment;
import com.selbevan.prod.R;
import com.selbevan.types.AppConstants;
import com.selbevan.util.Utils;
import com.tenpearls.android.utils.AppLog;

import java.util.ArrayList;

public class TabView extends BaseLayoutView implements Actionable, StateListener, VisibilityListener {
    /**
     * Tab buttons in fragment order 0 to 3; index 4 has no entry, so the status screen is
     * highlighted on the check-in button.
     */
    private ArrayList<View> tabViews;
    /**
     * Five fragments built once in onLoad; positions 0 to 4 are the indexes passed to switchToTab
     * and to the casts below.
     */
    private ArrayList<BaseFragment> fragments;
    private LinearLayout tabBar;
    /**
     * Index of the fragment last put in the container; the value 4 means the check-in status
     * screen is showing.
     */
    private int currentTab;
    /**
     * Set when a check-in ended without a call; onStop then reports a missed check-in.
     */
    private boolean callNotStarted;
    /**
     * Set when the user browsed away after a check-in; onStop then reports questionnaire success.
     */
    private boolean callSucceeded;
    /**
     * Video call whose status is on screen or about to be; it is used to skip repeat updates and
     * to choose the onStop message.
     */
    private TimedRecord pendingCall;

    public TabView(Context context) {
        super(context);
    }

    @Override
    public int getViewLayout() {
        return R.layout.view_tab;
    }

    @Override
    public void onLoad() {
        // The tab bar has to be bound before the first highlightTab call, because that call tints
        // its background.
        tabBar = (LinearLayout) view.findViewById(R.id.tab);
        createFragments();
        createTabViews();
        switchToTab(0);
        View v = findTabView(R.id.tab_checkin, 0);
        // Index 0 is the check-in fragment, so the check-in button starts selected with its theme
        // color.
        highlightTab(v, fragments.get(0).getThemeColor());
    }

    private void createFragments() {
        fragments = new ArrayList<>();
        fragments.add(getCheckinFragment());
        fragments.add(getStatusFragment());
        fragments.add(getHelpFragment());
        fragments.add(getSettingsFragment());
        fragments.add(getCheckinStatusFragment());
    }

    private CheckInFragment getCheckinFragment() {
        CheckInFragment cf = new CheckInFragment();
        // The fragment calls back into perform() on this view once permission is granted.
        cf.permissionGrantedCallback = this;
        return cf;
    }

    private StatusFragment getStatusFragment() {
        return new StatusFragment();
    }

    private CheckInStatusFragment getCheckinStatusFragment() {
        CheckInStatusFragment csf = new CheckInStatusFragment();
        csf.presenter = this;
        return csf;
    }

    private SettingsFragment getSettingsFragment() {
        SettingsFragment sf = new SettingsFragment();
        sf.listener = this;
        return sf;
    }

    private CustomerServiceFragment getHelpFragment() {
        return new CustomerServiceFragment();
    }

    private void createTabViews() {
        tabViews = new ArrayList<>();
        tabViews.add(findTabView(R.id.tab_checkin, 0));
        tabViews.add(findTabView(R.id.tab_status, 1));
        tabViews.add(findTabView(R.id.tab_account, 2));
        tabViews.add(findTabView(R.id.tab_settings, 3));
    }

    /**
     * Each call sets the click listener again, so the index given must match the button's place in
     * the tab order.
     */
    private View findTabView(int id, int index) {
        View v = view.findViewById(id);
        setTabClickListener(v, index);
        return v;
    }

    /**
     * First resets every tab to the unselected drawable, so only one button ends up highlighted.
     * On Jelly Bean only the button gets a dedicated drawable and the bar keeps its color; on
     * other versions the bar takes the fragment's theme color resource.
     */
    private void highlightTab(final View tab, int themeColor) {
        int sdk = android.os.Build.VERSION.SDK_INT;
        for (View t : tabViews) {
            t.setBackgroundResource(R.drawable.unselected_tab_bg);
        }
        if (sdk == android.os.Build.VERSION_CODES.JELLY_BEAN) {
            tab.setBackgroundResource(R.drawable.selected_tab_issue);
        } else {
            tabBar.setBackgroundColor(getResources().getColor(themeColor));
            tab.setBackgroundResource(R.drawable.selected_tab_bg);
        }
        Utils.hideKeyboard(context);
    }

    private void setTabClickListener(final View tab, final int index) {
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchToTab(index);
                highlightTab(tab, fragments.get(index).getThemeColor());
            }
        });
    }

    /**
     * currentTab is set before the transaction, so a failed commit still leaves currentTab
     * pointing at the requested fragment.
     */
    private void switchToTab(final int index) {
        currentTab = index;
        setFragmentOnLayout(fragments.get(index));
    }

    private void setFragmentOnLayout(BaseFragment f) {
        if (f != null) {
            // Registers the fragment application-wide as the current one.
            SelbevanApplication.getInstance().setCurrentFragment(f);
        }
        // Results the fragment reports are passed on to the tab controller.
        f.setFragmentListener(new FragmentListener() {
            @Override
            public void onFragmentSelected(BaseFragment fragment) {
                ((TabController) tag).handleFragmentResult(fragment);
            }
        });
        try {
            FrameLayout container = (FrameLayout) view.findViewById(R.id.container);
            FragmentTransaction transaction = ((BaseController) tag).getFragmentManager().beginTransaction();
            // A fragment that is already attached is not replaced again, and the empty transaction
            // is still committed.
            if (!f.isAdded()) {
                transaction.replace(container.getId(), f, "fragment");
            }
            transaction.commit();
        } catch (Exception e) {
            Utils.logException(getClass().getName(), e);
        }
    }

    /**
     * Called when a check-in ends. With cancelled true, pendingCall is cleared and onStop shows a
     * missed check-in. With browsedAway true, the status fragment is told the check-in is done.
     */
    public void handleCallEnded(boolean cancelled, boolean browsedAway) {
        pendingCall = null;
        callNotStarted = cancelled;
        callSucceeded = browsedAway;
        try {
            // Already on the status screen: deliver the outcome now through onStop instead of
            // switching tabs.
            if (currentTab == 4) {
                onStop();
                return;
            }
            switchToTab(4);
            View v = findTabView(R.id.tab_checkin, 0);
            highlightTab(v, fragments.get(4).getThemeColor());
            if (browsedAway) {
                ((CheckInStatusFragment) fragments.get(4)).onCheckInDone();
            } else {
                ((CheckInStatusFragment) fragments.get(4)).updateView();
            }
        } catch (Exception e) {
            Utils.logException(getClass().getSimpleName(), e);
        }
    }

    public void showCallStatus(TimedRecord videoCall) {
        AppLog.log(Log.DEBUG, "TabView", "showCallStatusFragment() - VideoCallId: " + videoCall.getCode() + " Status: " + videoCall.getState());

        // Ignores a repeat notice for the call already pending, matched by code, so the same
        // status is not shown twice.
        if (pendingCall != null && pendingCall.getCode() == videoCall.getCode()) {
            AppLog.log(Log.DEBUG, "TabView", "Status of this video call has already been shown");
            return;
        }
        AppLog.log(Log.DEBUG, "TabView", "Status of this video call will be shown");
        pendingCall = videoCall;
        // A known call means the check-in did start, so any earlier missed check-in flag is
        // dropped.
        callNotStarted = false;
        try {
            if (currentTab == 4) {
                onStop();
                return;
            }
            switchToTab(4);
            View v = findTabView(R.id.tab_checkin, 0);
            highlightTab(v, fragments.get(4).getThemeColor());
        } catch (Exception e) {
            Utils.logException(getClass().getSimpleName(), e);
        }
    }

    @Override
    public void onUnload() {
    }

    @Override
    public void onStart() {
        switchToTab(0);
        View v = findTabView(R.id.tab_checkin, 0);
        highlightTab(v, fragments.get(0).getThemeColor());
    }

    @Override
    public void onShown() {
        ((TabController) tag).logout();
        // Logs out through the controller, then resets to the check-in tab.
        showCheckinTab();
    }

    public void showCheckinTab() {
        switchToTab(0);
        View v = findTabView(R.id.tab_checkin, 0);
        highlightTab(v, fragments.get(0).getThemeColor());
    }

    @Override
    public void onHidden() {
        // Index 2 is the customer service fragment, shown under the account button.
        showSettingsTab();
    }

    @Override
    public void onStop() {
        // Priority: a pending call with a real state wins, then a check-in that never started,
        // then browsing away, and otherwise plain check-in success. Example: handleCallEnded(true,
        // false) clears pendingCall and sets callNotStarted, which leads to onMissedCheckIn.
        if (pendingCall != null && pendingCall.getState() != AppConstants.RequestStatus.None) {
            switch (pendingCall.getState()) {
                case completed:
                    ((CheckInStatusFragment) fragments.get(4)).onCompletedCall(pendingCall);
                    break;
                case missed:
                    ((CheckInStatusFragment) fragments.get(4)).onMissedCall(pendingCall);
                    break;
                case cancelled:
                    ((CheckInStatusFragment) fragments.get(4)).onCancelledCall(pendingCall);
                    break;
                case declined:
                    ((CheckInStatusFragment) fragments.get(4)).onDeclinedCall(pendingCall);
                    break;
                case dropped:
                    ((CheckInStatusFragment) fragments.get(4)).onDroppedCall(pendingCall);
                    break;
                default:
                    break;
            }
        } else if (callNotStarted) {
            ((CheckInStatusFragment) fragments.get(4)).onMissedCheckIn();
        } else if (callSucceeded) {
            ((CheckInStatusFragment) fragments.get(4)).onQuestionnaireSuccess();
        } else {
            ((CheckInStatusFragment) fragments.get(4)).onCheckInSuccess();
        }
        View v = findTabView(R.id.tab_checkin, 0);
        // Keeps the check-in button selected while the status screen uses its own theme color.
        highlightTab(v, fragments.get(4).getThemeColor());
    }

    public void showStatusTab() {
        try {
            switchToTab(1);
            View v = findTabView(R.id.tab_status, 1);
            highlightTab(v, fragments.get(1).getThemeColor());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showSettingsTab() {
        switchToTab(2);
        View v = findTabView(R.id.tab_account, 2);
        highlightTab(v, fragments.get(2).getThemeColor());
    }

    public void returnToCheckin() {
        switchToTab(0);
        View v = findTabView(R.id.tab_checkin, 0);
        highlightTab(v, fragments.get(0).getThemeColor());
    }

    public void refreshCurrentFragment() {
        try {
            fragments.get(currentTab).refresh();
        } catch (Exception e) {
            Utils.logException(getClass().getName(), e);
        }
        // The check-in button is highlighted again only while the check-in fragment is visible.
        if(!fragments.get(0).isVisible()) return;
        View v = findTabView(R.id.tab_checkin, 0);
        highlightTab(v, fragments.get(0).getThemeColor());
    }

    public void restartCheckin() {
        ((CheckInFragment) fragments.get(0)).showInactive();
    }

    public void handleCheckinTap() {
        // Tapping check-in while it is already showing activates the fragment instead of switching
        // to it again.
        if (currentTab == 0) {
            ((CheckInFragment) fragments.get(0)).showActive();
        } else {
            showCheckinTab();
        }
    }

    public void refreshIfCallTab() {
        // Only the status screen is left for check-in; other tabs stay put.
        if (currentTab != 4) {
            return;
        }
        showCheckinTab();
    }

    @Override
    public void perform() {
        // Runs as the permission callback from CheckInFragment. If the camera is busy, OK calls
        // perform() again, so the dialog comes back for as long as the camera stays unavailable.
        // The empty negative label leaves a single button.
        if (Utils.isCameraUnavailable()) {
            DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            dialog.dismiss();
                            perform();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            Utils.showDialog(getContext().getString(R.string.title_camera_error),
                    getContext().getString(R.string.camera_in_use_error),
                    getContext().getString(R.string.ok),
                    "", buttonListener, (TabController) tag);
        } else {
            ((TabController) tag).startVoluntaryCheckIn();
        }
    }

    public void refreshCheckinFragment() {
        ((CheckInFragment) fragments.get(0)).refreshView();
    }
}
