/*
 * Runs each plugin action as a Runnable task. A subclass fixes its name and thread priority in the
 * constructor, init supplies the plugin, the call arguments and the Cordova callback, and run
 * executes the action. init must come before run, because run reads the fields init sets.
 */
package no.dordano.fkmobile.plugin.android.action;

import android.os.Process;

import no.dordano.fkmobile.plugin.android.FKMobilePlugin;
import no.dordano.fkmobile.plugin.android.util.Log;
import no.dordano.fkmobile.plugin.android.util.Utils;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

/**
 * Base class for actions.
 */
public abstract class ActionHandler implements Runnable {

    private final static String TAG = ActionHandler.class.getSimpleName();

    protected FKMobilePlugin plugin;

    private String name;

    private final int priority;

    private JSONArray args;

    private CallbackContext callbackContext;

    protected ActionHandler(String name) {
        // Defaults to foreground thread priority.
        this(name, Process.THREAD_PRIORITY_FOREGROUND);
    }

    protected ActionHandler(String name, int priority) {
        this.name = name;
        this.priority = priority;
    }

    public final void init(FKMobilePlugin plugin, JSONArray args, CallbackContext callbackContext) {
        this.plugin = plugin;
        this.args = args;
        this.callbackContext = callbackContext;
    }

    @Override
    public final void run() {
        // The priority is set on whichever thread calls run and stays set on it afterwards.
        Process.setThreadPriority(priority);
        Log.debug(TAG, "Action {} called", name);
        try {
            execute(args, callbackContext);
        } catch (Exception e) {
            // Any exception from execute is logged and answered on the callback with its message
            // and the code from Utils.errorCode, so subclasses can throw instead of replying
            // themselves.
            Log.error(TAG, "Action {} failed", name, e);
            Utils.sendError(e.getMessage(), callbackContext, Utils.errorCode(e));
        }
    }

    protected abstract void execute(JSONArray args, CallbackContext callbackContext) throws Exception;

}
