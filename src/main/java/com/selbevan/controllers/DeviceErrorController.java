/*
 * Shows the device error screen with the action bar hidden and answers false to requiresLogin, the
 * only controller here that overrides that method.
 */
package com.selbevan.controllers;

import com.selbevan.views.BaseLayoutView;
import com.selbevan.views.DeviceErrorView;
import com.tenpearls.android.base.activity.BaseActivity;

public class DeviceErrorController extends BaseController
{

    @Override
    public BaseLayoutView createScreen(BaseActivity activity)
    {
        return new DeviceErrorView(activity);
    }

    @Override
    protected boolean shouldHideActionBar()
    {
        return true;
    }

    @Override
    public String getScreenName()
    {
        return "DeviceErrorController";
    }

    @Override
    protected boolean requiresLogin()
    {
        return false;
    }
}
