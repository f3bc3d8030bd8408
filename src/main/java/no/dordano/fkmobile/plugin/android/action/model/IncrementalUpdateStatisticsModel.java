/*
 * Holds a list of IncrementalUpdateStatistics entities; the constructor keeps the given reference
 * rather than building a new list.
 */
package no.dordano.fkmobile.plugin.android.action.model;

import java.util.List;

import no.dordano.fkmobile.plugin.android.entity.system.IncrementalUpdateStatistics;

public class IncrementalUpdateStatisticsModel {

	public List<IncrementalUpdateStatistics> statistics;

	public IncrementalUpdateStatisticsModel() {
	}

	public IncrementalUpdateStatisticsModel(List<IncrementalUpdateStatistics> statistics) {
		this.statistics = statistics;
	}
}
