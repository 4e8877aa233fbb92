/*
 * Entry point of the stand-ins for the app's outside services (see stubs/README.md), run as its
 * own process by stubs/start.sh:
 *   java -cp target/stubs/classes Stubs <data dir> <state dir> <keystore.p12> <keystore password>
 * It serves, on 127.0.0.1 only:
 *   - plain HTTP on port $STUB_PROVIDER_PORT (default 8089): the IPTV provider (ProviderStub);
 *   - HTTPS on port 443, one certificate for every host name of stubs/hosts, dispatching on the
 *     Host header to the handler registered for that name below.
 * Each request is logged on standard output (start.sh sends it to target/stubs/stubs.log).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalTime;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Stubs {
    private Stubs() {}

    public static void main(String[] args) throws Exception {
        Path data = Path.of(args[0]), state = Path.of(args[1]), keystore = Path.of(args[2]);
        char[] password = args[3].toCharArray();
        int port = Integer.parseInt(System.getenv().getOrDefault("STUB_PROVIDER_PORT", "8089"));
        String provider = "http://127.0.0.1:" + port;
        ExecutorService pool = Executors.newCachedThreadPool();

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", logged("provider", new ProviderStub(data)));
        http.setExecutor(pool);

        // HTTPS stand-ins by host name. To add one (e.g. fr.wikipedia.org): register its handler
        // here and add the name to stubs/hosts; start.sh then re-issues the certificate with it.
        RankingsStub rankings = new RankingsStub(data);
        Map<String, HttpHandler> hosts = new LinkedHashMap<>();
        hosts.put("gateway.example", new GatewayStub(data, provider));
        hosts.put("activation.example", new ActivationStub());
        hosts.put("playback-seat.example", new PlaybackSeatStub());
        hosts.put("tv-link.example", new PairingRelayStub());
        hosts.put("presence.example", RecorderStubs.presence(state));
        hosts.put("incidents.example", RecorderStubs.incidents(state));
        hosts.put("reports.example", RecorderStubs.reports(state));
        hosts.put("updates.example", new UpdatesStub(data));
        hosts.put("itunes.apple.com", rankings.apple());
        hosts.put("cinemeta-catalogs.strem.io", rankings.cinemeta());

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls(keystore, password)));
        https.createContext("/", exchange -> {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"))
                    .replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            HttpHandler handler = hosts.get(host);
            logged(host, handler != null ? handler
                    : e -> Http.json(e, 421, Http.obj("error", "no stand-in for " + host))).handle(exchange);
        });
        https.setExecutor(pool);

        http.start();
        https.start();
        System.out.println("stubs: provider on " + provider + ", HTTPS on 127.0.0.1:443 for " + hosts.keySet());
    }

    private static SSLContext tls(Path keystore, char[] password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) { store.load(in, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** Logs one line per request and turns an unexpected failure into a 500 reply. */
    private static HttpHandler logged(String name, HttpHandler handler) {
        return exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception error) {
                error.printStackTrace(System.out);
                try { Http.json(exchange, 500, Http.obj("error", String.valueOf(error))); } catch (Exception ignored) { }
            } finally {
                log(name, exchange);
                exchange.close();
            }
        };
    }

    private static synchronized void log(String name, HttpExchange exchange) {
        System.out.println(LocalTime.now() + " " + name + " " + exchange.getRequestMethod() + " "
                + exchange.getRequestURI() + " -> " + exchange.getResponseCode());
    }
}
