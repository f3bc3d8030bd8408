/*
 * Flat set of public fields describing one module: its current version, dates and content
 * revision; the matching new* values; its file path and size; and its update type, status and
 * permission flags.
 */
package no.dordano.fkmobile.plugin.android.action.model;

public class ModulesForResponse {

	public String dbVersion;
	public String dbDate;
	public String displayDate;
	public String stage;
	public String name;
	public String filePath;
	public long size;
	public int updateType;
	public int updateStatus;
	public boolean isBackgroundUpdateAllowedOnCellular;
	public int status;
	public String revisionDate;
	public int contentRevision;
	public String lastFullUpdateVersion;
	public boolean isIncrementalAllowed;
	public boolean isFullUpdateNeed;
	public String newDbDate;
	public String newDisplayDate;
	public String newRevisionDate;
	public int newContentRevision;
	public String newDbVersion;
	public String updatedOn;

}
