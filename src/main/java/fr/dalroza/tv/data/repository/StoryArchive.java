/*
 * Keeps one French plot per catalog item and source scope in SQLite, filling it gradually. batch
 * rebuilds a work queue through prepare when the catalog or editorial data changes or stored rows
 * fall due. It then asks the metadata repository for each item's sheet, at most eight per batch,
 * and keeps the synopsis only if verifiedFrenchPlot accepts it, otherwise trying
 * FrenchStoryLookup. Each result is stored with a due time, and the returned value tells the
 * caller how long to wait before the next batch.
 */
package fr.dalroza.tv.data.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.JsonParseException;

import fr.dalroza.tv.data.remote.CatalogRecovery;
import fr.dalroza.tv.ui.portal.cinema.CinemaCatalog;
import fr.dalroza.tv.ui.portal.cinema.CinemaItem;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Local archive of French plots per source scope, filled in small batches. */
public final class StoryArchive extends SQLiteOpenHelper {
    private static final long DAY = 86_400_000L;
    /**
     * (?iu) makes the stop-word test case-insensitive and Unicode-aware.
     */
    private static final Pattern FRENCH = Pattern.compile(
            "(?iu)\\b(?:une|les|des|dans|avec|pour|qui|que|son|ses|elle|leur|leurs|aux|est|mais|chez|lorsque|alors|sont)\\b");
    private final String scope; private final Context appContext; private final ArrayDeque<CinemaItem> queue = new ArrayDeque<>();
    /**
     * queued is the catalog the queue was built from, revisit the earliest future due time,
     * externalRetry the time before which external lookups are skipped.
     */
    private EditorialCatalog editorial; private CinemaCatalog queued; private long revisit, externalRetry;
    public StoryArchive(Context context, String scope) { super(context.getApplicationContext(), "provider-stories-v1.db", null, 1); this.scope = scope; appContext = context.getApplicationContext(); editorial = EditorialCatalog.get(appContext); }
    /**
     * The key is scope plus media, so replaceOrThrow overwrites an item's earlier row.
     */
    @Override public void onCreate(SQLiteDatabase db) { db.execSQL("CREATE TABLE stories(scope TEXT, media TEXT, identity TEXT, plot TEXT, due INTEGER, PRIMARY KEY(scope,media))"); }
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
    private String identity(CinemaItem item) { return new GenreArbiter.Work(item.type, item.title, item.year).identity(); }
    public static String verifiedFrenchPlot(CinemaItem item, ProviderMetadata metadata) {
        GenreArbiter.Work requested = new GenreArbiter.Work(item.type, item.title, item.year), fetched = new GenreArbiter.Work(metadata.type, metadata.title, metadata.year);
        boolean identified = metadata.genreMediaId != null && !metadata.genreMediaId.isEmpty();
        // A provider-reported media id or type that differs from the item rules the sheet out at
        // once.
        if (identified && !metadata.genreMediaId.equals(item.id)) return "";
        if (metadata.genreReportedType != null && !metadata.genreReportedType.isEmpty()
                && !metadata.genreReportedType.equals(item.type)) return "";
        // && binds before ||: it matches when the provider confirmed the id and type, title and
        // compatible years agree, or when requested.exact accepts it.
        boolean same = identified && requested.identifiable() && fetched.identifiable()
                && requested.type.equals(fetched.type) && requested.title.equals(fetched.title)
                && (fetched.year.isEmpty() || requested.year.isEmpty() || requested.year.equals(fetched.year))
                || requested.exact(fetched);
        if (!same) return "";
        // Requires at least two French stop words in the synopsis.
        Matcher match = FRENCH.matcher(metadata.synopsis);
        // Two find calls need two separate matches.
        return match.find() && match.find() ? metadata.synopsis : "";
    }
    /**
     * Filtering on identity makes a retitled item read as having no plot; an empty string means
     * none.
     */
    public String plot(CinemaItem item) { try (Cursor cursor = getReadableDatabase().rawQuery("SELECT plot FROM stories WHERE scope=? AND media=? AND identity=?", new String[]{scope, item.key(), identity(item)})) { return cursor.moveToFirst() ? cursor.getString(0) : ""; } }
    /** Exports only stored plots whose persisted identity still matches the catalog item. */
    public java.util.Map<String, String> exportPlots(CinemaCatalog catalog) {
        java.util.Map<String, String> out = new java.util.HashMap<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT media,identity,plot FROM stories WHERE scope=? AND plot<>''", new String[]{scope})) {
            while (cursor.moveToNext()) { CinemaItem item = catalog.find(cursor.getString(0)); if (item != null && identity(item).equals(cursor.getString(1))) out.put(item.key(), cursor.getString(2)); }
        }
        return out;
    }
    private void prepare(CinemaCatalog catalog, long now) {
        java.util.Map<String, String> current = new java.util.HashMap<>(); revisit = Long.MAX_VALUE;
        // Rows not yet due count as done and stay out of the queue; past-due rows are queued
        // again.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT media,identity,due FROM stories WHERE scope=? AND due>?", new String[]{scope, Long.toString(now)})) {
            while (cursor.moveToNext()) { current.put(cursor.getString(0), cursor.getString(1)); revisit = Math.min(revisit, cursor.getLong(2)); }
        }
        queue.clear();
        // Home items come first, each pass alternating movie and series: movies m1, m2 with series
        // s1 give m1, s1, m2.
        for (boolean home : new boolean[]{true, false}) { List<CinemaItem> movies = catalog.items("MOVIE"), series = catalog.items("SERIES");
            for (int i = 0; i < Math.max(movies.size(), series.size()); i++) { if (i < movies.size()) enqueue(catalog, movies.get(i), home, current); if (i < series.size()) enqueue(catalog, series.get(i), home, current); } }
        queued = catalog;
    }
    private void enqueue(CinemaCatalog catalog, CinemaItem item, boolean home, java.util.Map<String, String> current) {
        // Items in the editorial catalog, or stored under their current identity and not due, are
        // left out.
        if (catalog.homeKey(item.key()) != home || editorial.find(item) != null || identity(item).equals(current.get(item.key()))) return;
        queue.addLast(item);
    }
    /** Processes up to eight queued items and returns the delay before the next batch. */
    public long batch(CinemaCatalog catalog, ProviderMetadataRepository repository, String server, String user, String pass, BooleanSupplier active) {
        long now = System.currentTimeMillis(); EditorialCatalog freshEditorial = EditorialCatalog.get(appContext);
        // Editorial entries decide what is skipped, so a new editorial instance invalidates the
        // queue.
        if (freshEditorial != editorial) { editorial = freshEditorial; queued = null; }
        // && binds before ||: rebuild on a new catalog, or when the queue is drained and the
        // earliest row has fallen due.
        if (queued != catalog || queue.isEmpty() && now >= revisit) prepare(catalog, now);
        // done counts only items handled without the external lookup; an external lookup ends the
        // batch after its item.
        for (int done = 0; done < 8 && !queue.isEmpty() && active.getAsBoolean(); ) { CinemaItem item = queue.peekFirst();
            // An HttpFailure waits Retry-After clamped between 60 seconds and a day: 10 s gives
            // 60,000 ms, 200,000 s gives 86,400,000 ms. Other I/O or parse failures move the item
            // to the back and wait a minute.
            try { ProviderMetadata metadata = repository.genreDetails(item.type, item.id, server, user, pass); if (!active.getAsBoolean()) return queue.isEmpty() ? Math.min(DAY, Math.max(6_000L, revisit - now)) : 6_000L;
                String plot = verifiedFrenchPlot(item, metadata); boolean tryExternal = plot.isEmpty() && now >= externalRetry;
                // A failed external lookup pauses external lookups for a minute and retries the item
                // later.
                if (tryExternal) try { plot = FrenchStoryLookup.lookup(item); } catch (IOException failure) { externalRetry = now + 60_000L; throw failure; }
                if (plot.isEmpty() && !tryExternal) { queue.addLast(queue.removeFirst()); return Math.max(6_000L, externalRetry - now); }
                if (!active.getAsBoolean()) return queue.isEmpty() ? Math.min(DAY, Math.max(6_000L, revisit - now)) : 6_000L;
                // An empty result is retried after seven days; a found plot gets Long.MAX_VALUE
                // and is never due again.
                long retry = plot.isEmpty() ? now + DAY * 7 : Long.MAX_VALUE;
                ContentValues values = new ContentValues(); values.put("scope", scope); values.put("media", item.key()); values.put("identity", identity(item));
                values.put("plot", plot); values.put("due", retry); getWritableDatabase().replaceOrThrow("stories", null, values);
                revisit = Math.min(revisit, retry); queue.removeFirst(); if (!tryExternal) done++; else break;
            } catch (CatalogRecovery.HttpFailure failure) { return Math.max(60_000L, Math.min(86_400L, failure.retryAfterSeconds) * 1_000L); }
            catch (IOException | IllegalArgumentException | JsonParseException ignored) { queue.addLast(queue.removeFirst()); return 60_000L; } }
        // With work left the next batch comes in six seconds; otherwise it waits until revisit,
        // clamped between six seconds and a day, so a revisit of Long.MAX_VALUE gives one day.
        return queue.isEmpty() ? Math.min(DAY, Math.max(6_000L, revisit - now)) : 6_000L;
    }
}
