/*
 * Stand-in for the TV pairing relay https://tv-link.example/ (ui/main/TvPairing). It stores and
 * hands on opaque payloads (the phone encrypts the link with the key from the QR code; the relay
 * never sees that key). Channels live in memory for "ttl" seconds.
 *   POST /v1/open                           200 {"read", "write", "ttl"}: two random 32-char tokens
 *   POST /v1/read   Bearer <read token>     200 {"payload": <stored text or null>}; 410 if unknown
 *                                           or expired
 *   POST /v1/write  Bearer <write token>    the phone side: JSON {"payload": "<iv>.<ciphertext>"}
 *                                           (base64url, as TvPairing.decrypt reads it); 204 when
 *                                           stored, 400 without a payload, 410 if unknown/expired
 *   POST /v1/close  Bearer <read token>     204; the channel is forgotten
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

final class PairingRelayStub implements HttpHandler {
    private static final long TTL_SECONDS = 240;
    private final SecureRandom random = new SecureRandom();

    private static final class Channel {
        final String read, write;
        final long expires;
        String payload;
        Channel(String read, String write, long expires) { this.read = read; this.write = write; this.expires = expires; }
    }

    /** Channels by read token and by write token. */
    private final Map<String, Channel> byRead = new HashMap<>(), byWrite = new HashMap<>();

    private String token() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = Http.body(exchange);
        if (!"POST".equals(exchange.getRequestMethod())) { Http.json(exchange, 404, Http.obj("error", "not found")); return; }
        String token = Http.bearer(exchange);
        long now = System.currentTimeMillis();
        switch (path) {
            case "/v1/open": {
                Channel channel = new Channel(token(), token(), now + TTL_SECONDS * 1000);
                byRead.put(channel.read, channel);
                byWrite.put(channel.write, channel);
                Http.json(exchange, 200, Http.obj("read", channel.read, "write", channel.write, "ttl", TTL_SECONDS));
                return;
            }
            case "/v1/read": {
                Channel channel = live(byRead.get(token), now);
                if (channel == null) Http.json(exchange, 410, Http.obj("error", "gone"));
                else Http.json(exchange, 200, Http.obj("payload", channel.payload));
                return;
            }
            case "/v1/write": {
                Channel channel = live(byWrite.get(token), now);
                if (channel == null) { Http.json(exchange, 410, Http.obj("error", "gone")); return; }
                String payload;
                try {
                    payload = Json.text(Json.object(Json.parse(new String(body, StandardCharsets.UTF_8))), "payload");
                } catch (RuntimeException invalid) {
                    payload = "";
                }
                if (payload.isEmpty()) { Http.json(exchange, 400, Http.obj("error", "payload required")); return; }
                channel.payload = payload;
                Http.empty(exchange, 204);
                return;
            }
            case "/v1/close": {
                Channel channel = byRead.remove(token);
                if (channel != null) byWrite.remove(channel.write);
                Http.empty(exchange, 204);
                return;
            }
            default:
                Http.json(exchange, 404, Http.obj("error", "not found"));
        }
    }

    /** Drops an expired channel and returns null for it. */
    private Channel live(Channel channel, long now) {
        if (channel == null || channel.expires > now) return channel;
        byRead.remove(channel.read);
        byWrite.remove(channel.write);
        return null;
    }
}
