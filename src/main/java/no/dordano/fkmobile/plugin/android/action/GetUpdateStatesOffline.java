/*
 * Database-only module listing registered as "getUpdateStatesOffline" and limited to active
 * modules.
 */
package no.dordano.fkmobile.plugin.android.action;

import no.dordano.fkmobile.plugin.android.db.ModuleTypesToQuery;
import no.dordano.fkmobile.plugin.android.db.SystemDatabase;

/**
 * Offline version of the getUpdateStates action call.
 */
public class GetUpdateStatesOffline extends ListModulesOffline {

	public GetUpdateStatesOffline(SystemDatabase systemDb) {
		super("getUpdateStatesOffline", systemDb, ModuleTypesToQuery.ACTIVE);
	}
}
