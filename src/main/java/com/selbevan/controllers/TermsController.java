/*
 * Shows the terms screen during registration. Accepting opens the registration screen and finishes
 * this one. Cancelling logs out. The Back button does nothing, so the user must choose one of the
 * two.
 */
package com.selbevan.controllers;

import com.selbevan.views.BaseLayoutView;
import com.selbevan.views.TermsView;
import com.tenpearls.android.base.activity.BaseActivity;

public class TermsController extends BaseController {

    @Override
    public BaseLayoutView createScreen(BaseActivity baseActivity) {
        return new TermsView(this);
    }

    public void acceptTerms() {
        openActivity(RegistrationController.class);
        finish();
    }

    public void cancelRegistration() {
        logout();
    }

    /**
     * Left empty on purpose, so Back cannot skip the accept-or-cancel choice.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected boolean shouldHideActionBar() {
        return true;
    }

    @Override
    public String getScreenName() {
        return "TermsController";
    }

}
