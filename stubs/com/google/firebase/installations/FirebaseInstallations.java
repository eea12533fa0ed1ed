/*
 * Ids are random UUIDs kept in the install_ids prefs, not Firebase's shorter FID form.
 */
package com.google.firebase.installations;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for Firebase Installations, a Google service with no server here: the installation id
 * is made on this device once per install.
 */
public class FirebaseInstallations {
    private static final FirebaseInstallations instance = new FirebaseInstallations();

    public static FirebaseInstallations getInstance() {
        return instance;
    }

    public Task<String> getId() {
        return Tasks.forResult(installId(ActivityThread.currentApplication(), "fid"));
    }

    /** The id kept under name for this install, made the first time it is asked for. */
    public static synchronized String installId(Context context, String name) {
        SharedPreferences ids = context.getSharedPreferences("install_ids", Context.MODE_PRIVATE);
        String id = ids.getString(name, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            ids.edit().putString(name, id).commit();
        }
        return id;
    }
}
