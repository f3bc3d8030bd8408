/*
 * Online module listing registered as "listAllModules" and covering all module types.
 */
package no.dordano.fkmobile.plugin.android.action;

import no.dordano.fkmobile.plugin.android.FKPluginHandler;
import no.dordano.fkmobile.plugin.android.db.ModuleTypesToQuery;

public class ListAllModules extends ListModulesOnline {

	public ListAllModules(FKPluginHandler pluginHandler) {
		super("listAllModules", pluginHandler.getSystemDb(), pluginHandler.getUpdateServer(), ModuleTypesToQuery.ALL);
	}
}
