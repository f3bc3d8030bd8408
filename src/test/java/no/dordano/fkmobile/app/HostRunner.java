package no.dordano.fkmobile.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import no.dordano.fkmobile.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays a script of page calls and Android events against the app under Robolectric and prints
 * what comes back. Started by: mvn -B test -Dtest=HostRunner -Dscript=FILE (see the README).
 * Each line is "Service action [json args]", or an activity event: pause, resume, stop, destroy;
 * "wait MILLIS" waits longer for late messages. What Android does by itself: "jobs" runs the pending
 * scheduled jobs, "push {json}" delivers a push message with that data, "tap" taps the newest
 * notification, "token" refreshes the push token. "stub DIR" starts the stub server in-process on
 * port 8089 with the module data in DIR. Lines starting with '#' are comments.
 */
@RunWith(RobolectricTestRunner.class)
public class HostRunner {

    private static final long QUIET_MILLIS = 2000;
    private static final long MAX_MILLIS = 60000;

    @Test
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("script")));
        CordovaHost host = new CordovaHost(System.out);
        StubServer stub = null;
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] words = line.split("\\s+", 3);
            switch (words[0]) {
                case "pause":
                case "resume":
                case "stop":
                case "destroy":
                    host.lifecycle(words[0]);
                    break;
                case "wait":
                    host.settle(Long.parseLong(words[1]));
                    break;
                case "stub":
                    stub = new StubServer(new File(words[1]), 8089);
                    stub.start();
                    break;
                case "jobs":
                    host.runPendingJobs();
                    break;
                case "push":
                    host.deliverPush(new Gson().fromJson(line.substring(4), new TypeToken<Map<String, String>>() { }.getType()));
                    break;
                case "tap":
                    host.tapNewestNotification();
                    break;
                case "token":
                    host.refreshToken();
                    break;
                default:
                    host.exec(words[0], words[1], words.length > 2 ? words[2] : "[]");
            }
            settle(host);
        }
        if (stub != null) {
            stub.stop();
        }
    }

    private int shownNotifications;

    /** Waits until no message or script has come for a while, then prints new notifications and started activities. */
    private void settle(CordovaHost host) throws Exception {
        long end = System.currentTimeMillis() + MAX_MILLIS;
        int count = -1;
        while (count != host.messages.size() + host.scripts.size() && System.currentTimeMillis() < end) {
            count = host.messages.size() + host.scripts.size();
            host.settle(QUIET_MILLIS);
        }
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        for (Notification notification : notifications.subList(shownNotifications, notifications.size())) {
            System.out.println("  notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        shownNotifications = notifications.size();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("  started: " + intent);
        }
    }
}
