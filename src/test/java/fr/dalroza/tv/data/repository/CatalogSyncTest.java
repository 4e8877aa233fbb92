package fr.dalroza.tv.data.repository;

import static fr.dalroza.tv.Screens.jobParameters;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;

import fr.dalroza.tv.App;
import fr.dalroza.tv.data.local.SessionManager;
import fr.dalroza.tv.utils.SourceScope;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The catalogue refresh job (CatalogRefreshJob -> SyncRepository) against the provider stand-in,
 * as the portal enqueues it (automatic), from a session saved as the sign-in saves it. The
 * stand-in's log tells how it answered each request.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogSyncTest {
    private static final String PROVIDER = "http://localhost:"
            + System.getenv().getOrDefault("STUB_PROVIDER_PORT", "8089");
    private static final File LOG = new File(
            new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile(), "stubs.log");
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void providerSyncResumesACutPageDownload() throws Exception {
        new SessionManager(app).saveSession(PROVIDER, "alice", "alice-pass");
        // What a film list download cut halfway leaves: its first half and its ETag.
        HttpURLConnection films = (HttpURLConnection) new URL(PROVIDER
                + "/player_api.php?username=alice&password=alice-pass&action=get_vod_streams").openConnection();
        byte[] body = films.getInputStream().readAllBytes();
        File pages = new File(new File(app.getCacheDir(), "bouquet-import"),
                SourceScope.key(SourceScope.key(PROVIDER, "alice"), "alice-pass"));
        String page = SourceScope.key("MOVIE", "global");
        pages.mkdirs();
        Files.write(new File(pages, page + ".partial").toPath(), Arrays.copyOf(body, body.length / 2));
        Files.write(new File(pages, page + ".etag").toPath(), films.getHeaderField("ETag").getBytes(StandardCharsets.UTF_8));

        long mark = LOG.length();
        assertNull(sync("alice").error);
        assertEquals(Arrays.asList("11", "8", "5"), counts());
        assertEquals(Arrays.asList("20", "21", "22", "23"),
                column("SELECT id FROM category WHERE type = 'MOVIE' ORDER BY id"));
        assertTrue(requests(mark, "alice").contains("action=get_vod_streams -> 206"));
    }

    /**
     * dora may make six requests a minute: the seventh of the first pass is refused with a
     * Retry-After, the job holds its retry; the retry answers the playlist with 304 and reads the
     * lists it already had from its pages, so it stays within the limit. No other test uses dora,
     * whose minute this test needs to itself.
     */
    @Test
    public void rateLimitedPlaylistSyncHoldsThenResumesFromItsCheckpoints() throws Exception {
        SessionManager session = new SessionManager(app);
        String playlist = PROVIDER + "/get.php?username=dora&password=dora-pass&type=m3u_plus";
        session.saveSession(PROVIDER, "dora", "dora-pass", null, playlist);
        String error = sync("dora").error;
        assertTrue(error, error.startsWith("Catalogue du fournisseur : Source temporairement limitée (HTTP 429)."));
        assertTrue(session.catalogRetryRemaining(System.currentTimeMillis()) > 29 * 60_000L);
        assertFalse(start());

        // Half an hour later, and past the stand-in's minute.
        session.holdCatalogRetry(PROVIDER, "dora", "dora-pass", playlist, 0);
        Thread.sleep(61_000);
        long mark = LOG.length();
        assertNull(sync("dora").error);
        assertEquals(Arrays.asList("11", "8", "5"), counts());
        assertEquals(Arrays.asList("m3u:Action", "m3u:Adultes +18", "m3u:Comédie VF", "m3u:Jeunesse"),
                column("SELECT id FROM category WHERE type = 'MOVIE' ORDER BY id"));
        String requests = requests(mark, "dora");
        assertTrue(requests, requests.contains("type=m3u_plus -> 304"));
        assertFalse(requests, requests.contains("get_vod_streams") || requests.contains("get_series "));
    }

    /** Enqueues the refresh as the portal does, runs the scheduled job and waits for its end. */
    private CatalogRefreshJob.State sync(String user) throws Exception {
        assertTrue(CatalogRefreshJob.enqueue(app, SourceScope.key(PROVIDER, user), 0, false));
        assertTrue(start());
        for (int i = 0; i < 600 && CatalogRefreshJob.state().getValue().running; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return CatalogRefreshJob.state().getValue();
    }

    private boolean start() {
        return Robolectric.setupService(CatalogRefreshJob.class).onStartJob(jobParameters(app, 4410));
    }

    private List<String> counts() {
        List<String> counts = new ArrayList<>();
        for (String table : new String[]{"movie", "live_channel", "series"})
            counts.addAll(column("SELECT COUNT(*) FROM " + table));
        return counts;
    }

    private static List<String> column(String sql) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = App.getInstance().getDatabase().getOpenHelper().getReadableDatabase().query(sql)) {
            while (cursor.moveToNext()) values.add(cursor.getString(0));
        }
        return values;
    }

    /** The stand-in's log lines for the user's requests written since the mark. */
    private static String requests(long mark, String user) throws Exception {
        try (RandomAccessFile log = new RandomAccessFile(LOG, "r")) {
            byte[] tail = new byte[(int) (log.length() - mark)];
            log.seek(mark);
            log.readFully(tail);
            StringBuilder lines = new StringBuilder();
            for (String line : new String(tail, StandardCharsets.UTF_8).split("\n"))
                if (line.contains("username=" + user + "&")) lines.append(line).append('\n');
            return lines.toString();
        }
    }
}
