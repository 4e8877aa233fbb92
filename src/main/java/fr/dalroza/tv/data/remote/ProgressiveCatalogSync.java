/*
 * Loads movie, series and live sections in two passes, so a fast unverified view can be shown
 * before the slow per-bouquet check. The first pass reuses a saved section when the source allows
 * it; otherwise it fetches categories and the global list, publishes that list through preliminary
 * and queues a Stage. The second pass completes each Stage through CatalogRecovery and checkpoints
 * verified results. Non-fatal errors are held until both passes end, and thread interruption
 * becomes an IOException at each step.
 */
package fr.dalroza.tv.data.remote;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/** Publie la liste globale, puis termine par la couverture vérifiée des bouquets. */
public final class ProgressiveCatalogSync {
    private ProgressiveCatalogSync() {}

    /**
     * Supplies remote data per catalog type; the defaults describe a non-exhaustive source with
     * nothing saved, no checkpointing and no prior memberships.
     */
    public interface Source {
        CatalogImport.CategoryPage categories(String type) throws IOException;
        CatalogImport.Section streams(String type, CatalogImport.CategoryPage categories,
                                      String categoryId) throws IOException;
        default boolean exhaustive() { return false; }
        default CatalogImport.Section saved(String type) { return null; }
        default void checkpoint(CatalogImport.Section section) {}
        default Map<String, Set<String>> priorMemberships(String type,
                CatalogImport.CategoryPage categories) { return Collections.emptyMap(); }
    }

    public static List<CatalogImport.Section> collect(Source source,
                                                       Consumer<CatalogImport.Section> preliminary,
                                                       Consumer<String> progress)
            throws IOException {
        List<Stage> pending = new ArrayList<>();
        List<CatalogImport.Section> sections = new ArrayList<>();
        IOException first = null;
        // This order sets the preliminary publishing order and decides which stored error is
        // thrown, since only the first is kept.
        for (String type : new String[] {"MOVIE", "SERIES", "LIVE"}) {
            CatalogImport.Section saved;
            // A saved section is used only when the source is not exhaustive, and it skips both
            // passes for that type.
            if (!source.exhaustive() && (saved = source.saved(type)) != null) {
                if (preliminary != null && !saved.streams.isEmpty()) preliminary.accept(saved);
                sections.add(saved);
                continue;
            }
            checkActive();
            if (progress != null) progress.accept("Chargement rapide : " + label(type));
            try {
                CatalogImport.CategoryPage categories = source.categories(type);
                CatalogImport.Section global = CatalogRecovery.loadGlobal(type,
                        id -> source.streams(type, categories, id));
                if (global != null && !global.streams.isEmpty()) {
                    // The global list is marked unverified and records its received and unique
                    // counts and the bouquet total before it is shown.
                    global.coverageVerified = false;
                    global.globalReceived = global.received;
                    global.globalUnique = global.streams.size();
                    global.bouquetsTotal = categories.size();
                    global.verification = "Liste globale disponible ; vérification des "
                            + "bouquets en cours.";
                    if (preliminary != null) preliminary.accept(global);
                }
                pending.add(new Stage(type, categories, global));
            } catch (IOException exception) {
                // Checked first so that a cancellation surfacing as an IO failure is reported as
                // "Cancelled".
                checkActive();
                // Fatal errors stop everything at once; for others only the first is kept and the
                // remaining types still load.
                if (CatalogRecovery.fatal(exception)) throw exception;
                if (first == null) first = exception;
            }
        }
        for (Stage stage : pending) {
            checkActive();
            try {
                CatalogRecovery.Fetcher fetcher =
                        categoryId -> source.streams(stage.type, stage.categories, categoryId);
                // Exhaustive sources check every bouquet; otherwise only the needed ones are
                // fetched, guided by prior memberships.
                CatalogImport.Section section = source.exhaustive()
                        ? CatalogRecovery.collect(stage.type, stage.categories, stage.global,
                                fetcher, progress)
                        : CatalogRecovery.collectNeeded(stage.type, stage.categories,
                                stage.global, source.priorMemberships(stage.type,
                                        stage.categories), fetcher, progress);
                // The finished section is published early only when no global list was shown for
                // this type, which avoids a second preview of the same type.
                if ((stage.global == null || stage.global.streams.isEmpty())
                        && preliminary != null && !section.streams.isEmpty()) {
                    preliminary.accept(section);
                }
                // Only verified sections go to checkpoint, so partial results are never stored
                // through it.
                if (section.coverageVerified) source.checkpoint(section);
                sections.add(section);
            } catch (IOException exception) {
                checkActive();
                if (CatalogRecovery.fatal(exception)) throw exception;
                if (first == null) first = exception;
            }
        }
        // Any stored error discards the collected sections, so callers get either every type or an
        // exception.
        if (first != null) throw first;
        return sections;
    }

    private static void checkActive() throws IOException {
        // isInterrupted does not clear the flag, so later checks and the caller still see the
        // interruption.
        if (Thread.currentThread().isInterrupted()) throw new IOException("Cancelled");
    }

    private static String label(String type) {
        // Any type other than LIVE or MOVIE gets the series wording.
        return "LIVE".equals(type) ? "chaînes" : "MOVIE".equals(type) ? "films" : "séries";
    }

    /**
     * Carries a type's categories and global list from the first pass to the second; global may be
     * null or empty.
     */
    private static final class Stage {
        final String type;
        final CatalogImport.CategoryPage categories;
        final CatalogImport.Section global;

        Stage(String type, CatalogImport.CategoryPage categories,
              CatalogImport.Section global) {
            this.type = type;
            this.categories = categories;
            this.global = global;
        }
    }
}
