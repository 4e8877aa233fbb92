/*
 * Static rules that decide when the catalogue is reloaded and whether an import may replace the
 * stored one. The require methods throw IllegalStateException to stop a replacement.
 */
package fr.dalroza.tv.utils;

import java.util.Set;

public final class CatalogRefreshPolicy {
    public static final long MAX_AGE_MS = 24L * 60L * 60L * 1000L;
    public static final int IMPORT_REVISION = 6;

    private CatalogRefreshPolicy() { }

    /**
     * A refresh happens when forced, when the catalogue is incomplete, when nothing ever
     * succeeded, when the clock reads before the last success, or after 24 hours. Example: a last
     * success at 1000 and now at 86401000 refreshes.
     */
    public static boolean shouldRefresh(
            boolean force, boolean catalogComplete, long lastSuccessAt, long now) {
        return force
                || !catalogComplete
                || lastSuccessAt <= 0L
                || now < lastSuccessAt
                || (now - lastSuccessAt) >= MAX_AGE_MS;
    }

    public static void requireReplacement(int existingCount, int importedCount) {
        // An empty section may only replace an empty one: 120 stored with 0 imported throws, while
        // 0 with 0 passes.
        if (existingCount > 0 && importedCount == 0) {
            throw new IllegalStateException("Unexpected empty catalogue section");
        }
    }

    public static void requireReplacement(
            int existingCount, int importedCount, boolean verified) {
        requireReplacement(existingCount, importedCount);
        if (!verified) {
            throw new IllegalStateException("Incomplete catalogue verification");
        }
    }

    public static void requireVerifiedCatalog(Set<String> importedTypes) {
        // Requiring size 3 on top of the three names means no other type may be present.
        if (importedTypes.size() != 3
                || !importedTypes.contains("LIVE")
                || !importedTypes.contains("MOVIE")
                || !importedTypes.contains("SERIES")) {
            throw new IllegalStateException("Incomplete catalogue verification");
        }
    }
}
