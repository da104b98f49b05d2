// Stand-in for Urban Airship's PushManager (not served here): the push channel id and the factory that turns a push into a notification.
package com.urbanairship.push;

import android.content.Context;

import com.urbanairship.push.notifications.DefaultNotificationFactory;

public class PushManager {

    private final String channelId;
    private DefaultNotificationFactory notificationFactory;

    public PushManager(Context context, String channelId) {
        this.channelId = channelId;
        this.notificationFactory = new DefaultNotificationFactory(context);
    }

    public String getChannelId() {
        return channelId;
    }

    public void setNotificationFactory(DefaultNotificationFactory factory) {
        notificationFactory = factory;
    }

    public DefaultNotificationFactory getNotificationFactory() {
        return notificationFactory;
    }
}
