/*
 * In television builds, outlines whichever view holds focus in a window with a rounded accent line
 * over a darker ring, drawn in that view's overlay. install registers one global focus listener
 * per decor view, marked with a tag. The listener moves a single shared LayerDrawable from the old
 * focused view to the new one, and a layout listener keeps the drawable's bounds matched to the
 * view's size. Lists, views that TvLayout reports as drawing their own outline, and video
 * containers are left without the overlay.
 */
package fr.dalroza.tv.ui.common;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ListView;

import androidx.media3.ui.PlayerView;

import fr.dalroza.tv.R;
import fr.dalroza.tv.ui.tv.TvLayout;

/** Keeps Android's stock focus while clearly identifying the action selected by a remote. */
public final class TelevisionFocus {
    private TelevisionFocus() {
    }

    /**
     * True for player and surface views, for any group that contains the window's playerView, and
     * for groups between the player's video surface and the playerView.
     */
    private static boolean videoContainer(View view) {
        if (view instanceof PlayerView || view instanceof SurfaceView
                || view instanceof TextureView) return true;
        if (!(view instanceof ViewGroup)) return false;
        View playerView = view.getRootView().findViewById(R.id.playerView);
        if (playerView == null) return false;
        if (view.findViewById(R.id.playerView) == playerView) return true;
        if (playerView instanceof PlayerView) {
            ViewParent parent = ((PlayerView) playerView).getVideoSurfaceView() == null ? null
                    : ((PlayerView) playerView).getVideoSurfaceView().getParent();
            // Walks up from the surface's parent until reaching playerView, matching any group
            // that wraps the surface inside the player.
            while (parent != null && parent != playerView) {
                if (parent == view) return true;
                parent = parent.getParent();
            }
        }
        return false;
    }

    public static void install(Window window) {
        if (window == null) return;
        View root = window.getDecorView();
        // No-op outside the television edition, and on a window that already has the listener, so
        // repeated calls never stack listeners.
        if (!root.getResources().getBoolean(R.bool.television_edition)
                || Boolean.TRUE.equals(root.getTag(R.id.tv_focus_installed))) return;
        root.setTag(R.id.tv_focus_installed, true);
        // At least 3 px; at density 2 the line is 8 px and the dark ring 10 px.
        int stroke = Math.max(3, Math.round(4 * root.getResources().getDisplayMetrics().density));
        GradientDrawable focusShadow = focusStroke(stroke + 2, 0xff15141a);
        GradientDrawable focusLine = focusStroke(stroke,
                root.getContext().getColor(R.color.cinema_accent_soft));
        LayerDrawable indicator = new LayerDrawable(new Drawable[]{focusShadow, focusLine});
        indicator.setLayerInset(1, 2, 2, 2, 2);
        // Uses the same 1 px inset as the focus listener, so a resized view keeps the outline just
        // inside its bounds.
        View.OnLayoutChangeListener resize = (listedView, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> indicator.setBounds(1, 1,
                        Math.max(1, right - left - 1), Math.max(1, bottom - top - 1));
        // The indicator is a single drawable, so it must be removed from the old view before being
        // added to the new one.
        ViewTreeObserver.OnGlobalFocusChangeListener listener = (oldFocus, newFocus) -> {
            if (oldFocus != null) {
                oldFocus.getOverlay().remove(indicator);
                oldFocus.removeOnLayoutChangeListener(resize);
            }
            // Lists, views that draw their own outline and video containers get no overlay.
            if (newFocus == null || newFocus == root || newFocus instanceof ListView
                    || TvLayout.ownsOutline(newFocus) || videoContainer(newFocus)) return;
            // Keep the indicator one pixel inside the focused view's bounds.
            indicator.setBounds(1, 1, Math.max(1, newFocus.getWidth() - 1),
                    Math.max(1, newFocus.getHeight() - 1));
            newFocus.getOverlay().add(indicator);
            newFocus.addOnLayoutChangeListener(resize);
        };
        root.getViewTreeObserver().addOnGlobalFocusChangeListener(listener);
        // Outlines a view that already had focus before the listener was installed.
        listener.onGlobalFocusChanged(null, root.findFocus());
    }

    private static GradientDrawable focusStroke(int width, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.TRANSPARENT);
        drawable.setStroke(width, color);
        // The radius scales with the stroke width, so the ring and the line have slightly
        // different corner radii.
        drawable.setCornerRadius(width * 3f);
        return drawable;
    }
}
