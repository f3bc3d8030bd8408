/*
 * Re-enables a disabled module and starts a manual download for it. It refuses an empty name, an
 * update that is already running, or a module that is already active, each with its own error
 * code. Otherwise it marks the module active in the system database and passes the callback to the
 * update engine; no success is sent from here.
 */
package no.dordano.fkmobile.plugin.android.action;

import no.dordano.fkmobile.plugin.android.FKMobileConstants;
import no.dordano.fkmobile.plugin.android.FKPluginHandler;
import no.dordano.fkmobile.plugin.android.Messages;
import no.dordano.fkmobile.plugin.android.entity.system.Modules;
import no.dordano.fkmobile.plugin.android.entity.system.UpdateType;
import no.dordano.fkmobile.plugin.android.util.Log;
import no.dordano.fkmobile.plugin.android.util.MsgPair;
import no.dordano.fkmobile.plugin.android.util.Utils;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public class ActivateModule extends ActionHandler {

    private final static String TAG = ActivateModule.class.getSimpleName();

    private FKPluginHandler fkPluginHandler;

    public ActivateModule(FKPluginHandler fkPluginHandler) {
        super("activateModule");
        this.fkPluginHandler = fkPluginHandler;
    }

    @Override
    protected void execute(JSONArray args, CallbackContext callbackContext) throws Exception {
        // getString throws a JSONException when there is no first argument, and run turns that
        // into an error reply.
        String moduleName = args.getString(0);
        if (Utils.isNullOrEmpty(moduleName)) {
            Log.error(TAG, Messages.MODULENAME_NOT_FOUND);
            Utils.sendError(Messages.MODULENAME_NOT_FOUND, callbackContext, FKMobileConstants.ERROR_GIVEN_PARAMETER_IS_INVALID_OR_EMPTY);
            return;
        }

        if (fkPluginHandler.getUpdateEngine().isUpdateInProgress()) {
            // Formatted with MANUAL and with the type of the update already running.
            MsgPair errorMessage = Utils.format(Messages.DOWNLOAD_IN_PROGRESS, UpdateType.MANUAL, fkPluginHandler.getUpdateEngine().getUpdateType());
            Log.error(TAG, errorMessage);
            Utils.sendError(errorMessage, callbackContext, FKMobileConstants.ERROR_DOWNLOAD_ALREADY_IN_PROGRESS);
            return;
        }

        Modules module = fkPluginHandler.getSystemDb().getModule(moduleName);
        if (module.isActive) {
            Log.error(TAG, "Module is not disabled");
            Utils.sendError("Module is not disabled", callbackContext, FKMobileConstants.ERROR_MODULE_IS_NOT_DISABLED);
            return;
        }

        // The active flag is stored before the update starts, and nothing in this method resets it
        // if the update later fails.
        module.isActive = true;
        fkPluginHandler.getSystemDb().update(module);

        fkPluginHandler.getUpdateEngine().manualUpdate(callbackContext, moduleName);
    }
}
