package com.selbevan.helpers;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays an alarm sound (a raw resource) once; a new alarm stops the one playing.
 */
public class AlarmSoundPlayer {

    private static AlarmSoundPlayer instance;

    private MediaPlayer player;

    public static synchronized AlarmSoundPlayer getInstance() {
        if (instance == null) {
            instance = new AlarmSoundPlayer();
        }
        return instance;
    }

    public synchronized void playAlarm(Context context, int rawResId) {
        release();
        player = MediaPlayer.create(context, rawResId);
        if (player == null) return;
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                release();
            }
        });
        player.start();
    }

    private synchronized void release() {
        if (player == null) return;
        player.release();
        player = null;
    }
}
