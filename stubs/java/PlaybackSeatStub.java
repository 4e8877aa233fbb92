/*
 * Stand-in for the playback seat service https://playback-seat.example/ (ui/player/PlaybackSeat),
 * a licence check on playback. It always refuses:
 *   POST /v1/playback  form action (start|renew|stop), lease; header Authorization: Bearer <presence>
 *        403 {"error": "SEAT_REFUSED"}, which the app maps to PLAYBACK_ACCESS.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

final class PlaybackSeatStub implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().equals("/v1/playback")) {
            Http.json(exchange, 404, Http.obj("error", "not found"));
            return;
        }
        Http.body(exchange);
        Http.json(exchange, 403, Http.obj("error", "SEAT_REFUSED"));
    }
}
