/*
 * Stand-in for the device activation service https://activation.example/ (DeviceActivation), a
 * licence gate. It always refuses: it never answers "active".
 *   POST /v1/activation  JSON {"secret", "protocol", "kind"}
 *        200 {"status": "pending", "code": <10 digits derived from the secret>}; 400 without a secret.
 * The code is the SHA-256 of the secret read as a number, modulo 10^10, zero-padded.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Map;

final class ActivationStub implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().equals("/v1/activation")) {
            Http.json(exchange, 404, Http.obj("error", "not found"));
            return;
        }
        String secret;
        try {
            Map<String, Object> request = Json.object(Json.parse(new String(Http.body(exchange), StandardCharsets.UTF_8)));
            secret = Json.text(request, "secret");
        } catch (RuntimeException invalid) {
            secret = "";
        }
        if (secret.isEmpty()) {
            Http.json(exchange, 400, Http.obj("error", "secret required"));
            return;
        }
        String code = new BigInteger(Http.sha256(secret.getBytes(StandardCharsets.UTF_8)), 16)
                .mod(BigInteger.TEN.pow(10)).toString();
        code = "0".repeat(10 - code.length()) + code;
        Http.json(exchange, 200, Http.obj("status", "pending", "code", code));
    }
}
