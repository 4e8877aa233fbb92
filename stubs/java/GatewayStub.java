/*
 * Stand-in for the sign-in gateway https://gateway.example/ (AuthViewModel). Users come from
 * data/gateway.json.
 *   POST /v1/resolve  form username, password, installation
 *        a user with "resolve": true and the right password gets 200 {"server": <the provider
 *        stand-in's address>, "presence": <token>}; anyone else 403.
 *   POST /v1/sessions form server, username, password, installation, create
 *        a user with "sessions": true and the right password gets 200 {"server", "presence"};
 *        anyone else (a refused user) 403.
 * The presence token is computed from the user, the server and the installation (SHA-256, hex).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

final class GatewayStub implements HttpHandler {
    private final Map<String, Object> data;
    private final String provider;

    GatewayStub(Path data, String provider) throws IOException {
        this.data = Json.object(Json.parse(Files.readString(data.resolve("gateway.json"), StandardCharsets.UTF_8)));
        this.provider = provider;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"POST".equals(exchange.getRequestMethod()) || !(path.equals("/v1/resolve") || path.equals("/v1/sessions"))) {
            Http.json(exchange, 404, Http.obj("error", "not found"));
            return;
        }
        Map<String, String> form = Http.decode(new String(Http.body(exchange), StandardCharsets.UTF_8));
        boolean resolve = path.equals("/v1/resolve");
        Map<String, Object> user = user(form.getOrDefault("username", ""), form.getOrDefault("password", ""));
        if (user == null || !Boolean.TRUE.equals(user.get(resolve ? "resolve" : "sessions"))) {
            Http.json(exchange, 403, Http.obj("error", "refused"));
            return;
        }
        String server = resolve ? provider : form.getOrDefault("server", "");
        String presence = Http.sha256((form.get("username") + "\n" + server + "\n"
                + form.getOrDefault("installation", "")).getBytes(StandardCharsets.UTF_8)).substring(0, 40);
        Http.json(exchange, 200, Http.obj("server", server, "presence", presence));
    }

    private Map<String, Object> user(String username, String password) {
        for (Object o : Json.array(data.get("users"))) {
            Map<String, Object> user = Json.object(o);
            if (Json.text(user, "username").equals(username) && Json.text(user, "password").equals(password)) return user;
        }
        return null;
    }
}
