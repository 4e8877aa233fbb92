package fr.dalroza.tv.ui.portal.cinema;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Full catalogue indexed once by exact provider category and stable content key. */
public final class CinemaCatalog {

    private static final java.util.regex.Pattern MARKS =
            java.util.regex.Pattern.compile("\\p{M}+");
    private static final java.util.regex.Pattern SEPARATORS =
            java.util.regex.Pattern.compile("[^\\p{L}\\p{N}]+");
    private static final java.util.regex.Pattern TOKENS =
            java.util.regex.Pattern.compile(
                    "(-?)([\\p{L}]+:)?(\"[^\"]+\"|[^\\s|]+)|\\|");

    /** Provider category; a blank title falls back to a default label. */
    public static final class Category {
        public final String type;
        public final String id;
        public final String title;

        public Category(@NonNull String type, @NonNull String id, @Nullable String title) {
            this.type = type;
            this.id = id;
            this.title = title == null || title.trim().isEmpty()
                    ? "Sans catégorie" : title;
        }
    }

    public final List<Category> categories;
    public final List<Category> displayCategories;
    private final Map<String, List<CinemaItem>> byType = new HashMap<>();
    private final Map<String, List<CinemaItem>> byCategory = new HashMap<>();
    private final Map<String, CinemaItem> byKey = new HashMap<>();
    private final Map<String, String> categoryNames = new HashMap<>();
    private final Map<String, List<String>> additionalCategories = new HashMap<>();
    private final List<String> orderedCategories;
    private List<SearchEntry> searchIndex;

    public CinemaCatalog(@NonNull List<CinemaItem> rawItems,
                          @NonNull List<Category> rawCategories) {
        categories = Collections.unmodifiableList(new ArrayList<>(rawCategories));
        Map<String, Integer> order = new LinkedHashMap<>();
        List<Category> visibleCategories = new ArrayList<>();
        for (Category category : rawCategories) {
            String key = category.type + ":" + category.id;
            if (order.putIfAbsent(key, order.size()) != null
                    || !isProviderCategory(category.id, category.title)) continue;
            categoryNames.put(key, category.title);
            visibleCategories.add(category);
        }
        for (CinemaItem item : rawItems) {
            if (item.id.trim().isEmpty()) continue;
            String key = item.type + ":" + item.category;
            byCategory.computeIfAbsent(key, ignored -> new ArrayList<>()).add(item);
            if (!order.containsKey(key)) order.put(key, order.size());
        }
        // Drop entries repeating the same key, title and year within one category.
        for (Map.Entry<String, List<CinemaItem>> rows : byCategory.entrySet()) {
            java.util.Set<String> seen = new HashSet<>();
            rows.getValue().removeIf(item -> !seen.add(item.key()
                    + "\u0000" + item.title + "\u0000" + item.year));
        }
        displayCategories = Collections.unmodifiableList(visibleCategories);
        orderedCategories = new ArrayList<>(order.keySet());
        orderedCategories.removeIf(key -> !byCategory.containsKey(key));
        for (String categoryKey : orderedCategories) {
            for (CinemaItem item : byCategory.get(categoryKey)) {
                String key = item.key();
                CinemaItem already = byKey.putIfAbsent(key, item);
                if (already == null) {
                    byType.computeIfAbsent(item.type, ignored -> new ArrayList<>()).add(item);
                } else {
                    List<String> extra = additionalCategories.computeIfAbsent(key,
                            ignored -> new ArrayList<>());
                    if ((isVod(item.type) || "LIVE".equals(item.type))
                            && !Objects.equals(already.category, item.category)
                            && !extra.contains(item.category)) {
                        extra.add(item.category);
                    }
                }
            }
        }
    }

    /**
     * False for blank ids and for the unassigned fallback categories that carry
     * one of the generic "sans bouquet" titles.
     */
    public static boolean isProviderCategory(@Nullable String id, @Nullable String title) {
        if (title != null) title = title.trim();
        if (id == null || id.trim().isEmpty()) return false;
        if (!id.startsWith("__lf_unassigned__")) return true;
        if (!id.matches("__lf_unassigned___*")) return true;
        return !("Films sans bouquet".equals(title)
                || "Chaînes sans bouquet".equals(title)
                || "Séries sans bouquet".equals(title)
                || "Sans bouquet".equals(title));
    }

    /** Visible provider categories for the selected movie, in catalogue order. */
    @NonNull
    public List<String> filmCategories(@NonNull CinemaItem item) {
        if (!"MOVIE".equals(item.type)) return Collections.emptyList();
        return assignedCategories(item);
    }

    /** Visible provider bouquets for this exact item, in catalogue order. */
    @NonNull
    public List<String> assignedCategories(@NonNull CinemaItem item) { return providerBouquets(item); }

    /** Visible source bouquets for one title, primary category first. */
    @NonNull
    public List<String> providerBouquets(@NonNull CinemaItem item) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        CinemaItem primary = byKey.get(item.key());
        if (primary == null) return Collections.emptyList();
        String root = item.type + ":";
        String name = categoryNames.get(root + primary.category);
        if (name != null) out.add(name);
        for (String category : additionalCategories.getOrDefault(item.key(),
                Collections.emptyList())) {
            name = categoryNames.get(root + category);
            if (name != null) out.add(name);
        }
        return new ArrayList<>(out);
    }

    /** Whether the catalogue holds an item with this key. */
    public boolean homeKey(@NonNull String key) { return byKey.containsKey(key); }

    /** Deduplicated items of one type. */
    @NonNull
    public List<CinemaItem> homeItems(@NonNull String type) { return items(type); }

    /** Builds the normalised search text once so later searches reuse it. */
    public void prepareSearchIndex() { searchEntries(); }

    @NonNull
    private synchronized List<SearchEntry> searchEntries() {
        if (searchIndex != null) return searchIndex;
        Map<String, SearchEntry> unified = new HashMap<>();
        List<SearchEntry> out = new ArrayList<>(byKey.size());
        for (String key : orderedCategories) {
            String categoryText = normalize(categoryNames.getOrDefault(key, ""));
            for (CinemaItem item : byCategory.get(key)) {
                // Stop as soon as the building thread is interrupted.
                if (Thread.currentThread().isInterrupted()) return Collections.emptyList();
                String title = normalize(item.year == null ? item.title
                        : item.title + " " + item.year);
                String identity = item.key();
                if (!additionalCategories.containsKey(identity)) {
                    out.add(new SearchEntry(item, title, categoryText));
                    continue;
                }
                SearchEntry existing = unified.get(identity);
                if (existing == null) {
                    existing = new SearchEntry(item, title, categoryText);
                    unified.put(identity, existing);
                    out.add(existing);
                } else {
                    existing.addText(title, categoryText);
                }
            }
        }
        // Commit only the complete scan so interrupted work cannot poison reuse.
        searchIndex = out;
        return out;
    }

    private static boolean isVod(String type) {
        return "MOVIE".equals(type) || "SERIES".equals(type);
    }

    /**
     * Searches the catalogue, optionally restricted to one type and to a set of
     * item keys. Separate words must all match; text between quotes is one
     * phrase. A single typo is tolerated only as a fallback when nothing matched.
     */
    @NonNull
    public List<CinemaItem> search(@Nullable String query, @Nullable String type,
                                   @Nullable Set<String> categoryKeys) {
        if (query == null || normalize(query).isEmpty()) return Collections.emptyList();
        List<List<Condition>> disjunction = compile(query);
        List<CinemaItem> out = new ArrayList<>();
        for (SearchEntry entry : searchEntries()) {
            if (Thread.currentThread().isInterrupted()) return Collections.emptyList();
            if (type != null && !type.equals(entry.item.type)) continue;
            if (categoryKeys != null && !categoryKeys.contains(entry.item.key())) continue;
            for (List<Condition> branch : disjunction) {
                if (entry.accept(branch)) {
                    out.add(entry.item);
                    break;
                }
            }
        }
        if (out.isEmpty() && query.length() <= 60
                && query.matches("[\\p{L}\\p{N} '’\\-]+") && !query.startsWith("-")) {
            String needle = normalize(query);
            if (needle.length() >= 4) {
                for (SearchEntry entry : searchEntries()) {
                    if (Thread.currentThread().isInterrupted()) return Collections.emptyList();
                    if (type != null && !type.equals(entry.item.type)) continue;
                    if (categoryKeys != null && !categoryKeys.contains(entry.item.key())) continue;
                    if (closeTitle(needle, entry.text)) out.add(entry.item);
                    if (out.size() >= 80) break;
                }
            }
        }
        return out;
    }

    private interface Condition { boolean matches(SearchEntry entry); }

    private static final class SearchEntry {
        final CinemaItem item;
        final String text;
        final String category;
        private List<SearchEntry> alternateTexts;
        SearchEntry(CinemaItem item, String text, String category) {
            this.item = item;
            this.text = text;
            this.category = category;
        }
        void addText(String alternateText, String alternateCategory) {
            if (text.equals(alternateText) && category.equals(alternateCategory)) return;
            if (alternateTexts == null) alternateTexts = new ArrayList<>();
            for (SearchEntry existing : alternateTexts)
                if (existing.text.equals(alternateText)
                        && existing.category.equals(alternateCategory)) return;
            alternateTexts.add(new SearchEntry(item, alternateText, alternateCategory));
        }
        boolean matches(String[] needles) {
            if (matchesMembership(needles)) return true;
            if (alternateTexts != null) {
                for (SearchEntry alternate : alternateTexts)
                    if (alternate.matchesMembership(needles)) return true;
            }
            return false;
        }
        boolean accept(List<Condition> conditions) {
            if (acceptOne(conditions)) return true;
            if (alternateTexts != null) {
                for (SearchEntry alternate : alternateTexts)
                    if (alternate.acceptOne(conditions)) return true;
            }
            return false;
        }
        private boolean acceptOne(List<Condition> conditions) {
            for (Condition condition : conditions) {
                if (!condition.matches(this)) return false;
            }
            return true;
        }
        private boolean matchesMembership(String[] needles) {
            for (String needle : needles)
                if (!text.contains(needle) && !category.contains(needle)) return false;
            return true;
        }
    }

    @NonNull
    private static List<List<Condition>> compile(@NonNull String raw) {
        List<List<Condition>> out = new ArrayList<>();
        List<Condition> branch = new ArrayList<>();
        java.util.regex.Matcher matcher = TOKENS.matcher(raw);
        while (matcher.find()) {
            if ("|".equals(matcher.group())) {
                if (!branch.isEmpty()) {
                    out.add(branch);
                    branch = new ArrayList<>();
                }
                continue;
            }
            boolean negated = "-".equals(matcher.group(1));
            String operator = normalize(matcher.group(2));
            String original = matcher.group(3);
            String value = normalize(original);
            if (value.isEmpty()) continue;
            boolean prefix = original.startsWith("^");
            boolean suffix = original.endsWith("$");
            boolean phrase = original.startsWith("\"") && original.endsWith("\"");
            Condition condition;
            switch (operator) {
                case "type":
                    condition = entry -> normalize(entry.item.kind()).equals(value)
                            || ("direct".equals(value) && "LIVE".equals(entry.item.type))
                            || value.equalsIgnoreCase(entry.item.type);
                    break;
                case "id":
                    condition = entry -> original.equalsIgnoreCase(entry.item.id);
                    break;
                case "bouquet":
                    condition = entry -> entry.category.contains(value);
                    break;
                case "avant":
                    condition = entry -> year(entry.item) >= 0 && year(entry.item) < year(original);
                    break;
                case "depuis":
                    condition = entry -> year(entry.item) >= 0 && year(original) >= 0
                            && year(entry.item) >= year(original);
                    break;
                case "annee": {
                    int dots = original.indexOf("..");
                    int from = year(dots < 0 ? original : original.substring(0, dots));
                    int to = year(dots < 0 ? original : original.substring(dots + 2));
                    condition = entry -> "absente".equals(value)
                            ? year(entry.item) < 0
                            : from >= 0 && year(entry.item) >= from && year(entry.item) <= to;
                    break;
                }
                case "titre":
                    condition = entry -> entry.text.contains(value)
                            && normalize(entry.item.title).contains(value);
                    break;
                default:
                    if (prefix) condition = entry -> normalize(entry.item.title).startsWith(value);
                    else if (suffix) condition = entry -> normalize(entry.item.title).endsWith(value);
                    else if (phrase) condition = entry -> entry.text.contains(value)
                            || entry.category.contains(value);
                    else {
                        String[] needles = normalize(operator + " " + value).split(" ");
                        condition = entry -> entry.matchesMembership(needles);
                    }
                    break;
            }
            if (negated) {
                Condition included = condition;
                condition = entry -> !included.matches(entry);
            }
            branch.add(condition);
        }
        if (!branch.isEmpty()) out.add(branch);
        return out;
    }

    private static int year(CinemaItem item) {
        return year(item.year);
    }

    private static int year(String text) {
        if (text == null || text.length() != 4) return -1;
        int y = 0;
        for (int i = 0; i < 4; i++) {
            char c = text.charAt(i);
            if (c < '0' || c > '9') return -1;
            y = (y * 10) + c - '0';
        }
        return y;
    }

    private static boolean closeTitle(String needle, String haystack) {
        for (int start = 0; start < haystack.length(); start++) {
            if (start > 0 && haystack.charAt(start - 1) != ' ') continue;
            int i = 0;
            int j = start;
            int edits = 0;
            while (i < needle.length() && j < haystack.length()) {
                if (needle.charAt(i) == haystack.charAt(j)) {
                    i++;
                    j++;
                    continue;
                }
                if (++edits > 1) break;
                if (i + 1 < needle.length() && j + 1 < haystack.length()
                        && needle.charAt(i + 1) == haystack.charAt(j)
                        && needle.charAt(i) == haystack.charAt(j + 1)) {
                    i += 2;
                    j += 2;
                } else if (i + 1 < needle.length() && needle.charAt(i + 1) == haystack.charAt(j)) {
                    i++;
                } else if (j + 1 < haystack.length() && needle.charAt(i) == haystack.charAt(j + 1)) {
                    j++;
                } else {
                    i++;
                    j++;
                }
            }
            if (needle.length() + edits - i <= 1) {
                if (j == haystack.length() || haystack.charAt(j) == ' ') return true;
                // Without edits, a single extra character at the very end is accepted.
                if (edits == 0 && j + 1 == haystack.length()) return true;
            }
        }
        return false;
    }

    @NonNull
    private static String normalize(@Nullable String text) {
        String decomposed = java.text.Normalizer.normalize(text == null ? "" : text,
                java.text.Normalizer.Form.NFKD);
        String stripped = MARKS.matcher(decomposed).replaceAll("")
                .toLowerCase(java.util.Locale.ROOT);
        stripped = fr.dalroza.tv.data.remote.AtelierChecks.ligatures(stripped);
        return SEPARATORS.matcher(stripped).replaceAll(" ").trim();
    }

    public List<CinemaItem> items(String type) {
        return byType.getOrDefault(type, Collections.emptyList());
    }

    public List<CinemaItem> items(Category category) {
        return byCategory.getOrDefault(category.type + ":" + category.id, Collections.emptyList());
    }

    public List<CinemaItem> favorites(java.util.Set<String> keys) {
        List<String> sorted = new ArrayList<>(keys);
        Collections.sort(sorted);
        List<CinemaItem> out = new ArrayList<>();
        for (String key : sorted) {
            CinemaItem item = byKey.get(key);
            if (item != null) out.add(item);
        }
        return out;
    }

    /** A copy of at most the first 24 items. */
    public static List<CinemaItem> preview(List<CinemaItem> source) {
        return new ArrayList<>(source.subList(0, Math.min(source.size(), 24)));
    }

    @Nullable
    public CinemaItem find(String key) { return byKey.get(key); }

    public int size() { return byKey.size(); }
}
