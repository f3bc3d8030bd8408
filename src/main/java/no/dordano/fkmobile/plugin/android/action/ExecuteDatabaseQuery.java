/*
 * Builds a batch of queries from the first argument and hands it, together with the callback, to
 * the module query executor; this class sends no reply itself.
 */
package no.dordano.fkmobile.plugin.android.action;

import android.os.Process;

import java.util.ArrayList;
import java.util.List;

import no.dordano.fkmobile.plugin.android.db.ModuleQueryExecutor;
import no.dordano.fkmobile.plugin.android.db.QueryBatch;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class ExecuteDatabaseQuery extends ActionHandler {

    private ModuleQueryExecutor executor;

    public ExecuteDatabaseQuery(ModuleQueryExecutor executor) {
        // Display priority is higher than the foreground default used by most actions.
        super("executeDatabaseQuery", Process.THREAD_PRIORITY_DISPLAY);
        this.executor = executor;
    }

    @Override
    protected void execute(JSONArray args, CallbackContext callbackContext) throws Exception {
        JSONArray queryArray = args.getJSONArray(0);
        if (queryArray.length() != 0) {
            List<QueryBatch.Query> list = new ArrayList<>(queryArray.length());
            for (int i = 0; i < queryArray.length(); i++) {
                // Each element must be an object with string keys moduleId and query; a missing
                // key throws a JSONException, which run reports.
                JSONObject queryJson = queryArray.getJSONObject(i);
                list.add(new QueryBatch.Query(queryJson.getString("moduleId"), queryJson.getString("query")));
            }
            executor.execute(new QueryBatch(list, callbackContext));
        } else {
            // An empty array is rejected here and becomes an error reply through run.
            throw new IllegalArgumentException("Query list is empty");
        }
    }
}
