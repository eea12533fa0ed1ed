/*
 * request and startPermissionActivity both launch through the activity's result registry under a
 * new key, unregister on the first result and then recheck the permissions themselves, never
 * reading the system's answer. A partial grant calls onGranted with all false, then onDenied.
 */
package com.hjq.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for XXPermissions, which is not served. A request grants at once what is already
 * granted, else asks the system through the activity and reports what it answered; the settings
 * page is the app's details page, and its callback reports the permissions as they are when the
 * user comes back.
 */
public final class XXPermissions {
    private static final AtomicInteger requests = new AtomicInteger();
    private final Context context;
    private final List<String> permissions = new ArrayList<>();

    private XXPermissions(Context context) {
        this.context = context;
    }

    public static XXPermissions with(Context context) {
        return new XXPermissions(context);
    }

    public XXPermissions permission(List<String> permissions) {
        this.permissions.addAll(permissions);
        return this;
    }

    public void request(OnPermissionCallback callback) {
        // The context must be a ComponentActivity; any other throws ClassCastException here.
        ComponentActivity activity = (ComponentActivity) context;
        if (denied(activity, permissions).isEmpty()) {
            activity.runOnUiThread(() -> callback.onGranted(permissions, true));
            return;
        }
        launch(activity, new ActivityResultContracts.RequestMultiplePermissions(),
                permissions.toArray(new String[0]), result -> {
                    List<String> denied = denied(activity, permissions);
                    List<String> granted = new ArrayList<>(permissions);
                    granted.removeAll(denied);
                    if (!granted.isEmpty()) callback.onGranted(granted, denied.isEmpty());
                    if (!denied.isEmpty()) callback.onDenied(denied, isNeverAsked(activity, denied));
                });
    }

    public static void startPermissionActivity(Activity activity, List<String> permissions,
                                               OnPermissionPageCallback callback) {
        ComponentActivity owner = (ComponentActivity) activity;
        Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        launch(owner, new ActivityResultContracts.StartActivityForResult(), settings, result -> {
            if (denied(owner, permissions).isEmpty()) callback.onGranted();
            else callback.onDenied();
        });
    }

    private static <I, O> void launch(ComponentActivity activity, ActivityResultContract<I, O> contract,
                                      I input, ActivityResultCallback<O> callback) {
        activity.runOnUiThread(() -> {
            List<ActivityResultLauncher<I>> launcher = new ArrayList<>();
            launcher.add(activity.getActivityResultRegistry().register(
                    "XXPermissions#" + requests.incrementAndGet(), contract, result -> {
                        launcher.get(0).unregister();
                        callback.onActivityResult(result);
                    }));
            launcher.get(0).launch(input);
        });
    }

    private static List<String> denied(Context context, List<String> permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    /** Refused for good: the system would no longer show its request for one of them. */
    private static boolean isNeverAsked(Activity activity, List<String> denied) {
        for (String permission : denied) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) return true;
        }
        return false;
    }
}
