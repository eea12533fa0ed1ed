/*
 * Covers MaYa, the activity that hosts the game. The tests check lifecycle and key events sent to
 * Lua, activity results, restarts on a home action, memory-trim forwarding, the single-instance
 * rule, launch parameters and tokens, the splash screen and the store review path. Each test
 * launches MaYa and reads what Lua received by event name. Several answers come from other
 * threads, so tests wait for a condition or drain before asserting.
 */
package com.zalrinex.rmpcs.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import app.support.AppHelper;
import app.support.PrefsStore;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalrinex.base.AppTestBase;
import com.zalrinex.base.MainEntry;

import common.ImageCompression;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class MaYaTest extends AppTestBase {
    @Test
    public void lifecycleAndKeysReachLua() {
        ActivityController<MaYa> controller = launch();
        MaYa activity = controller.get();
        controller.pause();
        assertEquals("", received("runtimePause"));
        // The back key is reported by its key code, 4.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("4", received("onKeyDown"));
    }

    @Test
    public void activityResultsAreReported() {
        MaYa activity = launch().get();
        // Request code 6207 sends ACTIVITY_RESULT and SHAREAPP but no GPS_CHECK_AVAILABLE. Code
        // 6204 sends an empty GPS_CHECK_AVAILABLE, and any other code, such as 1, sends its number
        // as ACTIVITY_RESULT.
        shadowOf(activity).callOnActivityResult(6207, 0, null);
        assertEquals("6207", received("ACTIVITY_RESULT"));
        assertEquals("sucess", received("SHAREAPP"));
        assertNull(received("GPS_CHECK_AVAILABLE"));
        shadowOf(activity).callOnActivityResult(6204, 0, null);
        assertEquals("", received("GPS_CHECK_AVAILABLE"));
        shadowOf(activity).callOnActivityResult(1, 0, null);
        assertEquals("1", received("ACTIVITY_RESULT"));
    }

    @Test
    public void homeActionRestartsMaYa() {
        ActivityController<MaYa> controller = launch();
        // A key_home_action of 0 leaves MaYa running, while 1 starts a new MaYa and finishes this
        // one.
        controller.newIntent(new Intent().putExtra("key_home_action", 0));
        assertFalse(controller.get().isFinishing());
        controller.newIntent(new Intent().putExtra("key_home_action", 1));
        assertEquals(MaYa.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void trimMemoryIsForwardedOnlyWhileFocusedAndChanged() {
        ActivityController<MaYa> controller = launch();
        List<Integer> forwarded = new ArrayList<>();
        controller.get().addOnTrimMemoryListener(forwarded::add);
        // The repeated level 20 is dropped because it did not change, 40 is forwarded, and 60
        // after focus loss is dropped, giving [20, 40].
        controller.get().onTrimMemory(20);
        controller.get().onTrimMemory(20);
        controller.get().onTrimMemory(40);
        controller.windowFocusChanged(false);
        controller.get().onTrimMemory(60);
        assertEquals(List.of(20, 40), forwarded);
    }

    @Test
    public void secondMaYaOnlyResumesTheGameWhileTheFirstLives() {
        ActivityController<MaYa> controller = launch();
        MaYa first = controller.get();
        // A second MaYa created while the first lives does not replace MaYa.instance. Once the
        // first is destroyed, a fresh launch becomes the instance again.
        MaYa second = Robolectric.buildActivity(MaYa.class).create().get();
        assertSame(first, MaYa.instance);
        // without review info, resuming the game opens the store page
        Intent store = shadowOf(first).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=" + first.getPackageName()), store.getData());
        assertEquals("com.android.vending", store.getPackage());
        assertEquals(2, ImageCompression.mode);
        assertNotEquals(second, MaYa.instance);
        controller.pause().stop().destroy();
        assertSame(launch().get(), MaYa.instance);
    }

    @Test
    public void launchIntentAndStoredTokenMakeTheSession() {
        // The static token is cleared so the test can see it reloaded from the preference saved
        // under MyFirebaseMsgService.
        FirebaseApi.token = null;
        ShadowLog.setLoggable("InstallReferrerClient", android.util.Log.VERBOSE);
        PrefsStore.putString("token", "tok", "MyFirebaseMsgService");
        // The launch intent's extras become the params JSON, and view_empty, whose value is empty,
        // is left out.
        Intent intent = MainEntry.instance.getPackageManager().getLaunchIntentForPackage(MainEntry.instance.getPackageName())
                .putExtra("sent_time", "123").putExtra("name", "promo").putExtra("view_page", "shop").putExtra("view_empty", "");
        MaYa activity = launch(intent).get();
        // The analytics and Firebase ids are filled asynchronously, so the test waits for both
        // before draining.
        await(() -> !MaYa.analyticsInstanceId.isEmpty() && !MaYa.firebaseInstanceId.isEmpty());
        drain();
        JSONObject params = JSON.parseObject(activity.getParamsString());
        assertEquals(JSON.parseObject("{\"sent_time\":\"123\",\"name\":\"promo\",\"view_page\":\"shop\"}"), params);
        assertEquals(activity.getParamsString(), AppHelper.getAppName());
        assertEquals("tok", FirebaseApi.token);
        assertTrue(received("REFRESH_FIREBASETOKEN") != null);
        // gaId is expected to be filled with a 36-character value once the launch completes.
        assertEquals(36, AppUtils.gaId.length());
        assertTrue(ShadowLog.getLogsForTag("InstallReferrerClient").stream()
                .anyMatch(log -> log.msg.startsWith("Starting install referrer")));
        assertEquals(2, ImageCompression.mode);
    }

    @Test
    public void paramsAreEmptyWithoutExtrasAndAdIdFallsBack() {
        // With no MaYa instance, initGoogleAdId falls back to "no-google-framework". A launch
        // without extras then yields empty params.
        MaYa.instance = null;
        AppUtils.initGoogleAdId();
        drain();
        assertEquals("no-google-framework", AppUtils.gaId);
        assertEquals("", launch().get().getParamsString());
    }

    @Test
    public void splashHoldsUntilNativeIsReadyThenShowsAndHides() {
        MaYa activity = launch().get();
        View content = activity.findViewById(android.R.id.content);
        assertFalse(MaYa.isNativeReadyStatic());
        // Before native is ready, the pre-draw listener cancels drawing. After markNativeReady it
        // lets the draw through, and a second mark does not send NATIVE_ALREADY again.
        assertTrue("the system splash holds the first draw", content.getViewTreeObserver().dispatchOnPreDraw());
        MaYa.markNativeReady();
        assertFalse(content.getViewTreeObserver().dispatchOnPreDraw());
        MaYa.markNativeReady();
        assertTrue(MaYa.isNativeReadyStatic());
        assertEquals(1, times("NATIVE_ALREADY"));

        // Showing adds an ImageView with the splash drawable as the last child of the content view
        // on the main looper. Hiding sets it to GONE and removes it.
        MaYa.showSplashIfShown();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ImageView splash = (ImageView) activity.<android.view.ViewGroup>findViewById(android.R.id.content)
                .getChildAt(activity.<android.view.ViewGroup>findViewById(android.R.id.content).getChildCount() - 1);
        assertEquals(app.support.DrawableRes.splash, shadowOf(splash.getDrawable()).getCreatedFromResId());
        MaYa.hideSplashIfShown();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, splash.getVisibility());
        assertNull(splash.getParent());
    }

    @Test
    public void reviewIsRequestedThenTheStoreFallsBackToTheWebPage() {
        MaYa activity = launch().get();
        // With activity checking on, a start fails unless an activity resolves the intent, so only
        // the web page intent is given a resolve info.
        shadowOf(MainEntry.instance).checkActivities(true);
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(browser, new android.content.pm.ResolveInfo());
        // pauseGame requests the in-app review. Once its log appears, resumeGame opens the store,
        // which falls back to the web page.
        AppUtils.pauseGame();
        await(() -> ShadowLog.getLogsForTag("PlayCore").stream().anyMatch(log -> log.msg.contains("requestInAppReview")));
        AppUtils.resumeGame();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(), String.valueOf(web.getData()));
    }

    @Test
    public void fetchFirebaseIdsStartsTheSmsRetriever() {
        // fetchFirebaseIds is expected to have logged under SmsRetriever once queued work is
        // drained.
        launch().get().fetchFirebaseIds();
        drain();
        assertFalse(ShadowLog.getLogsForTag("SmsRetriever").isEmpty());
    }
}
