/*
 * Keeps, per source scope from SourceScope.key(url, email), a map from "TYPE:id" keys to genre
 * strings. The map is saved as a versioned JSON file and served through a static cache ordered by
 * access. remember validates its input, copies the map, writes it to disk through a temp file, and
 * only then replaces the cache entry and bumps revision. snapshot returns the cached unmodifiable
 * map and reads the file on first use. observe passes provider metadata to the shared
 * GenreDecisionStore and bumps revision when it reports a change.
 */
package fr.dalroza.tv.data.repository;

import android.content.Context;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import fr.dalroza.tv.utils.SourceScope;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Per-source local store of provider genres, kept in JSON files behind an in-memory cache. */
public final class ProviderGenreStore {
    /**
     * MAX_ENTRIES limits keys per source, MAX_GENRES limits one stored value's length, and
     * MAX_SOURCES limits how many sources the cache holds.
     */
    private static final int MAX_SOURCES = 8, MAX_ENTRIES = 200_000, MAX_GENRES = 2_048;
    private static final int MAX_ID = 512;
    /**
     * MAX_CHARS limits one source's sum of key and value lengths; CACHE_CHARS limits that sum
     * across all cached sources.
     */
    private static final long MAX_CHARS = 16L * 1024 * 1024, CACHE_CHARS = 24L * 1024 * 1024;
    private static final long MAX_BYTES = 32L * 1024 * 1024;
    /**
     * Access order is true, so every get and put moves a source to the tail; trimCache evicts from
     * the head, which is the least recently used source.
     */
    private static final LinkedHashMap<String, Entry> CACHE = new LinkedHashMap<>(8, .75f, true);
    private static GenreDecisionStore verified;
    /**
     * Volatile so that revision() can read it without the lock; it is only incremented inside
     * synchronized methods.
     */
    private static volatile long revision;

    private ProviderGenreStore() { }

    /**
     * Created lazily under the class lock and built from the application context, so one instance
     * is shared by all callers.
     */
    static synchronized GenreDecisionStore decisions(Context ctx) {
        if (verified == null) verified = new GenreDecisionStore(ctx.getApplicationContext());
        return verified;
    }

    static synchronized void changed() { revision++; }

    static void observe(Context ctx, String url, String email, String type,
            String id, ProviderMetadata metadata) {
        // The key takes the form "MOVIE:42" or "SERIES:42", the same form validKey checks when a
        // file is read back.
        String source = SourceScope.key(url, email), key = type + ':' + id;
        String evidence = GenreRepair.evidence(metadata);
        GenreDecisionStore store = decisions(ctx);
        boolean changed = store.invalidate(source, key, evidence) > 0;
        GenreArbiter.Work work = new GenreArbiter.Work(type, metadata.title, metadata.year);
        GenreDecision provider = GenreDecision.fromProvider(work, id, metadata);
        // The decision is learned only for an identifiable work that has provider genres or a
        // "conflict" result, with an expiry seven days (604_800_000 ms) from now.
        if (work.identifiable() && (!provider.genres.isEmpty() || "conflict".equals(provider.source)))
            changed |= store.learnProviderIfAbsent(source, key, work, provider, evidence,
                    System.currentTimeMillis() + 604_800_000L);
        // Either an invalidation or a newly learned decision leads to a single revision bump.
        if (changed) changed();
    }

    /** Stores a validated genre value for a movie or series under its source and persists it. */
    public static synchronized void remember(Context ctx, String url, String email,
            String type, String id, String value) {
        if (!validScope(ctx, url, email) || !validIdentity(type, id)
                || value == null || !safeText(value)) return;
        value = value == null ? "" : value.trim();
        if (!validGenres(value)) return;
        String source = SourceScope.key(url, email), key = type + ':' + id;
        Entry current = entry(ctx, source);
        // An unchanged value returns early, with no disk write and no revision bump.
        if (value.equals(current.values.get(key))) return;
        // A new key is rejected once the source is full, but an existing key can still be
        // replaced.
        if (!current.values.containsKey(key) && current.values.size() >= MAX_ENTRIES) return;
        // Keeps the running total without rescanning: chars 100, key "MOVIE:7" (7), old "Drama"
        // (5), new "Drama, Crime" (12) gives 100 + 7 + 12 - (7 + 5) = 107.
        long chars = current.chars + key.length() + value.length()
                - (current.values.get(key) == null ? 0 : key.length()
                + current.values.get(key).length());
        if (chars > MAX_CHARS) return;
        // Entry maps are unmodifiable, and callers of snapshot may still hold the old one, so the
        // change goes into a copy.
        Map<String, String> values = new LinkedHashMap<>(current.values);
        values.put(key, value);
        Entry next = new Entry(values, chars);
        // Persisting before touching the cache means a failed write leaves both the file and the
        // cache as they were.
        if (!write(file(ctx, source), next.values)) return;
        CACHE.put(key(ctx, source), next);
        trimCache();
        revision++;
    }

    /**
     * The returned map does not change when remember runs later; callers see the update by
     * comparing revision() and taking a new snapshot.
     */
    public static synchronized Map<String, String> snapshot(Context ctx, String url, String email) {
        return validScope(ctx, url, email) ? entry(ctx, SourceScope.key(url, email)).values
                : Collections.emptyMap();
    }
    public static long revision() { return revision; }

    private static Entry entry(Context ctx, String source) {
        String cacheKey = key(ctx, source);
        Entry value = CACHE.get(cacheKey);
        // A missing or rejected file yields Entry.EMPTY, which is cached like any other entry, so
        // the source reads as empty until remember writes a new file.
        if (value == null) { value = read(file(ctx, source)); CACHE.put(cacheKey, value); trimCache(); }
        return value;
    }

    private static String key(Context ctx, String source) {
        // The files directory is part of the key, so contexts with different storage directories
        // never share a cache entry.
        return ctx.getFilesDir().getAbsolutePath() + File.separator + source;
    }

    private static File file(Context ctx, String source) {
        return new File(new File(ctx.getFilesDir(), "provider-genres-v1"), source + ".json");
    }

    private static boolean validScope(Context ctx, String url, String email) {
        return ctx != null && url != null && !url.trim().isEmpty() && url.length() <= 4_096
                && email != null && !email.trim().isEmpty() && email.length() <= 1_024;
    }

    private static boolean validIdentity(String type, String id) {
        return ("MOVIE".equals(type) || "SERIES".equals(type)) && id != null
                && !id.trim().isEmpty() && id.length() <= MAX_ID && safeText(id);
    }

    private static boolean validGenres(String value) {
        return !value.isEmpty() && value.length() <= MAX_GENRES && safeText(value)
                && !"null".equalsIgnoreCase(value) && !"N/A".equalsIgnoreCase(value);
    }

    /**
     * Rejects text containing "://" and any control character, including tab and newline.
     */
    private static boolean safeText(String value) {
        if (value.contains("://")) return false;
        for (int i = 0; i < value.length(); i++) if (Character.isISOControl(value.charAt(i))) return false;
        return true;
    }

    /**
     * Splits at the first colon, so "MOVIE:12:3" has type "MOVIE" and id "12:3"; a position of 0
     * or -1 means there is no usable type.
     */
    private static boolean validKey(String key) {
        int separator = key.indexOf(':');
        return separator > 0 && validIdentity(key.substring(0, separator), key.substring(separator + 1));
    }

    /**
     * All or nothing: an unknown or repeated field, a version other than 1, a non-string value, an
     * invalid key or genre, a duplicate key, a limit overrun, trailing content, or any exception
     * gives Entry.EMPTY.
     */
    private static Entry read(File file) {
        try (FileInputStream input = new FileInputStream(file)) {
            if (file.length() > MAX_BYTES) return Entry.EMPTY;
            JsonReader reader = new JsonReader(new InputStreamReader(input, StandardCharsets.UTF_8));
            Map<String, String> values = new LinkedHashMap<>();
            long chars = 0; boolean version = false, entries = false; reader.beginObject();
            while (reader.hasNext()) {
                String field = reader.nextName();
                if ("version".equals(field) && !version) {
                    if (reader.nextInt() != 1) return Entry.EMPTY;
                    version = true;
                } else if ("entries".equals(field) && !entries) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String key = reader.nextName();
                        if (reader.peek() != JsonToken.STRING) return Entry.EMPTY;
                        String genres = reader.nextString();
                        chars += key.length() + genres.length();
                        // put returns the earlier value when a key repeats, which rejects the
                        // whole file.
                        if (values.size() >= MAX_ENTRIES || chars > MAX_CHARS || !validKey(key)
                                || !validGenres(genres) || values.put(key, genres) != null)
                            return Entry.EMPTY;
                    }
                    reader.endObject(); entries = true;
                } else return Entry.EMPTY;
            }
            reader.endObject();
            // Checking for END_DOCUMENT rejects content that follows the closing brace.
            return version && entries && reader.peek() == JsonToken.END_DOCUMENT
                    ? new Entry(values, chars) : Entry.EMPTY;
        } catch (Exception ignored) { return Entry.EMPTY; }
    }

    /**
     * Writes to a ".tmp" sibling, syncs it, and then moves it over the target atomically, so
     * readers see either the old file or the complete new one.
     */
    private static boolean write(File file, Map<String, String> values) {
        File parent = file.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) return false;
        File tmp = new File(parent, file.getName() + ".tmp");
        try {
            try (FileOutputStream fileOutput = new FileOutputStream(tmp)) {
                JsonWriter writer = new JsonWriter(new OutputStreamWriter(
                        new LimitedOutput(fileOutput), StandardCharsets.UTF_8));
                writer.beginObject().name("version").value(1)
                        .name("entries").beginObject();
                for (Map.Entry<String, String> item : values.entrySet())
                    writer.name(item.getKey()).value(item.getValue());
                writer.endObject().endObject(); writer.flush();
                // Flushed data is synced to the device before the rename.
                fileOutput.getFD().sync();
            }
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception exception) { return false; }
        finally { if (tmp.exists()) tmp.delete(); }
        return true;
    }

    /**
     * Counts encoded UTF-8 bytes and throws once MAX_BYTES is passed, so write returns false for
     * output that read would reject as too large.
     */
    private static final class LimitedOutput extends FilterOutputStream {
        private long count;
        LimitedOutput(OutputStream output) { super(output); }
        @Override public void write(int value) throws IOException {
            if (++count > MAX_BYTES) throw new IOException("Genre store too large");
            out.write(value);
        }
        @Override public void write(byte[] values, int offset, int length) throws IOException {
            count += length;
            if (count > MAX_BYTES) throw new IOException("Genre store too large");
            out.write(values, offset, length);
        }
    }

    /**
     * Totals the chars again on every call, then evicts from the least recently used end while
     * there are more than MAX_SOURCES sources or the total exceeds CACHE_CHARS; the most recent
     * source is never evicted for size alone.
     */
    private static void trimCache() {
        long chars = 0;
        for (Entry value : CACHE.values()) chars += value.chars;
        Iterator<Entry> iterator = CACHE.values().iterator();
        while (iterator.hasNext() && (CACHE.size() > MAX_SOURCES
                || (chars > CACHE_CHARS && CACHE.size() > 1))) {
            chars -= iterator.next().chars;
            iterator.remove();
        }
    }

    /**
     * chars is the sum of key and value lengths in values, and it drives both the per-source and
     * the cache-wide limits.
     */
    private static final class Entry {
        static final Entry EMPTY = new Entry(Collections.emptyMap(), 0);
        final Map<String, String> values;
        final long chars;
        Entry(Map<String, String> values, long chars) {
            this.values = Collections.unmodifiableMap(values);
            this.chars = chars;
        }
    }
}
