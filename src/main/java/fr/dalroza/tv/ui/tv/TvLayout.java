/*
 * Adapts dialogs, text, cards, images and a details page for television devices, and most methods
 * do nothing unless the configuration's UI mode type is television. card gives a view a focus
 * outline and a focus listener that posts reveal. reveal scrolls the nearest NestedScrollView
 * ancestor so the focused card fits inside it with a small margin, or else asks the parents to
 * bring a partly clipped card fully on screen. details takes the page's existing view tree apart
 * and rebuilds it as a fixed-width poster column beside an info column. The info column holds the
 * title, the metadata, button rows and a scrolling notes area.
 */
package fr.dalroza.tv.ui.tv;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

public final class TvLayout {
  /**
   * Shorthand for the two layout sizes used throughout the rebuilt layouts.
   */
  private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT, WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

  /**
   * Masks uiMode down to the type bits, so other bits packed into uiMode, such as night mode, do
   * not affect the comparison.
   */
  private static boolean isTelevision(Context context) {
    return (context.getResources().getConfiguration().uiMode
        & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
  }

  /**
   * Converts dp to pixels with rounding; for example, at density 2.0, 14 dp becomes 28 px, and at
   * density 1.5, 3 dp becomes 4.5, which rounds to 5 px.
   */
  private static int dpToPx(Context context, float dp) {
    return Math.round(context.getResources().getDisplayMetrics().density * dp);
  }

  /**
   * Meant to run before a dialog is shown, and does nothing if the dialog has no window or the
   * device is not a television. Window animations are set to 0 to turn them off, and on API 31 and
   * higher the behind-blur flag and blur radius are cleared as well.
   */
  public static void beforeShow(Dialog dialog) {
    Window window = dialog.getWindow();
    if (window == null || !isTelevision(dialog.getContext())) return;
    window.setWindowAnimations(0);
    if (Build.VERSION.SDK_INT >= 31) {
      window.clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
      window.setBackgroundBlurRadius(0);
    }
  }

  /**
   * Unlike the other helpers, this applies on every device type: a rounded 14 dp background and a
   * 40% dim behind the window.
   */
  public static void panel(Window window) {
    GradientDrawable background = new GradientDrawable();
    background.setColor(0xFF17151B);
    background.setCornerRadius(dpToPx(window.getContext(), 14));
    window.setBackgroundDrawable(background);
    window.setDimAmount(.40F);
  }

  /**
   * Forces exactly two lines, with overflow ellipsized at the end, so every metadata line has the
   * same height on television.
   */
  public static void metadata(TextView view) {
    if (!isTelevision(view.getContext())) return;
    view.setSingleLine(false);
    view.setEllipsize(TextUtils.TruncateAt.END);
    view.setLines(2);
  }

  /**
   * True only for a foreground installed by card, because CardOutline is a private marker type;
   * any other foreground, or none, returns false.
   */
  public static boolean ownsOutline(View view) {
    return view.getForeground() instanceof CardOutline;
  }

  public static void card(View view) {
    if (!isTelevision(view.getContext())) return;
    Context context = view.getContext();
    // The outline is a transparent rounded rectangle with a 3 dp stroke, so only the border is
    // drawn over the card's content.
    GradientDrawable outline = new GradientDrawable();
    outline.setColor(Color.TRANSPARENT);
    outline.setCornerRadius(dpToPx(context, 12));
    outline.setStroke(dpToPx(context, 3), 0xFFFF87AB);
    StateListDrawable state = new CardOutline();
    // The outline shows only when the view is focused and its window also has focus; in every
    // other state the state list draws nothing.
    state.addState(new int[] {android.R.attr.state_focused, android.R.attr.state_window_focused}, outline);
    view.setForeground(state);
    // The default highlight, the state list animator and any scale are removed so that the outline
    // is the only sign of focus. This listener replaces any focus listener the view already had.
    view.setDefaultFocusHighlightEnabled(false);
    view.setStateListAnimator(null);
    view.setScaleX(1F);
    view.setScaleY(1F);
    view.setOnFocusChangeListener((focused, hasFocus) -> {
      // Posted rather than run at once so that reveal runs after the current focus change is
      // processed; reveal checks the focus and layout state again itself.
      if (hasFocus) focused.post(() -> reveal(focused));
    });
  }

  private static void reveal(View view) {
    // Stops if focus moved on before the post ran, if the window lost focus, or if the view has
    // not been laid out yet, since its screen position would then be meaningless.
    if (!view.isFocused() || !view.hasWindowFocus() || !view.isLaidOut()) return;
    for (ViewParent parent = view.getParent(); parent instanceof ViewGroup; parent = parent.getParent()) {
      ViewGroup container = (ViewGroup) parent;
      // Matches the exact class name, so a subclass of NestedScrollView is skipped, and only the
      // first matching ancestor is scrolled.
      if (!container.getClass().getName().equals("androidx.core.widget.NestedScrollView")) continue;
      // Skip scrolling when the scroll container is not visible on screen.
      Rect visibleArea = new Rect();
      if (!container.getGlobalVisibleRect(visibleArea)) return;
      int[] containerLocation = new int[2], viewLocation = new int[2];
      container.getLocationOnScreen(containerLocation);
      view.getLocationOnScreen(viewLocation);
      // Worked example: the container is at y=100 with height 500, and the view is at y=560 with
      // height 100. With a 6 dp margin at density 2, the margin is min(12, 400/2) = 12. Then above
      // = 560-100-12 = 448 and below = 560+100+12-100-500 = 72, so the container scrolls down 72.
      // Capping the margin at half the spare height keeps a tall card from being pushed past the
      // opposite edge.
      int maximum = Math.max(0, container.getHeight() - view.getHeight());
      int margin = Math.min(dpToPx(view.getContext(), 6), maximum / 2);
      int above = viewLocation[1] - containerLocation[1] - margin;
      int below = viewLocation[1] + view.getHeight() + margin
          - containerLocation[1] - container.getHeight();
      // A negative above means the view starts above the top edge, so the container scrolls up;
      // otherwise it scrolls down only if the view overflows the bottom edge.
      if (above < 0) container.scrollBy(0, above);
      else if (below > 0) container.scrollBy(0, below);
      return;
    }
    // Used only when no NestedScrollView ancestor exists, and only when the view is partly
    // clipped; the true argument asks for an immediate, unanimated scroll.
    Rect button = new Rect();
    if (view.getLocalVisibleRect(button) && button.height() < view.getHeight())
      view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
  }

  /**
   * Empty subclass that exists only so that ownsOutline can recognize outlines made by card.
   */
  private static final class CardOutline extends StateListDrawable {}

  public static void image(ImageView view) {
    if (isTelevision(view.getContext())) view.setScaleType(ImageView.ScaleType.FIT_CENTER);
  }

  /**
   * A zero width with weight 1 splits a row evenly among its buttons, and marginEnd adds the gap
   * after each button.
   */
  private static LinearLayout.LayoutParams weighted(int marginEnd) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP, 1F);
    params.setMarginEnd(marginEnd);
    return params;
  }

  /**
   * Expects the page to hold a ScrollView whose first child is a LinearLayout holding a poster
   * FrameLayout and an info LinearLayout; any other shape makes the casts throw. In the info
   * layout, child 0 is the title and child 1 is the metadata. From child 2 onward, buttons become
   * actions and every other view becomes extra content.
   */
  public static void details(FrameLayout page) {
    Context context = page.getContext();
    if (!isTelevision(context)) return;

    // Rearrange the existing views into a poster column and an info column.
    ScrollView scroll = (ScrollView) page.getChildAt(0);
    LinearLayout content = (LinearLayout) scroll.getChildAt(0);
    FrameLayout poster = (FrameLayout) content.getChildAt(0);
    LinearLayout info = (LinearLayout) content.getChildAt(1);
    ArrayList<View> extra = new ArrayList<>(), actions = new ArrayList<>();
    for (int i = 2; i < info.getChildCount(); i++) {
      View child = info.getChildAt(i);
      if (child instanceof Button) actions.add(child);
      else extra.add(child);
    }
    // With fewer than two buttons the page is left unchanged; this return comes before any view is
    // detached.
    if (actions.size() < 2) return;
    TextView title = (TextView) info.getChildAt(0);
    View meta = info.getChildAt(1);

    // Each view is detached from its old parent first, because a view can belong to only one
    // parent when it is added again below.
    page.removeView(scroll);
    content.removeAllViews();
    info.removeAllViews();
    // The new row is 82% of the screen height in pixels and is measured against the full screen
    // width.
    int gap = dpToPx(context, 10), height = Math.round(context.getResources().getDisplayMetrics().heightPixels * .82F),
        width = context.getResources().getDisplayMetrics().widthPixels;
    LinearLayout focus = new LinearLayout(context);
    focus.setPadding(gap, gap, gap, gap);
    // Inserted at index 0 so that any other children of the page stay drawn above it; a
    // LinearLayout lays out horizontally by default.
    page.addView(focus, 0, new FrameLayout.LayoutParams(MATCH, height));

    ImageView image = (ImageView) poster.getChildAt(0);
    image(image);
    if (poster.getChildCount() > 1) poster.getChildAt(1).setVisibility(View.GONE);
    // Example on a 1920x1080 screen at density 2: the height is round(885.6) = 886 and the gap is
    // 20. That gives (886-40)*2/3 = 564 against 1920/4 = 480, so the poster column is 480 px wide.
    int columnWidth = Math.min(width / 4, (height - gap * 2) * 2 / 3);
    focus.addView(poster, new LinearLayout.LayoutParams(columnWidth, MATCH));
    info.setPadding(gap * 2, 0, gap, 0);
    focus.addView(info, new LinearLayout.LayoutParams(0, MATCH, 1F));
    title.setTextSize(23F);
    title.setMaxLines(2);
    title.setEllipsize(TextUtils.TruncateAt.END);
    // The 58 dp end padding on the title and the metadata keeps their text clear of the right edge
    // of the info column.
    title.setPadding(0, 0, dpToPx(context, 58), 0);
    info.addView(title, new LinearLayout.LayoutParams(MATCH, WRAP));
    meta.setPadding(0, 0, dpToPx(context, 58), gap);
    info.addView(meta, new LinearLayout.LayoutParams(MATCH, WRAP));

    LinearLayout primary = new LinearLayout(context);
    info.addView(primary, new LinearLayout.LayoutParams(MATCH, WRAP));
    // The first and last buttons share the primary row; any buttons between them go to the
    // secondary row below.
    primary.addView(actions.get(0), weighted(gap));
    primary.addView(actions.get(actions.size() - 1), weighted(0));

    ScrollView notes = new ScrollView(context);
    notes.setFillViewport(false);
    // A height of 0 with weight 1 gives the notes all the leftover vertical space, and making the
    // ScrollView focusable lets D-pad focus land on it so it can scroll.
    info.addView(notes, new LinearLayout.LayoutParams(MATCH, 0, 1F));
    LinearLayout notesContent = new LinearLayout(context);
    notesContent.setOrientation(LinearLayout.VERTICAL);
    notesContent.setPadding(0, gap, 0, gap);
    notes.addView(notesContent);
    for (View view : extra)
      notesContent.addView(view, new LinearLayout.LayoutParams(MATCH, WRAP));
    notes.setFocusable(true);

    if (actions.size() > 2) {
      LinearLayout secondary = new LinearLayout(context);
      info.addView(secondary, new LinearLayout.LayoutParams(MATCH, WRAP));
      // Every button but the last gets a trailing gap. With 5 actions, for example, i runs 1 to 3:
      // for i=1 and i=2, i+2 < 5 holds, so they get the gap, while i=3 gives 5 < 5, which is
      // false, so that button gets 0.
      for (int i = 1; i < actions.size() - 1; i++)
        secondary.addView(actions.get(i), weighted(i + 2 < actions.size() ? gap : 0));
    }
  }
}
