/*
 * Writes one UpdateLog row to the system database for each module update attempt. The two
 * logUpdate overloads take version, revision and dates either from the server module or from an
 * incremental update file, and store empty date strings as null. logUpdateError records a failure
 * for which only the module ID is known, using placeholder values. Every write goes through the
 * FKPluginHandler captured when the single instance is created.
 */
package no.dordano.fkmobile.plugin.android;

import java.util.Date;

import no.dordano.fkmobile.plugin.android.entity.system.UpdateLog;
import no.dordano.fkmobile.plugin.android.entity.system.UpdateType;
import no.dordano.fkmobile.plugin.android.incremental.IncrementalUpdateFile;
import no.dordano.fkmobile.plugin.android.util.Utils;

public final class UpdateLogHandler
{
	/**
	 * Created lazily by getInstance and reused afterwards.
	 */
	private static UpdateLogHandler logHandler;

	private FKPluginHandler fkPluginHandler;

	private UpdateLogHandler()
	{
		// The handler is fetched once here, so every later log write uses this same handler.
		fkPluginHandler = FKPluginHandler.getInstance();
	}

	public static UpdateLogHandler getInstance()
	{
		if (logHandler == null)
		{
			logHandler = new UpdateLogHandler();
		}
		return logHandler;
	}

	public void logUpdate(no.dordano.fkmobile.plugin.android.server.Module md, Date updateDate, boolean isIncremental,
			int errorCode, boolean success, String updateSessionId, UpdateType updateType)
	{
		UpdateLog updateLog = new UpdateLog();
		updateLog.moduleId = md.id;
		updateLog.dbVersion = md.version;
		updateLog.contentRevision = md.contentRevision;
		updateLog.updateDate = Utils.getDateString(updateDate);
		updateLog.updateType = updateType;
		updateLog.isTestDB = md.test;
		updateLog.isValidationDB = md.validation;
		updateLog.updateSessionId = updateSessionId;
		updateLog.errorCode = errorCode;
		updateLog.updateStatus = success;
		// The caller decides this flag; the file-based overload below always sets it true.
		updateLog.isIncremental = isIncremental;
		
		// Example for nullIfEmpty: "" and null both give null, and any non-empty string is kept as
		// is.
		updateLog.dbDate = nullIfEmpty(md.dbDate);
		updateLog.revisionDate = nullIfEmpty(md.revisionDate);
		updateLog.displayDate = nullIfEmpty(md.displayDate);
		
		fkPluginHandler.getSystemDb().insert(updateLog);
	}
	
	public void logUpdate(no.dordano.fkmobile.plugin.android.server.Module md, IncrementalUpdateFile updateFile, Date updateDate, int errorCode, boolean success,
			String updateSessionId, UpdateType updateType)
	{
		UpdateLog updateLog = new UpdateLog();
		
		updateLog.moduleId = md.id;
		// Version and revision come from the incremental file, while the module ID and the test
		// and validation flags still come from the module.
		updateLog.dbVersion = updateFile.version;
		updateLog.contentRevision = updateFile.contentRevision;
		updateLog.updateDate = Utils.getDateString(updateDate);
		updateLog.updateType = updateType;
		updateLog.isTestDB = md.test;
		updateLog.isValidationDB = md.validation;
		updateLog.updateSessionId = updateSessionId;
		updateLog.errorCode = errorCode;
		updateLog.updateStatus = success;
		updateLog.isIncremental = true;
		
		updateLog.dbDate = nullIfEmpty(updateFile.dbDate);
		updateLog.revisionDate = nullIfEmpty(updateFile.revisionDate);
		updateLog.displayDate = nullIfEmpty(updateFile.displayDate);
		
		fkPluginHandler.getSystemDb().insert(updateLog);
	}

	private String nullIfEmpty(String value)
	{
		return (value == null || value.isEmpty() ? null : value);
	}
	
	public void logUpdateError(String moduleId, Date updateDate, boolean isIncremental,
			int errorCode, String updateSessionId, UpdateType updateType)
	{
		UpdateLog updateLog = new UpdateLog();
		updateLog.moduleId = moduleId;
		// Placeholders stand in for unknown module data: default version, revision -1 and both
		// database flags false; the three date fields are left unset.
		updateLog.dbVersion = FKMobileConstants.DEFAULT_VERSION;
		updateLog.contentRevision = -1;
		updateLog.updateDate = Utils.getDateString(updateDate);
		updateLog.updateType = updateType;
		updateLog.isTestDB = false;
		updateLog.isValidationDB = false;
		updateLog.updateSessionId = updateSessionId;
		updateLog.errorCode = errorCode;
		updateLog.updateStatus = false;
		// updateStatus is always false here.
		updateLog.isIncremental = isIncremental;
		
		fkPluginHandler.getSystemDb().insert(updateLog);
	}
}
