/*
 * Builds the module listing by asking the update server about the locally stored modules. When the
 * database holds no modules of the chosen type, it answers with an empty list and no server call.
 * Otherwise it posts the modules to the server, parses the reply, and sets the application flag
 * from it. It then matches each local module to the server entry with the same id and converts it
 * with the shared converter in ListModulesOffline. Local modules that the server does not list are
 * left out of the response.
 */
package no.dordano.fkmobile.plugin.android.action;

import java.util.ArrayList;
import java.util.List;

import no.dordano.fkmobile.plugin.android.FKMobileConstants;
import no.dordano.fkmobile.plugin.android.UpdatePluginException;
import no.dordano.fkmobile.plugin.android.action.model.ModulesForResponse;
import no.dordano.fkmobile.plugin.android.action.model.ModulesResponse;
import no.dordano.fkmobile.plugin.android.db.ModuleTypesToQuery;
import no.dordano.fkmobile.plugin.android.db.SystemDatabase;
import no.dordano.fkmobile.plugin.android.entity.system.Modules;
import no.dordano.fkmobile.plugin.android.server.ApplicationUpdateResponse;
import no.dordano.fkmobile.plugin.android.server.Module;
import no.dordano.fkmobile.plugin.android.server.ServerResponseParser;
import no.dordano.fkmobile.plugin.android.server.UpdateServer;
import no.dordano.fkmobile.plugin.android.util.Utils;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

/**
 * "listAllModules" and "getUpdateStates" implementation in the default online version. Subclasses of this class can
 * get which modules to lookup in the database.
 */
public abstract class ListModulesOnline extends ActionHandler {

	private SystemDatabase systemDb;
	private UpdateServer updateServer;
	/**
	 * ACTIVE fills activeModules, and any other type fills modules.
	 */
	private ModuleTypesToQuery moduleType;

	/**
	 * Constructor call super with function name.
	 * 
	 * @param name
	 * @param systemDb
	 * @param updateServer
	 * @param moduleType
	 */
	protected ListModulesOnline(String name, SystemDatabase systemDb, UpdateServer updateServer, ModuleTypesToQuery moduleType) {
		super(name);
		this.systemDb = systemDb;
		this.updateServer = updateServer;
		this.moduleType = moduleType;
	}

	@Override
	protected void execute(JSONArray jsonArgs, CallbackContext callbackContext) throws Exception {
		Utils.sendOK(getModules(moduleType), callbackContext);
	}

	/**
	 * "listAllModules" and "getUpdateStates" implementation in the default online version.
	 * 
	 * @param moduleType
	 *            which module to get (active/inactive)
	 * @return the modulesResponse object
	 */
	private ModulesResponse getModules(ModuleTypesToQuery moduleType) {

		List<Modules> allModules = systemDb.getModules(moduleType);

		ModulesResponse modulesResponse = new ModulesResponse();
		if (allModules.isEmpty()) {
			List<ModulesForResponse> responseModules = new ArrayList<>();
			if (moduleType == ModuleTypesToQuery.ACTIVE) {
				modulesResponse.activeModules = responseModules;
			} else {
				modulesResponse.modules = responseModules;
			}
			modulesResponse.application = FKMobileConstants.NO_NEW_APPLICATION_AVAILABLE;
		} else {
			String jsonResponse;
			try {
				// Any failure while posting is rethrown as an UpdatePluginException with the
				// server-unreachable code.
				jsonResponse = updateServer.getResponseFromServer(allModules, true).message;
			} catch (Exception e) {
				throw new UpdatePluginException(FKMobileConstants.ERROR_SERVER_CAN_NOT_BE_ACCESSED, "Eerror occurred while post data to server", e);
			}
			// Parsing is outside the try, so a parse failure propagates unchanged instead of being
			// turned into the server error.
			ApplicationUpdateResponse parsedResponse = ServerResponseParser.parse(jsonResponse);

			if (parsedResponse.updateAvaiable) {
				modulesResponse.application = FKMobileConstants.NEW_APPLICATION_AVAILABLE;
			} else {
				modulesResponse.application = FKMobileConstants.NO_NEW_APPLICATION_AVAILABLE;
			}
			List<ModulesForResponse> responseModules = new ArrayList<>();
			for (Modules module : allModules) {
				Module moduleResponse = null;

				// A linear search where the first entry with the same id wins; any later
				// duplicates are ignored.
				for (Module element : parsedResponse.modules) {
					if (element.id.equals(module.moduleId)) {
						moduleResponse = element;
						break;
					}
				}
				// A module with no server entry is skipped, so the response can hold fewer modules
				// than the database returned.
				if (moduleResponse != null) {
					ModulesForResponse resp = ListModulesOffline.modulesToModulesForResponse(module);
					resp.size = moduleResponse.fileSize;
					resp.newDbVersion = moduleResponse.version;
					resp.newContentRevision = moduleResponse.contentRevision;
					// The server's dates are copied only when present, so missing values leave the
					// response defaults in place.
					if (moduleResponse.dbDate != null) {
						resp.newDbDate = moduleResponse.dbDate;
					}
					if (moduleResponse.revisionDate != null) {
						resp.newRevisionDate = moduleResponse.revisionDate;
					}
					if (moduleResponse.displayDate != null) {
						resp.newDisplayDate = moduleResponse.displayDate;
					}
					// Inactive modules keep 0. An active module gets 2 when the server version is
					// non-empty and differs from the local one, and 1 otherwise: local "3" against
					// server "4" gives 2, while server "3" or "" gives 1.
					resp.updateStatus = 0;
					if (module.isActive) {
						if (!Utils.isNullOrEmpty(moduleResponse.version) && !moduleResponse.version.equals(module.dbVersion)) {
							resp.updateStatus = 2;
						} else {
							resp.updateStatus = 1;
						}
					}
					responseModules.add(resp);
				}

			}
			if (moduleType == ModuleTypesToQuery.ACTIVE) {
				modulesResponse.activeModules = responseModules;
			} else {
				modulesResponse.modules = responseModules;
			}

		}
		return modulesResponse;
	}
}
