/*
 * Keeps up to ten recent search queries, newest first, as a JSON array stored per source and user
 * scope in a private preferences file. submit reads the current list through queries, moves or
 * inserts the new query at the front and writes the capped list back.
 */
package fr.dalroza.tv.ui.portal.cinema;

import android.content.Context;
import android.content.SharedPreferences;

import fr.dalroza.tv.Foyer;
import fr.dalroza.tv.utils.SourceScope;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/** Historique de recherche local, limité et isolé par source. */
public final class SearchHistoryStore {
    private static final int MAX_DEPTH = 10;

    private final SharedPreferences prefs;
    private final String scope;

    public SearchHistoryStore(Context context, String sourceBaseUrl, String sourceUser) {
        prefs = Foyer.storage(context, "search_history_v1", Context.MODE_PRIVATE);
        scope = SourceScope.key(sourceBaseUrl, sourceUser);
    }

    public List<String> queries() {
        List<String> out = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs.getString(scope, "[]"));
            // Blank entries are skipped and reading stops at ten kept entries, so oversized stored
            // arrays are trimmed when read.
            for (int i = 0; i < array.length() && out.size() < MAX_DEPTH; i++) {
                String query = array.optString(i, "").trim();
                if (!query.isEmpty()) out.add(query);
            }
        } catch (JSONException ignored) {}
        return out;
    }

    /** Ajoute une requête en tête, de façon insensible à la casse, puis applique la limite. */
    public void submit(String query) {
        // Runs of whitespace, including Unicode spaces, collapse to one space; a query that is
        // blank after trimming is ignored, and a longer one is cut to 200 characters.
        String clean = query == null ? "" : query.replaceAll("[\\s\\p{Z}]+", " ").trim();
        if (clean.isEmpty()) return;
        if (clean.length() > 200) clean = clean.substring(0, 200);
        List<String> values = queries();
        String term = clean;
        // Earlier entries that match ignoring case are dropped, and the new casing is kept. For
        // example, submitting "ALIEN" to ["dune", "Alien"] stores ["ALIEN", "dune"].
        values.removeIf(value -> value.equalsIgnoreCase(term));
        values.add(0, clean);
        if (values.size() > MAX_DEPTH) values = new ArrayList<>(values.subList(0, MAX_DEPTH));
        prefs.edit().putString(scope, new JSONArray(values).toString()).apply();
    }

    public void clear() {
        prefs.edit().remove(scope).apply();
    }
}
