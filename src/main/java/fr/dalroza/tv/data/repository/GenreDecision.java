/*
 * Decides which genre labels to trust for one work, returning either a label string with its
 * origin or an empty result that names why the evidence was rejected. resolve prefers a lookup by
 * the external arbiter when one is configured and the work has a year, and falls back to the
 * provider's metadata only when that lookup returns no candidates.
 */
package fr.dalroza.tv.data.repository;

import fr.dalroza.tv.ui.portal.cinema.HomeGenreIndex;

import java.io.IOException;
import java.util.List;

/** Fuses metadata evidence without letting unrelated records add categories. */
final class GenreDecision {
    final String genres;
    final String source;

    GenreDecision(String genres, String source) {
        this.genres = genres;
        this.source = source;
    }

    /**
     * Empty genres with a reason code such as identity, missing, ambiguous, unverified or
     * conflict.
     */
    static GenreDecision none(String evidence) {
        return new GenreDecision("", evidence);
    }

    static GenreDecision resolve(GenreArbiter.Work work, String mediaId,
            ProviderMetadata provider, GenreArbiter arbiter) throws IOException {
        if (!work.identifiable()) return none("identity");
        if (arbiter != GenreArbiter.NONE && !work.year.isEmpty()) {
            List<GenreArbiter.Candidate> found = arbiter.lookup(work);
            if (!found.isEmpty()) {
                GenreArbiter.Candidate exact = null;
                for (GenreArbiter.Candidate candidate : found) {
                    if (!work.exact(candidate.work)) continue;
                    // Two candidates that pass the exact check make the match ambiguous rather
                    // than picking one of them.
                    if (exact != null) return none("ambiguous");
                    exact = candidate;
                }
                // Once the arbiter has returned candidates, the provider is not consulted, even if
                // none matched.
                return exact != null && HomeGenreIndex.genreMask(exact.genres) != 0
                        ? new GenreDecision(exact.genres, "external")
                        : none("unverified");
            }
        }
        return fromProvider(work, mediaId, provider);
    }

    static GenreDecision fromProvider(GenreArbiter.Work work, String mediaId, ProviderMetadata p) {
        if (!work.identifiable()) return none("identity");
        if (p == ProviderMetadata.EMPTY) return none("missing");
        GenreArbiter.Work returned = new GenreArbiter.Work(p.type, p.title, p.year);
        // The provider's reported type and its non-empty media id must both agree with the
        // requested work.
        if (p.genreReportedType != null && !work.type.equals(p.genreReportedType)) return none("identity");
        if (p.genreMediaId != null && !p.genreMediaId.isEmpty() && !mediaId.equals(p.genreMediaId)) return none("identity");
        if (!returned.identifiable() || !work.type.equals(returned.type) || !work.title.equals(returned.title)) {
            return none("identity");
        }
        // When the exact check fails, the result is rejected if both years are present; if a year
        // is missing, it is accepted only when the provider's media id confirms mediaId.
        if (!work.exact(returned) && (!work.year.isEmpty() && !returned.year.isEmpty()
                || !mediaId.equals(p.genreMediaId))) {
            return none("identity");
        }
        int first = HomeGenreIndex.genreMask(p.genres);
        int second = HomeGenreIndex.genreMask(p.alternateGenres);
        // Two recognised genre sets with no shared bit are treated as conflicting evidence.
        if (first != 0 && second != 0 && (first & second) == 0) return none("conflict");
        if (first == 0) return second == 0 ? none("missing")
                : new GenreDecision(p.alternateGenres, "provider");
        // Alternate labels are appended only when they add genres: masks 0b011 and 0b110 join both
        // strings, while 0b011 and 0b001 keep only genres.
        if ((second & ~first) != 0) {
            return new GenreDecision(p.genres + ", " + p.alternateGenres, "provider");
        }
        return new GenreDecision(p.genres, "provider");
    }
}
