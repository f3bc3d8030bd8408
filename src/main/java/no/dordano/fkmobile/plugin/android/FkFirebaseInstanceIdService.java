/*
 * On a Firebase token refresh, registers this service as context if none is set and syncs push
 * notification data with the report server.
 */
package no.dordano.fkmobile.plugin.android;

import com.google.firebase.iid.FirebaseInstanceIdService;

import no.dordano.fkmobile.plugin.android.util.Log;

public class FkFirebaseInstanceIdService extends FirebaseInstanceIdService
{
    private static final String TAG = FkFirebaseInstanceIdService.class.getSimpleName();

    @Override
    public void onTokenRefresh()
    {
        Log.info(TAG, "Push notification token refreshed");

        ContextProvider.setContextIfAbsent(this);

        PushNotificationHandler.syncWithReportServer();
    }
}
