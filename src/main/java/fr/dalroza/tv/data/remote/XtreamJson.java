/*
 * Turns raw JSON text from Xtream-style endpoints into plain draft objects. Category and stream
 * lists are parsed leniently: unparsable or non-array input gives an empty list, and entries that
 * are not objects or have no id are dropped. Episodes are parsed strictly: a bad root, season or
 * episode raises IllegalArgumentException, so the caller gets either the whole list or an error.
 * Every field goes through text, which turns missing, null or non-primitive values into empty
 * strings, and numeric fields go through parseInt with a fallback.
 */
package fr.dalroza.tv.data.remote;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public final class XtreamJson {
    private XtreamJson() {
    }

    /**
     * Returns a new list on every call and never returns null; an empty result can mean bad JSON
     * or an empty array.
     */
    public static List<CategoryDraft> categories(String json) {
        List<CategoryDraft> out = new ArrayList<>();
        JsonArray array = asArray(json);
        if (array == null) return out;
        for (JsonElement element : array) {
            if (element == null || !element.isJsonObject()) continue;
            JsonObject object = element.getAsJsonObject();
            String id = text(object.get("category_id"));
            // Entries without a category_id are skipped, while a missing category_name only
            // becomes an empty name.
            if (id.isEmpty()) continue;
            out.add(new CategoryDraft(id, text(object.get("category_name"))));
        }
        return out;
    }

    /**
     * Reads both stream lists and series lists: the id falls back from stream_id to series_id, and
     * the icon falls back from stream_icon to cover.
     */
    public static List<StreamDraft> streams(String json) {
        List<StreamDraft> out = new ArrayList<>();
        JsonArray array = asArray(json);
        if (array == null) return out;
        for (JsonElement element : array) {
            if (element == null || !element.isJsonObject()) continue;
            JsonObject object = element.getAsJsonObject();
            String id = text(object.get("stream_id"));
            if (id.isEmpty()) id = text(object.get("series_id"));
            if (id.isEmpty()) continue;
            String icon = text(object.get("stream_icon"));
            if (icon.isEmpty()) icon = text(object.get("cover"));
            // The five-argument constructor leaves categoryIds holding only category_id (or
            // nothing if it is blank), with year, genres, synopsis and epgId empty and the mask 0.
            out.add(new StreamDraft(
                    id,
                    text(object.get("name")),
                    icon,
                    text(object.get("category_id")),
                    text(object.get("container_extension"))
            ));
        }
        return out;
    }

    public static List<EpisodeDraft> episodes(String json) {
        List<EpisodeDraft> out = new ArrayList<>();
        JsonElement root;
        try {
            // A null argument is parsed as an empty string, which cannot yield an object, so it
            // ends in the same exception as any other bad input.
            root = JsonParser.parseString(json == null ? "" : json);
        } catch (Exception e) {
            throw new IllegalArgumentException("Réponse épisodes invalide");
        }
        if (!root.isJsonObject()) throw new IllegalArgumentException("Réponse épisodes invalide");
        JsonElement value = root.getAsJsonObject().get("episodes");
        if (value == null || value.isJsonNull()) {
            throw new IllegalArgumentException("Réponse épisodes invalide");
        }
        if (value.isJsonArray()) {
            // A flat array carries no season key, so episodes without their own season field get
            // season 0.
            readEpisodeArray(value.getAsJsonArray(), 0, out);
        } else if (value.isJsonObject()) {
            // Keys are season numbers, each mapping to that season's episode list.
            for (String key : value.getAsJsonObject().keySet()) {
                JsonElement season = value.getAsJsonObject().get(key);
                if (season == null || !season.isJsonArray()) {
                    throw new IllegalArgumentException("Saison invalide");
                }
                // A key of "2" gives hint 2, and a non-numeric key gives 0; the episode's own
                // season field still overrides the hint.
                readEpisodeArray(season.getAsJsonArray(), parseInt(key, 0), out);
            }
        } else {
            throw new IllegalArgumentException("Réponse épisodes invalide");
        }
        return out;
    }

    /**
     * Appends to out in array order and stops at the first bad element; the exception then leaves
     * episodes, so a partly filled list is never returned.
     */
    private static void readEpisodeArray(JsonArray array, int seasonHint, List<EpisodeDraft> out) {
        for (JsonElement element : array) {
            if (element == null || !element.isJsonObject()) {
                throw new IllegalArgumentException("Épisode invalide");
            }
            JsonObject object = element.getAsJsonObject();
            String id = text(object.get("id"));
            // The id falls back from id to stream_id; an episode with neither fails the whole
            // response.
            if (id.isEmpty()) id = text(object.get("stream_id"));
            if (id.isEmpty()) {
                throw new IllegalArgumentException("Identifiant épisode absent");
            }
            out.add(new EpisodeDraft(
                    id,
                    number(object.get("season"), seasonHint),
                    number(object.get("episode_num"), 0),
                    text(object.get("title")),
                    text(object.get("container_extension"))
            ));
        }
    }

    /**
     * Returns null for null, unparsable or non-array input, and both list readers turn null into
     * an empty list.
     */
    private static JsonArray asArray(String json) {
        try {
            JsonElement root = JsonParser.parseString(json == null ? "" : json);
            return root.isJsonArray() ? root.getAsJsonArray() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Numbers and booleans come back as their string form, so 12 gives "12"; objects and arrays
     * give "".
     */
    private static String text(JsonElement element) {
        if (element == null || element.isJsonNull()) return "";
        try {
            return element.isJsonPrimitive() ? element.getAsString() : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    private static int number(JsonElement element, int fallback) {
        return parseInt(text(element), fallback);
    }

    /**
     * Parses through double so that "4.0" gives 4. The cast truncates toward zero, so "2.9" gives
     * 2 and "-1.5" gives -1, and values beyond the int range saturate at Integer.MAX_VALUE or
     * MIN_VALUE.
     */
    private static int parseInt(String value, int fallback) {
        if (value == null || value.isEmpty()) return fallback;
        try { return (int) Double.parseDouble(value); }
        catch (NumberFormatException ignored) { return fallback; }
    }

    public static final class CategoryDraft {
        public final String id;
        public final String name;

        public CategoryDraft(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * Each shorter constructor passes an empty string or 0 for the next field and delegates
     * onward, so every path ends in the full constructor.
     */
    public static final class StreamDraft {
        public final String id;
        public final String name;
        public final String icon;
        public final String categoryId;
        /**
         * Unmodifiable and free of duplicates, with categoryId first when it is non-empty.
         */
        public final List<String> categoryIds;
        public final String extension;
        public final String year;
        public final int catalogGenreMask;
        public final String catalogGenres;
        public final String synopsis;
        public final String epgId;

        public StreamDraft(String id, String name, String icon, String categoryId, String extension) {
            this(id, name, icon, categoryId, extension,
                    java.util.Collections.singletonList(categoryId));
        }

        public StreamDraft(String id, String name, String icon, String categoryId,
                String extension, java.util.Collection<String> categoryIds) {
            this(id, name, icon, categoryId, extension, categoryIds, "", 0);
        }

        public StreamDraft(String id, String name, String icon, String categoryId,
                String extension, java.util.Collection<String> categoryIds,
                String year, int catalogGenreMask) {
            this(id, name, icon, categoryId, extension, categoryIds, year, catalogGenreMask, "");
        }

        public StreamDraft(String id, String name, String icon, String categoryId,
                String extension, java.util.Collection<String> categoryIds,
                String year, int catalogGenreMask, String catalogGenres) {
            this(id, name, icon, categoryId, extension, categoryIds,
                    year, catalogGenreMask, catalogGenres, "");
        }

        public StreamDraft(String id, String name, String icon, String categoryId,
                String extension, java.util.Collection<String> categoryIds,
                String year, int catalogGenreMask, String catalogGenres, String synopsis) {
            this(id, name, icon, categoryId, extension, categoryIds, year, catalogGenreMask,
                    catalogGenres, synopsis, "");
        }

        public StreamDraft(String id, String name, String icon, String categoryId,
                String extension, java.util.Collection<String> categoryIds,
                String year, int catalogGenreMask, String catalogGenres, String synopsis,
                String epgId) {
            this.id = id;
            this.epgId = epgId;
            this.name = name;
            this.icon = icon;
            this.categoryId = categoryId;
            // The insertion-ordered set puts the primary id first and drops blanks and repeats:
            // categoryId "5" with categoryIds ["7", "5", ""] gives ["5", "7"].
            java.util.LinkedHashSet<String> ids = new java.util.LinkedHashSet<>();
            if (categoryId != null && !categoryId.isEmpty()) ids.add(categoryId);
            if (categoryIds != null) {
                for (String value : categoryIds) {
                    if (value != null && !value.isEmpty()) ids.add(value);
                }
            }
            // The set is copied into a new list, so later changes to the caller's collection do
            // not show through.
            this.categoryIds = java.util.Collections
                    .unmodifiableList(new java.util.ArrayList<>(ids));
            this.extension = extension;
            this.year = year;
            this.catalogGenreMask = catalogGenreMask;
            this.catalogGenres = catalogGenres;
            this.synopsis = synopsis;
        }
    }

    public static final class EpisodeDraft {
        public final String id;
        public final int season;
        public final int number;
        public final String title;
        public final String extension;

        /**
         * season and number are 0 when the source gave no usable value.
         */
        public EpisodeDraft(String id, int season, int number, String title, String extension) {
            this.id = id;
            this.season = season;
            this.number = number;
            this.title = title;
            this.extension = extension;
        }
    }
}
