/*
 * Pairs a total count with a list of DownloadLog entities.
 */
package no.dordano.fkmobile.plugin.android.action.model;

import java.util.ArrayList;
import java.util.List;

import no.dordano.fkmobile.plugin.android.entity.system.DownloadLog;

public class DownloadLogModel {

	public int totalSize;

	public List<DownloadLog> downloadLogs;

    public DownloadLogModel() {
    }

    public DownloadLogModel(int totalSize) {
		this.totalSize = totalSize;
		// Only a zero total creates the empty list here; for any other total downloadLogs stays
		// null until a caller assigns it.
		if (totalSize == 0) {
			downloadLogs = new ArrayList<>();
		}
	}

}
