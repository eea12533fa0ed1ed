/*
 * Supplies one device id per install, cached in memory and in PrefsStore. The lookup order is
 * memory, then the saved preference, then the Android ID, then a random 32-hex-character UUID.
 * Whichever is chosen is saved, so later calls return it.
 */
package app.support;

import android.provider.Settings;
import android.text.TextUtils;

import com.zalrinex.base.MainEntry;

import java.util.UUID;

public abstract class DeviceIdProvider {

    private static String deviceId = null;

    public static String getDeviceId() {
        String id = deviceId;
        if (id != null) {
            return id;
        }

        String savedId = readCachedId();
        deviceId = savedId;
        if (savedId != null) {
            return savedId;
        }

        String androidId = readAndroidId();
        deviceId = androidId;
        if (androidId == null) {
            androidId = UUID.randomUUID().toString().replace("-", "");
            deviceId = androidId;
        }

        saveDeviceId(androidId);
        return deviceId;
    }

    private static String readAndroidId() {
        String id = Settings.Secure.getString(MainEntry.instance.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The system ANDROID_ID is rejected when null, equal to this one fixed value, or shorter
        // than 15 characters, which sends getDeviceId to the random fallback.
        if (id == null || id.equals("9774d56d682e549c")) {
            return null;
        }

        if (id.length() < 15) {
            return null;
        }

        return id;
    }

    private static String readCachedId() {
        String id = PrefsStore.getString("deviceID", "", "deviceID_cache");
        return !TextUtils.isEmpty(id) ? id : null;
    }

    private static void saveDeviceId(String id) {
        PrefsStore.putString("deviceID", id, "deviceID_cache");
    }
}
