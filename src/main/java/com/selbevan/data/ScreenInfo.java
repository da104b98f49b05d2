package com.selbevan.data;

/**
 * One screen metric (e.g. "screenWidth") and its value.
 */
public class ScreenInfo {

    private final String key;
    private final String value;

    public ScreenInfo(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
