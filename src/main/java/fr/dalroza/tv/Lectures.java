/*
 * Builds and shows the on-device playback history for the profile currently open in the host
 * activity. show reads the activity's source fields by reflection and runs read on a background
 * thread. read merges resume positions from the "vod-resume" store with card snapshots and
 * completion and hide markers from "vod-cards", then the sorted entries go to list on the UI
 * thread. list draws a two-tab dialog (in progress or full history), and play seeds a resume
 * position and calls the activity's openResume. Each UI step first rechecks current, so a profile
 * switched during loading never gets another profile's history.
 */
package fr.dalroza.tv;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import fr.dalroza.tv.ui.portal.cinema.CinemaCatalog;
import fr.dalroza.tv.ui.portal.cinema.CinemaItem;
import fr.dalroza.tv.utils.SourceScope;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Local playback history for the profile opened on this TV. */
public final class Lectures {
    /**
     * Key prefixes: every stored key is prefix, scope alias, ':' and media id, except CARDS, which
     * is followed directly by the alias and maps it to one JSON object of cards keyed by media id.
     */
    private static final String POS = "media-v2:", FIN = "completed-v1:", HIDE = "hidden-v3:", CARDS = "scope-v2:";
    /**
     * Tab and dialog titles: tab index 0 uses WATCH and index 1 uses HIST.
     */
    private static final String WATCH = "En train de regarder", HIST = "Historique de lecture";
    /**
     * Only ids such as movie:abc or episode:12_x, with 1 to 128 characters after the colon, become
     * entries; any other suffix found under a prefix is skipped.
     */
    private static final Pattern MEDIA = Pattern.compile("(movie|episode):[A-Za-z0-9_-]{1,128}");

    /** Tolerant compatibility rule: forms with an explicit default port are accepted too. */
    private static Set<String> compatible(String server, String user, String scope) {
        LinkedHashSet<String> keys = new LinkedHashSet<>();
        // An empty set, and so no history, when the user is missing or scope was not derived from
        // this server and user.
        if (user == null || user.isEmpty() || !SourceScope.key(server, user).equals(scope)) return keys;
        keys.add(scope);
        try {
            URI u = URI.create(server);
            // Other schemes get -1, which skips the variants.
            int port = "http".equalsIgnoreCase(u.getScheme()) ? 80
                    : "https".equalsIgnoreCase(u.getScheme()) ? 443 : -1;
            // Variants are built only when the address has no user info, query or fragment and no
            // port other than the default, because the rebuild below keeps only scheme, host, port
            // and path.
            if (port > 0 && u.getHost() != null && u.getRawUserInfo() == null &&
                    u.getRawQuery() == null && u.getRawFragment() == null &&
                    (u.getPort() == -1 || u.getPort() == port)) {
                String base = u.getScheme() + "://" + u.getHost();
                keys.add(SourceScope.key(base + ":" + port + u.getRawPath(), user));
                keys.add(SourceScope.key(base + u.getRawPath(), user));
            }
        } catch (Exception ignored) { }
        return keys;
    }

    /**
     * Only Long values count; Integer, String or null read as 0, and negative values clamp to 0.
     */
    private static long number(Object value) {
        return value instanceof Long ? Math.max(0L, (Long) value) : 0L;
    }

    /**
     * A missing or malformed snapshot yields an empty object, so the alias still contributes ids
     * from the other stores.
     */
    private static JSONObject snapshot(Object value) {
        try { return new JSONObject((String) value); } catch (Exception e) { return new JSONObject(); }
    }

    /**
     * One merged history row. position and duration are milliseconds, and at is the later of the
     * completion and card times, used for sorting and for the date.
     */
    public static final class Entry {
        public final String id, scope, title, series;
        public final long position, duration, at;
        public final boolean completed;

        Entry(String scope, String id, String title, String series, long position,
              long duration, long at, boolean completed) {
            this.id = id; this.scope = scope; this.title = title; this.series = series;
            this.position = position; this.duration = duration; this.at = at; this.completed = completed;
        }

        /**
         * Title, a newline, then the status line; list relies on this layout when it cuts
         * title.length() + 1 characters. Example: position 3 725 000 ms gives "Reprendre à
         * 1:02:05"; at 0 omits the date.
         */
        String label() {
            long seconds = position / 1000;
            String status = completed ? "Terminé"
                    : String.format(Locale.FRANCE, "Reprendre à %d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
            String when = at > 0 ? "  ·  " +
                    new SimpleDateFormat("dd/MM/yy", Locale.FRANCE).format(new Date(at)) : "";
            return title + "\n" + status + when;
        }
    }

    /**
     * Gathers candidate ids per alias from the snapshot, the resume keys and the completion and
     * hide keys, then filters and merges them. Both stores are read once through getAll, so later
     * writes don't affect this pass.
     */
    public static List<Entry> read(Context context, String server, String user, String scope, CinemaCatalog catalog) {
        Map<String, ?> cards = Foyer.storage(context, "vod-cards", 0).getAll();
        Map<String, ?> resume = Foyer.storage(context, "vod-resume", 0).getAll();
        ArrayList<Entry> entries = new ArrayList<>();
        // Ids already emitted. Because the exact scope comes first, its data wins over a port
        // variant that holds the same id.
        HashSet<String> seen = new HashSet<>();

        for (String alias : compatible(server, user, scope)) {
            String resumePrefix = POS + alias + ":";
            String finishedPrefix = FIN + alias + ":";
            String hiddenPrefix = HIDE + alias + ":";
            JSONObject source = snapshot(cards.get(CARDS + alias));
            Set<String> canonical = new LinkedHashSet<>();
            // Insertion order is snapshot ids, then resume ids, then marker ids; duplicates
            // collapse.
            for (Iterator<String> it = source.keys(); it.hasNext(); ) canonical.add(it.next());
            for (String key : resume.keySet()) if (key.startsWith(resumePrefix))
                canonical.add(key.substring(resumePrefix.length()));
            for (String key : cards.keySet()) {
                if (key.startsWith(finishedPrefix)) canonical.add(key.substring(finishedPrefix.length()));
                if (key.startsWith(hiddenPrefix)) canonical.add(key.substring(hiddenPrefix.length()));
            }

            for (String itemId : canonical) {
                if (!MEDIA.matcher(itemId).matches() || !seen.add(itemId)) continue;
                JSONObject card = source.optJSONObject(itemId);
                if (card == null) card = new JSONObject();
                String series = card.optString("series", "");
                // A whole series hidden for this alias drops all its episodes, finished or not.
                if (!series.isEmpty() && cards.containsKey("hidden-series-v1:" + alias + ":" + series)) continue;

                long finishedAt = number(cards.get(finishedPrefix + itemId));
                long updatedAt = card.optLong("at", 0);
                // A completion marker counts only when it is not older than the card. A card
                // updated after finishing therefore reads as in progress again, unless the card
                // itself says completed.
                boolean finished = card.optBoolean("completed") ||
                        (finishedAt > 0 && finishedAt >= updatedAt);
                // Hidden titles are skipped only while unfinished; finished ones stay in the
                // history.
                if (cards.containsKey(hiddenPrefix + itemId) && !finished) continue;

                // The resume store takes precedence over the snapshot's position.
                long position = resume.containsKey(resumePrefix + itemId)
                        ? number(resume.get(resumePrefix + itemId)) : card.optLong("position");
                // Unfinished items under 30 000 ms (30 s) are dropped.
                if (!finished && position < 30_000) continue;

                boolean movie = itemId.startsWith("movie:");
                // Only movies are looked up in the catalog, with movie: rewritten to MOVIE:;
                // episodes keep the card title.
                CinemaItem item = catalog == null || !movie ? null
                        : catalog.find("MOVIE:" + itemId.substring(6));
                String title = item == null ? card.optString("title", "").trim() : item.title;
                // Fallback label built from the id suffix, e.g. movie:abc becomes "Film abc".
                if (title.isEmpty()) title = (movie ? "Film " : "Épisode ") +
                        itemId.substring(itemId.indexOf(':') + 1);
                // Finished entries store position 0, which keeps them out of the in-progress tab
                // in list.
                entries.add(new Entry(alias, itemId, title, series, finished ? 0 : position,
                        card.optLong("duration", 0), Math.max(finishedAt, updatedAt), finished));
            }
        }
        // Newest first; entries with at 0 sink to the end.
        Collections.sort(entries, (a, b) -> Long.compare(b.at, a.at));
        return entries;
    }

    /**
     * Looks the field up only on the activity's own class, so an inherited field is not found and
     * throws.
     */
    private static Object field(Activity activity, String name) throws Exception {
        Field found = activity.getClass().getDeclaredField(name);
        found.setAccessible(true);
        return found.get(activity);
    }

    /**
     * True only when the activity is alive, its sourceKey still equals scope and its
     * isCurrentSource returns true; any reflection failure counts as false.
     */
    private static boolean current(Activity activity, String scope) {
        try {
            if (activity.isFinishing() || activity.isDestroyed() || !scope.equals(field(activity, "sourceKey"))) return false;
            Method method = activity.getClass().getDeclaredMethod("isCurrentSource");
            method.setAccessible(true);
            return Boolean.TRUE.equals(method.invoke(activity));
        } catch (Exception e) { return false; }
    }

    /**
     * Skips the toast for a finishing or destroyed activity, since background callbacks may arrive
     * after it closes.
     */
    private static void notice(Activity activity, String text) {
        if (!activity.isFinishing() && !activity.isDestroyed())
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Converts dp to pixels, e.g. 46 dp at density 2.0 gives 92 px.
     */
    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private static ColorDrawable color(int argb) { return new ColorDrawable(argb); }

    /**
     * Focusable so D-pad navigation can reach it. The background checks pressed, then focused,
     * then the active or idle color, and the first matching state wins.
     */
    private static TextView tab(Activity activity, String text, boolean active) {
        TextView tab = new TextView(activity);
        tab.setText(text);
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(14);
        tab.setTypeface(Typeface.DEFAULT_BOLD);
        tab.setTextColor(active ? 0xffffa7bb : 0xffe6e1ea);
        tab.setFocusable(true);
        tab.setClickable(true);
        tab.setSelected(active);
        tab.setMaxLines(2);
        tab.setContentDescription(text);
        tab.setPadding(dp(activity, 5), 0, dp(activity, 5), 0);
        StateListDrawable state = new StateListDrawable();
        state.addState(new int[]{android.R.attr.state_pressed}, color(0xff964760));
        state.addState(new int[]{android.R.attr.state_focused}, color(0xff79334c));
        state.addState(new int[0], color(active ? 0xff492735 : 0xff221f2a));
        tab.setBackground(state);
        return tab;
    }

    /** Two side-by-side tabs. */
    private static LinearLayout tabs(Activity activity, int active) {
        // Child 0 is the in-progress tab and child 1 the history tab; list finds them by those
        // indices.
        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER);
        bar.setBaselineAligned(false);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setBackgroundColor(0xff18161e);
        for (int index = 0; index < 2; index++) {
            TextView tab = tab(activity, index == 0 ? WATCH : HIST, active == index);
            // Zero width with weights splits the row 1.15 to 1.0, giving the longer first label a
            // little more room.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, dp(activity, 46), index == 0 ? 1.15f : 1.0f);
            params.setMargins(dp(activity, 1), dp(activity, 1), dp(activity, 1), dp(activity, 1));
            bar.addView(tab, params);
        }
        return bar;
    }

    /**
     * Installs Salon at once and posts Ecran.attach to the root's message queue, so it runs after
     * the work already queued there.
     */
    public static void attach(Activity activity, View root) {
        Salon.install(activity, root);
        root.post(() -> Ecran.attach(activity, root));
    }

    /**
     * Builds the dialog from an already loaded list. Switching tabs dismisses the dialog and
     * rebuilds it from the same entries without reading storage again.
     */
    private static void list(Activity activity, String scope, List<Entry> loaded, boolean watching) {
        // Results may arrive after the profile changed while read ran.
        if (!current(activity, scope)) return;
        List<Entry> items = new ArrayList<>();
        // The in-progress tab keeps only unfinished entries with a position; the history tab keeps
        // everything.
        for (Entry item : loaded) if (!watching || (!item.completed && item.position > 0)) items.add(item);
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_Dialog_NoActionBar);
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(0xff18161e);
        LinearLayout top = tabs(activity, watching ? 0 : 1);
        page.addView(top, new LinearLayout.LayoutParams(-1, -2));
        for (int i = 0; i < 2; i++) {
            boolean target = i == 0;
            top.getChildAt(i).setOnClickListener(v -> {
                // Clicking the tab that is already active does nothing.
                if (target != watching) { dialog.dismiss(); list(activity, scope, loaded, target); }
            });
        }
        ListView list = new ListView(activity);
        list.setDivider(color(0xff35313b));
        list.setDividerHeight(dp(activity, 1));
        list.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return items.size(); }
            @Override public Object getItem(int position) { return items.get(position); }
            @Override public long getItemId(int position) { return position; }
            // A new row is built on every call and old is ignored.
            @Override public View getView(int position, View old, ViewGroup parent) {
                Entry item = items.get(position);
                LinearLayout row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.VERTICAL);
                row.setPadding(dp(activity, 18), dp(activity, 13), dp(activity, 18), dp(activity, 12));
                StateListDrawable selected = new StateListDrawable();
                selected.addState(new int[]{android.R.attr.state_selected}, color(0xff76354b));
                selected.addState(new int[]{android.R.attr.state_pressed}, color(0xff76354b));
                selected.addState(new int[0], color(0xff211e29));
                row.setBackground(selected);
                TextView title = new TextView(activity);
                title.setText(item.title);
                title.setTextSize(17);
                title.setTextColor(0xfffaf7fa);
                title.setTypeface(Typeface.DEFAULT_BOLD);
                title.setMaxLines(2);
                title.setEllipsize(TextUtils.TruncateAt.END);
                row.addView(title);
                TextView detail = new TextView(activity);
                detail.setTextColor(0xffe2dce7);
                detail.setTextSize(14);
                // Drops the title and newline from label, leaving the status and date after the
                // type word.
                detail.setText((item.id.startsWith("movie:") ? "Film" : "Épisode") +
                        "  ·  " + item.label().substring(item.title.length() + 1));
                row.addView(detail);
                // The bar appears only for unfinished entries with a known duration, scaled to
                // 0..1000 and capped. Example: 600 000 of 2 400 000 ms gives 250, described as "25
                // %".
                if (item.duration > 0 && !item.completed) {
                    ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
                    progress.setMax(1000);
                    progress.setProgress((int) Math.min(1000.0, item.position * 1000.0 / item.duration));
                    progress.setProgressTintList(ColorStateList.valueOf(0xffff8fa9));
                    progress.setContentDescription(Math.round(progress.getProgress() / 10f) + " %");
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(activity, 9));
                    params.topMargin = dp(activity, 6);
                    row.addView(progress, params);
                }
                return row;
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            dialog.dismiss();
            play(activity, scope, items.get(position));
        });
        // With no entries, the message takes the list's place and fills the remaining height.
        if (items.isEmpty()) {
            TextView empty = new TextView(activity);
            empty.setGravity(Gravity.CENTER);
            empty.setTextSize(16);
            empty.setTextColor(0xffede8f0);
            empty.setPadding(dp(activity, 20), 0, dp(activity, 20), 0);
            empty.setText(watching ? "Aucun film ou épisode en cours sur cet appareil."
                    : "Aucune lecture pour cet accès sur cet appareil. Vérifie que tu utilises le même compte qu’avant.");
            page.addView(empty, new LinearLayout.LayoutParams(-1, 0, 1));
        } else page.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        TextView close = tab(activity, "Fermer", false);
        close.setOnClickListener(v -> dialog.dismiss());
        page.addView(close, new LinearLayout.LayoutParams(-1, dp(activity, 48)));
        dialog.setContentView(page);
        dialog.setTitle(watching ? WATCH : HIST);
        dialog.show();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        dialog.getWindow().setBackgroundDrawable(color(0xff18161e));
        // Width is at most 620 dp and never more than 96% of the screen; height is 83% of the
        // screen.
        dialog.getWindow().setLayout(Math.min(dp(activity, 620), Math.round(metrics.widthPixels * 0.96f)),
                Math.round(metrics.heightPixels * 0.83f));
        // Focus starts on the first row rather than on the tabs.
        if (items.size() > 0) list.requestFocus();
    }

    /**
     * Without an argument, the full history tab opens.
     */
    public static void show(Activity activity) { show(activity, false); }

    public static void show(Activity activity, boolean watching) {
        try {
            // Fields are read on the UI thread before the worker starts. Any failure here, such as
            // a missing field or a null session, shows the reopen notice.
            String scope = (String) field(activity, "sourceKey");
            if (!current(activity, scope)) {
                notice(activity, "Rouvre ton profil pour actualiser cet accès.");
                return;
            }
            Object session = field(activity, "sourceSession");
            String server = (String) session.getClass().getMethod("getServer").invoke(session);
            String user = (String) session.getClass().getMethod("getUser").invoke(session);
            CinemaCatalog catalog = (CinemaCatalog) field(activity, "catalog");
            // Storage is read off the UI thread and the result is posted back, where list rechecks
            // current.
            new Thread(() -> {
                try {
                    List<Entry> loaded = read(activity, server, user, scope, catalog);
                    activity.runOnUiThread(() -> list(activity, scope, loaded, watching));
                } catch (Exception e) {
                    activity.runOnUiThread(() -> notice(activity, "Historique indisponible sur cet appareil."));
                }
            }, "Historique local").start();
        } catch (Exception e) {
            notice(activity, "Rouvre l’application pour consulter tes lectures.");
        }
    }

    private static void play(Activity activity, String scope, Entry entry) {
        if (!current(activity, scope)) return;
        try {
            SharedPreferences progress = Foyer.storage(activity, "vod-resume", 0);
            // The key uses the current scope, not entry.scope. An entry found under a port
            // variant, or only in a card, so gets a resume position under the current scope before
            // opening.
            String key = POS + scope + ":" + entry.id;
            // Existing positions are never overwritten, and completed or hidden titles are not
            // seeded.
            if (!entry.completed && !progress.contains(key) &&
                    !Foyer.storage(activity, "vod-cards", 0).contains(HIDE + scope + ":" + entry.id))
                progress.edit().putLong(key, entry.position).apply();
            String type = entry.id.startsWith("movie:") ? "MOVIE" : "EPISODE";
            // Episodes with a series pass "series:" plus the series as the second argument; all
            // other entries pass their own id.
            CinemaItem item = new CinemaItem(type,
                    entry.series.isEmpty() ? entry.id : "series:" + entry.series,
                    entry.title, null, null, "REPRENDRE", entry.id, entry.position, entry.duration);
            // openResume must be declared on the activity's own class. If it is missing or any
            // step throws, the unavailable notice is shown.
            Method open = activity.getClass().getDeclaredMethod(
                    "openResume", CinemaItem.class, boolean.class);
            open.setAccessible(true);
            open.invoke(activity, item, entry.completed);
        } catch (Exception e) {
            notice(activity, "Ce titre n’est pas disponible dans les bouquets actuels.");
        }
    }
}
