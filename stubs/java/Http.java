/*
 * Helper of the stand-ins (not a stand-in itself): request parsing and replies. entity() serves a
 * GET resource the way the app's download code expects: a strong ETag computed from the bytes,
 * If-None-Match answered with 304, a single "bytes=" Range answered with 206 and an exact
 * Content-Range (honoured only when If-Range is absent or equals the ETag), and 416 with a
 * Content-Range giving only the total length for a range that starts past the end.
 */
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Http {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private Http() {}

    /** Builds an ordered JSON object from key, value pairs. */
    static Map<String, Object> obj(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    static Map<String, String> query(HttpExchange exchange) {
        return decode(exchange.getRequestURI().getRawQuery());
    }

    /** Parses an application/x-www-form-urlencoded body (or a raw query string). */
    static Map<String, String> decode(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null || raw.isEmpty()) return values;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.putIfAbsent(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    static byte[] body(HttpExchange exchange) throws IOException {
        return exchange.getRequestBody().readAllBytes();
    }

    /** The token of an "Authorization: Bearer x" header, or "" when there is none. */
    static String bearer(HttpExchange exchange) {
        String value = exchange.getRequestHeaders().getFirst("Authorization");
        return value != null && value.startsWith("Bearer ") ? value.substring(7).trim() : "";
    }

    static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A JSON reply without validators, for POST endpoints and errors. */
    static void json(HttpExchange exchange, int status, Object value) throws IOException {
        send(exchange, status, "application/json; charset=utf-8",
                Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    static void empty(HttpExchange exchange, int status) throws IOException {
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head || bytes.length == 0 ? -1 : bytes.length);
        if (!head && bytes.length > 0) try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        exchange.close();
    }

    /** Serves a GET resource with ETag, If-None-Match, Range and If-Range handling. */
    static void entity(HttpExchange exchange, String type, byte[] bytes) throws IOException {
        String etag = "\"" + sha256(bytes).substring(0, 32) + "\"";
        Headers request = exchange.getRequestHeaders(), reply = exchange.getResponseHeaders();
        reply.set("ETag", etag);
        reply.set("Accept-Ranges", "bytes");
        String noneMatch = request.getFirst("If-None-Match");
        if (noneMatch != null && matches(noneMatch, etag)) {
            reply.set("Content-Type", type);
            empty(exchange, 304);
            return;
        }
        String range = request.getFirst("Range"), ifRange = request.getFirst("If-Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        // A stale If-Range validator (or a date) means "send the whole entity".
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())
                && (ifRange == null || ifRange.trim().equals(etag))) {
            long total = bytes.length, first, last;
            if (m.group(1).isEmpty()) {
                first = Math.max(0, total - Long.parseLong(m.group(2)));
                last = total - 1;
            } else {
                first = Long.parseLong(m.group(1));
                last = m.group(2).isEmpty() ? total - 1 : Math.min(Long.parseLong(m.group(2)), total - 1);
            }
            if (first >= total || first > last) {
                reply.set("Content-Range", "bytes */" + total);
                empty(exchange, 416);
                return;
            }
            reply.set("Content-Range", "bytes " + first + "-" + last + "/" + total);
            send(exchange, 206, type, Arrays.copyOfRange(bytes, (int) first, (int) last + 1));
            return;
        }
        send(exchange, 200, type, bytes);
    }

    private static boolean matches(String header, String etag) {
        for (String candidate : header.split(",")) {
            String value = candidate.trim();
            if (value.startsWith("W/")) value = value.substring(2);
            if (value.equals("*") || value.equals(etag)) return true;
        }
        return false;
    }
}
