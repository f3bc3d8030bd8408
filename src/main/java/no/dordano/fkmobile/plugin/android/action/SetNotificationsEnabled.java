/*
 * Turns push notifications on or off at the web layer's request and stores the outcome in
 * settings. It acts only when the setting has never been stored or differs from the request.
 * Enabling also requires that the operating system allows notifications for the app; otherwise the
 * setting stays off and the response carries a warning. On request it records the current app
 * version as notificationAnswerVersion, then replies with the final state.
 */
package no.dordano.fkmobile.plugin.android.action;

import android.support.v4.app.NotificationManagerCompat;

import no.dordano.fkmobile.plugin.android.ContextProvider;
import no.dordano.fkmobile.plugin.android.FKMobileConstants;
import no.dordano.fkmobile.plugin.android.FKPluginHandler;
import no.dordano.fkmobile.plugin.android.PushNotificationHandler;
import no.dordano.fkmobile.plugin.android.action.model.SetNotificationsEnabledResponse;
import no.dordano.fkmobile.plugin.android.entity.system.AppInfo;
import no.dordano.fkmobile.plugin.android.settings.SettingsManager;
import no.dordano.fkmobile.plugin.android.util.Utils;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public class SetNotificationsEnabled extends ActionHandler {
    private FKPluginHandler fkPluginHandler;
    private SettingsManager settingsManager;

    public SetNotificationsEnabled(final FKPluginHandler fkPluginHandler) {
        // Registered under the name "SetNotificationsEnabled" with a capital S, unlike the other
        // action names.
        super("SetNotificationsEnabled");
        this.fkPluginHandler = fkPluginHandler;
        // The settings manager is fetched once here, so execute uses the instance the handler held
        // at construction.
        settingsManager = fkPluginHandler.getSettingsManager();
    }


    @Override
    protected void execute(final JSONArray args, final CallbackContext callback) throws Exception {
        boolean enableRequested = args.getBoolean(0);
        boolean isUpdateVersionNeeded = args.getBoolean(1);

        // A missing setting means no state is stored yet, so the branch below runs even when the
        // read boolean already matches the request.
        boolean isFetchingNecessary = (settingsManager.getSetting(FKMobileConstants.SETTINGS_IS_PUSH_NOTIFICATION_ENABLED) == null);
        boolean isNotificationEnabled = settingsManager.getBooleanSetting(FKMobileConstants.SETTINGS_IS_PUSH_NOTIFICATION_ENABLED);
        SetNotificationsEnabledResponse response = new SetNotificationsEnabledResponse();

        // Example: stored true and request true calls nothing and writes true back; stored true
        // and request false calls disablePushNotification and stores false.
        if (isFetchingNecessary || (isNotificationEnabled != enableRequested)) {
            if (enableRequested) {
                if (NotificationManagerCompat.from(ContextProvider.getContext()).areNotificationsEnabled()) {
                    isNotificationEnabled = true;
                    PushNotificationHandler.enablePushNotification();
                } else {
                    // When the OS blocks notifications, enablePushNotification is not called,
                    // false is stored, and the warning flag is set in the response.
                    isNotificationEnabled = false;
                    response.disabledInOsSettingsWarning = true;
                }
            } else {
                isNotificationEnabled = false;
                PushNotificationHandler.disablePushNotification();
            }
        }
        // The setting is written on every call, including calls where nothing changed.
        settingsManager.setSetting(FKMobileConstants.SETTINGS_IS_PUSH_NOTIFICATION_ENABLED, isNotificationEnabled);

        if (isUpdateVersionNeeded) {
            AppInfo appInfo = fkPluginHandler.getApplicationInfo();
            // The current appVersion is copied into notificationAnswerVersion and saved through
            // the system database.
            appInfo.notificationAnswerVersion = appInfo.appVersion;
            fkPluginHandler.getSystemDb().update(appInfo);
        }

        // enabled reports the stored state, which can be false even when enabling was requested.
        response.enabled = isNotificationEnabled;
        Utils.sendOK(response, callback);
    }
}
