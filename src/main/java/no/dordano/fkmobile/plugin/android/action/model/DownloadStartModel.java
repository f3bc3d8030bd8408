/*
 * Bundles a type string, an update type code and the modules being updated. The constructor stores
 * the given list reference as is, so later changes to that list show through here.
 */
package no.dordano.fkmobile.plugin.android.action.model;

import java.util.List;

public class DownloadStartModel {

	public String type;
	public int updateType;
	public List<ProgressModuleResponse> updatingModules;

    public DownloadStartModel() {
    }

	public DownloadStartModel(String type, int updateType, List<ProgressModuleResponse> updatingModules) {
		this.type = type;
		this.updateType = updateType;
		this.updatingModules = updatingModules;
	}
}
