/*
 * Turns a free-text French movie query into filter settings and then applies them to a genre
 * result list. parse normalizes the text, merges multiword phrases into single tokens and
 * classifies each word as a language flag, sort keyword, year, genre or title word. select then
 * walks results.ordered(group, sort, language) and keeps films that pass the ownership, title and
 * year filters. The smart flag tells whether any structured hint was found; the title is filled
 * only in that case.
 */
package fr.dalroza.tv;

import fr.dalroza.tv.ui.portal.cinema.CinemaCatalog;
import fr.dalroza.tv.ui.portal.cinema.CinemaItem;

/**
 * A movie request parsed from free French text: language, genre, sort order,
 * year and the remaining words as a title.
 */
final class RequeteFilm {
    boolean smart;
    int group = -1;                 // genre index when recognized, -1 otherwise
    int sort = 2;                   // 0 popular / 1 rating / 2 default order
    int year;                       // 0 when not specified
    String title = "";

    /**
     * Trace for "comedie" against "comdie": the first three characters match, so same is 3; a is
     * longer, so "die" from a at index 4 equals "die" from b at index 3, which is one deletion.
     * Words under five characters are never matched, and a different first character always fails.
     */
    private static boolean typo(String a, String b) {
        // Tolerates one substitution, one insertion/deletion or one adjacent transposition.
        if (a.length() < 5 || a.charAt(0) != b.charAt(0) || Math.abs(a.length() - b.length()) > 1) return false;
        int same = 0;
        int shared = Math.min(a.length(), b.length());
        while (same < shared && a.charAt(same) == b.charAt(same)) same++;
        // One word is a prefix of the other, differing by at most one trailing character, or the
        // two are equal.
        if (same == shared) return true;
        if (a.length() != b.length()) {
            return a.length() > shared
                    ? a.substring(same + 1).equals(b.substring(same))
                    : b.substring(same + 1).equals(a.substring(same));
        }
        if (a.substring(same + 1).equals(b.substring(same + 1))) return true;
        return same + 1 < shared && a.charAt(same) == b.charAt(same + 1) && a.charAt(same + 1) == b.charAt(same)
                && a.substring(same + 2).equals(b.substring(same + 2));
    }

    /**
     * Bit 1 is VF and bit 2 is VOSTFR. The default of 3 allows both; parse overwrites it only when
     * at least one flag was found.
     */
    int language = 3;

    static RequeteFilm parse(String query) {
        RequeteFilm request = new RequeteFilm();
        // Rejected input yields a default request with smart false, so it adds no filters.
        if (query == null || query.length() > 180 || query.matches(".*[:\"|^$].*") || query.startsWith("-")) return request;
        // The padding spaces let the stem patterns match whole words at either end of the text.
        String text = " " + GenreFilms.norm(query) + " ";
        String[][] stems = {{" science fiction ", " scifi "}, {" sci fi ", " scifi "},
                {" vost fr ", " vostfr "}, {" vo st fr ", " vostfr "}, {" version francaise ", " vf "},
                {" action et aventure ", " action "}, {" films d action ", " films action "},
                {" mieux notes ", " notes "}, {" mieux note ", " notes "}, {" meilleures notes ", " notes "},
                {" les plus populaires ", " tendances "}, {" mieux notees ", " notes "}};
        for (String[] stem : stems) text = text.replace(stem[0], stem[1]);
        java.util.List<String> rest = new java.util.ArrayList<>();
        boolean natural = false;
        boolean movie = false;
        int language = 0;
        // An empty query still splits into one empty string, which is skipped below.
        for (String word : text.trim().split(" +")) {
            if (word.isEmpty()) continue;
            if (word.equals("film") || word.equals("films")) { movie = true; continue; }
            if (java.util.Arrays.asList("serie", "series", "chaine", "chaines", "direct").contains(word)) {
                return new RequeteFilm();                         // domaine hors champ : on n'invente rien
            }
            if (word.equals("vf") || word.equals("vff") || word.equals("vfq")) { language |= 1; continue; }
            if (word.equals("vostfr") || word.equals("vostf") || word.equals("vosft") || word.equals("vostrf")) {
                language |= 2; continue;
            }
            // When several sort words appear, the last one decides the sort.
            if (java.util.Arrays.asList("top", "tendance", "tendances", "populaire", "populaires").contains(word)) { request.sort = 0; continue; }
            if (java.util.Arrays.asList("notes", "meilleurs", "meilleures", "imdb").contains(word)) { request.sort = 1; continue; }
            if (GenreFilms.YEAR.matcher(word).matches()) {
                request.year = Integer.parseInt(word);
                continue;
            }
            Integer group = GenreFilms.byWord.get(word);
            if (group == null) {
                // every alias list is scanned; a match in a later list wins
                for (String[] alias : GenreFilms.ALIASES) {
                    for (String term : alias) {
                        // This break leaves only the inner loop, so later alias lists keep being
                        // checked.
                        if (typo(word, term)) { group = GenreFilms.byWord.get(term); break; }
                    }
                }
            }
            if (group != null && request.group < 0) {
                // only the first recognized genre is kept; later ones go to the title
                request.group = Integer.numberOfTrailingZeros(group);
                natural = true;
                continue;
            }
            rest.add(word);
        }
        // "films 2019" counts as smart because of the movie word plus a year, but "2019" alone
        // does not.
        request.smart = language != 0 || natural || request.sort != 2 || (movie && request.year > 0);
        if (language > 0) request.language = language;
        if (request.smart) {
            // Filler words are dropped only in smart mode; otherwise the title stays empty.
            rest.removeIf(word -> java.util.Arrays.asList("les", "des", "en", "un", "une", "du", "de", "d",
                    "et", "ou", "par", "france", "genre", "categorie", "sur", "10", "le", "la", "moi",
                    "montre", "cherche", "recherche", "pour", "je", "veux").contains(word));
            request.title = String.join(" ", rest);
        }
        return request;
    }

    /** Filters the ordered results by owned keys, title matches and year. */
    java.util.List<CinemaItem> select(CinemaCatalog catalog, GenreFilms.Results results, java.util.Set<String> owned) {
        java.util.Set<String> byName = null;
        if (!title.isEmpty()) {
            byName = new java.util.HashSet<>();
            // The ownership set is also passed to the catalog search, so the name set is built
            // under the same restriction.
            for (CinemaItem item : catalog.search(title, "MOVIE", owned)) byName.add(item.key());
        }
        java.util.List<CinemaItem> out = new java.util.ArrayList<>();
        for (GenreFilms.Entry entry : results.ordered(group, sort, language)) {
            // An interrupt discards the partial result instead of returning a truncated list.
            if (Thread.currentThread().isInterrupted()) return java.util.Collections.emptyList();
            CinemaItem film = entry.film;
            // A null owned set turns the ownership filter off.
            if (owned != null && !owned.contains(film.key())) continue;
            if (byName != null && !byName.contains(film.key())) continue;
            // The year matches when the film's key starts with the year followed by "|".
            if (year != 0 && !GenreFilms.key(film.title, film.year).startsWith(year + "|")) continue;
            out.add(film);
        }
        return out;
    }
}
