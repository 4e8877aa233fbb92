/*
 * Shows a full-screen black overlay that wipes the brand title in from left to right, with an
 * accent gleam trailing the wipe edge, then fades the overlay out and removes it. cold() checks a
 * static flag, and show() layers the Wordmark view over the activity's content. The view starts
 * its ValueAnimator only on its first draw while the window has focus, and the animated time value
 * drives both the drawing and the overlay's alpha. The flag is set as soon as any part of the
 * title is drawn, so a later overlay that has not started yet removes itself instead of replaying.
 */
package fr.dalroza.tv.ui.common;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import fr.dalroza.tv.R;

/** Brand sweep plus a signature line, drawn after startup. */
public final class CinemaIntro {
    /**
     * The animated time runs from 155 to 860, a span of 705 units, over this many milliseconds, so
     * one time unit is about 1.2 ms.
     */
    private static final long DURATION_MS = 860;
    // Set once the wordmark has been drawn; later cold starts skip the intro.
    private static boolean coldConsumed;

    private CinemaIntro() {
    }

    /**
     * Returns without adding anything once the title has been drawn; onDraw checks the flag again
     * because an earlier overlay may set it after this call.
     */
    public static void cold(Activity activity) {
        if (coldConsumed) return;
        show(activity);
    }

    /**
     * Does not check the flag itself, but the overlay still removes itself at its first draw if
     * the title was already shown.
     */
    static void show(Activity activity) {
        // Disabled animations also disable ValueAnimator, so there is no motion to finish later.
        if (!ValueAnimator.areAnimatorsEnabled()) return;
        Wordmark wordmark = new Wordmark(activity);
        ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The view is added over the existing content with MATCH_PARENT, so the black background
        // covers the whole window.
        activity.addContentView(wordmark, layout);
    }

    private static final class Wordmark extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Starting at 155 means the reveal, fraction(130, 430), is already (155 - 130) / 300 ≈
         * 0.08 on the first frame, and the gleam ramp fraction(0, 130) is already 1.
         */
        private final ValueAnimator animation = ValueAnimator.ofFloat(155f, 860f).setDuration(DURATION_MS);
        private final int accentColor;
        /**
         * Matches the animator's start value, so frames drawn before the animator runs use the
         * same state as its first frame.
         */
        private float time = 155f;
        private boolean started;

        Wordmark(Activity activity) {
            super(activity);
            setBackgroundColor(Color.BLACK);
            // Being clickable makes the overlay consume touches, so views underneath cannot be
            // tapped during the intro.
            setClickable(true);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            accentColor = activity.getColor(R.color.cinema_accent_soft);
            paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            animation.setInterpolator(new LinearInterpolator());
            // The fade covers time 640 to 860; at 750 the alpha is 1 - 110 / 220 = 0.5.
            animation.addUpdateListener(value -> {
                time = (float) value.getAnimatedValue();
                setAlpha(1f - fraction(640, 860));
                invalidate();
            });
            // Also runs when the animator is cancelled, which is why onDetachedFromWindow removes
            // listeners first.
            animation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator ignored) {
                    removeCurtain();
                }
            });
        }

        @Override
        public void onWindowFocusChanged(boolean focused) {
            super.onWindowFocusChanged(focused);
            // onDraw skips work while the window is unfocused, so regaining focus must trigger a
            // redraw or the animator would never start.
            if (focused) invalidate();
        }

        @Override
        protected void onDetachedFromWindow() {
            // cancel() fires onAnimationEnd, so without clearing listeners first the view would
            // try to remove itself from its parent while already detaching.
            animation.removeAllListeners();
            animation.cancel();
            super.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Until the window has focus and the view is shown, only the black background appears
            // and the animation does not start.
            if (!hasWindowFocus() || !isShown()) return;
            if (!started) {
                if (coldConsumed) {
                    // Another overlay already drew the title; post() defers the removal until
                    // after the current draw pass.
                    post(this::removeCurtain);
                    return;
                }
                started = true;
                animation.start();
            }
            float density = getResources().getDisplayMetrics().density;
            // Text is 48 dp, capped at one eighth of the width so the title fits narrow screens.
            paint.setTextSize(Math.min(48f * density, getWidth() / 8f));
            String title = "La Formule TV";
            float titleWidth = paint.measureText(title);
            float left = (getWidth() - titleWidth) / 2f;
            float middle = getHeight() / 2f;
            // Ascent is negative, so this shifts the baseline to centre the glyphs vertically on
            // the middle line.
            float baseline = middle
                    - (paint.ascent() + paint.descent()) / 2f;
            // Grows from 0 to 1 over time 130 to 430; at 280 half the title width is uncovered.
            float reveal = fraction(130, 430);
            if (reveal > 0f) {
                int saved = canvas.save();
                // The clip does the wipe: the three pieces are always drawn in full, with the
                // middle word in the accent colour, and the clip limits how much shows.
                canvas.clipRect(left, 0, left + titleWidth * reveal, getHeight());
                paint.setColor(Color.WHITE);
                canvas.drawText("La ", left, baseline, paint);
                float cursor = left + paint.measureText("La ");
                paint.setColor(accentColor);
                canvas.drawText("Formule", cursor, baseline, paint);
                cursor += paint.measureText("Formule");
                paint.setColor(Color.WHITE);
                canvas.drawText(" TV", cursor, baseline, paint);
                canvas.restoreToCount(saved);
                coldConsumed = true;
            }
            // Right edge of the revealed area; the gleam ends here so it follows the wipe.
            float edge = left + titleWidth * reveal;
            // Because time never drops below 155, the ramp is always 1 and the gleam is 52 dp
            // wide.
            float gleamWidth = 52f * density * fraction(0, 130);
            if (time < 470 && gleamWidth > 0f) {
                paint.setShader(new LinearGradient(edge - gleamWidth, middle, edge, middle,
                        Color.TRANSPARENT, accentColor, Shader.TileMode.CLAMP));
                // The gleam fades over time 400 to 470; at 435 its alpha is 128. It is a 2 dp bar
                // 24 dp below the centre line.
                paint.setAlpha(Math.round(255 * (1f - fraction(400, 470))));
                canvas.drawRect(edge - gleamWidth, middle + 24f * density,
                        edge, middle + 26f * density, paint);
                // The paint is shared with the title text, so the shader and alpha must be reset
                // before the next frame draws text.
                paint.setShader(null);
                paint.setAlpha(255);
            }
        }

        private void removeCurtain() {
            // Does nothing if the view is already detached, so a second removal is harmless.
            if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
        }

        private float fraction(long start, long end) {
            // Clamped linear progress; with start 130, end 430 and time 100 the result is 0, and
            // with time 500 it is 1.
            return Math.max(0f, Math.min(1f, (time - start) / (end - start)));
        }
    }
}
