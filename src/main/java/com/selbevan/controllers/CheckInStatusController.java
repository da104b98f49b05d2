/*
 * Shows the check-in status screen through a CheckInStatusView, keeps the action bar visible and
 * reports its screen name for logging.
 */
package com.selbevan.controllers;

import com.selbevan.views.BaseLayoutView;
import com.selbevan.views.CheckInStatusView;
import com.tenpearls.android.base.activity.BaseActivity;

public class CheckInStatusController extends BaseController {

    @Override
    public BaseLayoutView createScreen(BaseActivity activity) {
        return new CheckInStatusView(activity);
    }

    @Override
    protected boolean shouldHideActionBar() {
        return false;
    }

    @Override
    public String getScreenName() {
        return "CheckInStatusController";
    }


}
