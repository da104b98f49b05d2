// Stand-in for Urban Airship's UAirship (not served here): takes off with the app, keeps the push channel id made once per install and announces it to the app's AirshipReceiver.
package com.urbanairship;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.urbanairship.push.PushManager;

import java.util.UUID;

public class UAirship {

    private static UAirship sharedAirship;
    private static Context applicationContext;
    private final PushManager pushManager;

    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }

    private UAirship(PushManager pushManager) {
        this.pushManager = pushManager;
    }

    public static void takeOff(Application application, OnReadyCallback readyCallback) {
        applicationContext = application.getApplicationContext();
        SharedPreferences preferences = applicationContext.getSharedPreferences("com.urbanairship.push", Context.MODE_PRIVATE);
        String channelId = preferences.getString("channel_id", null);
        boolean created = channelId == null;
        if (created) {
            channelId = UUID.randomUUID().toString();
            preferences.edit().putString("channel_id", channelId).apply();
        }
        sharedAirship = new UAirship(new PushManager(applicationContext, channelId));
        readyCallback.onAirshipReady(sharedAirship);
        if (created) {
            Intent intent = new Intent(AirshipReceiver.ACTION_CHANNEL_UPDATED)
                    .setPackage(applicationContext.getPackageName())
                    .addCategory(applicationContext.getPackageName())
                    .putExtra(AirshipReceiver.EXTRA_CHANNEL_ID, channelId)
                    .putExtra(AirshipReceiver.EXTRA_CHANNEL_CREATE_REQUEST, true);
            applicationContext.sendBroadcast(intent);
        }
    }

    public static UAirship shared() {
        return sharedAirship;
    }

    public PushManager getPushManager() {
        return pushManager;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static String getPackageName() {
        return applicationContext.getPackageName();
    }
}
