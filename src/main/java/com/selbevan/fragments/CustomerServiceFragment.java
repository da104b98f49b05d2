/*
 * Hosts the help screen's CustomerServiceView, titled "Help", and destroys its WebView in
 * onDestroy before the base class tears the fragment down.
 */
package com.selbevan.fragments;

import android.app.Activity;

import com.selbevan.views.BaseLayoutView;
import com.selbevan.views.CustomerServiceView;

public class CustomerServiceFragment extends BaseFragment {
    @Override
    public BaseLayoutView createView(Activity activity) {
        return new CustomerServiceView(activity);
    }

    @Override
    public void onDestroy() {
        ((CustomerServiceView) layoutView).getWebView().destroy();
        super.onDestroy();
    }

    @Override
    public String getTitle() {
        return "Help";
    }

    @Override
    public String getScreenName() {
        return "CustomerServiceFragment";
    }

    @Override
    public void initialize() {

    }
}
