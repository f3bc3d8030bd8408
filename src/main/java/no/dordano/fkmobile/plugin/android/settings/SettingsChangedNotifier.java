/*
 * Delivers one SettingsChange to a list of listeners on a background thread, calling them one
 * after another in list order.
 */
package no.dordano.fkmobile.plugin.android.settings;

import java.util.ArrayList;
import java.util.List;

import no.dordano.fkmobile.plugin.android.util.Log;

class SettingsChangedNotifier implements Runnable {

    private static final String TAG = "SettingsChangedNotifier";

    private final List<SettingsChangeListener> listeners;

    private final SettingsChange change;

    public SettingsChangedNotifier(SettingsChange change, List<SettingsChangeListener> listeners) {
        this.change = change;
        this.listeners = listeners;
    }

    /**
     * Starts a new thread on every call and iterates a snapshot of the list passed in.
     */
    public static void notifyListeners(SettingsChange change, List<SettingsChangeListener> listeners) {
        // Copying the list keeps later additions to the caller's list from disturbing the
        // iteration on the new thread.
        new Thread(new SettingsChangedNotifier(change, new ArrayList<>(listeners))).start();
    }

    @Override
    public void run() {
        for(SettingsChangeListener listener : listeners) {
            // Each listener's exception is caught and logged, so one failing listener does not
            // stop the rest from being notified.
            try {
                listener.onSettingsChanged(change);
            } catch (Exception e) {
                Log.error(TAG, "Setting changed listener failure: " + listener, e);
            }
        }
    }
}
