/*
 * Unlike Play services, not even a timeout broadcast follows.
 */
package com.google.android.gms.auth.api.phone;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for the SMS retriever client (see SmsRetriever): starting succeeds at once and is
 * logged under the tag SmsRetriever; no SMS ever arrives here.
 */
public class SmsRetrieverClient {
    public Task<Void> startSmsRetriever() {
        Log.i("SmsRetriever", "started");
        return Tasks.forResult(null);
    }
}
