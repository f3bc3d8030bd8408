/*
 * Checks the OpenSchemeUrl action. An https URL that a registered activity resolves is opened with
 * an ACTION_VIEW intent and answered OK. A scheme that nothing resolves is answered with ERROR.
 */
package no.dordano.fkmobile.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OpenSchemeUrlTest {

    @Test
    public void opensUrlWithActionViewAndFailsWhenNothingHandlesIt() throws Exception {
        CordovaHost host = new CordovaHost(null);
        Application app = RuntimeEnvironment.getApplication();
        // With activity checking on, Robolectric makes startActivity fail for an intent that no
        // activity resolves, so starting one for nohandler: fails.
        shadowOf(app).checkActivities(true);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // The browser entry is registered for exactly this intent, so only this action and URL
        // resolve.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser);

        String opened = host.exec("OpenSchemeUrl", "open", "[\"https://example.org/\"]");
        assertNotNull(host.await(opened, "OK", 5000));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.org/", started.getDataString());

        String unknown = host.exec("OpenSchemeUrl", "open", "[\"nohandler:x\"]");
        assertNotNull(host.await(unknown, "ERROR", 5000));
        host.close();
    }
}
