/*
 * Restyles an existing home activity while it runs. It reads the activity's view binding and
 * private fields by reflection, rebuilds the hero deck as a layered stage holding a title, a
 * metadata line and action buttons, restyles the header, and adds a floating dock on touch devices
 * plus a profile card. A weak map keeps one instance per activity: attach builds it, mounts the
 * views once and draws, and refresh redraws after the page or hero changes. The static highlights
 * and personal methods rework the hero list and the row list before the activity renders them.
 * Layout, scroll and pre-draw listeners then keep the header shade, insets, dock visibility and
 * poster framing in step.
 */
package fr.dalroza.tv;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fr.dalroza.tv.ui.portal.cinema.CinemaCatalog;
import fr.dalroza.tv.ui.portal.cinema.CinemaItem;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Habille l’écran d’accueil existant : en-tête, héros, dock de navigation
 * et carte de profil, en réutilisant les vues de l’activité.
 */
public final class Ecran {
    /**
     * Tag key that mount sets to true on the hero view; full reads it back to tell whether a view
     * has been restyled here.
     */
    private static final int PLATE = 0x5F020165;
    /**
     * Page keys in tab order. A key's index here is the tab number used by tab, links, dockItems,
     * navState and TITLES, so all of these must stay aligned. draw maps any unknown page to index
     * 0.
     */
    private static final String[] KEYS = {"HOME", "MOVIE", "SERIES", "LIVE", "LIST"};
    /**
     * Index-matched with KEYS. The same strings are passed to Style.Mark as dock icon names, and
     * their length sets the width of the television underline.
     */
    private static final String[] TITLES = {"Accueil", "Films", "Séries", "Direct", "Ma liste"};
    /**
     * Names of the navigation link ids, in KEYS order, resolved through idOf in the constructor.
     */
    private static final String[] IDS = {
            "nav_home", "nav_movie", "nav_series", "nav_live", "nav_list"
    };
    /**
     * Both keys and values are weak, so this map holds neither a destroyed activity nor its
     * screen. A key whose reference has been cleared still makes attach return early.
     */
    private static final WeakHashMap<Activity, WeakReference<Ecran>> screens = new WeakHashMap<>();
    /**
     * Matches a season and episode code in any letter case and captures the numbers without their
     * leading zeros: "S01E05" yields groups "1" and "5".
     */
    private static final Pattern CODE = Pattern.compile("(?i)\\bS0*(\\d+)\\s*E0*(\\d+)\\b");
    /**
     * Package-visible so other classes share the same sports test. It is used with find, so one
     * matching word anywhere in the checked text is enough.
     */
    static final Pattern SPORT = Pattern.compile(
            "(?iu)\\b(sport\\w*|foot\\w*|ligue|matchs?|basket|rugby|tennis|nba|"
                    + "formule 1|f1|motogp|champions|cyclisme|boxe)\\b");

    private final Activity activity;
    private final ViewGroup root;
    private final ViewGroup header;
    private final ViewGroup deck;
    private final ViewGroup hero;
    private final ImageView artwork;
    private final TextView play;
    private final TextView info;
    private final TextView save;
    private final TextView meta;
    private final TextView summary;
    private final ImageButton profile;
    private final ImageButton search;
    private final View scroll;
    private final View tools;
    private final boolean television;
    private final int screenWidth;
    private final int screenHeight;
    private final int edge;
    /**
     * The activity's "binding" object; every view lookup in this class reads a field of it by
     * name.
     */
    private final Object binding;
    private final ViewGroup nav;
    /**
     * Navigation link views, index-matched with KEYS. The constructor throws if any one is
     * missing.
     */
    private final View[] links = new View[5];
    /**
     * Filled only on touch devices, where the dock is built; on television every entry stays null.
     */
    private final TextView[] dockItems = new TextView[5];
    /**
     * Current tab index. It stays -1 until the first draw, so that first draw always runs the
     * tab-change branch and skips the fade animation.
     */
    private int tab = -1;
    /**
     * Header alpha last applied by bar. The starting -1 forces the first call to paint.
     */
    private int shade = -1;
    /**
     * Header bar height including the status inset. mount computes it before styleHeader and draw
     * read it.
     */
    private int topHeight;
    private TextView heading;
    private LinearLayout block;
    private LinearLayout cta;
    private View brand;
    private FrameLayout stage;
    /**
     * Drawable that poster last framed. draw clears it so the next pre-draw pass frames again,
     * even when the drawable is the same.
     */
    private Drawable previous;
    private int posterWidth;
    private int posterHeight;
    private View softEdge;
    private LinearLayout identity;
    private TextView avatar;
    private TextView alias;
    private SharedPreferences prefs;
    private int accent;
    /**
     * Whether the catalog tools panel was shown at the last layout pass. When this flips, the
     * scroll view's top anchor flips with it.
     */
    private boolean open;
    /**
     * Metadata text of a live hero, or null when the hero is not live. Besides guarding the meta
     * watcher, it changes how poster frames the image.
     */
    private String liveLabel;
    private Visuels preview;
    private LinearLayout dock;
    /**
     * Cached selection and focus bitmask for each link, used by tvStyle. -1 means the link has not
     * been styled yet.
     */
    private final int[] navState = {-1, -1, -1, -1, -1};
    /**
     * Accent colors picked by the stored "lf_accent" index; the same order backs the swatches in
     * edit.
     */
    private final int[] colors = {0xFFAD1847, 0xFF235B9F, 0xFF127464, 0xFF7334B6, 0xFFB34513};

    /** Prend possession de l’activité accueil avec ses propres vues existantes. */
    private Ecran(Activity activity, View nav) throws Exception {
        this.activity = activity;
        this.nav = (ViewGroup) nav;
        television = Style.tv(activity);
        screenWidth = Style.width(activity);
        screenHeight = Style.height(activity);
        edge = Style.side(activity);
        binding = Style.field(activity, "binding");
        // Each lookup throws if the binding has no such field. The exception leaves the
        // constructor, and attach logs it without registering anything.
        header = (ViewGroup) viewById("header");
        // root is the header's parent; mount and layoutNow pad and recolor it, and compare the
        // scroll and tools parents against it.
        root = Style.parent(header);
        deck = (ViewGroup) viewById("heroDeck");
        hero = (ViewGroup) viewById("hero");
        artwork = (ImageView) viewById("imgHero");
        play = (TextView) viewById("btnHeroPlay");
        info = (TextView) viewById("btnHeroInfo");
        save = (TextView) viewById("btnHeroSave");
        meta = (TextView) viewById("tvHeroMeta");
        summary = (TextView) viewById("tvHeroDescription");
        profile = (ImageButton) viewById("btnProfile");
        search = (ImageButton) viewById("btnCatalogTools");
        scroll = viewById("scrollHome");
        tools = viewById("catalogTools");
        EditText entry = (EditText) viewById("etSearch");
        Repere.bar(activity, entry);
        // Each link is found inside the given nav view by its generated id. A missing one throws,
        // so a half-wired screen is never registered.
        for (int i = 0; i < links.length; i++) {
            links[i] = nav.findViewById(idOf(IDS[i]));
            if (links[i] == null) throw new IllegalStateException("navigation");
        }
    }

    private int dip(float value) {
        return Style.dp(activity, value);
    }

    /**
     * Reads a view from the binding by field name. Besides the constructor, it runs again on every
     * layout pass for heroControls and tvSectionTitle.
     */
    private View viewById(String name) throws Exception {
        return (View) Style.field(binding, name);
    }

    /**
     * Reads a generated resource id by reflection on the app's R$id class. An unknown name throws
     * NoSuchFieldException, which aborts attach.
     */
    private int idOf(String name) throws Exception {
        return Class.forName("fr.dalroza.tv.R$id").getField(name).getInt(null);
    }

    /**
     * Returns false for any view that mount has not tagged, because getTag then returns null.
     */
    public static boolean full(View view) {
        return Boolean.TRUE.equals(view.getTag(PLATE));
    }

    public static void attach(Activity activity, View nav) {
        // Dying activities are skipped, and so is any activity already in the map, so mount runs
        // at most once per activity.
        if (activity.isDestroyed() || activity.isFinishing() || screens.containsKey(activity)) return;
        try {
            Ecran ecran = new Ecran(activity, nav);
            // mount runs before registration. If it throws, nothing is stored, and a later attach
            // call for the same activity tries again.
            ecran.mount();
            // Registered before draw, so a failing first draw still leaves the screen reachable by
            // refresh, of, stop and peek.
            screens.put(activity, new WeakReference<>(ecran));
            ecran.draw();
        } catch (Exception e) {
            Log.w("LF-Ecran", "Installation de l’accueil", e);
        }
    }

    public static void refresh(Activity activity) {
        // Does nothing if the activity was never attached or its screen has been collected.
        // Failures while drawing are only reported through Style.warning.
        WeakReference<Ecran> reference = screens.get(activity);
        Ecran ecran = reference == null ? null : reference.get();
        if (ecran == null) return;
        try {
            ecran.draw();
        } catch (Exception e) {
            Style.warning("titre", e);
        }
    }

    /**
     * Met en tête du héros une reprise en cours, habillée de l’affiche du
     * catalogue, ou à défaut une chaîne sportive de la liste.
     */
    public static List highlights(Activity activity, List hero, List rows) {
        try {
            // If Foyer.kid is true and the catalog is empty, an empty hero list replaces the
            // original one.
            if (Foyer.kid(activity)
                    && ((CinemaCatalog) Style.field(activity, "catalog")).size() == 0) {
                return new ArrayList<>();
            }
            // With suggestions turned off in the per-source settings, the hero list is returned
            // unchanged.
            if (!settings(activity).getBoolean("lf_suggestions", true)) return hero;
            CinemaCatalog catalog = (CinemaCatalog) Style.field(activity, "catalog");
            if (catalog.size() == 0) return hero;
            List<CinemaItem> result = new ArrayList<>();
            // At most one resume entry is promoted: the first in the "resume" row that is not
            // completed, is at least 30 s in and has a catalog source with an image. For example,
            // 20_000 ms is skipped and 45_000 ms is taken. The copy keeps the resume id, title and
            // position, but takes the source's image and year.
            for (CinemaItem resume : watching(rows)) {
                if (resume.isCompletedResume() || resume.resumePositionMs < 30_000L) continue;
                CinemaItem source = source(catalog, resume);
                if (source == null || source.image == null || source.image.isEmpty()) continue;
                result.add(new CinemaItem(resume.type, resume.id, resume.title, source.image,
                        source.year, resume.category, resume.streamUrl,
                        resume.resumePositionMs, resume.resumeDurationMs));
                break;
            }
            // Fallback when no resume entry qualifies: from each "Ma liste" or "Vos favoris" row,
            // the first live item that passes the sports test. The break only leaves the inner
            // loop, so each matching row can add one item.
            if (result.isEmpty()) {
                for (Object row : rows) {
                    String key = (String) Style.field(row, "key");
                    if (!key.equals("Ma liste") && !key.equals("Vos favoris")) continue;
                    for (CinemaItem item : (List<CinemaItem>) Style.field(row, "items")) {
                        if ("LIVE".equals(item.type) && sports(item)) {
                            result.add(item);
                            break;
                        }
                    }
                }
            }
            // Then appends the original hero items. Any item whose key equals the current first
            // entry is skipped, so a promoted title is not shown twice. When nothing was promoted,
            // the first hero item becomes that reference.
            for (CinemaItem item : (List<CinemaItem>) hero) {
                if (result.isEmpty() || !item.key().equals(result.get(0).key())) result.add(item);
            }
            return result;
        } catch (Exception e) {
            Style.warning("sélection", e);
            return hero;
        }
    }

    /** Réorganise les rangées de la page, puis laisse Studio les enrichir. */
    public static void personal(Activity activity, List rows) {
        // existing catches its own exceptions, so Studio.enrich always runs, even when the
        // reordering fails.
        existing(activity, rows);
        try {
            Studio.enrich(activity, rows);
        } catch (Exception e) {
            Style.warning("rubriques", e);
        }
    }

    private static void existing(Activity activity, List rows) {
        try {
            String page = (String) Style.field(activity, "page");
            // Only the HOME, LIST and LIVE pages are reworked; any other page leaves the rows as
            // they are.
            if (!page.equals("HOME") && !page.equals("LIST") && !page.equals("LIVE")) return;
            CinemaCatalog catalog = (CinemaCatalog) Style.field(activity, "catalog");
            if (catalog.size() == 0) return;
            // The activity's private addRow(target, title, items) is called by reflection. The
            // index moves below assume it appends the new row at the end of the list passed in.
            Method add = activity.getClass().getDeclaredMethod(
                    "addRow", List.class, String.class, List.class);
            add.setAccessible(true);
            List<CinemaItem> watching = watching(rows);
            // LIST page: the "Vos favoris" row is split into a movies and series row and a
            // channels row, inserted at the same index. If neither has items, the original row
            // stays.
            if ("LIST".equals(page)) {
                for (int i = 0; i < rows.size(); i++) {
                    if (!"Vos favoris".equals(Style.field(rows.get(i), "key"))) continue;
                    Object store = Style.field(activity, "favorites");
                    Set<String> keys = (Set<String>) store.getClass().getMethod("keys").invoke(store);
                    List<CinemaItem> movies = new ArrayList<>();
                    List<CinemaItem> channels = new ArrayList<>();
                    for (CinemaItem item : catalog.favorites(keys)) {
                        ("LIVE".equals(item.type) ? channels : movies).add(item);
                    }
                    List<Object> replacement = new ArrayList<>();
                    if (!movies.isEmpty()) add.invoke(activity, replacement,
                            "Mes films et séries", movies);
                    if (!channels.isEmpty()) add.invoke(activity, replacement,
                            "Mes chaînes favorites", channels);
                    if (!replacement.isEmpty()) {
                        rows.remove(i);
                        rows.addAll(i, replacement);
                    }
                    break;
                }
                // When there is no resume row but the activity reports resume items, addResumeRow
                // is asked to add one. The size check moves the new last row to the top only if a
                // row was actually added.
                if (watching.isEmpty() && !((List<?>) aCall(activity, "resumeItems")).isEmpty()) {
                    Method resume = activity.getClass().getDeclaredMethod("addResumeRow", List.class);
                    resume.setAccessible(true);
                    int size = rows.size();
                    resume.invoke(activity, rows);
                    if (rows.size() > size) rows.add(0, rows.remove(size));
                }
                return;
            }
            // LIVE page: favorite live channels are gathered into a new row, which is then moved
            // from the end of the list to the top.
            if ("LIVE".equals(page)) {
                Object store = Style.field(activity, "favorites");
                Set<String> keys = (Set<String>) store.getClass().getMethod("keys").invoke(store);
                List<CinemaItem> favorites = new ArrayList<>();
                for (CinemaItem item : catalog.favorites(keys)) {
                    if ("LIVE".equals(item.type)) favorites.add(item);
                }
                if (!favorites.isEmpty()) {
                    add.invoke(activity, rows, "Mes chaînes favorites", favorites);
                    rows.add(0, rows.remove(rows.size() - 1));
                }
                return;
            }
            // HOME page from here on: this needs a non-empty resume row and suggestions turned on.
            if (watching.isEmpty() || !settings(activity).getBoolean("lf_suggestions", true)) return;
            Object carousel = Style.field(activity, "carousel");
            // When the carousel currently shows the first resume item, reorder rotates the resume
            // row so that it does not open with the same title.
            CinemaItem visible = (CinemaItem) carousel.getClass().getMethod("current").invoke(carousel);
            if (visible != null && visible.key().equals(watching.get(0).key())) {
                reorder(rows, watching);
            }
            // Each resume title whose source is in the catalog votes for its "type:category". The
            // keys are also kept in seen, so suggestions leave them out. Because of LinkedHashMap
            // order and the strict > test, the earliest category wins a tie: two votes for
            // "MOVIE:12" seen before two for "SERIES:4" pick "MOVIE:12".
            Set<String> seen = new HashSet<>();
            Map<String, Integer> votes = new LinkedHashMap<>();
            for (CinemaItem item : watching) {
                CinemaItem source = source(catalog, item);
                if (source == null) continue;
                seen.add(source.key());
                String category = source.type + ":" + source.category;
                votes.put(category, votes.getOrDefault(category, 0) + 1);
            }
            String wanted = null;
            int best = 0;
            for (Map.Entry<String, Integer> vote : votes.entrySet()) {
                if (vote.getValue() > best) {
                    best = vote.getValue();
                    wanted = vote.getKey();
                }
            }
            if (wanted == null) return;
            // Finds the display category matching the winner and collects up to 18 of its items
            // not already watched. Fewer than 3 drops the suggestion altogether.
            for (CinemaCatalog.Category category : catalog.displayCategories) {
                if (!wanted.equals(category.type + ":" + category.id)) continue;
                List<CinemaItem> suggestions = new ArrayList<>();
                for (CinemaItem item : catalog.items(category)) {
                    if (!seen.contains(item.key())) suggestions.add(item);
                    if (suggestions.size() == 18) break;
                }
                if (suggestions.size() < 3) return;
                int existingIndex = -1;
                // Looks for a row already keyed with the winning category; if several match, the
                // last one wins. That row moves to index 1, or to 0 when it was the only row.
                for (int i = 0; i < rows.size(); i++) {
                    if (wanted.equals(Style.field(rows.get(i), "key"))) existingIndex = i;
                }
                if (existingIndex >= 0) {
                    Object row = rows.remove(existingIndex);
                    rows.add(Math.min(1, rows.size()), row);
                } else {
                    // Otherwise a new prefixed row is added and moved from the end to index 1. The
                    // min with size-1 keeps the index valid when the list holds only the new row.
                    add.invoke(activity, rows, "Pour vous  ·  " + category.title, suggestions);
                    rows.add(Math.min(1, rows.size() - 1), rows.remove(rows.size() - 1));
                }
                return;
            }
        } catch (Exception e) {
            Style.warning("préférences", e);
        }
    }

    /**
     * Invokes a no-argument method declared on the activity's own class. getDeclaredMethod does
     * not see inherited methods, so such a name throws NoSuchMethodException.
     */
    private static Object aCall(Activity activity, String name) throws Exception {
        Method method = activity.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(activity);
    }

    /**
     * One preferences file per source, named from the activity's "sourceKey" field, so alias,
     * accent and suggestions differ between sources.
     */
    private static SharedPreferences settings(Activity activity) throws Exception {
        return Foyer.storage(activity, "home-view:" + Style.field(activity, "sourceKey"),
                Context.MODE_PRIVATE);
    }

    /**
     * Items of the first row keyed "resume", or an immutable empty list when there is none.
     */
    private static List<CinemaItem> watching(List<?> rows) throws Exception {
        for (Object row : rows) {
            if ("resume".equals(Style.field(row, "key"))) {
                return (List<CinemaItem>) Style.field(row, "items");
            }
        }
        return Collections.emptyList();
    }

    /**
     * Maps resume ids to catalog keys: "movie:42" looks up "MOVIE:42", and "series:x" looks up
     * "SERIES:x". Any other id prefix returns null without a lookup.
     */
    private static CinemaItem source(CinemaCatalog catalog, CinemaItem item) {
        if (item.id.startsWith("series:")) {
            return catalog.find("SERIES:" + item.id.substring("series:".length()));
        }
        if (item.id.startsWith("movie:")) {
            return catalog.find("MOVIE:" + item.id.substring("movie:".length()));
        }
        return null;
    }

    private static boolean sports(CinemaItem item) {
        // String concatenation turns a null title or genre into the text "null", so no null check
        // is needed here.
        return SPORT.matcher(item.title + " " + item.catalogGenres).find();
    }

    /**
     * Acts only when there are at least 5 resume items. It rebuilds the resume row through the row
     * class's five-argument constructor, with the first item moved to the end: [A,B,C,D,E] becomes
     * [B,C,D,E,A]. The browse action is kept, and the title, the -1 and the "resume" key are
     * passed as fixed values.
     */
    private static void reorder(List rows, List<CinemaItem> watching) throws Exception {
        if (watching.size() < 5) return;
        for (int i = 0; i < rows.size(); i++) {
            Object row = rows.get(i);
            if (!"resume".equals(Style.field(row, "key"))) continue;
            List<CinemaItem> carousel = new ArrayList<>(watching);
            carousel.add(carousel.remove(0));
            Constructor<?> builder = row.getClass().getConstructor(
                    String.class, List.class, Runnable.class, int.class, String.class);
            rows.set(i, builder.newInstance("Reprendre", carousel,
                    Style.field(row, "browse"), -1, "resume"));
            return;
        }
    }

    private void mount() throws Exception {
        root.setBackgroundColor(television ? 0xFF07090E : 0xFF050608);
        activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        activity.getWindow().setNavigationBarColor(0xFF050608);
        // Touch devices take the status inset from the root's top padding, or from the window
        // insets when that padding is zero. Television uses 0.
        int statusInset = television ? 0 : root.getPaddingTop();
        if (!television && statusInset == 0 && root.getRootWindowInsets() != null) {
            statusInset = root.getRootWindowInsets().getSystemWindowInsetTop();
        }
        // Example: 54 dp on a touch device plus a 24 px status inset. styleHeader then gives the
        // bar this height minus the inset.
        topHeight = dip(television ? 55 : 54) + statusInset;

        // Le défilement part du haut de l’écran, sous l’en-tête transparent.
        ViewGroup.LayoutParams scrollParams = scroll.getLayoutParams();
        // Only when scroll is a direct child of root. The two fields are set by name, so params
        // without them throw and attach gives up. layoutNow flips the same two fields when the
        // tools panel opens or closes.
        if (Style.parent(scroll) == root) {
            scrollParams.getClass().getField("topToBottom").setInt(scrollParams, -1);
            scrollParams.getClass().getField("topToTop").setInt(scrollParams, 0);
            scroll.setLayoutParams(scrollParams);
        }
        // Root padding is cleared here; layoutNow later pads the bottom only when a large bottom
        // inset appears.
        root.setPadding(0, 0, 0, 0);
        scroll.setPadding(0, 0, 0, 0);
        if (scroll instanceof ViewGroup) ((ViewGroup) scroll).setClipToPadding(false);
        ViewGroup wrapper = Style.parent(deck);
        wrapper.setClipChildren(false);
        wrapper.setClipToPadding(false);
        // Bottom room under the deck is 44 dp on television and 122 dp on touch devices. Turning
        // clipping off lets the stage draw past the deck and its wrapper.
        wrapper.setPadding(0, 0, 0,
                television ? dip(44) : dip(122));
        deck.setPadding(0, 0, 0, 0);
        if (deck.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) deck.getLayoutParams()).setMargins(0, 0, 0, 0);
        }
        deck.setClipChildren(false);
        deck.setClipToPadding(false);

        // The hero and its controls are taken off their current parents before the deck is
        // emptied, so each can be re-added to the new stage or text block.
        for (View child : new View[] {hero, play, info, save, meta, summary}) Style.detach(child);
        deck.removeAllViews();
        ((LinearLayout) deck).setGravity(Gravity.TOP | Gravity.START);

        // The stage layers its children in addView order: the hero with its artwork, softEdge, the
        // readability vignette, the bottom fade, and the text block on top.
        stage = new FrameLayout(activity);
        deck.addView(stage, new LinearLayout.LayoutParams(-1, -1));

        // Marks the hero for full and strips its padding and clipping so the artwork can fill the
        // whole stage.
        hero.setTag(PLATE, true);
        hero.setClipToOutline(false);
        hero.setPadding(0, 0, 0, 0);
        hero.setBackground(Style.fade(GradientDrawable.Orientation.TL_BR,
                0xFF29374B, 0xFF251B28, 0xFF07090E));
        for (int i = 0; i < hero.getChildCount(); i++) {
            // Seule l’affiche reste visible dans le héros d’origine.
            View child = hero.getChildAt(i);
            if (child != artwork) {
                child.setAlpha(0f);
                child.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
        }
        artwork.setLayoutParams(Style.frame(-1, -1, Gravity.CENTER));
        stage.addView(hero, Style.frame(-1, -1, Gravity.CENTER));
        stage.setClipChildren(false);
        stage.setClipToPadding(false);

        // An empty overlay layer; poster gives it a gradient only when framing a tall poster on a
        // wide stage.
        softEdge = new View(activity);
        stage.addView(softEdge, Style.frame(-1, -1, Gravity.CENTER));

        // Voile de lisibilité sous la colonne de texte.
        View vignette = new View(activity);
        vignette.setBackground(television ? Style.fade(GradientDrawable.Orientation.LEFT_RIGHT,
                0xEB05070C, 0x99050911, 0x24050911, 0x0D050911, 0x26050911)
                : Style.fade(GradientDrawable.Orientation.TOP_BOTTOM,
                0x9A03060B, 0x0003050A, 0x0803050A, 0x5103050A, 0xEE050608));
        stage.addView(vignette, Style.frame(-1, -1, Gravity.CENTER));

        // Fondu du bas de la scène vers le fond de l’écran.
        View finalShade = new View(activity);
        finalShade.setBackground(Style.fade(GradientDrawable.Orientation.TOP_BOTTOM,
                0x0005090E, 0x0005090E, 0x1A05090E, 0x9805090E,
                television ? 0xFF07090E : 0xFF050608));
        stage.addView(finalShade, Style.frame(-1, -1, Gravity.CENTER));

        // The text column is bottom-anchored: on television, 59% of the width at the left; on
        // touch devices, full width and centered.
        block = new LinearLayout(activity);
        block.setOrientation(LinearLayout.VERTICAL);
        block.setGravity(television ? Gravity.START : Gravity.CENTER_HORIZONTAL);
        FrameLayout.LayoutParams blockParams = Style.frame(
                television ? (int) (screenWidth * .59f) : -1,
                -2, (television ? Gravity.START : Gravity.CENTER)
                        | Gravity.BOTTOM);
        // Example on a 1920×1080 television: left margin 1920×0.042 = 80 px and bottom margin
        // 1080×0.081 = 87 px. draw later replaces the bottom margin.
        blockParams.setMargins(television ? (int) (screenWidth * .042f) : edge, 0,
                television ? 0 : edge, television ? (int) (screenHeight * .081)
                        : dip(13));
        stage.addView(block, blockParams);

        heading = Style.label(activity, "", television ? 60 : 34, false);
        heading.setTypeface(Typeface.SERIF);
        heading.setTextColor(0xFFFFFFFF);
        heading.setLetterSpacing(-0.048f);
        heading.setGravity(television ? Gravity.START : Gravity.CENTER);
        heading.setShadowLayer(dip(5), 0, 1, 0x8C000000);
        heading.setSingleLine(false);
        heading.setMaxLines(2);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        // Auto-size runs in pixels from 24 or 17 up to 7.5% of the width on television (144 px at
        // 1920) or min(10.4% of width, 46 dp) on touch, in 1 px steps.
        heading.setAutoSizeTextTypeUniformWithConfiguration(
                television ? 24 : 17,
                Math.round(television ? screenWidth * .075f
                        : Math.min(screenWidth * .104f, dip(46))), 1, TypedValue.COMPLEX_UNIT_PX);
        meta.setTextColor(0xFFFFFFFF);
        meta.setTextSize(television ? 15 : 13);
        meta.setGravity(television ? Gravity.START : Gravity.CENTER);
        meta.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        meta.setSingleLine();
        meta.setIncludeFontPadding(false);
        summary.setTextSize(television ? 17 : 14);
        summary.setTextColor(0xFFFFFFFF);
        summary.setMaxLines(1);
        summary.setEllipsize(TextUtils.TruncateAt.END);
        summary.setIncludeFontPadding(false);
        summary.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // The order of meta differs: above the heading on television, below it on touch devices.
        if (television) {
            block.addView(meta, new LinearLayout.LayoutParams(-1, -2));
        }
        // The heading gets a fixed height: 15.2% of the screen height on television, and min(65
        // dp, 15.8% of width) on touch devices.
        block.addView(heading, new LinearLayout.LayoutParams(-1, television
                ? (int) (screenHeight * .152f) : Math.min(dip(65),
                Math.round(screenWidth * .158f))));
        if (!television) block.addView(meta, new LinearLayout.LayoutParams(-1, -2));
        block.addView(summary, new LinearLayout.LayoutParams(-1, -2));

        cta = new LinearLayout(activity);
        cta.setGravity(television ? Gravity.CENTER_VERTICAL : Gravity.CENTER);
        LinearLayout.LayoutParams ctaParams = new LinearLayout.LayoutParams(
                -1, television ? (int) (screenHeight * .081f) : dip(44));
        ctaParams.topMargin = dip(television ? 19 : 14);
        block.addView(cta, ctaParams);

        Style.button(play, 0xFF08080A, 0xFFFFFFFF, 9, 0xFFFF2857);
        play.setTextSize(television ? 17 : 16);
        Style.icon(play, "play", 0xFF09090B, television ? 19 : 18);
        play.setFocusable(true);
        // Both the info button and a click anywhere on the hero open details.
        info.setOnClickListener(view -> details());
        hero.setOnClickListener(view -> details());
        Style.button(info, 0xFFFFFFFF, 0xB3222A37, 9, 0xFFFF2857);
        info.setTextSize(16);
        Style.icon(info, "info", 0xFFFFFFFF, television ? 23 : 24);
        info.setText(television ? "Détails" : "");
        info.setContentDescription("Détails");
        Style.button(save, 0xFFFFFFFF, 0xB3222A37, 9, 0xFFFF2857);
        save.setTextSize(19);

        // Play stretches with weight 1 on touch devices, and wraps its text on television with
        // wider side padding.
        cta.addView(play, new LinearLayout.LayoutParams(
                television ? -2 : 0, -1, television ? 0f : 1f));
        play.setPadding(dip(television ? 26 : 5), 0, dip(television ? 26 : 5), 0);
        // info and save have fixed widths. On television info is 119 dp wide to hold its "Détails"
        // text; otherwise both are 46 dp icon squares.
        for (TextView action : new TextView[] {info, save}) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(action == info
                    && television ? dip(119) : dip(46), -1);
            params.leftMargin = dip(television ? 12 : 8);
            cta.addView(action, params);
        }
        // Les contrôles d’origine restent en place, sans hauteur ni visibilité.
        ViewGroup.LayoutParams controlsParams = viewById("heroControls").getLayoutParams();
        // layoutNow also sets these controls to GONE whenever they become visible again.
        controlsParams.height = 0;
        viewById("heroControls").setLayoutParams(controlsParams);
        viewById("heroControls").setAlpha(0f);
        viewById("heroControls").setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        // layoutNow keeps hiding the section title whenever it reappears.
        viewById("tvSectionTitle").setVisibility(View.GONE);

        styleHeader(statusInset);
        profileCard();
        // A long press on search is handed to Studio.voice, and its result becomes the listener's
        // return value.
        search.setOnLongClickListener(view -> Studio.voice(activity));
        search.setContentDescription(
                "Recherche, bouquets, collections. Appui long pour dicter.");
        // On television, every global focus change is also forwarded to Studio.focus.
        if (television) root.getViewTreeObserver().addOnGlobalFocusChangeListener(
                (oldView, newView) -> Studio.focus(activity, oldView, newView));
        search.setTooltipText("Maintiens pour dicter");

        // preview is built after the heading, hero and block exist; draw, stop and peek all reach
        // it through this field.
        preview = new Visuels(activity, stage, artwork, heading, hero, block);
        // poster runs before each frame. It always returns true so drawing goes on, and it returns
        // early when nothing has changed.
        artwork.getViewTreeObserver().addOnPreDrawListener(this::poster);
        // Le direct garde sa mention au lieu d’une métadonnée absente.
        meta.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count,
                    int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before,
                    int count) {}
            @Override public void afterTextChanged(Editable value) {
                // The nested setText fires this watcher again. It stops there because liveLabel is
                // always one of the two live strings built in draw, and neither contains the
                // trigger text.
                if (liveLabel != null && value.toString().contains("non communiqué")) {
                    meta.setText(liveLabel);
                }
            }
        });

        tools.setBackgroundColor(0xFF0D1016);
        Style.tune(tools, true);
        // Scrolling updates the header shade through bar. Every layout pass runs layout, and the
        // posted call runs it once more after the current frame.
        scroll.getViewTreeObserver().addOnScrollChangedListener(this::bar);
        root.getViewTreeObserver().addOnGlobalLayoutListener(this::layout);
        activity.getWindow().getDecorView().post(this::layout);
    }

    private void styleHeader(int inset) throws Exception {
        // This assumes the header's first child is the bar LinearLayout and the bar's first child
        // is the title TextView. Any other structure throws a ClassCastException and attach fails.
        LinearLayout bar = (LinearLayout) header.getChildAt(0);
        ViewGroup.LayoutParams layout = header.getLayoutParams();
        layout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        header.setLayoutParams(layout);
        header.setElevation(0);
        // The translation Z and bringToFront keep the header drawn above the scroll view and the
        // stage, whose tops now sit under it.
        header.setTranslationZ(dip(12));
        header.bringToFront();
        bar.setPadding(television ? edge : dip(15), 0, television ? edge : dip(12), 0);
        // The status inset is carried by the header's top padding, which is why the bar's height
        // subtracts it.
        header.setPadding(0, inset, 0, 0);
        bar.getLayoutParams().height = topHeight - inset;
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(Color.TRANSPARENT);

        TextView title = (TextView) bar.getChildAt(0);
        title.setText("La Formule TV");
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setTypeface(Typeface.create("sans-serif-black", 0));
        title.setSingleLine();
        title.setTextSize(television ? 19 : 17);
        title.setLetterSpacing(-0.035f);
        title.setPadding(0, 0, 0, 0);
        title.setIncludeFontPadding(false);
        brand = title;
        title.setCompoundDrawablesWithIntrinsicBounds(
                new Style.Mark(activity, "LF", 0xFFFF2857, television ? 46 : 37),
                null, null, null);
        title.setCompoundDrawablePadding(dip(5));
        // Largeur fixe sur la télé, poids 1 sur mobile.
        title.setLayoutParams(new LinearLayout.LayoutParams(
                television ? Math.round(screenWidth * .255f) : 0, -1,
                television ? 0f : 1f));

        // Search and profile share one square size and focus background. The profile's padding and
        // background are then replaced, and updateIdentity may swap its image.
        for (ImageButton button : new ImageButton[] {search, profile}) {
            int side = dip(television ? 46 : 43);
            button.setLayoutParams(new LinearLayout.LayoutParams(side, side));
            button.setImageTintList(null);
            button.setPadding(dip(9), dip(9), dip(9), dip(9));
            button.setScaleType(ImageView.ScaleType.FIT_CENTER);
            button.setBackgroundTintList(null);
            button.setBackground(Style.focus(activity, 0x00000000, 0x8C1D212B, 28, 0xFFFF2857));
            button.setImageDrawable(new Style.Mark(activity,
                    button == search ? "search" : "profile", 0xFFFFFFFF, 24));
        }
        profile.setPadding(dip(11), dip(11), dip(11), dip(11));
        profile.setBackground(Style.focus(activity, 0x852D3543, 0xFF463145, 28, 0xFFFF2857));
        profile.setContentDescription("Profil et paramètres");

        if (!television) {
            // Sur mobile, la navigation d’origine laisse place à un dock flottant.
            nav.setVisibility(View.GONE);
            dock = new LinearLayout(activity);
            dock.setGravity(Gravity.CENTER);
            GradientDrawable plate = Style.bg(activity, 0xF025262A, 36);
            plate.setStroke(dip(1), 0x38FFFFFF);
            dock.setBackground(plate);
            dock.setElevation(dip(12));
            dock.setPadding(dip(5), dip(5), dip(5), dip(5));
            for (int i = 0; i < TITLES.length; i++) {
                TextView item = Style.label(activity, TITLES[i], 11, true);
                item.setTag("dock-" + i);
                item.setGravity(Gravity.CENTER);
                item.setClickable(true);
                item.setFocusable(true);
                item.setPadding(0, dip(5), 0, dip(3));
                item.setCompoundDrawablePadding(dip(3));
                int index = i;
                item.setOnClickListener(view -> {
                    // Un nouvel appui sur l’onglet courant remonte en haut de page.
                    if (tab == index && tools.getVisibility() != View.VISIBLE) {
                        scroll.scrollTo(0, 0);
                    } else {
                        // When the tools panel is visible, search is clicked first and then the
                        // link, so a tab switch goes through the activity's own handlers.
                        if (tools.getVisibility() == View.VISIBLE) search.performClick();
                        links[index].performClick();
                    }
                });
                dockItems[i] = item;
                dock.addView(item, new LinearLayout.LayoutParams(0, -1, 1f));
            }
            FrameLayout host = (FrameLayout) activity.findViewById(android.R.id.content);
            // Dock width is min(screen − 28 dp, 475 dp): a 360 dp wide phone gets 332 dp, and wide
            // screens stop at 475 dp.
            FrameLayout.LayoutParams params = Style.frame(Math.min(
                    screenWidth - dip(14) * 2, dip(475)), dip(65), Gravity.BOTTOM
                    | Gravity.CENTER_HORIZONTAL);
            // Starting margin. layoutNow keeps it at 10 dp plus the system bottom inset while no
            // keyboard-sized inset is present.
            params.bottomMargin = dip(10) + Math.max(root.getPaddingBottom(), 0);
            host.addView(dock, params);
        } else {
            // On television the original nav takes the bar's remaining width, to the right of the
            // fixed-width title, with right padding of 1/16 of the screen width.
            nav.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 1f));
            nav.setBackgroundColor(Color.TRANSPARENT);
            nav.setElevation(0);
            nav.setPadding(0, 0, Math.max(0, screenWidth / 16), 0);
            for (int i = 0; i < links.length; i++) {
                View link = links[i];
                link.setPadding(0, 0, 0, 0);
                link.setBackground(Style.focus(activity, 0x00000000, 0x201E2635, 10, 0));
                tvLabel(link);
            }
            // Each focus change restyles all five links; tvStyle returns early for links whose
            // state is unchanged. It also clears any hero foreground, and exceptions are ignored.
            root.getViewTreeObserver().addOnGlobalFocusChangeListener((lost, gained) -> {
                try {
                    for (int i = 0; i < links.length; i++) tvStyle(links[i], i);
                    hero.setForeground(null);
                } catch (Exception ignored) {}
            });
        }
        // Paints the first header shade from the current scroll position.
        bar();
    }

    /**
     * Recurses through a link's children and styles every TextView it finds.
     */
    private void tvLabel(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setTextSize(17);
            text.setIncludeFontPadding(false);
            text.setLetterSpacing(-0.025f);
            text.setTextColor(Style.colors(0xFFEBEBEE, 0xFFFFFFFF));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) tvLabel(group.getChildAt(i));
        }
    }

    /**
     * Restyles a link and, through recursion, its children. Only the call on the link itself is
     * cached; child calls pass through because view differs from links[index].
     */
    private void tvStyle(View view, int index) {
        boolean current = index == tab;
        // Ne restyle un onglet que si son état sélection/focus a changé.
        if (view == links[index]) {
            // Bit 0 is the current tab and bit 1 is focus; the current and focused tab gives 3.
            int state = (current ? 1 : 0) | (view.hasFocus() ? 2 : 0);
            if (navState[index] == state) return;
            navState[index] = state;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Uses the link's focus, not the child's, so every label inside a focused link turns
            // white and bold.
            boolean active = current || links[index].hasFocus();
            text.setTextColor(active ? Color.WHITE : 0xFFD0D0D6);
            text.setTypeface(Typeface.create(active ? "sans-serif" : "sans-serif-medium",
                    active ? Typeface.BOLD : Typeface.NORMAL));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) tvStyle(group.getChildAt(i), index);
            // Only the link itself gets the underline; a link that is a plain TextView gets colors
            // but no underline.
            if (!links[index].equals(view)) return;
            // Soulignement à la largeur approximative du libellé.
            GradientDrawable background = Style.bg(activity, view.hasFocus()
                    ? 0xFFFF2857 : current ? 0xFFFF4874 : 0x00000000, 2);
            LayerDrawable underline = new LayerDrawable(new Drawable[] {background});
            underline.setLayerHeight(0, dip(view.hasFocus() ? 3 : 2));
            // About 8 dp per title character plus 9: "Films" gives 49 dp, and "Ma liste" gives 73
            // dp.
            underline.setLayerWidth(0, dip(TITLES[index].length() * 8 + 9));
            underline.setLayerGravity(0, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            view.setForeground(underline);
        }
    }

    private void bar() {
        // Opacity grows from 0 to 255 over the first 90 dp of scrolling, and an open tools panel
        // forces 255. Halfway, at 45 dp, gives 127.5, rounded to 128.
        int progress = tools.getVisibility() == View.VISIBLE ? 255 : Math.min(255,
                Math.round(scroll.getScrollY() * 255f / dip(90)));
        if (shade == progress) return;
        shade = progress;
        // The top color never drops below alpha 100, so the top of the header keeps some shade
        // even when unscrolled.
        header.setBackground(Style.fade(GradientDrawable.Orientation.TOP_BOTTOM,
                Color.argb(Math.max(100, progress), 4, 6, 10),
                Color.argb(progress, 4, 6, 10)));
    }

    private void layout() {
        // Runs from view tree listeners and a posted task, so any failure in layoutNow is
        // swallowed.
        try { layoutNow(); } catch (Exception ignored) {}
    }

    private void layoutNow() throws Exception {
        WindowInsets insets = root.getRootWindowInsets();
        int bottomInset = !television && insets != null
                ? insets.getSystemWindowInsetBottom() : 0;
        int topInset = !television && insets != null
                ? insets.getSystemWindowInsetTop() : 0;
        if (television && (root.getPaddingLeft() != 0 || root.getPaddingTop() != 0
                || root.getPaddingBottom() != 0)) {
            root.setPadding(0, 0, 0, 0);
        }
        if (!television) {
            // Un grand retrait en bas signale le clavier : le dock se cache alors.
            int paddingBottom = bottomInset > screenHeight / 4 ? bottomInset : 0;
            if (root.getPaddingTop() != 0 || root.getPaddingBottom() != paddingBottom) {
                root.setPadding(root.getPaddingLeft(), 0,
                        root.getPaddingRight(), paddingBottom);
            }
            if (topInset > 0 && header.getPaddingTop() != topInset) {
                header.setPadding(0, topInset, 0, 0);
            }
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) dock.getLayoutParams();
            // The dock margin is only updated while no keyboard-sized inset is present, and only
            // when it differs, to avoid extra layout requests.
            if (paddingBottom == 0 && params.bottomMargin != dip(10) + bottomInset) {
                params.bottomMargin = bottomInset + dip(10);
                dock.setLayoutParams(params);
            }
            int dockVisibility = paddingBottom > 0 ? View.GONE : View.VISIBLE;
            if (dock.getVisibility() != dockVisibility) dock.setVisibility(dockVisibility);
        }
        if (viewById("tvSectionTitle").getVisibility() == View.VISIBLE) {
            viewById("tvSectionTitle").setVisibility(View.GONE);
        }
        if (viewById("heroControls").getVisibility() == View.VISIBLE) {
            viewById("heroControls").setVisibility(View.GONE);
        }
        // On a change of tools visibility, the header shade is recomputed and the scroll is
        // re-anchored: below the header while the panel is open, at the top when it is closed.
        if (open != tools.isShown()) {
            open = tools.isShown();
            bar();
            if (Style.parent(scroll) == root) {
                ViewGroup.LayoutParams layout = scroll.getLayoutParams();
                layout.getClass().getField("topToTop")
                        .setInt(layout, open ? -1 : 0);
                layout.getClass().getField("topToBottom")
                        .setInt(layout, open ? header.getId() : -1);
                scroll.setLayoutParams(layout);
            }
        }
        // A shown tools panel that is a child of root is raised in Z so it draws above the scroll.
        if (tools.isShown() && Style.parent(tools) == root) {
            tools.setTranslationZ(dip(10));
        }
        // Tab 3 is the "LIVE" page; its artwork padding is reset on every layout pass.
        if (tab == 3) artwork.setPadding(0, 0, 0, 0);
    }

    private void draw() throws Exception {
        String page = (String) Style.field(activity, "page");
        // A page missing from KEYS gives indexOf -1, which is clamped to 0, the home tab.
        int nextTab = Math.max(0, Arrays.asList(KEYS).indexOf(page));
        if (tab != nextTab) {
            // The scroll fades in from 0.75 alpha only on real tab changes, not on the first draw.
            if (tab >= 0) {
                scroll.animate().cancel();
                scroll.setAlpha(0.75f);
                scroll.animate().alpha(1f).setDuration(175).start();
            }
            tab = nextTab;
            // The profile card is shown only on tab 4, the "LIST" page.
            identity.setVisibility(tab == 4 ? View.VISIBLE : View.GONE);
            if (!television) scroll.scrollTo(0, 0);
            // On touch devices, switching tabs hides the tools panel unless the search field still
            // holds text.
            if (!television && ((EditText) viewById("etSearch")).length() == 0) {
                tools.setVisibility(View.GONE);
                search.setSelected(false);
            }
            for (int i = 0; i < links.length; i++) {
                if (television) tvStyle(links[i], i);
                else {
                    TextView item = dockItems[i];
                    int color = i == tab ? 0xFFFFFFFF : 0xFFBEBFC4;
                    item.setTextColor(color);
                    item.setSelected(tab == i);
                    item.setBackground(Style.focus(activity,
                            i == tab ? 0x24FFFFFF : 0x00000000, 0x42FFFFFF, 32, 0));
                    item.setCompoundDrawablesWithIntrinsicBounds(null,
                            new Style.Mark(activity, TITLES[i], color, 22), null, null);
                }
            }
        }
        CinemaItem item = (CinemaItem) Style.field(activity, "hero");
        boolean home = tab == 0;
        boolean liveHero = item != null && "LIVE".equals(item.type);
        boolean portrait = screenWidth < screenHeight;
        // Television uses 60.7% of the height for home or a live hero and 53.5% otherwise. Touch
        // portrait uses min(55% of height, 108% of width), so 1080×2400 gives min(1320, 1166) =
        // 1166. Touch landscape uses 80%. Each result is then raised to at least 264 or 258 dp.
        int height = television
                ? Math.round(screenHeight * (home || liveHero ? .607f : .535f))
                : portrait
                ? Math.min((int) (screenHeight * .55f), Math.round(screenWidth * 1.08f))
                : Math.round(screenHeight * .8f);
        height = Math.max(height, dip(television ? 264 : 258));
        // Tab 4 never shows a hero. Without one, the deck shrinks to the header height plus 7 dp
        // on that tab, or plus 20 dp on others.
        if (tab == 4) item = null;
        if (item == null) height = topHeight + dip(tab == 4 ? 7 : 20);
        stage.setVisibility(item == null ? View.GONE : View.VISIBLE);
        ViewGroup.LayoutParams deckParams = deck.getLayoutParams();
        if (deckParams.height != height || deckParams.width != -1) {
            deckParams.height = height;
            deckParams.width = -1;
            deck.setLayoutParams(deckParams);
        }
        // Sur la télé, la scène déborde sous le cadre du héros.
        int hiddenAtmosphere = television ? Math.round(screenHeight * .27f) : 0;
        ViewGroup.LayoutParams stageParams = stage.getLayoutParams();
        if (stageParams.height != height + hiddenAtmosphere) {
            stageParams.height = height + hiddenAtmosphere;
            stage.requestLayout();
        }

        FrameLayout.LayoutParams blockParams = (FrameLayout.LayoutParams) block.getLayoutParams();
        // The text margin includes the part of the stage hidden below the deck. On a 1080 px
        // television this is 292 + 95 = 387 px, which keeps the text inside the visible deck.
        int blockMargin = hiddenAtmosphere
                + (television ? Math.round(screenHeight * .088f) : dip(13));
        if (blockParams.bottomMargin != blockMargin) {
            blockParams.bottomMargin = blockMargin;
            block.requestLayout();
        }
        block.setVisibility(item == null ? View.GONE : View.VISIBLE);
        // With no hero, the preview is cancelled and liveLabel is cleared, so the meta watcher and
        // poster stop treating content as live.
        if (item == null) {
            if (preview != null) preview.cancel();
            liveLabel = null;
            bar();
            return;
        }

        hero.setVisibility(View.VISIBLE);
        boolean sport = liveHero && sports(item);

        artwork.setPadding(0, 0, 0, 0);
        // Clearing previous makes the next pre-draw reframe even the same drawable. CENTER_CROP
        // applies until poster switches the artwork to MATRIX.
        previous = null;
        artwork.setScaleType(ImageView.ScaleType.CENTER_CROP);
        String rawTitle = item.title.trim();
        String detail = item.metadata();
        Matcher code = CODE.matcher(rawTitle);
        // Example: "Show S02E07 VOSTFR" gives "Saison 2 • Épisode 7 • VOSTFR" and heading "Show".
        // The language check tests VOSTFR before MULTI, and VF is the default once any of the
        // three words is present.
        if (code.find()) {
            // Un code SxxEyy devient saison, épisode et langue dans la ligne d’infos.
            detail = "Saison " + code.group(1) + "    •    Épisode " + code.group(2);
            if (Pattern.compile("(?i)\\b(VF|VOSTFR|MULTI)\\b").matcher(rawTitle).find()) {
                detail += "    •    " + (rawTitle.toUpperCase(Locale.ROOT).contains("VOSTFR")
                        ? "VOSTFR" : rawTitle.toUpperCase(Locale.ROOT).contains("MULTI")
                        ? "Multi" : "VF");
            }
            // The title is cut before the code only when the code starts past index 1. Trailing
            // dashes, colons, bars and spaces are stripped, so "Show - S02E07" becomes "Show".
            if (code.start() > 1) {
                rawTitle = rawTitle.substring(0, code.start()).replaceFirst("[-–— :|]+$", "").trim();
            }
        }
        // A live hero replaces any metadata or episode details with the live marker, adding
        // "SPORT" when the sports test matches.
        if (liveHero) {
            detail = sport
                    ? "●   EN DIRECT     /     SPORT" : "●   EN DIRECT";
        }
        liveLabel = liveHero ? detail : null;
        meta.setText(detail);
        meta.setVisibility(View.VISIBLE);
        meta.setTextColor(liveHero ? 0xFFFFDFE7 : 0xFFFFFFFF);
        String synopsis = item.channelSynopsis == null ? "" : item.channelSynopsis.trim();
        // A resume item without a synopsis borrows the one from its catalog source.
        if (synopsis.isEmpty() && "REPRENDRE".equals(item.category)) {
            CinemaItem complete = source((CinemaCatalog) Style.field(activity, "catalog"), item);
            if (complete != null && complete.channelSynopsis != null) {
                synopsis = complete.channelSynopsis.trim();
            }
        }
        summary.setText(synopsis);
        // The synopsis line is shown only on television, and only when it is non-empty.
        summary.setVisibility(television && !synopsis.isEmpty() ? View.VISIBLE : View.GONE);
        String label = play.getText().toString();
        // Resumes of 60 s or more show whole minutes: 754_000 ms becomes "Reprendre à 12 min".
        // Otherwise the current button text is kept, and "Regarder" is renamed "Lecture" for
        // titles that are not live.
        if (item.resumePositionMs >= 60_000L && !item.isCompletedResume()) {
            label = "Reprendre à " + item.resumePositionMs / 60_000L + " min";
        } else if (liveHero) {
            label = sport ? "Voir le match" : "Regarder";
        } else if (label.equals("Regarder")) label = "Lecture";
        play.setText(label);
        play.setContentDescription(label + " · " + item.title);
        // La télé garde le texte ; le tactile n’affiche que l’icône.
        info.setText(television ? "Détails" : "");
        info.setContentDescription("Détails de " + item.title);
        info.setVisibility(View.VISIBLE);
        // The add-to-list button is hidden on the home tab only.
        save.setVisibility(home ? View.GONE : View.VISIBLE);
        if (!home) save.setContentDescription("Ma liste · " + item.title);
        heading.setTextSize(television ? 62 : 35);
        if (liveHero) {
            heading.setTypeface(Typeface.create("sans-serif-black", Typeface.ITALIC));
            heading.setText(rawTitle);
        } else {
            // Titre en serif gras, italique à partir du deuxième mot.
            heading.setTypeface(Typeface.create("serif", Typeface.BOLD));
            SpannableString created = new SpannableString(rawTitle);
            // Italics start after the first space: "Le Grand Bleu" sets "Grand Bleu" in italics. A
            // title with one word or a trailing space gets no span.
            int second = rawTitle.indexOf(' ');
            if (second > 0 && second < rawTitle.length() - 1) {
                created.setSpan(new StyleSpan(Typeface.ITALIC),
                        second + 1, rawTitle.length(), 0);
            }
            heading.setText(created);
        }
        // Titles longer than 24 characters may wrap to two lines; shorter ones stay on one.
        heading.setMaxLines(rawTitle.length() > 24 ? 2 : 1);
        heading.setTextColor(0xFFFFFFFF);
        bar();

        // The preview runs last, after the text has been set for the new item.
        if (preview != null) preview.show(item);
    }

    /** Ouvre la fiche du titre mis en avant, ou celle de sa source pour une reprise. */
    private void details() {
        try {
            // When the activity is not on its current source, this returns without a toast.
            if (!Boolean.TRUE.equals(aCall(activity, "isCurrentSource"))) return;
            CinemaItem item = (CinemaItem) Style.field(activity, "hero");
            if (item == null) return;
            if ("REPRENDRE".equals(item.category)) {
                item = source((CinemaCatalog) Style.field(activity, "catalog"), item);
            }
            // A resume item whose source is not in the catalog ends up null here and falls through
            // to the toast; exceptions also end at the toast.
            if (item != null) {
                Method method = activity.getClass().getDeclaredMethod("showDetails", CinemaItem.class);
                method.setAccessible(true);
                method.invoke(activity, item);
                return;
            }
        } catch (Exception e) {
            Style.warning("fiche", e);
        }
        Toast.makeText(activity, "Fiche indisponible pour ce titre.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns null when the activity was never attached or its screen has been collected.
     */
    static Ecran of(Activity activity) {
        WeakReference<Ecran> reference = screens.get(activity);
        return reference == null ? null : reference.get();
    }

    /**
     * Cancels the preview of an attached screen; does nothing otherwise.
     */
    static void stop(Activity activity) {
        Ecran ecran = of(activity);
        if (ecran != null && ecran.preview != null) ecran.preview.cancel();
    }

    /**
     * Forwards the item to the preview of an attached screen; ignored when there is none.
     */
    static void peek(Activity activity, CinemaItem item) {
        Ecran ecran = of(activity);
        if (ecran != null && ecran.preview != null) ecran.preview.peek(item);
    }

    /**
     * Cadre l’affiche par une matrice selon ses proportions et celles de la
     * scène ; une affiche verticale dans une scène large est poussée à droite
     * derrière un fondu.
     */
    private boolean poster() {
        Drawable drawable = artwork.getDrawable();
        int width = artwork.getWidth();
        int height = artwork.getHeight();
        // With no image, the soft edge is removed and previous is cleared, so a later image is
        // framed again.
        if (drawable == null) {
            previous = null;
            if (softEdge.getBackground() != null) softEdge.setBackground(null);
            return true;
        }
        // Before the view is measured there is nothing to frame; the next pre-draw pass retries.
        if (width == 0 || height == 0) return true;
        // Skips the matrix work when the drawable and the view size are unchanged and the matrix
        // is still applied.
        if (drawable == previous && posterWidth == width && posterHeight == height
                && artwork.getScaleType() == ImageView.ScaleType.MATRIX) return true;
        previous = drawable;
        posterWidth = width;
        posterHeight = height;

        int sourceWidth = drawable.getIntrinsicWidth();
        int sourceHeight = drawable.getIntrinsicHeight();
        if (sourceWidth < 1 || sourceHeight < 1) return true;
        // Tall means narrower than 92% of the height, and wide means the view is more than 1.35
        // times wider than tall. The duel layout applies only to tall art on a wide stage when the
        // hero is not live.
        boolean tall = sourceWidth < sourceHeight * .92f;
        boolean wide = width > height * 1.35f;
        boolean duel = wide && tall && liveLabel == null;
        // Cover scale: the larger of the two ratios, so the image fills both dimensions.
        float shot = Math.max(width / (float) sourceWidth, height / (float) sourceHeight);
        // The overflow is split by a fraction: 0.5 centers the image on a wide stage, and 0.57
        // (live) or 0.69 (other) shifts it further when the stage is not wide.
        float offsetX = (width - sourceWidth * shot) * (wide ? .5f
                : liveLabel != null ? .57f : .69f);
        float offsetY = (height - sourceHeight * shot) * (tall ? .12f : .42f);
        if (duel) {
            // Example: 1920×700 stage and 600×900 poster. The scale is max(1094.4/600, 700/900) =
            // 1.824. offsetX = 1920 − 1094.4 = 825.6 puts the image against the right edge, and
            // offsetY = (700 − 1641.6) × 0.094 ≈ −88.5.
            shot = Math.max(width * .57f / sourceWidth, height / (float) sourceHeight);
            offsetX = width - sourceWidth * shot;
            offsetY = (height - sourceHeight * shot) * .094f;
            softEdge.setBackground(Style.fade(GradientDrawable.Orientation.LEFT_RIGHT,
                    0xFF121622,
                    0xFF121622,
                    0xFF121622,
                    0xFF121622,
                    0xFF121622,
                    0xFF121622,
                    0xAA121622,
                    0x33121622,
                    0x00121622,
                    0x00000000, 0x00000000, 0x00000000, 0x00000000));
        } else {
            softEdge.setBackground(null);
            // Direct : image réduite et décalée pour ne pas remplir toute la scène.
            if (liveLabel != null && sourceWidth < sourceHeight * 1.22f) {
                shot = Math.min(width * (wide ? .39f : .64f) / sourceWidth,
                        height * .44f / sourceHeight);
                offsetX = (width - sourceWidth * shot) * (wide ? .85f : .50f);
                offsetY = (height - sourceHeight * shot) * .32f;
            }
        }

        // Scale is applied first and translation after, so the offsets are in view pixels.
        Matrix matrix = new Matrix();
        matrix.setScale(shot, shot);
        matrix.postTranslate(offsetX, offsetY);
        artwork.setScaleType(ImageView.ScaleType.MATRIX);
        artwork.setImageMatrix(matrix);
        return true;
    }

    public static boolean profileFocus(Activity activity) {
        WeakReference<Ecran> reference = screens.get(activity);
        Ecran ecran = reference == null ? null : reference.get();
        // Acts only while the card is shown, which draw allows only on the "LIST" tab. It scrolls
        // to the top and returns whether the card took focus.
        if (ecran == null || !ecran.identity.isShown()) return false;
        ecran.scroll.scrollTo(0, 0);
        return ecran.identity.requestFocus();
    }

    private void profileCard() throws Exception {
        // prefs is loaded here, before updateIdentity and edit read it.
        prefs = settings(activity);
        identity = new LinearLayout(activity);
        identity.setTag("profile-card");
        identity.setGravity(Gravity.CENTER_VERTICAL);
        identity.setOrientation(LinearLayout.HORIZONTAL);
        identity.setPadding(edge + dip(5), dip(8), edge + dip(5), dip(12));

        avatar = Style.label(activity, "LF", 21, true);
        avatar.setGravity(Gravity.CENTER);
        identity.addView(avatar, new LinearLayout.LayoutParams(
                dip(television ? 62 : 54), dip(television ? 62 : 54)));

        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(dip(14), 0, dip(10), 0);
        alias = Style.label(activity, "Mon profil", television ? 24 : 21, true);
        text.addView(alias);
        TextView line = Style.label(activity, "Ma liste et mes lectures",
                television ? 15 : 12, false);
        line.setTextColor(0xFFC7C9D0);
        text.addView(line);
        identity.addView(text, new LinearLayout.LayoutParams(0, -2, 1f));

        TextView option = Style.label(activity, "Options",
                television ? 14 : (television ? 14 : 13), true);
        option.setGravity(Gravity.CENTER);
        option.setBackground(Style.bg(activity, 0xFF21242B, 12));
        identity.addView(option, new LinearLayout.LayoutParams(
                dip(television ? 84 : 72), dip(42)));
        identity.setClickable(true);
        // The card can take focus only on television; on touch devices it only reacts to clicks.
        identity.setFocusable(television);
        // Clicking opens Studio.settings with edit as its callback; a long press on the profile
        // button does the same.
        identity.setOnClickListener(view -> Studio.settings(activity, this::edit));
        identity.setBackground(Style.focus(activity, 0xFF11131B, 0xFF231B29, 14, 0));
        identity.setVisibility(View.GONE);
        // Haut : retour à l’onglet Ma liste ; bas : première carte des rangées.
        identity.setOnKeyListener((view, code, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (code == KeyEvent.KEYCODE_DPAD_UP) {
                links[4].requestFocus();
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
                try {
                    // Moves focus down by calling the private focusAt(0, 0) on the activity's
                    // "rows" object. Any reflection failure returns false, so the key falls back
                    // to default handling.
                    Object rows = Style.field(activity, "rows");
                    Method focus = rows.getClass().getDeclaredMethod("focusAt", int.class, int.class);
                    focus.setAccessible(true);
                    return (boolean) focus.invoke(rows, 0, 0);
                } catch (Exception ignored) {
                    return false;
                }
            }
            return false;
        });

        ViewGroup flow = Style.parent(deck);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
        cardParams.setMargins(edge, dip(5), edge, dip(7));
        // This padding replaces the one set when the card was created.
        identity.setPadding(dip(11), dip(11), dip(11), dip(11));
        // The card is inserted just after the deck in the same parent, so it sits between the hero
        // area and the rows.
        flow.addView(identity, flow.indexOfChild(deck) + 1, cardParams);

        profile.setOnLongClickListener(view -> {
            Studio.settings(activity, this::edit);
            return true;
        });
        profile.setTooltipText("Paramètres · maintenir pour personnaliser");
        updateIdentity();
    }

    private void updateIdentity() {
        String name = prefs.getString("lf_alias", "").trim();
        // floorMod keeps any stored index in range: 7 gives 2, and −1 gives 4.
        accent = colors[Math.floorMod(prefs.getInt("lf_accent", 0), colors.length)];
        alias.setText(name.isEmpty() ? "Mon profil" : name);
        // The first code point is taken, not the first char, so a letter outside the basic plane
        // is not split before uppercasing.
        String letter = name.isEmpty() ? "LF" : name.substring(
                0, name.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT);
        avatar.setText(letter);
        avatar.setBackground(Style.fade(GradientDrawable.Orientation.TL_BR,
                accent, 0xFF242432));
        ((GradientDrawable) avatar.getBackground()).setCornerRadius(dip(13));
        if (!name.isEmpty()) {
            // Pastille ronde avec l’initiale du profil à la place de l’icône.
            Bitmap bitmap = Bitmap.createBitmap(116, 116, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(new LinearGradient(0, 0, 108, 116,
                    accent, 0xFF25233D, Shader.TileMode.CLAMP));
            canvas.drawCircle(58, 58, 57, paint);
            paint.setShader(null);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(Color.WHITE);
            paint.setTextSize(60);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            canvas.drawText(letter, 58, 78, paint);
            profile.setImageBitmap(bitmap);
            profile.setPadding(0, 0, 0, 0);
        } else {
            profile.setImageDrawable(new Style.Mark(activity, "profile", 0xFFFFFFFF, 24));
            profile.setPadding(dip(11), dip(11), dip(11), dip(11));
        }
    }

    void edit() {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dip(18), dip(14), dip(18), dip(18));
        body.setBackground(Style.bg(activity, 0xFF101218, 18));
        body.addView(Style.label(activity, "Mon profil", 22, true));
        TextView help = Style.label(activity,
                "Nom et couleur sur cet appareil", 14, false);
        help.setTextColor(0xFFC7C9D0);
        help.setPadding(0, dip(6), 0, dip(12));
        body.addView(help);

        EditText input = new EditText(activity);
        input.setHint("Nom du profil");
        input.setText(prefs.getString("lf_alias", ""));
        input.setSingleLine();
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(24)});
        Style.tune(input, false);
        body.addView(input, new LinearLayout.LayoutParams(-1, dip(50)));

        LinearLayout swatches = new LinearLayout(activity);
        swatches.setGravity(Gravity.CENTER);
        body.addView(swatches, new LinearLayout.LayoutParams(-1, dip(64)));
        // The index is held in a one-element array so the swatch click lambdas can change it.
        final int[] selected = {Math.floorMod(prefs.getInt("lf_accent", 0), colors.length)};
        String[] names = {"Framboise", "Bleu", "Vert", "Violet", "Orange"};
        for (int i = 0; i < colors.length; i++) {
            TextView wheel = Style.label(activity,
                    i == selected[0] ? "✓" : "", 18, true);
            wheel.setGravity(Gravity.CENTER);
            wheel.setBackground(Style.focus(activity, colors[i], colors[i], 28, 0xFFFFFFFF));
            wheel.setFocusable(true);
            wheel.setContentDescription(names[i]);
            final int index = i;
            // The old checkmark is found by child index, which matches the color index because
            // swatches are added in colors order.
            wheel.setOnClickListener(view -> {
                ((TextView) swatches.getChildAt(selected[0])).setText("");
                wheel.setText("✓");
                selected[0] = index;
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    dip(42), dip(42));
            params.setMargins(dip(4), 0, dip(4), 0);
            swatches.addView(wheel, params);
        }

        CheckBox suggestions = new CheckBox(activity);
        suggestions.setText("Suggestions selon mes lectures");
        suggestions.setTextColor(0xFFFFFFFF);
        suggestions.setTextSize(15);
        suggestions.setMinHeight(dip(48));
        suggestions.setFocusable(true);
        suggestions.setButtonTintList(ColorStateList.valueOf(0xFFFF7492));
        suggestions.setChecked(prefs.getBoolean("lf_suggestions", true));
        body.addView(suggestions);

        Button save = new Button(activity);
        save.setText("Enregistrer");
        Style.button(save, 0xFF07090E, 0xFFFFFFFF, 10, 0xFFFF2857);
        body.addView(save, new LinearLayout.LayoutParams(-1, dip(46)));

        Dialog dialog = new Dialog(activity,
                android.R.style.Theme_Material_Dialog_NoActionBar);
        dialog.setContentView(body);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // If the activity is no longer on the source this dialog was opened for, it closes without
        // saving, since prefs belongs to that source.
        save.setOnClickListener(view -> {
            try {
                if (!Boolean.TRUE.equals(aCall(activity, "isCurrentSource"))) {
                    dialog.dismiss();
                    Toast.makeText(activity,
                            "Cet accès a changé. Rouvre ton profil.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // apply updates the in-memory preferences at once and writes to disk later, so
                // updateIdentity already reads the new values.
                prefs.edit()
                        .putString("lf_alias", input.getText().toString().trim())
                        .putInt("lf_accent", selected[0])
                        .putBoolean("lf_suggestions", suggestions.isChecked())
                        .apply();
                updateIdentity();
                dialog.dismiss();
                // Redessine l’accueil avec les nouveaux réglages.
                aCall(activity, "render");
            } catch (Exception e) {
                Style.warning("profil", e);
            }
        });
        dialog.show();
        // The width is set after show and capped at min(screen − 24 dp, 430 dp); the height wraps
        // the content.
        dialog.getWindow().setLayout(Math.min(screenWidth - dip(24), dip(430)), -2);
        // On television, focus starts on the save button.
        if (television) save.requestFocus();
    }
}
