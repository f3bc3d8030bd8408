/*
 * Adds the varenummers given as a JSON array in the first argument to the user's drugs in the
 * system database, then replies OK.
 */
package no.dordano.fkmobile.plugin.android.action;

import no.dordano.fkmobile.plugin.android.db.SystemDatabase;
import no.dordano.fkmobile.plugin.android.entity.system.UserDrug;
import no.dordano.fkmobile.plugin.android.util.Utils;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public class AddUserDrug extends ActionHandler  {

    private SystemDatabase systemDb;

    public AddUserDrug(SystemDatabase systemDb) {
        super("addUserDrug");
        this.systemDb = systemDb;
    }

    @Override
    protected void execute(JSONArray args, CallbackContext callbackContext) throws Exception {
        JSONArray items = args.getJSONArray(0);
        for (int i=0; i < items.length(); i++) {
            String varenummer = items.getString(i);
            // Varenummers already present are skipped, so repeating a call inserts nothing new; an
            // empty array just replies OK.
            if (!systemDb.isVarenummerExistInUserDrugs(varenummer)) {
                systemDb.insert(new UserDrug(varenummer));
            }
        }
        Utils.sendOKCode(callbackContext);
    }
}
