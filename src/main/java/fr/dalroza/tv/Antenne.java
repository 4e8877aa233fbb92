/*
 * Fetches guide listings and series or movie details from the provider server and caches them,
 * then uses them to build the TV guide, follow-up notices, in-app reminders, live-stream failover
 * and next-episode selection for an activity. Network work runs on the shared two-thread worker,
 * and results reach views through runOnUiThread. The memory, cooldown and outages maps are shared
 * by all callers. choose must run before failure, because failure relies on the candidate and
 * currentKey that choose records. check fans out to inspect for followed series and then runs
 * checkReminders, and both inspect and guide read their data through fetch.
 */
package fr.dalroza.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.dalroza.tv.ui.portal.cinema.CinemaCatalog;
import fr.dalroza.tv.ui.portal.cinema.CinemaItem;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class Antenne {
    /**
     * Runs every fetch started by inspect and guide, so at most two provider requests are in
     * flight at once.
     */
    static final ExecutorService worker = Executors.newFixedThreadPool(2);
    /**
     * The third constructor argument makes the map access-ordered, so get moves an entry to the
     * end and removeEldestEntry drops the least recently used one once more than 32 are held; the
     * synchronized wrapper lets worker threads and the UI thread share it.
     */
    static final Map<String, JSONObject> memory = Collections.synchronizedMap(new LinkedHashMap<String, JSONObject>(24, .75f, true) {
        protected boolean removeEldestEntry(Map.Entry<String, JSONObject> oldest) { return size() > 32; }
    });
    /**
     * Maps a cache key to an elapsedRealtime deadline; before that deadline fetch answers from
     * memory without touching the network.
     */
    static final Map<String, Long> cooldown = new ConcurrentHashMap<>();
    /**
     * Weak keys let a finished activity be collected along with its pending reminder task; an
     * entry means a delayed reminder check is already posted for that activity.
     */
    static final WeakHashMap<Activity, Runnable> timer = new WeakHashMap<>();
    /**
     * Maps an item key to an elapsedRealtime deadline; failure sets it two minutes ahead and
     * choose skips the item until then.
     */
    static final Map<String, Long> outages = new ConcurrentHashMap<>();
    /**
     * Backup chosen by the last choose call; failure reads it once and clears it.
     */
    static Backup candidate;
    /**
     * Key of the stream choose picked, or of the backup after a switch; empty when choose received
     * null.
     */
    static String currentKey;

    /**
     * Formats as 24-hour hours and minutes in the device's default time zone.
     */
    static String time(long value) { return new SimpleDateFormat("HH:mm", Locale.FRANCE).format(new Date(value)); }
    /**
     * Prefixing Foyer.scope keeps entries for the same item under different scopes apart in memory
     * and cooldown.
     */
    static String key(Activity a, CinemaItem item) { return Foyer.scope(a) + "|" + item.key(); }
    /**
     * Calls a public no-argument getter by name and casts its result to String; a missing method
     * or a non-String value throws, and callers catch that.
     */
    static String read(Object object, String name) throws Exception { return (String) object.getClass().getMethod(name).invoke(object); }

    /**
     * Returns a reduced JSON object built from the provider reply, the previously remembered
     * result when a cooldown is running or an exception occurs, or null for rejected items, failed
     * HTTP replies and oversized bodies.
     */
    static JSONObject fetch(Activity a, CinemaItem item) {
        String cacheKey = key(a, item); long now = android.os.SystemClock.elapsedRealtime();
        // Inside the cooldown the remembered value is returned even when it is null, so an item
        // whose last attempt failed stays empty until the deadline passes.
        JSONObject remembered = memory.get(cacheKey); if (cooldown.getOrDefault(cacheKey, 0L) > now) return remembered;
        // The one-minute deadline is set before any validation or request, so failures also wait a
        // minute and a concurrent call for the same key returns the cached value instead of
        // sending a second request.
        cooldown.put(cacheKey, now + 60_000L);
        boolean live = "LIVE".equals(item.type), series = "SERIES".equals(item.type);
        try {
            // Only LIVE, SERIES and MOVIE items with purely numeric ids are requested.
            if (!(live || series || "MOVIE".equals(item.type)) || !item.id.matches("[0-9]+")) return null;
            Object session = Style.field(a, "sourceSession"); String server = read(session, "getServer");
            // The server must be non-empty and the activity's sourceKey must equal the current
            // scope; otherwise nothing is requested.
            if (server == null || server.isEmpty() || !Foyer.scope(a).equals(Style.field(a, "sourceKey"))) return null;
            java.net.URL check = new java.net.URL(server);
            // A malformed server string throws here and the catch returns the remembered value;
            // URLs with credentials, a query, a fragment or a host ending in .invalid are refused.
            if (check.getHost().endsWith(".invalid") || check.getUserInfo() != null || check.getQuery() != null || check.getRef() != null) return null;
            String call = live ? "getShortEpg" : series ? "getSeriesInfo" : "getVodInfo";
            String action = live ? "get_short_epg" : series ? "get_series_info" : "get_vod_info";
            // The provider API is reached through the app's Retrofit interface by reflection.
            Class<?> builderType = Class.forName("retrofit2.Retrofit$Builder");
            Class<?> apiType = Class.forName("fr.dalroza.tv.data.remote.XtreamApi");
            Object builder = builderType.newInstance();
            // Retrofit requires the base URL to end in a slash, so one is appended when missing.
            builderType.getMethod("baseUrl", String.class).invoke(builder, server.endsWith("/") ? server : server + "/");
            builderType.getMethod("client", Class.forName("okhttp3.OkHttpClient")).invoke(builder, Style.field(a, "epgClient"));
            Object retrofit = builderType.getMethod("build").invoke(builder); Object api = retrofit.getClass().getMethod("create", Class.class).invoke(retrofit, apiType);
            // The four string arguments are user, password, action name and item id, in that
            // order.
            Object request = apiType.getMethod(call, String.class, String.class, String.class, String.class).invoke(api, read(session, "getUser"), read(session, "getPass"), action, item.id);
            // execute is the synchronous Retrofit call, which is why fetch is only reached from
            // worker tasks.
            Object reply = Class.forName("retrofit2.Call").getMethod("execute").invoke(request);
            if (!(boolean) reply.getClass().getMethod("isSuccessful").invoke(reply)) {
                // The error body is closed to release the connection, and null is returned rather
                // than the remembered value.
                Object error = reply.getClass().getMethod("errorBody").invoke(reply); if (error != null) ((Closeable) error).close(); return null;
            }
            Object responseBody = reply.getClass().getMethod("body").invoke(reply); if (responseBody == null) return null;
            // Try-with-resources closes the stream and then the response body, including on the
            // early return for oversized replies.
            try (Closeable ignored = (Closeable) responseBody; InputStream response = (InputStream) Class.forName("okhttp3.ResponseBody").getMethod("byteStream").invoke(responseBody)) {
                ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[16_384]; int read;
                // Reading stops with null as soon as the body would exceed 3,000,000 bytes.
                while ((read = response.read(buffer)) > 0) { if (output.size() + read > 3_000_000) return null; output.write(buffer, 0, read); }
                Object parsedValue = new JSONTokener(output.toString("UTF-8")).nextValue();
                // A top-level array is wrapped under epg_listings so the live branch handles both
                // reply shapes.
                JSONObject parsed = parsedValue instanceof JSONObject ? (JSONObject) parsedValue : new JSONObject().put("epg_listings", parsedValue);
                JSONObject result = new JSONObject();
                // For live items the result holds only the listings array; when it is absent,
                // org.json's put with a null value leaves the result empty.
                if (live) result.put("epg_listings", parsed.optJSONArray("epg_listings"));
                else {
                    JSONObject info = parsed.optJSONObject("info");
                    // Fields are read from the nested info object when present, otherwise from the
                    // top level.
                    JSONObject source = info == null ? parsed : info;
                    for (String field : new String[]{"logo", "clearlogo", "logo_url", "trailer", "trailer_url", "backdrop_path", "cover_big", "cover", "youtube_trailer"}) {
                        Object value = source.opt(field);
                        if (value instanceof JSONArray) value = ((JSONArray) value).optString(0, "");
                        // Only https strings shorter than 2,048 characters are copied; an array
                        // counts through its first element.
                        if (value instanceof String && ((String) value).startsWith("https://") && ((String) value).length() < 2_048) result.put(field, value);
                    }
                    if (series) {
                        // season tracks the highest non-empty season, episodes its episode count,
                        // and count the episodes of all seasons; for {"1":[3 items],"2":[5 items]}
                        // the result is season 2, episodes 5, count 8.
                        JSONObject episodes = parsed.optJSONObject("episodes"); int season = -1, count = 0, total = 0;
                        if (episodes != null) for (Iterator<String> names = episodes.keys(); names.hasNext(); ) {
                            // Keys are limited to one to four digits, so parseInt cannot fail or
                            // overflow.
                            String name = names.next(); if (!name.matches("[0-9]{1,4}")) continue;
                            JSONArray found = episodes.optJSONArray(name); int value = Integer.parseInt(name);
                            if (found != null && found.length() != 0) { total += found.length(); if (value > season) { season = value; count = found.length(); } }
                        }
                        // These keys are written only when at least one episode was found, and
                        // inspect treats a missing season as no data.
                        if (total > 0) result.put("season", season).put("episodes", count).put("count", total);
                    }
                    // Details of series and movies change rarely, so they are kept longer.
                    cooldown.put(cacheKey, now + 1_800_000L);
                }
                // The result replaces any earlier entry even when it is empty, and it also
                // refreshes the key's position in the LRU order.
                memory.put(cacheKey, result); return result;
            }
        } catch (Exception ex) { return remembered; }
    }

    /**
     * Compares the latest season and total episode count against the values stored in the "series"
     * preferences, and for followed series records a badge, a new flag and a notice, then
     * refreshes the screen.
     */
    static void inspect(Activity a, CinemaItem item, boolean manual) {
        // Does nothing at all when Foyer.kid is true.
        if (Foyer.kid(a)) return;
        // A manual request clears the cooldown so the following fetch goes to the network.
        if (manual) cooldown.remove(key(a, item));
        SharedPreferences settings = Foyer.pref(a, "series");
        worker.execute(() -> {
            JSONObject info = fetch(a, item); if (info == null || !info.has("season")) return;
            int season = info.optInt("season"), count = info.optInt("count");
            int oldSeason = settings.getInt("s." + item.id, -1), oldCount = settings.getInt("c." + item.id, 0);
            // A change needs an earlier recorded season, so the first inspection only stores a
            // baseline; with stored season 2 and count 10, a reply of season 2 and count 12 yields
            // Nouvel épisode, while season 3 yields Nouvelle saison.
            boolean changed = oldSeason >= 0 && (season > oldSeason || count > oldCount);
            SharedPreferences.Editor editor = settings.edit()
                .putInt("s." + item.id, season).putInt("c." + item.id, count);
            // For series that are not followed this returns before apply, so the new season and
            // count are never saved.
            if (!settings.getBoolean("follow." + item.id, false)) return;
            if (changed) editor.putString("badge." + item.id, season > oldSeason ? "Nouvelle saison" : "Nouvel épisode")
                .putBoolean("new." + item.id, true)
                .putString("notice." + item.id, item.title + "  ·  " + (season > oldSeason ? "Nouvelle saison " + season : "Nouvel épisode"));
            editor.apply(); if (changed) a.runOnUiThread(() -> {
                // The toast and re-render happen only if the activity is alive, focused and
                // Foyer.pref still returns the same preferences instance captured before the task
                // started.
                if (!a.isDestroyed() && a.hasWindowFocus() && settings == Foyer.pref(a, "series")) {
                    Foyer.toast(a, "Du nouveau dans " + item.title); Studio.get(a).stamp = ""; Studio.render(a); }
            });
        });
    }

    /**
     * Walks the follow flags, starts inspect for up to seven followed series that exist in the
     * catalog, then checks reminders.
     */
    static void check(Activity a) throws Exception {
        CinemaCatalog catalog = (CinemaCatalog) Style.field(a, "catalog"); if (catalog == null || catalog.size() == 0) return;
        SharedPreferences settings = Foyer.pref(a, "series"); int checked = 0;
        for (String name : settings.getAll().keySet()) if (name.startsWith("follow.") && settings.getBoolean(name, false)) {
            // substring(7) strips the seven-character prefix "follow." to get the series id.
            CinemaItem item = catalog.find("SERIES:" + name.substring(7)); if (item == null) continue;
            // Only series found in the catalog count toward the limit of seven; the rest of the
            // keys are still scanned but nothing more is started.
            if (checked++ < 7) inspect(a, item, false);
        }
        checkReminders(a);
    }

    /**
     * Reminder keys have the form start:channelId, with the start time in epoch milliseconds;
     * values are the text shown in the toast.
     */
    static void checkReminders(Activity a) {
        if (a.isDestroyed() || a.isFinishing()) return; SharedPreferences store = Foyer.pref(a, "remind");
        long now = System.currentTimeMillis(); boolean upcoming = false;
        for (Map.Entry<String, ?> entry : store.getAll().entrySet()) {
            // Keys whose prefix is not a number are skipped and left in place.
            long start; try { start = Long.parseLong(entry.getKey().split(":")[0]); } catch (Exception ex) { continue; }
            // A start more than five minutes away is kept and marks that another check is needed.
            if (start - now > 5 * 60_000L) { upcoming = true; continue; }
            // A reminder is shown once its start is within five minutes ahead and less than ten
            // minutes past; with a 12:00 start, a check at 11:57 shows it.
            if (start > now - 10 * 60_000L && a.hasWindowFocus()) Foyer.toast(a, "À " + time(start) + "  ·  " + entry.getValue());
            // A reminder is removed once shown with focus or once it is more than ten minutes old,
            // so one that falls due while unfocused waits for a later focused check.
            if (start <= now - 10 * 60_000L || a.hasWindowFocus()) store.edit().remove(entry.getKey()).apply();
        }
        // Re-checks every 30 seconds only while an upcoming reminder exists and the window has
        // focus; the timer entry prevents double posting, and the task removes its entry before
        // running so it can post again.
        if (upcoming && a.hasWindowFocus() && timer.get(a) == null) {
            Runnable task = () -> { timer.remove(a); checkReminders(a); }; timer.put(a, task);
            a.getWindow().getDecorView().postDelayed(task, 30_000L);
        }
    }

    /**
     * Builds a pane listing series notices first and then reminders, with each row acting on its
     * own entry.
     */
    static void notices(Activity a) {
        Foyer.Pane pane = new Foyer.Pane(a, "Mes notifications"); SharedPreferences options = Foyer.pref(a, "series"); int count = 0;
        for (Map.Entry<String, ?> item : options.getAll().entrySet()) if (item.getKey().startsWith("notice.")) {
            String id = item.getKey().substring(7); count++;
            pane.add(item.getValue().toString(), () -> {
                // Opening a notice clears its notice, new and badge keys before showing the series
                // details.
                options.edit().remove(item.getKey()).remove("new." + id).remove("badge." + id).apply();
                Studio.get(a).stamp = ""; Studio.render(a);
                try { show(a, ((CinemaCatalog) Style.field(a, "catalog")).find("SERIES:" + id)); } catch (Exception ex) { Style.warning("série", ex); }
            });
        }
        SharedPreferences reminders = Foyer.pref(a, "remind");
        for (Map.Entry<String, ?> item : reminders.getAll().entrySet()) { count++;
            // Tapping a reminder deletes it and calls notices again, which builds and shows a
            // fresh pane.
            pane.add("Rappel  ·  " + item.getValue() + "  ×", () -> { reminders.edit().remove(item.getKey()).apply(); notices(a); });
        }
        if (count == 0) pane.note("Aucune alerte. Maintiens un titre pour suivre une série ou programmer un rappel.");
        pane.show();
    }

    static void show(Activity a, CinemaItem item) throws Exception {
        // Opens the item through the activity's declared showDetails method; a null item is
        // ignored.
        if (item == null) return; java.lang.reflect.Method details = a.getClass().getDeclaredMethod("showDetails", CinemaItem.class);
        details.setAccessible(true); details.invoke(a, item);
    }

    /**
     * Shows up to twelve channels, each with a placeholder row that worker tasks later fill with
     * the current program, its progress and upcoming entries.
     */
    static void guide(Activity a, CinemaItem focus) {
        Foyer.Pane pane = new Foyer.Pane(a, focus == null ? "Guide TV et matchs" : focus.title);
        pane.note("Maintenant, ensuite et les matchs du jour selon les horaires du fournisseur. Choisis un programme à venir pour créer un rappel dans l’application.");
        try {
            List<CinemaItem> choices = new ArrayList<>(); CinemaCatalog catalog = (CinemaCatalog) Style.field(a, "catalog");
            // Without a focus the order is favorite live channels, then Studio matches, then other
            // live channels until twelve are gathered, with duplicates skipped.
            if (focus == null) {
                Object favorites = Style.field(a, "favorites");
                for (CinemaItem item : catalog.favorites((java.util.Set<String>) favorites.getClass().getMethod("keys").invoke(favorites)))
                    if ("LIVE".equals(item.type)) choices.add(item);
                for (CinemaItem item : Studio.get(a).matches) if (!choices.contains(item)) choices.add(item);
                // Favorites and matches can already exceed twelve, which is why the loop below
                // also caps the list.
                for (CinemaItem item : catalog.items("LIVE")) if (choices.size() >= 12) break; else if (!choices.contains(item)) choices.add(item);
            } else choices.add(focus);
            // The pane is shown before any listing loads, so rows appear at once with placeholder
            // text.
            if (choices.isEmpty()) pane.note("Aucune chaîne disponible."); pane.show();
            for (CinemaItem channel : choices.subList(0, Math.min(choices.size(), 12))) {
                TextView row = pane.add(channel.title + "   ·   Programme…", () -> { try { show(a, channel); } catch (Exception ex) { Style.warning("chaîne", ex); } });
                // Each channel gets its own container under its row to hold the progress bar, team
                // logos and reminder actions.
                LinearLayout container = new LinearLayout(a); container.setOrientation(LinearLayout.VERTICAL); pane.box.addView(container);
                // The fetch is skipped if the pane was closed meanwhile, and the result is applied
                // only while the pane is still showing.
                worker.execute(() -> { if (!pane.win.isShowing()) return; JSONObject listings = fetch(a, channel);
                    a.runOnUiThread(() -> { if (pane.win.isShowing()) fill(a, pane, channel, row, container, listings); }); });
            }
        } catch (Exception ex) { Style.warning("programme", ex); }
    }

    /**
     * Renders one channel's listings into its row and container; the reminder actions it adds
     * write keys that checkReminders reads.
     */
    static void fill(Activity a, Foyer.Pane pane, CinemaItem channel, TextView row, LinearLayout container, JSONObject listings) {
        // The fallback text is set first, so null listings or any exception below leave the row
        // marked unavailable.
        row.setText(channel.title + "   ·   Programme indisponible"); if (listings == null) return;
        try {
            long now = System.currentTimeMillis(); Class<?> helpers = Class.forName("fr.dalroza.tv.ui.portal.cinema.EpgSchedule");
            java.lang.reflect.Method title = helpers.getMethod("title", String.class),
                select = helpers.getMethod("select", JSONArray.class, long.class);
            Object schedule = select.invoke(null, listings.optJSONArray("epg_listings"), now);
            Object current = Style.field(schedule, "current"), next = Style.field(schedule, "next");
            if (current != null) {
                long start = (long) Style.field(current, "start"), end = (long) Style.field(current, "end");
                row.setText(channel.title + "     " + time(start) + " – " + time(end) + "\n" + Style.field(current, "title"));
                ProgressBar progress = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
                progress.setProgressTintList(ColorStateList.valueOf(0xFFFF2857));
                // Progress is the elapsed share in percent; a program from 20:00 to 21:00 seen at
                // 20:15 gives 15 × 100 / 60 = 25, and Math.max avoids dividing by zero.
                progress.setProgress((int) ((now - start) * 100 / Math.max(1, end - start)));
                container.addView(progress, new LinearLayout.LayoutParams(-1, Style.dp(a, 6)));
            }
            JSONArray schedules = listings.optJSONArray("epg_listings");
            long nextTime = next == null ? -1 : (long) Style.field(next, "start");
            // limit is the next local midnight, the cutoff for upcoming entries.
            Calendar limit = Calendar.getInstance(); limit.add(Calendar.DATE, 1); limit.set(Calendar.HOUR_OF_DAY, 0); limit.set(Calendar.MINUTE, 0); limit.set(Calendar.SECOND, 0); limit.set(Calendar.MILLISECOND, 0);
            TreeMap<Long, String> matches = new TreeMap<>();
            Map<Long, JSONObject> matchesByStart = new HashMap<>();
            // The next program is always listed, whatever its title, keyed by its start time.
            if (next != null) matches.put(nextTime, String.valueOf(Style.field(next, "title")));
            // At most the first 96 listings are scanned.
            for (int i = 0; schedules != null && i < Math.min(96, schedules.length()); i++) {
                JSONObject item = schedules.optJSONObject(i); if (item == null) continue;
                long start = item.optLong("start_timestamp"), end = item.optLong("stop_timestamp", item.optLong("end_timestamp"));
                // Timestamps given in seconds are turned into milliseconds.
                if (start < 1_000_000_000_000L) start *= 1000; if (end < 1_000_000_000_000L) end *= 1000;
                // Keeps only entries that start in the future, before midnight, and end after they
                // start.
                if (start <= now || end <= start || start >= limit.getTimeInMillis()) continue;
                String name = (String) title.invoke(null, item.optString("title", ""));
                // Only titles matching Studio.SPORT are added; an entry with the same start
                // replaces the one already stored, including the next program.
                if (!name.isEmpty() && Studio.SPORT.matcher(name).find()) { matches.put(start, name); matchesByStart.put(start, item); }
            }
            SimpleDateFormat dayFormat = new SimpleDateFormat("EEE HH:mm", Locale.FRANCE); int added = 0;
            // The TreeMap iterates in ascending start order, and at most six entries are shown.
            for (Map.Entry<Long, String> item : matches.entrySet()) { if (added++ == 6) break; long start = item.getKey(); String name = item.getValue();
                JSONObject details = matchesByStart.get(start); if (details != null) { LinearLayout teams = new LinearLayout(a);
                    // Logo URLs come from home_logo and away_logo, falling back to team1_logo and
                    // team2_logo; only https URLs are loaded.
                    for (String logo : new String[]{"home_logo", "away_logo"}) { String url = details.optString(logo, details.optString(logo.equals("home_logo") ? "team1_logo" : "team2_logo", ""));
                        if (!url.startsWith("https://")) continue; android.widget.ImageView image = new android.widget.ImageView(a);
                        image.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER); teams.addView(image, Style.dp(a, 42), Style.dp(a, 34));
                        Visuels.load(a, url, image); }
                    if (teams.getChildCount() > 0) container.addView(teams); }
                // Only the next program can start at or after midnight, so it alone may be
                // labelled with a weekday.
                Studio.action(a, container, "＋   " + (start < limit.getTimeInMillis() ? time(start) : dayFormat.format(new Date(start))) + "    " + name, () -> {
                    // The key starts with the start time because checkReminders parses it from
                    // that prefix; a second reminder for the same start and channel overwrites the
                    // first.
                    Foyer.pref(a, "remind").edit().putString(start + ":" + channel.id, channel.title + "  ·  " + name).apply();
                    checkReminders(a); Foyer.toast(a, "Rappel dans l’application avant " + time(start)); pane.win.dismiss(); });
            }
        } catch (Exception ex) { Style.warning("guide", ex); }
    }

    /**
     * True while the item's outage deadline from failure is still in the future.
     */
    static boolean down(CinemaItem item) { return outages.getOrDefault(item.key(), 0L) > android.os.SystemClock.elapsedRealtime(); }

    /**
     * For a live item, picks the preferred copy among same-titled channels and optionally records
     * a different copy as a failover backup; other items are returned unchanged.
     */
    public static CinemaItem choose(Activity a, CinemaItem item) {
        // Both are reset on every call, so a backup from an earlier choice never reaches failure.
        candidate = null; currentKey = item == null ? "" : item.key();
        if (item == null || !"LIVE".equals(item.type)) return item;
        try {
            List<CinemaItem> options = Studio.get(a).copies.get(Studio.normalized(item.title)); if (options == null) return item;
            CinemaItem best = item, backup = null; SharedPreferences state = Foyer.options(a);
            for (CinemaItem other : options) {
                // Only copies in the same category with an http or https URL that are not marked
                // down are considered.
                if (!Objects.equals(item.category, other.category) || other.streamUrl == null || !other.streamUrl.matches("(?i)https?://.+") || down(other)) continue;
                // best can change only until a backup exists: it moves to a copy with a higher
                // quality score when the quality option is on, or to any copy when best is down; a
                // later copy with a different URL becomes the backup, and after that neither
                // changes. For an item scored 1 with copies A scored 2 and then B scored 1 on
                // another URL, A becomes best and B the backup.
                if ((state.getBoolean("quality", true) && Studio.quality(other.title) > Studio.quality(best.title) || down(best)) && backup == null) best = other;
                else if (!Objects.equals(other.streamUrl, best.streamUrl) && backup == null) backup = other;
            }
            // A backup is kept only when the failover option is on, which defaults to off.
            if (backup != null && state.getBoolean("failover", false)) candidate = new Backup(a, best, backup);
            currentKey = best.key(); return best;
        } catch (Exception ex) { return item; }
    }

    /**
     * Records the scope, profile id and primary URL at choice time so failure can confirm the
     * player is still on the same stream for the same scope and profile.
     */
    static class Backup { final String scope, profile, url; final CinemaItem other;
        Backup(Activity a, CinemaItem primary, CinemaItem secondary) { scope = Foyer.scope(a); profile = Foyer.id(a); url = primary.streamUrl; other = secondary; }
    }

    /**
     * After a source failure on a foreground live stream, marks the current channel down and, if a
     * matching backup exists, relaunches the activity on it after a short delay.
     */
    public static void failure(Activity a) {
        try {
            if (!Boolean.TRUE.equals(Style.field(a, "liveStream")) || !Boolean.TRUE.equals(Style.field(a, "foreground"))) return;
            String reason = String.valueOf(Style.field(a, "lastFailure"));
            if (!reason.equals("SOURCE") && !reason.equals("UNAVAILABLE")) return;
            // Marking currentKey down for two minutes makes choose skip this channel meanwhile.
            String failedId = String.valueOf(Style.field(a, "mediaId")); if (currentKey != null) outages.put(currentKey, android.os.SystemClock.elapsedRealtime() + 120_000L);
            // The backup is consumed here, so a second failure cannot reuse it.
            Backup backup = candidate; candidate = null;
            if (backup == null || !Objects.equals(backup.url, Style.field(a, "streamUrl")) || !backup.scope.equals(Foyer.scope(a)) || !backup.profile.equals(Foyer.id(a))) return;
            if (!Foyer.options(a).getBoolean("failover", false)) return;
            // After 1.8 seconds every condition is checked again; if the error cleared, the stream
            // changed or focus was lost, no switch happens.
            a.getWindow().getDecorView().postDelayed(() -> {
                try {
                    if (a.isFinishing() || a.isDestroyed() || !a.hasWindowFocus() || !(boolean) Style.field(a, "errorActive")
                        || !Objects.equals(backup.url, Style.field(a, "streamUrl")) || !reason.equals(String.valueOf(Style.field(a, "lastFailure")))
                        || !backup.scope.equals(Foyer.scope(a)) || !backup.profile.equals(Foyer.id(a))) return;
                    // A new instance of the same activity class is started with the backup's
                    // title, image, URL and the recorded scope, with an empty media id, and the
                    // current one finishes.
                    Intent next = new Intent(a, a.getClass()).putExtra("live", true)
                        .putExtra("title", backup.other.title).putExtra("mediaType", "LIVE").putExtra("mediaId", "")
                        .putExtra("sourceScope", backup.scope).putExtra("image", backup.other.image).putExtra("url", backup.other.streamUrl);
                    // currentKey moves to the backup so a failure of the backup marks that one
                    // down.
                    currentKey = backup.other.key(); Foyer.toast(a, "Source indisponible. Essai de " + backup.other.title);
                    a.startActivity(next); a.finish();
                } catch (Exception ex) { Style.warning("variante", ex); }
            }, 1_800);
        } catch (Exception ex) { Style.warning("chaîne", ex); }
    }

    /**
     * When the cinema option is on, which is the default, sets the player controller timeout to
     * 3.3 seconds and, off TV devices, switches to sticky immersive fullscreen.
     */
    public static void player(Activity a) {
        try {
            Object view = Style.field(Style.field(a, "binding"), "playerView");
            if (Foyer.options(a).getBoolean("cinema", true)) {
                view.getClass().getMethod("setControllerShowTimeoutMs", int.class).invoke(view, 3_300);
                if (!Style.tv(a)) a.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        } catch (Exception ex) { Style.warning("cinéma", ex); }
    }

    /**
     * If the episode queued in nextEpisode is already marked completed, replaces it with the
     * earliest uncompleted episode of the same series that comes after it.
     */
    public static void next(Activity a) {
        try {
            Object next = Style.field(a, "nextEpisode"); if (next == null) return; String scope = Foyer.scope(a);
            String currentSeries = String.valueOf(Style.field(a, "seriesId")); SharedPreferences cards = Foyer.storage(a, "vod-cards", Context.MODE_PRIVATE);
            // Completion flags are keys of the form completed-v1:scope:episode:id in the vod-cards
            // preferences.
            String marker = "completed-v1:" + scope + ":episode:"; if (!cards.contains(marker + Style.field(next, "id"))) return;
            // Episodes are ordered by season × 1,000,000 + number, so season 2 episode 5
            // (2,000,005) comes after season 1 episode 999 (1,000,999).
            List<?> episodes = (List<?>) Style.field(a, "episodeChoices"); long order = ((int) Style.field(next, "season")) * 1_000_000L + (int) Style.field(next, "number");
            Object best = null; long bestOrder = Long.MAX_VALUE;
            for (Object item : episodes) {
                if (!currentSeries.equals(Style.field(item, "seriesId")) || cards.contains(marker + Style.field(item, "id"))) continue;
                long position = ((int) Style.field(item, "season")) * 1_000_000L + (int) Style.field(item, "number");
                // Keeps the smallest position strictly after the queued episode.
                if (position > order && position < bestOrder) { bestOrder = position; best = item; }
            }
            // When no later uncompleted episode exists, nextEpisode is left as it was.
            if (best == null) return;
            java.lang.reflect.Field target = a.getClass().getDeclaredField("nextEpisode");
            target.setAccessible(true); target.set(a, best);
        } catch (Exception ex) { Style.warning("épisode", ex); }
    }
}
