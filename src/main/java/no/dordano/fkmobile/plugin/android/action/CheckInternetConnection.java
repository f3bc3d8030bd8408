/*
 * Reports the device's internet connection type, wrapped in an InternetConnectionResponse.
 */
package no.dordano.fkmobile.plugin.android.action;

import no.dordano.fkmobile.plugin.android.FKMobileConstants;
import no.dordano.fkmobile.plugin.android.InternetService;
import no.dordano.fkmobile.plugin.android.action.model.InternetConnectionResponse;
import no.dordano.fkmobile.plugin.android.util.Utils;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public class CheckInternetConnection extends ActionHandler {

    public CheckInternetConnection() {
        super("checkInternetConnection");
    }

    @Override
    protected void execute(JSONArray args, CallbackContext callbackContext) throws Exception {
        int connectionType = InternetService.getInstance().getInternetConnectionType();
        // INTERNETCONNECTION_ERROR is the only value treated as failure; any other type code is
        // passed back unchanged as a success.
        if (connectionType != InternetService.INTERNETCONNECTION_ERROR) {
            Utils.sendOK(new InternetConnectionResponse(connectionType), callbackContext);
        } else {
            Utils.sendError("Error occurred while checking internet connection", callbackContext, FKMobileConstants.ERROR_CANT_GET_INTERNETCONNECTION_STATUS);
        }
    }
}
