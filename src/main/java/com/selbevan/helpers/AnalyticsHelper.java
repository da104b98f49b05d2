package com.selbevan.helpers;

import android.os.SystemClock;

import com.newrelic.agent.android.NewRelic;

import java.util.HashMap;
import java.util.Map;

/**
 * Screen analytics: a screen view when a screen starts, and the time spent on it when it stops.
 */
public class AnalyticsHelper {

    private static AnalyticsHelper instance;

    private String screenName;
    private long startedAt;

    public static synchronized AnalyticsHelper getInstance() {
        if (instance == null) {
            instance = new AnalyticsHelper();
        }
        return instance;
    }

    public void trackScreen(String screenName) {
        this.screenName = screenName;
        startedAt = SystemClock.elapsedRealtime();
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("screen", screenName);
        NewRelic.recordEvent("ScreenView", attributes);
    }

    public void stopTracking() {
        if (screenName == null) return;
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("screen", screenName);
        attributes.put("seconds", (SystemClock.elapsedRealtime() - startedAt) / 1000);
        NewRelic.recordEvent("ScreenTime", attributes);
        screenName = null;
    }
}
