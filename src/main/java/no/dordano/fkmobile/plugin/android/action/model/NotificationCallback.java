/*
 * Holds a type, an app state code and a list of per-module notification entries.
 */
package no.dordano.fkmobile.plugin.android.action.model;

import java.util.List;

public class NotificationCallback {

	public String type;
	public int appState;
	public List<NotificationModuleResponse> moduleList;
}
