// Stand-in for the New Relic Android agent's NewRelic (not served here): events are only written to the log.
package com.newrelic.agent.android;

import android.util.Log;

import java.util.Map;

public class NewRelic {

    public static boolean recordEvent(String eventType, Map<String, Object> eventAttributes) {
        Log.i("NewRelic", eventType + " " + eventAttributes);
        return true;
    }
}
