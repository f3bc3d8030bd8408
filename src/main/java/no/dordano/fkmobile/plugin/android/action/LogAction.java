/*
 * Forwards a log entry sent from the web layer to the native log. It reads level, type, message
 * and an optional stack trace from the first argument, builds one text, and picks the log call by
 * level name. For an unknown level name it logs a warning naming that level instead of the entry.
 */
package no.dordano.fkmobile.plugin.android.action;

import no.dordano.fkmobile.plugin.android.util.Log;
import no.dordano.fkmobile.plugin.android.util.Utils;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class LogAction extends ActionHandler {

    private static final String TAG = "Sencha";

    public LogAction() {
        super("log");
    }


    @Override
    protected void execute(final JSONArray args, final CallbackContext callback) throws Exception {
        JSONObject jsonLog = args.getJSONObject(0);
        String logLevel = jsonLog.getString("level");
        String logClass = jsonLog.getString("type");
        String message = jsonLog.getString("message");
        // opt returns null for a missing key, so an absent stack trace is skipped below; a
        // non-string value would make this cast throw ClassCastException.
        String stackTrace = (String) jsonLog.opt("stackTrace");
        // The text has the form "type: message", with the stack trace on a following line when
        // present; for example, type "Ext" and message "boom" give "Ext: boom".
        StringBuilder logMessage = new StringBuilder();
        logMessage.append(logClass);
        logMessage.append(": ");
        logMessage.append(message);
        if (!Utils.isNullOrEmpty(stackTrace)) {
            logMessage.append("\n");
            logMessage.append(stackTrace);
        }
        // Level names match exactly and case-sensitively, so "info" falls to the default branch.
        switch (logLevel) {
            case "INFO":
                Log.info(TAG, logMessage.toString());
                break;
            case "ERROR":
                Log.error(TAG, logMessage.toString());
                break;
            case "WARN":
                Log.warn(TAG, logMessage.toString());
                break;
            case "DEBUG":
                Log.error(TAG, logMessage.toString());
                //TODO implement debug level logging
                break;
            default:
                Log.warn(TAG, "Unsupported log level: {}", logLevel);
                break;
        }
    }
}
