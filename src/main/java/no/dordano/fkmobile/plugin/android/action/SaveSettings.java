/*
 * Saves settings sent from the web layer as a JSON string that encodes a list of Setting objects.
 * The string is parsed with the shared Gson instance. An empty argument, a null result or an empty
 * list sends an error code. Otherwise the list is wrapped in Settings, written to the database by
 * the settings manager, and answered with an OK code.
 */
package no.dordano.fkmobile.plugin.android.action;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import no.dordano.fkmobile.plugin.android.FKMobileConstants;
import no.dordano.fkmobile.plugin.android.entity.system.Setting;
import no.dordano.fkmobile.plugin.android.settings.Settings;
import no.dordano.fkmobile.plugin.android.settings.SettingsManager;
import no.dordano.fkmobile.plugin.android.util.FkGson;
import no.dordano.fkmobile.plugin.android.util.Log;
import no.dordano.fkmobile.plugin.android.util.Utils;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public class SaveSettings extends ActionHandler {
    private static final String TAG = SaveSettings.class.getSimpleName();

    private SettingsManager settingsManager;

    public SaveSettings(SettingsManager settingsManager) {
        super("saveSettings");
        this.settingsManager = settingsManager;
    }


    @Override
    protected void execute(final JSONArray args, final CallbackContext callback) throws Exception {
        // The argument is JSON text rather than a JSON array, and Gson parses it below rather than
        // org.json.
        String settingJsonString = args.getString(0);
        if (Utils.isNullOrEmpty(settingJsonString)) {
            Log.error(TAG, "Setting parameter is empty");
            Utils.sendError("ERROR: saveSettings failure, parameter is null or empty!", callback, FKMobileConstants.ERROR_GIVEN_PARAMETER_IS_INVALID_OR_EMPTY);
            return;
        }

        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds Setting
        // objects rather than untyped maps.
        final Type LIST_TYPE = new TypeToken<ArrayList<Setting>>() {
        }.getType();
        // Gson returns null for input that is only JSON null; malformed text throws, and execute
        // then ends without a reply of its own.
        List<Setting> settingList = FkGson.getInstance().fromJson(settingJsonString, LIST_TYPE);
        // A literal "[]" passes the empty-string check but yields an empty list, which is rejected
        // here.
        if ((settingList == null) || (settingList.isEmpty())) {
            Log.error(TAG, "ERROR: saveSettings failure, given settings json is null or empty!");
            Utils.sendError("ERROR: saveSettings failure, given settings json is null or empty!", callback, FKMobileConstants.ERROR_GIVEN_PARAMETER_IS_INVALID_OR_EMPTY);
            return;
        }
        settingsManager.saveSettingsToDB(new Settings(settingList));
        Utils.sendOKCode(callback);
    }
}
