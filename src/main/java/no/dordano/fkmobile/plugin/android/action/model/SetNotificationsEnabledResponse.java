/*
 * Reports the resulting enabled state and whether a warning about OS settings disabling
 * notifications applies.
 */
package no.dordano.fkmobile.plugin.android.action.model;

public class SetNotificationsEnabledResponse {
	public boolean enabled;
	public boolean disabledInOsSettingsWarning;
}
