/*
 * Builds the home carousel of up to 30 openable items. Catalogue entries that match a fixed
 * ranking of well-known movies and series come first. The rest is topped up from the movie and
 * series pools, starting at an offset that moves with a round number. round keeps a per-scope
 * counter in SharedPreferences and returns one value for the whole process, so the picks stay put
 * within a session and rotate between launches. preview sorts rows into type pools and calls
 * select, which remembers its last answer, and normalised title-and-year identities keep one copy
 * of each work across rows.
 */
package fr.dalroza.tv.ui.portal;

import android.content.Context;
import android.content.SharedPreferences;

import fr.dalroza.tv.ui.portal.cinema.CinemaItem;
import fr.dalroza.tv.ui.portal.cinema.CinemaRowsAdapter;
import fr.dalroza.tv.ui.portal.cinema.CinemaUi;

import java.lang.ref.WeakReference;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Cross-row carousel contents. */
final class HomeHighlights {
    /**
     * Upper bound on the selection, and also the stride that fill multiplies by round to get its
     * starting offset.
     */
    private static final int SIZE = 30;
    /**
     * Target number of movies before series are added; the first fill pass tops movies up to this
     * count, including ranked movies already taken.
     */
    private static final int MOVIE_QUOTA = 20;

    /**
     * One entry of the fixed ranking: its list position is the rank, and all its titles share the
     * type and the expected year.
     */
    private static final class Ranked {
        final String type;
        final String year;
        final boolean requiresYear;
        final List<String> titles;

        Ranked(String type, String year, boolean requiresYear, List<String> titles) {
            this.type = type;
            this.year = year;
            this.requiresYear = requiresYear;
            this.titles = titles;
        }
    }

    /**
     * Matching data that name() derives from an item: key is the type plus the normalised title
     * without its year suffix, and year comes from metadata or the suffix. conflictingYear marks
     * metadata and suffix disagreeing.
     */
    private static final class Name {
        final String key;
        final String year;
        final boolean conflictingYear;
        final boolean french;

        Name(String key, String year, boolean conflictingYear, boolean french) {
            this.key = key;
            this.year = year;
            this.conflictingYear = conflictingYear;
            this.french = french;
        }
    }

    /**
     * Last select result. The lists are held weakly and compared by reference, so an equal but new
     * list, or one already collected, forces a recomputation.
     */
    private static final class Cache {
        final WeakReference<List<CinemaItem>> movies;
        final WeakReference<List<CinemaItem>> series;
        final WeakReference<List<CinemaItem>> live;
        final long round;
        final List<CinemaItem> selection;

        Cache(List<CinemaItem> movies, List<CinemaItem> series, List<CinemaItem> live,
                long round, List<CinemaItem> selection) {
            this.movies = new WeakReference<>(movies);
            this.series = new WeakReference<>(series);
            this.live = new WeakReference<>(live);
            this.round = round;
            this.selection = selection;
        }
    }

    private static final Pattern YEAR = Pattern.compile("(?:19|20)[0-9]{2}");
    /**
     * Trailing year in brackets, which may be a range such as (2008-2013) or [2005 - ], captured
     * in group 1; or a year after a spaced dash such as ' - 1994', captured in group 2.
     */
    private static final Pattern YEAR_SUFFIX = Pattern.compile(
            "\\s*(?:\\(|\\[)((?:19|20)[0-9]{2})(?:\\s*[-–]\\s*(?:(?:19|20)[0-9]{2})?)?[)\\]]\\s*$"
                    + "|\\s+[-–]\\s+((?:19|20)[0-9]{2})\\s*$");
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    private static final Pattern SEPARATORS = Pattern.compile("[^\\p{L}\\p{N}]+");
    /**
     * Round handed out per scope in this process; read and written only inside the synchronized
     * round method.
     */
    private static final Map<String, Long> SESSION_ROUNDS = new HashMap<>();
    private static Cache previous;
    /**
     * The index is the rank, and ranked items enter the carousel in this order. An entry with
     * requiresYear matches only titles that carry its year.
     */
    private static final List<Ranked> RANKING = Arrays.asList(
            movie("1994", "Les Évadés", "The Shawshank Redemption"),
            movie("1972", "Le Parrain", "The Godfather"),
            series("2008", false, "Breaking Bad"),
            movie("2008", "The Dark Knight", "The Dark Knight : Le Chevalier noir", "Le Chevalier noir"),
            movie("1974", "Le Parrain, 2e partie", "Le Parrain 2",
                    "Le Parrain : 2ème partie", "The Godfather Part II", "The Godfather 2"),
            series("2001", false, "Frères d’armes", "Band of Brothers"),
            movie("2003", "Le Seigneur des anneaux : Le Retour du roi",
                    "The Lord of the Rings: The Return of the King"),
            movie("1957", "Douze hommes en colère", "12 hommes en colère", "12 Angry Men"),
            series("2019", false, "Chernobyl"),
            movie("1993", "La Liste de Schindler", "Schindler’s List"),
            movie("2001", "Le Seigneur des anneaux : La Communauté de l’anneau",
                    "The Lord of the Rings: The Fellowship of the Ring"),
            series("2005", true, "Avatar : Le Dernier Maître de l’air", "Avatar: The Last Airbender"),
            movie("1994", "Pulp Fiction"),
            movie("2002", "Le Seigneur des anneaux : Les Deux Tours", "The Lord of the Rings: The Two Towers"),
            series("2002", false, "Sur écoute", "The Wire"),
            movie("1966", "Le Bon, la Brute et le Truand", "Il buono, il brutto, il cattivo",
                    "The Good, the Bad and the Ugly"),
            movie("1994", "Forrest Gump"),
            series("1999", false, "Les Soprano", "The Sopranos"),
            movie("2010", "Inception"),
            movie("1999", "Fight Club"),
            series("2011", false, "Game of Thrones", "Le Trône de fer", "Game of Thrones : Le Trône de fer"),
            movie("1980", "L’Empire contre-attaque", "Star Wars : L’Empire contre-attaque",
                    "Star Wars : épisode V - L’Empire contre-attaque",
                    "Star Wars: Episode V - The Empire Strikes Back", "The Empire Strikes Back"),
            movie("1999", "Matrix", "The Matrix"),
            series("2018", false, "Bluey"),
            movie("2014", "Interstellar"),
            movie("1990", "Les Affranchis", "Goodfellas"),
            series("2013", false, "L’Attaque des Titans", "Attack on Titan", "Shingeki no Kyojin"),
            movie("1975", "Vol au-dessus d’un nid de coucou", "One Flew Over the Cuckoo’s Nest"),
            movie("1995", "Seven", "Se7en"),
            series("2009", false, "Fullmetal Alchemist: Brotherhood", "Fullmetal Alchemist Brotherhood"));
    /**
     * Must stay below RANKING: static fields initialise in textual order, and ranks() reads
     * RANKING.
     */
    private static final Map<String, Integer> RANK_BY_NAME = ranks();

    private HomeHighlights() {
    }

    /** Returns the persisted round for the scope, advancing the stored counter once per scope and process. */
    static synchronized long round(Context context, String scope) {
        // A missing scope gets round 0 and touches no storage. Otherwise the first call per scope
        // reads the stored value, remembers it and saves value plus one. For example, a stored 3
        // returns 3 and stores 4, and later calls in this process return 3 again.
        if (scope == null || scope.isEmpty()) return 0L;
        Long known = SESSION_ROUNDS.get(scope);
        if (known != null) return known;

        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences("home_highlights", Context.MODE_PRIVATE);
        long round = preferences.getLong(scope, 0L);
        SESSION_ROUNDS.put(scope, round);
        preferences.edit().putLong(scope, round + 1).apply();
        return round;
    }

    static List<CinemaItem> preview(List<CinemaRowsAdapter.Row> rows, long round) {
        // These lists are new on every call, so select's reference-based cache cannot match them
        // and the selection is recomputed each time.
        List<CinemaItem> movies = new ArrayList<>();
        List<CinemaItem> series = new ArrayList<>();
        List<CinemaItem> live = new ArrayList<>();
        for (CinemaRowsAdapter.Row row : rows) {
            for (CinemaItem item : row.items) {
                if ("MOVIE".equals(item.type)) movies.add(item);
                else if ("SERIES".equals(item.type)) series.add(item);
                else if ("LIVE".equals(item.type)) live.add(item);
            }
        }
        return select(movies, series, live, round);
    }

    static synchronized List<CinemaItem> select(List<CinemaItem> movies, List<CinemaItem> series,
            List<CinemaItem> live, long round) {
        // The same round and the very same list objects return the stored list; a cleared weak
        // reference yields null and fails the test.
        if (previous != null && previous.round == round
                && previous.movies.get() == movies
                && previous.series.get() == series
                && previous.live.get() == live) {
            return previous.selection;
        }

        List<CinemaItem> selection = new ArrayList<>(SIZE);
        Set<String> identities = new HashSet<>();
        // Ranked matches go first, in ranking order, and their identities are recorded so later
        // passes skip other copies.
        for (CinemaItem item : ranked(movies, series)) {
            selection.add(item);
            identities.add(identity(item));
        }

        int moviesNow = 0;
        for (CinemaItem item : selection) {
            if ("MOVIE".equals(item.type)) moviesNow++;
        }
        // Example: 5 ranked items, 3 of them movies, give a limit of min(30, 5 + 20 - 3) = 22, so
        // at most 17 more movies, reaching 20. The ranking holds 20 movie entries, so the limit
        // never drops below the current size.
        fill(selection, identities, movies, round, Math.min(SIZE, selection.size()
                + MOVIE_QUOTA - moviesNow), true);
        // The remaining passes relax step by step: series with artwork up to 30, then movies with
        // artwork, then movies and series without artwork. Live items are used only when nothing
        // else qualified.
        fill(selection, identities, series, round, SIZE, true);
        fill(selection, identities, movies, round, SIZE, true);
        fill(selection, identities, movies, round, SIZE, false);
        fill(selection, identities, series, round, SIZE, false);
        if (selection.isEmpty()) fill(selection, identities, live, round, SIZE, false);

        // The same unmodifiable list is cached and returned, so all callers share it.
        selection = Collections.unmodifiableList(selection);
        previous = new Cache(movies, series, live, round, selection);
        return selection;
    }

    /**
     * One slot per ranking entry keeps the best copy of each title; empty slots are dropped and
     * rank order is kept.
     */
    private static List<CinemaItem> ranked(List<CinemaItem> movies, List<CinemaItem> series) {
        CinemaItem[] selected = new CinemaItem[RANKING.size()];
        int[] qualities = new int[RANKING.size()];
        chooseRanked(movies, selected, qualities);
        chooseRanked(series, selected, qualities);

        List<CinemaItem> result = new ArrayList<>(selected.length);
        for (CinemaItem item : selected) {
            if (item != null) result.add(item);
        }
        return result;
    }

    private static void chooseRanked(List<CinemaItem> items, CinemaItem[] selected,
            int[] qualities) {
        for (CinemaItem item : items) {
            if (!item.canOpen()) continue;
            Name name = name(item);
            Integer index = rank(name);
            if (index == null) continue;
            // Artwork outweighs French language, which outweighs a known year. So artwork with a
            // year but no French (5) beats French with a year but no artwork (3). Strict > keeps
            // the earlier item on a tie.
            int quality = (hasArtwork(item) ? 4 : 0) + (name.french ? 2 : 0)
                    + (name.year.isEmpty() ? 0 : 1);
            if (selected[index] == null || quality > qualities[index]) {
                selected[index] = item;
                qualities[index] = quality;
            }
        }
    }

    private static void fill(List<CinemaItem> selection, Set<String> identities,
            List<CinemaItem> candidates, long round, int limit, boolean requireArtwork) {
        if (candidates.isEmpty() || selection.size() >= limit) return;
        // The start rotates with the round: 50 candidates and round 2 start at 60 mod 50 = 10.
        // floorMod keeps the offset non-negative.
        int index = Math.floorMod(round * SIZE, candidates.size());
        // Walks the pool circularly at most once, stopping when the limit is reached.
        for (int checked = 0; checked < candidates.size() && selection.size() < limit; checked++) {
            CinemaItem item = candidates.get(index);
            index = (index + 1) % candidates.size();
            if (!item.canOpen() || requireArtwork && !hasArtwork(item)) continue;
            // Set.add is false for an identity already present, so duplicates across rows and
            // passes are skipped.
            if (identities.add(identity(item))) selection.add(item);
        }
    }

    private static boolean hasArtwork(CinemaItem item) {
        // Counts as artwork whenever HomeHeroArtwork.resolve returns a non-empty string for the
        // item image.
        return !HomeHeroArtwork.resolve(item.image, "https://catalogue.invalid/").isEmpty();
    }

    private static String identity(CinemaItem item) {
        Name name = name(item);
        Integer rank = rank(name);
        // Ranked items share 'top:' plus their rank, so every copy of a ranked work collapses to
        // one. Other items use key and year, e.g. MOVIE:heat:1995, so same-title works from
        // different years stay distinct.
        return rank == null ? name.key + ':' + name.year : "top:" + rank;
    }

    private static Integer rank(Name name) {
        Integer index = RANK_BY_NAME.get(name.key);
        // A title whose metadata year and suffix year disagree is never ranked.
        if (index == null || name.conflictingYear) return null;
        Ranked expected = RANKING.get(index);
        // A missing year is accepted unless the entry requires one, and a given year must equal
        // the expected one, so 'Pulp Fiction (1995)' is not ranked.
        return name.year.isEmpty()
                ? (expected.requiresYear ? null : index)
                : (expected.year.equals(name.year) ? index : null);
    }

    private static Name name(CinemaItem item) {
        CinemaUi.Caption caption = CinemaUi.catalogueCaption(item.title);
        Matcher matcher = YEAR_SUFFIX.matcher(caption.title());
        boolean found = matcher.find();
        String suffix = "";
        if (found) suffix = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
        // The metadata year wins over the title suffix, but only when it is exactly a 19xx or 20xx
        // year; anything else is discarded.
        String metadata = item.year == null ? "" : item.year.trim();
        if (!YEAR.matcher(metadata).matches()) metadata = "";
        // The suffix is cut before normalising, so a caption title 'Les Évadés (1994)' gives key
        // MOVIE:les evades and year 1994, which matches the ranking.
        String displayedTitle = found
                ? caption.title().substring(0, matcher.start()) : caption.title();
        // String.matches needs the whole language string to equal one of these codes.
        boolean french = caption.language().matches("FR|VF|VFF|VFQ|TRUEFRENCH");
        return new Name(item.type + ':' + normalize(displayedTitle),
                metadata.isEmpty() ? suffix : metadata,
                !metadata.isEmpty() && found && !metadata.equals(suffix),
                french);
    }

    /**
     * Example: 'Schindler’s List' becomes 'schindler s list'. Ranking titles go through the same
     * steps, so both sides compare alike.
     */
    private static String normalize(String value) {
        String ascii = MARKS.matcher(Normalizer.normalize(value, Normalizer.Form.NFD))
                .replaceAll("");
        return SEPARATORS.matcher(ascii.toLowerCase(Locale.ROOT)).replaceAll(" ").trim();
    }

    private static Ranked movie(String year, String... titles) {
        return new Ranked("MOVIE", year, false, Arrays.asList(titles));
    }

    private static Ranked series(String year, boolean requiresYear, String... titles) {
        return new Ranked("SERIES", year, requiresYear, Arrays.asList(titles));
    }

    private static Map<String, Integer> ranks() {
        Map<String, Integer> result = new HashMap<>();
        for (int index = 0; index < RANKING.size(); index++) {
            Ranked entry = RANKING.get(index);
            // Keys combine type and normalised title; if two entries shared a key, the later index
            // would win.
            for (String title : entry.titles) result.put(entry.type + ':' + normalize(title), index);
        }
        return Collections.unmodifiableMap(result);
    }
}
