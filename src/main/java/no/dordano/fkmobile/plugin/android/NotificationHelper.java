/*
 * Shared notification utilities that build a high-priority notification builder on the "melding"
 * channel, report whether the app process is foreground or visible, and route notification
 * payloads to the JavaScript bridge. On Android O and later the channel is created once, on first
 * use, and reused afterwards. A push payload of type "varsel" has its varsel-prefixed extras
 * copied into a JSON object, with pipe-separated lists split into arrays, and is fired as a
 * "varsel-push" event. Database-sourced notifications fire "varsel-db" without data.
 */
package no.dordano.fkmobile.plugin.android;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import java.util.Iterator;

import no.dordano.fkmobile.plugin.android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationHelper {

    public static final String NOTIFICATION_CHANNEL_ID = "melding";

    public static final String EXTRA_SOURCE = "source";
    public static final String SOURCE_DB = "db";
    public static final String SOURCE_PUSH_NOTIFICATION = "push";
    public static final String EXTRA_PUSH_NOTIFICATION = "notification";

    public static final String FIELD_NOTIFICATION_TYPE = "type";
    public static final String NOTIFICATION_TYPE_VARSEL = "varsel";

    private static final String TAG = "NotificationHelper";

    private NotificationHelper() {
    }

    /**
     * Reads this process's importance through getMyMemoryState; both foreground and visible count,
     * so a visible but unfocused app still returns true.
     */
    public static boolean isAppInForeground() {
        ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(processInfo);
        return processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                || processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    @SuppressWarnings("deprecation")
    public static NotificationCompat.Builder createNotificationBuilder(Context context, NotificationManager notificationManager) {
        // The channel is created only when absent, so repeated calls keep the existing channel and
        // its user-changed settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, "Melding", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
        } else {
            // Before O, NotificationCompat ignores the channel id, so priority is set on the
            // builder instead of on a channel.
            return new NotificationCompat.Builder(context, "")
                    .setPriority(Notification.PRIORITY_HIGH);
        }
    }

    /**
     * Unknown sources and push types other than varsel are ignored without firing any event.
     */
    public static void processNotification(String source, Bundle extras) {
        if (SOURCE_PUSH_NOTIFICATION.equals(source)) {
            // check type of received push notification
            String type = extras.getString(FIELD_NOTIFICATION_TYPE);
            if (NOTIFICATION_TYPE_VARSEL.equals(type)) {
                onVarselPushNotification(extras);
            }
        } else if (SOURCE_DB.equals(source)) {
            JavaScriptBridge.fireEvent("varsel-db");
        }
    }

    private static void onVarselPushNotification(Bundle extras) {
        try {
            JSONObject data = new JSONObject();
            Iterator<String> iter = extras.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                // Keys without the varsel prefix, such as type, are left out of the event data.
                if (!key.startsWith("varsel")) {
                    continue;
                }
                String value = extras.getString(key);
                // Example: varselDrugs = "a|b" becomes ["a","b"]; a value with no pipe becomes a
                // one-element array.
                if ("varselVarenummers".equals(key) || "varselDrugs".equals(key)) {
                    // convert pipe-separated list to JSON array
                    JSONArray drugs = new JSONArray();
                    String[] parts = value.split("\\|");
                    for (String part : parts) {
                        drugs.put(part);
                    }
                    data.put(key, drugs);
                } else {
                    data.put(key, value);
                }
            }
            Log.info(TAG, "Varsel notification clicked: {}", data);
            JavaScriptBridge.fireEvent("varsel-push", data);
        } catch (JSONException e) {
            Log.error(TAG, "Build JSON failed", e);
        }
    }
}
