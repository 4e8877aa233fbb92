/*
 * Builds the extra home and live rows and handles their interactions. start scores the catalog on
 * one background thread and stores the results in a Studio kept per activity; it then asks the
 * activity to render. enrich inserts those stored rows into the row list being built, hides
 * finished titles and applies the user's row order. State is held in weak maps keyed by Activity
 * or View, so it goes away with them, and a serial counter makes a stale job stop or drop its
 * result. The rest covers card focus effects, like and dislike votes, dialog actions, settings
 * panes and voice search through a headless Fragment.
 */
package fr.dalroza.tv;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.dalroza.tv.ui.portal.cinema.CinemaCatalog;
import fr.dalroza.tv.ui.portal.cinema.CinemaItem;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Studio Cinéma : suggestions, rangées supplémentaires et réglages de l'accueil. */
public final class Studio {
    /**
     * Category that marks resume entries; resolve must turn their ids into catalog keys before
     * use.
     */
    static final String PENDING = "REPRENDRE";
    /**
     * Used as a view tag key; a card that carries it has already had its one-time setup in bind.
     */
    static final int ACTION = 1593966967;
    /**
     * Case-insensitive and bounded by word breaks; normalized strips these tokens and quality
     * ranks them.
     */
    static final Pattern QUALITY = Pattern.compile("(?iu)\\b(4K|2160P?|UHD|FHD|1080P?|720P?|HD|SD|HDR10?|HEVC|H[ .]?265)\\b");
    static final Pattern LANG = Pattern.compile("(?iu)\\b(VOSTFR|MULTI|VFQ|VFF|VF|VO)\\b");
    /**
     * Matches either a sport word or a spaced separator such as " vs " or " - ", so a title like
     * "A - B" also counts as a match.
     */
    static final Pattern SPORT = Pattern.compile("(?iu)\\b(football|basket|rugby|tennis|match|ligue|nba|uefa)\\b|\\s(?:vs?\\.?|–|—|-)\\s");
    /**
     * Process-wide flag: once wake has shown the profile chooser, it is not shown again while the
     * process lives.
     */
    static boolean asked;
    /**
     * A single thread, so jobs run one at a time in submission order; an older job leaves early
     * once serial moves on.
     */
    static final ExecutorService pool = Executors.newSingleThreadExecutor();
    static final WeakHashMap<Activity, Studio> views = new WeakHashMap<>();
    /**
     * Card view mapped to the item it last showed; focus uses this to recognise cards and to check
     * that a recycled card still shows the same item.
     */
    static final Map<View, CinemaItem> bound = new WeakHashMap<>();
    static final WeakHashMap<Activity, Boolean> opened = new WeakHashMap<>();
    static final Pattern SPACES = Pattern.compile("[\\s|.\\-\\[\\]_:]+");
    /**
     * List parents whose caching has already been tuned by focus.
     */
    static final Map<View, Boolean> configured = new WeakHashMap<>();
    /**
     * Catalog the stored results came from; the UI callback checks it so results are never applied
     * to a different catalog.
     */
    WeakReference<CinemaCatalog> ref = new WeakReference<>(null);
    /**
     * Generation counter raised by start and reset; the background loop and its UI callback
     * compare it with the value they captured.
     */
    volatile int serial;
    volatile boolean working = false;
    /**
     * Whole lists are replaced on the UI thread and only read by enrich, so they are never changed
     * in place.
     */
    List<CinemaItem> best = Collections.emptyList(), because = Collections.emptyList(), matches = Collections.emptyList(), news = Collections.emptyList();
    String reason = "", when = "";
    Set<String> done = Collections.emptySet();
    volatile Map<String, List<CinemaItem>> copies = Collections.emptyMap();
    Set<String> liked = Collections.emptySet();
    /**
     * Fingerprint of the inputs to the last start; clearing it to "" forces the next start to
     * recompute.
     */
    String stamp = "";

    /**
     * Creates the Studio lazily on first use for an activity.
     */
    static Studio get(Activity a) {
        Studio s = views.get(a);
        if (s == null) views.put(a, s = new Studio());
        return s;
    }

    /**
     * Removing the Studio and raising its serial makes a running job stop at its next check and
     * makes its UI callback discard the result.
     */
    static void reset(Activity a) {
        Studio s = views.remove(a);
        if (s != null) s.serial++;
    }

    /**
     * Looks only for a no-argument render declared on the activity's own class, not inherited
     * ones; failures are logged rather than thrown.
     */
    static void render(Activity a) {
        if (a.isDestroyed() || a.isFinishing()) return;
        try {
            Method m = a.getClass().getDeclaredMethod("render");
            m.setAccessible(true);
            m.invoke(a);
        } catch (Exception e) {
            Style.warning("accueil", e);
        }
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found; returns null if the chain ends
     * without one.
     */
    static Activity activity(Context c) {
        while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
        return c instanceof Activity ? (Activity) c : null;
    }

    /**
     * Example: "Film.1080p [VF]" becomes "FILM.1080P [VF]", the quality token becomes a space,
     * then each run of dots, spaces and brackets becomes one space, giving "FILM VF". Language
     * tags are kept.
     */
    static String normalized(String title) {
        String value = QUALITY.matcher(title.toUpperCase(Locale.ROOT)).replaceAll(" ");
        return SPACES.matcher(value).replaceAll(" ").trim();
    }

    /**
     * Key used to spot the same title in several copies; a null year becomes the text "null", so
     * those items still group with each other.
     */
    static String group(CinemaItem item) {
        return item.type + ":" + normalized(item.title) + ":" + item.year;
    }

    /**
     * Keeps the best rank among all tokens: 4 for 4K, UHD or 2160, 3 for FHD or 1080, 2 for HD or
     * 720, 1 for SD, HDR, HEVC or H265, and 0 when nothing matches. Example: "Film 720p HDR 4K"
     * gives max(2, 1, 4) = 4.
     */
    static int quality(String title) {
        Matcher m = QUALITY.matcher(title);
        int rank = 0;
        while (m.find()) {
            String q = m.group().toUpperCase(Locale.ROOT);
            rank = Math.max(rank, q.equals("4K") || q.equals("UHD") || q.startsWith("2160") ? 4 : q.equals("FHD") || q.startsWith("1080") ? 3 : q.equals("HD") || q.startsWith("720") ? 2 : 1);
        }
        return rank;
    }

    /**
     * Example: "Film 1080p VOSTFR" gives "FHD  VOSTFR"; "Film VF" gives "  VF", and trim reduces
     * it to "VF". Ranks 0 and 1 add no quality text.
     */
    static String badge(CinemaItem item) {
        int q = quality(item.title);
        Matcher lang = LANG.matcher(item.title);
        return ((q == 4 ? "4K" : q == 3 ? "FHD" : q == 2 ? "HD" : "") + (lang.find() ? "  " + lang.group().toUpperCase(Locale.ROOT) : "")).trim();
    }

    /**
     * Turns "series:ID" and "movie:ID" into catalog keys "SERIES:ID" and "MOVIE:ID"; other items
     * pass unchanged. Callers skip a null result.
     */
    static CinemaItem resolve(CinemaCatalog catalog, CinemaItem item) {
        if (!PENDING.equals(item.category)) return item;
        if (item.id.startsWith("series:")) return catalog.find("SERIES:" + item.id.substring(7));
        if (item.id.startsWith("movie:")) return catalog.find("MOVIE:" + item.id.substring(6));
        return null;
    }

    static void start(Activity a, CinemaCatalog catalog, List<CinemaItem> continueItems) throws Exception {
        Studio s = get(a);
        SharedPreferences p = Foyer.options(a);
        // get and options run before this check, so a Studio exists even when an empty catalog
        // stops the work.
        if (catalog == null || catalog.size() == 0) return;
        // Favorite keys are read by calling keys() through reflection on the activity's
        // "favorites" object.
        Set<String> favorites = (Set<String>) Style.field(a, "favorites").getClass().getMethod("keys").invoke(Style.field(a, "favorites"));
        // Combines the first resume item and its position, the favorites hash, the profile id and
        // the hour count since the epoch. The same inputs within one clock hour skip work, and
        // each new hour forces a recompute.
        String state = (continueItems.isEmpty() ? "" : continueItems.get(0).key() + continueItems.get(0).resumePositionMs) + favorites.hashCode() + Foyer.id(a) + System.currentTimeMillis() / 3_600_000L;
        if (s.ref.get() == catalog && s.stamp.equals(state)) return;
        // Antenne.check and Repere.warm run only when the catalog object itself changed, not on
        // each recompute.
        if (s.ref.get() != catalog) {
            Antenne.check(a);
            Repere.warm(a);
        }
        s.ref = new WeakReference<>(catalog);
        s.stamp = state;
        int gen = ++s.serial;
        // Preferences are read here on the caller's thread; the job only uses these captured
        // values.
        boolean like = p.getBoolean("lf_suggestions", true);
        Set<String> yes = Foyer.pref(a, "likes").getStringSet("yes", Collections.emptySet());
        Set<String> no = Foyer.pref(a, "likes").getStringSet("no", Collections.emptySet());
        String page = Foyer.scope(a), profile = Foyer.id(a);
        android.content.SharedPreferences cards = Foyer.storage(a, "vod-cards", 0), seriesPrefs = Foyer.pref(a, "series");
        pool.execute(() -> {
            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                Set<String> seen = new HashSet<>(), assigned = new HashSet<>(), title = new HashSet<>();
                // Keys like "completed-v1:<page>:movie:<id>" mark finished movies and become
                // "MOVIE:<id>"; only movies are tracked.
                String pending = "completed-v1:" + page + ":movie:";
                for (String k : cards.getAll().keySet()) if (k.startsWith(pending)) seen.add("MOVIE:" + k.substring(pending.length()));
                Map<String, Integer> affinity = new HashMap<>();
                CinemaItem seed = null;
                // Each resume item adds 5 to the affinity of its type and category. The first one
                // that resolves becomes the seed behind the "because you like" row.
                for (CinemaItem raw : continueItems) {
                    CinemaItem item = resolve(catalog, raw);
                    if (item == null) continue;
                    assigned.add(item.key());
                    seed = seed == null ? item : seed;
                    affinity.put(item.type + item.category, affinity.getOrDefault(item.type + item.category, 0) + 5);
                }
                // Favorites add 3, likes 8 and dislikes −4. A key that is both liked and disliked
                // counts as −4, because dislikes are checked first. When no resume item exists,
                // the seed is the first non-disliked rated item in HashSet iteration order, which
                // is not defined.
                Set<String> rated = new HashSet<>(favorites);
                rated.addAll(yes);
                rated.addAll(no);
                for (String key : rated) {
                    CinemaItem item = catalog.find(key);
                    if (item == null) continue;
                    affinity.put(item.type + item.category, affinity.getOrDefault(item.type + item.category, 0) + (no.contains(key) ? -4 : yes.contains(key) ? 8 : 3));
                    seed = seed == null && !no.contains(key) ? item : seed;
                }
                Calendar now = Calendar.getInstance(); int hour = now.get(Calendar.HOUR_OF_DAY), day = now.get(Calendar.DAY_OF_WEEK);
                // Hours 0–7 give slot 0, 8–12 give 1, 13–17 give 2 and 18–23 give 3.
                int slot = hour < 8 ? 0 : hour < 13 ? 1 : hour < 18 ? 2 : 3;
                String moment = slot == 0 ? "cette nuit" : slot == 1 ? "du matin" : slot == 2 ? "de l’après-midi" : "du soir";
                // Depends on page, profile, weekday, slot and day of year, so the random-looking
                // part of each score stays fixed within a slot and the order stays steady between
                // recomputes.
                int stable = Objects.hash(page, profile, day, slot, now.get(Calendar.DAY_OF_YEAR)) * 0x5bd1e995;
                Map<CinemaItem, Double> computed = new IdentityHashMap<>();
                // Orders by ascending score, so each queue's head is its lowest item and poll
                // drops it. The comparator reads computed, so an item must keep its score while it
                // is in either queue.
                Comparator<CinemaItem> order = (a1, b1) -> Double.compare(computed.get(a1), computed.get(b1));
                PriorityQueue<CinemaItem> topTen = new PriorityQueue<>(12, order), match = new PriorityQueue<>(20, order);
                List<CinemaItem> sportLive = new ArrayList<>(), arrivals = new ArrayList<>();
                Map<String, List<CinemaItem>> sportGroups = new HashMap<>();
                Map<String, String> labels = new HashMap<>();
                // Maps type plus category id to the category title, for genre text and sport
                // detection.
                for (CinemaCatalog.Category category : catalog.displayCategories) labels.put(category.type + category.id, category.title);
                int scanned = 0;
                for (String type : new String[]{"MOVIE", "SERIES", "LIVE"}) {
                    for (CinemaItem item : catalog.items(type)) {
                        // Checks serial every 512 items; returning here leaves the stored results
                        // untouched and posts nothing.
                        if ((scanned++ & 511) == 0 && s.serial != gen) return;
                        String key = item.key();
                        if ("LIVE".equals(type)) {
                            String normal = normalized(item.title);
                            // Live channels whose normalized titles match, such as "Channel HD"
                            // and "Channel 4K" both giving "CHANNEL", form groups that later
                            // become alternative copies.
                            if (normal.length() > 1) sportGroups.computeIfAbsent(normal, x -> new ArrayList<>()).add(item);
                            // Capped at 36 entries. A missing category label adds the text "null"
                            // to the searched string.
                            if (sportLive.size() < 36 && (Ecran.SPORT.matcher(item.title + " " + item.catalogGenres + " " + labels.get(type + item.category)).find() || SPORT.matcher(item.title).find())) sportLive.add(item);
                        } else if (title.add(group(item))) {
                            if (type.equals("SERIES") && seriesPrefs.getBoolean("new." + item.id, false)) arrivals.add(item);
                            // Avec les suggestions actives, les titres refusés, en cours ou terminés ne ressortent pas.
                            if (like && (no.contains(key) || assigned.contains(key) || seen.contains(key))) continue;
                            String genre = labels.get(type + item.category) + " " + item.catalogGenres;
                            boolean siblings = like && seed != null && item.type.equals(seed.type) && item.category.equals(seed.category);
                            String normal = genre.toLowerCase(Locale.ROOT);
                            // Affinity (only when suggestions are on) plus a per-key value from 0
                            // to about 4.0 (0–32767 divided by 8192). Example: affinity 8 with
                            // 16384 in the masked bits gives 8 + 2.0 = 10.0.
                            double score = (like ? affinity.getOrDefault(type + item.category, 0) : 0) + ((stable ^ Integer.rotateLeft(key.hashCode() * 1000003, 11)) & 32767) / 8192.0;
                            if (item.image != null && !item.image.isEmpty()) score += 2;
                            // An evening movie or an afternoon series gets +1; the weekend check
                            // matches family and comedy in the lowercased genre text.
                            if (slot == 3 && type.equals("MOVIE") || slot == 2 && type.equals("SERIES")) score++;
                            if ((day == Calendar.SATURDAY || day == Calendar.SUNDAY) && (normal.contains("famill") || normal.contains("coméd"))) score += 2;
                            if (item.year != null && item.year.equals(String.valueOf(now.get(Calendar.YEAR)))) score += 2;
                            if (like && yes.contains(key)) score += 3;
                            computed.put(item, score); topTen.add(item);
                            if (siblings) match.add(item);
                            // Keeps the ten best. A dropped item keeps its score only if the match
                            // queue still holds it, because that queue's comparator still needs
                            // it.
                            if (topTen.size() > 10) { CinemaItem removed = topTen.poll(); if (!match.contains(removed)) computed.remove(removed); }
                            // The match queue is limited to 16 in the same way.
                            if (match.size() > 16) { CinemaItem removed = match.poll(); if (!topTen.contains(removed)) computed.remove(removed); }
                        }
                    }
                }
                // A single channel has no alternative, so only groups of two or more remain.
                sportGroups.values().removeIf(x -> x.size() < 2);
                Map<String, List<CinemaItem>> alternatives = new HashMap<>(sportGroups);
                // Sorts each group from highest to lowest quality, so the first entry is the best
                // copy.
                for (List<CinemaItem> value : alternatives.values()) value.sort((a1, b1) -> Integer.compare(quality(b1.title), quality(a1.title)));
                List<CinemaItem> finalTop = new ArrayList<>(topTen), finalMatches = new ArrayList<>(match);
                // Rows are shown from highest to lowest score.
                finalTop.sort(order.reversed()); finalMatches.sort(order.reversed());
                String why = seed == null ? "" : seed.title;
                a.runOnUiThread(() -> { // Ignore un résultat devenu obsolète (profil, source ou catalogue changés)
                    if (a.isDestroyed() || a.isFinishing() || s.serial != gen || s.ref.get() != catalog || !profile.equals(Foyer.id(a)) || !page.equals(Foyer.scope(a))) return;
                    // stamp was set before the job was queued, so a start with the same inputs
                    // during or after this job returns at the fingerprint check instead of queuing
                    // another.
                    s.best = finalTop; s.because = finalMatches; s.reason = why; s.when = moment; s.matches = sportLive; s.copies = alternatives; s.done = seen; s.liked = yes; s.news = arrivals; render(a);
                });
            } catch (Exception e) { Style.warning("suggestions", e); }
        });
    }

    /**
     * The rows added here come from the last finished job; a job started by this call delivers its
     * results through a later render.
     */
    static void enrich(Activity a, List rows) throws Exception {
        CinemaCatalog catalog = (CinemaCatalog) Style.field(a, "catalog");
        String page = (String) Style.field(a, "page");
        List<CinemaItem> continueItems = Collections.emptyList();
        for (Object row : rows) if ("resume".equals(Style.field(row, "key"))) { continueItems = (List<CinemaItem>) Style.field(row, "items"); break; }
        if (page.equals("HOME") || page.equals("LIVE")) start(a, catalog, continueItems);
        Studio s = get(a);
        SharedPreferences p = Foyer.options(a);
        boolean home = page.equals("HOME"), live = page.equals("LIVE");
        if (!home && !live) return;
        // Each call passes extra as the target list, so every new row is collected there and
        // inserted in one step below.
        Method add = a.getClass().getDeclaredMethod("addRow", List.class, String.class, List.class);
        add.setAccessible(true);
        List<Object> extra = new ArrayList<>();
        if (home) {
            // Inside extra the order is new series, then "because you like", then the top 10.
            if (!s.news.isEmpty()) add.invoke(a, extra, "Du nouveau dans vos séries", s.news);
            if (!s.because.isEmpty() && p.getBoolean("lf_suggestions", true)) add.invoke(a, extra, "Parce que vous aimez " + s.reason, s.because);
            List<CinemaItem> best = s.best;
            if (p.getBoolean("hide_seen", false)) { best = new ArrayList<>(best); best.removeIf(item -> s.done.contains(item.key())); }
            if (!best.isEmpty()) add.invoke(a, extra, "Top 10  ·  Sélection " + s.when, best);
        }
        if (live && !s.matches.isEmpty()) add.invoke(a, extra, "Sport  ·  À suivre", s.matches);
        // Walks backwards so removing a row by index does not skip the next one. Resume and the
        // two list rows are left alone. Rows in extra are not filtered here; the top 10 row
        // already had finished titles removed when it was added.
        if (home && p.getBoolean("hide_seen", false) && !s.done.isEmpty()) {
            for (int i = rows.size() - 1; i >= 0; i--) {
                Object row = rows.get(i); String key = (String) Style.field(row, "key");
                if ("resume".equals(key) || "Ma liste".equals(key) || "Vos favoris".equals(key)) continue;
                List<CinemaItem> kept = new ArrayList<>((List<CinemaItem>) Style.field(row, "items"));
                if (kept.removeIf(item -> s.done.contains(item.key()))) {
                    if (kept.isEmpty()) rows.remove(i);
                    else rows.set(i, row.getClass().getConstructor(String.class, List.class, Runnable.class, int.class, String.class).newInstance(Style.field(row, "title"), kept, Style.field(row, "browse"), -1, key));
                }
            }
        }
        // Inserted after the first row, or at index 0 when the list is empty.
        if (!extra.isEmpty()) rows.addAll(Math.min(rows.size(), 1), extra);
        if (home) { // L'ordre du foyer passe avant ces découvertes
            // Newline-separated keys. Walking from last to first and moving each match to the
            // front leaves the first key on top: "a\nb" moves b, then a, giving a, b and then the
            // rest.
            String[] first = p.getString("lf_first", "").split("\\n");
            for (int i = first.length - 1; i >= 0; i--) if (!first[i].isEmpty()) for (int j = 0; j < rows.size(); j++) if (first[i].equals(Style.field(rows.get(j), "key"))) { rows.add(0, rows.remove(j)); break; }
        }
    }

    /**
     * Called again for recycled cards: the item mapping is updated every time, but the tag makes
     * the setup below run only once per card. On TV the state list animator is removed because
     * focus handles scale and elevation itself.
     */
    static void bind(FrameLayout card, CinemaItem item, ImageView poster) {
        bound.put(card, item);
        if (card.getTag(ACTION) != null) return;
        card.setTag(ACTION, true);
        if (Style.tv(card.getContext())) card.setStateListAnimator(null);
    }

    static void focus(Activity a, View old, View now) {
        if (!Style.tv(a)) return;
        // Returns the previous card to normal scale and elevation over 125 ms. Cancelling first
        // stops a half-finished focus animation from fighting this one.
        if (old != null && bound.containsKey(old)) { old.animate().cancel(); old.animate().scaleX(1).scaleY(1).translationZ(0).setDuration(125).start(); }
        if (now == null || !bound.containsKey(now)) return;
        // Scales by 3.5% around the centre and lifts by 3 dp over 145 ms.
        now.setPivotX(now.getWidth() / 2f); now.setPivotY(now.getHeight() / 2f);
        now.animate().cancel(); now.animate().scaleX(1.035f).scaleY(1.035f).translationZ(Style.dp(a, 3)).setDuration(145).start();
        CinemaItem item = bound.get(now); // Délai : un survol rapide ne déclenche pas l'aperçu
        // The preview runs only if, after 380 ms, the card is still focused, still bound to the
        // same item (a recycled card may show another) and the window still has focus.
        now.postDelayed(() -> { if (now.isFocused() && bound.get(now) == item && a.hasWindowFocus()) Ecran.peek(a, item); }, 380);
        ViewParent parent = now.getParent();
        // Tuning is done by reflection so any list class with these methods works. configured is
        // set only on success, so an unsupported parent is tried again on each focus and its error
        // is ignored.
        if (parent instanceof ViewGroup && !configured.containsKey((View) parent)) {
            ViewGroup strip = (ViewGroup) parent;
            try {
                strip.getClass().getMethod("setItemViewCacheSize", int.class).invoke(strip, 5);
                Object layout = strip.getClass().getMethod("getLayoutManager").invoke(strip);
                layout.getClass().getMethod("setInitialPrefetchItemCount", int.class).invoke(layout, 3);
                configured.put(strip, true);
            } catch (Exception unsupported) {}
        }
    }

    /**
     * Acts as a toggle. Picking the current vote again removes it. Picking the other vote moves
     * the key: a liked key voted down is taken from yes and added to no. The sets are copied
     * because sets returned by SharedPreferences must not be changed.
     */
    static void vote(Activity a, CinemaItem item, boolean liked) {
        SharedPreferences p = Foyer.pref(a, "likes");
        Set<String> yes = new HashSet<>(p.getStringSet("yes", Collections.emptySet()));
        Set<String> no = new HashSet<>(p.getStringSet("no", Collections.emptySet()));
        Set<String> active = liked ? yes : no;
        String key = item.key();
        boolean removed = active.contains(key);
        yes.remove(key); no.remove(key);
        if (!removed) active.add(key);
        p.edit().putStringSet("yes", yes).putStringSet("no", no).apply();
        get(a).stamp = "";
        render(a);
        Foyer.toast(a, removed ? "Avis retiré" : liked ? "Plus de titres similaires" : "Moins de titres similaires");
    }

    /**
     * Adds like and dislike buttons, with a check mark on the current vote, plus type-specific
     * actions. Resume entries are resolved first, so votes and follows use real catalog keys.
     */
    public static void menu(Activity a, Object rawItem, Dialog dialog, LinearLayout action) {
        try {
            CinemaCatalog catalog = (CinemaCatalog) Style.field(a, "catalog");
            CinemaItem item = resolve(catalog, (CinemaItem) rawItem);
            if (item == null) return;
            LinearLayout row = new LinearLayout(a); row.setGravity(Gravity.CENTER);
            for (boolean liked : new boolean[]{true, false}) {
                boolean set = Foyer.pref(a, "likes").getStringSet(liked ? "yes" : "no", Collections.emptySet()).contains(item.key());
                TextView button = Style.label(a, (set ? "✓  " : "") + (liked ? "J’aime" : "Pas pour moi"), 14, true);
                button.setGravity(Gravity.CENTER); button.setFocusable(true);
                button.setBackground(Style.focus(a, set ? 0xFF84233E : 0xFF262837, 0xFF532438, 10, 0xFFFF2857));
                button.setOnClickListener(v -> { dialog.dismiss(); vote(a, item, liked); });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, Style.dp(a, 46), 1);
                params.setMargins(Style.dp(a, 2), 0, Style.dp(a, 2), Style.dp(a, 8));
                row.addView(button, params);
            }
            action.addView(row);
            if ("LIVE".equals(item.type)) action(a, action, "Programme et rappels", () -> { dialog.dismiss(); Antenne.guide(a, item); });
            if ("SERIES".equals(item.type)) {
                SharedPreferences p = Foyer.pref(a, "series"); boolean watched = p.getBoolean("follow." + item.id, false);
                // The follow state is read again when clicked rather than taken from the label, so
                // the toggle stays correct if it changed meanwhile. Pending new, notice and badge
                // flags are cleared either way, and only a new follow triggers Antenne.inspect.
                action(a, action, watched ? "Ne plus suivre cette série" : "Suivre les nouvelles saisons", () -> { dialog.dismiss(); boolean now = p.getBoolean("follow." + item.id, false); p.edit().putBoolean("follow." + item.id, !now).remove("new." + item.id).remove("notice." + item.id).remove("badge." + item.id).apply(); if (!now) Antenne.inspect(a, item, true); Foyer.toast(a, now ? "Suivi retiré" : "Série suivie dans ce profil"); });
            }
        } catch (Exception e) { Style.warning("avis", e); }
    }

    /**
     * Full-width 46 dp button with a 6 dp gap below; dismissing the dialog is left to run.
     */
    static void action(Activity a, LinearLayout dialog, String text, Runnable run) {
        TextView button = Style.label(a, text, 15, true); button.setGravity(Gravity.CENTER);
        button.setFocusable(true); button.setBackground(Style.focus(a, 0xFF232630, 0xFF51253A, 10, 0xFFFF2857)); button.setOnClickListener(v -> run.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, Style.dp(a, 46));
        params.bottomMargin = Style.dp(a, 6); dialog.addView(button, params);
    }

    /**
     * Profile sync is left out for kid profiles.
     */
    static void settings(Activity a, Runnable previous) {
        Foyer.Pane pane = new Foyer.Pane(a, "Mon espace");
        pane.note(Foyer.name(a, Foyer.id(a)) + (Foyer.kid(a) ? "  ·  Jeunesse" : ""));
        pane.add("Changer ou ajouter un profil", () -> Foyer.choose(a));
        pane.add("Nom, avatar et recommandations", previous);
        pane.add("Organiser l’accueil", () -> arrange(a));
        pane.add("Guide TV et matchs", () -> Antenne.guide(a, null));
        pane.add("Mes notifications", () -> Antenne.notices(a));
        pane.add("Options de lecture", () -> tune(a));
        if (!Foyer.kid(a)) pane.add("Synchroniser la reprise", () -> Relais.configure(a));
        pane.show();
    }

    /**
     * keys, labels and defaults line up by index and must stay the same length. Each click flips
     * the value, clears the fingerprint, re-renders and reopens the pane, so the check marks show
     * the new state.
     */
    static void tune(Activity a) {
        Foyer.Pane pane = new Foyer.Pane(a, "Options de lecture");
        SharedPreferences p = Foyer.options(a);
        String[] keys = {"hide_seen", "preview", "failover", "quality", "cinema", "ambience"};
        String[] labels = {"Masquer les films terminés sur l’accueil", "Bandes-annonces silencieuses sur Wi-Fi", "Essayer une autre chaîne du même bouquet en cas de panne", "Préférer la meilleure définition disponible", "Mode cinéma pendant la lecture", "Couleurs selon l’affiche"};
        boolean[] defaults = {false, true, false, true, true, true};
        for (int index = 0; index < keys.length; index++) {
            boolean on = p.getBoolean(keys[index], defaults[index]);
            int option = index;
            pane.add((on ? "✓   " : "○   ") + labels[index], () -> { p.edit().putBoolean(keys[option], !on).apply(); get(a).stamp = ""; render(a); tune(a); });
        }
        pane.note("Les bandes-annonces et les programmes sont fournis par votre service TV. Maintiens la loupe pour dicter une recherche.");
        pane.show();
    }

    /**
     * From any other page it clicks the home tab found by resource name and tries again 350 ms
     * later, since the rows belong to the home page.
     */
    static void arrange(Activity a) {
        try {
            List<?> rows = (List<?>) Style.field(Style.field(a, "rows"), "rows");
            SharedPreferences p = Foyer.options(a);
            Foyer.Pane pane = new Foyer.Pane(a, "Organiser l’accueil");
            pane.note("Choisis la rangée à remonter en tête. Les autres gardent leur ordre relatif.");
            if (!"HOME".equals(Style.field(a, "page"))) {
                ((View) Style.field(Style.field(a, "binding"), "bottomNav")).findViewById(Class.forName("fr.dalroza.tv.R$id").getField("nav_home").getInt(null)).performClick();
                a.getWindow().getDecorView().postDelayed(() -> arrange(a), 350);
                return;
            }
            for (Object row : rows) {
                String key = (String) Style.field(row, "key");
                String title = (String) Style.field(row, "title");
                pane.add("↑   " + ("resume".equals(key) ? "En cours" : title), () -> {
                    // The chosen key goes first. LinkedHashSet drops its older place, and the
                    // empty string that splitting "" gives is removed. Example: "b\na" with a
                    // chosen gives "a\nb".
                    LinkedHashSet<String> order = new LinkedHashSet<>(); order.add(key); order.addAll(Arrays.asList(p.getString("lf_first", "").split("\n"))); order.remove("");
                    p.edit().putString("lf_first", TextUtils.join("\n", order)).apply(); render(a);
                });
            }
            pane.add("Réinitialiser l’ordre", () -> { p.edit().remove("lf_first").apply(); render(a); });
            pane.show();
        } catch (Exception e) { Style.warning("organisation", e); }
    }

    /**
     * Headless fragment that receives speech results for voice; 425 is the request code voice
     * uses.
     */
    public static class Voice extends Fragment {
        @Override public void onActivityResult(int code, int result, Intent data) {
            Activity a = getActivity(); if (a == null || code != 425) return;
            if (result == Activity.RESULT_OK && data != null) try {
                List<String> found = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS); if (found == null || found.isEmpty()) return;
                // Opens the catalog tools if hidden, then fills the search field with the first
                // result and puts the cursor at the end.
                Object binding = Style.field(a, "binding"); if (!((View) Style.field(binding, "catalogTools")).isShown()) ((View) Style.field(binding, "btnCatalogTools")).performClick();
                EditText search = (EditText) Style.field(binding, "etSearch"); search.setText(found.get(0)); search.setSelection(search.length());
            } catch (Exception e) { Style.warning("dictée", e); }
        }
    }

    /**
     * The fragment is reused by tag; commitNow attaches it before startActivityForResult. It
     * returns true even when dictation fails, after showing a message.
     */
    static boolean voice(Activity a) {
        try {
            FragmentManager manager = a.getFragmentManager(); Voice fragment = (Voice) manager.findFragmentByTag("lf-dictee");
            if (fragment == null) manager.beginTransaction().add(fragment = new Voice(), "lf-dictee").commitNow();
            fragment.startActivityForResult(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fr-FR").putExtra(RecognizerIntent.EXTRA_PROMPT, "Quel titre ou bouquet ?"), 425);
        } catch (Exception e) { Foyer.toast(a, "La dictée vocale est indisponible sur cet appareil."); }
        return true;
    }

    /**
     * Waits 900 ms and acts only if the activity's sourceKey still matches the current scope. A
     * comma in the stored ids means several profiles, which opens the chooser once per process.
     */
    public static void wake(Activity a) {
        a.getWindow().getDecorView().postDelayed(() -> {
            if (a.isDestroyed() || a.isFinishing()) return;
            try {
                if (!Foyer.scope(a).equals(Style.field(a, "sourceKey"))) return;
                if (!asked && Foyer.dir(a).getString("ids", "0").contains(",")) { asked = true; Foyer.choose(a); }
                Relais.resume(a); Antenne.check(a); Repere.warm(a);
            } catch (Exception e) { Style.warning("reprise", e); }
        }, 900);
    }

    /**
     * Stops the preview and the resume sync when the activity pauses.
     */
    public static void pause(Activity a) { Ecran.stop(a); Relais.stop(); }
}
