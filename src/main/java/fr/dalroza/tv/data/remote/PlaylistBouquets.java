/*
 * Builds, from an M3U playlist, a map from each stream key (type plus numeric id) to the set of
 * group labels the stream appears under, then rewrites catalog sections so their streams and
 * categories follow those groups. read drives M3uReader once to fill byStream and labels, and can
 * also push one early 24-item preview each for movies and live. writeIndex and restoreIndex
 * persist the two maps as JSON, and preview and apply use them. A label is the group name prefixed
 * with "m3u:", and the category ids that apply produces are those labels.
 */
package fr.dalroza.tv.data.remote;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Index des bouquets (groupes M3U) auxquels appartient chaque flux de la playlist. */
public final class PlaylistBouquets {
    /**
     * Matches a path ending in live, movie or series, then two segments, then a numeric id with an
     * optional extension; find() allows leading segments, so "/movie/a/b/123.mkv" gives type
     * "movie" and id "123".
     */
    private static final Pattern STREAM = Pattern.compile(
            "(?:^|/)(live|movie|series)/[^/]+/[^/]+/([0-9]+)(?:\\.[^/]*)?$",
            Pattern.CASE_INSENSITIVE);

    /**
     * Fallback for paths of exactly three segments with no type word, where the last is numeric
     * with an optional .ts or .m3u8, e.g. "/a/b/456.ts"; such entries are keyed as live.
     */
    private static final Pattern SHORT_LIVE = Pattern.compile(
            "^/[^/]+/[^/]+/([0-9]+)(?:\\.(?:ts|m3u8))?$",
            Pattern.CASE_INSENSITIVE);

    /**
     * Maps a stream key to its group labels; an empty set marks a stream seen only without a
     * group. Sets may be shared immutable singletons, so they are replaced, never changed in
     * place.
     */
    private final Map<String, Set<String>> byStream = new LinkedHashMap<>();
    /**
     * Maps a group name to its label in first-seen order; apply rebuilds categories in this order.
     */
    private final Map<String, String> labels = new LinkedHashMap<>();

    public static PlaylistBouquets read(Reader reader) throws IOException {
        return read(reader, null);
    }

    public static PlaylistBouquets read(Reader reader,
            Consumer<CatalogImport.Section> preliminary) throws IOException {
        PlaylistBouquets index = new PlaylistBouquets();
        // Holds one immutable singleton per label, reused by every stream that so far has only
        // that group, so large playlists keep one set per group rather than one per stream.
        Map<String, Set<String>> singles = new LinkedHashMap<>();
        // Previews exist only when a preliminary consumer is given.
        Preview movies = preliminary == null ? null : new Preview("MOVIE");
        Preview live = preliminary == null ? null : new Preview("LIVE");
        M3uReader.read(reader, null, (url, name, group, series, icon) -> {
            String key = streamKey(url, series);
            if (!group.isEmpty()) {
                String label = index.labels.computeIfAbsent(group, value -> "m3u:" + value);
                if (key != null) {
                    Set<String> memberships = index.byStream.get(key);
                    // An empty set left by an earlier ungrouped entry is overwritten by the
                    // group's singleton.
                    if (memberships == null || memberships.isEmpty()) {
                        index.byStream.put(key,
                                singles.computeIfAbsent(label, Collections::singleton));
                    } else if (!memberships.contains(label)) {
                        // The existing set is copied because it may be a shared singleton; e.g.
                        // key "LIVE:7" seen in "News" then "Sport" ends as {"m3u:News",
                        // "m3u:Sport"}.
                        Set<String> merged = new LinkedHashSet<>(memberships);
                        merged.add(label);
                        index.byStream.put(key, merged);
                    }
                    // Only named entries are previewed and movie keys are tried first; series keys
                    // never reach a preview.
                    Preview preview = !name.isEmpty() && movies != null && !movies.published
                            && key.startsWith("MOVIE:") ? movies : null;
                    if (preview == null && !name.isEmpty() && live != null && !live.published
                            && key.startsWith("LIVE:")) {
                        preview = live;
                    }
                    if (preview != null) {
                        // Passes the bare id after the type prefix, e.g. "123" from "MOVIE:123".
                        preview.add(key.substring(key.indexOf(':') + 1),
                                name, icon, group, label, url, preliminary);
                    }
                }
            } else if (key != null) {
                // putIfAbsent keeps memberships already recorded for the key, so an ungrouped
                // duplicate does not erase them.
                index.byStream.putIfAbsent(key, Collections.emptySet());
            }
        });
        return index;
    }

    /**
     * Gson writes the two instance maps under "byStream" and "labels"; the static patterns are not
     * serialized.
     */
    public void writeIndex(Writer writer) { new Gson().toJson(this, writer); }

    public static PlaylistBouquets restoreIndex(Reader reader) throws IOException {
        try {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            // Both maps must be present and non-null, no label may be null, and every membership
            // must be a known label; otherwise restoring fails with an IOException.
            if (!json.has("labels") || !json.has("byStream")) {
                throw new IOException("Index incomplet");
            }
            PlaylistBouquets index = new Gson().fromJson(json, PlaylistBouquets.class);
            if (index.labels == null || index.byStream == null) throw new IOException("Index vide");
            Set<String> labels = new LinkedHashSet<>(index.labels.values());
            if (labels.contains(null)) throw new IOException("Libellé manquant");
            for (Set<String> memberships : index.byStream.values()) {
                if (memberships == null || !labels.containsAll(memberships)) {
                    throw new IOException("Bouquet inconnu");
                }
            }
            return index;
        } catch (RuntimeException exception) {
            throw new IOException("Index illisible", exception);
        }
    }

    /**
     * Series are keyed by the entry's series value, not by URL; a URL under /series/ without that
     * value gives null, as do unparsable URLs, missing paths and unmatched paths.
     */
    private static String streamKey(String rawUrl, String series) {
        if (!series.isEmpty()) return "SERIES:" + series;
        try {
            String path = URI.create(rawUrl).getRawPath();
            if (path == null) return null;
            Matcher match = STREAM.matcher(path);
            if (match.find()) {
                if ("series".equalsIgnoreCase(match.group(1))) return null;
                String prefix = "movie".equalsIgnoreCase(match.group(1)) ? "MOVIE:" : "LIVE:";
                return prefix + match.group(2);
            }
            Matcher live = SHORT_LIVE.matcher(path);
            return live.matches() ? "LIVE:" + live.group(1) : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Runs apply on copies: a new category page and a new stream list with raw's counters, so
     * raw's own lists stay unchanged.
     */
    public CatalogImport.Section preview(CatalogImport.Section raw) {
        CatalogImport.CategoryPage remaining = new CatalogImport.CategoryPage();
        for (XtreamJson.CategoryDraft category : raw.categories) {
            remaining.byId.put(category.id, category);
        }
        CatalogImport.Section preview = new CatalogImport.Section(raw.type, remaining,
                new ArrayList<>(raw.streams), raw.received, raw.invalid, raw.duplicates,
                raw.unassigned);
        apply(preview);
        return preview;
    }

    public void apply(CatalogImport.Section section) {
        // Maps a section category id to an M3U label when the category name equals a group name
        // exactly.
        Map<String, String> globalCategory = new LinkedHashMap<>();
        for (XtreamJson.CategoryDraft category : section.categories) {
            if (labels.containsKey(category.name)) globalCategory.put(category.id, labels.get(category.name));
        }
        Set<String> used = new LinkedHashSet<>();
        int unassigned = 0;
        for (int i = 0; i < section.streams.size(); i++) {
            XtreamJson.StreamDraft item = section.streams.get(i);
            // A playlist entry wins over the stream's own categories, even when it is the empty
            // set, which then counts as unassigned.
            Set<String> memberships = byStream.get(section.type + ":" + item.id);
            if (memberships == null) {
                memberships = new LinkedHashSet<>();
                for (String category : item.categoryIds) {
                    String label = globalCategory.get(category);
                    if (label != null) memberships.add(label);
                }
            }
            // Streams with no label go to the "__lf_unassigned__" category and are counted.
            if (memberships.isEmpty()) {
                memberships = Collections.singleton("__lf_unassigned__");
                unassigned++;
            }
            used.addAll(memberships);
            // The first element of the membership set becomes the primary category, so the set's
            // insertion order decides it.
            section.streams.set(i, new XtreamJson.StreamDraft(item.id, item.name, item.icon,
                    memberships.iterator().next(), item.extension, memberships, item.year,
                    item.catalogGenreMask, item.catalogGenres, item.synopsis, item.epgId));
        }
        // Categories are rebuilt from scratch: only labels used by at least one stream, in
        // playlist order, with the group name for display, plus the unassigned category last when
        // needed.
        section.categories.clear();
        for (Map.Entry<String, String> label : labels.entrySet()) {
            if (used.contains(label.getValue())) {
                section.categories.add(new XtreamJson.CategoryDraft(label.getValue(),
                        label.getKey()));
            }
        }
        section.unassigned = unassigned;
        if (unassigned > 0) {
            section.categories.add(new XtreamJson.CategoryDraft("__lf_unassigned__",
                    "Sans bouquet"));
        }
    }

    /**
     * Gathers up to CAPACITY distinct streams of one type with their categories and hands them
     * once to the preliminary consumer as an unverified section.
     */
    private static final class Preview {
        private static final int CAPACITY = 24;
        final String type;
        final CatalogImport.CategoryPage categories = new CatalogImport.CategoryPage();
        final Map<String, XtreamJson.StreamDraft> streams = new LinkedHashMap<>();
        boolean published;

        Preview(String type) { this.type = type; }

        void add(String id, String name, String icon, String categoryName,
                 String categoryId, String rawUrl,
                 Consumer<CatalogImport.Section> preliminary) {
            URI uri = URI.create(rawUrl);
            // Only http and https URLs are kept; other schemes are skipped without being counted.
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    && !"http".equalsIgnoreCase(uri.getScheme())) return;
            String path = uri.getRawPath();
            int dot = path.lastIndexOf('.');
            // The extension is taken only if the last dot is in the final segment: "/a/b/12.mkv"
            // gives "mkv", "/a.b/12" gives "".
            String extension = dot > path.lastIndexOf('/') ? path.substring(dot + 1) : "";
            categories.byId.putIfAbsent(categoryId, new XtreamJson.CategoryDraft(
                    categoryId, categoryName));
            // putIfAbsent ignores repeated ids, so the count covers distinct streams.
            streams.putIfAbsent(id, new XtreamJson.StreamDraft(id, name, icon, categoryId,
                    extension));
            // Fires exactly when the 24th distinct stream arrives; published then stops read from
            // calling add for this type, and a type with fewer than 24 entries never gets a
            // preview.
            if (streams.size() == CAPACITY) {
                CatalogImport.Section preview = new CatalogImport.Section(type, categories,
                        new ArrayList<>(streams.values()), CAPACITY, 0, 0, 0);
                preview.coverageVerified = false;
                published = true;
                preliminary.accept(preview);
                streams.clear();
                categories.byId.clear();
            }
        }
    }
}
