/*
 * Tests push handling through the running app: enabling and disabling registration, the
 * registration job's queue, the push id in the report documents, varsel messages in the foreground
 * and the background, taps on their notifications, and token refreshes. Registration runs as job 2
 * with an "action" extra of ENABLE, DISABLE or REFRESH. The tests run that job through the host
 * and then watch the stub's push devices and report documents. The page is marked ready before
 * every test, so events fired for it show up as scripts.
 */
package no.dordano.fkmobile.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.PersistableBundle;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.dordano.fkmobile.plugin.android.FKPluginHandler;
import no.dordano.fkmobile.plugin.android.PushNotificationRegistrator;
import no.dordano.fkmobile.plugin.android.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push registration, messages, taps and token refresh, with the stub as report server and push registry. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest extends StubHostTest {

    @Before
    public void pageReady() throws Exception {
        host.exec("FKMobilePlugin", "onAppReady", "[]");
    }

    private static String pushNotificationId() {
        // Becomes the token on enabling and "" on disabling.
        return FKPluginHandler.getInstance().getApplicationInfo().pushNotificationId;
    }

    /**
     * Enables notifications, runs the scheduled registration job and waits up to 10 s for the stub
     * to hold exactly one push device.
     */
    private void enable() throws Exception {
        host.call("setNotificationsEnabled", "[true, true]", "\"enabled\":true");
        host.runPendingJobs();
        assertTrue(host.until(() -> stub.getPushDevices().size() == 1, 10000));
    }

    private static Map<String, String> varsel(String id) {
        Map<String, String> data = new HashMap<>();
        data.put("type", "varsel");
        // Each message gets its own aerogear-push-id, which is later looked for in the stub's push
        // metrics.
        data.put("aerogear-push-id", id);
        data.put("varselFkId", "VARSEL-9");
        data.put("varselRevision", "1");
        data.put("varselTitle", "Tilbakekalling");
        data.put("varselVarenummers", "123456%7C654321");
        data.put("varselDrugs", "Ibux|Paracet");
        return data;
    }

    @Test
    public void enablingRegistersTheTokenAndDisablingUnregistersIt() throws Exception {
        // Notifications count as enabled here even before setNotificationsEnabled is called.
        host.call("isNotificationsEnabled", "[]", "\"enabled\":true");
        host.call("setNotificationsEnabled", "[true, true]", "\"enabled\":true");
        // Enabling only schedules job 2 with action ENABLE; the registration happens when the job
        // runs.
        assertEquals("ENABLE", pendingJobs().get(0).getExtras().getString("action"));
        assertEquals(2, pendingJobs().get(0).getId());
        host.runPendingJobs();
        assertTrue(host.until(() -> stub.getPushDevices().containsKey(FirebaseInstanceId.getInstance().getToken()), 10000));
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, pushNotificationId());
        assertTrue(stub.getReportDocuments("applications").toString().contains(token));

        host.call("setNotificationsEnabled", "[false, false]", "\"enabled\":false");
        // Disabling schedules a DISABLE job in turn, which removes the device from the stub and
        // clears the stored id to "".
        assertEquals("DISABLE", pendingJobs().get(0).getExtras().getString("action"));
        host.runPendingJobs();
        assertTrue(host.until(() -> stub.getPushDevices().isEmpty(), 10000));
        assertEquals("", pushNotificationId());
    }

    /** Starts a registration job with the plugin's job id and the action, as the system does; gives its parameters. */
    private static JobParameters start(JobService service, String action) throws Exception {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("action", action);
        JobParameters params = CordovaHost.jobParameters(new JobInfo.Builder(2, new ComponentName(RuntimeEnvironment.getApplication(),
                PushNotificationRegistrator.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setExtras(extras).build());
        service.onStartJob(params);
        return params;
    }

    @Test
    public void everyRegistrationJobFinishesWhenItsActionIsDroppedOrAnotherJobStops() throws Exception {
        enable();
        // The registrator's worker thread comes from a static field named thread, and its queue
        // from a field of the thread's class.
        Thread thread = (Thread) CordovaHost.field(PushNotificationRegistrator.class, "thread").get(null);
        List<JobService> jobs = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            jobs.add(Robolectric.setupService(PushNotificationRegistrator.class));
        }
        // once the enabling job is done, the running refresh waits for the queue's lock before it registers with AeroGear
        assertTrue(host.until(() -> thread.getState() == Thread.State.WAITING
                && Arrays.stream(thread.getStackTrace()).noneMatch(frame -> frame.getMethodName().equals("execute")), 10000));
        // Holding the queue's monitor keeps the worker BLOCKED inside register, so the four starts
        // below meet a worker that cannot take from the queue.
        synchronized (CordovaHost.field(thread.getClass(), "queue").get(thread)) {
            JobParameters running = start(jobs.get(0), "REFRESH");
            assertTrue(host.until(() -> thread.getState() == Thread.State.BLOCKED
                    && thread.getStackTrace()[0].getMethodName().equals("register"), 10000));
            start(jobs.get(1), "ENABLE");
            start(jobs.get(2), "DISABLE"); // replaces the queued ENABLE
            start(jobs.get(3), "DISABLE"); // dropped
            jobs.get(0).onStopJob(running);
        }
        // The replaced ENABLE and the dropped DISABLE are checked without polling, as already
        // finished; only the queued DISABLE needs the worker, and so a wait.
        assertTrue(shadowOf(jobs.get(1)).getIsJobFinished());
        assertTrue(shadowOf(jobs.get(3)).getIsJobFinished());
        assertTrue(host.until(() -> shadowOf(jobs.get(2)).getIsJobFinished(), 10000));
    }

    @Test
    public void registrationUpdatesAnApplicationDocumentWithoutPushId() throws Exception {
        enable();
        // the document as it stands when it was created before the app had a push id
        Map.Entry<String, JsonObject> app = stub.getReportDocuments("applications").entrySet().iterator().next();
        app.getValue().remove("pushNotificationId");
        // The document is written back without the field through the stub's HTTP bulk endpoint: an
        // index line naming the applications index and the document id, then the document, each
        // ended by a newline.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8089/mobile/report/_bulk").openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(("{\"index\":{\"_index\":\"applications\",\"_id\":\"" + app.getKey() + "\"}}\n"
                + app.getValue() + "\n").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, connection.getResponseCode());
        host.refreshToken();
        host.runPendingJobs();
        // After a token refresh and its job, registration must add pushNotificationId back to that
        // same document.
        assertTrue(host.until(() -> stub.getReportDocuments("applications").get(app.getKey()).has("pushNotificationId"), 10000));
    }

    @Test
    public void pendingRegistrationRunsAfterLeavingTheApp() throws Exception {
        host.call("setNotificationsEnabled", "[true, true]", "\"enabled\":true");
        host.lifecycle("pause");
        // The job is left pending across a pause and a resume; run afterwards, it still registers
        // one device.
        host.lifecycle("resume");
        host.runPendingJobs();
        assertTrue(host.until(() -> stub.getPushDevices().size() == 1, 10000));
    }

    @Test
    public void pushAnswerIsKeptWhenTheConfigFileChanges() throws Exception {
        host.call("setNotificationsEnabled", "[true, true]", "\"enabled\":true");
        host.close();
        // With the first host closed, the system database is opened directly and its stored config
        // checksum set to "older", so the next startup sees a changed config file.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Utils.getModuleDBFilePath("FK_SYSTEM_DB.db"), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE APP_INFO SET CONFIG_FILE_CHECKSUM = ?", new Object[] {"older"});
        db.close();
        host = new CordovaHost(null);
        host.call("onApplicationStartup", "[]", "INITIALIZE");
        assertEquals("1.0.0", FKPluginHandler.getInstance().getApplicationInfo().notificationAnswerVersion);
    }

    @Test
    public void startupWithPushEnabledSchedulesRegistration() throws Exception {
        host.call("setNotificationsEnabled", "[true, true]", "\"enabled\":true");
        // Cancelling every job leaves the ENABLE to come from onApplicationStartup alone.
        RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).cancelAll();
        host.call("onApplicationStartup", "[]", "INITIALIZE");
        assertEquals("ENABLE", pendingJobs().get(0).getExtras().getString("action"));
    }

    @Test
    public void varselInTheForegroundGoesToThePageAndOthersToANotificationThatOpensTheApp() throws Exception {
        enable();
        host.deliverPush(varsel("msg-1"));
        // AeroGear hands the message to the plugin on a thread of its own
        assertTrue(host.until(() -> !host.scripts.isEmpty(), 10000));
        // The page gets the varsel fields without type or aerogear-push-id, and both lists arrive
        // as two-element arrays although their separators differ.
        assertEquals("cordova.plugins.fkmobile.fireEvent(\"varsel-push\", {\"varselVarenummers\":[\"123456\",\"654321\"],"
                + "\"varselRevision\":\"1\",\"varselDrugs\":[\"Ibux\",\"Paracet\"],\"varselTitle\":\"Tilbakekalling\",\"varselFkId\":\"VARSEL-9\"})",
                host.scripts.get(0));
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // In the foreground the varsel goes only to the page, so no notification is shown.
        assertEquals(0, shadowOf(manager).size());

        host.lifecycle("pause");
        host.lifecycle("stop");
        host.deliverPush(varsel("msg-2"));
        // Once stopped, the same kind of message becomes one notification, and msg-2 shows up in
        // the stub's push metrics.
        assertTrue(host.until(() -> shadowOf(manager).size() == 1, 10000));
        assertTrue(host.until(() -> stub.getPushMetrics().contains("msg-2"), 10000));
        host.tapNewestNotification();
        // The tap passes the varsel to the page as a second varsel-push script and brings
        // MainActivity, the launch activity, to the front.
        assertEquals(2, host.scripts.size());
        assertTrue(host.scripts.get(1).startsWith("cordova.plugins.fkmobile.fireEvent(\"varsel-push\""));
        Intent front = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
    }

    @Test
    public void noNotificationWhilePushIsDisabled() throws Exception {
        host.lifecycle("pause");
        host.lifecycle("stop");
        host.deliverPush(varsel("msg-3"));
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Without enabling, no notification appears within 3 s, so until returns false.
        assertFalse(host.until(() -> shadowOf(manager).size() > 0, 3000));
    }

    @Test
    public void tokenRefreshRegistersTheNewToken() throws Exception {
        enable();
        String old = pushNotificationId();
        host.refreshToken();
        // A token refresh schedules a REFRESH job; running it replaces the stored id and registers
        // the new token with the stub.
        assertEquals("REFRESH", pendingJobs().get(0).getExtras().getString("action"));
        host.runPendingJobs();
        assertTrue(host.until(() -> !old.equals(pushNotificationId()), 10000));
        assertTrue(host.until(() -> stub.getPushDevices().containsKey(pushNotificationId()), 10000));
    }
}
