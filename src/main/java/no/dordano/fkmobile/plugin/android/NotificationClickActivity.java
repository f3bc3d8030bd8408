package no.dordano.fkmobile.plugin.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Started when a notification is tapped. It shows nothing: it hands the notification to
 * NotificationHelper once, brings the app's launch activity to the front and finishes.
 */
public class NotificationClickActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the first creation handles the tap; a re-created activity does not fire it again.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            NotificationHelper.processNotification(intent.getStringExtra(NotificationHelper.EXTRA_SOURCE),
                    intent.getBundleExtra(NotificationHelper.EXTRA_PUSH_NOTIFICATION));
        }

        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(launchIntent);
        }
        finish();
    }
}
