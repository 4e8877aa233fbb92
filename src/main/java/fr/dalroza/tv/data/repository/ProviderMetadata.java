/*
 * Turns a provider's JSON detail response into immutable display fields: title, synopsis, genres,
 * year, artwork, duration and per-episode details. It also records package-visible genre evidence:
 * alternate genres, a media id and a reported type. parse tries several alternative member names
 * for each field through text and first, and treats "null" or "N/A" as empty. displaySummary
 * formats year, genres and duration for display. filmGenres and genresForFilm release genres only
 * when type, media id, title and year are consistent with the film being shown. backdrop and the
 * evidence fields are assigned after construction, inside parse.
 */
package fr.dalroza.tv.data.repository;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.dalroza.tv.ui.portal.cinema.CinemaItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ProviderMetadata {
    public static final ProviderMetadata EMPTY = new ProviderMetadata(
            "", "", "", "", "", "", 0, Collections.emptyMap());

    /** Per-episode details parsed from the episodes object. */
    public static final class EpisodeInfo {
        public final String image;
        public final String synopsis;
        public final long durationMs;
        public EpisodeInfo(String image, String synopsis, long durationMs) {
            this.image = image; this.synopsis = synopsis; this.durationMs = durationMs;
        }
    }

    public final String type, title, synopsis, genres, year, image;
    public final long durationMs;
    public final Map<String, EpisodeInfo> episodes;
    /** Landscape artwork from backdrop_path. */
    public String backdrop;
    /** Genre evidence checked by filmGenres; not part of the displayed summary. */
    String alternateGenres, genreMediaId, genreReportedType;

    public ProviderMetadata(String type, String title, String synopsis, String genres,
                            String year, String image, long durationMs,
                            Map<String, EpisodeInfo> episodes) {
        this.type = type;
        this.title = title; this.synopsis = synopsis; this.genres = genres;
        this.year = year; this.image = image; this.durationMs = durationMs;
        // Copying into a LinkedHashMap keeps the episode order and separates the map from the
        // caller's map.
        this.episodes = Collections.unmodifiableMap(new LinkedHashMap<>(episodes));
    }

    public String summary() { return displaySummary(true); }

    /**
     * For example, year "2019", genres "Drama" and a 5_400_000 ms movie give "2019 · Drama · 1 h
     * 30 min"; a series prefixes the duration with "Par épisode : ".
     */
    public String displaySummary(boolean includeGenres) {
        List<String> parts = new ArrayList<>();
        if (!year.isEmpty()) parts.add(year);
        if (includeGenres && !genres.isEmpty()) parts.add(genres);
        if (durationMs > 0)
            parts.add(("SERIES".equals(type) ? "Par épisode : " : "") + durationText(durationMs));
        return String.join(" · ", parts);
    }

    /** Returns genres only for a movie whose reported type and media id, when present, agree. */
    public List<String> filmGenres(String expectedStreamId) {
        // Missing or empty evidence does not block; only a reported type other than MOVIE, or a
        // media id different from expectedStreamId, does.
        if (!"MOVIE".equals(type)
                || (genreReportedType != null && !genreReportedType.isEmpty()
                && !"MOVIE".equals(genreReportedType))
                || (genreMediaId != null && !genreMediaId.isEmpty()
                && !genreMediaId.equals(expectedStreamId))) {
            return Collections.emptyList();
        }
        // Labels from both the genre and genres members are gathered, so a provider that fills
        // only one of them still contributes.
        GenreLabels labels = new GenreLabels();
        labels.addGenres(genres);
        labels.addGenres(alternateGenres);
        return labels.values();
    }

    /** Applies provider evidence only when its conflict-free title and year match the displayed film. */
    public List<String> genresForFilm(CinemaItem item) {
        // An empty provider title or year does not block, but a conflicting year on either side
        // does, as does a non-empty title or year that differs.
        GenreArbiter.Work display = new GenreArbiter.Work(item.type, item.title, item.year);
        GenreArbiter.Work provider = new GenreArbiter.Work(type, title, year);
        return provider.conflictingYear || display.conflictingYear
                || (!provider.title.isEmpty() && !provider.title.equals(display.title))
                || (!provider.year.isEmpty() && !display.year.isEmpty()
                && !provider.year.equals(display.year))
                ? Collections.emptyList() : filmGenres(item.id);
    }

    /**
     * Accepts a string, an array, or objects carrying "name": [{"name":"Drama"}, "Crime", 7, null]
     * becomes "Drama, Crime", because only string primitives are kept.
     */
    public static String genreField(JsonObject object, String member) {
        JsonElement value = object.get(member);
        if (value == null || value.isJsonNull()) return "";
        List<String> result = new ArrayList<>();
        for (JsonElement item : value.isJsonArray()
                ? value.getAsJsonArray() : Collections.singletonList(value)) {
            if (item.isJsonObject()) item = item.getAsJsonObject().get("name");
            if (item != null && item.isJsonPrimitive()
                    && item.getAsJsonPrimitive().isString()) {
                String chip = item.getAsString().trim();
                if (!chip.isEmpty() && !chip.equalsIgnoreCase("null")
                        && !chip.equalsIgnoreCase("N/A")) result.add(chip);
            }
        }
        return String.join(", ", result);
    }

    public static String durationText(long durationMs) {
        // Minutes round down and never fall below 1: 30_000 gives "1 min", 3_600_000 gives "1 h",
        // and 5_460_000 gives "1 h 31 min".
        long minutes = Math.max(1, durationMs / 60_000L);
        return minutes >= 60
                ? minutes / 60 + " h" + (minutes % 60 > 0 ? " " + minutes % 60 + " min" : "")
                : minutes + " min";
    }

    public boolean hasDetails() {
        // summary() includes genres and year, so metadata with only a year or genres still counts
        // as having details.
        return !synopsis.isEmpty() || !summary().isEmpty() || !image.isEmpty()
                || (backdrop != null && !backdrop.isEmpty()) || !episodes.isEmpty();
    }

    /**
     * A non-object body throws; missing "info", "movie_data" or "episodes" sections become empty
     * objects, so every field lookup yields "".
     */
    public static ProviderMetadata parse(String type, String body) {
        JsonElement parsed = JsonParser.parseString(body);
        if (!parsed.isJsonObject()) throw new IllegalArgumentException("Metadata object expected");
        JsonObject root = parsed.getAsJsonObject();
        JsonObject info = object(root, "info"), movieData = object(root, "movie_data");
        String title = first(text(info, "name"), text(info, "title"), text(movieData, "name"));
        String synopsis = first(text(info, "plot"), text(info, "description"));
        String rawGenres = genreField(info, "genre"), alternateGenres = genreField(info, "genres");
        // movie_data is consulted only for movies, and only when both info genre members are
        // empty.
        if ("MOVIE".equals(type) && rawGenres.isEmpty() && alternateGenres.isEmpty()) {
            rawGenres = genreField(movieData, "genre");
            alternateGenres = genreField(movieData, "genres");
        }
        String genres = first(rawGenres, alternateGenres);
        String rawYear = first(text(info, "releasedate"), text(info, "releaseDate"),
                text(info, "release_date"), text(info, "year"));
        // Takes the first 19xx or 20xx run anywhere in the text, so "2014-05-03" gives "2014" and
        // "1899" gives "".
        Matcher yearMatch = Pattern.compile("(?:19|20)\\d{2}").matcher(rawYear);
        String year = yearMatch.find() ? yearMatch.group() : "";
        // A backdrop may be a relative "/path", but image() accepts only http(s), so a relative
        // backdrop is never used as the image.
        String backdrop = heroBackdrop(info.get("backdrop_path"));
        String image = first(image(text(info, "cover_big")), image(text(info, "movie_image")),
                image(text(info, "cover")), image(backdrop));
        long duration = duration(info);
        // episode_run_time is read as minutes and used only for series without another duration.
        if (duration == 0 && "SERIES".equals(type)) duration = positive(text(info, "episode_run_time"), 60_000);
        Map<String, EpisodeInfo> episodes = new LinkedHashMap<>();
        int processed = 0;
        for (Map.Entry<String, JsonElement> season : object(root, "episodes").entrySet()) {
            if (!season.getValue().isJsonArray()) continue;
            for (JsonElement item : season.getValue().getAsJsonArray()) {
                // The cap counts every array item across all seasons, non-objects included; the
                // outer check stops the remaining seasons too.
                if (++processed > 10_000) break;
                if (!item.isJsonObject()) continue;
                JsonObject episode = item.getAsJsonObject(), data = object(episode, "info");
                // Episodes without an id are skipped, and a later episode with the same id
                // overwrites the earlier one.
                String id = text(episode, "id"); if (id.isEmpty()) continue;
                String episodeImage = image(first(text(data, "movie_image"),
                        text(data, "cover_big"), text(episode, "movie_image"), text(data, "image")));
                episodes.put(id, new EpisodeInfo(episodeImage,
                        first(text(data, "plot"), text(data, "description")), duration(data)));
            }
            if (processed > 10_000) break;
        }
        ProviderMetadata result = new ProviderMetadata(type, title, synopsis, genres,
                year, image, duration, episodes);
        result.backdrop = backdrop;
        result.alternateGenres = alternateGenres;
        // This id is what filmGenres compares with expectedStreamId.
        result.genreMediaId = "MOVIE".equals(type)
                ? text(movieData, "stream_id") : text(info, "series_id");
        String streamType = first(text(movieData, "stream_type"),
                text(info, "stream_type"), text(info, "media_type"));
        // Any other value becomes "unknown", which filmGenres treats as not a movie; with no
        // stream type at all, an "episodes" member marks the metadata as a series.
        if (!streamType.isEmpty()) {
            String normalized = streamType.toLowerCase(Locale.ROOT);
            result.genreReportedType = normalized.equals("movie") || normalized.equals("vod")
                    || normalized.equals("film") ? "MOVIE"
                    : normalized.equals("series") || normalized.equals("tv")
                    || normalized.equals("show") ? "SERIES" : "unknown";
        } else if (root.has("episodes")) result.genreReportedType = "SERIES";
        return result;
    }

    static JsonObject object(JsonObject root, String name) {
        JsonElement value = root.get(name);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
    }

    /**
     * Primitives in an array are joined with ", " and nested structures are dropped; a
     * non-primitive object gives "".
     */
    static String text(JsonObject object, String member) {
        JsonElement value = object.get(member);
        if (value == null || value.isJsonNull()) return "";
        if (value.isJsonArray()) {
            List<String> chips = new ArrayList<>();
            for (JsonElement item : value.getAsJsonArray())
                if (item.isJsonPrimitive()) chips.add(item.getAsString());
            return String.join(", ", chips);
        }
        if (!value.isJsonPrimitive()) return "";
        String result = value.getAsString().trim();
        return result.equalsIgnoreCase("null") || result.equalsIgnoreCase("N/A") ? "" : result;
    }

    /**
     * Returns the first non-empty argument; every argument must be non-null.
     */
    static String first(String... values) {
        for (String value : values) if (!value.isEmpty()) return value;
        return "";
    }

    /**
     * In an array the first primitive that passes is used, and nested arrays or objects are
     * skipped.
     */
    private static String heroBackdrop(JsonElement value) {
        if (value == null || value.isJsonNull()) return "";
        if (value.isJsonArray()) {
            for (JsonElement item : value.getAsJsonArray()) {
                if (!item.isJsonPrimitive()) continue;
                String url = heroBackdrop(item);
                if (!url.isEmpty()) return url;
            }
            return "";
        }
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) return "";
        String url = value.getAsString().trim();
        return url.startsWith("/") || url.startsWith("http://") || url.startsWith("https://")
                ? url : "";
    }

    /**
     * Returns the first array element that image() accepts, without trimming it, or falls back to
     * text for a non-array member.
     */
    static String artwork(JsonObject object, String member) {
        JsonElement value = object.get(member);
        if (value != null && value.isJsonArray()) {
            for (JsonElement item : value.getAsJsonArray()) {
                if (item.isJsonPrimitive() && !image(item.getAsString()).isEmpty())
                    return item.getAsString();
            }
            return "";
        }
        return text(object, member);
    }

    static String image(String value) {
        return value.startsWith("https://") || value.startsWith("http://") ? value : "";
    }

    /**
     * Accepts values in (0, 1_000_000] only; "90" with 60_000 gives 5_400_000, and "" or
     * non-numeric text gives 0.
     */
    static long positive(String value, long multiplier) {
        try {
            double number = Double.parseDouble(value);
            if (number > 0 && number <= 1_000_000 && Double.isFinite(number))
                return (long) (number * multiplier);
        } catch (NumberFormatException ignored) {}
        return 0;
    }

    /**
     * Seconds members win, then an H:MM:SS clock ("01:45:30" gives 6_330_000 ms), then runtime in
     * minutes.
     */
    static long duration(JsonObject object) {
        long seconds = positive(first(text(object, "duration_secs"),
                text(object, "duration_seconds")), 1_000);
        if (seconds > 0) return seconds;
        String clock = text(object, "duration");
        if (clock.matches("\\d{1,3}:\\d{2}:\\d{2}")) {
            String[] parts = clock.split(":");
            int minutes = Integer.parseInt(parts[1]), secondsPart = Integer.parseInt(parts[2]);
            // A clock with 60 or more minutes or seconds is skipped and falls through to runtime.
            if (minutes < 60 && secondsPart < 60)
                return (Integer.parseInt(parts[0]) * 3_600L + minutes * 60L + secondsPart) * 1_000L;
        }
        return positive(text(object, "runtime"), 60_000);
    }
}
