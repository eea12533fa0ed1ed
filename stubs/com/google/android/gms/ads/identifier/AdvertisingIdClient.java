/*
 * Answers at once, even on the main thread, where the Play services call throws.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.firebase.installations.FirebaseInstallations;

/**
 * Stand-in for Play services' advertising id, an ad service that is not rebuilt: the id is made on
 * this device once per install.
 */
public class AdvertisingIdClient {
    public static Info getAdvertisingIdInfo(Context context) {
        return new Info(FirebaseInstallations.installId(context, "advertising_id"));
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
