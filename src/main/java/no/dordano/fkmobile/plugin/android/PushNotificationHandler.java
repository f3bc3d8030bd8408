/*
 * Handles push messages delivered through the AeroGear unified push library and schedules
 * registration work. The enable, disable and refresh methods queue a persisted job for
 * PushNotificationRegistrator that waits for any network and carries the action name. onMessage
 * opens the plugin handler, drops the message when the push setting is off, URL-decodes the varsel
 * extras, and either hands a varsel straight to NotificationHelper when the app is in the
 * foreground or shows a system notification. Showing a notification is followed by a metrics
 * acknowledgement that builds a fresh registration from the FCM token.
 */
package no.dordano.fkmobile.plugin.android;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.Random;
import java.util.UUID;

import no.dordano.fkmobile.plugin.android.util.Log;

import org.jboss.aerogear.android.core.Callback;
import org.jboss.aerogear.android.unifiedpush.MessageHandler;
import org.jboss.aerogear.android.unifiedpush.RegistrarManager;
import org.jboss.aerogear.android.unifiedpush.fcm.AeroGearFCMPushJsonConfiguration;
import org.jboss.aerogear.android.unifiedpush.fcm.AeroGearFCMPushRegistrar;
import org.jboss.aerogear.android.unifiedpush.metrics.UnifiedPushMetricsMessage;

public class PushNotificationHandler implements MessageHandler {

    private static final String TAG = "PushNotificationHandler";

    public static void enablePushNotification() {
        scheduleJob(PushNotificationRegistrator.ActionType.ENABLE);
    }

    public static void disablePushNotification() {
        scheduleJob(PushNotificationRegistrator.ActionType.DISABLE);
    }

    public static void syncWithReportServer() {
        scheduleJob(PushNotificationRegistrator.ActionType.REFRESH);
    }

    private static void scheduleJob(PushNotificationRegistrator.ActionType actionType) {
        Context context = ContextProvider.getContext().getApplicationContext();
        JobScheduler jobScheduler = ContextProvider.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        // parameter is an action string representing the action that the registrator should execute
        PersistableBundle jobParams = new PersistableBundle();
        jobParams.putString(PushNotificationRegistrator.EXTRA_ACTION, actionType.name());

        // The fixed job id 2 makes a newly scheduled action replace any pending one, so only the
        // last of rapid enable, disable or refresh calls is kept.
        JobInfo jobInfo = new JobInfo.Builder(2,
                new ComponentName(context, PushNotificationRegistrator.class.getName()))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setExtras(jobParams)
                .build();
        if (jobScheduler.schedule(jobInfo) == JobScheduler.RESULT_FAILURE) {
            Log.error(TAG, "Schedule push notification registrator job failed");
        }
    }

    public static Registration getRegistration(Context context) {
        // load the push configuration
        AeroGearFCMPushJsonConfiguration configuration = RegistrarManager.config(FKMobileConstants.PUSH_REGISTRAR_NAME, AeroGearFCMPushJsonConfiguration.class)
                .loadConfigJson(context);

        FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();

        // first try without registering
        String token = instanceId.getToken();
        // The no-argument getToken returns null until a token exists; the sender-scoped call then
        // fetches one from FCM, and its IOException is rethrown as UpdatePluginException.
        if (token == null) {
            // now again but register this time
            try {
                token = instanceId.getToken(configuration.getSenderId(), "FCM");
            } catch (IOException e) {
                throw new UpdatePluginException("Failed to obtain device token", e);
            }
        }

        // use the device token as the registration alias
        configuration.setAlias(token);

        // create registrar and add the device token
        AeroGearFCMPushRegistrar registrar = (AeroGearFCMPushRegistrar) configuration.asRegistrar();
        try {
            // The token is written into the registrar's private deviceToken field by reflection;
            // if that field is absent or inaccessible, UpdatePluginException is thrown.
            Field tokenField = AeroGearFCMPushRegistrar.class.getDeclaredField("deviceToken");
            tokenField.setAccessible(true);
            tokenField.set(registrar, token);

        } catch (ReflectiveOperationException e) {
            throw new UpdatePluginException("Failed to configure device token", e);
        }

        return new Registration(token, registrar);
    }
    @Override
    public void onMessage(Context context, Bundle extras) {
        ContextProvider.setContextIfAbsent(context);

        FKPluginHandler handler = FKPluginHandler.getInstance();
        try {
            // If opening fails, the handler is still closed and the message is dropped without a
            // notification.
            handler.open();
        } catch (Exception e) {
            Log.error(TAG, "Failed to open FKPluginHandler", e);
            handler.close();
            return;
        }

        try {
            boolean isEnabled = handler.getSettingsManager().getBooleanSetting(FKMobileConstants.SETTINGS_IS_PUSH_NOTIFICATION_ENABLED);
            // Messages are dropped silently while push notifications are disabled in settings; the
            // finally block still closes the handler.
            if (!isEnabled) {
                return;
            }

            // Decoding changes the bundle in place, so both the in-app path and the notification
            // path, including the click intent extras, see decoded varsel values.
            urlDecode(extras);

            String type = extras.getString(NotificationHelper.FIELD_NOTIFICATION_TYPE);
            // Only a varsel arriving while the app is foreground or visible skips the system
            // notification; other types, and a varsel in the background, are shown.
            if (NotificationHelper.NOTIFICATION_TYPE_VARSEL.equals(type)
                    && NotificationHelper.isAppInForeground()) {
                NotificationHelper.processNotification(NotificationHelper.SOURCE_PUSH_NOTIFICATION, extras);
            } else {
                showNotification(context, extras);
            }
        } finally {
            handler.close();
        }
    }

    public void showNotification(Context context, Bundle extras) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        String type = extras.getString(NotificationHelper.FIELD_NOTIFICATION_TYPE);
        String alertText = extras.getString("alert");
        Intent clickIntent = new Intent(context, NotificationClickActivity.class);
        clickIntent.putExtra(NotificationHelper.EXTRA_SOURCE, NotificationHelper.SOURCE_PUSH_NOTIFICATION);
        clickIntent.putExtra(NotificationHelper.EXTRA_PUSH_NOTIFICATION, extras);
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // A random request code keeps each PendingIntent distinct, so a newer notification's
        // extras do not reuse an earlier pending intent.
        int clickRequestCode = new Random().nextInt();

        NotificationCompat.Builder builder = NotificationHelper.createNotificationBuilder(context, notificationManager)
                .setAutoCancel(true)
                .setSmallIcon(context.getResources().getIdentifier(
                        "statusbaricon", "drawable", context.getPackageName()))
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentText(alertText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(alertText))
                .setContentIntent(PendingIntent.getActivity(context, clickRequestCode, clickIntent, 0));

        // Varsel notifications override the title, text and style set above with the varsel title
        // and are coloured red.
        if (NotificationHelper.NOTIFICATION_TYPE_VARSEL.equals(type)) {
            String title = extras.getString("varselTitle");
            builder.setContentTitle("Varsel fra Legemiddelverket")
                    .setContentText(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(title))
                    .setColor(Color.RED);

            String fkId = extras.getString("varselFkId");
            String revision = extras.getString("varselRevision");
            // The tag fkId/revision with id 101 makes a repeated push for the same varsel and
            // revision replace the shown notification; other messages get a random UUID tag, so
            // each one stays separate.
            String notificationTag = fkId + "/" + revision;
            notificationManager.notify(notificationTag, 101, builder.build());
        } else {
            builder.setContentTitle(extras.getString("title", "Felleskatalogen AS"));
            notificationManager.notify(UUID.randomUUID().toString(), 100, builder.build());
        }

        // send acknowledgement back to the server
        try {
            // The acknowledgement waits two seconds on the calling thread; any failure, including
            // building the registration, is only logged and leaves the shown notification in
            // place.
            Thread.sleep(2000);
            sendAcknowledgement(context, extras);
        } catch (Exception e) {
            Log.error(TAG, "Failed to send push notification acknowledgement", e);
        }
    }

    private static void urlDecode(Bundle extras) {
        try {
            for (String key : extras.keySet()) {
                if (!key.startsWith("varsel")) {
                    continue;
                }
                String value = extras.getString(key);
                // Decoding turns + into a space and %XX sequences into UTF-8 characters; because
                // the try wraps the whole loop, an exception stops decoding the remaining keys.
                value = URLDecoder.decode(value, "UTF-8");
                extras.putString(key, value);
            }
        } catch (UnsupportedEncodingException e) {
            Log.error(TAG, "Failed to decode notification bundle", e);
        }
    }

    /**
     * Reports the message id from aerogear-push-id to the push server; both callbacks only log the
     * outcome.
     */
    private void sendAcknowledgement(Context context, Bundle extra) {
        // send metrics to server
        String messageId = extra.getString("aerogear-push-id");
        UnifiedPushMetricsMessage metricsMessage = new UnifiedPushMetricsMessage(messageId);

        getRegistration(context).registrar.sendMetrics(metricsMessage, new Callback<UnifiedPushMetricsMessage>() {
            @Override
            public void onSuccess(UnifiedPushMetricsMessage message) {
                Log.debug(TAG, "Metrics for message {} successfully sent", message.getMessageId());
            }

            @Override
            public void onFailure(Exception e) {
                Log.debug(TAG, "Send push notification metrics failed", e);
            }
        });
    }

    /**
     * Pairs the FCM device token with a registrar that already carries it as both alias and device
     * token.
     */
    public static final class Registration {

        public String token;
        public AeroGearFCMPushRegistrar registrar;

        public Registration(String token, AeroGearFCMPushRegistrar registrar) {
            this.token = token;
            this.registrar = registrar;
        }
    }
}
