/*
 * Checks how AppUtils reaches the device: network callbacks become Lua events, external apps start
 * for a result, files are moved and deleted recursively, and the app restarts or kills processes.
 * Calls that would end the process run through withExitRefused, which the assertions show yields
 * 0. The test then carries on and inspects started intents, alarms and killed pids through
 * Robolectric shadows.
 */
package com.zalrinex.rmpcs.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.zalrinex.base.AppTestBase;
import com.zalrinex.base.MainEntry;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

public class AppUtilsTest extends AppTestBase {
    @Test
    public void networkChangesReachLua() {
        launch();
        AppUtils.startNetworkMonitoring();
        ConnectivityManager manager = MainEntry.instance.getSystemService(ConnectivityManager.class);
        // startNetworkMonitoring is expected to register a callback, which the test takes and
        // drives by hand. With the shadow's default active network, an available event is reported
        // as MOBILE and a lost one as NONE.
        ConnectivityManager.NetworkCallback callback = shadowOf(manager).getNetworkCallbacks().iterator().next();
        callback.onAvailable(manager.getActiveNetwork());
        assertEquals("MOBILE", received("networkChange"));
        callback.onLost(manager.getActiveNetwork());
        assertEquals("NONE", received("networkChange"));
    }

    @Test
    public void externalIntentsStartForResult6208() {
        MaYa activity = launch().get();
        // The fake package gets a launcher activity so that its launch intent can resolve. The
        // request code 6208 and the resolved package are then checked.
        shadowOf(MainEntry.instance.getPackageManager()).addPackage("com.upi.bank");
        shadowOf(MainEntry.instance.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.upi.bank", "com.upi.bank.Main"));
        shadowOf(MainEntry.instance.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.upi.bank", "com.upi.bank.Main"),
                new android.content.IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        AppUtils.startExternalIntent("com.upi.bank", "upi://pay?pa=a@b");
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(6208, started.requestCode);
        assertEquals("com.upi.bank", started.intent.getComponent().getPackageName());
        // For a package that is not installed, nothing is started and nothing is thrown.
        AppUtils.startExternalIntent("com.not.installed", "upi://pay");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("A rummy card game", AppUtils.getAppDesc());
        assertEquals("[]", AppUtils.getChannelName());
    }

    @Test
    public void filesAreMovedAndDeleted() throws Exception {
        File src = new File(MainEntry.instance.getFilesDir(), "src");
        File dst = new File(MainEntry.instance.getFilesDir(), "dst");
        new File(src, "sub").mkdirs();
        Files.write(new File(src, "a.txt").toPath(), "a".getBytes());
        Files.write(new File(src, "sub/b.txt").toPath(), "b".getBytes());
        dst.mkdirs();
        // dst already holds an a.txt with other content, so moveFiles has to overwrite existing
        // files. It also recreates the sub folder and leaves no files behind in src.
        Files.write(new File(dst, "a.txt").toPath(), "old".getBytes());
        AppUtils.moveFiles(src, dst);
        assertEquals("a", new String(Files.readAllBytes(new File(dst, "a.txt").toPath())));
        assertEquals("b", new String(Files.readAllBytes(new File(dst, "sub/b.txt").toPath())));
        assertFalse(new File(src, "a.txt").exists() || new File(src, "sub/b.txt").exists());
        // Moving a source folder that does not exist does nothing and creates no destination
        // folder.
        AppUtils.moveFiles(new File(src, "missing"), new File(MainEntry.instance.getFilesDir(), "none"));
        assertFalse(new File(MainEntry.instance.getFilesDir(), "none").exists());

        AppUtils.deleteRecursively(dst);
        assertFalse(dst.exists());
    }

    @Test
    public void restartStartsTheLaunchActivityElseSetsAnAlarm() {
        // While the launch activity exists, restartApplication starts MaYa with
        // FLAG_ACTIVITY_CLEAR_TASK set.
        assertEquals(Integer.valueOf(0), withExitRefused(AppUtils::restartApplication));
        Intent restart = shadowOf(MainEntry.instance).getNextStartedActivity();
        assertEquals(MaYa.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        ShadowAlarmManager alarms = shadowOf(MainEntry.instance.getSystemService(AlarmManager.class));
        // Discards any earlier alarm, so the next read returns only the one set by the second
        // restart.
        alarms.getNextScheduledAlarm();
        // Once MaYa is removed from the package manager, restarting is expected to set an RTC
        // alarm about 100 ms ahead whose pending intent targets MaYa. The 1000 ms margin absorbs
        // the time between scheduling the alarm and checking it.
        shadowOf(MainEntry.instance.getPackageManager()).removeActivity(new ComponentName(MainEntry.instance, MaYa.class));
        assertEquals(Integer.valueOf(0), withExitRefused(AppUtils::restartApplication));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertTrue(Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis() - 100) < 1000);
        assertEquals(MaYa.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void killOtherProcessesSparesThisOneThenExits() {
        // The process list holds this process and a made-up pid 4242. Only 4242 is expected to be
        // killed before the exit.
        ActivityManager.RunningAppProcessInfo self = new ActivityManager.RunningAppProcessInfo("self", android.os.Process.myPid(), null);
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo("other", 4242, null);
        shadowOf((ActivityManager) MainEntry.instance.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(self, other));
        assertEquals(Integer.valueOf(0), withExitRefused(AppUtils::killOtherProcesses));
        assertTrue(ShadowProcess.wasKilled(4242));
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
