/*
 * Runs the scheduled update at a lower thread priority. It opens the plugin handler, logs that the
 * task was called, and starts an automatic update only when the device has an internet connection.
 * Without a connection it only logs, and callbackContext is not used.
 */
package no.dordano.fkmobile.plugin.android.action;

import android.os.Process;

import no.dordano.fkmobile.plugin.android.DownloadLogService;
import no.dordano.fkmobile.plugin.android.FKPluginHandler;
import no.dordano.fkmobile.plugin.android.InternetService;
import no.dordano.fkmobile.plugin.android.Messages;
import no.dordano.fkmobile.plugin.android.entity.system.ResponseStatus;
import no.dordano.fkmobile.plugin.android.entity.system.UpdateType;
import no.dordano.fkmobile.plugin.android.util.Log;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public class AutomaticUpdate extends ActionHandler {

    private final static String TAG = AutomaticUpdate.class.getSimpleName();

    private FKPluginHandler fkPluginHandler;
    private DownloadLogService downloadLogService;

    public AutomaticUpdate(FKPluginHandler fkPluginHandler) {
        super("automaticUpdate", Process.THREAD_PRIORITY_LESS_FAVORABLE);
        this.fkPluginHandler = fkPluginHandler;
        this.downloadLogService = fkPluginHandler.getDownloadLogService();
    }

    @Override
    protected void execute(JSONArray args, CallbackContext callbackContext) throws Exception {
        try {
            // open and close bracket the whole action; close runs in finally even when the update
            // throws, and the exception still reaches run.
            fkPluginHandler.open();
            downloadLogService.insertLog(UpdateType.AUTOMATIC, ResponseStatus.OK, Messages.DOWNLOAD_TASK_CALLED_FOREGROUND);
            if (InternetService.getInstance().hasInternetConnection()) {
                fkPluginHandler.getUpdateEngine().automaticUpdate(callbackContext);
            } else {
                Log.debug(TAG, Messages.NO_INTERNETCONNECTION_FOR_DOWNLOAD);
                downloadLogService.insertLog(UpdateType.AUTOMATIC, ResponseStatus.OK, Messages.NO_INTERNETCONNECTION_FOR_DOWNLOAD);
            }
        } finally {
            fkPluginHandler.close();
        }
    }
}
