/*
 * Each call returns a new client.
 */
package com.google.android.gms.auth.api.phone;

import android.content.Context;

/**
 * Stand-in for Play services' SMS retriever, a sign-in (OTP) service that is not rebuilt; see
 * SmsRetrieverClient.
 */
public final class SmsRetriever {
    public static SmsRetrieverClient getClient(Context context) {
        return new SmsRetrieverClient();
    }
}
