package app.support;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.zalrinex.base.MainEntry;
import com.zalrinex.rmpcs.debug.AppUtils;

import common.BackgroundExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpiAppResolver {

    private String upiScheme = "upi://pay";
    /**
     * Keyed by package name. It is concurrent because the background scan writes while the static
     * methods may read on other threads. A package with several matching Activities keeps only the
     * last one put.
     */
    private ConcurrentHashMap<String, AppInfo> apps = new ConcurrentHashMap<>();
    private static UpiAppResolver instance;

    /**
     * Each call discards the previous map and rescans. Until the scan finishes, the static methods
     * read a partly filled map.
     */
    public static synchronized UpiAppResolver getInstance() {
        instance = new UpiAppResolver();
        instance.loadUpiApps();
        return instance;
    }

    /**
     * Returns null before getInstance has run. For a scanned package, uri becomes the data of an
     * explicit intent to its Activity. Otherwise uri is dropped and the launch intent is returned,
     * which is null if the package is missing or has no launcher.
     */
    public static Intent createAppIntent(String appPkgName, String uri) {
        if (instance == null)
            return null;
        AppInfo appInfo = instance.apps.get(appPkgName);
        if (appInfo != null) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(uri));
            ActivityInfo activityInfo = appInfo.getActivityInfo();
            intent.setClassName(appInfo.getPackageName(), activityInfo.name);
            return intent;
        } else {
            return MainEntry.instance.getPackageManager().getLaunchIntentForPackage(appPkgName);
        }
    }

    /**
     * Returns "" before getInstance, and "[]" if the scan has added nothing yet. The array order
     * follows map iteration, not label order.
     */
    public static String getAppsJson() {
        if (instance == null)
            return "";
        JSONArray jsonArray = new JSONArray();
        Iterator<AppInfo> iterator = instance.apps.values().iterator();
        while (iterator.hasNext()) {
            AppInfo appInfo = iterator.next();
            jsonArray.put(appInfo.toJson());
        }
        return jsonArray.toString();
    }

    // 加载手机上有upi应用
    private void loadUpiApps() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setData(Uri.parse(upiScheme));
                PackageManager pm = MainEntry.instance.getPackageManager();
                try {
                    // MATCH_DEFAULT_ONLY keeps only Activities whose filters include the DEFAULT
                    // category.
                    List<ResolveInfo> activities = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    if (activities != null) {
                        for (ResolveInfo info : activities) {
                            CharSequence label = pm.getApplicationLabel(info.activityInfo.applicationInfo);
                            AppInfo appInfo = new AppInfo();
                            // The package name must be set before saveIcon, because the icon file
                            // is named after it.
                            appInfo.setPackageName(info.activityInfo.packageName);
                            appInfo.setLabel(label.toString());
                            // The icon is written on this background thread. If that fails, the
                            // error is logged, icon stays null and the app is still added.
                            appInfo.saveIcon(info.activityInfo.loadIcon(pm));
                            appInfo.setActivityInfo(info.activityInfo);
                            apps.put(appInfo.getPackageName(), appInfo);
                        }
                    }
                } catch (Exception e) {
                    // A failing query, or an exception from one entry, ends the whole loop; apps
                    // already put stay in the map.
                    AppUtils.logException(e);
                }
            }
        });
    }

    /**
     * As an inner class, each AppInfo holds a reference to its resolver.
     */
    class AppInfo {
        private String packageName;
        private String label;
        private String icon;
        private ActivityInfo activityInfo;

        public AppInfo() {
        }

        private Bitmap drawableToBitmap(Drawable drawable) {
            // Draws at intrinsic size into a new ARGB bitmap. A drawable reporting -1 for width or
            // height makes createBitmap throw, which saveIcon catches.
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        }

        public JSONObject toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                // JSONObject.put with a null value removes the key, so an app whose icon was not
                // saved has no "icon" field.
                jsonObject.put("appName", label);
                jsonObject.put("icon", icon);
                jsonObject.put("packageName", packageName);
            } catch (JSONException e) {
                AppUtils.logException(e);
            }
            return jsonObject;
        }

        public void saveIcon(Drawable drawable) {
            FileOutputStream fos = null;
            Bitmap bitmap = null;
            String iconPath = "";
            try {
                // The file is named after the package inside the external Pictures directory, so
                // package "a.b" writes a.b.png and a rescan overwrites the same file.
                iconPath = MainEntry.getContext().getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES)
                        + File.separator + packageName + ".png";
                bitmap = drawableToBitmap(drawable);
                fos = new FileOutputStream(iconPath);
                // 压缩
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                // The path is recorded only if no exception was thrown; otherwise icon stays
                // unset.
                setIcon(iconPath);
            } catch (Exception e) {
                AppUtils.logException(e);
            } finally {
                // 释放资源
                try {
                    // The stream is closed and the bitmap recycled whether or not the write
                    // succeeded.
                    if (fos != null)
                        fos.close();
                    if (bitmap != null)
                        bitmap.recycle();
                } catch (Exception e) {
                    AppUtils.logException(e);
                }
            }
        }

        public ActivityInfo getActivityInfo() {
            return activityInfo;
        }

        public String getPackageName() {
            return packageName;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public void setActivityInfo(ActivityInfo activityInfo) {
            this.activityInfo = activityInfo;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }
    }

}
