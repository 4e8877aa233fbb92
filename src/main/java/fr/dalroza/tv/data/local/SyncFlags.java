/*
 * Tracks sync-step progress and catalogue import metadata for each catalogue scope in plain
 * SharedPreferences. Keys carry SourceScope.key(server, user). KEY_ACCOUNT keeps the last
 * "server|user" written, which lastCatalogueScope turns back into a scope. ensureAccount moves
 * legacy unscoped "step:NAME" flags to that previous scope before recording the current account.
 * plan() feeds isDone for every step into SyncPlan.of.
 */
package fr.dalroza.tv.data.local;

import android.content.Context;
import android.content.SharedPreferences;

import fr.dalroza.tv.utils.CatalogRefreshPolicy;
import fr.dalroza.tv.utils.SourceScope;
import fr.dalroza.tv.utils.SyncPlan;

import java.util.EnumSet;
import java.util.Set;

public final class SyncFlags {

    private static final String PREF = "laformule_sync_flags";
    private static final String KEY_ACCOUNT = "account";

    private final SharedPreferences prefs;
    private final String accountKey;
    private final String catalogScope;

    public SyncFlags(Context context, String server, String user) {
        this.prefs = context.getApplicationContext()
                .getSharedPreferences(PREF, Context.MODE_PRIVATE);
        this.accountKey = accountKey(server, user);
        this.catalogScope = SourceScope.key(server, user);
    }

    /**
     * Null parts become "", so ("h", "u") gives "h|u" and (null, null) gives "|".
     */
    public static String accountKey(String server, String user) {
        return (server == null ? "" : server) + "|" + (user == null ? "" : user);
    }

    public boolean accountChanged() {
        String current = prefs.getString(KEY_ACCOUNT, "");
        // True only when an account was recorded, differs from this one, and maps to a different
        // scope; two account keys with the same scope do not count as a change.
        return current != null && !current.isEmpty() && !current.equals(accountKey)
                && !catalogScope.equals(lastCatalogueScope());
    }

    public String lastCatalogueScope() {
        String current = prefs.getString(KEY_ACCOUNT, "");
        // The stored value is split at the first '|'; an absent or separator-less value yields "".
        int separator = current == null ? -1 : current.indexOf('|');
        if (separator < 0) return "";
        return SourceScope.key(current.substring(0, separator), current.substring(separator + 1));
    }

    /** Clears the step progress of the current catalogue scope. */
    public void resetForCurrentAccount() {
        synchronized (SyncFlags.class) {
            // Legacy unscoped flags are migrated and removed first; otherwise isDone could fall
            // back to one of them and report a step done right after this reset.
            ensureAccount();
            SharedPreferences.Editor edit = prefs.edit();
            for (SyncPlan.Step step : SyncPlan.Step.values()) edit.remove(stepKey(step));
            edit.apply();
        }
    }

    /** Moves unscoped step flags to the last account's scope and records the current account. */
    public void ensureAccount() {
        synchronized (SyncFlags.class) {
            // The previous scope must be read before KEY_ACCOUNT is overwritten at the end of this
            // method.
            String previous = lastCatalogueScope();
            SharedPreferences.Editor edit = prefs.edit();
            for (SyncPlan.Step step : SyncPlan.Step.values()) {
                String oldKey = "step:" + step.name();
                if (!prefs.contains(oldKey)) continue;
                String scopedKey = stepKey(previous, step);
                // An existing scoped value is never overwritten, and with no previous account the
                // legacy flag is simply dropped.
                if (!previous.isEmpty() && !prefs.contains(scopedKey)) {
                    edit.putBoolean(scopedKey, prefs.getBoolean(oldKey, false));
                }
                edit.remove(oldKey);
            }
            edit.putString(KEY_ACCOUNT, accountKey).apply();
        }
    }

    public boolean isDone(SyncPlan.Step step) {
        String scopedKey = stepKey(step);
        if (prefs.contains(scopedKey)) return prefs.getBoolean(scopedKey, false);
        // The unscoped legacy flag is trusted only while the last recorded account has this same
        // scope.
        return catalogScope.equals(lastCatalogueScope())
                && prefs.getBoolean("step:" + step.name(), false);
    }

    public void markDone(SyncPlan.Step step) {
        // Recording the account here keeps lastCatalogueScope pointing at the scope that last made
        // progress.
        prefs.edit().putBoolean(stepKey(step), true).putString(KEY_ACCOUNT, accountKey).apply();
    }

    /** Revision recorded by the last completed catalogue import for this scope. */
    public int catalogImportRevision() {
        return prefs.getInt("catalog_revision:" + catalogScope, 0);
    }

    public long lastCatalogUpdate() {
        return prefs.getLong("catalog_updated:" + catalogScope, 0);
    }

    public String catalogSummary() {
        return prefs.getString("catalog_summary:" + catalogScope, "");
    }

    public boolean catalogNeedsRetry() {
        return prefs.getBoolean("catalog_pending:" + catalogScope, false);
    }

    public void markCatalogStarted() {
        prefs.edit().putBoolean("catalog_pending:" + catalogScope, true).apply();
    }

    /** Completes a catalogue import and marks every sync step as done. */
    public void markCatalogDone(String summary, long updatedAt) {
        // One editor writes the timestamp, the fixed revision, the summary, the cleared pending
        // flag and every step flag, so they are applied together.
        SharedPreferences.Editor edit = prefs.edit()
                .putString(KEY_ACCOUNT, accountKey)
                .putLong("catalog_updated:" + catalogScope, updatedAt)
                .putInt("catalog_revision:" + catalogScope, CatalogRefreshPolicy.IMPORT_REVISION)
                .putString("catalog_summary:" + catalogScope, summary)
                .remove("catalog_pending:" + catalogScope);
        for (SyncPlan.Step step : SyncPlan.Step.values()) {
            edit.putBoolean(stepKey(step), true);
        }
        edit.apply();
    }

    /** Builds the sync plan from the steps already completed. */
    public SyncPlan plan() {
        Set<SyncPlan.Step> done = EnumSet.noneOf(SyncPlan.Step.class);
        for (SyncPlan.Step step : SyncPlan.Step.values()) {
            if (isDone(step)) done.add(step);
        }
        return SyncPlan.of(done);
    }

    private String stepKey(SyncPlan.Step step) {
        return stepKey(catalogScope, step);
    }

    private static String stepKey(String scope, SyncPlan.Step step) {
        // Example: the scope "s" and the step NAME give "catalog_step:s:NAME".
        return "catalog_step:" + scope + ":" + step.name();
    }
}
