/*
 * Holds one module's name, age, size and its new revision, display and database dates.
 */
package no.dordano.fkmobile.plugin.android.action.model;

public class NotificationModuleResponse {
	public String name;
	public int age;
	public long size;
	public String newRevisionDate;
	public String newDisplayDate;
	public String newDbDate;
}
