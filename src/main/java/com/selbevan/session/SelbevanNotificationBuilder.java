package com.selbevan.session;

import android.app.Notification;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;

import com.selbevan.prod.R;
import com.selbevan.types.AppConstants;
import com.urbanairship.push.PushMessage;
import com.urbanairship.push.notifications.DefaultNotificationFactory;

public class SelbevanNotificationBuilder extends DefaultNotificationFactory {

    public SelbevanNotificationBuilder(Context context) {
        super(context);
    }

    @Override
    public Notification createNotification(PushMessage message, int notificationId) {

        String messageType = message.getPushBundle().getString("type");

        if(!TextUtils.isEmpty(messageType) &&
                (messageType.equalsIgnoreCase(AppConstants.EventType.location.toString())
                    || messageType.equalsIgnoreCase(AppConstants.EventType.current_location.toString()))){

            // No notification is shown for location events
           return null;
        }else{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setSmallIconId(R.drawable.icon_app_white_notification);
                setColor(Color.TRANSPARENT);
            }

            return super.createNotification(message, notificationId);
        }
    }
}
