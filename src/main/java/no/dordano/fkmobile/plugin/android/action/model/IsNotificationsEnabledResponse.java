/*
 * Reports, in a single boolean, whether notifications are enabled.
 */
package no.dordano.fkmobile.plugin.android.action.model;

public class IsNotificationsEnabledResponse {
	public boolean enabled;

	public IsNotificationsEnabledResponse(boolean enabled) {
		this.enabled = enabled;
	}
}
