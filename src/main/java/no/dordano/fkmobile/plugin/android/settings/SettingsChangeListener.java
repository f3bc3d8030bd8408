/*
 * Callback interface that receives a SettingsChange describing one settings update.
 */
package no.dordano.fkmobile.plugin.android.settings;

public interface SettingsChangeListener {

    void onSettingsChanged(SettingsChange change);

}
