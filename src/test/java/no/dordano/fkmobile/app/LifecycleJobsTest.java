/*
 * Drives the running app through pause, resume, stop and destroy, and through the scheduled
 * background update job, checking the version the system database holds for the varsel module.
 * Each test starts with modules at older versions, so an update has something to bring; varsel
 * ends at 1.0.1.
 */
package no.dordano.fkmobile.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.app.job.JobService;

import java.util.List;

import no.dordano.fkmobile.plugin.android.FKPluginHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The activity's lifecycle and the scheduled background update, with the stub as update server. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleJobsTest extends StubHostTest {

    @Before
    public void modulesAtOlderVersions() throws Exception {
        installModulesAtOlderVersions();
    }

    /**
     * Read afresh on each call, so the tests can poll it while an update runs.
     */
    private static String varselVersion() {
        return FKPluginHandler.getInstance().getSystemDb().getModule("varsel").dbVersion;
    }

    @Test
    public void pauseSchedulesResumeCancelsAndUpdatesStopLogsDestroyCloses() throws Exception {
        host.lifecycle("pause");
        // Pausing schedules job 1 to repeat every 15 * 60 * 1000 = 900000 ms.
        assertEquals(1, pendingJobs().get(0).getId());
        assertEquals(15 * 60 * 1000L, pendingJobs().get(0).getIntervalMillis());

        host.lifecycle("resume");
        // Resuming cancels that job and runs an update, whose startup message mentions
        // NOTIFICATION.
        assertTrue(pendingJobs().isEmpty());
        assertNotNull(host.await(startup, "NOTIFICATION", 30000));
        // The module version changes after that message, so it is polled for up to 10 s.
        assertTrue(host.until(() -> "1.0.1".equals(varselVersion()), 10000));
        // a second resume within 30 minutes starts no update
        int messages = host.messages.size();
        host.lifecycle("pause");
        host.lifecycle("resume");
        host.settle(1000);
        // An unchanged message count shows that the second resume sent nothing.
        assertEquals(messages, host.messages.size());

        host.lifecycle("pause");
        host.lifecycle("stop");
        // Once stopped, the action answers with APPLICATION_IN_BACKGROUND instead of logs.
        assertNotNull(host.await(host.exec("FKMobilePlugin", "getDownloadLogs", "[1, 5]"), "APPLICATION_IN_BACKGROUND", 10000));
        host.lifecycle("destroy");
        assertFalse(FKPluginHandler.getInstance().isOpened());
    }

    @Test
    public void backgroundJobUpdatesAnAutomaticModuleAndItsVarselNotificationOpensThePage() throws Exception {
        // The page is marked ready first so that the varsel-db event fired by the tap reaches it
        // as a script.
        host.exec("FKMobilePlugin", "onAppReady", "[]");
        assertNotNull(host.await(host.exec("FKMobilePlugin", "addUserDrug", "[[\"123456\"]]"), "OK", 10000));
        host.lifecycle("pause");
        host.lifecycle("stop");
        List<JobService> jobs = host.runPendingJobs();
        // The job finishes on its own thread, so the test waits up to 26 s for it.
        assertTrue(host.until(() -> shadowOf(jobs.get(0)).getIsJobFinished(), 26000));
        assertEquals("1.0.1", varselVersion());
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).size());
        host.tapNewestNotification();
        assertTrue(host.scripts.contains("cordova.plugins.fkmobile.fireEvent(\"varsel-db\")"));
    }

    @Test
    public void backgroundJobPassesOverADeactivatedAutomaticModule() throws Exception {
        host.call("setModuleUpdateType", "[\"legemidler\", 2]", "OK");
        host.call("deactivateModule", "[\"legemidler\"]", "OK");
        host.lifecycle("pause");
        host.lifecycle("stop");
        List<JobService> jobs = host.runPendingJobs();
        assertTrue(host.until(() -> shadowOf(jobs.get(0)).getIsJobFinished(), 26000));
        // Only varsel is checked: it still reaches 1.0.1 with legemidler set to update type 2 and
        // deactivated.
        assertEquals("1.0.1", varselVersion());
    }
}
