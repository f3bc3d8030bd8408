/*
 * Runs batches of module database SELECT queries on one background thread and returns their rows
 * as JSON through each batch's callback. execute only queues a batch. start launches the worker,
 * which takes batches in arrival order and queries the database the registry gives for each
 * query's module. stop interrupts the worker and waits for it to end. A malformed database fails
 * the batch and also triggers full and manual update requests.
 */
package no.dordano.fkmobile.plugin.android.db;

import android.database.Cursor;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import no.dordano.fkmobile.plugin.android.FKPluginHandler;
import no.dordano.fkmobile.plugin.android.StartupCallback;
import no.dordano.fkmobile.plugin.android.util.Log;
import no.dordano.fkmobile.plugin.android.util.Utils;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class ModuleQueryExecutor {
    private static final String TAG = ModuleQueryExecutor.class.getSimpleName();

    private ModuleDatabaseRegistry databaseRegistry;

    /**
     * Starts with no context so executeBatch can call it before setStartupCallback runs;
     * setStartupCallback replaces the whole object.
     */
    private StartupCallback startupCallback = new StartupCallback(null);
    /**
     * Unbounded, so execute never blocks; batches left here after stop stay queued and run if
     * start is called again.
     */
    private BlockingQueue<QueryBatch> batches = new LinkedBlockingQueue<>();
    private ExecutorThread executor;


    public ModuleQueryExecutor(ModuleDatabaseRegistry databaseRegistry) {
        this.databaseRegistry = databaseRegistry;
    }

    public void setStartupCallback(CallbackContext cb) {
        startupCallback = new StartupCallback(cb);
    }

    public void execute(QueryBatch queries) {
        batches.add(queries);
    }

    public synchronized void start() {
        if (executor != null) {
            return;
        }

        executor = new ExecutorThread();
        executor.start();
    }

    /**
     * Blocks until the worker ends, which can mean waiting for its current batch, because the
     * interrupt is noticed at the loop test or while blocked in take.
     */
    public synchronized void stop() {
        if (executor == null) {
            return;
        }

        executor.interrupt();

        try {
            executor.join();
        } catch (InterruptedException e) {
            Log.warn(TAG, "Interrupted while waiting for executor thread to stop", e);
            Thread.currentThread().interrupt();
        }

        executor = null;
    }

    private class ExecutorThread extends Thread {
        public ExecutorThread() {
            super(ModuleQueryExecutor.class.getSimpleName() + "Thread");
        }

        @Override
        public void run() {
            Log.debug(TAG, "Executor thread started");

            try {
                // Checked once per batch, so an interrupt during a batch ends the loop after that
                // batch; an interrupt while take waits throws instead.
                while (!isInterrupted()) {
                    QueryBatch batch = batches.take();
                    executeBatch(batch);
                }
            } catch (InterruptedException e) {
                Log.debug(TAG, "Executor thread was interrupted");
                Thread.currentThread().interrupt();
            }

            Log.debug(TAG, "Executor thread stopped");
        }

        /**
         * Results hold one array per query, in batch order, each an array of row objects keyed by
         * column name, e.g. [[{"a":1}],[]] for one row then none. Any failing query abandons the
         * batch, so no partial results are sent.
         */
        private void executeBatch(QueryBatch batch) {
            // Tracks the query being run so the error message can name it.
            String sql = null;
            try {
                JSONArray results = new JSONArray();

                for (QueryBatch.Query query : batch.getQueries()) {
                    sql = query.getSql();
                    ModuleDatabase db = databaseRegistry.getDatabase(query.getModuleId());

                    try (Cursor cursor = db.executeSelect(sql, null)) {
                        JSONArray table = new JSONArray();

                        while (cursor.moveToNext()) {
                            JSONObject row = new JSONObject();

                            for (String column : cursor.getColumnNames()) {
                                int index = cursor.getColumnIndex(column);
                                int type = cursor.getType(index);
                                switch (type) {
                                    case Cursor.FIELD_TYPE_NULL:
                                        row.put(column, JSONObject.NULL);
                                        break;
                                    case Cursor.FIELD_TYPE_INTEGER:
                                        row.put(column, cursor.getLong(index));
                                        break;
                                    case Cursor.FIELD_TYPE_FLOAT:
                                        row.put(column, cursor.getDouble(index));
                                        break;
                                    case Cursor.FIELD_TYPE_STRING:
                                        row.put(column, cursor.getString(index));
                                        break;
                                    // Any other type, such as a blob, is logged and left out of
                                    // the row object.
                                    default:
                                        Log.warn(TAG, "Unsupported column type: {}", type);
                                        break;
                                }
                            }

                            table.put(row);
                        }

                        results.put(table);
                    } catch (Exception e) {
                        // Only a malformed-database error is rewrapped, carrying the module id for
                        // the recovery steps below; other errors propagate unchanged.
                        if (ModuleDatabase.isDatabaseMalformed(e)) {
                            throw new DatabaseMalformedException(query.getModuleId(), e.getMessage(), e);
                        }
                        throw e;
                    }
                }

                // Failures while delivering the result are not tied to a single query
                sql = null;
                batch.getCallback().success(results);
            } catch (DatabaseMalformedException e) {
                // Reports the error first, then requests a full update of that module and a manual
                // update through the startup callback.
                handleException(batch, sql, e);
                FKPluginHandler.getInstance().fullUpdateRequired(e.getModuleId());
                startupCallback.manualUpdateRequired();
            } catch (Exception e) {
                handleException(batch, sql, e);
            }
        }

        private void handleException(QueryBatch batch, String sql, Exception e) {
            Log.error(TAG, "Execute module database query failed: {}", sql, e);
            // For example "Query failed: no such table: t (SELECT * FROM t)", sent with error code
            // 0.
            Utils.sendError(String.format("Query failed: %s (%s)", e.getMessage(), sql), batch.getCallback(), 0);
        }
    }
}
