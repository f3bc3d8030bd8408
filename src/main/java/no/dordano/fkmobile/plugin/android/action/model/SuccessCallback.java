/*
 * Success result made of a type and a code, which toJson writes out as the "type" and "code" keys
 * of a new JSONObject.
 */
package no.dordano.fkmobile.plugin.android.action.model;

import org.json.JSONException;
import org.json.JSONObject;

public class SuccessCallback implements JsonSerializable {

	public String type;
	public int code;

	public SuccessCallback(){}

	public SuccessCallback(String type, int code) {
		this.type = type;
		this.code = code;
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		// Any JSONException from put is caught and ignored, so the returned object may lack keys
		// that failed to be added.
		try {
			json.put("type", type);
			json.put("code", code);
		} catch (JSONException e) {

		}
		return json;
	}
}
