/*
 * Main activity that bridges Android services and Lua, sending results back as named events
 * through AppUtils.sendEventToLua. The static entry points (checkNotifyPermission,
 * requestGpsLocation, markNativeReady, the splash helpers, getNotifyPermissionState) act through
 * the static instance, which initSession sets and onDestroy clears. On its first creation it keeps
 * the system splash until markNativeReady, fetches the Firebase installation and analytics ids,
 * restores the saved push token and copies notification extras into params for getParamsString.
 * Most of the work is moved onto BackgroundExecutor, and view changes go back through
 * runOnUiThread.
 */
package com.zalrinex.rmpcs.debug;

import common.BackgroundExecutor;
import common.ImageCompression;
import common.ReferrerManager;

import app.support.AppHelper;
import app.support.DrawableRes;
import app.support.LocaleUtils;
import app.support.PrefsStore;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.splashscreen.SplashScreen;

import cclua.AppContext;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.OnPermissionPageCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.zalrinex.base.MainEntry;
import com.tencent.mmkv.MMKV;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class MaYa extends AppContext {

    /**
     * Counts GPS attempts in the current series. requestGpsLocation increments it first, and at 5
     * a null location ends the series with "failed". Every answer ends the series and resets it.
     */
    private static final AtomicInteger gpsRetryCount = new AtomicInteger(0);

    /**
     * Set in initSession, and cleared in onDestroy only while it still points to this activity.
     * Most static helpers do nothing while it is null.
     */
    public static MaYa instance;
    /**
     * Both ids are filled by the success listeners started in onCreate and stay empty until then.
     */
    public static String firebaseInstanceId = "";
    public static String analyticsInstanceId = "";
    /**
     * onPause releases and clears it; this class does not acquire it.
     */
    public PowerManager.WakeLock wakeLock = null;
    private ImageView splashView = null;
    /**
     * Notification extras copied from the launch intent by initSession (sent_time, name and
     * non-empty view_ values); getParamsString turns them into JSON.
     */
    private final HashMap params = new HashMap();
    /**
     * nativeReady releases the system splash screen; nativeAlreadyShown limits NATIVE_ALREADY to
     * one event per activity instance.
     */
    private boolean nativeReady = false;
    private boolean nativeAlreadyShown = false;
    /**
     * Last memory-trim level passed to the superclass; 0 means none has been passed yet.
     */
    private int lastTrimLevel = 0;

    /**
     * Filled by loadAd's background task and read by showAd; reviewInfo stays null until a
     * review-flow request succeeds.
     */
    private ReviewManager reviewManager;
    private ReviewInfo reviewInfo;

    /**
     * On Android 13 and later, a status of 1 or less starts the runtime request, and anything
     * higher opens the settings page. Below 13, notifications that are already enabled report
     * applyNotifyResult "0" at once; otherwise the settings page opens. The results reported are
     * "0" granted, "1" denied once and "2" denied for good or refused on the settings page.
     */
    public static void checkNotifyPermission(final int status) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (MaYa.instance == null) {
                    return;
                }
                // 如果Android版本大于等于Android 13
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (status <= 1) {
                        // 申请通知权限
                        MaYa.instance.requestNotifyPermission();
                        return;
                    }
                    // 如果Android版本小于Android 13
                } else {
                    // 如果通知权限已授权
                    if (NotificationManagerCompat.from(MaYa.instance.getApplicationContext()).areNotificationsEnabled()) {
                        AppUtils.sendEventToLua("applyNotifyResult", "0");
                        return;
                    }
                }
                // 跳转到通知权限设置对话框
                MaYa.instance.openNotifyPermissionPage();
            }
        });

    }

    // 申请通知权限
    private void requestNotifyPermission() {
        // 获取通知权限
        List<String> permissionList = new ArrayList<>();
        permissionList.add(Permission.POST_NOTIFICATIONS);
        // onGranted reports only when all requested permissions were granted; with the single
        // permission asked for here, that is exactly the granted case.
        XXPermissions.with(this).permission(permissionList).request(new OnPermissionCallback() {

            @Override
            public void onGranted(List<String> permissions, boolean all) {
                // 权限授予成功
                if (all) AppUtils.sendEventToLua("applyNotifyResult", "0");
            }

            @Override
            public void onDenied(List<String> permissions, boolean never) {
                if (never) {
                    // 用户之前已经拒绝过，并且选中了“不再提示”
                    AppUtils.sendEventToLua("applyNotifyResult", "2");
                } else {
                    // 用户选择了拒绝，但没有选中“不再提示”
                    AppUtils.sendEventToLua("applyNotifyResult", "1");
                }
            }
        });
    }

    /**
     * Sets instance before anything else, so the background task and later static calls can use
     * it. If no token is set, the task restores a saved one into FirebaseApi.token. It then waits
     * for the token, copies notification extras and starts ReferrerManager.
     */
    private void initSession() {
        instance = this;
        AppUtils.initGoogleAdId();

        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (FirebaseApi.token == null) {
                    String temp = PrefsStore.getString("token", null, "MyFirebaseMsgService");
                    if (temp != null) {
                        FirebaseApi.token = temp;
                        AppUtils.sendEventToLua("REFRESH_FIREBASETOKEN", null);
                    }
                    // Bounded wait of at most three 20 ms sleeps (about 60 ms) for onNewToken to
                    // supply a token; the code continues whether or not one arrives.
                    int attempts = 3;
                    while (FirebaseApi.token == null && attempts > 0) {
                        attempts--;
                        try {
                            Thread.sleep(20);
                        } catch (Exception ignored) {
                        }
                    }
                }

                Intent intent = getIntent();

                // Extras are read only on Android N and later; on older versions params stays
                // empty.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    try {
                        if (intent.getExtras() != null) {
                            Bundle bundle = intent.getExtras();
                            for (String key : bundle.keySet()) {
                                // sent_time and name are stored even when the value is missing or
                                // not a string, because String.valueOf turns null into "null".
                                if (key.equals("sent_time")) {
                                    String temp = bundle.getString(key);
                                    params.put(key, String.valueOf(temp));
                                }
                                if (key.equals("name")) {
                                    String temp = bundle.getString(key);
                                    params.put(key, String.valueOf(temp));
                                }

                                // view_ keys are kept only when non-empty; they are the same keys
                                // FirebaseApi.showNotification puts on its tap intent.
                                if (key.startsWith("view_")) {
                                    String temp = bundle.getString(key);
                                    if (!TextUtils.isEmpty(temp)) {
                                        params.put(key, temp);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        AppUtils.logException(e);
                    }
                }

                ReferrerManager referrerManager = new ReferrerManager(instance);
                referrerManager.start();
            }
        });
    }

    /**
     * Opens the system permission settings. Coming back with the permission granted reports "0",
     * and anything else reports "2".
     */
    private void openNotifyPermissionPage() {
        List<String> permissionList = new ArrayList<>();
        permissionList.add(Permission.POST_NOTIFICATIONS);
        // 设置通知权限
        XXPermissions.startPermissionActivity(this, permissionList, new OnPermissionPageCallback() {
            @Override
            public void onGranted() {
                // 权限获取成功
                AppUtils.sendEventToLua("applyNotifyResult", "0");
            }

            @Override
            public void onDenied() {
                AppUtils.sendEventToLua("applyNotifyResult", "2");
            }
        });
    }
    /**
     * Each call counts its attempt before requesting a location. For example, four null results
     * each schedule a retry 1.5 s later (counts 1 to 4), and on the fifth call a null result
     * reports "failed". Results go to Lua as GPS_RESULT with "lat,lon", failed, unavailable, never
     * or denied.
     */
    public static void requestGpsLocation() {
        gpsRetryCount.getAndIncrement();
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                LocationHelper.requestLocationWithCallback(instance, new LocationHelper.LocationCallback() {
                    @Override
                    public void onLocationReceived(Location location) {
                        String result;

                        if (location == null) {
                            if (gpsRetryCount.get() < 5) {
                                // Each retry gets a new one-shot Timer. Its task cancels the timer
                                // so the timer thread ends, then starts the next attempt.
                                Timer timer = new Timer();
                                TimerTask task = new TimerTask() {
                                    @Override
                                    public void run() {
                                        timer.cancel();
                                        requestGpsLocation();
                                    }
                                };

                                timer.schedule(task, 1500);
                                return;
                            }
                            result = "failed";
                        } else {
                            // Plain double-to-string concatenation, for example "12.5,77.25".
                            result = location.getLatitude() + "," + location.getLongitude();
                        }

                        gpsRetryCount.set(0);
                        AppUtils.sendEventToLua("GPS_RESULT", result);
                    }

                    @Override
                    public void onLocationDisabled() {
                        gpsRetryCount.set(0);
                        AppUtils.sendEventToLua("GPS_RESULT", "unavailable");
                    }

                    @Override
                    public void onDenied(boolean allNever) {
                        String result;
                        if (allNever) {
                            result = "never";
                        } else {
                            result = "denied";
                        }

                        gpsRetryCount.set(0);
                        AppUtils.sendEventToLua("GPS_RESULT", result);
                    }
                });
            }
        });
    }

    /**
     * Runs on the UI thread. The view is always hidden. Only when its drawable is a BitmapDrawable
     * is the bitmap recycled and the view removed from mFrameLayout and dropped; with any other
     * drawable it stays attached but hidden.
     */
    private void hideSplash() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (splashView != null) {
                    splashView.setVisibility(View.GONE);
                    Drawable drawable = splashView.getDrawable();
                    if (drawable instanceof BitmapDrawable) {
                        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                        Bitmap bitmap = bitmapDrawable.getBitmap();
                        if (bitmap != null && !bitmap.isRecycled())
                            bitmap.recycle();
                        if (splashView != null) {
                            mFrameLayout.removeView(splashView);
                            splashView = null;
                        }
                    }
                }
            }
        });
    }

    /**
     * Does nothing while no activity instance is registered.
     */
    public static void hideSplashIfShown() {
        if (instance != null) {
            instance.hideSplash();
        }
    }

    /**
     * Sets the flag that ends the splash screen's keep-on-screen condition, and sends
     * NATIVE_ALREADY on the first call only; later calls only set nativeReady again.
     */
    public static void markNativeReady() {
        if (instance != null) {
            instance.nativeReady = true;
            if (!instance.nativeAlreadyShown) {
                AppUtils.sendEventToLua("NATIVE_ALREADY", null);
                instance.nativeAlreadyShown = true;
            }
        }
    }

    /**
     * Reads the saved language and country in the background. It switches the app locale only when
     * the saved language is non-empty and LocaleUtils.isLocaleChanged reports a difference; the
     * country may be empty.
     */
    private void applyLocale() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String language = PrefsStore.getString("locale_language", "", null);
                String country = PrefsStore.getString("locale_country", "", null);

                if (!TextUtils.isEmpty(language) && LocaleUtils.isLocaleChanged(language, country)) {
                    Locale newLocale = new Locale(language, country);
                    LocaleUtils.setAppLocale(newLocale);
                }
            }
        });
    }

    /**
     * Returns 0 when notifications are allowed. Below Android 13 it returns 1 otherwise; on 13 and
     * later it returns checkSelfPermission's value, 0 granted or -1 denied. instance must be set
     * before calling.
     */
    public static int getNotifyPermissionState() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (NotificationManagerCompat.from(MaYa.instance.getApplicationContext()).areNotificationsEnabled()) {
                return 0;
            }
            return 1;
        }
        return androidx.core.content.ContextCompat.checkSelfPermission(MaYa.instance.getApplicationContext(), Permission.POST_NOTIFICATIONS);
    }

    public static boolean isNativeReadyStatic() {
        if (instance == null) {
            return false;
        }
        return instance.nativeReady;
    }

    private static void ignoreResult(Task unused) {
        // The result is explicitly ignored.
    }

    /**
     * Starts a new MaYa and finishes this one; onNewIntent calls it when key_home_action is 1.
     */
    private void restartActivity() {
        Intent intent = new Intent(this, MaYa.class);
        startActivity(intent);
        finish();
    }

    /**
     * On the UI thread, adds a full-screen view of the splash drawable over the content;
     * hideSplash removes it. Each call creates a new view and replaces the splashView reference.
     */
    private void showSplash() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                splashView = new ImageView(MainEntry.getContext());
                splashView.setImageResource(DrawableRes.splash);
                splashView.setScaleType(ImageView.ScaleType.FIT_XY);
                addContentView(splashView, new android.view.WindowManager.LayoutParams(
                        android.view.WindowManager.LayoutParams.MATCH_PARENT,
                        android.view.WindowManager.LayoutParams.MATCH_PARENT));
                splashView.setVisibility(View.VISIBLE);
            }
        });
    }

    public static void showSplashIfShown() {
        if (instance != null) {
            instance.showSplash();
        }
    }

    /**
     * Copies every entry into a fastjson JSONObject and serialises it; an entry that fails to be
     * added is logged and skipped. For example, {view_name=shop} becomes {"view_name":"shop"}.
     */
    private static String encodeParams(HashMap map) {
        JSONObject json = new JSONObject();
        Set<Map.Entry<String, String>> set = map.entrySet();
        for (Map.Entry<String, String> kv : set) {
            String key = kv.getKey();
            Object value = kv.getValue();

            try {
                json.put(key, value);
            } catch (JSONException e) {
                AppUtils.logException(e);
            }
        }

        return json.toString();
    }

    /**
     * Drains the "toLua" MMKV store. Each key is sent as an event name with its stored string as
     * the value, empty if none is stored, and then the whole store is cleared.
     */
    private void sendMmkvToLua() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                MMKV kv = MMKV.mmkvWithID("toLua");
                String[] allKeys = kv.allKeys();
                if (allKeys != null && allKeys.length > 0) {
                    for (String key : allKeys) {
                        String json = kv.decodeString(key, "");
                        AppUtils.sendEventToLua(key, json);
                    }
                    kv.clearAll();
                }
            }
        });
    }

    /**
     * Returns "" when no extras were captured, otherwise the JSON from encodeParams. initSession
     * fills params asynchronously, so an early call can still get "".
     */
    public String getParamsString() {
        if (!params.isEmpty())
            return encodeParams(params);
        else return "";
    }

    /**
     * Creates the ReviewManager and requests ReviewInfo asynchronously. An exception while
     * starting is swallowed, leaving reviewInfo as it was; reviewManager is kept if only the
     * request itself failed.
     */
    public void loadAd() {
        // 后台线程
        BackgroundExecutor.executeAsync(new Runnable() {
            private void onReviewInfoResult(Task task) {
                // reviewInfo changes only when task.isSuccessful() is true; otherwise the previous value stays.
                if (task.isSuccessful())
                    reviewInfo = (ReviewInfo) task.getResult();
            }

            @Override
            public void run() {
                try {
                    reviewManager = ReviewManagerFactory.create(MaYa.instance);
                    Task request = reviewManager.requestReviewFlow();
                    request.addOnCompleteListener(task -> onReviewInfoResult(task));
                } catch (Exception ignored) {
                }
            }
        });
    }

    public void fetchFirebaseIds() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Starts the SMS Retriever client for this activity on the background executor.
                Task<Void> retrieverTask = SmsRetriever.getClient(instance).startSmsRetriever();
                retrieverTask.addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                    }
                });
                retrieverTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                    }
                });

            }
        });
    }

    public void showAd() {
        try {
            // Without both reviewManager and reviewInfo, or on any exception, the store page opens
            // instead.
            if (reviewManager != null && reviewInfo != null) {
                // The completion result is discarded through ignoreResult; the review flow does
                // not report whether a review was left.
                Task reviewFlow = reviewManager.launchReviewFlow(MaYa.this, reviewInfo);
                reviewFlow.addOnCompleteListener(task -> ignoreResult(task));
            } else AppHelper.openStore();
        } catch (Exception e) {
            AppHelper.openStore();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The context is wrapped before the superclass sees it, so resources resolve with the
        // locale LocaleUtils applies.
        base = LocaleUtils.wrapContext(base);
        super.attachBaseContext(base);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is reported as ACTIVITY_RESULT with its request code. Request code 6207
        // also sends SHAREAPP, and 6204 also sends GPS_CHECK_AVAILABLE. resultCode is not checked.
        AppUtils.sendEventToLua("ACTIVITY_RESULT", "" + requestCode);
        if (requestCode == 6207)
            AppUtils.sendEventToLua("SHAREAPP", "sucess");
        else if (requestCode == 6204) {
            AppUtils.sendEventToLua("GPS_CHECK_AVAILABLE", "");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyLocale();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed before super.onCreate, as the SplashScreen API requires.
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);

        ImageCompression.setMode(2);
        // If an instance is already registered, this one only calls AppUtils.resumeGame. It skips
        // the splash condition, the id fetches and initSession, so instance keeps pointing to the
        // earlier activity.
        if (instance != null) {
            AppUtils.resumeGame();
            return;
        }
        // The system splash stays until markNativeReady sets nativeReady.
        splashScreen.setKeepOnScreenCondition(new SplashScreen.KeepOnScreenCondition() {
            @Override
            public boolean shouldKeepOnScreen() {
                // 原生层就绪前停留在启动页
                return !nativeReady;
            }
        });
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Both ids arrive asynchronously and in either order. Each success stores its id
                // and sends REFRESH_FIREBASETOKEN, so Lua gets one event per id.
                com.google.firebase.installations.FirebaseInstallations.getInstance().getId()
                        .addOnSuccessListener(new OnSuccessListener<String>() {
                            @Override
                            public void onSuccess(String id) {
                                if (instance == null)
                                    return;
                                firebaseInstanceId = id;
                                AppUtils.sendEventToLua("REFRESH_FIREBASETOKEN", null);
                            }
                        });
                FirebaseAnalytics.getInstance(instance).getAppInstanceId()
                        .addOnSuccessListener(new OnSuccessListener<String>() {
                            @Override
                            public void onSuccess(String id) {
                                if (instance == null)
                                    return;
                                analyticsInstanceId = id;
                                AppUtils.sendEventToLua("REFRESH_FIREBASETOKEN", null);
                            }
                        });
            }
        });
        // Runs last and sets instance synchronously before its own background work.
        initSession();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A MaYa created after this one is gone sets itself up again.
        if (instance == this) instance = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is reported to Lua as onKeyDown with code 4 before the default handling
        // runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AppUtils.sendEventToLua("onKeyDown", "" + keyCode);
        }
        return super.onKeyDown(keyCode, event);
    }

    // 如果 Activity 已在运行中，并且用户再次启动它，则调用
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // key_home_action 1 recreates the activity; any other value, or a missing extra (read as
        // 0), does nothing.
        int key_home_action = intent.getIntExtra("key_home_action", 0);
        if (key_home_action == 1)
            restartActivity();
    }

    // 将AppContext界面活动实例置为暂停状态
    @Override
    protected void onPause() {
        // A held wake lock is released and dropped before pausing, and Lua then receives
        // runtimePause.
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        super.onPause();
        AppUtils.sendEventToLua("runtimePause", "");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    // 将AppContext界面活动实例置为继续运行状态
    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.sendEventToLua("runtimeResume", "");
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onTrimMemory(int level) {
        // Trim callbacks are forwarded only while the window has focus, and a level equal to the
        // last forwarded one is skipped. For example, levels 5, 5 and 10 forward 5 and then 10.
        if (instance != null && instance.hasWindowFocus()) {
            if (lastTrimLevel == 0 || level != lastTrimLevel) {
                lastTrimLevel = level;
                super.onTrimMemory(level);
            }
        }
    }

    // 如果活动界面获得或者失去焦点，则调用
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Each time the window gains focus, pending MMKV messages are drained to Lua.
        if (hasFocus) {
            sendMmkvToLua();
        }
    }
}
