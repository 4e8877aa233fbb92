/*
 * Builds the portal's bouquet dialogs: a category grid with search, five sort orders and a column
 * count that follows the window width, menus of pinned or recent bouquet shortcuts, and a text
 * report of the last catalog sync. Every dialog is recorded in dialogs when created, removed again
 * on dismiss, and each change calls updateCarouselPlayback. Callbacks capture sourceKey when a
 * dialog opens and compare it later, so a choice made after the source changed is ignored or
 * closes the grid. Each bouquet's sort, scroll anchor and offset are stored in preferences keyed
 * by source, category type and category id.
 */
package fr.dalroza.tv.ui.portal;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import fr.dalroza.tv.Foyer;
import fr.dalroza.tv.R;
import fr.dalroza.tv.Repere;
import fr.dalroza.tv.Style;
import fr.dalroza.tv.data.local.SessionManager;
import fr.dalroza.tv.data.local.SyncFlags;
import fr.dalroza.tv.ui.common.DisplayActivity;
import fr.dalroza.tv.ui.common.TvPanel;
import fr.dalroza.tv.ui.common.UiActionSheet;
import fr.dalroza.tv.ui.portal.cinema.CinemaCardsAdapter;
import fr.dalroza.tv.ui.portal.cinema.CinemaCatalog;
import fr.dalroza.tv.ui.portal.cinema.CinemaGridQuery;
import fr.dalroza.tv.ui.portal.cinema.CinemaItem;
import fr.dalroza.tv.ui.portal.cinema.CinemaShortcuts;
import fr.dalroza.tv.ui.portal.cinema.CinemaUi;
import fr.dalroza.tv.ui.tv.TvLayout;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

public class PortalActivity extends DisplayActivity {
    /**
     * Pinned and recent bouquet keys; openCategory records an opening only while this is set and
     * the source is current.
     */
    private CinemaShortcuts bouquetShortcuts;
    /**
     * Read by the deferred grid rebuild, which does nothing once this is true.
     */
    private boolean destroyed;
    /**
     * Passed to the card adapter when it is created and on every update.
     */
    private String selectedLiveKey;
    /**
     * Identity of the open source; dialogs keep a copy and compare it with this field before
     * acting.
     */
    private String sourceKey;
    /**
     * When null, the grid's liveness check skips isCurrentSource and relies on the sourceKey
     * comparison alone.
     */
    private SessionManager sourceSession;
    /**
     * Starts with two empty lists, so the field is never null before a catalog is assigned.
     */
    private CinemaCatalog catalog = new CinemaCatalog(Collections.emptyList(), Collections.emptyList());
    /**
     * Every open dialog, including sort sheets; entries are added on creation and removed by each
     * dismiss listener.
     */
    private final List<Dialog> dialogs = new ArrayList<>();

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
            // The offset is the card's top minus the top padding, for example 40 px minus 16 px
            // gives 24; it is negative when the card is partly scrolled off.
            offset[0] = lines.getDecoratedTop(held) - grid.getPaddingTop();
        };
        Runnable savePosition = () -> saveAnchor(captureAnchor, memory, anchor, alive, offset);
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
            List<CinemaItem> result = CinemaGridQuery.filter(all, query, sort[0]);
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

        // Les filtres remettent la recherche et le tri à l'ordre de la source.
        filters.setOnClickListener(view -> {
            if (!alive.getAsBoolean()) {
                gridDialog.dismiss();
                return;
            }
            // Returns to source order and erases the saved sort, anchor and offset from memory as
            // well as from the local state.
            sortTouched[0] = true;
            filterTouched[0] = true;
            restoredPosition[0] = 0;
            sort[0] = 0;
            anchor[0] = "";
            offset[0] = 0;
            if (memory != null) memory.edit().remove("sort").remove("anchor").remove("offset").apply();
            sortButton.setText(compactControls ? compactLabels[0] : labels[0]);
            sortButton.setContentDescription(getString(R.string.grid33_sort) + " · " + getString(labels[0]));
            // Clearing the text notifies the text watcher, which runs apply; the explicit call
            // after it runs apply again with the same state.
            searchInput.setText("");
            apply.run();
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count2, int after) { }
            @Override public void onTextChanged(CharSequence text, int start, int before, int count2) { apply.run(); }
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
                apply.run(); sheet.dismiss();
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

}
