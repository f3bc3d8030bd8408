/*
 * Builds the module listing from the local database alone, without a server call. Subclasses fix
 * the action name and the module type to query. execute sends the result of getModulesOffline,
 * which fills activeModules when the type is ACTIVE and modules otherwise.
 * modulesToModulesForResponse is the shared converter from a stored module to a response entry,
 * and ListModulesOnline uses it as well.
 */
package no.dordano.fkmobile.plugin.android.action;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import no.dordano.fkmobile.plugin.android.FKMobileConstants;
import no.dordano.fkmobile.plugin.android.action.model.ModulesForResponse;
import no.dordano.fkmobile.plugin.android.action.model.ModulesResponse;
import no.dordano.fkmobile.plugin.android.db.ModuleTypesToQuery;
import no.dordano.fkmobile.plugin.android.db.SystemDatabase;
import no.dordano.fkmobile.plugin.android.entity.system.Modules;
import no.dordano.fkmobile.plugin.android.util.Utils;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

/**
 * "listAllModulesOffline" and "getUpdateStatesOffline" implementation in the cache only version.
 * Subclasses of this class can get which modules to lookup in the database.
 */
public abstract class ListModulesOffline extends ActionHandler {

	private SystemDatabase systemDb;
	/**
	 * Chooses both the database query and which of the two response lists gets filled.
	 */
	private ModuleTypesToQuery moduleType;

	/**
	 * Constructor call super with function name.
	 * 
	 * @param name
	 * @param systemDb
	 * @param moduleType
	 */
	protected ListModulesOffline(String name, SystemDatabase systemDb, ModuleTypesToQuery moduleType) {
		super(name);
		this.systemDb = systemDb;
		this.moduleType = moduleType;
	}

	@Override
	protected void execute(JSONArray jsonArgs, CallbackContext callbackContext) throws Exception {
		Utils.sendOK(getModulesOffline(moduleType), callbackContext);
	}

	/**
	 * "listAllModulesOffline" and "getUpdateStatesOffline" implementation in the cache only version.
	 * 
	 * @param moduleType
	 *            which module to get (active/inactive).
	 * @return the modulesResponse object
	 */
	public ModulesResponse getModulesOffline(ModuleTypesToQuery moduleType) {

		List<Modules> allModules = systemDb.getModules(moduleType);

		ModulesResponse modulesResponse = new ModulesResponse();
		// With no modules, only the list matching the type is set to an empty list, and the other
		// list keeps its ModulesResponse default.
		if (allModules.isEmpty()) {
			if (moduleType == ModuleTypesToQuery.ACTIVE) {
				modulesResponse.activeModules = Collections.emptyList();
			} else {
				modulesResponse.modules = Collections.emptyList();
			}
			modulesResponse.application = FKMobileConstants.NO_NEW_APPLICATION_AVAILABLE;
		} else {
			// the application value is 1 always in offline state
			modulesResponse.application = FKMobileConstants.NO_NEW_APPLICATION_AVAILABLE;

			List<ModulesForResponse> responseModules = new ArrayList<>();
			for (Modules module : allModules) {
				ModulesForResponse response = modulesToModulesForResponse(module);
				// No server is asked, so size and updateStatus are set to -1 here, replacing the 0
				// that the converter put in updateStatus.
				response.size = -1L;
				response.updateStatus = -1;
				responseModules.add(response);
			}
			if (moduleType == ModuleTypesToQuery.ACTIVE) {
				modulesResponse.activeModules = responseModules;
			} else {
				modulesResponse.modules = responseModules;
			}
		}

		return modulesResponse;
	}

	/**
	 * Copies the stored fields one by one and sets updateStatus to 0, which callers may overwrite
	 * afterwards.
	 */
	public static ModulesForResponse modulesToModulesForResponse(Modules module) {
		ModulesForResponse response = new ModulesForResponse();
		response.name = module.moduleId;
		// The update type and the state are sent as their codes.
		response.updateType = module.updateType.getCode();
		response.status = module.getState().getCode();
		response.updateStatus = 0;
		response.dbVersion = module.dbVersion;
		response.contentRevision = module.contentRevision;
		response.updatedOn = module.updatedOn;
		// The file path is derived from the module name through Utils rather than read from the
		// stored module.
		response.filePath = Utils.getModuleDBFilePathWithCheck(response.name);
		response.dbDate = module.dbDate;
		response.revisionDate = module.revisionDate;
		response.stage = module.stage;
		response.isIncrementalAllowed = module.isIncrementalAllowed;
		response.lastFullUpdateVersion = module.lastFullUpdateVersion;
		response.isFullUpdateNeed = module.isFullUpdateNeeded;
		response.isBackgroundUpdateAllowedOnCellular = module.isBackgroundUpdateAllowedOnCellular;
		// An empty or null displayDate is not copied, so the response keeps its default for that
		// field.
		if (!Utils.isNullOrEmpty(module.displayDate)) {
			response.displayDate = module.displayDate;
		}
		return response;
	}

}
