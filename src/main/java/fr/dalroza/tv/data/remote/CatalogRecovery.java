/*
 * Builds one catalogue section for a stream type by starting from the global list (the fetcher
 * called with a null category) and filling it in from per-category lists, merging streams by id.
 * collectNeeded fetches only the categories whose global counts or earlier cached ids cannot be
 * confirmed; the collect overloads fetch a given list and decide whether coverage counts as
 * verified. Fatal HTTP failures always propagate. Other failures are counted, and some of them
 * stop the comparison early. The result gets extra placeholder categories for streams whose
 * category is missing from the page.
 */
package fr.dalroza.tv.data.remote;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public final class CatalogRecovery {
    /**
     * Called with null for the global list and with a category id for one category's list.
     */
    public interface Fetcher { CatalogImport.Section load(String categoryId) throws IOException; }
    private CatalogRecovery() {}
    /**
     * Refused access, rate limiting or any positive Retry-After make further requests pointless,
     * so callers rethrow these. Plain IOExceptions and other statuses return false and count as a
     * failure of one category.
     */
    static boolean fatal(IOException exception) { if (!(exception instanceof HttpFailure)) return false; HttpFailure failure = (HttpFailure) exception; return failure.status == 401 || failure.status == 403 || failure.status == 429 || failure.retryAfterSeconds > 0L; }
    public static final class HttpFailure extends IOException { public final int status; public final long retryAfterSeconds; public HttpFailure(int status, long retryAfterSeconds) { super("Catalogue HTTP " + status); this.status = status; this.retryAfterSeconds = retryAfterSeconds; } }
    public static CatalogImport.Section collect(String type, CatalogImport.CategoryPage categoryPage, Fetcher fetcher, Consumer<String> progress) throws IOException { return collect(type, categoryPage, loadGlobal(type, fetcher), fetcher, progress); }
    /**
     * A type mismatch throws inside the try, is not an HttpFailure, and so yields null like any
     * other non-fatal error.
     */
    public static CatalogImport.Section loadGlobal(String type, Fetcher fetcher) throws IOException { try { CatalogImport.Section global = fetcher.load(null); if (!type.equals(global.type)) throw new IOException("Wrong catalogue section"); return global; } catch (IOException error) { if (fatal(error)) throw error; return null; } }
    static CatalogImport.Section collectNeeded(String type, CatalogImport.CategoryPage categoryPage, CatalogImport.Section global, Map<String, Set<String>> previousCategories, Fetcher fetcher, Consumer<String> progress) throws IOException {
        // A missing, empty or partly invalid global list gives no counts to trust, so every
        // category is fetched.
        if (global == null || global.streams.isEmpty() || global.invalid != 0 || categoryPage.invalid != 0) return collect(type, categoryPage, global, fetcher, progress);
        Map<String, Integer> seenByCategory = new LinkedHashMap<>();
        Map<String, Integer> cachedByCategory = new LinkedHashMap<>();
        // A stream listed under two page categories adds one to each of them. It is counted as
        // cached only where the previous set for that category already held its id.
        for (XtreamJson.StreamDraft stream : global.streams) { if (Thread.currentThread().isInterrupted()) throw new IOException("Cancelled"); for (String category : stream.categoryIds) if (categoryPage.byId.containsKey(category)) { seenByCategory.merge(category, 1, Integer::sum); Set<String> cached = previousCategories.get(category); if (cached != null && cached.contains(stream.id)) cachedByCategory.merge(category, 1, Integer::sum); } }
        List<XtreamJson.CategoryDraft> needed = new ArrayList<>();
        boolean emptyGroups = AtelierChecks.checkUncounted(categoryPage, global.received);
        // Example: with 12 declared and 12 seen, a category is still fetched if 10 ids were cached
        // and only 9 of them reappear. Without a declared count, it is complete only when at least
        // one stream was seen and checkUncounted returned false.
        for (XtreamJson.CategoryDraft category : categoryPage.values()) { int seen = seenByCategory.getOrDefault(category.id, 0); Integer declared = categoryPage.declaredCounts.get(category.id); Set<String> cached = previousCategories.get(category.id); boolean complete = declared == null ? seen != 0 && !emptyGroups : declared == seen; boolean cacheTrusted = cached == null || cachedByCategory.getOrDefault(category.id, 0) >= cached.size(); if (complete && cacheTrusted) continue; needed.add(category); }
        if (!needed.isEmpty()) return collect(type, categoryPage, global, fetcher, progress, needed);
        // No category needed fetching, so the global section itself is returned and marked
        // verified.
        global.coverageVerified = true;
        global.bouquetsTotal = categoryPage.size();
        global.verification = "Liste globale utilisée sans recoupement. Les totaux non annoncés restent incertains.";
        return global;
    }
    /**
     * Fetches every category of the page, even those the global list already matched.
     */
    public static CatalogImport.Section collect(String type, CatalogImport.CategoryPage categoryPage, CatalogImport.Section global, Fetcher fetcher, Consumer<String> progress) throws IOException { return collect(type, categoryPage, global, fetcher, progress, categoryPage.values()); }
    /**
     * A repeated id is merged with the draft whose categoryId is in the page as base, and the
     * category ids are unioned; ids outside the page are dropped when at least one page id
     * remains. A count mismatch, an unfiltered reply, status 400/404/405/501, or three failures in
     * a row ends the loop. Without a global list, anything short of full verification throws.
     * Stream categories absent from the page become placeholders and are counted as orphans.
     * recovered counts only ids added beyond the global list.
     */
    private static CatalogImport.Section collect(String type, CatalogImport.CategoryPage categoryPage, CatalogImport.Section global, Fetcher fetcher, Consumer<String> progress, List<XtreamJson.CategoryDraft> categoriesToFetch) throws IOException { Map<String, Integer> globalCounts = AtelierChecks.uncountedSizes(global, categoryPage); Map<String, XtreamJson.StreamDraft> merged = new LinkedHashMap<>(); int received = 0, invalid = 0, duplicates = 0, typeWarnings = 0; if (global != null) { if (!type.equals(global.type)) throw new IOException("Wrong catalogue section"); for (XtreamJson.StreamDraft stream : global.streams) merged.put(stream.id, stream); received = global.received; invalid = global.invalid; duplicates = global.duplicates; typeWarnings = global.typeWarnings; } int initialMerged = merged.size(); int fetched = 0, failedBouquets = 0, consecutiveFailures = 0; String verification = ""; for (int i = 0; i < categoriesToFetch.size(); i++) { if (Thread.currentThread().isInterrupted()) throw new IOException("Cancelled"); XtreamJson.CategoryDraft category = categoriesToFetch.get(i); if (progress != null) progress.accept("Recoupement " + label(type) + " : bouquet " + (i + 1) + "/" + categoriesToFetch.size() + " • " + merged.size() + " éléments"); try { CatalogImport.Section response = fetcher.load(category.id); if (!type.equals(response.type)) throw new IOException("Wrong catalogue section"); fetched++; consecutiveFailures = 0; received += response.received; invalid += response.invalid; duplicates += response.duplicates; typeWarnings += response.typeWarnings; for (XtreamJson.StreamDraft stream : response.streams) { XtreamJson.StreamDraft previous = merged.get(stream.id); if (previous == null) { merged.put(stream.id, stream); continue; } Set<String> ids = new LinkedHashSet<>(previous.categoryIds); ids.addAll(stream.categoryIds); if (ids.stream().anyMatch(categoryPage.byId::containsKey)) ids.removeIf(id -> !categoryPage.byId.containsKey(id)); XtreamJson.StreamDraft base = categoryPage.byId.containsKey(previous.categoryId) ? previous : stream; XtreamJson.StreamDraft addition = base == stream ? previous : stream; merged.put(stream.id, WorkGenres.merge(base, addition, ids)); } Integer expected = categoryPage.declaredCounts.get(category.id); if (expected == null) { if (AtelierChecks.shorterThanGlobal(globalCounts, category.id, response)) { verification = "Le bouquet contient moins de titres que dans la liste globale."; break; } } else if (response.streams.size() != expected) { verification = "Le nombre de titres du bouquet diffère du total annoncé."; break; } if (global != null && unfiltered(response, category.id, global, categoryPage)) { verification = "La réponse par bouquet ne semble pas filtrée ; comparaison arrêtée."; break; } } catch (IOException error) { if (fatal(error)) throw error; failedBouquets++; consecutiveFailures++; if (error instanceof HttpFailure) { int status = ((HttpFailure) error).status; if (status == 400 || status == 404 || status == 405 || status == 501) { verification = "La source ne prend pas en charge la récupération par bouquet."; break; } } if (consecutiveFailures >= 3) { verification = "Plusieurs bouquets sont inaccessibles ; comparaison interrompue."; break; } } } if ((invalid > 0 || categoryPage.invalid > 0) && verification.isEmpty()) verification = "Des entrées ou bouquets invalides empêchent de certifier le remplacement du catalogue."; boolean verified = fetched == categoriesToFetch.size() && failedBouquets == 0 && verification.isEmpty() && invalid == 0 && categoryPage.invalid == 0; if (verified && !AtelierChecks.coherent(categoryPage, merged)) { verified = false; verification = "Le total du bouquet apres fusion differe du nombre annonce."; } if (global == null && (!verified || categoriesToFetch.isEmpty() || merged.isEmpty())) throw new IOException("No reliable complete catalogue response"); CatalogImport.CategoryPage updatedPage = categoryPage.copy(); Set<String> orphanIds = new HashSet<>(); int orphans = 0; for (XtreamJson.StreamDraft stream : merged.values()) { if (updatedPage.byId.containsKey(stream.categoryId)) continue; orphans++; orphanIds.add(stream.categoryId); } for (String orphanId : orphanIds) { String name = "LIVE".equals(type) ? "Chaînes sans bouquet" : "MOVIE".equals(type) ? "Films sans bouquet" : "Séries sans bouquet"; updatedPage.byId.put(orphanId, new XtreamJson.CategoryDraft(orphanId, name)); } CatalogImport.Section result = new CatalogImport.Section(type, updatedPage, new ArrayList<>(merged.values()), received, invalid, duplicates, orphans); result.typeWarnings = typeWarnings; result.coverageVerified = verified; result.globalReceived = global == null ? -1 : global.received; result.globalUnique = global != null ? global.streams.size() : -1; result.recovered = merged.size() - initialMerged; result.bouquetsRead = fetched; result.bouquetsTotal = categoryPage.size(); result.failedBouquets = failedBouquets; result.verification = verified ? (categoriesToFetch.size() == categoryPage.size() ? "Toutes les listes de bouquets annoncés ont été lues. Le total fournisseur n’est pas certifié." : "Liste globale complétée par les bouquets à vérifier.") : "Vérification partielle. " + (verification.isEmpty() ? "Certains bouquets sont inaccessibles." : verification); return result; }
    /**
     * Used only in progress text; any type other than LIVE or MOVIE gets the series label.
     */
    private static String label(String type) { return "LIVE".equals(type) ? "Direct" : "MOVIE".equals(type) ? "Films" : "Séries"; }
    /**
     * Returns true when the reply holds exactly the global ids and at least one stream sits in a
     * different page category. Example: global {a,b}; category X returns a in X and b in Y, so the
     * filter was ignored. A repeated id fails the removal and returns false.
     */
    private static boolean unfiltered(CatalogImport.Section response, String category, CatalogImport.Section global, CatalogImport.CategoryPage page) { if (response.streams.isEmpty() || response.streams.size() != global.streams.size()) return false; Set<String> expected = new HashSet<>(); for (XtreamJson.StreamDraft stream : global.streams) expected.add(stream.id); boolean secondCategory = false; for (XtreamJson.StreamDraft stream : response.streams) { if (!expected.remove(stream.id)) return false; if (page.byId.containsKey(stream.categoryId) && !category.equals(stream.categoryId)) secondCategory = true; } return expected.isEmpty() && secondCategory; }
}
