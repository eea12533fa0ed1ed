/*
 * start logs the store and always returns false.
 */
package browser;

import android.content.Context;
import android.util.Log;

import io.objectbox.BoxStore;

/**
 * Stand-in for the ObjectBox object browser, a debug web server that is not served: it serves
 * nothing and only logs that it was started for the store.
 */
public class ObjectBoxBrowser {
    private final BoxStore store;

    public ObjectBoxBrowser(BoxStore store) {
        this.store = store;
    }

    public boolean start(Context context) {
        Log.i("ObjectBoxBrowser", "started for " + store + " (no web server here)");
        return false;
    }
}
