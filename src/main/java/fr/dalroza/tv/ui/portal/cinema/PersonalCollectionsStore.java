/*
 * Persists named collections of media keys as one JSON array per server and user scope in a
 * private preferences file. Every operation re-reads the whole array through all. Each mutation
 * runs under a lock on the class, changes that fresh list, then rewrites the full array through
 * write, so edits from different instances in the process do not interleave. Collections are
 * immutable snapshots, and a change replaces the entry with a new Collection.
 */
package fr.dalroza.tv.ui.portal.cinema;

import android.content.Context;
import android.content.SharedPreferences;

import fr.dalroza.tv.Foyer;
import fr.dalroza.tv.utils.SourceScope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Collections personnelles scopées à un couple serveur/utilisateur. */
public final class PersonalCollectionsStore {
    private final SharedPreferences prefs;
    private final String scope;

    public PersonalCollectionsStore(Context context, String server, String username) {
        prefs = Foyer.storage(context, "personal_collections_v1", Context.MODE_PRIVATE);
        scope = SourceScope.key(server, username);
    }

    public List<Collection> all() {
        List<Collection> out = new ArrayList<>();
        try {
            // A missing scope reads as an empty array. Stored text that is not a JSON array throws
            // here and yields an empty list, which the next write then replaces.
            JSONArray arr = new JSONArray(prefs.getString(scope, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item == null) continue;
                String id = item.optString("id", "");
                String name = item.optString("name", "");
                // Entries without an id or a name are dropped. Invalid or repeated keys are
                // filtered out while keeping their first-seen order.
                if (id.isEmpty() || name.isEmpty()) continue;
                Set<String> keys = new LinkedHashSet<>();
                JSONArray entries = item.optJSONArray("keys");
                if (entries != null) {
                    for (int j = 0; j < entries.length(); j++) {
                        String key = entries.optString(j, "");
                        if (validKey(key)) keys.add(key);
                    }
                }
                out.add(new Collection(id, name, keys));
            }
        } catch (JSONException ignored) {}
        return out;
    }

    public Collection find(String id) {
        // Parses the stored array again on every call, and returns null when no collection has
        // this id.
        for (Collection collection : all()) if (collection.id.equals(id)) return collection;
        return null;
    }

    /** Crée une collection locale et retourne son UUID, ou null si le nom est invalide ou dupliqué. */
    public String create(String rawName) {
        synchronized (PersonalCollectionsStore.class) {
            String name = cleanName(rawName);
            List<Collection> values = all();
            // The case-insensitive duplicate check compares against every collection, since a null
            // id matches none.
            if (name.isEmpty() || duplicate(values, name, null)) return null;
            String id = UUID.randomUUID().toString();
            values.add(new Collection(id, name, new LinkedHashSet<>()));
            write(values);
            return id;
        }
    }

    public boolean rename(String id, String rawName) {
        synchronized (PersonalCollectionsStore.class) {
            String name = cleanName(rawName);
            List<Collection> values = all();
            // Excluding the collection's own id allows changing only the case of its current name.
            // An unknown id passes this check and then returns false below.
            if (name.isEmpty() || duplicate(values, name, id)) return false;
            for (int i = 0; i < values.size(); i++) {
                if (!values.get(i).id.equals(id)) continue;
                values.set(i, new Collection(id, name, new LinkedHashSet<>(values.get(i).keys)));
                write(values);
                return true;
            }
            return false;
        }
    }

    public void delete(String id) {
        synchronized (PersonalCollectionsStore.class) {
            List<Collection> values = all();
            // Writes even when nothing matched, so the stored array is always rewritten in its
            // filtered form.
            values.removeIf(item -> item.id.equals(id));
            write(values);
        }
    }

    public boolean toggle(String id, String key) {
        if (!validKey(key)) return false;
        synchronized (PersonalCollectionsStore.class) {
            List<Collection> values = all();
            for (int i = 0; i < values.size(); i++) {
                if (!values.get(i).id.equals(id)) continue;
                Collection old = values.get(i);
                Set<String> keys = new LinkedHashSet<>(old.keys);
                // Returns true when the key was added, and false when it was removed, the id is
                // unknown or the key is invalid. A newly added key goes to the end of the order.
                boolean present = keys.remove(key);
                if (!present) keys.add(key);
                values.set(i, new Collection(id, old.name, keys));
                write(values);
                return !present;
            }
            return false;
        }
    }

    private static boolean validKey(String key) {
        // Accepts MOVIE, SERIES, LIVE or EPISODE, then a colon, then a first character that is
        // neither whitespace nor a colon, with no line breaks after it. "MOVIE:42" passes; "MOVIE:
        // 42" and "MOVIE:" do not.
        return key != null && key.matches("(?:MOVIE|SERIES|LIVE|EPISODE):[^\\s:][^\\r\\n]*");
    }

    private static String cleanName(String raw) {
        String value = raw == null ? "" : raw.replaceAll("[\\s\\p{Z}]+", " ").trim();
        // Runs of whitespace, including Unicode spaces, become one space before trimming, and the
        // result is cut to 60 UTF-16 units.
        return value.length() > 60 ? value.substring(0, 60) : value;
    }

    private static boolean duplicate(List<Collection> values, String name, String withoutId) {
        for (Collection value : values) {
            if (!value.id.equals(withoutId) && value.name.equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    private void write(List<Collection> values) {
        JSONArray arr = new JSONArray();
        try {
            for (Collection value : values) {
                arr.put(new JSONObject()
                        .put("id", value.id)
                        .put("name", value.name)
                        .put("keys", new JSONArray(value.keys)));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // apply updates the in-memory preferences at once and saves to disk in the background, so
        // an immediate call to all already sees the change.
        prefs.edit().putString(scope, arr.toString()).apply();
    }

    public static final class Collection {
        public final String id;
        public final String name;
        public final Set<String> keys;

        private Collection(String id, String name, Set<String> keys) {
            this.id = id;
            this.name = name;
            this.keys = Collections.unmodifiableSet(keys);
        }
    }
}
