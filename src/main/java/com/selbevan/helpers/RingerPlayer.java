/*
 * Plays a looping ringtone with repeating vibration, held in static fields so only one ring runs
 * across the app. start is ignored while a ring is active. stop cancels the vibration, releases
 * the player and clears it, so the next start can ring again.
 */
package com.selbevan.helpers;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.selbevan.prod.R;

public class RingerPlayer {
    private static MediaPlayer ringtonePlayer;
    private static Vibrator vibrator;

    // Vibrate Pattern
    private static final long[] PATTERN = {0, 500, 500};

    public static void start(Context context, MediaPlayer.OnCompletionListener listener) {
        if (ringtonePlayer != null) {
            return;
        }
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // With pattern {0, 500, 500} and repeat index 0, the device vibrates at once for 500 ms,
        // pauses 500 ms, and loops until cancel is called.
        vibrator.vibrate(PATTERN, 0);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Switches audio to communication mode and forces the speaker on before the ringer starts.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(true);

        ringtonePlayer = MediaPlayer.create(context, R.raw.videocall_ringer);
        ringtonePlayer.setVolume(1, 1);
        ringtonePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        ringtonePlayer.setLooping(true);
        ringtonePlayer.setOnCompletionListener(listener);
        ringtonePlayer.start();
    }

    public static void stop() {
        if (ringtonePlayer == null) {
            return;
        }

        if (vibrator != null) {
            vibrator.cancel();
        }

        if (ringtonePlayer.isPlaying()) {
            ringtonePlayer.stop();
        }
        ringtonePlayer.release();
        // Clearing the field is what lets the next start call ring again.
        ringtonePlayer = null;
    }
}
