/*
 * Stand-in for French Wikipedia's API, https://fr.wikipedia.org/w/api.php, as FrenchStoryLookup
 * asks it, computed from the articles of data/wikipedia.json (title, opening text, sections).
 *   GET /w/api.php?action=query&format=json&formatversion=2&list=search&srsearch=&srlimit=
 *       {"query":{"searchinfo":{"totalhits"},"search":[{"ns":0,"title","pageid","wordcount"}]}}
 *       articles whose title, without its bracketed qualifier, has all its words in the query,
 *       most query words in the whole title first, then in file order; at most srlimit (10).
 *   GET /w/api.php?action=query&format=json&formatversion=2&prop=extracts|revisions&explaintext=1
 *       &exsectionformat=wiki&rvprop=ids&titles=
 *       {"query":{"pages":[{"pageid","ns":0,"title","extract","revisions":[{"revid","parentid"}]}]}}
 *       the extract is the opening text then "== Heading ==" and the text of each section; revid is
 *       derived from the article's content, so an edited article gets a new revision. An unknown
 *       title gives {"title","missing":true}.
 * Other requests give MediaWiki's {"error":{"code","info"}}; words compare without case or accents.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class WikipediaStub implements HttpHandler {
    private final List<Map<String, Object>> articles = new ArrayList<>();

    WikipediaStub(Path data) throws IOException {
        Object root = Json.parse(Files.readString(data.resolve("wikipedia.json"), StandardCharsets.UTF_8));
        for (Object article : Json.array(Json.object(root).get("articles"))) articles.add(Json.object(article));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = Http.query(exchange);
        if (!exchange.getRequestURI().getPath().equals("/w/api.php") || !"query".equals(q.get("action"))) {
            Http.json(exchange, 200, error("badvalue", "Unrecognized value for parameter \"action\"."));
        } else if ("search".equals(q.get("list"))) {
            Http.json(exchange, 200, search(q.getOrDefault("srsearch", ""), q.getOrDefault("srlimit", "10")));
        } else if (q.containsKey("titles") && q.getOrDefault("prop", "").contains("extracts")) {
            Http.json(exchange, 200, page(q.get("titles")));
        } else {
            Http.json(exchange, 200, error("missingparam", "One of the parameters \"list\" or \"titles\" is required."));
        }
    }

    private Object search(String query, String limit) {
        Set<String> asked = new HashSet<>(words(query));
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> article : articles) {
            List<String> base = words(Json.text(article, "title").replaceFirst("\\s*\\([^()]*\\)\\s*$", ""));
            if (!base.isEmpty() && asked.containsAll(base)) hits.add(article);
        }
        hits.sort(Comparator.comparingLong(a -> -words(Json.text(a, "title")).stream().filter(asked::contains).count()));
        List<Object> search = new ArrayList<>();
        for (Map<String, Object> article : hits.subList(0, Math.min(hits.size(), Math.max(1, parse(limit))))) {
            search.add(Http.obj("ns", 0, "title", Json.text(article, "title"), "pageid", articles.indexOf(article) + 1L,
                    "wordcount", (long) words(extract(article)).size()));
        }
        return Http.obj("batchcomplete", true, "query", Http.obj(
                "searchinfo", Http.obj("totalhits", (long) hits.size()), "search", search));
    }

    private Object page(String title) {
        for (Map<String, Object> article : articles) {
            if (!Json.text(article, "title").equals(title)) continue;
            String extract = extract(article);
            long revision = 100_000_000L + Math.floorMod(Http.sha256(extract.getBytes(StandardCharsets.UTF_8)).hashCode(), 900_000_000);
            return pages(Http.obj("pageid", articles.indexOf(article) + 1L, "ns", 0, "title", title, "extract", extract,
                    "revisions", List.of(Http.obj("revid", revision, "parentid", revision - 1))));
        }
        return pages(Http.obj("ns", 0, "title", title, "missing", true));
    }

    private static Object pages(Object page) {
        return Http.obj("batchcomplete", true, "query", Http.obj("pages", List.of(page)));
    }

    /** The plain-text extract in "wiki" section format: opening text, then each "== Heading ==". */
    private static String extract(Map<String, Object> article) {
        StringBuilder text = new StringBuilder(Json.text(article, "intro"));
        for (Object section : Json.array(article.get("sections"))) {
            Map<String, Object> part = Json.object(section);
            text.append("\n\n\n== ").append(Json.text(part, "heading")).append(" ==\n").append(Json.text(part, "text"));
        }
        return text.toString();
    }

    private static List<String> words(String text) {
        String folded = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
        return folded.isEmpty() ? List.of() : Arrays.asList(folded.split(" "));
    }

    private static int parse(String limit) {
        try { return Math.min(10, Integer.parseInt(limit)); } catch (NumberFormatException e) { return 10; }
    }

    private static Object error(String code, String info) {
        return Http.obj("error", Http.obj("code", code, "info", info));
    }
}
