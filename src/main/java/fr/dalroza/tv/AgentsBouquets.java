/*
 * Assigns each catalog item a genre bitmask and a numeric source code, then turns that into a
 * label line. run takes every movie, series and live item through a fixed order of sources, and
 * the first non-zero mask wins. It then applies each bouquet's own genre mask. Finally it trains
 * one Agent per bouquet on the items already settled and lets that agent suggest a single genre
 * for the rest. Decisions live in the Report, keyed by item key, so Report.display only gives
 * results after run has filled it. Genres are int bits, and a bit's index is also the index passed
 * to label.
 */
package fr.dalroza.tv;

import fr.dalroza.tv.ui.portal.cinema.CinemaCatalog;
import fr.dalroza.tv.ui.portal.cinema.CinemaItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/**
 * Classe les éléments du catalogue par genre.
 *
 * Les genres certains viennent d'abord des genres enregistrés, puis de ceux du
 * catalogue, des informations externes et des répertoires de chaînes. Un agent
 * entraîné par bouquet propose ensuite un genre, à confirmer, pour le reste.
 */
public final class AgentsBouquets {

    /**
     * Labels for the bits after the GenreFilms.LABELS range: EXTRA[j] is bit
     * GenreFilms.LABELS.length + j.
     */
    static final String[] EXTRA = {
            "Information", "Culture", "Nature et découverte", "Cuisine",
            "Divertissement", "Généralistes", "Religion", "Technologie",
            "Cinéma et séries", "Radio", "Suspense, policier ou horreur",
            "Science-fiction ou fantastique", "Drame ou romance"
    };
    /**
     * Total number of genre bits. Masks are int values built with 1 << i, so every index below
     * SIZE must fit in the 32 bits of an int.
     */
    static final int SIZE = GenreFilms.LABELS.length + EXTRA.length;
    /**
     * Seed keywords: row i lists words that vote for bit i. They are normalized with
     * GenreFilms.norm before use, so they match tokens produced the same way. A word repeated in a
     * row is harmless, because it only sets the same bit again.
     */
    static final String[] PRIOR = {
            "action aventure explorateur mission aventures espion poursuite",
            "anime animation cartoon animés manga",
            "biographie biopic portrait destin autobiographie",
            "comédie comiques humour sitcom rire comedy blagues humoriste",
            "documentaires documentaire documentary reportage enquête reportage",
            "drame drama dramatique drames",
            "jeunesse enfant enfants family junior famille kids dessins animés",
            "fantastique fantasy magique dragon magie sorcier",
            "guerre bataille militaire soldat soldats",
            "histoire history historique empire archives",
            "horreur terrifiant monstre hanté horror épouvante",
            "musique clip clips concerts concerts music musical chansons rock jazz rap",
            "policier police meurtre détective crime enquête commissaire criminel",
            "romance romantique amour amoureux mariage",
            "science fiction extraterrestres galaxie spatial aliens futuriste interstellaire",
            "sports sport football ligue rugby tennis basket nba coupe match championnat cyclisme racing soccer hockey eurosport",
            "suspense thriller mystère disparition menace", "western cowboy cowboys shérif",
            "info infos information news actualite actualites journal breaking " +
                    "politique économie finance météo",
            "culture arts théâtre opera spectacle littérature musée",
            "nature planète faune animaux sauvage wildlife découverte voyage animaux",
            "cuisine cooking food recettes gastronomie chef pâtisserie",
            "divertissement entertainment téléréalité variétés jeux show",
            "généraliste généralistes généralistes",
            "religion religieux messe spiritualité gospel prière",
            "technologie numérique informatique tech gaming esports"
    };
    /**
     * Maps each seed word to the OR of every row it appears in. For example, enquête appears in
     * rows 4 and 12, so it maps to (1 << 4) | (1 << 12).
     */
    static final Map<String, Integer> initial = new HashMap<>();

    static {
        for (int i = 0; i < PRIOR.length; i++) {
            for (String t : GenreFilms.norm(PRIOR[i]).split(" ")) {
                initial.merge(t, 1 << i, (a, b) -> a | b);
            }
        }
    }

    /**
     * Maps a bit index to its display name, reading GenreFilms.LABELS first and then EXTRA; an
     * index at or above SIZE throws.
     */
    static String label(int i) {
        return i < GenreFilms.LABELS.length
                ? GenreFilms.LABELS[i] : EXTRA[i - GenreFilms.LABELS.length];
    }

    /**
     * Masque des genres nommés explicitement dans le texte, en plusieurs langues.
     */
    static int certain(String s) {
        // Starts from GenreFilms.genres and falls back to whole-string matching against EXTRA and
        // the English aliases only when that finds nothing.
        int mask = GenreFilms.genres(s);
        if (mask == 0 && s != null) {
            String key = GenreFilms.norm(s);
            for (int i = 0; i < EXTRA.length; i++) {
                // Both sides are compared in normalized form, so case and accent differences in
                // the whole string still match an EXTRA label.
                if (key.equals(GenreFilms.norm(EXTRA[i]))) mask |= 1 << (GenreFilms.LABELS.length + i);
            }
            if (Arrays.asList("news", "actualites", "info", "infos", "informations").contains(key)) {
                mask |= 1 << 18;
            }
            if (key.equals("entertainment")) {
                mask |= 1 << 22;
            }
        }
        // Part matching runs even when a mask was already found, so bits only add up. Strings of
        // 2048 characters or more skip it, which bounds the work on long text.
        if (s != null && s.length() < 2048) for (String part : GenreFilms.SPLIT.split(s)) {
            String k = GenreFilms.norm(part);
            // Each part is compared whole after normalization, so a term counts only as a full
            // separated item, never as a substring of a longer phrase.
            if (k.equals("دراما") || k.equals("dramma") || k.equals("drame") || k.equals("اوبرا صابونية")) mask |= 1 << 5;
            if (k.equals("كوميديا") || k.equals("commedia") || k.equals("komodie")) mask |= 1 << 3;
            if (k.equals("وثائقي") || k.equals("documentario")) mask |= 1 << 4;
            if (k.equals("جريمة") || k.equals("غموض") || k.equals("krimi")) mask |= 1 << 12;
            if (k.equals("حركة ومغامرة") || k.equals("مغامرة") || k.equals("اكشن")
                    || k.equals("azione") || k.equals("avventura")) mask |= 1 << 0;
            if (k.equals("عائلي") || k.equals("familie") || k.equals("famiglia") || k.equals("اطفال")) mask |= 1 << 6;
            if (k.equals("رعب")) mask |= 1 << 10;
            if (k.equals("اثارة") || k.equals("تشويق")) mask |= 1 << 16;
            if (k.equals("رومانسية") || k.equals("رومانسي")) mask |= 1 << 13;
            if (k.equals("رسوم متحركة") || k.equals("animacao") || k.equals("animazione")) mask |= 1 << 1;
            if (k.equals("حرب وسياسة")) mask |= 1 << 8;
            if (k.equals("واقع") || k.equals("حوار")) mask |= 1 << 22;
            if (k.equals("خيال علمي وفانتازيا") || k.equals("خيال علمي وفنتازيا")) mask |= 1 << 29;
            if (k.equals("action adventure") || k.equals("action et aventure")
                    || k.equals("action avontuur") || k.equals("accion y aventura")) mask |= 1 << 0;
            // This combined label sets two bits at once, so the result carries both genres.
            if (k.equals("sci fi fantasy") || k.equals("science fiction fantastique")) mask |= 1 << 7 | 1 << 14;
            if (k.equals("war politics") || k.equals("guerre politique")) mask |= 1 << 8;
            if (k.equals("soap") || k.equals("telenovela")) mask |= 1 << 5;
            if (k.equals("reality") || k.equals("tele realite") || k.equals("talk")) mask |= 1 << 22;
            if (k.equals("news") || k.equals("actualite")) mask |= 1 << 18;
            if (k.equals("familial") || k.equals("familia") || k.equals("familie")) mask |= 1 << 6;
            if (k.equals("misterio") || k.equals("mystere") || k.equals("mystery")) mask |= 1 << 12;
            if (k.equals("documental") || k.equals("dokumentarfilm")) mask |= 1 << 4;
            if (k.equals("comedia") || k.equals("komedie")) mask |= 1 << 3;
            if (k.equals("animacion")) mask |= 1 << 1;
            for (int j = 0; j < EXTRA.length; j++) {
                // Unlike the fallback above, this test uses the raw trimmed part with
                // case-insensitive equality, so accents must match the EXTRA label exactly.
                if (part.trim().equalsIgnoreCase(EXTRA[j])) mask |= 1 << (GenreFilms.LABELS.length + j);
            }
        }
        return mask;
    }

    /**
     * Stop words dropped by tokens. They must be written in normalized form, because they are
     * compared after GenreFilms.norm.
     */
    static final Set<String> ignore = new HashSet<>(Arrays.asList(
            "films", "film", "saison", "serie", "series", "episode", "avec",
            "dans", "pour", "tous", "cinema", "nouveau", "live", "direct",
            "cette", "mais", "quand", "pourquoi", "sont", "plus", "entre",
            "sous", "sans", "image", "from", "the", "this", "that", "channel",
            "french", "france", "english", "version", "vostfr", "multi",
            "deux", "tele", "television", "apres", "comme", "francais",
            "jour", "tout", "avant", "elle", "alors", "leur", "tres",
            "toute", "aussi", "fait", "bien"));

    /** Mots significatifs du titre et du début du synopsis, au plus 56. */
    static Set<String> tokens(CinemaItem it) {
        String plot = it.channelSynopsis == null ? "" : it.channelSynopsis;
        // A null synopsis counts as empty, and only its first 500 characters are read, which
        // bounds the cost per item.
        String info = it.title + " " + plot.substring(0, Math.min(plot.length(), 500));
        Set<String> out = new HashSet<>();
        for (String t : GenreFilms.norm(info).split(" ")) {
            // Keeps only words of 3 to 26 characters that start with a letter and are not stop
            // words, so numbers and short particles never become features.
            if (t.length() < 3 || t.length() > 26 || ignore.contains(t)
                    || !Character.isLetter(t.charAt(0))) continue;
            out.add(t);
            // Stops once 56 distinct words are collected, so later words of a long title and
            // synopsis are ignored.
            if (out.size() == 56) break;
        }
        return out;
    }

    /**
     * Per-item state: confirmed holds a settled genre mask, suggested an agent guess, origin the
     * source code that run gave to confirmed, and facet a prefix shown before the genres.
     */
    static final class Decision {
        boolean conflict;
        int origin;
        int suggested;
        String facet = "";
        int confirmed;

        Decision(int m) {confirmed = m;}

        /**
         * Origins 7, 8, 12 and 13 are the weaker or disputed sources set in run: a channel profile
         * that is neither bouquet-matched nor strong, a bouquet mask, a strong profile, and a
         * clash with external data. Masks from these sources are shown as to confirm and never
         * train an agent.
         */
        boolean indirect() {
            return origin == 7 || origin == 8 || origin == 12 || origin == 13;
        }

        /** Marque un conflit quand les genres enregistrés ou du catalogue ne recoupent pas les informations externes. */
        void compare(GenreFilms.Info info) {
            // Only saved or catalog genres (origins 2 and 3) are checked. When usable external
            // data shares no bit with them, the mask is kept, but origin becomes 13 so that
            // display flags the divergence.
            if ((origin == 2 || origin == 3) && info != null
                    && !info.clash && info.mask != 0 && (info.mask & confirmed) == 0) {
                origin = 13;
                conflict = true;
            }
        }

        boolean certified() {
            return confirmed != 0 && !indirect();
        }

        int category() {
            // Returns 0 for a certified decision, 2 when nothing is known, and 1 for anything in
            // between, such as an indirect mask or a suggestion.
            return certified() ? 0 : (confirmed == 0 && suggested == 0) ? 2 : 1;
        }

        void assign(int mask, int source) {
            // A zero mask changes nothing, so run can pass any source result straight in. Callers
            // guard with confirmed == 0 to keep the first source that answered.
            if (mask != 0) {
                confirmed = mask;
                origin = source;
            }
        }

        void suggest(int mask) {
            // Suggestions are kept only for unconfirmed, conflict-free items. Two different
            // guesses cancel out: suggest(1 << 3) followed by suggest(1 << 5) leaves suggested at
            // 0 and sets conflict, which blocks every later guess.
            if (confirmed != 0 || conflict || mask == 0) return;
            if (suggested != 0 && suggested != mask) {
                suggested = 0;
                conflict = true;
            } else {
                suggested = mask;
            }
        }
    }

    /**
     * count is the number of bouquets that got an agent. visited is the number of item visits in
     * the suggestion pass, so an item in two bouquets counts twice.
     */
    static final class Report {
        int count;
        int visited;
        final Map<String, Decision> items = new HashMap<>();

        String display(CinemaItem it) {
            Decision d = items.get(it.key());
            if (d == null) return "À classer";
            // Confirmed and suggested bits are shown as one union.
            int mask = d.confirmed | d.suggested;
            if (mask == 0) {
                return (d.facet.isEmpty() ? "" : d.facet + " · ") + "À classer";
            }
            List<String> names = new ArrayList<>();
            // Names follow bit order, so mask 0b1001 gives label(0) · label(3).
            for (int i = 0; i < SIZE; i++) {
                if ((mask & (1 << i)) != 0) {
                    names.add(label(i));
                }
            }
            // Origin 13 takes precedence over everything else. Otherwise only a certified mask
            // names its source through GenreClassifier.ORIGIN, so every origin used by run must be a
            // valid index into that array.
            String source = d.origin == 13
                    ? "  ·  Sources divergentes, à confirmer"
                    : (d.confirmed != 0 && !d.indirect()
                    ? "  ·  " + GenreClassifier.ORIGIN[d.origin]
                    : "  ·  À confirmer");
            return String.join(" · ", names) + source;
        }
    }

    /**
     * A token-count classifier for one bouquet: train records which genres the items containing
     * each word had, and predict scores genres from those counts, the seed words in initial and
     * the bouquet hint.
     */
    static final class Agent {
        /**
         * For each token, the number of trained items that carry each genre bit.
         */
        final Map<String, int[]> counts = new HashMap<>();
        /**
         * Number of trained items per genre, used to scale the coverage term in predict.
         */
        final int[] size = new int[SIZE];
        final String type;
        /**
         * Genre bits read from the bouquet title; each one starts predict at a score of 1.25.
         */
        final int hint;

        Agent(String t, int h) {type = t; hint = h;}

        void train(CinemaItem it, int m) {
            // Items without genres teach nothing. Training stops once the vocabulary holds 6500
            // tokens, though the last accepted item can push it past that by up to 55 new tokens.
            if (m == 0 || counts.size() >= 6500) return;
            for (int i = 0; i < SIZE; i++)
                if ((m & (1 << i)) != 0) size[i]++;
            for (String t : tokens(it)) {
                int[] row = counts.computeIfAbsent(t, k -> new int[SIZE]);
                for (int i = 0; i < SIZE; i++)
                    if ((m & (1 << i)) != 0) row[i]++;
            }
        }

        int predict(CinemaItem it) {
            double[] score = new double[SIZE];
            for (int i = 0; i < SIZE; i++)
                if ((hint & (1 << i)) != 0) score[i] = 1.25;
            for (String t : tokens(it)) {
                int ini = initial.getOrDefault(t, 0);
                int[] row = counts.get(t);
                // Words that are neither seeded nor seen in training add nothing.
                if (ini == 0 && row == null) continue;
                int total = 0;
                if (row != null) for (int c : row) total += c;
                for (int i = 0; i < SIZE; i++) {
                    // Each seed word adds a flat 1.7 to every bit it is listed under.
                    if ((ini & (1 << i)) != 0) score[i] += 1.7;
                    // A learned count only contributes from two occurrences on, so one-off words
                    // cannot move the score.
                    if (row != null && row[i] >= 2) {
                        double p = (row[i] + 0.5) / (total + 1.0);
                        double strength = Math.min(2.6, Math.log1p(row[i]) * 1.9);
                        double cover = row[i] * 0.2 / Math.max(1, size[i]);
                        // Worked example: row[i] = 4 out of total 5 and size[i] = 10 give p = 4.5
                        // / 6 = 0.75, strength = min(2.6, ln 5 × 1.9 ≈ 3.06) = 2.6 and cover =
                        // 0.08, which adds 0.75 × 2.6 × 0.88 ≈ 1.72.
                        score[i] += p * strength * (0.8 + cover);
                    }
                }
            }
            // Un seul genre, assez haut et assez détaché du second.
            int best = -1;
            // On a tie, the lower index stays best but second is raised to the same score, so a
            // tie at the top always yields no prediction.
            double max = 0, second = 0;
            for (int i = 0; i < SIZE; i++) {
                if (score[i] > max) {
                    second = max; max = score[i]; best = i;
                } else second = Math.max(second, score[i]);
            }
            // The winner needs at least 1.2 and a lead of 0.6. A single hint bit alone (1.25
            // against 0) passes, while two hint bits tie and return 0.
            return best >= 0 && max >= 1.2 && max - second >= 0.6 ? 1 << best : 0;
        }
    }

    /**
     * saved and web give each item's saved genres and its external info. cancel is polled about
     * every 256 items and once per bouquet, and a positive answer aborts with
     * CancellationException.
     */
    static Report run(CinemaCatalog cat, Map<String, String> saved, Map<String, GenreFilms.Info> web,
                      BooleanSupplier cancel) {
        Report out = new Report();
        // Caches certain() results per genre string; the cache is shared by saved and catalog
        // genres because the same strings repeat across many items.
        Map<String, Integer> certain = new HashMap<>();
        Map<String, List<CinemaItem>> bouquets = new LinkedHashMap<>();
        Map<String, String> titles = new HashMap<>();
        for (CinemaCatalog.Category c : cat.categories) {
            // Category keys take the form TYPE:id, matching the TYPE:category key built for each
            // item below.
            titles.put(c.type + ":" + c.id, c.title);
        }
        Map<String, String> regions = new HashMap<>();
        Map<String, String> directories = new HashMap<>();
        Map<String, Integer> bouquetMasks = new HashMap<>();
        for (Map.Entry<String, String> e : titles.entrySet()) {
            // Only live categories get a region and a directory prefix, but every category gets a
            // bouquet mask.
            boolean live = e.getKey().startsWith("LIVE:");
            if (live) {
                regions.put(e.getKey(), GenreClassifier.region(e.getValue()));
                directories.put(e.getKey(), GenreClassifier.prefix(GenreFilms.norm(e.getValue())));
            }
            bouquetMasks.put(e.getKey(), GenreClassifier.bouquet(e.getValue(), live));
        }
        int scanned = 0;
        for (String type : new String[]{"MOVIE", "SERIES", "LIVE"}) {
            for (CinemaItem it : cat.items(type)) {
                // Masking with 0xff polls cancel on the first item and then every 256th, which
                // keeps the check cheap; scanned keeps counting through the later passes.
                if ((scanned++ & 0xff) == 0 && cancel.getAsBoolean()) throw new CancellationException();
                String ck = type + ":" + it.category;
                Decision d = new Decision(0);
                d.facet = GenreClassifier.facet(it, regions.get(ck));
                boolean live = "LIVE".equals(type);
                String savedGenres = saved.get(it.key());
                // Saved genres come first and get origin 2; an empty saved string counts as
                // absent.
                if (savedGenres != null && !savedGenres.isEmpty()) {
                    d.assign(certain.computeIfAbsent(savedGenres, AgentsBouquets::certain), 2);
                }
                // Catalog genres (origin 3) are read only when nothing was saved and the catalog
                // mask is not negative. A negative mask also skips the external, work and
                // documentary steps and the bouquet pass.
                if (d.confirmed == 0 && !it.catalogGenres.isEmpty() && it.catalogGenreMask >= 0) {
                    d.assign(certain.computeIfAbsent(it.catalogGenres, AgentsBouquets::certain), 3);
                }
                if (!live && it.catalogGenreMask >= 0) {
                    // Series look up external info under a SERIES: prefix, and movies under the
                    // bare title-and-year key.
                    GenreFilms.Info w = web.get(("SERIES".equals(type) ? type + ":" : "")
                            + GenreFilms.key(it.title, it.year));
                    // compare runs before the external mask is applied, so it only reacts to a
                    // saved or catalog mask.
                    d.compare(w);
                    if (d.confirmed == 0 && w != null && !w.clash) {
                        d.assign(w.mask, 1);
                    }
                    if (d.confirmed == 0) {
                        d.assign(GenreClassifier.work(it), 4);
                    }
                    if (d.confirmed == 0) {
                        d.assign(GenreClassifier.broad(it.catalogGenreMask), 5);
                    }
                    // Falls back to 1 << 4 with origin 11 only when the bouquet's own mask is
                    // exactly that bit and the title passes GenreClassifier.documentary.
                    if (d.confirmed == 0
                            && bouquetMasks.getOrDefault(ck, 0) == 1 << 4
                            && GenreClassifier.documentary(it.title)) {
                        d.assign(1 << 4, 11);
                    }
                }
                if (live && d.confirmed == 0) {
                    String key = GenreFilms.norm(it.title);
                    // A bouquet whose mask is exactly 1 << 27 switches live lookups to
                    // GenreClassifier.radio with origin 9 and skips every other live step.
                    boolean defaultRadio = bouquetMasks.getOrDefault(ck, 0) == 1 << 27;
                    int exact = defaultRadio
                            ? GenreClassifier.radio(key)
                            : GenreClassifier.directory(key, directories.getOrDefault(ck, ""));
                    // For other bouquets, a failed exact directory lookup is retried with
                    // GenreClassifier.variant; after that, network and supported both assign origin 10.
                    if (!defaultRadio && exact == 0) {
                        exact = GenreClassifier.variant(key, directories.getOrDefault(ck, ""));
                    }
                    if (exact != 0) {
                        d.assign(exact, defaultRadio ? 9 : 6);
                    }
                    if (!defaultRadio && exact == 0) {
                        d.assign(GenreClassifier.network(key, directories.getOrDefault(ck, "")), 10);
                    }
                    if (!defaultRadio && d.confirmed == 0) {
                        d.assign(GenreClassifier.supported(key, titles.get(ck),
                                directories.getOrDefault(ck, "")), 10);
                    }
                    // Channel profiling is skipped for titles longer than 110 normalized
                    // characters.
                    if (!defaultRadio && d.confirmed == 0 && key.length() <= 110) {
                        int profile = GenreClassifier.channel(key);
                        // A profile is trusted (origin 11) only when it equals the bouquet mask
                        // and is neither 1 << 27 nor 1 << 23. Otherwise GenreClassifier.strong picks
                        // origin 12 or 7, and both are indirect.
                        boolean profileTrust = profile != 0
                                && profile == bouquetMasks.getOrDefault(ck, 0)
                                && profile != 1 << 27 && profile != 1 << 23;
                        d.assign(profile, profileTrust ? 11
                                : (GenreClassifier.strong(key, profile) ? 12 : 7));
                    }
                }
                out.items.put(it.key(), d);
                // Item categories with no catalog entry get an empty title, so they still form a
                // bouquet in the passes below.
                if (!titles.containsKey(ck)) {
                    titles.put(ck, "");
                }
            }
        }
        // Rebuilds each category from its key, splitting at the first colon so ids may themselves
        // contain colons, and keeps only categories with items. The order follows the HashMap
        // titles, not the catalog.
        for (Map.Entry<String, String> e : titles.entrySet()) {
            int cut = e.getKey().indexOf(':');
            CinemaCatalog.Category c = new CinemaCatalog.Category(
                    e.getKey().substring(0, cut), e.getKey().substring(cut + 1), e.getValue());
            List<CinemaItem> rows = cat.items(c);
            if (!rows.isEmpty()) {
                bouquets.put(e.getKey(), rows);
            }
        }
        for (Map.Entry<String, List<CinemaItem>> e : bouquets.entrySet()) {
            int mask = bouquetMasks.getOrDefault(e.getKey(), 0);
            // Bouquets without a genre mask are skipped. Radio bouquets (mask 1 << 27), conflicted
            // items and items with a negative catalog mask are never changed here.
            if (mask == 0) continue;
            for (CinemaItem it : e.getValue()) {
                Decision d = out.items.get(it.key());
                if (d == null || d.conflict || it.catalogGenreMask < 0
                        || mask == 1 << 27) continue;
                // An item that already holds one bouquet's mask and sits in another bouquet with a
                // different mask loses that mask and becomes a conflict, so no agent will suggest
                // for it. Masks from other sources are left alone.
                if (d.origin == 8 && d.confirmed != mask) {
                    d.origin = 0; d.confirmed = 0; d.conflict = true;
                } else if (d.confirmed == 0) {
                    d.assign(mask, 8);
                }
            }
        }
        for (Map.Entry<String, List<CinemaItem>> e : bouquets.entrySet()) {
            if (cancel.getAsBoolean()) throw new CancellationException();
            List<CinemaItem> rows = e.getValue();
            // rows is never empty here, since only non-empty lists were stored. The bits that
            // certain() finds in the bouquet title become the agent hint.
            Agent ag = new Agent(rows.get(0).type, certain(titles.get(e.getKey())));
            out.count++;
            for (CinemaItem it : rows) {
                if ((scanned++ & 0xff) == 0 && cancel.getAsBoolean()) throw new CancellationException();
                Decision d = out.items.get(it.key());
                // Only direct sources train the agent, so bouquet masks and weak profiles cannot
                // teach the words they were guessed from. Unconfirmed items are passed as well,
                // but train ignores a zero mask.
                if (d != null && !d.indirect()) {
                    ag.train(it, d.confirmed);
                }
            }
            for (CinemaItem it : rows) {
                if ((scanned++ & 0xff) == 0 && cancel.getAsBoolean()) throw new CancellationException();
                Decision d = out.items.get(it.key());
                if (d == null) continue;
                out.visited++;
                if (d.confirmed == 0) {
                    // An item in several bouquets is predicted by each bouquet's agent, and
                    // suggest turns disagreeing guesses into a conflict.
                    d.suggest(ag.predict(it));
                }
            }
        }
        return out;
    }
}
