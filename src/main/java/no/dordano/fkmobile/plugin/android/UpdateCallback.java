/*
 * Turns update events into JSON replies on a Cordova CallbackContext: error, success, start and
 * per-module progress, each tagged with a type constant. Each public method does nothing when the
 * context is null. OK replies go through sendOK, which logs serialization failures instead of
 * throwing them.
 */
package no.dordano.fkmobile.plugin.android;

import java.util.List;

import no.dordano.fkmobile.plugin.android.action.model.DownloadStartModel;
import no.dordano.fkmobile.plugin.android.action.model.DownloadSuccessCallback;
import no.dordano.fkmobile.plugin.android.action.model.DownloadSuccessCallbackInside;
import no.dordano.fkmobile.plugin.android.action.model.ProgressCallback;
import no.dordano.fkmobile.plugin.android.action.model.ProgressModuleResponse;
import no.dordano.fkmobile.plugin.android.util.Log;
import no.dordano.fkmobile.plugin.android.util.MsgPair;
import no.dordano.fkmobile.plugin.android.util.Utils;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;

public class UpdateCallback
{
	private static final String TAG = UpdateCallback.class.getSimpleName();

	protected final CallbackContext callbackContext;
	
	/**
	 * Used only by error and success; start and progress always pass true.
	 */
	private boolean keepCallback;

	public UpdateCallback(CallbackContext callbackContext, boolean keepCallback)
	{
		this.callbackContext = callbackContext;
		this.keepCallback = keepCallback;
	}

	public void error(MsgPair message, int errorCode)
	{
		if (callbackContext != null)
		{
			Utils.sendError(message.message, callbackContext, keepCallback, errorCode);
		}
	}

	public void success(int code, boolean isDownload)
	{
		if (callbackContext == null)
		{
			return;
		}

		// Example: success(3, true) sends type RESPONSE_DOWNLOAD_TYPE_SUCCESS wrapping code 3 and
		// isDownload true.
		DownloadSuccessCallback dataSuccess = new DownloadSuccessCallback(FKMobileConstants.RESPONSE_DOWNLOAD_TYPE_SUCCESS,
				new DownloadSuccessCallbackInside(code, isDownload));

		sendOK(dataSuccess, keepCallback);
	}

	public void start(int updateType, List<ProgressModuleResponse> updateModules)
	{
		if (callbackContext == null)
		{
			return;
		}

		DownloadStartModel startData = new DownloadStartModel();

		startData.type = FKMobileConstants.RESPONSE_DOWNLOAD_TYPE_START;
		startData.updateType = updateType;
		startData.updatingModules = updateModules;

		sendOK(startData, true);
	}

	public void progress(String name, Long size, int type)
	{
		if (callbackContext == null)
		{
			return;
		}

		ProgressCallback progressData = new ProgressCallback();

		progressData.type = FKMobileConstants.RESPONSE_DOWNLOAD_TYPE_PROGRESS;

		ProgressModuleResponse pmr = new ProgressModuleResponse();

		// Each progress reply carries one module's name, size (a Long that may be null) and type.
		pmr.name = name;
		pmr.size = size;
		pmr.type = type;

		progressData.progressStatus = pmr;
		sendOK(progressData, true);
	}
	
	/**
	 * Protected so subclasses can send their own models; a JSONException is logged and swallowed,
	 * so callers get no signal of failure.
	 */
	protected void sendOK(Object data, boolean keepCallback)
	{
		try
		{
			Utils.sendOK(data, callbackContext, keepCallback);
		}
		catch (JSONException e)
		{
			Log.error(TAG, "Callback failure", e);
		}
	}
}
