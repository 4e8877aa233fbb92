/*
 * Schedules and runs the catalog refresh through JobScheduler under one fixed job id, and
 * publishes each run's progress, errors and a revision counter as State values on a static
 * LiveData. enqueue, auditNow and playbackPriority decide whether a request is already covered,
 * deferred or rescheduled, and all of them build the job through submit, which adds the account's
 * retry hold and the Wi-Fi preference. onStartJob checks the account, any refusal, any hold,
 * playback and Wi-Fi before handing the work to a SyncRepository. Its callbacks post to the main
 * thread and act only while that repository is still the current worker, and finishRun clears the
 * shared static and instance state that marks a run as active.
 */
package fr.dalroza.tv.data.repository;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import fr.dalroza.tv.data.local.SessionManager;
import fr.dalroza.tv.data.local.SyncFlags;
import fr.dalroza.tv.utils.SourceScope;

import java.util.function.Consumer;

/** Runs the catalog refresh as a scheduled job, optionally restricted to Wi-Fi. */
public final class CatalogRefreshJob extends JobService {
    /**
     * Every request uses this one id, so scheduling again replaces a pending refresh instead of
     * queueing a second one.
     */
    static final int JOB = 4410;
    /**
     * Thirty minutes in milliseconds: the backoff base, the wait before retrying for Wi-Fi or
     * after playback, and the lower bound for server retry holds.
     */
    static final long RETRY = 30 * 60_000L;
    /**
     * Snapshot published to observers; revision rises when catalog content changes, so a new
     * catalog can be told apart from a plain status update.
     */
    public static final class State {
        public final String scope;
        public final boolean running;
        public final String message;
        public final String error;
        public final long revision;
        State(String scope, boolean running, String message, String error, long revision) {
            this.scope = scope; this.running = running; this.message = message; this.error = error; this.revision = revision;
        }
    }
    /**
     * Written with setValue, which LiveData requires on the main thread; repository callbacks
     * therefore go through main.post before touching it.
     */
    private static final MutableLiveData<State> events = new MutableLiveData<>();
    /**
     * A non-null runningScope means a run is active; enqueue compares requests against these
     * markers to avoid duplicate work.
     */
    private static CatalogRefreshJob runningService;
    private static String runningScope; private static boolean runningWifi; private static long revision;
    /**
     * Count of active players; automatic refreshes wait while it is above zero.
     */
    private static int streamingPlayers;
    /**
     * Scope postponed by playback and resubmitted when the player count returns to zero; manual
     * requests and cancel clear it.
     */
    private static String deferredScope;
    /**
     * Each call moves the player count by one, clamped at zero so an unmatched stop cannot make it
     * negative. If playback is active during an automatic run, that run is ended and deferred,
     * while a manual run keeps going. When the last player stops, the deferred scope is submitted
     * at once as an automatic job.
     */
    public static void playbackPriority(Context context, boolean active) {
        streamingPlayers = Math.max(0, streamingPlayers + (active ? 1 : -1));
        if (streamingPlayers > 0 && runningService != null && !runningService.runningManual) {
            runningService.deferRunning();
            return;
        }
        if (streamingPlayers == 0 && deferredScope != null) {
            String scope = deferredScope; deferredScope = null;
            JobScheduler jobs = context.getSystemService(JobScheduler.class);
            if (jobs != null) submit(context, jobs, scope, 0, false);
        }
    }
    /**
     * True only for automatic requests while at least one player is active.
     */
    static boolean deferAutomatic(boolean manual) { return streamingPlayers > 0 && !manual; }
    /**
     * Params and scope are copied first because finishRun clears them; the job then ends without a
     * scheduler retry and is deferred explicitly.
     */
    private void deferRunning() {
        JobParameters runningParams = activeParams;
        String active = runningScope;
        finishRun(active, null, false);
        jobFinished(runningParams, false);
        defer(active);
    }
    /**
     * Besides recording the scope for playbackPriority, this schedules a run RETRY later; if
     * players are still active then, onStartJob defers again.
     */
    private void defer(String active) {
        deferredScope = active;
        events.setValue(new State(active, false, "Le bouquet sera actualisé après la lecture", null, revision));
        JobScheduler jobs = getSystemService(JobScheduler.class);
        if (jobs != null) submit(this, jobs, active, RETRY, false);
    }

    private JobParameters activeParams;
    private ConnectivityManager.NetworkCallback wifiListener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean runningManual;
    /**
     * Returns early when no callback is registered, so finishRun can call it on every path.
     */
    private void stopWatchingWifi() {
        if (wifiListener == null) return;
        getSystemService(ConnectivityManager.class).unregisterNetworkCallback(wifiListener);
        wifiListener = null;
    }
    /**
     * Only Wi-Fi-only runs before API 28 are watched; from 28 on, submit puts the Wi-Fi
     * requirement on the job itself. On a network change, if this repository is still current and
     * Wi-Fi is gone, the run ends and the scheduler is asked to retry.
     */
    private void watchWifi(SyncRepository active, JobParameters params, String scope) {
        if (!runningWifi || Build.VERSION.SDK_INT >= 28) return;
        wifiListener = new ConnectivityManager.NetworkCallback() {
            private void check() { main.post(() -> { if (worker == active && !onWifi(CatalogRefreshJob.this)) { finishRun(scope, "Actualisation suspendue en attendant le Wi-Fi", false); jobFinished(params, true); } }); }
            @Override public void onLost(Network network) { check(); }
            @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities nc) { check(); }
        };
        getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(wifiListener);
    }

    public static LiveData<State> state() { return events; }

    /**
     * Returns true when the request is already covered or was scheduled, and false when there is
     * no scheduler or schedule fails.
     */
    public static boolean enqueue(Context context, String scope, long delay, boolean manual) {
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        if (jobs == null) return false;
        boolean currentWifi = wifiOnly(context);
        if (manual) deferredScope = null;
        // A run for the same scope and Wi-Fi setting already covers the request,
        // unless a manual request has to replace an automatic run.
        if (scope.equals(runningScope) && currentWifi == runningWifi && (!manual || (runningService != null && runningService.runningManual))) return true;

        JobInfo pending = jobs.getPendingJob(JOB);
        // A pending job with the same scope and Wi-Fi setting covers an automatic request if it is
        // due no later, or if the request asks for any delay. Example: a job due at now+10 min and
        // a request with delay 0 give requestedDue = now, so it is not covered and is resubmitted
        // to run at once.
        if (pending != null && pending.getExtras().getBoolean("wifi") == currentWifi
                && scope.equals(pending.getExtras().getString("scope"))) {
            long pendingDue = pending.getExtras().getLong("due"), requestedDue = System.currentTimeMillis() + delay;
            if (!manual && (pendingDue <= requestedDue || delay > 0)) return true;
        }
        // The audit flag is taken from a pending job of the same scope even if its Wi-Fi setting
        // differs, and the replacement is then also marked manual.
        boolean audit = pending != null && scope.equals(pending.getExtras().getString("scope")) && pending.getExtras().getBoolean("audit");
        // A pending audit for the same scope is kept and started without delay.
        if (audit) delay = 0;
        return submit(context, jobs, scope, delay, manual || audit, audit);
    }
    /**
     * Read on every call, so a changed preference applies to the next submit; false when never
     * set.
     */
    private static boolean wifiOnly(Context c) { return c.getSharedPreferences("bouquet_network", MODE_PRIVATE).getBoolean("wifi", false); }
    /**
     * A missing manager or active network counts as not being on Wi-Fi.
     */
    private static boolean onWifi(Context c) {
        ConnectivityManager cm = c.getSystemService(ConnectivityManager.class);
        if (cm == null) return false;
        NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /** Starts the audit immediately or supersedes an equal pending job. */
    public static boolean auditNow(Context context, String scope) {
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        // An audit never merges with a run of the same scope that is already in progress; the
        // caller gets false instead.
        if (jobs == null || scope.equals(runningScope)) return false;
        SessionManager session = new SessionManager(context);
        // A repair request explicitly supersedes an old 401/403 hold.
        if (session.catalogRefusal() != 0 && scope.equals(SourceScope.key(session.getServer(), session.getUser())))
            session.setCatalogRefusal(session.getServer(), session.getUser(), session.getPass(), session.playlistUrl(), 0);
        // Zero delay here can still be raised to the account's retry hold inside submit.
        return submit(context, jobs, scope, 0, true, true);
    }

    private static boolean submit(Context context, JobScheduler jobs, String scope, long delay, boolean manual) {
        return submit(context, jobs, scope, delay, manual, false);
    }
    /**
     * The extras written here (scope, manual, audit, wifi, due) are what enqueue compares against
     * and what onStartJob reads back.
     */
    private static boolean submit(Context context, JobScheduler jobs, String scope, long delay, boolean manual, boolean audit) {
        SessionManager session = new SessionManager(context);
        long now = System.currentTimeMillis();
        // A retry hold applies only to the account that is currently signed in.
        if (scope.equals(SourceScope.key(session.getServer(), session.getUser())))
            delay = Math.max(delay, session.catalogRetryRemaining(now));
        PersistableBundle extras = new PersistableBundle();
        extras.putString("scope", scope); extras.putBoolean("manual", manual); extras.putBoolean("audit", audit);
        boolean wifi = wifiOnly(context); extras.putBoolean("wifi", wifi);
        // Clamped so that now + delay cannot overflow; a delay of Long.MAX_VALUE stores a due time
        // of Long.MAX_VALUE.
        extras.putLong("due", now + Math.min(delay, Long.MAX_VALUE - now));
        JobInfo.Builder b = new JobInfo.Builder(JOB, new ComponentName(context, CatalogRefreshJob.class))
                .setExtras(extras).setBackoffCriteria(RETRY, JobInfo.BACKOFF_POLICY_EXPONENTIAL);
        // Before API 28 the job only requires any network, and Wi-Fi is then enforced by
        // onStartJob and watchWifi.
        if (wifi && Build.VERSION.SDK_INT >= 28) b.setRequiredNetwork(new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build());
        else b.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        // With no latency the job may start as soon as its network constraint holds.
        if (delay > 0) b.setMinimumLatency(delay);
        return jobs.schedule(b.build()) == JobScheduler.RESULT_SUCCESS;
    }
    public static void cancel(Context context) {
        // Dropping the deferral keeps the scope from being resubmitted when playback ends.
        deferredScope = null;
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        if (jobs != null) jobs.cancel(JOB);
    }

    /**
     * Callbacks compare against this field, so results from an ended or replaced run are ignored.
     */
    private SyncRepository worker;
    /**
     * Returns false when the job ends at once (any later run is a newly submitted job), and true
     * once a sync has started and a callback will call jobFinished.
     */
    @Override public boolean onStartJob(JobParameters params) {
        String scope = params.getExtras().getString("scope");
        SessionManager session = new SessionManager(this);
        String server = session.getServer(), user = session.getUser();
        SyncFlags flags = new SyncFlags(this, server, user);
        // Only run for the account that is signed in and unchanged.
        if (scope == null || !session.isLoggedIn() || !scope.equals(SourceScope.key(server, user)) || flags.accountChanged())
            return false;
        // A stored HTTP refusal blocks every run until auditNow clears it; its text is published
        // as an error.
        if (session.catalogRefusal() != 0) {
            events.setValue(new State(scope, false, null, refusalMessage(session.catalogRefusal()), revision));
            return false;
        }
        String pass = session.getPass(), playlist = session.playlistUrl();
        runningManual = params.getExtras().getBoolean("manual");
        // An active hold resubmits the job with the same flags, and submit extends the delay to
        // the hold.
        long hold = session.catalogRetryRemaining(System.currentTimeMillis());
        if (hold > 0) {
            JobScheduler jobs = getSystemService(JobScheduler.class);
            if (jobs != null) submit(this, jobs, scope, hold, runningManual, params.getExtras().getBoolean("audit"));
            return false;
        }
        // Playback defers only automatic runs; once past this check, any earlier deferral is
        // obsolete.
        if (deferAutomatic(runningManual)) { defer(scope); return false; }
        deferredScope = null;
        runningWifi = wifiOnly(this);
        // Jobs before API 28 can start off Wi-Fi, and this also catches a preference switched on
        // after scheduling.
        if (runningWifi && !onWifi(this)) {
            events.setValue(new State(scope, false, "En attente du Wi-Fi pour actualiser le bouquet", null, revision));
            JobScheduler jobs = getSystemService(JobScheduler.class);
            if (jobs != null) submit(this, jobs, scope, RETRY, runningManual, params.getExtras().getBoolean("audit"));
            return false;
        }
        SyncRepository repository = new SyncRepository();
        repository.setWifiOnly(runningWifi);
        repository.manualRefresh = runningManual;
        repository.setFullVerification(params.getExtras().getBoolean("audit"));
        // These fields together mark the run as active, and finishRun clears them together.
        activeParams = params;
        runningService = this;
        worker = repository;
        watchWifi(repository, params, scope);
        runningScope = scope;
        flags.markCatalogStarted();
        events.setValue(new State(scope, true, "Téléchargement du bouquet en cours…", null, revision));
        // Progress is throttled to one post per 500 ms of elapsed realtime; the start value of
        // -1000 lets the first message through.
        final long[] lastPost = {-1000};
        Consumer<String> progress = message -> {
            long now = SystemClock.elapsedRealtime();
            if (now - lastPost[0] < 500) return;
            lastPost[0] = now;
            main.post(() -> { if (worker == repository) events.setValue(new State(scope, true, message, null, revision)); });
        };
        // Bumps revision while the run is still marked as running, signalling catalog changes
        // before the sync ends.
        Runnable patch = () -> main.post(() -> { if (worker == repository) events.setValue(new State(scope, true, null, null, ++revision)); });
        // Completion is recorded only if the account, password and playlist are unchanged since
        // the start; a valid run bumps revision through finishRun and schedules the next automatic
        // refresh 24 hours later.
        Consumer<String> done = sourceVersion -> main.post(() -> {
            if (worker != repository) return;
            boolean valid = session.isLoggedIn() && scope.equals(SourceScope.key(session.getServer(), session.getUser()))
                    && pass.equals(session.getPass()) && playlist.equals(session.playlistUrl()) && !flags.accountChanged();
            if (valid) flags.markCatalogDone(sourceVersion, System.currentTimeMillis());
            finishRun(scope, null, valid);
            jobFinished(params, false);
            JobScheduler jobs = getSystemService(JobScheduler.class);
            if (valid && jobs != null) submit(this, jobs, scope, 24 * 60 * 60_000L, false);
            // A new catalogue may hold titles without genres or French plots: catch up on them.
            if (valid) GenreCatchupJob.enqueue(this, scope);
        });
        repository.syncCatalogWithStatus(server, user, pass, progress, patch, done, (error, statusCode, retryMs) -> main.post(() -> {
            if (worker != repository) return;
            boolean refused = statusCode == 401 || statusCode == 403;
            boolean identity = server.equals(session.getServer()) && user.equals(session.getUser())
                    && pass.equals(session.getPass()) && playlist.equals(session.playlistUrl())
                    && !flags.accountChanged();
            // These statuses count as transient; only for the same account do they lead to a
            // scheduler retry with backoff.
            boolean transientFailure = statusCode == 0 || statusCode == 408 || statusCode == 429
                    || statusCode == 885 || (statusCode >= 500 && statusCode < 600);
            // refusal and retry-after can only affect the same account that
            // returned them.
            if (identity && refused) session.setCatalogRefusal(server, user, pass, playlist, statusCode);
            if (identity && transientFailure && retryMs > 0) {
                long now = System.currentTimeMillis();
                // The value is clamped, then multiplied by 1000 so that now plus the result cannot
                // overflow, and never falls below RETRY. Example: 3600 becomes 3,600,000 ms, which
                // is above RETRY and kept.
                long validatedRetry = Math.max(RETRY, Math.min(retryMs, (Long.MAX_VALUE - now) / 1000) * 1000);
                session.holdCatalogRetry(server, user, pass, playlist, now + validatedRetry);
            }
            // Transient failures of the same account are retried by the scheduler.
            finishRun(scope, error, false);
            jobFinished(params, identity && transientFailure);
        }));
        return true;
    }

    /**
     * Also used by onStartJob when a stored refusal blocks a run.
     */
    public static String refusalMessage(int statusCode) {
        return "Accès au bouquet refusé (HTTP " + statusCode
                + "). Vérifiez votre abonnement puis relancez l’actualisation.";
    }

    /**
     * Cancels the worker and clears every run marker before publishing, so late callbacks fail
     * their worker check. Callers call jobFinished themselves and choose whether the scheduler
     * retries; changed is true only for a completed, valid catalog.
     */
    private void finishRun(String scope, String error, boolean changed) {
        stopWatchingWifi();
        if (worker != null) worker.cancel();
        worker = null; runningScope = null; runningService = null; activeParams = null;
        if (changed) revision++;
        events.setValue(new State(scope, false, null, error, revision));
    }

    /** A stopped run is treated as recoverable and rescheduled, never as success. */
    @Override public boolean onStopJob(JobParameters params) {
        // Only the active job is handled; returning true asks the scheduler to reschedule it with
        // the backoff set in submit.
        if (activeParams != null && params.getJobId() == activeParams.getJobId()) {
            finishRun(params.getExtras().getString("scope"), null, false);
            return true;
        }
        return false;
    }
}
