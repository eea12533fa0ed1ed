/*
 * Checks PrefsStore, where each value lives in a named store and a null name means the config
 * store. initStorage moves old SharedPreferences of the same name into stores that are still
 * empty, then clears the old file. A store that already has data keeps its values and leaves its
 * old file alone, and the toLua store, read here directly through MMKV, ends up empty. Review mode
 * in AppUtils is kept per version string.
 */
package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.mmkv.MMKV;
import com.zalrinex.base.AppTestBase;
import com.zalrinex.base.MainEntry;
import com.zalrinex.rmpcs.debug.AppUtils;

import org.junit.Test;

public class PrefsStoreTest extends AppTestBase {
    private static SharedPreferences old(String name) {
        return MainEntry.instance.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void initStorageMovesOldPreferencesOnceAndClearsToLua() {
        // A string, an int and a boolean are stored so that each type is shown to survive the
        // move.
        old("config").edit().putString("locale_language", "hi").putInt("organic", 2).putBoolean("flag", true).commit();
        old("deviceID_cache").edit().putString("deviceID", "abc").commit();
        // The new store is written before the old file, so it already has data when initStorage
        // runs.
        PrefsStore.putString("token", "new", "MyFirebaseMsgService");
        old("MyFirebaseMsgService").edit().putString("token", "old").commit();
        // SCORE is put in toLua to show that initStorage empties it.
        PrefsStore.putString("SCORE", "1", "toLua");

        PrefsStore.initStorage();
        // drain makes sure any work initStorage queued on BackgroundExecutor is done before the
        // reads.
        drain();
        assertEquals("hi", PrefsStore.getString("locale_language", "", null));
        // 2 comes from the old file; the default 1 would mean nothing was moved.
        assertEquals(2, PrefsStore.getInt("organic", 1, "config"));
        assertTrue(PrefsStore.getBoolean("flag", null));
        assertEquals("abc", PrefsStore.getString("deviceID", "", "deviceID_cache"));
        assertTrue(old("config").getAll().isEmpty());
        assertTrue(old("deviceID_cache").getAll().isEmpty());
        // a store that already has data takes nothing, and its old preferences stay
        assertEquals("new", PrefsStore.getString("token", null, "MyFirebaseMsgService"));
        assertEquals("old", old("MyFirebaseMsgService").getString("token", null));
        assertEquals(0, MMKV.mmkvWithID("toLua").allKeys().length);
    }

    @Test
    public void valuesAreKeptPerStore() {
        PrefsStore.putString("k", "a", "one");
        PrefsStore.putInt("k", 5, "two");
        // The boolean is saved under the null name and read back from config.
        PrefsStore.putBoolean("k", true, null);
        assertEquals("a", PrefsStore.getString("k", "", "one"));
        assertEquals(5, PrefsStore.getInt("k", 0, "two"));
        assertTrue(PrefsStore.getBoolean("k", "config"));
        // A key in a store nothing wrote to gives the default.
        assertEquals("none", PrefsStore.getString("k", "none", "three"));

        assertFalse(AppUtils.isReviewMode("v1"));
        AppUtils.setReviewMode("v1");
        assertTrue(AppUtils.isReviewMode("v1"));
        assertFalse(AppUtils.isReviewMode("v2"));
    }
}
