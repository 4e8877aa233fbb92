package fr.dalroza.tv.data.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import fr.dalroza.tv.R;

import fr.dalroza.tv.data.local.AppDatabase;
import fr.dalroza.tv.data.local.SessionManager;
import fr.dalroza.tv.data.local.dao.CatalogDao;
import fr.dalroza.tv.ui.portal.PortalActivity;
import fr.dalroza.tv.ui.portal.cinema.CinemaCatalog;
import fr.dalroza.tv.ui.portal.cinema.CinemaItem;
import fr.dalroza.tv.utils.SourceScope;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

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
    private static final String SERVER = "http://localhost:"
            + System.getenv().getOrDefault("STUB_PROVIDER_PORT", "8089"), USER = "alice", PASS = "alice-pass";
    /** The stand-in lists this film without genres and with a plot not in French. */
    private static final CinemaItem FILM = new CinemaItem("MOVIE", "204", "Le Phare des Brumes", null, "2012", "20", "");

    @Test
    public void afterASyncCatchUpGivesGenresAndFrenchPlotsToRowsExportAndDetails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new SessionManager(app).saveSession(SERVER, USER, PASS);
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        PortalActivity portal = Robolectric.buildActivity(PortalActivity.class).setup().get();
        // The refresh job is started with the id and extras of the job actually scheduled under
        // 4410, which appears only after the portal's setup and the looper have run.
        start(Robolectric.setupService(CatalogRefreshJob.class), await(() -> jobs.getPendingJob(4410)));
        // Job 4206 becomes pending only once the refresh has finished enough to schedule the
        // catch-up, so it is awaited rather than read at once.
        JobInfo catchUp = await(() -> jobs.getPendingJob(4206));
        // Room queries must not run on the main thread, so the film's GenreWork is looked up by id
        // on a worker thread.
        CatalogDao.GenreWork listed = Executors.newSingleThreadExecutor().submit(() -> {
            for (CatalogDao.GenreWork work : AppDatabase.getInstance(app).catalogDao().genreWorks())
                if (FILM.id.equals(work.id)) return work;
            return null;
        }).get();
        // Checks the starting state: no catalogue genres and a mask that is not positive. Any
        // genres seen afterwards therefore come from the catch-up.
        assertTrue(listed.catalogGenres.isEmpty() && listed.catalogGenreMask <= 0);

        GenreCatchupJob job = Robolectric.setupService(GenreCatchupJob.class);
        JobParameters running = start(job, catchUp);
        StoryArchive archive = new StoryArchive(app, SourceScope.key(SERVER, USER));
        // Mapping false to null keeps await polling until both the genre store has the film's key
        // and the archive holds a non-empty plot.
        await(() -> ProviderGenreStore.snapshot(app, SERVER, USER).containsKey(FILM.key())
                && !archive.plot(FILM).isEmpty() ? true : null);
        // Stops the job once the awaited results exist, so it does no further work while the UI is
        // exercised.
        job.onStopJob(running);
        // The store the genre rows read (through Repere).
        assertEquals("Thriller, Drame", ProviderGenreStore.snapshot(app, SERVER, USER).get(FILM.key()));

        // The bouquet export: the decided genres, and the archived plot under its source.
        portal.findViewById(R.id.btnProfile).performClick();
        // Goes through the profile menu to the export entry, matching each entry by the start of
        // its label.
        choose("Application");
        choose("Exporter le bouquet complet");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The export asks for a document to write to; await returns once the portal has started
        // that request for a result.
        ShadowActivity.IntentForResult picker = await(() -> shadowOf(portal).getNextStartedActivityForResult());
        Uri document = Uri.parse("content://documents/bouquet.zip");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Routes writes to this content URI into the in-memory buffer, so the zip the export
        // writes can be read back.
        shadowOf(app.getContentResolver()).registerOutputStream(document, saved);
        shadowOf(portal).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
        // The success message appears only after the export has finished writing, so the buffer is
        // complete once it shows.
        await(() -> shown(ShadowDialog.getLatestDialog(), "Bouquet enregistré"));
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(saved.toByteArray()));
        zip.getNextEntry();
        // Takes the text after the quoted title up to CRLF in the first zip entry, which is the
        // rest of the film's row. Its fields are quoted and separated by semicolons.
        String row = new String(zip.readAllBytes(), StandardCharsets.UTF_8).split("\"Le Phare des Brumes\"")[1].split("\r\n")[0];
        assertTrue(row, row.contains(";\"Thriller, Drame\";") && row.contains(";\"Wikipédia en français\";"));

        // The genre rows list the film as classed under the genres it got.
        portal.findViewById(R.id.btnCategories).performClick();
        // The last label has trailing spaces and a dot and is matched as a prefix, so it picks the
        // Thriller row entry.
        for (String label : new String[]{"Genres et classements", "Catégories des films et suggestions",
                "Voir toutes les versions du catalogue", "Thriller     ·"}) {
            await(() -> byText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label)).performClick();
        }
        // Waits for the dialog that holds the genre results grid, which opens after the last
        // click.
        Dialog genre = await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.grid33_results) != null
                ? ShadowDialog.getLatestDialog() : null);
        ((EditText) genre.findViewById(R.id.grid33_search)).setText("phare");
        // Items are found by a content description starting with the title and a comma, as the
        // search narrows the grid to films containing phare.
        await(() -> byDescription(genre.findViewById(R.id.grid33_results), FILM.title + ","));

        // The film's details sheet shows the archived plot with its source.
        byDescription(portal.findViewById(R.id.rvRows), FILM.title + ",").performClick();
        // The details sheet is located by its source line. The same text view must also start with
        // the archived plot.
        String shown = await(() -> shown(ShadowDialog.getLatestDialog(), "Source : Wikipédia en français"));
        assertTrue(shown, shown.startsWith("Pendant une tempête, le gardien d'un phare breton"));
    }

    /** A plot is taken from the article of the work's own year, or none is archived. */
    @Test
    public void anotherYearsArticleGivesNoPlot() {
        Application app = RuntimeEnvironment.getApplication();
        new SessionManager(app).saveSession(SERVER, USER, PASS);
        // Same title as the article but year 1990. Old carries its year only in its title (1958).
        // Series has type SERIES.
        CinemaItem other = new CinemaItem("MOVIE", "9901", "Le Phare des Brumes", null, "1990", "20", "");
        CinemaItem old = new CinemaItem("MOVIE", "9902", "LE PHARE DES BRUMES (1958)", null, null, "20", "");
        CinemaItem series = new CinemaItem("SERIES", "9903", "Le Phare des Brumes", null, "", "30", null);
        CinemaCatalog catalog = new CinemaCatalog(List.of(other, old, series), Collections.emptyList());
        StoryArchive archive = new StoryArchive(app, SourceScope.key(SERVER, USER));
        ProviderMetadataRepository sheets = new ProviderMetadataRepository(app);
        // Runs three batches over the same three items before any plot is read, with a check that
        // always returns true.
        for (int i = 0; i < 3; i++) archive.batch(catalog, sheets, SERVER, USER, PASS, () -> true);
        // Neither another year's film nor a series gets a plot. The 1958 title, whose year comes
        // from its brackets, gets the plot of its own article.
        assertEquals("", archive.plot(other));
        assertEquals("", archive.plot(series));
        assertTrue(archive.plot(old).startsWith("Un vieux gardien de phare"));
    }

    /**
     * Builds parameters carrying only the pending job's id and extras, with every other field
     * null, false or zero. The same object is returned so the caller can pass it to onStopJob.
     */
    private static JobParameters start(android.app.job.JobService service, JobInfo job) {
        JobParameters parameters = new JobParameters(null, "", job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null);
        service.onStartJob(parameters);
        return parameters;
    }

    /** Picks the entry starting with the label in the list of the last dialog shown. */
    private static void choose(String label) throws InterruptedException {
        // Waits until the latest dialog contains a ListView, since the dialog may not be shown
        // yet.
        ListView list = await(() -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).startsWith(label)) {
                // Clicks with a row view built by the adapter, so the item listener gets the
                // position and id that a real tap would give.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no entry " + label);
    }

    /**
     * Searches depth-first in pre-order, root first, and returns the first view of the type or
     * null.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Same depth-first search, matching a text view whose text starts with the prefix.
     */
    private static View byText(View view, String prefix) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = byText(((ViewGroup) view).getChildAt(i), prefix);
            if (found != null) return found;
        }
        return null;
    }

    private static View byDescription(View view, String prefix) {
        // String.valueOf turns a missing description into the text null, so views without one are
        // compared rather than throwing.
        if (String.valueOf(view.getContentDescription()).startsWith(prefix)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = byDescription(((ViewGroup) view).getChildAt(i), prefix);
            if (found != null) return found;
        }
        return null;
    }

    /** The text of the dialog's first text view that contains the part, or null. */
    private static String shown(Dialog dialog, String part) {
        return text(dialog.getWindow().getDecorView(), part);
    }

    /**
     * Depth-first. The first text view whose text contains the part wins, even if a later one also
     * matches.
     */
    private static String text(View view, String part) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(part))
            return ((TextView) view).getText().toString();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String found = text(((ViewGroup) view).getChildAt(i), part);
            if (found != null) return found;
        }
        return null;
    }

    /** Runs the main looper until the value shows up, for at most a minute. */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T found;
            // Suppliers dereference dialogs and views that may not exist yet, such as a null
            // latest dialog. A NullPointerException therefore counts as not yet, not as a failure.
            try { found = value.get(); } catch (NullPointerException notYet) { found = null; }
            if (found != null) return found;
            Thread.sleep(100);
        }
        // Reached after 600 tries of 100 ms each, plus the time spent idling the looper.
        throw new AssertionError("timed out");
    }
}
