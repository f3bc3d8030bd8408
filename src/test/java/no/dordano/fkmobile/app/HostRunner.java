package no.dordano.fkmobile.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays a script of page calls and Android events against the app under Robolectric and prints
 * what comes back. Started by: mvn -B test -Dtest=HostRunner -Dscript=FILE (see the README).
 * Each line is "Service action [json args]", or an activity event: pause, resume, stop, destroy;
 * "wait MILLIS" waits longer for late messages. Lines starting with '#' are comments.
 */
@RunWith(RobolectricTestRunner.class)
public class HostRunner {

    private static final long QUIET_MILLIS = 2000;
    private static final long MAX_MILLIS = 60000;

    @Test
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("script")));
        CordovaHost host = new CordovaHost(System.out);
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] words = line.split("\\s+", 3);
            switch (words[0]) {
                case "pause":
                    System.out.println("> pause");
                    host.controller.pause();
                    break;
                case "resume":
                    System.out.println("> resume");
                    host.controller.resume();
                    break;
                case "stop":
                    System.out.println("> stop");
                    host.controller.stop();
                    break;
                case "destroy":
                    System.out.println("> destroy");
                    host.controller.destroy();
                    break;
                case "wait":
                    host.settle(Long.parseLong(words[1]));
                    break;
                default:
                    host.exec(words[0], words[1], words.length > 2 ? words[2] : "[]");
            }
            settle(host);
        }
    }

    /** Waits until no message or script has come for a while. */
    private static void settle(CordovaHost host) throws Exception {
        long end = System.currentTimeMillis() + MAX_MILLIS;
        int count = -1;
        while (count != host.messages.size() + host.scripts.size() && System.currentTimeMillis() < end) {
            count = host.messages.size() + host.scripts.size();
            host.settle(QUIET_MILLIS);
        }
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("  started: " + intent);
        }
    }
}
