package no.dordano.fkmobile.app;

import static org.junit.Assert.assertNotNull;

import java.io.File;

import no.dordano.fkmobile.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The update and module jobs through the bridge, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {

    private StubServer stub;
    private CordovaHost host;
    private String startup;

    @Before
    public void start() throws Exception {
        stub = new StubServer(new File("stubs/data"), 8089);
        stub.start();
        host = new CordovaHost(System.out);
        startup = host.exec("FKMobilePlugin", "onApplicationStartup", "[]");
        assertNotNull(host.await(startup, "INITIALIZE", 10000));
    }

    @After
    public void stop() throws Exception {
        host.close();
        stub.stop();
    }

    private String call(String action, String args, String expected) throws Exception {
        String message = host.await(host.exec("FKMobilePlugin", action, args), expected, 30000);
        assertNotNull(action + " gave no " + expected + " in " + host.messages, message);
        return message;
    }

    @Test
    public void manualUpdateDownloadsInFullThenIncrementally() throws Exception {
        stub.setMaxModuleVersion("varsel", "1.0.0");
        call("manualUpdate", "[\"varsel\"]", "SUCCESS");
        stub.setMaxModuleVersion("varsel", null);
        call("manualUpdate", "[\"varsel\"]", "SUCCESS");
        call("executeDatabaseQuery", "[[{\"moduleId\":\"varsel\",\"query\":\"SELECT DB_VERSION FROM METADATA\"}]]", "1.0.1");
    }
}
