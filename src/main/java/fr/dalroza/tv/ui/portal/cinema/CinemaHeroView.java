/*
 * Hosts the hero artwork with an optional title caption, a kind chip, a position chip and a
 * dimming scrim, all styled in code and shown only in home mode. `bind` calls `prepare` on first
 * use to build these views. It then fills them from a `CinemaItem` and gives the image a generated
 * `RubyField` background keyed on the item's `key()`. `onMeasure` uses `artworkHeight` to force a
 * height from the width, growing it on home screens so the caption and chip always fit.
 */
package fr.dalroza.tv.ui.portal.cinema;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import fr.dalroza.tv.Ecran;
import fr.dalroza.tv.R;

public final class CinemaHeroView extends FrameLayout {
    /**
     * Created lazily by `prepare`: the caption comes from the layout, while the chips and scrim
     * are added in code, so all of these stay null until the first `bind`.
     */
    private TextView caption;
    private TextView kind;
    private TextView position;
    private View scrim;
    /**
     * Set by every `bind`, even a null-item one, and read by `onMeasure` to decide whether the
     * caption's height counts.
     */
    private boolean home;
    private boolean tv;
    /**
     * Key of the item whose `RubyField` is on the image, so rebinding the same item keeps the
     * existing drawable instead of allocating a new one.
     */
    private String fallbackKey;
    public CinemaHeroView(Context context) { super(context); }
    public CinemaHeroView(Context context, AttributeSet attrs) { super(context, attrs); }
    public CinemaHeroView(Context context, AttributeSet attrs, int style) { super(context, attrs, style); }
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    /**
     * Builds a rounded chip, appends it as the last child pinned to the top edge on the given
     * side, and hides it from accessibility services.
     */
    private TextView chip(int gravity) {
        TextView v = new TextView(getContext()); v.setTextSize(12); v.setTextColor(0xFFF9EDF2); v.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); v.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); v.setPadding(dp(9), dp(3), dp(9), dp(3));
        GradientDrawable c = new GradientDrawable(); c.setColor(0xCB201522); c.setCornerRadius(dp(15)); c.setStroke(dp(1), 0x66E5A0B7); v.setBackground(c);
        LayoutParams l = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | gravity); l.setMargins(dp(12), dp(10), dp(12), 0); addView(v, l); return v;
    }
    /**
     * Runs only once, because the caption is assigned here and the null check then short-circuits
     * later calls. It requires a child with id `tvHeroArtworkStatus` to exist already, or the
     * caption styling throws.
     */
    private void prepare() {
        if (caption != null) return;
        // Rounds the clip outline with a 12dp radius recomputed from the current size, so the
        // artwork and scrim are cut to the rounded corners at any size.
        setOutlineProvider(new ViewOutlineProvider() { @Override public void getOutline(View v, Outline out) { out.setRoundRect(0,0,v.getWidth(),v.getHeight(),dp(12)); } }); setClipToOutline(true);
        tv = getResources().getBoolean(R.bool.television_edition); caption = findViewById(R.id.tvHeroArtworkStatus);
        scrim = new View(getContext()); scrim.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Inserted at index 1, directly above the first child, and below the chips that `chip`
        // appends later.
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0x260C0811, 0x080C0811, 0xC7100B15 })); addView(scrim, 1, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        caption.setCompoundDrawables(null, null, null, null); caption.setPadding(0, 0, 0, 0); caption.setTextColor(0xFFFFFBFD); caption.setTextSize(24); caption.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); caption.setLetterSpacing(-0.024f); caption.setMaxLines(2); caption.setEllipsize(TextUtils.TruncateAt.END); caption.setIncludeFontPadding(false); caption.setShadowLayer(dp(3), 0, 1, 0xDF000000);
        LayoutParams cl = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START); cl.setMargins(dp(14), 0, dp(14), dp(13)); caption.setLayoutParams(cl);
        // Both chips sit 10dp below the top with 12dp side margins, the kind chip at the start and
        // the position chip at the end.
        kind = chip(Gravity.START); position = chip(Gravity.END);
    }
    public void bind(CinemaItem item, boolean homeScreen, int index, int countSafe) {
        // The home flag is stored before the null check, so a null item still changes how
        // `onMeasure` sizes the view but leaves the old texts in place.
        prepare(); home = homeScreen; if (item == null) return; ImageView image = findViewById(R.id.imgHero);
        // Seeds the drawable with the key's hash, so the same item always gets the same pattern.
        if (!item.key().equals(fallbackKey)) { fallbackKey = item.key(); image.setBackground(new RubyField(item.key().hashCode())); }
        // The position is one-based: index 0 of 5 shows "1 / 5", and the chip is hidden when there
        // are fewer than two items. The caption is also hidden on the television edition.
        caption.setText(item.title); caption.setVisibility(home && !tv ? VISIBLE : GONE); kind.setText(item.metadata()); kind.setVisibility(home ? VISIBLE : GONE); position.setText((index + 1) + " / " + countSafe); position.setVisibility(home && countSafe > 1 ? VISIBLE : GONE); scrim.setVisibility(home ? VISIBLE : GONE);
    }
    /**
     * With width 1000 this returns 562 when `Ecran.full(this)` is true (integer 9/16), 520 on
     * other editions, and 480 on television. On television it is also capped at 43% of screen
     * height, so 1080 pixels caps it at 464. The result is never below 1.
     */
    public int artworkHeight(int width) {
        if (Ecran.full(this)) return width * 9 / 16;
        boolean television = getResources().getBoolean(R.bool.television_edition);
        float ratio = television ? .48f : .52f;
        int h = Math.round(width * ratio);
        if (television) h = Math.min(h, Math.round(getResources().getDisplayMetrics().heightPixels * .43f));
        return Math.max(1, h);
    }
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (Ecran.full(this)) { super.onMeasure(widthMeasureSpec, heightMeasureSpec); return; }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Only an exact, positive width is resized; any other spec passes through to the default
        // measurement unchanged.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY && width > 0) {
            int h = artworkHeight(width);
            if (home && !tv && caption != null) {
                // Measures the caption at the width minus its two 14dp margins, so wrapping to two
                // lines is counted.
                caption.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width - dp(28)), MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
                kind.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                h = Math.max(h, caption.getMeasuredHeight() + kind.getMeasuredHeight() + dp(40));
            }
            // An AT_MOST parent clamps the computed height; any other mode gets it exactly.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ? Math.min(h, MeasureSpec.getSize(heightMeasureSpec)) : h, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    /** A deterministic, seed-dependent background of curved light strokes over a gradient. */
    private static final class RubyField extends Drawable {
        private final int seed; private final Paint brush = new Paint(Paint.ANTI_ALIAS_FLAG); private LinearGradient light, surface; private final Path ribbon = new Path();
        RubyField(int seed) { this.seed = seed; }
        /**
         * `seed & 3` picks one of four middle colours even for a negative hash, because the
         * bitwise mask always yields 0 to 3.
         */
        @Override protected void onBoundsChange(Rect bounds) { if (bounds.isEmpty()) return; int[] cloth = {0xFFAB295C, 0xFF8041A6, 0xFFC54161, 0xFF97456D}; surface = new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom, new int[] { 0xFF271125, cloth[seed & 3], 0xFF201122 }, null, Shader.TileMode.CLAMP); light = new LinearGradient(bounds.left, bounds.bottom, bounds.right, bounds.top, new int[] { 0x00391D47, 0x886E2E64, 0xFFF9B5D2, 0xFFDF6692, 0x55512054 }, new float[] { 0f, .32f, .63f, .78f, 1f }, Shader.TileMode.CLAMP); }
        @Override public void draw(Canvas canvas) {
            // `drift` shifts every stroke horizontally by -0.081 to 0.081 of the width; seed 20
            // gives floorMod 1, so drift is (1 - 9) × 0.009 = -0.072.
            Rect r = getBounds(); if (r.isEmpty()) return; float w = r.width(), h = r.height(), drift = ((Math.floorMod(seed, 19)) - 9) * 0.009f;
            brush.setStyle(Paint.Style.FILL); brush.setShader(surface); canvas.drawRect(r, brush);
            // The translate lets the stroke paths use coordinates relative to the bounds. The
            // stroke width is 0.28% of the width, never below 1 pixel.
            canvas.save(); canvas.translate(r.left, r.top); brush.setShader(light); brush.setStyle(Paint.Style.STROKE); brush.setStrokeWidth(Math.max(1f, w * .0028f));
            int count = 48;
            for (int i = 0; i < count; i++) {
                // Each stroke starts below the bottom edge (1.14h) and ends above the top
                // (-0.16h), so it crosses the full height. As p runs from 0 to 1, the start and
                // end move right and the first control point moves left.
                float p = i / (float) (count - 1); float start = 0.12f + p * .47f + drift, bend = 1.15f - p * .8f; ribbon.reset(); ribbon.moveTo(w * start, h * 1.14f); ribbon.cubicTo(w * bend, h * (.88f - p * .26f), w * (.22f + p * .34f + drift), h * (.20f + p * .7f), w * (.67f + p * .52f + drift), -h * .16f); canvas.drawPath(ribbon, brush);
            }
            // Clearing the shader leaves the shared paint with no shader attached between draws.
            canvas.restore(); brush.setShader(null); }
        /**
         * Alpha and colour filter go on the single paint, so they affect both the gradient fill
         * and the strokes.
         */
        @Override public void setAlpha(int alpha) { brush.setAlpha(alpha); invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter colorFilter) { brush.setColorFilter(colorFilter); invalidateSelf(); }
        @SuppressWarnings("deprecation") @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
