/*
 * Runs the plugin actions that need no server, each through a fresh CordovaHost: settings, page
 * data, the page log, app and device info, user drugs and alerts, and page events held until the
 * page is ready. Every test begins with onApplicationStartup answering INITIALIZE with code 4.
 * Each test ends with close, which waits for started jobs and destroys the activity. Refused input
 * is recognised by 1035 in the answer.
 */
package no.dordano.fkmobile.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import no.dordano.fkmobile.plugin.android.FKPluginHandler;
import no.dordano.fkmobile.plugin.android.JavaScriptBridge;
import no.dordano.fkmobile.plugin.android.db.SystemDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The jobs that need no server, each through the bridge of the running app. */
@RunWith(RobolectricTestRunner.class)
public class LocalJobsTest {

    private CordovaHost host;

    @Before
    public void start() throws Exception {
        // A null stream keeps the host from printing the exchange.
        host = new CordovaHost(null);
        host.call("onApplicationStartup", "[]", "{\"type\":\"INITIALIZE\",\"code\":4}");
    }

    @After
    public void stop() throws Exception {
        host.close();
    }

    @Test
    public void settingsAreSavedReadBackAndReset() throws Exception {
        // The setting goes from "15" to "45", which the next read must show.
        host.saveSettingsChanged("fgBgTimeinterval", "15", "45");
        host.call("getSettings", "[]", "\"fgBgTimeinterval\",\"value\":\"45\"");
        // An empty settings list is refused with 1035, and resetSettings brings back "15".
        host.call("saveSettings", "[\"[]\"]", "1035");
        host.call("resetSettings", "[]", "OK");
        host.call("getSettings", "[]", "\"fgBgTimeinterval\",\"value\":\"15\"");
    }

    @Test
    public void pageDataIsSavedAndLoadedInsideItsFolder() throws Exception {
        host.call("saveData", "[\"favourites\", {\"drugs\":[\"123456\"]}]", "OK");
        host.call("loadData", "[\"favourites\"]", "{\"drugs\":[\"123456\"]}");
        // A name that leads out of the data folder with "../" is refused with 1035, on save and on
        // load alike.
        host.call("saveData", "[\"../x\", {}]", "1035");
        host.call("loadData", "[\"../x\"]", "1035");
    }

    @Test
    public void pageLogLandsInThePluginLogFile() throws Exception {
        host.exec("FKMobilePlugin", "log", "[{\"level\":\"INFO\",\"type\":\"Page\",\"message\":\"hello from the page\"}]");
        File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logs/fk.log");
        String text = "";
        // The log is written later, so the file is reread up to 100 times, 50 ms apart (about 5
        // s), and counts as empty while it does not exist.
        for (int i = 0; i < 100 && !text.contains("Page: hello from the page"); i++) {
            host.settle(50);
            text = log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
        }
        assertTrue(text, text.contains("Page: hello from the page"));
    }

    @Test
    public void appInfoConnectionAndApplicationId() throws Exception {
        host.call("getAppInfo", "[]", "\"appId\":\"fkmobile\"");
        // The application id is the device id with "-fkmobile" appended; the connection check runs
        // against the connected cellular network the host sets up.
        host.call("getApplicationId", "[]", FKPluginHandler.getInstance().getDeviceInfo().id + "-fkmobile");
        host.call("checkInternetConnection", "[]", "{\"status\":1}");
    }

    @Test
    public void userDrugsAndAlertsAreStored() throws Exception {
        SystemDatabase db = FKPluginHandler.getInstance().getSystemDb();
        host.call("addUserDrug", "[[\"123456\", \"654321\"]]", "OK");
        host.call("removeUserDrug", "[[\"654321\"]]", "OK");
        assertTrue(db.isVarenummerExistInUserDrugs("123456"));
        assertFalse(db.isVarenummerExistInUserDrugs("654321"));
        // Alerts are stored per varenummer and varselId pair, here 123456 with V1.
        host.call("markAlerted", "[[{\"varselId\":\"V1\",\"varenummer\":\"123456\"}]]", "OK");
        assertTrue(db.isVarenummerVarselFkIdExistInAlertedDrugs("123456", "V1"));
    }

    @Test
    public void pageEventsWaitForAppReady() throws Exception {
        // Fired before onAppReady, the event yields no script; after it, the held event goes out
        // exactly once.
        JavaScriptBridge.fireEvent("varsel-db");
        host.settle(200);
        assertTrue(host.scripts.isEmpty());
        host.exec("FKMobilePlugin", "onAppReady", "[]");
        host.settle(200);
        assertEquals("[cordova.plugins.fkmobile.fireEvent(\"varsel-db\")]", host.scripts.toString());
    }
}
