/*
 * Builds the options menu for a portal card and works out which catalogue entry and playback key
 * the menu's actions act on. resolveInfoTarget maps a "Reprendre" card to its film or series.
 * Films are looked up at once; episodes are looked up on the single-thread executor, and the
 * result is posted back to the UI thread. showItemMenu then fills a dialog with actions. Each
 * action checks again that sourceKey still equals the source captured when the menu opened.
 * resumeMediaId supplies the key used for every PlaybackStore query. The shared state is
 * sourceKey, catalog, favorites, dialogs and the destroyed flag.
 */
package fr.dalroza.tv.ui.portal;

import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import fr.dalroza.tv.App;
import fr.dalroza.tv.R;
import fr.dalroza.tv.data.local.entity.EpisodeEntity;
import fr.dalroza.tv.databinding.ActivityPortalBinding;
import fr.dalroza.tv.ui.common.DisplayActivity;
import fr.dalroza.tv.ui.common.TvPanel;
import fr.dalroza.tv.ui.player.FilmPreparation;
import fr.dalroza.tv.ui.portal.cinema.CinemaCatalog;
import fr.dalroza.tv.ui.portal.cinema.CinemaFavorites;
import fr.dalroza.tv.ui.portal.cinema.CinemaItem;
import fr.dalroza.tv.ui.portal.cinema.CinemaUi;
import fr.dalroza.tv.utils.PlaybackStore;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public class PortalActivity extends DisplayActivity {
    private ActivityPortalBinding binding;
    /**
     * Undo hook that clearFilmPreparation runs once and then drops, together with preparingFilm.
     */
    private Runnable cancelFilmPreparation;
    /**
     * Checked before delayed work touches the UI, so a late lookup or undo does nothing once the
     * screen is gone.
     */
    private boolean destroyed;
    private CinemaFavorites favorites;
    private FilmPreparation preparingFilm;
    private String sourceKey;
    /**
     * Starts empty so lookups made before any catalogue is set find no match instead of failing on
     * null.
     */
    private CinemaCatalog catalog = new CinemaCatalog(Collections.emptyList(), Collections.emptyList());
    /**
     * Runs episode lookups one at a time, off the UI thread; once it is shut down, series
     * resolution is skipped and the caller receives null.
     */
    private final java.util.concurrent.ExecutorService executor = java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * Non-TV bottom sheets are added when built and removed in their dismiss listener.
     */
    private final List<android.app.Dialog> dialogs = new java.util.ArrayList<>();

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

}
