/*
 * Turns a ModuleDetailedLog entity into a response model by copying its id fields. It also splits
 * the entity's pipe-joined primary-key names and values into a list of name and value pairs.
 */
package no.dordano.fkmobile.plugin.android.action.model;

import java.util.ArrayList;
import java.util.List;

import no.dordano.fkmobile.plugin.android.entity.system.ModuleDetailedLog;

public class ModuleDetailedLogModel {

	public int id;
	public int systemMainLogId;
	public String objectType;
	public String tableName;
	public int operation;

	public List<DetailedLogPk> primaryKeys;

	/**
	 * One primary-key column name together with its value, both kept as text.
	 */
	public static class DetailedLogPk {
		public String name;
		public String value;
	}

	public ModuleDetailedLogModel(ModuleDetailedLog moduleDetailedLog) {
		this.id = moduleDetailedLog.id;
		this.systemMainLogId = moduleDetailedLog.systemMainLogId;
		this.objectType = moduleDetailedLog.objectType;
		this.tableName = moduleDetailedLog.tableName;
		this.operation = moduleDetailedLog.operation;
		this.primaryKeys = new ArrayList<>();
		// Split pk names and pk values strings into pk pairs
		// e.g. pk names: "ID|date"
		// e.g. pk values: "2|12/15/2020"
		// becomes:
		// "ID":"2"
		// "date":"12/15/2020"
		if (moduleDetailedLog.pkNames.contains("|")) {
			// split takes a regex, so the pipe is escaped; trailing empty parts are dropped, so
			// "ID|" yields only ["ID"].
			String[] namesSplit = moduleDetailedLog.pkNames.split("\\|");
			String[] valuesSplit = moduleDetailedLog.pkValues.split("\\|");
			// The loop runs over the names, so pkValues must split into at least as many parts as
			// pkNames; extra values are ignored.
			for (int i = 0; i < namesSplit.length; i++) {
				DetailedLogPk detailedLogPk = new DetailedLogPk();
				detailedLogPk.name = namesSplit[i];
				detailedLogPk.value = valuesSplit[i];
				this.primaryKeys.add(detailedLogPk);
			}
		} else {
			// With no pipe in pkNames, the whole names and values strings become a single pair,
			// even when they are empty.
			DetailedLogPk detailedLogPk = new DetailedLogPk();
			detailedLogPk.name = moduleDetailedLog.pkNames;
			detailedLogPk.value = moduleDetailedLog.pkValues;
			this.primaryKeys.add(detailedLogPk);
		}
	}

}
