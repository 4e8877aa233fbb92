/*
 * Reads an M3U playlist line by line. The first non-blank line must be an #EXTM3U header. Each
 * #EXTINF line starts pending metadata, which #EXTGRP can adjust, and the next non-comment line is
 * taken as its URL. That URL is resolved against base and passed to the callback only if it is
 * http(s), has a host, and has a non-empty path or query. The pending metadata is cleared after
 * every URL line, so URLs without their own #EXTINF are skipped.
 */
package fr.dalroza.tv.data.remote;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.net.URI;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class M3uReader {
    /**
     * An IOException thrown here ends read.
     */
    public interface Entry { void accept(String url, String title, String group, String series, String logo) throws IOException; }

    private static final Pattern HEAD = Pattern.compile("(?i)#EXTM3U(?:\\s+.*)?");
    private static final Pattern INFO = Pattern.compile("(?i)^#EXTINF\\s*:");
    private static final Pattern GRP = Pattern.compile("(?i)^#EXTGRP\\s*:");
    /**
     * The key must be preceded by whitespace, which is why Meta only tries it at whitespace
     * positions.
     */
    private static final Pattern KEY = Pattern.compile("\\s+([\\w-]+)\\s*=\\s*");

    public static void read(Reader input, URI base, Entry callback) throws IOException {
        BufferedReader stream = new BufferedReader(input);
        String line;
        Meta meta = null;
        boolean started = false, found = false;
        while ((line = stream.readLine()) != null) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            String data = line.trim();
            // A byte-order mark is removed wherever it appears at a line start, not only on the
            // first line.
            if (data.startsWith("\ufeff")) data = data.substring(1).trim();
            if (data.isEmpty()) continue;
            if (!started) {
                // The whole line must match, so text before the tag is rejected.
                if (!HEAD.matcher(data).matches()) throw new IOException("Format M3U indisponible");
                started = true;
                continue;
            }
            Matcher info = INFO.matcher(data);
            if (info.find()) {
                meta = new Meta(data, info.end());
                continue;
            }
            // Lines before the first #EXTINF, or after an entry has used its metadata, are
            // ignored.
            if (meta == null) continue;
            if (data.startsWith("#")) {
                Matcher group = GRP.matcher(data);
                if (group.find()) {
                    String value = data.substring(group.end()).trim();
                    // A blank #EXTGRP keeps the group-title already read.
                    if (!value.isEmpty()) meta.group = value;
                }
                continue;
            }
            URI address;
            try {
                address = URI.create(data);
                if (base != null) address = base.resolve(address);
            } catch (IllegalArgumentException ignored) {
                // An unparsable line still uses up the pending metadata.
                meta = null;
                continue;
            }
            String scheme = address.getScheme();
            if (("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) && address.getHost() != null && address.getRawPath() != null && (!address.getRawPath().isEmpty() || address.getRawQuery() != null && !address.getRawQuery().isEmpty())) {
                callback.accept(address.toString(), meta.title, meta.group, meta.series, meta.logo);
                found = true;
            }
            meta = null;
        }
        // Only an accepted URL sets found, so a playlist of rejected lines also throws.
        if (!found) throw new IOException("Playlist M3U vide ou incomplète");
    }

    private static final class Meta {
        String group = "", series = "", title = "", logo = "";
        /**
         * Scans from just after the colon. The first comma outside a quoted value begins the
         * display title, which overrides tvg-name when non-blank. Example: -1 tvg-name="A, B"
         * group-title=News,Title gives the title Title and the group News.
         */
        Meta(String line, int offset) {
            Matcher attr = KEY.matcher(line);
            for (int i = offset; i < line.length(); ) {
                char current = line.charAt(i);
                if (current == ',') {
                    String value = line.substring(i + 1).trim();
                    if (!value.isEmpty()) title = value;
                    return;
                }
                // Non-whitespace characters outside a value are skipped one at a time, so text
                // such as the duration is never read as a key.
                if (!Character.isWhitespace(line.charAt(i))) { i++; continue; }
                if (!attr.region(i, line.length()).lookingAt()) { while (i < line.length() && Character.isWhitespace(line.charAt(i))) i++; continue; }
                String key = attr.group(1).toLowerCase(Locale.ROOT);
                i = attr.end();
                // A key with "=" at the very end of the line ends parsing with no value.
                if (i == line.length()) return;
                char quote = line.charAt(i);
                String value;
                if (quote == '"' || quote == '\'') {
                    i++;
                    StringBuilder builder = new StringBuilder();
                    for (; i < line.length(); i++) {
                        char c = line.charAt(i);
                        if (c == quote) { i++; break; }
                        // A backslash escapes only the same quote character; any other backslash
                        // is kept as written.
                        if (c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == quote) c = line.charAt(++i);
                        builder.append(c);
                    }
                    value = builder.toString().trim();
                } else {
                    int start = i;
                    while (i < line.length() && !Character.isWhitespace(line.charAt(i)) && line.charAt(i) != ',') i++;
                    value = line.substring(start, i);
                }
                // An empty value leaves the field at its default.
                if (value.isEmpty()) continue;
                switch (key) { case "group-title": group = value; break; case "series-id": series = value; break; case "tvg-name": title = value; break; case "tvg-logo": logo = value; break; default: break; }
            }
        }
    }
}
