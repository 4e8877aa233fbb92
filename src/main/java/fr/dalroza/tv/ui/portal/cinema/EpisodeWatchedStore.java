/*
 * Remembers which episodes the user marked as watched, as one string set of episode ids per
 * source scope in a private preferences file. The series page reads it for its status filters,
 * its episode menu and the next episode to resume, and writes it from the mark watched action.
 */
package fr.dalroza.tv.ui.portal.cinema;

import android.content.Context;
import android.content.SharedPreferences;

import fr.dalroza.tv.Foyer;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Épisodes marqués comme vus, isolés par source. */
public final class EpisodeWatchedStore {
    private final SharedPreferences prefs;
    private final String scope;

    public EpisodeWatchedStore(Context context, String scope) {
        prefs = Foyer.storage(context, "episode_watched_v1", Context.MODE_PRIVATE);
        this.scope = scope == null ? "" : scope;
    }

    public boolean isWatched(String id) {
        return prefs.getStringSet(scope, Collections.emptySet()).contains(id);
    }

    /** Writes a fresh copy of the set, since the stored one must not be changed in place. */
    public void setWatched(String id, boolean watched) {
        Set<String> ids = new HashSet<>(prefs.getStringSet(scope, Collections.emptySet()));
        if (watched) ids.add(id);
        else ids.remove(id);
        prefs.edit().putStringSet(scope, ids).apply();
    }
}
