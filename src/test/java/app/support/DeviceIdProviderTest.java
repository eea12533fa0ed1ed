/*
 * Checks how DeviceIdProvider picks and keeps a device id. It takes ANDROID_ID from the secure
 * settings and stores it through PrefsStore under deviceID in the deviceID_cache store. A new
 * process then reads the stored id, even when ANDROID_ID has changed since. Refused values give a
 * random 32-digit lowercase hex id, which is stored the same way.
 */
package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.zalrinex.base.AppTestBase;
import com.zalrinex.base.MainEntry;

import java.lang.reflect.Field;

import org.junit.Test;

public class DeviceIdProviderTest extends AppTestBase {
    /** What a new process starts with: no id in memory. */
    private static void newProcess() throws Exception {
        // The cached static id is cleared by reflection, so that getDeviceId can't answer from
        // memory and has to go to the store.
        Field id = DeviceIdProvider.class.getDeclaredField("deviceId");
        id.setAccessible(true);
        id.set(null, null);
    }

    private static String idWithAndroidId(String androidId) throws Exception {
        newProcess();
        // An empty stored id makes the provider fall back to ANDROID_ID.
        PrefsStore.putString("deviceID", "", "deviceID_cache");
        Settings.Secure.putString(MainEntry.instance.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        return DeviceIdProvider.getDeviceId();
    }

    @Test
    public void androidIdIsKeptAndSurvivesANewProcess() throws Exception {
        assertEquals("0123456789abcdef", idWithAndroidId("0123456789abcdef"));
        assertEquals("0123456789abcdef", PrefsStore.getString("deviceID", "", "deviceID_cache"));
        newProcess();
        Settings.Secure.putString(MainEntry.instance.getContentResolver(), Settings.Secure.ANDROID_ID, "fedcba9876543210");
        // The changed ANDROID_ID is ignored because the stored id wins.
        assertEquals("0123456789abcdef", DeviceIdProvider.getDeviceId());
    }

    @Test
    public void refusedAndroidIdsGiveARandomId() throws Exception {
        // null is refused like the two given values, so a missing ANDROID_ID also leads to a
        // random id.
        for (String refused : new String[] {"9774d56d682e549c", "12345678901234", null}) {
            String id = idWithAndroidId(refused);
            // The id is passed as the failure message, so a wrong format shows the value itself.
            assertTrue(id, id.matches("[0-9a-f]{32}"));
            assertEquals(id, PrefsStore.getString("deviceID", "", "deviceID_cache"));
        }
    }
}
