/*
 * Listener that receives a string key paired with a string value.
 */
package com.selbevan.callbacks;

public interface KeyValueListener {
    void onKeyValue(String key, String value);
}
