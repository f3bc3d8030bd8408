/*
 * Reports whether the user allows notifications for this app. It asks NotificationManagerCompat,
 * using the context from ContextProvider, and sends the answer in an
 * IsNotificationsEnabledResponse.
 */
package no.dordano.fkmobile.plugin.android.action;

import android.support.v4.app.NotificationManagerCompat;

import no.dordano.fkmobile.plugin.android.ContextProvider;
import no.dordano.fkmobile.plugin.android.action.model.IsNotificationsEnabledResponse;
import no.dordano.fkmobile.plugin.android.util.Utils;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public class IsNotificationsEnabled extends ActionHandler {

	/**
	 * Constructor call super.
	 */
	public IsNotificationsEnabled() {
		// Callers must use this exact name, which starts with a capital I, unlike the names of the
		// other actions.
		super("IsNotificationsEnabled");
	}

	@Override
	protected void execute(JSONArray jsonArgs, CallbackContext callbackContext) throws Exception {
		NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(ContextProvider.getContext());
		Utils.sendOK(new IsNotificationsEnabledResponse(notificationManagerCompat.areNotificationsEnabled()), callbackContext);

	}

}
