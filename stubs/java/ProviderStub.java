/*
 * Stand-in for the IPTV provider (the server the user types in the app), served over plain HTTP
 * on 127.0.0.1. Accounts come from data/accounts.json and the catalogue (categories, live
 * channels, films, series with seasons, programme guide) from data/catalogue.json.
 *   GET /player_api.php?username&password            account check: {"user_info":{auth,status,...}}
 *       &action=get_live|vod|series_categories       [{category_id, category_name, stream_count}]
 *       &action=get_live_streams|get_vod_streams|get_series [&category_id=]  items, filtered
 *       &action=get_vod_info&vod_id= / get_series_info&series_id=  details (404 if unknown)
 *       (a film marked "genre_in_list": false has its genre in its details only, as providers do)
 *       &action=get_short_epg&stream_id=              {"epg_listings":[...]} around the current time
 *   GET /get.php?username&password                   the account's M3U playlist
 *   GET /live|movie|series/{user}/{pass}/{id}.{ext}  WAV audio lasting the item's duration (an episode
 *       with "intro_at_secs": AVI video with that audio and the series' intro at that time, see Media)
 *       (503 for an item marked "refused": true, a copy the provider cannot serve)
 *   GET /images/{logo|poster|backdrop|episode}/{id}.png  a solid PNG
 * Every GET reply carries an ETag and honours If-None-Match, Range and If-Range (see Http).
 * Unknown credentials give 401 (or auth 0 on the account check), a non-Active account 403, and an
 * account with requests_per_minute gets 429 with Retry-After once it goes over its limit.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ProviderStub implements HttpHandler {
    private static final Pattern STREAM = Pattern.compile("/(live|movie|series)/([^/]+)/([^/]+)/([0-9]+)\\.([A-Za-z0-9]+)");
    private static final Pattern IMAGE = Pattern.compile("/images/(logo|poster|backdrop|episode)/([0-9]+)\\.png");
    private static final Map<String, int[]> IMAGE_SIZES = Map.of(
            "logo", new int[]{160, 160}, "poster", new int[]{200, 300},
            "backdrop", new int[]{384, 216}, "episode", new int[]{320, 180});

    private final List<Map<String, Object>> accounts = new ArrayList<>();
    /** Per type ("live", "movie", "series"): its categories and its items, as in the data file. */
    private final Map<String, Object> catalogue;
    private final Map<String, Object> guide;
    /** Episodes by id, each with its series, season and episode number filled in. */
    private final Map<String, Map<String, Object>> episodes = new LinkedHashMap<>();
    private final Map<String, Deque<Long>> recentRequests = new HashMap<>();
    private final Map<String, byte[]> media = new ConcurrentHashMap<>();

    ProviderStub(Path data) throws IOException {
        for (Object account : Json.array(read(data.resolve("accounts.json")).get("accounts")))
            accounts.add(Json.object(account));
        catalogue = read(data.resolve("catalogue.json"));
        guide = Json.object(catalogue.get("guide"));
        for (Map<String, Object> series : items("series")) {
            List<Object> seasons = Json.array(series.get("seasons"));
            for (int s = 0; s < seasons.size(); s++) {
                List<Object> list = Json.array(seasons.get(s));
                for (int e = 0; e < list.size(); e++) {
                    Map<String, Object> episode = new LinkedHashMap<>(Json.object(list.get(e)));
                    episode.put("series", series);
                    episode.put("season", (long) s + 1);
                    episode.put("episode_num", (long) e + 1);
                    episodes.put(Json.text(episode, "id"), episode);
                }
            }
        }
    }

    private static Map<String, Object> read(Path file) throws IOException {
        return Json.object(Json.parse(Files.readString(file, StandardCharsets.UTF_8)));
    }

    private List<Map<String, Object>> categories(String type) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : Json.array(Json.object(catalogue.get(type)).get("categories"))) out.add(Json.object(o));
        return out;
    }

    private List<Map<String, Object>> items(String type) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : Json.array(Json.object(catalogue.get(type)).get("items"))) out.add(Json.object(o));
        return out;
    }

    private Map<String, Object> item(String type, String id) {
        for (Map<String, Object> item : items(type)) if (id.equals(Json.text(item, "id"))) return item;
        return null;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        Matcher stream = STREAM.matcher(path), image = IMAGE.matcher(path);
        if (path.equals("/player_api.php")) api(exchange, base);
        else if (path.equals("/get.php")) playlist(exchange, base);
        else if (stream.matches()) stream(exchange, stream);
        else if (image.matches()) {
            int[] size = IMAGE_SIZES.get(image.group(1));
            Http.entity(exchange, "image/png", media.computeIfAbsent(path, p -> {
                try { return Media.png(p, size[0], size[1]); } catch (IOException e) { throw new IllegalStateException(e); }
            }));
        } else Http.json(exchange, 404, Http.obj("error", "not found"));
    }

    private Map<String, Object> account(String username, String password) {
        for (Map<String, Object> account : accounts)
            if (Json.text(account, "username").equals(username) && Json.text(account, "password").equals(password))
                return account;
        return null;
    }

    /**
     * Returns true (after answering 429) when the account has a per-minute limit and has used it
     * up; the Retry-After value is the time until the oldest request of the minute leaves it.
     */
    private boolean throttled(HttpExchange exchange, Map<String, Object> account) throws IOException {
        long limit = Json.number(account, "requests_per_minute", 0);
        if (limit <= 0) return false;
        long now = System.currentTimeMillis();
        long retry;
        synchronized (recentRequests) {
            Deque<Long> recent = recentRequests.computeIfAbsent(Json.text(account, "username"), k -> new ArrayDeque<>());
            while (!recent.isEmpty() && recent.peekFirst() <= now - 60_000) recent.pollFirst();
            if (recent.size() < limit) { recent.addLast(now); return false; }
            retry = (recent.peekFirst() + 60_000 - now + 999) / 1000;
        }
        exchange.getResponseHeaders().set("Retry-After", Long.toString(Math.max(1, retry)));
        Http.json(exchange, 429, Http.obj("error", "too many requests"));
        return true;
    }

    /** Checks credentials, the rate limit and the account status; false once an error was sent. */
    private Map<String, Object> allowed(HttpExchange exchange, String username, String password) throws IOException {
        Map<String, Object> account = account(username, password);
        if (account == null) { Http.json(exchange, 401, Http.obj("user_info", Http.obj("auth", 0L))); return null; }
        if (throttled(exchange, account)) return null;
        if (!"Active".equals(Json.text(account, "status"))) {
            Http.json(exchange, 403, Http.obj("user_info", Http.obj("auth", 1L, "status", Json.text(account, "status"))));
            return null;
        }
        return account;
    }

    private void api(HttpExchange exchange, String base) throws IOException {
        Map<String, String> q = Http.query(exchange);
        String action = q.getOrDefault("action", "");
        String username = q.getOrDefault("username", ""), password = q.getOrDefault("password", "");
        if (action.isEmpty()) {
            // The account check answers 200 in every case; the app reads auth and status.
            Map<String, Object> account = account(username, password);
            if (account != null && throttled(exchange, account)) return;
            Http.entity(exchange, "application/json; charset=utf-8", json(account == null
                    ? Http.obj("user_info", Http.obj("auth", 0L))
                    : Http.obj("user_info", Http.obj("username", username, "auth", 1L,
                            "status", Json.text(account, "status"), "exp_date", Json.text(account, "exp_date")))));
            return;
        }
        if (allowed(exchange, username, password) == null) return;
        String category = q.get("category_id");
        Object reply;
        switch (action) {
            case "get_live_categories": reply = categoryList("live"); break;
            case "get_vod_categories": reply = categoryList("movie"); break;
            case "get_series_categories": reply = categoryList("series"); break;
            case "get_live_streams": reply = streams("live", category, base); break;
            case "get_vod_streams": reply = streams("movie", category, base); break;
            case "get_series": reply = streams("series", category, base); break;
            case "get_vod_info": reply = vodInfo(q.getOrDefault("vod_id", ""), base); break;
            case "get_series_info": reply = seriesInfo(q.getOrDefault("series_id", ""), base); break;
            case "get_short_epg": reply = shortEpg(q.getOrDefault("stream_id", "")); break;
            default: Http.json(exchange, 400, Http.obj("error", "unknown action")); return;
        }
        if (reply == null) Http.json(exchange, 404, Http.obj("error", "not found"));
        else Http.entity(exchange, "application/json; charset=utf-8", json(reply));
    }

    private static byte[] json(Object value) { return Json.write(value).getBytes(StandardCharsets.UTF_8); }

    private List<Object> categoryList(String type) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> category : categories(type)) {
            String id = Json.text(category, "id");
            long count = items(type).stream().filter(i -> id.equals(Json.text(i, "category"))).count();
            out.add(Http.obj("category_id", id, "category_name", Json.text(category, "name"), "stream_count", count));
        }
        return out;
    }

    private List<Object> streams(String type, String category, String base) {
        List<Object> out = new ArrayList<>();
        long num = 0;
        for (Map<String, Object> item : items(type)) {
            num++;
            String id = Json.text(item, "id");
            if (category != null && !category.isEmpty() && !category.equals(Json.text(item, "category"))) continue;
            if (type.equals("live")) {
                out.add(Http.obj("num", num, "name", Json.text(item, "name"), "stream_type", "live",
                        "stream_id", id, "stream_icon", base + "/images/logo/" + id + ".png",
                        "epg_channel_id", Json.text(item, "epg"), "description", Json.text(item, "description"),
                        "category_id", Json.text(item, "category")));
            } else if (type.equals("movie")) {
                out.add(Http.obj("num", num, "name", Json.text(item, "name"), "stream_type", "movie",
                        "stream_id", id, "stream_icon", base + "/images/poster/" + id + ".png",
                        "year", Json.text(item, "year"), "genre", Boolean.FALSE.equals(item.get("genre_in_list")) ? "" : Json.text(item, "genre"),
                        "category_id", Json.text(item, "category"), "container_extension", extension(item)));
            } else {
                out.add(Http.obj("num", num, "name", Json.text(item, "name"), "stream_type", "series",
                        "series_id", id, "cover", base + "/images/poster/" + id + ".png",
                        "plot", Json.text(item, "plot"), "year", Json.text(item, "year"),
                        "genre", Json.text(item, "genre"), "category_id", Json.text(item, "category")));
            }
        }
        return out;
    }

    private static String extension(Map<String, Object> item) {
        String ext = Json.text(item, "extension");
        return ext.isEmpty() ? "wav" : ext;
    }

    private static String clock(long seconds) {
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    private Object vodInfo(String id, String base) {
        Map<String, Object> item = item("movie", id);
        if (item == null) return null;
        long seconds = Json.number(item, "duration_secs", 5);
        return Http.obj(
                "info", Http.obj("name", Json.text(item, "name"), "plot", Json.text(item, "plot"),
                        "genre", Json.text(item, "genre"), "releasedate", Json.text(item, "year"),
                        "movie_image", base + "/images/poster/" + id + ".png",
                        "backdrop_path", List.of(base + "/images/backdrop/" + id + ".png"),
                        "duration_secs", seconds, "duration", clock(seconds)),
                "movie_data", Http.obj("stream_id", id, "name", Json.text(item, "name"), "stream_type", "movie",
                        "category_id", Json.text(item, "category"), "container_extension", extension(item)));
    }

    private Object seriesInfo(String id, String base) {
        Map<String, Object> series = item("series", id);
        if (series == null) return null;
        Map<String, Object> seasons = new LinkedHashMap<>();
        for (Map<String, Object> episode : episodes.values()) {
            if (episode.get("series") != series) continue;
            String episodeId = Json.text(episode, "id");
            Json.array(seasons.computeIfAbsent(Json.text(episode, "season"), k -> new ArrayList<>())).add(Http.obj(
                    "id", episodeId, "episode_num", episode.get("episode_num"), "season", episode.get("season"),
                    "title", Json.text(episode, "title"), "container_extension", extension(episode),
                    "info", Http.obj("plot", Json.text(episode, "plot"),
                            "duration_secs", Json.number(episode, "duration_secs", 4),
                            "movie_image", base + "/images/episode/" + episodeId + ".png")));
        }
        return Http.obj(
                "info", Http.obj("name", Json.text(series, "name"), "plot", Json.text(series, "plot"),
                        "genre", Json.text(series, "genre"), "releaseDate", Json.text(series, "year"),
                        "cover", base + "/images/poster/" + id + ".png",
                        "backdrop_path", List.of(base + "/images/backdrop/" + id + ".png"),
                        "category_id", Json.text(series, "category")),
                "episodes", seasons);
    }

    /**
     * The channel's programmes repeat in slots of slot_minutes aligned on the epoch; the reply holds
     * the previous slot, the current one and the next eight, with times in epoch seconds.
     */
    private Object shortEpg(String streamId) {
        List<Object> listings = new ArrayList<>();
        Map<String, Object> channel = item("live", streamId);
        Object schedule = channel == null ? null : guide.get(Json.text(channel, "epg"));
        if (schedule != null) {
            String epg = Json.text(channel, "epg");
            long slot = Json.number(Json.object(schedule), "slot_minutes", 30) * 60;
            List<Object> programmes = Json.array(Json.object(schedule).get("programmes"));
            long current = System.currentTimeMillis() / 1000 / slot;
            for (long k = current - 1; k <= current + 8; k++) {
                Map<String, Object> programme = Json.object(programmes.get((int) Math.floorMod(k, (long) programmes.size())));
                listings.add(Http.obj("id", epg + "-" + k, "epg_id", epg,
                        "title", Json.text(programme, "title"), "description", Json.text(programme, "description"),
                        "start_timestamp", k * slot, "stop_timestamp", (k + 1) * slot));
            }
        }
        return Http.obj("epg_listings", listings);
    }

    private void playlist(HttpExchange exchange, String base) throws IOException {
        Map<String, String> q = Http.query(exchange);
        String username = q.getOrDefault("username", ""), password = q.getOrDefault("password", "");
        if (allowed(exchange, username, password) == null) return;
        String credentials = segment(username) + "/" + segment(password);
        // Any type or output query parameter is ignored. The list is always the extended #EXTINF
        // form with .ts links for live channels, whereas an Xtream-style get.php changes its
        // format with those parameters.
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (Map<String, Object> item : items("live")) {
            String id = Json.text(item, "id"), name = Json.text(item, "name");
            m3u.append("#EXTINF:-1 tvg-id=\"").append(Json.text(item, "epg")).append("\" tvg-name=\"").append(name)
                    .append("\" tvg-logo=\"").append(base).append("/images/logo/").append(id).append(".png\" group-title=\"")
                    .append(categoryName("live", item)).append("\",").append(name).append('\n')
                    .append(base).append("/live/").append(credentials).append('/').append(id).append(".ts\n");
        }
        for (Map<String, Object> item : items("movie")) {
            String id = Json.text(item, "id"), name = Json.text(item, "name");
            m3u.append("#EXTINF:-1 tvg-name=\"").append(name).append("\" tvg-logo=\"").append(base)
                    .append("/images/poster/").append(id).append(".png\" group-title=\"")
                    .append(categoryName("movie", item)).append("\",").append(name).append('\n')
                    .append(base).append("/movie/").append(credentials).append('/').append(id)
                    .append('.').append(extension(item)).append('\n');
        }
        for (Map<String, Object> episode : episodes.values()) {
            Map<String, Object> series = Json.object(episode.get("series"));
            String name = String.format("%s S%02d E%02d", Json.text(series, "name"),
                    Json.number(episode, "season", 1), Json.number(episode, "episode_num", 1));
            m3u.append("#EXTINF:-1 series-id=\"").append(Json.text(series, "id")).append("\" tvg-name=\"").append(name)
                    .append("\" tvg-logo=\"").append(base).append("/images/poster/").append(Json.text(series, "id"))
                    .append(".png\" group-title=\"").append(categoryName("series", series)).append("\",").append(name).append('\n')
                    .append(base).append("/series/").append(credentials).append('/').append(Json.text(episode, "id"))
                    .append('.').append(extension(episode)).append('\n');
        }
        Http.entity(exchange, "audio/x-mpegurl; charset=utf-8", m3u.toString().getBytes(StandardCharsets.UTF_8));
    }

    private String categoryName(String type, Map<String, Object> item) {
        for (Map<String, Object> category : categories(type))
            if (Json.text(category, "id").equals(Json.text(item, "category"))) return Json.text(category, "name");
        return "";
    }

    private static String segment(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private void stream(HttpExchange exchange, Matcher m) throws IOException {
        String type = m.group(1), id = m.group(4), ext = m.group(5);
        if (allowed(exchange, URLDecoder.decode(m.group(2), StandardCharsets.UTF_8),
                URLDecoder.decode(m.group(3), StandardCharsets.UTF_8)) == null) return;
        Map<String, Object> item = type.equals("series") ? episodes.get(id) : item(type, id);
        String expected = item == null ? null : type.equals("live") ? "ts" : extension(item);
        if (item == null || !expected.equals(ext)) { Http.json(exchange, 404, Http.obj("error", "not found")); return; }
        if (Boolean.TRUE.equals(item.get("refused"))) { Http.json(exchange, 503, Http.obj("error", "stream unavailable")); return; }
        double seconds = Json.number(item, "duration_secs", 5);
        boolean video = item.containsKey("intro_at_secs");
        // A live channel gets a finite body here, WAV audio lasting duration_secs (5 by default).
        // A real provider serves a continuous MPEG transport stream for the .ts extension. The
        // body is built once per type and id and then cached.
        Http.entity(exchange, video ? "video/x-msvideo" : "audio/wav", media.computeIfAbsent(type + ":" + id, k -> {
            try { return video ? Media.avi(id, seconds, Json.number(item, "intro_at_secs", 0)) : Media.wav(id, seconds); }
            catch (IOException e) { throw new IllegalStateException(e); }
        }));
    }
}
