/*
 * Sorts movies and series into six fixed home-page families, each family being one bit of an int
 * mask whose bit position is its index into LABELS. build walks the catalog once, taking the
 * provider genre when one exists for the item key and the catalog mask otherwise, and adds the
 * item to every family whose bit is set. genreMask turns free text into such a mask by normalizing
 * it and matching whole words. The resulting index is immutable and is read through items and
 * labelsFor.
 */
package fr.dalroza.tv.ui.portal.cinema;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Index mémoire des six familles de la page d'accueil, dans l'ordre des libellés.
 * Les genres fournis sont prioritaires ; le masque du catalogue ne sert que de secours.
 */
public final class HomeGenreIndex {
    /** Libellés finaux visibles dans l'interface. */
    public static final String[] LABELS = {
            "Action et aventure",
            "Comédies",
            "Suspense et horreur",
            "Science-fiction et fantastique",
            "Drames et romance",
            "Animation et anime"
    };
    private static final int GROUP_COUNT = LABELS.length;

    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    private static final Pattern SEPARATORS = Pattern.compile("[^\\p{L}\\p{N}]+");
    /**
     * Shared result returned for a null catalog or when no item got a positive mask.
     */
    public static final HomeGenreIndex EMPTY = new HomeGenreIndex(emptyGroups(),
            Collections.emptyMap());

    private final List<List<CinemaItem>> groups;
    /**
     * Maps each item key to its positive family mask; its size is the number of classified items.
     */
    private final Map<String, Integer> maskByWork;

    private HomeGenreIndex(List<List<CinemaItem>> groups,
            Map<String, Integer> maskByWork) {
        List<List<CinemaItem>> readOnlyGroups = new ArrayList<>(GROUP_COUNT);
        for (List<CinemaItem> group : groups) {
            readOnlyGroups.add(Collections.unmodifiableList(new ArrayList<>(group)));
        }
        this.groups = Collections.unmodifiableList(readOnlyGroups);
        // Wraps the map without copying it, so this relies on build handing over a map it no
        // longer touches.
        this.maskByWork = Collections.unmodifiableMap(maskByWork);
    }

    /** Construit l'index depuis le catalogue et la carte clé média -> genre fourni. */
    public static HomeGenreIndex build(CinemaCatalog catalog,
            Map<String, String> providerGenres) {
        if (catalog == null) return EMPTY;
        List<List<CinemaItem>> groups = emptyGroups();
        Map<String, Integer> masksByGenre = new HashMap<>();
        Map<String, Integer> masksByWork = new HashMap<>();
        String[] types = {"MOVIE", "SERIES"};
        for (String type : types) {
            for (CinemaItem item : catalog.items(type)) {
                String genre = providerGenres == null ? null : providerGenres.get(item.key());
                // A provider genre wins over catalogGenreMask even when it classifies to 0, in
                // which case the item is skipped. Masks are cached per distinct genre string, so
                // each text is classified only once.
                int mask = genre == null ? item.catalogGenreMask
                        : masksByGenre.computeIfAbsent(genre, HomeGenreIndex::genreMask);
                // Zero and negative masks are left out of both the families and maskByWork.
                if (mask <= 0) continue;
                masksByWork.put(item.key(), mask);
                for (int group = 0; group < GROUP_COUNT; group++) {
                    // An item with several bits lands in several families. Within a family, movies
                    // come before series, each in catalog order. Bits above the sixth are kept in
                    // the map but never assign a family.
                    if ((mask & (1 << group)) != 0) groups.get(group).add(item);
                }
            }
        }
        return masksByWork.isEmpty() ? EMPTY : new HomeGenreIndex(groups, masksByWork);
    }

    public List<CinemaItem> items(int group) {
        return group < 0 || group >= GROUP_COUNT
                ? Collections.emptyList() : groups.get(group);
    }

    public int classifiedCount() {
        return maskByWork.size();
    }

    public List<String> labelsFor(CinemaItem item) {
        int mask = maskByWork.getOrDefault(item.key(), 0);
        if (mask == 0) return Collections.emptyList();
        List<String> labels = new ArrayList<>(GROUP_COUNT);
        for (int group = 0; group < GROUP_COUNT; group++) {
            if ((mask & (1 << group)) != 0) labels.add(LABELS[group]);
        }
        return labels;
    }

    private static List<List<CinemaItem>> emptyGroups() {
        List<List<CinemaItem>> groups = new ArrayList<>(GROUP_COUNT);
        for (int i = 0; i < GROUP_COUNT; i++) groups.add(new ArrayList<>());
        return groups;
    }

    /** Classe un genre libre en masque de familles. */
    public static int genreMask(String rawGenre) {
        if (rawGenre == null || rawGenre.trim().isEmpty()) return 0;
        // Padding with spaces lets hasToken match whole words only. After normalizing, "Comédie
        // dramatique" becomes " comedie dramatique ", which matches comedie for mask 2, while
        // dramatique matches no drama token.
        String genre = " " + normalize(rawGenre) + " ";
        int mask = 0;
        if (hasToken(genre, "action", "actions", "aventure", "aventures",
                "adventure", "adventures")) mask |= 1;
        if (hasToken(genre, "comedie", "comedies", "comedy", "humour",
                "humor", "sitcom", "sitcoms")) mask |= 2;
        if (hasToken(genre, "suspense", "thriller", "thrillers", "horreur",
                "horror", "epouvante", "crime", "crimes", "policier",
                "policiers", "policiere", "policieres", "mystere", "mysteres",
                "mystery", "mysteries", "detective", "detectives")) mask |= 4;
        // Science fiction is also checked as a phrase, because normalization splits
        // "Science-Fiction" into two words. For example, "Sci-Fi & Fantastique" yields " sci fi
        // fantastique " and mask 8.
        if (hasToken(genre, "scifi", "sf", "sciencefiction", "fantastique",
                "fantastiques", "fantasy") || genre.contains(" science fiction ")
                || genre.contains(" sci fi ")) mask |= 8;
        if (hasToken(genre, "drame", "drames", "drama", "dramas", "romance",
                "romances", "romantique", "romantiques", "romantic")) mask |= 16;
        if (hasToken(genre, "animation", "animations", "anime", "animes",
                "animated", "cartoon", "cartoons")) mask |= 32;
        return mask;
    }

    private static boolean hasToken(String normalized, String... tokens) {
        for (String token : tokens) {
            if (normalized.contains(" " + token + " ")) return true;
        }
        return false;
    }

    private static String normalize(String raw) {
        String text = Normalizer.normalize(raw == null ? "" : raw, Normalizer.Form.NFD);
        // NFD splits accented letters into a base letter plus combining marks, which MARKS then
        // removes, so é compares as e. Lowercasing with the root locale avoids locale-specific
        // case rules.
        text = MARKS.matcher(text).replaceAll("").toLowerCase(Locale.ROOT);
        // Any run of characters that are neither letters nor digits becomes a single space.
        return SEPARATORS.matcher(text).replaceAll(" ").trim();
    }

    /** Vide est compatible ; deux masques non vides doivent se croiser, sinon -1. */
    public static int reconcileMasks(int first, int second) {
        // Negative inputs count as already conflicting. For example, 1 and 3 share the value 1 and
        // give 3; 0 and 4 give 4; 1 and 2 share nothing and give -1.
        if (first < 0 || second < 0) return -1;
        if (first == 0 || second == 0 || (first & second) != 0) {
            return first | second;
        }
        return -1;
    }
}
