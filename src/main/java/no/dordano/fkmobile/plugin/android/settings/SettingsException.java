/*
 * Settings exception type whose two constructors pass the message and optional cause straight to
 * UpdatePluginException.
 */
package no.dordano.fkmobile.plugin.android.settings;

import no.dordano.fkmobile.plugin.android.UpdatePluginException;

public class SettingsException extends UpdatePluginException {
    public SettingsException(String message) {
        super(message);
    }

    public SettingsException(String message, Throwable cause) {
        super(message, cause);
    }
}
