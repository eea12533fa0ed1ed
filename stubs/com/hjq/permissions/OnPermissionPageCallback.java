/*
 * Told only whether all were granted.
 */
package com.hjq.permissions;

/** Stand-in for XXPermissions' settings-page callback (see XXPermissions). */
public interface OnPermissionPageCallback {
    void onGranted();

    void onDenied();
}
