/*
 * Builds a bottom-sheet dialog entirely in code: a rounded panel with a drag handle, a header with
 * a title and close button, and a ListView whose rows show an optional icon and either a radio
 * button for single choice or a chevron. The constructor lays everything out and sizes the list
 * from screen height, item count and font scale. onStart then expands the sheet and applies the
 * TV-only setup. A row click calls the supplied listener and dismisses the sheet. On TV, a sheet
 * whose listener shows another sheet stays open instead: the static selecting field lets the
 * child's onStart, which Dialog.show runs synchronously inside the listener, set the parent's
 * openedChild flag.
 */
package fr.dalroza.tv.ui.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.view.ViewCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import fr.dalroza.tv.R;

/**
 * Sheet bas construite en code, avec pictogrammes optionnels et
 * sélection mono-choix.
 */
public final class UiActionSheet extends BottomSheetDialog {

    /**
     * Exposed through getListView so callers can adjust the list after construction. Its checked
     * position, not selectedIndex, decides which row shows a filled radio once the sheet is built.
     */
    private final ListView listView;

    public ListView getListView() {
        return listView;
    }

    /**
     * items gives one row per entry. icons is optional and may be shorter than items, and a
     * missing or zero entry hides that row's icon. A negative selectedIndex turns off choice mode
     * and shows chevrons instead of radios. listener is called on every row click without a null
     * check.
     */
    public UiActionSheet(Context context, CharSequence title, String[] items,
                         int[] icons, int selectedIndex,
                         DialogInterface.OnClickListener listener) {
        super(context);
        // host is null when the context is not an Activity, and every TV branch below then behaves
        // as non-TV.
        this.host = context instanceof Activity ? (Activity) context : null;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(10), dp(20), dp(20));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFF18181D);
        background.setCornerRadii(new float[]{
                dp(24), dp(24), dp(24), dp(24), 0, 0, 0, 0});
        root.setBackground(background);

        View handle = new View(context);
        GradientDrawable handleShape = new GradientDrawable();
        handleShape.setColor(context.getColor(R.color.text_muted));
        handleShape.setCornerRadius(dp(2));
        handle.setBackground(handleShape);
        // The handle is purely decorative, and on TV it is hidden before the header height is
        // measured.
        handle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams handleParams =
                new LinearLayout.LayoutParams(dp(36), dp(4));
        handleParams.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        handleParams.bottomMargin = dp(10);
        root.addView(handle, handleParams);

        // En-tête et bouton de fermeture
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(22f);
        titleView.setTextColor(context.getColor(R.color.text_white));
        titleView.setTypeface(android.graphics.Typeface.DEFAULT,
                android.graphics.Typeface.BOLD);
        ViewCompat.setAccessibilityHeading(titleView, true);
        // Zero width with weight 1 gives the title all remaining space, which keeps the 48dp close
        // button pinned at the end.
        header.addView(titleView,
                new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        AppCompatImageButton close = new AppCompatImageButton(context);
        close.setImageResource(R.drawable.ic_design_close);
        close.setImageTintList(
                android.content.res.ColorStateList.valueOf(
                        context.getColor(R.color.text_white)));
        close.setContentDescription(context.getString(
                R.string.portal35_close));
        close.setPadding(dp(12), dp(12), dp(12), dp(12));
        close.setBackground(ripple());
        // Closing dismisses the sheet without calling the listener, so callers get no position for
        // a cancel.
        close.setOnClickListener(v -> dismiss());
        header.addView(close,
                new LinearLayout.LayoutParams(dp(48), dp(48)));
        LinearLayout.LayoutParams headerParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        headerParams.bottomMargin = dp(8);
        root.addView(header, headerParams);

        listView = new ListView(context);
        listView.setDivider(new ColorDrawable(
                context.getColor(R.color.cinema_border)));
        listView.setDividerHeight(dp(1));
        listView.setFooterDividersEnabled(false);
        listView.setChoiceMode(selectedIndex >= 0
                ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
        listView.setAdapter(new ArrayAdapter<>(context,
                android.R.layout.simple_list_item_1, items) {
            // A recycled view is reused only if it is an ActionRow, and every row is built with
            // the same choice flag, so a reused row already has the right radio or chevron. Icon
            // visibility is reset on each bind because a recycled row may still carry an earlier
            // icon. Example: icons = {a} with three items shows the icon on row 0 only.
            @Override public View getView(int position, View reused,
                                          ViewGroup parent) {
                ActionRow row = reused instanceof ActionRow
                        ? (ActionRow) reused : new ActionRow(context,
                        selectedIndex >= 0);
                row.label.setText(getItem(position));
                int icon = icons != null && position < icons.length
                        ? icons[position] : 0;
                row.icon.setVisibility(icon == 0 ? View.GONE : View.VISIBLE);
                if (icon != 0) row.icon.setImageResource(icon);
                row.setChecked(selectedIndex >= 0
                        && listView.isItemChecked(position));
                return row;
            }
        });
        // setItemChecked marks the initial choice, and setSelection scrolls so that row is visible
        // when the sheet opens.
        if (selectedIndex >= 0) {
            listView.setItemChecked(selectedIndex, true);
            listView.setSelection(selectedIndex);
        }
        listView.setOnItemClickListener((parent, item, position, id) -> {
            boolean tv = host != null && TvPanel.enabled(host);
            if (tv) {
                // Sur TV, la feuille reste ouverte si l'action en ouvre une autre.
                UiActionSheet previous = selecting;
                selecting = this;
                openedChild = false;
                try { listener.onClick(this, position); }
                finally {
                    selecting = previous;
                    if (!openedChild) dismiss();
                }
            } else {
                listener.onClick(this, position);
                dismiss();
            }
        });

        // The root is measured before the list is added, at the dialog's content width, to find
        // the height used by the handle and header. On TV the handle is hidden first so its height
        // is left out.
        boolean tv = this.host != null && TvPanel.enabled(this.host);
        int maxWidth = Math.min(
                context.getResources().getDisplayMetrics().widthPixels,
                dp(640));
        int horizontal = dp(40);
        if (tv) handle.setVisibility(View.GONE);
        // Width is min(screen width, 640dp) minus 40dp, with a 120dp floor. Example: at density 2
        // on a 720px-wide screen, maxWidth is 720 because dp(640) is 1280, giving 640px.
        root.measure(
                View.MeasureSpec.makeMeasureSpec(
                        Math.max(maxWidth - horizontal, dp(120)),
                        View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED));
        int screenHeight =
                context.getResources().getDisplayMetrics().heightPixels;
        // The list may take 84% of screen height minus the header block, but never less than 56dp.
        // Example: on a 1600px screen with a 300px header, the cap is 1344 − 300 = 1044px.
        int maxListHeight = Math.max(dp(56),
                (int) (screenHeight * 0.84f) - root.getMeasuredHeight());
        // Rows are estimated at 76dp, or 60dp on TV, scaled up by fontScale only when it exceeds
        // 1. Example: 5 phone items at fontScale 1.3 give round(98.8) = 99dp each, 495dp in all.
        // That estimate is then clamped between 56dp and maxListHeight, and the list scrolls if
        // rows wrap beyond it.
        int estimated = items.length * dp(Math.round(
                (tv ? 60f : 76f) * Math.max(1f,
                        context.getResources().getConfiguration().fontScale)));
        root.addView(listView,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        Math.min(maxListHeight,
                                Math.max(dp(56), estimated))));

        if (tv) {
            background.setCornerRadius(dp(18));
            // This acts only on a key-down of DPAD_UP while row 0 is selected, moving focus to the
            // close button. Repeats are consumed without moving, so holding the key does not leave
            // the sheet. If requestFocus fails, returning false lets the default handling run.
            listView.setOnKeyListener((v, keyCode, event) -> {
                if (keyCode != KeyEvent.KEYCODE_DPAD_UP
                        || listView.getSelectedItemPosition() != 0
                        || event.getAction() != KeyEvent.ACTION_DOWN)
                    return false;
                return event.getRepeatCount() > 0
                        || close.requestFocus();
            });
            // DPAD_DOWN from the close button enters a non-empty list at row 0. Repeats are
            // consumed without refocusing.
            close.setOnKeyListener((v, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                        && listView.getCount() != 0
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (event.getRepeatCount() == 0) {
                        listView.requestFocus();
                        listView.setSelection(0);
                    }
                    return true;
                }
                return false;
            });
        }
        setContentView(root);
    }

    /**
     * Runs on every show. It clears the sheet container's background so only the root's rounded
     * drawable shows, caps the width at 640dp and opens fully expanded with no collapsed state.
     */
    @Override protected void onStart() {
        super.onStart();
        TelevisionFocus.install(getWindow());
        View sheet = findViewById(
                com.google.android.material.R.id.design_bottom_sheet);
        if (sheet != null) sheet.setBackgroundColor(Color.TRANSPARENT);
        getBehavior().setMaxWidth(dp(640));
        getBehavior().setSkipCollapsed(true);
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        // A sheet shown while another sheet's listener runs marks that parent as having opened a
        // child, but only if both were built on the same activity, so the parent skips its own
        // dismiss. Dragging is off here, so the sheet closes only through the close button, a row
        // click or the dialog's own cancel.
        if (host != null && TvPanel.enabled(host)) {
            UiActionSheet parent = selecting;
            if (parent != null && parent.host == host)
                parent.openedChild = true;
            getBehavior().setDraggable(false);
            TvPanel.center(host, getWindow(), 640, false);
            TvPanel.startList(listView);
        }
    }

    /**
     * Implements Checkable so the ListView's choice mode can check the row directly. setChecked
     * mirrors the state into the radio, when there is one, and into the activated state.
     */
    private final class ActionRow extends LinearLayout
            implements Checkable {
        final android.widget.ImageView icon;
        final TextView label;
        final RadioButton radio;
        boolean checked;

        /**
         * choice is fixed at construction and picks a radio or a chevron. Labels wrap without
         * limit and are never ellipsized, so the height estimate in the constructor can fall short
         * and the list then scrolls.
         */
        ActionRow(Context context, boolean choice) {
            super(context);
            setGravity(Gravity.CENTER_VERTICAL);
            setPadding(0, dp(10), 0, dp(10));
            setMinimumHeight(dp(TvPanel.enabled(context) ? 52 : 60));
            setBackground(ripple());
            icon = new android.widget.ImageView(context);
            icon.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LayoutParams iconParams = new LayoutParams(dp(24), dp(24));
            iconParams.setMarginEnd(dp(18));
            addView(icon, iconParams);
            label = new TextView(context);
            label.setTextSize(16f);
            label.setTextColor(context.getColor(R.color.text_white));
            label.setMaxLines(Integer.MAX_VALUE);
            label.setEllipsize(null);
            label.setPadding(0, dp(4), dp(10), dp(4));
            addView(label,
                    new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            if (choice) {
                radio = new RadioButton(context);
                // The radio takes neither clicks nor focus, so touches and DPAD focus land on the
                // row and reach the ListView's item click.
                radio.setClickable(false);
                radio.setFocusable(false);
                radio.setImportantForAccessibility(
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                // The first matching state set wins: checked rows get the accent colour, and the
                // empty set gives the muted colour to every other state.
                radio.setButtonTintList(
                        new android.content.res.ColorStateList(
                                new int[][]{
                                        new int[]{android.R.attr.state_checked},
                                        new int[0]},
                                new int[]{
                                        context.getColor(R.color.cinema_accent_soft),
                                        context.getColor(R.color.text_muted)}));
                addView(radio, new LayoutParams(dp(40), dp(40)));
            } else {
                radio = null;
                android.widget.ImageView chevron =
                        new android.widget.ImageView(context);
                chevron.setImageResource(R.drawable.portal35_chevron);
                chevron.setImportantForAccessibility(
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                addView(chevron, new LayoutParams(dp(24), dp(24)));
            }
            // Sets list-item layout params up front: full width, height wrapping the content.
            setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        @Override public void setChecked(boolean value) {
            checked = value;
            if (radio != null) radio.setChecked(value);
            setActivated(value);
        }

        @Override public boolean isChecked() { return checked; }
        @Override public void toggle() { setChecked(!checked); }
    }

    /**
     * Returns a new instance on each call because a Drawable's state belongs to one view. The
     * transparent mask bounds the ripple to an 8dp rounded rectangle, and with no content layer
     * only the ripple itself is drawn.
     */
    private Drawable ripple() {
        GradientDrawable mask = new GradientDrawable();
        mask.setColor(Color.TRANSPARENT);
        mask.setCornerRadius(dp(8));
        return new RippleDrawable(android.content.res.ColorStateList.valueOf(
                0x2AFB7185), mask, null);
    }

    /**
     * Holds the sheet whose click listener is running, or null. It is static so a separately built
     * child sheet can find it in onStart.
     */
    private static UiActionSheet selecting;
    private final Activity host;
    /**
     * Set by a child sheet's onStart during this sheet's listener call. Once set, the finally
     * block does not dismiss.
     */
    private boolean openedChild;

    /**
     * Rounds to the nearest pixel. Example: 24 at density 2.75 gives 66.
     */
    private int dp(int value) {
        float density = getContext().getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }
}
