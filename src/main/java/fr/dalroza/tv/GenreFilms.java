/*
 * Sorts catalog films into the 18 genres of LABELS and into a French-dubbed (VF) or
 * French-subtitled (VOSTFR) version, working on normalized text. norm folds accents, case and
 * punctuation, and every matcher here expects its output. genres turns bouquet or catalog genre
 * text into a bit mask in which bit i stands for LABELS[i]. language reads version markers from
 * the title, then from the provider bouquets, and key builds the "year|title" key used to look up
 * joined Info records. build applies these to each film and collects Entry objects into Results,
 * which keeps per-genre counts and returns filtered, ranked lists through ordered.
 */
package fr.dalroza.tv;

import fr.dalroza.tv.ui.portal.cinema.CinemaCatalog;
import fr.dalroza.tv.ui.portal.cinema.CinemaItem;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Classement des films par genre et par version (VF / VOSTFR), à partir du
 * texte des bouquets, des genres du catalogue et des informations jointes.
 */
public final class GenreFilms {
    /**
     * Label that labels returns when an entry has no genre bit set.
     */
    final static String UNKNOWN = "Genre à préciser";

    /** les 18 genres affichés, dans l'ordre des bits du masque */
    static final String[] LABELS = {
        "Action et aventure", "Animation", "Biographie", "Comédie",
        "Documentaire", "Drame", "Enfants et famille", "Fantastique",
        "Guerre", "Histoire", "Horreur", "Musique", "Policier",
        "Romance", "Science-fiction", "Sport", "Thriller", "Western"
    };
    /** libellé anglais de chaque genre, même ordre que LABELS */
    static final String[] CM = {
        "Action", "Animation", "Biography", "Comedy", "Documentary", "Drama",
        "Family", "Fantasy", "War", "History", "Horror", "", "Crime",
        "Romance", "Sci-Fi", "Sport", "Thriller", "Western"
    };
    /** identifiant associé à chaque genre ; 0 = aucun */
    static final int[] FR = {
        0x1131, 0x1132, 0, 0x1134, 0x1135, 0x1136, 0x113A, 0x113D,
        0,      0,      0x1138, 0, 0, 0x113C, 0x113D, 0x1141, 0x1140, 0x1142
    };

    /**
     * After NFD decomposition, accented letters become a base letter plus combining marks, so
     * removing the marks turns "é" into "e".
     */
    static final Pattern MARKS = Pattern.compile("\\p{M}+");
    static final Pattern OTHER = Pattern.compile("[^\\p{L}\\p{N}]+");
    static final Pattern SPACE = Pattern.compile(" +");
    static final Pattern PREFIX = Pattern.compile("^fr ");
    /**
     * Matches a standalone four-digit year from 1880 to 2099 that is not part of a longer run of
     * digits.
     */
    static final Pattern YEAR = Pattern.compile("(?<![0-9])(?:18[89]|19[0-9]|20[0-9])[0-9](?![0-9])");
    static final Pattern VF = Pattern.compile("\\b(?:vf|vfq|vff|vfi|vf2|truefrench|french|version francaise|audio fr|dub fr|vf fr)\\b");
    static final Pattern ST = Pattern.compile("\\b(?:vostfr|vostf|vost fr|vo st fr|vo stfr|vost french|vo sous titree? en francais)\\b");
    static final Pattern FOREIGN = Pattern.compile("\\b(?:vo|vost|vost[a-z]+|multi|english|espagnol|arabic|original|anglais|italian|deutsch|german|spanish|eng|italien|allemand|arabe|subbed|sub fr|sous titres|subtitles|sans vf|non vf)\\b");
    /**
     * Matches "french" used as a tag: a leading "french:", "french|" or "french-", a bracketed
     * "french", or a final word. It is case-insensitive because it runs on the raw title.
     */
    static final Pattern FRENCH_TAG = Pattern.compile("(?iu)(?:^french\\s*[:|\\-]|[\\[({|]\\s*french\\s*[\\])}|]|\\bfrench$)");
    /**
     * Version and quality markers that are stripped from titles before genre lookup and key
     * building, so "alien 1080p vf" keeps only "alien".
     */
    static final Pattern TAG = Pattern.compile("\\b(?:vf|vff|vfi|vfq|vf2|truefrench|version francaise|audio fr|dub fr|vostfr|vostf|vost fr|vo st fr|vo stfr|vost french|vo sous titree? en francais|multi|fhd|hd|sd|hdlight|720p|1080p|2160p|4k|uhd|hdr10?|hevc|hdr|x26[45]|h 26[45]|blu ray|bluray|web dl|webrip)\\b");
    static final Pattern SPLIT = Pattern.compile("[,;|/·]+");

    /** mots normalisés reconnus pour chaque genre, même ordre que LABELS */
    static final String[][] ALIASES = {
        {"action", "actions", "aventure", "aventures", "adventure", "adventures", "action et aventure", "action aventure", "action and adventure"},
        {"animation", "anime", "dessins animes", "dessin anime", "cartoon", "animes"},
        {"biographie", "biography", "biopic", "biographique"},
        {"comedie", "comedies", "humour", "comedy", "humor", "comedia"},
        {"documentaire", "documentaires", "documentary", "documentaries"},
        {"drame", "drames", "drama", "dramatic", "dramas"},
        {"jeunesse", "enfant", "enfants", "kids", "famille", "family", "enfants et famille", "kids family", "familial"},
        {"fantastique", "fantasy", "fantasy films", "fantastiques"},
        {"guerre", "war"},
        {"histoire", "historique", "historiques", "history"},
        {"horreur", "horror", "epouvante", "epouvante horreur"},
        {"musical", "music", "musique", "concert", "musicals", "comedie musicale"},
        {"crime", "policier", "polar", "policiers", "polars", "mystery", "mystere", "criminel"},
        {"romance", "romantic", "romantique", "romances", "amour"},
        {"science fiction", "sciencefiction", "sci fi", "scifi", "sf"},
        {"sport", "sports"},
        {"suspense", "thriller", "thrillers"},
        {"western", "westerns"}
    };
    /**
     * Maps each normalized alias to the single bit of its genre; the static block fills it once.
     */
    static final Map<String, Integer> byWord = new HashMap<>();

    static {
        // Alias row i gives 1 << i, so "polar" maps to 1 << 12 = 4096, the bit of "Policier".
        for (int i = 0; i < ALIASES.length; i++)
            for (String w : ALIASES[i]) byWord.put(w, 1 << i);
    }

    /**
     * Example: "Comédie-Dramatique " is decomposed, lowercased and stripped of marks to give
     * "comedie-dramatique". Each run of characters that are not letters or digits then becomes one
     * space, giving "comedie dramatique". Null gives "".
     */
    static String norm(String s) {
        if (s == null) return "";
        return OTHER.matcher(MARKS.matcher(Normalizer.normalize(s, Normalizer.Form.NFD)
                .toLowerCase(Locale.ROOT).replace("œ", "oe")).replaceAll("")).replaceAll(" ").trim();
    }
    /** Genres d'un texte de bouquet : séparateurs, alias, sinon mots restants. */
    static int genres(String text) {
        int mask = 0;
        if (text == null || text.isEmpty()) return 0;
        // Each separated part is matched on its own, so "Drame / Thriller" sets bits 5 and 16 and
        // gives 0x10020.
        for (String part : SPLIT.split(text)) {
            String s = norm(part);
            // Combined labels set two bits: 0x4080 is bit 14 (Science-fiction) plus bit 7
            // (Fantastique).
            if (s.equals("science fiction et fantasy") || s.equals("sci fi fantasy")) {
                mask |= 0x4080; continue;
            }
            // 0x2008 is Romance (bit 13) plus Comédie (bit 3); 0x0028 on the next line is Drame
            // (bit 5) plus Comédie.
            if (s.equals("comedie romantique")) { mask |= 0x2008; continue; }
            if (s.equals("comedie dramatique")) { mask |= 0x0028; continue; }
            // An exact alias match is tried before any stripping, so multi-word aliases such as
            // "comedie musicale" survive.
            Integer exact = byWord.get(s); if (exact != null) { mask |= exact; continue; }
            // sans les balises de version/qualité ni les mots de remplissage
            s = TAG.matcher(s).replaceAll(" ").replaceAll("\\b(?:films?|vod|cinema|fr|france|les|de|du|des|et|[0-9]+)\\b", " ").trim().replaceAll(" +", " ");
            Integer m = byWord.get(s); if (m != null) mask |= m;
        }
        // Parts that match nothing add no bit, and empty or null text gives 0, which callers treat
        // as "no genre found".
        return mask;
    }

    /**
     * Returns bit 1 for VF and bit 2 for VOSTFR, or 3 for both. The input must already be
     * normalized, because every pattern is lowercase and has no accents.
     */
    static int flags(String s) {
        // « sans VF » est une condition d’exclusion, pas une VF demandée.
        if (s.contains("sans vf") || s.contains("non vf") || s.contains("pas de vf")) return 0;
        boolean st = ST.matcher(s).find();
        // "vost french" also contains "french", which the VF pattern would match, so that phrase
        // counts only as VOSTFR.
        boolean vf = VF.matcher(s).find() && !s.contains("vost french");
        return (vf ? 1 : 0) | (st ? 2 : 0);
    }
    /** Version du film (1 = VF, 2 = VOSTFR) d'après le titre puis les bouquets ; 0 = exclu. */
    static int language(String title, List<String> bouquets) {
        String full = norm(title);
        // A "french" that is an ordinary word of the title rather than a tag is removed so that it
        // is not read as VF. "truefrench" is kept.
        if (full.contains("french") && !FRENCH_TAG.matcher(title).find() && !full.contains("truefrench"))
            full = full.replace("french", "").trim();
        // A marker in the title decides on its own and can return 3 here; only when the title has
        // none do foreign markers and bouquets count.
        int mask = flags(full); if (mask != 0) return mask;
        if (FOREIGN.matcher(full).find()) return 0;
        // Les bouquets complètent la version ; un bouquet mixte ou étranger exclut le film.
        for (String search : bouquets) {
            String source = norm(search);
            int raw = flags(source);
            // A bouquet marked both ways, or a bouquet with a foreign marker and no French one,
            // excludes the film at once.
            if (raw == 3 || (raw == 0 && FOREIGN.matcher(source).find())) return 0;
            mask |= raw;
        }
        // Bouquets are combined with OR. ["Films VF", "Cinéma"] gives 1 | 0 = 1, while one VF
        // bouquet and one VOSTFR bouquet give 3 and exclude the film. No marker anywhere gives 0,
        // which also excludes it.
        return mask == 3 ? 0 : mask;
    }
    static String version(int mask) { return mask == 1 ? "VF" : mask == 2 ? "VOSTFR" : mask == 3 ? "VF et VOSTFR" : ""; }
    /** Clé « année|titre » normalisée ; vide si l'année ou le titre manque. */
    static String key(String title, String year) {
        // Titles longer than 280 normalized characters give an empty key.
        String name = norm(FRENCH_TAG.matcher(title == null ? "" : title).replaceAll(" "));
        if (name.length() > 280) return "";
        name = PREFIX.matcher(SPACE.matcher(TAG.matcher(name).replaceAll(" ")).replaceAll(" ").trim()).replaceFirst("").trim();
        // The first year-like run in the year argument is taken as the reference year.
        Matcher m = YEAR.matcher(year == null ? "" : year);
        String byApi = m.find() ? m.group() : "";
        // A trailing year in the title is used when it agrees with the reference year or when
        // there is none. "Alien 1979" with "1979" or with "" gives "1979|alien". With "1980" the
        // suffix stays, giving "1980|alien 1979".
        if (name.length() > 5 && name.charAt(name.length() - 5) == ' '
                && YEAR.matcher(name.substring(name.length() - 4)).matches()
                && (byApi.isEmpty() || name.substring(name.length() - 4).equals(byApi))) {
            byApi = name.substring(name.length() - 4);
            name = name.substring(0, name.length() - 5).trim();
        }
        return !byApi.isEmpty() && !name.isEmpty() ? byApi + "|" + name : "";
    }

    /**
     * Data joined for one key from two kinds of source: provider 0 brings an id and positions, and
     * any other provider brings an id and a note.
     */
    static final class Info {
        /**
         * place is the default position and places holds positions per category id. clash is set
         * when a provider sends a second, different id, and build then ignores the whole Info.
         */
        int place, mask; float note; String apple = "", imdb = ""; boolean clash;
        final Map<Integer, Integer> places = new HashMap<>();
        void join(int provider, String id, int bit, int p, float n, int cat) {
            if (provider == 0) {
                if (!apple.isEmpty() && !apple.equals(id)) { clash = true; return; }
                // A negative cat sets the default position; otherwise the position is stored for
                // that category and replaces any earlier one.
                apple = id; if (cat < 0) place = p; else places.put(cat, p);
            }
            else { if (!imdb.isEmpty() && !imdb.equals(id)) { clash = true; return; } imdb = id; if (n > 0 && n <= 10) note = n; }
            // The genre bit is merged only for a join that was accepted, never for a clashing one.
            mask |= bit;
        }
    }
    static final class Entry {
        final CinemaItem film; final int lang, mask; final Info info;
        Entry(CinemaItem f, int l, int m, Info i){ film = f; lang = l; mask = m; info = i; }
        /**
         * Uses the position for this category, then the default position. An entry without Info
         * gets 0 and so counts as unranked.
         */
        int place(int category) { if (info == null) return 0; return category >= 0 && info.places.containsKey(category) ? info.places.get(category) : info.place; }
        float rating() { return info == null ? 0f : info.note; }
        /**
         * A negative genre matches every entry. Genre 18 (LABELS.length) matches only entries with
         * mask 0, the unclassified group, and other values test their own bit.
         */
        boolean has(int genre) { return genre < 0 || genre == LABELS.length && mask == 0 || genre < LABELS.length && (mask & (1 << genre)) != 0; }
    }
    static final class Results {
        final List<Entry> all = new ArrayList<>(); final Map<String, Entry> ids = new HashMap<>();
        /**
         * counts[i] counts entries per genre and the last slot counts unclassified ones; an entry
         * with several bits is counted in each.
         */
        final int[] counts = new int[LABELS.length + 1];
        /**
         * Filters by genre, by shared version bits (lang 3 passes both) and by mode. Mode 0 keeps
         * entries with a position, mode 1 keeps rated entries, and any other mode keeps all in
         * build order.
         */
        List<Entry> ordered(int genre, int mode, int lang) {
            List<Entry> out = new ArrayList<>();
            for (Entry e : all) if (e.has(genre) && (e.lang & lang) != 0 && (mode == 0 ? e.place(genre) > 0 : mode != 1 || e.rating() > 0f)) out.add(e);
            if (mode == 0) out.sort((a, b) -> {
                // Every entry that passes in mode 0 has Info, because place returns 0 without it.
                // Entries with a position for this exact genre come first, then positions run in
                // ascending order: A with genre position 3 precedes B with default position 1.
                int ma = genre >= 0 && a.info.places.containsKey(genre) ? 0 : 1, mb = genre >= 0 && b.info.places.containsKey(genre) ? 0 : 1;
                return ma == mb ? Integer.compare(a.place(genre), b.place(genre)) : Integer.compare(ma, mb);
            });
            // Highest rating first; List.sort is stable, so ties keep build order.
            if (mode == 1) out.sort((a, b) -> Float.compare(b.rating(), a.rating()));
            return out;
        }
    }

    static String labels(Entry entry) {
        StringBuilder out = new StringBuilder();
        // Genre names follow LABELS order, joined with " · ".
        for (int i = 0; i < LABELS.length; i++) if (entry.has(i)) {
            if (out.length() != 0) out.append(" · ");
            out.append(LABELS[i]);
        }
        return out.length() == 0 ? UNKNOWN : out.toString();
    }
    static Results build(CinemaCatalog catalog, List<CinemaItem> films, Map<String,String> bouquets, Map<String,Info> engine) {
        // Stores the genres result for each distinct text, shared between bouquet texts and
        // catalog genre strings.
        Results result = new Results(); Map<String,Integer> cache = new HashMap<>();
        for (CinemaItem item : films) {
            // Checked before every film so that an interrupted build stops with
            // CancellationException.
            if (Thread.currentThread().isInterrupted()) throw new CancellationException();
            // Non-films are skipped, and for a repeated key only the first item is kept.
            if (!"MOVIE".equals(item.type) || result.ids.containsKey(item.key())) continue;
            List<String> provider = catalog.providerBouquets(item); int lang = language(item.title, provider);
            // Films without a clear VF or VOSTFR version are dropped entirely and appear in no
            // count.
            if (lang == 0) continue;
            Info info = engine.get(key(item.title, item.year)); if (info != null && info.clash) info = null;
            // Genre sources in priority order: bouquet text, catalog genre text, Info.mask, then
            // GenreClassifier.work. Each is tried only when the previous one gave 0.
            String bouquet = bouquets.get(item.key()); int mask = bouquet == null ? 0 : cache.computeIfAbsent(bouquet, GenreFilms::genres);
            if (mask == 0 && !item.catalogGenres.isEmpty()) mask = cache.computeIfAbsent(item.catalogGenres, GenreFilms::genres);
            if (mask == 0 && item.catalogGenreMask >= 0 && info != null) mask = info.mask;
            // (1 << 18) - 1 = 0x3FFFF keeps only the 18 genre bits.
            if (mask == 0 && item.catalogGenreMask >= 0) mask = GenreClassifier.work(item) & ((1 << LABELS.length) - 1);
            Entry entry = new Entry(item, lang, mask, info); result.all.add(entry); result.ids.put(item.key(), entry);
            // Mask 0 goes to the unclassified slot; since has(i) is false for every i, it adds
            // nothing in the loop below.
            if (mask == 0) result.counts[LABELS.length]++;
            for (int i = 0; i < LABELS.length; i++) if (entry.has(i)) result.counts[i]++;
        }
        return result;
    }
}
