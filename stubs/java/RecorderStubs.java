/*
 * Stand-ins for three services that only receive data; each records what it gets, one line per
 * request, in a file of the state folder (target/stubs/ when started by stubs/start.sh).
 *   https://presence.example/   (DevicePresence, PresenceJob)
 *       POST /v1/presence  Bearer <presence token>, form kind, state  -> 204; presence.log
 *   https://incidents.example/  (diagnostics/IncidentUploadJob)
 *       POST /v1/incidents JSON incident -> 204; 400 if the body is not a JSON object; incidents.log
 *   https://reports.example/    (support/SupportReports)
 *       POST /v1/signalements  ZIP body, header Idempotency-Key -> 200 {"reference": 12 upper-case
 *       hex digits of the upload's SHA-256}; a repeated Idempotency-Key gets its first reference.
 *       The upload is kept as reports/<reference>.zip, and reports.log gets a line.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class RecorderStubs {
    private RecorderStubs() {}

    private static synchronized void record(Path file, String line) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, Instant.now() + " " + line + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static boolean post(HttpExchange exchange, String path) throws IOException {
        if ("POST".equals(exchange.getRequestMethod()) && exchange.getRequestURI().getPath().equals(path)) return true;
        Http.json(exchange, 404, Http.obj("error", "not found"));
        return false;
    }

    static HttpHandler presence(Path state) {
        return exchange -> {
            if (!post(exchange, "/v1/presence")) return;
            Map<String, String> form = Http.decode(new String(Http.body(exchange), StandardCharsets.UTF_8));
            record(state.resolve("presence.log"), "token=" + Http.bearer(exchange)
                    + " kind=" + form.getOrDefault("kind", "") + " state=" + form.getOrDefault("state", ""));
            Http.empty(exchange, 204);
        };
    }

    static HttpHandler incidents(Path state) {
        return exchange -> {
            if (!post(exchange, "/v1/incidents")) return;
            String body = new String(Http.body(exchange), StandardCharsets.UTF_8);
            try {
                Json.object(Json.parse(body));
            } catch (RuntimeException invalid) {
                Http.json(exchange, 400, Http.obj("error", "JSON object expected"));
                return;
            }
            record(state.resolve("incidents.log"), Json.write(Json.parse(body)));
            Http.empty(exchange, 204);
        };
    }

    static HttpHandler reports(Path state) {
        Map<String, String> byKey = new HashMap<>();
        return exchange -> {
            if (!post(exchange, "/v1/signalements")) return;
            byte[] upload = Http.body(exchange);
            String key = exchange.getRequestHeaders().getFirst("Idempotency-Key");
            String reference;
            synchronized (byKey) {
                reference = key == null ? null : byKey.get(key);
                if (reference == null) {
                    reference = Http.sha256(upload).substring(0, 12).toUpperCase(Locale.ROOT);
                    if (key != null) byKey.put(key, reference);
                    Path file = state.resolve("reports").resolve(reference + ".zip");
                    Files.createDirectories(file.getParent());
                    Files.write(file, upload);
                    record(state.resolve("reports.log"), "reference=" + reference + " key=" + key + " bytes=" + upload.length);
                }
            }
            Http.json(exchange, 200, Http.obj("reference", reference));
        };
    }
}
