/*
 * Builds a bottom-sheet dialog in code that shows a title, an optional description and a list of
 * labels, and reports the tapped row's index to a DialogInterface listener. The iris flag switches
 * colors and row drawables; when TvPanel is also enabled it switches to a rounded, outlined,
 * handle-less layout with larger text and explicit focus links. The list height is fixed before
 * display by measuring the other content first. onStart opens the sheet fully expanded, and on a
 * TV panel it also locks dragging, centers the window and puts focus on the list.
 */
package fr.dalroza.tv.ui.player;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.view.OneShotPreDrawListener;
import androidx.core.view.ViewCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import fr.dalroza.tv.R;
import fr.dalroza.tv.ui.common.TelevisionFocus;
import fr.dalroza.tv.ui.common.TvPanel;

/**
 * Modal list of playback options.
 */
public final class PlayerOptionsSheet extends BottomSheetDialog {

    /**
     * Null unless the context is an Activity; the TV panel setup in onStart needs it.
     */
    private final Activity host;
    /**
     * True only when iris styling was asked for and TvPanel reports it is enabled, so iris alone
     * changes colors but keeps the phone layout.
     */
    private final boolean tvIris;
    private final TextView description;
    private final ListView listView;

    public PlayerOptionsSheet(
            Context context,
            CharSequence title,
            CharSequence subtitle,
            String[] labels,
            int selectedIndex,
            DialogInterface.OnClickListener listener
    ) {
        this(context, title, subtitle, labels, selectedIndex, listener, false);
    }

    PlayerOptionsSheet(
            Context context,
            CharSequence title,
            CharSequence subtitle,
            String[] labels,
            int selectedIndex,
            DialogInterface.OnClickListener listener,
            boolean iris
    ) {
        super(context);
        // Without an Activity host, onStart skips all TV panel handling.
        host = context instanceof Activity ? (Activity) context : null;
        tvIris = iris && TvPanel.enabled(context);
        var background = context.getColor(iris
                ? R.color.player_iris_sheet : R.color.surface_dark);
        var accent = context.getColor(iris
                ? R.color.player_iris_lavender : R.color.cinema_accent_soft);

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(dp(20), dp(10), dp(20), dp(20));
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(background);
        if (tvIris) {
            shape.setCornerRadius(dp(20));
            shape.setStroke(dp(1), 0x66E3D5FF);
        } else {
            // Only the top corners are rounded, since the sheet sits on the bottom edge.
            shape.setCornerRadii(new float[]{
                    dp(28), dp(28), dp(28), dp(28), 0, 0, 0, 0});
        }
        container.setBackground(shape);

        View handle = new View(context);
        GradientDrawable handleShape = new GradientDrawable();
        handleShape.setColor(context.getColor(R.color.text_muted));
        handleShape.setCornerRadius(dp(2));
        handle.setBackground(handleShape);
        handle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(dp(36), dp(4));
        handleParams.gravity = Gravity.CENTER_HORIZONTAL;
        handleParams.bottomMargin = dp(10);
        if (!tvIris) {
            container.addView(
                    handle,
                    handleParams
            );
        }

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(context.getColor(R.color.text_white));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, tvIris ? 24f : 22f);
        titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        ViewCompat.setAccessibilityHeading(titleView, true);
        header.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        AppCompatImageButton close = new AppCompatImageButton(context);
        close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        close.setImageTintList(ColorStateList.valueOf(
                context.getColor(R.color.text_white)));
        close.setContentDescription(context.getString(R.string.player34_close));
        close.setPadding(dp(12), dp(12), dp(12), dp(12));
        close.setBackground(iris
                ? context.getDrawable(R.drawable.player_iris_key) : ripple(context));
        close.setOnClickListener(v -> dismiss());
        header.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
        container.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        description = new TextView(context);
        description.setText(subtitle);
        description.setTextColor(context.getColor(R.color.text_muted));
        description.setTextSize(TypedValue.COMPLEX_UNIT_SP, tvIris ? 15f : 13f);
        description.setPadding(0, dp(2), 0, dp(12));
        if (subtitle == null || subtitle.length() == 0) {
            description.setVisibility(View.GONE);
        }
        container.addView(description, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        listView = new ListView(context);
        listView.setDividerHeight(dp(6));
        listView.setDivider(new ColorDrawable(0));
        listView.setDividerHeight(dp(6));
        listView.setPadding(0, 0, 0, dp(4));
        listView.setClipToPadding(false);
        listView.setVerticalScrollBarEnabled(true);
        // Fresh view ids let the close button and list name each other as focus targets for D-pad
        // up and down. Focusable-in-touch-mode lets requestFocusFromTouch in onStart take effect.
        if (tvIris) {
            listView.setId(View.generateViewId());
            listView.setFocusableInTouchMode(true);
            close.setId(View.generateViewId());
            close.setFocusableInTouchMode(true);
            close.setNextFocusDownId(listView.getId());
            listView.setNextFocusUpId(close.getId());
        }
        // A negative selectedIndex means no current choice: rows get no radio mark and nothing is
        // checked.
        listView.setChoiceMode(selectedIndex >= 0
                ? ListView.CHOICE_MODE_SINGLE
                : ListView.CHOICE_MODE_NONE);
        listView.setAdapter(new ArrayAdapter<String>(
                context, android.R.layout.simple_list_item_1, labels) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are always CheckedTextView built here, so the layout resource passed to the
                // adapter is never inflated.
                CheckedTextView row = convertView instanceof CheckedTextView
                        ? (CheckedTextView) convertView : new CheckedTextView(context);
                row.setText(getItem(position));
                row.setTextSize(TypedValue.COMPLEX_UNIT_SP, tvIris ? 18f : 16f);
                // Checked rows use the accent color and all others use white; in single-choice
                // mode the ListView also pushes its checked state onto these Checkable rows.
                row.setTextColor(new ColorStateList(
                        new int[][]{
                                new int[]{android.R.attr.state_checked},
                                new int[0]
                        },
                        new int[]{accent, context.getColor(R.color.text_white)}));
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setMinHeight(dp(56));
                row.setPadding(dp(16), dp(12), dp(16), dp(12));
                row.setBackground(iris
                        ? context.getDrawable(R.drawable.player_iris_row) : ripple(context));
                // Unlimited lines and no ellipsis let long labels wrap instead of being cut off.
                row.setMaxLines(Integer.MAX_VALUE);
                row.setEllipsize(null);
                if (selectedIndex >= 0) {
                    row.setCheckMarkDrawable(android.R.drawable.btn_radio);
                    row.setCheckMarkTintList(ColorStateList.valueOf(accent));
                    row.setChecked(position == selectedIndex);
                } else {
                    row.setCheckMarkDrawable(null);
                }
                row.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return row;
            }
        });
        if (selectedIndex >= 0) {
            listView.setItemChecked(selectedIndex, true);
            // Scrolls so the current choice is visible when the sheet opens.
            listView.setSelection(selectedIndex);
        }
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The listener gets the row position as its "which" argument, and then the sheet
            // closes.
            listener.onClick(this, position);
            dismiss();
        });

        // Measures everything added so far, while the list is not yet attached, to learn how much
        // height the header and description take. Example at density 2 on a 1080×1920 phone: width
        // is min(1080, 1280) − 80 = 1000 px, and the preferred height is 1920 × 0.84 = 1612 px.
        int sheetWidth = Math.min(
                context.getResources().getDisplayMetrics().widthPixels, dp(640)) - dp(40);
        container.measure(
                View.MeasureSpec.makeMeasureSpec(Math.max(dp(120), sheetWidth), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        // On a TV panel the sheet may fill the screen minus TvPanel's inset at top and bottom.
        int preferredHeight = tvIris
                ? screenHeight - (TvPanel.inset(context, screenHeight) << 1)
                : (int) (screenHeight * 0.84f);
        // Continuing the example with 200 px of header: the list gets up to 1412 px, but 5 labels
        // need only 5 × 144 = 720 px, so it is 720 px. Each bound is at least one 56 dp row.
        int listHeight = Math.max(dp(56), preferredHeight - container.getMeasuredHeight());
        int rowsHeight = Math.max(dp(56), labels.length * dp(72));
        container.addView(listView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Math.min(listHeight, rowsHeight)));
        setContentView(container);
        if (iris && getWindow() != null) {
            getWindow().setDimAmount(0.3f);
        }
    }

    /**
     * Skips setText when the text is unchanged. Visibility is left alone, so a sheet built with an
     * empty subtitle keeps the description hidden.
     */
    void setDescription(String value) {
        if (!TextUtils.equals(description.getText(), value)) {
            description.setText(value);
        }
    }

    public ListView getListView() { return listView; }

    @Override
    protected void onStart() {
        super.onStart();
        TelevisionFocus.install(getWindow());
        // Clears the Material sheet's own background so only the container's shape and stroke
        // show.
        View sheet = findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (sheet != null) {
            sheet.setBackgroundColor(0);
        }
        getBehavior().setMaxWidth(dp(640));
        // Skipping the collapsed state means one downward drag dismisses the sheet instead of
        // leaving it half open.
        getBehavior().setSkipCollapsed(true);
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        if (host != null && TvPanel.enabled(host)) {
            getBehavior().setDraggable(false);
            // The 640 width matches the max width set on the behavior above.
            TvPanel.center(host, getWindow(), 640, false);
            if (tvIris) {
                // Focus the list once it is about to be drawn.
                OneShotPreDrawListener.add(listView, () -> {
                    listView.requestFocusFromTouch();
                    TvPanel.startList(listView);
                });
            } else {
                // Without tvIris the list is handed to TvPanel right away, without waiting for a
                // draw.
                TvPanel.startList(listView);
            }
        }
    }

    /**
     * Rounded dark fill with a tinted ripple, used for rows and the close button when iris is off.
     */
    private Drawable ripple(Context context) {
        GradientDrawable content = new GradientDrawable();
        content.setColor(context.getColor(R.color.bg_dark));
        content.setCornerRadius(dp(12));
        return new RippleDrawable(
                ColorStateList.valueOf(0x33FB7185), content, null);
    }

    /**
     * Converts dp to pixels with the current display density, rounded to the nearest pixel.
     */
    private int dp(int value) {
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }
}
