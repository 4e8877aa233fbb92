package fr.dalroza.tv.data.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.os.Looper;

import fr.dalroza.tv.data.local.AppDatabase;
import fr.dalroza.tv.data.local.SessionManager;
import fr.dalroza.tv.data.local.dao.CatalogDao;
import fr.dalroza.tv.ui.portal.PortalViewModel;
import fr.dalroza.tv.ui.portal.cinema.BouquetExport;
import fr.dalroza.tv.ui.portal.cinema.CinemaCatalog;
import fr.dalroza.tv.ui.portal.cinema.CinemaItem;
import fr.dalroza.tv.utils.SourceScope;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import java.util.zip.ZipInputStream;

/** Genre catch-up after a sync, and the French plots it archives, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class GenreCatchupJobTest {
    private static final String SERVER = "http://localhost:8089", USER = "alice", PASS = "alice-pass";
    /** The stand-in lists this film without genres and with a plot not verified French. */
    private static final CinemaItem FILM = new CinemaItem("MOVIE", "202", "Ligne de Crête", null, "2021", "20", "");

    @Test
    public void afterASyncCatchUpGivesGenresAndArchivesTheFrenchPlot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new SessionManager(app).saveSession(SERVER, USER, PASS);
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        new PortalViewModel().syncData(SERVER, USER, PASS);
        start(Robolectric.setupService(CatalogRefreshJob.class), await(() -> jobs.getPendingJob(4410)));
        JobInfo catchUp = await(() -> jobs.getPendingJob(4206));
        CatalogDao.GenreWork listed = Executors.newSingleThreadExecutor().submit(() -> {
            for (CatalogDao.GenreWork work : AppDatabase.getInstance(app).catalogDao().genreWorks())
                if (FILM.id.equals(work.id)) return work;
            return null;
        }).get();
        assertTrue(listed.catalogGenres.isEmpty() && listed.catalogGenreMask <= 0);

        GenreCatchupJob job = Robolectric.setupService(GenreCatchupJob.class);
        JobParameters running = start(job, catchUp);
        StoryArchive archive = new StoryArchive(app, SourceScope.key(SERVER, USER));
        await(() -> ProviderGenreStore.snapshot(app, SERVER, USER).containsKey(FILM.key())
                && !archive.plot(FILM).isEmpty() ? true : null);
        job.onStopJob(running);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Action, Aventure", ProviderGenreStore.snapshot(app, SERVER, USER).get(FILM.key()));
        String plot = archive.plot(FILM);
        assertTrue(plot, plot.startsWith("Deux guides de haute montagne découvrent qu&#39;un réseau")
                && plot.contains("href=\"https://fr.wikipedia.org/w/index.php?oldid="));

        // The bouquet export names the archived plot's source.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        CinemaCatalog catalog = new CinemaCatalog(List.of(FILM), Collections.emptyList());
        BouquetExport.write(zip, catalog, Collections.emptyMap(), Collections.emptyMap(),
                Collections.emptyList(), "", "", "", null, archive.exportPlots(catalog));
        ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()));
        entries.getNextEntry();
        String csv = new String(entries.readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(csv, csv.contains("Ligne de Crête") && csv.contains(";\"Wikipédia en français\";"));
    }

    /** A plot is taken from the article of the work's own year, or none is archived. */
    @Test
    public void anotherYearsArticleGivesNoPlot() {
        Application app = RuntimeEnvironment.getApplication();
        new SessionManager(app).saveSession(SERVER, USER, PASS);
        CinemaItem other = new CinemaItem("MOVIE", "9901", "Ligne de Crête", null, "1990", "20", "");
        CinemaItem old = new CinemaItem("MOVIE", "9902", "LIGNE DE CRETE (1989)", null, null, "20", "");
        CinemaItem series = new CinemaItem("SERIES", "9903", "Ligne de Crête", null, "", "30", null);
        CinemaCatalog catalog = new CinemaCatalog(List.of(other, old, series), Collections.emptyList());
        StoryArchive archive = new StoryArchive(app, SourceScope.key(SERVER, USER));
        ProviderMetadataRepository sheets = new ProviderMetadataRepository(app);
        for (int i = 0; i < 3; i++) archive.batch(catalog, sheets, SERVER, USER, PASS, () -> true);
        assertEquals("", archive.plot(other));
        assertEquals("", archive.plot(series));
        assertTrue(archive.plot(old).startsWith("Un berger des Alpes"));
    }

    private static JobParameters start(android.app.job.JobService service, JobInfo job) {
        JobParameters parameters = new JobParameters(null, "", job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null);
        service.onStartJob(parameters);
        return parameters;
    }

    /** Runs the main looper until the value shows up, for at most a minute. */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T found = value.get();
            if (found != null) return found;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }
}
