/*
 * Stand-in for the update service https://updates.example/ (update/UpdateFiles, UpdateManager,
 * UpdateRelease). Releases come from data/updates.json, one per channel; each names a file in
 * data/updates/.
 *   GET /updates/{mobile|television}.json   the release: the data file's fields plus "bytes" and
 *                                           "sha256" of the named file, computed on each request
 *   GET /{file}.apk                          that file, with ETag and Range/If-Range support
 * The versionCode in the data file is not newer than the app's, so the startup gate lets it go on.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

final class UpdatesStub implements HttpHandler {
    private final Path data;

    UpdatesStub(Path data) { this.data = data; }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, Object> channels = Json.object(Json.object(Json.parse(
                Files.readString(data.resolve("updates.json"), StandardCharsets.UTF_8))).get("channels"));
        if (path.startsWith("/updates/") && path.endsWith(".json")) {
            Object release = channels.get(path.substring("/updates/".length(), path.length() - ".json".length()));
            if (release == null) { Http.json(exchange, 404, Http.obj("error", "unknown channel")); return; }
            Map<String, Object> reply = new LinkedHashMap<>(Json.object(release));
            byte[] file = Files.readAllBytes(data.resolve("updates").resolve(Json.text(reply, "apk")));
            reply.put("bytes", (long) file.length);
            reply.put("sha256", Http.sha256(file));
            Http.json(exchange, 200, reply);
            return;
        }
        for (Object release : channels.values()) {
            String name = Json.text(Json.object(release), "apk");
            if (path.equals("/" + name)) {
                Http.entity(exchange, "application/vnd.android.package-archive",
                        Files.readAllBytes(data.resolve("updates").resolve(name)));
                return;
            }
        }
        Http.json(exchange, 404, Http.obj("error", "not found"));
    }
}
