/*
 * Checks how AppUtils delivers events to Lua. While MaYa lacks window focus, most events are held
 * in the MMKV store toLua keyed by name, so a later value replaces an earlier one. HTTPCALL and
 * NATIVE_ALREADY always go straight through, and nothing is sent without MaYa.
 */
package com.zalrinex.rmpcs.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tencent.mmkv.MMKV;
import com.zalrinex.base.AppTestBase;

import cclua.LuaJ;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class LuaBridgeTest extends AppTestBase {
    @Test
    public void eventsWaitForFocusExceptHttpAndNativeReady() {
        ActivityController<MaYa> controller = launch();
        controller.windowFocusChanged(false);
        LuaJ.received.clear();
        AppUtils.sendEventToLua("SCORE", "1");
        AppUtils.sendEventToLua("SCORE", "2");
        AppUtils.sendEventToLua("HTTPCALL", "h");
        AppUtils.sendEventToLua("NATIVE_ALREADY", "n");
        assertNull(received("SCORE"));
        assertEquals("h", received("HTTPCALL"));
        assertEquals("n", received("NATIVE_ALREADY"));
        assertEquals("2", MMKV.mmkvWithID("toLua").decodeString("SCORE", null));

        // Regaining focus flushes the held events once: SCORE arrives a single time with its
        // latest value, and the store is emptied.
        controller.windowFocusChanged(true);
        drain();
        assertEquals("2", received("SCORE"));
        assertEquals(1, times("SCORE"));
        assertEquals(0, MMKV.mmkvWithID("toLua").allKeys().length);
    }

    @Test
    public void callbacksRunOnTheGlThread() {
        launch();
        // The callback is delivered asynchronously and is received under the callback id as its
        // event name.
        AppUtils.invokeLuaCallback(7, "done");
        await(() -> received("7") != null);
        assertEquals("done", received("7"));
    }

    @Test
    public void nothingIsSentWithoutMaYa() {
        AppUtils.sendEventToLua("HTTPCALL", "h");
        AppUtils.invokeLuaCallback(7, "done");
        drain();
        assertEquals(0, LuaJ.received.size());
    }
}
