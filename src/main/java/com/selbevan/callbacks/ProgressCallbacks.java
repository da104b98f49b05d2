/*
 * Callbacks for a progress display: show, hide, message text and integer progress, plus clear,
 * refresh, empty and cancel events.
 */
package com.selbevan.callbacks;

public interface ProgressCallbacks {
    void onShow();
    void onMessage(String message);
    void onProgress(int progress);
    void onHide();
    void onClear();
    void onRefresh();
    void onEmpty();
    void onCancel();
}
