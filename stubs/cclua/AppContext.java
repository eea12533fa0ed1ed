/*
 * The last created activity is kept statically for getContext and getConnectivityService, which
 * see null before any onCreate.
 */
package cclua;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in for the game engine's activity. No engine or GL thread runs here: the content view is
 * left empty and GL work runs on the UI thread.
 */
public class AppContext extends AppCompatActivity {
    private static AppContext current;
    /** The window's content frame, where views are added over the game. */
    protected FrameLayout mFrameLayout;

    public static AppContext getContext() {
        return current;
    }

    public static ConnectivityManager getConnectivityService() {
        return (ConnectivityManager) current.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** "WIFI" or "MOBILE" for a connected active network, else "NONE". */
    public static String getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
    }

    public void runOnGLThread(Runnable runnable) {
        runOnUiThread(runnable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        mFrameLayout = findViewById(android.R.id.content);
    }
}
