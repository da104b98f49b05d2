package com.selbevan.broadcastreceivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.selbevan.controllers.SplashController;
import com.selbevan.prod.R;
import com.selbevan.session.SessionManager;
import com.selbevan.util.DeviceUtils;
import com.selbevan.util.MockAppChecker;

public class PackageUpdateBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Uri packageNameUri = intent.getData();

        if(!DeviceUtils.isMockAppCheckEnabled()){
            return;
        }

        if (MockAppChecker.isMockApp(context, packageNameUri.getSchemeSpecificPart())) {
            SessionManager.getInstance().setShouldCheckMockApps(true);

            String appName = "";

            try {
                PackageManager pm = context.getPackageManager();

                ApplicationInfo app = pm.getApplicationInfo(packageNameUri.getSchemeSpecificPart(),
                        PackageManager.GET_META_DATA);

                appName = app.loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();

            }

            String contentText = String.format(context.getString(R.string.mock_apps_notification_message), appName);
            String contentTitle = String.format(context.getString(R.string.mock_apps_notification_title), context.getString(R.string.app_name));

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentIntent(PendingIntent.getActivity(context, 100, new Intent(context, SplashController.class), PendingIntent.FLAG_UPDATE_CURRENT));

            Notification notification = notificationBuilder.build();

            NotificationManager mNotificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);

            mNotificationManager.notify(Long.valueOf(System.currentTimeMillis()).intValue(), notification);
        }
    }
}
