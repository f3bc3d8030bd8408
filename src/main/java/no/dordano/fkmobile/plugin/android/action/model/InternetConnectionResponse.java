/*
 * Carries a single integer status describing the internet connection.
 */
package no.dordano.fkmobile.plugin.android.action.model;

public class InternetConnectionResponse {
	public int status;

	public InternetConnectionResponse() {
	}

	public InternetConnectionResponse(int status) {
		this.status = status;
	}
}
