/*
 * Online module listing registered as "getUpdateStates" and limited to active modules.
 */
package no.dordano.fkmobile.plugin.android.action;

import no.dordano.fkmobile.plugin.android.FKPluginHandler;
import no.dordano.fkmobile.plugin.android.db.ModuleTypesToQuery;

public class GetUpdateStates extends ListModulesOnline {

	public GetUpdateStates(FKPluginHandler pluginHandler) {
		super("getUpdateStates", pluginHandler.getSystemDb(), pluginHandler.getUpdateServer(), ModuleTypesToQuery.ACTIVE);
	}
}
