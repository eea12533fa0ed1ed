/*
 * Events and callback ids share one list, told apart only by the first element.
 */
package cclua;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the game engine's Lua bridge. No Lua runs here: every event and callback that the
 * app sends is printed and kept in received, as {event or callback id, payload}, for a run to
 * read.
 */
public abstract class LuaJ {
    public static final List<String[]> received = new CopyOnWriteArrayList<>();

    public static void dispatchEvent(String event, String payload) {
        System.out.println("Lua <- " + event + " " + payload);
        received.add(new String[] {event, payload});
    }

    public static void invokeOnce(int callbackId, String payload) {
        System.out.println("Lua <- callback " + callbackId + " " + payload);
        received.add(new String[] {String.valueOf(callbackId), payload});
    }
}
