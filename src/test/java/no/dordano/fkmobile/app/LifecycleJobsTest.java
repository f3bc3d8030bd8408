package no.dordano.fkmobile.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;

import java.io.File;
import java.util.List;

import no.dordano.fkmobile.plugin.android.FKPluginHandler;
import no.dordano.fkmobile.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The activity's lifecycle and the scheduled background update, with the stub as update server. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleJobsTest {

    private StubServer stub;
    private CordovaHost host;
    private String startup;

    @Before
    public void start() throws Exception {
        stub = new StubServer(new File("stubs/data"), 8089);
        stub.start();
        host = new CordovaHost(null);
        startup = host.exec("FKMobilePlugin", "onApplicationStartup", "[]");
        assertNotNull(host.await(startup, "INITIALIZE", 10000));
        // both modules in at older versions, so that newer ones wait on the server
        stub.setMaxModuleVersion("varsel", "1.0.0");
        stub.setMaxModuleVersion("legemidler", "2.3.0");
        assertNotNull(host.await(host.exec("FKMobilePlugin", "manualUpdate", "[]"), "SUCCESS", 30000));
        stub.setMaxModuleVersion("varsel", null);
        stub.setMaxModuleVersion("legemidler", null);
    }

    @After
    public void stop() throws Exception {
        host.close();
        stub.stop();
    }

    private static List<JobInfo> pendingJobs() {
        return RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getAllPendingJobs();
    }

    private static String varselVersion() {
        return FKPluginHandler.getInstance().getSystemDb().getModule("varsel").dbVersion;
    }

    @Test
    public void pauseSchedulesResumeCancelsAndUpdatesStopLogsDestroyCloses() throws Exception {
        host.lifecycle("pause");
        assertEquals(1, pendingJobs().get(0).getId());
        assertEquals(15 * 60 * 1000L, pendingJobs().get(0).getIntervalMillis());

        host.lifecycle("resume");
        assertTrue(pendingJobs().isEmpty());
        assertNotNull(host.await(startup, "NOTIFICATION", 30000));
        assertTrue(host.until(() -> "1.0.1".equals(varselVersion()), 10000));
        // a second resume within 30 minutes starts no update
        int messages = host.messages.size();
        host.lifecycle("pause");
        host.lifecycle("resume");
        host.settle(1000);
        assertEquals(messages, host.messages.size());

        host.lifecycle("pause");
        host.lifecycle("stop");
        assertNotNull(host.await(host.exec("FKMobilePlugin", "getDownloadLogs", "[1, 5]"), "APPLICATION_IN_BACKGROUND", 10000));
        host.lifecycle("destroy");
        assertFalse(FKPluginHandler.getInstance().isOpened());
    }

    @Test
    public void backgroundJobUpdatesAnAutomaticModuleAndItsVarselNotificationOpensThePage() throws Exception {
        host.exec("FKMobilePlugin", "onAppReady", "[]");
        assertNotNull(host.await(host.exec("FKMobilePlugin", "addUserDrug", "[[\"123456\"]]"), "OK", 10000));
        host.lifecycle("pause");
        host.lifecycle("stop");
        List<JobService> jobs = host.runPendingJobs();
        assertTrue(host.until(() -> shadowOf(jobs.get(0)).getIsJobFinished(), 26000));
        assertEquals("1.0.1", varselVersion());
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).size());
        host.tapNewestNotification();
        assertTrue(host.scripts.contains("cordova.plugins.fkmobile.fireEvent(\"varsel-db\")"));
    }
}
