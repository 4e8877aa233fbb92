/*
 * Fetches and caches per-title details sheets from an Xtream-style provider, keyed by the
 * logged-in source scope. Before any lookup, load and genreDetails check that the requested
 * server, user and password still match the live session. They then serve a cache file younger
 * than a day, or make one get_vod_info or get_series_info call through fetchDetails; load also
 * stores the parsed sheet. The in-flight call and a cancelled flag are shared so cancel can abort
 * from another thread. Sheets are stored as hashed JSON files in one cache directory, capped at 64
 * files, which localSheets later matches back to catalog items by title and id.
 */
package fr.dalroza.tv.data.repository;

import android.content.Context;

import com.google.gson.Gson;

import fr.dalroza.tv.data.local.SessionManager;
import fr.dalroza.tv.data.remote.CatalogRecovery;
import fr.dalroza.tv.data.remote.RetrofitClient;
import fr.dalroza.tv.data.remote.XtreamApi;
import fr.dalroza.tv.ui.portal.cinema.CinemaCatalog;
import fr.dalroza.tv.ui.portal.cinema.CinemaItem;
import fr.dalroza.tv.utils.SourceScope;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public final class ProviderMetadataRepository {
    private static final Gson GSON = new Gson();
    /**
     * Cache freshness window: 86,400,000 ms is 24 hours.
     */
    private static final long TTL = 86_400_000L;
    /**
     * Byte caps: 2,097,152 (2 MiB) for a stored sheet, enforced on write and on read, and
     * 8,388,608 (8 MiB) for a downloaded body.
     */
    private static final long MAX_CACHE = 2_097_152L, MAX_RESPONSE = 8_388_608L;
    private final Context context; private String apiServer; private XtreamApi detailsApi;
    /**
     * Volatile because cancel may run on another thread than load; cancelled is only ever set to
     * true, so once cancel has run every later load on this instance gives up.
     */
    private volatile Call<ResponseBody> active; private volatile boolean cancelled;
    public ProviderMetadataRepository(Context context) { this.context = context.getApplicationContext(); }
    public ProviderMetadata loadItem(CinemaItem item, String server, String user, String pass) { return load(item.type, item.id, server, user, pass); }
    /**
     * The flag is set before active is read, so a call published later is refused in fetchDetails
     * and one published earlier is cancelled here.
     */
    public void cancel() { cancelled = true; Call<ResponseBody> request = active; if (request != null) request.cancel(); }

    public ProviderMetadata load(String type, String id, String server, String user, String pass) {
        // && binds before ||, so this reads as neither MOVIE nor SERIES, or a missing id.
        if (!"MOVIE".equals(type) && !"SERIES".equals(type) || id == null || id.isEmpty()) return ProviderMetadata.EMPTY;
        if (!current(server, user, pass)) return ProviderMetadata.EMPTY;
        ProviderMetadata cached = cached(context, server, user, type, id); File file = file(context, server, user, type, id);
        // lastModified is 0 for a missing file, making age huge; a negative age from a future
        // timestamp also counts as stale.
        long age = System.currentTimeMillis() - file.lastModified();
        if (cached.hasDetails() && file.isFile() && age >= 0 && age < TTL) return cached;
        try {
            ProviderMetadata loaded = fetchDetails(type, id, server, user, pass);
            // The session may have switched source or logged out during the request, so the result
            // is dropped rather than written under a scope that is no longer current.
            if (cancelled || !current(server, user, pass)) return ProviderMetadata.EMPTY;
            if (loaded.hasDetails()) { write(file, loaded); ProviderGenreStore.observe(context, server, user, type, id, loaded); }
            // A 404 or 204 yields EMPTY without throwing; then the stale cache, possibly EMPTY
            // too, is returned and nothing is overwritten.
            return loaded.hasDetails() ? loaded : cached;
        } catch (Exception ignored) {
            return cancelled ? ProviderMetadata.EMPTY : cached;
        } finally { active = null; }
    }

    /**
     * Unlike load, this throws when the source is no longer current, lets HttpFailure reach the
     * caller and never writes the cache.
     */
    ProviderMetadata genreDetails(String type, String id, String server, String user, String pass) throws IOException {
        if (!current(server, user, pass)) throw new IOException("Source inactive");
        File file = file(context, server, user, type, id); long age = System.currentTimeMillis() - file.lastModified();
        // A fresh file is reused only when its sheet carries alternateGenres; otherwise the
        // provider is asked again.
        if (file.isFile() && age >= 0 && age < TTL) { ProviderMetadata cached = cached(context, server, user, type, id); if (cached != ProviderMetadata.EMPTY && cached.alternateGenres != null) return cached; }
        try { return fetchDetails(type, id, server, user, pass); } finally { active = null; }
    }

    private ProviderMetadata fetchDetails(String type, String id, String server, String user, String pass) throws IOException {
        XtreamApi api = apiFor(server); Call<ResponseBody> request = "MOVIE".equals(type)
                ? api.getVodInfo(user, pass, "get_vod_info", id) : api.getSeriesInfo(user, pass, "get_series_info", id);
        // The call is published before the flag is checked, so a cancel racing this line is either
        // seen here or reaches the call itself.
        active = request; if (cancelled) throw new IOException("Cancelled");
        Response<ResponseBody> response = request.execute();
        // Closing the error body at once releases the connection whatever the status.
        if (response.errorBody() != null) response.errorBody().close();
        // Rate limiting and unavailability become HttpFailure with the Retry-After delay, letting
        // batch callers back off.
        if (response.code() == 429 || response.code() == 503) throw new CatalogRecovery.HttpFailure(response.code(), SyncRepository.retryAfterSeconds(response.headers().get("Retry-After")));
        if (response.code() == 404 || response.code() == 204) return ProviderMetadata.EMPTY;
        if (!response.isSuccessful() || response.body() == null) throw new IOException("Fiche indisponible");
        try (ResponseBody body = response.body(); InputStream input = body.byteStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; long total = 0; int read;
            while ((read = input.read(buffer)) != -1) {
                // The total grows before the chunk is kept, so the first chunk pushing past 8 MiB
                // aborts the read; cancellation and interruption are also noticed between chunks.
                if (cancelled || request.isCanceled() || Thread.currentThread().isInterrupted() || (total += read) > MAX_RESPONSE) throw new IOException("Fiche indisponible");
                output.write(buffer, 0, read);
            }
            return ProviderMetadata.parse(type, output.toString(StandardCharsets.UTF_8.name()));
        }
    }

    /**
     * A new SessionManager is read on each call, so the check reflects the session now; server and
     * user go through SourceScope.key, and passwords must be equal, null matching null.
     */
    private boolean current(String server, String user, String pass) {
        if (cancelled || Thread.currentThread().isInterrupted()) return false;
        SessionManager session = new SessionManager(context); return session.isLoggedIn()
                && SourceScope.key(server, user).equals(SourceScope.key(session.getServer(), session.getUser()))
                && Objects.equals(pass, session.getPass());
    }

    /**
     * Synchronized so loads share one client, rebuilt only when the server differs from the one it
     * was made for.
     */
    private synchronized XtreamApi apiFor(String server) { if (detailsApi == null || !server.equals(apiServer)) { detailsApi = RetrofitClient.create(server); apiServer = server; } return detailsApi; }

    public static ProviderMetadata cached(Context context, String server, String user, String type, String id) {
        File file = file(context, server, user, type, id); return readFile(file);
    }

    private static ProviderMetadata readFile(File file) {
        // The size check comes before reading, so an oversized file is never loaded.
        if (!file.isFile() || file.length() > MAX_CACHE) return ProviderMetadata.EMPTY;
        try {
            ProviderMetadata value = GSON.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), ProviderMetadata.class);
            // A null required field, a malformed episode entry, a negative duration or any parse
            // exception makes the whole file count as absent.
            if (value == null || value.type == null || value.title == null || value.synopsis == null || value.genres == null
                    || value.year == null || value.image == null || value.episodes == null) return ProviderMetadata.EMPTY;
            for (Map.Entry<String, ProviderMetadata.EpisodeInfo> episode : value.episodes.entrySet())
                if (episode.getKey() == null || episode.getValue() == null || episode.getValue().image == null
                        || episode.getValue().synopsis == null || episode.getValue().durationMs < 0) return ProviderMetadata.EMPTY;
            return value.durationMs >= 0 ? value : ProviderMetadata.EMPTY;
        } catch (Exception ignored) { return ProviderMetadata.EMPTY; }
    }

    /**
     * Genre variant: only fresh files, and only sheets with alternateGenres or whose genres equal
     * what ProviderGenreStore holds for the item.
     */
    Map<String, ProviderMetadata> localGenres(CinemaCatalog catalog, String server, String user, long now) { return localSheets(catalog, server, user, now, true); }

    /**
     * Export variant: stale files count, but title and year must agree with the catalog item.
     */
    public Map<String, ProviderMetadata> exportSheets(CinemaCatalog catalog, String server, String user) {
        return localSheets(catalog, server, user, System.currentTimeMillis(), false);
    }

    /** Matches cached sheets to catalog items; genre lookups only use fresh cache entries. */
    private Map<String, ProviderMetadata> localSheets(CinemaCatalog catalog, String server, String user, long now, boolean genreOnly) {
        Map<String, ProviderMetadata> out = new HashMap<>();
        File[] files = new File(context.getCacheDir(), "provider-metadata-v1").listFiles(); if (files == null || files.length == 0) return out;
        Map<String, Map<String, ProviderMetadata>> byTitle = new HashMap<>();
        Map<String, ?> genreCurrent = genreOnly ? ProviderGenreStore.snapshot(context, server, user) : Collections.emptyMap();
        for (File file : files) {
            long age = now - file.lastModified();
            // The suffix filter skips leftover .tmp files; files of every scope are read here and
            // told apart later by hashed name.
            if (!file.getName().endsWith(".json") || genreOnly && !(age >= 0 && age < TTL)) continue;
            ProviderMetadata value = readFile(file);
            if (value == ProviderMetadata.EMPTY) continue;
            String title = new GenreArbiter.Work(value.type, value.title, value.year).title;
            byTitle.computeIfAbsent(value.type + ':' + title, ignored -> new HashMap<>())
                    .put(file.getName(), value);
        }
        if (byTitle.isEmpty()) return out;
        for (String type : new String[]{"MOVIE", "SERIES"}) for (CinemaItem item : catalog.items(type)) {
            Map<String, ProviderMetadata> candidates = byTitle.get(type + ':' + new GenreArbiter.Work(type, item.title, item.year).title); if (candidates == null) continue;
            // Names hash scope, type and id, so this picks the item's own sheet for this server
            // and user; a same-titled sheet for another id or scope is ignored.
            ProviderMetadata value = candidates.get(file(context, server, user, type, item.id).getName());
            if (genreOnly || value == null) {
                if (value != null && (value.alternateGenres != null || value.genres.equals(genreCurrent.get(item.key())))) out.put(item.key(), value);
                continue;
            }
            GenreArbiter.Work fetched = new GenreArbiter.Work(type, value.title, value.year);
            GenreArbiter.Work screen = new GenreArbiter.Work(type, item.title, item.year);
            // An empty year on either side is accepted: fetched "" against screen "2010" matches,
            // "2009" against "2010" does not.
            if (fetched.identifiable() && screen.identifiable() && (fetched.year.isEmpty()
                    || screen.year.isEmpty() || fetched.year.equals(screen.year))) out.put(item.key(), value);
        }
        return out;
    }

    /**
     * A body without details, or any failure, leaves the cache untouched.
     */
    public static void rememberSeries(Context context, String server, String user, String id, String body) {
        try {
            ProviderMetadata value = ProviderMetadata.parse("SERIES", body);
            if (value.hasDetails()) write(file(context, server, user, "SERIES", id), value);
        } catch (Exception ignored) {}
    }

    private static File file(Context context, String server, String user, String type, String id) {
        // The name is the lowercase hex SHA-256 of scope key, type and id, always 64 characters
        // plus .json.
        String scoped = SourceScope.key(server, user) + ':' + type + ':' + id; StringBuilder name = new StringBuilder();
        try { byte[] bytes = MessageDigest.getInstance("SHA-256").digest(scoped.getBytes(StandardCharsets.UTF_8));
            for (byte value : bytes) name.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        } catch (Exception e) { throw new IllegalStateException(e); }
        return new File(new File(context.getCacheDir(), "provider-metadata-v1"), name + ".json");
    }

    /**
     * Static and synchronized, so writes and pruning from every instance run one at a time.
     */
    private static synchronized void write(File file, ProviderMetadata value) {
        try {
            byte[] data = GSON.toJson(value).getBytes(StandardCharsets.UTF_8); if (data.length > MAX_CACHE) return;
            File dir = file.getParentFile(); if (!dir.isDirectory() && !dir.mkdirs()) return;
            // Writing to a temporary file and moving it over the target means readers see the old
            // or the complete new JSON; the finally removes the temporary file if the move failed.
            File temporary = new File(dir, file.getName() + ".tmp");
            try (FileOutputStream output = new FileOutputStream(temporary)) { output.write(data); }
            try { Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING); }
            finally { if (temporary.exists()) temporary.delete(); }
            File[] entries = dir.listFiles((ignoredDir, name) -> name.endsWith(".json"));
            // Only the 64 newest files survive: with 66, sorting oldest first deletes the first
            // two.
            if (entries == null || entries.length <= 64) return;
            Arrays.sort(entries, Comparator.comparingLong(File::lastModified));
            for (int index = 0; index < entries.length - 64; index++) entries[index].delete();
        } catch (Exception ignored) {}
    }
}
