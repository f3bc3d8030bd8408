/*
 * Runs one background update when the alarm-started service receives its intent. onHandleIntent
 * checks ContextProvider and passes an AlarmBackgroundJob to executeUpdate, which runs updateAsync
 * on a new thread and calls job.finished afterwards. updateAsync opens the FKPluginHandler and
 * cancels the job if the app went unused for more than TIMEOUT_DAYS. Otherwise it logs the call,
 * stops early when automatic download is disabled or there is no internet, and else runs the
 * update engine's backgroundUpdate. The handler is closed on every path.
 */
package no.dordano.fkmobile.plugin.android;

import android.app.IntentService;
import android.content.Intent;

import no.dordano.fkmobile.plugin.android.entity.system.ResponseStatus;
import no.dordano.fkmobile.plugin.android.entity.system.UpdateType;
import no.dordano.fkmobile.plugin.android.settings.SettingsManager;
import no.dordano.fkmobile.plugin.android.util.Log;

/**
 * This class is responsible for
 * running the update in the background with IntentService
 *
 */
public class BackgroundUpdateTask extends IntentService
{
	private static final String TAG = BackgroundUpdateTask.class.getSimpleName();
	/**
	 * Days without use after which the background job is cancelled.
	 */
	private static final int TIMEOUT_DAYS = 31;

	public BackgroundUpdateTask()
	{
		super("BackgroundDownloadTask");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Log.debug(TAG, "BackgroundDownloadTask onHandleIntent called!");
		if (ContextProvider.getContext() != null)
		{
			executeUpdate(new AlarmBackgroundTaskScheduler.AlarmBackgroundJob());
		}
		else
		{
			Log.warn(TAG, "Context is null, can't start backgroundDownload");
		}
	}

	public static void executeUpdate(final BackgroundTaskScheduler.BackgroundJob job)
	{
		// onHandleIntent returns as soon as this thread starts, so the IntentService may finish
		// while the update is still running; exceptions are caught here because nothing else would
		// handle them on this thread.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					updateAsync(job);
				}
				catch (Exception e)
				{
					Log.error(TAG, "Background update failed", e);
				}
				finally
				{
					job.finished();
				}
			}
		}).start();
	}

	private static void updateAsync(BackgroundTaskScheduler.BackgroundJob job)
	{
		FKPluginHandler handler = FKPluginHandler.getInstance();
		try
		{
			handler.open();

			long lastUsedInMsec = System.currentTimeMillis() - handler.getApplicationInfo().lastUsage.getTime();
			// 31 * 24 * 60 * 60 * 1000 = 2,678,400,000 ms. This is beyond int range, hence the
			// 24L.
			long timeoutInMsec = TIMEOUT_DAYS * 24L * 60 * 60 * 1000;
			// Example: a last use 40 days ago gives 3,456,000,000 ms, above the 2,678,400,000 ms
			// limit, so the job cancels its alarm and no update runs.
			if (lastUsedInMsec > timeoutInMsec)
			{
				Log.info(TAG, "Background job cancelled because app has not been used for {} days", TIMEOUT_DAYS);
				job.cancel();
				return;
			}

			DownloadLogService logService = handler.getDownloadLogService();
			// Logged before the settings and connectivity checks, so every run that passes the
			// usage timeout leaves a record even when it stops afterwards.
			logService.insertLog(UpdateType.BACKGROUND, ResponseStatus.OK, Messages.DOWNLOAD_TASK_CALLED_BACKGROUND);

			SettingsManager settingsManager = handler.getSettingsManager();
			if (!settingsManager.getBooleanSetting(FKMobileConstants.SETTINGS_IS_AUTOMATICDOWNLOAD_ALLOWED))
			{
				Log.info(TAG, Messages.AUTOMATICDOWNLOAD_IS_NOT_ALLOWED);
				logService.insertLog(UpdateType.BACKGROUND, ResponseStatus.OK, Messages.AUTOMATICDOWNLOAD_IS_NOT_ALLOWED);
				return;
			}

			if (!InternetService.getInstance().hasInternetConnection())
			{
				Log.info(TAG, Messages.NO_INTERNETCONNECTION_FOR_DOWNLOAD);
				logService.insertLog(UpdateType.BACKGROUND, ResponseStatus.OK, Messages.NO_INTERNETCONNECTION_FOR_DOWNLOAD);
				return;
			}

			handler.getUpdateEngine().backgroundUpdate();
		}
		finally
		{
			// The finally block also covers the early returns, including the timeout cancel path,
			// and any exception from the update.
			handler.close();
		}
	}
}
