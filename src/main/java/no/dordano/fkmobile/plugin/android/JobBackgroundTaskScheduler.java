/*
 * Runs the periodic background update through the Android JobScheduler. start() and stop()
 * schedule and cancel one job under the fixed id 1. The system then launches
 * BackgroundJobScheduler, which first makes sure the shared context exists and then passes a
 * BackgroundJobImpl to BackgroundUpdateTask. The update task uses that handle to report completion
 * or to cancel the job.
 */
package no.dordano.fkmobile.plugin.android;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import no.dordano.fkmobile.plugin.android.settings.SettingsManager;
import no.dordano.fkmobile.plugin.android.util.Log;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class JobBackgroundTaskScheduler extends BackgroundTaskScheduler {
    private static final String TAG = JobBackgroundTaskScheduler.class.getSimpleName();

    public JobBackgroundTaskScheduler(SettingsManager settingsManager) {
        super(settingsManager);
    }

    @Override
    public void start() {
        JobScheduler jobScheduler = ContextProvider.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The interval is treated as minutes, so a value of 15 gives 900000 ms. The long literal
        // keeps the multiplication from overflowing int.
        JobInfo jobInfo = new JobInfo.Builder(1, new ComponentName(ContextProvider.getContext(), BackgroundJobScheduler.class.getName()))
                .setPeriodic(getTimeInterval() * (60 * 1000L))
                .build();
        // Scheduling again under the same id replaces the existing job instead of adding a second
        // one.
        int resultCode = jobScheduler.schedule(jobInfo);
        if (resultCode == JobScheduler.RESULT_FAILURE) {
            Log.error(TAG, "Schedule background update job failed");
        } else {
            Log.debug(TAG, "Background job created");
        }
    }

    @Override
    public void stop() {
        JobScheduler jobScheduler = ContextProvider.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.cancel(1);
        Log.debug(TAG, "Background job cancelled");
    }

    @TargetApi(21)
    public static class BackgroundJobScheduler extends JobService {
        private static final String JOB_TAG = JobBackgroundTaskScheduler.class.getSimpleName() + "$" + BackgroundJobScheduler.class.getSimpleName();

        @Override
        public boolean onStartJob(JobParameters jobParameters) {
            Log.debug(JOB_TAG, "onStartJob called");
            // The process may have been started by the system for this job alone, so the
            // application context is stored if none was set yet.
            ContextProvider.setContextIfAbsent(getApplicationContext());
            if (ContextProvider.getContext() != null) {
                BackgroundUpdateTask.executeUpdate(new BackgroundJobImpl(this, jobParameters));
                // Returning true tells the system the work continues asynchronously until
                // jobFinished is called through BackgroundJobImpl.finished().
                return true;
            } else {
                Log.info(JOB_TAG, "Context is null, can't start backgroundDownload");
                return false;
            }
        }

        @Override
        public boolean onStopJob(JobParameters jobParameters) {
            Log.debug(JOB_TAG, "onStopJob called");
            // Returning false asks the system not to retry the interrupted run.
            return false;
        }
    }

    /**
     * Connects the update task to one job run: finished() ends the current run without asking for
     * a reschedule.
     */
    private static class BackgroundJobImpl implements BackgroundJob {
        private JobService jobService;
        private JobParameters jobParameters;

        public BackgroundJobImpl(JobService jobService, JobParameters jobParameters) {
            this.jobService = jobService;
            this.jobParameters = jobParameters;
        }

        @Override
        public void finished() {
            jobService.jobFinished(jobParameters, false);
        }

        @Override
        public void cancel() {
            // Cancel job on OS
            JobScheduler jobScheduler = ContextProvider.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Cancelling by id removes the periodic job itself, so no further runs happen until
            // start() is called again.
            jobScheduler.cancel(jobParameters.getJobId());
        }
    }
}
