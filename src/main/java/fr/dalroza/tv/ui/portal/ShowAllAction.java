/*
 * Runnable that captures five values and, when run, passes them unchanged to
 * PortalActivity.saveAnchor; it has no logic of its own. The arrays are held by
 * reference, so the caller's later changes to keys or counts are what that method sees.
 */
package fr.dalroza.tv.ui.portal;

import android.content.SharedPreferences;

import java.util.function.BooleanSupplier;

public final class ShowAllAction implements Runnable {
    public final Runnable runnable;
    public final SharedPreferences preferences;
    public final String[] keys;
    public final BooleanSupplier allowed;
    public final int[] counts;

    public ShowAllAction(Runnable runnable, SharedPreferences preferences, String[] keys,
            BooleanSupplier allowed, int[] counts) {
        this.runnable = runnable;
        this.preferences = preferences;
        this.keys = keys;
        this.allowed = allowed;
        this.counts = counts;
    }

    @Override
    public final void run() {
        PortalActivity.saveAnchor(runnable, preferences, keys, allowed, counts);
    }
}
