/*
 * Runs the portal screen's resume row, reopens saved movies and episodes, and keeps the
 * live-channel hero's programme guide current. Database lookups and guide requests run on
 * single-thread executors, and their results come back through runOnUiThread. Each callback checks
 * destroyed, the current source and, for the guide, a generation counter, so results that arrive
 * after teardown, a source change or a channel change are dropped. The guide refresh is a loop:
 * updateHeroEpg fetches, its UI callback calls updateEpgRefresh, and that posts epgRefresh, which
 * calls updateHeroEpg again, but only while epgVisible holds.
 */
package fr.dalroza.tv.ui.portal;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.Toast;
import fr.dalroza.tv.App;
import fr.dalroza.tv.R;
import fr.dalroza.tv.data.local.SessionManager;
import fr.dalroza.tv.data.local.entity.EpisodeEntity;
import fr.dalroza.tv.data.remote.XtreamApi;
import fr.dalroza.tv.data.repository.ProviderMetadataRepository;
import fr.dalroza.tv.databinding.ActivityPortalBinding;
import fr.dalroza.tv.ui.common.DisplayActivity;
import fr.dalroza.tv.ui.player.PlayerActivity;
import fr.dalroza.tv.ui.portal.cinema.CinemaCatalog;
import fr.dalroza.tv.ui.portal.cinema.CinemaItem;
import fr.dalroza.tv.ui.portal.cinema.EpgSchedule;
import fr.dalroza.tv.ui.portal.cinema.HeroCarouselState;
import fr.dalroza.tv.utils.PlaybackStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class PortalActivity extends DisplayActivity {

    /**
     * Default guide refresh interval in milliseconds. It is also the upper limit in
     * epgRefreshDelayMs and the minimum gap updateHeroEpg keeps between two fetches.
     */
    private static final long EPG_REFRESH_MS = 60_000;

    private ActivityPortalBinding binding;
    private CinemaCatalog catalog = new CinemaCatalog(Collections.emptyList(), Collections.emptyList());
    private boolean catalogueLoaded;
    private boolean destroyed;
    private volatile boolean foreground;
    private boolean windowFocused;
    private String sourceKey;
    private SessionManager sourceSession;
    private ProviderMetadataRepository genreSheets;
    private int searchGeneration;
    private Future<?> searchTask;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final ExecutorService searchExecutor = Executors.newSingleThreadExecutor();
    private final Handler searchHandler = new Handler(Looper.getMainLooper());
    private final List<Dialog> dialogs = new ArrayList<>();
    private CinemaItem hero;
    private String page = "HOME";
    /**
     * onDestroy increments this, so any load that compares against a generation it captured
     * earlier sees a changed value.
     */
    private final AtomicInteger catalogLoadGeneration = new AtomicInteger();
    private final HomeHeroArtwork heroArtwork = new HomeHeroArtwork();
    private final HeroCarouselState carousel = new HeroCarouselState();
    private final Handler heroHandler = new Handler(Looper.getMainLooper());
    private AccessibilityManager accessibility;
    /**
     * When touch exploration is switched on or off, carousel playback is re-evaluated. onDestroy
     * unregisters this listener.
     */
    private final AccessibilityManager.TouchExplorationStateChangeListener explorationListener = enabled -> updateCarouselPlayback();
    private final ExecutorService epgExecutor = Executors.newSingleThreadExecutor();

    /**
     * A client used only for the short guide request, so a stalled server ends a fetch within ten
     * seconds and epgCall is released.
     */
    private final OkHttpClient epgClient = new OkHttpClient.Builder()
            .connectTimeout(8L, TimeUnit.SECONDS)
            .readTimeout(8L, TimeUnit.SECONDS)
            .callTimeout(10L, TimeUnit.SECONDS)
            .build();
    /**
     * Holds "sourceKey:channelId" for the channel that epgTitle and epgProgramme describe;
     * updateHeroEpg resets both when the key changes.
     */
    private String epgKey;
    /**
     * Non-null while a guide request is in flight. That blocks a second fetch, and
     * updateEpgRefresh posts no timer while it is set.
     */
    private Call<ResponseBody> epgCall;
    private String epgTitle = "";
    private EpgSchedule.Programme epgProgramme;
    /**
     * Incremented whenever an in-flight guide result must be ignored. The UI callback applies its
     * result only if the generation it captured still matches.
     */
    private int epgGeneration;
    private final Handler epgHandler = new Handler(Looper.getMainLooper());
    /**
     * An elapsedRealtime deadline before which no new fetch starts. Zero means fetch as soon as
     * the hero is visible.
     */
    private long epgNextRefreshAt;
    private final Runnable epgRefresh = new Runnable() {
        // Fetches only while the hero is visible, then always reschedules or cancels through
        // updateEpgRefresh.
        @Override public void run() { if (epgVisible()) updateHeroEpg(); updateEpgRefresh(); }
    };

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
