/*
 * Replies with the stored application info, wrapped in an AppInfoResponse for the caller.
 */
package no.dordano.fkmobile.plugin.android.action;

import no.dordano.fkmobile.plugin.android.FKPluginHandler;
import no.dordano.fkmobile.plugin.android.action.model.AppInfoResponse;
import no.dordano.fkmobile.plugin.android.entity.system.AppInfo;
import no.dordano.fkmobile.plugin.android.util.Utils;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public class GetAppInfo extends ActionHandler {

    private FKPluginHandler fkPluginHandler;

    public GetAppInfo(FKPluginHandler fkPluginHandler) {
        super("getAppInfo");
        this.fkPluginHandler = fkPluginHandler;
    }

    @Override
    protected void execute(JSONArray args, CallbackContext callbackContext) throws Exception {
        // Takes no arguments; args is not read.
        AppInfo appInfo = fkPluginHandler.getApplicationInfo();
        Utils.sendOK(new AppInfoResponse(appInfo), callbackContext);
    }
}
