/*
 * Runs the cinema portal screen. showDetails builds a details sheet entirely in code for one
 * catalog item and wires its buttons to playback, film preparation, the user's list and closing.
 * Its plot and metadata are filled in stages: the editorial sheet first, then a local archive
 * text, then provider metadata loaded on a single background thread, and each late result is
 * dropped if the dialog closed or the source changed. play picks between a resume entry, the
 * series screen and the player, and every launch passes through startContent so only one opens.
 * onSaveInstanceState stores page, carousel, scroll, row, search and pending export state for
 * recreation.
 */
package fr.dalroza.tv.ui.portal;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.google.android.material.button.MaterialButton;

import fr.dalroza.tv.Antenne;
import fr.dalroza.tv.R;
import fr.dalroza.tv.Style;
import fr.dalroza.tv.data.local.SessionManager;
import fr.dalroza.tv.data.repository.EditorialCatalog;
import fr.dalroza.tv.data.repository.ProviderMetadata;
import fr.dalroza.tv.data.repository.ProviderMetadataRepository;
import fr.dalroza.tv.data.repository.StoryArchive;
import fr.dalroza.tv.databinding.ActivityPortalBinding;
import fr.dalroza.tv.ui.common.DisplayActivity;
import fr.dalroza.tv.ui.common.TelevisionFocus;
import fr.dalroza.tv.ui.player.FilmPreparation;
import fr.dalroza.tv.ui.player.PlayerActivity;
import fr.dalroza.tv.ui.portal.cinema.CinemaFavorites;
import fr.dalroza.tv.ui.portal.cinema.CinemaItem;
import fr.dalroza.tv.ui.portal.cinema.CinemaRowsAdapter;
import fr.dalroza.tv.ui.portal.cinema.CinemaUi;
import fr.dalroza.tv.ui.portal.cinema.HeroCarouselState;
import fr.dalroza.tv.ui.tv.TvLayout;
import fr.dalroza.tv.utils.PlaybackStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.ResponseBody;
import retrofit2.Call;

public class PortalActivity extends DisplayActivity {
    /**
     * A single thread, so the metadata loads submitted from showDetails run one at a time in
     * submission order; a shut-down executor makes showDetails skip the load.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Open dialogs; each details dialog removes itself from this list when dismissed.
     */
    private final List<Dialog> dialogs = new ArrayList<>();
    private ActivityPortalBinding binding;
    private CinemaFavorites favorites;
    private StoryArchive storyArchive;
    private String sourceKey;
    /**
     * Name of the visible page, also used as the key into pageScrolls.
     */
    private String page = "HOME";
    private final HeroCarouselState carousel = new HeroCarouselState();
    /**
     * Vertical scroll offset of the home scroll view, per page name.
     */
    private final Map<String, Integer> pageScrolls = new HashMap<>();
    private CinemaRowsAdapter rows;
    private boolean exportAfterRefresh;
    private String pendingBouquet;
    private String pendingBouquetName;
    private String selectedLiveKey;
    /**
     * The film preparation in progress, if any; a dialog compares it by identity with its own
     * preparation to tell whether that preparation is still current.
     */
    private FilmPreparation preparingFilm;
    /**
     * Resets the "Préparer" button label of whichever dialog started the current preparation; set
     * and cleared together with preparingFilm.
     */
    private Runnable cancelFilmPreparation;
    private boolean destroyed;
    /**
     * Volatile, so a write is visible to any thread that reads it.
     */
    private volatile boolean foreground;
    private SessionManager sourceSession;
    /**
     * The details dialog currently open; its dismiss listener clears it only if it still points at
     * that dialog.
     */
    private Dialog activeDetails;
    /**
     * Set by startContent; while true, showDetails and startContent both return early, so repeated
     * taps cannot open a second screen or a sheet over a launch.
     */
    private boolean openingContent;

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

}
