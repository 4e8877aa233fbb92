/*
 * Runs genre repair for catalogue works as a background job tied to one account scope. enqueue and
 * the private scheduling helpers keep at most one pending job under a fixed id, and the job's
 * extras carry the scope and its intended due time. When the job starts, it snapshots the session
 * credentials, loads works from the catalogue DAO on a worker thread, and passes them to
 * GenreRepair in batches within a time slice of about ninety seconds, handing each batch's decided
 * genres to ProviderGenreStore and archiving French plots through StoryArchive between batches.
 * The worker's finally block posts back to the main thread, which finishes the job and resubmits
 * it unless the account changed or nothing remained, while onStopJob interrupts the worker and
 * clears the shared fields so that late post is ignored.
 */
package fr.dalroza.tv.data.repository;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;

import fr.dalroza.tv.data.local.AppDatabase;
import fr.dalroza.tv.data.local.SessionManager;
import fr.dalroza.tv.data.local.SyncFlags;
import fr.dalroza.tv.data.local.dao.CatalogDao;
import fr.dalroza.tv.ui.portal.cinema.CinemaCatalog;
import fr.dalroza.tv.ui.portal.cinema.CinemaItem;
import fr.dalroza.tv.utils.SourceScope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class GenreCatchupJob extends JobService {

    /**
     * A single fixed id means every submit replaces any pending job of this class, whatever its
     * scope.
     */
    private static final int JOB_ID = 4206;
    /**
     * Delays in milliseconds: ten minutes between slices, and a ninety-second budget for one run
     * of batches.
     */
    private static final long NEXT_SLICE = 600_000L;
    private static final long SLICE = 90_000L;

    /**
     * Lifecycle callbacks and the posted completion both run on the main looper, so worker and
     * sheets are only reassigned on that thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private Thread worker;
    private ProviderMetadataRepository sheets;

    public static void enqueue(Context context, String scope) {
        schedule(context, scope, NEXT_SLICE);
    }

    private static void schedule(Context context, String scope, long delay) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null) return;
        // A pending job for the same scope that is due no later than now plus delay is kept, so
        // repeated enqueue calls never push a run further out; a later or differently scoped job
        // is replaced by submit.
        JobInfo pending = scheduler.getPendingJob(JOB_ID);
        if (pending != null && scope.equals(pending.getExtras().getString("scope"))
                && pending.getExtras().getLong("due") <= System.currentTimeMillis() + delay) return;
        submit(context, scope, delay);
    }

    private static void submit(Context context, String scope, long delay) {
        PersistableBundle bundle = new PersistableBundle();
        bundle.putString("scope", scope);
        // The wall-clock due time is stored so that schedule can compare a pending job against a
        // new request.
        bundle.putLong("due", System.currentTimeMillis() + delay);
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null) return;
        scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, GenreCatchupJob.class))
                .setExtras(bundle)
                .setMinimumLatency(delay)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                .setRequiresBatteryNotLow(true)
                .build());
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        String scope = parameters.getExtras().getString("scope");
        SessionManager session = new SessionManager(this);
        String server = session.getServer();
        String user = session.getUser();
        String pass = session.getPass();
        // Credentials are captured once here; matches later compares the live session against this
        // snapshot, so a logout or account switch during the run stops it.
        if (!matches(scope, session, server, user, pass)) return false;
        // When automatic work is being deferred, the run is pushed back one slice and the job
        // reports that no work is ongoing.
        if (CatalogRefreshJob.deferAutomatic(false)) {
            submit(this, scope, NEXT_SLICE);
            return false;
        }
        // Kept in sheets so that onStopJob can cancel its in-flight requests.
        ProviderMetadataRepository repository = sheets = new ProviderMetadataRepository(this);
        worker = new Thread(() -> {
            long next = NEXT_SLICE;
            try {
                List<CinemaItem> missing = new ArrayList<>();
                for (CatalogDao.GenreWork work : AppDatabase.getInstance(this)
                        .catalogDao()
                        .genreWorks()) {
                    // An interruption here comes from onStopJob, which has already cleared worker,
                    // so the posted completion does nothing.
                    if (Thread.currentThread().isInterrupted()) return;
                    missing.add(new CinemaItem(work.mediaType, work.id, work.title, null,
                            work.year, "", null, 0L, 0L, work.catalogGenreMask, work.catalogGenres));
                }
                // Nothing left to do: finish without rescheduling.
                if (!matches(scope, session, server, user, pass)) {
                    next = 0L;
                    return;
                }
                if (missing.isEmpty()) {
                    next = 0L;
                    return;
                }
                CinemaCatalog catalog = new CinemaCatalog(missing, Collections.emptyList());
                GenreRepair repair = new GenreRepair(this, server, user, pass,
                        repository, GenreArbiter.configured(this));
                StoryArchive stories = new StoryArchive(this, scope);
                // The deadline uses elapsed realtime, so wall-clock changes cannot stretch or cut
                // the slice.
                long deadline = SystemClock.elapsedRealtime() + SLICE;
                while (!Thread.currentThread().isInterrupted()
                        && matches(scope, session, server, user, pass)) {
                    // runBatch receives the current time and a continuation check, and its result
                    // is treated as the delay before another batch may run.
                    long batch = repair.runBatch(catalog,
                            System.currentTimeMillis(),
                            () -> !Thread.currentThread().isInterrupted()
                                    && matches(scope, session, server, user, pass));
                    // The decided genres go to the store the genre rows read; French plots are
                    // archived in the same slice, and the sooner of the two waits paces the loop.
                    for (Map.Entry<String, String> genres : repair.snapshot(catalog).entrySet()) {
                        String[] key = genres.getKey().split(":", 2);
                        ProviderGenreStore.remember(this, server, user, key[0], key[1], genres.getValue());
                    }
                    batch = Math.min(batch, stories.batch(catalog, repository, server, user, pass,
                            () -> !Thread.currentThread().isInterrupted()
                                    && matches(scope, session, server, user, pass)));
                    // Example: with 80 s of the slice left, a result of 30 s sleeps 30 s and
                    // loops, leaving next at ten minutes; a result of 120 s breaks out with next
                    // still ten minutes; a result of 15 minutes makes next 15 minutes.
                    next = Math.max(NEXT_SLICE, batch);
                    if (batch >= deadline - SystemClock.elapsedRealtime()) break;
                    Thread.sleep(Math.max(1L, batch));
                }
            } catch (RuntimeException ignored) {
                // Any runtime failure backs off one hour before the next attempt.
                next = 3_600_000L;
            } catch (InterruptedException interrupted) {
                // Restoring the flag keeps the interruption visible; the completion only acts if
                // this thread is still the current worker.
                Thread.currentThread().interrupt();
            } finally {
                Thread current = Thread.currentThread();
                long retryDelay = next;
                main.post(() -> {
                    // Skips completion when onStopJob already ran or a newer worker replaced this
                    // one, so a stopped run does not call jobFinished.
                    if (worker != current) return;
                    worker = null;
                    sheets = null;
                    // Finished without a system retry; rescheduling is done explicitly below, and
                    // a next of zero ends the cycle.
                    jobFinished(parameters, false);
                    if (retryDelay > 0 && matches(scope, session, server, user, pass)) {
                        submit(this, scope, retryDelay);
                    }
                });
            }
        }, "catalogue-genres");
        worker.start();
        return true;
    }

    /**
     * True only while the user is logged in with exactly the snapshotted server, user and
     * password, the scope still equals the key derived from them, and SyncFlags reports no account
     * change.
     */
    private boolean matches(String scope, SessionManager session, String server, String user, String pass) {
        return scope != null && session.isLoggedIn()
                && server.equals(session.getServer())
                && user.equals(session.getUser())
                && pass.equals(session.getPass())
                && scope.equals(SourceScope.key(server, user))
                && !new SyncFlags(this, server, user).accountChanged();
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        // Cancelling the repository and interrupting the worker end the loop; clearing both fields
        // turns the worker's posted completion into a no-op, and returning true asks the system to
        // reschedule.
        if (sheets != null) sheets.cancel();
        if (worker != null) worker.interrupt();
        worker = null;
        sheets = null;
        return true;
    }
}
