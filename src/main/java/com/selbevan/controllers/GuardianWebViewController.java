/*
 * Shows a web page in a GuardianWebView: the page URL comes from the launching intent's
 * "payment_url" extra and the title from its "title" extra.
 */
package com.selbevan.controllers;

import android.os.Bundle;

import com.selbevan.views.BaseLayoutView;
import com.selbevan.views.GuardianWebView;
import com.tenpearls.android.base.activity.BaseActivity;

public class GuardianWebViewController extends BaseController
{

    @Override
    public BaseLayoutView createScreen(BaseActivity activity)
    {
        return new GuardianWebView(activity);
    }

    @Override
    protected String getAppName()
    {
        // The launching intent must carry extras; without them getExtras returns null and this
        // call throws.
        return getIntent().getExtras().getString("title");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ((GuardianWebView) screen).loadPage(getIntent().getExtras().getString("payment_url"));

    }

    @Override
    protected boolean shouldHideActionBar()
    {
        return false;
    }

    @Override
    public String getScreenName()
    {
        return "GuardianWebViewController";
    }
}
