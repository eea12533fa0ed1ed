/*
 * A caller makes an instance and calls start; the referrer service then answers through this
 * object's listener callbacks on its own schedule. When setup reports OK the details are read and
 * both timestamps written into MainEntry's statics; whatever the response code, the connection is
 * then ended, so one instance reads at most once and a later read needs a new ReferrerManager.
 */
package common;

import android.content.Context;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.zalrinex.base.MainEntry;
import com.zalrinex.rmpcs.debug.AppUtils;

/**
 * Reads the Play install referrer once and keeps its install-begin times in MainEntry.
 */
public class ReferrerManager implements InstallReferrerStateListener {
    private final InstallReferrerClient client;

    public ReferrerManager(Context context) {
        client = InstallReferrerClient.newBuilder(context).build();
    }

    public void start() {
        client.startConnection(this);
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
            try {
                ReferrerDetails details = client.getInstallReferrer();
                MainEntry.installBeginTime = details.getInstallBeginTimestampSeconds();
                MainEntry.installBeginServerTime = details.getInstallBeginTimestampServerSeconds();
            } catch (RemoteException e) {
                // A failed read leaves both timestamps as they were, 0 unless some earlier read
                // set them.
                AppUtils.logException(e);
            }
        }
        client.endConnection();
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
    }
}
