/*
 * Keeps video resume positions and continue-watching cards in two preference files. Resume offsets
 * live in 'vod-resume', under either a hashed URL key or a scope-and-item key. Per-scope JSON card
 * maps, completion timestamps, tombstones and migration flags live in 'vod-cards'. Playback code
 * calls remember and note as positions change and completeEpisode when an item ends; listings read
 * the cards back through cards or homeCards, which skip tombstoned ids. Each scope's cards are one
 * JSON string that writers read, edit and rewrite whole, so most of those writers are synchronized
 * on the class and their read-modify-write steps don't interleave.
 */
package fr.dalroza.tv.utils;

import android.content.Context;
import android.content.SharedPreferences;

import fr.dalroza.tv.Foyer;
import fr.dalroza.tv.data.local.SessionManager;
import fr.dalroza.tv.data.local.dao.CatalogDao;
import fr.dalroza.tv.data.local.entity.EpisodeEntity;
import fr.dalroza.tv.ui.portal.SeriesDetailActivity;
import fr.dalroza.tv.ui.portal.cinema.CinemaCatalog;
import fr.dalroza.tv.ui.portal.cinema.CinemaItem;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlaybackStore {
    /**
     * Preference file for resume offsets, keyed either by a 64-character SHA-256 hex of the URL or
     * by a 'media-v2' scope-and-item key.
     */
    private static final String FILE = "vod-resume";
    /**
     * Preference file holding each scope's card map, 'completed-v1' timestamps, 'hidden'
     * tombstones and the series migration flags.
     */
    private static final String CARDS = "vod-cards";
    /**
     * Key of the card map kept before scopes existed; this class only reads it, for the legacy
     * migration methods, and never writes it.
     */
    private static final String LEGACY_JSON = "json";

    private PlaybackStore() {}

    /**
     * URL-keyed form: positions under 30 s or judged finished delete the entry instead of storing
     * it, so position() then returns 0. A null or empty URL is ignored because key() returns null.
     */
    public static void remember(Context context, String videoUrl, long position, long duration) {
        String key = key(videoUrl);
        if (key == null) return;
        SharedPreferences preferences = Foyer.storage(context, FILE, Context.MODE_PRIVATE);
        if (position < 30_000L || finished(position, duration))
            preferences.edit().remove(key).apply();
        else preferences.edit().putLong(key, position).apply();
    }

    /**
     * Returns the offset saved under the hashed URL, or 0 when none is stored or the URL is null
     * or empty.
     */
    public static long position(Context context, String videoUrl) {
        String key = key(videoUrl);
        if (key == null) return 0L;
        return Foyer.storage(context, FILE, Context.MODE_PRIVATE).getLong(key, 0L);
    }

    /**
     * Prefers the stable scope-and-item key. When it is absent, reads the URL-keyed offset and, if
     * that is at least 30 s, copies it to the stable key and drops the URL entry, so later calls
     * take the first branch.
     */
    public static long position(Context context, String scope, String itemKey,
                                String transientUrl) {
        String key = stableKey(scope, itemKey);
        if (key == null) return 0L;
        SharedPreferences preferences = Foyer.storage(context, FILE, Context.MODE_PRIVATE);
        // Uses contains() rather than a non-zero test because the stable remember() writes an
        // explicit 0 for short or finished plays, and that 0 must stop an old URL entry from being
        // migrated again; negative values are clamped to 0.
        if (preferences.contains(key)) return Math.max(0L, preferences.getLong(key, 0L));

        // Values under 30 s are returned as found but are not copied to the stable key.
        long migrated = position(context, transientUrl);
        if (migrated >= 30_000L) {
            SharedPreferences.Editor editor = preferences.edit().putLong(key, migrated);
            String transientKey = key(transientUrl);
            if (transientKey != null) editor.remove(transientKey);
            editor.apply();
        }
        return migrated;
    }

    /**
     * Unlike the URL form, always writes the stable key, storing 0 for short or finished plays,
     * and removes any URL-keyed entry so the two can't disagree. Example: 45_000 of 3_600_000
     * stores 45_000, while 3_580_000 of 3_600_000 counts as finished and stores 0.
     */
    public static void remember(Context context, String scope, String itemKey,
                                String transientUrl, long position, long duration) {
        String key = stableKey(scope, itemKey);
        if (key == null) return;
        long stored = position < 30_000L || finished(position, duration) ? 0L : position;
        SharedPreferences.Editor editor = Foyer.storage(context, FILE, Context.MODE_PRIVATE)
                .edit().putLong(key, stored);
        String transientKey = key(transientUrl);
        if (transientKey != null) editor.remove(transientKey);
        editor.apply();
    }

    /**
     * Same as completeEpisode with no series key, so the item is removed behind a tombstone rather
     * than kept as a series card.
     */
    public static synchronized void complete(Context context, String scope, String itemKey,
                                             String transientUrl) {
        completeEpisode(context, scope, itemKey, transientUrl, null, null, null, 0L);
    }

    /**
     * Resets the resume offset to 0, then records a completion time and either keeps the episode
     * as its series' completed card or removes the item behind a new tombstone. A null or empty
     * scope or item key does nothing. A JSONException skips the card update, but the offset has
     * already been reset by then.
     */
    public static synchronized void completeEpisode(Context context, String scope, String itemKey,
                                                    String transientUrl, String seriesKey,
                                                    String title, String image,
                                                    long duration) {
        String key = stableKey(scope, itemKey);
        if (key == null) return;
        remember(context, scope, itemKey, transientUrl, 0L, 0L);
        try {
            String scopeKey = storageKey(scope);
            JSONObject all = read(context, scopeKey);
            SharedPreferences.Editor editor = Foyer.storage(context, CARDS,
                    Context.MODE_PRIVATE).edit();
            finishEntry(all, editor, scope, itemKey, seriesKey, title, image, duration);
            editor.putString(scopeKey, all.toString()).apply();
        } catch (JSONException ignored) {}
    }

    /**
     * Returns the timestamp that finishEntry stored for this item, or 0 if the item was never
     * completed or the keys are invalid.
     */
    public static long completedAt(Context context, String scope, String itemKey) {
        String key = completionKey(scope, itemKey);
        if (key == null) return 0L;
        return Foyer.storage(context, CARDS, Context.MODE_PRIVATE).getLong(key, 0L);
    }

    /**
     * Forgets the completion time and removes the card only when it is a completed one, so an
     * in-progress card with the same id stays. Tombstones are not touched.
     */
    public static synchronized void clearCompletion(Context context, String scope,
                                                    String itemKey) {
        String key = completionKey(scope, itemKey);
        if (key == null) return;
        String scopeKey = storageKey(scope);
        JSONObject all = read(context, scopeKey);
        JSONObject entry = all.optJSONObject(itemKey);
        if (entry != null && entry.optBoolean("completed")) all.remove(itemKey);
        Foyer.storage(context, CARDS, Context.MODE_PRIVATE).edit()
                .remove(key).putString(scopeKey, all.toString()).apply();
    }

    /**
     * Null under the same conditions as stableKey. migrateSeriesCards also builds its key prefix
     * through this method, passing 'episode:' as the item.
     */
    private static String completionKey(String scope, String itemKey) {
        if (stableKey(scope, itemKey) == null) return null;
        return "completed-v1:" + scope + ":" + itemKey;
    }

    /** Starts a new play attempt without erasing the watched record. */
    public static synchronized void resetPlayback(Context context, String scope, String itemKey,
                                                  String transientUrl) {
        // Zeroes the resume offset. Unless the card is completed, it then drops the card and
        // writes a fresh tombstone, so listings skip the id until note() saves a resumable
        // position and removes that tombstone.
        if (stableKey(scope, itemKey) == null) return;
        remember(context, scope, itemKey, transientUrl, 0L, 0L);
        String scopeKey = storageKey(scope);
        try {
            JSONObject all = read(context, scopeKey);
            JSONObject entry = all.optJSONObject(itemKey);
            // Returning here keeps a completed series card in place and leaves it untombstoned.
            if (entry != null && entry.optBoolean("completed")) return;
            all.remove(itemKey);
            Foyer.storage(context, CARDS, Context.MODE_PRIVATE).edit()
                    .putString(scopeKey, all.toString())
                    .putString(hiddenKey(scope, itemKey), UUID.randomUUID().toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Null when the scope or item key is null or empty. The 'media-v2:' prefix keeps these keys
     * apart from the plain hex URL keys in the same file.
     */
    private static String stableKey(String scope, String itemKey) {
        if (storageKey(scope) == null || itemKey == null || itemKey.isEmpty()) return null;
        return "media-v2:" + scope + ":" + itemKey;
    }

    /**
     * Key of one scope's JSON card map; null for a null or empty scope, which every public method
     * treats as a no-op or an empty result.
     */
    private static String storageKey(String scope) {
        if (scope == null || scope.isEmpty()) return null;
        return "scope-v2:" + scope;
    }

    /**
     * Hex SHA-256 of the UTF-8 URL, so URLs are not stored as key names. Returns null for null or
     * empty input, or when the digest is unavailable.
     */
    private static String key(String videoUrl) {
        if (videoUrl == null || videoUrl.isEmpty()) return null;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(videoUrl.getBytes(StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder(digest.length << 1);
            // Each byte becomes exactly two lowercase hex digits, so the 32-byte digest always
            // yields a 64-character key.
            for (byte value : digest) key.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return key.toString();
        } catch (NoSuchAlgorithmException ignored) { return null; }
    }

    /** Current active source namespace, derived from the hashed server and user. */
    public static String currentScope(Context context) {
        // Builds the namespace from the session's server and user, so a different account or
        // server sees a separate set of cards.
        SessionManager session = new SessionManager(context);
        return SourceScope.key(session.getServer(), session.getUser());
    }

    /** Saves or removes the card using the active source namespace. */
    public static void note(Context context, String id, String type, String title,
                            String image, long position, long duration) {
        // Uses the current session scope and passes no series key, so the full overload reuses any
        // series already stored on the card.
        note(context, currentScope(context), id, type, title, image, position, duration);
    }

    public static synchronized void note(Context context, String scope, String id, String type,
                                         String title, String image, long position,
                                         long duration) {
        // A null series key makes the full overload inherit the series from the existing card, if
        // there is one.
        note(context, scope, id, type, title, image, position, duration, null);
    }

    public static synchronized void note(Context context, String scope, String id, String type,
                                         String title, String image, long position,
                                         long duration, String seriesKey) {
        // Only MOVIE and EPISODE types are indexed; other types and invalid scope or id are
        // ignored. A resumable position (at least 30 s and not finished) replaces the card with a
        // fresh one stamped by nextTimestamp and lifts its tombstones. A finished play goes
        // through finishEntry. A short play removes the card unless it is completed, so 10_000 ms
        // of a movie with no completed card deletes that card.
        String scopeKey = storageKey(scope);
        if (scopeKey == null || id == null || id.isEmpty()
                || (!"MOVIE".equals(type) && !"EPISODE".equals(type))) return;
        try {
            JSONObject all = read(context, scopeKey);
            JSONObject oldEntry = all.optJSONObject(id);
            // Periodic saves without series context keep the stored grouping. optString gives an
            // empty string when the field is absent, and knownSeries rejects an empty key.
            if (seriesKey == null && oldEntry != null)
                seriesKey = oldEntry.optString("series");
            boolean resumable = position >= 30_000L && !finished(position, duration);
            SharedPreferences.Editor editor = Foyer.storage(context, CARDS,
                    Context.MODE_PRIVATE).edit();
            if (!resumable) {
                if (finished(position, duration))
                    finishEntry(all, editor, scope, id, seriesKey, title, image, duration);
                else if (oldEntry == null || !oldEntry.optBoolean("completed"))
                    all.remove(id);
            } else {
                // The card is rebuilt from scratch, so a former 'completed' flag is dropped once a
                // watched item is being resumed.
                JSONObject entry = cardJson(title, image, position, duration,
                        nextTimestamp(all));
                if (knownSeries(id, seriesKey)) {
                    entry.put("series", seriesKey);
                    // New progress on an episode lifts a series tombstone left by removeCard,
                    // making the show visible on home again.
                    editor.remove(hiddenSeriesKey(scope, seriesKey));
                }
                all.put(id, entry);
                // Clears a tombstone from removeCard, resetPlayback or finishEntry, so the id is
                // listed again.
                editor.remove(hiddenKey(scope, id));
            }
            editor.putString(scopeKey, all.toString()).apply();
        } catch (Exception ignored) {}
    }

    /** Keeps card order stable even when two saves happen in the same millisecond. */
    private static long nextTimestamp(JSONObject all) {
        // Starts at the current time and moves past the newest stored 'at', so the result is
        // greater than every stored value. Example: now is 1000 and the stored values are 1000 and
        // 1005; the result is 1006 in either iteration order. The MAX_VALUE check stops the +1
        // from overflowing.
        long newest = System.currentTimeMillis();
        Iterator<String> episodes = all.keys();
        while (episodes.hasNext()) {
            JSONObject entry = all.optJSONObject(episodes.next());
            if (entry == null) continue;
            long at = entry.optLong("at", 0L);
            if (at >= newest && at < Long.MAX_VALUE) newest = at + 1L;
        }
        return newest;
    }

    private static boolean knownSeries(String id, String seriesKey) {
        // Movies never qualify, even with a series key; an episode needs the 'episode:' prefix and
        // a non-empty series key.
        return id.startsWith("episode:") && seriesKey != null && !seriesKey.isEmpty();
    }

    /**
     * Stores the completion time, then either keeps the item as its series' single completed card
     * and lifts both tombstones, or removes it and writes a new random tombstone. It only edits
     * the caller's map and editor, so nothing persists until the caller applies both.
     */
    private static void finishEntry(JSONObject all, SharedPreferences.Editor editor, String scope,
                                    String id, String seriesKey, String title, String image,
                                    long duration) throws JSONException {
        long completedAt = nextTimestamp(all);
        editor.putLong(completionKey(scope, id), completedAt);
        if (knownSeries(id, seriesKey)) {
            putFinishedEpisode(all, id, seriesKey, title, image, duration, completedAt);
            // A new completed episode makes this series visible again.
            editor.remove(hiddenKey(scope, id)).remove(hiddenSeriesKey(scope, seriesKey));
        } else {
            all.remove(id);
            // Items without a series are hidden by their own tombstone.
            editor.putString(hiddenKey(scope, id), UUID.randomUUID().toString());
        }
    }

    /** Keeps one watched episode per series as a completed card. */
    private static void putFinishedEpisode(JSONObject all, String id, String seriesKey,
                                           String title, String image, long duration,
                                           long completedAt) throws JSONException {
        // Clamped to at least 1 and also used as the position, so the card reads as fully watched
        // and finished() holds for it.
        duration = Math.max(1L, duration);
        JSONObject entry = cardJson(title, image, duration, duration, completedAt)
                .put("series", seriesKey).put("completed", true);
        // The list is an index, not a history: one explicit episode per show is enough to restore it.
        Iterator<String> episodes = all.keys();
        // Removes older completed cards of the same series through the iterator. In-progress cards
        // of that series are left alone.
        while (episodes.hasNext()) {
            JSONObject existing = all.optJSONObject(episodes.next());
            if (existing != null && existing.optBoolean("completed")
                    && seriesKey.equals(existing.optString("series"))) {
                // Only a strictly newer card wins, so on an equal timestamp the new episode
                // replaces the existing card. Example: an existing card at 2000 and a new one at
                // 1500 keeps the old card and stores nothing.
                if (existing.optLong("at") > completedAt) return;
                episodes.remove();
            }
        }
        all.put(id, entry);
    }

    /** Idempotently indexes already-viewed episodes as series cards. */
    public static void migrateSeriesCards(Context context, String scope, CatalogDao dao,
                                          CinemaCatalog catalog) {
        // Gathers episode ids from completion keys and card keys and looks each one up in the DAO
        // outside the lock. Then, under the class lock, it adds a completed series card for each
        // completed episode that has no card yet and whose series is not tombstoned.
        String scopeKey = storageKey(scope);
        if (scopeKey == null) return;
        SharedPreferences prefs = Foyer.storage(context, CARDS, Context.MODE_PRIVATE);
        String doneKey = "series-cards-v1:" + scope;
        if (prefs.getBoolean(doneKey, false)) return;

        Set<String> ids = new HashSet<>();
        // Gives a prefix of the form 'completed-v1:<scope>:episode:'; what follows it in a key is
        // the bare episode id.
        String prefix = completionKey(scope, "episode:");
        for (String key : prefs.getAll().keySet())
            if (key.startsWith(prefix) && key.length() > prefix.length())
                ids.add(key.substring(prefix.length()));
        JSONObject existing = read(context, scopeKey);
        Iterator<String> keys = existing.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // 8 is the length of 'episode:', so this keeps the bare id after the prefix.
            if (key.startsWith("episode:") && key.length() > 8) ids.add(key.substring(8));
        }

        List<EpisodeEntity> episodes = new ArrayList<>();
        for (String episodeId : ids) {
            // An interrupted run returns before writing anything and leaves the flag unset.
            if (Thread.currentThread().isInterrupted()) return;
            EpisodeEntity episode = dao.getEpisodeById(episodeId);
            // Ids missing from the DAO or without a series id are dropped, which makes the size
            // check below fail so a later run retries.
            if (episode != null && knownSeries("episode:" + episodeId, episode.seriesId))
                episodes.add(episode);
        }
        // Fixes the processing order; because an equal completion time replaces the earlier card,
        // ties go to the later season, number or id.
        episodes.sort(Comparator.comparingInt((EpisodeEntity item) -> item.season)
                .thenComparingInt(item -> item.number).thenComparing(item -> item.id));
        synchronized (PlaybackStore.class) {
            // Checked again under the lock, since another call may have finished the migration
            // while this one was reading the DAO.
            if (prefs.getBoolean(doneKey, false)) return;
            JSONObject all = read(context, scopeKey);
            SharedPreferences.Editor editor = prefs.edit();
            try {
                for (EpisodeEntity episode : episodes) {
                    String key = "episode:" + episode.id;
                    JSONObject card = all.optJSONObject(key);
                    if (card != null) {
                        // An existing card keeps its contents and only gains the series id it
                        // lacked, so older or in-progress cards group under their show.
                        if (!card.has("series")) card.put("series", episode.seriesId);
                        continue;
                    }
                    long completedAt = completedAt(context, scope, key);
                    // Skips episodes never completed and series the user removed from the list
                    // with a series tombstone.
                    if (completedAt <= 0 || prefs.contains(hiddenSeriesKey(scope, episode.seriesId)))
                        continue;
                    CinemaItem series = catalog.find("SERIES:" + episode.seriesId);
                    // A series missing from the catalog gives an empty show title here and a null
                    // image below.
                    String title = SeriesDetailActivity.playbackTitle(series == null ? "" : series.title,
                            episode.season, episode.number, episode.title);
                    // Passes duration 0, which putFinishedEpisode raises to 1.
                    putFinishedEpisode(all, key, episode.seriesId, title,
                            series == null ? null : series.image, 0L, completedAt);
                    editor.remove(hiddenKey(scope, key));
                }
                editor.putString(scopeKey, all.toString());
                // Keep the flag false while some episodes are unresolved, so a later run retries.
                if (episodes.size() == ids.size()) editor.putBoolean(doneKey, true);
                editor.apply();
            } catch (JSONException ignored) {}
        }
    }

    /**
     * Per-id tombstone; its value is a random UUID, so restoreCard can tell which removal the
     * tombstone belongs to.
     */
    private static String hiddenKey(String scope, String id) {
        return "hidden-v3:" + scope + ":" + id;
    }

    /**
     * Series-wide tombstone written by removeCard for a series card. It hides every card of that
     * series from homeCards and stops migrateSeriesCards from re-adding it.
     */
    private static String hiddenSeriesKey(String scope, String seriesKey) {
        return "hidden-series-v1:" + scope + ":" + seriesKey;
    }

    /**
     * Any value under the tombstone key hides the id, whichever method wrote it.
     */
    private static boolean hidden(Context context, String scope, String id) {
        return Foyer.storage(context, CARDS, Context.MODE_PRIVATE).contains(
                hiddenKey(scope, id));
    }

    /** Exact restoration token; it cannot revive an item the user watched later. */
    public static final class RemovedCard {
        private final String scope;
        private final String id;
        /**
         * Card JSON as it was at removal, put back unchanged on restore.
         */
        private final String json;
        /**
         * UUID written to the tombstones at removal; restoreCard requires each stored tombstone to
         * still hold exactly this value.
         */
        private final String removal;

        /**
         * Private, so only removeCard creates these tokens.
         */
        private RemovedCard(String scope, String id, String json, String removal) {
            this.scope = scope; this.id = id; this.json = json; this.removal = removal;
        }
    }

    /** Removes this exact card and leaves a tombstone that keeps it hidden. */
    public static synchronized RemovedCard removeCard(Context context, String scope, String id) {
        // Returns null when nothing is removed: invalid scope or id, or no card. Otherwise deletes
        // the card, tombstones its id and, for a series card, also the series, both with one UUID.
        // It returns a token holding the old JSON.
        String scopeKey = storageKey(scope);
        if (scopeKey == null || id == null || id.isEmpty()) return null;
        JSONObject all = read(context, scopeKey);
        JSONObject entry = all.optJSONObject(id);
        if (entry == null) return null;
        String removal = UUID.randomUUID().toString();
        all.remove(id);
        SharedPreferences.Editor editor = Foyer.storage(context, CARDS, Context.MODE_PRIVATE)
                .edit().putString(scopeKey, all.toString()).putString(hiddenKey(scope, id), removal);
        String series = entry.optString("series");
        if (!series.isEmpty()) editor.putString(hiddenSeriesKey(scope, series), removal);
        editor.apply();
        return new RemovedCard(scope, id, entry.toString(), removal);
    }

    public static synchronized boolean restoreCard(Context context, String scope,
                                                   RemovedCard removed) {
        String scopeKey = storageKey(scope);
        // Restores only into the scope the token came from. If note(), resetPlayback or a later
        // completion has cleared or replaced the tombstone since the removal, the token no longer
        // matches and the undo fails.
        if (scopeKey == null || removed == null || !scope.equals(removed.scope)) return false;
        SharedPreferences prefs = Foyer.storage(context, CARDS, Context.MODE_PRIVATE);
        if (!removed.removal.equals(prefs.getString(hiddenKey(scope, removed.id), null)))
            return false;
        JSONObject all = read(context, scopeKey);
        // A card already present under the id means the item came back after the removal, and that
        // card takes precedence over the snapshot.
        if (all.has(removed.id)) return false;
        try {
            JSONObject entry = new JSONObject(removed.json);
            String series = entry.optString("series");
            if (!series.isEmpty() && !removed.removal.equals(
                    prefs.getString(hiddenSeriesKey(scope, series), null))) return false;
            all.put(removed.id, entry);
            SharedPreferences.Editor editor = prefs.edit()
                    .putString(scopeKey, all.toString()).remove(hiddenKey(scope, removed.id));
            if (!series.isEmpty()) editor.remove(hiddenSeriesKey(scope, series));
            editor.apply();
            return true;
        } catch (JSONException ignored) { return false; }
    }

    /**
     * Read-only view of one stored card built by listCards; 'at' orders the cards newest first and
     * 'completed' marks a finished series card.
     */
    public static final class Card {
        public final String id, title, image, seriesId;
        public final long position, duration, at;
        public final boolean completed;

        Card(String id, String title, String image, long position, long duration, long at,
             String seriesId, boolean completed) {
            this.id = id; this.title = title; this.image = image;
            this.position = position; this.duration = duration; this.at = at;
            this.seriesId = seriesId; this.completed = completed;
        }
    }

    /** Reads cards scoped to the active source. */
    public static List<Card> cards(Context context) { return cards(context, currentScope(context)); }

    /**
     * Full listing: skips tombstoned ids and completed cards, with no series collapsing and no
     * size limit.
     */
    public static List<Card> cards(Context context, String scope) { return listCards(context, scope, false); }

    /** Home-facing projection: one series surfaces once, at most 12 cards. */
    public static List<Card> homeCards(Context context, String scope) { return listCards(context, scope, true); }

    /**
     * Reads the scope's map and skips tombstoned ids. For home it keeps completed cards but drops
     * those whose series is tombstoned; otherwise it drops completed cards. A read failure keeps
     * the cards collected so far.
     */
    private static List<Card> listCards(Context context, String scope, boolean homeOnly) {
        String scopeKey = storageKey(scope);
        if (scopeKey == null) return Collections.emptyList();
        List<Card> cards = new ArrayList<>();
        try {
            JSONObject all = read(context, scopeKey);
            Iterator<String> keys = all.keys();
            while (keys.hasNext()) {
                String id = keys.next();
                if (hidden(context, scope, id)) continue;
                JSONObject entry = all.optJSONObject(id);
                if (entry != null) {
                    String seriesId = entry.optString("series");
                    boolean completed = entry.optBoolean("completed");
                    if (homeOnly) {
                        if (!seriesId.isEmpty() && Foyer.storage(context,
                                CARDS, Context.MODE_PRIVATE).contains(
                                hiddenSeriesKey(scope, seriesId))) continue;
                    } else if (completed) continue;
                    cards.add(new Card(id, entry.optString("title"), entry.optString("image"),
                            entry.optLong("position"), entry.optLong("duration"), entry.optLong("at"),
                            seriesId, completed));
                }
            }
        } catch (Exception ignored) {}
        // Newest first by 'at', which nextTimestamp keeps distinct within a scope for cards it
        // stamps.
        cards.sort((a,b) -> Long.compare(b.at,a.at));
        if (homeOnly) {
            Set<String> seenSeries = new HashSet<>();
            // Runs after the sort, so the card kept for each series is its newest one; cards
            // without a series are never collapsed.
            cards.removeIf(card -> !card.seriesId.isEmpty() && !seenSeries.add(card.seriesId));
        }
        // The 12-card slice is copied so the result is not backed by the full list.
        return homeOnly && cards.size() > 12 ? new ArrayList<>(cards.subList(0, 12)) : cards;
    }

    /** Moves legacy movie cards into the namespace of the given source. */
    public static synchronized void migrateLegacyMovieCards(Context context, String scope,
                                                            List<CinemaItem> movies) {
        // Handles each MOVIE in the given list that has a legacy card but no card or tombstone in
        // this scope. It adds a card when the resume offset is at least 30 s. The map is written
        // once, and only if something was added.
        String scopeKey = storageKey(scope);
        if (scopeKey == null) return;
        JSONObject legacyCards = read(context, LEGACY_JSON);
        if (legacyCards.length() == 0) return;
        JSONObject all = read(context, scopeKey);
        boolean changed = false;
        for (CinemaItem movie : movies) {
            if (!"MOVIE".equals(movie.type)) continue;
            String id = "movie:" + movie.id;
            if (!legacyCards.has(id) || all.has(id) || hidden(context, scope, id)) continue;
            // This call also moves a URL-keyed offset onto the stable key for the 'movie:' id,
            // when that offset is at least 30 s.
            long position = position(context, scope, id, movie.streamUrl);
            if (position < 30_000L) continue;
            try {
                // Duration is stored as 0, and 'at' is the current time rather than a
                // nextTimestamp value.
                all.put(id, cardJson(movie.title, movie.image, position, 0,
                        System.currentTimeMillis()));
                changed = true;
            } catch (Exception ignored) {}
        }
        if (changed) write(context, scopeKey, all);
    }

    /** Returns up to 12 legacy episode ids, newest first. */
    public static List<String> legacyEpisodeIds(Context context) {
        // Keeps 'episode:' ids whose value is a JSON object, sorts them by legacy 'at' descending
        // (a missing 'at' counts as 0) and returns the first 12. The ids keep their prefix.
        JSONObject legacyCards = read(context, LEGACY_JSON);
        List<String> ids = new ArrayList<>();
        Iterator<String> keys = legacyCards.keys();
        while (keys.hasNext()) {
            String id = keys.next();
            if (id.startsWith("episode:") && id.length() > 8 && legacyCards.optJSONObject(id) != null)
                ids.add(id);
        }
        ids.sort((a, b) -> Long.compare(
                legacyCards.optJSONObject(b).optLong("at"),
                legacyCards.optJSONObject(a).optLong("at")));
        return ids.size() > 12 ? new ArrayList<>(ids.subList(0, 12)) : ids;
    }

    /** Promotes one legacy card into the namespace of the given source. */
    public static synchronized void migrateLegacyCard(Context context, String scope, String id,
                                                      String videoUrl, String title,
                                                      String image) {
        // Does nothing unless the legacy map holds the id and the scope has neither a card nor a
        // tombstone for it. A card is added only for a resume offset of at least 30 s.
        String scopeKey = storageKey(scope);
        if (scopeKey == null || id == null || !read(context, LEGACY_JSON).has(id)) return;
        JSONObject all = read(context, scopeKey);
        if (all.has(id) || hidden(context, scope, id)) return;
        long position = position(context, scope, id, videoUrl);
        if (position < 30_000L) return;
        try {
            all.put(id, cardJson(title, image, position, 0, System.currentTimeMillis()));
            write(context, scopeKey, all);
        } catch (Exception ignored) {}
    }

    /**
     * Null title or image is stored as an empty string and a negative duration as 0; callers add
     * 'series' and 'completed' themselves.
     */
    private static JSONObject cardJson(String title, String image, long position, long duration,
                                       long at) throws JSONException {
        return new JSONObject()
                .put("title", title == null ? "" : title)
                .put("image", image == null ? "" : image)
                .put("position", position)
                .put("duration", Math.max(0, duration))
                .put("at", at);
    }

    /**
     * A missing key falls back to '{}' and unparsable text to an empty map, so callers can always
     * edit and rewrite the result.
     */
    private static JSONObject read(Context context, String scopeKey) {
        try {
            return new JSONObject(Foyer.storage(context, CARDS, Context.MODE_PRIVATE)
                    .getString(scopeKey, "{}"));
        } catch (Exception ignored) { return new JSONObject(); }
    }

    /**
     * Replaces the whole stored map for the key; apply() commits in memory at once and writes to
     * disk asynchronously.
     */
    private static void write(Context context, String scopeKey, JSONObject all) {
        Foyer.storage(context, CARDS, Context.MODE_PRIVATE).edit()
                .putString(scopeKey, all.toString()).apply();
    }

    /**
     * True when the position reaches the duration, or when under 60 s remain and at least 95 % has
     * played. Example: 100_000 of 120_000 leaves 20 s but is only 83 %, so not finished; 3_550_000
     * of 3_600_000 is 98.6 % and finished. A duration of 0 or less never counts.
     */
    public static boolean finished(long position, long duration) {
        return duration > 0 && position >= 0
                && (position >= duration || duration - position < 60_000L && position >= duration * 0.95);
    }
}
