package com.selbevan.callbacks;

/**
 * Declares no methods beyond those of ApiListener.
 */
public interface ManagedApiListener extends ApiListener {
}
