/*
 * Names a module with a type code and a size; size is a boxed Long, so it may be null.
 */
package no.dordano.fkmobile.plugin.android.action.model;

public class ProgressModuleResponse {

	public String name;
	public int type;
	public Long size;
}
