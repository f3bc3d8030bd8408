/*
 * Requests a diagnostic package upload and answers success when the service returns true; when it
 * returns false, the caller gets a dedicated error code for an upload already in progress.
 */
package no.dordano.fkmobile.plugin.android.action;

import no.dordano.fkmobile.plugin.android.DiagnosticService;
import no.dordano.fkmobile.plugin.android.FKMobileConstants;
import no.dordano.fkmobile.plugin.android.util.Utils;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public class UploadDiagnostic extends ActionHandler {

    public UploadDiagnostic() {
        super("uploadDiagnostic");
    }


    @Override
    protected void execute(final JSONArray args, final CallbackContext callback) throws Exception {
        // The outcome depends only on the boolean the service returns; no arguments are read.
        if (DiagnosticService.getInstance().uploadDiagnosticPackage()) {
            callback.success();
        } else {
            Utils.sendError("Diagnostic uploading is in progress already", callback, FKMobileConstants.ERROR_DIAGNOSTIC_UPLOAD_IN_PROGRESS);
        }
    }
}
