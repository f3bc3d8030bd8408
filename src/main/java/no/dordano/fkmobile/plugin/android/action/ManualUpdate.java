/*
 * Starts a user-requested data update from the web layer, optionally limited to one module named
 * in the first argument. It writes download log entries first, then checks connectivity. Without a
 * connection it logs, records the failure, sends an error code through the callback and stops.
 * Otherwise it hands the callback and module name to the update engine.
 */
package no.dordano.fkmobile.plugin.android.action;

import no.dordano.fkmobile.plugin.android.DownloadLogService;
import no.dordano.fkmobile.plugin.android.FKMobileConstants;
import no.dordano.fkmobile.plugin.android.FKPluginHandler;
import no.dordano.fkmobile.plugin.android.InternetService;
import no.dordano.fkmobile.plugin.android.Messages;
import no.dordano.fkmobile.plugin.android.entity.system.ResponseStatus;
import no.dordano.fkmobile.plugin.android.entity.system.UpdateType;
import no.dordano.fkmobile.plugin.android.util.Log;
import no.dordano.fkmobile.plugin.android.util.Utils;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public class ManualUpdate extends ActionHandler {
    private static final String TAG = ManualUpdate.class.getSimpleName();

    private FKPluginHandler fkPluginHandler;

    public ManualUpdate(final FKPluginHandler fkPluginHandler) {
        super("manualUpdate");
        this.fkPluginHandler = fkPluginHandler;
    }


    @Override
    protected void execute(final JSONArray args, final CallbackContext callback) throws Exception {

        String moduleName = null;
        // isNull is true both for a missing first argument and for JSON null, and either leaves
        // moduleName null, meaning no module was named.
        if (!args.isNull(0)) {
            moduleName = args.getString(0);
        }

        final DownloadLogService downloadLogService = fkPluginHandler.getDownloadLogService();
        // The request is logged before the connectivity check, so a manual call leaves a log entry
        // even when it then fails.
        downloadLogService.insertLog(UpdateType.MANUAL, ResponseStatus.OK, Messages.DOWNLOAD_TASK_CALLED_MANUAL);

        if (moduleName != null) {
            // Written only when a module was named, with the name filled into the message
            // template.
            downloadLogService.insertLog(UpdateType.MANUAL, ResponseStatus.OK, Utils.format(Messages.GIVEN_MODULE_NAME, moduleName), true);
        }


        if (!InternetService.getInstance().hasInternetConnection()) {
            Log.error(TAG, Messages.NO_INTERNETCONNECTION_FOR_DOWNLOAD);
            downloadLogService.insertLog(UpdateType.MANUAL, ResponseStatus.OK, Messages.NO_INTERNETCONNECTION_FOR_DOWNLOAD);
            // Returning here means the update engine is never called, and the caller receives only
            // this error.
            Utils.sendError("No internet connection", callback, FKMobileConstants.ERROR_NO_INTERNETCONNECTION_AVAILABLE);
            return;
        }


        // This path sends no result from this method; the update engine receives the callback to
        // answer the caller.
        fkPluginHandler.getUpdateEngine().manualUpdate(callback, moduleName);

    }
}
