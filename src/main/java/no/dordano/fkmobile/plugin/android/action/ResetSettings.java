/*
 * Resets the settings through the settings manager and replies with an OK code; the arguments are
 * not read.
 */
package no.dordano.fkmobile.plugin.android.action;

import no.dordano.fkmobile.plugin.android.settings.SettingsManager;
import no.dordano.fkmobile.plugin.android.util.Utils;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public class ResetSettings extends ActionHandler {
    private SettingsManager settingsManager;

    public ResetSettings(final SettingsManager settingsManager) {
        super("resetSettings");
        this.settingsManager = settingsManager;
    }


    @Override
    protected void execute(JSONArray args, CallbackContext callback) throws Exception {
        // If the reset throws, the exception leaves execute and no OK code is sent.
        settingsManager.resetSettings();
        Utils.sendOKCode(callback);
    }


}
