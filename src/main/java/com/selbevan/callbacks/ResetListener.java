package com.selbevan.callbacks;

public interface ResetListener {
    void onReset();
    void onPageChanged(int page);
}
