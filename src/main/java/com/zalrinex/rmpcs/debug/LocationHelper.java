/*
 * Keeps a cached best-known Location and runs the location permission flow for fine and coarse
 * access together. After a full grant, isLocationEnabled registers the shared listener with the
 * GPS and network providers and reports whether either one is on. That answer decides between the
 * granted and disabled callbacks. The listener stores each new fix and, when a provider turns on,
 * refills the cache from the last known fixes. requestLocationWithCallback reads that cache,
 * refilling it once if empty, so its result can be null.
 */
package com.zalrinex.rmpcs.debug;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.zalrinex.base.MainEntry;

import java.util.ArrayList;
import java.util.List;

public abstract class LocationHelper {
    /**
     * Null until a fix arrives or updateLastKnownLocation finds one; a refill that finds no fixes
     * sets it back to null.
     */
    private static Location lastLocation;
    private static final LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            LocationHelper.setLastLocation(location);
        }
        public void onProviderEnabled(String provider) {
            LocationHelper.refreshLocation();
        }
        public void onProviderDisabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    static Location getLastLocation() { return lastLocation; }
    static void setLastLocation(Location loc) { lastLocation = loc; }
    /**
     * Despite the getter-like name, every call also registers the listener for updates.
     */
    static boolean isLocationEnabled() { return startLocationUpdates(); }
    static void refreshLocation() { updateLastKnownLocation(); }

    // ── Public entry-points ─────────────────────────────────────────────────

    public static void requestLocationPermission(
        final Activity activity,
        final LocationPermissionCallback callback) {

        List<String> perms = new ArrayList<>();
        perms.add(Manifest.permission.ACCESS_FINE_LOCATION);
        perms.add(Manifest.permission.ACCESS_COARSE_LOCATION);

        XXPermissions.with(activity).permission(perms).request(new OnPermissionCallback() {
            @Override
            public void onGranted(List<String> permissions, boolean all) {
                if (all) {
                    // Only a full grant of both permissions gets a callback; a partial grant
                    // reports nothing.
                    if (isLocationEnabled()) callback.onGranted();
                    else callback.onLocationDisabled();
                }
            }
            @Override
            public void onDenied(List<String> permissions, boolean never) {
                callback.onDenied(never);
            }
        });
    }

    public static void requestLocationWithCallback(
        final Activity activity,
        final LocationCallback callback) {

        requestLocationPermission(activity, new LocationPermissionCallback() {
            @Override public void onGranted() {
                Location loc = getLastLocation();
                // If the cache is empty, one synchronous refill from the last known fixes is
                // tried; the location passed on can still be null.
                if (loc == null) { refreshLocation(); loc = getLastLocation(); }
                callback.onLocationReceived(loc);
            }
            @Override public void onLocationDisabled() { callback.onLocationDisabled(); }
            @Override public void onDenied(boolean never) { callback.onDenied(never); }
        });
    }

    // ── Internal ────────────────────────────────────────────────────────────

    private static void updateLastKnownLocation() {
        LocationManager lm = (LocationManager) MainEntry.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return;
        // Only enabled providers are read, and the fix with the smallest accuracy radius wins
        // whatever its age; for example, 12 m beats 40 m.
        List<String> providers = lm.getProviders(true);
        Location best = null;
        for (String p : providers) {
            Location loc = lm.getLastKnownLocation(p);
            if (loc == null) continue;
            if (best == null || loc.getAccuracy() < best.getAccuracy()) best = loc;
        }
        lastLocation = best;
    }

    private static boolean startLocationUpdates() {
        LocationManager lm = (LocationManager) MainEntry.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return false;
        boolean hasProvider = false;
        // hasProvider asks whether the device has a GPS or network provider at all, and enabled
        // asks whether either one is switched on. Both must hold for this to return true.
        List<String> providers = lm.getAllProviders();
        for (String p : providers) {
            if (p.equals(LocationManager.GPS_PROVIDER) || p.equals(LocationManager.NETWORK_PROVIDER)) {
                hasProvider = true;
                break;
            }
        }
        boolean enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                       || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Each provider the device has is registered only under its own permission; updates arrive
        // on the main looper, at most every 2000 ms and 8 m.
        if (providers.contains(LocationManager.GPS_PROVIDER)
                && ContextCompat.checkSelfPermission(MainEntry.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000L, 8f, locationListener, Looper.getMainLooper());
        }
        if (providers.contains(LocationManager.NETWORK_PROVIDER)
                && ContextCompat.checkSelfPermission(MainEntry.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000L, 8f, locationListener, Looper.getMainLooper());
        }
        return enabled && hasProvider;
    }

    public static void openLocationSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // The result comes back to MaYa under request code 6204, so MaYa.instance must be set.
        MaYa.instance.startActivityForResult(intent, 6204);
    }

    /**
     * onGranted means both permissions were granted and a provider is on; onLocationDisabled means
     * they were granted but location is switched off.
     */
    public interface LocationPermissionCallback {
        void onLocationDisabled();
        void onDenied(boolean never);
        void onGranted();
    }

    public interface LocationCallback {
        void onLocationDisabled();
        void onDenied(boolean never);
        void onLocationReceived(Location location);
    }
}
