/*
 * Cordova callback for app start-up that always keeps the JavaScript callback open, adding init,
 * manual-update and notification replies to the download replies of UpdateCallback.
 */
package no.dordano.fkmobile.plugin.android;

import java.util.List;

import no.dordano.fkmobile.plugin.android.action.model.NotificationCallback;
import no.dordano.fkmobile.plugin.android.action.model.NotificationModuleResponse;
import no.dordano.fkmobile.plugin.android.action.model.SuccessCallback;
import no.dordano.fkmobile.plugin.android.util.Utils;

import org.apache.cordova.CallbackContext;

public class StartupCallback extends UpdateCallback
{
	public StartupCallback(CallbackContext callbackContext)
	{
		// keepCallback is true, so inherited error and success replies also leave the callback
		// open.
		super(callbackContext, true);
	}

	public void initError(String message, int errorCode)
	{
		if (callbackContext != null)
		{
			Utils.sendError(message, callbackContext, errorCode);
		}
	}

	public void initSuccess(int code)
	{
		SuccessCallback dataSuccess = new SuccessCallback(FKMobileConstants.INITIALIZATION_INIT_FINISHED, code);
		
		sendOK(dataSuccess, true);
	}

	public void manualUpdateRequired()
	{
		// Reuses the success shape with the manual-update type and code -1.
		SuccessCallback dataSuccess = new SuccessCallback(FKMobileConstants.MANUAL_UPDATE_REQUIRED, -1);
		
		sendOK(dataSuccess, true);
	}

	public void notification(int appState, List<NotificationModuleResponse> modules)
	{
		// Unlike initSuccess, this returns early when there is no callback context.
		if (callbackContext == null)
		{
			return;
		}
		
		NotificationCallback notificationData = new NotificationCallback();
		
		notificationData.type = FKMobileConstants.RESPONSE_DOWNLOAD_TYPE_NOTIFICATION;
		notificationData.moduleList = modules;
		notificationData.appState = appState;
		
		sendOK(notificationData, true);
	}
}
