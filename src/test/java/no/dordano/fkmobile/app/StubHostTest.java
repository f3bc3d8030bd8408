package no.dordano.fkmobile.app;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;

import java.io.File;
import java.util.List;

import no.dordano.fkmobile.stub.StubServer;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Starts the stub server with its sample data and the app, whose start-up callback is kept. */
public abstract class StubHostTest {

    protected StubServer stub;
    protected CordovaHost host;
    protected String startup;

    @Before
    public void startStubAndApp() throws Exception {
        stub = new StubServer(new File("stubs/data"), 8089);
        stub.start();
        host = new CordovaHost(null);
        startup = host.exec("FKMobilePlugin", "onApplicationStartup", "[]");
        Assert.assertNotNull(host.await(startup, "INITIALIZE", 10000));
    }

    /** Both modules downloaded at older versions, so that newer ones wait on the server. */
    protected void installModulesAtOlderVersions() throws Exception {
        stub.setMaxModuleVersion("varsel", "1.0.0");
        stub.setMaxModuleVersion("legemidler", "2.3.0");
        host.call("manualUpdate", "[]", "SUCCESS");
        stub.setMaxModuleVersion("varsel", null);
        stub.setMaxModuleVersion("legemidler", null);
    }

    protected static List<JobInfo> pendingJobs() {
        return RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getAllPendingJobs();
    }

    @After
    public void stopAppAndStub() throws Exception {
        host.close();
        stub.stop();
    }
}
