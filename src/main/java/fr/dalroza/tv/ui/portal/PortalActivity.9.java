/*
 * Filters the portal's catalog grid, shows its options menu and opens summary dialogs for titles
 * and live channels. Slow work runs on three single-thread executors: filtering, provider plots
 * and short EPG lookups. Results come back through runOnUiThread and are applied only if the
 * activity is not destroyed, the dialog is still showing and the source has not changed. To tell
 * which results are stale, the lambdas compare against a sequence counter, the captured sourceKey
 * and isCurrentSource(). The state they share lives in the destroyed flag, sourceKey,
 * sourceSession, catalog and the dialogs list.
 */
package fr.dalroza.tv.ui.portal;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.google.android.material.button.MaterialButton;
import fr.dalroza.tv.R;
import fr.dalroza.tv.Repere;
import fr.dalroza.tv.data.local.SessionManager;
import fr.dalroza.tv.data.remote.RetrofitClient;
import fr.dalroza.tv.data.repository.EditorialCatalog;
import fr.dalroza.tv.data.repository.ProviderMetadata;
import fr.dalroza.tv.data.repository.ProviderMetadataRepository;
import fr.dalroza.tv.data.repository.StoryArchive;
import fr.dalroza.tv.ui.common.DisplayActivity;
import fr.dalroza.tv.ui.portal.cinema.CinemaCardsAdapter;
import fr.dalroza.tv.ui.portal.cinema.CinemaCatalog;
import fr.dalroza.tv.ui.portal.cinema.CinemaFavorites;
import fr.dalroza.tv.ui.portal.cinema.CinemaGridQuery;
import fr.dalroza.tv.ui.portal.cinema.CinemaItem;
import fr.dalroza.tv.ui.portal.cinema.CinemaShortcuts;
import fr.dalroza.tv.ui.portal.cinema.CinemaUi;
import fr.dalroza.tv.ui.portal.cinema.EpgSchedule;
import java.time.Year;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import retrofit2.Call;
import retrofit2.Response;

public class PortalActivity extends DisplayActivity {
    private CinemaShortcuts bouquetShortcuts;
    /**
     * Checked by every posted UI callback, so late background results are dropped instead of
     * touching views.
     */
    private boolean destroyed;
    /**
     * Starts as an empty catalog, so assignedCategories can be called before any real data is set
     * and simply yields no bouquets.
     */
    private CinemaCatalog catalog = new CinemaCatalog(Collections.emptyList(), Collections.emptyList());
    /**
     * Each executor has one thread, so plot loads, grid filters and EPG requests each run in order
     * without blocking one another.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final ExecutorService searchExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService epgExecutor = Executors.newSingleThreadExecutor();
    /**
     * A summary dialog removes itself from this list when dismissed, just before
     * updateCarouselPlayback runs.
     */
    private final List<Dialog> dialogs = new ArrayList<>();
    private CinemaFavorites favorites;
    /**
     * Handed to the adapter on each filter result, together with the selected list.
     */
    private String selectedLiveKey;
    /**
     * Captured before async work starts and compared afterwards, so a result fetched for one
     * source is never shown after a switch to another.
     */
    private String sourceKey;
    private SessionManager sourceSession;
    private StoryArchive storyArchive;

    /**
     * One-element arrays and atomics carry the grid's mutable state between this method, the
     * options menu and the lambdas. Every call bumps the sequence, cancels the pending search and
     * submits a new one. Only the result whose request number still equals the sequence reaches
     * the adapter, so quick typing applies just the last query.
     */
    private void filterCatalog(EditText search, int[] sort, AtomicInteger sequence, boolean[] filtering,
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
    private void showCatalogOptions(CinemaCatalog.Category current, int[] lang, boolean[] favorite,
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
        var plotLoadingTemplate = new AtomicReference<Future<?>>();
        // Started before the dismiss listener is set, so the listener can cancel the returned
        // call.
        var epgRequest = liveProgramme(item, plot, dialog);
        // Dismissal cancels the EPG call, the metadata load and the plot task, then removes the
        // dialog and updates carousel playback.
        dialog.setOnDismissListener(closed -> {
            if (epgRequest != null) epgRequest.cancel();
            metadataLoader.cancel();
            var request = plotLoadingTemplate.getAndSet(null);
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
        plotLoadingTemplate.set(executor.submit(() -> {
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

}
