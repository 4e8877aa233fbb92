/*
 * Loads a series' episode list together with cached provider details. open first shows cached
 * metadata and episodes from the local database. When nothing is cached, or the last refresh of
 * this source and series was 5 minutes ago or more, it asks SyncRepository to sync and then
 * rereads both from local storage. A generation counter makes the pending work of every earlier
 * open call stop, and onCleared cancels everything. Static helpers turn episode entities into
 * season headers and labelled episode rows, list the seasons and filter rows to one season.
 */
package fr.dalroza.tv.ui.portal;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import fr.dalroza.tv.App;
import fr.dalroza.tv.data.local.entity.EpisodeEntity;
import fr.dalroza.tv.data.repository.ProviderMetadata;
import fr.dalroza.tv.data.repository.ProviderMetadataRepository;
import fr.dalroza.tv.data.repository.SyncRepository;
import fr.dalroza.tv.utils.SourceScope;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** Episode list of a series, with cached provider details per episode. */
public class SeriesDetailViewModel extends ViewModel {
    /**
     * Header rows carry an empty id and url and season 0; episode rows carry the season and number
     * used for sorting and filtering.
     */
    public static final class Row {
        public final boolean header; public final String id; public final String label;
        public final String url;
        public final int season;
        public final int number;
        /** Cached provider details; empty when none have been saved. */
        public final String image;
        public final String synopsis;
        public final long durationMs;

        private Row(boolean header, String id, String label, String url) {
            this(header, id, label, url, 0, 0);
        }

        private Row(boolean header, String id, String label, String url, int season, int number) {
            // Rows built without provider details get empty image and synopsis and a duration of
            // 0.
            this(header, id, label, url, season, number, "", "", 0L);
        }

        private Row(boolean header, String id, String label, String url, int season, int number,
                String image, String synopsis, long durationMs) {
            this.image = image; this.synopsis = synopsis; this.durationMs = durationMs;
            this.header = header; this.id = id; this.label = label; this.url = url;
            this.season = season; this.number = number;
        }

        static Row header(String label) { return new Row(true, "", label, ""); }
        /**
         * Without a season and number, the episode lands in season 0, number 0.
         */
        static Row episode(String id, String label, String url) { return episode(id, label, url, 0, 0); }
        static Row episode(String id, String label, String url, int season, int number) {
            return new Row(false, id, label, url, season, number);
        }
    }
    public final MutableLiveData<ProviderMetadata> metadata = new MutableLiveData<>(ProviderMetadata.EMPTY);
    public final MutableLiveData<List<Row>> rows = new MutableLiveData<>();
    public final MutableLiveData<Boolean> loading = new MutableLiveData<>(false);
    public final MutableLiveData<String> error = new MutableLiveData<>(null);
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final SyncRepository syncRepository = new SyncRepository();
    /**
     * Time of the last successful sync per source and series key; held in memory only, so a new
     * model syncs again.
     */
    private final Map<String, Long> refreshedAt = new ConcurrentHashMap<>();
    private final AtomicInteger generation = new AtomicInteger();
    private volatile boolean closed;

    public void open(String seriesId, String server, String user, String pass) {
        // Incremented before queuing, so every task or callback from an earlier open call sees a
        // different generation and returns.
        int current = generation.incrementAndGet();
        String scope = SourceScope.key(server, user) + ":" + seriesId;
        // Uses setValue, so open must be called on the main thread; the background steps use
        // postValue.
        loading.setValue(true);
        error.setValue(null);
        executor.execute(() -> {
            if (closed || current != generation.get()) return;
            ProviderMetadata cached = ProviderMetadataRepository.cached(
                    App.getInstance(), server, user, "SERIES", seriesId);
            metadata.postValue(cached);
            List<EpisodeEntity> cachedEpisodes = App.getInstance().getDatabase()
                    .catalogDao().getEpisodesBySeries(seriesId);
            if (cachedEpisodes != null && !cachedEpisodes.isEmpty()) {
                rows.postValue(toRows(cachedEpisodes, cached));
                // With cached episodes shown, a sync newer than 300,000 ms ends the load. A key
                // never synced defaults to 0, which gives a huge age and always forces one sync.
                long age = System.currentTimeMillis() - refreshedAt.getOrDefault(scope, 0L);
                if (age < 5 * 60_000L) { loading.postValue(false); return; }
            }

            // The success callback is sent back onto the single executor so database reads stay
            // off the callback's thread. The generation is checked again because another open may
            // have started during the sync.
            syncRepository.syncEpisodes(server, user, pass, seriesId, () -> executor.execute(() -> {
                if (closed || current != generation.get()) return;
                refreshedAt.put(scope, System.currentTimeMillis());
                List<EpisodeEntity> refreshed = App.getInstance().getDatabase()
                        .catalogDao().getEpisodesBySeries(seriesId);
                ProviderMetadata providerData = ProviderMetadataRepository.cached(
                        App.getInstance(), server, user, "SERIES", seriesId);
                metadata.postValue(providerData);
                rows.postValue(toRows(refreshed, providerData));
                loading.postValue(false);
                // An empty result still posts an empty row list and clears loading before
                // reporting the error.
                if (refreshed == null || refreshed.isEmpty()) error.postValue("Aucun épisode pour cette série");
            }), message -> {
                // A failure from a stale or cleared call is dropped; otherwise loading ends with
                // the repository's message.
                if (closed || current != generation.get()) return;
                loading.postValue(false);
                error.postValue(message);
            });
        });
    }

    static List<Row> toRows(List<EpisodeEntity> episodes) {
        return toRows(episodes, ProviderMetadata.EMPTY);
    }

    static List<Row> toRows(List<EpisodeEntity> episodes, ProviderMetadata metadata) {
        List<Row> output = new ArrayList<>();
        // Sorts a copy by season, then number, so the caller's list is untouched. The season
        // tracker starts at Integer.MIN_VALUE so the first episode always opens a header. Example:
        // (2,1), (1,2), (1,1) gives Saison 1, ep 1, ep 2, Saison 2, ep 1.
        if (episodes == null || episodes.isEmpty()) return output;
        List<EpisodeEntity> ordered = new ArrayList<>(episodes);
        ordered.sort(Comparator.comparingInt((EpisodeEntity e) -> e.season)
                .thenComparingInt(e -> e.number));
        int season = Integer.MIN_VALUE;
        for (EpisodeEntity episode : ordered) {
            if (episode.season != season) {
                output.add(Row.header("Saison " + episode.season));
                season = episode.season;
            }
            // A null or blank title gives "Épisode 3"; otherwise the trimmed title follows a dash,
            // as in "Épisode 3 — Pilot".
            String title = episode.title == null ? "" : episode.title.trim();
            String label = title.isEmpty()
                    ? "Épisode " + episode.number : "Épisode " + episode.number + " — " + title;
            // Episodes without provider details get an empty image and synopsis and a duration of
            // 0.
            ProviderMetadata.EpisodeInfo info = metadata.episodes.get(episode.id);
            output.add(new Row(false, episode.id, label, episode.streamUrl,
                    episode.season, episode.number,
                    info == null ? "" : info.image,
                    info == null ? "" : info.synopsis,
                    info == null ? 0L : info.durationMs));
        }
        return output;
    }

    static List<Integer> availableSeasons(List<Row> source) {
        Set<Integer> seasons = new TreeSet<>();
        // TreeSet drops duplicates and sorts ascending; header rows are ignored and a null source
        // gives an empty list.
        if (source != null) for (Row row : source) if (!row.header) seasons.add(row.season);
        return new ArrayList<>(seasons);
    }

    static List<Row> rowsForSeason(List<Row> source, Integer season) {
        List<Row> filtered = new ArrayList<>();
        if (source == null) return filtered;
        // A null season returns a copy of everything. Otherwise the original headers are dropped
        // and one new header is added before the first match; no match gives an empty list with no
        // header.
        if (season == null) { filtered.addAll(source); return filtered; }
        for (Row row : source) {
            if (row.header || row.season != season) continue;
            if (filtered.isEmpty()) filtered.add(Row.header("Saison " + season));
            filtered.add(row);
        }
        return filtered;
    }

    @Override protected void onCleared() {
        // Bumping the generation as well as closing makes any callback from SyncRepository that
        // still arrives return at once.
        closed = true; generation.incrementAndGet(); syncRepository.cancel(); executor.shutdownNow();
        super.onCleared();
    }
}
