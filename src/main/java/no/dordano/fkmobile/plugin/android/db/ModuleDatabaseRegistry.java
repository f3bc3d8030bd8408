/*
 * Keeps one open ModuleDatabase per module name so that repeated requests share a single
 * connection. All three methods are synchronized, so opening, closing and clearing the map never
 * interleave across threads.
 */
package no.dordano.fkmobile.plugin.android.db;

import java.util.HashMap;
import java.util.Map;

import no.dordano.fkmobile.plugin.android.ContextProvider;
import no.dordano.fkmobile.plugin.android.UpdatePluginException;
import no.dordano.fkmobile.plugin.android.util.Utils;

public class ModuleDatabaseRegistry {
	
	private Map<String, ModuleDatabase> databases = new HashMap<>();
	
	/**
	 * Opens the module's file writable on first request and caches it. A null path from Utils
	 * raises UpdatePluginException, and nothing is cached when opening fails.
	 */
	public synchronized ModuleDatabase getDatabase(String module) {
		ModuleDatabase database = databases.get(module);
		if (database == null) {
			String databaseFile = Utils.getModuleDBFilePathWithCheck(module);
			if (databaseFile == null) {
				throw new UpdatePluginException("Database not found for module: " + module);
			}
			database = new ModuleDatabase(ContextProvider.getContext(), module, databaseFile, true);
			databases.put(module, database);
		}
		return database;
	}
	
	/**
	 * Removing before closing means the next getDatabase for this module opens a fresh connection;
	 * an unknown module is ignored.
	 */
	public synchronized void closeDatabase(String module) {
		ModuleDatabase database = databases.remove(module);
		if (database != null) {
			database.close();
		}
	}
	
	/**
	 * Closes every cached connection, then empties the map so later requests reopen their files.
	 */
	public synchronized void close() {
		for (ModuleDatabase database : databases.values()) {
			database.close();
		}
		databases.clear();
	}
}
