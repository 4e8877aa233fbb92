/*
 * Hosts the portal screen: a home hero carousel with grouped progress dots, programme-guide
 * refresh state, search state and three document pickers that write a diagnostic text report, copy
 * a prepared bouquet ZIP, or write a channel CSV audit. The catalog field is shared by the exports
 * and the bouquet dialog. File writes go to a single-thread executor, and their results return to
 * the main thread, where they are checked against destroyed, isFinishing or isCurrentSource before
 * any toast is shown. A bouquet export either starts at once from the dialog, or sets
 * exportAfterRefresh and forces a sync so that finishRequestedExport can build the ZIP once a
 * complete import is in memory.
 */
package fr.dalroza.tv.ui.portal;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.VelocityTracker;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import com.google.gson.JsonObject;
import fr.dalroza.tv.R;
import fr.dalroza.tv.data.local.SessionManager;
import fr.dalroza.tv.data.local.SyncFlags;
import fr.dalroza.tv.data.repository.ProviderMetadataRepository;
import fr.dalroza.tv.data.repository.StoryArchive;
import fr.dalroza.tv.databinding.ActivityPortalBinding;
import fr.dalroza.tv.support.SupportReports;
import fr.dalroza.tv.ui.common.DisplayActivity;
import fr.dalroza.tv.ui.player.FilmPreparation;
import fr.dalroza.tv.ui.portal.cinema.ChannelAudit;
import fr.dalroza.tv.ui.portal.cinema.CinemaCatalog;
import fr.dalroza.tv.ui.portal.cinema.CinemaFavorites;
import fr.dalroza.tv.ui.portal.cinema.CinemaItem;
import fr.dalroza.tv.ui.portal.cinema.CinemaRowsAdapter;
import fr.dalroza.tv.ui.portal.cinema.CinemaShortcuts;
import fr.dalroza.tv.ui.portal.cinema.CinemaUi;
import fr.dalroza.tv.ui.portal.cinema.EpgSchedule;
import fr.dalroza.tv.ui.portal.cinema.HeroCarouselState;
import fr.dalroza.tv.ui.portal.cinema.PersonalCollectionsStore;
import fr.dalroza.tv.ui.portal.cinema.SearchHistoryStore;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;

/**
 * Work sent to each single-thread executor runs one task at a time, in submission order, and every
 * result comes back through runOnUiThread before it touches views or fields.
 */
public class PortalActivity extends DisplayActivity {

    private ActivityPortalBinding binding;
    private PortalViewModel viewModel;
    /**
     * Starts as an empty catalog, so category loops and item counts work before any load has
     * finished.
     */
    private CinemaCatalog catalog = new CinemaCatalog(Collections.emptyList(), Collections.emptyList());
    /**
     * Shared by all three document launchers, so a diagnostic, ZIP or CSV write never runs at the
     * same time as another one.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final ExecutorService searchExecutor = Executors.newSingleThreadExecutor();
    private final Handler searchHandler = new Handler(Looper.getMainLooper());
    private Future<?> searchTask;
    private int searchGeneration;
    private String pendingSearchQuery;
    private Parcelable pendingSearchLayout;
    private SessionManager sourceSession;
    private String sourceKey;
    private CinemaShortcuts bouquetShortcuts;
    private CinemaFavorites favorites;
    private PersonalCollectionsStore personalCollections;
    private SearchHistoryStore searchHistory;
    private StoryArchive storyArchive;
    private ProviderMetadataRepository genreSheets;
    private boolean buildingBouquet;
    private String pendingBouquet;
    private String pendingBouquetName;
    private ChannelAudit pendingChannelExport;
    private SupportReports supportReports;
    private AccessibilityManager accessibility;
    private CinemaRowsAdapter rows;
    private CinemaCatalog indexOwner;
    private Future<?> indexTask;
    private CinemaCatalog requestCatalog;
    private Set<String> requestFavorites;
    private String requestLiveKey;
    private String requestPage;
    private String requestQuery;
    private String syncError;
    private String syncMessage;
    /**
     * Volatile, so a value written on one thread is seen by the others without extra locking.
     */
    private volatile boolean foreground;
    private boolean openingContent;
    private boolean readAgain;

    private boolean catalogueLoaded;
    private boolean readingCatalogue;
    private long catalogueImportStamp;
    private boolean exportAfterRefresh;
    private boolean destroyed;

    /**
     * Builds the report text on the main thread from the current catalog and view model, then
     * writes it on the executor; the picker passes a null uri when the user cancels.
     */
    private final ActivityResultLauncher<String> diagnosticExport =
            registerForActivityResult(new ActivityResultContracts.CreateDocument("text/plain"), uri -> {
                // Submitting to a shut-down executor would throw RejectedExecutionException, so
                // this case is dropped here along with a cancelled pick or a finishing activity.
                if (uri == null || isFinishing() || executor.isShutdown()) return;
                // Each category becomes one JSON object on its own line after a leading newline,
                // and the block is appended after the counters.
                StringBuilder report = new StringBuilder("\n");
                for (CinemaCatalog.Category category : catalog.categories) {
                    JsonObject row = new JsonObject();
                    row.addProperty("id", category.id);
                    row.addProperty("name", category.title);
                    row.addProperty("type", category.type);
                    report.append(row).append('\n');
                }
                // The state line picks the first match in order: no view model, a sync still
                // running, a sync error message, and otherwise the finished-or-cached wording.
                String displayed = "LaFormule Client " + appVersion() + " — diagnostic catalogue\n"
                        + "Affichage local : " + catalog.items("LIVE").size() + " chaînes, "
                        + catalog.items("MOVIE").size() + " films, " + catalog.items("SERIES").size() + " séries.\n"
                        + "État actuel : " + (viewModel == null ? "indisponible"
                        : Boolean.TRUE.equals(viewModel.isSyncing.getValue())
                        ? "vérification en cours"
                        : viewModel.syncError.getValue() != null ? viewModel.syncError.getValue()
                        : "import terminé ou cache utilisé")
                        + "\n" + bouquetReport();
                executor.execute(() -> {
                    boolean written = false;
                    // Mode "wt" truncates the document, so an older and longer file leaves no
                    // stale bytes at its end.
                    try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
                        // openOutputStream may return null; written then stays false and the
                        // failure toast is shown.
                        if (out != null) {
                            out.write((displayed + "\n" + lastProcessExit()
                                    + "\n\nCe bilan contient des compteurs ; aucun identifiant de connexion ni lien de lecture.\n"
                                    + report).getBytes(StandardCharsets.UTF_8));
                            written = true;
                        }
                    } catch (IOException | SecurityException ignored) {
                    }
                    final boolean ok = written;
                    runOnUiThread(() -> {
                        // The activity may have finished while the write ran, so the toast is
                        // skipped in that case.
                        if (isFinishing() || isDestroyed()) return;
                        Toast.makeText(this, ok ? "Bilan enregistré" : "Impossible d’enregistrer le bilan",
                                Toast.LENGTH_LONG).show();
                    });
                });
            });
    private final ActivityResultLauncher<String> bouquetDestination =
            registerForActivityResult(new ActivityResultContracts.CreateDocument("application/zip"), uri -> {
                // Finds the ZIP prepared in the cache directory for the current sourceKey and
                // pendingBouquet; a null result means there is nothing to copy.
                File source = BouquetDocuments.pending(getCacheDir(), sourceKey, pendingBouquet);
                // Both pending fields are cleared before any early return, because
                // showBouquetExport refuses to start while pendingBouquet is still set.
                pendingBouquet = null;
                String name = pendingBouquetName;
                pendingBouquetName = null;
                if (source == null) return;
                // A cancelled pick or a source change since preparation discards the cached ZIP
                // instead of saving it.
                if (uri == null || !isCurrentSource()) { source.delete(); return; }
                // Stays true until the main-thread callback below clears it, which blocks a second
                // export from showBouquetExport.
                buildingBouquet = true;
                executor.execute(() -> {
                    boolean ok = false;
                    try {
                        // The source is checked again on the worker, since the account can change
                        // between the pick and the copy.
                        if (isCurrentSource()) {
                            BouquetDocuments.copy(source, getContentResolver(), uri);
                            ok = true;
                        }
                    } catch (IOException | RuntimeException ignored) {
                    } finally {
                        // The cache copy is removed whether the copy succeeded, failed or was
                        // skipped.
                        source.delete();
                    }
                    final boolean saved = ok;
                    runOnUiThread(() -> {
                        // Cleared before the destroyed check, so the flag never stays set after a
                        // late callback.
                        buildingBouquet = false;
                        if (destroyed || !isCurrentSource()) return;
                        if (saved) bouquetSaved(uri, name, false);
                        else bouquetToast("L’enregistrement du ZIP a échoué. Vérifie l’espace disponible.");
                    });
                });
            });
    private final ActivityResultLauncher<String> exportChannels =
            registerForActivityResult(new ActivityResultContracts.CreateDocument("text/csv"), uri -> {
                // Taken and cleared at once so a later picker result cannot reuse it; when nothing
                // was pending, the user is asked to reopen the audit.
                ChannelAudit audit = pendingChannelExport;
                pendingChannelExport = null;
                if (uri == null || !isCurrentSource() || executor.isShutdown()) return;
                if (audit == null) {
                    Toast.makeText(this, "Rouvrez le bilan des chaînes pour reprendre l’export.", Toast.LENGTH_LONG).show();
                    return;
                }
                executor.execute(() -> {
                    boolean written = false;
                    try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
                        if (out != null) {
                            // Only the stream is closed by try-with-resources, not this writer, so
                            // the flush below is what pushes the buffered characters into the
                            // file.
                            Writer writer = new BufferedWriter(
                                    new OutputStreamWriter(out, StandardCharsets.UTF_8));
                            audit.writeCsv(writer);
                            writer.flush();
                            written = true;
                        }
                    } catch (IOException | SecurityException ignored) {
                    }
                    String message = written ? "Bilan des chaînes enregistré" : "Impossible d’enregistrer le bilan";
                    runOnUiThread(() -> {
                        if (!destroyed) Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                    });
                });
            });
    /**
     * renderHeroProgress draws only while this is "HOME".
     */
    private String page = "HOME";
    private Integer pendingScroll;
    private final AtomicInteger catalogLoadGeneration = new AtomicInteger();

    private final HomeHeroArtwork heroArtwork = new HomeHeroArtwork();
    private List<CinemaItem> localHighlights = Collections.emptyList();
    private final HeroCarouselState carousel = new HeroCarouselState();
    private final Handler heroHandler = new Handler(Looper.getMainLooper());
    private boolean windowFocused;
    private int heroArtworkGeneration;
    private String boundHeroKey;
    private String boundHeroImage;
    private CinemaItem hero;
    private final Map<String, Integer> pageScrolls = new HashMap<>();

    /**
     * Turning touch exploration on or off re-evaluates whether the carousel should keep advancing.
     */
    private final AccessibilityManager.TouchExplorationStateChangeListener explorationListener =
            enabled -> updateCarouselPlayback();

    /**
     * Runs every 100 ms while the carousel is running; tick returns true when the slide changes,
     * and only then is the hero rebound.
     */
    private final Runnable heroFrame = new Runnable() {
        @Override
        public void run() {
            if (destroyed || binding == null) return;
            if (carousel.tick(SystemClock.elapsedRealtime())) bindHero(carousel.current());
            renderHeroProgress();
            if (!destroyed && carousel.isRunning()) {
                // Removing any queued copy before posting keeps a single pending frame, even if
                // run was triggered from elsewhere.
                heroHandler.removeCallbacks(this);
                heroHandler.postDelayed(this, 100);
            }
        }
    };

    private final ExecutorService epgExecutor = Executors.newSingleThreadExecutor();
    /**
     * Connect and read each time out after 8 s, and a whole guide call is cut off after 10 s.
     */
    private final OkHttpClient epgClient = new OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .callTimeout(10, TimeUnit.SECONDS)
            .build();
    private String selectedLiveKey;
    private String epgKey;
    private long epgNextRefreshAt;
    private int epgGeneration;
    private Call<ResponseBody> epgCall;
    private EpgSchedule.Programme epgProgramme;
    private String epgTitle = "";
    private final Handler epgHandler = new Handler(Looper.getMainLooper());
    /**
     * Reloads the guide only while it is visible, then always asks updateEpgRefresh to schedule
     * the next pass.
     */
    private final Runnable epgRefresh = new Runnable() {
        @Override
        public void run() {
            if (epgVisible()) updateHeroEpg();
            updateEpgRefresh();
        }
    };

    private boolean heroDragging;
    private boolean heroTouchActive;
    private float heroTouchX;
    private float heroTouchY;
    private VelocityTracker heroVelocity;

    /**
     * Ends a hero swipe: clears the drag flags, recycles the velocity tracker, which must not be
     * used after recycle, and returns the image to rest, animated over 120 ms when restore is true
     * and instantly otherwise.
     */
    private void resetHeroGesture(boolean restore) {
        heroTouchActive = heroDragging = false;
        if (heroVelocity != null) {
            heroVelocity.recycle();
            heroVelocity = null;
        }
        if (binding == null) return;
        View target = binding.imgHero;
        // Cancels a running animation so it cannot overwrite the reset offset and alpha.
        target.animate().cancel();
        if (restore) target.animate().translationX(0f).alpha(1f).setDuration(120).start();
        else {
            target.setTranslationX(0f);
            target.setAlpha(1f);
        }
    }

    private void renderHeroProgress() {
        if (binding == null || !"HOME".equals(page)) return;
        int count = carousel.size();
        // perDot is ceil(count/6), which keeps at most six dots: for 14 titles perDot = (14+5)/6 =
        // 3 and dots = (14+2)/3 = 5, and for 0 titles perDot = 1 and no dots are built.
        int perDot = Math.max(1, (count + 5) / 6);
        int dots = (count + perDot - 1) / perDot;
        // Rebuilds only when the dot count or the grouping changes; perDot is kept in the tag
        // because 6 and 12 titles both give six dots, with 1 and 2 titles per dot.
        boolean rebuild = binding.heroIndicators.getChildCount() != dots
                || !java.lang.Integer.valueOf(perDot).equals(binding.heroIndicators.getTag());
        if (rebuild) {
            binding.heroIndicators.setTag(java.lang.Integer.valueOf(perDot));
            binding.heroIndicators.removeAllViews();
            for (int dot = 0; dot < dots; dot++) {
                int first = dot * perDot;
                // Each dot is a 48 dp tall touch and focus target with weight 1, holding a 4 dp
                // bar centred vertically.
                FrameLayout hit = new FrameLayout(this);
                LinearLayout.LayoutParams hitParams = new LinearLayout.LayoutParams(
                        0, CinemaUi.dp(this, 48), 1f);
                hitParams.setMargins(CinemaUi.dp(this, 3), 0, CinemaUi.dp(this, 3), 0);
                binding.heroIndicators.addView(hit, hitParams);
                ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
                // Progress is kept in thousandths, which matches the fraction computed below.
                bar.setMax(1000);
                bar.setProgressTintList(ColorStateList.valueOf(CinemaUi.SOFT));
                bar.setProgressBackgroundTintList(ColorStateList.valueOf(
                        getColor(R.color.rubis_progress_track)));
                // The bar is hidden from accessibility services; the enclosing frame carries the
                // spoken label.
                bar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                hit.addView(bar, new FrameLayout.LayoutParams(-1, CinemaUi.dp(this, 4), Gravity.CENTER_VERTICAL));
                hit.setFocusable(true);
                hit.setClickable(true);
                // On the television edition a focused dot shows a rounded ring, and focus changes
                // re-evaluate carousel playback.
                if (getResources().getBoolean(R.bool.television_edition)) {
                    StateListDrawable focus = new StateListDrawable();
                    GradientDrawable ring = new GradientDrawable();
                    ring.setColor(0x302A1A26);
                    ring.setCornerRadius(CinemaUi.dp(this, 8));
                    ring.setStroke(CinemaUi.dp(this, 2), CinemaUi.SOFT);
                    focus.addState(new int[]{android.R.attr.state_focused}, ring);
                    hit.setBackground(focus);
                    hit.setOnFocusChangeListener((view, gained) -> updateCarouselPlayback());
                }
                // Clicking a dot jumps to the first title of its group; first is captured per dot.
                hit.setOnClickListener(view -> selectHero(first));
            }
        }
        long elapsed = carousel.elapsed(SystemClock.elapsedRealtime());
        int active = carousel.index();
        for (int dot = 0; dot < binding.heroIndicators.getChildCount(); dot++) {
            FrameLayout hit = (FrameLayout) binding.heroIndicators.getChildAt(dot);
            int firstCard = dot * perDot;
            int lastCard = Math.min(count, firstCard + perDot);
            boolean selected = active >= firstCard && active < lastCard;
            // Progress in thousandths over all titles of the dot, 15 s per title
            long fraction = ((active - firstCard) * 15000L + elapsed) * 1000L
                    / ((lastCard - firstCard) * 15000L);
            // Example: perDot 3, active 4, dot 1 covering titles 3 to 5, elapsed 7500 gives
            // (1×15000+7500)×1000/45000 = 500. Earlier dots exceed 1000 and are clamped full,
            // later dots go negative and show 0, and the selected dot shows at least 100.
            ProgressBar bar = (ProgressBar) hit.getChildAt(0);
            bar.setProgress((int) Math.max(selected ? 100 : 0, Math.min(1000L, fraction)));
            hit.setSelected(selected);
            // A one-title dot uses string resources with its position and the total, while a group
            // builds its label inline and names the selected title.
            String label = firstCard + 1 == lastCard
                    ? getString(selected ? R.string.cinema_hero_indicator_selected
                    : R.string.cinema_hero_indicator, java.lang.Integer.toString(lastCard), java.lang.Integer.toString(count))
                    : "Titres " + (firstCard + 1) + " à " + lastCard + " sur " + count
                    + (selected ? ", titre " + (active + 1) + " sélectionné" : "");
            CharSequence current = hit.getContentDescription() != null
                    ? hit.getContentDescription() : "";
            // Sets the description only when it differs, so it is not reset on every 100 ms frame.
            if (!label.contentEquals(current)) hit.setContentDescription(label);
        }
    }

    private Runnable cancelFilmPreparation;
    private FilmPreparation preparingFilm;

    private final List<Dialog> dialogs = new ArrayList<>();
    private Dialog activeDetails;

    /**
     * -1 means no search result position is waiting to be restored.
     */
    private long pendingSearchId = -1;
    private int pendingSearchChild = -1;
    private int layoutGeneration;
    private long lastNavigationEventMs;
    private int lastNavigationKey;
    private int navigationGeneration;

    private void bouquetToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the last catalog update time only when the sync flags report a complete plan, no
     * account change, no retry needed and revision 6; any other case returns 0, which means no
     * complete import.
     */
    private long completeImportStamp() {
        SyncFlags flags = new SyncFlags(this,
                sourceSession.getServer(), sourceSession.getUser());
        return flags.plan().isComplete()
                && !flags.accountChanged()
                && !flags.catalogNeedsRetry()
                && flags.catalogImportRevision() == 6
                ? flags.lastCatalogUpdate() : 0L;
    }

    /**
     * True only when no sync is running, no read is in progress, and the stamp of the loaded
     * catalog is positive and equal to the one reported now; a newer import changes that value and
     * makes the snapshot incomplete.
     */
    private boolean completeSnapshot() {
        return (viewModel == null || !Boolean.TRUE.equals(viewModel.isSyncing.getValue()))
                && !readingCatalogue
                && catalogueImportStamp > 0
                && catalogueImportStamp == completeImportStamp();
    }

    /**
     * Gives the import date when the snapshot is complete, and otherwise says whether an import is
     * running, warning that the export covers only saved content.
     */
    private String snapshotStatus() {
        if (completeSnapshot()) return "Dernier import complet le "
                + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                .format(new Date(catalogueImportStamp));
        boolean running = viewModel != null && Boolean.TRUE.equals(viewModel.isSyncing.getValue());
        return (running ? "Import en cours." : "Import incomplet.")
                + " Le bilan couvre uniquement les contenus déjà enregistrés.";
    }

    /**
     * Refuses while an export is pending or the catalog is not loaded, then shows the counts and
     * the import status with either an export-now choice or a refresh-first choice.
     */
    private void showBouquetExport() {
        if (destroyed || !isCurrentSource()) return;
        if (buildingBouquet || pendingBouquet != null) {
            bouquetToast("Un export est déjà en cours.");
            return;
        }
        if (!catalogueLoaded) {
            bouquetToast("Chargement du catalogue local. Réessaie dans un instant.");
            return;
        }
        // The catalog and status are captured here and compared when the button is pressed, so a
        // catalog replaced while the dialog was open reopens the dialog with fresh numbers instead
        // of exporting stale ones.
        CinemaCatalog snapshot = catalog;
        String status = snapshotStatus();
        String summary = "Chaînes répertoriées : " + snapshot.items("LIVE").size()
                + "\nFilms : " + snapshot.items("MOVIE").size()
                + "\nSéries : " + snapshot.items("SERIES").size();
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Exporter le bouquet complet")
                .setMessage(summary + "\n" + status
                        + "\n\nLe ZIP contient les listes, les catégories et les descriptions disponibles. "
                        + "Tu peux ensuite le joindre à une conversation.")
                .setPositiveButton(completeSnapshot()
                        ? "Enregistrer le ZIP" : "Exporter les données présentes",
                        (dialog, which) -> {
                            if (snapshot != catalog || !status.equals(snapshotStatus())) showBouquetExport();
                            else {
                                exportAfterRefresh = false;
                                buildBouquet(snapshot, status);
                            }
                        })
                .setNegativeButton("Fermer", null);
        // The refresh choice is offered only for an incomplete snapshot, and only when a view
        // model exists to run forceSync.
        if (!completeSnapshot() && viewModel != null) {
            builder.setNeutralButton("Actualiser puis exporter", (dialog, which) -> {
                // finishRequestedExport reads this flag to save the ZIP once a complete snapshot
                // is loaded.
                exportAfterRefresh = true;
                // Starts a sync only when none is running, so pressing the button twice does not
                // start two imports.
                if (!Boolean.TRUE.equals(viewModel.isSyncing.getValue())) {
                    viewModel.forceSync(sourceSession.getServer(),
                            sourceSession.getUser(), sourceSession.getPass());
                }
                bouquetToast("Le ZIP sera enregistré après l’import complet. Le réglage réseau du bouquet reste appliqué.");
            });
        }
        builder.show();
    }

    /**
     * Does nothing unless a refresh-then-export was requested and the loaded snapshot is complete
     * for the current source; the flag is cleared before building so the export runs once.
     */
    private void finishRequestedExport() {
        if (!exportAfterRefresh || destroyed || !catalogueLoaded
                || !isCurrentSource() || !completeSnapshot()) return;
        exportAfterRefresh = false;
        buildBouquet(catalog, snapshotStatus());
    }
}
