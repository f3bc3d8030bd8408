/*
 * Cordova plugin with one action, "open", which takes the first argument as a URL and asks Android
 * to view it with an ACTION_VIEW intent. It reports success to the JavaScript callback, or an
 * error when no installed app handles the URL.
 */
package no.dortetor.openschemeurl;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class OpenSchemeUrl extends CordovaPlugin
{
	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException
	{
		// Returning false tells Cordova that any other action is not handled by this plugin.
		if (!action.equals("open")) return false;

		open(args.getString(0), callbackContext);

		return true;
	}

	private void open(String url, CallbackContext callbackContext)
	{
		try {
			Context context = this.cordova.getActivity().getApplicationContext();
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// NEW_TASK is required because the activity is started from the application context,
			// not from an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			callbackContext.success();
		}
		catch (ActivityNotFoundException e)
		{
			// No installed application handles this URL
			callbackContext.error(e.getMessage());
		}
	}
}
