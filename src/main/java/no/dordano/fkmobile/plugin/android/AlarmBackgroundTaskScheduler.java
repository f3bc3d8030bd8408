/*
 * Schedules the periodic background update with AlarmManager. start reads the interval in minutes
 * from settings and registers an inexact repeating wake-up alarm. Its PendingIntent broadcasts to
 * the nested BackgroundScheduler receiver, which starts the BackgroundUpdateTask service. stop and
 * AlarmBackgroundJob.cancel both reach the static cancel, which rebuilds an equivalent
 * PendingIntent so AlarmManager can match and remove the registered alarm.
 */
package no.dordano.fkmobile.plugin.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import no.dordano.fkmobile.plugin.android.settings.SettingsManager;
import no.dordano.fkmobile.plugin.android.util.Log;

public class AlarmBackgroundTaskScheduler extends BackgroundTaskScheduler
{
	
	private static final String TAG = AlarmBackgroundTaskScheduler.class.getSimpleName();
	
	public AlarmBackgroundTaskScheduler(SettingsManager settingsManager) {
		super(settingsManager);
	}

	@Override
	public void start()
	{
		int interval = getTimeInterval();
		/* Set the alarm to fire after interval minutes, and to repeat every interval minutes */
		Intent alarmIntent = new Intent(ContextProvider.getContext(), BackgroundScheduler.class);
		// The target class and REQUEST_CODE must match those in cancel; otherwise cancel would
		// build a different PendingIntent and the alarm would keep firing.
		PendingIntent pending = PendingIntent.getBroadcast(ContextProvider.getContext(), BackgroundScheduler.REQUEST_CODE, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarms = ContextProvider.getSystemService(Context.ALARM_SERVICE);
		// The long literal makes the millisecond value a long: an interval of 15 gives 15 * 60 *
		// 1000 = 900,000 ms, so the first firing is 15 minutes from now.
		long time = System.currentTimeMillis() + (interval * 60 * 1000L);
		// Inexact repeating lets the system batch the alarm, so firings may drift from the exact
		// interval; RTC_WAKEUP fires on wall-clock time and wakes the device.
		alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP, time , interval * 60 * 1000L, pending);
		Log.debug(TAG, "Alarm created");
	}

	@Override
	public void stop()
	{
		cancel();
	}

	private static void cancel()
	{
		Intent alarmIntent = new Intent(ContextProvider.getContext(), BackgroundScheduler.class);
		PendingIntent pending = PendingIntent.getBroadcast(ContextProvider.getContext(), BackgroundScheduler.REQUEST_CODE, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarms = ContextProvider.getSystemService(Context.ALARM_SERVICE);
		alarms.cancel(pending);
		Log.debug(TAG, "Alarm cancelled");
	}
	
	/**
	 * This class is responsible for receiving the alarm and starting the background job
	 *
	 */
	public static class BackgroundScheduler extends BroadcastReceiver
	{

		private static final String JOB_TAG = AlarmBackgroundTaskScheduler.class.getSimpleName() + "$" + BackgroundScheduler.class.getSimpleName();

		public static final int REQUEST_CODE = 12345;

		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.debug(JOB_TAG, "BackgroundScheduler onReceive called!");
			/* if context is null, set it with the context of onReceive parameter */
			if (ContextProvider.getContext() == null)
			{
				Log.info(JOB_TAG, "Context is null, set it with onReceive parameter");
				ContextProvider.setContext((context));
			}
			context.startService(new Intent(context, BackgroundUpdateTask.class));
		}
	}

	public static class AlarmBackgroundJob implements BackgroundJob
	{
		/**
		 * Nothing happens after a run; the repeating alarm stays registered and triggers the next
		 * one.
		 */
		@Override
		public void finished()
		{
		}

		@Override
		public void cancel()
		{
			AlarmBackgroundTaskScheduler.cancel();
		}
	}
}
