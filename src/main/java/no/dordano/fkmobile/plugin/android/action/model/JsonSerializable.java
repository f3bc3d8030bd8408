/*
 * Contract for models that can render themselves as an org.json JSONObject.
 */
package no.dordano.fkmobile.plugin.android.action.model;

import org.json.JSONObject;

public interface JsonSerializable {
	JSONObject toJson();
}
