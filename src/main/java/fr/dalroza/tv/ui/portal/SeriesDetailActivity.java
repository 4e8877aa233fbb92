/*
 * Shows one series as a list of episodes grouped under season headers, with a header of artwork,
 * metadata and plot, a season picker, search and watch-state filters, a resume button, and
 * playback of the chosen episode. onCreate reads the intent, works out the source scope and asks
 * SeriesDetailViewModel to load. Its metadata and rows then come back through observers into
 * renderMetadata and updateSeasonRows. Those rows are kept whole in episodeRows, and
 * renderEpisodeRows filters them into visibleEpisodes for RowAdapter. Watched and progress state,
 * resume and mark actions all check that episodeScope still equals the scope key of the current
 * session. Season, query, filter and season order survive recreation through the saved instance
 * state.
 */
package fr.dalroza.tv.ui.portal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import fr.dalroza.tv.R;
import fr.dalroza.tv.data.local.SessionManager;
import fr.dalroza.tv.data.repository.EditorialCatalog;
import fr.dalroza.tv.data.repository.ProviderMetadata;
import fr.dalroza.tv.databinding.ActivitySeriesDetailBinding;
import fr.dalroza.tv.ui.common.DisplayActivity;
import fr.dalroza.tv.ui.common.TelevisionFocus;
import fr.dalroza.tv.ui.common.TvConfirmKey;
import fr.dalroza.tv.ui.common.TvPanel;
import fr.dalroza.tv.ui.player.PlayerActivity;
import fr.dalroza.tv.ui.portal.cinema.CinemaItem;
import fr.dalroza.tv.ui.portal.cinema.CinemaUi;
import fr.dalroza.tv.ui.portal.cinema.EpisodeWatchedStore;
import fr.dalroza.tv.utils.PlaybackStore;
import fr.dalroza.tv.utils.SourceScope;

import java.util.Locale;

public class SeriesDetailActivity extends DisplayActivity {
    /**
     * Intent extra keys read by onCreate; resumeSeries reads the series id from the intent again,
     * so it must stay under EXTRA_SERIES_ID for the whole life of the activity.
     */
    public static final String EXTRA_SERIES_ID = "seriesId";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_IMAGE = "seriesImage";
    public static final String EXTRA_SOURCE_SCOPE = "sourceScope";

    private ActivitySeriesDetailBinding binding;
    /**
     * Null means all seasons. updateSeasonRows clears it when loaded rows no longer contain that
     * season.
     */
    private Integer selectedSeason;
    private static final String STATE_SEASON = "selectedSeason";
    private RowAdapter episodeAdapter;
    /**
     * Recomputed by refreshResumeButton each time; null hides the resume button.
     */
    private SeriesDetailViewModel.Row resumeEpisode;
    /**
     * Created lazily by episodeSession if it is not set yet.
     */
    private SessionManager sourceSession;
    private String episodeQuery = "";
    /**
     * Index into the filter labels of showEpisodeTools: 0 all, 1 to watch, 2 watched, 3 in
     * progress. Codes 1 to 3 match the values returned by episodeStatus.
     */
    private int episodeFilter = 0;
    /**
     * Filtered rows last given to the adapter. revealFirstUnseen searches it for the row to scroll
     * to.
     */
    private java.util.List<SeriesDetailViewModel.Row> visibleEpisodes = new java.util.ArrayList<>();
    /**
     * Full copy of the view model rows, season header rows included; every filter starts from this
     * list.
     */
    private java.util.List<SeriesDetailViewModel.Row> episodeRows = new java.util.ArrayList<>();
    /**
     * Source key the screen was opened for. Empty disables watch state, the resume button and the
     * episode tools.
     */
    private String episodeScope = "";
    private String artwork = "";
    private String displayTitle = "";
    /**
     * Never null: renderMetadata maps null to EMPTY.
     */
    private ProviderMetadata currentMetadata = ProviderMetadata.EMPTY;
    /**
     * Set by configureHeader; when true, renderMetadata hides the metadata and plot text.
     */
    private boolean compactHeader;
    private boolean latestSeasonFirst;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivitySeriesDetailBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        TvPanel.padContent(this, binding.getRoot());
        TelevisionFocus.install(getWindow());
        // Runs before the first updateSeasonRows and renderEpisodeRows, so the restored season,
        // query and filter apply to the first list drawn.
        restoreSeason(savedInstanceState);
        binding.btnSeason.setOnClickListener(v -> chooseSeason());
        binding.btnEpisodeFilters.setOnClickListener(v -> showEpisodeTools());
        binding.btnSeriesResume.setOnClickListener(v -> resumeSeries());

        setSupportActionBar(binding.toolbarSeries);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        binding.toolbarSeries.setNavigationOnClickListener(v -> finish());

        String seriesId = getIntent().getStringExtra(EXTRA_SERIES_ID);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        // A missing or empty title falls back to "Série", both here and in displayTitle below.
        binding.toolbarSeries.setTitle(title == null || title.isEmpty() ? "Série" : title);
        String image = getIntent().getStringExtra(EXTRA_IMAGE);
        artwork = image == null ? "" : image;
        displayTitle = title == null || title.isEmpty() ? "Série" : title;
        binding.tvSeriesTitle.setText(displayTitle);
        // Must run before renderMetadata, which reads compactHeader to decide whether the text
        // views show.
        configureHeader();
        // Draws the placeholder header at once; the real metadata arrives later through the
        // observer. episodeAdapter is still null at this point, which renderMetadata allows for.
        renderMetadata(ProviderMetadata.EMPTY);
        binding.btnSeriesInfo.setOnClickListener(v -> showSeriesInformation());
        binding.tvSeriesPlot.setOnClickListener(v -> showSeriesInformation());
        binding.tvSeriesPlot.setContentDescription(getString(R.string.series33_plot_expand));
        sourceSession = new SessionManager(this);

        String sourceScope = getIntent().getStringExtra(EXTRA_SOURCE_SCOPE);
        // Without a scope from the caller, the scope of the logged-in session is used. If there is
        // no session it stays empty and the state features stay off.
        if ((sourceScope == null || sourceScope.isEmpty()) && sourceSession.isLoggedIn())
            sourceScope = SourceScope.key(sourceSession.getServer(), sourceSession.getUser());
        if (sourceScope == null) sourceScope = "";
        episodeScope = sourceScope;
        SeriesDetailViewModel viewModel = new ViewModelProvider(this)
                .get(SeriesDetailViewModel.class);
        // Effectively final copy for the lambdas below, because sourceScope is reassigned above.
        String playbackSource = sourceScope;
        // A plain tap plays with startFromBeginning false; the restart entry of the action sheet
        // passes true.
        episodeAdapter = new RowAdapter(row ->
                playEpisode(row, title, image, playbackSource, seriesId, false),
                row -> playEpisode(row, title, image, playbackSource, seriesId, true));
        episodeAdapter.presentation(this, sourceScope, artwork);
        binding.rvEpisodes.setLayoutManager(new LinearLayoutManager(this));
        binding.rvEpisodes.setAdapter(episodeAdapter);
        // Rows arrive later, so a restored scroll position is held back until the adapter has data
        // instead of being applied to an empty list.
        binding.rvEpisodes.getAdapter().setStateRestorationPolicy(
                RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY);
        // Starting with an empty list disables the season and filter buttons until the view model
        // delivers rows.
        updateSeasonRows(new java.util.ArrayList<>());

        viewModel.metadata.observe(this, this::renderMetadata);
        viewModel.rows.observe(this, this::updateSeasonRows);
        viewModel.loading.observe(this, loading -> binding.progressSeries.setVisibility(
                Boolean.TRUE.equals(loading) ? android.view.View.VISIBLE : android.view.View.GONE));
        // Before any rows exist the error replaces the empty-state text; once rows are shown it is
        // only toasted, so the list stays visible.
        viewModel.error.observe(this, message -> {
            if (message == null || message.isEmpty()) return;
            if (episodeRows.isEmpty()) {
                binding.tvEmpty.setText(message);
                binding.tvEmpty.setVisibility(android.view.View.VISIBLE);
            } else {
                android.widget.Toast.makeText(this, message,
                        android.widget.Toast.LENGTH_LONG).show();
            }
        });

        SessionManager session = new SessionManager(this);
        // Three outcomes: no series id, a secure logged-in session, or no usable session. Only the
        // second one loads anything.
        if (seriesId == null || seriesId.isEmpty()) {
            binding.progressSeries.setVisibility(android.view.View.GONE);
            binding.tvEmpty.setText("Série introuvable");
            binding.tvEmpty.setVisibility(android.view.View.VISIBLE);
        } else if (session.isSecure() && session.isLoggedIn()) {
            // If the caller's scope names another server and user than the current session,
            // nothing is requested, so one source's series is not fetched with another's
            // credentials.
            if (!sourceScope.isEmpty()
                    && !sourceScope.equals(SourceScope.key(
                    session.getServer(), session.getUser()))) {
                binding.progressSeries.setVisibility(android.view.View.GONE);
                binding.tvEmpty.setText("Session indisponible");
                binding.tvEmpty.setVisibility(android.view.View.VISIBLE);
                return;
            }
            // Results come back through the metadata, rows, loading and error observers registered
            // above.
            viewModel.open(seriesId, session.getServer(), session.getUser(), session.getPass());
        } else {
            binding.progressSeries.setVisibility(android.view.View.GONE);
            binding.tvEmpty.setText("Session indisponible");
            binding.tvEmpty.setVisibility(android.view.View.VISIBLE);
        }
    }

    private SessionManager episodeSession() {
        if (sourceSession == null) sourceSession = new SessionManager(this);
        return sourceSession;
    }

    /**
     * True only when the screen's scope is non-empty and equals the key of the live session. An
     * empty scope, a logout or a switched account all make it false.
     */
    private boolean isCurrentEpisodeSource() {
        SessionManager session = episodeSession();
        return !episodeScope.isEmpty() && session.isLoggedIn()
                && episodeScope.equals(SourceScope.key(session.getServer(), session.getUser()));
    }

    /**
     * First asks SeriesResumeSelection for a candidate. A non-null result from nextAfterCompletion
     * replaces it and turns the label into the next-episode text. For example, with a next row of
     * season 2 number 3, the button reads the next-episode string followed by " · S02E03".
     */
    private void refreshResumeButton() {
        if (binding == null) return;
        resumeEpisode = null;
        SeriesDetailViewModel.Row next = null;
        if (isCurrentEpisodeSource()) {
            resumeEpisode = SeriesResumeSelection.select(this, episodeScope, episodeRows);
            next = SeriesResumeSelection.nextAfterCompletion(
                    this, episodeScope, episodeRows, resumeEpisode);
        }
        if (next != null) resumeEpisode = next;
        binding.btnSeriesResume.setVisibility(resumeEpisode == null
                ? android.view.View.GONE : android.view.View.VISIBLE);
        if (resumeEpisode != null) {
            String action = getString(next == null
                    ? R.string.series33_resume : R.string.player30_next_episode);
            // With empty series and episode titles, playbackTitle returns only the code, for
            // example "S02E03".
            String episode = playbackTitle("", resumeEpisode.season,
                    resumeEpisode.number, "");
            binding.btnSeriesResume.setText(next == null ? action : action + " · " + episode);
            binding.btnSeriesResume.setContentDescription(action + " : "
                    + playbackTitle(
                    displayTitle, resumeEpisode.season,
                    resumeEpisode.number, resumeEpisode.label));
        }
    }

    /**
     * Recomputes first, so progress saved since the last refresh picks the episode. The series id
     * is read from the intent again.
     */
    private void resumeSeries() {
        refreshResumeButton();
        if (resumeEpisode == null) return;
        playEpisode(resumeEpisode, displayTitle, artwork, episodeScope,
                getIntent().getStringExtra(EXTRA_SERIES_ID), false);
    }

    /**
     * The live session must still match the scope captured when the adapter was built, and the row
     * must have a stream URL; otherwise a toast is shown and nothing starts.
     */
    private void playEpisode(SeriesDetailViewModel.Row row, String seriesTitle, String image,
                             String sourceScope, String seriesId, boolean startFromBeginning) {
        SessionManager session = episodeSession();
        if (!session.isLoggedIn()
                || !sourceScope.equals(SourceScope.key(session.getServer(), session.getUser()))) {
            android.widget.Toast.makeText(this, "Session indisponible",
                    android.widget.Toast.LENGTH_SHORT).show();
        } else if (row.url == null || row.url.isEmpty()) {
            android.widget.Toast.makeText(this, "Épisode sans flux",
                    android.widget.Toast.LENGTH_SHORT).show();
        } else startActivity(episodePlaybackIntent(
                this, row, seriesTitle, image, sourceScope, seriesId)
                .putExtra("startFromBeginning", startFromBeginning));
    }

    /**
     * Builds "series — SxxEyy — episode", dropping parts that are empty. Example: ("Lost", 1, 2,
     * "Épisode 2 — Pilot") strips the generated prefix to "Pilot" and gives "Lost — S01E02 —
     * Pilot". With the title "Épisode 2" the result is "Lost — S01E02".
     */
    public static String playbackTitle(String seriesTitle, int season, int number, String episodeTitle) {
        String series = seriesTitle == null ? "" : seriesTitle.trim();
        String episode = episodeTitle == null ? "" : episodeTitle.trim();
        String lazyTitle = "Épisode " + number;
        // Generated labels only repeat the number, so they are removed; the +3 skips the space,
        // dash and space after the prefix.
        if (number > 0 && episode.equals(lazyTitle)) episode = "";
        else if (number > 0 && episode.startsWith(lazyTitle + " — "))
            episode = episode.substring(lazyTitle.length() + 3);
        // Locale.ROOT keeps ASCII digits on any device locale. A negative season becomes 0, and
        // number 0 or below gives no code at all.
        String code = number > 0 ? String.format(Locale.ROOT, "S%02dE%02d",
                Math.max(0, season), number) : "";
        String codeText = series + (series.isEmpty() || code.isEmpty() ? "" : " — ") + code;
        // "Épisode" is appended only when both the code part and the episode title came out empty.
        return codeText + (codeText.isEmpty() || episode.isEmpty() ? "" : " — ") + episode
                + (codeText.isEmpty() && episode.isEmpty() ? "Épisode" : "");
    }

    static android.content.Intent episodePlaybackIntent(android.content.Context context,
            SeriesDetailViewModel.Row row, String seriesTitle, String image, String sourceScope) {
        return episodePlaybackIntent(context, row, seriesTitle, image, sourceScope, null);
    }

    /**
     * The mediaId "episode:" + id is the same key this file uses for PlaybackStore and status
     * lookups. The image prefers the episode's own image, then the series image, and is never
     * null.
     */
    static android.content.Intent episodePlaybackIntent(android.content.Context context,
            SeriesDetailViewModel.Row row, String seriesTitle, String image, String sourceScope,
            String seriesId) {
        return new android.content.Intent(context, PlayerActivity.class)
                .putExtra("seriesId", seriesId)
                .putExtra("seriesTitle", seriesTitle)
                .putExtra("seriesImage", image == null ? "" : image)
                .putExtra("url", row.url)
                .putExtra("title", playbackTitle(
                        seriesTitle, row.season, row.number, row.label))
                .putExtra("mediaId", "episode:" + row.id)
                .putExtra("mediaType", "EPISODE")
                .putExtra("image",
                        row.image != null && !row.image.isEmpty()
                                ? row.image : image == null ? "" : image)
                .putExtra("live", false)
                .putExtra("sourceScope", sourceScope);
    }

    /**
     * On phones the header is compact in landscape or above 1.3 font scale. The TV edition
     * replaces that result, so there only a screen height under 380dp or a large font make it
     * compact. The artwork is 64dp when compact, otherwise 156dp on TV and 140dp elsewhere.
     */
    private void configureHeader() {
        android.content.res.Configuration config = getResources().getConfiguration();
        compactHeader = config.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
                || config.fontScale > 1.3f;
        boolean tv = getResources().getBoolean(R.bool.television_edition);
        if (tv) compactHeader = config.screenHeightDp < 380 || config.fontScale > 1.3f;
        binding.seriesArtwork.getLayoutParams().height = CinemaUi.dp(this,
                compactHeader ? 64 : tv ? 156 : 140);
        binding.tvSeriesTitle.setMaxLines(compactHeader ? 1 : 2);
        if (compactHeader) binding.tvSeriesTitle.setPadding(CinemaUi.dp(this, 8),
                CinemaUi.dp(this, 4), CinemaUi.dp(this, 48), CinemaUi.dp(this, 4));
    }

    /**
     * A sheet from EditorialCatalog, matched on the display title and the "editorialYear" extra,
     * wins over the provider. Otherwise the provider synopsis is passed through Html.fromHtml,
     * which strips its markup.
     */
    private String seriesPlot(ProviderMetadata metadata) {
        CinemaItem conventionalItem = new CinemaItem(
                "SERIES", "", displayTitle, null,
                getIntent().getStringExtra("editorialYear"),
                "", null);
        EditorialCatalog.Sheet sheet = EditorialCatalog.get(this).find(conventionalItem);
        return sheet != null ? sheet.plot
                : android.text.Html.fromHtml(metadata.synopsis,
                android.text.Html.FROM_HTML_MODE_LEGACY).toString();
    }

    /**
     * Joins summary and plot with a blank line only when both are non-empty, and falls back to the
     * no-details string when both are empty.
     */
    private void showSeriesInformation() {
        String summary = currentMetadata.summary();
        String plot = seriesPlot(currentMetadata);
        String text = summary + (summary.isEmpty() || plot.isEmpty() ? "" : "\n\n") + plot;
        if (text.isEmpty()) text = getString(R.string.series33_no_details);
        TvPanel.markDialog(new AlertDialog.Builder(this).setTitle(displayTitle)
                .setMessage(text).setPositiveButton(android.R.string.ok, null).show());
    }

    /**
     * Called once with EMPTY from onCreate, then by the metadata observer. A provider image
     * replaces the intent artwork. Glide gets null for an empty URL, so the generated artwork
     * shows as placeholder and error.
     */
    private void renderMetadata(ProviderMetadata metadata) {
        if (binding == null) return;
        currentMetadata = metadata == null ? ProviderMetadata.EMPTY : metadata;
        String image = currentMetadata.image.isEmpty() ? artwork : currentMetadata.image;
        CinemaItem item = new CinemaItem("SERIES", "series", displayTitle, image, null, "", null);
        Glide.with(this).load(image.isEmpty() ? null : image)
                .placeholder(CinemaUi.artwork(this, item))
                .error(CinemaUi.artwork(this, item)).into(binding.imgSeries);
        binding.tvSeriesMetadata.setText(currentMetadata.summary());
        binding.tvSeriesMetadata.setVisibility(compactHeader || currentMetadata.summary().isEmpty()
                ? android.view.View.GONE : android.view.View.VISIBLE);
        String plot = seriesPlot(currentMetadata);
        binding.tvSeriesPlot.setText(plot);
        binding.tvSeriesPlot.setVisibility(compactHeader || plot.isEmpty()
                ? android.view.View.GONE : android.view.View.VISIBLE);
        // Passes the chosen image to the adapter as the fallback for episodes that have no image;
        // the adapter does not exist yet during the first call.
        if (episodeAdapter != null) episodeAdapter.presentation(this, episodeScope, image);
    }

    /**
     * Coming back from the player, the adapter reloads saved durations. The list is filtered again
     * only when a status filter is active, since status may have changed.
     */
    @Override protected void onResume() {
        super.onResume();
        if (episodeAdapter != null) {
            episodeAdapter.refreshProgress(this);
            if (episodeFilter != 0) renderEpisodeRows();
        }
        refreshResumeButton();
    }

    /**
     * The list is copied, so later view model updates cannot change episodeRows in place.
     */
    private void updateSeasonRows(java.util.List<SeriesDetailViewModel.Row> rows) {
        episodeRows = rows == null ? new java.util.ArrayList<>()
                : new java.util.ArrayList<>(rows);
        java.util.List<Integer> seasons = SeriesDetailViewModel.availableSeasons(episodeRows);
        // Checked only when seasons exist. The empty list from onCreate therefore keeps a restored
        // season until the real rows arrive.
        if (!seasons.isEmpty() && selectedSeason != null
                && !seasons.contains(selectedSeason)) selectedSeason = null;
        renderEpisodeRows();
        binding.btnSeason.setText(selectedSeason == null
                ? getString(R.string.seasons30_all)
                : getString(R.string.seasons30_season, selectedSeason));
        // Lets accessibility services read the current season choice as the button's state.
        ViewCompat.setStateDescription(binding.btnSeason, binding.btnSeason.getText());
        binding.btnSeason.setEnabled(!seasons.isEmpty());
        binding.btnEpisodeFilters.setEnabled(!seasons.isEmpty());
        refreshResumeButton();
    }

    // Maps an episode id to its state: 1 = to watch, 2 = watched, 3 = in progress.
    private java.util.function.ToIntFunction<String> episodeStatus() {
        // When the scope is not current, every episode counts as to watch.
        if (!isCurrentEpisodeSource()) return id -> 1;
        EpisodeWatchedStore watched = new EpisodeWatchedStore(this, episodeScope);
        java.util.Set<String> progress = new java.util.HashSet<>();
        // Card ids are compared with "episode:" + id below, so only cards stored under that key
        // form count as in progress.
        for (PlaybackStore.Card item : PlaybackStore.cards(this, episodeScope))
            if (item.position > 0) progress.add(item.id);
        return id -> {
            String type = "episode:" + id;
            // A watched mark or a completion time wins over a saved position, so an episode with
            // both counts as 2, not 3.
            if (watched.isWatched(id) || PlaybackStore.completedAt(
                    this, episodeScope, type) > 0) return 2;
            return progress.contains(type) ? 3 : 1;
        };
    }

    /**
     * Status is computed only for filters 1 to 3. With "Tous" no store is read and every row is
     * passed as status 1.
     */
    private void renderEpisodeRows() {
        if (binding == null) return;
        java.util.function.ToIntFunction<String> status = episodeFilter == 0
                ? id -> 1 : episodeStatus();
        visibleEpisodes = SeriesEpisodeQuery.select(episodeRows, selectedSeason,
                episodeQuery, episodeFilter, latestSeasonFirst, status);
        if (episodeAdapter != null) episodeAdapter.setRows(visibleEpisodes);
        boolean empty = visibleEpisodes.isEmpty();
        // The text is only replaced when rows exist. With no rows, an error or "Série introuvable"
        // set earlier stays on screen.
        if (!episodeRows.isEmpty()) binding.tvEmpty.setText(empty
                ? "Aucun épisode ne correspond aux filtres."
                : getString(R.string.series33_no_details));
        binding.tvEmpty.setVisibility(empty ? android.view.View.VISIBLE : android.view.View.GONE);
    }

    /**
     * Does nothing until rows are loaded and the scope is current. Each callback checks the scope
     * again because the session can change while the sheet is open.
     */
    private void showEpisodeTools() {
        if (episodeRows.isEmpty() || !isCurrentEpisodeSource()) return;
        // Order must match the status codes from episodeStatus: index 1 to watch, 2 watched, 3 in
        // progress.
        String[] filters = {"Tous", "À voir", "Déjà vus", "En cours"};
        new fr.dalroza.tv.ui.common.UiActionSheet(this, "Épisodes", new String[]{
                episodeQuery.isEmpty()
                        ? "Rechercher un épisode" : "Recherche · " + episodeQuery,
                "État · " + filters[episodeFilter],
                latestSeasonFirst ? "Saisons · récentes d’abord"
                        : "Saisons · anciennes d’abord",
                "Aller au premier épisode à voir"}, null, -1, (d, which) -> {
            if (!isCurrentEpisodeSource()) return;
            if (which == 0) showEpisodeSearch();
            else if (which == 1) new fr.dalroza.tv.ui.common.UiActionSheet(
                    this, "État des épisodes", filters, null, episodeFilter,
                    (ignored, index) -> {
                        if (!isCurrentEpisodeSource()) return;
                        episodeFilter = index;
                        renderEpisodeRows();
                        binding.rvEpisodes.scrollToPosition(0);
                    }).show();
            else if (which == 2) {
                // Flips the season order and returns to the top, because positions in the list
                // change.
                latestSeasonFirst = !latestSeasonFirst;
                renderEpisodeRows();
                binding.rvEpisodes.scrollToPosition(0);
            } else if (which == 3) revealFirstUnseen();
        }).show();
    }

    /**
     * The field starts with the current query; "Effacer" applies an empty query, which removes the
     * search.
     */
    private void showEpisodeSearch() {
        android.widget.EditText input = new android.widget.EditText(this);
        input.setSingleLine(true);
        input.setHint("Titre ou S01E02");
        input.setContentDescription("Rechercher un épisode");
        input.setText(episodeQuery);
        TvPanel.markDialog(new AlertDialog.Builder(this).setTitle("Rechercher un épisode")
                .setView(input).setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton("Effacer", (d, id) -> applyEpisodeSearch(""))
                .setPositiveButton("Rechercher", (d, id) ->
                        applyEpisodeSearch(input.getText().toString())).show());
    }

    /**
     * Trimmed, so a query of only spaces acts as no query.
     */
    private void applyEpisodeSearch(String query) {
        if (!isCurrentEpisodeSource()) return;
        episodeQuery = query.trim();
        renderEpisodeRows();
        binding.rvEpisodes.scrollToPosition(0);
    }

    /**
     * Selects the row's season, switches the filter to to-watch and clears the search. The list is
     * rebuilt through updateSeasonRows, which also refreshes the season button and the resume
     * button.
     */
    private void revealFirstUnseen() {
        SeriesDetailViewModel.Row row = SeriesEpisodeQuery.firstUnseen(
                episodeRows, episodeStatus());
        if (row == null) {
            android.widget.Toast.makeText(this,
                    "Tous les épisodes disponibles sont vus.",
                    android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        selectedSeason = row.season;
        episodeFilter = 1;
        episodeQuery = "";
        updateSeasonRows(episodeRows);
        for (int i = 0; i < visibleEpisodes.size(); i++) {
            // Compared by reference, so the row is found only when the filtered list holds the
            // same Row instance.
            if (visibleEpisodes.get(i) != row) continue;
            binding.rvEpisodes.scrollToPosition(i);
            int position = i;
            // On TV, focus waits one pre-draw so the scrolled-to holder exists. If it is still
            // absent, focus is simply not moved.
            if (TvPanel.enabled(this)) androidx.core.view.OneShotPreDrawListener.add(
                    binding.rvEpisodes, () -> {
                        androidx.recyclerview.widget.RecyclerView.ViewHolder holder =
                                binding.rvEpisodes.findViewHolderForAdapterPosition(position);
                        if (holder != null && isCurrentEpisodeSource())
                            holder.itemView.requestFocus();
                    });
            break;
        }
    }

    /**
     * Entry 0 is all seasons. Counts skip header rows, and the labels follow latestSeasonFirst, so
     * the dialog order matches the list.
     */
    private void chooseSeason() {
        java.util.List<Integer> seasons = SeriesDetailViewModel.availableSeasons(episodeRows);
        if (seasons.isEmpty()) return;
        String[] labels = new String[seasons.size() + 1];
        labels[0] = getString(R.string.seasons30_all);
        java.util.Map<Integer, Integer> counts = new java.util.HashMap<>();
        for (SeriesDetailViewModel.Row row : episodeRows)
            if (!row.header) counts.merge(row.season, 1, Integer::sum);
        if (latestSeasonFirst) java.util.Collections.reverse(seasons);
        for (int i = 0; i < seasons.size(); i++) {
            int season = seasons.get(i);
            int count = counts.getOrDefault(season, 0);
            labels[i + 1] = getString(R.string.seasons30_season, season)
                    + " · " + count + (count == 1 ? " épisode" : " épisodes");
        }
        // Example: seasons [1,2,3] shown reversed as [3,2,1] with season 2 selected gives 2. A
        // season not found gives indexOf -1, so the check lands on 0 ("all").
        int checked = selectedSeason == null ? 0 : seasons.indexOf(selectedSeason) + 1;
        TvPanel.markDialog(new AlertDialog.Builder(this).setTitle(R.string.seasons30_choose)
                .setSingleChoiceItems(labels, Math.max(0, checked), (dialog, which) -> {
                    // Maps back through the same possibly reversed list, so which equals 1 means
                    // the first season shown, not season 1.
                    selectedSeason = which == 0 ? null : seasons.get(which - 1);
                    updateSeasonRows(episodeRows);
                    binding.rvEpisodes.scrollToPosition(0);
                    dialog.dismiss();
                }).setNegativeButton(android.R.string.cancel, null).show());
    }

    private void restoreSeason(Bundle state) {
        // containsKey is needed because getInt returns 0 for a missing key, which would pick
        // season 0 instead of all seasons.
        selectedSeason = state != null && state.containsKey(STATE_SEASON)
                ? state.getInt(STATE_SEASON) : null;
        if (state != null) {
            episodeQuery = state.getString("episode_query", "");
            // Clamped to 0 to 3, so filters[episodeFilter] in showEpisodeTools stays in bounds
            // even with bad saved state.
            episodeFilter = Math.max(0, Math.min(3, state.getInt("episode_filter")));
            latestSeasonFirst = state.getBoolean("latest_season_first");
        }
    }

    private void saveSeason(Bundle state) {
        state.putString("episode_query", episodeQuery);
        state.putInt("episode_filter", episodeFilter);
        state.putBoolean("latest_season_first", latestSeasonFirst);
        // The key is removed for null, so restoreSeason reads it back as all seasons.
        if (selectedSeason == null) state.remove(STATE_SEASON);
        else state.putInt(STATE_SEASON, selectedSeason);
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        saveSeason(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Two row kinds: season headers only show their label, while episode rows show artwork, plot,
     * progress and an actions button. savedDurations maps the "episode:" key to the duration
     * stored with playback.
     */
    static final class RowAdapter extends RecyclerView.Adapter<RowAdapter.Holder> {
        interface OnEpisodeClick { void onClick(SeriesDetailViewModel.Row row); }
        static final class Holder extends RecyclerView.ViewHolder {
            final TextView label, status, meta, plot;
            final ImageView image;
            final ProgressBar progress; final ImageButton more;
            /**
             * boundId is the episode the confirm key last served. When a recycled holder gets
             * another episode, a pending confirm is cancelled.
             */
            TvConfirmKey confirmKey; String boundId;
            Holder(@NonNull View v) { super(v);
                label = v.findViewById(R.id.textRowLabel); image = v.findViewById(R.id.imgEpisode);
                meta = v.findViewById(R.id.tvEpisodeMeta);
                status = v.findViewById(R.id.tvEpisodeStatus);
                plot = v.findViewById(R.id.tvEpisodePlot);
                progress = v.findViewById(R.id.progressEpisode);
                more = v.findViewById(R.id.btnEpisodeMore);
            }
        }
        private java.util.List<SeriesDetailViewModel.Row> rows = new java.util.ArrayList<>();
        private String scope = "", seriesImage = "";
        private final java.util.Map<String, Long> savedDurations = new java.util.HashMap<>();
        private final OnEpisodeClick listener;
        private final OnEpisodeClick restartListener;
        /**
         * With no restart listener the action list has no restart entry, and the watched toggle
         * moves to index 1.
         */
        RowAdapter(OnEpisodeClick l) { this(l, null); }
        RowAdapter(OnEpisodeClick l, OnEpisodeClick restart) {
            listener = l; restartListener = restart; }
        /**
         * Sets the scope and the fallback series image, then reloads durations and rebinds
         * everything.
         */
        void presentation(android.content.Context context, String sourceScope, String image) {
            scope = sourceScope == null ? "" : sourceScope;
            seriesImage = image == null ? "" : image;
            refreshProgress(context);
        }
        /**
         * Clears before reloading, so durations of cards no longer stored do not linger; only
         * positive durations are kept.
         */
        void refreshProgress(android.content.Context context) {
            savedDurations.clear();
            for (PlaybackStore.Card item : PlaybackStore.cards(context, scope))
                if (item.duration > 0) savedDurations.put(item.id, item.duration);
            notifyDataSetChanged();
        }
        /**
         * The first entry reads resume, watch again or watch, depending on saved position and
         * completion. The entry indexes are start 0, then restart if present, then the watched
         * toggle at watchedIndex.
         */
        private void showActions(android.content.Context context,
                                 SeriesDetailViewModel.Row row) {
            String type = "episode:" + row.id;
            long position = PlaybackStore.position(context, scope, type, row.url);
            boolean completed = PlaybackStore.completedAt(context, scope, type) > 0;
            String start = position > 0 ? context.getString(R.string.series33_resume)
                    : completed ? "Revoir" : context.getString(R.string.series33_watch);
            EpisodeWatchedStore watched = new EpisodeWatchedStore(context, scope);
            boolean isWatched = completed || watched.isWatched(row.id);
            java.util.List<String> items = new java.util.ArrayList<>();
            items.add(start);
            if (restartListener != null) items.add(context.getString(R.string.series33_restart));
            int watchedIndex = items.size();
            items.add(context.getString(isWatched ? R.string.library38_mark_unwatched
                    : R.string.library38_mark_watched));
            TvPanel.markDialog(new AlertDialog.Builder(context)
                    .setTitle(row.label)
                    .setItems(items.toArray(new String[0]), (dialog, which) -> {
                        if (which == watchedIndex) {
                            SessionManager session = new SessionManager(context);
                            if (!session.isLoggedIn() || !scope.equals(SourceScope.key(
                                    session.getServer(), session.getUser()))) {
                                android.widget.Toast.makeText(context,
                                        "Cette source n’est plus active.",
                                        android.widget.Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Completion is cleared too. Otherwise completedAt would keep showing
                            // the episode as seen after it is marked unwatched.
                            watched.setWatched(row.id, !isWatched);
                            if (completed)
                                PlaybackStore.clearCompletion(context, scope, type);
                            // With an active status filter, the row may now leave or join the
                            // list, so the whole list is filtered again. Otherwise only the
                            // matching episode row is rebound.
                            if (context instanceof SeriesDetailActivity) {
                                SeriesDetailActivity host = (SeriesDetailActivity) context;
                                host.refreshResumeButton();
                                if (host.episodeFilter != 0) {
                                    host.renderEpisodeRows();
                                    return;
                                }
                            }
                            for (int i = 0; i < rows.size(); i++) {
                                SeriesDetailViewModel.Row item = rows.get(i);
                                if (!item.header && java.util.Objects.equals(item.id, row.id)) {
                                    notifyItemChanged(i);
                                    break;
                                }
                            }
                        } else if (which == 1 && restartListener != null)
                            restartListener.onClick(row);
                        else if (listener != null) listener.onClick(row);
                    }).setNegativeButton(android.R.string.cancel, null).show());
        }
        /**
         * Keeps the given list itself rather than a copy, so the activity's visibleEpisodes and
         * this adapter share one list.
         */
        void setRows(java.util.List<SeriesDetailViewModel.Row> data) { rows = data == null ? new java.util.ArrayList<>() : data; notifyDataSetChanged(); }
        @Override public int getItemViewType(int position) {
            return rows.get(position).header ? TYPE_HEADER : TYPE_EPISODE;
        }
        private static final int TYPE_HEADER = 0, TYPE_EPISODE = 1;
        /**
         * Only layouts with an actions button get TV key handling: the confirm key is tried first,
         * D-pad right moves focus to the button, and D-pad left on the button returns it to the
         * row.
         */
        @NonNull @Override public Holder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
            android.view.View view = LayoutInflater.from(parent.getContext())
                    .inflate(type == TYPE_HEADER ? R.layout.item_season_header
                                    : R.layout.item_episode, parent, false);
            Holder holder = new Holder(view);
            if (holder.more != null && fr.dalroza.tv.ui.common.TvPanel
                    .enabled(view.getContext())) {
                holder.confirmKey = new fr.dalroza.tv.ui.common.TvConfirmKey(view);
                view.setOnKeyListener((v, key, event) ->
                        holder.confirmKey.handle(v, key, event)
                                || (key == android.view.KeyEvent.KEYCODE_DPAD_RIGHT
                                && event.getAction() == android.view.KeyEvent.ACTION_DOWN
                                && holder.more.requestFocus()));
                holder.more.setOnKeyListener((v, key, event) ->
                        key == android.view.KeyEvent.KEYCODE_DPAD_LEFT
                                && event.getAction() == android.view.KeyEvent.ACTION_DOWN
                                && view.requestFocus());
            }
            return holder;
        }
        @Override public void onBindViewHolder(@NonNull Holder holder, int position) {
            SeriesDetailViewModel.Row row = rows.get(position); holder.label.setText(row.label);
            // Headers drop click and focus, so D-pad navigation passes over them to the episodes.
            if (row.header) {
                holder.itemView.setOnClickListener(null);
                holder.itemView.setClickable(false);
                holder.itemView.setFocusable(false);
                return;
            }
            // Only the episode layout has an image view; this separates it from other layouts.
            if (holder.image != null) {
                if (holder.confirmKey != null
                        && !java.util.Objects.equals(row.id, holder.boundId)) {
                    holder.confirmKey.cancel(holder.itemView);
                    holder.boundId = row.id;
                }
                android.content.Context context = holder.itemView.getContext();
                holder.more.setContentDescription(
                        context.getString(R.string.series33_actions, row.label));
                holder.more.setOnClickListener(v -> showActions(context, row));
                holder.itemView.setOnLongClickListener(v -> {
                    showActions(context, row);
                    return true;
                });
                // An episode without its own image uses the series image; an empty result loads
                // null, which shows the generated artwork.
                String image = row.image != null && !row.image.isEmpty() ? row.image : seriesImage;
                CinemaItem item = new CinemaItem("EPISODE", row.id, row.label, image, null, "", row.url);
                Glide.with(holder.itemView).load(image.isEmpty() ? null : image)
                        .placeholder(CinemaUi.artwork(context, item))
                        .error(CinemaUi.artwork(context, item)).into(holder.image);
                holder.plot.setText(android.text.Html.fromHtml(row.synopsis,
                        android.text.Html.FROM_HTML_MODE_LEGACY));
                holder.plot.setVisibility(row.synopsis.isEmpty()
                        ? android.view.View.GONE : android.view.View.VISIBLE);
                String type = "episode:" + row.id;
                long resumePosition = PlaybackStore.position(context, scope, type, row.url);
                // The duration saved with playback wins over the provider's durationMs.
                long duration = savedDurations.getOrDefault(type, row.durationMs);
                EpisodeWatchedStore watched = new EpisodeWatchedStore(context, scope);
                boolean seen = PlaybackStore.completedAt(context, scope, type) > 0
                        || watched.isWatched(row.id);
                String total = duration > 0 ? ProviderMetadata.durationText(duration) : "";
                String current = resumePosition > 0 ? ProviderMetadata.durationText(resumePosition) : "";
                // Position and duration give the progress text; position alone gives the position
                // text; otherwise only the total shows. A seen episode is set back to the total
                // just below.
                holder.meta.setText(resumePosition > 0
                        ? duration > 0 ? context.getString(
                        R.string.series33_progress, current, total)
                        : context.getString(R.string.series33_position, current) : total);
                boolean progress = resumePosition > 0;
                holder.status.setText(seen ? R.string.rubis_episode_seen
                        : R.string.rubis_episode_progress);
                holder.status.setVisibility(seen || progress ? android.view.View.VISIBLE
                        : android.view.View.GONE);
                if (seen) holder.meta.setText(total);
                holder.meta.setVisibility(holder.meta.length() > 0
                        ? android.view.View.VISIBLE : android.view.View.GONE);
                holder.progress.setVisibility(seen || (resumePosition > 0 && duration > 0)
                        ? android.view.View.VISIBLE : android.view.View.GONE);
                // A seen episode shows a full bar. Otherwise, for example, max 100 at 30 of 60
                // minutes gives 50. Math.min caps the bar when the position exceeds the duration.
                holder.progress.setProgress(seen ? holder.progress.getMax()
                        : duration > 0 ? (int) Math.min(holder.progress.getMax(),
                        (double) resumePosition * holder.progress.getMax() / duration) : 0);
            }
            // A tap plays through the main listener, which the activity wires to play without
            // restarting from the beginning.
            holder.itemView.setOnClickListener(v -> {
                if (!row.header && listener != null) listener.onClick(row);
            });
        }
        @Override public int getItemCount() { return rows.size(); }
    }
}
