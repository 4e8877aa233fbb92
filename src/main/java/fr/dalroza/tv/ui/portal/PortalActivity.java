/*
 * Hosts the portal screen: a home hero carousel with grouped progress dots, programme-guide
 * refresh state, search state and three document pickers that write a diagnostic text report, copy
 * a prepared bouquet ZIP, or write a channel CSV audit. The catalog field is shared by the exports
 * and the bouquet dialog. File writes go to a single-thread executor, and their results return to
 * the main thread, where they are checked against destroyed, isFinishing or isCurrentSource before
 * any toast is shown. A bouquet export either starts at once from the dialog, or sets
 * exportAfterRefresh and forces a sync so that finishRequestedExport can build the ZIP once a
 * complete import is in memory.
 *
 * Builds diagnostic exports of the cinema catalog: a ZIP bouquet that is saved to Downloads or to
 * a user-picked file, and a channel audit dialog that can hand off to a CSV or bouquet export.
 * Heavy work runs on a single-thread executor and returns to the UI thread through runOnUiThread.
 * Each hop rechecks destroyed and isCurrentSource, so work started for an older source or a dead
 * activity is dropped. buildingBouquet and pendingBouquet together allow only one bouquet in
 * flight. pendingBouquet and pendingChannelExport carry results to the bouquetDestination and
 * exportChannels launchers.
 *
 * Builds the portal home screen for a logged-in source and coordinates its catalog pages, search
 * panel, hero carousel and background sync. onCreate sends the user to MainActivity when there is
 * no session. Otherwise it creates the stores scoped to the server and user, wires insets, focus,
 * navigation, search and back handling, and then either restores saved state or opens the
 * preferred start tab. The `page` string ("HOME", "LIVE", "MOVIE", "SERIES" or "LIST") selects
 * what render shows. Per-page scroll offsets flow through `pageScrolls` into `pendingScroll`.
 * PortalViewModel LiveData drives status updates and catalog reloads.
 *
 * Shows the cinema portal's home and section pages (HOME, LIST, MOVIE, SERIES, LIVE) from the
 * locally stored catalogue. loadCatalog reads the database on a single background thread, builds a
 * CinemaCatalog and hands it to the UI thread, where render turns it into adapter rows and a hero
 * carousel. Every background step and UI callback of a load checks a generation counter and
 * isCurrentSource, so results from an older load or from a profile that is no longer signed in are
 * dropped. Lifecycle and focus callbacks update the foreground and focus flags, save scroll per
 * page and re-drive carousel playback.
 *
 * Drives the portal screen. On the television edition it moves D-pad focus between the header
 * buttons, the search field, the hero banner, the bottom navigation and the rows adapter. It also
 * opens nested settings sheets and switches to another list. dispatchKeyEvent tries focus moves in
 * a fixed priority order and falls back to the default dispatch when none applies. Every sheet
 * goes through showMenu, which tracks open dialogs and refreshes carousel playback when a sheet
 * opens or closes. changeList halts timers, requests and background tasks through generation
 * counters and handlers before it clears the session and restarts MainActivity.
 *
 * Runs the portal's hero card and its library menus. bindHero fills the card from one item, or
 * from null for a placeholder. selectHero moves the carousel, and onHeroTouch turns taps and
 * swipes on the card into carousel moves or clicks. updateCarouselPlayback is called again after
 * every change that can affect auto-rotation, including page, dialogs, touch and focus. The
 * search-history and collection sheets register in dialogs so that rotation pauses while they are
 * open. Each of their callbacks captures sourceKey and checks it again on click, so an action
 * chosen after the source changed does nothing.
 *
 * Drives the portal screen: a debounced catalog search, a status line and a bouquet (category)
 * picker dialog. All three read the shared state `catalog`, `page`, `favorites` and
 * `selectedLiveKey`. Search requests are deduplicated against the last request and tagged with
 * `searchGeneration`. They then run on one background thread, where the search index is always
 * queued ahead of the search. Each result is dropped on the UI thread if a newer request has
 * started. The category dialog is built entirely in code and filters and sorts a snapshot of the
 * catalog, while `refreshBouquets` asks the view model for a forced sync.
 *
 * Builds the portal's bouquet dialogs: a category grid with search, five sort orders and a column
 * count that follows the window width, menus of pinned or recent bouquet shortcuts, and a text
 * report of the last catalog sync. Every dialog is recorded in dialogs when created, removed again
 * on dismiss, and each change calls updateCarouselPlayback. Callbacks capture sourceKey when a
 * dialog opens and compare it later, so a choice made after the source changed is ignored or
 * closes the grid. Each bouquet's sort, scroll anchor and offset are stored in preferences keyed
 * by source, category type and category id.
 *
 * Filters the portal's catalog grid, shows its options menu and opens summary dialogs for titles
 * and live channels. Slow work runs on three single-thread executors: filtering, provider plots
 * and short EPG lookups. Results come back through runOnUiThread and are applied only if the
 * activity is not destroyed, the dialog is still showing and the source has not changed. To tell
 * which results are stale, the lambdas compare against a sequence counter, the captured sourceKey
 * and isCurrentSource(). The state they share lives in the destroyed flag, sourceKey,
 * sourceSession, catalog and the dialogs list.
 *
 * Builds the options menu for a portal card and works out which catalogue entry and playback key
 * the menu's actions act on. resolveInfoTarget maps a "Reprendre" card to its film or series.
 * Films are looked up at once; episodes are looked up on the single-thread executor, and the
 * result is posted back to the UI thread. showItemMenu then fills a dialog with actions. Each
 * action checks again that sourceKey still equals the source captured when the menu opened.
 * resumeMediaId supplies the key used for every PlaybackStore query. The shared state is
 * sourceKey, catalog, favorites, dialogs and the destroyed flag.
 *
 * Runs the cinema portal screen. showDetails builds a details sheet entirely in code for one
 * catalog item and wires its buttons to playback, film preparation, the user's list and closing.
 * Its plot and metadata are filled in stages: the editorial sheet first, then a local archive
 * text, then provider metadata loaded on a single background thread, and each late result is
 * dropped if the dialog closed or the source changed. play picks between a resume entry, the
 * series screen and the player, and every launch passes through startContent so only one opens.
 * onSaveInstanceState stores page, carousel, scroll, row, search and pending export state for
 * recreation.
 *
 * Runs the portal screen's resume row, reopens saved movies and episodes, and keeps the
 * live-channel hero's programme guide current. Database lookups and guide requests run on
 * single-thread executors, and their results come back through runOnUiThread. Each callback checks
 * destroyed, the current source and, for the guide, a generation counter, so results that arrive
 * after teardown, a source change or a channel change are dropped. The guide refresh is a loop:
 * updateHeroEpg fetches, its UI callback calls updateEpgRefresh, and that posts epgRefresh, which
 * calls updateHeroEpg again, but only while epgVisible holds.
 */
package fr.dalroza.tv.ui.portal;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonObject;
import fr.dalroza.tv.Antenne;
import fr.dalroza.tv.App;
import fr.dalroza.tv.DevicePresence;
import fr.dalroza.tv.Ecran;
import fr.dalroza.tv.Foyer;
import fr.dalroza.tv.Lectures;
import fr.dalroza.tv.Profil;
import fr.dalroza.tv.R;
import fr.dalroza.tv.Repere;
import fr.dalroza.tv.Salon;
import fr.dalroza.tv.Studio;
import fr.dalroza.tv.Style;
import fr.dalroza.tv.data.local.SessionManager;
import fr.dalroza.tv.data.local.SyncFlags;
import fr.dalroza.tv.data.local.dao.CatalogDao;
import fr.dalroza.tv.data.local.entity.CategoryEntity;
import fr.dalroza.tv.data.local.entity.EpisodeEntity;
import fr.dalroza.tv.data.local.entity.LiveChannelEntity;
import fr.dalroza.tv.data.local.entity.MediaCategoryEntity;
import fr.dalroza.tv.data.local.entity.MovieEntity;
import fr.dalroza.tv.data.local.entity.SeriesEntity;
import fr.dalroza.tv.data.remote.RetrofitClient;
import fr.dalroza.tv.data.remote.XtreamApi;
import fr.dalroza.tv.data.repository.EditorialCatalog;
import fr.dalroza.tv.data.repository.ProviderMetadata;
import fr.dalroza.tv.data.repository.ProviderMetadataRepository;
import fr.dalroza.tv.data.repository.GenreArbiter;
import fr.dalroza.tv.data.repository.GenreRepair;
import fr.dalroza.tv.data.repository.StoryArchive;
import fr.dalroza.tv.databinding.ActivityPortalBinding;
import fr.dalroza.tv.diagnostics.Incidents;
import fr.dalroza.tv.support.SupportReports;
import fr.dalroza.tv.ui.common.CinemaIntro;
import fr.dalroza.tv.ui.common.DisplayActivity;
import fr.dalroza.tv.ui.common.TelevisionFocus;
import fr.dalroza.tv.ui.common.TvConfirmKey;
import fr.dalroza.tv.ui.common.TvPanel;
import fr.dalroza.tv.ui.common.UiActionSheet;
import fr.dalroza.tv.ui.main.MainActivity;
import fr.dalroza.tv.ui.player.FilmPreparation;
import fr.dalroza.tv.ui.player.PlayerActivity;
import fr.dalroza.tv.ui.portal.cinema.BouquetExport;
import fr.dalroza.tv.ui.portal.cinema.ChannelAudit;
import fr.dalroza.tv.ui.portal.cinema.CinemaCardsAdapter;
import fr.dalroza.tv.ui.portal.cinema.CinemaCatalog;
import fr.dalroza.tv.ui.portal.cinema.CinemaFavorites;
import fr.dalroza.tv.ui.portal.cinema.CinemaGridQuery;
import fr.dalroza.tv.ui.portal.cinema.CinemaItem;
import fr.dalroza.tv.ui.portal.cinema.CinemaRowsAdapter;
import fr.dalroza.tv.ui.portal.cinema.CinemaShortcuts;
import fr.dalroza.tv.ui.portal.cinema.CinemaUi;
import fr.dalroza.tv.ui.portal.cinema.EpgSchedule;
import fr.dalroza.tv.ui.portal.cinema.HeroCarouselState;
import fr.dalroza.tv.ui.portal.cinema.PersonalCollectionsStore;
import fr.dalroza.tv.ui.portal.cinema.SearchHistoryStore;
import fr.dalroza.tv.ui.tv.TvLayout;
import fr.dalroza.tv.utils.CatalogRefreshPolicy;
import fr.dalroza.tv.utils.PlaybackStore;
import fr.dalroza.tv.utils.SourceScope;
import fr.dalroza.tv.utils.VideoCache;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.Year;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Accueil du portail cinéma.
 *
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

    /**
     * Default guide refresh interval in milliseconds. It is also the upper limit in
     * epgRefreshDelayMs and the minimum gap updateHeroEpg keeps between two fetches.
     */
    private static final long EPG_REFRESH_MS = 60_000;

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
            long fraction = ((active - firstCard) * HeroCarouselState.DISPLAY_DURATION_MS + elapsed) * 1000L
                    / ((lastCard - firstCard) * HeroCarouselState.DISPLAY_DURATION_MS);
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
                && flags.catalogImportRevision() == CatalogRefreshPolicy.IMPORT_REVISION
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

    private void buildBouquet(CinemaCatalog snapshot, String refreshStatus) {
        // Refuses a second build while one is running or while a built file still awaits its
        // destination.
        if (buildingBouquet || pendingBouquet != null || destroyed || !isCurrentSource()) return;
        buildingBouquet = true;
        bouquetToast("Préparation du bouquet…");
        // Source, server, user, password and version are captured on the UI thread, so a later
        // source switch cannot change them mid-export.
        final String source = sourceKey;
        final String url = sourceSession.getServer();
        final String username = sourceSession.getUser();
        final String password = sourceSession.getPass();
        final String app = appVersion();
        final Date generated = new Date();
        // Locale.ROOT keeps the file name's digits and separators independent of the device
        // locale, while the stamp below uses the default locale for display.
        final String name = "LaFormule-Bouquet-"
                + new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.ROOT).format(generated) + ".zip";
        final String stamp = DateFormat.getDateTimeInstance().format(generated);
        executor.execute(() -> {
            File file = null;
            try {
                // An empty IOException is used as an abort signal; the catch deletes any partial
                // file, resets the flag and shows the generic failure toast.
                if (!isCurrentSource()) throw new IOException();
                file = BouquetDocuments.prepare(getCacheDir(), source);
                List<CatalogDao.ExportEpisode> episodes = App.getInstance().getDatabase()
                        .catalogDao().exportEpisodes();
                try (OutputStream output = new FileOutputStream(file)) {
                    // Films without a provider sheet fall back to the genres the catch-up decided.
                    BouquetExport.write(output, snapshot, new GenreRepair(PortalActivity.this, url, username,
                            password, genreSheets, GenreArbiter.configured(PortalActivity.this)).synopsisGenres(snapshot),
                            genreSheets.exportSheets(snapshot, url, username), episodes,
                            refreshStatus, stamp, app, EditorialCatalog.get(PortalActivity.this),
                            storyArchive.exportPlots(snapshot));
                }
                // Checked again after the long write, because the activity or source may have
                // changed while the ZIP was produced.
                if (destroyed || !isCurrentSource() || Thread.currentThread().isInterrupted()) {
                    throw new IOException();
                }
                // From Android 10, the code first tries to place the ZIP in Downloads; any failure
                // there falls through to the picker path instead of aborting.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        Uri uri = BouquetDocuments.download(file, getContentResolver(), name);
                        // The cache copy is removed once Downloads holds the ZIP.
                        file.delete();
                        runOnUiThread(() -> {
                            buildingBouquet = false;
                            if (!destroyed && isCurrentSource()) {
                                bouquetSaved(uri, name, true);
                            }
                        });
                        // Skips the picker path below.
                        return;
                    } catch (IOException | RuntimeException ignored) {
                        // Falls back to letting the user pick a destination.
                    }
                }
                // Effectively final copy, because the lambda cannot capture the reassigned file
                // variable.
                File ready = file;
                runOnUiThread(() -> {
                    buildingBouquet = false;
                    if (destroyed || !isCurrentSource()) {
                        ready.delete();
                        return;
                    }
                    // Only the cache file name is kept, so the destination result can locate the
                    // file again.
                    pendingBouquet = ready.getName();
                    pendingBouquetName = name;
                    try {
                        bouquetDestination.launch(name);
                    } catch (ActivityNotFoundException missingProvider) {
                        // Clears the pending state so a later build is not blocked forever when no
                        // picker exists.
                        pendingBouquet = null;
                        pendingBouquetName = null;
                        ready.delete();
                        bouquetToast("Aucun sélecteur de fichiers disponible. Essaie depuis le téléphone.");
                    }
                });
            } catch (IOException | RuntimeException error) {
                // file is null when the failure happened before prepare returned, so nothing is
                // deleted then.
                if (file != null) file.delete();
                runOnUiThread(() -> {
                    buildingBouquet = false;
                    // The flag is reset even after destroy, but the toast is shown only while the
                    // activity lives.
                    if (!destroyed) {
                        bouquetToast("Impossible de préparer le ZIP. Vérifie l’espace disponible et réessaie.");
                    }
                });
            }
        });
    }

    /**
     * downloads selects whether the message shows the Downloads folder path in front of the name.
     */
    private void bouquetSaved(Uri uri, String name, boolean downloads) {
        new AlertDialog.Builder(this)
                .setTitle("Bouquet enregistré")
                .setMessage((downloads ? "Téléchargements / LaFormuleTV / " : "")
                        + name + "\n\nJoins ce ZIP à ta conversation pour faire analyser le catalogue.")
                .setPositiveButton("Partager", (dialog, which) -> {
                    Intent share = new Intent(Intent.ACTION_SEND)
                            .setType("application/zip")
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The URI is also set as ClipData, so the read grant travels with the intent
                    // through the chooser to the receiving app.
                    share.setClipData(ClipData.newRawUri("Bouquet", uri));
                    try {
                        startActivity(Intent.createChooser(share, "Partager le bouquet"));
                    } catch (ActivityNotFoundException missingShareApp) {
                        bouquetToast("Le ZIP reste disponible dans le dossier choisi.");
                    }
                })
                .setNegativeButton("Fermer", null)
                .show();
    }

    private void showChannelAudit() {
        if (!isCurrentSource() || destroyed) return;
        // Keeps the catalog reference, so the audit and the later check see the same object.
        CinemaCatalog snapshot = catalog;
        final String status = snapshotStatus();
        executor.execute(() -> {
            ChannelAudit audit = new ChannelAudit(snapshot, status);
            runOnUiThread(() -> {
                if (destroyed || isFinishing() || !isCurrentSource()) return;
                // Reference comparison: if the catalog was replaced while the audit ran, the audit
                // is rebuilt for the new catalog rather than showing stale figures.
                if (snapshot != catalog) {
                    showChannelAudit();
                    return;
                }
                new AlertDialog.Builder(this)
                        .setTitle("Bilan des chaînes")
                        .setMessage(status + "\n\n" + audit.summary())
                        .setPositiveButton("Exporter le CSV", (dialog, which) -> {
                            // The audit is parked in a field for the exportChannels result to
                            // write.
                            pendingChannelExport = audit;
                            exportChannels.launch("LaFormule-Chaines.csv");
                        })
                        .setNeutralButton("Bouquet complet", (dialog, which) -> showBouquetExport())
                        .setNegativeButton("Fermer", null)
                        .show();
            });
        });
    }

    private String lastProcessExit() {
        // ApplicationExitInfo is available from Android 11.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return "Dernier arrêt de l’application selon Android · indisponible sur cette version d’Android";
        }
        ActivityManager manager = getSystemService(ActivityManager.class);
        if (manager != null) {
            try {
                // Pid 0 asks for exits of any process of this package, capped at the eight most
                // recent.
                List<ApplicationExitInfo> exits = manager.getHistoricalProcessExitReasons(
                        getPackageName(), 0, 8);
                for (ApplicationExitInfo item : exits) {
                    // Only the main process counts; exits of other processes of the package are
                    // skipped.
                    if (getApplicationInfo().processName.equals(item.getProcessName())) {
                        String reason;
                        switch (item.getReason()) {
                            case ApplicationExitInfo.REASON_CRASH: reason = "plantage de l’application"; break;
                            case ApplicationExitInfo.REASON_CRASH_NATIVE: reason = "plantage natif"; break;
                            case ApplicationExitInfo.REASON_LOW_MEMORY: reason = "mémoire insuffisante"; break;
                            case ApplicationExitInfo.REASON_ANR: reason = "application sans réponse"; break;
                            case ApplicationExitInfo.REASON_USER_REQUESTED: reason = "arrêt demandé"; break;
                            // Unmapped reasons keep their numeric code so they can still be
                            // identified.
                            default: reason = "autre motif Android (" + item.getReason() + ")"; break;
                        }
                        return "Dernier arrêt de l’application selon Android · "
                                + DateFormat.getDateTimeInstance().format(new Date(item.getTimestamp()))
                                + " · " + reason;
                    }
                }
            } catch (RuntimeException ignored) {
                // Any runtime failure while querying the history yields this text instead of an
                // error.
                return "Dernier arrêt de l’application selon Android · historique indisponible";
            }
        }
        // Reached when the service is null, the list is empty, or no entry matches the main
        // process.
        return "Dernier arrêt de l’application selon Android · aucun relevé disponible";
    }

    private String appVersion() {
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // A null versionName and an unknown package both produce "?" in the bouquet.
            return version == null ? "?" : version;
        } catch (PackageManager.NameNotFoundException error) {
            return "?";
        }
    }

    @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    Incidents.stage("accueil");
        SessionManager manager = new SessionManager(this);
        // The early return leaves every other field unset, so nothing below may run without a
        // session.
        if (!manager.isLoggedIn()) { startActivity(new Intent(this, MainActivity.class)); finish(); return; }
        sourceSession = manager;
        genreSheets = new ProviderMetadataRepository(this);
        sourceKey = SourceScope.key(manager.getServer(), manager.getUser());
        storyArchive = new StoryArchive(this, sourceKey);
        bouquetShortcuts = new CinemaShortcuts(this, sourceKey);
        // Pending export state is taken back only when it was saved under the same source key, so
        // an export begun for another server or user is dropped.
        if (state != null && sourceKey.equals(state.getString("bouquet_export_scope"))) {
            exportAfterRefresh = state.getBoolean("bouquet_export_after_refresh");
            pendingBouquet = state.getString("bouquet_export_file");
            pendingBouquetName = state.getString("bouquet_export_name");
        }
        binding = ActivityPortalBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // The supplier reads the movie, series and live counts when it is called, not now, so
        // reports reflect whatever catalog is loaded at that moment.
        supportReports = new SupportReports(this, () -> new int[] {
            catalog.items("MOVIE").size(), catalog.items("SERIES").size(), catalog.items("LIVE").size()
        });
        // Runs only on a fresh start, not on recreation, and only after 3500 ms.
        if (state == null) binding.getRoot().postDelayed(() -> {
            if (!destroyed && dialogs.isEmpty()) supportReports.offerAfterCrash();
        }, 3500);
        CinemaIntro.cold(this);
        TelevisionFocus.install(getWindow());
        ViewCompat.setOnApplyWindowInsetsListener(binding.getRoot(), (v, insets) -> {
            // System bars and the display cutout are merged, so each side gets the larger of the
            // two.
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout());
            int keyboard = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            // Both stay 0 on non-TV builds, so only the bar and keyboard insets then apply.
            int safeWidth = 0, safeHeight = 0;
            if (getResources().getBoolean(R.bool.television_edition)) {
                safeWidth = TvPanel.inset(this, v.getRootView().getWidth());
                safeHeight = TvPanel.inset(this, v.getRootView().getHeight());
            }
            // Each side takes the larger of the TV safe inset and the system inset. The bottom
            // side also considers the keyboard. For example, with safeHeight 27, bars.bottom 48
            // and an open keyboard of 600, the bottom padding is 600.
            v.setPadding(Math.max(safeWidth, bars.left), Math.max(safeHeight, bars.top),
                Math.max(safeWidth, bars.right),
                Math.max(safeHeight, Math.max(bars.bottom, keyboard)));
            // Consuming the insets stops child views from padding a second time for the same bars.
            return WindowInsetsCompat.CONSUMED;
        });
        if (getResources().getBoolean(R.bool.television_edition)) {
            // Recompute the safe-area padding whenever the root view changes size.
            binding.getRoot().addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
                // Insets are requested again only when width or height changed, since a simple
                // move leaves the safe inset, which is computed from the size, unchanged.
                if ((right - left) != (oldRight - oldLeft)
                    || (bottom - top) != (oldBottom - oldTop))
                    ViewCompat.requestApplyInsets(view);
            });
        }
        // Triggers the first pass of the insets listener.
        ViewCompat.requestApplyInsets(binding.getRoot());
        favorites = new CinemaFavorites(this, manager.getServer(), manager.getUser());
        searchHistory = new SearchHistoryStore(this, manager.getServer(), manager.getUser());
        personalCollections = new PersonalCollectionsStore(this, manager.getServer(), manager.getUser());
        rows = new CinemaRowsAdapter(cardListener());
        binding.rvRows.setLayoutManager(new LinearLayoutManager(this));
        binding.rvRows.setAdapter(rows);
        binding.rvRows.setItemAnimator(null);
        bindAdaptiveGrid(binding.rvSearch);
        binding.rvSearch.setItemAnimator(null);
        binding.bottomNav.setItemActiveIndicatorEnabled(false);
        CinemaUi.fitNavigation(binding.bottomNav);
        Lectures.attach(this, binding.bottomNav);
        binding.bottomNav.setItemRippleColor(ColorStateList.valueOf(getColor(R.color.rubis_ripple)));
        NavigationSurface.apply(binding.header, binding.bottomNav,
            getColor(R.color.bg_dark));
        binding.hero.setClipToOutline(true);
        accessibility = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
        if (accessibility != null)
            accessibility.addTouchExplorationStateChangeListener(explorationListener);
        binding.hero.setOnTouchListener(this::onHeroTouch);
        if (getResources().getBoolean(R.bool.television_edition)) {
            binding.scrollHome.setSmoothScrollingEnabled(false);
            // Initial focus is set only on a fresh start, so a restored focus is not overridden.
            if (state == null) binding.btnProfile.requestFocus();
        }
        binding.scrollHome.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener)
            (v, scrollX, scrollY, oldX, oldY) -> updateCarouselPlayback());
        binding.hero.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) ->
            updateCarouselPlayback());
        binding.etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { scheduleSearch(); }
            @Override public void afterTextChanged(Editable s) {}
        });
        binding.btnClearSearch.setOnClickListener(view -> binding.etSearch.setText(""));
        binding.btnSearchHistory.setOnClickListener(view -> showSearchHistory(binding.etSearch));
        binding.btnCollections.setOnClickListener(view -> showCollections(null));
        binding.btnCatalogTools.setOnClickListener(view -> {
            // Closing clears the query, hides the keyboard and moves focus to the toggle before
            // the panel is hidden, so focus is not left inside a view that becomes GONE.
            boolean open = binding.catalogTools.getVisibility() != View.VISIBLE;
            if (!open) {
                binding.etSearch.setText("");
                new WindowInsetsControllerCompat(getWindow(), binding.etSearch)
                    .hide(WindowInsetsCompat.Type.ime());
                binding.btnCatalogTools.requestFocus();
            }
            showCatalogTools(open);
            if (open) binding.etSearch.requestFocus();
        });
        bindSearchSubmission(binding.etSearch);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // Back is handled in priority order: clear the search text, then on TV return to
                // the home tab, then close the tools panel on home. Otherwise the callback
                // disables itself and dispatches again so that the default back behaviour runs.
                if (binding.etSearch.length() > 0) binding.etSearch.setText("");
                else if (getResources().getBoolean(R.bool.television_edition)
                    && binding.bottomNav.getSelectedItemId() != R.id.nav_home) {
                    binding.bottomNav.setSelectedItemId(R.id.nav_home);
                    binding.bottomNav.findViewById(R.id.nav_home).requestFocus();
                } else if (binding.catalogTools.getVisibility() == View.VISIBLE
                    && "HOME".equals(page)) binding.btnCatalogTools.performClick();
                else { setEnabled(false); getOnBackPressedDispatcher().onBackPressed(); }
            }
        });
        binding.btnCategories.setOnClickListener(view -> showCategories());
        binding.btnProfile.setFocusable(true);
        binding.btnCategories.setNextFocusUpId(binding.btnProfile.getId());
        binding.etSearch.setNextFocusUpId(binding.btnProfile.getId());
        // On TV, down from the profile button leads to the hero; elsewhere it leads to the search
        // field.
        if (getResources().getBoolean(R.bool.television_edition))
            binding.btnProfile.setNextFocusDownId(binding.hero.getId());
        else binding.btnProfile.setNextFocusDownId(binding.etSearch.getId());
        if (getResources().getBoolean(R.bool.television_edition))
            binding.hero.setNextFocusUpId(binding.btnProfile.getId());
        binding.btnProfile.setContentDescription("Paramètres et mode d’affichage");
        binding.btnProfile.setOnClickListener(view -> showSettings());
        bindHeroActions();
        binding.bottomNav.setOnItemSelectedListener(item -> {
            // Any item id not listed here falls back to "HOME".
            String target = item.getItemId() == R.id.nav_live ? "LIVE"
                : item.getItemId() == R.id.nav_movie ? "MOVIE"
                : item.getItemId() == R.id.nav_series ? "SERIES"
                : item.getItemId() == R.id.nav_list ? "LIST" : "HOME";
            // Reselecting the current page does nothing, which also stops the restore path below
            // from re-rendering or resetting pendingScroll.
            if (page.equals(target)) return true;
            // The outgoing page's scroll is saved before `page` changes, so it is stored under the
            // right key.
            pageScrolls.put(page, binding.scrollHome.getScrollY());
            page = target;
            // Persisted so that a "LAST" start_tab can reopen this page.
            homePreferences().edit().putString("last_tab", page).apply();
            // The tools panel stays visible on every non-home page, and on home only while a query
            // is typed.
            showCatalogTools(!"HOME".equals(page) || binding.etSearch.length() > 0);
            pendingScroll = pageScrolls.getOrDefault(page, 0);
            render();
            return true;
        });
        if (state != null) {
            // Restores which hero was showing and how long it had played, so the carousel resumes
            // rather than restarting.
            carousel.restore(state.getString("hero_key"), state.getLong("hero_elapsed"), false);
            selectedLiveKey = state.getString("selected_live");
            Bundle scrolls = state.getBundle("page_scrolls");
            if (scrolls != null) for (String scrolledPage : scrolls.keySet())
                pageScrolls.put(scrolledPage, scrolls.getInt(scrolledPage));
            rows.restorePositions(state.getBundle("row_positions"));
            rows.readFocus(state);
            // `page` is assigned before setSelectedItemId, so the listener sees the same page and
            // returns early instead of overwriting pendingScroll.
            page = state.getString("cinema_page", "HOME");
            pendingScroll = pageScrolls.getOrDefault(page, 0);
            binding.bottomNav.setSelectedItemId("LIVE".equals(page) ? R.id.nav_live
                : "MOVIE".equals(page) ? R.id.nav_movie : "SERIES".equals(page) ? R.id.nav_series
                : "LIST".equals(page) ? R.id.nav_list : R.id.nav_home);
            pendingSearchQuery = state.getString("cinema_query", "");
            pendingSearchLayout = state.getParcelable("search_layout");
            pendingSearchId = state.getLong("search_focus", -1);
            pendingSearchChild = state.getInt("search_child", -1);
            // A saved query always opens the panel. Otherwise the saved flag is used, defaulting
            // to open on any page other than home.
            showCatalogTools(!pendingSearchQuery.isEmpty()
                || state.getBoolean("catalog_tools_open", !"HOME".equals(page)));
            // Setting the text fires the TextWatcher, which schedules the restored search.
            binding.etSearch.setText(pendingSearchQuery);
        } else {
            SharedPreferences preferences = homePreferences();
            String opening = preferences.getString("start_tab", "HOME");
            // "LAST" is resolved through last_tab; a missing value in either key gives "HOME".
            if ("LAST".equals(opening)) opening = preferences.getString("last_tab", "HOME");
            // `page` is still "HOME" here, so any other tab goes through the navigation listener
            // and renders it.
            binding.bottomNav.setSelectedItemId(navId(opening));
        }
        viewModel = new ViewModelProvider(this).get(PortalViewModel.class);
        viewModel.syncStatus.observe(this, message -> { syncMessage = message; updateStatus(); });
        // A failure cancels a pending export and tells the user. A null failure only refreshes the
        // status line.
        viewModel.syncError.observe(this, failure -> {
            syncError = failure;
            updateStatus();
            if (!exportAfterRefresh || failure == null) return;
            exportAfterRefresh = false;
            bouquetToast("L’import complet a échoué. Tu peux réessayer ou exporter "
                + "les données présentes.");
        });
        viewModel.isSyncing.observe(this, running -> updateStatus());
        // The catalog is reloaded when none is visible yet or when no sync is running. While a
        // refresh runs over a catalog that is already shown, the reload is skipped.
        viewModel.catalogRevision.observe(this, id -> {
            if (id == null) return;
            boolean hasVisibleCatalog = catalog.size() > 0;
            boolean refreshing = Boolean.TRUE.equals(viewModel.isSyncing.getValue());
            if (!hasVisibleCatalog || !refreshing) loadCatalog();
        });
        // When the ViewModel survived recreation with a sync still running, only the status is
        // refreshed. Otherwise a new sync starts with the stored credentials.
        render();
        if (Boolean.TRUE.equals(viewModel.isSyncing.getValue())) updateStatus();
        else viewModel.syncData(manager.getServer(), manager.getUser(), manager.getPass());
    }

    /**
     * The panel visibility and the toggle's selected state are always changed together, so the
     * toggle reflects whether the panel is open.
     */
    private void showCatalogTools(boolean visible) {
        binding.catalogTools.setVisibility(visible ? View.VISIBLE : View.GONE);
        binding.btnCatalogTools.setSelected(visible);
    }

    /**
     * On the LIST page focus goes to the tools toggle. On other pages the panel is opened first so
     * the categories button can take focus. Either way, the result reports whether focus moved.
     */
    private boolean focusBouquetShortcut() {
        if ("LIST".equals(page)) return binding.btnCatalogTools.requestFocus();
        showCatalogTools(true);
        return binding.btnCategories.requestFocus();
    }

    /**
     * Starts an asynchronous read of the whole local catalogue; call it on the UI thread, because
     * readingCatalogue and readAgain are only touched there.
     */
    private void loadCatalog() {
        if (destroyed || executor.isShutdown()) return;
        if (readingCatalogue) {
            readAgain = true;
            return;
        }
        readingCatalogue = true;
        // Only the very first load, with nothing shown yet, reads the lighter saved bouquet
        // preview first.
        final boolean showPreview = catalog.size() == 0;
        final int generation = catalogLoadGeneration.incrementAndGet();
        executor.execute(() -> {
            // Skips the work if a newer load has started or the signed-in source changed since
            // this one was queued.
            if (generation != catalogLoadGeneration.get() || !isCurrentSource()) return;
            try {
            if (showPreview) {
                List<CinemaRowsAdapter.Row> preview = App.getInstance().getDatabase().runInTransaction(() ->
                        SavedBouquetPreview.read(App.getInstance().getDatabase().catalogDao()));
                runOnUiThread(() -> showSavedHomePreview(preview, generation));
            }
            // The stamp is read before and after the transaction; a difference means an import ran
            // in between.
            long epoch = completeImportStamp();
            List<CinemaItem> items = new ArrayList<>();
            List<CinemaCatalog.Category> categories = new ArrayList<>();
            App.getInstance().getDatabase().runInTransaction(() -> {
                CatalogDao dao = App.getInstance().getDatabase().catalogDao();
                // Maps "type:mediaId" to the category ids linked to that media, so
                // addMembershipItems can find extra categories by item.key().
                Map<String, Set<String>> memberships = new HashMap<>();
                for (MediaCategoryEntity link : dao.getMediaCategories()) {
                    memberships.computeIfAbsent(link.type + ":" + link.mediaId,
                            ignored -> new LinkedHashSet<>()).add(link.categoryId);
                }
                for (MovieEntity movie : dao.getAllMovies()) {
                    addMembershipItems(items, new CinemaItem("MOVIE", movie.id, movie.title,
                            movie.poster, movie.year, movie.category, movie.streamUrl,
                            0, 0, movie.catalogGenreMask, movie.catalogGenres),
                            memberships);
                }
                for (SeriesEntity series : dao.getAllSeries()) {
                    addMembershipItems(items, new CinemaItem("SERIES", series.id, series.title,
                            series.poster, series.year, series.category, null, 0, 0,
                            series.catalogGenreMask), memberships);
                }
                // Categories are added in a fixed type order: LIVE, then MOVIE, then SERIES.
                for (String type : Arrays.asList("LIVE", "MOVIE", "SERIES")) {
                    for (CategoryEntity category : dao.getCategoriesByType(type)) {
                        categories.add(new CinemaCatalog.Category(type, category.id, category.name));
                    }
                }
                for (LiveChannelEntity channel : dao.getAllLiveChannels()) {
                    addMembershipItems(items, new CinemaItem("LIVE", channel.id, channel.name,
                            channel.logo, null, channel.category, channel.streamUrl, 0, 0,
                            0, channel.catalogGenres, channel.synopsis), memberships);
                }
            });
            // Checked again because the transaction can take long enough for a newer load or a
            // source change to happen.
            if (generation != catalogLoadGeneration.get() || !isCurrentSource()) return;
            long afterEpoch = completeImportStamp();
            CinemaCatalog built = new CinemaCatalog(items, categories);
            runOnUiThread(() -> {
                if (destroyed || isFinishing()
                        || generation != catalogLoadGeneration.get() || !isCurrentSource()) return;
            catalogueLoaded = true;
                // Example: stamps 12 before and 12 after give 12; stamps 12 and 13 give 0, marking
                // the snapshot as possibly mixed.
                catalogueImportStamp = epoch == afterEpoch ? epoch : 0L;
                // Any running index task was built for the previous catalogue, so it is cancelled
                // and its owner and request are cleared.
                if (indexTask != null) indexTask.cancel(true);
                indexOwner = null;
                indexTask = null;
                requestCatalog = null;
            catalog = built;
                localHighlights = Collections.emptyList();
            render();
        });
            // Old playback cards are migrated on the worker thread after the new catalogue has
            // been handed to the UI, so showing the catalogue does not wait for them.
            PlaybackStore.migrateLegacyMovieCards(this, sourceKey, built.items("MOVIE"));
            // Les entrées historiques ne portent que l'identifiant d'épisode :
            // la série et la saison sont relues dans la base du profil courant.
            for (String key : PlaybackStore.legacyEpisodeIds(this)) {
                // Checked on every entry so a long migration stops as soon as the load becomes
                // stale.
                if (!isCurrentSource() || generation != catalogLoadGeneration.get()) return;
                EpisodeEntity episode = App.getInstance().getDatabase().catalogDao()
                        .getEpisodeById(key.substring("episode:".length()));
                if (episode != null && episode.streamUrl != null) {
                    // A series can appear once per category, so the first match for "SERIES:" plus
                    // the series id is used as the parent.
                    List<CinemaItem> parents = built.favorites(
                            Collections.singleton("SERIES:" + episode.seriesId));
                    CinemaItem series = parents.isEmpty() ? null : parents.get(0);
                    // Without a parent series, the bare episode title is kept and the card image
                    // is empty.
                    String title = series == null ? episode.title
                            : SeriesDetailActivity.playbackTitle(series.title,
                                    episode.season, episode.number, episode.title);
                    PlaybackStore.migrateLegacyCard(this, sourceKey, key, episode.streamUrl, title,
                            series == null ? "" : series.image);
                }
            }
            if (!isCurrentSource() || generation != catalogLoadGeneration.get()) return;
            PlaybackStore.migrateSeriesCards(this, sourceKey, App.getInstance().getDatabase().catalogDao(), built);
            // A second render happens only on HOME and only when there are home playback cards to
            // show.
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed() || generation != catalogLoadGeneration.get()
                        || !isCurrentSource() || !"HOME".equals(page)
                        || PlaybackStore.homeCards(this, sourceKey).isEmpty()) return;
                render();
            });
            } catch (RuntimeException error) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed() || generation != catalogLoadGeneration.get()
                            || !isCurrentSource()) return;
                    syncError = "Impossible de lire le catalogue local.";
                    updateStatus();
                });
            } finally {
                runOnUiThread(() -> {
                    readingCatalogue = false;
                    if (readAgain && !destroyed) {
                        readAgain = false;
                        loadCatalog();
                    } else {
                        finishRequestedExport();
                    }
                });
            }
        });
    }

    /**
     * Fills HOME with the resume row plus the saved bouquet while the full catalogue is still
     * loading; it does nothing once the user is searching or the real catalogue has arrived.
     */
    private void showSavedHomePreview(List<CinemaRowsAdapter.Row> preview, int generation) {
        if (destroyed || isFinishing() || generation != catalogLoadGeneration.get()
                || !isCurrentSource() || !"HOME".equals(page)
                || binding.etSearch.length() > 0 || catalog.size() > 0) return;
        List<CinemaRowsAdapter.Row> saved = new ArrayList<>();
        addResumeRow(saved);
        saved.addAll(preview);
        // With no resume row and no saved rows, the screen is left as it is.
        if (saved.isEmpty()) return;
        rows.presentation(page, enhancedPresentation(), selectedLiveKey);
        rows.submit(saved);
        binding.tvEmpty.setVisibility(View.GONE);
        // Hero highlights are picked from the saved rows; they are kept in localHighlights so
        // render can reuse them while catalog is still empty.
        List<CinemaItem> savedHighlights = HomeHighlights.preview(preview,
                HomeHighlights.round(this, sourceKey));
        if (!savedHighlights.isEmpty()) {
            localHighlights = savedHighlights;
            carousel.submit(savedHighlights, SystemClock.elapsedRealtime());
            bindHero(carousel.current());
            updateCarouselPlayback();
        }
        binding.tvStatus.setText("Ouverture de votre bouquet enregistré…");
    }

    /**
     * Ajoute le média une fois par catégorie d'appartenance ; sa propre
     * catégorie garde l'instance d'origine, les autres reçoivent une copie.
     */
    static void addMembershipItems(List<CinemaItem> result, CinemaItem seed,
            Map<String, Set<String>> memberships) {
        final CinemaItem item = seed;
        // Example: a movie whose own category is "5", with links to "5" and "9", gives the set
        // {"5","9"} with no duplicate; the original item is added under "5" and a copy under "9".
        Set<String> categoryIds = new LinkedHashSet<>();
        if (item.category != null && !item.category.isEmpty()) categoryIds.add(item.category);
        categoryIds.addAll(memberships.getOrDefault(item.key(), Collections.emptySet()));
        // An item with no own category and no links is added once, unchanged.
        if (categoryIds.isEmpty()) {
            result.add(item);
            return;
        }
        for (String categoryId : categoryIds) {
            result.add(categoryId.equals(item.category) ? item : new CinemaItem(
                    item.type, item.id, item.title, item.image, item.year, categoryId,
                    item.streamUrl, 0, 0, item.catalogGenreMask, item.catalogGenres,
                    item.channelSynopsis, item.channelSynopsisSource, item.referenceGenres));
        }
    }

    /**
     * Clears openingContent so a new title can be opened, marks the activity as in the foreground,
     * and rebuilds rows from the current catalogue.
     */
    @Override protected void onResume() {
        super.onResume();
        Incidents.stage("accueil");
        openingContent = false;
        foreground = true;
        if (binding != null) render();
        updateCarouselPlayback();
        Studio.wake(this);
    }

    /**
     * Saves the current page's scroll offset before leaving, then updates carousel playback with
     * foreground now false.
     */
    @Override protected void onPause() {
        clearFilmPreparation();
        foreground = false;
        resetHeroGesture(false);
        if (binding != null) pageScrolls.put(page, binding.scrollHome.getScrollY());
        updateCarouselPlayback();
        super.onPause();
        Studio.pause(this);
    }

    /**
     * Remembers the focused row when focus is lost and restores it when focus comes back; the
     * focus flag also feeds carousel playback.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        windowFocused = hasFocus;
        if (rows != null) {
            if (hasFocus) rows.restoreFocus();
            else rows.rememberFocus();
        }
        updateCarouselPlayback();
    }

    /**
     * True only when the session is signed in and the key built from its server and user equals
     * the sourceKey this screen was opened with.
     */
    private boolean isCurrentSource() {
        return sourceSession != null && sourceSession.isLoggedIn()
                && sourceKey.equals(SourceScope.key(
                        sourceSession.getServer(), sourceSession.getUser()));
    }

    /**
     * Builds a plain clickable text entry that opens the video cache settings.
     */
    private View cacheButton() {
        TextView tv = new TextView(this);
        tv.setText("Cache vidéo");
        tv.setPadding(48, 8, 48, 32);
        tv.setOnClickListener(v -> VideoCache.showSettings(this));
        return tv;
    }

    /**
     * Clears the cache on the worker thread, so it waits behind any catalogue read, then reports
     * the outcome with a toast unless the activity is closing.
     */
    private void clearVideoCache() {
        if (destroyed || executor.isShutdown()) return;
        executor.execute(() -> {
            boolean cleared = false;
            try {
                VideoCache.clear(getApplicationContext());
                cleared = true;
            } catch (RuntimeException ignored) {
                // L'échec est signalé par le message ci-dessous.
            }
            final boolean wasCleared = cleared;
            runOnUiThread(() -> {
                if (destroyed || isFinishing() || isDestroyed()) return;
                Toast.makeText(this, wasCleared
                        ? "Cache vidéo vidé" : "Impossible de vider le cache vidéo.",
                        Toast.LENGTH_SHORT).show();
            });
        });
    }

    /**
     * Adds one row per non-empty category of the given type, in displayCategories order; only
     * non-empty categories count toward the limit, so a limit of 3 stops after the third one. Each
     * row id is "type:categoryId".
     */
    private void addProviderRows(List<CinemaRowsAdapter.Row> output, String type, int limit) {
        int count = 0;
        for (CinemaCatalog.Category category : catalog.displayCategories) {
            if (!type.equals(category.type)) continue;
            List<CinemaItem> items = catalog.items(category);
            if (!items.isEmpty()) {
                output.add(new CinemaRowsAdapter.Row(category.title, CinemaCatalog.preview(items),
                        () -> openCategory(category), items.size(), category.type + ":" + category.id));
                count++;
                if (count == limit) break;
            }
        }
    }

    /**
     * Rebuilds the rows, titles, empty message and hero for the current page from the in-memory
     * catalog, then restores scroll in a posted callback.
     */
    private void render() {
        Foyer.guard(this);
        if (binding == null || favorites == null) return;
        boolean tvLayout = getResources().getBoolean(R.bool.television_edition);
        // On the TV layout's SERIES page, when a page switch is pending and the bottom navigation
        // has focus, focus moves to the first row instead of restoring scroll.
        boolean restoreFirstTab = tvLayout && "SERIES".equals(page)
                && pendingScroll != null && binding.bottomNav.hasFocus()
                && binding.rvRows.isShown();
        // A pending scroll is used once and then cleared; otherwise the current offset is kept.
        int top = pendingScroll == null ? binding.scrollHome.getScrollY() : pendingScroll;
        pendingScroll = null;
        final int generation = ++layoutGeneration;
        List<CinemaRowsAdapter.Row> output = new ArrayList<>();
        List<CinemaItem> pageFavorites = catalog.favorites(favorites.keys());
        if ("HOME".equals(page)) {
            addResumeRow(output);
            // The "more_bouquets" preference raises the limit from 3 to 6 rows per type on HOME.
            boolean provider = homePreferences().getBoolean("more_bouquets", false);
            int limit = provider ? 6 : 3;
            for (String type : Arrays.asList("MOVIE", "SERIES", "LIVE")) addProviderRows(output, type, limit);
            if (homePreferences().getBoolean("show_favorites", true)) {
                addRow(output, "Ma liste", pageFavorites);
            }
            // From here on, pageFavorites holds the hero candidates: the saved preview highlights
            // before the catalogue loads, and the computed home highlights after.
            pageFavorites = catalog.size() == 0 ? localHighlights : homeHighlights();
        } else if ("LIST".equals(page)) {
            addRow(output, "Vos favoris", pageFavorites);
            if (personalCollections != null) for (PersonalCollectionsStore.Collection collection
                    : personalCollections.all()) {
                addRow(output, collection.name, catalog.favorites(collection.keys));
            }
        } else {
            List<CinemaItem> allPageItems = catalog.items(page);
            if (tvLayout && "SERIES".equals(page)) {
                addRow(output, "Toutes les séries", allPageItems);
            }
            // Section pages show up to 8 category rows; all of the page's items are used as hero
            // candidates.
            addProviderRows(output, page, 8);
            pageFavorites = allPageItems;
        }
        // Outside HOME and LIVE, the hero is simply the first candidate, or none.
        CinemaItem featured = pageFavorites.isEmpty()
                ? null : pageFavorites.get(0);
        if ("HOME".equals(page)) {
            carousel.submit(Ecran.highlights(this, pageFavorites, output), SystemClock.elapsedRealtime());
            featured = carousel.current();
        } else if ("LIVE".equals(page) && selectedLiveKey != null) {
            CinemaItem selected = catalog.find(selectedLiveKey);
            if (selected != null && "LIVE".equals(selected.type)) featured = selected;
        }
        if ("LIVE".equals(page)) {
            // When no channel was chosen yet, the first LIVE item becomes the selection used by
            // the row presentation.
            if (featured != null) selectedLiveKey = featured.key();
        }
        rows.presentation(page, enhancedPresentation(), selectedLiveKey);
        Ecran.personal(this, output);
        rows.submit(output);
        binding.tvSectionTitle.setText("HOME".equals(page) ? "À explorer" : "LIST".equals(page) ? "Ma liste"
                : "MOVIE".equals(page) ? "Films" : "SERIES".equals(page) ? "Séries" : "En direct");
        binding.tvSectionTitle.setVisibility("HOME".equals(page) ? View.GONE : View.VISIBLE);
        binding.btnCategories.setVisibility("LIST".equals(page) ? View.GONE : View.VISIBLE);
        binding.btnGenres.setVisibility(View.GONE);
        binding.tvEmpty.setVisibility(output.isEmpty() ? View.VISIBLE : View.GONE);
        binding.tvEmpty.setText("LIST".equals(page)
                ? "Aucun favori disponible ici. Ouvrez la fiche d’un titre et appuyez sur « Ma liste »." :
                "Votre catalogue apparaîtra ici après la synchronisation de votre source.");
        bindHero(featured);
        updateStatus();
        // An active search query is run again against the rebuilt catalogue.
        if (binding.etSearch.length() > 0) scheduleSearch();
        updateCarouselPlayback();
        final int navigation = navigationGeneration;
        final boolean focusFirstTab = restoreFirstTab;
        final int restoredTop = top;
        // Posted so it runs after the new rows are laid out; it is skipped if another render or a
        // navigation happened in between.
        binding.scrollHome.post(() -> {
            if (destroyed || generation != layoutGeneration
                    || navigation != navigationGeneration) return;
            // When the first row takes focus, the scroll restore is skipped.
            if (focusFirstTab && binding.bottomNav.hasFocus() && rows.focusFirst(0)) return;
            // Scroll is restored only when the search box is empty and, on the TV layout, only
            // when the rows list does not hold focus.
            if (binding.etSearch.length() == 0 && (!getResources().getBoolean(
                    R.bool.television_edition) || !binding.rvRows.hasFocus())) {
                binding.scrollHome.scrollTo(0, restoredTop);
            }
            updateCarouselPlayback();
        });
    }

    /**
     * Only HOME and LIVE use the richer row presentation passed to the adapter.
     */
    private boolean enhancedPresentation() {
        return "HOME".equals(page) || "LIVE".equals(page);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Salon.key gets the first chance at every key event; when it consumes the event, nothing
        // below runs.
        if (Salon.key(this, event)) return true;
        int code = event.getKeyCode();
        // Only D-pad ACTION_DOWN events on the television edition, with the binding and rows set,
        // are routed here; everything else, including key-ups, takes the default path.
        if (binding == null || rows == null || !getResources().getBoolean(R.bool.television_edition)
                || event.getAction() != KeyEvent.ACTION_DOWN
                || code != KeyEvent.KEYCODE_DPAD_UP && code != KeyEvent.KEYCODE_DPAD_DOWN
                && code != KeyEvent.KEYCODE_DPAD_LEFT && code != KeyEvent.KEYCODE_DPAD_RIGHT) {
            return super.dispatchKeyEvent(event);
        }
        long time = event.getEventTime();
        // Swallow held-key repeats of the same direction arriving within 100 ms.
        if (event.getRepeatCount() != 0 && lastNavigationKey == code
                && time - lastNavigationEventMs < 100) return true;
        // The stored time updates only for accepted events. With repeats every 50 ms after a press
        // at 0, the one at 50 is swallowed and the one at 100 passes, so at most one move happens
        // per 100 ms.
        lastNavigationKey = code;
        lastNavigationEventMs = time;
        navigationGeneration++;
        // Cancels any pending row focus restore so that it cannot pull focus back after the user
        // has moved.
        rows.cancelRestore();
        View focused = binding.getRoot().findFocus();
        if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // Right from the profile button goes to the bouquet shortcut, and right from the
            // categories button goes to the search field.
            if (focused == binding.btnProfile) return focusBouquetShortcut();
            if (focused == binding.btnCategories) return binding.etSearch.requestFocus();
            if (rows.enterFirstCard(focused)) return true;
        }
        if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (focused == binding.btnCategories) return binding.btnProfile.requestFocus();
            // The jump to the bouquet shortcut after scrolling back is only armed on the first
            // press, so holding left scrolls the row without leaving it.
            Runnable afterScroll = event.getRepeatCount() == 0 ? this::focusBouquetShortcut : null;
            if (rows.returnToFirst(focused, afterScroll)) return true;
        }
        boolean down = code == KeyEvent.KEYCODE_DPAD_DOWN;
        // Left or right presses not consumed above, and any other key, get the default handling.
        if (!down && code != KeyEvent.KEYCODE_DPAD_UP) return super.dispatchKeyEvent(event);
        if (down && focused == binding.etSearch && TvPanel.focusResults(focused)) return true;
        if (focused == binding.btnProfile) {
            // Up on the profile button is consumed because there is nothing above it.
            if (!down) return true;
            if (binding.hero.isShown()) return binding.hero.requestFocus();
        }
        if (focused == binding.hero && down && binding.rvRows.isShown() && rows.focusFirst(0)) return true;
        // Down from the categories button prefers the hero and then the search results.
        if (down && focused == binding.btnCategories) {
            if (binding.hero.isShown()) return binding.hero.requestFocus();
            if (TvPanel.focusResults(binding.etSearch)) return true;
        }
        View selectedTab = binding.bottomNav.findViewById(binding.bottomNav.getSelectedItemId());
        // Down while the bottom navigation holds focus tries the search field, then an enabled
        // play button, then the hero, in that order.
        if (down && binding.bottomNav.hasFocus()) {
            if (binding.etSearch.isShown() && binding.etSearch.requestFocus()) return true;
            if (binding.btnHeroPlay.isShown() && binding.btnHeroPlay.isEnabled()
                    && binding.btnHeroPlay.requestFocus()) return true;
            if (binding.hero.isShown() && binding.hero.requestFocus()) return true;
        }
        // Up from the bottom navigation lands on the last row.
        if (!down && binding.bottomNav.hasFocus() && binding.rvRows.isShown()
                && rows.focusFirst(rows.getItemCount() - 1)) return true;
        // With no visible rows, down from the categories button goes straight to the selected tab.
        if (down && focused == binding.btnCategories
                && (!binding.rvRows.isShown() || rows.getItemCount() == 0)
                && selectedTab != null && selectedTab.requestFocus()) return true;
        // General row-to-row movement; the hero and the selected tab are passed as the targets
        // beyond the first and last rows.
        if (rows.moveVertical(
                focused,
                down,
                binding.hero,
                selectedTab,
                event.getRepeatCount()
        )) return true;
        // Up from the hero or its play button, when no row took it, goes back to the selected tab.
        if (!down && (focused == binding.hero || focused == binding.btnHeroPlay)
                && selectedTab != null && selectedTab.requestFocus()) return true;
        if (focused == binding.btnCollections && down
                && binding.btnHeroPlay.isShown()
                && binding.btnHeroPlay.requestFocus()) {
            return true;
        }
        if (down && (focused == binding.btnHeroSave || focused == binding.btnHeroInfo
                || focused == binding.btnHeroPlay) && rows.focusFirst(0)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * The Menu key opens settings on key-up, so its down event still takes the default path.
     */
    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) { showSettings(); return true; }
        return super.onKeyUp(keyCode, event);
    }

    private void showSettings() {
        // Skipped while Foyer reports a lock or once the activity is ending, including after
        // changeList has set destroyed.
        if (Foyer.locked(this) || destroyed || isFinishing() || isDestroyed()) return;
        showMenu(getString(R.string.portal35_settings), new String[]{
                "Affichage",
                "Mises à jour · " + appVersion(),
                "Lecteur", "Application", "Envoyer un signalement",
                "Personnaliser l’accueil",
                "Mon profil  ·  Code personnel"
        }, -1, (ignored, which) -> {
            // The indexes follow the label array order, so reordering the labels means updating
            // these branches too.
            if (which == 6) Profil.show(this);
            else if (which == 0) chooseDisplayMode();
            else if (which == 1) ((App) getApplication()).getUpdates().checkNow(this);
            else if (which == 2) showReaderSettings();
            else if (which == 3) showApplicationSettings();
            else if (which == 4) supportReports.open();
            else if (which == 5) showHomePreferences();
        });
    }

    private SharedPreferences homePreferences() {
        // Storage is keyed by sourceKey, so each list keeps its own home settings.
        return Foyer.storage(this, "home-view:" + sourceKey, MODE_PRIVATE);
    }

    /**
     * Unknown keys, including "LAST", fall back to the home tab.
     */
    private static int navId(String page) {
        switch (page) {
            case "MOVIE": return R.id.nav_movie;
            case "SERIES": return R.id.nav_series;
            case "LIVE": return R.id.nav_live;
            case "LIST": return R.id.nav_list;
            default: return R.id.nav_home;
        }
    }

    /**
     * Values are read when the sheet opens; each toggle writes the negation of that snapshot, not
     * a fresh read.
     */
    private void showHomePreferences() {
        SharedPreferences preferences = homePreferences();
        boolean rotate = preferences.getBoolean("rotate_hero", true);
        boolean showFavorites = preferences.getBoolean("show_favorites", true);
        boolean moreBouquets = preferences.getBoolean("more_bouquets", false);
        showMenu("Personnaliser l’accueil", new String[] {
                "Page au démarrage",
                "Rotation des titres · " + (rotate ? "activée" : "en pause"),
                "Ma liste sur l’accueil · " + (showFavorites ? "affichée" : "masquée"),
                "Bouquets par type · " + (moreBouquets ? "6" : "3")
        }, -1, (ignored, which) -> {
            if (which == 0) {
                java.util.List<String> tabs = java.util.Arrays.asList(
                        "HOME", "MOVIE", "SERIES", "LIVE", "LIST", "LAST");
                // A stored start tab missing from the list makes indexOf return -1, the same value
                // other menus pass when no entry is checked.
                showMenu("Page au démarrage", new String[] {
                        "Accueil", "Films", "Séries", "Direct", "Ma liste", "Dernière page utilisée"
                }, tabs.indexOf(preferences.getString("start_tab", "HOME")),
                        (ignoredTab, index) -> preferences.edit()
                                .putString("start_tab", tabs.get(index))
                                .apply());
            } else if (which == 1) {
                preferences.edit().putBoolean("rotate_hero", !rotate).apply();
                // Rotation changes take effect at once instead of waiting for the next carousel
                // tick.
                updateCarouselPlayback();
            } else if (which == 2) {
                preferences.edit().putBoolean("show_favorites", !showFavorites).apply();
                render();
            } else if (which == 3) {
                preferences.edit().putBoolean("more_bouquets", !moreBouquets).apply();
                render();
            }
        });
    }

    /**
     * Every settings sheet is created here, so dialog tracking and carousel refresh stay in one
     * place.
     */
    private void showMenu(String title, String[] labels, int checked,
                          DialogInterface.OnClickListener action) {
        UiActionSheet dialog = new UiActionSheet(this, title, labels, null, checked, action);
        dialogs.add(dialog);
        dialog.setOnDismissListener(ignored -> {
            dialogs.remove(dialog);
            updateCarouselPlayback();
        });
        dialog.show();
        // Styling is applied after show().
        Style.sheet(dialog);
        // Called on open as well as on dismiss, so the carousel is refreshed once the new dialog
        // is in the list.
        updateCarouselPlayback();
    }

    private void showReaderSettings() {
        // Defaults are autoNext true, a 10 s episode delay and followRotation true; the same
        // defaults appear when a sub-sheet preselects its entry.
        SharedPreferences prefs = Foyer.storage(this, "player33", MODE_PRIVATE);
        boolean auto = prefs.getBoolean("autoNext", true);
        String[] items = {"Épisode suivant · " + (auto ? "automatique" : "manuel"),
                "Délai entre épisodes · " + prefs.getInt("episodeDelay", 10) + " s",
                "Cache vidéo",
                "Orientation · " + (prefs.getBoolean("followRotation", true) ? "automatique" : "paysage")};
        // Orientation is only offered outside the television edition.
        if (getResources().getBoolean(R.bool.television_edition)) items = java.util.Arrays.copyOf(items, 3);
        // On the television edition only indexes 0 to 2 exist, so the final else branch for
        // orientation is only reached on other editions.
        showMenu("Lecteur", items, -1, (d, w) -> {
            if (w == 0) showMenu("Épisode suivant", new String[]{"Automatique", "Manuel"}, auto ? 0 : 1,
                    (d2, ww) -> prefs.edit().putBoolean("autoNext", ww == 0).apply());
            else if (w == 1) {
                java.util.List<Integer> values = java.util.Arrays.asList(5, 10, 20, 30);
                // A stored delay outside 5, 10, 20 or 30 gives indexOf -1, so the sheet opens with
                // nothing checked.
                showMenu("Délai entre épisodes", new String[]{"5 secondes", "10 secondes", "20 secondes", "30 secondes"}, values.indexOf(prefs.getInt("episodeDelay", 10)),
                        (d2, ww) -> prefs.edit().putInt("episodeDelay", values.get(ww)).apply());
            } else if (w == 2) VideoCache.showSettings(this);
            else showMenu("Orientation du lecteur", new String[]{"Automatique", "Paysage"}, prefs.getBoolean("followRotation", true) ? 0 : 1,
                    (d2, ww) -> prefs.edit().putBoolean("followRotation", ww == 0).apply());
        });
    }

    private void showApplicationSettings() {
        DevicePresence presence = ((App) getApplication()).presence();
        String[] labels = {getString(R.string.reload31_catalogue),
                "Réseau du bouquet",
                "Exporter le bouquet complet", getString(R.string.portal35_export), getString(R.string.portal35_change_list),
                "Diagnostics automatiques"};
        // The seventh entry exists only when a presence token is stored, so index 6 below is only
        // reachable then.
        if (new SessionManager(this).presenceToken() != null) {
            labels = java.util.Arrays.copyOf(labels, labels.length + 1);
            labels[labels.length - 1] = "IP en arrière-plan · "
                    + (presence.backgroundAllowed() ? "activée" : "désactivée");
        }
        // Indexes match the label order built above.
        showMenu("Application", labels, -1, (d, w) -> {
            if (w == 0) refreshBouquets();
            else if (w == 1) chooseBouquetNetwork();
            else if (w == 2) showBouquetExport();
            else if (w == 3) diagnosticExport.launch("LaFormule-diagnostic-catalogue.txt");
            else if (w == 4) changeList();
            else if (w == 5) Incidents.showSettings(this);
            else if (w == 6) presence.allowBackground(!presence.backgroundAllowed());
        });
    }

    private void changeList() {
        // Stop all pending loads and timers before dropping the session.
        destroyed = true;
        catalogLoadGeneration.incrementAndGet();
        searchGeneration++;
        epgGeneration++;
        heroHandler.removeCallbacksAndMessages(null);
        carousel.setRunning(false, SystemClock.elapsedRealtime());
        if (epgCall != null) epgCall.cancel();
        epgHandler.removeCallbacksAndMessages(null);
        if (searchTask != null) searchTask.cancel(true);
        if (indexTask != null) indexTask.cancel(true);
        viewModel.stopForSourceChange();
        // The session is cleared only after the view model has been stopped, and the new task
        // replaces this one entirely.
        new SessionManager(this).clearSession();
        ((App) getApplication()).presence().sessionChanged();
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    private void chooseBouquetNetwork() {
        BouquetNetworkOptions.show(this, sourceSession, sourceKey, viewModel);
    }

    /**
     * Each click handler checks hero for null first, because the buttons can be pressed before a
     * hero is chosen.
     */
    private void bindHeroActions() {
        binding.hero.setOnClickListener(v -> {
            if (hero != null) showDetails(hero);
        });
        if (getResources().getBoolean(R.bool.television_edition)) {
            TvConfirmKey tabs = new TvConfirmKey(binding.btnCategories);
            binding.btnCategories.setOnKeyListener(tabs::handle);
            binding.btnCategories.setOnLongClickListener(View::performClick);
            // Focus entering or leaving the hero refreshes carousel playback.
            binding.hero.setOnFocusChangeListener((v, focused) -> updateCarouselPlayback());
            TvConfirmKey confirm = new TvConfirmKey(binding.hero);
            binding.hero.setOnKeyListener((v, keyCode, event) -> {
                if (confirm.handle(v, keyCode, event)) return true;
                // Left and right cycle the carousel only on the home tab with at least two titles;
                // otherwise the event goes on to the activity's dispatch.
                if (!"HOME".equals(page) || carousel.size() < 2 || keyCode != KeyEvent.KEYCODE_DPAD_LEFT
                        && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
                // Only the first down event moves the carousel; repeats and the up event are still
                // consumed so that focus stays on the hero.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    // The raw index plus or minus one is passed through, so selectHero handles the
                    // range, for example index 0 with left gives -1.
                    selectHero(carousel.index() + (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1));
                }
                return true;
            });
            binding.hero.setOnLongClickListener(v -> {
                if (hero == null) return false;
                showItemMenu(hero); return true;
            });
        }
        binding.btnHeroPlay.setOnClickListener(v -> {
            if (hero != null) play(hero);
        });
        binding.btnHeroInfo.setOnClickListener(v -> {
            if (hero != null) showDetails(hero);
        });
        binding.btnHeroSave.setOnClickListener(v -> {
            if (hero == null) return;
            // toggle returns the new saved state, which picks the spoken message before the screen
            // is re-rendered.
            boolean saved = favorites.toggle(hero);
            binding.btnHeroSave.announceForAccessibility(saved
                    ? "Ajouté à ma liste" : "Retiré de ma liste");
            render();
        });
    }

    /**
     * Appends a "Reprendre" row only when resumeItems is non-empty; the row shows a preview, while
     * its "show all" action gets the full list.
     */
    private void addResumeRow(java.util.List<CinemaRowsAdapter.Row> target) {
        java.util.List<CinemaItem> played = resumeItems();
        if (!played.isEmpty()) target.add(new CinemaRowsAdapter.Row(
                "Reprendre", CinemaCatalog.preview(played), () -> showAll("Reprendre", played), -1, "resume"));
    }

    /**
     * Movie, series and live items are picked by HomeHighlights with a round value tied to this
     * context and the current sourceKey.
     */
    private java.util.List<CinemaItem> homeHighlights() {
        return HomeHighlights.select(catalog.items("MOVIE"), catalog.items("SERIES"),
                catalog.items("LIVE"), HomeHighlights.round(this, sourceKey));
    }

    /**
     * Accepts null, which hides the card and shows the placeholder title and description. Texts
     * and button states are recomputed on every call, but artwork only when the key or image
     * changes.
     */
    private void bindHero(CinemaItem displayed) {
        hero = displayed;
        binding.btnHeroPlay.setEnabled(hero != null && hero.canOpen());
        binding.btnHeroInfo.setEnabled(hero != null);
        binding.btnHeroSave.setEnabled(hero != null);
        // favorites is only read when hero is non-null, because the && stops evaluation first.
        boolean saved = hero != null && favorites.contains(hero);
        binding.btnHeroSave.setText(saved ? R.string.cinema_saved_mark : R.string.cinema_add_mark);
        binding.btnHeroSave.setContentDescription(
                getString(saved ? R.string.cinema_favorite_remove : R.string.cinema_favorite_add));
        // "LIST" and "LIVE" get their own badge; every other page, HOME included, shows the
        // selection badge.
        binding.tvHeroBadge.setText("LIST".equals(page) ? "VOTRE LISTE"
                : "LIVE".equals(page) ? "EN DIRECT" : "VOTRE SÉLECTION");
        binding.tvHeroTitle.setText(hero == null
                ? ("LIST".equals(page) ? "À vous de choisir." : "Tout votre cinéma.") : hero.title);
        binding.hero.setVisibility(hero == null ? View.GONE : View.VISIBLE);
        binding.hero.setContentDescription(hero == null ? null : "Voir la fiche de " + hero.title);
        binding.tvHeroMeta.setText(hero == null ? "FILMS  •  SÉRIES  •  DIRECT" : hero.metadata());
        updateHeroEpg();
        binding.tvHeroDescription.setText(hero == null
                ? "Vos films, vos séries et votre direct, au même endroit." : "");
        binding.tvHeroDescription.setVisibility(hero == null ? View.VISIBLE : View.GONE);
        // On HOME the meta line is hidden even though its text was set above; it and the secondary
        // actions only appear while browsing with a hero.
        boolean browsing = !"HOME".equals(page);
        binding.heroSecondaryActions.setVisibility(browsing && hero != null ? View.VISIBLE : View.GONE);
        binding.tvHeroMeta.setVisibility(browsing && hero != null ? View.VISIBLE : View.GONE);
        // Live items get larger meta text with up to four lines, where other items get two.
        boolean liveHero = hero != null && "LIVE".equals(hero.type);
        binding.tvHeroMeta.setTextSize(liveHero ? 15f : 14f);
        binding.tvHeroMeta.setMaxLines(liveHero ? 4 : 2);
        boolean movieHero = hero != null && "MOVIE".equals(hero.type);
        boolean canResumeHero = movieHero && hasPlaybackPosition(hero);
        // Label priority: a series shows "Épisodes", a movie with a stored position shows
        // "Reprendre", and everything else shows the watch string.
        binding.btnHeroPlay.setText(hero != null && "SERIES".equals(hero.type) ? "Épisodes"
                : canResumeHero ? "Reprendre" : getString(R.string.rubis_watch));
        boolean home = "HOME".equals(page);
        // On HOME outside the TV edition, a non-null hero hides the text title and the image
        // carries the card instead.
        boolean text = home && !getResources().getBoolean(R.bool.television_edition) && hero != null;
        binding.tvHeroTitle.setVisibility(text ? View.GONE : View.VISIBLE);
        // Only when the deck holds exactly two children outside the TV edition: the hero goes to
        // index 0 when the text title is hidden, else to index 1. For example, if text is true and
        // the hero sits at 1, it is removed and re-added at 0. Checking indexOfChild first avoids
        // a needless remove and add.
        if (!getResources().getBoolean(R.bool.television_edition)
                && binding.heroDeck.getChildCount() == 2) {
            int imagePosition = text ? 0 : 1;
            if (binding.heroDeck.indexOfChild(binding.hero) != imagePosition) {
                binding.heroDeck.removeView(binding.hero);
                binding.heroDeck.addView(binding.hero, imagePosition);
            }
        }
        // Carousel position and size are passed so the card can show which item of how many is
        // displayed.
        binding.hero.bind(hero, home, carousel.index(), carousel.size());
        String heroKey = hero == null ? null : hero.key();
        String heroImage = hero == null ? null : hero.image;
        // Objects.equals accepts nulls, so a change to a null hero also enters this branch and
        // clears the old image.
        if (!Objects.equals(boundHeroKey, heroKey) || !Objects.equals(boundHeroImage, heroImage)) {
            boundHeroKey = heroKey;
            boundHeroImage = heroImage;
            // The lambda below captures this value. For example, binding A sets generation 1, then
            // binding B sets 2 before A's load completes; A's check then sees 1 != 2 and is
            // dropped.
            int generation = ++heroArtworkGeneration;
            // Live artwork is fitted whole inside 28dp of padding; other artwork is cropped to
            // fill the frame with no padding.
            binding.imgHero.setScaleType(liveHero
                    ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
            int padding = liveHero ? CinemaUi.dp(this, 28f) : 0;
            binding.imgHero.setPadding(padding, padding, padding, padding);
            // The pending load is cancelled and Glide is cleared before a new request, so the
            // previous hero's image cannot land on the new one.
            heroArtwork.cancel();
            Glide.with(this).clear(binding.imgHero);
            if (hero != null) {
                heroArtwork.show(this, binding.hero, binding.imgHero, hero, sourceSession,
                        () -> !destroyed && !isFinishing() && generation == heroArtworkGeneration);
            }
        }
        Ecran.refresh(this);
    }

    /**
     * Callers pass the current index plus or minus one with no bounds check, leaving the range to
     * carousel.select. Rebinding runs before the playback update so that it sees the new item.
     */
    private void selectHero(int index) {
        carousel.select(index, SystemClock.elapsedRealtime());
        bindHero(carousel.current());
        updateCarouselPlayback();
    }

    /**
     * Only acts on HOME with a hero; returning false hands the event back to the view system.
     */
    private boolean onHeroTouch(View view, MotionEvent event) {
        if (!"HOME".equals(page) || hero == null) return false;
        int action = event.getActionMasked();
        int slop = ViewConfiguration.get(this).getScaledTouchSlop();
        // A new press discards any earlier gesture and opens a fresh VelocityTracker. Setting
        // heroTouchActive makes the following updateCarouselPlayback stop rotation while the
        // finger is down.
        if (action == MotionEvent.ACTION_DOWN) {
            resetHeroGesture(false);
            heroTouchX = event.getX();
            heroTouchY = event.getY();
            heroTouchActive = true;
            heroVelocity = VelocityTracker.obtain();
            heroVelocity.addMovement(event);
            updateCarouselPlayback();
            return true;
        }
        // Once a gesture has been abandoned, the remaining events of that touch are not consumed.
        if (!heroTouchActive) return false;
        // A second finger abandons the gesture and gives interception back to the parent.
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            view.getParent().requestDisallowInterceptTouchEvent(false);
            resetHeroGesture(false);
            updateCarouselPlayback();
            return true;
        }
        if (heroVelocity != null) heroVelocity.addMovement(event);
        float dx = event.getX() - heroTouchX;
        float dy = event.getY() - heroTouchY;
        if (action == MotionEvent.ACTION_MOVE) {
            // With a slop of 16 px, dx 10 and dy 20 hands the drag to the parent, because 20 > 16
            // and 20 >= 8.5. The check is skipped once a horizontal drag has started.
            if (!heroDragging && Math.abs(dy) > slop && Math.abs(dy) >= Math.abs(dx) * 0.85f) {
                // A mostly vertical drag is left to the parent.
                view.getParent().requestDisallowInterceptTouchEvent(false);
                resetHeroGesture(false);
                updateCarouselPlayback();
                return false;
            }
            // A horizontal drag needs more than 1.5 slops and 1.5 times the vertical distance.
            // With a slop of 16, dx 30 and dy 10 qualify (30 > 24 and 30 > 15).
            if (!heroDragging && Math.abs(dx) > slop * 1.5f
                    && Math.abs(dx) > Math.abs(dy) * 1.5f) heroDragging = true;
            if (heroDragging && carousel.size() > 1) {
                // Once the drag is clearly horizontal, keep the parent from intercepting it.
                view.getParent().requestDisallowInterceptTouchEvent(true);
                // The image follows 12% of the finger, clamped to ±24dp. Alpha fades by up to 16%
                // over a full card width; for example, dx 500 on a 1000 px card gives 0.92.
                binding.imgHero.setTranslationX(Math.max(-CinemaUi.dp(this, 24f),
                        Math.min(CinemaUi.dp(this, 24f), dx * 0.12f)));
                binding.imgHero.setAlpha(1f - Math.min(0.16f,
                        Math.abs(dx) / Math.max(1f, view.getWidth()) * 0.16f));
            }
            return true;
        }
        // Other actions, such as a second finger lifting, are consumed without effect.
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) return true;
        boolean canceled = action == MotionEvent.ACTION_CANCEL;
        float vx;
        if (heroVelocity != null) {
            // The argument of 1000 makes getXVelocity report pixels per second.
            heroVelocity.computeCurrentVelocity(1000);
            vx = heroVelocity.getXVelocity();
        } else {
            vx = 0f;
        }
        if (!canceled) {
            // A fling needs at least 400dp per second and movement beyond the slop, so a fast
            // twitch in place does not count.
            boolean fling = Math.abs(vx) >= CinemaUi.dp(this, 400f) && Math.abs(dx) > slop;
            // A drag commits at max(32dp, 10% of width) or on a fling. For example, 1080 px width
            // at density 3 needs 108 px. A leftward drag (dx < 0) advances to the next item.
            if (heroDragging && carousel.size() > 1
                    && (Math.abs(dx) >= Math.max(CinemaUi.dp(this, 32f), view.getWidth() * 0.10f) || fling)) {
                selectHero(carousel.index() + (dx < 0 ? 1 : -1));
            } else if (!heroDragging && Math.abs(dx) <= slop && Math.abs(dy) <= slop) {
                boolean longClick = view.isLongClickable()
                        && event.getEventTime() - event.getDownTime()
                        >= ViewConfiguration.getLongPressTimeout()
                        && view.performLongClick();
                if (!longClick) {
                    float x = event.getX();
                    // With several items, taps in the left or right quarter step backward or
                    // forward; a middle tap, or any tap on a single item, becomes a normal click.
                    if (carousel.size() > 1 && x < view.getWidth() * 0.25f) {
                        selectHero(carousel.index() - 1);
                    } else if (carousel.size() > 1 && x > view.getWidth() * 0.75f) {
                        selectHero(carousel.index() + 1);
                    } else {
                        view.performClick();
                    }
                }
            }
        }
        // Reached on both UP and CANCEL: the parent is released and state is reset before playback
        // is re-evaluated. CANCEL returns false.
        view.getParent().requestDisallowInterceptTouchEvent(false);
        resetHeroGesture(true);
        updateCarouselPlayback();
        return !canceled;
    }

    private void updateCarouselPlayback() {
        // Removing the callback first keeps at most one frame pending, however often this is
        // called.
        heroHandler.removeCallbacks(heroFrame);
        if (binding == null || destroyed) return;
        Rect visibleBounds = new Rect();
        // The card counts as visible only when at least half its height is on screen.
        boolean visible = binding.hero.getGlobalVisibleRect(visibleBounds)
                && visibleBounds.height() >= binding.hero.getHeight() / 2;
        boolean touchExploration = accessibility != null
                && accessibility.isTouchExplorationEnabled();
        boolean heroFocused = getResources().getBoolean(R.bool.television_edition)
                && (binding.hero.hasFocus() || binding.heroControls.hasFocus());
        // Every condition must hold for rotation to run, so a single false one pauses it.
        // "rotate_hero" defaults to true when the preference is unset.
        boolean enabled = homePreferences().getBoolean("rotate_hero", true)
                && foreground && windowFocused && "HOME".equals(page) && visible
                && binding.etSearch.length() == 0 && dialogs.isEmpty()
                && !heroTouchActive && !touchExploration && !heroFocused;
        carousel.setRunning(enabled, SystemClock.elapsedRealtime());
        // Carousel controls only appear on HOME with more than one item.
        binding.heroControls.setVisibility(
                "HOME".equals(page) && carousel.size() > 1 ? View.VISIBLE : View.GONE);
        renderHeroProgress();
        // While running, a frame is posted every 100 ms.
        if (carousel.isRunning()) heroHandler.postDelayed(heroFrame, 100L);
        updateEpgRefresh();
    }

    /**
     * An empty list adds no row. The row shows only a preview, but its count and its show-all
     * action use the full list.
     */
    private void addRow(List<CinemaRowsAdapter.Row> rows, String title, List<CinemaItem> items) {
        if (!items.isEmpty()) {
            rows.add(new CinemaRowsAdapter.Row(title, CinemaCatalog.preview(items),
                    () -> showAll(title, items), items.size()));
        }
    }

    private void bindSearchSubmission(EditText input) {
        input.setOnEditorActionListener((v, actionId, event) -> {
            // Other editor actions return false so they keep their default handling.
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
            recordSearch(input.getText().toString());
            InputMethodManager manager = (InputMethodManager)
                    getSystemService(INPUT_METHOD_SERVICE);
            if (manager != null) {
                manager.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
            // On TV panels focus moves to the results; otherwise the field just loses focus.
            if (TvPanel.enabled(this)) TvPanel.focusResults(input);
            else input.clearFocus();
            return true;
        });
    }

    private void recordSearch(String query) {
        // Searches are dropped when there is no store or the source is not current.
        if (searchHistory != null && isCurrentSource()) searchHistory.submit(query);
    }

    private void showLibrarySheet(String title, String[] items,
                                   DialogInterface.OnClickListener listener) {
        UiActionSheet sheet = new UiActionSheet(this, title, items, null, -1, listener);
        // The sheet joins dialogs before updateCarouselPlayback, so rotation stops before the
        // sheet shows; its dismiss listener removes it and lets rotation resume.
        dialogs.add(sheet);
        sheet.setOnDismissListener(dialog -> {
            dialogs.remove(sheet);
            updateCarouselPlayback();
        });
        updateCarouselPlayback();
        sheet.show();
    }

    private void showSearchHistory(EditText input) {
        if (searchHistory == null || !isCurrentSource()) return;
        String expectedSource = sourceKey;
        // The queries snapshot is captured for the click handler, so indexes still match the rows
        // that were shown.
        List<String> queries = searchHistory.queries();
        List<String> items = new ArrayList<>(queries);
        // One extra row follows the queries. For example, with 3 queries, rows 0 to 2 pick a query
        // and row 3 clears the history. With none, the only row (0) is not below size 0 and
        // queries is empty, so clicking it does nothing.
        items.add(queries.isEmpty()
                ? "Aucune recherche récente" : "Effacer les recherches de cette source");
        showLibrarySheet("Recherches récentes", items.toArray(new String[0]),
                (dialog, which) -> {
            dialog.dismiss();
            if (!expectedSource.equals(sourceKey) || !isCurrentSource()) return;
            if (which < queries.size()) {
                String query = queries.get(which);
                input.setText(query);
                input.setSelection(input.length());
                recordSearch(query);
            } else if (!queries.isEmpty()) {
                searchHistory.clear();
                Toast.makeText(this, "Recherches de cette source effacées", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A null item opens a management list; otherwise each row toggles membership of the item. Row
     * 0 is always "create", so collection rows are offset by one.
     */
    private void showCollections(CinemaItem item) {
        if (personalCollections == null || !isCurrentSource()) return;
        String expectedSource = sourceKey;
        List<PersonalCollectionsStore.Collection> collections = personalCollections.all();
        List<String> items = new ArrayList<>();
        items.add("Créer une collection");
        for (PersonalCollectionsStore.Collection collection : collections) {
            items.add(item == null
                    ? collection.name + "  •  " + collection.keys.size() + " titre(s)"
                    : (collection.keys.contains(item.key())
                    ? "Retirer de « " : "Ajouter à « ") + collection.name + " »");
        }
        showLibrarySheet(item == null ? "Mes collections" : item.title,
                items.toArray(new String[0]), (dialog, which) -> {
            dialog.dismiss();
            if (!expectedSource.equals(sourceKey) || !isCurrentSource()) return;
            if (which == 0) {
                editCollection(null, item);
                return;
            }
            // The offset from the create row: row 2 maps to collections.get(1).
            PersonalCollectionsStore.Collection collection = collections.get(which - 1);
            if (item == null) {
                showCollectionActions(collection.id);
                return;
            }
            // The toggle result decides which toast is shown: true means the item was added.
            boolean added = personalCollections.toggle(collection.id, item.key());
            render();
            Toast.makeText(this, added
                    ? "Ajouté à « " + collection.name + " »"
                    : "Retiré de « " + collection.name + " »", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Returns quietly if the collection no longer exists.
     */
    private void showCollectionActions(String collectionId) {
        if (personalCollections == null || !isCurrentSource()) return;
        PersonalCollectionsStore.Collection collection = personalCollections.find(collectionId);
        if (collection == null) return;
        String expectedSource = sourceKey;
        // Resolved once when the sheet opens; only keys the catalog can resolve are counted and
        // shown.
        List<CinemaItem> items = catalog.favorites(collection.keys);
        String open = items.isEmpty()
                ? "Collection vide ou titres indisponibles"
                : "Voir les " + items.size() + " titre(s) disponibles";
        showLibrarySheet(collection.name, new String[]{open, "Renommer", "Supprimer la collection"},
                (dialog, which) -> {
            dialog.dismiss();
            if (!expectedSource.equals(sourceKey) || !isCurrentSource()) return;
            if (which == 0) {
                showAll(collection.name, items);
            } else if (which == 1) {
                editCollection(collectionId, null);
            } else {
                // Deletion goes through a second sheet; only row 0 deletes, and only after the
                // source is checked again.
                showLibrarySheet("Supprimer « " + collection.name + " » ?",
                        new String[]{"Supprimer la collection", "Annuler"}, (confirm, action) -> {
                    confirm.dismiss();
                    if (action == 0 && expectedSource.equals(sourceKey) && isCurrentSource()) {
                        personalCollections.delete(collectionId);
                        render();
                    }
                });
            }
        });
    }

    /**
     * A null collectionId creates a collection, otherwise it renames one; renaming stops early
     * when that collection is no longer found.
     */
    private void editCollection(String collectionId, CinemaItem selectedItem) {
        if (personalCollections == null || !isCurrentSource()) return;
        String whenSubmitted = sourceKey;
        PersonalCollectionsStore.Collection existing = collectionId == null ? null
                : personalCollections.find(collectionId);
        if (collectionId != null && existing == null) return;
        Dialog dialog = newDialog();
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(CinemaUi.dp(this, 20f), CinemaUi.dp(this, 16f), CinemaUi.dp(this, 20f),
                CinemaUi.dp(this, 16f));
        panel.setBackground(CinemaUi.rounded(this, 0xFF231C25, 22));
        panel.addView(CinemaUi.text(this,
                collectionId == null ? "Créer une collection" : "Renommer la collection",
                20, Color.WHITE, true));
        EditText name = new EditText(this);
        name.setSingleLine(true);
        name.setTextColor(Color.WHITE);
        name.setHintTextColor(0xFFC7BAC5);
        name.setHint("Nom de la collection");
        name.setContentDescription("Nom de la collection");
        name.setMinHeight(CinemaUi.dp(this, 48f));
        // Input is capped at 60 characters, the upper bound named in the error text below.
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});
        if (existing != null) name.setText(existing.name);
        panel.addView(name, new LinearLayout.LayoutParams(-1, -2));
        TextView error = CinemaUi.text(this, "", 14, 0xFFF47F9E, false);
        error.setVisibility(View.GONE);
        panel.addView(error);
        MaterialButton save = CinemaUi.button(this,
                collectionId == null ? "Créer" : "Enregistrer", true);
        save.setMinHeight(CinemaUi.dp(this, 48f));
        save.setOnClickListener(v -> {
            // If the source changed since the dialog opened, it closes without saving.
            if (!whenSubmitted.equals(sourceKey) || !isCurrentSource()) {
                dialog.dismiss();
                return;
            }
            // create returns the new id, or null on failure, while rename returns a boolean.
            // Either failure shows the error and keeps the dialog open for another try.
            String created = collectionId == null
                    ? personalCollections.create(name.getText().toString()) : null;
            boolean saved = collectionId == null ? created != null
                    : personalCollections.rename(collectionId, name.getText().toString());
            if (!saved) {
                error.setText("Choisissez un nom différent, de 1 à 60 caractères.");
                error.setVisibility(View.VISIBLE);
                return;
            }
            // The item is only added to a newly created collection, not on rename; the collections
            // list then reopens.
            if (selectedItem != null && created != null) {
                personalCollections.toggle(created, selectedItem.key());
            }
            dialog.dismiss();
            render();
            showCollections(selectedItem);
        });
        panel.addView(save, new LinearLayout.LayoutParams(-1, -2));
        MaterialButton cancel = CinemaUi.button(this, "Annuler", false);
        cancel.setOnClickListener(v -> dialog.dismiss());
        panel.addView(cancel, new LinearLayout.LayoutParams(-1, -2));
        dialog.setContentView(panel);
        // Dismissing removes the dialog from dialogs, so rotation can resume once no other dialog
        // is open.
        dialog.setOnDismissListener(ignored -> {
            dialogs.remove(dialog);
            updateCarouselPlayback();
        });
        displayDialog(dialog, false);
    }

    private void restoreResultPosition(List<CinemaItem> results, String requested) {
        // Returns without clearing the pending state, so a restore still waiting for its own query
        // survives results for other queries or an empty result.
        if (!requested.equals(pendingSearchQuery) || results.isEmpty()) return;
        RecyclerView search = binding.rvSearch;
        RecyclerView.LayoutManager manager = search.getLayoutManager();
        if (manager == null) return;
        // The saved layout state is applied first; `scrollToPosition` below then overrides it to
        // bring the focused item on screen.
        if (pendingSearchLayout != null) manager.onRestoreInstanceState(pendingSearchLayout);
        final long focusedId = pendingSearchId;
        final int focusedChild = pendingSearchChild;
        if (focusedId != RecyclerView.NO_ID && search.getAdapter() != null) {
            for (int i = 0; i < results.size(); i++) {
                if (search.getAdapter().getItemId(i) != focusedId) continue;
                manager.scrollToPosition(i);
                // Posted because the view holder does not exist until the next layout pass after
                // scrolling.
                search.post(() -> {
                    RecyclerView.ViewHolder holder = search.findViewHolderForItemId(focusedId);
                    // Gives up if the user has moved into the search field, so typing is never
                    // interrupted by a focus jump.
                    if (holder == null || binding.etSearch.hasFocus()) return;
                    // Falls back to the whole card when no child id was saved or that child is not
                    // in the card.
                    View target = focusedChild == View.NO_ID ? null : holder.itemView.findViewById(focusedChild);
                    (target == null ? holder.itemView : target).requestFocus();
                });
                break;
            }
        }
        pendingSearchLayout = null;
        pendingSearchQuery = null;
        pendingSearchId = RecyclerView.NO_ID;
    }

    private void scheduleSearch() {
        if (binding == null || destroyed) return;
        String query = binding.etSearch.getText().toString().trim();
        CinemaCatalog local = catalog;
        // Favorites only narrow the search on the "LIST" page; elsewhere null keeps them out of
        // both the request and the duplicate check.
        Set<String> visibleFavorites = "LIST".equals(page) ? favorites.keys() : null;
        // The catalog is compared by identity, so a new catalog object always triggers a search
        // even if its content is equal.
        if (local == requestCatalog && query.equals(requestQuery) && page.equals(requestPage)
                && Objects.equals(visibleFavorites, requestFavorites)
                && Objects.equals(selectedLiveKey, requestLiveKey)) return;
        requestCatalog = local;
        requestQuery = query;
        requestPage = page;
        requestFavorites = visibleFavorites;
        requestLiveKey = selectedLiveKey;
        final int epoch = ++searchGeneration;
        // Drops any debounced run still waiting, and the interrupt stops a running search; the
        // epoch check covers anything that slips through.
        searchHandler.removeCallbacksAndMessages(null);
        if (searchTask != null) searchTask.cancel(true);

        boolean empty = query.isEmpty();
        // Uses the raw length, so whitespace-only text still shows the clear button even though
        // the trimmed query counts as empty.
        binding.btnClearSearch.setVisibility(binding.etSearch.length() == 0 ? android.view.View.GONE : android.view.View.VISIBLE);
        binding.searchResults.setVisibility(empty ? android.view.View.GONE : android.view.View.VISIBLE);
        binding.scrollHome.setVisibility(empty ? android.view.View.VISIBLE : android.view.View.GONE);
        // Clears the old results immediately, so stale matches are never shown under a new query.
        binding.rvSearch.setAdapter(null);
        binding.tvSearchEmpty.setVisibility(android.view.View.GONE);
        binding.progressSearch.setVisibility(empty ? android.view.View.GONE : android.view.View.VISIBLE);
        updateCarouselPlayback();
        if (empty) return;

        binding.tvSearchCount.setText(R.string.library38_search_running);
        final long searchStarted = SystemClock.elapsedRealtime();
        final String pageAtRequest = page;
        // For example, page "SERIES" searches with mode "SERIES", while "HOME" or "LIST" search
        // with mode null.
        final String modeAtRequest = "HOME".equals(pageAtRequest) || "LIST".equals(pageAtRequest) ? null : pageAtRequest;
        final Set<String> favoritesAtRequest = visibleFavorites;
        // Debounced: a newer query bumps searchGeneration and makes this run a no-op.
        searchHandler.postDelayed(() -> {
            if (destroyed || epoch != searchGeneration) return;
            // Index preparation is queued before the search on the same thread, so the search only
            // runs after the index for `local` has been prepared or cancelled.
            if (indexOwner != local) {
                Future<?> previousIndex = indexTask;
                if (previousIndex != null) previousIndex.cancel(true);
                indexOwner = local;
                indexTask = searchExecutor.submit(local::prepareSearchIndex);
            }
            searchTask = searchExecutor.submit(() -> {
                List<CinemaItem> results = Repere.search(this, local, query, modeAtRequest, favoritesAtRequest);
                // A cancelled task leaves its result unposted; `cancel(true)` in a later request
                // sets this interrupt flag.
                if (Thread.currentThread().isInterrupted()) return;
                runOnUiThread(() -> {
                    // Checked again on the UI thread, because a newer request or `onDestroy` may
                    // have happened after the background work finished.
                    if (destroyed || epoch != searchGeneration || isFinishing()) return;
                    binding.progressSearch.setVisibility(android.view.View.GONE);
                    // For example, 1 gives "1 résultat" and 0 or 12 give "0 résultats" or "12
                    // résultats".
                    binding.tvSearchCount.setText(results.size() + (results.size() == 1 ? " résultat" : " résultats"));
                    binding.tvSearchEmpty.setVisibility(results.isEmpty() ? android.view.View.VISIBLE : android.view.View.GONE);
                    binding.rvSearch.setAdapter(new CinemaCardsAdapter(results, cardListener(), true, enhancedPresentation(), selectedLiveKey));
                    // The elapsed time counts from the request, so the 220 ms debounce is included
                    // in the 2.5 s threshold.
                    Incidents.slowOperation("recherche", searchStarted, 2_500L);
                    restoreResultPosition(results, query);
                });
            });
        }, 220L);
    }

    /**
     * Picks the status text by priority: a non-empty error, then the sync message, then a loading
     * text while syncing, then the title count, then a plain connected text.
     */
    private void updateStatus() {
        if (binding == null) return;
        String text;
        if (syncError != null && !syncError.isEmpty()) text = syncError;
        else if (syncMessage != null) text = syncMessage;
        else if (viewModel != null && Boolean.TRUE.equals(viewModel.isSyncing.getValue())) text = "Chargement de votre catalogue…";
        else if (catalog.size() > 0) text = catalog.size() + " titres et chaînes • Votre source";
        else text = "Connecté à votre source";
        boolean showProgress = viewModel != null && Boolean.TRUE.equals(viewModel.isSyncing.getValue());
        // While syncing over an already filled catalog, shows that the catalog is usable. For
        // example, 1200 titles with no message give "Catalogue disponible • Vérification en
        // arrière-plan…".
        if (showProgress && catalog.size() > 0 && syncError == null) text = "Catalogue disponible • "
                + (syncMessage != null ? syncMessage : "Vérification en arrière-plan…");
        binding.tvStatus.setText(text);
        // Hidden only when not syncing, with no error or message, and with a non-empty catalog,
        // where the count would just repeat what the screen already shows.
        binding.tvStatus.setVisibility(showProgress || syncError != null || syncMessage != null || catalog.size() == 0
                ? android.view.View.VISIBLE : android.view.View.GONE);
    }

    private void showCategories() {
        if (destroyed || isFinishing() || isDestroyed() || sourceKey == null || !isCurrentSource()) return;
        // Snapshot used for the row counts and the size sort, so they stay consistent with the
        // rows even if `catalog` is replaced while the dialog is open.
        final CinemaCatalog owner = catalog;
        List<CinemaCatalog.Category> rows = new ArrayList<>();
        for (CinemaCatalog.Category category : owner.displayCategories) {
            // "HOME" lists every category; other pages keep only categories whose type equals the
            // page name.
            if ("HOME".equals(page) || page.equals(category.type)) rows.add(category);
        }
        Dialog dialog = newDialog();
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(CinemaUi.dp(this, 16), CinemaUi.dp(this, 8),
                CinemaUi.dp(this, 16), CinemaUi.dp(this, 12));
        content.setBackground(CinemaUi.rounded(this, 0xFF231C25, 22));

        LinearLayout title = new LinearLayout(this);
        title.setGravity(Gravity.CENTER_VERTICAL);
        String heading = "MOVIE".equals(page) ? getString(R.string.bouquet32_movies)
                : "SERIES".equals(page) ? getString(R.string.bouquet32_series)
                : getString("LIVE".equals(page) ? R.string.bouquet32_live : R.string.bouquet32_all);
        title.addView(CinemaUi.text(this, heading, 20, 0xFFFFFFFF, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        MaterialButton close = CinemaUi.button(this, "×", false);
        close.setContentDescription(getString(R.string.bouquet32_close));
        close.setOnClickListener(v -> dialog.dismiss());
        title.addView(close, new LinearLayout.LayoutParams(CinemaUi.dp(this, 48), CinemaUi.dp(this, 48)));
        content.addView(title);

        EditText search = new EditText(this);
        search.setId(R.id.bouquet32_search);
        search.setHint(R.string.bouquet32_search);
        search.setContentDescription(getString(R.string.bouquet32_search));
        search.setTextColor(0xFFFFFFFF);
        search.setHintTextColor(0xFFC7BAC5);
        search.setTextSize(16f);
        search.setSingleLine(true);
        search.setInputType(InputType.TYPE_CLASS_TEXT);
        search.setImeOptions(EditorInfo.IME_ACTION_DONE);
        search.setMinHeight(CinemaUi.dp(this, 52));
        search.setPadding(CinemaUi.dp(this, 12), CinemaUi.dp(this, 8), CinemaUi.dp(this, 12), CinemaUi.dp(this, 8));
        search.setBackground(CinemaUi.rounded(this, 0xFF15141A, 12));
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        searchParams.topMargin = CinemaUi.dp(this, 8);
        content.addView(search, searchParams);

        TextView count = CinemaUi.text(this, "", 13, 0xFFC7BAC5, false);
        count.setId(R.id.bouquet32_count);
        count.setPadding(0, CinemaUi.dp(this, 12), 0, CinemaUi.dp(this, 8));
        count.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
        content.addView(count);

        // 0: provider order, 1: alphabetical, 2: largest first.
        int[] sortKind = new int[]{0};
        // Captured so that menu actions chosen after the source has changed are ignored.
        final String optionsSource = sourceKey;
        MaterialButton shortcuts = bouquetShortcuts == null ? null : CinemaUi.button(this, "Raccourcis et ordre", false);
        if (shortcuts != null) {
            shortcuts.setId(R.id.bouquet86_shortcuts);
            shortcuts.setOnClickListener(v -> showMenu("Bouquets", new String[]{
                    "Épinglés", "Consultés récemment", "Effacer l’historique des bouquets",
                    "Ordre du fournisseur", "Ordre alphabétique", "Les plus fournis"
            }, -1, (ignored, choice) -> {
                if (!optionsSource.equals(sourceKey) || !isCurrentSource()) return;
                // Menu indices 0 and 1 open pinned or recent shortcuts, 2 asks to clear history,
                // and 3 to 5 map to sort kinds 0 to 2. For example, "Les plus fournis" (5) gives
                // sort kind 2.
                if (choice < 2) {
                    showBouquetShortcuts(choice == 0);
                    return;
                }
                if (choice == 2) {
                    showMenu("Effacer l’historique des bouquets ?", new String[]{"Effacer", "Annuler"}, -1,
                            (definitely, confirmed) -> {
                                // Index 0 is "Effacer"; "Annuler" or a changed source does
                                // nothing.
                                if (confirmed != 0 || !optionsSource.equals(sourceKey) || !isCurrentSource()) return;
                                bouquetShortcuts.clearRecent();
                            });
                    return;
                }
                sortKind[0] = choice - 3;
                // Re-applies the filter with the new order.
                search.setText(search.getText().toString());
            }));
            content.addView(shortcuts);
        }

        // A copy, because the adapter clears and refills its backing list; `rows` must stay the
        // full unfiltered set that each filter pass starts from.
        final ArrayList<CinemaCatalog.Category> shown = new ArrayList<>(rows);
        // On "HOME" categories of different kinds are mixed, so each row's subtitle is prefixed
        // with its kind.
        final boolean mixed = "HOME".equals(page);
        final ArrayAdapter<CinemaCatalog.Category> adapter = new ArrayAdapter<CinemaCatalog.Category>(
                this, android.R.layout.simple_list_item_1, shown) {
            @Override public View getView(int position, View convert, ViewGroup parent) {
                // Reuses only rows built by this method; `getView` never inflates the layout
                // passed to the constructor.
                LinearLayout row = convert instanceof LinearLayout ? (LinearLayout) convert : null;
                if (row == null) {
                    row = new LinearLayout(getContext()); row.setOrientation(LinearLayout.VERTICAL);
                    row.setMinimumHeight(CinemaUi.dp(getContext(), 64));
                    row.setPadding(CinemaUi.dp(getContext(), 4), CinemaUi.dp(getContext(), 12),
                            CinemaUi.dp(getContext(), 4), CinemaUi.dp(getContext(), 12));
                    row.addView(CinemaUi.text(getContext(), "", 16, 0xFFFFFFFF, false));
                    row.addView(CinemaUi.text(getContext(), "", 12, 0xFFC7BAC5, false));
                }
                CinemaCatalog.Category category = getItem(position);
                ((TextView) row.getChildAt(0)).setText(category.title);
                String kind = "MOVIE".equals(category.type) ? getString(R.string.bouquet32_kind_movies)
                        : "SERIES".equals(category.type) ? getString(R.string.bouquet32_kind_series)
                        : getString(R.string.bouquet32_kind_live);
                // The count comes from the snapshot, matching the size sort below.
                int itemCount = owner.items(category).size();
                ((TextView) row.getChildAt(1)).setText((mixed ? kind + " · " : "")
                        + getResources().getQuantityString(
                        R.plurals.bouquet32_contents, itemCount, itemCount));
                return row;
            }
        };
        ListView list = new ListView(this);
        list.setId(R.id.bouquet32_list);
        list.setAdapter(adapter);
        list.setDivider(new ColorDrawable(0xFF29292F));
        list.setDividerHeight(CinemaUi.dp(this, 1));
        list.setOnItemClickListener((parent, view, position, id) -> {
            CinemaCatalog.Category category = adapter.getItem(position);
            if (category == null || destroyed || !isCurrentSource()) return;
            // In the wide TV panel the dialog stays open beside the opened category; otherwise it
            // closes first.
            boolean wide = TvPanel.enabled(this);
            if (!wide) dialog.dismiss();
            // Reads the current catalog, not the snapshot, so the opened category shows the latest
            // items.
            List<CinemaItem> categoryItems = catalog.items(category);
            // The catalog changed since the dialog opened: rebuild it.
            if (categoryItems.isEmpty() && owner != catalog) {
                // The non-wide path already dismissed at the start, so this only closes the wide
                // panel before a fresh dialog replaces it.
                if (wide) dialog.dismiss();
                showCategories();
                return;
            }
            if (bouquetShortcuts != null) bouquetShortcuts.opened(CinemaShortcuts.key(category));
            showAll(category.title, categoryItems, category);
        });
        content.addView(list, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // The text is chosen once. When the page has no categories the empty text is shown;
        // otherwise the same view appears only when the filter matches nothing.
        TextView empty = CinemaUi.text(this, getString(rows.isEmpty()
                ? R.string.bouquet32_empty : R.string.bouquet32_no_result), 15, 0xFFC7BAC5, false);
        empty.setId(R.id.bouquet32_empty);
        empty.setPadding(0, CinemaUi.dp(this, 24), 0, CinemaUi.dp(this, 24));
        content.addView(empty);
        list.setEmptyView(empty);

        MaterialButton reload = CinemaUi.button(this, getString(R.string.bouquet32_reload), false);
        reload.setMinHeight(CinemaUi.dp(this, 48));
        reload.setOnClickListener(v -> { dialog.dismiss(); refreshBouquets(); });
        content.addView(reload, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The channel audit button only exists on the "LIVE" page; null is passed on to
        // `TvPanel.bouquets` otherwise.
        MaterialButton audit = "LIVE".equals(page) ? CinemaUi.button(this, "Bilan de toutes les chaînes", false) : null;
        if (audit != null) {
            content.addView(audit, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            audit.setOnClickListener(v -> {
                dialog.dismiss();
                showChannelAudit();
            });
        }

        // Counts what the adapter currently holds, which is the filtered list, not `rows`.
        Runnable updateCount = () -> count.setText(getResources().getQuantityString(
                R.plurals.bouquet32_matches, adapter.getCount(), adapter.getCount()));
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                List<CinemaCatalog.Category> matches = new ArrayList<>();
                for (CinemaCatalog.Category category : rows) {
                    if (CinemaGridQuery.matchesWords(category.title, s.toString())) matches.add(category);
                }
                // Sort kind 0 keeps the order of `rows`. Kind 1 uses a French collator, so
                // accented titles sort next to their plain letters.
                if (sortKind[0] == 1) {
                    Collator collator = Collator.getInstance(Locale.FRENCH);
                    matches.sort((a, b) -> collator.compare(a.title, b.title));
                } else if (sortKind[0] == 2) matches.sort((a, b) -> Integer.compare(
                        owner.items(b).size(), owner.items(a).size()));
                // Turns off automatic notification, so `clear` and `addAll` cause one refresh
                // instead of two.
                adapter.setNotifyOnChange(false);
                adapter.clear(); adapter.addAll(matches);
                adapter.notifyDataSetChanged();
                updateCount.run();
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        // Sets the count once for the unfiltered list, before any text change has fired.
        updateCount.run();
        content.setFocusableInTouchMode(true);
        // Focus goes to the container instead of the search field; with
        // `SOFT_INPUT_STATE_ALWAYS_HIDDEN` below, this keeps the keyboard from opening on show.
        content.requestFocus();
        dialog.setContentView(content);
        // Removes the dialog from `dialogs` and updates carousel playback once the dialog no
        // longer covers the screen.
        dialog.setOnDismissListener(closed -> {
            dialogs.remove(dialog);
            updateCarouselPlayback();
        });
        Repere.bouquets(this, dialog, content);
        displayDialog(dialog, true);
        Window window = dialog.getWindow();
        if (window != null) {
            // `ADJUST_RESIZE` lets the list shrink above the keyboard when the user does open it
            // to type.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            if (TvPanel.enabled(this)) TvPanel.bouquets(this, list, search, close, shortcuts, reload, audit);
        }
    }

    private void refreshBouquets() {
        // Any missing part of the session gives a toast instead of a sync; the view model and
        // source session are only used once these guards pass.
        if (destroyed || isFinishing() || isDestroyed() || viewModel == null || sourceKey == null || !isCurrentSource()) {
            Toast.makeText(this, R.string.reload31_session_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        // Refuses a second forced sync while one is running, based on the view model's current
        // `isSyncing` value.
        if (Boolean.TRUE.equals(viewModel.isSyncing.getValue())) {
            Toast.makeText(this, "Actualisation déjà en cours", Toast.LENGTH_SHORT).show();
            return;
        }
        // The sync uses the server, user and password stored in the current source session.
        viewModel.forceSync(sourceSession.getServer(), sourceSession.getUser(),
                sourceSession.getPass());
        Toast.makeText(this, "Actualisation demandée", Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns a block that begins with a blank line so it can follow other text, built only from
     * the sync flags.
     */
    private String bouquetReport() {
        // On ne lit que les flags de synchronisation ; sans actualisation on
        // affiche l'invitation, sans lecture de catalogue.
        SessionManager session = new SessionManager(this);
        // Flags are scoped to the server and user of a new SessionManager, not to sourceSession.
        SyncFlags sync = new SyncFlags(this, session.getServer(), session.getUser());
        String summary = sync.catalogSummary();
        // An empty summary means no refresh has been recorded, so no date is formatted.
        if (summary.isEmpty()) return "\n\nLes bouquets seront vérifiés à la prochaine actualisation.";
        // Short date and short time in the device's default locale; lastCatalogUpdate is read as
        // epoch milliseconds.
        String when = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                .format(new Date(sync.lastCatalogUpdate()));
        return "\n\nBouquets actualisés le " + when + "\n\n" + summary
                + "\n\nContrôle des listes reçues et enregistrées. "
                + "Aucun total fournisseur garanti. Lecture des flux non testée.";
    }

    /**
     * Lists pinned keys when pinned is true, otherwise recent ones, in the shortcut list's order;
     * keys absent from the current catalog are dropped.
     */
    private void showBouquetShortcuts(boolean pinned) {
        // Le choix n'est appliqué que si la source ouverte n'a pas changé entre-temps.
        String openSource = sourceKey;
        CinemaShortcuts shortcuts = bouquetShortcuts;
        List<String> keys = pinned ? shortcuts.pinned() : shortcuts.recent();
        // Indexes the displayed categories by shortcut key; if two categories share a key, the
        // later one overwrites the earlier.
        Map<String, CinemaCatalog.Category> byKey = new HashMap<>();
        for (CinemaCatalog.Category category : catalog.displayCategories) {
            byKey.put(CinemaShortcuts.key(category), category);
        }
        List<CinemaCatalog.Category> categories = new ArrayList<>();
        // Iterating the keys rather than the catalog keeps the menu in shortcut order.
        for (String key : keys) {
            CinemaCatalog.Category category = byKey.get(key);
            if (category != null) categories.add(category);
        }
        String title = pinned ? "Bouquets épinglés" : "Bouquets récents";
        // With no match, the menu shows one placeholder row whose click does nothing.
        if (categories.isEmpty()) {
            showMenu(title, new String[] {pinned ? "Aucun bouquet épinglé" : "Aucun bouquet récent"}, -1,
                    (dialog, which) -> { });
            return;
        }
        // Each row reads title · kind · item count, for example "Action · Films · 42"; MOVIE gives
        // Films, SERIES gives Séries and any other type gives Direct.
        String[] labels = categories.stream().map(category -> category.title + " · "
                + ("MOVIE".equals(category.type) ? "Films" : "SERIES".equals(category.type) ? "Séries" : "Direct")
                + " · " + catalog.items(category).size()).toArray(String[]::new);
        // which indexes categories directly because the labels were built from that list in the
        // same order.
        showMenu(title, labels, -1, (dialog, which) -> {
            if (openSource.equals(sourceKey) && isCurrentSource()) openCategory(categories.get(which));
        });
    }

    // Toute ouverture de bouquet passe par ici, pour que les raccourcis
    // enregistrent chaque entrée.
    private void openCategory(CinemaCatalog.Category category) {
        // The opening is recorded before the grid is built, and only for the current source.
        if (bouquetShortcuts != null && isCurrentSource()) bouquetShortcuts.opened(CinemaShortcuts.key(category));
        // Passing the category lets the grid load and save that bouquet's sort and position.
        showAll(category.title, catalog.items(category), category);
    }

    /**
     * Registers the dialog before it is shown, so the playback update already counts it; the
     * caller must remove it on dismiss, as showAll does.
     */
    private Dialog newDialog() {
        Dialog dialog = new Dialog(this);
        // Android requires window features to be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogs.add(dialog);
        updateCarouselPlayback();
        return dialog;
    }

    private void displayDialog(Dialog dialog, boolean full) {
        // TvLayout.beforeShow runs before show(); Style.sheet and the window changes run after it.
        TvLayout.beforeShow(dialog);
        dialog.show();
        Style.sheet(dialog);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0.82f);
            // In TV panel mode, sizing is left to TvLayout and TvPanel, and the phone sizing below
            // is skipped.
            if (TvPanel.enabled(this)) {
                TvLayout.panel(window);
                TvPanel.catalog(this, window, full);
                return;
            }
            // A full sheet takes 86% of the display height, for example 1720 px on a 2000 px
            // display; otherwise the height wraps its content.
            int height = Math.round(getResources().getDisplayMetrics().heightPixels * 0.86f);
            window.setLayout(getResources().getDisplayMetrics().widthPixels - CinemaUi.dp(this, 32), full ? height : ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * The first column count comes from the configuration width less 48 dp; the listener then
     * recomputes it from the grid's measured width.
     */
    private void bindAdaptiveGrid(RecyclerView grid) {
        CinemaUi.stableGrid(grid);
        // Math.max keeps the width at least 1 on very narrow configurations.
        GridLayoutManager manager = new GridLayoutManager(this, CinemaGridQuery.columns(
                Math.max(1, getResources().getConfiguration().screenWidthDp - 48),
                getResources().getConfiguration().fontScale));
        grid.setLayoutManager(manager);
        // Mémorise la dernière largeur utile : un changement de largeur ou de
        // nombre de colonnes reconstruit la grille.
        final int[] widthUsed = {0};
        grid.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            int width = right - left - grid.getPaddingLeft() - grid.getPaddingRight();
            // A zero or negative width occurs before the first layout; skipping it avoids
            // computing columns from nothing.
            if (width <= 0) return;
            // Converts pixels to dp despite the name, for example 1200 px at density 2.0 gives
            // 600.
            int density = Math.round(width / getResources().getDisplayMetrics().density);
            int columns = CinemaGridQuery.columns(density, getResources().getConfiguration().fontScale);
            // The first measured width (stored value 0) never counts as a change; only a later,
            // different width does.
            boolean geometryChanged = widthUsed[0] > 0 && widthUsed[0] != width;
            widthUsed[0] = width;
            if (manager.getSpanCount() != columns || geometryChanged) {
                manager.setSpanCount(columns);
                // Deferred with post so the adapter swap runs after the current layout pass, not
                // inside it.
                grid.post(() -> {
                    RecyclerView.Adapter current = grid.getAdapter();
                    if (current == null || destroyed) return;
                    // Réattache l'adaptateur en conservant la position de défilement.
                    Parcelable scroll = manager.onSaveInstanceState();
                    grid.setAdapter(null);
                    grid.getRecycledViewPool().clear();
                    grid.setAdapter(current);
                    manager.onRestoreInstanceState(scroll);
                });
            }
        });
    }

    /**
     * Without a category, no preferences are opened, so sort and position are neither restored nor
     * saved.
     */
    private void showAll(String title, List<CinemaItem> source) { showAll(title, source, null); }

    // Grille d'un bouquet : tri, recherche et colonnes qui suivent la largeur
    // utile de la fenêtre.
    private void showAll(String title, List<CinemaItem> source, CinemaCatalog.Category category) {
        // Snapshot compared by alive; every callback below checks alive before acting.
        String openSource = sourceKey;
        // memory is null when there is no category or no open source; otherwise the name looks
        // like "bouquet-grid:" + source + ":MOVIE:" + id.
        SharedPreferences memory = category == null || openSource == null ? null : Foyer.storage(this, "bouquet-grid:" + openSource + ":" + category.type + ":" + category.id, MODE_PRIVATE);
        // True while the source is unchanged and, when a session exists, it is still current;
        // Objects.equals tolerates a null source.
        BooleanSupplier alive = () -> Objects.equals(openSource, sourceKey) && (sourceSession == null || isCurrentSource());
        // The index into both arrays is the sort mode 0 to 4, and the two arrays must keep the
        // same order; the content description always uses the full label.
        int[] labels = {R.string.grid33_source, R.string.grid33_az, R.string.grid33_za, R.string.library38_year_asc, R.string.library38_year_desc};
        int[] compactLabels = {R.string.rubis_grid_short_sort, R.string.rubis_grid_sort_az, R.string.rubis_grid_sort_za, R.string.rubis_grid_sort_old, R.string.rubis_grid_sort_recent};
        Dialog gridDialog = newDialog();
        // Copy of the source list, so filtering and sorting never change the caller's list.
        List<CinemaItem> all = new ArrayList<>(source);
        // The currently displayed, filtered and sorted list, read by the card listener, the
        // counter and anchor capture.
        AtomicReference<List<CinemaItem>> shown = new AtomicReference<>(all);
        AtomicInteger token = new AtomicInteger();
        AtomicReference<Future<?>> fullLoad = new AtomicReference<>();
        int[] restoredPosition = {0};
        boolean[] sortTouched = {false};
        boolean[] filterTouched = {false};
        // A stored sort is clamped to 0..4, so 7 becomes 4 and -2 becomes 0 and can never index
        // past the label arrays.
        int[] sort = {memory == null ? 0 : Math.max(0, Math.min(4, memory.getInt("sort", 0)))};
        // An empty anchor means no saved position.
        String[] anchor = {memory == null ? "" : memory.getString("anchor", "")};
        int[] offset = {memory == null ? 0 : memory.getInt("offset", 0)};

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int inset = getResources().getDimensionPixelSize(R.dimen.rubis_gutter);
        layout.setPadding(inset, CinemaUi.dp(this, 10), inset, CinemaUi.dp(this, 16));
        layout.setBackground(CinemaUi.rounded(this, 0xff231c25, 22));
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.TOP);
        TextView heading = CinemaUi.text(this, title, 20, Color.WHITE, true);
        heading.setId(R.id.grid33_title);
        ViewCompat.setAccessibilityHeading(heading, true);
        // The heading takes the remaining width with weight 1, and the buttons keep 48 dp touch
        // targets.
        header.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        com.google.android.material.button.MaterialButton filters = CinemaUi.button(this, "Filtres", false);
        filters.setId(R.id.grid86_filters);
        header.addView(filters, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, CinemaUi.dp(this, 48)));
        com.google.android.material.button.MaterialButton close = CinemaUi.button(this, "×", false);
        close.setContentDescription("Fermer");
        close.setOnClickListener(view -> gridDialog.dismiss());
        header.addView(close, new LinearLayout.LayoutParams(CinemaUi.dp(this, 48), CinemaUi.dp(this, 48)));
        layout.addView(header);
        EditText searchInput = new EditText(this);
        searchInput.setId(R.id.grid33_search);
        searchInput.setHint(R.string.grid33_search);
        searchInput.setContentDescription(getString(R.string.grid33_search));
        searchInput.setSingleLine(true);
        searchInput.setTextSize(16);
        searchInput.setTextColor(Color.WHITE);
        searchInput.setHintTextColor(0xffc7bac5);
        searchInput.setMinHeight(CinemaUi.dp(this, 48));
        searchInput.setPadding(CinemaUi.dp(this, 12), CinemaUi.dp(this, 8), CinemaUi.dp(this, 12), CinemaUi.dp(this, 8));
        searchInput.setBackground(CinemaUi.rounded(this, 0xff15141a, 12));
        searchInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        bindSearchSubmission(searchInput);
        // Sur une largeur suffisante, la recherche partage la ligne du tri et
        // de « Récents » ; sinon elle occupe sa propre ligne au-dessus.
        LinearLayout controls = new LinearLayout(this);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        Configuration gridConfiguration = getResources().getConfiguration();
        // Compact only off the TV panel, at 360 dp or wider and a font scale up to 1.15; for
        // example, 411 dp at 1.0 is compact, but 1.3 puts the search on its own row.
        boolean compactControls = !TvPanel.enabled(this)
                && gridConfiguration.screenWidthDp >= 360 && gridConfiguration.fontScale <= 1.15f;
        if (compactControls) {
            LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            searchParams.setMarginEnd(CinemaUi.dp(this, 8));
            controls.addView(searchInput, searchParams);
        } else {
            // Here the search becomes child 1 of layout, right under the header.
            layout.addView(searchInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        TextView count = CinemaUi.text(this, "", 14, 0xffc7bac5, false);
        count.setId(R.id.grid33_count);
        count.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // Inserted at index 1, so the count sits directly under the header; in the non-compact
        // case the search moves down to index 2.
        layout.addView(count, 1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The visible text uses the compact or full label for the restored sort; the description
        // always spells out the full one.
        com.google.android.material.button.MaterialButton sortButton = CinemaUi.button(this, getString(compactControls ? compactLabels[sort[0]] : labels[sort[0]]), false);
        sortButton.setId(R.id.grid33_sort);
        sortButton.setMinHeight(CinemaUi.dp(this, 48));
        sortButton.setContentDescription(getString(R.string.grid33_sort) + " · " + getString(labels[sort[0]]));
        sortButton.setMaxLines(compactControls ? 1 : 2);
        // Compact: sort is fixed at 76 dp, Récents wraps and the search takes the rest; otherwise
        // sort and Récents split the row equally.
        controls.addView(sortButton, new LinearLayout.LayoutParams(compactControls ? CinemaUi.dp(this, 76) : 0, ViewGroup.LayoutParams.WRAP_CONTENT, compactControls ? 0 : 1));
        com.google.android.material.button.MaterialButton recent = CinemaUi.button(this, "Récents", false);
        recent.setMinHeight(CinemaUi.dp(this, 48));
        recent.setContentDescription(getString(R.string.library38_recent_description));
        recent.setOnClickListener(view -> showSearchHistory(searchInput));
        controls.addView(recent, new LinearLayout.LayoutParams(compactControls ? ViewGroup.LayoutParams.WRAP_CONTENT : 0, ViewGroup.LayoutParams.WRAP_CONTENT, compactControls ? 0 : 1));
        layout.addView(controls);
        RecyclerView grid = new RecyclerView(this);
        grid.setId(R.id.grid33_results);
        bindAdaptiveGrid(grid);
        boolean enhancedGrid = enhancedPresentation();
        // The adapter starts with all items in source order until apply first runs.
        CinemaCardsAdapter adapter = new CinemaCardsAdapter(shown.get(), new CinemaCardsAdapter.Listener() {
            @Override public void open(CinemaItem item) {
                // Taps are ignored once the source has changed.
                if (!alive.getAsBoolean()) return;
                showDetails(item);
                // Pushes the shown list again with the current selectedLiveKey after showDetails
                // returns.
                if (grid.getAdapter() instanceof CinemaCardsAdapter) ((CinemaCardsAdapter) grid.getAdapter()).update(shown.get(), selectedLiveKey);
            }
            @Override public void info(CinemaItem item) { showInfo(item); }
            @Override public void more(CinemaItem item) { showItemMenu(item); }
        }, true, enhancedGrid, selectedLiveKey);
        grid.setAdapter(adapter);
        layout.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        TextView empty = CinemaUi.text(this, getString(R.string.grid33_empty), 15, 0xffc7bac5, false);
        empty.setId(R.id.grid33_empty);
        // The empty message is visible only when the shown list is empty; apply keeps it in sync.
        empty.setVisibility(shown.get().isEmpty() ? View.VISIBLE : View.GONE);
        layout.addView(empty);

        // For example, 1234 unfiltered items give the plural string with the number grouped in
        // French style; 12 of them after filtering give grid33_count with 12 and 1234.
        Runnable updateCount = () -> {
            // Total seul tant que rien n'est filtré, sinon « visibles / total ».
            int totalCount = all.size();
            int visibleCount = shown.get().size();
            // A filter that matches every item also shows the total-only form, since both counts
            // are equal.
            count.setText(visibleCount == totalCount
                    ? getResources().getQuantityString(R.plurals.rubis_grid_initial_count, totalCount, NumberFormat.getIntegerInstance(Locale.FRANCE).format(totalCount))
                    : getString(R.string.grid33_count, visibleCount, totalCount));
        };
        updateCount.run();
        // Position mémorisée : l'ancre est la clé de la première carte visible
        // et son décalage par rapport au haut de la grille.
        LinearLayoutManager lines = (LinearLayoutManager) grid.getLayoutManager();
        // Capture starts off when a saved anchor exists, so scrolls before apply restores it
        // cannot overwrite it; it is also off for any sort other than source order.
        boolean[] rememberPosition = {sort[0] == 0 && anchor[0].isEmpty()};
        Runnable captureAnchor = () -> {
            if (memory == null || !rememberPosition[0] || !alive.getAsBoolean()) return;
            // Gives up when nothing is visible, when the index is past the shown list after a
            // filter, or when the view or its holder does not match the item at that position.
            int first = lines.findFirstVisibleItemPosition();
            if (first < 0 || first >= shown.get().size()) return;
            View held = lines.findViewByPosition(first);
            if (held == null) return;
            RecyclerView.ViewHolder holder = grid.findContainingViewHolder(held);
            if (holder == null || holder.getItemId() != adapter.getItemId(first)) return;
            anchor[0] = shown.get().get(first).key();
            // The offset is the card's top, less its top margin, minus the top padding, for
            // example 40 px minus 0 and 16 px gives 24; it is negative when the card is partly
            // scrolled off. scrollToPositionWithOffset places the margin's edge at the offset.
            offset[0] = lines.getDecoratedTop(held)
                    - ((RecyclerView.LayoutParams) held.getLayoutParams()).topMargin - grid.getPaddingTop();
        };
        Runnable savePosition = new ShowAllAction(captureAnchor, memory, anchor, alive, offset);
        grid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Capture runs on every scroll step, but preferences are written only when scrolling
            // goes idle.
            @Override public void onScrolled(RecyclerView recycler, int x, int y) { captureAnchor.run(); }
            @Override public void onScrollStateChanged(RecyclerView recycler, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) savePosition.run();
            }
        });

        // Applique la recherche et le tri courants, puis replace la grille sur
        // l'ancre mémorisée tant qu'aucun filtre n'a été saisi.
        Runnable apply = () -> {
            // Runs on every keystroke, sort choice and filter reset, and also once at open when a
            // sort or anchor was restored.
            token.incrementAndGet();
            Future<?> running = fullLoad.getAndSet(null);
            if (running != null) running.cancel(true);
            // A stale source closes the grid instead of refreshing it.
            if (!alive.getAsBoolean()) {
                gridDialog.dismiss();
                return;
            }
            String query = searchInput.getText().toString().trim();
            // Once any non-empty query has been typed, the flag stays set, so the saved anchor is
            // never restored again in this dialog, even after the search is cleared.
            if (!query.isEmpty()) filterTouched[0] = true;
            List<CinemaItem> result = CinemaGridQuery.select(all, query, sort[0]);
            shown.set(result);
            adapter.update(result, selectedLiveKey);
            empty.setVisibility(result.isEmpty() ? View.VISIBLE : View.GONE);
            updateCount.run();
            int position = 0;
            int shift = 0;
            // Linear search for the anchor key; if it is absent, the grid returns to position 0
            // with no offset.
            if (!anchor[0].isEmpty() && !filterTouched[0]) {
                for (int index = 0; index < result.size(); index++) {
                    if (anchor[0].equals(result.get(index).key())) {
                        position = index;
                        shift = offset[0];
                        break;
                    }
                }
            }
            restoredPosition[0] = position;
            // For example, an anchor at index 57 with offset -30 puts item 57 thirty pixels above
            // the grid's top.
            lines.scrollToPositionWithOffset(position, shift);
            // After each apply, capturing resumes only in source order with an empty query.
            rememberPosition[0] = sort[0] == 0 && query.isEmpty();
        };

        // « Filtres » ouvre les options du catalogue (langue, favoris, années récentes,
        // réinitialisation, épingle) ; chaque changement relance le filtrage en arrière-plan.
        int[] lang = {0};
        boolean[] favoriteOnly = {false};
        boolean[] recentYears = {false};
        Runnable filterRun = new FilterApplyAction(this, searchInput, sort, token, rememberPosition, lang,
                recentYears, favoriteOnly, fullLoad, alive, count, all, gridDialog, shown, adapter, anchor,
                offset, lines, empty, updateCount);
        filters.setOnClickListener(new FilterClickListener(this, category, lang, favoriteOnly, recentYears,
                alive, gridDialog, filterRun, sort, anchor, offset, memory, sortButton, compactControls,
                compactLabels, labels, searchInput));
        // Typing and sorting keep the menu's filters: with one on, the filtered selection runs.
        Runnable search = () -> (lang[0] != 0 || favoriteOnly[0] || recentYears[0] ? filterRun : apply).run();
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count2, int after) { }
            @Override public void onTextChanged(CharSequence text, int start, int before, int count2) { search.run(); }
            @Override public void afterTextChanged(Editable text) { }
        });
        sortButton.setOnClickListener(view -> {
            // The sheet always lists the full labels, whatever the button shows.
            String[] options = new String[labels.length];
            for (int index = 0; index < labels.length; index++) options[index] = getString(labels[index]);
            UiActionSheet menu = new UiActionSheet(this, getString(R.string.grid33_sort), options,
                    null, sort[0], (sheet, which) -> {
                // A choice made after the source changed only closes the sheet.
                if (!alive.getAsBoolean()) { sheet.dismiss(); return; }
                sort[0] = which;
                anchor[0] = "";
                offset[0] = 0;
                // The new sort is saved, and the old anchor is dropped because a position from the
                // previous order does not apply.
                if (memory != null) memory.edit().putInt("sort", which).remove("anchor").remove("offset").apply();
                sortButton.setText(compactControls ? compactLabels[which] : labels[which]);
                sortButton.setContentDescription(getString(R.string.grid33_sort) + " · " + options[which]);
                search.run(); sheet.dismiss();
            });
            // The sheet is tracked in dialogs like grids and is removed when it is dismissed.
            dialogs.add(menu);
            menu.setOnDismissListener(sheet -> { dialogs.remove(menu); updateCarouselPlayback(); });
            updateCarouselPlayback();
            menu.show();
        });

        // A focusable container takes initial focus instead of the search field; together with
        // SOFT_INPUT_STATE_ALWAYS_HIDDEN, the keyboard does not open on its own.
        layout.setFocusableInTouchMode(true);
        layout.requestFocus();
        gridDialog.setContentView(layout);
        // The position is saved first, while the views are still attached; then pending work is
        // invalidated, the adapter detached and the dialog unregistered.
        gridDialog.setOnDismissListener(dialog -> { savePosition.run(); token.incrementAndGet(); Future<?> pending = fullLoad.getAndSet(null); if (pending != null) pending.cancel(true); grid.setAdapter(null); dialogs.remove(gridDialog); updateCarouselPlayback(); });
        Repere.attach(this, gridDialog, category);
        displayDialog(gridDialog, true);
        // apply is needed only to restore a sort or anchor, and it runs after show so the grid is
        // attached; otherwise the adapter already shows source order at the top.
        if (sort[0] != 0 || !anchor[0].isEmpty()) apply.run();
        // Set after show: the window resizes for the keyboard, and the keyboard starts hidden.
        if (gridDialog.getWindow() != null) gridDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    // Capture l'ancre puis enregistre ensemble l'ancre et son décalage, jamais
    // l'un sans l'autre.
    static void saveAnchor(Runnable anchorCapture, SharedPreferences memory, String[] anchor, BooleanSupplier alive, int[] offset) {
        // Capturing first means the saved pair is the latest position.
        anchorCapture.run();
        // Nothing is written for an empty anchor or a stale source, so the earlier stored pair
        // survives; for example, anchor "k42" with offset -18 is written in one edit.
        if (memory != null && !anchor[0].isEmpty() && alive.getAsBoolean()) {
            memory.edit().putString("anchor", anchor[0]).putInt("offset", offset[0]).apply();
        }
    }

    /**
     * One-element arrays and atomics carry the grid's mutable state between this method, the
     * options menu and the lambdas. Every call bumps the sequence, cancels the pending search and
     * submits a new one. Only the result whose request number still equals the sequence reaches
     * the adapter, so quick typing applies just the last query.
     */
    void filterCatalog(EditText search, int[] sort, AtomicInteger sequence, boolean[] filtering,
            int[] lang, boolean[] year, boolean[] favorite, AtomicReference<Future<?>> future,
            BooleanSupplier active, TextView status, List<CinemaItem> catalogItems,
            Dialog dialog, AtomicReference<List<CinemaItem>> currentResults,
            CinemaCardsAdapter adapter, String[] visibleKey, int[] visibleOffset,
            LinearLayoutManager layout, TextView empty, Runnable options) {
        String query = search.getText().toString();
        int sortMode = sort[0];
        int request = sequence.incrementAndGet();
        // Cleared at once and set again only when a result is applied, so it stays false while a
        // search is pending.
        filtering[0] = false;
        int languageMode = lang[0];
        boolean recentOnly = year[0];
        boolean favoritesOnly = favorite[0];
        // True only for the unfiltered view: empty query, language 0 (all), and neither the recent
        // nor the favourites filter on. Only in this view is the saved scroll anchor restored.
        boolean defaultCatalog = query.isEmpty() && languageMode == 0 && !recentOnly && !favoritesOnly;
        // The keys are copied into a new set on the UI thread, so the worker's predicate reads
        // this snapshot and not the live favourites.
        Set<String> saved = favoritesOnly && favorites != null
                ? new HashSet<>(favorites.keys()) : Collections.emptySet();
        // The year is read once, so every item in a run is tested against the same current year.
        int currentYear = Year.now().getValue();
        var previous = future.getAndSet(null);
        if (previous != null) {
            // The interrupt may stop the old selection, but the sequence check below is what keeps
            // a finished stale run from being applied.
            previous.cancel(true);
        }
        // After shutdown, submit would throw, so nothing is queued and the status text is left
        // unchanged.
        if (searchExecutor.isShutdown() || !active.getAsBoolean()) {
            return;
        }
        status.setText(R.string.grid33_filtering);
        future.set(searchExecutor.submit(() -> {
            List<CinemaItem> selected = CinemaGridQuery.select(catalogItems, query, sortMode,
                    item -> (languageMode == 0 || CinemaGridQuery.languageGroup(item) == languageMode)
                            && (!recentOnly || CinemaGridQuery.recent(item, currentYear))
                            && (!favoritesOnly || saved.contains(item.key())));
            runOnUiThread(() -> {
                // Any one of these failing means the result is stale or has nowhere to go, and it
                // is dropped.
                if (destroyed || request != sequence.get() || !dialog.isShowing() || !active.getAsBoolean()) {
                    return;
                }
                currentResults.set(selected);
                adapter.update(selected, selectedLiveKey);
                int index = 0;
                int offset = 0;
                // Example: anchor key "k" found at index 12 with a saved offset of 40 gives
                // scrollToPositionWithOffset(12, 40). With a filter on, or the key missing, the
                // grid goes to position 0, offset 0.
                if (defaultCatalog && !visibleKey[0].isEmpty()) {
                    for (int candidate = 0; candidate < selected.size(); candidate++) {
                        if (visibleKey[0].equals(selected.get(candidate).key())) {
                            index = candidate;
                            offset = visibleOffset[0];
                            break;
                        }
                    }
                }
                layout.scrollToPositionWithOffset(index, offset);
                filtering[0] = defaultCatalog;
                empty.setVisibility(selected.isEmpty() ? View.VISIBLE : View.GONE);
                // Runs after the adapter, scroll and empty view are updated, so the callback sees
                // the new results.
                options.run();
            });
        }));
    }

    /**
     * Shows a flat menu whose choice index picks the action: 0 language, 1 favourites toggle, 2
     * recent-years toggle, 3 reset, 4 pin. Each change goes back through the shared arrays, then
     * update re-runs the filter.
     */
    void showCatalogOptions(CinemaCatalog.Category current, int[] lang, boolean[] favorite,
            boolean[] recentYears, BooleanSupplier active, Dialog dialog, Runnable update,
            int[] sort, String[] visibleKey, int[] visibleOffset, SharedPreferences session,
            MaterialButton sortButton, boolean descending, int[] ascendingLabel, int[] descendingLabel,
            EditText search, View sortControl) {
        // The list position equals the language mode stored in lang[0]; 0 means no language
        // filter.
        String[] languages = {"Toutes les langues", "VF", "VOSTFR", "VO"};
        String pinLabel = current != null && bouquetShortcuts != null
                && bouquetShortcuts.pinned().contains(CinemaShortcuts.key(current))
                ? "Retirer des épinglés" : "Épingler ce bouquet";
        List<String> options = new ArrayList<>(Arrays.asList("Langue · " + languages[lang[0]],
                favorite[0] ? "Afficher tous les titres" : "Uniquement mes favoris",
                recentYears[0] ? "Toutes les années" : "Sorties des cinq dernières années",
                "Réinitialiser la vue"));
        // The pin entry exists only with a current category and shortcuts, which is why index 4 is
        // guarded by the same condition below.
        if (current != null && bouquetShortcuts != null) options.add(pinLabel);
        showMenu("Options du catalogue", options.toArray(new String[0]), -1, (choice, item) -> {
            // The menu can outlive the grid, so a late choice after the dialog closes is ignored.
            if (!active.getAsBoolean() || !dialog.isShowing()) return;
            if (item == 0) {
                showMenu("Langue des titres", languages, lang[0], (menu, value) -> {
                    if (!active.getAsBoolean() || !dialog.isShowing()) return;
                    lang[0] = value;
                    update.run();
                });
            } else if (item == 1) {
                favorite[0] = !favorite[0];
                update.run();
            } else if (item == 2) {
                recentYears[0] = !recentYears[0];
                update.run();
            } else if (item == 3) {
                lang[0] = 0;
                favorite[0] = false;
                recentYears[0] = false;
                sort[0] = 0;
                visibleKey[0] = "";
                visibleOffset[0] = 0;
                if (session != null) session.edit().remove("sort").remove("anchor").remove("offset").apply();
                sortButton.setText(descending ? ascendingLabel[0] : descendingLabel[0]);
                sortButton.setContentDescription(getString(R.string.grid33_sort) + " · "
                        + getString(descendingLabel[0]));
                // With text present, the box is cleared instead of calling update directly. With
                // an empty box, update is called right away.
                if (search.length() > 0) search.setText("");
                else update.run();
            } else if (item == 4 && current != null && bouquetShortcuts != null) {
                boolean isPinned = bouquetShortcuts.togglePin(CinemaShortcuts.key(current));
                Toast.makeText(this, isPinned ? "Bouquet épinglé" : "Bouquet retiré des épinglés",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends card taps to the details, info and item-menu flows.
     */
    private CinemaCardsAdapter.Listener cardListener() {
        return new CinemaCardsAdapter.Listener() {
            @Override public void open(CinemaItem selected) { showDetails(selected); }
            @Override public void info(CinemaItem selected) { showInfo(selected); }
            @Override public void more(CinemaItem selected) { showItemMenu(selected); }
        };
    }

    private void showInfo(CinemaItem selected) {
        // A null target from resolveInfoTarget opens nothing.
        resolveInfoTarget(selected, true, target -> { if (target != null) showSummary(target); });
    }

    /**
     * The source is captured before resolving, so a resolution that finishes after a source switch
     * is ignored.
     */
    private void showContentDetails(CinemaItem selected) {
        String activeSource = sourceKey;
        resolveInfoTarget(selected, true, item -> {
            if (item != null && Objects.equals(activeSource, sourceKey) && isCurrentSource()) {
                // Series items go to play. Other items open details, and the original item is
                // passed along only when it is an episode from the REPRENDRE category.
                if ("SERIES".equals(item.type)) play(item);
                else showDetails(item, selected != null && "EPISODE".equals(selected.type)
                        && "REPRENDRE".equals(selected.category) ? selected : null);
            }
        });
    }

    private void addProviderBouquets(LinearLayout sheet, CinemaItem item) {
        Repere.describe(this, sheet, item);
        // When no bouquet is assigned, only the Repere description is added and no label row.
        List<String> bouquets = catalog.assignedCategories(item);
        if (bouquets.isEmpty()) return;
        String labels = getResources().getQuantityString(R.plurals.film_catalog_labels,
                bouquets.size(), String.join(", ", bouquets));
        TextView label = CinemaUi.text(this, labels, 15, 0xffc7bac5, false);
        label.setId(R.id.film_classification);
        sheet.addView(label);
    }

    private String channelInfo(CinemaItem channel) {
        List<String> bouquets = catalog.assignedCategories(channel);
        // The plural resource is picked by bouquet count; for two, the names are joined as "A, B".
        String category = bouquets.isEmpty() ? "Catégorie non renseignée" : getResources()
                .getQuantityString(R.plurals.film_catalog_labels, bouquets.size(), String.join(", ", bouquets));
        String description = channel.channelSynopsis.isEmpty()
                ? "Description de la chaîne non renseignée."
                : channel.channelSynopsis;
        // Example: bouquets "A, B", synopsis "S", source "X" give the category line, a blank line,
        // "S", then "Source · X". An empty source adds nothing.
        return category + "\n\n" + description
                + (channel.channelSynopsisSource.isEmpty() ? ""
                : "\nSource · " + channel.channelSynopsisSource);
    }

    /**
     * Returns the pending Call so the dialog can cancel it on dismiss. Returns null for non-LIVE
     * items, a missing password, a stale source or a failed call setup. The static channel text is
     * written first, so it shows even when no EPG arrives.
     */
    private Call<ResponseBody> liveProgramme(CinemaItem channel, TextView plot, Dialog dialog) {
        if (!"LIVE".equals(channel.type)) return null;
        String fixedPlot = channelInfo(channel);
        plot.setText(fixedPlot);
        if (!isCurrentSource() || sourceSession.getPass() == null || sourceSession.getPass().isEmpty()) return null;
        String activeSource = sourceKey;
        try {
            Call<ResponseBody> request = RetrofitClient.create(sourceSession.getServer()).getShortEpg(
                    sourceSession.getUser(), sourceSession.getPass(), "get_short_epg", channel.id);
            // The call runs synchronously on the EPG thread, and only the selected programme
            // reaches the UI thread.
            epgExecutor.execute(() -> {
                EpgSchedule.Programme current = null;
                try {
                    Response<ResponseBody> response = request.execute();
                    // Both bodies are closed by try-with-resources, even when only one is used.
                    try (ResponseBody body = response.body();
                         ResponseBody errorBody = response.errorBody()) {
                        if (response.isSuccessful() && body != null) {
                            var json = new JSONTokener(body.string()).nextValue();
                            // The response may be an object holding "epg_listings" or a bare
                            // array; any other shape gives null programmes.
                            JSONArray programmes = json instanceof JSONObject object
                                    ? object.optJSONArray("epg_listings")
                                    : json instanceof JSONArray array ? array : null;
                            current = EpgSchedule.select(programmes, System.currentTimeMillis()).current;
                        }
                    }
                } catch (Exception ignored) {
                }
                var programme = current;
                runOnUiThread(() -> {
                    // A cancelled request, closed dialog, changed source or programme that has
                    // already ended leaves the text alone.
                    if (programme == null || request.isCanceled() || destroyed || !dialog.isShowing()
                            || !activeSource.equals(sourceKey) || !isCurrentSource()
                            || programme.end <= System.currentTimeMillis()) return;
                    plot.setText(fixedPlot + "\n\nProgramme en cours · " + programme.title
                            + (programme.description.isEmpty() ? "" : "\n" + programme.description));
                    // When the programme ends, the text goes back to the static channel info, but
                    // only while the dialog is still open.
                    Runnable reset = () -> { if (dialog.isShowing()) plot.setText(fixedPlot); };
                    plot.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                        @Override public void onViewAttachedToWindow(View view) {}
                        // On detach, the pending reset is removed and the listener unregisters
                        // itself, so neither outlives the view.
                        @Override public void onViewDetachedFromWindow(View view) {
                            view.removeCallbacks(reset);
                            view.removeOnAttachStateChangeListener(this);
                        }
                    });
                    // Waits at least 1 ms. A programme ending 90000 ms from now restores the text
                    // after 90 seconds.
                    plot.postDelayed(reset, Math.max(1L, programme.end - System.currentTimeMillis()));
                });
            });
            return request;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Builds the summary dialog, shows it, then fills the plot. An editorial sheet is used first.
     * Live channels keep their channel and EPG text. Other items load from the archive, then from
     * provider metadata on the executor.
     */
    private void showSummary(CinemaItem item) {
        if (item == null || destroyed || isFinishing() || isDestroyed()) return;
        Dialog dialog = newDialog();
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(CinemaUi.dp(this, 20.0F), CinemaUi.dp(this, 16.0F), CinemaUi.dp(this, 20.0F),
                CinemaUi.dp(this, 20.0F));
        content.setBackground(CinemaUi.rounded(this, 0xff231c25, 22));
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = CinemaUi.text(this, item.title, 22, Color.WHITE, true);
        ViewCompat.setAccessibilityHeading(title, true);
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        AppCompatImageButton close = new AppCompatImageButton(this);
        close.setImageResource(R.drawable.ic_design_close);
        close.setImageTintList(ColorStateList.valueOf(Color.WHITE));
        close.setContentDescription(getString(R.string.summary36_close));
        var touch = new TypedValue();
        // The borderless ripple is applied only when the theme resolves the attribute; otherwise
        // the default button background stays.
        if (getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, touch, true)) {
            close.setBackgroundResource(touch.resourceId);
        }
        close.setPadding(CinemaUi.dp(this, 12.0F), CinemaUi.dp(this, 12.0F), CinemaUi.dp(this, 12.0F),
                CinemaUi.dp(this, 12.0F));
        close.setOnClickListener(ignored -> dialog.dismiss());
        header.addView(close, new LinearLayout.LayoutParams(CinemaUi.dp(this, 48.0F), CinemaUi.dp(this, 48.0F)));
        content.addView(header, new LinearLayout.LayoutParams(-1, -2));
        ScrollView scroller = new ScrollView(this);
        TextView plot = CinemaUi.text(this, getString(R.string.summary36_loading), 16, Color.WHITE, false);
        plot.setId(R.id.summary36_text);
        plot.setTextIsSelectable(true);
        plot.setPadding(0, CinemaUi.dp(this, 16.0F), 0, CinemaUi.dp(this, 8.0F));
        plot.setLineSpacing(CinemaUi.dp(this, 4.0F), 1);
        LinearLayout details = new LinearLayout(this);
        details.setOrientation(LinearLayout.VERTICAL);
        addProviderBouquets(details, item);
        details.addView(plot, new LinearLayout.LayoutParams(-1, -2));
        scroller.addView(details, new FrameLayout.LayoutParams(-1, -2));
        // The scroll area takes 58% of the screen height but at least 72 dp; a 1080-pixel-tall
        // screen gives 626 px.
        int summaryHeight = Math.max(CinemaUi.dp(this, 72.0F),
                (int) (getResources().getDisplayMetrics().heightPixels * 0.58f));
        content.addView(scroller, new LinearLayout.LayoutParams(-1, summaryHeight));
        dialog.setContentView(content);
        var metadataLoader = new ProviderMetadataRepository(getApplicationContext());
        var plotTask = new AtomicReference<Future<?>>();
        // Started before the dismiss listener is set, so the listener can cancel the returned
        // call.
        var epgRequest = liveProgramme(item, plot, dialog);
        // Dismissal cancels the EPG call, the metadata load and the plot task, then removes the
        // dialog and updates carousel playback.
        dialog.setOnDismissListener(closed -> {
            if (epgRequest != null) epgRequest.cancel();
            metadataLoader.cancel();
            var request = plotTask.getAndSet(null);
            if (request != null) request.cancel(true);
            dialogs.remove(dialog);
            updateCarouselPlayback();
        });
        displayDialog(dialog, false);
        // An editorial sheet found for the item replaces the loading text, and nothing else is
        // fetched.
        var sheet = EditorialCatalog.get(this).find(item);
        if (sheet != null) {
            plot.setText(sheet.plot);
            return;
        }
        // Live channels stop here, keeping the text set by liveProgramme.
        if ("LIVE".equals(item.type)) return;
        // Without credentials, a current source or a running executor, the loading text becomes
        // the unavailable message.
        if (sourceSession == null || sourceKey == null || !isCurrentSource() || sourceSession.getPass() == null
                || sourceSession.getPass().isEmpty() || executor.isShutdown()) {
            plot.setText(R.string.summary36_unavailable);
            return;
        }
        // Server, user and password are copied on the UI thread, so the worker uses the values of
        // the source that opened the dialog.
        var activeResource = sourceKey;
        var providerServer = sourceSession.getServer();
        var providerUser = sourceSession.getUser();
        var providerPass = sourceSession.getPass();
        plotTask.set(executor.submit(() -> {
            // Show the archived plot first while the provider metadata loads.
            StoryArchive archive = storyArchive;
            if (archive != null && sheet == null) {
                String archived = archive.plot(item);
                if (!archived.isEmpty()) {
                    runOnUiThread(() -> {
                        if (dialog.isShowing() && isCurrentSource())
                            plot.setText(Html.fromHtml(archived, Html.FROM_HTML_MODE_LEGACY));
                    });
                }
            }
            // Blocks the executor thread until the provider answers; dismissal cancels the loader.
            ProviderMetadata metadata = metadataLoader.loadItem(item, providerServer, providerUser, providerPass);
            String loadedPlot = storyPlot(item, metadata);
            // Replaces the archived text only if the dialog is still open and on the same source.
            runOnUiThread(() -> {
                if (!destroyed && dialog.isShowing()
                        && Objects.equals(activeResource, sourceKey) && isCurrentSource()) {
                    plot.setText(loadedPlot);
                }
            });
        }));
    }

    /**
     * Prefers the archived plot. Otherwise it uses verifiedFrenchPlot when an archive exists, or
     * the raw provider synopsis when there is none. HTML is reduced to plain text, and an empty
     * result becomes the unavailable string.
     */
    private String storyPlot(CinemaItem item, ProviderMetadata metadata) {
        String loadedPlot = storyArchive == null ? "" : storyArchive.plot(item);
        if (loadedPlot.isEmpty()) loadedPlot = storyArchive == null
                ? metadata.synopsis : StoryArchive.verifiedFrenchPlot(item, metadata);
        return loadedPlot.isEmpty()
                ? getString(R.string.summary36_unavailable)
                : Html.fromHtml(loadedPlot, Html.FROM_HTML_MODE_LEGACY).toString();
    }

    /**
     * Resolves the catalogue entry behind an item (the film or series of a "Reprendre" card) and hands it to
     * {@code ready}; series lookups run on the executor and are dropped if the source changed meanwhile.
     */
    private void resolveInfoTarget(CinemaItem item, boolean notifyMissing, Consumer<CinemaItem> ready) {
        CinemaItem movie = null;
        if (item == null) {
            ready.accept(null);
            return;
        }
        // Only resume cards need mapping; any other item is already its own catalogue entry.
        if (!"REPRENDRE".equals(item.category)) {
            ready.accept(item);
            return;
        }
        // For a resume card the key comes from streamUrl, e.g. "movie:42" is looked up as
        // favorites key "MOVIE:42", since substring(6) strips the "movie:" prefix.
        String mediaId = resumeMediaId(item);
        if (mediaId != null) {
            if (mediaId.startsWith("movie:")) {
                List<CinemaItem> movies = catalog.favorites(Collections.singleton("MOVIE:" + mediaId.substring(6)));
                if (!movies.isEmpty()) {
                    movie = movies.get(0);
                }
                if (movie == null && notifyMissing) {
                    Toast.makeText(this, "Ce film n\u2019est plus dans le catalogue.", Toast.LENGTH_SHORT).show();
                }
                ready.accept(movie);
                return;
            }
            // Episodes need a database read, so this branch runs only while the executor accepts
            // work and this source is current; otherwise control falls through to the null
            // delivery at the end.
            if (mediaId.startsWith("episode:") && !executor.isShutdown() && isCurrentSource()) {
                // Captured so the background task reads the catalogue as it was when the lookup
                // started, and so the result can be dropped if the source changes before it
                // returns.
                String openedSource = sourceKey;
                CinemaCatalog openedCatalog = catalog;
                executor.execute(() -> {
                    CinemaItem found = null;
                    try {
                        EpisodeEntity episode = App.getInstance().getDatabase().catalogDao()
                                .getEpisodeById(mediaId.substring(8));
                        List<CinemaItem> series;
                        if (episode == null) {
                            series = Collections.emptyList();
                        } else {
                            series = openedCatalog.favorites(Collections.singleton("SERIES:" + episode.seriesId));
                        }
                        if (!series.isEmpty()) {
                            found = series.get(0);
                        }
                    } catch (RuntimeException e) {
                        // Lookup failure is treated as a missing series.
                    }
                    // Copied into an effectively final local so the UI-thread lambda can capture
                    // it.
                    CinemaItem target = found;
                    runOnUiThread(() -> {
                        // If the activity is finishing or the source has changed, ready is never
                        // called at all, so callers must tolerate receiving no callback.
                        if (!destroyed && !isFinishing() && !isDestroyed() && isCurrentSource()
                                && openedSource.equals(sourceKey)) {
                            if (target == null && notifyMissing) {
                                Toast.makeText(this, "Les informations de cette s\u00e9rie ne sont plus disponibles.",
                                        Toast.LENGTH_SHORT).show();
                            }
                            ready.accept(target);
                        }
                    });
                });
                return;
            }
        }
        // Reached for a null key or for a prefix that is neither movie nor episode, and when the
        // episode lookup cannot be scheduled.
        ready.accept(null);
    }

    /** Key under which the playback store tracks the item, or null when it has none. */
    private String resumeMediaId(CinemaItem item) {
        String mediaId = null;
        if (item == null) {
            return null;
        }
        if ("REPRENDRE".equals(item.category)) {
            return item.streamUrl;
        }
        if ("MOVIE".equals(item.type)) {
            return "movie:" + item.id;
        }
        if ("EPISODE".equals(item.type)) {
            if (item.id.startsWith("episode:")) {
                return item.id;
            }
            mediaId = "episode:" + item.id;
        }
        return mediaId;
    }

    private boolean hasPlaybackPosition(CinemaItem item) {
        String mediaId = resumeMediaId(item);
        // A stored position above zero counts as resumable; a null key short-circuits before the
        // store is queried.
        return mediaId != null && PlaybackStore.position(this, sourceKey, mediaId, item.streamUrl) > 0L;
    }

    private boolean hasCompletedPlayback(CinemaItem item) {
        // A completion timestamp above zero means the item was watched to the end.
        return PlaybackStore.completedAt(this, sourceKey, resumeMediaId(item)) > 0L;
    }

    private boolean hasResumeCard(CinemaItem item) {
        String mediaId = resumeMediaId(item);
        if (mediaId == null) {
            return false;
        }
        // Linear scan of the source's resume cards, matching on the same key that resumeMediaId
        // produces.
        for (PlaybackStore.Card card : PlaybackStore.cards(this, sourceKey)) {
            if (mediaId.equals(card.id)) {
                return true;
            }
        }
        return false;
    }

    private void showItemMenu(CinemaItem item) {
        // Resolution comes first, so for an episode-backed resume card the menu appears only after
        // the background lookup, and not at all if the source changes meanwhile.
        resolveInfoTarget(item, false, favorite -> showItemMenu(item, favorite));
    }

    /** Menu d'un contenu ; les actions opèrent uniquement sur la source qui l'a produit. */
    private void showItemMenu(CinemaItem item, CinemaItem favorite) {
        // Also guards the delayed callback from resolveInfoTarget, which can arrive after the
        // activity has started closing.
        if (item == null || destroyed || isFinishing() || isDestroyed()) return;
        String openedSource = sourceKey;
        boolean tv = TvPanel.enabled(this);
        // TV uses a plain dialog from newDialog; touch devices use a Material bottom sheet.
        android.app.Dialog sheet = tv ? newDialog() : new BottomSheetDialog(this);
        if (!tv) {
            // On first show, finds the sheet container, gives it the panel's rounded background
            // and opens it fully expanded with the collapsed state skipped, so the whole menu is
            // visible at once.
            sheet.setOnShowListener(d -> {
                // Utilise le même fond de feuille pour le premier rendu.
                android.widget.FrameLayout s = (android.widget.FrameLayout) sheet.findViewById(
                        com.google.android.material.R.id.design_bottom_sheet);
                if (s != null) {
                    s.setBackground(CinemaUi.rounded(this, 0xFF231C25, 22));
                    BottomSheetBehavior<android.widget.FrameLayout> behavior = BottomSheetBehavior.from(s);
                    behavior.setSkipCollapsed(true);
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            });
            dialogs.add(sheet);
        }
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(CinemaUi.dp(this, 16), CinemaUi.dp(this, 12), CinemaUi.dp(this, 16), CinemaUi.dp(this, 20));
        panel.setBackground(CinemaUi.rounded(this, 0xFF231C25, 22));
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = CinemaUi.text(this, item.title, 20, Color.WHITE, true);
        title.setMaxLines(2);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        MaterialButton close = CinemaUi.button(this, "×", false);
        close.setContentDescription("Fermer les options");
        close.setOnClickListener(v -> sheet.dismiss());
        header.addView(close, new LinearLayout.LayoutParams(CinemaUi.dp(this, 48), CinemaUi.dp(this, 48)));
        panel.addView(header);
        // On TV the actions go into their own container, which is later scrolled beneath a fixed
        // header; on touch they are appended to the panel itself, and the scroll view wraps the
        // whole panel.
        LinearLayout menuContent = tv ? new LinearLayout(this) : panel;
        menuContent.setOrientation(LinearLayout.VERTICAL);
        // Receives the action container before the standard actions are added, so anything it adds
        // appears first.
        fr.dalroza.tv.Studio.menu(this, item, sheet, menuContent);
        menuAction(menuContent,
                "SERIES".equals(item.type) || "EPISODE".equals(item.type)
                        ? "Épisodes et informations" : "Informations",
                () -> { sheet.dismiss(); showContentDetails(item); });
        // Series open their episode list; other items show "Reprendre" when a saved position
        // exists and "Regarder" otherwise.
        menuAction(menuContent,
                "SERIES".equals(item.type) ? "Voir les épisodes"
                        : (hasPlaybackPosition(item) ? "Reprendre" : "Regarder"),
                () -> {
                    sheet.dismiss();
                    if (!(openedSource.equals(sourceKey) && isCurrentSource())) return;
                    play(item);
                });
        // Restart is offered only to films and episodes that have a saved position; play(item,
        // true) is the variant used to start from the beginning.
        if (("MOVIE".equals(item.type) || "EPISODE".equals(item.type)) && hasPlaybackPosition(item)) {
            menuAction(menuContent, "Recommencer depuis le début", () -> {
                sheet.dismiss();
                if (!(openedSource.equals(sourceKey) && isCurrentSource())) return;
                play(item, true);
            });
        }
        // The label reflects list membership when the menu was opened; the toggle applies to the
        // resolved catalogue entry, not to the resume card.
        if (favorite != null) {
            boolean inMyList = favorites.contains(favorite);
            menuAction(menuContent, inMyList ? "Retirer de Ma liste" : "Ajouter à Ma liste", () -> {
                sheet.dismiss();
                if (!(openedSource.equals(sourceKey) && isCurrentSource())) return;
                favorites.toggle(favorite);
                render();
            });
        }
        // Collections use the resolved entry when one exists and fall back to the card itself.
        CinemaItem collectionTarget = favorite == null ? item : favorite;
        menuAction(menuContent, "Mes collections", () -> {
            sheet.dismiss();
            if (!(openedSource.equals(sourceKey) && isCurrentSource())) return;
            showCollections(collectionTarget);
        });
        if ("REPRENDRE".equals(item.category) || hasResumeCard(item)) {
            menuAction(menuContent, "Retirer de Reprendre", () -> {
                sheet.dismiss();
                if (!(openedSource.equals(sourceKey) && isCurrentSource())) return;
                // Removal uses the source captured at open time; the returned card is kept so the
                // snackbar's undo can put it back, and a null result means nothing was removed, so
                // no snackbar is shown.
                fr.dalroza.tv.utils.PlaybackStore.RemovedCard removed = fr.dalroza.tv.utils.PlaybackStore.removeCard(
                        this, openedSource, resumeMediaId(item));
                if (removed != null) {
                    render();
                    Snackbar.make(binding.getRoot(), "Retiré de Reprendre", Snackbar.LENGTH_LONG)
                            .setAction("Annuler", v -> {
                                // Undo checks liveness and the source again, because the snackbar
                                // can outlive the menu, and it redraws only if the restore
                                // succeeded.
                                if (!destroyed && openedSource.equals(sourceKey) && isCurrentSource()
                                        && fr.dalroza.tv.utils.PlaybackStore.restoreCard(this, openedSource, removed)) {
                                    render();
                                }
                            })
                            .show();
                }
            });
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(menuContent);
        // Removing the sheet from dialogs before updating carousel playback lets the carousel see
        // that this menu is closed.
        sheet.setOnDismissListener(dismissed -> {
            dialogs.remove(sheet);
            updateCarouselPlayback();
        });
        // TV path: the scrolled actions sit under the header, the window gets a transparent
        // background with a 0.82 dim, and focus handling is handed to TvPanel with the close
        // button; it returns before the touch path runs.
        if (tv) {
            scroll.setFocusable(false);
            scroll.setClipToPadding(false);
            scroll.setPadding(CinemaUi.dp(this, 4), CinemaUi.dp(this, 4),
                    CinemaUi.dp(this, 4), CinemaUi.dp(this, 4));
            panel.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            sheet.setContentView(panel);
            sheet.show();
            android.view.Window window = sheet.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
                window.setDimAmount(0.82f);
                TvPanel.itemActions(this, window, menuContent, close);
            }
            return;
        }
        sheet.setContentView(scroll);
        // Called before show, since the sheet is not yet visible at that point.
        updateCarouselPlayback();
        sheet.show();
    }

    private void menuAction(LinearLayout panel, String label, Runnable action) {
        MaterialButton btn = CinemaUi.button(this, label, false);
        btn.setMinHeight(CinemaUi.dp(this, 56));
        btn.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        btn.setPadding(CinemaUi.dp(this, 8), CinemaUi.dp(this, 12),
                CinemaUi.dp(this, 8), CinemaUi.dp(this, 12));
        btn.setBackgroundTintList(android.content.res.ColorStateList.valueOf(Color.TRANSPARENT));
        btn.setStrokeWidth(0);
        btn.setCornerRadius(CinemaUi.dp(this, 8));
        btn.setRippleColor(android.content.res.ColorStateList.valueOf(0x2AFB7185));
        btn.setIconResource(R.drawable.portal35_chevron);
        btn.setIconTint(android.content.res.ColorStateList.valueOf(0xFFC7BAC5));
        btn.setIconGravity(MaterialButton.ICON_GRAVITY_END);
        btn.setIconSize(CinemaUi.dp(this, 20));
        btn.setIconPadding(CinemaUi.dp(this, 12));
        // A separator is added only when the panel already has more than one child; on touch the
        // header is the first child, so the first action gets no separator and every later one
        // does.
        if (panel.getChildCount() > 1) {
            android.view.View separator = new android.view.View(this);
            separator.setBackgroundColor(0xFF29292F);
            panel.addView(separator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    CinemaUi.dp(this, 1)));
        }
        panel.addView(btn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        btn.setOnClickListener(v -> action.run());
    }

    /**
     * Cancels the running preparation, then runs the stored cancel hook; both are cleared, so a
     * repeated call does nothing.
     */
    private void clearFilmPreparation() {
        FilmPreparation preparation = preparingFilm;
        if (preparation != null) {
            preparation.cancel();
        }
        preparingFilm = null;
        Runnable cancel = cancelFilmPreparation;
        if (cancel != null) {
            cancel.run();
        }
        cancelFilmPreparation = null;
    }

    /** "Reprendre" cards start playback directly; other items open their details. */
    private void showDetails(CinemaItem item) {
        if (item != null && "REPRENDRE".equals(item.category)) {
            play(item);
            return;
        }
        // Non-resume items, null included, go to the two-argument overload with a null second
        // argument.
        showDetails(item, null);
    }

    /**
     * Builds and shows the sheet for source; episode, when given, is what the play, resume and
     * restart buttons act on, while source still supplies the artwork, title and metadata.
     */
    private void showDetails(CinemaItem source, CinemaItem episode) {
        // At most one sheet at a time: && binds tighter than ||, so an existing sheet blocks only
        // while it is still showing.
        if (source == null || openingContent || activeDetails != null && activeDetails.isShowing()) return;
        CinemaItem item = source;
        // In the enhanced presentation, opening a live channel also selects it and redraws the
        // portal before the sheet appears.
        if ("LIVE".equals(item.type) && enhancedPresentation()) {
            selectedLiveKey = item.key();
            render();
        }
        Dialog dialog = newDialog();
        activeDetails = dialog;
        RequestManager details = Glide.with(this);
        FrameLayout overlay = new FrameLayout(this);
        overlay.setBackground(CinemaUi.rounded(this, 0xff231c25, 22));
        overlay.setClipToOutline(true);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(false);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        FrameLayout art = new FrameLayout(this);
        art.setBackground(CinemaUi.artwork(this, item.key()));
        ImageView image = new ImageView(this);
        // Live channels show a logo, so the image is fitted with 24 dp of padding instead of being
        // cropped edge to edge.
        boolean logo = "LIVE".equals(item.type);
        image.setScaleType(logo ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
        int pad = logo ? CinemaUi.dp(this, 24) : 0;
        image.setPadding(pad, pad, pad, pad);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        art.addView(image, new FrameLayout.LayoutParams(-1, -1));
        View shade = new View(this);
        shade.setBackgroundResource(R.drawable.bg_cinema_fade);
        art.addView(shade, new FrameLayout.LayoutParams(-1, -1));
        content.addView(art, new LinearLayout.LayoutParams(-1, CinemaUi.dp(this, 220)));
        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(CinemaUi.dp(this, 22), CinemaUi.dp(this, 16), CinemaUi.dp(this, 22), CinemaUi.dp(this, 24));
        TextView title = CinemaUi.text(this, item.title, 27, -1, true);
        info.addView(title);
        TextView meta = CinemaUi.text(this, item.metadata(), 13, 0xffc7bac5, false);
        meta.setPadding(0, CinemaUi.dp(this, 10), 0, CinemaUi.dp(this, 16));
        info.addView(meta);
        // Watched and progress flags come from the episode when one is given; otherwise they come
        // from the item.
        boolean seen = hasCompletedPlayback(episode == null ? item : episode);
        if (seen) info.addView(CinemaUi.text(this, "Vu", 14, 0xfff47f9e, true));
        addProviderBouquets(info, item);
        TextView plot = CinemaUi.text(this, logo
                ? "Chaîne de votre source. Le bouton Lecture ouvre le direct."
                : getString(R.string.details33_loading), 15, 0xffCCCCCC, false);
        plot.setLineSpacing(CinemaUi.dp(this, 4), 1f);
        info.addView(plot);
        boolean progress = hasPlaybackPosition(episode == null ? item : episode);
        // The label follows the flags in order: progress, then seen. For example, an episode with
        // a saved position reads "Reprendre l’épisode", while a series with no episode always
        // reads "Voir les épisodes", whatever its progress.
        String playLabel = episode != null
                ? (progress ? "▶  Reprendre l’épisode" : seen ? "▶  Revoir l’épisode" : "▶  Regarder l’épisode")
                : ("SERIES".equals(item.type) ? "Voir les épisodes" : progress ? "▶  Reprendre" : seen ? "▶  Revoir" : "▶  Regarder");
        MaterialButton play = CinemaUi.button(this, playLabel, true);
        play.setMinHeight(CinemaUi.dp(this, 52));
        LinearLayout.LayoutParams playParams = new LinearLayout.LayoutParams(-1, -2);
        playParams.topMargin = CinemaUi.dp(this, 22);
        info.addView(play, playParams);
        play.setEnabled(episode != null || item.canOpen());
        play.setOnClickListener(v -> {
            dialog.dismiss();
            play(episode == null ? item : episode);
        });
        // Each sheet owns one preparation object, so callbacks and the dismiss listener can tell
        // by identity whether the shared preparingFilm is theirs.
        FilmPreparation preparation = new FilmPreparation(this);
        // Only openable movies outside the resume row get a prepare button.
        if ("MOVIE".equals(item.type) && item.canOpen() && !"REPRENDRE".equals(item.category)) {
            MaterialButton prepare = CinemaUi.button(this, "Préparer le film", false);
            prepare.setMinHeight(CinemaUi.dp(this, 48));
            info.addView(prepare, new LinearLayout.LayoutParams(-1, -2));
            prepare.setOnClickListener(v -> {
                // Any earlier preparation is always cleared first. If the tapped button's own
                // preparation was the current one, the tap acts only as a cancel; a new
                // preparation also needs the screen in the foreground and the source still
                // current.
                boolean cancelCurrent = preparingFilm == preparation;
                clearFilmPreparation();
                if (cancelCurrent || !foreground || !isCurrentSource()) return;
                preparingFilm = preparation;
                prepare.setText("Annuler la préparation");
                cancelFilmPreparation = () -> prepare.setText("Préparer le film");
                // The preparation starts from the saved playback position, so it matches where
                // Reprendre would begin.
                long start = PlaybackStore.position(this, sourceKey, resumeMediaId(item), item.streamUrl);
                preparation.start(item.streamUrl, start, getResources().getBoolean(R.bool.television_edition), result -> {
                    // A result that arrives after this preparation was cancelled or replaced is
                    // ignored, so it cannot overwrite another sheet's button.
                    if (preparingFilm != preparation) return;
                    preparingFilm = null;
                    cancelFilmPreparation = null;
                    prepare.setText(result);
                    prepare.announceForAccessibility(result);
                });
            });
        }
        if (episode != null) {
            MaterialButton more = CinemaUi.button(this, "Voir les épisodes", false);
            more.setMinHeight(CinemaUi.dp(this, 48));
            info.addView(more, new LinearLayout.LayoutParams(-1, -2));
            more.setOnClickListener(v -> {
                dialog.dismiss();
                play(item);
            });
        }
        // Recommencer appears only when a position exists and the target is a movie, an episode,
        // or an explicit episode. Its enabled state follows the item's canOpen, not the episode's.
        if (progress && ("MOVIE".equals(item.type) || "EPISODE".equals(item.type) || episode != null)) {
            MaterialButton restart = CinemaUi.button(this, "Recommencer", false);
            restart.setMinHeight(CinemaUi.dp(this, 48));
            LinearLayout.LayoutParams restartParams = new LinearLayout.LayoutParams(-1, -2);
            restartParams.topMargin = CinemaUi.dp(this, 10);
            info.addView(restart, restartParams);
            restart.setEnabled(item.canOpen());
            restart.setOnClickListener(v -> {
                dialog.dismiss();
                play(episode == null ? item : episode, true);
            });
        }
        MaterialButton wishlist = CinemaUi.button(this, favorites.contains(item) ? "✓  Dans ma liste" : "＋  Ma liste", false);
        wishlist.setMinHeight(CinemaUi.dp(this, 52));
        LinearLayout.LayoutParams wishlistParams = new LinearLayout.LayoutParams(-1, -2);
        wishlistParams.topMargin = CinemaUi.dp(this, 10);
        info.addView(wishlist, wishlistParams);
        wishlist.setOnClickListener(v -> {
            boolean added = favorites.toggle(item);
            wishlist.setText(added ? "✓  Dans ma liste" : "＋  Ma liste");
            wishlist.announceForAccessibility(added ? "Ajouté à ma liste" : "Retiré de ma liste");
            // Redraws the portal so rows built from favorites reflect the change at once.
            render();
        });
        content.addView(info);
        scroll.addView(content);
        // The scroll area takes 86% of the screen height; on a 1080 px screen that is round(928.8)
        // = 929 px.
        int targetHeight = Math.round(getResources().getDisplayMetrics().heightPixels * 0.86f);
        overlay.addView(scroll, new FrameLayout.LayoutParams(-1, targetHeight));
        MaterialButton close = CinemaUi.button(this, "×", false);
        close.setContentDescription("Fermer la fiche");
        close.setCornerRadius(CinemaUi.dp(this, 24));
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(CinemaUi.dp(this, 48), CinemaUi.dp(this, 48), Gravity.END | Gravity.TOP);
        closeParams.setMargins(0, CinemaUi.dp(this, 12), CinemaUi.dp(this, 12), 0);
        overlay.addView(close, closeParams);
        close.setOnClickListener(v -> dialog.dismiss());
        TvLayout.details(overlay);
        dialog.setContentView(overlay);
        // A repository per sheet, so the dismiss listener's cancel stops only this sheet's
        // request.
        ProviderMetadataRepository metadataRepository = new ProviderMetadataRepository(getApplicationContext());
        // The future is stored after it is submitted and is read in the dismiss listener;
        // getAndSet(null) makes sure it is cancelled at most once.
        AtomicReference<Future<?>> pendingLoad = new AtomicReference<>();
        // May return null, which the dismiss listener allows for before cancelling.
        Call<ResponseBody> liveProgramme = liveProgramme(item, plot, dialog);
        // Dismissal releases everything tied to this sheet: the programme call, this sheet's
        // preparation, metadata requests, the background task (with interrupt), the image load and
        // the list entry. Carousel playback then resumes.
        dialog.setOnDismissListener(closedDialog -> {
            if (liveProgramme != null) liveProgramme.cancel();
            if (preparingFilm == preparation) clearFilmPreparation();
            metadataRepository.cancel();
            Future<?> pending = pendingLoad.getAndSet(null);
            if (pending != null) pending.cancel(true);
            if (activeDetails == dialog) activeDetails = null;
            details.clear(image);
            dialogs.remove(dialog);
            updateCarouselPlayback();
        });
        displayDialog(dialog, false);
        // On the television edition the play button takes the initial focus so the remote starts
        // on it; a disabled button is skipped.
        if (getResources().getBoolean(R.bool.television_edition)) {
            TelevisionFocus.install(dialog.getWindow());
            if (play.isEnabled()) {
                play.setFocusableInTouchMode(true);
                play.requestFocus();
            }
        }
        // Editorial text is shown at once on the UI thread and later takes priority over the
        // provider plot.
        EditorialCatalog.Sheet sheet = EditorialCatalog.get(this).find(item);
        if (sheet != null) plot.setText(sheet.plot);
        // The background load needs a non-logo item, a current source and a non-empty password.
        // The source key and credentials are copied here, so the task uses the values captured
        // when the sheet opened.
        if (!logo && sourceSession != null && sourceKey != null && isCurrentSource() && sourceSession.getPass() != null && !sourceSession.getPass().isEmpty()
                && !executor.isShutdown()) {
            String scope = sourceKey;
            String server = sourceSession.getServer();
            String user = sourceSession.getUser();
            String pass = sourceSession.getPass();
            Future<?> future = executor.submit(() -> {
                StoryArchive archive = storyArchive;
                // The local archive text is only a first fill when no editorial sheet exists; the
                // metadata result below replaces it.
                if (archive != null && sheet == null) {
                    String local = archive.plot(item);
                    if (!local.isEmpty()) runOnUiThread(() -> {
                        if (dialog.isShowing() && isCurrentSource()) plot.setText(Html.fromHtml(local, Html.FROM_HTML_MODE_LEGACY));
                    });
                }
                ProviderMetadata metadata = metadataRepository.loadItem(item, server, user, pass);
                String after = sheet != null ? sheet.plot : storyPlot(item, metadata);
                runOnUiThread(() -> {
                    // Results are dropped if the activity is destroyed, the sheet closed, or the
                    // source changed since the sheet opened (scope no longer matches sourceKey).
                    if (destroyed || !dialog.isShowing() || !scope.equals(sourceKey) || !isCurrentSource()) return;
                    String summary = metadata.displaySummary(false);
                    // With an empty provider summary the item's own metadata line stays; otherwise
                    // the summary is formatted with the item kind.
                    meta.setText(summary.isEmpty() ? item.metadata() : getString(R.string.details33_summary, item.kind(), summary));
                    plot.setText(after);
                    // The provider image is used only when the item has none, since an item image
                    // is already loaded below.
                    if ((item.image == null || item.image.trim().isEmpty()) && !metadata.image.isEmpty()) {
                        CinemaUi.posterForView(details.load(metadata.image), image).into(image);
                    }
                });
            });
            pendingLoad.set(future);
        } else if (!logo && sheet == null) plot.setText(R.string.summary36_unavailable);
        // The item's own artwork loads last, after the dialog is shown; Style.detailArt is applied
        // only to non-logo images.
        if (item.image != null && !item.image.trim().isEmpty()) {
            RequestBuilder<Drawable> request = details.load(item.image);
            if (!logo) Style.detailArt(image);
            request.fitCenter().into(image);
        }
    }

    /**
     * Single entry point for launching content: it refuses while a launch is pending or the
     * activity is ending, and sets the flag before starting the new screen.
     */
    private void startContent(Intent next) {
        if (openingContent || isFinishing() || isDestroyed()) return;
        openingContent = true;
        startActivity(next);
    }

    private void play(CinemaItem source) {
        play(source, false);
    }

    /**
     * fromStart is passed to the player as startFromBeginning; the restart button sets it.
     */
    private void play(CinemaItem source, boolean fromStart) {
        // A null result from Antenne.choose ends the call without any message.
        CinemaItem item = Antenne.choose(this, source);
        if (item == null) return;
        if ("LIVE".equals(item.type)) selectedLiveKey = item.key();
        // Resume entries go to openResume before the canOpen check, so that check does not apply
        // to them.
        if ("REPRENDRE".equals(item.category)) {
            openResume(item, fromStart);
            return;
        }
        if (!item.canOpen()) {
            Toast.makeText(this, "Ce contenu n’a pas de lien de lecture disponible.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Series open their own screen with the current source scope instead of playing directly.
        if ("SERIES".equals(item.type)) {
            startContent(new Intent(this, SeriesDetailActivity.class)
                    .putExtra("seriesId", item.id)
                    .putExtra("editorialYear", item.year)
                    .putExtra("title", item.title)
                    .putExtra("seriesImage", item.image)
                    .putExtra("sourceScope", sourceKey));
            return;
        }
        startContent(new Intent(this, PlayerActivity.class)
                .putExtra("url", item.streamUrl)
                .putExtra("title", item.title)
                .putExtra("live", "LIVE".equals(item.type))
                .putExtra("mediaId", "LIVE".equals(item.type) ? "" : resumeMediaId(item))
                .putExtra("mediaType", item.type)
                .putExtra("image", item.image)
                .putExtra("sourceScope", sourceKey)
                .putExtra("startFromBeginning", fromStart));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Bouquet export state is written only when an export is pending or queued, together with
        // the source key it was started under.
        if (pendingBouquet != null || exportAfterRefresh) {
            outState.putBoolean("bouquet_export_after_refresh", exportAfterRefresh);
            outState.putString("bouquet_export_scope", sourceKey);
            outState.putString("bouquet_export_file", pendingBouquet);
            outState.putString("bouquet_export_name", pendingBouquetName);
        }
        outState.putString("cinema_page", page);
        outState.putString("hero_key", carousel.selectedKey());
        // Saves how long the current hero slide has been showing, measured on the elapsedRealtime
        // clock.
        outState.putLong("hero_elapsed", carousel.elapsed(SystemClock.elapsedRealtime()));
        outState.putString("selected_live", selectedLiveKey);
        // The visible page's offset is recorded first, so the bundle copied below includes it
        // alongside the offsets of pages visited earlier.
        if (binding != null) pageScrolls.put(page, binding.scrollHome.getScrollY());
        Bundle scrolls = new Bundle();
        for (Map.Entry<String, Integer> item : pageScrolls.entrySet()) scrolls.putInt(item.getKey(), item.getValue());
        outState.putBundle("page_scrolls", scrolls);
        if (rows != null) {
            outState.putBundle("row_positions", rows.savePositions());
            rows.saveFocus(outState);
        }
        if (binding != null) {
            outState.putBoolean("catalog_tools_open", binding.catalogTools.getVisibility() == View.VISIBLE);
            outState.putString("cinema_query", binding.etSearch.getText().toString());
            if (binding.rvSearch.getLayoutManager() != null) {
                outState.putParcelable("search_layout", binding.rvSearch.getLayoutManager().onSaveInstanceState());
            }
            // Focus inside the search results is saved as the holder's item id plus the focused
            // child's view id; nothing is written when focus is elsewhere.
            View focused = binding.rvSearch.findFocus();
            RecyclerView.ViewHolder focusedHolder = focused == null ? null : binding.rvSearch.findContainingViewHolder(focused);
            if (focusedHolder != null) {
                outState.putLong("search_focus", focusedHolder.getItemId());
                outState.putInt("search_child", focused.getId());
            }
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Cancels calls and bumps each generation counter before the executors shut down, so callbacks
     * already queued on the UI thread fail their checks instead of touching a finished activity.
     */
    @Override protected void onDestroy() {
        heroArtwork.close();
        if (genreSheets != null) genreSheets.cancel();
        epgHandler.removeCallbacksAndMessages(null);
        epgGeneration++;
        Call<ResponseBody> call = epgCall; if (call != null) call.cancel();
        epgExecutor.shutdownNow(); destroyed = true;
        heroHandler.removeCallbacksAndMessages(null);
        carousel.setRunning(false, SystemClock.elapsedRealtime());
        if (accessibility != null) accessibility.removeTouchExplorationStateChangeListener(explorationListener);
        catalogLoadGeneration.incrementAndGet();
        searchGeneration++; searchHandler.removeCallbacksAndMessages(null);
        if (searchTask != null) searchTask.cancel(true);
        searchExecutor.shutdownNow();
        // Dismisses over a copy, so the loop stays valid even if dismissing a dialog removes it
        // from dialogs.
        for (Dialog dialog : new ArrayList<>(dialogs)) dialog.dismiss();
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Builds the resume row from saved playback cards. The card id, prefixed "movie:" or
     * "episode:", goes into the item's streamUrl slot, which is where openResume reads it back.
     */
    private List<CinemaItem> resumeItems() {
        List<CinemaItem> out = new ArrayList<>();
        for (PlaybackStore.Card card : PlaybackStore.homeCards(this, sourceKey)) {
            String type = card.id.startsWith("episode:") ? "EPISODE" : "MOVIE";
            // A movie card is dropped only once the catalog has content and no longer lists it.
            // For example, "movie:123" is looked up as "MOVIE:123". While the catalog is still
            // empty, every card is kept.
            if (card.id.startsWith("movie:") && catalog.size() > 0
                    && catalog.find("MOVIE:" + card.id.substring(6)) == null) continue;
            // Episodes are grouped under their series: card "episode:42" with seriesId "7" gets
            // key "series:7".
            String key = card.seriesId.isEmpty() ? card.id : "series:" + card.seriesId;
            out.add(new CinemaItem(type, key, card.title, card.image, null,
                    "REPRENDRE", card.id, card.position, card.duration));
        }
        return out;
    }

    private void openResume(CinemaItem item) { openResume(item, false); }

    /**
     * Chooses the path from the id prefix in streamUrl. Ids with neither prefix, or a null
     * streamUrl, do nothing.
     */
    private void openResume(CinemaItem item, boolean fromBeginning) {
        String raw = item.streamUrl;
        if (raw == null) return;
        if (raw.startsWith("movie:")) {
            String id = raw.substring(6);
            CinemaItem movie = catalog.find("MOVIE:" + id);
            // If the catalog has not loaded yet, the movie is read straight from the database;
            // once loaded, a movie missing from it is reported as gone.
            if (movie != null) play(movie, fromBeginning);
            else if (!catalogueLoaded) openSavedMovie(id, fromBeginning);
            else Toast.makeText(this, "Ce film n’est plus dans le catalogue.", Toast.LENGTH_SHORT).show();
        } else if (raw.startsWith("episode:")) {
            String id = raw.substring(8);
            // Checked before execute, because submitting to a shut-down executor would throw
            // RejectedExecutionException.
            if (destroyed || isFinishing() || isDestroyed() || searchExecutor.isShutdown() || !isCurrentSource()) return;
            // The catalog is captured at click time, so the background lookup uses the same
            // catalog even if the field is replaced meanwhile.
            CinemaCatalog sourceCatalog = catalog;
            searchExecutor.execute(() -> {
                if (destroyed || !isCurrentSource()) return;
                try {
                    EpisodeEntity episode = App.getInstance().getDatabase().catalogDao().getEpisodeById(id);
                    List<CinemaItem> matches = episode == null ? Collections.emptyList()
                            : sourceCatalog.favorites(Collections.singleton("SERIES:" + episode.seriesId));
                    CinemaItem series = matches.isEmpty() ? null : matches.get(0);
                    String seriesImage = series == null || series.image == null || series.image.isEmpty()
                            ? item.image : series.image;
                    // With a known series, the title is built by
                    // SeriesDetailActivity.playbackTitle. Otherwise a placeholder card title
                    // ("Reprendre" or "Sans titre") is replaced by the episode title, or "Épisode"
                    // when that is null; any other card title is kept.
                    String episodeTitle = episode == null ? ""
                            : series != null
                            ? SeriesDetailActivity.playbackTitle(series.title, episode.season, episode.number, episode.title)
                            : item.title.equals("Reprendre") || item.title.equals("Sans titre")
                            ? episode.title == null ? "Épisode" : episode.title : item.title;
                    runOnUiThread(() -> {
                        if (destroyed || isFinishing() || isDestroyed() || !isCurrentSource()) return;
                        // A finished episode that has a series opens the series page instead of
                        // replaying the same episode.
                        if (episode != null && item.isCompletedResume()
                                && episode.seriesId != null && !episode.seriesId.isEmpty()) {
                            startContent(new Intent(this, SeriesDetailActivity.class)
                                    .putExtra("seriesId", episode.seriesId)
                                    .putExtra("title", series == null ? null : series.title)
                                    .putExtra("seriesImage", seriesImage)
                                    .putExtra("sourceScope", sourceKey));
                        } else if (episode == null || episode.streamUrl == null || episode.streamUrl.isEmpty()) {
                            Toast.makeText(this, "Cet épisode n’est plus dans le catalogue.", Toast.LENGTH_SHORT).show();
                        } else startContent(new Intent(this, PlayerActivity.class)
                                .putExtra("url", episode.streamUrl)
                                .putExtra("title", episodeTitle)
                                .putExtra("live", false)
                                .putExtra("mediaId", "episode:" + episode.id)
                                .putExtra("mediaType", "EPISODE")
                                .putExtra("image", seriesImage)
                                .putExtra("sourceScope", sourceKey)
                                .putExtra("seriesId", episode.seriesId)
                                .putExtra("seriesTitle", series == null ? "" : series.title)
                                .putExtra("seriesImage", seriesImage)
                                .putExtra("startFromBeginning", fromBeginning));
                    });
                } catch (RuntimeException e) {
                    runOnUiThread(() -> {
                        if (!destroyed && !isFinishing() && !isDestroyed() && isCurrentSource())
                            Toast.makeText(this, "Impossible de reprendre cet épisode.", Toast.LENGTH_SHORT).show();
                    });
                }
            });
        }
    }

    /**
     * Reads one movie row by id. The column order matches the seven-argument CinemaItem
     * constructor. A query error leaves item null, which ends in the failure toast.
     */
    private void openSavedMovie(String id, boolean fromBeginning) {
        if (destroyed || searchExecutor.isShutdown() || !isCurrentSource()) return;
        searchExecutor.execute(() -> {
            if (!isCurrentSource()) return;
            CinemaItem item = null;
            try (Cursor cursor = App.getInstance().getDatabase().query(
                    "SELECT id, title, poster, year, category, streamUrl FROM movie WHERE id = ? LIMIT 1",
                    new Object[]{id})) {
                if (cursor.moveToFirst()) item = new CinemaItem("MOVIE", cursor.getString(0), cursor.getString(1),
                        cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5));
            } catch (RuntimeException ignored) {}
            CinemaItem found = item;
            runOnUiThread(() -> {
                // Unlike the episode path, this also requires the activity to be in the foreground
                // before it starts playback.
                if (destroyed || isFinishing() || !foreground || !isCurrentSource()) return;
                if (found != null && found.canOpen()) play(found, fromBeginning);
                else Toast.makeText(this, "Impossible de reprendre ce film.", Toast.LENGTH_SHORT).show();
            });
        });
    }

    /**
     * The guide may refresh only when a live hero from the current source is on the home scroll,
     * with no search text and no open dialog. At least half of the hero must be on screen: a
     * 400-pixel hero passes with 200 visible pixels and fails with 199.
     */
    private boolean epgVisible() {
        if (destroyed || binding == null || !foreground || !windowFocused || hero == null
                || !"LIVE".equals(hero.type) || !isCurrentSource()
                || binding.hero.getVisibility() != View.VISIBLE
                || binding.scrollHome.getVisibility() != View.VISIBLE
                || binding.etSearch.length() > 0 || !dialogs.isEmpty()) return false;
        Rect bounds = new Rect();
        return binding.hero.getHeight() > 0 && binding.hero.getGlobalVisibleRect(bounds)
                && bounds.height() >= binding.hero.getHeight() / 2;
    }

    /**
     * When the hero is hidden, an in-flight request is cancelled, its generation invalidated and
     * the deadline cleared, so the hero fetches immediately when it reappears. When it is visible
     * and idle, the timer fires at the remaining deadline, or at once if the deadline has passed.
     */
    private void updateEpgRefresh() {
        epgHandler.removeCallbacks(epgRefresh);
        if (!epgVisible()) {
            if (epgCall != null) {
                epgCall.cancel();
                epgCall = null;
                epgGeneration++;
                epgNextRefreshAt = 0;
            }
            return;
        }
        if (epgCall == null) {
            long delay = Math.max(0, epgNextRefreshAt - SystemClock.elapsedRealtime());
            epgHandler.postDelayed(epgRefresh, delay);
        }
    }

    /**
     * Prefers stop_timestamp, then end_timestamp. For example, now 1_700_000_000_000 and end
     * 1_700_000_030 (seconds, so 1_700_000_030_000 ms) leave 30_000 ms. A remainder of 500 is
     * raised to 1_000, 90_000 is capped at 60_000, and an end already passed gives 60_000.
     */
    static long epgRefreshDelayMs(JSONObject epg, long now) {
        if (epg == null) return EPG_REFRESH_MS;
        long end = epg.optLong("stop_timestamp", epg.optLong("end_timestamp", 0));
        if (end <= 0) return EPG_REFRESH_MS;
        // values below 10^12 are epoch seconds
        if (end < 1_000_000_000_000L) end *= 1_000;
        long remaining = end - now;
        return remaining <= 0 ? EPG_REFRESH_MS : Math.max(1_000,
                Math.min(EPG_REFRESH_MS, remaining));
    }

    /**
     * Clears all guide state when the hero is not a live channel of the current source. Otherwise
     * it shows the cached title at once and starts a fetch only when the hero is visible, no
     * request is running and the deadline has passed.
     */
    private void updateHeroEpg() {
        if (hero == null || !"LIVE".equals(hero.type) || !isCurrentSource()) {
            epgGeneration++; if (epgCall != null) epgCall.cancel(); epgHandler.removeCallbacks(epgRefresh); epgCall = null;
            epgKey = null; epgTitle = ""; epgProgramme = null; epgNextRefreshAt = 0;
            binding.heroProgrammeProgress.setVisibility(View.GONE);
            return;
        }
        String id = hero.id;
        // The source is part of the key, so the same channel id on another source still counts as
        // a different channel.
        String key = sourceKey + ":" + id;
        if (!key.equals(epgKey)) {
            epgGeneration++;
            if (epgCall != null) epgCall.cancel();
            epgCall = null;
            epgKey = key;
            epgTitle = "";
            epgProgramme = null;
            epgNextRefreshAt = 0;
        }
        binding.tvHeroMeta.setText(epgTitle.isEmpty() ? getString(R.string.cinema_live_no_epg) : epgTitle);
        renderProgrammeProgress();
        long now = SystemClock.elapsedRealtime();
        if (!epgVisible() || epgCall != null || now < epgNextRefreshAt) return;
        int generation = ++epgGeneration;
        // The deadline moves forward before the request is built, so a failure while building
        // still waits a full interval before retrying.
        epgNextRefreshAt = now + EPG_REFRESH_MS;
        try {
            String server = sourceSession.getServer();
            // Retrofit rejects a base URL that does not end with a slash.
            String base = server.endsWith("/") ? server : server + "/";
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(base)
                    .client(epgClient)
                    .build();
            XtreamApi api = retrofit.create(XtreamApi.class);
            Call<ResponseBody> call = api.getShortEpg(sourceSession.getUser(),
                    sourceSession.getPass(), "get_short_epg", id);
            // Stored before the request is submitted, so hiding the hero or changing the channel
            // can cancel it while it runs.
            epgCall = call;
            epgExecutor.execute(() -> {
                String title = "";
                EpgSchedule.Programme currentProgramme = null;
                long refreshDelay = EPG_REFRESH_MS;
                try {
                    Response<ResponseBody> response = call.execute();
                    try (ResponseBody body = response.body();
                         ResponseBody errorBody = response.errorBody()) {
                        if (response.isSuccessful() && body != null) {
                            // Accepts either an object holding "epg_listings" or a bare array. Any
                            // other shape passes null to EpgSchedule.select.
                            Object parsed = new JSONTokener(body.string()).nextValue();
                            JSONArray items = parsed instanceof JSONObject
                                    ? ((JSONObject) parsed).optJSONArray("epg_listings") : parsed instanceof JSONArray
                                    ? (JSONArray) parsed : null;
                            // Programme times are compared against the wall clock, while the
                            // refresh scheduling uses elapsedRealtime.
                            long wallNow = System.currentTimeMillis();
                            EpgSchedule schedule = EpgSchedule.select(items, wallNow);
                            title = schedule.summary(TimeZone.getDefault());
                            currentProgramme = schedule.current;
                            refreshDelay = schedule.refreshDelay(wallNow);
                        }
                    }
                } catch (Exception ignored) {}
                String summary = title;
                EpgSchedule.Programme programme = currentProgramme;
                long delay = refreshDelay;
                runOnUiThread(() -> {
                    // The result is applied only if nothing has changed since the request began:
                    // same generation, same channel key, a live hero with that id, and the
                    // activity still alive.
                    if (!destroyed && !isFinishing() && !isDestroyed() && generation == epgGeneration
                            && key.equals(epgKey) && isCurrentSource() && hero != null
                            && "LIVE".equals(hero.type) && id.equals(hero.id)) {
                        epgCall = null;
                        epgTitle = summary;
                        epgProgramme = programme;
                        epgNextRefreshAt = SystemClock.elapsedRealtime() + delay;
                        binding.tvHeroMeta.setText(summary.isEmpty()
                                ? getString(R.string.cinema_live_no_epg) : summary);
                        renderProgrammeProgress();
                        // Restarts the refresh timer from the new deadline, which may be shorter
                        // than a minute when the current programme ends soon.
                        updateEpgRefresh();
                    }
                });
            });
        } catch (RuntimeException e) {
            epgCall = null;
        }
    }

    /**
     * Shows the bar only on the LIVE page while now falls inside the current programme. Progress
     * is the elapsed share in thousandths: start 0, end 3_600_000 and now 900_000 give 250.
     */
    private void renderProgrammeProgress() {
        long now = System.currentTimeMillis();
        boolean visible = "LIVE".equals(page) && epgProgramme != null
                && epgProgramme.start <= now && now < epgProgramme.end;
        binding.heroProgrammeProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            binding.heroProgrammeProgress.setProgress((int) Math.round(
                    (now - epgProgramme.start) * 1000d / (epgProgramme.end - epgProgramme.start)));
        }
    }

    private static String epgProgrammeTitle(String value) {
        return EpgSchedule.title(value);
    }
}
