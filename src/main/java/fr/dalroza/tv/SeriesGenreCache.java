/*
 * Saves one genre mask per series of a verified SERIES section into a cache file chosen by source
 * and scope, and later fills in missing genre labels for catalog series from that file. remember
 * writes a header int, a count, then one pair of a digest key and a mask for each stream. restore
 * reads the same layout back and gives up on a wrong header, a count out of range, trailing bytes
 * or any IOException, such as a missing file. Both methods are synchronized on the class, so a
 * write and a read never interleave.
 */
package fr.dalroza.tv;

import android.content.Context;
import android.util.AtomicFile;

import fr.dalroza.tv.data.remote.CatalogImport;
import fr.dalroza.tv.data.remote.XtreamJson;
import fr.dalroza.tv.ui.portal.cinema.CinemaCatalog;
import fr.dalroza.tv.ui.portal.cinema.CinemaItem;
import fr.dalroza.tv.utils.SourceScope;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Map;

/** Remembers series genre masks locally in a per-source cache file. */
public final class SeriesGenreCache {
    /**
     * Incremented after each committed write; the increment runs inside the synchronized remember.
     */
    static volatile long revision;

    static AtomicFile file(Context context, String source, String scope) {
        return new AtomicFile(new File(context.getCacheDir(), "genres114-" + SourceScope.key(source, scope) + ".bin"));
    }
    /**
     * Each part is joined with a newline after an "S" prefix, and a null year becomes empty, so
     * the same id with another year or title gives another key.
     */
    static long key(String id, String title, String year) { return GenreReference.digest("S" + id + "\n" + (year == null ? "" : year) + "\n" + GenreFilms.norm(title)); }
    public static synchronized void remember(Context context, CatalogImport.Section section, String source, String scope) {
    if (context == null || section == null || !"SERIES".equals(section.type) || !section.coverageVerified || source == null || scope == null || section.streams.size() > 200_000) return;
        AtomicFile target = file(context, source, scope); FileOutputStream out = null;
        try {
            out = target.startWrite();
            DataOutputStream stream = new DataOutputStream(new BufferedOutputStream(out, 32 * 1024));
            stream.writeInt(114); stream.writeInt(section.streams.size()); Map<String, Integer> masks = new HashMap<>();
            for (XtreamJson.StreamDraft draft : section.streams) {
                // The thrown exception reaches the catch below, which calls failWrite, so the
                // previous file stays in place.
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                stream.writeLong(key(draft.id, draft.name, draft.year));
            // A negative catalog mask is stored as 0, which restore skips; certain runs once for
            // each distinct genres string.
            stream.writeInt(draft.catalogGenreMask < 0 ? 0 : masks.computeIfAbsent(draft.catalogGenres, AgentsBouquets::certain));
            } stream.flush(); target.finishWrite(out); revision++;
        } catch (Exception error) { if (out != null) target.failWrite(out); }
    }
    static synchronized void restore(Context context, CinemaCatalog catalog, String source, String scope, java.util.Map<String, String> genres) {
        if (catalog == null || catalog.items("SERIES").isEmpty() || source == null || scope == null) return;
    try (DataInputStream stream = new DataInputStream(new BufferedInputStream(file(context, source, scope).openRead(), 32 * 1024))) {
        // The header must equal the value remember writes, and the count must stay within the same
        // 200_000 cap.
        if (stream.readInt() != 114) return; int count = stream.readInt(); if (count < 0 || count > 200_000) return;
        java.util.Map<Long, Integer> masks = new HashMap<>();
        for (int i = 0; i < count; i++) { long key = stream.readLong(); int mask = stream.readInt(); if (mask > 0) masks.put(key, mask); }
        // Trailing bytes mean a corrupt or foreign file.
        if (stream.read() != -1) return;
        java.util.Map<Integer, String> labels = new HashMap<>();
        // Entries already in genres win, and items with a negative mask are never filled.
        for (CinemaItem item : catalog.items("SERIES")) if (item.catalogGenreMask >= 0 && !genres.containsKey(item.key())) {
            Integer mask = masks.get(key(item.id, item.title, item.year));
            // labels builds each label string once per distinct mask.
            if (mask != null) genres.put(item.key(), labels.computeIfAbsent(mask, SeriesGenreCache::names));
        }
    } catch (IOException ignored) { }
}
    /**
     * Bit i set adds label(i), joined with ", ", so mask 5 (bits 0 and 2) gives label(0) + ", " +
     * label(2); bits at or above SIZE are ignored.
     */
    static String names(int mask) { StringBuilder names = new StringBuilder(); for (int i = 0; i < AgentsBouquets.SIZE; i++) if ((mask & (1 << i)) != 0) { if (names.length() != 0) names.append(", "); names.append(AgentsBouquets.label(i)); } return names.toString(); }
}
