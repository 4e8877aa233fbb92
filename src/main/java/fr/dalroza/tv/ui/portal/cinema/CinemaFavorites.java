/*
 * Keeps favourite item keys as one string set per catalogue source in private preferences, with
 * the scope derived from the base URL and username. keys reads a fresh copy of that set, contains
 * checks it, and toggle edits the copy before writing the whole set back.
 */
package fr.dalroza.tv.ui.portal.cinema;

import android.content.Context;
import android.content.SharedPreferences;

import fr.dalroza.tv.Foyer;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Device-local favourite identity for the current catalogue source. */
public final class CinemaFavorites {

    private final SharedPreferences prefs;
    private final String scope;

    public CinemaFavorites(final Context context, final String baseUrl, final String username) {
        prefs = Foyer.storage(context, "cinema_favorites_v1", Context.MODE_PRIVATE);
        scope = fr.dalroza.tv.utils.SourceScope.key(baseUrl, username);
    }

    public Set<String> keys() {
        return new HashSet<>(prefs.getStringSet(scope, Collections.emptySet()));
    }

    public boolean contains(CinemaItem item) {
        return keys().contains(item.key());
    }

    public boolean toggle(CinemaItem item) {
        Set<String> next = keys();
        // remove returns true when the key was present, so a known key is dropped and reported
        // false, while an absent key is added and reported true.
        boolean added = !next.remove(item.key());
        if (added) next.add(item.key());
        prefs.edit().putStringSet(scope, next).apply();
        return added;
    }
}
