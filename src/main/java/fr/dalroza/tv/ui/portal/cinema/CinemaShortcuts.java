/*
 * Keeps the pinned and the recently opened bouquets of one catalogue source as two JSON arrays of
 * "type:id" keys in a private preferences file, newest first. Each call reads the stored array
 * again, changes that fresh list and writes it back whole, like the other per-source stores beside
 * it. The portal records every bouquet it opens through opened and lists both arrays in its
 * shortcut menu, dropping keys the current catalogue no longer has.
 */
package fr.dalroza.tv.ui.portal.cinema;

import android.content.Context;
import android.content.SharedPreferences;

import fr.dalroza.tv.Foyer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/** Bouquets épinglés et récents, isolés par source. */
public final class CinemaShortcuts {
    private static final int MAX_RECENT = 10;

    private final SharedPreferences prefs;
    private final String pinnedKey;
    private final String recentKey;

    public CinemaShortcuts(Context context, String sourceKey) {
        prefs = Foyer.storage(context, "bouquet_shortcuts_v1", Context.MODE_PRIVATE);
        pinnedKey = "pinned:" + sourceKey;
        recentKey = "recent:" + sourceKey;
    }

    /** Same form as the catalogue's own category keys, e.g. "MOVIE:12". */
    public static String key(CinemaCatalog.Category category) {
        return category.type + ":" + category.id;
    }

    public List<String> pinned() {
        return read(pinnedKey);
    }

    public List<String> recent() {
        return read(recentKey);
    }

    /** Moves the key to the front of the recent list, which keeps ten entries. */
    public void opened(String key) {
        synchronized (CinemaShortcuts.class) {
            List<String> values = read(recentKey);
            values.remove(key);
            values.add(0, key);
            while (values.size() > MAX_RECENT) values.remove(values.size() - 1);
            prefs.edit().putString(recentKey, new JSONArray(values).toString()).apply();
        }
    }

    /** Unpins a pinned key or pins it first; returns whether it is pinned afterwards. */
    public boolean togglePin(String key) {
        synchronized (CinemaShortcuts.class) {
            List<String> values = read(pinnedKey);
            boolean pinned = !values.remove(key);
            if (pinned) values.add(0, key);
            prefs.edit().putString(pinnedKey, new JSONArray(values).toString()).apply();
            return pinned;
        }
    }

    public void clearRecent() {
        prefs.edit().remove(recentKey).apply();
    }

    private List<String> read(String name) {
        List<String> out = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs.getString(name, "[]"));
            for (int i = 0; i < array.length(); i++) {
                String key = array.optString(i, "");
                if (!key.isEmpty() && !out.contains(key)) out.add(key);
            }
        } catch (JSONException ignored) {}
        return out;
    }
}
