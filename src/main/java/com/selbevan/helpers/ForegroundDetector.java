/*
 * Tracks whether any activity of the application is on screen and tells registered listeners when
 * the app goes to the foreground or background. It follows activity resume and pause callbacks. A
 * pause only counts as going to the background if no resume arrives within 500 ms. A switch
 * between two activities, where one pauses and the next resumes, therefore produces no background
 * and foreground pair.
 */
package com.selbevan.helpers;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ForegroundDetector implements Application.ActivityLifecycleCallbacks {

    public static final String TAG = "com.selbevan.f.a";

    public static interface ForegroundListener {
        public void onForeground();
        public void onBackground();
    }

    private static ForegroundDetector instance;

    /**
     * Set on resume, cleared only by the delayed runnable; together with paused it decides whether
     * a transition is reported.
     */
    private boolean foreground;
    private Runnable backgroundRunnable;
    private boolean paused = true;

    /**
     * A Handler created this way binds to the looper of the thread that constructs the detector,
     * which must be one that has a Looper, normally the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * A copy-on-write list lets listeners be added while a notification loop is iterating over it.
     */
    private final List<ForegroundListener> listeners = new CopyOnWriteArrayList<ForegroundListener>();

    /**
     * Registers lifecycle callbacks only when the instance is first created, so repeated calls do
     * not register twice.
     */
    public static ForegroundDetector init(Application application){
        if (instance == null) {
            instance = new ForegroundDetector();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public static ForegroundDetector getInstance(Application application){
        if (instance == null) {
            instance = init(application);
        }
        return instance;
    }

    public void addListener(ForegroundListener listener){
        listeners.add(listener);
    }

    public void onActivityResumed(Activity activity) {
        paused = false;

        boolean wasBackground = !foreground;
        foreground = true;

        // Cancels a pending background check, so a resume that arrives within 500 ms of a pause
        // keeps the app in the foreground.
        if (backgroundRunnable!=null) handler.removeCallbacks(backgroundRunnable);

        if(wasBackground){
            Log.i(TAG, "went foreground");
            for (ForegroundListener l : listeners) {
                // Each listener is wrapped separately, so one that throws does not stop the others
                // from being notified.
                try {
                    l.onForeground();
                } catch (Exception e) {
                    Log.e(TAG, "Listener threw exception!", e);
                }
            }
        } else {
            Log.i(TAG, "still foreground");
        }
    }

    public void onActivityPaused(Activity activity) {
        paused = true;

        if (backgroundRunnable!=null) handler.removeCallbacks(backgroundRunnable);

        // The check runs 500 ms later and reports background only if the app is still paused and
        // still counted as in the foreground.
        handler.postDelayed(backgroundRunnable = new Runnable() {
            @Override public void run() {
                if (foreground && paused) {
                    foreground = false;
                    Log.i(TAG, "went background");
                    for (ForegroundListener listener : listeners) {
                        try {
                            listener.onBackground();
                        } catch (Exception e) {
                            Log.e(TAG, "Listener threw exception!", e);
                        }
                    }
                } else {
                    Log.i(TAG, "still foreground");
                }
            }
        }, 500);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
