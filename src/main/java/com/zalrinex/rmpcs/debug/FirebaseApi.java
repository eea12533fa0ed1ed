/*
 * Receives Firebase Cloud Messaging callbacks, turns data messages into system notifications and
 * keeps the current push token. onMessageReceived reads apn_type and downloads the image and
 * right_icon bitmaps over HTTP when present, then passes everything to showNotification.
 * showNotification builds the notification, optional action buttons and an optional group summary,
 * and posts them on the "default" channel. Notification ids come from a counter stored in
 * PrefsStore under "NOTIFY", and summary ids under "group_<id>", so numbering continues across
 * process restarts. onNewToken stores the token and notifies Lua, and trackPurchase is a separate
 * static helper that logs a purchase event to Firebase Analytics.
 */
package com.zalrinex.rmpcs.debug;

import common.BackgroundExecutor;

import app.support.ColorRes;
import app.support.DrawableRes;
import app.support.PrefsStore;
import app.support.StringRes;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zalrinex.base.MainEntry;

import java.io.InputStream;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class FirebaseApi extends FirebaseMessagingService {

    /**
     * Shared with MaYa, which fills it from PrefsStore at startup while it is still null; null
     * means no token is known yet.
     */
    public static String token = null;
    private final String notifyKey = "NOTIFY";
    private final String groupKey = "NotifyGroup";
    private int notifyId;

    /**
     * Ignores null and "null" in any letter case, and does nothing while MainEntry.instance is
     * null, so a token that arrives before then is neither stored nor announced to Lua.
     */
    private void saveToken(String token) {
        if (token == null || token.equalsIgnoreCase("NULL"))
            return;
        if (MainEntry.instance == null)
            return;
        PrefsStore.putString("token", token, "MyFirebaseMsgService");
        FirebaseApi.token = token;
        AppUtils.sendEventToLua("REFRESH_FIREBASETOKEN", null);
    }

    private void logTaskDone() {
        Log.d("MyFirebaseMsgService", "Short lived task is done.");
    }

    /**
     * Fetches the URL synchronously on the calling thread and decodes the body into a Bitmap. It
     * returns null on a non-2xx response, an empty body, data that cannot be decoded, or any
     * exception, which is logged. A new OkHttpClient is built on every call.
     */
    private Bitmap downloadBitmap(String imageUrl) {
        OkHttpClient client = new OkHttpClient.Builder().build();
        Bitmap bitmap = null;
        Request request = new Request.Builder()
                .url(imageUrl)
                .build();

        Call call = client.newCall(request);
        // try-with-resources closes the response even if decoding throws.
        try (Response response = call.execute()) {
            if (response.isSuccessful()) {
                // 读取图片数据
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    InputStream inputStream = responseBody.byteStream();
                    // 使用 BitmapFactory 解码图片数据
                    bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    responseBody.close();
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
            return null;
        }

        return bitmap;
    }

    /**
     * Runs on the background executor. item_category is parsed as the numeric purchase value, num
     * is sent as affiliation and the currency is fixed to INR. A non-numeric item_category makes
     * parseDouble throw before logEvent, so no event is logged.
     */
    public static void trackPurchase(String num, String orderId, String item_category) {
        BackgroundExecutor.executeAsync(new Runnable() {
            @Override
            public void run() {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(MaYa.instance);
                Bundle params = new Bundle();
                params.putString("currency", "INR");
                params.putString("transaction_id", orderId);
                params.putString("affiliation", num);
                params.putDouble("value", Double.parseDouble(item_category));
                mFirebaseAnalytics.logEvent("purchase", params);
            }
        });
    }


    /**
     * Style choice: apn_type 2, or a null image, gives big text; apn_type 1 with an image gives a
     * big picture with rightIcon as its expanded large icon; any other type with an image gets no
     * style.
     */
    private void showNotification(int apn_type, Map<String, String> data, Bitmap image, Bitmap rightIcon) {
        // Id trace: with a stored counter of 10, the tap intent uses request code 11. Two
        // text_options buttons use 12 and 13, leaving notifyId at 14, and the notification is
        // posted under 14. A new group summary then takes 15 and the counter is saved as 15;
        // otherwise it is saved as 14.
        int lastNotifyId = PrefsStore.getInt(this.notifyKey, 0, null);
        notifyId = lastNotifyId + 1;
        String body = data.get("body");
        String title = data.get("title");

        // Only keys starting with view_, plus sent_time and name, are copied onto the tap intent;
        // MaYa.initSession reads back the same keys.
        Intent intent = new Intent(this, MaYa.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Set<String> keys = data.keySet();
        for (String key : keys) {
            if (!key.startsWith("view_") && !key.equals("sent_time") && !key.equals("name")) {
                continue;
            }
            intent.putExtra(key, data.get(key));
        }

        // Using notifyId as the request code gives each notification its own PendingIntent instead
        // of reusing an earlier one that has other extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notifyId, intent, PendingIntent.FLAG_IMMUTABLE);

        // A missing group_id, or "0", means the notification is not grouped.
        String groupId = "0";
        if (data.containsKey("group_id") && !Objects.equals(data.get("group_id"), "0"))
            groupId = data.get("group_id");


        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String CHANNEL_ID = "default";

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(DrawableRes.ic_stat_name)
                .setColor(getResources().getColor(ColorRes.notifyIconColor, null))
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        if (rightIcon != null)
            mBuilder.setLargeIcon(rightIcon);
        if (apn_type == 2 || image == null) {
            NotificationCompat.Style bigText = new NotificationCompat.BigTextStyle().bigText(body);
            mBuilder.setStyle(bigText);
        } else if (apn_type == 1) {
            NotificationCompat.Style bigPicture = new NotificationCompat.BigPictureStyle().bigPicture(image).bigLargeIcon(rightIcon);
            mBuilder.setStyle(bigPicture);
        }
        //添加按钮选项
        if (data.containsKey("text_options")) {
            //添加按钮
            JSONArray text_options = null;
            try {
                // text_options must be a JSON array of objects with link and name. Each object
                // becomes an action button whose intent carries link as view_name. A parse error
                // or a non-object element is caught and printed, and the buttons added before it
                // are kept.
                text_options = JSON.parseArray(data.get("text_options"));
                if (text_options != null) {
                    // Advanced first so that the first button does not reuse the tap intent's
                    // request code.
                    notifyId++;
                    int btnNo = 0;
                    for (Object object : text_options) {
                        JSONObject dict = (JSONObject) object;
                        intent = new Intent(this, MaYa.class);
                        intent.putExtra("view_name", dict.getString("link"));
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                            pendingIntent = PendingIntent.getActivity(this, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        else
                            pendingIntent = PendingIntent.getActivity(this, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        mBuilder.addAction(btnNo, dict.getString("name"), pendingIntent);
                        btnNo++;
                        notifyId++;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        boolean newGroupSummary = false;

        // -1 means no summary id is saved for this group yet. Once an id is saved, every later
        // notification in the group reuses it, so the summary is replaced rather than duplicated.
        int groupNotifyId = PrefsStore.getInt("group_" + groupId, -1, null);

        NotificationCompat.Builder groupBuilder;
        if (groupId != null && !groupId.equals("0")) {
            mBuilder.setGroup(groupId);
            if (groupNotifyId == -1) {
                newGroupSummary = true;
                // The summary takes the id right after the last one used, and the saved counter is
                // moved past it at the end.
                groupNotifyId = notifyId + 1;
                PrefsStore.putInt("group_" + groupId, groupNotifyId, null);
            }
            groupBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(DrawableRes.ic_stat_name)
                    .setColor(getResources().getColor(ColorRes.notifyIconColor, null))
                    .setContentTitle(title)
                    .setGroup(groupId)
                    .setGroupSummary(true);

            if (rightIcon != null)
                groupBuilder.setLargeIcon(rightIcon);

            groupBuilder.build();
        } else {
            groupBuilder = null;
        }

        // Runs on every notification; creating a channel that already exists does not change its
        // importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            CharSequence name = getString(StringRes.app_name);
            NotificationChannel notificationChannel = new NotificationChannel(
                    CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Saves the last id consumed, so the next call starts one above it.
        PrefsStore.putInt(notifyKey, newGroupSummary ? notifyId + 1 : notifyId, null);

        // The child is posted before its summary, under the final notifyId, which comes after any
        // button request codes.
        notificationManager.notify(notifyId, mBuilder.build());
        if (groupBuilder != null) {
            notificationManager.notify(groupNotifyId, groupBuilder.build());
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());

        // Messages that carry af-uinstall-tracking are dropped without showing a notification.
        if (remoteMessage.getData().containsKey("af-uinstall-tracking")) {
            return;
        }

        // 检查消息是否包含数据负载
        if (remoteMessage.getData().size() > 0) {
            logTaskDone();
        }

        // apn_type defaults to 2 (big text); a non-numeric value makes parseInt throw out of this
        // callback.
        int apn_type = 2;
        Map<String, String> data = remoteMessage.getData();
        if (data.containsKey("apn_type"))
            apn_type = Integer.parseInt(Objects.requireNonNull(data.get("apn_type")));

        Bitmap image = null;
        Bitmap rightIcon = null;

        // Without a non-empty image, right_icon is not fetched either, and the notification is
        // text only.
        if (!data.containsKey("image") || Objects.equals(data.get("image"), "")) {
            showNotification(apn_type, data, null, rightIcon);
            return;
        }

        String imageUrl = data.get("image");
        Log.e("APN PUSH: ", imageUrl);
        // Both downloads run synchronously here. A failed download leaves image null, which
        // showNotification treats as the text style.
        image = downloadBitmap(imageUrl);

        if (data.containsKey("right_icon") && !Objects.equals(data.get("right_icon"), "")) {
            imageUrl = data.get("right_icon");
            rightIcon = downloadBitmap(imageUrl);
        }

        showNotification(apn_type, data, image, rightIcon);
    }

    @Override
    public void onNewToken(String token) {
        Log.d("MyFirebaseMsgService", "Refreshed token");
        // Send refresh token to LUA.
        saveToken(token);
    }
}
