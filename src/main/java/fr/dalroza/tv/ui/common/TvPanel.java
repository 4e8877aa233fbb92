/*
 * Shared helpers that adapt phone layouts and dialogs to the television edition: a percentage safe
 * area from preferences, dialog sizing inside that area, list focus highlights and explicit DPAD
 * routes. Sizing runs first: inset feeds padContent and center, and catalog and itemActions call
 * center before wiring focus, so later steps can read the window width it sets. Key listeners
 * consume a DPAD press only when they move focus deliberately, and they swallow key repeats at the
 * edges so a held key cannot jump past them.
 */
package fr.dalroza.tv.ui.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.OneShotPreDrawListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import fr.dalroza.tv.R;

import java.util.ArrayList;
import java.util.List;

/** Small shared helpers for the dedicated television layouts. */
public final class TvPanel {
    private TvPanel() {
    }

    /** Whether the current application package is the dedicated television edition. */
    public static boolean enabled(Context context) {
        return context.getResources().getBoolean(R.bool.television_edition);
    }

    /** Converts a percentage safe-area setting into the whole screen dimension passed in. */
    public static int inset(Context context, int screenSize) {
        // The percentage is clamped to 2–10 and a negative size counts as 0; at the default 5 on a
        // 1920-pixel width this gives 96, and a stored 20 is treated as 10, giving 192.
        int pitch = context.getSharedPreferences("display_preferences", Context.MODE_PRIVATE)
                .getInt("tvMargin", 5);
        return Math.round(Math.max(0, screenSize)
                * Math.max(2, Math.min(10, pitch)) / 100f);
    }

    /** Applies the configured safe area as padding on the given root view. */
    public static void padContent(Activity activity, View root) {
        if (!enabled(activity)) {
            return;
        }
        // The padding from the layout is captured once, so later passes compare against it rather
        // than against padding this method added earlier.
        int left = root.getPaddingLeft();
        int top = root.getPaddingTop();
        int right = root.getPaddingRight();
        int bottom = root.getPaddingBottom();
        // A one-element array lets the layout listener call the same runnable that is declared
        // after it.
        final Runnable[] measure = new Runnable[1];
        measure[0] = () -> {
            int horizontal = inset(activity, root.getWidth());
            int vertical = inset(activity, root.getHeight());
            root.setPadding(Math.max(left, horizontal), Math.max(top, vertical),
                    Math.max(right, horizontal), Math.max(bottom, vertical));
        };
        root.addOnLayoutChangeListener((view, l, t, r, b, ol, ot, or, ob) -> {
            // setPadding triggers another layout at the same size, and returning here stops that
            // from looping; only a real size change recomputes the padding.
            if (r - l == or - ol && b - t == ob - ot) {
                return;
            }
            // Reapply the original padding against the new dimensions.
            measure[0].run();
        });
        // Before the first layout the size is 0, the inset is 0 and the original padding stays;
        // the listener fills in the real inset once the view has a size.
        measure[0].run();
    }

    /**
     * Places a dialog according to this television host's actual surface size and current insets.
     * The measured dialog is clamped as well as centered, keeping it inside the safe area.
     */
    public static void center(Activity host, Window window, int maximumWidthDp,
            boolean fullArea) {
        if (window == null) {
            return;
        }
        // The first child of the host's content frame is measured when it exists, otherwise the
        // decor view.
        ViewGroup decorated = host.findViewById(android.R.id.content);
        final View root = decorated != null && decorated.getChildCount() > 0
                ? decorated.getChildAt(0) : host.getWindow().getDecorView();
        int surfaceWidth = root.getWidth();
        int surfaceHeight = root.getHeight();
        // A host that is not yet laid out reports 0, so the display metrics stand in for its size.
        if (surfaceWidth <= 0) {
            surfaceWidth = host.getResources().getDisplayMetrics().widthPixels;
        }
        if (surfaceHeight <= 0) {
            surfaceHeight = host.getResources().getDisplayMetrics().heightPixels;
        }
        WindowInsetsCompat systemInsets = ViewCompat.getRootWindowInsets(root);
        Insets system = systemInsets == null ? Insets.NONE
                : systemInsets.getInsets(WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout());
        // Each margin is the larger of the percentage inset and the widest system-bar or cutout
        // inset on that axis.
        int horizontalMargin = Math.max(inset(host, surfaceWidth),
                Math.max(system.left, system.right));
        int verticalMargin = Math.max(inset(host, surfaceHeight),
                Math.max(system.top, system.bottom));
        // The margin is doubled to cover both sides, and the result is at least 1. For example, on
        // a 1920×1080 surface at density 2 with a 5% setting, 640 dp is 1280 px against
        // 1920−192=1728, so the width is 1280 and the height limit is 1080−108=972.
        int maximumWidth = Math.max(1, Math.min(dp(host, maximumWidthDp),
                surfaceWidth - (horizontalMargin << 1)));
        int maximumHeight = Math.max(1, surfaceHeight - (verticalMargin << 1));
        int height = maximumHeight;
        // With fullArea the dialog takes the whole usable height; otherwise its content is
        // measured at the final width and the window shrinks to fit, never growing past the limit.
        if (!fullArea) {
            final View content = window.findViewById(android.R.id.content);
            if (content != null) {
                content.measure(
                        View.MeasureSpec.makeMeasureSpec(maximumWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
                if (content.getMeasuredHeight() > 0) {
                    height = Math.min(height, content.getMeasuredHeight());
                }
            }
        }
        WindowManager.LayoutParams layout = window.getAttributes();
        layout.gravity = Gravity.CENTER;
        layout.x = 0;
        layout.y = 0;
        layout.width = maximumWidth;
        layout.height = height;
        window.setAttributes(layout);
    }

    /** Draws a focus selector that is only visible while the list has focus. */
    public static void markList(ListView list) {
        Context context = list.getContext();
        GradientDrawable focus = new GradientDrawable();
        // The fill is a translucent ARGB color, and the stroke uses the accent color 4 dp wide.
        focus.setColor(0x323B2330);
        focus.setCornerRadius(dp(context, 8));
        focus.setStroke(dp(context, 4),
                context.getColor(R.color.cinema_accent_soft));
        // The focused state also requires window focus, so the highlight disappears while another
        // window, such as a dialog, is in front; the empty state set is the transparent fallback.
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_focused,
                android.R.attr.state_window_focused}, focus);
        selector.addState(new int[0], new ColorDrawable(0));
        list.setSelector(selector);
        list.setDrawSelectorOnTop(true);
    }

    /** Gives deterministic initial focus to a remote-controlled list. */
    public static void startList(ListView list) {
        markList(list);
        // Nothing is selected when the list is empty or refuses focus.
        if (list.getCount() <= 0 || !list.requestFocus()) {
            return;
        }
        int checked = list.getCheckedItemPosition();
        // getSelectedItemPosition returns -1 when nothing is selected, so the fallback lands on
        // row 0.
        list.setSelection(checked >= 0 ? checked
                : Math.max(0, list.getSelectedItemPosition()));
    }

    /** Adapts a phone-sized dialog to a full-screen television browser. */
    public static void catalog(Activity host, Window window, boolean fillHeight) {
        TelevisionFocus.install(window);
        ListView channels = window.findViewById(R.id.bouquet32_list);
        // A dialog containing the channel list is capped at 840 dp, any other at 1280 dp.
        center(host, window, channels != null ? 840 : 1280, fillHeight);
        if (!fillHeight) {
            return;
        }
        ViewGroup decorated = window.findViewById(android.R.id.content);
        if (decorated == null || decorated.getChildCount() == 0) {
            return;
        }
        View root = decorated.getChildAt(0);
        // The root stops taking focus so the first DPAD focus search reaches its children instead
        // of the container.
        root.setFocusableInTouchMode(false);
        root.setFocusable(false);
        root.setPadding(dp(host, 16), dp(host, 12), dp(host, 16), dp(host, 12));
        if (channels != null) {
            return;
        }

        EditText search = window.findViewById(R.id.grid33_search);
        View sort = window.findViewById(R.id.grid33_sort);
        if (search == null || sort == null) {
            // Without the grid toolbar, focus goes to the first shown, enabled, clickable non-text
            // view, so a text field is never the starting point.
            for (View candidate : root.getFocusables(View.FOCUS_FORWARD)) {
                if (candidate.isShown() && candidate.isEnabled() && candidate.isClickable()
                        && !(candidate instanceof EditText) && candidate.requestFocus()) {
                    break;
                }
            }
            return;
        }

        // The width read here is the one center just wrote into the window attributes.
        arrangeGridToolbar(search, sort, window.getAttributes().width);

        View filters = window.findViewById(R.id.grid86_filters);
        if (filters != null) {
            // Filters and the toolbar are linked both ways so DPAD up and down move between them
            // predictably.
            sort.setNextFocusUpId(filters.getId());
            filters.setNextFocusDownId(sort.getId());
            search.setNextFocusUpId(filters.getId());
        }
        sort.requestFocus();
    }

    /** Wires bounded remote navigation between the channel filter, shortcuts, list and actions. */
    public static void bouquets(Activity host, ListView list, EditText query, View close,
            View shortcuts, View reload, View audit) {
        markList(list);
        list.setItemsCanFocus(false);

        // One listener handles the vertical chain for every control; horizontal keys and key-up
        // events pass through to default handling.
        View.OnKeyListener navigation = (view, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            boolean up = keyCode == KeyEvent.KEYCODE_DPAD_UP;
            if (!up && keyCode != KeyEvent.KEYCODE_DPAD_DOWN) {
                return false;
            }
            // Repeats are consumed without moving, so a held key stops at each control instead of
            // running through the chain.
            if (event.getRepeatCount() > 0) {
                return true;
            }

            // Moving down from the query hides the soft keyboard before leaving it. The next stop
            // is the shortcuts, then the first row, then reload, depending on what exists.
            View target = query;
            if (view == query && !up) {
                hideKeyboard(host, query);
                if (shortcuts != null) {
                    return shortcuts.requestFocus();
                } else if (list.getCount() > 0) {
                    return focusBouquet(list, 0);
                } else {
                    return reload.requestFocus();
                }
            } else if (view == shortcuts && !up) {
                if (list.getCount() > 0) {
                    return focusBouquet(list, 0);
                }
                return reload.requestFocus();
            } else if (view == reload && up && list.getCount() > 0) {
                return focusBouquet(list, list.getCount() - 1);
            } else if (view == close) {
                target = up ? close : query;
            } else if (view == query) {
                target = close;
            } else if (view == shortcuts) {
                target = query;
            } else if (view == reload) {
                target = up ? (shortcuts != null ? shortcuts : query) : audit;
            } else {
                // The remaining view is audit: up goes back to reload, and down asks audit to
                // focus itself, which keeps focus there.
                target = up ? reload : audit;
            }
            // A null target, such as a missing audit below reload, still consumes the key, so
            // focus does not escape the chain.
            return target == null || target.requestFocus();
        };

        close.setOnKeyListener(navigation);
        query.setOnKeyListener(navigation);
        if (shortcuts != null) {
            shortcuts.setOnKeyListener(navigation);
        }
        reload.setOnKeyListener(navigation);
        if (audit != null) {
            audit.setOnKeyListener(navigation);
        }
        // Done closes the keyboard and moves into the list. The action is consumed even when the
        // list is empty, so focus stays in the query.
        query.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_DONE) {
                return false;
            }
            hideKeyboard(host, query);
            if (list.getCount() > 0) {
                focusBouquet(list, 0);
            }
            return true;
        });

        list.setOnKeyListener((view, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            int selected = list.getSelectedItemPosition();
            // Left from any row, or up from the first row, leaves the list. Up prefers the
            // shortcuts, while left always returns to the query.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                    || (keyCode == KeyEvent.KEYCODE_DPAD_UP && selected == 0)) {
                View target = keyCode == KeyEvent.KEYCODE_DPAD_UP && shortcuts != null
                        ? shortcuts : query;
                return event.getRepeatCount() > 0 || target.requestFocus();
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                    && selected == list.getCount() - 1) {
                return event.getRepeatCount() > 0 || reload.requestFocus();
            }
            return false;
        });
        // Initial focus goes to the first row, or to the query when the list is empty.
        if (!focusBouquet(list, 0)) {
            query.requestFocus();
        }
    }

    /**
     * The keyboard is hidden through the query's window token, so the query must be attached to a
     * window.
     */
    private static void hideKeyboard(Activity host, EditText query) {
        InputMethodManager input = host.getSystemService(InputMethodManager.class);
        if (input != null) {
            input.hideSoftInputFromWindow(query.getWindowToken(), 0);
        }
    }

    private static boolean focusBouquet(ListView list, int position) {
        // The selection is set only after focus succeeds, so a list that refuses focus keeps its
        // current selection.
        if (list.getCount() == 0 || !list.requestFocus()) {
            return false;
        }
        list.setSelection(position);
        return true;
    }

    /**
     * Moves the search field into the sort row when the dialog is wide enough,
     * and sends DPAD down from the toolbar to the first visible result.
     */
    private static void arrangeGridToolbar(EditText query, View sort, int dialogWidth) {
        // The parents are cast to LinearLayout, so both layouts must use that type.
        android.widget.LinearLayout grid = (android.widget.LinearLayout) sort.getParent();
        android.widget.LinearLayout header = (android.widget.LinearLayout) query.getParent();
        // Index 1 is read before the query may be inserted at index 0, so it names the grid's
        // original second child.
        View sortSpace = grid.getChildAt(1);
        float scale = Math.max(1f, query.getResources().getConfiguration().fontScale);
        // The breakpoint grows with large fonts but never shrinks: at font scale 1.3 it is 988 dp,
        // which is 1976 px at density 2.
        int searchBreakpoint = Math.round(760f * scale);
        if (dialogWidth >= dp(query.getContext(), searchBreakpoint)) {
            header.removeView(query);
            // Inside the sort row the query takes a 2:weight share of the width, with a zero base
            // width.
            android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout
                    .LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2f);
            params.setMarginEnd(dp(query.getContext(), 8));
            grid.addView(query, 0, params);
        }

        // Down is consumed only when a result actually took focus; otherwise the default focus
        // search handles it.
        View.OnKeyListener down = (view, keyCode, event) ->
                keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                        && event.getAction() == KeyEvent.ACTION_DOWN
                        && focusResults(query);
        query.setOnKeyListener(down);
        sort.setOnKeyListener(down);
        sortSpace.setOnKeyListener(down);
    }

    public static boolean focusResults(View fromCommand) {
        View root = fromCommand.getRootView();
        // The results list is chosen by the caller's id: the grid search field maps to the grid
        // results, and every other view to rvSearch.
        int id = fromCommand.getId() == R.id.grid33_search
                ? R.id.grid33_results : R.id.rvSearch;
        RecyclerView results = root.findViewById(id);
        if (results == null || !results.isShown()
                || !(results.getLayoutManager() instanceof LinearLayoutManager)) {
            return false;
        }
        LinearLayoutManager layout = (LinearLayoutManager) results.getLayoutManager();
        // findFirstVisibleItemPosition returns -1 on an empty list, which is clamped to 0. A null
        // holder, for example before layout, makes the call return false.
        RecyclerView.ViewHolder first = results.findViewHolderForAdapterPosition(
                Math.max(0, layout.findFirstVisibleItemPosition()));
        return first != null && first.itemView.requestFocus();
    }

    /** Makes a dense action dialog explicitly focus its first full-width command. */
    public static void itemActions(Activity host, Window window, ViewGroup itemOptions) {
        center(host, window, 640, false);
        TelevisionFocus.install(window);
        // Only focusable descendants are searched, and only the first full-width, enabled button
        // that accepts focus is taken.
        for (View child : itemOptions.getFocusables(View.FOCUS_FORWARD)) {
            if (child instanceof MaterialButton
                    && child.getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT
                    && child.isEnabled() && child.requestFocus()) {
                break;
            }
        }
    }

    /**
     * Chains the full-width commands of an action dialog for DPAD up and down,
     * starting below the close button when there is one, and focuses the first command.
     */
    public static void itemActions(Activity host, Window window,
            ViewGroup itemOptions, View close) {
        center(host, window, 640, false);
        TelevisionFocus.install(window);

        final List<View> options = new ArrayList<>();
        // Only direct children are scanned here, and each chosen button becomes focusable in touch
        // mode so requestFocus still succeeds there.
        for (int index = 0; index < itemOptions.getChildCount(); index++) {
             View child = itemOptions.getChildAt(index);
             if (child instanceof MaterialButton
                     && child.getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT
                     && child.isEnabled()) {
                 child.setFocusableInTouchMode(true);
                 options.add(child);
             }
        }
        // With no eligible command, the dialog is centered but focus and key handling are left
        // untouched.
        if (options.isEmpty()) {
             return;
        }

        final View first = options.get(0);
        if (close != null) {
            close.setOnKeyListener((view, keyCode, event) ->
                    keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                            && event.getAction() == KeyEvent.ACTION_DOWN
                            && first.requestFocus());
            for (int index = 0; index < options.size(); index++) {
                // The first command leads up to close and the last leads down to itself, so down
                // at the bottom keeps focus in place and is consumed.
                final View up = index == 0 ? close : options.get(index - 1);
                final View down = index + 1 == options.size()
                        ? options.get(index) : options.get(index + 1);
                options.get(index).setOnKeyListener((view, keyCode, event) -> {
                    if (event.getAction() != KeyEvent.ACTION_DOWN) {
                        return false;
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        return up.requestFocus();
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        return down.requestFocus();
                    }
                    return false;
                });
            }
        }

        // Without a close button no key listeners are set and only the initial focus is applied.
        first.requestFocus();
        // Before the first draw, restore the initial focus unless a view other
        // than the close button already holds it.
        OneShotPreDrawListener.add(itemOptions, () -> {
            // Window setup may move focus to the close button, or leave none, before the first
            // frame; in either case the first command is focused again.
            View focused = window.getCurrentFocus();
            if (focused == null || focused == close) {
                first.requestFocus();
            }
        });
    }

    /** Installs television focus handling on a dialog and focuses its list, if any. */
    public static void markDialog(AlertDialog dialog) {
        if (!enabled(dialog.getContext())) {
            return;
        }
        TelevisionFocus.install(dialog.getWindow());
        // Only the dialog's own list is started; dialogs without one only receive the focus
        // handling.
        if (dialog.getListView() != null) {
            startList(dialog.getListView());
        }
    }

    private static int dp(Context context, int value) {
        // Density scaling is rounded to whole pixels, so 8 dp at density 1.5 gives 12.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
