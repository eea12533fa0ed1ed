/*
 * Static helpers that expose device, install and app-version facts, plus a few UI and network
 * actions. Most read from the shared activity MaYa.instance or the context MainEntry.instance, so
 * those must be set before any call. buildDeviceInfoJson gathers the device getters into one JSON
 * string. It also runs loadPatchVersion, which refreshes the shared versionName and patchVersion
 * fields from an encrypted metadata file decrypted through XxteaCipher. The request helpers only
 * forward to ApiRequests or ApiRequester.
 */
package app.support;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.view.DisplayCutout;

import app.network.ApiRequester;

import com.zalrinex.base.MainEntry;
import com.zalrinex.rmpcs.debug.AppUtils;
import com.zalrinex.rmpcs.debug.MaYa;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AppHelper {
    /**
     * Both fields are written by loadPatchVersion; until it runs they keep these defaults.
     */
    public static String versionName = "";
    public static int patchVersion = 0;

    /**
     * duration is truncated to whole milliseconds before vibrating, e.g. 120.9 gives 120.
     */
    public static void vibrate2(float duration) {
        Vibrator vibrator = (Vibrator) MaYa.instance.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate((int) duration);
    }

    /**
     * Sets the app locale through AppUtils.setLocale; it logs nothing.
     */
    public static void logDebug(String language, String country) {
        AppUtils.setLocale(language, country);
    }

    /**
     * Reads the whole stream in one read sized by available(), closes it, and decrypts the bytes
     * to UTF-8 JSON text. A read, decrypt or parse failure gives null, which loadPatchVersion
     * treats like a missing file.
     */
    private static JSONObject readMetadata(InputStream inputStream) {
        try {
            byte[] bytes = new byte[inputStream.available()];
            inputStream.read(bytes);
            inputStream.close();
            String decrypted = XxteaCipher.decryptToString(bytes, "METADATA_KEY_PLACEHOLDER");
            if (decrypted != null) {
                return new JSONObject(decrypted);
            }
        } catch (IOException e) {
        } catch (JSONException e) {
        }
        return null;
    }

    public static void trackEvent(String name, String data) {
        ApiRequester.getAsync(name, data);
    }

    /**
     * Returns -1 only when the package lookup fails; an absent APP_ID key reads as 0 from
     * Bundle.getInt.
     */
    public static int getAppId() {
        try {
            Context context = MainEntry.instance;

            ApplicationInfo app = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return app.metaData.getInt("APP_ID");
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * Bundle.getString gives null when BRANCH is absent; the empty string is only for a failed
     * package lookup.
     */
    public static String getBranch() {
        try {
            Context context = MainEntry.instance;
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            return app.metaData.getString("BRANCH");
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getAppName() {
        return MaYa.instance.getParamsString();
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getDeviceId() {
        return DeviceIdProvider.getDeviceId();
    }

    public static String getGaid() {
        return AppUtils.gaId;
    }

    /**
     * With getReferrer as shown the result depends only on the stored "organic" int: 2 when it is
     * 2, otherwise 1 from getDefaultValue.
     */
    public static int getInstallType() {
        if (!getReferrer().isEmpty()) {
            return 1;
        }

        int stored = PrefsStore.getInt("organic", 1, null);
        return stored != 2 ? getDefaultValue() : stored;
    }

    public static String getReferrer() {
        return "";
    }

    /**
     * Looks the system dimension up by name in the android package and gives 0 when no such
     * resource id exists.
     */
    public static int getNavigationBarHeight() {
        Context context = MaYa.instance.getApplicationContext();
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Only API 28 and above report a cutout; before that, or with no cutout, the inset is 0. The
     * decor view must already be attached to a window, since its root insets are read directly.
     */
    public static int getSafeInsetLeft() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout cutout = MaYa.instance.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            return cutout != null ? cutout.getSafeInsetLeft() : 0;
        }
        return 0;
    }

    public static int getDefaultValue() {
        return 1;
    }

    /**
     * A patch counts only when local.metadata under files/Documents/assets decrypts to JSON with
     * PATCH_VERSION and VERSION_CODE, and that code equals the installed versionCode. E.g.
     * VERSION_NAME "1.4", PATCH_VERSION 3 and a matching code give versionName "1.4.3" and return
     * 3.
     */
    public static int loadPatchVersion() {
        try {
            Context context = MainEntry.getContext();
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            File metadata = new File(context.getFilesDir(), "Documents" + File.separator + "assets" + File.separator
                    + "local.metadata");
            if (metadata.exists()) {
                JSONObject json = readMetadata(new FileInputStream(metadata));
                if (json != null && json.has("PATCH_VERSION") && json.has("VERSION_CODE")
                        && json.getInt("VERSION_CODE") == info.versionCode) {
                    patchVersion = json.getInt("PATCH_VERSION");
                    versionName = json.getString("VERSION_NAME") + "." + patchVersion;
                } else {
                    patchVersion = 0;
                }
            } else {
                patchVersion = 0;
            }

            // Runs for every zero-patch case, including a file whose PATCH_VERSION is itself 0,
            // and replaces versionName with the installed name plus ".0".
            if (patchVersion == 0) {
                versionName = info.versionName + ".0";
            }
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            AppUtils.logException(nameNotFoundException);
        } catch (JSONException jsonException) {
            AppUtils.logException(jsonException);
        } catch (FileNotFoundException fileNotFoundException) {
            AppUtils.logException(fileNotFoundException);
        }
        // After a caught exception this returns whatever patchVersion held at that point, possibly
        // a value from an earlier call.
        return patchVersion;
    }

    /**
     * Each call re-reads the metadata file through loadPatchVersion and so also updates
     * versionName. afid, appFlyerInfo and googleUrl are always sent empty. A JSONException stops
     * the filling and returns the fields put so far.
     */
    public static String buildDeviceInfoJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("model", getModel());
            object.put("brand", getBrand());
            object.put("version", getOsVersion());
            object.put("afid", "");
            object.put("gaid", getGaid());
            object.put("deviceId", getDeviceId());
            object.put("appId", getAppId());
            object.put("appFlyerInfo", "");
            object.put("googleUrl", "");
            object.put("appDesc", AppUtils.getAppDesc());
            object.put("appName", AppUtils.getAppName());

            object.put("patchVersion", loadPatchVersion());
            Locale locale = LocaleUtils.getStoredLocale();
            object.put("language", locale.getLanguage());
            object.put("country", locale.getCountry());
            object.put("debug", MainEntry.debug);
            object.put("vendor", MainEntry.vendor);

        } catch (JSONException ignored) {
        }

        return object.toString();
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Scans the installed APK's zip entries for the first name starting with META-INF/channel and
     * returns everything after its first underscore, rejoining later parts with underscores:
     * "META-INF/channel_abc_de" gives "abc_de". Without such an entry, or on a read error, the
     * fixed default below is returned.
     */
    public static String readChannel() {
        String sourceDir = MainEntry.instance.getApplicationInfo().sourceDir;
        try (ZipFile zipFile = new ZipFile(sourceDir)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                if (name.startsWith("META-INF/channel")) {
                    String[] parts = name.split("_");
                    String channel = parts[1];
                    StringBuilder builder = new StringBuilder(channel);
                    if (parts.length >= 3) {
                        for (int i = 2; i < parts.length; i++) {
                            builder.append("_").append(parts[i]);
                        }
                    }
                    return builder.toString();
                }
            }
        } catch (IOException ignored) {
        }
        return "example_channel_lp1";
    }

    /**
     * url is the full JSON request string that ApiRequests.sendGetRequest parses, not a bare
     * address.
     */
    public static void requestGet(String url, int successCode, int errorCode) {
        ApiRequests.sendGetRequest(url, successCode, errorCode);
    }

    public static int getEntryValue(String param) {
        return MainEntry.getRegionFlag(param);
    }

    /**
     * Tries the Play Store app for this package first. If starting it throws, for example when
     * that app is absent, it falls back to the web store page in any handler.
     */
    public static void openStore() {
        try {
            if (MaYa.instance.getPackageName() != null) {
                Uri uri = Uri.parse("market://details?id=" + MaYa.instance.getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setPackage("com.android.vending");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MaYa.instance.startActivity(intent);
            }
        } catch (Exception e) {
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + MaYa.instance.getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MaYa.instance.startActivity(intent);
        }
    }

    public static void logEventRemote(String url, String data) {
        ApiRequester.postAsync(url, data);
    }

    public static void requestPost(String url, int successCode, int errorCode) {
        ApiRequests.sendPostRequest(url, successCode, errorCode);
    }

    /**
     * 1 selects sensor portrait; every other value, including 0, selects sensor landscape.
     */
    public static void setOrientation(int orientation) {
        if (orientation == 1) {
            MaYa.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            MaYa.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    public static void shareText(String description, String packageName) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, description);
        intent.setType("text/plain");
        // A non-empty packageName limits the share to that app. An empty one lets the system offer
        // every text/plain target.
        if (!packageName.isEmpty()) {
            intent.setPackage(packageName);
        }
        // The chooser is started for result with request code 6207, so any result handling must
        // match that code.
        MaYa.instance.startActivityForResult(Intent.createChooser(intent, "Share"), 6207);
    }
}
