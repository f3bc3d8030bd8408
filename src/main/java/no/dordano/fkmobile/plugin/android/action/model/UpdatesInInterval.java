/*
 * Records one update: its type code, date, new version and module name.
 */
package no.dordano.fkmobile.plugin.android.action.model;

public class UpdatesInInterval {

	public int updateType;
	public String date;
	public String newVersion;
	public String module;

}
