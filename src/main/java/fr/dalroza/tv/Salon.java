/*
 * Adapts the home screen for a TV remote. `install` checks the `television_edition` resource flag
 * and the decor's parent, then posts the construction of an instance. The constructor reaches the
 * activity's binding views, row adapter, page fields and adapter methods by reflection. `mount`
 * restyles the nav items and hero and registers the instance in `active`, after which `key` routes
 * back, OK, search and D-pad events to `handle`. Shared state is the selected page index, a
 * per-page row key and column for restoring focus on re-entry, a column kept across vertical
 * moves, and an `epoch` counter that cancels stale posted focus work.
 */
package fr.dalroza.tv;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Remote-control navigation for the TV edition of the home screen, attached by reflection to the
 * activity's binding and row adapter.
 */
public final class Salon {
    /**
     * The order must match `IDS` and `originals`: index 0 is the home page and 4 is the list page.
     * `currentPage` maps the activity's page string onto this index.
     */
    private static final String[] PAGES = {"HOME", "MOVIE", "SERIES", "LIVE", "LIST"};
    private static final String[] IDS = {
            "nav_home", "nav_movie", "nav_series", "nav_live", "nav_list"
    };
    /**
     * Weak keys and weakly held values, so neither the activity nor its instance is kept alive by
     * this map; `key` finds the instance here.
     */
    private static final WeakHashMap<Activity, WeakReference<Salon>> active = new WeakHashMap<>();

    private final Activity activity;
    private final ViewGroup nav;
    private final View[] originals = new View[PAGES.length];
    /**
     * The five nav items followed by the catalog tools button at 5 and the profile button at 6, so
     * left and right in the top bar walk across all seven.
     */
    private final View[] links = new View[7];
    /**
     * Per-page row key and column of the last focused catalog item, so `enter` can return to it.
     */
    private final String[] anchors = new String[PAGES.length];
    private final int[] columns = new int[PAGES.length];
    private int selected;
    private int lastKey;
    private long lastTime;
    /**
     * Column carried across up and down moves, so passing through a shorter row does not lose the
     * original column; -1 means it is taken again from the current item.
     */
    private int preferred = -1;
    /**
     * The row last scrolled into alignment and its index, so `remember` posts the alignment only
     * once per newly focused row.
     */
    private WeakReference<View> aligned = new WeakReference<>(null);
    private int alignedRow = -1;
    /**
     * Index of the nav item whose OK press went down; the section is entered only on the matching
     * key up.
     */
    private int armed = -1;
    /**
     * Incremented by navigation keys and `menu`; a posted `enter` from `enterSection` carries a
     * token and is dropped if this has changed.
     */
    private int epoch;
    /**
     * Whether the back key down was consumed, so that its key up returns the same answer.
     */
    private boolean backDown;

    private final Object binding, adapter;
    private final ViewGroup header, rows, heroControls, root;
    private final View top, scroll, hero, play, info, save, tools, clear, history,
            bouquets, collections, results, section, button, profile;
    private final EditText search;
    private final Field page, generation, data, items, rowKey;
    private final Method focus, cancel, position;

    /**
     * Any missing field, view, method or id throws here, and the runnable in `install` then only
     * logs. The nav view must sit inside `top`, which must be a direct child of the header.
     */
    private Salon(Activity activity, ViewGroup nav) throws Exception {
        this.activity = activity;
        this.nav = nav;
        Class<?> type = activity.getClass();
        binding = declared(type, "binding").get(activity);
        header = (ViewGroup) view("header");
        root = (ViewGroup) header.getParent();
        top = (View) nav.getParent();
        if (top.getParent() != header) throw new IllegalStateException("header");
        rows = (ViewGroup) view("rvRows");
        scroll = view("scrollHome"); hero = view("hero"); play = view("btnHeroPlay");
        info = view("btnHeroInfo"); save = view("btnHeroSave");
        heroControls = (ViewGroup) view("heroControls"); tools = view("catalogTools");
        search = (EditText) view("etSearch"); clear = view("btnClearSearch");
        history = view("btnSearchHistory"); bouquets = view("btnCategories");
        collections = view("btnCollections"); results = view("rvSearch");
        adapter = declared(type, "rows").get(activity);
        page = declared(type, "page");
        generation = declared(type, "navigationGeneration");
        Class<?> catalog = adapter.getClass();
        Class<?> rowType = Class.forName(catalog.getName() + "$Row", true, activity.getClassLoader());
        data = declared(catalog, "rows"); items = declared(rowType, "items");
        rowKey = declared(rowType, "key");
        focus = catalog.getDeclaredMethod("focusAt", int.class, int.class);
        focus.setAccessible(true); cancel = catalog.getMethod("cancelRestore");
        position = rows.getClass().getMethod("getChildAdapterPosition", View.class);
        for (int i = 0; i < originals.length; i++) {
            originals[i] = nav.findViewById(id(activity, IDS[i]));
            if (originals[i] == null) throw new IllegalStateException(IDS[i]);
        }
        section = view("tvSectionTitle"); button = view("btnCatalogTools");
        profile = view("btnProfile"); System.arraycopy(originals, 0, links, 0, originals.length);
        links[5] = button; links[6] = profile;
    }

    /**
     * Looks only at fields declared by that exact class, not inherited ones.
     */
    private static Field declared(Class<?> type, String name) throws Exception {
        Field out = type.getDeclaredField(name); out.setAccessible(true); return out;
    }

    /**
     * Binding views are read as public fields of the binding object.
     */
    private View view(String name) throws Exception {
        return (View) binding.getClass().getField(name).get(binding);
    }

    /**
     * Counts the view itself as inside; a null child gives false.
     */
    private static boolean inside(View child, View parent) {
        while (child != null) {
            if (child == parent) return true;
            child = child.getParent() instanceof View ? (View) child.getParent() : null;
        }
        return false;
    }

    /**
     * Returns the ancestor of `child` that is a direct child of `group`, or null if `child` is not
     * under it. A card nested in a row returns the row view.
     */
    private static View direct(View child, ViewGroup group) {
        while (child != null && child.getParent() != group) {
            child = child.getParent() instanceof View ? (View) child.getParent() : null;
        }
        return child;
    }

    /**
     * With density 2.0, `dp(18)` gives 36 pixels.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private GradientDrawable fill(int color, int radius) {
        GradientDrawable out = new GradientDrawable();
        out.setColor(color); out.setCornerRadius(dp(radius)); return out;
    }

    /**
     * Reads a generated id constant by reflection, so a missing name throws.
     */
    private static int id(Activity activity, String name) throws Exception {
        return Class.forName("fr.dalroza.tv.R$id", true, activity.getClassLoader())
                .getField(name).getInt(null);
    }

    /**
     * True only means that mounting was scheduled; the mount itself can still fail later and leave
     * the phone layout. It returns false when the flag resource is missing or false, when the
     * decor is not a ViewGroup, or when its parent is not a LinearLayout.
     */
    public static boolean install(Activity activity, View decor) {
        try {
            int index = Class.forName("fr.dalroza.tv.R$bool", true,
                    activity.getClassLoader()).getField("television_edition").getInt(null);
            if (!activity.getResources().getBoolean(index)
                    || !(decor instanceof ViewGroup)
                    || !(decor.getParent() instanceof LinearLayout)) return false;
            decor.post(() -> {
                try {
                    // Checked again because the activity may have finished, or the view detached,
                    // before the post runs.
                    if (activity.isFinishing() || activity.isDestroyed()
                            || !decor.isAttachedToWindow()) return;
                    new Salon(activity, (ViewGroup) decor).mount();
                } catch (Exception error) {
                    Log.w("LF-Salon", "Disposition d’origine conservée", error);
                }
            });
            return true;
        } catch (Exception absent) {
            return false;
        }
    }

    /**
     * Gives the hero title two lines with autosizing between 18 and 33 in SP units (unit 2). It
     * blocks focus inside the hero controls and gives the nav items a focused, checked and default
     * background. Finally it registers the instance and places the first focus.
     */
    private void mount() throws Exception {
        TextView title = (TextView) view("tvHeroTitle");
        title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
        title.setAutoSizeTextTypeUniformWithConfiguration(18, 33, 1, 2);
        ViewGroup.LayoutParams controls = heroControls.getLayoutParams();
        controls.height = dp(18); heroControls.setLayoutParams(controls);
        heroControls.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        ViewGroup indicators = (ViewGroup) view("heroIndicators");
        ViewGroup.LayoutParams marks = indicators.getLayoutParams();
        marks.height = dp(18); indicators.setLayoutParams(marks);
        // The listener puts the 18dp height back on the indicator marks each time the strip is
        // laid out again, for marks added after mounting.
        indicators.addOnLayoutChangeListener((changed, left, top, right, bottom,
                                              oldLeft, oldTop, oldRight, oldBottom) ->
                fitIndicators(indicators)); fitIndicators(indicators);
        ((ViewGroup) originals[0].getParent()).setMinimumHeight(dp(43));
        for (View origin : originals) {
            origin.setMinimumHeight(dp(42));
            origin.setPadding(0, dp(10), 0, 0);
            // A StateListDrawable uses the first state that matches, so focused wins over checked;
            // the empty state set is the transparent fallback.
            StateListDrawable state = new StateListDrawable();
            state.addState(new int[]{android.R.attr.state_focused}, fill(0xFF77324B, 12));
            state.addState(new int[]{android.R.attr.state_checked}, fill(0xFF37232F, 12));
            state.addState(new int[0], fill(0, 12));
            origin.setBackground(state);
        }
        // `key` returns false for this activity until this registration.
        active.put(activity, new WeakReference<>(this));
        selected = currentPage();
        if (search.length() == 0) closeSearch();
        section.setVisibility(View.GONE); stylePage();
        // Catches page changes made elsewhere, such as by touch. It resets the kept column, closes
        // an empty search, restyles the hero and keeps the section title hidden.
        root.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            int current = currentPage();
            if (selected != current) {
                selected = current; preferred = -1;
                if (search.length() == 0) closeSearch(); stylePage();
            }
            if (section.getVisibility() == View.VISIBLE) section.setVisibility(View.GONE);
        });
        // Focus in the rows records this page's anchor. Focus on the hero or its buttons forgets
        // the anchor and scrolls to the top, so re-entering the page goes back to the hero.
        root.getViewTreeObserver().addOnGlobalFocusChangeListener((old, now) -> {
            if (now == null || !inside(now, root)) return;
            try {
                if (!inside(now, rows)) { aligned.clear(); alignedRow = -1; }
                if (inside(now, rows)) remember(now);
                else if (now == hero || now == play || now == save || now == info) {
                    anchors[selected] = null; scroll.scrollTo(0, 0);
                }
            } catch (Exception ignored) {}
        });
        // A non-empty search keeps focus in the search box; otherwise the current page's nav link
        // takes focus unless the rows already hold it.
        if (search.length() == 0 && !rows.hasFocus()) links[selected].requestFocus();
        else if (search.length() != 0) search.requestFocus();
    }

    /**
     * Sets the height only when it differs, because setLayoutParams requests a new layout, which
     * calls this again through the layout listener.
     */
    private void fitIndicators(ViewGroup indicators) {
        for (int i = 0; i < indicators.getChildCount(); i++) {
            View mark = indicators.getChildAt(i);
            ViewGroup.LayoutParams params = mark.getLayoutParams();
            if (params.height != dp(18)) {
                params.height = dp(18); mark.setLayoutParams(params);
            }
        }
    }

    /**
     * Scales the hero weight from the first child's weight: 0.86 times on home and 1.18 on other
     * pages, so a base of 1.0 gives 0.86 or 1.18. It does nothing when the parent sets a
     * weightSum, the base is zero, or the hero is the first child.
     */
    private void stylePage() {
        ViewGroup.LayoutParams raw = hero.getLayoutParams();
        if (!(raw instanceof LinearLayout.LayoutParams)) return;
        LinearLayout.LayoutParams weight = (LinearLayout.LayoutParams) raw;
        LinearLayout line = (LinearLayout) hero.getParent();
        View brand = line.getChildAt(0);
        if (brand == hero || !(brand.getLayoutParams() instanceof LinearLayout.LayoutParams)) return;
        float base = ((LinearLayout.LayoutParams) brand.getLayoutParams()).weight;
        if (base > 0f && line.getWeightSum() <= 0f) {
            weight.weight = base * (selected == 0 ? 0.86f : 1.18f);
            hero.setLayoutParams(weight);
        }
    }

    /**
     * A null or unknown page value, or a failed read, counts as home.
     */
    private int currentPage() {
        try {
            String value = (String) page.get(activity);
            for (int i = 0; i < PAGES.length; i++) if (PAGES[i].equals(value)) return i;
        } catch (Exception ignored) {}
        return 0;
    }

    /**
     * Keyboard hiding and the tools deselection happen only when the tools panel is visible; text
     * is cleared in either case.
     */
    private void closeSearch() {
        if (search.length() > 0) search.setText("");
        if (tools.getVisibility() == View.VISIBLE) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(search.getWindowToken(), 0);
            tools.setVisibility(View.GONE); button.setSelected(false);
        }
    }

    private List<?> models() throws Exception {
        return (List<?>) data.get(adapter);
    }

    private int count(int row) throws Exception {
        return ((List<?>) items.get(models().get(row))).size();
    }

    /**
     * Adapter position of `view` within `group`, read through the reflected
     * getChildAdapterPosition; a null view gives -1.
     */
    private int index(ViewGroup group, View view) throws Exception {
        return view == null ? -1 : (Integer) position.invoke(group, view);
    }

    /**
     * Returns {row, item}. Walking up from the focused view, the first ancestor whose parent is
     * the same kind of list as `rows` gives the item position. If focus sits on the row itself,
     * outside any nested list, item is -1. It returns null when the row has no matching model or
     * the nested item has no position.
     */
    private int[] where(View focused) throws Exception {
        View row = direct(focused, rows);
        int rowPosition = index(rows, row);
        if (rowPosition < 0 || rowPosition >= models().size()) return null;
        for (View cursor = focused; cursor != null && cursor != row;
             cursor = cursor.getParent() instanceof View ? (View) cursor.getParent() : null) {
            if (cursor.getParent() != null && position.getDeclaringClass()
                    .isInstance(cursor.getParent())) {
                int item = index((ViewGroup) cursor.getParent(), cursor);
                return item >= 0 ? new int[]{rowPosition, item} : null;
            }
        }
        return new int[]{rowPosition, -1};
    }

    /**
     * After storing the key and column, it posts one frame-timed scroll per newly focused row that
     * puts the row top 5dp below the header. For example, with row top 800, scroll top 100, header
     * 120 and dp(5) = 10, it scrolls by 570. Moves of 2dp or less are skipped, as are rows that
     * cannot fit below the header.
     */
    private void remember(View focused) throws Exception {
        int[] at = where(focused);
        if (at == null) return;
        anchors[selected] = (String) rowKey.get(models().get(at[0]));
        columns[selected] = at[1]; View row = direct(focused, rows);
        if (row == null || aligned.get() == row && alignedRow == at[0]) return;
        aligned = new WeakReference<>(row); alignedRow = at[0];
        // Rechecked at frame time, since focus may have moved to another row before the frame.
        row.postOnAnimation(() -> {
            if (aligned.get() != row || !row.hasFocus() || !rows.hasFocus()
                    || !row.isAttachedToWindow() || !inside(row, scroll)) return;
            int[] rowY = new int[2], scrollY = new int[2];
            row.getLocationOnScreen(rowY); scroll.getLocationOnScreen(scrollY);
            if (row.getHeight() + header.getHeight() <= scroll.getHeight()) {
                int delta = rowY[1] - scrollY[1] - header.getHeight() - dp(5);
                if (Math.abs(delta) > dp(2)) scroll.scrollBy(0, delta);
            }
        });
    }

    /**
     * Clamps the column into -1 to count-1, so item 9 in a row of 4 becomes 3. It returns false
     * for a bad row, hidden rows or an empty row, otherwise the result of the adapter's `focusAt`.
     */
    private boolean at(int row, int item) throws Exception {
        if (row < 0 || row >= models().size() || !rows.isShown() || count(row) == 0) return false;
        return (Boolean) focus.invoke(adapter, row, Math.max(-1, Math.min(item, count(row) - 1)));
    }

    /**
     * Prefers an enabled play button, then the hero itself; it scrolls to the top first.
     */
    private boolean intro() {
        scroll.scrollTo(0, 0);
        return play.isShown() && play.isEnabled() && play.requestFocus() || hero.isShown() && hero.requestFocus();
    }

    /**
     * Tries the saved anchor matched by row key, so it is found wherever that row now sits. Next
     * come the profile focus on the list page and the hero on home, then the first item or the
     * hero, and finally the page's nav link.
     */
    private void enter() throws Exception {
        preferred = -1; String anchor = anchors[selected];
        if (anchor != null) {
            for (int row = 0; row < models().size(); row++) {
                if (anchor.equals(rowKey.get(models().get(row))) && at(row, columns[selected])) return;
            }
        }
        if (selected == 4 && Ecran.profileFocus(activity)) return;
        if (selected == 0 && intro()) return;
        if (at(0, 0) || intro()) return; links[selected].requestFocus();
    }

    /**
     * Always returns true so the key counts as consumed. Bumping `epoch` drops any `enter` still
     * queued by `enterSection`.
     */
    private boolean menu() {
        try { cancel.invoke(adapter); } catch (Exception ignored) {}
        epoch++; preferred = -1; closeSearch();
        links[selected].requestFocus(); return true;
    }

    /**
     * Returns whether back was handled. The steps are: close an open tools panel; move focus back
     * to the nav bar; switch from another page to home; scroll a scrolled home page to the top.
     * Only on an unscrolled home page with its link focused does it return false.
     */
    private boolean back() {
        if (tools.isShown()) { closeSearch(); button.requestFocus(); return true; }
        View focused = activity.getCurrentFocus();
        if (!inside(focused, top)) return menu();
        if (!links[selected].isFocused()) return menu();
        if (selected != 0) {
            anchors[0] = null; originals[0].performClick();
            // The scroll is posted so it runs after the page switch from the click.
            originals[0].requestFocus(); scroll.post(() -> scroll.scrollTo(0, 0));
            return true;
        }
        if (scroll.getScrollY() > 0) { anchors[0] = null; scroll.scrollTo(0, 0); return true; }
        return false;
    }

    /**
     * Returns false when no mounted instance is registered for the activity, its root is detached,
     * or handling throws.
     */
    public static boolean key(Activity activity, KeyEvent event) {
        WeakReference<Salon> reference = active.get(activity);
        Salon salon = reference == null ? null : reference.get();
        if (salon == null || !salon.root.isAttachedToWindow()) return false;
        try { return salon.handle(event); } catch (Exception error) { return false; }
    }

    /**
     * After the click, the page is read back with `currentPage` rather than assumed to be
     * `target`. Two nested animation posts wait two frames before focusing content. The token
     * drops the work if another key changed `epoch`, if focus left the nav bar, or if the window
     * lost focus.
     */
    private void enterSection(int target) throws Exception {
        cancel.invoke(adapter); closeSearch();
        if (target != selected) originals[target].performClick();
        generation.setInt(activity, generation.getInt(activity) + 1); selected = currentPage();
        stylePage(); closeSearch();
        final int token = ++epoch;
        rows.postOnAnimation(() -> rows.postOnAnimation(() -> {
            if (token != epoch || !nav.hasFocus() || !activity.hasWindowFocus()) return;
            // If `enter` throws, focus falls back to the nav link.
            try { enter(); } catch (Exception error) { menu(); }
        }));
    }

    /**
     * Returns true when the event is consumed. Back acts only on its first key down, and OK enters
     * a section only on key up. Other keys are handled on key down only.
     */
    private boolean handle(KeyEvent event) throws Exception {
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                boolean consumed = backDown; backDown = false; return consumed;
            }
            if (event.getRepeatCount() == 0) backDown = back();
            return backDown;
        }
        // An OK key down on a nav item arms it and is consumed. The key up enters that section
        // only if the press was not canceled and the item still has focus.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                || keyCode == KeyEvent.KEYCODE_BUTTON_A) {
            if (event.getAction() == KeyEvent.ACTION_UP && armed >= 0) {
                int target = armed; armed = -1;
                if (!event.isCanceled() && originals[target].hasFocus()) enterSection(target);
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN && nav.hasFocus()) {
                for (int i = 0; i < originals.length; i++) if (originals[i].hasFocus()) {
                    // Direction is remote navigation; only the OK press enters a section.
                    if (event.getRepeatCount() == 0) armed = i;
                    return true;
                }
            }
            return false;
        }
        // Any other key down disarms a pending OK press.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        armed = -1;
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            if (!tools.isShown()) button.performClick(); else search.requestFocus();
            return true;
        }
        boolean down = keyCode == KeyEvent.KEYCODE_DPAD_DOWN;
        boolean up = keyCode == KeyEvent.KEYCODE_DPAD_UP;
        boolean left = keyCode == KeyEvent.KEYCODE_DPAD_LEFT;
        boolean right = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
        if (!up && !down && !left && !right) return false;
        // Drops auto-repeat events that come too soon after the previous one: 95ms for the first
        // repeats, 68ms from the third and 40ms from the seventh. For example, a fourth repeat
        // 50ms after the last one is swallowed.
        if (event.getRepeatCount() > 0 && keyCode == lastKey
                && event.getEventTime() - lastTime < (event.getRepeatCount() >= 7 ? 40
                : event.getRepeatCount() >= 3 ? 68 : 95)) return true;
        lastTime = event.getEventTime(); lastKey = keyCode;
        View focused = activity.getCurrentFocus();
        if (focused == null) return menu();
        // In the top bar, left and right move across all seven links and stop at the ends. Down
        // opens the search box if tools are shown, enters a different page, or returns into the
        // current one.
        if (inside(focused, top)) {
            int target = selected;
            for (int i = 0; i < links.length; i++) if (inside(focused, links[i])) target = i;
            epoch++;
            if (left || right) {
                target = Math.max(0, Math.min(links.length - 1, target + (right ? 1 : -1)));
                links[target].requestFocus(); return true;
            }
            if (down) {
                cancel.invoke(adapter);
                generation.setInt(activity, generation.getInt(activity) + 1);
                if (tools.isShown()) search.requestFocus();
                else if (target < PAGES.length && target != selected) enterSection(target);
                else enter();
            }
            return true;
        }
        // Hand-made routing between the search box, history, bouquets and collections. Left at
        // caret 0 or up leaves to the nav bar, and down from the buttons with no results closes
        // the search. Other keys go unhandled.
        if (tools.isShown()) {
            if (focused == search && left && search.getSelectionStart() == 0
                    && search.getSelectionEnd() == 0) return menu();
            if (focused == search && up) return menu();
            if (focused == search && down && !results.isShown()) {
                ((bouquets.isShown() ? bouquets : collections)).requestFocus(); return true;
            }
            if (focused == search && right && search.length() == 0) {
                history.requestFocus(); return true;
            }
            if (focused == history && left) { search.requestFocus(); return true; }
            if (focused == bouquets || focused == collections) {
                if (up) { search.requestFocus(); return true; }
                if (left && focused == bouquets) return menu();
                if (right) { collections.requestFocus(); return true; }
                if (left && bouquets.isShown()) { bouquets.requestFocus(); return true; }
                if (down && !results.isShown()) { closeSearch(); enter(); return true; }
            }
            return false;
        }
        // Each arrow outside the top bar and search panel cancels queued `enter` work and the
        // adapter's pending restore, and bumps the activity's navigation counter.
        epoch++;
        generation.setInt(activity, generation.getInt(activity) + 1);
        cancel.invoke(adapter);
        if (inside(focused, rows)) {
            int[] at = where(focused); if (at == null) return false;
            int row = at[0], item = at[1];
            // Left from a row's own position (-1) goes to the menu, and right on the last item is
            // swallowed. From the tenth repeat it moves two items at a time: item 5 in a row of 7
            // going right then lands on 6 after clamping.
            if (left || right) {
                preferred = -1;
                if (left && item == -1) return menu();
                if (right && item >= count(row) - 1) return true;
                // On the first item, left only leaves the rows when the row has no browse entry.
                if (left && item == 0) {
                    Object model = models().get(row);
                    Object spec = model.getClass().getField("browse").get(model);
                    // The row's `browse` field is read as a public field; when it is null, left
                    // from the first item goes to the menu instead of to position -1.
                    if (spec == null) return menu();
                }
                int step = event.getRepeatCount() >= 10 ? 2 : 1;
                return at(row, Math.max(-1, Math.min(count(row) - 1, item + (right ? step : -step))));
            }
            // The kept column is set on the first vertical move (a row position of -1 becomes 0)
            // and reused until a horizontal move. Up from the first row goes to the profile on the
            // list page, then the hero, then the menu.
            int next = row + (down ? 1 : -1);
            if (next < 0) {
                preferred = -1;
                if (selected == 4 && Ecran.profileFocus(activity)) return true;
                if (!intro()) menu(); return true;
            }
            if (next >= models().size()) return true;
            if (preferred < 0) preferred = Math.max(0, item);
            return at(next, preferred);
        }
        // Up goes to the menu and down to the first catalog item. Left and right walk the order
        // play, info, save, hero and skip hidden or disabled views. Running off the left end goes
        // to the menu; the right end is swallowed.
        if (focused == hero || focused == play || focused == save || focused == info
                || inside(focused, heroControls)) {
            preferred = -1;
            if (up) return menu();
            if (down) { at(0, 0); return true; }
            if (left && focused == play) return menu();
            // On home, left and right from the hero itself go unhandled.
            if (left && focused == hero && selected == 0) return false;
            View[] heroViews = {play, info, save, hero};
            if (right && focused == hero && selected == 0) return false;
            int current = 0; while (current < 4 && focused != heroViews[current]) current++;
            for (int next = right ? current + 1 : left ? current - 1 : -1, step = right ? 1 : -1;
                 next >= 0 && next < heroViews.length;
                 next += step) {
                if (heroViews[next].isShown() && heroViews[next].isEnabled()
                        && heroViews[next].requestFocus()) return true;
                if (!right) step = -1;
            }
            return left ? menu() : true;
        }
        // Focus on the scroll or rows container itself, with no item focused, is sent back to the
        // nav bar.
        if (focused == scroll || focused == rows) return menu();
        return false;
    }
}
