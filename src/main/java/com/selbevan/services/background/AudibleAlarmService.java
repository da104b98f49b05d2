package com.selbevan.services.background;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.selbevan.util.AlarmBuilder;
import com.selbevan.util.Utils;

import java.util.concurrent.TimeUnit;

/**
 * The check-in alarm: sounds and vibrates, then comes back after next_schedule_time seconds (alarm 600) until
 * AlarmScheduler.cancelAlarms() stops it.
 */
public class AudibleAlarmService extends IntentService {

    public AudibleAlarmService() {
        super("AudibleAlarmService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Utils.playAlarm();
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(1000);

        long nextSchedule = intent == null ? 60 : intent.getLongExtra("next_schedule_time", 60);
        new AlarmBuilder(this)
                .setRequestCode(600)
                .setServiceClass(AudibleAlarmService.class)
                .setStartDelay(TimeUnit.SECONDS.toMillis(nextSchedule))
                .schedule();
    }
}
