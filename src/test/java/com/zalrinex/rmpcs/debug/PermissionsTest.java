package com.zalrinex.rmpcs.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;

import com.zalrinex.base.AppTestBase;
import com.zalrinex.base.MainEntry;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

public class PermissionsTest extends AppTestBase {
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private MaYa activity;
    private ShadowActivity.PermissionsRequest answered;

    @Before
    public void game() {
        activity = launch().get();
        LocationHelper.setLastLocation(null);
    }

    /** Answers the pending system permission request, granting or refusing all of it. */
    private void answerRequest(boolean grant, boolean askAgain) throws Exception {
        await(() -> shadowOf(activity).getLastRequestedPermission() != null
                && shadowOf(activity).getLastRequestedPermission() != answered);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) shadowOf(MainEntry.instance).grantPermissions(request.requestedPermissions);
        for (String permission : request.requestedPermissions) {
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, askAgain);
        }
        // what the system does before it answers: the activity may ask again
        Field pending = Activity.class.getDeclaredField("mHasCurrentPermissionsRequest");
        pending.setAccessible(true);
        pending.setBoolean(activity, false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Comes back from the settings page with the permissions granted there or not. */
    private void backFromSettings(String[] granted) {
        ShadowActivity.IntentForResult page;
        do { // past the permission requests, which the system starts the same way
            await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
            page = shadowOf(activity).getNextStartedActivityForResult();
        } while (!Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(page.intent.getAction()));
        assertEquals(Uri.fromParts("package", activity.getPackageName(), null), page.intent.getData());
        if (granted.length > 0) shadowOf(MainEntry.instance).grantPermissions(granted);
        shadowOf(activity).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
    }

    private String answer(String event) {
        await(() -> received(event) != null);
        String payload = received(event);
        cclua.LuaJ.received.clear();
        return payload;
    }

    @Test
    public void notificationPermissionIsAskedOrTheSettingsPageOpened() throws Exception {
        assertEquals(PackageManager.PERMISSION_DENIED, MaYa.getNotifyPermissionState());
        MaYa.checkNotifyPermission(1);
        answerRequest(false, true);
        assertEquals("1", answer("applyNotifyResult"));
        MaYa.checkNotifyPermission(0);
        answerRequest(false, false);
        assertEquals("2", answer("applyNotifyResult"));
        MaYa.checkNotifyPermission(2);
        backFromSettings(new String[0]);
        assertEquals("2", answer("applyNotifyResult"));
        MaYa.checkNotifyPermission(1);
        answerRequest(true, false);
        assertEquals("0", answer("applyNotifyResult"));
        assertEquals(PackageManager.PERMISSION_GRANTED, MaYa.getNotifyPermissionState());
        MaYa.checkNotifyPermission(2);
        backFromSettings(new String[0]);
        assertEquals("0", answer("applyNotifyResult"));
    }

    private static ShadowLocationManager locations() {
        return shadowOf(MainEntry.instance.getSystemService(LocationManager.class));
    }

    private static Location fix(String provider, double lat, double lng, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void gpsSendsTheMostAccurateFixElseRetriesUntilFailed() {
        shadowOf(MainEntry.instance).grantPermissions(LOCATION);
        locations().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locations().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 28.6, 77.2, 50));
        locations().setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 19.0, 72.8, 10));
        MaYa.requestGpsLocation();
        assertEquals("19.0,72.8", answer("GPS_RESULT"));

        LocationHelper.setLastLocation(null);
        locations().setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        locations().setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        long start = System.currentTimeMillis();
        MaYa.requestGpsLocation();
        await(() -> received("GPS_RESULT") != null, 10000);
        assertEquals("failed", answer("GPS_RESULT"));
        assertEquals(6000, System.currentTimeMillis() - start, 1500);

        locations().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MaYa.requestGpsLocation();
        assertEquals("unavailable", answer("GPS_RESULT"));
        AppUtils.requestLocationAndNotify();
        assertEquals("", answer("GPS_PERMISSION_GRANTED"));
        LocationHelper.openLocationSettings();
        assertEquals(6204, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void refusedLocationIsDeniedOrNever() throws Exception {
        MaYa.requestGpsLocation();
        answerRequest(false, true);
        assertEquals("denied", answer("GPS_RESULT"));
        MaYa.requestGpsLocation();
        answerRequest(false, false);
        assertEquals("never", answer("GPS_RESULT"));
        AppUtils.requestLocationAndNotify();
        answerRequest(false, true);
        assertEquals("false", answer("GPS_PERMISSION_DENIED"));
        AppUtils.requestLocationAndNotify();
        answerRequest(true, false);
        assertEquals("", answer("GPS_PERMISSION_GRANTED"));
    }

    @Test
    public void locationSettingsPageAnswersTheCallbackOrTheEvents() {
        AppUtils.requestLocationPermissionPage(7);
        backFromSettings(new String[0]);
        assertEquals("never", answer("7"));
        AppUtils.requestLocationPermissionPage(0);
        backFromSettings(new String[0]);
        assertEquals("false", answer("GPS_PERMISSION_DENIED"));
        AppUtils.requestLocationPermissionPage(7);
        backFromSettings(LOCATION);
        assertEquals("", answer("7"));
        AppUtils.requestLocationPermissionPage(-1);
        backFromSettings(LOCATION);
        assertEquals("", answer("GPS_PERMISSION_GRANTED"));
        assertNull(received("7"));
    }
}
