// Stand-in for the com.tenpearls.android framework library (not available): the Activity base class with the screen hooks.
package com.tenpearls.android.base.activity;

import android.app.Activity;

public abstract class BaseActivity extends Activity {

    // activities of the app between onStart and onStop; 0 means the app is in the background
    private static int startedActivities;

    @Override
    protected void onStart() {
        super.onStart();
        if (startedActivities++ == 0) {
            onAppForeground();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (--startedActivities == 0) {
            onAppBackground();
        }
    }

    protected void initViews() {
    }

    protected void onRefresh() {
    }

    protected void onAppBackground() {
    }

    protected void onAppForeground() {
    }
}
