/*
 * Drives the portal screen: a debounced catalog search, a status line and a bouquet (category)
 * picker dialog. All three read the shared state `catalog`, `page`, `favorites` and
 * `selectedLiveKey`. Search requests are deduplicated against the last request and tagged with
 * `searchGeneration`. They then run on one background thread, where the search index is always
 * queued ahead of the search. Each result is dropped on the UI thread if a newer request has
 * started. The category dialog is built entirely in code and filters and sorts a snapshot of the
 * catalog, while `refreshBouquets` asks the view model for a forced sync.
 */
package fr.dalroza.tv.ui.portal;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.button.MaterialButton;
import fr.dalroza.tv.R;
import fr.dalroza.tv.Repere;
import fr.dalroza.tv.data.local.SessionManager;
import fr.dalroza.tv.databinding.ActivityPortalBinding;
import fr.dalroza.tv.diagnostics.Incidents;
import fr.dalroza.tv.ui.common.DisplayActivity;
import fr.dalroza.tv.ui.common.TvPanel;
import fr.dalroza.tv.ui.portal.cinema.CinemaCardsAdapter;
import fr.dalroza.tv.ui.portal.cinema.CinemaCatalog;
import fr.dalroza.tv.ui.portal.cinema.CinemaFavorites;
import fr.dalroza.tv.ui.portal.cinema.CinemaGridQuery;
import fr.dalroza.tv.ui.portal.cinema.CinemaItem;
import fr.dalroza.tv.ui.portal.cinema.CinemaShortcuts;
import fr.dalroza.tv.ui.portal.cinema.CinemaUi;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class PortalActivity extends DisplayActivity {

    private ActivityPortalBinding binding;
    private PortalViewModel viewModel;
    private CinemaFavorites favorites;
    private CinemaShortcuts bouquetShortcuts;

    /**
     * Starts as an empty catalog so `size()` and `displayCategories` can be read before any data
     * arrives.
     */
    private CinemaCatalog catalog = new CinemaCatalog(Collections.emptyList(), Collections.emptyList());
    private String sourceKey;
    private SessionManager sourceSession;
    private boolean destroyed;
    /**
     * Values handled here are "HOME", "LIST", "MOVIE", "SERIES" and "LIVE". "HOME" and "LIST"
     * search without a mode, and any other page passes its own name as the mode.
     */
    private String page = "HOME";
    private String syncMessage;
    private String syncError;
    private String selectedLiveKey;
    /**
     * A single thread runs tasks in submission order, so an index preparation submitted before a
     * search always finishes or is cancelled before that search starts.
     */
    private final ExecutorService searchExecutor = Executors.newSingleThreadExecutor();
    private final Handler searchHandler = new Handler(Looper.getMainLooper());
    private Future<?> searchTask;
    private Future<?> indexTask;
    /**
     * The catalog whose index was last submitted, compared by identity, so each catalog object is
     * indexed at most once.
     */
    private CinemaCatalog indexOwner;
    private final List<Dialog> dialogs = new ArrayList<>();
    /**
     * Incremented once per accepted search request. Delayed runs and UI callbacks compare their
     * captured epoch with it and quit when it has moved on.
     */
    private int searchGeneration;
    /**
     * Together with the next four fields, holds the inputs of the last accepted request, so
     * identical repeat calls return early.
     */
    private CinemaCatalog requestCatalog;
    private String requestQuery;
    private String requestPage;
    private Set<String> requestFavorites;
    private String requestLiveKey;
    /**
     * Together with the next three fields, holds the result scroll and focus to restore. It is
     * used once, and only for results of the same query.
     */
    private Parcelable pendingSearchLayout;
    private String pendingSearchQuery;
    private long pendingSearchId = -1L;
    private int pendingSearchChild = View.NO_ID;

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

}
