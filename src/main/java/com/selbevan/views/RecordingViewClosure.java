package com.selbevan.views;

/**
 * runs a Runnable, then posts another Runnable to the given view
 */
class RecordingViewClosure implements Runnable {
    Runnable runnable;
    Runnable nextRunnable;
    RecordingView view;

    @Override
    public void run() {
        // Runs the first task here, then queues the next one on the view.
        runnable.run();
        view.post(nextRunnable);
    }
}
