/*
 * Deletes user drugs whose identifiers arrive as a string array in the first argument, one delete
 * per entry, then sends an OK code. An empty array deletes nothing and still reports OK.
 */
package no.dordano.fkmobile.plugin.android.action;

import no.dordano.fkmobile.plugin.android.db.SystemDatabase;
import no.dordano.fkmobile.plugin.android.entity.system.UserDrug;
import no.dordano.fkmobile.plugin.android.util.Utils;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public class RemoveUserDrug extends ActionHandler {
    private SystemDatabase systemDb;

    public RemoveUserDrug(final SystemDatabase systemDb) {
        super("removeUserDrug");
        this.systemDb = systemDb;
    }


    @Override
    protected void execute(final JSONArray args, final CallbackContext callback) throws Exception {
        JSONArray userDrugJSONArray = args.getJSONArray(0);
        for (int i = 0; i < userDrugJSONArray.length(); i++) {
            // Deletes run one at a time, so an exception partway through leaves the earlier
            // entries already removed and sends no OK code.
            systemDb.delete(new UserDrug(userDrugJSONArray.getString(i)), true);
        }
        Utils.sendOKCode(callback);
    }
}
