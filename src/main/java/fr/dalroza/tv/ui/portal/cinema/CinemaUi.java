/*
 * Small view helpers shared by the portal screens, which build their views in code. dp converts
 * density-independent pixels, text and button make the labels and buttons in the portal's colours,
 * rounded makes a new rounded fill, and artwork paints a generated stand-in picture (a gradient
 * chosen from the item key, with the title's initials) while a poster loads or when there is none.
 * catalogueCaption splits a provider title into the title shown and its language tag (VF, VOSTFR...).
 * poster and posterForView set the Glide options for posters; stableGrid, fitNavigation and
 * cardFocus tune a grid, the bottom navigation and a card. Every helper builds new objects from its
 * arguments alone, so two calls with the same arguments give views that measure the same.
 */
package fr.dalroza.tv.ui.portal.cinema;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.navigation.NavigationBarView;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Outils d'affichage communs aux écrans du portail. */
public final class CinemaUi {
    /** Soft accent: progress bars, focus rings and the selected live card. */
    public static final int SOFT = 0xFFF47F9E;
    private static final int INK = 0xFF1B1218, PANEL = 0xFF2B2330, DISABLED = 0x33FFFFFF;

    /**
     * Language tags, longest first so VOSTFR is not read as VO. A tag is only taken at the start
     * or the end of a title, next to a separator or inside brackets.
     */
    private static final String TAGS = "TRUEFRENCH|VOSTFR|MULTI|VFF|VFQ|VF|VO|FR";
    /** "FR - Title", "[VF] Title", "|VOSTFR| Title", "VF: Title". */
    private static final Pattern PREFIX = Pattern.compile("(?i)^\\s*(?:[\\[(|]\\s*)?(" + TAGS
            + ")(?![\\p{L}\\p{N}])(?:\\s*[\\])|])?(?:\\s*[-–:|]\\s*|\\s+|(?<=[\\])|]))(?=\\S)");
    /**
     * "Title VF", "Title (VOSTFR)", "Title - VF - 2010", "Title [VF] (2010)": group 2 keeps a year
     * that follows the tag, in brackets or after a dash, so it stays on the title.
     */
    private static final Pattern SUFFIX = Pattern.compile("(?i)(?:\\s*[-–:|]\\s*|\\s+|(?<=\\S)(?=[\\[(]))"
            + "(?:[\\[(|]\\s*)?(" + TAGS + ")(?![\\p{L}\\p{N}])\\s*[\\])|]?"
            + "(\\s*(?:[(\\[]\\s*(?:19|20)[0-9]{2}[^)\\]]*[)\\]]|[-–]\\s*(?:19|20)[0-9]{2}))?\\s*$");

    private CinemaUi() {
    }

    /** Title without its language tag, and the tag in capitals ("" when there is none). */
    public static final class Caption {
        private final String title, language;

        Caption(String title, String language) {
            this.title = title;
            this.language = language;
        }

        public String title() { return title; }

        public String language() { return language; }
    }

    /** Rounded to the nearest pixel: 2.4 dp at density 3 gives 7. */
    public static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static TextView text(Context context, CharSequence value, float sp, int colour, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(colour);
        view.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        return view;
    }

    public static void singleLine(TextView view) {
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * A primary button is filled with the accent and dark text; the others are dark panels with
     * light text. Focus swaps to a white (primary) or accent (other) fill so the remote can see it.
     */
    public static MaterialButton button(Context context, CharSequence label, boolean primary) {
        MaterialButton button = new MaterialButton(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        button.setInsetTop(0);
        button.setInsetBottom(0);
        button.setCornerRadius(dp(context, 12));
        int[][] states = {{-android.R.attr.state_enabled}, {android.R.attr.state_focused}, {}};
        button.setBackgroundTintList(new ColorStateList(states, primary
                ? new int[]{DISABLED, Color.WHITE, SOFT} : new int[]{DISABLED, SOFT, PANEL}));
        button.setTextColor(new ColorStateList(states, primary
                ? new int[]{0x80FFFFFF, INK, INK} : new int[]{0x80FFFFFF, INK, Color.WHITE}));
        return button;
    }

    /** A new drawable each call, so callers may add a stroke without touching other views. */
    public static GradientDrawable rounded(Context context, int colour, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(colour);
        drawable.setCornerRadius(dp(context, radius));
        return drawable;
    }

    public static Drawable artwork(Context context, CinemaItem item) {
        return artwork(context, item, true);
    }

    /** With initials false only the gradient is painted, for cards that print their own title. */
    public static Drawable artwork(Context context, CinemaItem item, boolean initials) {
        return new Artwork(item.key(), initials ? initials(catalogueCaption(item.title).title()) : "");
    }

    /** The placeholder shown while an image loads: the same gradient as the item's artwork. */
    public static Drawable artwork(Context context, String key) {
        return new Artwork(key == null ? "" : key, "");
    }

    /**
     * "FR - Inception (2010)" gives "Inception (2010)" and FR; "Heat VOSTFR (1995)" gives
     * "Heat (1995)" and VOSTFR. A title that is only a tag is left whole.
     */
    public static Caption catalogueCaption(String raw) {
        String value = raw == null ? "" : raw.trim();
        Matcher prefix = PREFIX.matcher(value);
        if (prefix.find()) {
            return new Caption(value.substring(prefix.end()).trim(), prefix.group(1).toUpperCase(Locale.ROOT));
        }
        Matcher suffix = SUFFIX.matcher(value);
        if (suffix.find() && suffix.start() > 0) {
            String title = value.substring(0, suffix.start()).trim();
            if (suffix.group(2) != null) title += " " + suffix.group(2).trim();
            return new Caption(title, suffix.group(1).toUpperCase(Locale.ROOT));
        }
        return new Caption(value, "");
    }

    /** Posters fill their card; low-memory devices decode them in 16-bit colour. */
    public static RequestBuilder<Drawable> poster(RequestBuilder<Drawable> request, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean lowRam = manager != null && manager.isLowRamDevice();
        return request.centerCrop().format(lowRam ? DecodeFormat.PREFER_RGB_565 : DecodeFormat.PREFER_ARGB_8888);
    }

    /** As poster, but a view that fits its picture keeps the whole poster. */
    public static RequestBuilder<Drawable> posterForView(RequestBuilder<Drawable> request, ImageView view) {
        RequestBuilder<Drawable> poster = poster(request, view.getContext());
        return view.getScaleType() == ImageView.ScaleType.FIT_CENTER ? poster.fitCenter() : poster;
    }

    /** Fixed-size grid whose cards are rebound in place instead of cross-fading. */
    public static void stableGrid(RecyclerView grid) {
        grid.setHasFixedSize(true);
        if (grid.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) grid.getItemAnimator()).setSupportsChangeAnimations(false);
        }
    }

    /** The five tabs keep their labels, so none shifts when another is selected. */
    public static void fitNavigation(BottomNavigationView navigation) {
        navigation.setLabelVisibilityMode(NavigationBarView.LABEL_VISIBILITY_LABELED);
    }

    /** A focused card grows slightly; the card adapter resets the scale when it recycles it. */
    public static void cardFocus(View card) {
        card.setOnFocusChangeListener((view, focused) -> view.animate()
                .scaleX(focused ? 1.05f : 1f).scaleY(focused ? 1.05f : 1f).setDuration(120).start());
    }

    /** First letters of the first two words: "Le Parrain" gives "LP". */
    private static String initials(String title) {
        StringBuilder out = new StringBuilder();
        for (String word : title.split("[^\\p{L}\\p{N}]+")) {
            if (word.isEmpty()) continue;
            out.appendCodePoint(Character.toUpperCase(word.codePointAt(0)));
            if (out.length() >= 2) break;
        }
        return out.toString();
    }

    /** Diagonal gradient whose hue comes from the key, with optional centred initials. */
    private static final class Artwork extends Drawable {
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint letters = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int from, to;
        private final String label;

        Artwork(String key, String label) {
            float hue = Math.floorMod(key.hashCode(), 360);
            from = Color.HSVToColor(new float[]{hue, .45f, .34f});
            to = Color.HSVToColor(new float[]{(hue + 40f) % 360f, .55f, .12f});
            this.label = label;
            letters.setColor(0xB3FFFFFF);
            letters.setTypeface(Typeface.DEFAULT_BOLD);
            letters.setTextAlign(Paint.Align.CENTER);
        }

        @Override protected void onBoundsChange(Rect bounds) {
            fill.setShader(new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom,
                    from, to, Shader.TileMode.CLAMP));
            letters.setTextSize(Math.min(bounds.width(), bounds.height()) * .28f);
        }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            canvas.drawRect(bounds, fill);
            if (label.isEmpty()) return;
            float baseline = bounds.exactCenterY() - (letters.descent() + letters.ascent()) / 2f;
            canvas.drawText(label, bounds.exactCenterX(), baseline, letters);
        }

        @Override public void setAlpha(int alpha) {
            fill.setAlpha(alpha);
            letters.setAlpha(alpha * 0xB3 / 0xFF);
            invalidateSelf();
        }

        @Override public void setColorFilter(ColorFilter filter) {
            fill.setColorFilter(filter);
            letters.setColorFilter(filter);
            invalidateSelf();
        }

        @Override public int getOpacity() {
            return fill.getAlpha() == 0xFF ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
        }
    }
}
