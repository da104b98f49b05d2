package com.selbevan.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Schedules a service with AlarmManager: once after the start delay, or repeating when a repeat interval is set.
 */
public class AlarmBuilder {

    private final Context context;
    private int requestCode;
    private Class<?> serviceClass;
    private long startDelay;
    private long repeatInterval;

    public AlarmBuilder(Context context) {
        this.context = context;
    }

    public AlarmBuilder setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public AlarmBuilder setServiceClass(Class<?> serviceClass) {
        this.serviceClass = serviceClass;
        return this;
    }

    public AlarmBuilder setStartDelay(long startDelay) {
        this.startDelay = startDelay;
        return this;
    }

    public AlarmBuilder setRepeatInterval(long repeatInterval) {
        this.repeatInterval = repeatInterval;
        return this;
    }

    // sets the alarm, replacing the one with the same request code and service
    public void schedule() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, new Intent(context, serviceClass), PendingIntent.FLAG_UPDATE_CURRENT);
        long triggerAt = SystemClock.elapsedRealtime() + startDelay;
        if (repeatInterval > 0) {
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, repeatInterval, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pendingIntent);
        }
    }

    // drops the scheduled alarm, then sets this one
    public void reschedule() {
        cancel();
        schedule();
    }

    public void cancel() {
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, new Intent(context, serviceClass), PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent == null) return;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    public boolean isScheduled() {
        return Utils.isServiceScheduled(context, requestCode, serviceClass);
    }
}
