package com.selbevan.callbacks;

public interface DelayListener {
    void onStart();
    void onDelay(long delay);
}
