/*
 * Records which alerts have been marked. The first argument is an array of objects, each with a
 * varselId and an optional varenummer. Each pair not already stored is inserted into the system
 * database, and one OK code is sent after the whole array is processed.
 */
package no.dordano.fkmobile.plugin.android.action;

import no.dordano.fkmobile.plugin.android.db.SystemDatabase;
import no.dordano.fkmobile.plugin.android.entity.system.AlertedDrug;
import no.dordano.fkmobile.plugin.android.util.Utils;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class MarkAlerted extends ActionHandler {
    private SystemDatabase systemDb;

    public MarkAlerted(final SystemDatabase systemDb) {
        super("markAlerted");
        this.systemDb = systemDb;
    }


    @Override
    protected void execute(final JSONArray args, final CallbackContext callback) throws Exception {
        JSONArray alertedDrugJSONArray = args.getJSONArray(0);
        for (int i = 0; i < alertedDrugJSONArray.length(); i++) {
            JSONObject alertedDrugJSON = alertedDrugJSONArray.getJSONObject(i);

            // varselId is required; getString throws JSONException if it is absent, and entries
            // earlier in the array stay inserted.
            String varselId = alertedDrugJSON.getString("varselId");
            // The null fallback keeps a missing varenummer as null, and the pair is still checked
            // and stored with that null.
            String varenummer = alertedDrugJSON.optString("varenummer", null);

            // The existence check means a pair sent twice is stored only once.
            if (!systemDb.isVarenummerVarselFkIdExistInAlertedDrugs(varenummer, varselId)) {
                systemDb.insert(new AlertedDrug(varenummer, varselId));
            }
        }
        Utils.sendOKCode(callback);
    }
}
