/*
 * Carries an integer error code with a text value describing it.
 */
package no.dordano.fkmobile.plugin.android.action.model;

public class ErrorResponse {

	public int code;
	public String value;

	public ErrorResponse() {
	}

	public ErrorResponse(int code, String value) {
		this.code = code;
		this.value = value;
	}
}
