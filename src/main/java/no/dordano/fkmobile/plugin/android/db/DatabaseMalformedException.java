package no.dordano.fkmobile.plugin.android.db;

import org.sqlite.database.SQLException;

/**
 * Carries the module id so handlers know which module file failed.
 */
public class DatabaseMalformedException extends SQLException {

	private final String moduleId;

	public DatabaseMalformedException(String moduleId, String error) {
		super(error);
		this.moduleId = moduleId;
	}

	public DatabaseMalformedException(String moduleId, String error, Throwable cause) {
		super(error, cause);
		this.moduleId = moduleId;
	}

	public String getModuleId() {
		return moduleId;
	}
}
