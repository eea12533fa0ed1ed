package app.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;

import com.zalrinex.base.MainEntry;
import com.zalrinex.rmpcs.debug.AppUtils;
import com.zalrinex.rmpcs.debug.MaYa;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class BrowserLauncher {
    /**
     * Checked as a set, so the first resolved provider in the system's order that is on this list
     * wins, not the order written here.
     */
    private static final String[] chromePackages =
            new String[] {"com.android.chrome", "com.chrome.beta", "com.chrome.dev"};

    /**
     * Get a browser that supports Custom Tabs
     */
    public static String findCustomTabsPackage() {
        // Requires MainEntry.instance to be set, whereas openUrl checks only MaYa.instance.
        Context context = MainEntry.instance.getApplicationContext();
        Intent intent = new Intent("android.support.customtabs.action.CustomTabsService");
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfos = pm.queryIntentServices(intent, 0);
        if (resolveInfos != null) {
            Set<String> supportedPackages = new HashSet<>(Arrays.asList(chromePackages));
            for (ResolveInfo info : resolveInfos) {
                ServiceInfo serviceInfo = info.serviceInfo;
                if (serviceInfo == null) continue;
                if (supportedPackages.contains(serviceInfo.packageName)) {
                    return serviceInfo.packageName;
                }
            }
        }
        // null means no listed package offers the service; openUrl then uses the chooser.
        return null;
    }

    private static void openInBrowser(Activity activity, String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        PackageManager packageManager = activity.getPackageManager();

        // When a handler resolves, the chooser is started with no guard. When none does, the start
        // is wrapped, so an exception shows a toast and is logged instead of propagating.
        if (intent.resolveActivity(packageManager) != null) {
            activity.startActivity(Intent.createChooser(intent, "choose"));
        } else {
            try {
                activity.startActivity(Intent.createChooser(intent, "choose"));
            } catch (Exception e) {
                Toast.makeText(activity,
                               "Can't find an available web browser to process your payment, it is recommended to install Chrome, Firefox.",
                               Toast.LENGTH_LONG).show();
                AppUtils.logException(e);
            }
        }
    }

    public static void openUrl(String url, int tint) {
        try {
            // 防止在生命周期不正确时调用了此api导致崩溃
            if (MaYa.instance != null && !MaYa.instance.isDestroyed() && !MaYa.instance.isFinishing()) {
                if (url.contains("upi://")) {
                    // 检测到非http类链接尝试直接使用手机浏览器打开
                    openInBrowser(MaYa.instance, url);
                } else {
                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

                    // 返回按钮
                    Bitmap bitmap = drawableToBitmap(MaYa.instance.getResources().getDrawable(DrawableRes.btn_pay_99));
                    builder.setCloseButtonIcon(bitmap);

                    // tint is an ARGB color int applied to both the toolbar and the navigation
                    // bar.
                    CustomTabColorSchemeParams params =
                            new CustomTabColorSchemeParams.Builder().setToolbarColor(tint).setNavigationBarColor(tint).build();
                    builder.setDefaultColorSchemeParams(params);

                    builder.setShareState(CustomTabsIntent.SHARE_STATE_OFF);

                    // 获取custom tab跳转intent
                    CustomTabsIntent customTabsIntent = builder.build();

                    // 尝试使用chrome打开
                    String selectedPackage = BrowserLauncher.findCustomTabsPackage();
                    if (!TextUtils.isEmpty(selectedPackage)) {
                        customTabsIntent.intent.setPackage(selectedPackage);
                        customTabsIntent.launchUrl(MaYa.instance, Uri.parse(url));
                    } else {
                        // 没有chrome使用手机默认浏览器打开
                        openInBrowser(MaYa.instance, url);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception in the tab path, such as a failed icon load or launch, routes to the
            // plain chooser and is then logged.
            openInBrowser(MaYa.instance, url);
            AppUtils.logException(e);
        }
    }

    /**
     * Draws into a new ARGB_8888 bitmap at the drawable's intrinsic size, then restores its old
     * bounds so the shared drawable keeps its layout. A drawable with no intrinsic size (-1) makes
     * createBitmap throw, which openUrl's catch turns into the chooser fallback.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();

        Rect oldRect = new Rect(drawable.getBounds());

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));

        drawable.setBounds(oldRect);
        return bitmap;
    }
}
