/*
 * Sends the update engine's in-progress flag, wrapped in an IsUpdateInProgressResponse, so the
 * client can tell whether an update is running.
 */
package no.dordano.fkmobile.plugin.android.action;

import no.dordano.fkmobile.plugin.android.UpdateEngine;
import no.dordano.fkmobile.plugin.android.action.model.IsUpdateInProgressResponse;
import no.dordano.fkmobile.plugin.android.util.Utils;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public class IsUpdateInProgress extends ActionHandler {

	private UpdateEngine updateEngine;

	/**
	 * Constructor call super.
	 * 
	 * @param updateEngine
	 */
	public IsUpdateInProgress(UpdateEngine updateEngine) {
		super("isUpdateInProgress");
		this.updateEngine = updateEngine;
	}

	@Override
	protected void execute(JSONArray jsonArgs, CallbackContext callbackContext) throws Exception {
		// The flag is read at the moment of the call.
		Utils.sendOK(new IsUpdateInProgressResponse(updateEngine.isUpdateInProgress()), callbackContext);

	}

}
