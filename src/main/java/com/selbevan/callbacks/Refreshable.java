/*
 * Implemented by anything that can be asked to refresh itself.
 */
package com.selbevan.callbacks;

public interface Refreshable {
    void refresh();
}
