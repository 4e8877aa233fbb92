/*
 * Looks up a French plot for one film or series on French Wikipedia, for StoryArchive when the
 * provider's synopsis is not verified French. lookup searches the encyclopedia, keeps the first
 * article whose title (without its bracketed qualifier) has the item's title key, the right kind
 * and, when the item has a year, that year in its qualifier or opening text, and reads the
 * article's plain text with its current revision id. The Synopsis (or Résumé, Intrigue, Histoire,
 * Scénario) section becomes HTML paragraphs followed by a source line linking that exact revision
 * through https://fr.wikipedia.org/w/index.php?oldid=, which is how the details sheet and the
 * export tell such plots apart. It blocks, returns "" when no article fits, and throws
 * IOException when the service cannot be read.
 */
package fr.dalroza.tv.data.repository;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.dalroza.tv.ui.portal.cinema.CinemaItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** French plots from French Wikipedia, with a link to the revision they were read from. */
final class FrenchStoryLookup {
    private static final HttpUrl API = HttpUrl.get("https://fr.wikipedia.org/w/api.php");
    private static final String REVISION = "https://fr.wikipedia.org/w/index.php?oldid=";
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .callTimeout(20, TimeUnit.SECONDS).build();
    /** "Heat (film, 1995)" gives "Heat" and "film, 1995". */
    private static final Pattern QUALIFIED = Pattern.compile("^(.*?)\\s*\\(([^()]*)\\)\\s*$");
    private static final Pattern YEAR = Pattern.compile("(?<![0-9])(?:19|20)[0-9]{2}(?![0-9])");
    private static final Pattern PLOT = Pattern.compile(
            "(?imu)^(=+)\\s*(?:synopsis|résumé|intrigue|histoire|scénario)\\s*\\1\\s*$");
    private static final Pattern HEADING = Pattern.compile("(?m)^=+[^=\\n]+=+\\s*$");

    private FrenchStoryLookup() { }

    static String lookup(CinemaItem item) throws IOException {
        try {
            return find(item);
        } catch (RuntimeException malformed) {
            throw new IOException("Réponse Wikipédia illisible", malformed);
        }
    }

    private static String find(CinemaItem item) throws IOException {
        GenreArbiter.Work work = new GenreArbiter.Work(item.type, item.title, item.year);
        if (!work.identifiable()) return "";
        boolean movie = "MOVIE".equals(work.type);
        JsonObject found = get(API.newBuilder()
                .addQueryParameter("list", "search")
                .addQueryParameter("srsearch", item.title + (movie ? " film " : " série télévisée ") + work.year)
                .addQueryParameter("srnamespace", "0")
                .addQueryParameter("srlimit", "5"));
        for (JsonElement hit : array(found, "search")) {
            String page = hit.getAsJsonObject().get("title").getAsString();
            Matcher qualified = QUALIFIED.matcher(page);
            String base = qualified.matches() ? qualified.group(1) : page;
            String qualifier = qualified.matches() ? qualified.group(2).toLowerCase(Locale.ROOT) : "";
            // A film must not land on a series article, nor a series on a film article; a year
            // in the qualifier must be the work's.
            boolean dated = YEAR.matcher(qualifier).find();
            if (qualifier.contains(movie ? "série" : "film") || dated && !qualifier.contains(work.year)
                    || !new GenreArbiter.Work(work.type, base, "").title.equals(work.title)) continue;
            JsonArray pages = array(get(API.newBuilder()
                    .addQueryParameter("prop", "extracts|revisions")
                    .addQueryParameter("explaintext", "1")
                    .addQueryParameter("exsectionformat", "wiki")
                    .addQueryParameter("rvprop", "ids")
                    .addQueryParameter("titles", page)), "pages");
            if (pages.size() == 0) continue;
            JsonObject article = pages.get(0).getAsJsonObject();
            JsonArray revisions = article.has("revisions") ? article.getAsJsonArray("revisions") : new JsonArray();
            String text = article.has("extract") ? article.get("extract").getAsString() : "";
            long revision = revisions.size() == 0 ? 0 : revisions.get(0).getAsJsonObject().get("revid").getAsLong();
            Matcher heading = HEADING.matcher(text);
            String opening = heading.find() ? text.substring(0, heading.start()) : text;
            // Without a year in the qualifier, the opening text must name the work's year.
            if (!dated && !opening.contains(work.year)) continue;
            String plot = section(text);
            if (revision <= 0 || plot.isEmpty()) continue;
            return plot + "<br><br>Source : <a href=\"" + REVISION + revision + "\">Wikipédia en français</a>";
        }
        return "";
    }

    /** The plot section's paragraphs as escaped HTML, or "" when the article has none. */
    private static String section(String text) {
        Matcher start = PLOT.matcher(text);
        if (!start.find()) return "";
        Matcher end = HEADING.matcher(text);
        String body = text.substring(start.end(), end.find(start.end()) ? end.start() : text.length());
        List<String> paragraphs = new ArrayList<>();
        for (String line : body.split("\\n")) if (!line.trim().isEmpty()) paragraphs.add(TextUtils.htmlEncode(line.trim()));
        return String.join("<br><br>", paragraphs);
    }

    private static JsonArray array(JsonObject answer, String name) throws IOException {
        JsonElement query = answer.get("query");
        if (query == null || !query.isJsonObject()) return new JsonArray();
        JsonElement value = query.getAsJsonObject().get(name);
        if (value == null || !value.isJsonArray()) throw new IOException("Réponse Wikipédia inattendue");
        return value.getAsJsonArray();
    }

    /** One API query in JSON format 2; a refused or empty answer is an IOException. */
    private static JsonObject get(HttpUrl.Builder url) throws IOException {
        Request request = new Request.Builder().url(url
                .addQueryParameter("action", "query")
                .addQueryParameter("format", "json")
                .addQueryParameter("formatversion", "2").build()).build();
        try (Response response = CLIENT.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null)
                throw new IOException("Wikipédia indisponible (HTTP " + response.code() + ")");
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }
}
