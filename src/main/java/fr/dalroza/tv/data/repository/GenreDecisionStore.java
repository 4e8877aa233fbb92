/*
 * Stores per-scope genre decisions, film genre labels and batch timing in a local SQLite database.
 * A generation counter, observed, is bumped by invalidate; callers read it through observation
 * before computing a result and pass it back to put or rememberFilm, which drop the write if an
 * invalidation happened in between. The batches table also works as a rate limiter: reserve either
 * grants a start slot or returns the wait still needed, and defer records a pause under a prefixed
 * key.
 */
package fr.dalroza.tv.data.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

/** Durable, scoped genre decisions. */
final class GenreDecisionStore extends SQLiteOpenHelper {

    /**
     * Snapshot of the generation to hand back to put or rememberFilm.
     */
    synchronized long observation() {
        return observed;
    }

    /**
     * Reads columns 1 to 5 by position, so it relies on the column order of the SELECT in rows,
     * where column 0 is the media key.
     */
    static final class Row {
        final String identity;
        final String genres;
        final String origin;
        final String evidence;
        final long due;
        Row(Cursor c) {
            identity = c.getString(1);
            genres = c.getString(2);
            origin = c.getString(3);
            evidence = c.getString(4);
            due = c.getLong(5);
        }
    }

    private long observed;

    GenreDecisionStore(Context context) {
        // Schema version 2; the upgrade step shows that version 1 had no film_genres table.
        super(context, "genre-decisions.db", null, 2);
    }

    @Override public void onCreate(SQLiteDatabase db) {
        // The key is scope and media only, so put replaces a row of another policy for the same
        // media.
        db.execSQL("CREATE TABLE decisions(scope TEXT, media TEXT, identity TEXT NOT NULL,"
                + " policy TEXT NOT NULL, genres TEXT NOT NULL, origin TEXT NOT NULL,"
                + " evidence TEXT NOT NULL, due INTEGER NOT NULL, PRIMARY KEY(scope,media))");
        createFilmGenres(db);
        // batches holds the last start time keyed by scope and a pause-until time keyed by the
        // scope with a pause prefix.
        db.execSQL("CREATE TABLE batches(scope TEXT PRIMARY KEY, started INTEGER NOT NULL)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the step from 1 to 2 is handled; any other pair of versions throws.
        if (oldVersion != 1 || newVersion != 2) throw new IllegalStateException("Unknown genre cache schema");
        createFilmGenres(db);
    }

    private static void createFilmGenres(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE film_genres(scope TEXT NOT NULL, media TEXT NOT NULL,"
                + " identity TEXT NOT NULL, labels TEXT NOT NULL, PRIMARY KEY(scope,media))");
    }

    synchronized boolean rememberFilm(long generation, String scope, String media,
            String identity, String labels) {
        // Returns false for a stale generation or when the stored identity and labels are already
        // identical, so true means a row was written.
        if (generation != observed) return false;
        SQLiteDatabase db = getWritableDatabase();
        try (Cursor c = db.rawQuery("SELECT identity,labels FROM film_genres"
                + " WHERE scope=? AND media=?", new String[]{scope, media})) {
            if (c.moveToFirst() && identity.equals(c.getString(0))
                    && labels.equals(c.getString(1))) return false;
        }
        db.execSQL("INSERT OR REPLACE INTO film_genres VALUES(?,?,?,?)",
                new Object[]{scope, media, identity, labels});
        return true;
    }

    Map<String, String[]> filmRows(String scope) {
        Map<String, String[]> rows = new HashMap<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT media,identity,labels FROM film_genres WHERE scope=?", new String[]{scope})) {
            while (c.moveToNext()) rows.put(c.getString(0), new String[]{c.getString(1), c.getString(2)});
        }
        return rows;
    }

    Map<String, Row> rows(String scope, String policy) {
        Map<String, Row> rows = new HashMap<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT media,identity,genres,origin,evidence,due FROM decisions"
                        + " WHERE scope=? AND policy=?", new String[]{scope, policy})) {
            while (c.moveToNext()) rows.put(c.getString(0), new Row(c));
        }
        return rows;
    }

    /**
     * The pause row uses a prefixed key so it cannot collide with the scope's own start row.
     */
    void defer(String scope, long due) {
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO batches(scope,started) VALUES(?,?)",
                new Object[]{"pause:" + scope, due});
    }

    /**
     * Runs in one transaction so that the checks and the recorded start stay together. Returns 0
     * after recording now as the start, otherwise the milliseconds still to wait.
     */
    long reserve(String scope, long now, long interval) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            try (Cursor c = db.rawQuery(
                    "SELECT started FROM batches WHERE scope=?", new String[]{"pause:" + scope})) {
                // A pause ending after now takes precedence; returning early leaves the
                // transaction unmarked, so it rolls back with nothing written.
                if (c.moveToFirst() && c.getLong(0) > now) return c.getLong(0) - now;
            }
            try (Cursor c = db.rawQuery(
                    "SELECT started FROM batches WHERE scope=?", new String[]{scope})) {
                if (c.moveToFirst()) {
                    // Example: interval 600000, last start 1000 and now 301000 give elapsed 300000
                    // and a wait of 300000. A negative elapsed, from a clock set back, is ignored
                    // and a new start is recorded.
                    long elapsed = now - c.getLong(0);
                    if (elapsed >= 0 && elapsed < interval) return interval - elapsed;
                }
            }
            db.execSQL("INSERT OR REPLACE INTO batches(scope,started) VALUES(?,?)",
                    new Object[]{scope, now});
            db.setTransactionSuccessful();
            return 0;
        } finally {
            db.endTransaction();
        }
    }

    boolean put(long generation, String scope, String media, String identity,
            String policy, GenreDecision decision, String evidence, long due) {
        synchronized (this) {
            if (generation != observed) return false;
            ContentValues values = new ContentValues();
            values.put("scope", scope);
            values.put("media", media);
            values.put("identity", identity);
            values.put("policy", policy);
            values.put("genres", decision.genres);
            values.put("origin", decision.source);
            values.put("evidence", evidence);
            values.put("due", due);
            // Overwrites any row with the same scope and media.
            getWritableDatabase().replaceOrThrow("decisions", null, values);
            return true;
        }
    }

    /**
     * Takes no generation, so an invalidation does not block it; returns true only when no row
     * existed for this scope and media and the insert took place.
     */
    synchronized boolean learnProviderIfAbsent(String scope, String media, GenreArbiter.Work work,
            GenreDecision decision, String evidence, long due) {
        ContentValues values = new ContentValues();
        values.put("scope", scope);
        values.put("media", media);
        values.put("identity", work.identity());
        values.put("policy", "work-genre-2/provider");
        values.put("origin", decision.source);
        values.put("genres", decision.genres);
        values.put("evidence", evidence);
        values.put("due", due);
        // Never replace an existing decision.
        return getWritableDatabase().insertWithOnConflict("decisions", null, values,
                SQLiteDatabase.CONFLICT_IGNORE) != -1;
    }

    synchronized int invalidate(String scope, String media, String evidence) {
        // The generation is bumped even when no row matches, so any put or rememberFilm carrying
        // an older generation is rejected.
        observed++;
        ContentValues values = new ContentValues();
        values.put("due", 0L);
        values.put("genres", "");
        values.put("origin", "stale");
        values.put("evidence", evidence);
        // Rows already stamped with this same evidence are left alone, while the others lose their
        // genres and become due at once. Returns the number of rows changed.
        return getWritableDatabase().update("decisions", values,
                "scope=? AND media=? AND evidence<>?", new String[]{scope, media, evidence});
    }

}
