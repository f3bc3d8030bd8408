/*
 * Wraps one AppInfo entity in a public field so it can be returned as a response.
 */
package no.dordano.fkmobile.plugin.android.action.model;

import no.dordano.fkmobile.plugin.android.entity.system.AppInfo;

public class AppInfoResponse {

	public AppInfo appInfo;

	public AppInfoResponse(AppInfo appInfo) {
		this.appInfo = appInfo;
	}
}
