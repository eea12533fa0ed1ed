/*
 * Base for the app's Robolectric tests. Before each test it resets MaYa's static fields and
 * LuaJ.received, which holds name and payload pairs. Tests launch MaYa from the launcher intent,
 * then wait on the main looper, on BackgroundExecutor, on permission requests and on started
 * activities. withExitRefused installs a SecurityManager that turns System.exit into an exception,
 * so code that ends the process can still be checked.
 */
package com.zalrinex.base;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import cclua.LuaJ;

import com.zalrinex.rmpcs.debug.MaYa;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import common.BackgroundExecutor;

/** Starts each test from a fresh app: no MaYa yet and nothing received by the Lua stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The last request answered. answerRequest waits for a different one, so the same request is
     * never answered twice.
     */
    private static ShadowActivity.PermissionsRequest answered;

    @Before
    public void resetApp() {
        answered = null;
        // These statics live for the whole JVM and would otherwise carry one test's MaYa and ids
        // into the next.
        MaYa.instance = null;
        MaYa.firebaseInstanceId = "";
        MaYa.analyticsInstanceId = "";
        LuaJ.received.clear();
    }

    /** Launches the manifest's launcher activity the way the system does, up to window focus. */
    protected static ActivityController<MaYa> launch() {
        Intent intent = MainEntry.instance.getPackageManager()
                .getLaunchIntentForPackage(MainEntry.instance.getPackageName());
        return launch(intent);
    }

    protected static ActivityController<MaYa> launch(Intent intent) {
        // setup takes the activity through create, start, resume and visible.
        ActivityController<MaYa> controller = Robolectric.buildActivity(MaYa.class, intent).setup();
        // Window focus comes after setup, as it does on a device, and drain then lets the
        // background work from startup finish.
        controller.windowFocusChanged(true);
        drain();
        return controller;
    }

    /** Runs the main looper, its clock going with real time, until the condition holds (5 s unless told). */
    protected static void await(BooleanSupplier condition) {
        await(condition, 5000);
    }

    protected static void await(BooleanSupplier condition, long millis) {
        // The deadline is on the wall clock, while the looper's own clock is moved forward 10 ms
        // on each pass.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The real sleep gives background threads time to run between checks of the
                // condition.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interruption becomes a test failure.
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the tasks handed to BackgroundExecutor.execute so far have run. */
    protected static void drain() {
        CountDownLatch done = new CountDownLatch(1);
        // The latch task queues behind those already handed over, so it counts down only after
        // them when tasks run in the order given.
        BackgroundExecutor.execute(done::countDown);
        await(() -> done.getCount() == 0);
    }

    /** Answers the activity's pending system permission request, granting or refusing all of it. */
    protected static void answerRequest(Activity activity, boolean grant, boolean askAgain) throws Exception {
        // The identity check against answered skips a request that has already been answered.
        await(() -> shadowOf(activity).getLastRequestedPermission() != null
                && shadowOf(activity).getLastRequestedPermission() != answered);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        // Every permission in the request gets the same result, granted or denied.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granting at the application level makes later permission checks see the grant too.
        if (grant) shadowOf(MainEntry.instance).grantPermissions(request.requestedPermissions);
        for (String permission : request.requestedPermissions) {
            // askAgain sets the rationale flag for each permission, so after a denial the activity
            // can tell whether asking again is allowed.
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, askAgain);
        }
        // what the system does before it answers: the activity may ask again
        Field pending = Activity.class.getDeclaredField("mHasCurrentPermissionsRequest");
        pending.setAccessible(true);
        // The flag is private, so it is cleared by reflection before the result is delivered.
        pending.setBoolean(activity, false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** The next activity started for the action (or class), past the others started before it. */
    protected static Intent next(Activity activity, String action) {
        while (true) {
            await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
            // Each pass takes one started intent off the queue, so intents that don't match are
            // dropped for good.
            Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
            // An intent without an action is matched by its component's class name.
            String name = intent.getAction() == null ? intent.getComponent().getClassName() : intent.getAction();
            if (name.equals(action)) return intent;
        }
    }

    /**
     * Runs the job with process exits refused, so that a job that ends the process shows what it
     * did before; answers the status of the last exit asked for, or null.
     */
    @SuppressWarnings("removal")
    protected static Integer withExitRefused(Runnable job) {
        // A one-element array lets the anonymous manager write the status back.
        Integer[] status = new Integer[1];
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                // Throwing stops the exit and unwinds the job.
                throw new SecurityException("exit " + code);
            }
        });
        try {
            job.run();
        } catch (SecurityException refused) {
            // the job's own exit
        } finally {
            // Removing the manager in finally keeps the refusal from reaching later code.
            System.setSecurityManager(null);
        }
        // null means the job never asked to exit.
        return status[0];
    }

    /** How many times the Lua stand-in received the event (or callback id). */
    protected static long times(String name) {
        return LuaJ.received.stream().filter(entry -> entry[0].equals(name)).count();
    }

    /** The payload of the latest event (or callback id) the Lua stand-in received, else null. */
    protected static String received(String name) {
        String payload = null;
        for (String[] entry : LuaJ.received) {
            // Later entries overwrite earlier ones, so the latest wins. A null payload becomes the
            // text "null", so it stays apart from never received.
            if (entry[0].equals(name)) payload = entry[1] == null ? "null" : entry[1];
        }
        return payload;
    }
}
