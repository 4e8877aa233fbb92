/*
 * Shows catalog content grouped by the classes of an AgentsBouquets report, inside a Foyer.Pane.
 * display opens the pane with a loading note, then runs Repere.analysis and builds Listes on the
 * Repere.work executor before posting rows back to the UI thread. Repere.active is checked before,
 * during and after the background step, and results are dropped if the pane has closed. Listes
 * puts each item into a certified, suggested or unclassified list and into facet lists. query
 * answers typed searches for a certified class and returns null when the text is not such a
 * search.
 */
package fr.dalroza.tv;

import android.app.Activity;

import fr.dalroza.tv.ui.portal.cinema.CinemaCatalog;
import fr.dalroza.tv.ui.portal.cinema.CinemaItem;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Groupes de contenus par classe d’agent, par facette et par version. */
final class Groupes {
    /**
     * Any value other than "LIVE" or "SERIES", including null, reads as "Films".
     */
    static String kind(String value) { return "LIVE".equals(value) ? "Chaînes" : "SERIES".equals(value) ? "Séries" : "Films"; }
    /**
     * Default view: films limited to VF or VOSTFR, no facets.
     */
    static void open(Activity activity, CinemaCatalog catalog, CinemaCatalog.Category category, String kind) { display(activity, catalog, category, kind, false, false); }
    static void display(Activity activity, CinemaCatalog catalog, CinemaCatalog.Category category, String kind,
                        boolean versions, boolean facets) {
        if (!Repere.active(activity, catalog)) return;
        Foyer.Pane pane = new Foyer.Pane(activity, category == null ? kind(kind) + " par catégorie" : category.title);
        pane.note("Analyse locale des bouquets…"); pane.show();
        Repere.work.execute(() -> {
            try { if (!Repere.active(activity, catalog)) return;
                AgentsBouquets.Report report = Repere.analysis(activity, catalog);
                // The report and the lists are computed off the UI thread; any exception there
                // closes the pane with a toast.
                Listes groups = new Listes(catalog, kind, category, report, versions); activity.runOnUiThread(() -> {
                // The pane may have been closed, or the catalog changed, while the analysis ran.
                if (!pane.win.isShowing() || !Repere.active(activity, catalog)) return;
                // The view at index 1 of pane.box is removed before the result rows are added.
                pane.box.removeViewAt(1);
                // Facet mode lists only facets and then returns. Each row calls the activity's
                // showAll(String, List) by reflection, and failures go to Style.warning.
                if (facets) {
                    pane.note("LIVE".equals(kind) ? "Zones indiquées par le fournisseur. Ce tri ne détermine pas le thème des chaînes." : "Décennies de sortie. Ce tri ne détermine pas le genre des œuvres.");
                    for (Map.Entry<String, List<CinemaItem>> entry : groups.facets.entrySet()) pane.add(entry.getKey() + "     ·     " + entry.getValue().size() + "     ›", () -> { if (!Repere.active(activity, catalog)) return; try { Method method = activity.getClass().getDeclaredMethod("showAll", String.class, List.class); method.setAccessible(true); method.invoke(activity, entry.getKey(), entry.getValue()); } catch (Exception error) { Style.warning("facettes", error); } });
                    if (groups.facets.isEmpty()) pane.note("Aucune indication pour cette sélection."); return;
                }
                // verified + suggested + unknown always equals count.
                pane.note(("MOVIE".equals(kind) ? versions ? "Toutes les versions" : "VF et VOSTFR" : kind(kind)) + "   ·   " + groups.count + " contenus\n" +
                    groups.verified + " classés   ·   " + groups.suggested + " à confirmer   ·   " + groups.unknown + " à classer");
                // Reopens the view with versions set to true, which also keeps films whose version
                // is not recognized.
                if ("MOVIE".equals(kind) && !versions) pane.add("Voir toutes les versions du catalogue     ›", () -> display(activity, catalog, category, kind, true, false));
                if (!groups.facets.isEmpty()) pane.add("LIVE".equals(kind) ? "Zones de diffusion     ›" : "Décennies de sortie     ›", () -> display(activity, catalog, category, kind, versions, true));
                pane.note(category == null ? groups.agents + " bouquets analysés dans le catalogue." : "Agent de ce bouquet   ·   Analyse sur l’appareil");
                // At catalog level this links to the other kinds that have items, and films open
                // Repere.Page instead.
                if (category == null) for (String other : new String[]{"MOVIE", "SERIES", "LIVE"}) if (!kind.equals(other) && !catalog.items(other).isEmpty())
                    pane.add(kind(other) + "     ›", () -> { if ("MOVIE".equals(other)) new Repere.Page(activity, catalog, null).show(); else open(activity, catalog, null, other); });
                if (groups.count == 0) pane.note("Aucun contenu à afficher dans cette sélection.");
                boolean suggestions = false;
                // The TreeMap returns ids in ascending order: classes 0..SIZE-1, then suggestions
                // SIZE..2*SIZE-1, then 2*SIZE for unclassified. The suggestion header is therefore
                // added once, before the first suggestion row.
                for (Map.Entry<Integer, List<CinemaItem>> entry : groups.entries.entrySet()) {
                    int id = entry.getKey(); if (!suggestions && id >= AgentsBouquets.SIZE && id < AgentsBouquets.SIZE * 2) {
                        pane.note("Suggestions à confirmer · hors du total classé"); suggestions = true;
                    }
                    // id % SIZE maps a suggestion id back to its class.
                    String text = id == AgentsBouquets.SIZE * 2 ? "À classer" : AgentsBouquets.label(id % AgentsBouquets.SIZE) + (id >= AgentsBouquets.SIZE ? "   ·   À confirmer" : "");
                    pane.add(text + "     ·     " + entry.getValue().size() + "     ›", () -> { if (!Repere.active(activity, catalog)) return;
                        try { Method method = activity.getClass().getDeclaredMethod("showAll", String.class, List.class);
                            method.setAccessible(true); method.invoke(activity, text, entry.getValue()); }
                        catch (Exception error) { Style.warning("classes", error); } }).setContentDescription(text);
                }
                });
            } catch (Exception error) { activity.runOnUiThread(() -> { if (pane.win.isShowing()) { pane.win.dismiss(); Foyer.toast(activity, "Le catalogue a changé. Rouvre les bouquets."); } }); }
        });
    }

    static final class Listes {
        final Map<Integer, List<CinemaItem>> entries = new TreeMap<>(); final Map<String, List<CinemaItem>> facets = new TreeMap<>(); int count, verified, suggested, unknown, agents;
        Listes(CinemaCatalog catalog, String kind, CinemaCatalog.Category category, AgentsBouquets.Report report, boolean versions) {
            // seen removes items that share a key within the source list.
            List<CinemaItem> source = category != null ? catalog.items(category) : catalog.items(kind); Set<String> seen = new HashSet<>();
            for (CinemaItem item : source) {
                if (!seen.add(item.key())) continue;
                AgentsBouquets.Decision decision = report.items.get(item.key());
                // Items without a decision are neither counted nor listed; in default mode, films
                // that language rejects are dropped as well.
                if (decision == null || !versions && "MOVIE".equals(item.type) && GenreFilms.language(item.title, catalog.providerBouquets(item)) == 0) continue;
                // A certified item goes under every confirmed class. A suggestion (category() ==
                // 1) goes under the lowest bit of confirmed | suggested, so 0b1010 gives id SIZE +
                // 1. Anything else goes under 2*SIZE.
                count++;
                if (!decision.facet.isEmpty()) facets.computeIfAbsent(decision.facet, ignored -> new ArrayList<>()).add(item);
                if (decision.certified()) { verified++; for (int i = 0; i < AgentsBouquets.SIZE; i++) if ((decision.confirmed & (1 << i)) != 0) add(i, item); }
                else if (decision.category() == 1) { suggested++; add(AgentsBouquets.SIZE + Integer.numberOfTrailingZeros(decision.confirmed | decision.suggested), item); }
                else { unknown++; add(AgentsBouquets.SIZE * 2, item); }
            }
            // With no category the whole report's agent count is shown; a single bouquet has one
            // agent.
            agents = category == null ? report.count : 1;
        }
        void add(int id, CinemaItem item) { entries.computeIfAbsent(id, ignored -> new ArrayList<>()).add(item); }
        /**
         * Same as above with versions false.
         */
        Listes(CinemaCatalog catalog, String kind, CinemaCatalog.Category category, AgentsBouquets.Report report) {
            this(catalog, kind, category, report, false);
        }
    }
    /** Recherche locale d'un genre certifié, éventuellement limitée à une version ; null si la requête n'en est pas une. */
    static List<CinemaItem> query(Activity activity, CinemaCatalog catalog, String text, String context, Set<String> allowed) {
        // Returns null when the text is empty after normalizing, contains ':', '|' or '"', or
        // starts with '-'.
        String q = GenreFilms.norm(text); if (q.isEmpty() || text.contains(":") || text.contains("|") || text.contains("\"") || text.startsWith("-")) return null;
        // The kind comes from a leading "chaine(s)", "direct" or "serie(s)", or else from a LIVE
        // or SERIES context; films never qualify.
        String kind = q.matches("^(chaines?|direct)( .+)?$") ? "LIVE" : q.matches("^series?( .+)?$") ? "SERIES" : "LIVE".equals(context) || "SERIES".equals(context) ? context : "";
        // An explicit kind that conflicts with a non-null context gives null.
        if (kind.isEmpty() || context != null && !context.equals(kind)) return null;
        // Version filter taken from the query itself: "series vf" gives 1, and 0 means no filter.
        int languages = GenreFilms.flags(q);
        // Removes the kind word and the version and filler words: "series policier vostfr" becomes
        // "policier".
        String words = q.replaceFirst("^(chaines?|direct|series?) ", "").replaceAll("\\b(vf|vostfr|vff|en|de|les)\\b", " ").trim().replaceAll(" +", " ");
        int references = AgentsBouquets.certain(words);
        // Fallback that sets bit 12 for these plural and feminine forms when certain finds no
        // class.
        if (references == 0 && Arrays.asList("policieres", "policiere", "policiers").contains(words)) references |= 1 << 12;
        if (references == 0) return null;
        // The analysis runs on the calling thread.
        AgentsBouquets.Report report = Repere.analysis(activity, catalog); List<CinemaItem> out = new ArrayList<>();
        for (CinemaItem item : catalog.items(kind)) {
            // A null allowed set means no restriction by key.
            if (allowed != null && !allowed.contains(item.key()) || languages != 0 && (GenreFilms.language(item.title, catalog.providerBouquets(item)) & languages) == 0) continue;
            AgentsBouquets.Decision decision = report.items.get(item.key()); if (decision != null && decision.certified()
                && (decision.confirmed & references) != 0) out.add(item);
        }
        // An empty result gives null only when the kind came from the context and the query does
        // not begin with "chain" or "serie"; with such a prefix, an empty list is returned.
        return out.isEmpty() && kind.equals(context) && !q.startsWith("chain") && !q.startsWith("serie") ? null : out;
    }
}
