/*
 * Replies with one string built from the device id and the application id.
 */
package no.dordano.fkmobile.plugin.android.action;

import no.dordano.fkmobile.plugin.android.FKPluginHandler;
import no.dordano.fkmobile.plugin.android.entity.system.AppInfo;
import no.dordano.fkmobile.plugin.android.util.Utils;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public class GetApplicationId extends ActionHandler{

    private FKPluginHandler fkPluginHandler;

    public GetApplicationId(FKPluginHandler fkPluginHandler) {
        super("getApplicationId");
        this.fkPluginHandler = fkPluginHandler;
    }

    @Override
    protected void execute(JSONArray args, CallbackContext callbackContext) throws Exception {
        AppInfo appInfo = fkPluginHandler.getApplicationInfo();
        String deviceId = fkPluginHandler.getDeviceInfo().id;
        // The two ids are joined with a hyphen, so device id "d1" and app id "a7" give "d1-a7".
        Utils.sendOK(deviceId + "-" + appInfo.appId, callbackContext);
    }
}
