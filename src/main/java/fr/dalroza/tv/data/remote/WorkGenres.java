/*
 * Extracts a release year and a genre bitmask from provider JSON rows, and merges two drafts of
 * the same work. Year and title are cross-checked: a mismatch gives mask -1, and merge uses -1 to
 * mark conflicting drafts too. A caller-supplied cache avoids repeating genreMask work across
 * rows.
 */
package fr.dalroza.tv.data.remote;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.dalroza.tv.data.repository.GenreLabels;
import fr.dalroza.tv.data.repository.ProviderMetadata;
import fr.dalroza.tv.ui.portal.cinema.HomeGenreIndex;

import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Année et genre minimaux conservés pour les œuvres scannées en mémoire. */
final class WorkGenres {
    private static final String[] DATE_FIELDS = {
            "year", "releaseDate", "release_date", "releasedate"};
    /**
     * Needs a year at the start, alone or followed by "-" or "/": "2014-05-02" gives "2014",
     * "05/02/2014" gives nothing.
     */
    private static final Pattern DATE_YEAR = Pattern.compile(
            "^((?:19|20)\\d{2})(?:$|[-/].*)");
    /**
     * Needs a year at the end of the title after "(", "[", " - " or " – ": "Film (2010)" gives
     * "2010".
     */
    private static final Pattern TITLE_YEAR = Pattern.compile(
            "(?:\\(|\\[| [-\u2013] )((?:19|20)\\d{2})(?:\\)|\\])?$");

    private WorkGenres() {}

    static String year(JsonObject row) {
        // Fields are tried in DATE_FIELDS order and the first match wins; numeric primitives also
        // work, since getAsString turns 1999 into "1999".
        for (String field : DATE_FIELDS) {
            JsonElement value = row.get(field);
            if (value == null || !value.isJsonPrimitive()) continue;
            Matcher match = DATE_YEAR.matcher(value.getAsString().trim());
            if (match.matches()) return match.group(1);
        }
        return "";
    }

    static int fromRecord(String type, JsonObject row, String year, Map<String, Integer> cache) {
        if ("LIVE".equals(type)) return 0;
        int mask = HomeGenreIndex.reconcileMasks(labels(row.get("genre"), cache),
                labels(row.get("genres"), cache));
        // Zero or negative masks are returned as they are, skipping the title check; a row without
        // a primitive name gives 0 even when genres were found.
        if (mask <= 0) return mask;
        JsonElement name = row.get("name");
        if (name == null || !name.isJsonPrimitive()) return 0;
        Matcher title = TITLE_YEAR.matcher(name.getAsString().trim());
        // E.g. year "2012" with name "Film (2010)" gives -1; an empty year or a title without a
        // trailing year keeps the mask.
        return !year.isEmpty() && title.find() && !year.equals(title.group(1)) ? -1 : mask;
    }

    private static int labels(JsonElement element, Map<String, Integer> cache) {
        if (element == null || element.isJsonNull()) return 0;
        if (element.isJsonArray()) {
            int mask = 0;
            // Arrays OR the masks of their items recursively, so nested arrays and objects with a
            // "name" also count.
            for (JsonElement item : element.getAsJsonArray()) mask |= labels(item, cache);
            return mask;
        }
        if (element.isJsonObject()) {
            JsonElement name = element.getAsJsonObject().get("name");
            return name != null && name.isJsonPrimitive() ? labels(name, cache) : 0;
        }
        if (!element.getAsJsonPrimitive().isString()) return 0;
        String raw = element.getAsString();
        // Strings over 2048 characters are ignored, and the cache stops growing at 512 entries;
        // later new strings are still computed, just not stored.
        if (raw.length() > 2048) return 0;
        Integer known = cache.get(raw);
        if (known != null) return known;
        int mask = HomeGenreIndex.genreMask(raw);
        if (cache.size() < 512) cache.put(raw, mask);
        return mask;
    }

    static String genreLabels(JsonObject row) {
        GenreLabels labels = new GenreLabels();
        labels.addGenres(ProviderMetadata.genreField(row, "genre"));
        labels.addGenres(ProviderMetadata.genreField(row, "genres"));
        return String.join(", ", labels.values());
    }

    static XtreamJson.StreamDraft merge(
            XtreamJson.StreamDraft stable,
            XtreamJson.StreamDraft generated,
            Collection<String> memberships) {
        // A conflict is names differing ignoring case, or both years set and different; e.g.
        // "Alien"/"1979" and "alien"/"" agree, and the merged year is "1979".
        boolean conflict = !(stable.name.equalsIgnoreCase(generated.name)
                && (stable.year.isEmpty() || generated.year.isEmpty()
                    || stable.year.equals(generated.year)));
        String year = stable.year.isEmpty() && !conflict
                ? generated.year : stable.year;
        // On conflict the generated draft adds nothing: the mask is -1, there are no genre labels,
        // and year, synopsis and EPG id come from stable or are empty.
        int mask = conflict ? -1 : HomeGenreIndex.reconcileMasks(
                stable.catalogGenreMask, generated.catalogGenreMask);
        GenreLabels labels = new GenreLabels();
        // Genre labels are kept only when the reconciled mask is non-negative; id, name, icon,
        // category and extension always come from stable.
        if (!conflict && mask >= 0) {
            labels.addGenres(stable.catalogGenres);
            labels.addGenres(generated.catalogGenres);
        }
        return new XtreamJson.StreamDraft(stable.id, stable.name, stable.icon,
                stable.categoryId, stable.extension, memberships,
                year, mask, String.join(", ", labels.values()),
                stable.synopsis != null && !stable.synopsis.isEmpty()
                        ? stable.synopsis
                        : (!conflict && generated.synopsis != null ? generated.synopsis : ""),
                stable.epgId != null && !stable.epgId.isEmpty()
                        ? stable.epgId
                        : (!conflict ? generated.epgId : ""));
    }
}
