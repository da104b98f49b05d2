/*
 * Splash screen view whose only state is a loading label, hidden while a dialog is open and shown
 * otherwise.
 */
package com.selbevan.views;

import android.content.Context;

import com.selbevan.prod.R;
import com.tenpearls.android.components.TextView;

public class SplashView extends BaseLayoutView {

    TextView loadingText;

    public SplashView(Context context) {
        super(context);
    }

    @Override
    public void onLoad() {
        loadingText = (TextView) view.findViewById(R.id.loading);
    }

    /**
     * Pass true while a dialog covers the screen. onLoad must run first, because loadingText is
     * assigned there.
     */
    public void setViewIfDialogIsOpen(boolean dialogOpen) {
        if (dialogOpen) {
            hideLoading();
        } else {
            showLoading();
        }
    }

    private void hideLoading() {
        loadingText.setVisibility(GONE);
    }


    private void showLoading() {
        loadingText.setVisibility(VISIBLE);
    }

    @Override
    public void onUnload() {
        // unused
    }

    @Override
    public int getViewLayout() {
        return R.layout.view_splash;
    }
}
