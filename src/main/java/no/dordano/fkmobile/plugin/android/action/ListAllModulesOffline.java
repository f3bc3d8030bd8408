/*
 * Database-only module listing registered as "listAllModulesOffline" and covering all module
 * types.
 */
package no.dordano.fkmobile.plugin.android.action;

import no.dordano.fkmobile.plugin.android.db.ModuleTypesToQuery;
import no.dordano.fkmobile.plugin.android.db.SystemDatabase;

/**
 * Offline version of the listAllModules action call.
 */
public class ListAllModulesOffline extends ListModulesOffline {

	public ListAllModulesOffline(SystemDatabase systemDb) {
		super("listAllModulesOffline", systemDb, ModuleTypesToQuery.ALL);
	}
}
