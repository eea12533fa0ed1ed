/*
 * Drives the app's notification and location permission flows under Robolectric and checks what
 * each flow reports to Lua. Each test calls a static entry on MaYa, AppUtils or LocationHelper,
 * plays the user's side through answerRequest or backFromSettings, then reads the dispatched
 * payload through answer. The XXPermissions stub rechecks the actual permission state whenever a
 * request or settings page returns. So a grant made on the application shadow before the result is
 * delivered is exactly what the app sees.
 */
package com.zalrinex.rmpcs.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;

import com.zalrinex.base.AppTestBase;
import com.zalrinex.base.MainEntry;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

public class PermissionsTest extends AppTestBase {
    /**
     * Both location permissions, granted together on the application shadow in the tests that need
     * location to be allowed.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private MaYa activity;

    @Before
    public void game() {
        // Clearing the remembered location keeps a position cached by one test from answering the
        // next test's request.
        activity = launch().get();
        LocationHelper.setLastLocation(null);
    }

    /** Comes back from the settings page with the permissions granted there or not. */
    private void backFromSettings(String[] granted) {
        // The page must be the app's own details screen, opened for a result; its callback only
        // fires once receiveResult delivers that result.
        Intent page = next(activity, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        assertEquals(Uri.fromParts("package", activity.getPackageName(), null), page.getData());
        // Grants must be made before the result is delivered, because the stub's page callback
        // rechecks permissions at that moment and never reads the result code, so RESULT_CANCELED
        // is fine.
        if (granted.length > 0) shadowOf(MainEntry.instance).grantPermissions(granted);
        shadowOf(activity).receiveResult(page, Activity.RESULT_CANCELED, null);
    }

    /**
     * Waits for the first payload sent under event, then empties the shared LuaJ list, so the next
     * call for the same event waits for a new dispatch instead of returning this one again;
     * clearing before reading would lose the payload.
     */
    private String answer(String event) {
        await(() -> received(event) != null);
        String payload = received(event);
        cclua.LuaJ.received.clear();
        return payload;
    }

    @Test
    public void notificationPermissionIsAskedOrTheSettingsPageOpened() throws Exception {
        // Results seen below: 0 once granted, 1 or 2 while refused, depending on how the system
        // request is answered; argument 2 opens the settings page instead of asking.
        assertEquals(PackageManager.PERMISSION_DENIED, MaYa.getNotifyPermissionState());
        MaYa.checkNotifyPermission(1);
        answerRequest(activity, false, true);
        assertEquals("1", answer("applyNotifyResult"));
        MaYa.checkNotifyPermission(0);
        answerRequest(activity, false, false);
        assertEquals("2", answer("applyNotifyResult"));
        // Coming back from settings with nothing granted still reports 2, and after the grant
        // further down the same route reports 0.
        MaYa.checkNotifyPermission(2);
        backFromSettings(new String[0]);
        assertEquals("2", answer("applyNotifyResult"));
        MaYa.checkNotifyPermission(1);
        answerRequest(activity, true, false);
        assertEquals("0", answer("applyNotifyResult"));
        assertEquals(PackageManager.PERMISSION_GRANTED, MaYa.getNotifyPermissionState());
        MaYa.checkNotifyPermission(2);
        backFromSettings(new String[0]);
        assertEquals("0", answer("applyNotifyResult"));
    }

    private static ShadowLocationManager locations() {
        return shadowOf(MainEntry.instance.getSystemService(LocationManager.class));
    }

    /**
     * A last-known location with the given provider, coordinates and accuracy radius in metres; a
     * smaller radius means a more accurate position.
     */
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
        // GPS at 50 m and network at 10 m: the network position, with the smaller radius, must be
        // the one reported, as lat,lng.
        locations().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 28.6, 77.2, 50));
        locations().setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 19.0, 72.8, 10));
        MaYa.requestGpsLocation();
        assertEquals("19.0,72.8", answer("GPS_RESULT"));

        // With no cached or last-known position the request retries: the 5900 ms floor is four 1.5
        // s waits (6000 ms) less 100 ms of slack, and the 10 s await leaves room for them.
        LocationHelper.setLastLocation(null);
        locations().setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        locations().setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        long start = System.currentTimeMillis();
        MaYa.requestGpsLocation();
        await(() -> received("GPS_RESULT") != null, 10000);
        assertEquals("failed", answer("GPS_RESULT"));
        assertTrue("four waits of 1.5 s", System.currentTimeMillis() - start >= 5900);

        // With both providers off the answer is unavailable, with no retries.
        locations().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MaYa.requestGpsLocation();
        assertEquals("unavailable", answer("GPS_RESULT"));
        // The location permissions granted at the top still hold, so this reports
        // GPS_PERMISSION_GRANTED with an empty payload.
        AppUtils.requestLocationAndNotify();
        assertEquals("", answer("GPS_PERMISSION_GRANTED"));
        LocationHelper.openLocationSettings();
        assertEquals(6204, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void refusedLocationIsDeniedOrNever() throws Exception {
        // No permission is granted in this test, so every call reaches the system request; the two
        // ways of refusing give denied and never.
        MaYa.requestGpsLocation();
        answerRequest(activity, false, true);
        assertEquals("denied", answer("GPS_RESULT"));
        MaYa.requestGpsLocation();
        answerRequest(activity, false, false);
        assertEquals("never", answer("GPS_RESULT"));
        AppUtils.requestLocationAndNotify();
        answerRequest(activity, false, true);
        assertEquals("false", answer("GPS_PERMISSION_DENIED"));
        AppUtils.requestLocationAndNotify();
        answerRequest(activity, true, false);
        assertEquals("", answer("GPS_PERMISSION_GRANTED"));
    }

    @Test
    public void locationSettingsPageAnswersTheCallbackOrTheEvents() {
        // A positive id is answered through the callback with that id, which LuaJ records as the
        // id string; 0 and -1 send the GPS_PERMISSION events instead.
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
        // answer cleared the list after each read, so this only checks that the -1 call did not
        // also answer callback 7.
        assertNull(received("7"));
    }
}
