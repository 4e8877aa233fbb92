/*
 * Normalizes user-entered server and M3U addresses. cleanServerUrl reduces an address to scheme,
 * host, port and directory with a trailing slash. normalizePlaylist repairs HTML-escaped query
 * separators and drops fragments. extractParam reads decoded query values such as username and
 * password. isFullM3uUrl passes its input through normalizePlaylist before parsing it with
 * OkHttp's HttpUrl.
 */
package fr.dalroza.tv.utils;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;

public class UrlParser {

    /**
     * Matches &amp;, &#38; or &#x26; (any leading zeros, any case) only when a name= follows, so
     * "a=1&amp;b=2" becomes "a=1&b=2". An entity not followed by a name= pair is left alone.
     */
    private static final Pattern HTML_SEPARATOR =
            Pattern.compile("&(?:amp|#0*38|#x0*26);(?=[A-Za-z0-9_.%-]+=)", Pattern.CASE_INSENSITIVE);

    /** Nettoie l'URL pour obtenir le serveur Xtream de base sans chemin parasite. */
    public static String cleanServerUrl(String input) {
        if (input == null || input.isEmpty()) return "";
        String url = input.trim();

        if (!url.regionMatches(true, 0, "http://", 0, 7)
                && !url.regionMatches(true, 0, "https://", 0, 8)) {
            url = "http://" + url;
        }

        try {
            URI uri = URI.create(url);
            String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.ROOT) : "http";
            String host = uri.getHost();
            // When URI finds no host, for example with names containing underscores, the raw text
            // without its query is used instead.
            if (host == null || host.isEmpty()) return ensureSlash(stripQuery(url));

            int port = uri.getPort();
            String base = scheme + "://" + host + (port > 0 ? ":" + port : "");
            String prefix = directoryPrefix(uri.getRawPath());
            return ensureSlash(prefix.isEmpty() ? base : base + prefix);
        } catch (Exception e) {
            // URI.create throws on invalid syntax such as spaces, so the same raw fallback
            // applies.
            return ensureSlash(stripQuery(url));
        }
    }

    /** URL M3U avec les séparateurs HTML remis à leur forme réelle, sans fragment. */
    public static String normalizePlaylist(String input) {
        if (input == null || input.trim().isEmpty()) return "";
        String url = input.trim();
        int fragment = url.indexOf('#');
        int query = url.indexOf('?');
        if (query >= 0) {
            url = url.substring(0, query + 1)
                    + HTML_SEPARATOR.matcher(url.substring(query + 1)).replaceAll("&");
            // The fragment is searched for again because a rewritten &#38; contained a '#' that
            // would otherwise be taken as the start of a fragment.
            fragment = url.indexOf('#');
        }
        if (fragment >= 0) url = url.substring(0, fragment);
        if (url.isEmpty()) return "";
        return url.contains("://") ? url : "http://" + url;
    }

    public static String extractUsername(String input) {
        return extractParam(input, "username");
    }

    public static String extractPassword(String input) {
        return extractParam(input, "password");
    }

    public static boolean isFullM3uUrl(String input) {
        HttpUrl parsed = HttpUrl.parse(normalizePlaylist(input));
        if (parsed == null) return false;
        // HttpUrl always has at least one path segment, which is empty for a bare host, so taking
        // the last one stays in range.
        String lastSegment = parsed.pathSegments().get(parsed.pathSize() - 1);
        return "playlist.php".equalsIgnoreCase(lastSegment)
                || "get.php".equalsIgnoreCase(lastSegment)
                || parsed.queryParameterNames().contains("username");
    }

    /**
     * Keeps the directory of a raw path with its trailing slash and cuts a final playlist.php,
     * get.php or player_api.php. "/panel/get.php" gives "/panel/", while "/get.php" and "/" give
     * an empty prefix.
     */
    static String directoryPrefix(String rawPath) {
        if (rawPath == null || rawPath.isEmpty() || "/".equals(rawPath)) return "";
        String path = rawPath;
        int endpoint = endpointCut(path);
        if (endpoint >= 0) path = path.substring(0, endpoint);
        if (path.isEmpty() || "/".equals(path)) return "";
        return path.startsWith("/") ? path : "/" + path;
    }

    private static int endpointCut(String path) {
        int slash = path.lastIndexOf('/');
        String file = path.substring(slash + 1);
        if ("playlist.php".equalsIgnoreCase(file)
                || "get.php".equalsIgnoreCase(file)
                || "player_api.php".equalsIgnoreCase(file)) {
            // Cutting at the index after the slash keeps the slash in the prefix.
            return slash + 1;
        }
        return -1;
    }

    private static String extractParam(String input, String name) {
        if (input == null || name == null) return "";
        String query = input;
        int questionMark = query.indexOf('?');
        // Without a '?', the whole input is parsed as a query string, so "username=u&password=p"
        // also works.
        if (questionMark >= 0) query = query.substring(questionMark + 1);
        int fragment = query.indexOf('#');
        if (fragment >= 0) query = query.substring(0, fragment);

        for (String pair : query.split("&")) {
            int separator = pair.indexOf('=');
            if (separator < 0) continue;
            // Names and values are URL-decoded, so "+" becomes a space. The first pair whose
            // decoded name matches wins, and pairs without '=' are skipped.
            if (name.equals(decode(pair.substring(0, separator)))) {
                return decode(pair.substring(separator + 1));
            }
        }
        return "";
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            // A malformed escape such as a lone "%" makes URLDecoder throw, and the raw text is
            // returned instead.
            return value;
        }
    }

    private static String stripQuery(String url) {
        int query = url.indexOf('?');
        return query >= 0 ? url.substring(0, query) : url;
    }

    private static String ensureSlash(String url) {
        return url.endsWith("/") ? url : url + "/";
    }
}
