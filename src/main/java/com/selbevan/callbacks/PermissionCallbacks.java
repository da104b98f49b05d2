package com.selbevan.callbacks;

/**
 * One method runs per check: denied with the first missing permission, or granted.
 */
public interface PermissionCallbacks {
    void onPermissionDenied(String permission);
    void onPermissionsGranted();
}
