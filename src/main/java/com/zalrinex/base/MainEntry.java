/*
 * Keeps the single Application object in a static field that onCreate sets, so the static context
 * helpers here work only after onCreate has run. onCreate then records whether the build is
 * debuggable and starts the shared services one after another in a fixed order. The install-begin
 * times, debug and vendor are plain mutable statics that other code reads and writes, such as
 * ReferrerManager when the referrer answers.
 */
package com.zalrinex.base;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import app.network.HttpClient;
import app.store.ObjectBoxManager;
import app.support.PrefsStore;
import app.support.UpiAppResolver;

/**
 * The application: starts the storage, the object store, the HTTP client and the UPI app scan,
 * which nothing else starts.
 */
public class MainEntry extends Application {
    public static MainEntry instance;
    /** Install-begin times from the Play install referrer, client and server side, in seconds. */
    public static long installBeginTime = 0;
    public static long installBeginServerTime = 0;
    public static boolean debug = false;
    public static String vendor = Build.MANUFACTURER;

    public static Context getContext() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    /**
     * The int meta-data entry of that name in the manifest; 0 when there is none.
     */
    public static int getRegionFlag(String name) {
        try {
            ApplicationInfo app = instance.getPackageManager()
                    .getApplicationInfo(instance.getPackageName(), PackageManager.GET_META_DATA);
            // Bundle.getInt answers 0 for a missing key and also for an entry of another type, so
            // a flag stored as text reads as 0 too.
            return app.metaData.getInt(name);
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else so that getContext and getAppContext answer for all the code
        // that runs after this point.
        instance = this;
        // The mask test turns the FLAG_DEBUGGABLE bit, set for builds marked debuggable in the
        // manifest, into a boolean.
        debug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        PrefsStore.initStorage();
        ObjectBoxManager.init(this);
        // Both getInstance calls are made only for their effect of creating the singletons now, at
        // start, rather than on first use.
        HttpClient.getInstance();
        UpiAppResolver.getInstance();
    }
}
