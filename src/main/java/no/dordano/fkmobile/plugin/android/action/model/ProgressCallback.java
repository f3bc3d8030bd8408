/*
 * Pairs a type string with the ProgressModuleResponse that describes the current progress.
 */
package no.dordano.fkmobile.plugin.android.action.model;

public class ProgressCallback {

	public String type;
	public ProgressModuleResponse progressStatus;

    public ProgressCallback() {
    }

    public ProgressCallback(String type, ProgressModuleResponse progressStatus) {
		this.type = type;
		this.progressStatus = progressStatus;
	}
}
