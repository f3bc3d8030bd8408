/*
 * Groups an application number with two lists of ModulesForResponse, active modules and all
 * modules; the constructor stores both references as given.
 */
package no.dordano.fkmobile.plugin.android.action.model;

import java.util.List;

public class ModulesResponse {

	public int application;
	public List<ModulesForResponse> activeModules;
	public List<ModulesForResponse> modules;

	public ModulesResponse() {
	}

	public ModulesResponse(int application, List<ModulesForResponse> activeModules, List<ModulesForResponse> modules) {
		this.application = application;
		this.activeModules = activeModules;
		this.modules = modules;
	}
}
