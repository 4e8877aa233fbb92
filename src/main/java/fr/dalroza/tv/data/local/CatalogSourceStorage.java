/*
 * Swaps the catalogue tables when the active source scope changes, so each scope keeps its own
 * rows. The previous owner's rows are copied into per-table archive tables tagged with that owner,
 * the live tables are emptied, and any rows archived earlier for the new scope are copied back.
 * activate runs the whole exchange in one Room transaction, calls verifySession before and after
 * the swap, and records the new scope in a single-row owner table. Stream URLs are never archived:
 * tables with a kind keep only a file extension, and their URLs are rebuilt from the current
 * server, user and password on restore.
 */
package fr.dalroza.tv.data.local;

import android.database.Cursor;
import android.net.Uri;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import fr.dalroza.tv.utils.SourceScope;
import fr.dalroza.tv.utils.StreamUrls;

import java.io.IOException;
import java.util.regex.Pattern;

public final class CatalogSourceStorage {
    private static final String OWNER = "catalog_owner_v1";
    /**
     * Accepts 1 to 12 ASCII letters or digits; anything else makes extension() return "".
     */
    private static final Pattern EXTENSION = Pattern.compile("[A-Za-z0-9]{1,12}");
    /**
     * Tables are swapped in this order, and each column list is copied verbatim into and out of
     * its archive; a non-null kind marks a table whose streamUrl is rebuilt and picks the URL
     * builder in restoreUrls.
     */
    private static final Table[] TABLES = {
        new Table("category", "id,name,type", null),
        new Table("live_channel", "id,name,logo,category,catalogGenres,synopsis,epgId", "live"),
        new Table("movie", "id,title,poster,year,catalogGenreMask,catalogGenres,category", "movie"),
        new Table("series", "id,title,poster,year,catalogGenreMask,category", null),
        new Table("episode", "id,seriesId,season,number,title", "series"),
        new Table("media_category", "type,mediaId,categoryId", null)
    };

    private CatalogSourceStorage() {}

    public static void activate(
            AppDatabase database,
            String legacyOwner,
            String server,
            String user,
            String password,
            Runnable verifySession) {
        final String scope = SourceScope.key(server, user);
        database.runInTransaction(() -> {
            // A throw from verifySession here, or at the second call, leaves runInTransaction
            // without success, so every archive, delete and owner write made inside is rolled
            // back.
            verifySession.run();
            SupportSQLiteDatabase db = database.getOpenHelper().getWritableDatabase();
            db.execSQL("CREATE TABLE IF NOT EXISTS catalog_owner_v1 "
                    + "(id INTEGER PRIMARY KEY, scope TEXT NOT NULL)");
            String previous = previousOwner(db, legacyOwner);
            // With no known previous owner ("") or the same scope, nothing is swapped and only the
            // owner row is written, so the current table contents are adopted by the new scope.
            if (!previous.isEmpty() && !scope.equals(previous)) {
                for (Table table : TABLES) {
                    table.swap(db, previous, scope, server, user, password);
                }
            }
            verifySession.run();
            db.execSQL("INSERT OR REPLACE INTO catalog_owner_v1 (id,scope) VALUES (1,?)",
                    new Object[] {scope});
        });
    }

    /**
     * The stored row with id 1 wins over legacyOwner; legacyOwner is used only while the owner
     * table is empty, and a null legacyOwner then becomes "".
     */
    private static String previousOwner(SupportSQLiteDatabase db, String legacyOwner) {
        String previous = legacyOwner;
        try (Cursor cursor = db.query("SELECT scope FROM catalog_owner_v1 WHERE id=1")) {
            if (cursor.moveToFirst()) previous = cursor.getString(0);
            else if (previous == null) previous = "";
        }
        return previous;
    }

    private static final class Table {
        private final String table;
        private final String columns;
        private final String kind;
        private final String archive;

        Table(String table, String columns, String kind) {
            this.table = table;
            this.columns = columns;
            this.kind = kind;
            archive = "catalog_saved_v1_" + table;
        }

        /** Archives the previous owner's rows and moves the new owner's archived rows back in. */
        void swap(SupportSQLiteDatabase db, String previous, String scope,
                String server, String user, String password) {
            // Only tables with a kind get the extension column, because only their stream URLs are
            // rebuilt.
            String extra = kind == null ? "" : ",CAST(NULL AS TEXT) AS extension";
            // The "WHERE 0" select copies no rows, so this only creates an empty archive with an
            // owner column plus the table's columns, once per table.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + archive + " AS SELECT "
                    + "CAST(NULL AS TEXT) AS owner," + columns + extra
                    + " FROM " + table + " WHERE 0");
            // Tables with a kind also index id, because saveExtensions updates archive rows by
            // owner and id.
            db.execSQL("CREATE INDEX IF NOT EXISTS " + archive + "_owner ON " + archive
                    + (kind == null ? "(owner)" : "(owner,id)"));
            // Earlier archived rows for the previous owner are dropped first, so after the copy
            // the archive holds exactly that owner's current rows.
            db.execSQL("DELETE FROM " + archive + " WHERE owner=?", new Object[] {previous});
            db.execSQL("INSERT INTO " + archive + " (owner," + columns + ") SELECT ?,"
                    + columns + " FROM " + table, new Object[] {previous});
            // This must run after the copy above, which creates the rows it updates, and before
            // the live table is emptied, because it reads streamUrl from the live table.
            if (kind != null) saveExtensions(db, previous);
            db.execSQL("DELETE FROM " + table);
            db.execSQL("INSERT INTO " + table + " (" + columns + ") SELECT "
                    + columns + " FROM " + archive + " WHERE owner=?", new Object[] {scope});
            if (kind != null) restoreUrls(db, scope, server, user, password);
            // The new scope's archived rows are live again, so keeping them would duplicate them
            // at the next swap.
            db.execSQL("DELETE FROM " + archive + " WHERE owner=?", new Object[] {scope});
        }

        /**
         * Rows with a null or empty streamUrl keep a NULL extension, so restoreUrls skips them.
         * Live channels always store "ts"; for example, a movie URL ending in "/42.mkv" stores
         * "mkv".
         */
        private void saveExtensions(SupportSQLiteDatabase db, String owner) {
            try (Cursor cursor = db.query("SELECT id,streamUrl FROM " + table
                            + " WHERE streamUrl IS NOT NULL AND streamUrl<>''");
                    SupportSQLiteStatement update = db.compileStatement("UPDATE " + archive
                            + " SET extension=? WHERE owner=? AND id=?")) {
                // The owner stays bound across loop iterations; only the extension and id are
                // rebound per row.
                update.bindString(2, owner);
                while (cursor.moveToNext()) {
                    update.bindString(1, "live".equals(kind)
                            ? "ts" : extension(cursor.getString(1)));
                    update.bindString(3, cursor.getString(0));
                    update.executeUpdateDelete();
                }
            } catch (IOException e) {
                throw new IllegalStateException("Catalogue snapshot could not close", e);
            }
        }

        private void restoreUrls(SupportSQLiteDatabase db, String scope,
                String server, String user, String password) {
            try (Cursor cursor = db.query("SELECT id,extension FROM " + archive
                            + " WHERE owner=? AND extension IS NOT NULL", new Object[] {scope});
                    SupportSQLiteStatement update = db.compileStatement(
                            "UPDATE " + table + " SET streamUrl=? WHERE id=?")) {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(0);
                    String extension = cursor.getString(1);
                    // Live URLs take no extension. The default branch serves the episode table,
                    // whose kind is "series".
                    String url = switch (kind) {
                        case "live" -> StreamUrls.live(server, user, password, id);
                        case "movie" -> StreamUrls.movie(
                                server, user, password, id, extension);
                        default -> StreamUrls.series(server, user, password, id, extension);
                    };
                    update.bindString(1, url);
                    update.bindString(2, id);
                    update.executeUpdateDelete();
                }
            } catch (IOException e) {
                throw new IllegalStateException("Restored catalogue could not close", e);
            }
        }

        /** File extension of the URL's last path segment, or "" when missing or unusual. */
        private static String extension(String url) {
            String name = Uri.parse(url).getLastPathSegment();
            if (name == null) return "";
            int dot = name.lastIndexOf('.');
            String candidate = dot < 0 ? "" : name.substring(dot + 1);
            return EXTENSION.matcher(candidate).matches() ? candidate : "";
        }
    }
}
