/*
 * Lists the updates logged between two times given as strings. Both strings are parsed into dates
 * only to check them: an empty string, a string that doesn't parse, or an end before the start
 * gets the invalid-parameter error. Valid input sends one entry per matching update log, each
 * holding the module, the update type code, the new version and the date.
 */
package no.dordano.fkmobile.plugin.android.action;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import no.dordano.fkmobile.plugin.android.FKMobileConstants;
import no.dordano.fkmobile.plugin.android.action.model.UpdatesInInterval;
import no.dordano.fkmobile.plugin.android.db.SystemDatabase;
import no.dordano.fkmobile.plugin.android.entity.system.UpdateLog;
import no.dordano.fkmobile.plugin.android.util.Utils;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

public class GetUpdatesInTimeInterval extends ActionHandler {

	private SystemDatabase databaseHandler;

	/**
	 * Constructor call super with function name.
	 * 
	 * @param databaseHandler
	 */
	public GetUpdatesInTimeInterval(SystemDatabase databaseHandler) {
		super("getUpdatesInTimeInterval");
		this.databaseHandler = databaseHandler;
	}

	@Override
	protected void execute(JSONArray jsonArgs, CallbackContext callbackContext) throws JSONException {
		// the dates in string format
		String startTime = jsonArgs.getString(0);
		String endTime = jsonArgs.getString(1);
		Date startTimeInDate = Utils.getDateFromString(startTime);
		Date endTimeInDate = Utils.getDateFromString(endTime);
		// A start equal to the end passes, because before() is false for equal dates.
		if (Utils.isNullOrEmpty(startTime) || Utils.isNullOrEmpty(endTime) || startTimeInDate == null || endTimeInDate == null
				|| endTimeInDate.before(startTimeInDate)) {
			Utils.sendError("The dates are not correct!", callbackContext, FKMobileConstants.ERROR_GIVEN_PARAMETER_IS_INVALID_OR_EMPTY);
		} else {
			Utils.sendOKArray(getUpdatesInTimeInterval(startTime, endTime), callbackContext);
		}

	}

	/**
	 * The original strings, not the parsed dates, are passed to the database query.
	 */
	private List<UpdatesInInterval> getUpdatesInTimeInterval(String startTime, String endTime) {
		List<UpdatesInInterval> returnList = new ArrayList<>();
		List<UpdateLog> logs = databaseHandler.getUpdateLogsInTimeInterval(startTime, endTime);
		for (UpdateLog log : logs) {
			UpdatesInInterval element = new UpdatesInInterval();
			element.module = log.moduleId;
			// The update type is sent as its code rather than as the enum value.
			element.updateType = log.updateType.getCode();
			element.newVersion = log.dbVersion;
			element.date = log.updateDate;
			returnList.add(element);
		}
		return returnList;
	}

}
