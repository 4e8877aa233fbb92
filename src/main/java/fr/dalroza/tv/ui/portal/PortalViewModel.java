/*
 * Prepares and tracks a catalogue refresh for one source, identified by server and user, and loads
 * category lists from the local database. prepare does its blocking work on a single background
 * thread: it checks the session, activates the source's local storage and computes a delay. It
 * then posts to the main thread, which binds to the shared CatalogRefreshJob state and enqueues
 * the job. Once bound, job states for the same scope are copied into the LiveData fields, and each
 * new job revision bumps a local counter. The closed flag, set by detach, makes pending work and
 * later job states drop out.
 */
package fr.dalroza.tv.ui.portal;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;

import fr.dalroza.tv.App;
import fr.dalroza.tv.data.local.CatalogSourceStorage;
import fr.dalroza.tv.data.local.SessionManager;
import fr.dalroza.tv.data.local.SyncFlags;
import fr.dalroza.tv.data.local.dao.CatalogDao;
import fr.dalroza.tv.data.local.entity.CategoryEntity;
import fr.dalroza.tv.data.repository.CatalogRefreshJob;
import fr.dalroza.tv.utils.CatalogRefreshPolicy;
import fr.dalroza.tv.utils.SourceScope;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PortalViewModel extends ViewModel {
    public final MutableLiveData<List<CategoryEntity>> categoriesLiveData = new MutableLiveData<>();
    public final MutableLiveData<Boolean> isSyncing = new MutableLiveData<>(false);
    public final MutableLiveData<String> syncError = new MutableLiveData<>();
    public final MutableLiveData<String> syncStatus = new MutableLiveData<>();
    public final MutableLiveData<Integer> catalogRevision = new MutableLiveData<>();
    /**
     * LiveData setValue calls and the scope, preparing and revision fields are only touched inside
     * callbacks posted here, which keeps them on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread runs category loads and preparations strictly in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set once, by the first preparation that passes its session check, and never reset, so the
     * observer keeps following that first source.
     */
    private String scope;
    private boolean preparing;
    /**
     * Volatile because the background thread reads it in requireSession while detach may set it
     * from another thread.
     */
    private volatile boolean closed;
    /**
     * Last job revision already reflected; seeded when binding so that a revision existing before
     * binding is not announced as new.
     */
    private long observedRevision;
    /**
     * Local counter published through catalogRevision, starting at 1 on the first bind and rising
     * by one for each change.
     */
    private int revision;
    private final Observer<CatalogRefreshJob.State> update = s -> {
        // States for another scope are ignored. Example: observedRevision 4 and a state with
        // revision 5 emit catalogRevision revision + 1; a second state still at 5 only updates the
        // status fields.
        if (!closed && s != null && s.scope.equals(scope)) {
            isSyncing.setValue(s.running);
            syncStatus.setValue(s.message);
            syncError.setValue(s.error);
            if (s.revision != observedRevision) {
                observedRevision = s.revision;
                catalogRevision.setValue(++revision);
            }
        }
    };

    public void loadCategories(String type) {
        if (closed) return;
        executor.execute(() -> {
            CatalogDao dao = App.getInstance().getDatabase().catalogDao();
            // A null type falls back to "LIVE"; postValue is used because this runs on the
            // background thread.
            categoriesLiveData.postValue(dao.getCategoriesByType(type != null ? type : "LIVE"));
        });
    }

    public void syncData(String server, String user, String pass) {
        prepare(server, user, pass, false);
    }

    /** Requests a refresh regardless of the saved catalogue's age. */
    public void forceSync(String server, String user, String pass) {
        prepare(server, user, pass, true);
    }

    /**
     * Only one preparation can be pending: a call made while one is in flight is dropped, not
     * queued.
     */
    private void prepare(String server, String user, String pass, boolean force) {
        if (closed || preparing) return;
        preparing = true;
        App app = App.getInstance();
        executor.execute(() -> {
            try {
                SyncFlags flags = new SyncFlags(app, server, user);
                SessionManager auth = new SessionManager(app);
                String source = SourceScope.key(server, user);
                CatalogDao dao = app.getDatabase().catalogDao();
                // Every step below is abandoned as soon as the session no longer matches this source.
                requireSession(auth, source, pass);
                CatalogSourceStorage.activate(app.getDatabase(), flags.lastCatalogueScope(),
                        server, user, pass, () -> requireSession(auth, source, pass));
                requireSession(auth, source, pass);
                flags.ensureAccount();
                // True when the DAO reports a saved catalogue for the activated source.
                boolean bootstrap = dao.hasSavedCatalogue();
                long now = System.currentTimeMillis();
                long last = flags.lastCatalogUpdate();
                // Counts as sufficient only with a saved catalogue, a complete plan, no pending
                // retry and an import revision of exactly 6. When shouldRefresh returns false, the
                // delay runs to one day after the last update: last update 20 h ago gives
                // 86,400,000 − 72,000,000 = 14,400,000 ms.
                boolean sufficient = bootstrap && flags.plan().isComplete()
                        && !flags.catalogNeedsRetry()
                        && flags.catalogImportRevision() == CatalogRefreshPolicy.IMPORT_REVISION;
                // Refresh now when needed, otherwise once a day has passed since the last update.
                long delay = CatalogRefreshPolicy.shouldRefresh(force, sufficient, last, now)
                        ? 0L : CatalogRefreshPolicy.MAX_AGE_MS - (now - last);
                main.post(() -> {
                    // Cleared before any early return so a later call can prepare again. The
                    // session is checked again because it may have changed while this task was
                    // queued.
                    preparing = false;
                    if (closed || !auth.isLoggedIn() || !source.equals(
                            SourceScope.key(auth.getServer(), auth.getUser()))
                            || !pass.equals(auth.getPass())) return;
                    // The first successful preparation binds the observer and forces one
                    // catalogRevision change so the UI reloads saved rows without waiting for the
                    // job.
                    if (scope == null) {
                        scope = source;
                        CatalogRefreshJob.State current = CatalogRefreshJob.state().getValue();
                        if (current != null) observedRevision = current.revision;
                        CatalogRefreshJob.state().observeForever(update);
                        // Show the saved rows of this source right away.
                        catalogRevision.setValue(++revision);
                    }
                    int refused = auth.catalogRefusal();
                    // A recorded refusal blocks a normal sync and shows its message. A forced sync
                    // resets the refusal to 0 first and stops silently if that reset fails.
                    if (refused != 0) {
                        if (!force) {
                            syncError.setValue(CatalogRefreshJob.refusalMessage(refused));
                            return;
                        }
                        // A forced refresh clears the recorded refusal and tries again.
                        if (!auth.setCatalogRefusal(server, user, pass,
                                auth.playlistUrl(), 0)) return;
                    }
                    // The job is enqueued with the computed delay; a refusal from enqueue is
                    // reported as an error and nothing else changes.
                    if (!CatalogRefreshJob.enqueue(app, source, delay, force)) {
                        syncError.setValue(
                                "Actualisation indisponible. Réessayez depuis les paramètres.");
                        return;
                    }
                    // The status text is only set for an immediate run when there is no saved
                    // catalogue or the sync is forced, and the job is not already running.
                    if (delay == 0L && (!bootstrap || force)
                            && !Boolean.TRUE.equals(isSyncing.getValue())) {
                        syncError.setValue(null);
                        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
                        NetworkCapabilities network = cm == null ? null
                                : cm.getNetworkCapabilities(cm.getActiveNetwork());
                        // The wait-for-Wi-Fi message applies when the "wifi" preference is true
                        // and there is no active network or it lacks Wi-Fi transport. Otherwise, a
                        // missing network gives the wait-for-connection message.
                        boolean wifiDeferred = app.getSharedPreferences(
                                "bouquet_network", android.content.Context.MODE_PRIVATE)
                                .getBoolean("wifi", false)
                                && (network == null
                                || !network.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
                        syncStatus.setValue(wifiDeferred
                                ? "En attente du Wi-Fi pour actualiser le bouquet"
                                : network == null
                                ? "En attente de connexion pour actualiser le bouquet"
                                : "Actualisation demandée");
                    }
                });
            } catch (RuntimeException failure) {
                // This catches any RuntimeException, including the IllegalStateException from a
                // changed session, and shows the same error unless the model is closed.
                main.post(() -> {
                    preparing = false;
                    if (!closed) syncError.setValue("Impossible d’ouvrir le catalogue pour cette source.");
                });
            }
        });
    }

    /** Throws when this model is closed or the session no longer matches the prepared source. */
    private void requireSession(SessionManager auth, String source, String pass) {
        if (closed || !auth.isLoggedIn() || !source.equals(
                SourceScope.key(auth.getServer(), auth.getUser())) || !pass.equals(auth.getPass())) {
            throw new IllegalStateException("Source changed");
        }
    }

    /** Cancels the refresh job and stops all work of this model. */
    public void stopForSourceChange() {
        // The job is cancelled before detaching, so it stops even though this model no longer
        // observes it.
        CatalogRefreshJob.cancel(App.getInstance());
        detach();
    }

    private void detach() {
        // closed is set first so the running task and any posted callbacks stop at their next
        // check. shutdownNow then drops queued tasks and interrupts the running one.
        closed = true;
        CatalogRefreshJob.state().removeObserver(update);
        executor.shutdownNow();
    }

    @Override protected void onCleared() {
        detach();
        super.onCleared();
    }
}
