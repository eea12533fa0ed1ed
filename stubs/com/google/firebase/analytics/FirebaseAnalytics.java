/*
 * getInstance builds a new object on each call, where Firebase keeps one instance.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.installations.FirebaseInstallations;

/**
 * Stand-in for Firebase Analytics, a Google service with no server here: events are logged under
 * the tag FirebaseAnalytics, and the app instance id is made once per install.
 */
public class FirebaseAnalytics {
    private final Context context;

    private FirebaseAnalytics(Context context) {
        this.context = context;
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics(context.getApplicationContext());
    }

    public Task<String> getAppInstanceId() {
        return Tasks.forResult(FirebaseInstallations.installId(context, "app_instance_id"));
    }

    public void logEvent(String name, Bundle params) {
        Log.i("FirebaseAnalytics", name + " " + params);
    }
}
