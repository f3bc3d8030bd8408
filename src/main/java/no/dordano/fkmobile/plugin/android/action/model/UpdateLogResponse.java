/*
 * Wraps a list of UpdateLog entities; the constructor keeps the given list reference.
 */
package no.dordano.fkmobile.plugin.android.action.model;

import java.util.List;

import no.dordano.fkmobile.plugin.android.entity.system.UpdateLog;

public class UpdateLogResponse {

	public List<UpdateLog> updateLog;

	public UpdateLogResponse() {
	}

	public UpdateLogResponse(List<UpdateLog> updateLog) {
		this.updateLog = updateLog;
	}

}
