/*
 * Loads editorial sheets once from a bundled JSON asset into a shared instance and matches cinema
 * items to them by type, trimmed lowercase title and year. The constructor indexes every alias
 * under a type|title|year key and collects stable keys. find builds the same key from an item,
 * inferring the year from the title when it is missing, and rows uses find to group home items by
 * genre.
 */
package fr.dalroza.tv.data.repository;

import android.content.Context;

import com.google.gson.Gson;

import fr.dalroza.tv.ui.portal.cinema.CinemaCatalog;
import fr.dalroza.tv.ui.portal.cinema.CinemaItem;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Editorial sheets bundled in the app assets, loaded on first use. */
public final class EditorialCatalog {
    /**
     * Gson fills these fields from the JSON; the constructor iterates aliases and rows iterates
     * genres without null checks.
     */
    public static final class Sheet {
        public String type, title, year, plot, source, status, stableKey;
        public List<String> aliases, genres;

        public String display() { return plot; }
    }

    /**
     * Four digits starting with 19 or 20 that touch no other digit: it matches 1999 in "Film 1999"
     * but nothing in "12019".
     */
    private static final Pattern YEAR =
            Pattern.compile("(?<![0-9])(?:19|20)[0-9]{2}(?![0-9])");
    private static volatile EditorialCatalog instance;
    /**
     * Stable keys of all sheets, compared by covers.
     */
    private final Set<String> works = new HashSet<>();
    /**
     * Keyed by type|lowercased alias|year; a null year is concatenated as the text "null".
     */
    private final Map<String, Sheet> aliases = new HashMap<>();

    EditorialCatalog(Sheet[] sheets) {
        for (Sheet s : sheets) {
            if (s.stableKey != null) works.add(s.stableKey);
            for (String a : s.aliases) {
                // A duplicate key rejects the whole catalog instead of letting a later sheet win.
                if (aliases.put(key(s.type, a) + "|" + s.year, s) != null)
                    throw new IllegalArgumentException("Alias éditorial dupliqué : " + a);
            }
        }
    }

    /** Replaces the loaded catalog with an already verified one. */
    static synchronized void use(EditorialCatalog verified) { instance = verified; }

    /**
     * Lazy load under the class lock; a read or parse failure throws and leaves instance null, so
     * the next call tries again.
     */
    public static synchronized EditorialCatalog get(Context context) {
        if (instance == null) {
            try (Reader reader = new InputStreamReader(
                    context.getAssets().open("catalogue/editorial.json"), StandardCharsets.UTF_8)) {
                instance = new EditorialCatalog(new Gson().fromJson(reader, Sheet[].class));
            } catch (IOException e) {
                throw new IllegalStateException("Fiches éditoriales indisponibles", e);
            }
        }
        return instance;
    }

    /**
     * True when this catalog keeps every stable key of the previous one; aliases and other fields
     * are not compared.
     */
    boolean covers(EditorialCatalog previous) { return works.containsAll(previous.works); }

    private static String key(String type, String title) {
        return type + "|" + title.trim().toLowerCase(Locale.ROOT);
    }

    public Sheet find(CinemaItem item) {
        String lookup = key(item.type, item.title);
        String year = item.year == null ? "" : item.year.trim();
        // A non-empty metadata year is used as given, with no fallback to the title.
        if (!year.isEmpty()) return aliases.get(lookup + "|" + year);
        // A missing metadata year may be inferred only from a single
        // four-digit year (1900-2099) embedded in the title. Multiple years
        // are treated as ambiguous and never guessed.
        Matcher matcher = YEAR.matcher(item.title);
        if (!matcher.find()) return null;
        String inferred = matcher.group();
        if (matcher.find()) return null;
        return aliases.get(lookup + "|" + inferred);
    }

    /**
     * Groups the home items of both types by the genres of their editorial
     * sheet, sorted by French collation, performing no network/database work.
     */
    public Map<String, List<CinemaItem>> rows(CinemaCatalog catalog) {
        // Genre rows are ordered by French collation rather than by raw character values, and an
        // item with several genres is added to each of their rows.
        Map<String, List<CinemaItem>> result = new TreeMap<>(Collator.getInstance(Locale.FRENCH));
        for (String type : new String[]{"MOVIE", "SERIES"}) {
            for (CinemaItem item : catalog.homeItems(type)) {
                Sheet sheet = find(item);
                if (sheet == null) continue;
                for (String genre : sheet.genres)
                    result.computeIfAbsent(genre, ignored -> new ArrayList<>()).add(item);
            }
        }
        return result;
    }

}
