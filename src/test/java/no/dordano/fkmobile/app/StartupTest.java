package no.dordano.fkmobile.app;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void freshInstallStartsAndAnswersSettings() throws Exception {
        CordovaHost host = new CordovaHost(System.out);
        String startup = host.exec("FKMobilePlugin", "onApplicationStartup", "[]");
        assertNotNull(host.await(startup, "{\"type\":\"INITIALIZE\",\"code\":4}", 10000));
        String settings = host.exec("FKMobilePlugin", "getSettings", "[]");
        assertNotNull(host.await(settings, "\"serverUrl\"", 10000));
        host.close();
    }
}
