/*
 * Flattens the navigation rail's list by removing its elevation, shadow animation, outline, tint
 * and background, and clears the first child's background. The rail itself gets the edge colour
 * and no outline.
 */
package fr.dalroza.tv.ui.portal;

import android.view.ViewGroup;

/** Strips elevation, outline and backgrounds from the navigation rail and its list. */
public final class NavigationSurface {
    private NavigationSurface() {
    }

    public static void apply(ViewGroup rail, ViewGroup railList, int edge) {
        rail.setBackgroundColor(edge);
        rail.setOutlineProvider(null);
        // Elevation equal to the display density, which is one dp expressed in pixels.
        rail.setElevation(rail.getResources().getDisplayMetrics().density);

        railList.setStateListAnimator(null);
        railList.setTranslationZ(0f);
        railList.setElevation(0f);
        railList.setOutlineProvider(null);
        railList.setBackgroundTintList(null);
        railList.setBackground(null);
        // Only the first child is cleared, and only when the list already has children.
        if (railList.getChildCount() > 0) {
            railList.getChildAt(0).setBackground(null);
        }
    }
}
