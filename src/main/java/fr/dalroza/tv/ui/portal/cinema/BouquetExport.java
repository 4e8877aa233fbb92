/*
 * Builds one ZIP holding Catalogue.csv, Bouquets.csv, Episodes-enregistres.csv and Bilan.txt, in
 * that order, on a single stream. Each entry is opened, filled, flushed and closed before the next
 * one starts. The catalogue pass walks LIVE, MOVIE and SERIES items. That pass also fills the
 * series lookup used by the episode file and the live-channel counters printed in the summary, so
 * it must run first. Every CSV cell goes through ChannelAudit.cell, and each row checks for thread
 * interruption, so a cancelled export stops with InterruptedIOException.
 */
package fr.dalroza.tv.ui.portal.cinema;

import fr.dalroza.tv.data.local.dao.CatalogDao;
import fr.dalroza.tv.data.repository.EditorialCatalog;
import fr.dalroza.tv.data.repository.GenreLabels;
import fr.dalroza.tv.data.repository.ProviderMetadata;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Writes the catalogue export as a ZIP of CSV files and a summary text. */
public final class BouquetExport {
    // Only an explicit FR/FRANCE prefix, bracketed or followed by a separator,
    // counts as a French marker.
    private static final Pattern FR = Pattern.compile(
        "(?iu)^\\s*(?:\\[\\s*(?:FR|FRANCE)\\s*\\]|(?:FR|FRANCE)\\s*(?:[|‖:•/–—-]|$))");

    /** The French classification reflects source titles and provider bouquet names only. */
    private static boolean frenchLabel(String title, List<String> bouquets) {
        // The title is checked before the bouquets. "FR | Cinéma" and "FRANCE: Sport" match.
        // "Francophonie" and "Info FR" do not, because the prefix must open the string and be
        // bracketed or followed by a separator or by the end.
        if (FR.matcher(title).find()) return true;
        for (String bouquet : bouquets) if (FR.matcher(bouquet).find()) return true;
        return false;
    }

    /**
     * Writes one record with cells separated by semicolons and ending in CRLF. The interruption
     * check here lets a long export be cancelled between rows.
     */
    private static void row(Writer out, String... values) throws IOException {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) out.write(';');
            out.write(ChannelAudit.cell(values[i]));
        }
        out.write("\r\n");
    }

    /**
     * Starts the next ZIP entry and wraps the zip stream in a UTF-8 writer that first writes a
     * byte order mark. The writer is never closed, because closing it would close the zip. Callers
     * flush it before closeEntry instead.
     */
    private static Writer entry(ZipOutputStream zip, String name) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        Writer writer = new BufferedWriter(new OutputStreamWriter(
            zip, StandardCharsets.UTF_8));
        writer.write('\ufeff');
        return writer;
    }

    /**
     * Any type other than LIVE or MOVIE, including null, is labelled as a series.
     */
    private static String kind(String type) {
        if ("LIVE".equals(type)) return "Chaîne";
        if ("MOVIE".equals(type)) return "Film";
        return "Série";
    }

    /**
     * Same export with no editorial catalogue and an empty plots map, so the provider identifier
     * column is left out.
     */
    public static void write(OutputStream destination, CinemaCatalog catalog,
            Map<String,String> filmGenres, Map<String,ProviderMetadata> sheets,
            List<CatalogDao.ExportEpisode> episodes, String importStatus,
            String exportDate, String version) throws IOException {
        write(destination, catalog, filmGenres, sheets, episodes, importStatus, exportDate,
            version, null, Collections.emptyMap());
    }

    public static void write(OutputStream destination, CinemaCatalog catalog,
            Map<String,String> filmGenres, Map<String,ProviderMetadata> sheets,
            List<CatalogDao.ExportEpisode> episodes, String importStatus,
            String exportDate, String version,
            EditorialCatalog editorial,
            Map<String,String> plots) throws IOException {
        // Both maps are filled only during the SERIES pass of Catalogue.csv and read when episodes
        // are written. seriesNumbers holds each series' 1-based position among series.
        Map<String,CinemaItem> seriesById = new HashMap<>();
        Map<String,Integer> seriesNumbers = new HashMap<>();
        int lives = catalog.items("LIVE").size();
        int movies = catalog.items("MOVIE").size();
        int series = catalog.items("SERIES").size();
        // Closing the ZipOutputStream at the end of this block also closes destination.
        try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(destination))) {
            Writer out = entry(zip, "Catalogue.csv");
            ArrayList<String> header = new ArrayList<>(Arrays.asList(
                "Type", "Nom", "Année", "Bouquets du fournisseur",
                "Genres", "Synopsis disponible", "Source du synopsis",
                "Repère FR (direct)", "Numéro dans ce type"));
            // The extra column appears only with an editorial catalogue, and each record adds the
            // item id under the same condition, so header and rows stay aligned.
            if (editorial != null) header.add("Identifiant fournisseur");
            row(out, header.toArray(new String[0]));
            int frenchLives = 0;
            int uncategorizedLives = 0;
            int livesWithoutSynopsis = 0;
            int livesWithCategoryAndSynopsis = 0;
            for (String type : Arrays.asList("LIVE", "MOVIE", "SERIES")) {
                // number restarts at 1 for each type, so a film and a series can share a number.
                int number = 0;
                for (CinemaItem item : catalog.items(type)) {
                    number++;
                    List<String> bouquets = catalog.providerBouquets(item);
                    GenreLabels genres = new GenreLabels();
                    String synopsis = "";
                    String synopsisSource = "";
                    String french = "";
                    if ("LIVE".equals(type)) {
                        genres.addGenres(item.catalogGenres);
                        synopsis = item.channelSynopsis;
                        synopsisSource = item.channelSynopsisSource;
                        // frenchLives and the counters below cover live channels only and feed
                        // Bilan.txt.
                        if (frenchLabel(item.title, bouquets)) { french = "Oui"; frenchLives++; }
                        else french = "Non indiqué";
                        // A channel counts as categorized if it has any provider bouquet or any
                        // catalogue genre.
                        boolean categorized = !bouquets.isEmpty() || !genres.values().isEmpty();
                        if (!categorized) uncategorizedLives++;
                        if (synopsis.isEmpty()) livesWithoutSynopsis++;
                        if (categorized && !synopsis.isEmpty()) livesWithCategoryAndSynopsis++;
                    } else {
                        if ("SERIES".equals(type)) {
                            seriesById.put(item.id, item);
                            seriesNumbers.put(item.id, number);
                        }
                        // Films and series take their synopsis and genres from the provider sheet.
                        // Films then fall back to filmGenres, and any list still empty falls back
                        // to the item's catalogue genres.
                        ProviderMetadata provider = sheets.get(item.key());
                        if (provider != null) {
                            synopsis = provider.synopsis;
                            if ("SERIES".equals(type)) genres.addGenres(provider.genres);
                            else for (String value : provider.genresForFilm(item)) genres.add(value);
                        }
                        if ("MOVIE".equals(type) && genres.values().isEmpty()) {
                            genres.addGenres(filmGenres.get(item.key()));
                        }
                        if (genres.values().isEmpty()) genres.addGenres(item.catalogGenres);
                    }
                    // Labels the source as provider when a synopsis exists but nothing named its
                    // origin. Live channels keep their own channelSynopsisSource when it is set.
                    if (!synopsis.isEmpty() && synopsisSource.isEmpty()) {
                        synopsisSource = "Fournisseur";
                    }
                    EditorialCatalog.Sheet sheet = editorial == null
                        ? null : editorial.find(item);
                    // An editorial sheet overrides any earlier synopsis. Without one, an entry in
                    // plots overrides it, labelled French Wikipedia when it contains an oldid link
                    // to that site and provider otherwise.
                    if (sheet != null) {
                        synopsis = sheet.plot;
                        synopsisSource = "La Formule";
                    } else if (plots.containsKey(item.key())) {
                        synopsis = plots.get(item.key());
                        synopsisSource = synopsis.contains(
                            "https://fr.wikipedia.org/w/index.php?oldid=")
                            ? "Wikipédia en français" : "Fournisseur";
                    }
                    ArrayList<String> record = new ArrayList<>(
                        Arrays.asList(kind(type), item.title, item.year,
                        String.join(" • ", bouquets), String.join(", ", genres.values()),
                        synopsis, synopsisSource, french, String.valueOf(number)));
                    if (editorial != null) record.add(item.id);
                    row(out, record.toArray(new String[0]));
                }
            }
            // Flushing before closeEntry makes buffered characters land in this entry and not in
            // the next.
            out.flush();
            zip.closeEntry();

            out = entry(zip, "Bouquets.csv");
            row(out, "Type de contenu", "Bouquet du fournisseur", "Entrées distinctes");
            for (CinemaCatalog.Category category : catalog.categories) {
                // Categories with a null id or an id starting with this prefix are skipped.
                // Entries are counted by distinct item id, so an item listed twice in a category
                // counts once.
                if (category.id == null || category.id.startsWith("__lf_unassigned__")) continue;
                Set<String> entries = new HashSet<>();
                for (CinemaItem item : catalog.items(category)) entries.add(item.id);
                row(out, kind(category.type), category.title, Integer.toString(entries.size()));
            }
            out.flush();
            zip.closeEntry();

            out = entry(zip, "Episodes-enregistres.csv");
            row(out, "Série", "Saison", "Numéro", "Épisode",
                "Numéro de la série dans Catalogue.csv");
            int exportedEpisodes = 0;
            for (CatalogDao.ExportEpisode episode : episodes) {
                CinemaItem parent = seriesById.get(episode.seriesId);
                // Episodes whose series is not among the exported SERIES items are skipped and
                // left out of exportedEpisodes.
                if (parent == null) continue;
                row(out, parent.title, String.valueOf(episode.season),
                    String.valueOf(episode.number), episode.title,
                    String.valueOf(seriesNumbers.get(episode.seriesId)));
                exportedEpisodes++;
            }
            out.flush();
            zip.closeEntry();

            out = entry(zip, "Bilan.txt");
            // Bilan.txt is plain text with CRLF line ends, and its counts come from the catalogue
            // pass and the episode loop.
            out.write("La Formule TV " + version + "\r\nExport du " + exportDate
                + "\r\n" + importStatus + "\r\n\r\n");
            out.write("Total des chaînes répertoriées : " + lives + "\r\n");
            out.write("Dont chaînes avec un repère FR : " + frenchLives + "\r\n");
            out.write("Chaînes avec catégorie et synopsis : "
                + livesWithCategoryAndSynopsis + "\r\n");
            out.write("Chaînes sans catégorie : " + uncategorizedLives + "\r\n");
            out.write("Chaînes sans synopsis : " + livesWithoutSynopsis + "\r\n");
            out.write("Films : " + movies + "\r\n");
            out.write("Séries : " + series + "\r\n");
            out.write("Total chaînes, films et séries : " + (lives + movies + series) + "\r\n");
            out.write("Épisodes enregistrés : " + exportedEpisodes + "\r\n\r\n");
            out.write("Une chaîne figure une fois dans le total, même si elle appartient à plusieurs bouquets. Deux variantes ayant des identifiants distincts chez le fournisseur comptent séparément.\r\n");
            out.write("Le repère FR signale un préfixe explicite dans le nom de la chaîne ou dans un bouquet. Les autres chaînes restent dans le catalogue.\r\n");
            out.write("Les descriptions et épisodes correspondent aux informations enregistrées sur cet appareil au moment de l’export. Les séries sont comptées par titre.\r\n");
            out.flush();
            zip.closeEntry();
        }
    }

    private BouquetExport() {}
}
