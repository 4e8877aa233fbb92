/*
 * Collects genre labels and deduplicates them by a key that ignores case, accents and runs of
 * whitespace, keeping the first spelling seen in insertion order.
 */
package fr.dalroza.tv.data.repository;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/** Remembers labels by a stable, accent- and case-insensitive identity. */
public final class GenreLabels {

    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    private static final Pattern SPACES = Pattern.compile("[\\s\\p{Z}]+");
    private static final Pattern MISSING =
            Pattern.compile("(?i)(?<![\\p{L}\\p{N}])n\\s*/\\s*a(?![\\p{L}\\p{N}])");

    // One entry per normalized key, keeping the first spelling seen.
    private final LinkedHashMap<String, String> labels = new LinkedHashMap<>();

    public void add(String raw) {
        if (raw == null) return;
        // Example: " Comédie " cleans to "Comédie" with key "comedie", so a later "comedie" is
        // dropped; placeholder keys are compared after accents are stripped, so "Non renseigné" is
        // rejected too.
        String clean = SPACES.matcher(raw).replaceAll(" ").trim();
        String key = MARKS.matcher(Normalizer.normalize(clean, Normalizer.Form.NFD))
                .replaceAll("")
                .toLowerCase(Locale.ROOT);
        if (!clean.isEmpty() && clean.codePoints().anyMatch(Character::isLetterOrDigit)
                && !key.equals("n/a") && !key.equals("null") && !key.equals("unknown")
                && !key.equals("non renseigne") && !key.equals("sans categorie")) {
            labels.putIfAbsent(key, clean);
        }
    }

    public void addGenres(String value) {
        if (value == null) return;
        // n/a is removed before splitting because the slash is also a separator and would
        // otherwise leave the letters n and a as two labels.
        String recognized = MISSING.matcher(value).replaceAll("");
        for (String label : recognized.split("[,;|/·]")) {
            // Parts without any letter are not genres.
            if (!label.codePoints().anyMatch(Character::isLetter)) continue;
            add(label);
        }
    }

    /**
     * Compares only the key sets, so order, duplicates, case and accents do not matter.
     */
    public static boolean sameLabels(List<String> first, List<String> second) {
        GenreLabels a = new GenreLabels();
        GenreLabels b = new GenreLabels();
        for (String label : first) a.add(label);
        for (String label : second) b.add(label);
        return a.labels.keySet().equals(b.labels.keySet());
    }

    public List<String> values() {
        return new ArrayList<>(labels.values());
    }
}
