/*
 * Pairs a total count with a list of per-module detailed log entries.
 */
package no.dordano.fkmobile.plugin.android.action.model;

import java.util.ArrayList;
import java.util.List;

public class DetailedLogModel {

	public int totalSize;
	
	public List<ModuleDetailedLogModel> detailedLogs;

	public DetailedLogModel(){}

	public DetailedLogModel(int totalSize) {
		this.totalSize = totalSize;
		// A zero total gets an empty list right away; any other total leaves detailedLogs null
		// until a caller fills it.
		if (totalSize == 0) {
			detailedLogs = new ArrayList<>();
		}
	}

}
