/*
 * Parses Xtream catalogue JSON in two steps: categories() reads the category array into a
 * CategoryPage, then streams() reads a live, movie or series array against that page and returns a
 * Section. Both feed each array element through readArray one at a time, so the whole response is
 * never built as one tree. streams() deduplicates rows by their local id, merges category sets and
 * genres for repeats, puts category-less rows into a symbolic bouquet, and resolves genres from
 * the record, then from GenreReference and HomeGenreIndex. Counters for received, invalid, duplicate
 * and conflicting rows end up in the Section and its summary text.
 */
package fr.dalroza.tv.data.remote;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import fr.dalroza.tv.GenreReference;
import fr.dalroza.tv.ui.portal.cinema.HomeGenreIndex;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/** Reads Xtream catalogue JSON arrays into category and stream drafts. */
public final class CatalogImport {
    private CatalogImport() {}
    /**
     * byId keeps insertion order; a repeated category id replaces its draft but keeps its first
     * position.
     */
    public static final class CategoryPage {
        final java.util.Map<String, XtreamJson.CategoryDraft> byId = new LinkedHashMap<>();
        /** Declared stream_count values by category id. */
        final java.util.Map<String, Integer> declaredCounts = new LinkedHashMap<>();
        /**
         * received counts every array element; invalid counts non-objects and rows without a
         * usable category id.
         */
        public int received, invalid;
        public int size() { return byId.size(); }
        public List<XtreamJson.CategoryDraft> values() { return new ArrayList<>(byId.values()); }
        /**
         * Copies the maps, not the drafts, so adding to the copy leaves this page's maps untouched
         * while the draft objects stay shared.
         */
        CategoryPage copy() {
            CategoryPage clone = new CategoryPage();
            clone.declaredCounts.putAll(declaredCounts);
            clone.byId.putAll(byId);
            clone.received = received;
            clone.invalid = invalid;
            return clone;
        }
    }
    public static final class Section {
        public final String type;
        public final List<XtreamJson.CategoryDraft> categories;
        public final List<XtreamJson.StreamDraft> streams;
        public final int received, invalid, duplicates, invalidCategories;
        public int unassigned;
        /** Rows whose stream_type conflicts with the section type; they are kept. */
        public int typeWarnings;
        /** False while invalid rows or categories leave the coverage unverified. */
        public boolean coverageVerified = true;

        /** Global list checks shown in the summary. */
        public int globalReceived = -1, globalUnique = -1;
        public int bouquetsRead, bouquetsTotal, failedBouquets, recovered;
        public String verification = "";
        /**
         * Categories are snapshotted from the page at construction, so later changes to the page
         * do not reach this Section.
         */
        Section(String t, CategoryPage categories, List<XtreamJson.StreamDraft> streams, int r, int i, int d, int unassigned) {
            this.type = t; this.categories = new ArrayList<>(categories.byId.values()); this.streams = streams;
            this.received = r; this.invalid = i; this.duplicates = d; this.unassigned = unassigned; this.invalidCategories = categories.invalid;
            // Coverage is verified only when no stream row and no category row was invalid; this
            // overrides the field's default of true.
            this.coverageVerified = i == 0 && categories.invalid == 0;
        }
        /**
         * Builds the French summary text; the label is chosen by type, with anything other than
         * LIVE or MOVIE shown as series.
         */
        public String summary() {
            String label = "LIVE".equals(type) ? "Direct" : "MOVIE".equals(type) ? "Films" : "Séries";
            // The global-list and bouquet lines appear only once a verification text has been set;
            // a negative globalUnique prints "indisponible" instead of the counts.
            String verificationLines = verification.isEmpty() ? ""
                    : "\nListe globale : " + (globalUnique < 0 ? "indisponible"
                    : globalReceived + " lignes, " + globalUnique + " identifiants")
                    + "\nBouquets lus : " + bouquetsRead + "/" + bouquetsTotal
                    + " ; récupérés en plus : " + recovered
                    + " ; erreurs : " + failedBouquets + "\n" + verification;
            return label + " : " + streams.size() + " éléments enregistrés, " + categories.size() + " bouquets"
                    + verificationLines + "\n" + received + " lignes examinées, " + invalid + " invalides, "
                    + duplicates + " répétitions dans les réponses, " + unassigned + " sans bouquet fourni"
                    + (typeWarnings > 0 ? ", " + typeWarnings
                        + " étiquettes de type incohérentes conservées" : "")
                    + (invalidCategories > 0 ? ", " + invalidCategories + " bouquets invalides" : "");
        }
    }
    /**
     * Must run before streams(), whose rows keep only category ids present in the page built here.
     */
    public static CategoryPage categories(Reader reader) throws IOException {
        CategoryPage page = new CategoryPage();
        readArray(reader, element -> {
            page.received++;
            if (!element.isJsonObject()) { page.invalid++; return; }
            final JsonObject object = element.getAsJsonObject();
            final String id = identifier(object.get("category_id"));
            if (id.isEmpty()) { page.invalid++; return; }
            String name = text(object.get("category_name"));
            JsonElement declaredCount = object.get("stream_count");
            // getAsString accepts both 12 and "12"; values such as "12.5" or "abc" are skipped and
            // negative counts are dropped, so the category just has no declared count.
            if (declaredCount != null && declaredCount.isJsonPrimitive()) {
                try {
                    int parsed = Integer.parseInt(declaredCount.getAsString());
                    if (parsed >= 0) page.declaredCounts.put(id, parsed);
                } catch (NumberFormatException ignored) {}
            }
            // An empty name becomes "Bouquet " followed by the id, e.g. "Bouquet 42".
            page.byId.put(id, new XtreamJson.CategoryDraft(id, name.isEmpty() ? "Bouquet " + id : name));
        });
        // An empty array yields an empty page, but a non-empty array with no valid category is an
        // error.
        if (page.received > 0 && page.byId.isEmpty()) throw new IOException("Invalid categories");
        return page;
    }

    /** Deduplicates by local id, preserving the first-seen order. */
    public static Section streams(Reader reader, String type, CategoryPage knownCategories, Consumer<Integer> progress) throws IOException {
        // Same as the full form with no fallback category and no early snapshot.
        return streams(reader, type, knownCategories, null, progress);
    }

    public static Section streams(Reader reader, String type, CategoryPage knownCategories,
                                   String fallbackCategory, Consumer<Integer> progress) throws IOException {
        // Same as the full form with no early snapshot.
        return streams(reader, type, knownCategories, fallbackCategory, progress, null);
    }

    /** @param fallbackCategory Known bouquet added to every row when the page contains it. */
    public static Section streams(Reader reader, String type, CategoryPage knownCategories,
                                   String fallbackCategory, Consumer<Integer> progress,
                                   Consumer<Section> snapshot) throws IOException {
        // Works on a copy so that adding the symbolic bouquet at the end never alters the caller's
        // page.
        CategoryPage catalogPage = knownCategories.copy();
        if (!"LIVE".equals(type) && !"MOVIE".equals(type) && !"SERIES".equals(type))
            throw new IllegalArgumentException("Unknown catalogue type");
        java.util.Map<String, XtreamJson.StreamDraft> byId = new LinkedHashMap<>();
        java.util.Set<String> worksWithoutCategory = new java.util.LinkedHashSet<>();
        java.util.Map<String, Integer> counters = new HashMap<>();
        // An array is used because the lambda below can only change captured values through an
        // effectively final reference.
        int[] c = new int[4]; // received, invalid, duplicate, type warnings
        /* The invented prefix prevents any collision with a provider-provided identifier. */
        String unassignedCategory = "__lf_unassigned__";
        while (catalogPage.byId.containsKey(unassignedCategory)) unassignedCategory += "_";
        // The loop above appends underscores until the symbolic id matches no real category, e.g.
        // "__lf_unassigned___" when the provider already used the plain form.
        final String fallbackId = unassignedCategory;
        final CategoryPage categories = catalogPage;
        readArray(reader, element -> {
            c[0]++;
            // Progress is reported every 1,000 rows, with the final total sent after parsing.
            if(progress!=null&&c[0]%1_000==0)progress.accept(c[0]);
            if (!element.isJsonObject()) { c[1]++; return; }
            final JsonObject object = element.getAsJsonObject();
            final String rawKind = text(object.get("stream_type")).toLowerCase(Locale.ROOT);
            // Only recognised kinds can conflict: for MOVIE, "live" conflicts while "radio" or an
            // empty stream_type does not.
            final boolean conflictingKind=java.util.Arrays.asList("live","created_live","movie",
                "vod","series").contains(rawKind) && (
                ("LIVE".equals(type)&&!rawKind.equals("live")&&!rawKind.equals("created_live"))
                ||("MOVIE".equals(type)&&!rawKind.equals("movie")&&!rawKind.equals("vod"))
                ||("SERIES".equals(type)&&!rawKind.equals("series")));
            /* A conflicting stream_type is counted, but the row is still kept. */
            if(conflictingKind)c[3]++;
            // Keys are tried in order and the first non-empty one wins; for series, series_id
            // takes precedence over stream_id.
            final String[] idKeys = "SERIES".equals(type) ? new String[]{"series_id", "stream_id", "id"}
                    : "MOVIE".equals(type) ? new String[]{"stream_id", "vod_id", "id"}
                    : new String[]{"stream_id", "id"};
            String identifier = "";
            for (String key : idKeys) { identifier = identifier(object.get(key)); if (!identifier.isEmpty()) break; }
            if (identifier.isEmpty()) { c[1]++; return; }
            // Ids not present in the page are dropped here, so unknown categories never reach the
            // drafts.
            java.util.Set<String> knownIds = knownCategories(object, categories.byId);
            // The fallback category is added only when the page knows it.
            if (fallbackCategory != null && categories.byId.containsKey(fallbackCategory)) knownIds.add(fallbackCategory);
            // A row with no known category gets the symbolic id so it can be counted as unassigned
            // later.
            if (knownIds.isEmpty()) knownIds.add(fallbackId);
            // The first id in insertion order becomes the draft's main category.
            String representative = knownIds.iterator().next();
            XtreamJson.StreamDraft previous = byId.get(identifier);
            if (previous != null) {
                c[2]++;
                // A repeat unions its categories with those already stored for the same id.
                knownIds.addAll(previous.categoryIds);
                /* Repeated category-less rows can temporarily create "uncategorized". It is not a
                   real bouquet as soon as the same work has another, non-symbolic category. */
                if (knownIds.stream().anyMatch(categories.byId::containsKey)) {
                    // Example: first row had no category, {symbolic}; a repeat lists "12", giving
                    // {"12", symbolic}, then just {"12"}.
                    knownIds.remove(fallbackId);
                }
                // If the symbolic id was the representative and has just been removed, the first
                // remaining real id replaces it.
                if (!knownIds.contains(representative)) representative = knownIds.iterator().next();
            }
            String icon = text(object.get("stream_icon"));
            // The cover field is used when stream_icon is empty.
            if (icon.isEmpty()) icon = text(object.get("cover"));
            String fetchedName = text(object.get("name"));
            if (fetchedName.isEmpty()) fetchedName = "Sans titre";
            String fetchedYear = "LIVE".equals(type) ? "" : WorkGenres.year(object);
            // Conflicting or untitled rows are kept but get no genres, description or guide id.
            boolean usableStream = !conflictingKind && !fetchedName.equals("Sans titre");
            /* Genres come from the record first, then from the GenreReference lookup. */
            int verifiedMask = usableStream ? WorkGenres.fromRecord(type, object, fetchedYear, counters) : 0;
            // A negative mask from WorkGenres.fromRecord skips the record's labels and the
            // GenreReference lookup.
            String explicitGenres = usableStream && verifiedMask >= 0
                    ? WorkGenres.genreLabels(object) : "";
            // Live channels without record labels take labels from GenreReference.epg using the
            // guide id.
            if (usableStream && "LIVE".equals(type) && explicitGenres.isEmpty())
                explicitGenres = GenreReference.epg(text(object.get("epg_channel_id")));
            if (usableStream && verifiedMask >= 0 && !"LIVE".equals(type)) {
                String fetchedTmdb = text(object.get("tmdb"));
                // tmdb_id is read only when tmdb is empty.
                if (fetchedTmdb.isEmpty()) fetchedTmdb = text(object.get("tmdb_id"));
                String reference = GenreReference.resolve(type, fetchedTmdb, fetchedName,
                        fetchedYear, icon);
                // The reference result is used only when the record gave neither a mask nor
                // labels, so record data is never overwritten.
                if (!reference.isEmpty() && verifiedMask == 0 && explicitGenres.isEmpty()) {
                    verifiedMask = HomeGenreIndex.genreMask(reference);
                    explicitGenres = reference;
                }
            }
            XtreamJson.StreamDraft entry = new XtreamJson.StreamDraft(identifier, fetchedName, icon,
                representative, text(object.get("container_extension")), knownIds, fetchedYear,
                verifiedMask, explicitGenres,
                usableStream && "LIVE".equals(type) ? liveDescription(object) : "",
                usableStream && "LIVE".equals(type)
                    ? text(object.get("epg_channel_id")) : "");
            // A repeat is merged with the stored draft while keeping its first-seen position in
            // the ordered map.
            byId.put(identifier, previous == null ? entry : WorkGenres.merge(entry, previous, knownIds));
            // Fires at most once, when the 256th distinct id arrives and no invalid row has been
            // seen yet, giving callers an early partial view.
            if (snapshot != null && previous == null && byId.size() == 256 && c[1] == 0) {
                Section partial = new Section(type, categories, new ArrayList<>(byId.values()), c[0], 0, c[2], 0);
                partial.coverageVerified = false; // download still running, absence is not conclusive
                snapshot.accept(partial);
            }
        });
        for (XtreamJson.StreamDraft entry : byId.values()) {
            // Only works still holding the symbolic id after all merges count as unassigned.
            if (entry.categoryIds.contains(fallbackId)) worksWithoutCategory.add(entry.id);
        }
        // A non-empty array with no valid row is an error; an empty array returns an empty
        // Section.
        if (c[0] > 0 && byId.isEmpty())
            throw new IOException("No valid catalogue entries");
        int unassignedCount = worksWithoutCategory.size();
        if (unassignedCount > 0) {
            String fallbackName = "LIVE".equals(type) ? "Chaînes sans bouquet"
                    : "MOVIE".equals(type) ? "Films sans bouquet" : "Séries sans bouquet";
            // The symbolic bouquet is added to the page only when some work uses it, so the
            // Section lists it as a category.
            catalogPage.byId.put(fallbackId, new XtreamJson.CategoryDraft(fallbackId, fallbackName));
        }
        if (progress != null) progress.accept(c[0]);
        Section result = new Section(type, catalogPage, new ArrayList<>(byId.values()), c[0], c[1], c[2], unassignedCount);
        result.typeWarnings = c[3];
        return result;
    }
    /**
     * Returns the first string field among the four that survives cleanup, or empty when none
     * does.
     */
    private static String liveDescription(JsonObject object) {
        final String[] fields = {"channel_description", "description", "synopsis", "plot"};
        for (String field : fields) {
            JsonElement value = object.get(field);
            if (value == null || !value.isJsonPrimitive()
                    || !value.getAsJsonPrimitive().isString()) continue;
            // Tags of up to 200 characters become spaces and whitespace runs collapse:
            // "<b>Info</b>  du soir" becomes "Info du soir".
            String decoded = text(value).replaceAll("<[^>]{1,200}>", " ")
                    .replaceAll("[\\s\\p{Z}]+", " ").trim();
            // Placeholder texts such as "N/A", "null", "aucune description disponible" or a lone
            // dash are skipped and the next field is tried.
            if (decoded.isEmpty() || decoded.equalsIgnoreCase("N/A")
                || decoded.matches("(?iu)(?:null|unknown|no (?:description|information)(?: available)?|aucune (?:description|information)(?: disponible)?|non renseign[ée]e?|[-–—.]+)[.!]?"))
                continue;
            return decoded;
        }
        return "";
    }

    /** Collects the known category ids found in category_id and category_ids. */
    private static java.util.Set<String> knownCategories(JsonObject object,java.util.Map<String,XtreamJson.CategoryDraft>categories) {
        // Insertion order is kept, so the first known id in category_id, then in category_ids,
        // becomes the representative.
        java.util.Set<String>result=new java.util.LinkedHashSet<>();
        String[]keys={"category_id","category_ids"};
        for(String key:keys){
            JsonElement value=object.get(key);
            // Arrays contribute each item, single values contribute themselves; categories() never
            // stores an empty id, so an unreadable value matches nothing.
            if(value!=null&&value.isJsonArray())for(JsonElement item:value.getAsJsonArray()){
                String id=identifier(item);if(categories.containsKey(id))result.add(id);
            }else{
                String id=identifier(value);if(categories.containsKey(id))result.add(id);
            }
        }
        return result;
    }

    /** Numbers are written without trailing zeros; other values go through text. */
    private static String identifier(JsonElement value) {
        // Numeric ids are normalised so 12, 12.0 and "12" all give "12"; 1.20 gives "1.2".
        if (value != null && value.isJsonPrimitive()
                && value.getAsJsonPrimitive().isNumber()) {
            try { return value.getAsBigDecimal().stripTrailingZeros().toPlainString(); }
            catch (NumberFormatException ignored) { return ""; }
        }
        return text(value);
    }

    private static String text(JsonElement value) {
        // Missing, nested and boolean values all read as empty.
        if (value == null || !value.isJsonPrimitive() || value.getAsJsonPrimitive().isBoolean()) return "";
        String result = value.getAsString().trim();
        // The literal text "null", in any case, also counts as empty.
        return "null".equalsIgnoreCase(result) ? "" : result;
    }

    private static void readArray(Reader reader, Consumer<JsonElement> consumer) throws IOException {
        try (JsonReader json = new JsonReader(reader)) {
            // Strict mode rejects lenient JSON such as unquoted names or comments.
            json.setStrictness(Strictness.STRICT);
            if (json.peek() != JsonToken.BEGIN_ARRAY) throw new IOException("Expected catalogue array");
            json.beginArray();
            while (json.hasNext()) {
                if (Thread.currentThread().isInterrupted()) throw new IOException("Cancelled");
                // Each element is parsed into its own tree and handed over immediately, so memory
                // stays bounded by one row.
                consumer.accept(JsonParser.parseReader(json));
            }
            json.endArray();
            // Anything after the closing bracket makes the whole response invalid.
            if (json.peek() != JsonToken.END_DOCUMENT) throw new IOException("Trailing catalogue data");
        } catch (RuntimeException error) {
            // Gson parse errors, and runtime exceptions thrown by the consumer, are rethrown as
            // IOException; closing the JsonReader also closes the given reader.
            throw new IOException("Invalid catalogue JSON", error);
        }
    }
}
