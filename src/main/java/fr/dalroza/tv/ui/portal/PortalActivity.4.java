/*
 * Shows the cinema portal's home and section pages (HOME, LIST, MOVIE, SERIES, LIVE) from the
 * locally stored catalogue. loadCatalog reads the database on a single background thread, builds a
 * CinemaCatalog and hands it to the UI thread, where render turns it into adapter rows and a hero
 * carousel. Every background step and UI callback of a load checks a generation counter and
 * isCurrentSource, so results from an older load or from a profile that is no longer signed in are
 * dropped. Lifecycle and focus callbacks update the foreground and focus flags, save scroll per
 * page and re-drive carousel playback.
 */
package fr.dalroza.tv.ui.portal;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import fr.dalroza.tv.App;
import fr.dalroza.tv.Ecran;
import fr.dalroza.tv.Foyer;
import fr.dalroza.tv.R;
import fr.dalroza.tv.Studio;
import fr.dalroza.tv.data.local.SessionManager;
import fr.dalroza.tv.data.local.dao.CatalogDao;
import fr.dalroza.tv.data.local.entity.CategoryEntity;
import fr.dalroza.tv.data.local.entity.EpisodeEntity;
import fr.dalroza.tv.data.local.entity.LiveChannelEntity;
import fr.dalroza.tv.data.local.entity.MediaCategoryEntity;
import fr.dalroza.tv.data.local.entity.MovieEntity;
import fr.dalroza.tv.data.local.entity.SeriesEntity;
import fr.dalroza.tv.databinding.ActivityPortalBinding;
import fr.dalroza.tv.diagnostics.Incidents;
import fr.dalroza.tv.ui.common.DisplayActivity;
import fr.dalroza.tv.ui.portal.cinema.CinemaCatalog;
import fr.dalroza.tv.ui.portal.cinema.CinemaFavorites;
import fr.dalroza.tv.ui.portal.cinema.CinemaItem;
import fr.dalroza.tv.ui.portal.cinema.CinemaRowsAdapter;
import fr.dalroza.tv.ui.portal.cinema.HeroCarouselState;
import fr.dalroza.tv.ui.portal.cinema.PersonalCollectionsStore;
import fr.dalroza.tv.utils.PlaybackStore;
import fr.dalroza.tv.utils.SourceScope;
import fr.dalroza.tv.utils.VideoCache;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Accueil du portail cinéma.
 */
public class PortalActivity extends DisplayActivity {
    private ActivityPortalBinding binding;
    /**
     * Scroll offset of each page, keyed by page name; onPause stores the current page's offset
     * here.
     */
    private final Map<String, Integer> pageScrolls = new HashMap<>();
    /**
     * Starts empty, so the first loadCatalog sees size() == 0, shows the saved preview, and render
     * uses localHighlights for the hero.
     */
    private CinemaCatalog catalog = new CinemaCatalog(Collections.emptyList(), Collections.emptyList());
    private CinemaFavorites favorites;
    private CinemaRowsAdapter rows;
    private String page = "HOME";
    private String sourceKey;
    private SessionManager sourceSession;
    /**
     * One worker thread, so catalogue reads and cache clearing run one at a time, in the order
     * they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private boolean destroyed;
    /**
     * Volatile because it is written on the UI thread and may be read from other threads.
     */
    private volatile boolean foreground;
    private boolean windowFocused;
    private boolean catalogueLoaded;
    /**
     * Import stamp seen during the last full read, or 0 when an import finished while the read was
     * running.
     */
    private long catalogueImportStamp;
    private boolean openingContent;
    /**
     * Together with readAgain, this merges overlapping requests: calls made during a read only set
     * readAgain, and one extra read runs when the current read ends.
     */
    private boolean readingCatalogue;
    /**
     * Atomic because the executor thread compares it against the value captured when the load
     * started.
     */
    private final AtomicInteger catalogLoadGeneration = new AtomicInteger();
    /**
     * Raised by every render; a posted scroll restore only runs if no later render has happened.
     */
    private int layoutGeneration;
    private int navigationGeneration;
    private CinemaCatalog indexOwner;
    private CinemaCatalog requestCatalog;
    private Future<?> indexTask;
    private boolean readAgain;
    private String selectedLiveKey;
    private String syncError;
    private PersonalCollectionsStore personalCollections;
    private Integer pendingScroll;
    private List<CinemaItem> localHighlights = Collections.emptyList();
    private final HeroCarouselState carousel = new HeroCarouselState();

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

}
