/*
 * Starts a forced download of one module using a download token, both taken from the call
 * arguments, after logging that the forced task was called. Both arguments are required. When
 * either is missing or empty, a failure is logged and an error code is returned. Otherwise the
 * update engine receives the callback, the module name and the token.
 */
package no.dordano.fkmobile.plugin.android.action;

import no.dordano.fkmobile.plugin.android.DownloadLogService;
import no.dordano.fkmobile.plugin.android.FKMobileConstants;
import no.dordano.fkmobile.plugin.android.FKPluginHandler;
import no.dordano.fkmobile.plugin.android.Messages;
import no.dordano.fkmobile.plugin.android.entity.system.ResponseStatus;
import no.dordano.fkmobile.plugin.android.entity.system.UpdateType;
import no.dordano.fkmobile.plugin.android.util.Log;
import no.dordano.fkmobile.plugin.android.util.Utils;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public class ForceUpdate extends ActionHandler {

    private final static String TAG = ForceUpdate.class.getSimpleName();

    private FKPluginHandler fkPluginHandler;

    public ForceUpdate(FKPluginHandler fkPluginHandler) {
        super("forceUpdate");
        this.fkPluginHandler = fkPluginHandler;
    }


    @Override
    protected void execute(JSONArray args, CallbackContext callbackContext) throws Exception {
        String moduleName = args.getString(0);
        String downloadToken = args.getString(1);

        DownloadLogService downloadLogService = fkPluginHandler.getDownloadLogService();
        // Logged before validation, so even a rejected call leaves an entry in the download log.
        downloadLogService.insertLog(UpdateType.FORCED, ResponseStatus.OK, Messages.DOWNLOAD_TASK_CALLED_FORCED);

        if (Utils.isNullOrEmpty(moduleName) || Utils.isNullOrEmpty(downloadToken)) {
            // The same module-name message is used whether the name or the token is missing.
            Log.error(TAG, Messages.MODULENAME_NOT_FOUND);
            downloadLogService.insertLog(UpdateType.FORCED, ResponseStatus.FAILED, Messages.MODULENAME_NOT_FOUND);
            Utils.sendError(Messages.MODULENAME_NOT_FOUND, callbackContext, FKMobileConstants.ERROR_GIVEN_PARAMETER_IS_INVALID_OR_EMPTY);
            return;
        }

        fkPluginHandler.getUpdateEngine().forcedUpdate(callbackContext, moduleName, downloadToken);
    }
}
