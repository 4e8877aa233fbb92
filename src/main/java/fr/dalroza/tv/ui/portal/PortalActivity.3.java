/*
 * Builds the portal home screen for a logged-in source and coordinates its catalog pages, search
 * panel, hero carousel and background sync. onCreate sends the user to MainActivity when there is
 * no session. Otherwise it creates the stores scoped to the server and user, wires insets, focus,
 * navigation, search and back handling, and then either restores saved state or opens the
 * preferred start tab. The `page` string ("HOME", "LIVE", "MOVIE", "SERIES" or "LIST") selects
 * what render shows. Per-page scroll offsets flow through `pageScrolls` into `pendingScroll`.
 * PortalViewModel LiveData drives status updates and catalog reloads.
 */
package fr.dalroza.tv.ui.portal;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import fr.dalroza.tv.Lectures;
import fr.dalroza.tv.R;
import fr.dalroza.tv.data.local.SessionManager;
import fr.dalroza.tv.data.repository.ProviderMetadataRepository;
import fr.dalroza.tv.data.repository.StoryArchive;
import fr.dalroza.tv.databinding.ActivityPortalBinding;
import fr.dalroza.tv.diagnostics.Incidents;
import fr.dalroza.tv.support.SupportReports;
import fr.dalroza.tv.ui.common.CinemaIntro;
import fr.dalroza.tv.ui.common.DisplayActivity;
import fr.dalroza.tv.ui.common.TelevisionFocus;
import fr.dalroza.tv.ui.common.TvPanel;
import fr.dalroza.tv.ui.main.MainActivity;
import fr.dalroza.tv.ui.portal.cinema.CinemaCatalog;
import fr.dalroza.tv.ui.portal.cinema.CinemaFavorites;
import fr.dalroza.tv.ui.portal.cinema.CinemaItem;
import fr.dalroza.tv.ui.portal.cinema.CinemaRowsAdapter;
import fr.dalroza.tv.ui.portal.cinema.CinemaShortcuts;
import fr.dalroza.tv.ui.portal.cinema.CinemaUi;
import fr.dalroza.tv.ui.portal.cinema.HeroCarouselState;
import fr.dalroza.tv.ui.portal.cinema.PersonalCollectionsStore;
import fr.dalroza.tv.ui.portal.cinema.SearchHistoryStore;
import fr.dalroza.tv.utils.SourceScope;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PortalActivity extends DisplayActivity {
    private ActivityPortalBinding binding;
    private PortalViewModel viewModel;
    private CinemaRowsAdapter rows;
    /**
     * Starts as an empty catalog so the support-report counts and the catalogRevision check see
     * size 0 before the first load, rather than reading a null.
     */
    private CinemaCatalog catalog = new CinemaCatalog(Collections.emptyList(), Collections.emptyList());
    private CinemaFavorites favorites;
    private SearchHistoryStore searchHistory;
    private PersonalCollectionsStore personalCollections;
    private ProviderMetadataRepository genreSheets;
    private SupportReports supportReports;
    /**
     * The delayed crash-report offer in onCreate runs only while this list is empty, so it never
     * stacks on top of an open dialog.
     */
    private final List<Dialog> dialogs = new ArrayList<>();
    private String page = "HOME";
    private CinemaItem hero;
    private final HeroCarouselState carousel = new HeroCarouselState();
    private String selectedLiveKey;
    private StoryArchive storyArchive;
    private CinemaShortcuts bouquetShortcuts;
    private String sourceKey;
    private SessionManager sourceSession;
    private boolean exportAfterRefresh;
    private String pendingBouquet;
    private String pendingBouquetName;
    private String pendingSearchQuery;
    private Parcelable pendingSearchLayout;
    /**
     * -1 here and in pendingSearchChild means there is no search focus to restore.
     */
    private long pendingSearchId = -1;
    private int pendingSearchChild = -1;
    /**
     * Keyed by page name. The navigation listener stores the outgoing page's scrollY, and a later
     * visit reads it back into pendingScroll, with 0 when the page was never visited.
     */
    private final Map<String, Integer> pageScrolls = new HashMap<>();
    /**
     * Null means there is no scroll position waiting to be applied.
     */
    private Integer pendingScroll;
    private String syncMessage;
    private String syncError;
    private AccessibilityManager accessibility;
    /**
     * Re-evaluates carousel playback whenever touch exploration is switched on or off.
     */
    private final AccessibilityManager.TouchExplorationStateChangeListener explorationListener = enabled -> updateCarouselPlayback();
    /**
     * Checked by the delayed crash-report callback so that it does nothing after the activity is
     * gone.
     */
    private boolean destroyed;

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

}
