package com.selbevan.callbacks;

public interface TextCallbacks {
    void onTextChanged(String text);
    void onReset();
}
