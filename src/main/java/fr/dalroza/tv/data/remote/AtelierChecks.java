/*
 * Groups static helpers used around catalogue downloads: deleting per-scope checkpoint directories
 * under a root, judging whether a checkpoint file is still within its time-to-live, and comparing
 * a category page's declared stream counts with the streams actually gathered. The count checks
 * read CategoryPage.declaredCounts and Section.streams directly, so CatalogImport must fill those
 * first. Long scans poll the thread's interrupt flag and throw IOException "Cancelled" so a
 * cancelled download stops mid-pass. The class keeps no state and cannot be instantiated.
 */
package fr.dalroza.tv.data.remote;

import fr.dalroza.tv.utils.SourceScope;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** Checkpoint cleanup and catalogue coherence rules. */
public final class AtelierChecks {
    /** Checkpoints stay fresh for six hours. */
    private static final long TTL = 21_600_000L;
    private AtelierChecks() {}

    /** Deletes the checkpoint files of a source and of its exhaustive scope. */
    public static void resetAll(File root, String source) throws IOException {
        // Four directories are cleared: the source, its exhaustive scope, and the
        // provider-api-after-885 sub-scope of each one.
        for (String scope : new String[] {
                source, SourceScope.key(source, "exhaustive")}) {
            reset(root, scope);
            reset(root, SourceScope.key(scope, "provider-api-after-885"));
        }
    }

    /**
     * Deletes only the plain files directly inside root/scopeKey; subdirectories are left in
     * place, and a missing directory is a no-op.
     */
    public static void reset(File root, String scopeKey) throws IOException {
        File directory = new File(root, scopeKey);
        // The canonical parent must be the root itself, so a key containing separators or ".."
        // that would reach outside the root or nest deeper is rejected before anything is deleted.
        if (!root.getCanonicalFile().equals(
                directory.getCanonicalFile().getParentFile())) {
            throw new IOException("Cache scope");
        }
        if (!directory.exists()) return;
        File[] children = directory.listFiles();
        // listFiles returns null when the directory cannot be listed, which is reported instead of
        // treated as empty.
        if (children == null) throw new IOException("Unreadable checkpoints");
        for (File child : children) {
            // A failed delete is an error only if the file still exists, so a file removed
            // concurrently does not fail the reset; files deleted before a failure stay deleted.
            if (child.isFile() && !child.delete() && child.exists()) {
                throw new IOException("Checkpoint busy");
            }
        }
    }

    public static boolean fresh(File file) {
        // A missing file or one whose date cannot be read gives lastModified 0, which within
        // rejects.
        return file.isFile() && within(file.lastModified(), System.currentTimeMillis());
    }

    static boolean within(long updatedAt, long now) {
        // Rejects dates in the future and requires the age to be strictly below TTL: a file
        // written one hour ago is fresh, one written exactly six hours ago is not.
        return updatedAt > 0 && updatedAt <= now && now - updatedAt < TTL;
    }

    public static boolean replace(List<?> data) {
        // A null or empty list never qualifies, so an empty download cannot count as replacement
        // data.
        return data != null && !data.isEmpty();
    }


    /** Replaces the œ and æ ligatures with their ASCII spellings. */
    public static String ligatures(String value) {
        // Only the lowercase ligatures are replaced; uppercase Œ and Æ pass through unchanged.
        return value.replace("œ", "oe").replace("æ", "ae");
    }


    /** True when at most two categories lack a declared count, or when the size looks like a rounded bouquet size. */
    public static boolean checkUncounted(CatalogImport.CategoryPage page, int petitBouquetSize) {
        // Worked cases: 250 passes (between 100 and 500, multiple of 50), 3000 passes (multiple of
        // 1000), 275 passes only if at most two categories lack a count.
        final boolean plausiblePetitBouquet = petitBouquetSize >= 100
                && petitBouquetSize <= 500 && petitBouquetSize % 50 == 0;
        final boolean compatibleMillier = petitBouquetSize >= 1_000
                && petitBouquetSize % 1_000 == 0;
        // Every declared count belongs to a category in byId, so this difference is the number of
        // categories without a declared count.
        return page.size() - page.declaredCounts.size() <= 2
                || plausiblePetitBouquet || compatibleMillier;
    }

    /** Counts, in one pass over the global list, the entries of each category without a declared count. */
    public static Map<String, Integer> uncountedSizes(CatalogImport.Section all,
                                                      CatalogImport.CategoryPage page)
            throws IOException {
        java.util.Map<String, Integer> result = new java.util.HashMap<>();
        // Returns an empty map when there is no global list or when every category declared a
        // count, so no scan happens.
        if (all == null || page.size() == page.declaredCounts.size()) return result;
        for (XtreamJson.StreamDraft draft : all.streams) {
            if (Thread.currentThread().isInterrupted())
                throw new IOException("Cancelled");
            // Only categories missing from declaredCounts are tallied; a stream listed under three
            // such categories adds one to each.
            for (String category : draft.categoryIds)
                if (!page.declaredCounts.containsKey(category)) {
                    result.put(category, result.getOrDefault(category, 0) + 1);
                }
        }
        return result;
    }

    public static boolean shorterThanGlobal(Map<String, Integer> sizes,
                                            String category,
                                            CatalogImport.Section all) {
        // A category absent from the map counts as zero, so it then returns false.
        return all.streams.size() < sizes.getOrDefault(category, 0);
    }

    public static boolean coherent(CatalogImport.CategoryPage page,
                                   Map<String, XtreamJson.StreamDraft> items)
            throws IOException {
        // With no declared counts there is nothing to contradict, so the page is accepted.
        if (page.declaredCounts.isEmpty()) return true;
        final java.util.Map<String, Integer> actual = new java.util.HashMap<>();
        for (XtreamJson.StreamDraft draft : items.values()) {
            if (Thread.currentThread().isInterrupted())
                throw new IOException("Cancelled");
            // Copying the ids into a set counts a stream once per category even if its list
            // repeats that id.
            for (String categoryId : new HashSet<>(draft.categoryIds)) {
                if (page.declaredCounts.containsKey(categoryId)) {
                    Integer count = actual.get(categoryId);
                    actual.put(categoryId, count == null ? 1 : count + 1);
                }
            }
        }
        for (Map.Entry<String, Integer> declared
                : page.declaredCounts.entrySet()) {
            Integer count = actual.get(declared.getKey());
            // Any declared category whose actual tally differs, including a declared count with no
            // matching streams, makes the page incoherent; e.g. declared 3 for "7" with two
            // streams found returns false.
            if ((count == null ? 0 : count) != declared.getValue()) return false;
        }
        return true;
    }
}
