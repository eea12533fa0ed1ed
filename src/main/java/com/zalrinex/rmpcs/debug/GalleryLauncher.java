/*
 * Maps a numeric source type to a camera or gallery launch of the Gallery activity, passing width,
 * height, a class name and an avatar flag as intent extras. Camera types start at once. Gallery
 * types first request the image read permission through XXPermissions from BackgroundExecutor, and
 * only after a full grant post a short-delayed runnable on the main looper that opens the gallery.
 * A permanent denial shows a dialog leading to the system permission page, whose grant reuses that
 * same delayed open. PhotoPermissionTask carries the request values so both paths rebuild the same
 * launch.
 */
package com.zalrinex.rmpcs.debug;

import common.BackgroundExecutor;

import app.support.StringRes;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import cclua.AppContext;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.OnPermissionPageCallback;
import com.hjq.permissions.XXPermissions;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the camera or the gallery picker. Picking from the gallery first asks
 * for the image read permission.
 */
public abstract class GalleryLauncher {

    /** Milliseconds to wait after a permission grant before opening the gallery. */
    private static final int MEDIA_BRIDGE_DELAY = 25;

    /** Resolves default dimensions for each source type. */
    public static void openGallery(int type, String callbackClass) {
        // Types 2 and 5 get 680x440, and types 3 and 4 get 100x100; types 0 and 1 get -1 for both.
        // For example, openGallery(4, c) picks 100x100 and then takes the gallery path, ending in
        // launchAvatarGallery.
        int w, h;
        switch (type) {
            case 2:
            case 5:
                w = 680; h = 440;
                break;
            case 3:
            case 4:
                w = 100; h = 100; // avatar
                break;
            default:
                w = h = -1;
                break;
        }
        // Types 1, 2 and 3 open the camera, and 0, 4 and 5 the gallery; any other type computes
        // sizes but launches nothing.
        switch (type) {
            case 1:
            case 2:
            case 3:
                dispatchCameraOpen(type, w, h, callbackClass);
                break;
            case 0:
            case 4:
            case 5:
                launchGalleryAsync(type, w, h, callbackClass);
                break;
        }
    }

    // ── Public direct-launch methods ──────────────────────────────────────────

    public static void launchCamera(int w, int h, String className) {
        // AppContext is an activity here, since it is passed below where an AppCompatActivity is
        // expected, so startActivity needs no new-task flag. The non-avatar launchers leave
        // isAvatar unset.
        Context ctx = AppContext.getContext();
        Intent intent = new Intent(ctx, Gallery.class);
        intent.putExtra("width", w);
        intent.putExtra("height", h);
        intent.putExtra("className", className);
        intent.putExtra("source", Gallery.Source.CAMERA);
        ctx.startActivity(intent);
    }

    /**
     * Same as launchCamera with isAvatar=true added; openGallery reaches it only for type 3.
     */
    public static void launchAvatarCamera(int w, int h, String className) {
        Context ctx = AppContext.getContext();
        Intent intent = new Intent(ctx, Gallery.class);
        intent.putExtra("width", w);
        intent.putExtra("height", h);
        intent.putExtra("className", className);
        intent.putExtra("isAvatar", true);
        intent.putExtra("source", Gallery.Source.CAMERA);
        ctx.startActivity(intent);
    }


    /**
     * openGallery reaches it for types 0 and 5, once the read permission is granted.
     */
    public static void launchGallery(int w, int h, String className) {
        Context ctx = AppContext.getContext();
        Intent intent = new Intent(ctx, Gallery.class);
        intent.putExtra("width", w);
        intent.putExtra("height", h);
        intent.putExtra("className", className);
        intent.putExtra("source", Gallery.Source.GALLERY);
        ctx.startActivity(intent);
    }

    /**
     * Chosen for type 4 once the read permission is granted.
     */
    public static void launchAvatarGallery(int w, int h, String className) {
        Context ctx = AppContext.getContext();
        Intent intent = new Intent(ctx, Gallery.class);
        intent.putExtra("width", w);
        intent.putExtra("height", h);
        intent.putExtra("className", className);
        intent.putExtra("isAvatar", true);
        intent.putExtra("source", Gallery.Source.GALLERY);
        ctx.startActivity(intent);
    }

    // ── Internal helpers ──────────────────────────────────────────────────────

    private static void launchGalleryAsync(final int type, final int w, final int h,
                                         final String cls) {

        // The request starts on BackgroundExecutor; the result handler switches back to the main
        // looper before opening the gallery.
        BackgroundExecutor.execute(new PhotoPermissionTask(type, w, h, cls));
    }

    private static void dispatchCameraOpen(int type, int w, int h, String cls) {
        // Type 3 uses the avatar camera; types 1 and 2 use the plain camera with their own sizes.
        if (type == 3) launchAvatarCamera(w, h, cls);
        else launchCamera(w, h, cls);
    }

    // ── Permission task + result handler ─────────────────────────────────────

    static class PhotoPermissionTask implements Runnable {

        /**
         * Final copies of the request, read again when the delayed gallery open is built.
         */
        final int    type;
        final int    w;
        final int    h;
        final String cls;

        PhotoPermissionTask(int type, int w, int h, String cls) {
            this.type = type;
            this.w    = w;
            this.h    = h;
            this.cls  = cls;
        }

        @Override
        public void run() {
            AppContext ctx = AppContext.getContext();

            List<String> perms = new ArrayList<>();
            // From target SDK 33 (TIRAMISU) images need READ_MEDIA_IMAGES, while older targets ask
            // for READ_EXTERNAL_STORAGE. The check uses the app's target SDK, not the device's API
            // level.
            perms.add(ctx.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.TIRAMISU
                    ? Manifest.permission.READ_MEDIA_IMAGES
                    : Manifest.permission.READ_EXTERNAL_STORAGE);

            // The activity is passed to the handler so its dialog and main-looper Handler can be
            // built from it.
            XXPermissions.with(ctx).permission(perms)
                    .request(new PhotoPermissionResultHandler(this, ctx));
        }

        static class PhotoPermissionResultHandler implements OnPermissionCallback {

            final PhotoPermissionTask  task;
            final AppCompatActivity    activity;

            PhotoPermissionResultHandler(PhotoPermissionTask task, AppCompatActivity activity) {
                this.task     = task;
                this.activity = activity;
            }

            @Override
            public void onDenied(final List<String> perms, final boolean never) {
                // Only a permanent denial shows the rationale dialog; an ordinary denial ends the
                // flow silently.
                if (never) {
                    // The dialog cannot be dismissed with back or an outside tap, so the user must
                    // pick either sure or cancel.
                    new AlertDialog.Builder(activity)
                        .setMessage(activity.getString(
                                StringRes.rationale_photo))
                        .setPositiveButton(activity.getString(
                                StringRes.sure),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The sure button opens the system permission page for the
                                    // same permissions. A grant there takes the same delayed path
                                    // as onGranted, and a denial there is ignored.
                                    XXPermissions.startPermissionActivity(activity, perms, new OnPermissionPageCallback() {
                                        @Override
                                        public void onDenied() {}

                                        @Override
                                        public void onGranted() {
                                            new Handler(activity.getMainLooper()).postDelayed(
                                                PhotoPermissionResultHandler.newRunnable(task),
                                                GalleryLauncher.MEDIA_BRIDGE_DELAY);
                                        }
                                    });
                                }
                            })
                        .setNegativeButton(activity.getString(
                                StringRes.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {}
                            })
                        .setCancelable(false)
                        .show();
                }
            }

            @Override
            public void onGranted(List<String> perms, boolean all) {
                // A partial grant (all false) opens nothing; with one permission requested, all is
                // true whenever it is granted.
                if (all) {
                    // The open is posted 25 ms (MEDIA_BRIDGE_DELAY) later on the main looper
                    // instead of running directly in this callback.
                    new Handler(activity.getMainLooper()).postDelayed(
                        newRunnable(task),
                        GalleryLauncher.MEDIA_BRIDGE_DELAY);
                }
            }

            private static void dispatchGalleryOpen(int type, int w, int h, String cls) {
                if (type == 4) launchAvatarGallery(w, h, cls);
                else launchGallery(w, h, cls);
            }

            /**
             * Copies the task's fields into locals so the runnable holds only those values.
             */
            private static Runnable newRunnable(PhotoPermissionTask task) {
                final int type = task.type;
                final int w = task.w;
                final int h = task.h;
                final String cls = task.cls;
                return new Runnable() {
                    @Override public void run() { dispatchGalleryOpen(type, w, h, cls); }
                };
            }
        }
    }
}
