/*
 * Stand-ins for the two public ranking services FilmWeb reads, computed from data/rankings.json.
 * https://itunes.apple.com/  (FilmWeb.APPLE)
 *   GET /fr/rss/topmovies/limit={n}[/genre={id}]/json
 *       {"feed":{"entry":[{"im:name":{"label"}, "im:releaseDate":{"label"},
 *        "category":{"attributes":{"im:id","label"}}, "id":{"attributes":{"im:id"}}}]}}
 *       films with an "apple" entry, in its rank order, filtered by genre id, at most n.
 * https://cinemeta-catalogs.strem.io/  (FilmWeb.CMETA and the two other catalogues it names)
 *   GET /top/catalog/{movie|series}/top[/genre={name}].json   by "popularity", filtered by genre
 *   GET /imdbRating/catalog/{movie|series}/imdbRating[/genre={name}].json   by "rating", highest first
 *       {"metas":[{"id","type","name","releaseInfo","genres","imdbRating"}]}
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class RankingsStub {
    /**
     * Any two-letter storefront is accepted and ignored, so every country gets the same films,
     * while Apple's feed differs by country.
     */
    private static final Pattern APPLE = Pattern.compile("/[a-z]{2}/rss/topmovies/limit=(\\d+)(?:/genre=(\\d+))?/json");
    private static final Pattern CINEMETA = Pattern.compile("/(top|imdbRating)/catalog/(movie|series)/(top|imdbRating)(?:/genre=([^/]+))?\\.json");

    private final List<Map<String, Object>> works = new ArrayList<>();

    RankingsStub(Path data) throws IOException {
        Object root = Json.parse(Files.readString(data.resolve("rankings.json"), StandardCharsets.UTF_8));
        for (Object work : Json.array(Json.object(root).get("works"))) works.add(Json.object(work));
    }

    HttpHandler apple() {
        return exchange -> {
            Matcher m = APPLE.matcher(exchange.getRequestURI().getPath());
            if (!m.matches()) { Http.json(exchange, 404, Http.obj("error", "not found")); return; }
            List<Map<String, Object>> films = new ArrayList<>();
            for (Map<String, Object> work : works) {
                Object apple = work.get("apple");
                if (!"movie".equals(work.get("type")) || apple == null) continue;
                if (m.group(2) != null && !m.group(2).equals(Json.text(Json.object(apple), "genre_id"))) continue;
                films.add(work);
            }
            films.sort(Comparator.comparingLong(w -> Json.number(Json.object(w.get("apple")), "rank", 0)));
            List<Object> entries = new ArrayList<>();
            for (Map<String, Object> work : films.subList(0, Math.min(films.size(), Integer.parseInt(m.group(1))))) {
                Map<String, Object> apple = Json.object(work.get("apple"));
                // Each entry holds only the name, release date, category and id, whereas Apple's
                // entries also carry images, links and other fields.
                entries.add(Http.obj(
                        "im:name", Http.obj("label", Json.text(work, "title")),
                        "im:releaseDate", Http.obj("label", Json.text(work, "released")),
                        "category", Http.obj("attributes", Http.obj("im:id", Json.text(apple, "genre_id"), "label", Json.text(apple, "genre"))),
                        "id", Http.obj("attributes", Http.obj("im:id", Json.text(apple, "id")))));
            }
            Http.json(exchange, 200, Http.obj("feed", Http.obj("entry", entries)));
        };
    }

    HttpHandler cinemeta() {
        return exchange -> {
            Matcher m = CINEMETA.matcher(exchange.getRequestURI().getPath());
            if (!m.matches() || !m.group(1).equals(m.group(3))) { Http.json(exchange, 404, Http.obj("error", "not found")); return; }
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> work : works) {
                if (!m.group(2).equals(work.get("type"))) continue;
                if (m.group(4) != null && !Json.array(work.get("genres")).contains(m.group(4))) continue;
                list.add(work);
            }
            list.sort(m.group(1).equals("top")
                    ? Comparator.comparingLong(w -> Json.number(w, "popularity", Long.MAX_VALUE))
                    : Comparator.comparingDouble(w -> -((Number) w.get("rating")).doubleValue()));
            List<Object> metas = new ArrayList<>();
            for (Map<String, Object> work : list) {
                // Each meta has no poster, which Cinemeta's catalogue entries do include.
                metas.add(Http.obj("id", Json.text(work, "imdb"), "type", Json.text(work, "type"),
                        "name", Json.text(work, "title"), "releaseInfo", Json.text(work, "released").substring(0, 4),
                        "genres", work.get("genres"), "imdbRating", Json.text(work, "rating")));
            }
            Http.json(exchange, 200, Http.obj("metas", metas));
        };
    }
}
