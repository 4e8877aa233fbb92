/*
 * Computes the visible episode rows for a series from its full row list. Rows can be narrowed by
 * season, by a watch status read from the caller's statusOf function, by query words and by an
 * episode code inside the query, and seasons can be listed latest first. When none of these apply
 * it returns rowsForSeason's result. firstUnseen picks the earliest playable unseen episode.
 */
package fr.dalroza.tv.ui.portal;

import fr.dalroza.tv.ui.portal.cinema.CinemaGridQuery;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pure local model of the episode list's visible selection order. */
final class SeriesEpisodeQuery {
    private SeriesEpisodeQuery() {}

    /**
     * Filter values compared directly with the results of statusOf.
     */
    static final int ALL = 0;
    static final int UNSEEN = 1;
    static final int WATCHED = 2;
    static final int IN_PROGRESS = 3;

    /**
     * Matches codes such as "S01E02", "s1 e2", "1x2" or "1×02" that are not joined to other
     * letters or digits. Groups 1 or 2 hold the season and group 3 the episode, without leading
     * zeros; at most 9 digits keeps parseInt within int range.
     */
    private static final Pattern EPISODE_CODE = Pattern.compile(
            "(?<![\\p{L}\\p{N}])(?:s\\s*0*(\\d{1,9})\\s*e\\s*|0*(\\d{1,9})\\s*[x×]\\s*)0*(\\d{1,9})(?![\\p{L}\\p{N}])",
            Pattern.CASE_INSENSITIVE);
    private static final Comparator<SeriesDetailViewModel.Row> PLAY_ORDER =
            Comparator.comparingInt((SeriesDetailViewModel.Row row) -> row.season)
                    .thenComparingInt(row -> row.number);

    static List<SeriesDetailViewModel.Row> select(List<SeriesDetailViewModel.Row> all,
            Integer season, String rawQuery, int filter, boolean latestFirst,
            ToIntFunction<String> statusOf) {
        // rawQuery must not be null, because it is trimmed here.
        if (filter == ALL && rawQuery.trim().isEmpty() && !latestFirst) {
            return SeriesDetailViewModel.rowsForSeason(all, season);
        }
        // NFKC folds compatibility forms, such as fullwidth letters and digits, into plain ones
        // before matching.
        String query = Normalizer.normalize(rawQuery, Normalizer.Form.NFKC);
        Matcher codes = EPISODE_CODE.matcher(query);
        Integer targetSeason = null;
        Integer targetEpisode = null;
        while (codes.find()) {
            String seasonDigits = codes.group(1) != null ? codes.group(1) : codes.group(2);
            int foundSeason = Integer.parseInt(seasonDigits);
            int foundEpisode = Integer.parseInt(codes.group(3));
            // Several codes must all agree: "S1E2 1x2" keeps S1E2, while "S1E2 1x3" returns an
            // empty list.
            if (targetSeason != null && (targetSeason != foundSeason || targetEpisode != foundEpisode)) {
                return Collections.emptyList();
            }
            targetSeason = foundSeason;
            targetEpisode = foundEpisode;
        }
        // The codes are replaced by spaces, and only the remaining words are matched against each
        // label.
        String text = codes.reset().replaceAll(" ");
        List<Integer> seasons = SeriesDetailViewModel.availableSeasons(all);
        // Only the season order is reversed; episodes inside a season keep their order in the
        // input list.
        if (latestFirst) Collections.reverse(seasons);
        Map<Integer, List<SeriesDetailViewModel.Row>> rows = new HashMap<>();
        for (SeriesDetailViewModel.Row row : all) {
            // A row must pass every active test: chosen season, status filter, the single coded
            // episode and the query words.
            if (row.header || (season != null && row.season != season)
                    || (filter != ALL && filter != statusOf.applyAsInt(row.id))
                    || (targetSeason != null && (row.season != targetSeason || row.number != targetEpisode))
                    || !CinemaGridQuery.matchesWords(row.label, text)) continue;
            rows.computeIfAbsent(row.season, ignored -> new ArrayList<>()).add(row);
        }
        List<SeriesDetailViewModel.Row> output = new ArrayList<>();
        // Headers are rebuilt for each season that kept rows; seasons with no match are left out.
        for (Integer currentSeason : seasons) {
            List<SeriesDetailViewModel.Row> matching = rows.get(currentSeason);
            if (matching == null) continue;
            output.add(SeriesDetailViewModel.Row.header("Saison " + currentSeason));
            output.addAll(matching);
        }
        return output;
    }

    /** Earliest playable unseen episode in season/episode order; the first one listed wins a tie. */
    static SeriesDetailViewModel.Row firstUnseen(List<SeriesDetailViewModel.Row> all,
            ToIntFunction<String> statusOf) {
        SeriesDetailViewModel.Row best = null;
        for (SeriesDetailViewModel.Row row : all) {
            // Rows without a usable id or stream URL are skipped; the strict comparison keeps the
            // earlier row on a tie, and null is returned when nothing qualifies.
            if (row.header || row.id == null || row.id.trim().isEmpty()
                    || row.url == null || row.url.trim().isEmpty()
                    || statusOf.applyAsInt(row.id) != UNSEEN) continue;
            if (best == null || PLAY_ORDER.compare(row, best) < 0) best = row;
        }
        return best;
    }
}
