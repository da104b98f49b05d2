/*
 * Starts the background alarm service and checks or cancels its alarm through a service
 * PendingIntent with the fixed request code 600. start() and startAlarmService() launch the
 * service directly with a plain Intent. isAlarmScheduled() and cancelAlarms() rebuild the same
 * service PendingIntent, so they find whatever was registered under that code and component. Every
 * call resolves its Context from the application singleton, so that application must already
 * exist.
 */
package com.selbevan.helpers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.selbevan.SelbevanApplication;

public class AlarmScheduler {

    private static AlarmScheduler instance;

    /**
     * Shared by every PendingIntent built here, so the lookup in isAlarmScheduled() and the cancel
     * in cancelAlarms() both refer to the same entry.
     */
    private final int requestCode = 600;

    public AlarmScheduler() {}

    /**
     * Lazily creates the shared instance on first call; the public constructor still allows
     * separate instances.
     */
    public static AlarmScheduler getInstance() {
        if(instance == null) {
            instance = new AlarmScheduler();
        }

        return instance;
    }

    public void start()
    {
        startAlarmService(1);
    }

    public void startAlarmService(long nextSchedule)
    {
        Context context = SelbevanApplication.getInstance().getApplicationContext();

        context.startService(new Intent(context, com.selbevan.services.background.AudibleAlarmService.class));
    }

    private PendingIntent createPendingIntent(long nextSchedule)
    {
        return PendingIntent.getService(SelbevanApplication.getInstance().getApplicationContext(), this.requestCode, createIntent(nextSchedule), 0);
    }

    private Intent createIntent(long nextSchedule)
    {
        Context context = SelbevanApplication.getInstance().getApplicationContext();

        Intent intent = new Intent(context, com.selbevan.services.background.AudibleAlarmService.class);
        // The extra always carries getNextScheduleTime(), which is 60, whatever nextSchedule is
        // passed in.
        intent.putExtra("next_schedule_time", getNextScheduleTime());

        return intent;
    }

    public boolean isAlarmScheduled()
    {
        // FLAG_NO_CREATE returns null instead of creating an entry when none exists. Extras are
        // ignored when PendingIntents are matched, so createIntent(0) still finds an entry made
        // with another schedule value.
        PendingIntent pendingIntent = PendingIntent.getService(SelbevanApplication.getInstance().getApplicationContext(), this.requestCode, createIntent(0), PendingIntent.FLAG_NO_CREATE);

        if(pendingIntent != null) {
            return true;
        } else {
            return false;
        }
    }

    public void cancelAlarms()
    {
        if(!isAlarmScheduled())
            return;

        Context context = SelbevanApplication.getInstance().getApplicationContext();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(createPendingIntent(0));

        // Besides removing the alarm, the PendingIntent itself is cancelled so that a later
        // isAlarmScheduled() returns false.
        createPendingIntent(0).cancel();
    }

    private long getNextScheduleTime()
    {
        return 60;
    }
}
