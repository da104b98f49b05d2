// Stand-in for Urban Airship's DefaultNotificationFactory (not served here): builds the notification for a push's alert.
package com.urbanairship.push.notifications;

import android.app.Notification;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.urbanairship.push.PushMessage;

public class DefaultNotificationFactory {

    private final Context context;
    private int smallIconId;
    private int color = NotificationCompat.COLOR_DEFAULT;

    public DefaultNotificationFactory(Context context) {
        this.context = context;
        this.smallIconId = context.getApplicationInfo().icon;
    }

    public void setSmallIconId(int smallIconId) {
        this.smallIconId = smallIconId;
    }

    public void setColor(int color) {
        this.color = color;
    }

    // Returns null for a push without alert text: nothing is shown.
    public Notification createNotification(PushMessage message, int notificationId) {
        String alert = message.getAlert();
        if (alert == null || alert.isEmpty())
            return null;
        return new NotificationCompat.Builder(context)
                .setSmallIcon(smallIconId)
                .setColor(color)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(alert)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(alert))
                .setAutoCancel(true)
                .build();
    }
}
