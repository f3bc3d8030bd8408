/*
 * Runs the plugin's startup sequence. It stops the background task scheduler, initializes the
 * plugin handler, and reports the resulting code to the web layer through a StartupCallback.
 * Unless the code asks for a manual update, it then starts an automatic update. If push
 * notifications are enabled in settings, it registers for them.
 */
package no.dordano.fkmobile.plugin.android.action;

import no.dordano.fkmobile.plugin.android.BackgroundTaskScheduler;
import no.dordano.fkmobile.plugin.android.FKMobileConstants;
import no.dordano.fkmobile.plugin.android.FKPluginHandler;
import no.dordano.fkmobile.plugin.android.PushNotificationHandler;
import no.dordano.fkmobile.plugin.android.StartupCallback;
import no.dordano.fkmobile.plugin.android.util.Log;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

public class OnApplicationStartup extends ActionHandler {

    private static final String TAG = OnApplicationStartup.class.getSimpleName();
    private FKPluginHandler fkPluginHandler;
    private BackgroundTaskScheduler backgroundTaskScheduler;

    public OnApplicationStartup(FKPluginHandler fkPluginHandler, BackgroundTaskScheduler backgroundTaskScheduler) {
        super("onApplicationStartup");
        this.fkPluginHandler = fkPluginHandler;
        this.backgroundTaskScheduler = backgroundTaskScheduler;
    }


    @Override
    protected void execute(final JSONArray args, final CallbackContext callback) throws JSONException {
        // The scheduler is stopped before initialize runs and is not restarted in this method.
        backgroundTaskScheduler.stop();
        StartupCallback startupCallback = new StartupCallback(callback);
        int initCode = fkPluginHandler.initialize();
        // if initialization is OK call standard success function
        if ((initCode == FKMobileConstants.RESPONSE_OK) || (initCode == FKMobileConstants.RESPONSE_MANUAL_UPDATE_REQUIRED)) {
            // Both accepted codes go to initSuccess, and the code itself is passed along so the
            // two cases stay distinct.
            startupCallback.initSuccess(initCode);
        } else {
            Log.error(TAG, "onApplicationStartup function called and returned with error code: {}", initCode);
            startupCallback.initError("Initialization failed", initCode);
        }


        // The automatic update also runs after a failed initialization; only the
        // manual-update-required code skips it.
        if (initCode != FKMobileConstants.RESPONSE_MANUAL_UPDATE_REQUIRED) {
            plugin.automaticUpdate();
        }


        if (fkPluginHandler.getSettingsManager().getBooleanSetting(FKMobileConstants.SETTINGS_IS_PUSH_NOTIFICATION_ENABLED)) {
            // A registration failure is caught and logged, so it does not escape execute after the
            // startup result has been reported.
            try {
                PushNotificationHandler.enablePushNotification();
            } catch (Exception e) {
                Log.error(TAG, "Firebase registration failed", e);
            }
        }
    }

}
