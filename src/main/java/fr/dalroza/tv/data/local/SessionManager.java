/*
 * Stores the login credentials, playlist URL, presence token, linked-source flag and catalogue
 * refusal and retry state in EncryptedSharedPreferences. If the encrypted store cannot be created,
 * prefs stays null: getters return empty defaults, saveSession throws, and the catalogue setters
 * do nothing. The refusal status and retry time are tied to the exact stored server, user,
 * password and playlist. Saving different values clears them, and the setters ignore arguments
 * that do not match the stored session. A static lock serialises these compare-then-write
 * sequences.
 */
package fr.dalroza.tv.data.local;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class SessionManager {

    private static final String PREF_NAME = "laformule_session";
    private static final String KEY_SERVER = "server";
    private static final String KEY_USER = "user";
    private static final String KEY_PASS = "pass";
    private static final String CATALOG_REFUSAL = "catalog_refusal";
    private static final String CATALOG_RETRY_AT = "catalog_retry_at";
    /**
     * The lock is static, so every SessionManager instance in the process shares it, and a check
     * against stored values cannot interleave with another instance's write.
     */
    private static final Object SESSION_LOCK = new Object();
    private final SharedPreferences prefs;
    private final boolean secure;

    public SessionManager(Context context) {
        SharedPreferences stored;
        boolean chiffre;
        // Any key or keystore failure lands in the catch, leaving prefs null and secure false
        // rather than falling back to unencrypted storage.
        try {
            MasterKey masterKey = new MasterKey.Builder(context.getApplicationContext())
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
            stored = EncryptedSharedPreferences.create(context.getApplicationContext(),
                    PREF_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            chiffre = true;
        } catch (GeneralSecurityException | IOException e) {
            stored = null;
            chiffre = false;
        }
        prefs = stored;
        secure = chiffre;
    }

    public boolean isSecure() {
        return secure;
    }

    /**
     * Each shorter overload passes null for presence and playlist and false for linked, ending in
     * the six-argument method.
     */
    public void saveSession(String server, String user, String pass) {
        saveSession(server, user, pass, null);
    }

    public String presenceToken() {
        return prefs == null ? null : prefs.getString("presence", null);
    }

    public void saveSession(String server, String user, String pass, String presence) {
        saveSession(server, user, pass, presence, null);
    }

    public void saveSession(String server, String user, String pass, String presence,
            String playlist) {
        saveSession(server, user, pass, presence, playlist, false);
    }

    public boolean isLinkedSource() {
        return prefs != null && prefs.getBoolean("linked_source", false);
    }

    public void saveSession(String server, String user, String pass, String presence,
            String playlist, boolean linked) {
        // Unlike the getters, this throws when encrypted storage is unavailable, so credentials
        // are never silently lost.
        if (prefs == null) throw new IllegalStateException("stockage chiffré indisponible");
        synchronized (SESSION_LOCK) {
            SharedPreferences.Editor edit = prefs.edit();
            // A null playlist compares as "", because playlistUrl() returns "" when the key is
            // absent. Passing null to putString removes the key, so a stored "" and a new null
            // count as unchanged and the refusal state is kept.
            if (!getServer().equals(server) || !getUser().equals(user)
                    || !getPass().equals(pass)
                    || !playlistUrl().equals(playlist == null ? "" : playlist)) {
                // The removal uses the same editor as the new values, so the cleared state and the
                // new credentials are applied together.
                edit.remove(CATALOG_REFUSAL).remove(CATALOG_RETRY_AT);
            }
            edit.putBoolean("linked_source", linked)
                    .putString("playlist_url", playlist)
                    .putString("presence", presence)
                    .putString(KEY_SERVER, server)
                    .putString(KEY_USER, user)
                    .putString(KEY_PASS, pass)
                    .apply();
        }
    }

    public int catalogRefusal() {
        return prefs == null ? 0 : prefs.getInt(CATALOG_REFUSAL, 0);
    }

    /**
     * All four arguments must be non-null, since equals is called on them. The method returns
     * false, writing nothing, when they differ from the stored session; status 0 removes the key,
     * so catalogRefusal() then reads 0.
     */
    public boolean setCatalogRefusal(String server, String user, String pass,
            String playlist, int status) {
        synchronized (SESSION_LOCK) {
            if (prefs == null || !isLoggedIn() || !server.equals(getServer())
                    || !user.equals(getUser()) || !pass.equals(getPass())
                    || !playlist.equals(playlistUrl())) return false;
            if (status == 0) prefs.edit().remove(CATALOG_REFUSAL).apply();
            else prefs.edit().putInt(CATALOG_REFUSAL, status).apply();
            return true;
        }
    }

    public long catalogRetryRemaining(long now) {
        if (prefs == null) return 0;
        // Example: retry due at 10000 and now 7000 gives 3000; a past or unset due time gives a
        // negative difference, clamped to 0.
        return Math.max(0, prefs.getLong(CATALOG_RETRY_AT, 0) - now);
    }

    public void holdCatalogRetry(String server, String user, String pass,
            String playlist, long due) {
        synchronized (SESSION_LOCK) {
            // A mismatch makes this a silent no-op, so a retry hold from an old session cannot
            // attach to a newer one.
            if (prefs == null || !isLoggedIn() || !server.equals(getServer())
                    || !user.equals(getUser()) || !pass.equals(getPass())
                    || !playlist.equals(playlistUrl())) return;
            prefs.edit().putLong(CATALOG_RETRY_AT, due).apply();
        }
    }

    public String playlistUrl() {
        return prefs == null ? "" : prefs.getString("playlist_url", "");
    }

    public String getServer() {
        return prefs == null ? "" : prefs.getString(KEY_SERVER, "");
    }

    public String getUser() {
        return prefs == null ? "" : prefs.getString(KEY_USER, "");
    }

    public String getPass() {
        return prefs == null ? "" : prefs.getString(KEY_PASS, "");
    }

    public void clearSession() {
        if (prefs == null) return;
        synchronized (SESSION_LOCK) {
            // clear() also drops the refusal and retry state and the linked flag.
            prefs.edit().clear().apply();
        }
    }

    public boolean isLoggedIn() {
        if (prefs == null) return false;
        // Only a non-empty user counts as logged in; server and password are not checked.
        String u = getUser();
        return u != null && !u.isEmpty();
    }
}
