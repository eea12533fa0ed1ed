/*
 * Feeds push intents through the app's FirebaseApi service, which is built on the
 * FirebaseMessagingService stub, and checks the results in Robolectric's notification manager. It
 * checks the notifications posted, the images fetched for picture pushes, and what token refreshes
 * and purchases send on. The stub handles each intent on a worker thread, so every check waits
 * first. push waits on the notification count, and the token test waits on the token field and on
 * the Lua list.
 */
package com.zalrinex.rmpcs.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import app.support.ColorRes;
import app.support.DrawableRes;
import app.support.PrefsStore;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.zalrinex.base.AppTestBase;
import com.zalrinex.base.MainEntry;

import java.io.ByteArrayOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import okio.Buffer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPendingIntent;

public class PushTest extends AppTestBase {
    /**
     * Shadow of the system notification manager; its size counts every notification posted during
     * the test, so push targets are cumulative.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void game() {
        launch();
        notifications = shadowOf(MainEntry.instance.getSystemService(NotificationManager.class));
    }

    /** Hands an intent to the push service the way its Firebase stand-in receives them. */
    private static void deliver(Intent intent) {
        // Each call builds a new service instance, and startCommand hands the intent to the stub's
        // onStartCommand, which returns before its worker thread has handled it.
        Robolectric.buildService(FirebaseApi.class, intent).create().startCommand(0, 1);
    }

    /**
     * posted is the total expected so far, not the number this push adds: the first grouped push
     * adds a notification and its summary, hence 2.
     */
    private void push(Bundle data, int posted) {
        deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtras(data));
        await(() -> notifications.size() >= posted);
    }

    /**
     * Every message carries from = sender, which RemoteMessage keeps out of data; the arguments
     * are key, value pairs, and an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static Bundle message(String... keysAndValues) {
        Bundle data = new Bundle();
        data.putString("from", "sender");
        for (int i = 0; i < keysAndValues.length; i += 2) data.putString(keysAndValues[i], keysAndValues[i + 1]);
        return data;
    }

    /**
     * A blank square PNG of size by size pixels, served as a response body so the download is a
     * real image.
     */
    private static Buffer png(int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return new Buffer().write(out.toByteArray());
    }

    @Test
    public void aPushPostsANotificationThatOpensTheGame() {
        // Starting the NOTIFY counter at 4 leads, per the assertions below, to notification id 8,
        // summary id 9 and a stored counter of 9.
        PrefsStore.putInt("NOTIFY", 4, null);
        push(message("title", "Bonus", "body", "Your bonus is ready", "sent_time", "123", "name", "promo",
                "view_page", "shop", "other", "x", "group_id", "g1",
                "text_options", "[{\"name\":\"Play\",\"link\":\"lobby\"},{\"name\":\"Shop\",\"link\":\"store\"}]"), 2);
        Notification posted = notifications.getNotification(8);
        assertEquals("default", posted.getChannelId());
        assertEquals("Bonus", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your bonus is ready", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Your bonus is ready", posted.extras.getString(Notification.EXTRA_BIG_TEXT));
        assertEquals(DrawableRes.ic_stat_name, posted.getSmallIcon().getResId());
        assertEquals(ContextCompat.getColor(MainEntry.instance, ColorRes.notifyIconColor), posted.color);
        assertTrue((posted.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        ShadowPendingIntent content = shadowOf(posted.contentIntent);
        // The tap intent uses request code 5 and carries only sent_time, name and view_page; the
        // extra key other is not copied.
        assertEquals(5, content.getRequestCode());
        Intent open = content.getSavedIntent();
        assertEquals(MaYa.class.getName(), open.getComponent().getClassName());
        assertEquals("123", open.getStringExtra("sent_time"));
        assertEquals("promo", open.getStringExtra("name"));
        assertEquals("shop", open.getStringExtra("view_page"));
        assertNull(open.getStringExtra("other"));
        // Actions follow text_options in order; the second one's link travels as view_name with
        // request code 7.
        assertEquals("Shop", posted.actions[1].title);
        assertEquals(7, shadowOf(posted.actions[1].actionIntent).getRequestCode());
        assertEquals("store", shadowOf(posted.actions[1].actionIntent).getSavedIntent().getStringExtra("view_name"));
        assertEquals("g1", posted.getGroup());
        Notification summary = notifications.getNotification(9);
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        assertEquals(9, PrefsStore.getInt("NOTIFY", 0, null));

        // the group keeps its summary; the next id follows the counter
        push(message("title", "Again", "body", "b", "group_id", "g1"), 3);
        // The second message in group g1 takes id 10, while id 9, the summary, is reposted with
        // the newest title.
        assertEquals("Again", notifications.getNotification(10).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Again", notifications.getNotification(9).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(10, PrefsStore.getInt("NOTIFY", 0, null));
        // group_id 0 means no group, so id 11 gets none and only one notification is added.
        push(message("title", "Solo", "body", "b", "group_id", "0"), 4);
        assertNull(notifications.getNotification(11).getGroup());
    }

    @Test
    public void aPictureMessageDownloadsItsImages() throws Exception {
        MockWebServer server = new MockWebServer();
        // Responses are served in enqueue order, so the first request, checked below as /big.png,
        // gets the 64 px image and the icon gets the 16 px one.
        server.enqueue(new MockResponse().setBody(png(64)));
        server.enqueue(new MockResponse().setBody(png(16)));
        push(message("title", "Look", "body", "b", "apn_type", "1", "image", server.url("/big.png").toString(),
                "right_icon", server.url("/icon.png").toString()), 1);
        Notification posted = notifications.getAllNotifications().get(0);
        // apn_type 1 selects the big-picture style, and right_icon becomes the large icon.
        assertEquals("android.app.Notification$BigPictureStyle", posted.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(posted.getLargeIcon());
        assertEquals("/big.png", server.takeRequest().getPath());
        server.shutdown();
    }

    @Test
    public void uninstallTrackingPostsNothingAndTokensReachLua() {
        // Waiting until both instance ids are filled lets start-up work finish before the Lua list
        // is cleared.
        await(() -> !MaYa.analyticsInstanceId.isEmpty() && !MaYa.firebaseInstanceId.isEmpty());
        cclua.LuaJ.received.clear();
        deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtras(message("af-uinstall-tracking", "1")));
        // A token of NULL and a missing token, which the stub passes to onNewToken as null, must
        // not reach Lua; only fresh does, as a single REFRESH_FIREBASETOKEN.
        deliver(new Intent(FirebaseMessagingService.NEW_TOKEN).putExtra("token", "NULL"));
        deliver(new Intent(FirebaseMessagingService.NEW_TOKEN));
        // Presetting the field makes the await below hold until fresh has been handled; the stored
        // copy is read from the MyFirebaseMsgService prefs.
        FirebaseApi.token = "before";
        deliver(new Intent(FirebaseMessagingService.NEW_TOKEN).putExtra("token", "fresh"));
        await(() -> "fresh".equals(FirebaseApi.token));
        assertEquals(0, notifications.size());
        assertEquals("fresh", PrefsStore.getString("token", null, "MyFirebaseMsgService"));
        await(() -> received("REFRESH_FIREBASETOKEN") != null);
        assertEquals(1, times("REFRESH_FIREBASETOKEN"));

        // The FirebaseAnalytics stub logs the event name plus the Bundle, so parameters are
        // checked as key=value text: the first argument becomes affiliation, the order id
        // transaction_id and the amount value, with INR as currency.
        FirebaseApi.trackPurchase("3", "order-9", "99.5");
        await(() -> !ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());
        String logged = ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg;
        assertTrue(logged, logged.startsWith("purchase ") && logged.contains("currency=INR") && logged.contains("transaction_id=order-9")
                && logged.contains("affiliation=3") && logged.contains("value=99.5"));
    }
}
