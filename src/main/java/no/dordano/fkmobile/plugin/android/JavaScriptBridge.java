/*
 * Sends JavaScript to the Cordova web view through a single static, synchronized queue. Scripts
 * created before appReady() are stored and replayed in order once the app is ready. fireEvent
 * builds calls to the JS-side fireEvent function.
 */
package no.dordano.fkmobile.plugin.android;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaWebView;

public final class JavaScriptBridge {
    private static List<String> eventQueue = new ArrayList<String>();
    private static boolean appReady;
    private static CordovaWebView webView;

    private JavaScriptBridge() {}

    static synchronized void setWebView(CordovaWebView webView) {
        JavaScriptBridge.webView = webView;
    }

    static synchronized void appReady() {
        JavaScriptBridge.appReady = true;
        for (String js : eventQueue) {
            sendJavascript(js);
        }
        eventQueue.clear();
    }

    static synchronized void appDestroyed() {
        JavaScriptBridge.appReady = false;
    }

    /**
     * For example, fireEvent("sync", "a\"b", 3) sends cordova.plugins.fkmobile.fireEvent("sync",
     * "a\"b", 3).
     */
    public static synchronized void fireEvent(String type, Object... args) {
        StringBuilder builder = new StringBuilder();
        builder.append("cordova.plugins.fkmobile.fireEvent(");
        appendStringArg(builder, type);
        for(Object arg : args) {
            builder.append(", ");
            if(arg instanceof String) {
                appendStringArg(builder, (String) arg);
            } else {
                // Non-string arguments are inserted through their toString output, and a null
                // becomes the JS literal null.
                builder.append(arg);
            }
        }
        builder.append(')');
        sendJavascript(builder.toString());
    }

    private static void appendStringArg(StringBuilder builder, String arg) {
        builder.append('"');
        // Escape the value so it stays inside the JavaScript string literal
        builder.append(arg == null ? null : arg.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r"));
        builder.append('"');
    }

    /**
     * setWebView must have been called before appReady(), because the replay and every later call
     * use webView and its Activity context.
     */
    public static synchronized void sendJavascript(final String js) {
        if(!appReady) {
            eventQueue.add(js);
            return;
        }

        Runnable runnable = new Runnable() {
            public void run() {
                webView.loadUrl("javascript:" + js);
            }
        };
        ((Activity)webView.getContext()).runOnUiThread(runnable);
    }
}
