/*
 * Picks which episode of a series to resume, and which episode to offer once the most recently
 * completed one has ended. Both methods read PlaybackStore under a single scope and key each
 * episode as "episode:" plus the row id. Both also order rows with laterInSeries, which compares
 * season, then number, then id. select prefers the started, unfinished episode whose card is
 * newest. nextAfterCompletion gives nothing when the resume row is already at or past that
 * completion.
 */
package fr.dalroza.tv.ui.portal;

import android.content.Context;

import fr.dalroza.tv.ui.portal.cinema.EpisodeWatchedStore;
import fr.dalroza.tv.utils.PlaybackStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Chooses the episode to resume and the episode to offer after a completed one. */
public final class SeriesResumeSelection {
    private SeriesResumeSelection() {}

    /**
     * Returns null when scope or rows is missing, and also when no row has a positive, unfinished
     * position. Cards are put into a map by id first, so each row needs one lookup instead of a
     * scan.
     */
    public static SeriesDetailViewModel.Row select(Context context, String scope,
            List<SeriesDetailViewModel.Row> rows) {
        if (scope == null || scope.isEmpty() || rows == null) return null;
        Map<String, PlaybackStore.Card> cards = new HashMap<>();
        for (PlaybackStore.Card card : PlaybackStore.cards(context, scope)) cards.put(card.id, card);
        SeriesDetailViewModel.Row active = null;
        long activeAt = Long.MIN_VALUE;
        SeriesDetailViewModel.Row furthest = null;
        for (SeriesDetailViewModel.Row row : rows) {
            // Header rows and rows without an id or URL cannot be played, so they are never
            // candidates.
            if (row == null || row.header || row.id == null || row.id.isEmpty() || row.url == null || row.url.isEmpty()) continue;
            String recentKey = "episode:" + row.id;
            // The resume position is looked up by the episode key and its playback URL.
            long position = PlaybackStore.position(context, scope, recentKey, row.url);
            PlaybackStore.Card card = cards.get(recentKey);
            // The row's own duration wins, and the card's duration is the fallback. When neither
            // is known the value is 0, and it is passed to PlaybackStore.finished as is.
            long duration = row.durationMs > 0 ? row.durationMs : card == null ? 0L : card.duration;
            if (position <= 0 || PlaybackStore.finished(position, duration)) continue;
            // furthest ignores cards, so a positive position saved without any card still produces
            // a result when no row has a card.
            if (furthest == null || laterInSeries(row, furthest)) furthest = row;
            // Among rows that have a card, the newest card.at wins. On equal times the later
            // episode wins, so S1E3 at 500 and S2E1 at 500 picks S2E1.
            if (card != null && (active == null || card.at > activeAt
                    || (card.at == activeAt && laterInSeries(row, active)))) {
                active = row;
                activeAt = card.at;
            }
        }
        return active != null ? active : furthest;
    }

    /**
     * Season 2 episode 1 is later than season 1 episode 9. Rows with equal season and number fall
     * back to comparing ids as strings, so distinct ids never tie. Both rows must have a non-null
     * id.
     */
    private static boolean laterInSeries(SeriesDetailViewModel.Row left, SeriesDetailViewModel.Row right) {
        if (left.season != right.season) return left.season > right.season;
        if (left.number != right.number) return left.number > right.number;
        return left.id.compareTo(right.id) > 0;
    }

    /**
     * Returns the first episode after the most recently completed one that is
     * neither completed nor marked as watched. Returns null when {@code resume}
     * is at or after that completed episode, or when a playback record for
     * {@code resume} is newer than {@code latestCompletedAt}.
     */
    static SeriesDetailViewModel.Row nextAfterCompletion(Context context, String scope,
            List<SeriesDetailViewModel.Row> rows, SeriesDetailViewModel.Row resume) {
        if (scope == null || scope.isEmpty() || rows == null) return null;
        SeriesDetailViewModel.Row completed = null;
        long latestCompletedAt = 0;
        for (SeriesDetailViewModel.Row row : rows) {
            if (row == null || row.header || row.id == null || row.id.isEmpty()) continue;
            // A completedAt of 0 means no completion is recorded. Otherwise the newest time wins,
            // and ties go to the later episode.
            long at = PlaybackStore.completedAt(context, scope, "episode:" + row.id);
            if (at > 0 && (completed == null
                    || at > latestCompletedAt
                    || (at == latestCompletedAt && laterInSeries(row, completed)))) {
                completed = row;
                latestCompletedAt = at;
            }
        }
        if (completed == null) return null;
        if (resume != null) {
            // A resume row at or after the completed one means the viewer has already moved past
            // it, so no next episode is offered.
            boolean resumeLatest = laterInSeries(resume, completed) || resume.id.equals(completed.id);
            if (!resumeLatest) {
                // A resume saved after the last completion takes precedence.
                for (PlaybackStore.Card card : PlaybackStore.cards(context, scope)) {
                    if (card.id.equals("episode:" + resume.id) && card.at > latestCompletedAt) {
                        resumeLatest = true;
                        break;
                    }
                }
            }
            if (resumeLatest) return null;
        }
        EpisodeWatchedStore watched = new EpisodeWatchedStore(context, scope);
        SeriesDetailViewModel.Row nextButton = null;
        // Candidates must have a URL that is not blank, come strictly after the completed episode,
        // not be completed themselves and not be marked watched.
        for (SeriesDetailViewModel.Row row : rows) {
            if (row == null || row.header || row.id == null || row.id.isEmpty()
                    || row.url == null || row.url.trim().isEmpty()) continue;
            if (!laterInSeries(row, completed)) continue;
            if (PlaybackStore.completedAt(context, scope, "episode:" + row.id) > 0) continue;
            if (watched.isWatched(row.id)) continue;
            // Keeps the earliest remaining candidate, because a row replaces nextButton only when
            // nextButton is later. With S1E4 and S1E5 left, S1E4 is returned whatever the list
            // order.
            if (nextButton == null || laterInSeries(nextButton, row)) nextButton = row;
        }
        return nextButton;
    }
}
