/*
 * Loads a JSON object that was stored under an id given as the first argument. It first looks for
 * a file of that name in the user data directory, then falls back to a "files" subdirectory of the
 * app's files directory. Each candidate must resolve, after canonicalisation, inside its base
 * directory, which rejects ids such as "../x". When neither file exists, an empty JSON object is
 * sent. The file is read as UTF-8 and parsed, and read failures are reported with error code 1081.
 */
package no.dordano.fkmobile.plugin.android.action;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import no.dordano.fkmobile.plugin.android.ContextProvider;
import no.dordano.fkmobile.plugin.android.FKMobileConstants;
import no.dordano.fkmobile.plugin.android.util.Log;
import no.dordano.fkmobile.plugin.android.util.Utils;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoadData extends ActionHandler {

	private static final String TAG = "LoadData";

	/**
	 * Constructor call super.
	 */
	public LoadData() {
		super("loadData");
	}

	@Override
	protected void execute(JSONArray jsonArgs, CallbackContext callbackContext) throws Exception {

		String id = jsonArgs.getString(0);
		if (Utils.isNullOrEmpty(id)) {
			String error = "ERROR: saveData failure, id parameter is null or empty!";
			Log.error(TAG, "Id parameter is empty");
			Utils.sendError(error, callbackContext, FKMobileConstants.ERROR_GIVEN_PARAMETER_IS_INVALID_OR_EMPTY);
			return;
		}
		File dataFile = new File(Utils.getUserDataDir(), id);
		// Using "." as the base makes the canonical path of the directory itself; an id like
		// "../other" resolves outside it and is rejected before any file access.
		if (!isInside(new File(Utils.getUserDataDir(), "."), dataFile)) {
			String error = "ERROR: loadData failure, id parameter is not a valid file name!";
			Log.error(TAG, "Id parameter is not a valid file name");
			Utils.sendError(error, callbackContext, FKMobileConstants.ERROR_GIVEN_PARAMETER_IS_INVALID_OR_EMPTY);
			return;
		}
		if (!dataFile.exists()) {
			File filesDir = new File(ContextProvider.getContext().getFilesDir(), "files");
			dataFile = new File(filesDir, id);
			// In the fallback, an id that leads outside filesDir gets the same empty-object answer
			// as a missing file, not an error.
			if (!isInside(filesDir, dataFile) || !dataFile.exists()) {
				// no stored data yet: answer with an empty object
				callbackContext.success(new JSONObject());
				return;
			}
		}
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8))) {
			StringBuilder sb = new StringBuilder();
			String line;
			// readLine drops the line breaks, so the lines are joined directly; JSON allows
			// whitespace between tokens, so this does not change the parsed object.
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			// Text that is not a JSON object throws a parse exception, which is not an
			// IOException, so it leaves execute instead of producing the 1081 error.
			callbackContext.success(new JSONObject(sb.toString()));
		} catch (IOException e) {
			Log.error(TAG, "Loading the data failed from file {}", dataFile.getAbsoluteFile(), e);
			String error = "ERROR:  Loading the data failed from file!";
			Utils.sendError(error, callbackContext, 1081);
		}

	}

	/**
	 * Both paths are canonicalised, so "." and ".." segments and symbolic links are resolved
	 * before the prefix check; getCanonicalPath can throw IOException, which propagates to the
	 * caller.
	 */
	private static boolean isInside(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		// The trailing separator keeps a sibling such as "/data/userX" from matching the base
		// "/data/user" by prefix alone.
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

}
