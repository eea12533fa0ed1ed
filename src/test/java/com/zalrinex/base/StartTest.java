/*
 * Launches the app and checks that both singletons exist and that Lua received an empty
 * runtimeResume payload.
 */
package com.zalrinex.base;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertEquals;

import com.zalrinex.rmpcs.debug.MaYa;

import org.junit.Test;

/** The app started in its host: also the README's start command, which prints what Lua receives. */
public class StartTest extends AppTestBase {
    @Test
    public void appStartsAndGameResumes() {
        launch();
        assertNotNull(MainEntry.instance);
        assertNotNull(MaYa.instance);
        assertEquals("", received("runtimeResume"));
        // Marking native ready is expected to send NATIVE_ALREADY with the literal text "null" as
        // its payload.
        MaYa.markNativeReady();
        assertEquals("null", received("NATIVE_ALREADY"));
    }
}
