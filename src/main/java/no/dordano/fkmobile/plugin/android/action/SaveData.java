/*
 * Writes a JSON object to a file in the user data directory, using the first argument as the file
 * name and the second as the content. It validates the name, creates the directory if it is
 * missing, refuses names that resolve outside that directory, and writes the object's text as
 * UTF-8. Each failure sends an error code and returns; only a completed write calls success.
 */
package no.dordano.fkmobile.plugin.android.action;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import no.dordano.fkmobile.plugin.android.FKMobileConstants;
import no.dordano.fkmobile.plugin.android.util.Log;
import no.dordano.fkmobile.plugin.android.util.Utils;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class SaveData extends ActionHandler {
    private static final String TAG = SaveData.class.getSimpleName();

    public SaveData() {
        super("saveData");
    }


    @Override
    protected void execute(final JSONArray args, final CallbackContext callback) throws Exception {
        String id = args.getString(0);
        // getJSONObject throws JSONException when the second argument is absent or is not a JSON
        // object.
        JSONObject jsonData = args.getJSONObject(1);

        if (Utils.isNullOrEmpty(id)) {
            Log.error(TAG, "id parameter is null or empty");
            Utils.sendError("id parameter is null or empty", callback, FKMobileConstants.ERROR_GIVEN_PARAMETER_IS_INVALID_OR_EMPTY);
            return;
        }
        if (jsonData == null) {
            Log.error(TAG, "jsonData parameter is required");
            Utils.sendError("jsonData parameter is required", callback, FKMobileConstants.ERROR_GIVEN_PARAMETER_IS_INVALID_OR_EMPTY);
            return;
        }

        File user_data = Utils.getUserDataDir();
        if (!user_data.exists()) {
            // mkdir creates only the last path segment; if a parent directory is missing too, it
            // returns false and this error branch runs.
            if (!user_data.mkdir()) {
                Log.error(TAG, "User_data folder is missing, creating the folder failed!");
                Utils.sendError("User_data folder is missing, creating the folder failed.!", callback, FKMobileConstants.ERROR_WHILE_SAVING_DATA);
                return;
            }
        }

        // id is resolved relative to user_data, so an id such as "../x" or a nested path must pass
        // the containment check next.
        File fileWithPath = new File(user_data, id);
        // Example: with user_data at /d/user_data, id "a.json" resolves to /d/user_data/a.json and
        // passes, while "../a.json" resolves to /d/a.json and is rejected.
        if (!isInsideDir(user_data, fileWithPath)) {
            Log.error(TAG, "id parameter is invalid: {}", id);
            Utils.sendError("id parameter is invalid", callback, FKMobileConstants.ERROR_GIVEN_PARAMETER_IS_INVALID_OR_EMPTY);
            return;
        }
        // FileOutputStream truncates an existing file, so its content is replaced rather than
        // appended; try-with-resources closes the writer on both paths.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(fileWithPath), StandardCharsets.UTF_8)) {
            writer.write(jsonData.toString());
        } catch (IOException e) {
            Log.error(TAG, "Saving the data failed to file {}", fileWithPath.getAbsoluteFile(), e);
            Utils.sendError("ERROR: saveData failure, data is null!", callback, FKMobileConstants.ERROR_WHILE_SAVING_DATA);
            return;
        }
        callback.success();
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first, and the
     * base gets a trailing separator. Example: base "/d/user_data/" rejects "/d/user_data2/x", and
     * id "." resolves to "/d/user_data", which lacks the separator and is rejected.
     * getCanonicalPath can throw IOException, which leaves execute.
     */
    private static boolean isInsideDir(final File dir, final File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }
}
