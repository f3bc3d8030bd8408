/*
 * Runs push-notification enable, refresh and disable jobs from the Android job scheduler one at a
 * time on a single shared background thread. onStartJob wraps each job in an Action and passes it
 * to the static RegistratorThread, whose enqueue merges it with the pending action by type. run
 * takes actions off the queue, and execute opens the plugin handler, syncs app info with the
 * report server, then registers or unregisters with AeroGear. Each Action ends its job through
 * jobFinished unless onStopJob cancelled it first.
 */
package no.dordano.fkmobile.plugin.android;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import no.dordano.fkmobile.plugin.android.entity.system.AppInfo;
import no.dordano.fkmobile.plugin.android.util.Log;

import org.jboss.aerogear.android.core.Callback;
import org.jboss.aerogear.android.pipe.http.HttpException;

public class PushNotificationRegistrator extends JobService
{
	/**
	 * Extras key whose string value must be an ActionType name; ActionType.parse reads it when the
	 * Action is built.
	 */
	public static final String EXTRA_ACTION = "action";
	
	private static final String TAG = PushNotificationRegistrator.class.getSimpleName();
	
	/**
	 * Shared by every service instance and created on the first started job, so all jobs pass
	 * through one queue.
	 */
	private static RegistratorThread thread;
	
	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public boolean onStartJob(JobParameters params)
	{
		Log.info(TAG, "Push notification registrator job started ({})", params.getExtras().getString(EXTRA_ACTION));
		
		if (thread == null)
		{
			thread = new RegistratorThread();
			thread.start();
		}
		
		// An absent or unknown action extra makes ActionType.parse throw here, before anything is
		// queued.
		thread.enqueue(new Action(this, params));
		
		// Returning true tells the scheduler the work continues on the registrator thread and that
		// jobFinished will end the job.
		return true;
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public boolean onStopJob(JobParameters params)
	{
		Log.info(TAG, "Push notification registrator job stopped ({})", params.getExtras().getString(EXTRA_ACTION));
		
		// Cancels this job's action only; queued actions of other jobs still run.
		thread.cancelAction(params);
		
		// Returning false asks the scheduler not to reschedule the stopped job.
		return false;
	}
	
	/**
	 * Names must match the action extra, and the ordinals index ENQUEUE_RULES rows and columns, so
	 * reordering the constants changes the merge rules.
	 */
	public static enum ActionType
	{
		ENABLE,
		REFRESH,
		DISABLE;
		
		public static ActionType parse(JobParameters params)
		{
			return ActionType.valueOf(params.getExtras().getString(EXTRA_ACTION));
		}
	}
	
	/**
	 * Ties one job's parameters to its service so the registrator thread can report completion;
	 * cancelAction matches actions by the identity of params.
	 */
	private static class Action
	{
		private JobService jobService;
		private JobParameters params;
		private ActionType type;
		/**
		 * Set through onStopJob; once true, finished no longer calls jobFinished, and run skips
		 * the action if it has not started.
		 */
		private boolean cancelled;
		
		public Action(JobService jobService, JobParameters params)
		{
			this.jobService = jobService;
			this.params = params;
			this.type = ActionType.parse(params);
		}
		
		public ActionType getType()
		{
			return type;
		}
		
		public Context getApplicationContext()
		{
			return jobService.getApplicationContext();
		}
		
		public boolean isCancelled()
		{
			return cancelled;
		}
		
		public synchronized void cancel()
		{
			cancelled = true;
		}
		
		/**
		 * Shares the lock with cancel so a job the system already stopped is not finished again;
		 * reschedule true asks the scheduler to run the job later.
		 */
		public synchronized void finished(boolean reschedule)
		{
			if (!cancelled)
			{
				jobService.jobFinished(params, reschedule);
			}
		}
		
		@Override
		public String toString()
		{
			return type.name();
		}
	}

	private static class RegistratorThread extends Thread
	{
		/**
		 * Maps an incoming action to the action to queue, or to null to drop it.
		 */
		private interface Function
		{
			Action apply(Action action);
		}
		
		private static final Function IGNORE = new Function() {
			@Override
			public Action apply(Action action)
			{
				return null;
			}
		};
		
		private static final Function REPLACE = new Function() {
			@Override
			public Action apply(Action action)
			{
				return action;
			}
		};
		
		// Rows: type of the new action, columns: type of the action at the head of the queue.
		// IGNORE drops the new action, REPLACE removes the queued head and appends the new action;
		// the dropped action's job is finished.
		// @formatter:off
		private static final Function[][] ENQUEUE_RULES = {
				// ENABLE
				{ IGNORE, REPLACE, REPLACE },
				// REFRESH
				{ IGNORE, IGNORE, IGNORE },
				// DISABLE
				{ REPLACE, REPLACE, IGNORE }
		};
		// @formatter:on
		
		private Queue<Action> queue = new LinkedList<Action>();
		/**
		 * Action polled from the queue and now executing, or null; cancelAction reads it under the
		 * same lock so a stop can reach it.
		 */
		private Action runningAction;
		
		public RegistratorThread()
		{
			super(TAG + "Thread");
		}
		
		/**
		 * Only the head is compared, and an action is added only to an empty queue or after the
		 * head is removed, so at most one action is ever pending. Example: with DISABLE queued, an
		 * arriving ENABLE gets REPLACE, so DISABLE's job is finished without reschedule and ENABLE
		 * waits alone. A REFRESH arriving while anything is queued is dropped and its own job
		 * finished.
		 */
		public synchronized void enqueue(Action action)
		{
			Log.debug(TAG, "Before enqueue: {} + {}", queue, runningAction);
			
			if (!queue.isEmpty())
			{
				Action existing = queue.element();
				Function function = ENQUEUE_RULES[action.getType().ordinal()][existing.getType().ordinal()];
				Action incoming = action;
				
				action = function.apply(action);
				
				if (action != null)
				{
					queue.remove().finished(false);
				}
				else
				{
					incoming.finished(false);
				}
			}
			
			if (action != null)
			{
				queue.add(action);
				// Wakes run if it is waiting on this monitor because the queue was empty.
				notifyAll();
			}
			
			Log.debug(TAG, "After enqueue: {} + {}", queue, runningAction);
		}
		
		/**
		 * Compares by reference with the JobParameters the job started with; a running action is
		 * only flagged, while a queued one is removed without calling jobFinished.
		 */
		public synchronized void cancelAction(JobParameters params)
		{
			if (runningAction != null && runningAction.params == params)
			{
				runningAction.cancel();
			}
			
			for (Iterator<Action> queued = queue.iterator(); queued.hasNext();)
			{
				if (queued.next().params == params)
				{
					queued.remove();
				}
			}
		}
		
		@Override
		public void run()
		{
			try
			{
				while (true)
				{
					synchronized (this)
					{
						// Polling and setting runningAction under the lock lets cancelAction see
						// which action is running.
						runningAction = queue.poll();
						
						if (runningAction == null)
						{
							// Waiting releases the monitor so enqueue can add work, after which
							// the loop polls again.
							wait();
							
							continue;
						}
					}
					
					// An action cancelled between polling and this check is dropped without
					// running.
					if (!runningAction.isCancelled())
					{
						Log.debug(TAG, "Execute action {}", runningAction);
						// Runs outside the lock so enqueue and cancelAction are not blocked by
						// network calls.
						execute(runningAction);
					}
					
					synchronized (this)
					{
						runningAction = null;
					}
				}
			}
			catch (InterruptedException e)
			{
				Log.warn(TAG, "Thread interrupted", e);
				
				// Restores the interrupt flag after run has left its loop.
				Thread.currentThread().interrupt();
			}
		}

		private void execute(final Action action)
		{
			// Context and logging are set up from the job's application context before the plugin
			// handler is used.
			ContextProvider.setContextIfAbsent(action.getApplicationContext());
			LoggerConfigurator.start(action.getApplicationContext());
			
			final FKPluginHandler fkPluginHandler = FKPluginHandler.getInstance();
			
			try
			{
				fkPluginHandler.open();
				
				final PushNotificationHandler.Registration registration = PushNotificationHandler.getRegistration(action.getApplicationContext());
				
				if (action.getType() == ActionType.ENABLE || action.getType() == ActionType.REFRESH)
				{
					register(action, fkPluginHandler, registration);
				}
				else
				{
					unregister(action, fkPluginHandler, registration);
				}
			}
			catch (Exception e)
			{
				Log.error(TAG, "Push notification registration/unregistration failed", e);
				// Any exception from opening the handler or from register or unregister ends the
				// job with a reschedule request, and close still runs in finally.
				action.finished(true);
			}
			finally
			{
				fkPluginHandler.close();
			}
		}
		
		private void register(final Action action, FKPluginHandler fkPluginHandler, final PushNotificationHandler.Registration registration)
		{
			// With push notifications switched off in settings, an ENABLE or REFRESH job ends
			// without reschedule and nothing is sent.
			boolean enabled = fkPluginHandler.getSettingsManager().getBooleanSetting(FKMobileConstants.SETTINGS_IS_PUSH_NOTIFICATION_ENABLED);
			
			if (!enabled)
			{
				action.finished(false);
				
				return;
			}
			
			final AppInfo appInfo = fkPluginHandler.getApplicationInfo();
			
			// The stored ID is written to the system database only when it differs from the
			// current token.
			if (!appInfo.pushNotificationId.equals(registration.token))
			{
				appInfo.pushNotificationId = registration.token;
				
				fkPluginHandler.getSystemDb().update(appInfo);
			}
			
			try
			{
				// The report server is updated before AeroGear; an IOException here skips AeroGear
				// and reschedules the job.
				fkPluginHandler.getReportServer().syncAppInfo(fkPluginHandler.getDeviceInfo(), appInfo, Collections.emptyList());
				
				Log.info(TAG, "Report server registration succeeded");
				
				// The queue monitor is taken before registration starts, so a callback on another
				// thread can notify only after wait has released it. This monitor differs from the
				// one enqueue and cancelAction lock, so they keep working meanwhile.
				synchronized (queue)
				{
					registration.registrar.register(action.getApplicationContext(), new Callback<Void>() {
						@Override
						public void onSuccess(Void data)
						{
							Log.info(TAG, "AeroGear registration succeeded");
							
							action.finished(false);
							
							synchronized (queue)
							{
								queue.notifyAll();
							}
						}
						
						@Override
						public void onFailure(Exception e)
						{
							Log.error(TAG, "AeroGear registration failed", e);
							
							action.finished(true);
							
							synchronized (queue)
							{
								queue.notifyAll();
							}
						}
					});
					
					try
					{
						// Blocks the registrator thread until a callback fires, so the next action
						// cannot start while AeroGear is still working.
						queue.wait();
					}
					catch (InterruptedException e)
					{
						Thread.currentThread().interrupt();
					}
				}
			}
			catch (IOException e)
			{
				Log.error(TAG, "Send push notification ID to report server failed", e);
				
				action.finished(true);
			}
		}

		private void unregister(final Action action, FKPluginHandler fkPluginHandler, final PushNotificationHandler.Registration registration)
		{
			final AppInfo appInfo = fkPluginHandler.getApplicationInfo();
			
			// The empty ID is saved locally and sent to the report server before AeroGear
			// unregistration starts.
			appInfo.pushNotificationId = "";
			
			fkPluginHandler.getSystemDb().update(appInfo);
			
			try
			{
				fkPluginHandler.getReportServer().syncAppInfo(fkPluginHandler.getDeviceInfo(), appInfo, Collections.emptyList());
				
				Log.info(TAG, "Report server unregistration succeeded");
				
				synchronized (queue)
				{
					registration.registrar.unregister(action.getApplicationContext(), new Callback<Void>() {
						@Override
						public void onSuccess(Void data)
						{
							Log.info(TAG, "AeroGear unregistration succeeded");
							
							action.finished(false);
							
							synchronized (queue)
							{
								queue.notifyAll();
							}
						}
						
						@Override
						public void onFailure(Exception e)
						{
							boolean rescheduleJob = true;
							
							if (e instanceof HttpException)
							{
								// A 404 means the server holds no such token, so the job ends
								// without reschedule; other statuses and other exceptions ask for
								// a reschedule.
								rescheduleJob = (((HttpException) e).getStatusCode() != 404);
								
								Log.debug(TAG, "Token not found on AeroGear server");
							}
							
							if (rescheduleJob)
							{
								Log.error(TAG, "AeroGear unregistration failed", e);
							}
							
							action.finished(rescheduleJob);

							synchronized (queue)
							{
								queue.notifyAll();
							}
						}
					});
					
					try
					{
						queue.wait();
					}
					catch (InterruptedException e)
					{
						Thread.currentThread().interrupt();
					}
				}
			}
			catch (IOException e)
			{
				Log.error(TAG, "Clear push notification ID on report server failed", e);
				
				action.finished(true);
			}
		}
	}
}
