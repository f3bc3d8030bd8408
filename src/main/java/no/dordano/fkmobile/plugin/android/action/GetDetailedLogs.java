/*
 * Answers a request for the detailed log rows of one module version. It reads the module name,
 * version, filter text, start and limit from the argument array and clamps start and limit. It
 * then looks up the main log id for that name and version, and loads either every matching row or
 * one page of them. Each row is wrapped in a model and sent together with the total count of
 * matching rows. If no main log matches, it sends a model built with the value 0 and no rows.
 */
package no.dordano.fkmobile.plugin.android.action;

import java.util.ArrayList;
import java.util.List;

import no.dordano.fkmobile.plugin.android.action.model.DetailedLogModel;
import no.dordano.fkmobile.plugin.android.action.model.ModuleDetailedLogModel;
import no.dordano.fkmobile.plugin.android.db.SystemDatabase;
import no.dordano.fkmobile.plugin.android.entity.system.ModuleDetailedLog;
import no.dordano.fkmobile.plugin.android.util.Utils;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public class GetDetailedLogs extends ActionHandler {

	private SystemDatabase systemDb;

	public GetDetailedLogs(SystemDatabase systemDb) {
		super("getDetailedLogs");
		this.systemDb = systemDb;
	}

	@Override
	protected void execute(JSONArray jsonArgs, CallbackContext callbackContext) throws Exception {
		String moduleName = jsonArgs.getString(0);
		String version = jsonArgs.getString(1);
		String query = jsonArgs.getString(2);
		int start = jsonArgs.getInt(3);
		int limit = jsonArgs.getInt(4);
		// at first, get the proper systemMainLog, the detailedLogs must based on this
		if (start < 1) {
			start = 1;
		}
		if (limit < -1) {
			limit = -1;
		}
		Utils.sendOK(getModuleDetailedLogs(moduleName, version, query, start, limit), callbackContext);

	}

	private DetailedLogModel getModuleDetailedLogs(String moduleName, String version, String query, int start, int limit) {
		// Null when no main log exists for this name and version pair, which selects the empty
		// answer below.
		Integer sysLogId = systemDb.getSystemMainLogIdByNameVersion(moduleName, version);
		if (sysLogId != null) {
			List<ModuleDetailedLog> detailedLogsInDb;
			if (limit == -1) {
				detailedLogsInDb = systemDb.getModuleDetailedLogBySystemMainLogIdTableName(moduleName, sysLogId, query);
			} else {
				detailedLogsInDb = systemDb.getModuleDetailedLogWithPaging(moduleName, sysLogId, query, start, limit);
			}
			List<ModuleDetailedLogModel> returnLogs = new ArrayList<>();
			for (ModuleDetailedLog mdl : detailedLogsInDb) {
				returnLogs.add(new ModuleDetailedLogModel(mdl));
			}

			// Counted with the same filter but without paging, so the caller can work out pages: a
			// page of 10 rows may come back with a totalSize of 40.
			int totalSize = systemDb.getModuleDetailedLogSize(moduleName, sysLogId, query);
			DetailedLogModel detailedLogModelWithSize = new DetailedLogModel();
			detailedLogModelWithSize.detailedLogs = returnLogs;
			detailedLogModelWithSize.totalSize = totalSize;
			return detailedLogModelWithSize;

		} else {
			return new DetailedLogModel(0);
		}
	}

}
