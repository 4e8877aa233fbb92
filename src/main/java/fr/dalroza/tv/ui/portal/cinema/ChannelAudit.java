/*
 * Audits the live channels of a catalogue. The constructor counts channels with no assigned
 * category, with no synopsis, and with both present, then keeps the catalogue for a per-channel
 * CSV. summary formats those fixed counts, while writeCsv walks the live items again with the same
 * two tests. cell is the CSV quoting shared with BouquetExport, and it strips links and credential
 * values before quoting.
 */
package fr.dalroza.tv.ui.portal.cinema;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/** Counts live channels missing a category or synopsis and writes them as CSV. */
public final class ChannelAudit {
    private final CinemaCatalog catalog;
    private final String importStatus;

    public final int total;
    public final int missingCategory;
    public final int missingSynopsis;
    public final int complete;

    public ChannelAudit(CinemaCatalog catalog) { this(catalog, ""); }
    /**
     * A channel missing both a category and a synopsis adds to both missing counts. complete needs
     * both present, so the three counts need not add up to total.
     */
    public ChannelAudit(CinemaCatalog catalog, String importStatus) {
        this.importStatus = importStatus;
        this.catalog = catalog;
        List<CinemaItem> live = catalog.items("LIVE");
        int categories = 0, synopses = 0, ready = 0;
        for (CinemaItem item : live) {
            boolean noCategory = catalog.assignedCategories(item).isEmpty();
            boolean noSynopsis = item.channelSynopsis.isEmpty();
            if (noCategory) categories++;
            if (noSynopsis) synopses++;
            if (!noCategory && !noSynopsis) ready++;
        }
        total = live.size();
        missingCategory = categories;
        missingSynopsis = synopses;
        complete = ready;
    }

    public String summary() {
        return String.format(Locale.FRANCE,
            "%d chaînes vérifiées dans le catalogue enregistré\n"
            + "%d fiches complètes\n%d sans catégorie\n%d sans description de chaîne",
            total, complete, missingCategory, missingSynopsis);
    }

    /**
     * Each matching URL, up to the next whitespace, is replaced in cells.
     */
    private static final Pattern LINK = Pattern.compile(
        "(?i)(?:https?|rtsp|rtmp|rtp|udp|ftp)://[^\\s]+");
    /**
     * Keeps the parameter name and hides its value, which ends at whitespace or &.
     */
    private static final Pattern CREDENTIAL =
        Pattern.compile("(?i)\\b(username|password|token)=[^\\s&]+");

    public void writeCsv(Writer out) throws IOException {
        out.write("\ufeffChaîne;Catégories;Synopsis de la chaîne;Catégorie renseignée;"
            + "Synopsis renseigné;Source du synopsis;Genre du répertoire public;"
            + "État de l’import;Total chaînes répertoriées\r\n");
        // With no channels, one row still carries the import status and a total of 0.
        if (total == 0) out.write(";;;;;;;" + cell(importStatus) + ";0\r\n");
        for (CinemaItem item : catalog.items("LIVE")) {
            List<String> categories = catalog.assignedCategories(item);
            out.write(cell(item.title) + ";"
                + cell(String.join(", ", categories)) + ";"
                + cell(item.channelSynopsis) + ";"
                + (categories.isEmpty() ? "non" : "oui") + ";"
                + (item.channelSynopsis.isEmpty() ? "non" : "oui") + ";"
                + cell(item.channelSynopsis.isEmpty() ? "" : (item.channelSynopsisSource.isEmpty()
                    ? "Fournisseur" : item.channelSynopsisSource)) + ";"
                + (item.referenceGenres ? "oui" : "non") + ";"
                + cell(importStatus) + ";" + total + "\r\n");
        }
    }

    /**
     * Null becomes an empty quoted cell. Example: password=abc x becomes "password=[retiré] x". A
     * value starting with =, +, - or @ gets an apostrophe prefix, so -5 becomes '-5, keeping
     * spreadsheets from reading it as a formula. Embedded quotes are doubled inside the
     * surrounding quotes.
     */
    static String cell(String value) {
        String clean = value == null ? "" : value;
        clean = LINK.matcher(clean).replaceAll("[lien retiré]");
        clean = CREDENTIAL.matcher(clean).replaceAll("$1=[retiré]").trim();
        if (!clean.isEmpty() && "=+-@".indexOf(clean.charAt(0)) >= 0) clean = "'" + clean;
        return "\"" + clean.replace("\"", "\"\"") + "\"";
    }
}
