/*
 * Only the notification permission is defined.
 */
package com.hjq.permissions;

/** Stand-in for XXPermissions' permission names (see XXPermissions). */
public final class Permission {
    public static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
}
