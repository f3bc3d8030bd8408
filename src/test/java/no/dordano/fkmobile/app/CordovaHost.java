package no.dordano.fkmobile.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.Process;
import android.provider.Settings;
import android.webkit.WebView;

import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import no.dordano.fkmobile.plugin.android.FkFirebaseInstanceIdService;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.jboss.aerogear.android.unifiedpush.fcm.AeroGearFCMMessageReceiver;
import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app's MainActivity inside the real Cordova host under Robolectric and talks to it
 * through Cordova's own bridge, as cordova.js does. Every message a callback receives is kept as
 * "callbackId status keep payload", every script sent to the page as its JavaScript text.
 */
public class CordovaHost {

    public final ActivityController<MainActivity> controller;
    public final List<String> messages = new ArrayList<>();
    public final List<String> scripts = new ArrayList<>();
    private final List<JobService> startedJobs = new ArrayList<>();

    private final PrintStream out;
    private final ShadowWebView webView;
    private final ExposedJsApi api;
    private final int secret;
    private String lastUrl;
    private int callbacks;

    /** Gives the device what a phone has (an ANDROID_ID, a cellular network, free storage), starts MainActivity and opens the bridge. */
    public CordovaHost(PrintStream out) throws Exception {
        this.out = out;
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 500_000, 500_000);

        importance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // MainActivity is the app's launch activity, as in the app's manifest
        ComponentName main = new ComponentName(context, MainActivity.class);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, launcher);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        CordovaWebView appView = (CordovaWebView) field(CordovaActivity.class, "appView").get(controller.get());
        WebView view = (WebView) appView.getView();
        webView = shadowOf(view);
        lastUrl = webView.getLastLoadedUrl();
        api = (ExposedJsApi) webView.getJavascriptInterface("_cordovaNative");
        CordovaBridge bridge = (CordovaBridge) field(SystemWebViewEngine.class, "bridge").get(appView.getEngine());
        secret = Integer.parseInt(bridge.promptOnJsPrompt("file:///android_asset/www/index.html", "", "gap_init:0"));
    }

    /** Calls an action as cordova.exec does; returns the callback id. */
    public String exec(String service, String action, String argsJson) throws Exception {
        String callbackId = service + (++callbacks);
        if (out != null) {
            out.println("> " + service + "." + action + " " + argsJson + "  [" + callbackId + "]");
        }
        decode(api.exec(secret, service, action, callbackId, argsJson));
        return callbackId;
    }

    /** Runs the main looper and collects messages until one matches or the time is up. */
    public String await(Predicate<String> match, long millis) throws Exception {
        int[] seen = {0};
        String[] found = {null};
        until(() -> {
            for (; seen[0] < messages.size() && found[0] == null; seen[0]++) {
                if (match.test(messages.get(seen[0]))) {
                    found[0] = messages.get(seen[0]);
                }
            }
            return found[0] != null;
        }, millis);
        return found[0];
    }

    /** Calls a plugin action and returns its first message containing the expected part, failing without one. */
    public String call(String action, String argsJson, String expected) throws Exception {
        String message = await(exec("FKMobilePlugin", action, argsJson), expected, 30000);
        Assert.assertNotNull(action + " gave no " + expected + " in " + messages, message);
        return message;
    }

    /** Saves the settings as getSettings gives them, with values changed: key, old value, new value, ... */
    public void saveSettingsChanged(String... keyOldNew) throws Exception {
        String settings = call("getSettings", "[]", keyOldNew[0]);
        String changed = settings.substring(settings.indexOf('['));
        for (int i = 0; i < keyOldNew.length; i += 3) {
            String key = "\"" + keyOldNew[i] + "\",\"value\":\"";
            // the page's JSON writes "/" as "\/"
            changed = changed.replace(key + keyOldNew[i + 1].replace("/", "\\/") + "\"", key + keyOldNew[i + 2] + "\"");
        }
        call("saveSettings", new org.json.JSONArray().put(changed).toString(), "OK");
    }

    /** The first message for a callback whose text contains the given part. */
    public String await(String callbackId, String part, long millis) throws Exception {
        return await(m -> m.startsWith(callbackId + " ") && m.contains(part), millis);
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public boolean until(BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** Runs the main looper and collects messages for the given time. */
    public void settle(long millis) throws Exception {
        await(m -> false, millis);
    }

    /** Runs the posted tasks of the main looper one by one, recording each script sent to the page. */
    public void pump() throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!looper.isIdle()) {
            looper.runOneTask();
            recordScript();
        }
        recordScript();
        String encoded;
        while ((encoded = api.retrieveJsMessages(secret, false)) != null) {
            decode(encoded);
        }
    }

    private void recordScript() {
        String url = webView.getLastLoadedUrl();
        // Each loadUrl makes a new string, so identity tells a repeated script apart.
        if (url != lastUrl && url != null && url.startsWith("javascript:")) {
            scripts.add(url.substring("javascript:".length()));
            if (out != null) {
                out.println("  page: " + scripts.get(scripts.size() - 1));
            }
        }
        lastUrl = url;
    }

    /** Splits Cordova's packed messages ("LEN MSG" each, a trailing '*' when more wait). */
    private void decode(String encoded) {
        if (encoded == null) {
            return;
        }
        int i = 0;
        while (i < encoded.length() && encoded.charAt(i) != '*') {
            int space = encoded.indexOf(' ', i);
            int length = Integer.parseInt(encoded.substring(i, space));
            String message = encoded.substring(space + 1, space + 1 + length);
            i = space + 1 + length;
            if (message.charAt(0) == 'J') {
                continue;
            }
            // e.g. "S01 FKMobilePlugin1 s..." : success/failure, keep callback, status, id, payload
            String[] parts = message.split(" ", 3);
            String payload = parts[2].isEmpty() ? "" : parts[2].charAt(0) == 's' ? parts[2].substring(1) : parts[2];
            String line = parts[1] + " " + (parts[0].charAt(0) == 'S' ? "OK" : "ERROR")
                    + (parts[0].charAt(1) == '1' ? " keep " : " ") + payload;
            messages.add(line);
            if (out != null) {
                out.println("  " + line);
            }
        }
    }

    /** An activity event as Android sends it: pause, resume, stop or destroy; the process importance follows. */
    public void lifecycle(String event) throws Exception {
        if (out != null) {
            out.println("> " + event);
        }
        switch (event) {
            case "pause": controller.pause(); break;
            case "resume": controller.resume(); importance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND); break;
            case "stop": controller.stop(); importance(RunningAppProcessInfo.IMPORTANCE_CACHED); break;
            case "destroy": controller.destroy(); break;
            default: throw new IllegalArgumentException(event);
        }
        pump();
    }

    private static void importance(int importance) {
        RunningAppProcessInfo process = new RunningAppProcessInfo("no.dordano.fkmobile.app", Process.myPid(), null);
        process.importance = importance;
        ActivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
        shadowOf(manager).setProcesses(Collections.singletonList(process));
    }

    /** Runs the JobScheduler's pending jobs as the system does: each declared JobService started with the job's extras. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<JobService> runPendingJobs() throws Exception {
        List<JobService> started = new ArrayList<>();
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (!job.isPeriodic()) {
                scheduler.cancel(job.getId());
            }
            if (out != null) {
                out.println("  job " + job.getId() + ": " + job.getService().getShortClassName() + " " + job.getExtras());
            }
            JobService service = (JobService) Robolectric.setupService((Class) Class.forName(job.getService().getClassName()));
            service.onStartJob(jobParameters(job));
            started.add(service);
            startedJobs.add(service);
        }
        return started;
    }

    /** JobParameters for a job, through its hidden constructor (the first int is the job id). */
    static JobParameters jobParameters(JobInfo job) throws Exception {
        Constructor<?> constructor = JobParameters.class.getDeclaredConstructors()[0];
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
            if (c.getParameterCount() > constructor.getParameterCount()) {
                constructor = c;
            }
        }
        Class<?>[] types = constructor.getParameterTypes();
        Object[] values = new Object[types.length];
        boolean idSet = false;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == int.class) {
                values[i] = idSet ? 0 : job.getId();
                idSet = true;
            } else if (types[i] == boolean.class) {
                values[i] = false;
            } else if (types[i] == PersistableBundle.class) {
                values[i] = job.getExtras();
            } else if (types[i] == Bundle.class) {
                values[i] = new Bundle();
            }
        }
        constructor.setAccessible(true);
        return (JobParameters) constructor.newInstance(values);
    }

    /** Delivers a push message as Firebase does, to AeroGear's receiver service. */
    public void deliverPush(Map<String, String> data) throws Exception {
        if (out != null) {
            out.println("> push " + data);
        }
        Robolectric.setupService(AeroGearFCMMessageReceiver.class).onMessageReceived(new RemoteMessage(data));
        pump();
    }

    /** Taps the newest notification: its content intent starts its activity. */
    public void tapNewestNotification() throws Exception {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        Notification notification = notifications.get(notifications.size() - 1);
        if (out != null) {
            out.println("> tap notification \"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + "\"");
        }
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        pump();
    }

    /** A new push token, as Firebase hands it out, announced to the declared token service. */
    public void refreshToken() throws Exception {
        if (out != null) {
            out.println("> token refresh");
        }
        FirebaseInstanceId.getInstance().deleteInstanceId();
        Robolectric.setupService(FkFirebaseInstanceIdService.class).onTokenRefresh();
        pump();
    }

    /** Ends the activity as Android does, so the plugin closes its handler. */
    public void close() throws Exception {
        // a job that AeroGear answers through the main looper must finish before the looper goes
        until(() -> startedJobs.stream().allMatch(job -> shadowOf(job).getIsJobFinished()), 10000);
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        pump();
        FirebaseInstanceId.getInstance().deleteInstanceId();
    }

    static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
