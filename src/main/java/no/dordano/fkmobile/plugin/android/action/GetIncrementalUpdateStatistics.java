/*
 * Reads a module name and a version from the arguments, asks the system database for that module's
 * incremental update statistics, and sends them inside an IncrementalUpdateStatisticsModel.
 */
package no.dordano.fkmobile.plugin.android.action;

import no.dordano.fkmobile.plugin.android.action.model.IncrementalUpdateStatisticsModel;
import no.dordano.fkmobile.plugin.android.db.SystemDatabase;
import no.dordano.fkmobile.plugin.android.util.Utils;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public class GetIncrementalUpdateStatistics extends ActionHandler {

	private SystemDatabase systemDb;

	/**
	 * Constructor call super.
	 * 
	 * @param systemDb
	 */
	public GetIncrementalUpdateStatistics(SystemDatabase systemDb) {
		super("getIncrementalUpdateStatistics");
		this.systemDb = systemDb;
	}

	@Override
	protected void execute(JSONArray jsonArgs, CallbackContext callbackContext) throws Exception {
		String module = jsonArgs.getString(0);
		String version = jsonArgs.getString(1);
		IncrementalUpdateStatisticsModel model = new IncrementalUpdateStatisticsModel();
		// The database result is passed through as is, with no check for an unknown module or
		// version.
		model.statistics = systemDb.getIncrementalStatisticsByModule(module, version);
		Utils.sendOK(model, callbackContext);

	}

}
