/*
 * Changes how one module is updated. It reads a module name and an integer type code and checks
 * that the name is non-empty and the code lies in 0 to 2. It then loads the module from the system
 * database, sets its update type from the code, and writes it back. Invalid input sends an error
 * code; success sends an OK code.
 */
package no.dordano.fkmobile.plugin.android.action;

import no.dordano.fkmobile.plugin.android.FKMobileConstants;
import no.dordano.fkmobile.plugin.android.db.SystemDatabase;
import no.dordano.fkmobile.plugin.android.entity.system.ModuleUpdateType;
import no.dordano.fkmobile.plugin.android.entity.system.Modules;
import no.dordano.fkmobile.plugin.android.util.Log;
import no.dordano.fkmobile.plugin.android.util.Utils;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public class SetModuleUpdateType extends ActionHandler {

    private static final String TAG = SetModuleUpdateType.class.getSimpleName();

    private SystemDatabase systemDb;


    public SetModuleUpdateType(final SystemDatabase systemDb) {
        super("setModuleUpdateType");
        this.systemDb = systemDb;
    }

    @Override
    protected void execute(final JSONArray args, final CallbackContext callback) throws Exception {
        String moduleName = args.getString(0);
        // getInt throws JSONException for a non-numeric argument, before the range check runs.
        int moduleUpdateType = args.getInt(1);
        // Codes 0, 1 and 2 pass; -1 or 3 is rejected before any database access, and
        // ModuleUpdateType.toEnum maps accepted codes.
        if (Utils.isNullOrEmpty(moduleName)
                || (moduleUpdateType < 0)
                || (moduleUpdateType > 2)) {
            Log.error(TAG, "Given parameter is empty or invalid");
            Utils.sendError("Given parameter is empty or invalid", callback, FKMobileConstants.ERROR_GIVEN_PARAMETER_IS_INVALID_OR_EMPTY);
            return;
        }

        // The loaded module is changed in place and saved with update.
        Modules module = systemDb.getModule(moduleName);
        module.updateType = ModuleUpdateType.toEnum(moduleUpdateType);
        systemDb.update(module);
        Utils.sendOKCode(callback);
    }
}
