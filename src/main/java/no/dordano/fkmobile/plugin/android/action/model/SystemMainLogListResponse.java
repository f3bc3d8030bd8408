/*
 * Wraps a list of SystemMainLog entities; the constructor keeps the given list reference.
 */
package no.dordano.fkmobile.plugin.android.action.model;

import java.util.List;

import no.dordano.fkmobile.plugin.android.entity.system.SystemMainLog;

public class SystemMainLogListResponse {

	public List<SystemMainLog> logs;

	public SystemMainLogListResponse() {
	}

	public SystemMainLogListResponse(List<SystemMainLog> logs) {
		this.logs = logs;
	}

}
