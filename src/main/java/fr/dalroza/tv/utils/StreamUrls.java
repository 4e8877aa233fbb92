/*
 * Builds Xtream-style playback URLs in the form server/category/user/pass/id.extension. Live
 * streams always end in ts, and movies or series use a sanitized extension that defaults to mp4.
 * User, password and id are percent-encoded through segment before joining. The server loses one
 * trailing slash, so the join adds exactly one.
 */
package fr.dalroza.tv.utils;

import java.nio.charset.StandardCharsets;

public final class StreamUrls {

    private StreamUrls() {}

    public static String live(String server, String user, String pass, String id) {
        return join(server, "live", user, pass, id, "ts");
    }

    public static String movie(String server, String user, String pass, String id, String extension) {
        return join(server, "movie", user, pass, id, cleanExtension(extension, "mp4"));
    }

    public static String series(String server, String user, String pass, String id, String extension) {
        return join(server, "series", user, pass, id, cleanExtension(extension, "mp4"));
    }

    private static String join(String server, String category, String user, String pass, String id, String extension) {
        return trimSlash(server)
                + "/" + category
                + "/" + segment(user)
                + "/" + segment(pass)
                + "/" + segment(id)
                + "." + extension;
    }

    /**
     * Percent-encodes the UTF-8 bytes of a value and keeps only letters, digits and -_.~ as they
     * are. For example "a b" becomes "a%20b" and "é" (bytes C3 A9) becomes "%C3%A9". A null or
     * empty value gives an empty segment.
     */
    static String segment(String value) {
        if (value == null || value.isEmpty()) return "";
        StringBuilder output = new StringBuilder();
        for (byte itemByte : value.getBytes(StandardCharsets.UTF_8)) {
            // Masking with 0xff turns the negative signed bytes of multibyte characters into
            // 128–255, so they fall into the encoded branch.
            int item = itemByte & 0xff;
            if ((item >= 'a' && item <= 'z')
                    || (item >= 'A' && item <= 'Z')
                    || (item >= '0' && item <= '9')
                    || item == '-' || item == '_' || item == '.' || item == '~') {
                output.append((char) item);
            } else {
                output.append('%')
                        .append(Character.toUpperCase(Character.forDigit((item >> 4) & 0xf, 16)))
                        .append(Character.toUpperCase(Character.forDigit(itemByte & 0xf, 16)));
            }
        }
        return output.toString();
    }

    private static String cleanExtension(String extension, String fallback) {
        if (extension == null || extension.isEmpty()) return fallback;
        // Strips every non-alphanumeric character, so ".mkv" gives "mkv". If nothing survives, as
        // with "...", the fallback is used.
        String cleaned = extension.replaceAll("[^A-Za-z0-9]", "");
        return cleaned.isEmpty() ? fallback : cleaned;
    }

    private static String trimSlash(String server) {
        // A null server yields an empty base, so the result starts with "/category/".
        if (server == null) return "";
        return server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
    }
}
