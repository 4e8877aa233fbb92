/*
 * Synchronises a provider's catalogue of live channels, movies and series into the local database
 * and reports progress, success or failure through callbacks. syncCatalogWithStatus runs the full
 * pass on the single background executor. It optionally reads playlist bouquets, then collects
 * categories and streams per type through ProgressiveCatalogSync, backed by a BouquetPageCache
 * that can restore verified pages. Sections may be written early as provisional previews, and all
 * sections are then checked and written in one transaction. The smaller syncCategories,
 * syncStreams and syncEpisodes enqueue one Retrofit call and hand parsing to the same executor.
 * All paths share activeCall and the executor, and cancel() aborts the current call and
 * permanently stops the executor, so every later ensureActive check fails.
 */
package fr.dalroza.tv.data.repository;

import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import fr.dalroza.tv.App;
import fr.dalroza.tv.SeriesGenreCache;
import fr.dalroza.tv.data.local.SessionManager;
import fr.dalroza.tv.data.local.dao.CatalogDao;
import fr.dalroza.tv.data.local.entity.CategoryEntity;
import fr.dalroza.tv.data.local.entity.EpisodeEntity;
import fr.dalroza.tv.data.local.entity.LiveChannelEntity;
import fr.dalroza.tv.data.local.entity.MediaCategoryEntity;
import fr.dalroza.tv.data.local.entity.MovieEntity;
import fr.dalroza.tv.data.local.entity.SeriesEntity;
import fr.dalroza.tv.data.remote.AtelierChecks;
import fr.dalroza.tv.data.remote.CatalogImport;
import fr.dalroza.tv.data.remote.CatalogRecovery;
import fr.dalroza.tv.data.remote.PlaylistBouquets;
import fr.dalroza.tv.data.remote.ProgressiveCatalogSync;
import fr.dalroza.tv.data.remote.RetrofitClient;
import fr.dalroza.tv.data.remote.XtreamApi;
import fr.dalroza.tv.data.remote.XtreamJson;
import fr.dalroza.tv.diagnostics.Incidents;
import fr.dalroza.tv.utils.CatalogRefreshPolicy;
import fr.dalroza.tv.utils.SafeErrors;
import fr.dalroza.tv.utils.SourceScope;
import fr.dalroza.tv.utils.StreamUrls;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SyncRepository {
    /**
     * Receives the user-facing message, the HTTP status (0 when the failure was not an HTTP
     * response) and the Retry-After delay in seconds (0 when absent).
     */
    interface CatalogError { void accept(String message, int status, long retryAfter); }

    private final CatalogDao catalogDao;
    /**
     * A single thread serialises every catalogue pass and every parse-and-write job, so they never
     * overlap; after cancel() shuts it down, this instance accepts no more background work.
     */
    private final ExecutorService executor;
    /**
     * Written from the background thread and from the enqueue methods, and read by cancel() and by
     * callbacks, hence volatile; it holds whichever request started last.
     */
    private volatile Call<ResponseBody> activeCall;
    /**
     * Zero until the first throttled request; runCatalogRequest uses it to keep per-category
     * requests at least 100 ms apart.
     */
    private long lastCatalogRequestNanos;
    /**
     * When set, like fullVerification, it makes the next catalogue pass reset AtelierChecks for
     * the source's cache key before the page cache is built.
     */
    boolean manualRefresh;
    /**
     * Read by requireNetwork before every blocking fetch, so a change applies from the next
     * request on.
     */
    private boolean wifiOnly;
    /**
     * Forces network reads instead of restored pages, disables early playlist previews and gives
     * the page cache a separate "exhaustive" key.
     */
    private boolean fullVerification;

    public SyncRepository() {
        this.catalogDao = App.getInstance().getDatabase().catalogDao();
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Variant with no catalogue-available notification; it delegates to the next overload.
     */
    public void syncCatalog(String server, String user, String pass,
                            Consumer<String> onProgress, Consumer<String> onSuccess, Consumer<String> onError) {
        syncCatalog(server, user, pass, onProgress, () -> {}, onSuccess, onError);
    }

    /**
     * Adapts the status-aware error callback to a plain message consumer, dropping the HTTP status
     * and retry delay.
     */
    public void syncCatalog(String server, String user, String pass,
                            Consumer<String> onProgress, Runnable onCatalogAvailable,
                            Consumer<String> onSuccess, Consumer<String> onError) {
        syncCatalogWithStatus(server, user, pass, onProgress, onCatalogAvailable, onSuccess,
                (message, status, retryAfter) -> onError.accept(message));
    }

    /**
     * Queues the whole pass on the executor and returns at once. Callbacks are invoked from the
     * background thread. Nothing is reported if the pass fails after cancel() or an interrupt.
     */
    void syncCatalogWithStatus(String server, String user, String pass,
                               Consumer<String> onProgress, Runnable onCatalogAvailable,
                               Consumer<String> onSuccess, CatalogError onError) {
        runInBackground(() -> {
            // stage names the step shown in the error message; fallbackNeeded records that the
            // playlist failed with status 885 and the provider API was used instead.
            boolean fallbackNeeded = false;
            String stage = "Catalogue";
            try {
                XtreamApi catalogApi = RetrofitClient.createCatalog(server);
                SessionManager session = new SessionManager(App.getInstance());
                String expectedSource = SourceScope.key(server, user);
                String playlistLink = session.playlistUrl();
                // The cache key includes the password and, when set, the playlist link, so changed
                // credentials or a changed playlist never reuse another source's cached pages.
                String cacheSourceKey = SourceScope.key(expectedSource, pass);
                if (!playlistLink.isEmpty()) cacheSourceKey = SourceScope.key(cacheSourceKey, playlistLink);
                File cacheRoot = new File(App.getInstance().getCacheDir(), "bouquet-import");
                // The reset uses the key before the "exhaustive" suffix is added, so it clears
                // state for the ordinary key.
                if (manualRefresh || fullVerification) AtelierChecks.resetAll(cacheRoot, cacheSourceKey);
                if (fullVerification) cacheSourceKey = SourceScope.key(cacheSourceKey, "exhaustive");
                BouquetPageCache pageCache = new BouquetPageCache(cacheRoot, cacheSourceKey, System.currentTimeMillis());
                // Types that already have local rows are never overwritten by provisional
                // previews, and only they get prior memberships from the database.
                Set<String> previouslyInstalled = new java.util.HashSet<>();
                for (String type : new String[]{"MOVIE", "SERIES", "LIVE"})
                    if (count(type) > 0) previouslyInstalled.add(type);

                long firstAttemptAt = SystemClock.elapsedRealtime();
                // A one-element array so the lambda below can flip the flag.
                boolean[] firstVisible = {false};
                // Keeps the exact Section object shown early per type; the final write skips a
                // type whose provisional object is the same and whose row count still matches.
                Map<String, CatalogImport.Section> provisional = new HashMap<>();
                Map<String, Integer> provisionalCounts = new HashMap<>();
                // Writes a preview of a not-yet-installed type in its own transaction. It aborts
                // quietly if the local count no longer equals the count this pass last wrote. It
                // rolls back if the written count differs from the stream count or the session
                // changed. For example, the first MOVIE section of 1 200 streams expects 0 rows,
                // writes them, checks 1 200 and records 1 200 as the next expected count.
                BiConsumer<CatalogImport.Section, PlaylistBouquets> showEarly = (section, groups) -> {
                    if (section.streams.isEmpty() || previouslyInstalled.contains(section.type)) return;
                    int expectedCount = provisionalCounts.getOrDefault(section.type, 0);
                    // With playlist groups, the preview is shaped by them; the API-only fallback
                    // passes null and shows the section as parsed.
                    CatalogImport.Section preview = groups == null ? section : groups.preview(section);
                    boolean visible = Boolean.TRUE.equals(App.getInstance().getDatabase().runInTransaction(() -> {
                        requireSession(session, expectedSource, pass, playlistLink);
                        if (count(section.type) != expectedCount) return false;
                        writeSection(preview, server, user, pass, true);
                        if (count(section.type) != section.streams.size())
                            throw new IllegalStateException("Catalogue count mismatch");
                        requireSession(session, expectedSource, pass, playlistLink);
                        return true;
                    }));
                    if (visible) {
                        provisionalCounts.put(section.type, section.streams.size());
                        provisional.put(section.type, section);
                        // The first-bouquet timing is recorded once, at the first section that
                        // becomes visible, measured from firstAttemptAt with a 5 000 ms limit.
                        if (!firstVisible[0]) {
                            firstVisible[0] = true;
                            Incidents.slowOperation("premier_bouquet", firstAttemptAt, 5_000L);
                        }
                        onCatalogAvailable.run();
                    }
                };
                PlaylistBouquets groups = null;
                if (!playlistLink.isEmpty()) {
                    stage = "Bouquets M3U";
                    ensureSession(session, expectedSource, pass, playlistLink);
                    onProgress.accept("Lecture des bouquets du fournisseur…");
                    try {
                        // The playlist index is cached as the "M3U" page "index-v1" of the current
                        // source key.
                        PlaylistCheckpoint playlist = new PlaylistCheckpoint(pageCache.page("M3U", "index-v1"));
                        Call<ResponseBody> playlistCall = catalogApi.playlist(playlistLink, null);
                        // Continuation requests accept 304 so the checkpoint can keep its stored
                        // copy. Playlist sections are previewed only when neither full
                        // verification is on nor both MOVIE and LIVE are already installed. The
                        // ternary binds last, so the condition is fullVerification || (MOVIE &&
                        // LIVE).
                        groups = runCatalogRequest(playlistCall, () -> playlist.load(
                                token -> fetchResponse(catalogApi.playlist(playlistLink, token), true),
                                fullVerification || previouslyInstalled.contains("MOVIE") && previouslyInstalled.contains("LIVE")
                                        ? null : section -> showEarly.accept(section, null)));
                    } catch (CatalogRecovery.HttpFailure playlistError) {
                        // Only status 885 with no Retry-After leads to the API fallback; every
                        // other playlist failure ends the pass.
                        if (playlistError.status != 885 || playlistError.retryAfterSeconds > 0) throw playlistError;
                        ensureSession(session, expectedSource, pass, playlistLink);
                        // If stored categories already carry "m3u:" ids, the failure is rethrown,
                        // so the stored catalogue is kept rather than rebuilt without its playlist
                        // bouquets.
                        if (hasDeclaredBouquets()) throw playlistError;
                        fallbackNeeded = true;
                        // The fallback gets its own cache key, and the page cache is rebuilt with
                        // it below, so API pages are not mixed with pages saved for the playlist
                        // path.
                        cacheSourceKey = SourceScope.key(cacheSourceKey, "provider-api-after-885");
                        onProgress.accept("Playlist indisponible (HTTP 885). Lecture des bouquets via l’API du fournisseur…");
                    }
                }

                stage = "Catalogue du fournisseur";
                // Effectively-final copies of groups and pageCache for capture by the lambdas and
                // the anonymous Source.
                PlaylistBouquets usableGroups = groups;
                Consumer<CatalogImport.Section> displaySection = section ->
                        showEarly.accept(section, usableGroups);
                if (fallbackNeeded) pageCache = new BouquetPageCache(
                        cacheRoot, cacheSourceKey, System.currentTimeMillis());
                BouquetPageCache verifiedPages = pageCache;
                PlaylistBouquets playlistGroups = groups;
                List<CatalogImport.Section> sections = ProgressiveCatalogSync.collect(
                        new ProgressiveCatalogSync.Source() {
                            public boolean exhaustive() { return fullVerification; }
                            // For installed types, maps each category id to the media ids stored
                            // for it in media_category. When playlist groups exist, a stored
                            // "m3u:Name" id is translated to the provider id of the category named
                            // Name. For example, a row with "m3u:Sport" becomes membership under
                            // "12" if the page has a category Sport with id 12. Unmatched ids are
                            // kept as stored.
                            public Map<String, Set<String>> priorMemberships(
                                    String type, CatalogImport.CategoryPage categories) {
                                Map<String, Set<String>> memberships = new HashMap<>();
                                if (!previouslyInstalled.contains(type)) return memberships;
                                Map<String, String> groupIds = new HashMap<>();
                                if (playlistGroups != null)
                                    for (XtreamJson.CategoryDraft category : categories.values())
                                        groupIds.put("m3u:" + category.name, category.id);
                                try (Cursor cursor = App.getInstance().getDatabase().getOpenHelper()
                                        .getReadableDatabase().query(
                                                "SELECT categoryId, mediaId FROM media_category WHERE type = ?",
                                                new Object[]{type})) {
                                    // Cursor columns follow the SELECT order: 0 is categoryId and
                                    // 1 is mediaId.
                                    while (cursor.moveToNext())
                                        memberships.computeIfAbsent(
                                                groupIds.getOrDefault(cursor.getString(0), cursor.getString(0)),
                                                ignored -> new java.util.HashSet<>())
                                                .add(cursor.getString(1));
                                }
                                return memberships;
                            }
                            public CatalogImport.Section saved(String type) {
                                return verifiedPages.verifiedSection(type);
                            }
                            public void checkpoint(CatalogImport.Section section) {
                                verifiedPages.saveSection(section);
                            }
                            // The session is checked before each request, so a logout or account
                            // switch mid-pass raises "Source changed".
                            public CatalogImport.CategoryPage categories(String type) throws IOException {
                                ensureSession(session, expectedSource, pass, playlistLink);
                                String action = "LIVE".equals(type) ? "get_live_categories"
                                        : "MOVIE".equals(type) ? "get_vod_categories" : "get_series_categories";
                                // readCatalog clones the call for each attempt and closes the body
                                // after parsing.
                                return readCatalog(callForCategories(catalogApi, user, pass, type, action),
                                        body -> CatalogImport.categories(body.charStream()));
                            }
                            public CatalogImport.Section streams(
                                    String type, CatalogImport.CategoryPage categories, String categoryId)
                                    throws IOException {
                                ensureSession(session, expectedSource, pass, playlistLink);
                                String action = "LIVE".equals(type) ? "get_live_streams"
                                        : "MOVIE".equals(type) ? "get_vod_streams" : "get_series";
                                // A null categoryId requests the whole type; otherwise only that
                                // category's streams are requested.
                                Call<ResponseBody> streamsCall = categoryId == null
                                        ? callForStreams(catalogApi, user, pass, type, action)
                                        : catalogApi.getStreamsByCategory(user, pass, action, categoryId);
                                // Partial results are streamed out during parsing only for a
                                // whole-type read of a type that is neither installed nor already
                                // previewed.
                                boolean hasVerifiedSnapshot = categoryId == null
                                        && !previouslyInstalled.contains(type)
                                        && !provisionalCounts.containsKey(type);
                                // Stops forwarding once a preview of this type has been written,
                                // so later parse chunks do not rewrite it.
                                Consumer<CatalogImport.Section> append =
                                        section -> {
                                            if (!provisionalCounts.containsKey(type)) displaySection.accept(section);
                                        };
                                BouquetPageCache.Parser parser = body -> CatalogImport.streams(
                                        body, type, categories, categoryId,
                                        count -> onProgress.accept("Lecture " + ("LIVE".equals(type) ? "chaînes"
                                                : "MOVIE".equals(type) ? "films" : "séries") + " : " + count + " entrées"),
                                        hasVerifiedSnapshot ? append : null);
                                // Each request has its own cache page, named "global" or
                                // "category:" followed by the id.
                                File page = verifiedPages.page(type,
                                        categoryId == null ? "global" : "category:" + categoryId);
                                // Outside full verification, a page restored from the cache is
                                // returned without any network request.
                                if (!exhaustive()) {
                                    CatalogImport.Section verified = verifiedPages.restore(page, parser);
                                    if (verified != null) return verified;
                                }
                                // Further pages are fetched by cursor against the original request
                                // URL. runCatalogRequest only inspects streamsCall for its URL and
                                // throttling; the requests themselves go through fetchResponse.
                                return runCatalogRequest(streamsCall, () -> verifiedPages.load(page, parser,
                                        (cursor, cursorCategoryId) -> fetchResponse(catalogApi.getCheckpointPage(
                                                streamsCall.request().url().toString(), cursor, cursorCategoryId))));
                            }
                        }, displaySection, onProgress);
                ensureActive();
                // The cache is marked complete only after collect returned and cancellation was
                // rechecked.
                verifiedPages.completed();
                java.util.Set<String> verifiedTypes = new java.util.HashSet<>();
                for (CatalogImport.Section section : sections)
                    if (section.coverageVerified) verifiedTypes.add(section.type);
                // Throws unless the verified types meet the refresh policy; nothing is written
                // before this check.
                CatalogRefreshPolicy.requireVerifiedCatalog(verifiedTypes);
                // Playlist groups are applied to the final sections before validation, so checks
                // and writes see the grouped categories.
                if (groups != null) for (CatalogImport.Section section : sections) groups.apply(section);
                for (CatalogImport.Section section : sections) {
                    stage = "LIVE".equals(section.type) ? "Direct" : "MOVIE".equals(section.type) ? "Films" : "Séries";
                    int localCount = "LIVE".equals(section.type) ? catalogDao.countLiveChannels()
                            : "MOVIE".equals(section.type) ? catalogDao.countMovies() : catalogDao.countSeries();
                    // Compares the current local count with the new stream count and the coverage
                    // flag before any replacement.
                    CatalogRefreshPolicy.requireReplacement(
                            localCount, section.streams.size(), section.coverageVerified);
                    // Category ids starting with "__lf_unassigned__" do not count as real
                    // bouquets.
                    boolean localBouquets = catalogDao.getCategoriesByType(section.type).stream()
                            .anyMatch(category -> !category.id.startsWith("__lf_unassigned__"));
                    // The unassigned bucket is excluded, so 5 categories with 40 unassigned
                    // streams give 4 imported bouquets.
                    int imported = section.categories.size()
                            - (section.unassigned > 0 ? 1 : 0);
                    // Without playlist groups, a section that has streams but no bouquets never
                    // replaces a local catalogue that has bouquets.
                    if (groups == null && localBouquets && imported == 0 && !section.streams.isEmpty())
                        throw new IOException("Unexpected empty bouquets");
                }
                stage = "Enregistrement";
                // All types are written in one transaction, so a cancellation, session change or
                // count mismatch at any point leaves the previous catalogue in place.
                App.getInstance().getDatabase().runInTransaction(() -> {
                    for (CatalogImport.Section section : sections) {
                        if (executor.isShutdown() || Thread.currentThread().isInterrupted())
                            throw new IllegalStateException("Cancelled");
                        requireSession(session, expectedSource, pass, playlistLink);
                        // A rewrite happens unless this exact section was already previewed and
                        // its row count is intact; a skipped one still reaches the genre cache.
                        if (provisional.get(section.type) != section || count(section.type) != section.streams.size())
                            writeSection(section, server, user, pass, false);
                        else SeriesGenreCache.remember(App.getInstance(), section, server, user);
                    }
                    // Removes episodes left behind by series that the new series rows no longer
                    // contain.
                    catalogDao.clearEpisodesForMissingSeries();
                    // Every type is recounted after all writes, since clearing episodes and
                    // rewriting other types happen in the same transaction.
                    for (CatalogImport.Section section : sections) {
                        int total = "LIVE".equals(section.type) ? catalogDao.countLiveChannels()
                                : "MOVIE".equals(section.type) ? catalogDao.countMovies() : catalogDao.countSeries();
                        if (total != section.streams.size())
                            throw new IllegalStateException("Catalogue count mismatch");
                    }
                    // Checked again at the end, so a change that arrives during the writes still
                    // rolls them back.
                    requireSession(session, expectedSource, pass, playlistLink);
                    if (executor.isShutdown() || Thread.currentThread().isInterrupted())
                        throw new IllegalStateException("Cancelled");
                });
                ensureActive();
                StringBuilder summary = new StringBuilder();
                // The fallback notice comes first, and each section summary is separated by a
                // blank line.
                if (fallbackNeeded)
                    summary.append("Playlist M3U indisponible (HTTP 885). Catalogue chargé depuis l’API du fournisseur.");
                for (CatalogImport.Section section : sections) {
                    if (summary.length() > 0) summary.append("\n\n");
                    summary.append(section.summary());
                }
                // A first install with no early preview records first-bouquet timing here. A
                // refresh records cache-refresh timing with a 30 000 ms limit.
                if (previouslyInstalled.isEmpty() && !firstVisible[0])
                    Incidents.slowOperation("premier_bouquet", firstAttemptAt, 5_000L);
                else if (!previouslyInstalled.isEmpty())
                    Incidents.slowOperation("actualisation_cache", firstAttemptAt, 30_000L);
                onSuccess.accept(summary.toString());
            } catch (Exception e) {
                // After cancel() or an interrupt, failures are dropped without any callback.
                if (!executor.isShutdown() && !Thread.currentThread().isInterrupted()) {
                    String reason;
                    // 401 and 403 give the access-denied text, 429 gives the rate-limit text and
                    // any other status the generic source error. Among IllegalStateExceptions,
                    // only the two known messages get specific texts.
                    if (e instanceof CatalogRecovery.HttpFailure) {
                        int code = ((CatalogRecovery.HttpFailure) e).status;
                        reason = code == 401 || code == 403 ? "Accès source refusé (HTTP " + code + ")"
                                : code == 429 ? "Source temporairement limitée (HTTP 429)"
                                : "Erreur source (HTTP " + code + ")";
                    } else if (e instanceof IllegalStateException)
                        reason = "Incomplete catalogue verification".equals(e.getMessage())
                                ? "Recoupement des bouquets incomplet"
                                : "Catalogue count mismatch".equals(e.getMessage())
                                ? "Écart détecté au contrôle d’enregistrement"
                                : "Contrôle du catalogue non terminé";
                    else reason = "Réponse incomplète ou indisponible";
                    // Kept as the fallback text if counting the local rows throws.
                    String preserved = "Le catalogue local n’a pas pu être lu.";
                    try {
                        preserved = count("MOVIE") > 0 || count("LIVE") > 0 || count("SERIES") > 0
                                ? "Le catalogue déjà chargé est conservé."
                                : "Aucun titre n’est disponible pour cette session.";
                    } catch (RuntimeException ignored) {}
                    String prefix = fallbackNeeded
                            ? "Playlist M3U indisponible (HTTP 885). " : "";
                    CatalogRecovery.HttpFailure http = e instanceof CatalogRecovery.HttpFailure
                            ? (CatalogRecovery.HttpFailure) e : null;
                    // For example: "Catalogue du fournisseur : Erreur source (HTTP 500). Le
                    // catalogue déjà chargé est conservé. Vérification non terminée.", with status
                    // 500 and the parsed retry delay.
                    onError.accept(prefix + stage + " : " + reason + ". " + preserved
                            + " Vérification non terminée.", http == null ? 0 : http.status,
                            http == null ? 0 : http.retryAfterSeconds);
                }
            }
        });
    }

    /**
     * True when any stored category of any type has an "m3u:" id, meaning it came from a playlist.
     */
    private boolean hasDeclaredBouquets() {
        for (String type : new String[]{"MOVIE", "SERIES", "LIVE"})
            for (CategoryEntity category : catalogDao.getCategoriesByType(type))
                if (category.id.startsWith("m3u:")) return true;
        return false;
    }

    /**
     * Any type other than LIVE or MOVIE is counted as series.
     */
    private int count(String type) {
        return "LIVE".equals(type) ? catalogDao.countLiveChannels()
                : "MOVIE".equals(type) ? catalogDao.countMovies() : catalogDao.countSeries();
    }

    /**
     * Replaces one type's categories, media rows and media-category links. Both callers run it
     * inside a transaction, so a failure after the clears rolls them back. A provisional write
     * only requires streams; a final write must pass the replacement policy.
     */
    private void writeSection(CatalogImport.Section section, String server,
                              String user, String pass, boolean visible) {
        int localCount = count(section.type);
        if (visible) {
            if (section.streams.isEmpty()) throw new IllegalStateException("Invalid provisional write");
        } else {
            CatalogRefreshPolicy.requireReplacement(
                    localCount, section.streams.size(), section.coverageVerified);
        }
        catalogDao.clearCategoriesByType(section.type);
        // Links for the whole type are cleared here, which is why saveStreams is called without
        // per-media cleanup below.
        catalogDao.clearMediaCategoriesByType(section.type);
        List<CategoryEntity> categories = new ArrayList<>();
        for (XtreamJson.CategoryDraft draft : section.categories) {
            CategoryEntity category = new CategoryEntity();
            category.id = draft.id;
            category.name = draft.name;
            category.type = section.type;
            categories.add(category);
        }
        catalogDao.insertCategories(categories);
        if ("LIVE".equals(section.type)) catalogDao.clearLiveChannels();
        else if ("MOVIE".equals(section.type)) catalogDao.clearMovies();
        else catalogDao.clearSeries();
        saveStreams(section.streams, server, user, pass, section.type, false);
        SeriesGenreCache.remember(App.getInstance(), section, server, user);
    }

    private void ensureSession(SessionManager session, String source, String pass,
                               String playlist) throws IOException {
        // Cancellation is checked first, so a cancelled pass reports "Cancelled" rather than a
        // source change.
        ensureActive();
        // The source must still be logged in with the same server and user key, password and
        // playlist link that the pass started with.
        if (!session.isLoggedIn() || !source.equals(SourceScope.key(session.getServer(), session.getUser()))
                || !pass.equals(session.getPass())
                || !playlist.equals(session.playlistUrl())) throw new IOException("Source changed");
    }

    /**
     * Unchecked variant for transaction bodies. Its "Source changed" message maps to the generic
     * control-not-finished text in syncCatalogWithStatus.
     */
    private void requireSession(SessionManager session, String source, String pass, String playlist) {
        try { ensureSession(session, source, pass, playlist); }
        catch (IOException e) { throw new IllegalStateException("Source changed"); }
    }

    /**
     * Both shutdown and a thread interrupt count as cancellation.
     */
    private void ensureActive() throws IOException {
        if (executor.isShutdown() || Thread.currentThread().isInterrupted()) throw new IOException("Cancelled");
    }

    private <T> T readCatalog(Call<ResponseBody> call, BodyReader<T> reader) throws IOException {
        // A clone is executed on each attempt because a Retrofit call can be executed only once;
        // the body is closed after the reader returns.
        return runCatalogRequest(call, () -> { try (ResponseBody body = fetch(call.clone())) { return reader.read(body); } });
    }

    /**
     * Makes at most two attempts. Per-category URLs wait out the rest of a 100 ms gap since the
     * previous request; a request 30 ms after the last one pauses 70 ms. A non-HTTP IOException is
     * retried after 1 s. An HTTP failure is retried only for 408, 429 or 5xx with Retry-After of
     * at most 15 s, waiting max(1 s, Retry-After). A 429 with Retry-After 5 waits 5 000 ms; with
     * Retry-After 20 it is thrown at once.
     */
    private <T> T runCatalogRequest(Call<ResponseBody> call, RequestWork<T> work) throws IOException {
        IOException last = null;
        for (int attempt = 0; attempt < 2; attempt++) {
            ensureActive();
            long elapsed = (System.nanoTime() - lastCatalogRequestNanos) / 1_000_000L;
            if (call.request().url().queryParameter("category_id") != null
                    && lastCatalogRequestNanos != 0L && elapsed < 100L) pause(100L - elapsed);
            // Stamped before every attempt, including unthrottled ones, so the gap is measured
            // from whatever request ran last.
            lastCatalogRequestNanos = System.nanoTime();
            try {
                return work.read();
            } catch (IOException e) {
                last = e;
                long delay = 1_000L;
                if (e instanceof CatalogRecovery.HttpFailure) {
                    CatalogRecovery.HttpFailure failure = (CatalogRecovery.HttpFailure) e;
                    if (failure.status != 408 && failure.status != 429
                            && (failure.status < 500 || failure.status >= 600)
                            || failure.retryAfterSeconds > 15L) throw e;
                    delay = Math.max(1_000L, failure.retryAfterSeconds * 1_000L);
                }
                // There is no pause after the second failure; the loop ends and the last error is
                // thrown.
                if (attempt == 0) pause(delay);
            }
        }
        throw last;
    }

    /**
     * Cancellation is checked on both sides of the sleep. An interrupt restores the thread's flag
     * and surfaces as a "Cancelled" IOException.
     */
    private void pause(long millis) throws IOException {
        ensureActive();
        try { Thread.sleep(millis); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new IOException("Cancelled"); }
        ensureActive();
    }

    void setFullVerification(boolean fullVerification) {
        this.fullVerification = fullVerification;
    }

    public void setWifiOnly(boolean wifiOnly) {
        this.wifiOnly = wifiOnly;
    }

    /**
     * A missing connectivity service or no active network counts as not on Wi-Fi. The IOException
     * is retried once by runCatalogRequest and then reported.
     */
    private void requireNetwork() throws IOException {
        if (!wifiOnly) return;
        ConnectivityManager manager = App.getInstance().getSystemService(ConnectivityManager.class);
        android.net.NetworkCapabilities capabilities = manager == null ? null
                : manager.getNetworkCapabilities(manager.getActiveNetwork());
        if (capabilities == null || !capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI))
            throw new IOException("En attente du Wi-Fi pour actualiser le bouquet");
    }

    /**
     * The single-argument form treats 304 as a failure.
     */
    private Response<ResponseBody> fetchResponse(Call<ResponseBody> call) throws IOException {
        return fetchResponse(call, false);
    }

    /**
     * Blocks on the current thread. The call is recorded in activeCall first, so cancel() can
     * abort it.
     */
    private Response<ResponseBody> fetchResponse(Call<ResponseBody> call,
                                                 boolean acceptsNotModified)
            throws IOException {
        ensureActive();
        requireNetwork();
        activeCall = call;
        Response<ResponseBody> response = call.execute();
        // A 304 is returned only when the caller accepts it; success also requires a body.
        // Anything else closes the error body and throws HttpFailure with the status and parsed
        // Retry-After.
        if ((acceptsNotModified && response.code() == 304)
                || (response.isSuccessful() && response.body() != null))
            return response;
        long retryAfter = retryAfterSeconds(response.headers().get("Retry-After"));
        if (response.errorBody() != null) response.errorBody().close();
        throw new CatalogRecovery.HttpFailure(response.code(), retryAfter);
    }

    /**
     * The body is non-null here because fetchResponse returns a success only when a body is
     * present.
     */
    private ResponseBody fetch(Call<ResponseBody> call) throws IOException {
        return fetchResponse(call).body();
    }

    /**
     * Accepts delta-seconds or an RFC 1123 date; negative values and past dates give 0. A date 2
     * 500 ms ahead gives (2 500 + 999) / 1 000 = 3 seconds, rounding up. Unparsable text gives 0.
     */
    static long retryAfterSeconds(String value) {
        if (value == null) return 0;
        try { return Math.max(0L, Long.parseLong(value.trim())); }
        catch (NumberFormatException e) {
            try {
                long wait = java.time.ZonedDateTime.parse(
                        value, java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME)
                        .toInstant().toEpochMilli() - System.currentTimeMillis();
                return Math.max(0L, (wait + 999L) / 1_000L);
            } catch (java.time.DateTimeException ignored) { return 0L; }
        }
    }

    // Récupère les catégories d'un type et les insère en base,
    // puis notifie le succès ou l'erreur.
    public void syncCategories(String server, String username, String password, String type,
                               String action, Runnable onSuccess, Consumer<String> onError) {
        // Uses the plain client rather than the catalogue client used by the full pass.
        XtreamApi apiService = RetrofitClient.create(server);
        Call<ResponseBody> call = callForCategories(apiService, username, password, type, action);
        // Recorded so cancel() can stop it; a cancelled call reports no error.
        activeCall = call;
        call.enqueue(new Callback<ResponseBody>() {
            @Override public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (call.isCanceled()) return;
                onError.accept(SafeErrors.publicMessage(t.getMessage(), "Erreur réseau"));
            }
            @Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // Reading and inserting happen on the executor. After cancel(), the job is
                    // dropped and neither callback runs.
                    runInBackground(() -> {
                        try {
                            String json = response.body().string();
                            List<XtreamJson.CategoryDraft> cats = XtreamJson.categories(json);
                            List<CategoryEntity> entities = new ArrayList<>();
                            for (XtreamJson.CategoryDraft draft : cats) {
                                CategoryEntity ent = new CategoryEntity();
                                ent.id = draft.id;
                                ent.name = draft.name;
                                ent.type = type;
                                entities.add(ent);
                            }
                            // Inserted without first clearing that type's existing categories.
                            catalogDao.insertCategories(entities);
                            onSuccess.run();
                        } catch (IOException e) {
                            onError.accept("Erreur lecture");
                        } catch (Exception e) {
                            onError.accept(SafeErrors.publicMessage(e.getMessage(), "Erreur parsing"));
                        }
                    });
                } else {
                    onError.accept("Réponse catégories invalide");
                }
            }
        });
    }

    /**
     * Fetches one type's streams and stores them through saveStreams with per-media link cleanup.
     * Existing rows of the type are not cleared first.
     */
    public void syncStreams(String server, String username, String password, String type,
                            String action, Runnable onSuccess, Consumer<String> onError) {
        XtreamApi apiService = RetrofitClient.create(server);
        Call<ResponseBody> call = callForStreams(apiService, username, password, type, action);
        activeCall = call;
        call.enqueue(new Callback<ResponseBody>() {
            @Override public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (call.isCanceled()) return;
                onError.accept(SafeErrors.publicMessage(t.getMessage(), "Erreur réseau"));
            }
            @Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && response.body() != null) {
                    runInBackground(() -> {
                        try {
                            String json = response.body().string();
                            saveStreams(XtreamJson.streams(json), server, username, password, type, true);
                            onSuccess.run();
                        } catch (IOException e) {
                            onError.accept("Erreur lecture");
                        } catch (Exception e) {
                            onError.accept(SafeErrors.publicMessage(e.getMessage(), "Erreur parsing"));
                        }
                    });
                } else {
                    onError.accept("Réponse streams invalide");
                }
            }
        });
    }

    /**
     * Loads one series' episodes. Any earlier activeCall is cancelled, whichever method started
     * it, so only the latest request delivers.
     */
    public void syncEpisodes(String server, String username, String password, String seriesId,
                             Runnable onSuccess, Consumer<String> onError) {
        XtreamApi apiService = RetrofitClient.create(server);
        if (activeCall != null) activeCall.cancel();
        Call<ResponseBody> call = apiService.getSeriesInfo(username, password, "get_series_info", seriesId);
        activeCall = call;
        call.enqueue(new Callback<ResponseBody>() {
            @Override public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Errors from a superseded or cancelled request are ignored.
                if (!call.isCanceled() && activeCall == call && !executor.isShutdown())
                    onError.accept(SafeErrors.publicMessage(t.getMessage(), "Erreur réseau"));
            }
            @Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A superseded response has its body closed and is dropped unread.
                if (call.isCanceled() || activeCall != call || executor.isShutdown()) {
                    if (response.body() != null) response.body().close();
                    return;
                }
                if (response.isSuccessful() && response.body() != null) {
                    runInBackground(() -> {
                        try {
                            String json = response.body().string();
                            List<XtreamJson.EpisodeDraft> eps = XtreamJson.episodes(json);
                            List<EpisodeEntity> fullEps = new ArrayList<>();
                            for (XtreamJson.EpisodeDraft draft : eps) {
                                EpisodeEntity ep = new EpisodeEntity();
                                ep.id = draft.id;
                                ep.seriesId = seriesId;
                                ep.season = draft.season;
                                ep.number = draft.number;
                                ep.title = draft.title;
                                // Episode stream URLs are built here, since series rows themselves
                                // carry no URL.
                                ep.streamUrl = StreamUrls.series(server, username, password, draft.id, draft.extension);
                                fullEps.add(ep);
                            }
                            SessionManager session = new SessionManager(App.getInstance());
                            String sourceKey = SourceScope.key(server, username);
                            String playlistLink = session.playlistUrl();
                            // The session and the call's currency are checked before and after the
                            // replacement, so a change of account or a newer request rolls it
                            // back.
                            App.getInstance().getDatabase().runInTransaction(() -> {
                                requireSession(session, sourceKey, password, playlistLink);
                                if (call.isCanceled() || activeCall != call)
                                    throw new IllegalStateException("Cancelled");
                                // The series' episodes are replaced only when
                                // AtelierChecks.replace accepts the list; otherwise the stored
                                // ones stay.
                                if (AtelierChecks.replace(fullEps)) {
                                    catalogDao.clearEpisodesBySeries(seriesId);
                                    catalogDao.insertEpisodes(fullEps);
                                }
                                requireSession(session, sourceKey, password, playlistLink);
                                if (call.isCanceled() || activeCall != call)
                                    throw new IllegalStateException("Cancelled");
                            });
                            // Runs after the commit and is given the raw JSON response.
                            ProviderMetadataRepository.rememberSeries(
                                    App.getInstance(), server, username, seriesId, json);
                            onSuccess.run();
                        } catch (IOException e) {
                            onError.accept("Erreur lecture");
                        } catch (Exception e) {
                            onError.accept(SafeErrors.publicMessage(e.getMessage(), "Erreur parsing"));
                        }
                    });
                } else {
                    onError.accept("Réponse série invalide");
                }
            }
        });
    }

    /**
     * Cancellation is permanent: shutdownNow interrupts the running pass, and every later
     * runInBackground is ignored.
     */
    public void cancel() {
        if (activeCall != null) {
            activeCall.cancel();
        }
        executor.shutdownNow();
    }

    /**
     * Work submitted after shutdown is silently dropped, so its callbacks never fire.
     */
    private void runInBackground(Runnable runnable) {
        if (!executor.isShutdown()) {
            try {
                executor.execute(runnable);
            } catch (RejectedExecutionException ignored) {
                // A cancellation can arrive after the shutdown check.
            }
        }
    }

    // Enregistre les flux d'un type ainsi que leurs associations de catégories.
    private void saveStreams(List<XtreamJson.StreamDraft> parsed, String server, String user,
                             String pass, String type, boolean cleanupRemovedAssignments) {
        // A null list writes nothing, including no category links.
        if (parsed == null) return;

        if ("LIVE".equals(type)) {
            List<LiveChannelEntity> entities = new ArrayList<>();
            for (XtreamJson.StreamDraft draft : parsed) {
                LiveChannelEntity entity = new LiveChannelEntity();
                entity.id = draft.id;
                entity.name = draft.name;
                entity.logo = draft.icon;
                entity.catalogGenres = draft.catalogGenres;
                entity.synopsis = draft.synopsis;
                entity.epgId = draft.epgId;
                entity.category = draft.categoryId;
                entity.streamUrl = StreamUrls.live(server, user, pass, draft.id);
                entities.add(entity);
            }
            catalogDao.insertLiveChannels(entities);
        } else if ("MOVIE".equals(type)) {
            List<MovieEntity> entities = new ArrayList<>();
            for (XtreamJson.StreamDraft draft : parsed) {
                MovieEntity entity = new MovieEntity();
                entity.id = draft.id;
                entity.title = draft.name;
                // An empty year is stored as null.
                entity.year = draft.year.isEmpty() ? null : draft.year;
                entity.catalogGenres = draft.catalogGenres;
                entity.catalogGenreMask = draft.catalogGenreMask;
                entity.poster = draft.icon;
                entity.category = draft.categoryId;
                entity.streamUrl = StreamUrls.movie(server, user, pass, draft.id, draft.extension);
                entities.add(entity);
            }
            catalogDao.insertMovies(entities);
        } else if ("SERIES".equals(type)) {
            List<SeriesEntity> entities = new ArrayList<>();
            for (XtreamJson.StreamDraft draft : parsed) {
                SeriesEntity entity = new SeriesEntity();
                entity.id = draft.id;
                entity.title = draft.name;
                entity.year = draft.year.isEmpty() ? null : draft.year;
                entity.catalogGenreMask = draft.catalogGenreMask;
                entity.poster = draft.icon;
                entity.category = draft.categoryId;
                entities.add(entity);
            }
            catalogDao.insertSeries(entities);
        }

        // Associations multi-catégories (catégorie <-> média)
        List<String> mediaIds = new ArrayList<>();
        List<MediaCategoryEntity> assignments = new ArrayList<>();
        for (XtreamJson.StreamDraft draft : parsed) {
            // Ids are gathered only when the caller asks for per-media cleanup; writeSection has
            // already cleared the whole type.
            if (cleanupRemovedAssignments) mediaIds.add(draft.id);
            for (String categoryId : draft.categoryIds) {
                MediaCategoryEntity assignment = new MediaCategoryEntity();
                assignment.type = type;
                assignment.mediaId = draft.id;
                assignment.categoryId = categoryId;
                assignments.add(assignment);
            }
        }
        // Deletes run in chunks to bound the number of ids per statement; 1 200 ids give deletes
        // of 500, 500 and 200.
        int chunkSize = 500;
        for (int i = 0; i < mediaIds.size(); i += chunkSize) {
            catalogDao.clearMediaCategoriesForMedia(
                    type, mediaIds.subList(i, Math.min(i + chunkSize, mediaIds.size())));
        }
        catalogDao.insertMediaCategories(assignments);
    }

    /**
     * Any type other than MOVIE or SERIES falls through to live categories.
     */
    private Call<ResponseBody> callForCategories(XtreamApi apiService, String username, String password, String type, String action) {
        if ("MOVIE".equals(type)) return apiService.getVodCategories(username, password, action);
        if ("SERIES".equals(type)) return apiService.getSeriesCategories(username, password, action);
        return apiService.getLiveCategories(username, password, action);
    }

    /**
     * Same type mapping as callForCategories, with live streams as the default.
     */
    private Call<ResponseBody> callForStreams(XtreamApi apiService, String username, String password, String type, String action) {
        if ("MOVIE".equals(type)) return apiService.getVodStreams(username, password, action);
        if ("SERIES".equals(type)) return apiService.getSeries(username, password, action);
        return apiService.getLiveStreams(username, password, action);
    }

    /**
     * Parses a response body; readCatalog closes the body after it returns.
     */
    private interface BodyReader<T> { T read(ResponseBody body) throws IOException; }
    /**
     * The work that runCatalogRequest retries; it performs its own fetches.
     */
    private interface RequestWork<T> { T read() throws IOException; }
}
