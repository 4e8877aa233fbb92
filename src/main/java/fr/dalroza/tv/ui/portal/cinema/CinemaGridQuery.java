/*
 * Filters an already loaded item list by query words and an extra predicate, then optionally sorts
 * it, and adds small helpers for recency, language rank and grid column counts. The query and each
 * title go through the same normalize step: accents stripped, lower-cased, ligatures expanded and
 * separators collapsed. Matching is therefore by substring and ignores word order. select returns
 * an empty list if the thread is interrupted during the scan or after the sort.
 */
package fr.dalroza.tv.ui.portal.cinema;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Pure ordering and tolerant, compound filtering for already loaded results. */
public final class CinemaGridQuery {

    private static final java.util.regex.Pattern MARKS =
            java.util.regex.Pattern.compile("\\p{M}+");
    private static final java.util.regex.Pattern SEPARATORS =
            java.util.regex.Pattern.compile("[\\s\\p{Z}\\p{Pd}’']+");

    private CinemaGridQuery() {}

    /**
     * Items whose title contains every query word, sorted by title (1, 2) or
     * year (3, 4) when requested.
     */
    @NonNull
    public static List<CinemaItem> select(@NonNull List<CinemaItem> source, @Nullable String query,
                                           int order) {
        return select(source, query, order, item -> true);
    }

    @NonNull
    public static List<CinemaItem> select(@NonNull List<CinemaItem> source, @Nullable String query,
                                           int order, @NonNull Predicate<CinemaItem> accepts) {
        String[] words = words(query);
        ArrayList<CinemaItem> out = new ArrayList<>();
        for (CinemaItem item : source) {
            if (Thread.currentThread().isInterrupted()) return new ArrayList<>();
            if (accepts.test(item) && matches(item.title, words)) out.add(item);
        }
        if (order == 1 || order == 2) {
            java.text.Collator collator = java.text.Collator.getInstance(java.util.Locale.FRENCH);
            collator.setStrength(java.text.Collator.PRIMARY);
            // PRIMARY strength makes the collator ignore accents and case, so order 1 sorts titles
            // ascending in French order and order 2 swaps the arguments for descending.
            out.sort((first, second) -> order == 1
                    ? collator.compare(first.title, second.title)
                    : collator.compare(second.title, first.title));
        }
        if (order == 3 || order == 4) out.sort((first, second) -> {
            int firstYear = year(first.year);
            int secondYear = year(second.year);
            // Missing or malformed years parse to 0 and go after every dated item in both
            // directions; two undated items compare equal, and List.sort is stable, so they keep
            // their source order.
            if (firstYear == 0 || secondYear == 0)
                return firstYear == secondYear ? 0 : firstYear == 0 ? 1 : -1;
            return order == 3
                    ? Integer.compare(firstYear, secondYear)
                    : Integer.compare(secondYear, firstYear);
        });
        // A second check catches an interruption that arrived while sorting, so a caller never
        // gets a half-relevant result after cancelling.
        if (Thread.currentThread().isInterrupted()) return new ArrayList<>();
        return out;
    }

    public static boolean matchesWords(@Nullable String text, @Nullable String query) {
        return matches(text, words(query));
    }

    private static String[] words(@Nullable String query) {
        String normalized = normalize(query);
        return normalized.isEmpty() ? new String[0] : normalized.split(" ");
    }

    private static boolean matches(@Nullable String text, @NonNull String[] words) {
        // An empty or all-separator query yields no words, which makes every item match.
        if (words.length == 0) return true;
        String normalized = normalize(text);
        for (String word : words)
            if (!normalized.contains(word)) return false;
        return true;
    }

    /** Whether the item's year lies within the four years before currentYear, inclusive. */
    public static boolean recent(@NonNull CinemaItem item, int currentYear) {
        int year = year(item.year);
        // For a year Y this accepts items dated Y minus 4 through Y; unknown years parse to 0 and
        // so fail for any currentYear above 4.
        return year >= currentYear - 4 && year <= currentYear;
    }

    /** Rank of the title's language tag: French 1, subtitled 2, original 3, other 0. */
    public static int languageGroup(@NonNull CinemaItem item) {
        switch (CinemaUi.catalogueCaption(item.title).language()) {
            case "TRUEFRENCH":
            case "VFF":
            case "VFQ":
            case "FR":
            case "VF":
                return 1;
            case "VOSTFR":
                return 2;
            case "VO":
                return 3;
            default:
                return 0;
        }
    }

    private static int year(@Nullable String value) {
        if (value == null) return 0;
        value = value.trim();
        // Only a four-digit value starting with 1 or 2 counts, after trimming; anything else,
        // including null, becomes 0.
        return value.matches("[12][0-9]{3}") ? Integer.parseInt(value) : 0;
    }

    @NonNull
    private static String normalize(@Nullable String value) {
        String normalized = java.text.Normalizer.normalize(value == null ? "" : value,
                java.text.Normalizer.Form.NFKD);
        normalized = MARKS.matcher(normalized).replaceAll("")
                .toLowerCase(java.util.Locale.ROOT)
                .replace("œ", "oe").replace("æ", "ae");
        // Whitespace, Unicode separators, dashes and apostrophes collapse to one space, so
        // "Spider-Man" becomes "spider man"; other punctuation stays in the text.
        normalized = SEPARATORS.matcher(normalized).replaceAll(" ");
        return normalized.trim();
    }

    /**
     * Column count for 144dp cells scaled by the font scale (clamped to 1..1.6),
     * between 1 and 6 columns.
     */
    public static int columns(int availableDp, float fontScale) {
        // With 800dp and font scale 1.2 the cell is 172.8dp, giving 4 columns; a scale of 2 is
        // clamped to 1.6 (230.4dp, 3 columns), and any width narrower than one cell still yields
        // 1.
        float cellDp = 144f * Math.max(1f, Math.min(1.6f, fontScale));
        return Math.max(1, Math.min(6, (int) (Math.max(1, availableDp) / cellDp)));
    }
}
