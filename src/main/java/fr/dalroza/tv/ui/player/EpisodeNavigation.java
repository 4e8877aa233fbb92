/*
 * Finds, for the episode being played, the nearest playable episode before and after it in its
 * series, and lists all playable episodes of a series in viewing order. Both paths keep only
 * entries of the given series that have a non-empty id and keep the first entry for each id. They
 * sort by season, then number, then id, so ties still come out in a stable order. Results are new
 * EpisodeEntity objects made by copy, not the input entries.
 */
package fr.dalroza.tv.ui.player;

import fr.dalroza.tv.data.local.entity.EpisodeEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class EpisodeNavigation {
    public static final class Neighbours {
        public final String seriesId;
        public final EpisodeEntity previous;
        public final EpisodeEntity next;

        Neighbours(String seriesId, EpisodeEntity previous, EpisodeEntity next) {
            this.seriesId = seriesId;
            this.previous = previous;
            this.next = next;
        }
    }

    private EpisodeNavigation() {}

    public static Neighbours find(List<EpisodeEntity> episodes, String seriesId,
                                  String currentEpisodeId) {
        // Missing input or an empty series id gives a Neighbours with no previous or next episode
        // rather than an error.
        if (episodes == null || seriesId == null || seriesId.isEmpty()
                || currentEpisodeId == null) {
            return new Neighbours(seriesId, null, null);
        }
        Map<String, EpisodeEntity> deduplicated = new LinkedHashMap<>();
        for (EpisodeEntity episode : episodes) {
            if (episode == null || episode.id == null || episode.id.isEmpty()
                    || !seriesId.equals(episode.seriesId)) continue;
            deduplicated.putIfAbsent(episode.id, episode);
        }
        List<EpisodeEntity> ordered = new ArrayList<>(deduplicated.values());
        ordered.sort(Comparator.comparingInt((EpisodeEntity episode) -> episode.season)
                .thenComparingInt(episode -> episode.number)
                .thenComparing(episode -> episode.id));

        int current = -1;
        for (int index = 0; index < ordered.size(); index++) {
            if (currentEpisodeId.equals(ordered.get(index).id)) {
                current = index;
                break;
            }
        }
        // The current episode need not be playable itself. If its id isn't among the filtered
        // entries, there are no neighbours.
        if (current < 0) return new Neighbours(seriesId, null, null);

        // Scans outward from the current index and skips entries without a stream URL. If the
        // episode just before has a blank streamUrl, the one before that is taken.
        EpisodeEntity previous = null;
        for (int index = current - 1; index >= 0; index--) {
            if (playable(ordered.get(index))) {
                previous = copy(ordered.get(index));
                break;
            }
        }
        EpisodeEntity next = null;
        for (int index = current + 1; index < ordered.size(); index++) {
            if (playable(ordered.get(index))) {
                next = copy(ordered.get(index));
                break;
            }
        }
        return new Neighbours(seriesId, previous, next);
    }

    public static List<EpisodeEntity> playableEpisodes(List<EpisodeEntity> episodes,
                                                        String seriesId) {
        Map<String, EpisodeEntity> deduplicated = new LinkedHashMap<>();
        // A null list or series id gives an empty list. Unplayable entries are dropped before
        // de-duplication, so a later playable entry with the same id can still be kept.
        if (episodes != null && seriesId != null) {
            for (EpisodeEntity episode : episodes) {
                if (episode == null || episode.id == null || episode.id.isEmpty()
                        || !seriesId.equals(episode.seriesId) || !playable(episode)) continue;
                deduplicated.putIfAbsent(episode.id, copy(episode));
            }
        }
        List<EpisodeEntity> ordered = new ArrayList<>(deduplicated.values());
        ordered.sort(Comparator.comparingInt((EpisodeEntity episode) -> episode.season)
                .thenComparingInt(episode -> episode.number)
                .thenComparing(episode -> episode.id));
        return ordered;
    }

    private static boolean playable(EpisodeEntity episode) {
        // A URL made only of whitespace counts as missing.
        return episode.streamUrl != null && !episode.streamUrl.trim().isEmpty();
    }

    /**
     * The copy carries only id, seriesId, season, number, title and streamUrl. No other field of
     * EpisodeEntity is copied.
     */
    private static EpisodeEntity copy(EpisodeEntity episode) {
        EpisodeEntity copy = new EpisodeEntity();
        copy.id = episode.id;
        copy.seriesId = episode.seriesId;
        copy.season = episode.season;
        copy.number = episode.number;
        copy.title = episode.title;
        copy.streamUrl = episode.streamUrl;
        return copy;
    }
}
