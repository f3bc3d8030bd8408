/*
 * Disables an optional module. It checks the name, refuses a module that is inactive or mandatory,
 * resets the module's version, revision and date fields to their defaults, saves the record, and
 * deletes the module's database file when one exists. Errors after the name check are thrown and
 * reported by run.
 */
package no.dordano.fkmobile.plugin.android.action;

import no.dordano.fkmobile.plugin.android.FKMobileConstants;
import no.dordano.fkmobile.plugin.android.Messages;
import no.dordano.fkmobile.plugin.android.UpdatePluginException;
import no.dordano.fkmobile.plugin.android.db.SystemDatabase;
import no.dordano.fkmobile.plugin.android.entity.system.Modules;
import no.dordano.fkmobile.plugin.android.util.Log;
import no.dordano.fkmobile.plugin.android.util.Utils;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public class DeactivateModule extends ActionHandler {

    private final static String TAG = DeactivateModule.class.getSimpleName();

    private SystemDatabase systemDb;

    public DeactivateModule(SystemDatabase systemDb) {
        super("deactivateModule");
        this.systemDb = systemDb;
    }

    @Override
    protected void execute(JSONArray args, CallbackContext callbackContext) throws Exception {
        String moduleName = args.getString(0);
        if (Utils.isNullOrEmpty(moduleName)) {
            Log.error(TAG, Messages.MODULENAME_NOT_FOUND);
            Utils.sendError(Messages.MODULENAME_NOT_FOUND, callbackContext, FKMobileConstants.ERROR_GIVEN_PARAMETER_IS_INVALID_OR_EMPTY);
            return;
        }

        Modules module = systemDb.getModule(moduleName);
        // Both cases raise ERROR_MODULE_IS_NOT_ACTIVE, so a mandatory module reports the same code
        // as an inactive one.
        if (!module.isActive || module.isMandatory) {
            throw new UpdatePluginException(FKMobileConstants.ERROR_MODULE_IS_NOT_ACTIVE, "Module is not active: " + moduleName);
        }

        module.isActive = false;
        module.dbVersion = FKMobileConstants.DEFAULT_VERSION;
        module.contentRevision = -1;
        module.updatedOn = FKMobileConstants.DEFAULT_VALUE_DATE;
        module.dbDate = FKMobileConstants.DEFAULT_VALUE_DATE;
        module.revisionDate = FKMobileConstants.DEFAULT_VALUE_DATE;
        module.displayDate = FKMobileConstants.DEFAULT_VALUE_DATE;

        // The record is saved before the file is deleted, so if deletion fails the exception
        // follows, but the module stays stored as inactive with reset fields.
        systemDb.update(module);

        if (Utils.isModuleDatabaseExists(moduleName)) {
            if (!Utils.deleteDBIfExists(module.moduleId)) {
                throw new UpdatePluginException("Failed to delete datbase of module " + module.moduleId);
            }
        }

        Utils.sendOKCode(callbackContext);
    }

}
