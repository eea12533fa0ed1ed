/*
 * Static helpers that link the host activity (MaYa.instance) and the app context to the Lua side
 * and to platform services. Network changes, location permission results and permission-page
 * outcomes become Lua events through sendEventToLua. That method sends an event at once, or parks
 * it in PrefsStore while the activity lacks window focus. invokeLuaCallback instead runs a
 * numbered Lua callback on the GL thread. Other helpers fetch the advertising ID in the
 * background, set the locale, launch external apps, move or delete file trees, and restart or end
 * the process, logging caught exceptions to Crashlytics.
 */
package com.zalrinex.rmpcs.debug;

import common.BackgroundExecutor;

import app.support.LocaleUtils;
import app.support.PrefsStore;
import app.support.StringRes;
import app.support.UpiAppResolver;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import cclua.AppContext;
import cclua.LuaJ;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.hjq.permissions.OnPermissionPageCallback;
import com.hjq.permissions.XXPermissions;
import com.zalrinex.base.MainEntry;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class AppUtils {

    // ── App metadata ─────────────────────────────────────────────────────────────

    public static String gaId    = "gaId initialisation isn't done";
    /**
     * Cached app name; an empty value means it has not been loaded yet.
     */
    public static String appName = "";

    public static String getAppName() {
        // Without the activity no resources can be read, so this returns "" and leaves the cache
        // empty for a later call to fill.
        if (MaYa.instance == null) return "";
        // The name is read from resources once and then reused; a null or empty cache triggers the
        // lookup again.
        if (appName == null || appName.isEmpty()) {
            appName = MaYa.instance.getString(
                    StringRes.app_name);
        }
        return appName;
    }

    /**
     * Reads the description from resources on every call, so it needs MaYa.instance to be set.
     */
    public static String getAppDesc() {
        return MaYa.instance.getString(
                StringRes.app_desc);
    }

    /**
     * Returns whatever JSON UpiAppResolver.getAppsJson builds, unchanged.
     */
    public static String getChannelName() {
        return UpiAppResolver.getAppsJson();
    }

    // ── Google Advertising ID ────────────────────────────────────────────────────

    public static void initGoogleAdId() {
        // The lookup runs on BackgroundExecutor because AdvertisingIdClient.getAdvertisingIdInfo
        // blocks and may not run on the main thread. gaId therefore changes later, and a read
        // right after this call still sees the placeholder.
        BackgroundExecutor.execute(
            new Runnable() {
                @Override
                public void run() {
                    try {
                        gaId = AdvertisingIdClient.getAdvertisingIdInfo(MaYa.instance).getId();
                    } catch (Exception e) {
                        // Any exception from the lookup sets this fixed marker in place of an ID.
                        gaId = "no-google-framework";
                    }
                }
            }
        );
    }

    // ── Locale ───────────────────────────────────────────────────────────────────

    public static void setLocale(String lang, String region) {
        // An empty language is ignored. The locale is rebuilt only when LocaleUtils reports that
        // it differs from lang and region.
        if (!TextUtils.isEmpty(lang) && LocaleUtils.isLocaleChanged(lang, region)) {
            LocaleUtils.setAppLocale(new Locale(lang, region));
        }
    }

    // ── Network ──────────────────────────────────────────────────────────────────

    public static void startNetworkMonitoring() {
        // Every call registers one more network callback, so each network change reaches Lua once
        // per call made.
        registerNetworkListener();
    }

    private static void registerNetworkListener() {
        final AppContext context = AppContext.getContext();
        // A default NetworkRequest asks for any network with the builder's default capabilities.
        // onAvailable reports the type from AppContext and onLost reports "NONE", both as
        // networkChange events.
        AppContext.getConnectivityService().requestNetwork(
            new NetworkRequest.Builder().build(),
            new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    try {
                        // The type is read from AppContext when the event fires, not taken from
                        // the Network argument.
                        sendEventToLua("networkChange",
                                AppContext.getNetworkType(context));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    try {
                        // Any lost network is reported as "NONE"; a network that becomes available
                        // afterwards sends its own event.
                        sendEventToLua("networkChange", "NONE");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        );
    }

    // ── Location permissions ─────────────────────────────────────────────────────

    public static void requestLocationPermissions() {
        // Only checks the permissions; the results are not used.
        ContextCompat.checkSelfPermission(
                MainEntry.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        ContextCompat.checkSelfPermission(
                MainEntry.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Checks both location permissions without using the results, then runs the LocationHelper
     * request flow and turns its three outcomes into Lua events.
     */
    public static void requestLocationAndNotify() {
        ContextCompat.checkSelfPermission(
                MainEntry.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        ContextCompat.checkSelfPermission(
                MainEntry.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        LocationHelper.requestLocationPermission(
            MaYa.instance, new LocationHelper.LocationPermissionCallback() {
                @Override
                public void onGranted() {
                    sendEventToLua("GPS_PERMISSION_GRANTED", "");
                }
                @Override
                public void onLocationDisabled() {
                    // A disabled location service is sent with the same GRANTED event as a full
                    // grant, so Lua cannot tell the two apart by event name.
                    sendEventToLua("GPS_PERMISSION_GRANTED", "");
                }
                @Override
                public void onDenied(boolean never) {
                    // The payload is "true" when the system will no longer show the prompt,
                    // otherwise "false".
                    sendEventToLua("GPS_PERMISSION_DENIED", String.valueOf(never));
                }
            }
        );
    }

    /**
     * Opens the system permission page for both location permissions. A positive callbackId sends
     * the result to that Lua callback, with "" on grant and "never" on denial. Zero or a negative
     * id falls back to the GPS events, with a denial sent as "false".
     */
    public static void requestLocationPermissionPage(final int callbackId) {
        List<String> perms = new ArrayList<>();
        perms.add(Manifest.permission.ACCESS_FINE_LOCATION);
        perms.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        XXPermissions.startPermissionActivity(
                MaYa.instance, perms, new OnPermissionPageCallback() {
                    @Override
                    public void onGranted() {
                        if (callbackId > 0) invokeLuaCallback(callbackId, "");
                        else sendEventToLua("GPS_PERMISSION_GRANTED", "");
                    }
                    @Override
                    public void onDenied() {
                        if (callbackId > 0) invokeLuaCallback(callbackId, "never");
                        else sendEventToLua("GPS_PERMISSION_DENIED", String.valueOf(false));
                    }
                }
        );
    }

    // ── Review mode ──────────────────────────────────────────────────────────────

    public static void setReviewMode(String key) {
        // Writes true for key into a separate PrefsStore group that isReviewMode reads; nothing in
        // this class sets it back to false.
        PrefsStore.putBoolean(key, true, "review");
    }

    public static boolean isReviewMode(String key) {
        // Reads key from the same group that setReviewMode writes, so both calls must use the same
        // key.
        return PrefsStore.getBoolean(key, "review");
    }

    // ── Ad lifecycle ─────────────────────────────────────────────────────────────

    public static void pauseGame() {
        // This only calls loadAd on the activity, and resumeGame only calls showAd; with no
        // activity, both do nothing.
        MaYa activity = MaYa.instance;
        if (activity == null) return;
        activity.loadAd();
    }

    public static void resumeGame() {
        MaYa activity = MaYa.instance;
        if (activity == null) return;
        activity.showAd();
    }

    // ── Lua bridge ───────────────────────────────────────────────────────────────

    public static void sendEventToLua(String eventName, String payload) {
        // Events that arrive before the activity exists are dropped, not stored.
        if (MaYa.instance == null) return;
        try {
            // These two events always go straight to Lua. Any other event goes through only while
            // the activity has window focus; otherwise its payload is stored under the event name
            // in the toLua group, where a later event of the same name replaces it. A null payload is
            // kept as "", since the store drops a key whose value is null.
            boolean alwaysDispatch =
                eventName.equals("NATIVE_ALREADY") ||
                eventName.equals("HTTPCALL");

            if (alwaysDispatch || MaYa.instance.hasWindowFocus()) {
                LuaJ.dispatchEvent(eventName, payload);
            } else {
                PrefsStore.putString(eventName, payload == null ? "" : payload, "toLua");
            }
        } catch (Exception e) {
            // Exceptions from dispatch or storage are recorded in Crashlytics and not rethrown.
            logException(e);
        }
    }

    /**
     * Posts the Lua call to the activity's GL thread, so this method returns before the callback
     * runs; with no activity the call is dropped.
     */
    public static void invokeLuaCallback(final int callbackId, final String payload) {
        final MaYa activity = MaYa.instance;
        if (activity == null) return;
        activity.runOnGLThread(
            new Runnable() {
                @Override
                public void run() {
                    try {
                        LuaJ.invokeOnce(callbackId, payload);
                    } catch (Exception e) {
                        logException(e);
                    }
                }
            }
        );
    }

    // ── Intent launcher ──────────────────────────────────────────────────────────

    public static void startExternalIntent(String packageName, String extra) {
        if (MaYa.instance == null) return;
        try {
            Intent intent = UpiAppResolver.createAppIntent(packageName, extra);
            if (intent != null) {
                // The result comes back to the activity under request code 6208; a null intent
                // launches nothing, and an exception is only logged.
                MaYa.instance.startActivityForResult(
                    intent, 6208);
            }
        } catch (Exception e) {
            logException(e);
        }
    }

    // ── File utilities ───────────────────────────────────────────────────────────

    public static void moveFiles(File src, File dst) {
        // An early return moves nothing and leaves dst untouched: a missing source, a plain file,
        // or an empty or unreadable directory (listFiles gives null).
        if (!src.exists()) return;
        if (!src.isDirectory()) return;
        File[] files = src.listFiles();
        if (files == null || files.length == 0) return;
        // mkdirs creates dst with any missing parents before the first file is moved.
        if (!dst.exists()) dst.mkdirs();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isDirectory()) {
                // Subdirectories recurse into a matching path under dst; the source folders stay
                // in place, emptied of their files.
                moveFiles(file, new File(
                        dst.getPath() + File.separator + file.getName() + File.separator));
            } else {
                File dest = new File(dst.getPath() + File.separator + file.getName());
                // An existing target is deleted first, because ATOMIC_MOVE and renameTo may fail
                // when the target exists.
                if (dest.exists()) dest.delete();
                // java.nio.file.Files exists only from API 26 (O), so older devices fall back to
                // File.renameTo, whose boolean result is ignored.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    try {
                        // ATOMIC_MOVE needs source and target on the same file system; otherwise
                        // it throws, the error is logged and the file stays where it was.
                        Files.move(file.toPath(), dest.toPath(),
                                java.nio.file.StandardCopyOption.ATOMIC_MOVE);
                    } catch (IOException e) {
                        logException(e);
                    }
                } else {
                    file.renameTo(dest);
                }
            }
        }
    }

    /**
     * Works depth-first, deleting children before their parent, because File.delete removes a
     * directory only when it is empty. Failed deletes are not reported.
     */
    public static void deleteRecursively(File file) {
        if (!file.exists()) return;
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) deleteRecursively(child);
            }
        }
        file.delete();
    }

    // ── Restart ──────────────────────────────────────────────────────────────────

    public static void restartApplication() {
        try {
            // Builds a task that clears the back stack and starts the launcher activity, then ends
            // this process so the new task starts fresh. If the launch intent is null or any step
            // throws, the alarm path runs instead.
            Context ctx = MainEntry.instance.getApplicationContext();
            Intent restart = Intent.makeRestartActivityTask(
                    ctx.getPackageManager()
                       .getLaunchIntentForPackage(ctx.getPackageName())
                       .getComponent());
            ctx.startActivity(restart);
            // Runtime.exit(0) ends the process right after startActivity, leaving the relaunch to
            // the system.
            Runtime.getRuntime().exit(0);
        } catch (Exception e) {
            logException(e);
            restartViaAlarm();
        }
    }

    private static void restartViaAlarm() {
        try {
            // Request code 123456 with FLAG_CANCEL_CURRENT replaces any earlier pending restart;
            // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
            Intent intent = new Intent(MainEntry.getAppContext(), MaYa.class);
            PendingIntent pending = PendingIntent.getActivity(
                    MainEntry.getAppContext(), 123456, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) MainEntry.getAppContext().getSystemService(Context.ALARM_SERVICE);
            // The alarm is set 100 ms ahead on the wall clock (RTC, which does not wake the
            // device). The process then exits, so the alarm starts MaYa in a new process.
            am.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pending);
            Runtime.getRuntime().exit(0);
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * Kills every listed process except the current one, then exits the current one. killProcess
     * only succeeds for processes the app may kill, which in practice are its own.
     */
    public static void killOtherProcesses() {
        ActivityManager am = (ActivityManager)
                MainEntry.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes =
                am.getRunningAppProcesses();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo proc : processes) {
            if (proc.pid != myPid) android.os.Process.killProcess(proc.pid);
        }
        System.exit(0);
    }

    public static void logException(Exception e) {
        // Records e in Crashlytics as a non-fatal report; it is not rethrown or printed.
        FirebaseCrashlytics.getInstance().recordException(e);
    }
}
