/*
 * Pairs an ordered list of queries, each a module id and SQL text, with the Cordova callback that
 * receives the batch's combined result or its error; ModuleQueryExecutor runs the queries in list
 * order.
 */
package no.dordano.fkmobile.plugin.android.db;

import java.util.List;

import org.apache.cordova.CallbackContext;

public class QueryBatch {
    private List<Query> queries;
    private CallbackContext callback;

    public QueryBatch(List<Query> queries, CallbackContext callback) {
        this.queries = queries;
        this.callback = callback;
    }

    public List<Query> getQueries() {
        return queries;
    }

    public CallbackContext getCallback() {
        return callback;
    }

    public static class Query {
        private String moduleId;
        private String sql;

        public Query(String moduleId, String sql) {
            this.moduleId = moduleId;
            this.sql = sql;
        }

        public String getModuleId() {
            return moduleId;
        }

        public String getSql() {
            return sql;
        }
    }
}
