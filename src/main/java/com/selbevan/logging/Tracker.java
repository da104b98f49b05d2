package com.selbevan.logging;

import com.newrelic.agent.android.NewRelic;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends analytics events to the app's analytics agent.
 */
public class Tracker {

    private static Tracker instance;

    public static synchronized Tracker getInstance() {
        if (instance == null) {
            instance = new Tracker();
        }
        return instance;
    }

    public void track(TrackingEvent event) {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("name", event.getName());
        attributes.put("outcome", event.getOutcome());
        attributes.put("flag", event.getFlag());
        NewRelic.recordEvent("Tracking", attributes);
    }
}
