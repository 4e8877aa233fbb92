/*
 * Keeps a periodic JobScheduler job that asks the application's presence component to run a
 * background heartbeat whenever some network is available. ensure schedules it once, cancel
 * removes it, and onStartJob hands the job's network and a completion callback to
 * runBackgroundJob. The active and work fields tie that callback and onStopJob to the current run,
 * so a late callback from a stopped run does nothing.
 */
package fr.dalroza.tv;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.net.Network;
import android.os.Build;

import java.util.concurrent.Future;

/** Periodic presence heartbeat while a network is available. */
public final class PresenceJob extends JobService {
    /**
     * Fixed job id shared by ensure, cancel and the scheduler.
     */
    private static final int ID = 510052;
    /**
     * 15 minutes, the smallest period JobScheduler accepts for periodic jobs.
     */
    private static final long PERIOD_MS = 15 * 60_000L;
    private JobParameters active;
    private Future<?> work;

    static void ensure(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null) return;
        try {
            // Returns early when the job is already pending, since scheduling the same id again
            // would replace it and restart its period.
            if (scheduler.getPendingJob(ID) != null) return;
            JobInfo job = new JobInfo.Builder(ID,
                    new ComponentName(context, PresenceJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(PERIOD_MS)
                    .build();
            scheduler.schedule(job);
        } catch (RuntimeException ignored) { }
    }

    static void cancel(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null) return;
        try {
            if (scheduler.getPendingJob(ID) != null) scheduler.cancel(ID);
        } catch (RuntimeException ignored) { }
    }

    @Override public boolean onStartJob(JobParameters parameters) {
        active = parameters;
        // getNetwork exists from API 28; older devices pass null.
        Network network = Build.VERSION.SDK_INT >= 28 ? parameters.getNetwork() : null;
        work = ((App) getApplication()).presence().runBackgroundJob(network, () -> {
            // Ignores the completion of a run that was already stopped or replaced.
            if (active != parameters) return;
            active = null;
            work = null;
            jobFinished(parameters, false);
        });
        // Returning true keeps the job running until the callback calls jobFinished.
        return true;
    }

    @Override public boolean onStopJob(JobParameters parameters) {
        if (active == parameters) {
            active = null;
            Future<?> task = work;
            if (task != null) task.cancel(true);
            work = null;
        }
        // Returning false means this run is not retried; the periodic schedule still continues.
        return false;
    }
}
