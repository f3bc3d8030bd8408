/*
 * Loads every system main log from the database and sends them wrapped in a
 * SystemMainLogListResponse; the arguments are ignored.
 */
package no.dordano.fkmobile.plugin.android.action;

import java.util.List;

import no.dordano.fkmobile.plugin.android.action.model.SystemMainLogListResponse;
import no.dordano.fkmobile.plugin.android.db.SystemDatabase;
import no.dordano.fkmobile.plugin.android.entity.system.SystemMainLog;
import no.dordano.fkmobile.plugin.android.util.Utils;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public class GetSystemMainLogs extends ActionHandler {

	private SystemDatabase databaseHandler;

	/**
	 * Constructor call super with function name.
	 * 
	 * @param databaseHandler
	 */
	public GetSystemMainLogs(SystemDatabase databaseHandler) {
		super("getSystemMainLogs");
		this.databaseHandler = databaseHandler;
	}

	@Override
	protected void execute(JSONArray jsonArgs, CallbackContext callbackContext) throws Exception {
		// No filtering or paging is applied; whatever the database returns is sent.
		List<SystemMainLog> systemMainLogs = databaseHandler.getSystemMainLogs();

		Utils.sendOK(new SystemMainLogListResponse(systemMainLogs), callbackContext);
	}

}
