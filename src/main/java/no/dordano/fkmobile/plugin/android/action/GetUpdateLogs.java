/*
 * Arguments are ignored and the reply is built from a single database call.
 */
package no.dordano.fkmobile.plugin.android.action;

import no.dordano.fkmobile.plugin.android.action.model.UpdateLogResponse;
import no.dordano.fkmobile.plugin.android.db.SystemDatabase;
import no.dordano.fkmobile.plugin.android.util.Utils;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

/**
 * Get the last 15 log.
 */
public class GetUpdateLogs extends ActionHandler {

	private SystemDatabase systemDb;

	public GetUpdateLogs(SystemDatabase systemDb) {
		super("getUpdateLogs");
		this.systemDb = systemDb;
	}

	@Override
	protected void execute(JSONArray jsonArgs, CallbackContext callbackContext) throws Exception {
		// The count of 15 is fixed here, and the result is wrapped in an UpdateLogResponse.
		Utils.sendOK(new UpdateLogResponse(systemDb.getLastXLogs(15)), callbackContext);
	}

}
