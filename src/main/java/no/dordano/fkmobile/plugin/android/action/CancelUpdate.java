/*
 * Cancels the update in progress through the update engine and replies success, or replies an
 * error code when no update is running.
 */
package no.dordano.fkmobile.plugin.android.action;

import no.dordano.fkmobile.plugin.android.FKMobileConstants;
import no.dordano.fkmobile.plugin.android.UpdateEngine;
import no.dordano.fkmobile.plugin.android.util.Log;
import no.dordano.fkmobile.plugin.android.util.Utils;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public class CancelUpdate extends ActionHandler {

    private final static String TAG = CancelUpdate.class.getSimpleName();

    private UpdateEngine updateEngine;

    public CancelUpdate(UpdateEngine updateEngine) {
        super("cancelUpdate");
        this.updateEngine = updateEngine;
    }

    @Override
    protected void execute(JSONArray args, CallbackContext callbackContext) throws Exception {
        if (!updateEngine.isUpdateInProgress()) {
            Log.error(TAG, "No Download in progress");
            Utils.sendError("No Download in progress", callbackContext, FKMobileConstants.ERROR_NO_DOWNLOAD_IN_PROGRESS);
        } else {
            updateEngine.cancelUpdate();
            // Success is sent once cancelUpdate returns without throwing; an exception from it
            // goes to run's error reply instead.
            callbackContext.success();
        }
    }
}
