/*
 * Reports, in a single boolean status, whether an update is in progress.
 */
package no.dordano.fkmobile.plugin.android.action.model;

public class IsUpdateInProgressResponse {
	public boolean status;

	public IsUpdateInProgressResponse() {
	}

	public IsUpdateInProgressResponse(boolean status) {
		this.status = status;
	}
}
