/*
 * Base for background schedulers: subclasses implement start and stop and read their repeat
 * interval from the SETTINGS_FG_BG_TIMEINTERVAL setting via getTimeInterval. BackgroundJob is the
 * callback a run uses to report completion or to cancel further runs.
 */
package no.dordano.fkmobile.plugin.android;

import no.dordano.fkmobile.plugin.android.settings.SettingsManager;

public abstract class BackgroundTaskScheduler
{
	private SettingsManager settingsManager;

	protected BackgroundTaskScheduler(SettingsManager settingsManager)
	{
		this.settingsManager = settingsManager;
	}

	protected int getTimeInterval()
	{
		return settingsManager.getIntSetting(FKMobileConstants.SETTINGS_FG_BG_TIMEINTERVAL);
	}

	public abstract void start();

	public abstract void stop();

	public interface BackgroundJob
	{
		void finished();
		void cancel();
	}
}
