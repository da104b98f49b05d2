package com.selbevan.controllers;

import android.content.Intent;
import android.os.Bundle;

import com.selbevan.callbacks.ApiListener;
import com.selbevan.data.UserProfile;
import com.selbevan.session.SessionManager;
import com.selbevan.views.BaseLayoutView;
import com.selbevan.views.LoginView;
import com.tenpearls.android.base.activity.BaseActivity;
import com.tenpearls.android.network.ApiError;

/**
 * Log-in by phone and PIN. This screen needs no session and tracks no location.
 */
public class LoginController extends BaseController {

    @Override
    public BaseLayoutView createScreen(BaseActivity activity) {
        return new LoginView(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((LoginView) screen).setPhone(SessionManager.getInstance().getPhoneNumber(), true);
    }

    public void login(String pin, String phone) {
        serviceHolder.auth.signIn(pin, phone, new ApiListener() {
            @Override
            public void onSuccess(ApiError result) {
                // The user is stored in the session first. The next screen is the tabs for a
                // registered user, otherwise the terms.
                UserProfile user = (UserProfile) result.getData();
                SessionManager.getInstance().setUser(user);
                SessionManager.getInstance().markFirstTimeLoginDone();
                Intent intent = new Intent(LoginController.this, user.isRegistered() ? TabController.class : TermsController.class);
                // Passes on the video-call flag this screen was started with, false when absent.
                intent.putExtra("received_videocall", getIntent().getBooleanExtra("received_videocall", false));
                startActivity(intent);
                // Finishing removes log-in from the back stack.
                finish();
            }

            @Override
            public void onFailure(ApiError error) {
                onApiError(error);
            }
        });
    }

    public void requestPin(String phone) {
        // Success and failure are both handed to the view as they arrive.
        serviceHolder.pin.requestPin(phone, new ApiListener() {
            @Override
            public void onSuccess(ApiError result) {
                ((LoginView) screen).onRequestPinResult(result);
            }

            @Override
            public void onFailure(ApiError error) {
                ((LoginView) screen).onRequestPinResult(error);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The view gets back first. The screen closes normally only when the view does not handle
        // it.
        if (!((LoginView) screen).handleBackPress()) super.onBackPressed();
    }

    @Override
    protected boolean shouldHideActionBar() {
        return true;
    }

    @Override
    public String getScreenName() {
        return "LoginController";
    }

    @Override
    protected boolean requiresLogin() {
        return false;
    }

    @Override
    protected boolean shouldTrackLocation() {
        return false;
    }
}
