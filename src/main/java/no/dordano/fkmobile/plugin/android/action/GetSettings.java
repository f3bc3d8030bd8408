/*
 * Sends the list of settings kept by the settings manager as a JSON array; arguments are ignored.
 */
package no.dordano.fkmobile.plugin.android.action;

import java.util.List;

import no.dordano.fkmobile.plugin.android.entity.system.Setting;
import no.dordano.fkmobile.plugin.android.settings.SettingsManager;
import no.dordano.fkmobile.plugin.android.util.Log;
import no.dordano.fkmobile.plugin.android.util.Utils;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public class GetSettings extends ActionHandler {

	private static final String TAG = "GetSettings";

	private SettingsManager settingsManager;

	/**
	 * Constructor call super.
	 * 
	 * @param settingsManager
	 */
	public GetSettings(SettingsManager settingsManager) {
		super("getSettings");
		this.settingsManager = settingsManager;
	}

	@Override
	protected void execute(JSONArray jsonArgs, CallbackContext callbackContext) throws Exception {
		List<Setting> settings = settingsManager.getSettings();

		// A null list and an empty list are treated alike: both are logged and reported as an
		// error with code 2, so a client never receives an empty array from this action.
		if (settings == null || settings.isEmpty()) {
			String errorMessage = "Error occurred while get settings";
			Log.error(TAG, errorMessage);
			Utils.sendError(errorMessage, callbackContext, 2);
		} else {
			Utils.sendOKArray(settings, callbackContext);
		}

	}

}
