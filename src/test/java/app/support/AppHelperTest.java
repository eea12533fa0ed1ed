/*
 * Tests AppHelper's device and app facts, version metadata, channel reading and screen actions in
 * a Robolectric app. encrypt builds a metadata file in the format XxteaCipher reads, so the patch
 * version test can write local.metadata into the files directory and see which version facts
 * AppHelper derives from it. Other tests read manifest entries and a channel entry from the APK's
 * META-INF, and drive orientation, vibration and share intents through the launched activity.
 */
package app.support;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Vibrator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalrinex.base.AppTestBase;
import com.zalrinex.base.MainEntry;
import com.zalrinex.rmpcs.debug.AppUtils;
import com.zalrinex.rmpcs.debug.MaYa;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class AppHelperTest extends AppTestBase {
    /** XXTEA over little-endian words, the stored length in the last word: the format XxteaCipher reads. */
    static byte[] encrypt(byte[] plain, int storedLength) {
        // Bytes are packed into 32-bit words low byte first: byte i goes into word i/4 at bit
        // 8*(i%4), so 7 bytes give n = 2 words.
        int n = (plain.length + 3) / 4;
        // One word beyond the data holds the stored length.
        int[] v = new int[n + 1];
        for (int i = 0; i < plain.length; i++) v[i >>> 2] |= (plain[i] & 255) << ((i & 3) << 3);
        // storedLength need not be the real length; the last check in the patch version test
        // passes a wrong one on purpose.
        v[n] = storedLength;
        int[] k = new int[4];
        // copyOf cuts or zero-pads the key text to 16 bytes, packed below into four words the same
        // way as the data.
        byte[] key = Arrays.copyOf("METADATA_KEY_PLACEHOLDER".getBytes(UTF_8), 16);
        for (int i = 0; i < 16; i++) k[i >>> 2] |= (key[i] & 255) << ((i & 3) << 3);
        int len = v.length, sum = 0, z = v[len - 1];
        // The round count is 6 + 52/len: for 7 bytes of JSON, len is 3 and there are 6 + 17 = 23
        // rounds.
        for (int rounds = 6 + 52 / len; rounds > 0; rounds--) {
            // int addition wraps on overflow, and the mixing relies on that 32-bit wraparound.
            sum += 0x9E3779B9;
            // e, together with p & 3, picks which key word each position uses in this round.
            int e = (sum >>> 2) & 3;
            for (int p = 0; p < len; p++) {
                int y = v[(p + 1) % len];
                // Each word is mixed with its right neighbour y and the just-updated word before
                // it z; the modulo makes the last word's neighbour the first.
                z = v[p] += ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4)) ^ ((sum ^ y) + (k[(p & 3) ^ e] ^ z));
            }
        }
        byte[] out = new byte[len * 4];
        // Unpacks the words low byte first, so the output is 4 bytes per word including the length
        // word.
        for (int i = 0; i < out.length; i++) out[i] = (byte) (v[i >>> 2] >>> ((i & 3) << 3));
        return out;
    }

    private static void writeMetadata(String json) throws Exception {
        // The test writes to the place AppHelper reads from: Documents/assets/local.metadata under
        // the files directory.
        File file = new File(MainEntry.instance.getFilesDir(), "Documents/assets/local.metadata");
        file.getParentFile().mkdirs();
        byte[] plain = json.getBytes(UTF_8);
        // Here the stored length equals the true length, so decryption yields exactly the JSON.
        Files.write(file.toPath(), encrypt(plain, plain.length));
    }

    @Test
    public void deviceInfoDescribesTheDeviceAndTheApp() {
        launch();
        LocaleUtils.saveLocale(new java.util.Locale("hi", "IN"));
        JSONObject info = JSON.parseObject(AppHelper.buildDeviceInfoJson());
        assertEquals(android.os.Build.MODEL, info.getString("model"));
        assertEquals(android.os.Build.BRAND, info.getString("brand"));
        assertEquals(android.os.Build.VERSION.RELEASE, info.getString("version"));
        assertEquals(1001, info.getIntValue("appId"));
        assertEquals(AppUtils.gaId, info.getString("gaid"));
        assertEquals(DeviceIdProvider.getDeviceId(), info.getString("deviceId"));
        assertEquals("A rummy card game", info.getString("appDesc"));
        assertEquals("Rummy", info.getString("appName"));
        // No metadata file is written in this test, so the patch version is 0.
        assertEquals(0, info.getIntValue("patchVersion"));
        assertEquals("hi", info.getString("language"));
        assertEquals("IN", info.getString("country"));
        assertEquals(MainEntry.debug, info.getBoolean("debug"));
        assertEquals(MainEntry.vendor, info.getString("vendor"));
        // Concatenation turns a missing key into the text null, so this passes only when all three
        // keys are present and empty.
        assertEquals("", info.getString("afid") + info.getString("appFlyerInfo") + info.getString("googleUrl"));
    }

    @Test
    public void patchVersionComesFromMetadataOfTheInstalledVersion() throws Exception {
        // A file for version code 1 is used: the patch is 7 and versionName joins VERSION_NAME and
        // the patch as 1.4.7.
        writeMetadata("{\"VERSION_CODE\":1,\"VERSION_NAME\":\"1.4\",\"PATCH_VERSION\":7}");
        assertEquals(7, AppHelper.loadPatchVersion());
        assertEquals("1.4.7", AppHelper.versionName);
        // A file for version code 2 is ignored, so the patch falls back to 0 and versionName to
        // 1.0.0.
        writeMetadata("{\"VERSION_CODE\":2,\"VERSION_NAME\":\"1.5\",\"PATCH_VERSION\":9}");
        assertEquals(0, AppHelper.loadPatchVersion());
        assertEquals("1.0.0", AppHelper.versionName);
        // Seven bytes fill two words, room for 8 bytes, but the stored length says 20, so
        // decryptBytes answers null instead of reading past the data.
        assertNull(XxteaCipher.decryptBytes(encrypt("{\"a\":1}".getBytes(UTF_8), 20), "METADATA_KEY_PLACEHOLDER".getBytes(UTF_8)));
    }

    @Test
    public void appFactsFromTheManifestAndTheApk() throws Exception {
        // getAppId and getEntryValue for APP_ID both answer 1001 from the same manifest entry.
        assertEquals(1001, AppHelper.getAppId());
        assertEquals("main", AppHelper.getBranch());
        assertEquals(1001, AppHelper.getEntryValue("APP_ID"));
        // The install type is 1 until organic is stored in PrefsStore; after that the stored 2
        // wins.
        assertEquals(1, AppHelper.getInstallType());
        PrefsStore.putInt("organic", 2, null);
        assertEquals(2, AppHelper.getInstallType());

        // This is the channel answered before the APK below is put in place.
        assertEquals("example_channel_lp1", AppHelper.readChannel());
        File apk = new File(MainEntry.instance.getFilesDir(), "app.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            // An entry named channel_ plus the channel, under META-INF; readChannel answers the
            // part after that prefix, abc_lp2.
            zip.putNextEntry(new ZipEntry("META-INF/channel_abc_lp2"));
        }
        // Points the app at the new zip, from which readChannel now takes the channel.
        MainEntry.instance.getApplicationInfo().sourceDir = apk.getPath();
        assertEquals("abc_lp2", AppHelper.readChannel());
    }

    @Test
    public void screenVibrationAndSharing() {
        MaYa activity = launch().get();
        Resources resources = activity.getResources();
        // getNavigationBarHeight answers the system's own navigation_bar_height dimension.
        assertEquals(resources.getDimensionPixelSize(resources.getIdentifier("navigation_bar_height", "dimen", "android")),
                AppHelper.getNavigationBarHeight());
        // The test activity has no display cutout, so the left inset is 0.
        assertEquals(0, AppHelper.getSafeInsetLeft());
        // 1 asks for portrait and 0 for landscape, both following the sensor.
        AppHelper.setOrientation(1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        AppHelper.setOrientation(0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // 120.9 becomes 120 milliseconds: the fraction is cut off, not rounded.
        AppHelper.vibrate2(120.9f);
        assertEquals(120, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());

        // With a package given, a chooser is started for a result with request code 6207, wrapping
        // a text/plain send intent limited to that package.
        AppHelper.shareText("join me", "com.whatsapp");
        org.robolectric.shadows.ShadowActivity.IntentForResult limited = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(6207, limited.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, limited.intent.getAction());
        Intent send = limited.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("join me", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("com.whatsapp", send.getPackage());
        // An empty package leaves the send intent open to any app.
        AppHelper.shareText("join me", "");
        Intent any = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNull(((Intent) any.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
    }
}
