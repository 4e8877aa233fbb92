/*
 * Names the outside genre service that GenreDecision may consult before the provider's own sheet,
 * and the Work key every genre and plot store matches titles by. No outside service is configured
 * in this build, so configured returns NONE and repair runs on provider sheets only. Work folds a
 * title to a matching key that ignores case, accents, spacing and punctuation, takes a trailing
 * year such as "(1995)" or " - 1995" off the title, uses it when no year is given, and marks a
 * given year that disagrees with it. identity is a plain string of type, key and year, so rows
 * stored under it stay valid from one run to the next.
 */
package fr.dalroza.tv.data.repository;

import android.content.Context;

import java.io.IOException;
import java.text.Normalizer;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Outside genre authority; NONE while the app has none. */
public final class GenreArbiter {
    /** Provider-only repair: no lookup is ever made. */
    public static final GenreArbiter NONE = new GenreArbiter();

    private GenreArbiter() { }

    /** The arbiter set up for this app; NONE, since no outside genre service is configured. */
    public static GenreArbiter configured(Context context) {
        return NONE;
    }

    /** Candidate works the service knows for this work; NONE knows none. */
    List<Candidate> lookup(Work work) throws IOException {
        return Collections.emptyList();
    }

    /** Part of the policy under which decisions are stored; changing it hides older rows. */
    String cacheVersion() {
        return "none";
    }

    /** One work proposed by the arbiter, with its genres in the labels HomeGenreIndex reads. */
    static final class Candidate {
        final Work work;
        final String genres;

        Candidate(Work work, String genres) {
            this.work = work;
            this.genres = genres;
        }
    }

    /** A movie or series reduced to what identifies it: type, title key and year. */
    static final class Work {
        private static final Pattern YEAR = Pattern.compile("(?:19|20)[0-9]{2}");
        /**
         * A trailing year in brackets, possibly a range such as (2008-2013), in group 1, or a
         * year after a spaced dash such as " - 1994", in group 2.
         */
        private static final Pattern YEAR_SUFFIX = Pattern.compile(
                "\\s*[(\\[]((?:19|20)[0-9]{2})(?:\\s*[-–]\\s*(?:(?:19|20)[0-9]{2})?)?[)\\]]\\s*$"
                        + "|\\s+[-–]\\s+((?:19|20)[0-9]{2})\\s*$");
        private static final Pattern MARKS = Pattern.compile("\\p{M}+");
        private static final Pattern SEPARATORS = Pattern.compile("[^\\p{L}\\p{N}]+");

        final String type;
        /** "Les Évadés (1994)" gives "les evades". */
        final String title;
        /** Never null: the given year, else the title's year, else "". */
        final String year;
        /** True when the given year and the title's year are both present and differ. */
        final boolean conflictingYear;

        Work(String type, String title, String year) {
            String raw = title == null ? "" : title;
            Matcher suffix = YEAR_SUFFIX.matcher(raw);
            String titled = "";
            if (suffix.find()) {
                titled = suffix.group(1) != null ? suffix.group(1) : suffix.group(2);
                raw = raw.substring(0, suffix.start());
            }
            Matcher given = YEAR.matcher(year == null ? "" : year);
            String stated = given.find() ? given.group() : "";
            this.type = type == null ? "" : type;
            this.title = SEPARATORS.matcher(MARKS.matcher(Normalizer.normalize(raw, Normalizer.Form.NFD))
                    .replaceAll("").toLowerCase(Locale.ROOT)).replaceAll(" ").trim();
            this.year = stated.isEmpty() ? titled : stated;
            conflictingYear = !stated.isEmpty() && !titled.isEmpty() && !stated.equals(titled);
        }

        /** A movie or series with a title key and no conflicting years. */
        boolean identifiable() {
            return ("MOVIE".equals(type) || "SERIES".equals(type)) && !title.isEmpty() && !conflictingYear;
        }

        /** Same identifiable work, with the same year known on both sides. */
        boolean exact(Work other) {
            return identifiable() && other.identifiable() && type.equals(other.type)
                    && title.equals(other.title) && !year.isEmpty() && year.equals(other.year);
        }

        String identity() {
            return type + '|' + year + (conflictingYear ? "!" : "") + '|' + title;
        }
    }
}
