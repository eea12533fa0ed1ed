/*
 * Tests the payment and browser helpers against Robolectric's shadows. Paytm orders go through
 * PaymentHelper, with TransactionManager.answer, a swappable callback consumer, deciding how each
 * payment is answered. UPI apps are found and opened through UpiAppResolver, and URLs open through
 * BrowserLauncher, in a Custom Tab when a provider is installed and in a chooser otherwise. Every
 * Paytm payment ends by relaunching MaYa 300 ms later, and some answers first show a long toast
 * with their text.
 */
package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.paytm.pgsdk.TransactionManager;
import com.zalrinex.base.AppTestBase;
import com.zalrinex.base.MainEntry;
import com.zalrinex.rmpcs.debug.AppUtils;
import com.zalrinex.rmpcs.debug.MaYa;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import payment.PaymentCallback;

public class PaymentsTest extends AppTestBase {
    /**
     * The order carries orderId, mId, token and amount. The later order without an amount is never
     * started.
     */
    private static final String ORDER = "{\"orderId\":\"A1\",\"mId\":\"M\",\"token\":\"T\",\"amount\":\"99\"}";

    /** Pays with the stand-in answering as given; true when a toast showed the text. */
    private static boolean pay(MaYa activity, Consumer<PaymentCallback> answer, String text) {
        // The current answer is saved here and put back in finally, so one case's answer can't
        // leak into the next payment or test.
        Consumer<PaymentCallback> unpaid = TransactionManager.answer;
        TransactionManager.answer = answer;
        try {
            // Clearing toasts first makes the latest toast belong to this payment.
            ShadowToast.reset();
            PaymentHelper.startPaytmPayment(ORDER);
            // Nothing has started at 299 ms and the relaunch appears 1 ms later, which pins the
            // delay at 300 ms of main-looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299));
            assertNull(shadowOf(activity).peekNextStartedActivity());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            Intent relaunch = shadowOf(activity).getNextStartedActivity();
            assertEquals(MaYa.class.getName(), relaunch.getComponent().getClassName());
            // True only for a long toast with exactly this text. A null text means no toast is
            // expected, so the result is always false.
            return text != null && text.equals(ShadowToast.getTextOfLatestToast())
                    && ShadowToast.getLatestToast().getDuration() == Toast.LENGTH_LONG;
        } finally {
            TransactionManager.answer = unpaid;
        }
    }

    @Test
    public void paytmOrdersAreAnsweredUnpaidWithAToastThenTheGameRelaunches() {
        MaYa activity = launch().get();
        // The default answer shows "Payment not completed".
        assertTrue(pay(activity, TransactionManager.answer, "Payment not completed"));
        // The first Paytm log line holds the callback path with ORDER_ID=A1, showPaymentPage, and
        // the request code from PaymentHelper.
        String started = ShadowLog.getLogsForTag("Paytm").get(0).msg;
        assertTrue(started, started.contains("paytmCallback?ORDER_ID=A1") && started.contains("showPaymentPage")
                && started.contains("request " + PaymentHelper.requestCode));

        // onMessage, onPageError and onError each show their own text as a long toast.
        assertTrue(pay(activity, callback -> callback.onMessage("msg", new Bundle()), "msg"));
        assertTrue(pay(activity, callback -> callback.onPageError(1, "page", "u"), "page"));
        assertTrue(pay(activity, callback -> callback.onError("err"), "err"));
        // onClose and onResult show no toast at all, which the null latest toast confirms after
        // pay's reset.
        assertFalse(pay(activity, PaymentCallback::onClose, null));
        assertNull(ShadowToast.getLatestToast());
        assertFalse(pay(activity, callback -> callback.onResult(new Bundle()), null));
        assertNull(ShadowToast.getLatestToast());

        // An order without an amount logs nothing for A2 and starts no relaunch, even after a full
        // second.
        PaymentHelper.startPaytmPayment("{\"orderId\":\"A2\",\"mId\":\"M\",\"token\":\"T\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ShadowLog.getLogsForTag("Paytm").stream().anyMatch(log -> log.msg.contains("A2")));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void upiAppsAreScannedWithTheirIconsAndOpened() throws Exception {
        MaYa activity = launch().get();
        PackageManager pm = MainEntry.instance.getPackageManager();
        PackageInfo bank = new PackageInfo();
        bank.packageName = "com.upi.bank";
        bank.applicationInfo = new ApplicationInfo();
        bank.applicationInfo.packageName = bank.packageName;
        bank.applicationInfo.nonLocalizedLabel = "Bank";
        // A package labelled Bank is installed in the shadow package manager.
        shadowOf(pm).addPackage(bank);
        ComponentName pay = new ComponentName("com.upi.bank", "com.upi.bank.Pay");
        shadowOf(pm).addActivityIfNotPresent(pay);
        IntentFilter upi = new IntentFilter(Intent.ACTION_VIEW);
        upi.addCategory(Intent.CATEGORY_DEFAULT);
        upi.addDataScheme("upi");
        // The VIEW filter with DEFAULT category and upi scheme lets a upi view intent resolve to
        // this activity.
        shadowOf(pm).addIntentFilterForActivity(pay, upi);
        // An 8×8 bitmap icon gives the resolver something to write out as a PNG.
        shadowOf(pm).addActivityIcon(pay, new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));

        // The singleton is cleared so that the scan starts only after the fake app is installed.
        Field instance = UpiAppResolver.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Before getInstance the apps JSON is the empty string and no intent can be built.
        assertEquals("", UpiAppResolver.getAppsJson());
        assertNull(UpiAppResolver.createAppIntent("com.upi.bank", "upi://pay"));

        // drain waits for the scan, so the list and the icon file exist before they are read.
        UpiAppResolver.getInstance();
        drain();
        File icon = new File(activity.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), "com.upi.bank.png");
        // The list entry holds the label, the saved icon's absolute path and the package name.
        // AppUtils.getChannelName returns the same JSON.
        assertEquals(JSON.parseArray("[{\"appName\":\"Bank\",\"icon\":\"" + icon + "\",\"packageName\":\"com.upi.bank\"}]"),
                JSON.parseArray(AppUtils.getChannelName()));
        assertTrue(icon.length() > 0);

        // The intent is started for a result, with VIEW, the given URI and the app's explicit
        // component.
        AppUtils.startExternalIntent("com.upi.bank", "upi://pay?pa=a@b");
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.parse("upi://pay?pa=a@b"), open.getData());
        assertEquals(pay, open.getComponent());
        // A package that isn't installed gives null.
        assertNull(UpiAppResolver.createAppIntent("com.not.installed", "upi://pay"));
    }

    @Test
    public void urlsOpenInAChromeCustomTabElseTheChooser() {
        MaYa activity = launch().get();
        PackageManager pm = MainEntry.instance.getPackageManager();
        // With no Custom Tabs service installed, a chooser wraps a VIEW intent for the URL.
        BrowserLauncher.openUrl("https://pay.example/checkout", 0xFF112233);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Uri.parse("https://pay.example/checkout"), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());

        ComponentName tabs = new ComponentName("com.android.chrome", "org.chromium.TabsService");
        shadowOf(pm).addServiceIfNotPresent(tabs);
        // A service that answers the Custom Tabs action makes com.android.chrome the package
        // found.
        shadowOf(pm).addIntentFilterForService(tabs, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        assertEquals("com.android.chrome", BrowserLauncher.findCustomTabsPackage());
        BrowserLauncher.openUrl("https://pay.example/checkout", 0xFF112233);
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.chrome", tab.getPackage());
        assertEquals(Uri.parse("https://pay.example/checkout"), tab.getData());
        // The tab carries a 24-px close icon, the given colour for both toolbar and navigation
        // bar, and share state 2.
        Bitmap close = tab.getParcelableExtra("android.support.customtabs.extra.CLOSE_BUTTON_ICON");
        assertEquals(24, close.getWidth());
        assertEquals(0xFF112233, tab.getIntExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0));
        assertEquals(0xFF112233, tab.getIntExtra("androidx.browser.customtabs.extra.NAVIGATION_BAR_COLOR", 0));
        assertEquals(2, tab.getIntExtra("androidx.browser.customtabs.extra.SHARE_STATE", -1));

        // A non-web scheme goes to the chooser even when a Custom Tab provider exists.
        BrowserLauncher.openUrl("upi://pay?pa=a@b", 0);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        // a failing Custom Tab falls back to the chooser
        shadowOf(MainEntry.instance).checkActivities(true);
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), new android.content.pm.ResolveInfo());
        BrowserLauncher.openUrl("https://pay.example/checkout", 0);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        // With no MaYa instance, openUrl starts nothing.
        MaYa.instance = null;
        BrowserLauncher.openUrl("https://pay.example/checkout", 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(activity);
    }
}
