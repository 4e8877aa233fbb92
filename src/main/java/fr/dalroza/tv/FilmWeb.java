/*
 * Fetches ranked film and series lists from JSON feeds, reduces each one to compact rows, and
 * merges every source into one shared map keyed by title. Each source is kept in the memory map
 * and in a cache file. Each load first reads the cache file, then downloads only when allowed,
 * fresh data is missing or stale, and no attempt was made in the last 30 seconds. sync loads every
 * source and then rebuilds books and revision from memory. supplement fetches only the visible
 * group's genre feeds. Both are synchronized on the class, which guards the two plain HashMaps
 * they share.
 */
package fr.dalroza.tv;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class FilmWeb {
  /**
   * Replaced as a whole by sync with an unmodifiable map, so readers on other threads never see a
   * half-built one.
   */
  static volatile Map<String, GenreFilms.Info> books = Collections.emptyMap();
  static volatile long revision;
  static volatile boolean ready;
  /**
   * Last download attempt time per source name, recorded before the request, so a failed request
   * is also throttled.
   */
  static final Map<String, Long> attempted = new HashMap<>();
  /**
   * Parsed source per name, each an object with at, apple, group and rows.
   */
  static final Map<String, JSONObject> memory = new HashMap<>();
  static final long TTL = 15 * 60_000L;
  static final long MAX = 7 * 24 * 60 * 60_000L;
  static final String APPLE = "https://itunes.apple.com/fr/rss/topmovies/limit=100";
  static final String CMETA =
    "https://cinemeta-catalogs.strem.io/top/catalog/movie/";

  /**
   * Newest fetch time of the apple sources (fr) and of the others (notes), plus whether any
   * counted source is older than TTL.
   */
  static final class State {
    long fr;
    long notes;
    boolean old;

    /**
     * For example, a source fetched 16 minutes ago gives 960000 ms, which exceeds TTL (900000), so
     * old becomes true and stays true.
     */
    void age(boolean apple, long at) {
      if (apple) fr = Math.max(fr, at); else notes = Math.max(notes, at);
      old |= System.currentTimeMillis() - at > TTL;
    }
  }

  /**
   * Closes the stream in every case and decodes the bytes as UTF-8 only after the whole body fits.
   */
  static String read(InputStream raw, int max) throws IOException {
    try (InputStream input = raw; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[16384];
      for (int read; (read = input.read(buffer)) != -1; ) {
        // The check runs before each write, so with max 160000 and 150000 bytes held, a further
        // 16384-byte chunk throws even if the real body would stop short of the limit.
        if (out.size() + read > max) throw new IOException("Taille");
        out.write(buffer, 0, read);
      }
      return out.toString("UTF-8");
    }
  }

  /**
   * Each kept row is [key, id, genres, rank, score], with rank equal to the position in the feed
   * plus one. An empty result throws, so load keeps the previous data instead of storing nothing.
   */
  static JSONObject parse(String raw, boolean apple, int group, long at) throws Exception {
    JSONObject root = new JSONObject(raw);
    JSONArray entries;
    if (apple) {
      entries = root.getJSONObject("feed").getJSONArray("entry");
    } else entries = root.getJSONArray("metas");
    JSONArray kept = new JSONArray();
    // Only the first 120 feed entries are examined, so ranks never exceed 120.
    for (int i = 0; i < Math.min(120, entries.length()); i++) {
      JSONObject item = entries.optJSONObject(i);
      if (item == null) continue;
      String title;
      String date;
      String genreText;
      String id;
      double score;
      if (apple) {
        JSONObject name = item.optJSONObject("im:name");
        JSONObject release = item.optJSONObject("im:releaseDate");
        JSONObject category = item.optJSONObject("category");
        JSONObject identity = item.optJSONObject("id");
        if (name == null || release == null || category == null || identity == null
          || !category.has("attributes") || !identity.has("attributes")) continue;
        title = name.optString("label", "");
        date = release.optString("label", "");
        genreText = category.getJSONObject("attributes").optString("label", "");
        id = identity.getJSONObject("attributes").optString("im:id", "");
        // Apple entries need a numeric id of 1 to 18 digits, and their score is always 0.
        if (!id.matches("[0-9]{1,18}")) continue;
        score = 0;
      } else {
        // Group -2 is the series feed, and every other group accepts only movie items.
        String expected = group == -2 ? "series" : "movie";
        if (!expected.equals(item.optString("type", "movie"))) continue;
        title = item.optString("name", "");
        date = item.optString("releaseInfo", item.optString("year", ""));
        id = item.optString("id", "");
        if (!id.matches("tt[0-9]{4,15}")) continue;
        JSONArray source = item.optJSONArray("genres");
        if (source == null) source = item.optJSONArray("genre");
        StringBuilder joined = new StringBuilder();
        if (source != null) for (int g = 0; g < source.length() && g < 15; g++)
          joined.append(source.optString(g, "")).append(',');
        genreText = joined.toString();
        score = item.optDouble("imdbRating", 0);
        // Also rejects NaN, which JSONArray cannot hold
        if (!(score > 0) || !(score <= 10)) score = 0;
      }
      // Oversized entries are skipped, so their rank number is missing from the rows.
      if (title.length() > 260 || genreText.length() > 420) continue;
      String titleKey = GenreFilms.key(title, date);
      if (titleKey.isEmpty()) continue;
      // The prefix keeps a series out of the same map entry as a film with the same title key.
      kept.put(new JSONArray().put(group == -2 ? "SERIES:" + titleKey : titleKey)
        .put(id).put(GenreFilms.genres(genreText)).put(i + 1).put(score));
    }
    if (kept.length() == 0) throw new IOException("Aucun film");
    return new JSONObject().put("at", at).put("apple", apple).put("group", group).put("rows", kept);
  }

  /**
   * Column 0 of Info.join receives 0 for apple sources and 1 for the others, and rows that share a
   * key add into one Info.
   */
  static void join(Map<String, GenreFilms.Info> target, JSONObject item) throws Exception {
    boolean apple = item.getBoolean("apple");
    int group = item.getInt("group");
    JSONArray rows = item.getJSONArray("rows");
    for (int i = 0; i < rows.length(); i++) {
      JSONArray row = rows.getJSONArray(i);
      target.computeIfAbsent(row.getString(0), k -> new GenreFilms.Info())
        .join(apple ? 0 : 1, row.getString(1), row.getInt(2), row.getInt(3), (float) row.getDouble(4), group);
    }
  }

  /**
   * Name "fr3" maps to lf-films-113-fr3.json in the cache directory.
   */
  static AtomicFile file(Context context, String name) {
    return new AtomicFile(new File(context.getCacheDir(), "lf-films-113-" + name + ".json"));
  }

  static boolean online(Context context) {
    try {
      ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
      if (manager == null) return false;
      NetworkCapabilities caps = manager.getNetworkCapabilities(manager.getActiveNetwork());
      return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    } catch (Exception e) {
      // A failed connectivity query counts as online.
      return true;
    }
  }

  /**
   * Sets memory[name] to valid data no older than MAX, or removes it. Then it may download, which
   * replaces both memory and the file only if parsing succeeds.
   */
  static void load(Context context, String name, boolean apple, int group, String url,
    boolean online, boolean refresh) {
    long now = System.currentTimeMillis();
    JSONObject current = memory.get(name);
    AtomicFile cache = file(context, name);
    if (current == null && cache.getBaseFile().exists()) {
      try {
        current = new JSONObject(read(cache.openRead(), 160_000));
        current.getJSONArray("rows");
        // A cached file written for another feed type or group is ignored.
        if (current.getBoolean("apple") != apple || current.getInt("group") != group) current = null;
      } catch (Exception e) { current = null; }
    }
    long age = current == null ? Long.MAX_VALUE : now - current.optLong("at");
    // A negative age, meaning the clock went back, or one over seven days, discards the data.
    if (age < 0 || age > MAX) {
      current = null;
      memory.remove(name);
    } else memory.put(name, current);
    // With refresh set, data younger than TTL is downloaded again anyway.
    if (!online || (!refresh && current != null && age < TTL)) return;
    long requestAt = attempted.getOrDefault(name, 0L);
    if (now - requestAt < 30_000) return;
    attempted.put(name, now);
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(url).openConnection();
      // Redirects are not followed, so a 3xx status returns at the next check without changing
      // anything.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(3800);
      connection.setReadTimeout(5200);
      connection.setRequestProperty("Accept", "application/json, text/javascript");
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;
      String raw = read(connection.getInputStream(), 2_400_000);
      JSONObject parsed = parse(raw, apple, group, now);
      memory.put(name, parsed);
      FileOutputStream out = null;
      try {
        // The file is replaced as a whole, and a failed write leaves the previous file intact
        // while memory already holds the new data.
        out = cache.startWrite();
        out.write(parsed.toString().getBytes(StandardCharsets.UTF_8));
        cache.finishWrite(out);
      } catch (Exception error) {
        if (out != null) cache.failWrite(out);
      }
    } catch (Exception ignored) {
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  /**
   * Passes online as true without checking connectivity, and skips a feed whose memory copy is
   * younger than TTL.
   */
  static synchronized void supplement(Context context, int visibleGroup) {
    long now = System.currentTimeMillis();
    String frKey = "fr" + visibleGroup;
    String cinemetaKey = "cm" + visibleGroup;
    if (GenreFilms.FR[visibleGroup] > 0
      && (!memory.containsKey(frKey) || now - memory.get(frKey).optLong("at") >= TTL))
      load(context, frKey, true, visibleGroup,
        APPLE + "/genre=" + GenreFilms.FR[visibleGroup] + "/json", true, false);
    if (!GenreFilms.CM[visibleGroup].isEmpty()
      && (!memory.containsKey(cinemetaKey) || now - memory.get(cinemetaKey).optLong("at")
      >= TTL))
      load(context, cinemetaKey, false, visibleGroup,
        CMETA + "top/genre=" + GenreFilms.CM[visibleGroup] + ".json", true, false);
  }

  static synchronized State sync(Context context, int visibleGroup, boolean userInitiated, boolean forceSources) {
    // Only user-initiated syncs may download, and only when a network is available.
    boolean online = userInitiated && online(context);
    load(context, "fr", true, -1, APPLE + "/json", online, forceSources);
    load(context, "world", false, -1, CMETA + "top.json", online, forceSources);
    load(context, "rated", false, -1,
      "https://cinemeta-catalogs.strem.io/imdbRating/catalog/movie/imdbRating.json", online, forceSources);
    load(context, "series", false, -2,
      "https://cinemeta-catalogs.strem.io/top/catalog/series/top.json", online, forceSources);
    for (int g = 0; g < GenreFilms.LABELS.length; g++) {
      // Genre feeds other than the visible group are only read from memory or cache.
      boolean download = online && g == visibleGroup;
      if (GenreFilms.FR[g] > 0) load(context, "fr" + g, true, g,
        APPLE + "/genre=" + GenreFilms.FR[g] + "/json", download, forceSources);
      if (!GenreFilms.CM[g].isEmpty()) load(context, "cm" + g, false, g,
        CMETA + "top/genre=" + GenreFilms.CM[g] + ".json", download, forceSources);
    }
    List<JSONObject> sources = new ArrayList<>(memory.values());
    // Sources are joined from oldest to newest by fetch time.
    sources.sort(Comparator.comparingLong(object -> object.optLong("at")));
    State state = new State();
    Map<String, GenreFilms.Info> next = new HashMap<>();
    // Sum of all source timestamps; changes whenever any source is refreshed
    long newest = 0;
    // A source that fails partway is skipped after any rows it already added.
    for (JSONObject source : sources) try {
      join(next, source);
      int sourceGroup = source.getInt("group");
      long sourceAt = source.getLong("at");
      newest += sourceAt;
      // Only global sources and the visible group's genre sources count toward freshness. Series
      // (-2) and other groups never do.
      if (sourceGroup == -1 || sourceGroup == visibleGroup)
        state.age(source.getBoolean("apple"), sourceAt);
    } catch (Exception ignored) {
    }
    // ready is set only after books and revision, so a reader that sees ready also sees the new
    // map.
    books = Collections.unmodifiableMap(next);
    revision = newest;
    ready = true;
    return state;
  }
}
