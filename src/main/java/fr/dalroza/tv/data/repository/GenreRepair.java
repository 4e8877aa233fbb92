/*
 * Keeps per-scope genre decisions for catalog movies and series current by fetching provider
 * details in small batches and storing each result with a due time. runBatch drives the work. When
 * no arbiter is used, it first seeds decisions from local sheets, once per catalog object. It then
 * picks up to eight items, mixing never-looked-up works with the most overdue ones, fetches each
 * through Sheets, and stores the decision with a JSON evidence string. snapshot and synopsisGenres
 * read the rows back, keeping only rows whose work identity still matches the catalog item, and
 * snapshot reconciles provider genres with the catalog genre mask.
 */
package fr.dalroza.tv.data.repository;

import android.content.Context;
import android.database.SQLException;

import com.google.gson.JsonParseException;

import fr.dalroza.tv.data.remote.CatalogRecovery;
import fr.dalroza.tv.ui.portal.cinema.CinemaCatalog;
import fr.dalroza.tv.ui.portal.cinema.CinemaItem;
import fr.dalroza.tv.ui.portal.cinema.HomeGenreIndex;
import fr.dalroza.tv.utils.SourceScope;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;

/** Slow; persistent accuracy repairer for Portal genres. */
public final class GenreRepair {
    /**
     * Fetches metadata for one item; the kind of IOException thrown decides in runBatch whether
     * the whole scope is deferred or only this item is retried in an hour.
     */
    interface Sheets {
        ProviderMetadata get(CinemaItem item) throws IOException;
    }

    /**
     * Returns metadata keyed by item key for a whole catalog; seed removes entries from this map
     * as it matches them to items.
     */
    interface LocalSheets {
        Map<String, ProviderMetadata> get(CinemaCatalog catalog, long epoch);
    }

    /**
     * Seven days in milliseconds: the lifetime of a successful decision and the longest wait
     * runBatch returns.
     */
    static final long TTL = 7L * 24L * 60L * 60L * 1000L;
    /**
     * One hour before retrying a failed item, one minute for offline, inactive and arbitrated
     * pacing, six seconds between provider-only batches.
     */
    static final long RETRY = 60L * 60L * 1000L, MINUTE = 60L * 1000L, PROVIDER_INTERVAL = 6L * 1000L;
    /**
     * Caps the items fetched per batch, the overdue queue and the list of new lookups.
     */
    static final int BATCH = 8;
    static final String RULE = "work-genre-2/";

    private final GenreDecisionStore store;
    private final String scope;
    private final String policy;
    private final GenreArbiter arbiter;
    private final Sheets sheets;
    /**
     * Assigned only by the public constructor; while null, seeding never runs and every genre
     * comes from remote sheets.
     */
    private LocalSheets localSheets;
    /**
     * Compared by reference, so a new catalog object triggers seeding again even with identical
     * content.
     */
    private CinemaCatalog lastSeeded;

    // Remote sheets come from the provider's details; local sheets seed genres from the catalog itself.
    public GenreRepair(Context context, String base, String user, String password,
            ProviderMetadataRepository metadata, GenreArbiter arbiter) {
        // The scope key is built from base and user only, so the same account reached with another
        // password shares stored decisions.
        this(ProviderGenreStore.decisions(context), SourceScope.key(base, user), arbiter,
                item -> metadata.genreDetails(item.type, item.id, base, user, password));
        localSheets = (catalog, epoch) -> metadata.localGenres(catalog, base, user, epoch);
    }

    GenreRepair(GenreDecisionStore store, String scope, GenreArbiter arbiter, Sheets sheets) {
        this.store = store;
        this.scope = scope;
        this.arbiter = arbiter;
        this.sheets = sheets;
        // Rows are written and read under this policy string, so a different arbiter or cache
        // version hides earlier rows and every work is looked up again.
        policy = RULE + (arbiter == GenreArbiter.NONE ? "provider" : arbiter.cacheVersion());
    }

    private static GenreArbiter.Work work(CinemaItem item) {
        return new GenreArbiter.Work(item.type, item.title, item.year);
    }

    /**
     * The field order is a contract with synopsisGenres, which reads index 1 as title, 2 as year,
     * 3 as genres and 4 to 6 as alternate genres, media id and reported type.
     */
    static String evidence(ProviderMetadata metadata) {
        return new JSONArray()
                .put(metadata.type)
                .put(metadata.title)
                .put(metadata.year)
                .put(metadata.genres)
                .put(metadata.alternateGenres)
                .put(metadata.genreMediaId)
                .put(metadata.genreReportedType)
                .toString();
    }

    static void rememberFilm(GenreDecisionStore store, long epoch, String scope, CinemaItem item, ProviderMetadata metadata) {
        // Only movies with real details are recorded, and listeners are notified only when the
        // store reports that the film row changed.
        if ("MOVIE".equals(item.type)
                && metadata != ProviderMetadata.EMPTY && metadata.hasDetails()
                && store.rememberFilm(epoch, scope, item.key(), work(item).identity(),
                        String.join(", ", metadata.genresForFilm(item)))) ProviderGenreStore.changed();
    }

    public Map<String, String> synopsisGenres(CinemaCatalog catalog) {
        Map<String, String> out = new HashMap<>();
        // Each film row is an array holding the work identity and then the joined genre text.
        Map<String, String[]> rows = store.filmRows(scope);
        Map<String, GenreDecisionStore.Row> repaired = store.rows(scope, policy);
        for (CinemaItem item : catalog.items("MOVIE")) {
            String key = item.key();
            String[] film = rows.get(key);
            GenreDecisionStore.Row work = repaired.get(key);
            if (film == null && work == null) continue;
            String identity = work(item).identity();
            // A film row with the current identity wins; otherwise genres are rebuilt from the
            // evidence saved with the repaired row.
            if (film != null && film[0].equals(identity)) {
                out.put(key, film[1]);
                continue;
            }
            if (work == null || !work.identity.equals(identity) || work.evidence.isEmpty()) continue;
            try {
                JSONArray saved = new JSONArray(work.evidence);
                // Evidence with fewer than seven fields or another type is skipped, and malformed
                // JSON is dropped by the catch below, leaving the item out of the result.
                if (saved.length() < 7 || !"MOVIE".equals(saved.optString(0))) continue;
                ProviderMetadata old = new ProviderMetadata("MOVIE", saved.optString(1), "",
                        saved.optString(3), saved.optString(2), "", 0L, Collections.emptyMap());
                // JSON nulls are mapped to empty strings explicitly rather than read through
                // optString.
                old.alternateGenres = saved.isNull(4) ? "" : saved.optString(4);
                old.genreMediaId = saved.isNull(5) ? "" : saved.optString(5);
                old.genreReportedType = saved.isNull(6) ? "" : saved.optString(6);
                out.put(key, String.join(", ", old.genresForFilm(item)));
            } catch (JSONException ignored) {
            }
        }
        return out;
    }

    public Map<String, String> snapshot(CinemaCatalog catalog) {
        Map<String, GenreDecisionStore.Row> rows;
        try {
            // A database failure returns an empty map, so no stored genre is applied at all.
            rows = store.rows(scope, policy);
        } catch (SQLException ignored) {
            return Collections.emptyMap();
        }
        Map<String, String> out = new HashMap<>();
        for (String type : new String[]{"MOVIE", "SERIES"}) {
            for (CinemaItem item : catalog.items(type)) {
                GenreDecisionStore.Row dec = rows.get(item.key());
                // Rows whose identity no longer matches the item's type, title and year are
                // ignored.
                if (dec == null || !dec.identity.equals(work(item).identity())) continue;
                // An empty decision only overrides catalog genres when it was not
                // recorded as missing or unavailable.
                if (dec.genres.isEmpty()) {
                    if (item.catalogGenreMask <= 0 || dec.origin.equals("missing")
                            || dec.origin.equals("unavailable")) continue;
                    out.put(item.key(), "");
                    continue;
                }
                String genres = dec.genres;
                // Provider genres are dropped when they conflict with the catalog
                // mask, and completed with catalog labels the provider lacks.
                if (item.catalogGenreMask > 0 && dec.origin.equals("provider")) {
                    int provider = HomeGenreIndex.genreMask(dec.genres);
                    int reconciled = HomeGenreIndex.reconcileMasks(provider, item.catalogGenreMask);
                    if (reconciled < 0) genres = "";
                    else if (reconciled != provider) {
                        for (int index = 0; index < HomeGenreIndex.LABELS.length; index++) {
                            // Each bit set in the reconciled mask but not in the provider mask
                            // adds its label; if the provider has bit 0 and reconciled has bits 0
                            // and 2, ", " and LABELS[2] are appended.
                            if ((reconciled & ~provider & (1 << index)) != 0)
                                genres += ", " + HomeGenreIndex.LABELS[index];
                        }
                    }
                }
                out.put(item.key(), genres);
            }
        }
        return out;
    }

    private void seed(CinemaCatalog catalog, Map<String, GenreDecisionStore.Row> existing,
            long epoch, BooleanSupplier active) {
        // Seeding runs only in provider-only mode, only with local sheets, and only once per
        // catalog object.
        if (arbiter != GenreArbiter.NONE || localSheets == null || lastSeeded == catalog) return;
        // One observation value is taken before the loop and used for every write in this pass.
        long floor = store.observation();
        Map<String, ProviderMetadata> remaining = localSheets.get(catalog, epoch);
        Map<String, String[]> provisional = store.filmRows(scope);
        for (String type : new String[]{"MOVIE", "SERIES"}) {
            // Scanning stops as soon as every local sheet has been matched to an item.
            if (remaining.isEmpty()) break;
            for (CinemaItem item : catalog.items(type)) {
                if (remaining.isEmpty()) break;
                ProviderMetadata metadata = remaining.remove(item.key());
                if (metadata == null) continue;
                // Stop between rows once the caller is no longer active.
                if (!active.getAsBoolean()) return;
                GenreArbiter.Work work = work(item);
                String[] old = provisional.get(item.key());
                // The film row is written only when none exists or its identity is stale.
                if (old == null || !work.identity().equals(old[0]))
                    rememberFilm(store, floor, scope, item, metadata);
                GenreDecisionStore.Row exact = existing.get(item.key());
                // A repaired row for the same work already exists, so the local sheet does not
                // replace it.
                if (exact != null && work.identity().equals(exact.identity)) continue;
                GenreDecision decision = GenreDecision.fromProvider(work, item.id, metadata);
                // Empty decisions are not stored, and seeded ones fall due after one day
                // (86,400,000 ms) instead of the full TTL, so the provider confirms them sooner.
                if (!decision.genres.isEmpty() && store.put(floor, scope, item.key(), work.identity(),
                        policy, decision, evidence(metadata), epoch + 86_400_000L)) ProviderGenreStore.changed();
            }
        }
        // Reached only when the pass was not interrupted; an early return leaves lastSeeded
        // unchanged, so the next batch seeds again.
        lastSeeded = catalog;
    }

    // Returns how long until there is useful work. Provider-only repair runs
    // every six seconds, arbitrated repair once a minute.
    public long runBatch(CinemaCatalog catalog, long epoch, BooleanSupplier active) {
        // Locks on the class, so batches from every instance and scope run one at a time.
        synchronized (GenreRepair.class) {
            if (!active.getAsBoolean()) return MINUTE;
            Map<String, GenreDecisionStore.Row> existing = store.rows(scope, policy);
            if (localSheets != null && lastSeeded != catalog && arbiter == GenreArbiter.NONE) {
                seed(catalog, existing, epoch, active);
                // Rows are read again so seeded decisions count as existing and are not fetched
                // again in this batch.
                existing = store.rows(scope, policy);
            }
            // Effectively final alias for the comparators; every queued item has a row here,
            // because only items with a matching row are offered.
            Map<String, GenreDecisionStore.Row> scheduled = existing;
            List<CinemaItem> missing = new ArrayList<>(BATCH);
            // Keep the most overdue repairs without sorting the whole library.
            PriorityQueue<CinemaItem> due = new PriorityQueue<>(BATCH,
                    Comparator.comparingLong((CinemaItem item) -> scheduled.get(item.key()).due).reversed());
            long wait = TTL;
            // Also the value returned after a completed batch.
            long interval = arbiter == GenreArbiter.NONE ? PROVIDER_INTERVAL : MINUTE;
            for (String type : new String[]{"MOVIE", "SERIES"})
                for (CinemaItem item : catalog.items(type)) {
                    GenreDecisionStore.Row row = existing.get(item.key());
                    // In provider-only mode, an item that already has catalog genres is skipped
                    // unless it has a matching row, so a first lookup never replaces catalog
                    // genres; with an arbiter every item is considered.
                    if ((item.catalogGenreMask > 0 || !item.catalogGenres.isEmpty()) && !(arbiter != GenreArbiter.NONE
                            || row != null && row.identity.equals(work(item).identity())))
                        continue;
                    // A matching row due later but within the TTL only shortens the wait; one
                    // already due, or due more than a TTL ahead, joins the queue; items without a
                    // matching row become new lookups, capped at eight in catalog order.
                    if (row != null && row.identity.equals(work(item).identity()))
                        if (row.due > epoch && row.due - epoch <= TTL)
                            wait = Math.min(wait, row.due - epoch);
                        else {
                            // The comparator is reversed, so the head is the item due latest, and
                            // polling past eight entries keeps the eight earliest due.
                            due.offer(item);
                            if (due.size() > BATCH) due.poll();
                        }
                    else if (missing.size() < BATCH) missing.add(item);
                }
            // New lookups get at least half the batch; the rest goes to the
            // most overdue repairs.
            List<CinemaItem> batch = new ArrayList<>(BATCH);
            // With 8 new and 8 overdue items, release is 4 and four repairs follow; with 2 new and
            // 8 overdue, release is 2 and six repairs follow; with 8 new and 1 overdue, release is
            // 7.
            int release = Math.min(missing.size(), Math.max(BATCH / 2, BATCH - due.size()));
            batch.addAll(missing.subList(0, release));
            List<CinemaItem> delayed = new ArrayList<>(due);
            // Ascending order lets the earliest due repairs fill the remaining slots.
            delayed.sort(Comparator.comparingLong((CinemaItem item) -> scheduled.get(item.key()).due));
            batch.addAll(delayed.subList(0, Math.min(delayed.size(), BATCH - release)));
            // With nothing to fetch, the caller waits until the nearest future due time, at most
            // the TTL.
            if (batch.isEmpty()) return wait;
            // A positive result is returned as the wait and nothing is fetched in this call.
            long reserved = store.reserve(scope, epoch, interval);
            if (reserved > 0) return reserved;
            for (CinemaItem item : batch) {
                if (!active.getAsBoolean()) break;
                GenreArbiter.Work work = work(item);
                GenreDecision decision;
                String evidence;
                // A successful fetch stays valid for the TTL; failures below shorten this to an
                // hour.
                long dueAt = epoch + TTL;
                // Taken before the slow fetch and passed to every write for this item.
                long observation = store.observation();
                try {
                    ProviderMetadata metadata = sheets.get(item);
                    decision = GenreDecision.resolve(work, item.id, metadata, arbiter);
                    evidence = evidence(metadata);
                    if (active.getAsBoolean()) rememberFilm(store, observation, scope, item, metadata);
                } catch (CatalogRecovery.HttpFailure rate) {
                    // Retry-After is capped at 86,400 seconds and floored at a minute: 30 seconds
                    // becomes 60,000 ms, and 200,000 seconds becomes 86,400,000 ms.
                    long retry = Math.max(MINUTE, Math.min(86_400L, rate.retryAfterSeconds) * 1000L);
                    // A rate limit or outage defers the whole scope and abandons the rest of the
                    // batch.
                    store.defer(scope, epoch + retry);
                    return retry;
                } catch (UnknownHostException | ConnectException offline) {
                    store.defer(scope, epoch + MINUTE);
                    return MINUTE;
                } catch (IOException | JsonParseException | IllegalArgumentException failure) {
                    // Keep the previous decision for this work, if any, and retry in an hour.
                    GenreDecisionStore.Row current = existing.get(item.key());
                    // The old genres and evidence are kept only when the stored row belongs to the
                    // same work; otherwise the item is recorded as unavailable with empty
                    // evidence.
                    boolean retained = current != null && work.identity().equals(current.identity);
                    decision = retained
                            ? new GenreDecision(current.genres, current.origin)
                            : GenreDecision.none("unavailable");
                    evidence = retained ? current.evidence : "";
                    dueAt = epoch + RETRY;
                }
                // A caller that became inactive during a slow fetch writes nothing.
                if (!active.getAsBoolean()) break;
                GenreDecisionStore.Row old = existing.get(item.key());
                // A new row notifies listeners when it has genres, or when it is empty but the
                // item has catalog genres that snapshot may then hide; an existing row notifies
                // when its genres or origin changed.
                if (store.put(observation, scope, item.key(), work.identity(), policy,
                        decision, evidence, dueAt) && (old == null
                        ? !decision.genres.isEmpty() || item.catalogGenreMask > 0
                        : !decision.genres.equals(old.genres) || !decision.source.equals(old.origin)))
                    ProviderGenreStore.changed();
            }
            // A completed batch asks to be called again after the pacing interval.
            return interval;
        }
    }
}
