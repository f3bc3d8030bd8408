/*
 * Sends the download log, either complete or one page of it, together with the total number of
 * entries. Start and limit come from the first two arguments, and a limit of -1 means no paging.
 */
package no.dordano.fkmobile.plugin.android.action;

import java.util.List;

import no.dordano.fkmobile.plugin.android.action.model.DownloadLogModel;
import no.dordano.fkmobile.plugin.android.db.SystemDatabase;
import no.dordano.fkmobile.plugin.android.entity.system.DownloadLog;
import no.dordano.fkmobile.plugin.android.util.Utils;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public class GetDownloadLogs extends ActionHandler {

	private SystemDatabase systemDb;

	public GetDownloadLogs(SystemDatabase systemDb) {
		super("getDownloadLogs");
		this.systemDb = systemDb;
	}

	@Override
	protected void execute(JSONArray jsonArgs, CallbackContext callbackContext) throws Exception {
		int start = jsonArgs.getInt(0);
		int limit = jsonArgs.getInt(1);

		// Start below 1 becomes 1, and any limit below -1 becomes -1, which loads the whole log
		// instead of a page.
		if (start < 1) {
			start = 1;
		}
		if (limit < -1) {
			limit = -1;
		}
		Utils.sendOK(getDownloadLogForResponse(start, limit), callbackContext);

	}

	private DownloadLogModel getDownloadLogForResponse(int start, int limit) {

		List<DownloadLog> downloadLogs;
		if (limit == -1) {
			downloadLogs = systemDb.getAllDownloadLog();
		} else {
			downloadLogs = systemDb.getDownloadLogWithPaging(start, limit);
		}

		// Always the full count regardless of the page, so the client can page through the rest.
		int totalSize = systemDb.getDownloadLogSize();

		DownloadLogModel model = new DownloadLogModel();
		model.downloadLogs = downloadLogs;
		model.totalSize = totalSize;
		return model;
	}

}
