/*
 * Drives PortalActivity end to end under Robolectric against the provider at PROVIDER, each test
 * starting from a saved session and a catalogue refresh run by hand in openSynced. The tests check
 * the home rows and the chosen start tab, the live guide line, and the bouquet grid's search,
 * favourites filter, pins and saved scroll position. They also cover the watched mark on the
 * series page, the bouquet ZIP export and the Wi-Fi-only refresh. Helpers turn the screens into
 * plain strings, such as rows as "title|count", card titles and visible texts. Every controller
 * made through open is kept in screens, and close destroys it after the test.
 */
package fr.dalroza.tv.ui.portal;

import static fr.dalroza.tv.Screens.byLabel;
import static fr.dalroza.tv.Screens.choose;
import static fr.dalroza.tv.Screens.click;
import static fr.dalroza.tv.Screens.find;
import static fr.dalroza.tv.Screens.idle;
import static fr.dalroza.tv.Screens.jobParameters;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import fr.dalroza.tv.R;
import fr.dalroza.tv.data.local.SessionManager;
import fr.dalroza.tv.data.repository.CatalogRefreshJob;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The portal (issues 5 and 6) against the provider stand-in, from a session saved as the sign-in
 * with a typed server saves it. JobScheduler under Robolectric records the catalogue refresh job
 * but never starts it, so the tests start the scheduled job with its own extras, as the system
 * would.
 */
@RunWith(RobolectricTestRunner.class)
public class PortalActivityTest {
    /**
     * The port comes from STUB_PROVIDER_PORT when set, otherwise 8089 is used.
     */
    private static final String PROVIDER = "http://localhost:"
            + System.getenv().getOrDefault("STUB_PROVIDER_PORT", "8089");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled only by open; close walks it after each test.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** Closes the screens a test opened, so none keeps observing the refresh job afterwards. */
    @After
    public void close() {
        for (ActivityController<?> screen : screens) {
            // Screens the test already destroyed, like the portal closed mid-test, are skipped
            // rather than driven through their lifecycle again.
            if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
        }
    }

    @Test
    public void opensOnStartTabWithRowsOfEachTabAndLiveGuide() throws Exception {
        // The home tab shows three rows from each of the film, series and live tabs, in that
        // order.
        ActivityController<PortalActivity> portal = openSynced();
        assertEquals(Arrays.asList("Action|4", "Comédie VF|3", "Jeunesse|2", "Drame|2", "Policier|2",
                "Jeunesse|1", "Info|3", "Sport|2", "Jeunesse|2"), rows(portal.get()));

        // Sets the start page to Séries through the profile menu, then destroys the portal so the
        // next one has to read the saved choice.
        portal.get().findViewById(R.id.btnProfile).performClick();
        choose("Personnaliser l’accueil");
        choose("Page au démarrage");
        choose("Séries");
        portal.pause().stop().destroy();
        portal = open(PortalActivity.class, null).windowFocusChanged(true);
        PortalActivity activity = portal.get();
        idle(1500);
        assertEquals(R.id.nav_series,
                ((BottomNavigationView) activity.findViewById(R.id.bottomNav)).getSelectedItemId());
        assertEquals("Séries", text(activity, R.id.tvSectionTitle));
        // The series tab repeats the home's middle three rows.
        assertEquals(Arrays.asList("Drame|2", "Policier|2", "Jeunesse|1"), rows(activity));

        activity.findViewById(R.id.nav_movie).performClick();
        idle(300);
        // The film tab also lists "Adultes +18", a row the home tab leaves out.
        assertEquals(Arrays.asList("Action|4", "Comédie VF|3", "Jeunesse|2", "Adultes +18|2"),
                rows(activity));

        activity.findViewById(R.id.nav_live).performClick();
        List<String> guide = Arrays.asList("Le Journal", "Le Grand Débat", "Économie Express",
                "Le Monde en Direct");
        // Matches the hero line "start – end  title   ·   Ensuite start  title": group 1 is the
        // current programme's end, group 2 its title, group 3 the next start and group 4 the next
        // title.
        Pattern slots = Pattern.compile(
                "\\d\\d:\\d\\d – (\\d\\d:\\d\\d)  (.+)   ·   Ensuite (\\d\\d:\\d\\d)  (.+)");
        Matcher hero = slots.matcher("");
        // Polls up to 100 times at 100 ms until the guide line has loaded; reset feeds the latest
        // text into the same matcher, so its groups are ready after the loop.
        for (int i = 0; i < 100 && !hero.reset(text(activity, R.id.tvHeroMeta)).matches(); i++) idle(100);
        assertTrue(text(activity, R.id.tvHeroMeta), hero.matches());
        // The next programme starts when the current one ends, e.g. "– 20:30" then "Ensuite
        // 20:30".
        assertEquals(hero.group(1), hero.group(3));
        // The next title follows the current one in guide order, wrapping round: "Le Monde en
        // Direct" at index 3 gives (3 + 1) % 4 = 0, "Le Journal".
        assertEquals((guide.indexOf(hero.group(2)) + 1) % guide.size(), guide.indexOf(hero.group(4)));
        assertEquals(Arrays.asList("Info|3", "Sport|2", "Jeunesse|2", "Adultes +18|1"),
                rows(activity));
    }

    @Test
    public void bouquetGridFiltersPinsAndSavedPosition() throws Exception {
        ActivityController<PortalActivity> portal = openSynced();
        View grid = openGrid(portal.get(), "Action");
        RecyclerView cards = grid.findViewById(R.id.grid33_results);
        assertEquals("4 titres", text(grid, R.id.grid33_count));
        // Adding Le Dernier Convoi to Ma liste is what later makes it the only title under
        // "Uniquement mes favoris".
        click(grid, "Plus d’options pour Le Dernier Convoi");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Ajouter à Ma liste");

        ((EditText) grid.findViewById(R.id.grid33_search)).setText("ligne");
        idle(300);
        // The count reads "shown sur total" while a search narrows the grid, and only "total
        // titres" when nothing is hidden.
        assertEquals("1 sur 4 titres", text(grid, R.id.grid33_count));
        assertEquals(Arrays.asList("Ligne de Crête"), titles(cards));
        ((EditText) grid.findViewById(R.id.grid33_search)).setText("");
        grid.findViewById(R.id.grid86_filters).performClick();
        choose("Uniquement mes favoris");
        idle(1000);
        assertEquals(Arrays.asList("Le Dernier Convoi"), titles(cards));
        assertEquals("1 sur 4 titres", text(grid, R.id.grid33_count));
        // Typed with the filter on: of Le Dernier Convoi and Le Phare des Brumes, only the favourite.
        ((EditText) grid.findViewById(R.id.grid33_search)).setText("le");
        idle(1000);
        assertEquals("1 sur 4 titres", text(grid, R.id.grid33_count));
        grid.findViewById(R.id.grid86_filters).performClick();
        // The pin is made before the view is reset, and the reset must leave it in place, as the
        // pinned list checks at the end.
        choose("Épingler ce bouquet");
        grid.findViewById(R.id.grid86_filters).performClick();
        choose("Réinitialiser la vue");
        idle(1000);
        assertEquals("4 titres", text(grid, R.id.grid33_count));

        // Scrolling one card height plus 40 px leaves the first card part hidden, so the restore
        // below has to keep the pixel offset as well as the position.
        cards.scrollBy(0, cards.getChildAt(0).getHeight() + 40);
        idle(300);
        View first = firstCard(cards);
        int top = first.getTop();
        // A card's content description starts with its title followed by a comma.
        assertTrue(String.valueOf(first.getContentDescription()).startsWith("Ligne de Crête,"));
        click(grid, "Fermer");
        grid = openGrid(portal.get(), "Action");
        cards = grid.findViewById(R.id.grid33_results);
        // The grid reopened for the same bouquet shows the same first card at the same top, so the
        // position outlives the closed dialog.
        assertEquals(first.getContentDescription(), firstCard(cards).getContentDescription());
        assertEquals(top, firstCard(cards).getTop());
        click(grid, "Fermer");

        // A fresh portal is opened, so the pin must come from saved state and not from the
        // destroyed activity.
        portal.pause().stop().destroy();
        PortalActivity again = open(PortalActivity.class, null).get();
        idle(1500);
        again.findViewById(R.id.btnCategories).performClick();
        idle(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.bouquet86_shortcuts).performClick();
        choose("Épinglés");
        ListView pinned = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        assertEquals(1, pinned.getAdapter().getCount());
        // A pinned entry reads "bouquet · tab · title count".
        assertEquals("Action · Films · 4", pinned.getAdapter().getItem(0));
    }

    @Test
    public void episodeMarkedWatchedShowsOnSeriesPage() throws Exception {
        PortalActivity portal = openSynced().get();
        portal.findViewById(R.id.nav_series).performClick();
        idle(300);
        click(portal.findViewById(R.id.rvRows), "Les Quais du Nord, Série  •  2018, ouvrir la fiche");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Voir les épisodes");
        // Robolectric only records the started intent, so the series page is opened by hand from
        // it.
        Intent series = shadowOf(portal).getNextStartedActivity();
        assertNotNull(series);

        SeriesDetailActivity page = open(SeriesDetailActivity.class, series).get();
        idle(2000);
        // The first four shown texts of an episode are the season header, the title, the duration
        // and the synopsis.
        assertEquals(Arrays.asList("Saison 1", "Épisode 1 — Le départ", "1 min", "Jeanne quitte le port."),
                texts(page.findViewById(R.id.rvEpisodes), true).subList(0, 4));
        click(page.findViewById(R.id.rvEpisodes), "Actions pour Épisode 1 — Le départ");
        choose("Marquer comme vu");
        // Once the episode is marked, "Vu" comes before the duration and pushes the synopsis out
        // of the first four.
        assertEquals(Arrays.asList("Saison 1", "Épisode 1 — Le départ", "Vu", "1 min"),
                texts(page.findViewById(R.id.rvEpisodes), true).subList(0, 4));

        // A second page built from the same intent also shows "Vu", so the mark is stored and not
        // only drawn.
        SeriesDetailActivity reopened = open(SeriesDetailActivity.class, series).get();
        idle(2000);
        assertEquals("Vu", texts(reopened.findViewById(R.id.rvEpisodes), true).get(2));
    }

    @Test
    public void bouquetZipAndWifiOnlySettingFromApplicationMenu() throws Exception {
        PortalActivity portal = openSynced().get();
        portal.findViewById(R.id.btnProfile).performClick();
        choose("Application");
        choose("Exporter le bouquet complet");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowActivity.IntentForResult picker = null;
        // Polls up to 100 times at 100 ms, since the export asks for a document only after its
        // confirmation has been handled.
        for (int i = 0; i < 100 && picker == null; i++) {
            idle(100);
            picker = shadowOf(portal).getNextStartedActivityForResult();
        }
        assertNotNull(picker);
        // Robolectric has no MediaStore, so the export falls back to the document picker; the
        // picked document keeps what the app writes to it.
        Uri document = Uri.parse("content://documents/bouquet.zip");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(document, saved);
        // Answers the picker as the system would, with the chosen Uri as the result data.
        shadowOf(portal).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
        idle(1000);
        assertNotNull(byLabel(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Bouquet enregistré"));
        String catalogue = null;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(saved.toByteArray()))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.getName().equals("Catalogue.csv")) catalogue = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        assertNotNull(catalogue);
        // The titles appear in double quotes, so the test matches them with their quotes.
        for (String title : Arrays.asList("\"Nova Info HD\"", "\"Le Dernier Convoi\"", "\"Les Quais du Nord\"")) {
            assertTrue(title, catalogue.contains(title));
        }

        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities cellular = ShadowNetworkCapabilities.newInstance();
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        // From here the active network reports cellular transport only.
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), cellular);
        portal.findViewById(R.id.btnProfile).performClick();
        choose("Application");
        choose("Réseau du bouquet");
        choose("Wi-Fi uniquement");
        portal.findViewById(R.id.btnProfile).performClick();
        choose("Application");
        choose("Recharger le catalogue");
        idle(1000);
        // With Wi-Fi only set on cellular, a reload leaves the portal waiting rather than
        // refreshing.
        assertEquals("En attente du Wi-Fi pour actualiser le bouquet", text(portal, R.id.tvStatus));
        // The job pending under the id that startRefreshJob uses carries wifi = true in its
        // extras.
        assertTrue(app.getSystemService(JobScheduler.class).getPendingJob(4410).getExtras().getBoolean("wifi"));
        // Started anyway, the job returns false from onStartJob, and its state still reports the
        // wait for Wi-Fi.
        assertFalse(startRefreshJob());
        idle(300);
        assertEquals("En attente du Wi-Fi pour actualiser le bouquet", CatalogRefreshJob.state().getValue().message);
    }

    /** Saves the session, opens the portal and runs the catalogue refresh it schedules. */
    private ActivityController<PortalActivity> openSynced() throws Exception {
        new SessionManager(app).saveSession(PROVIDER, "alice", "alice-pass");
        // The portal schedules the refresh job while opening; the idle lets that happen before the
        // job is started by hand.
        ActivityController<PortalActivity> portal = open(PortalActivity.class, null);
        idle(1000);
        boolean started = startRefreshJob();
        // The state can still be null if the job never posted one, hence the empty message guard;
        // otherwise its message explains a refusal.
        assertTrue(CatalogRefreshJob.state().getValue() == null ? "" : CatalogRefreshJob.state().getValue().message, started);
        // Waits up to 300 × 100 ms while the job reports running, then requires that it ended
        // without an error.
        for (int i = 0; i < 300 && CatalogRefreshJob.state().getValue().running; i++) idle(100);
        assertEquals(null, CatalogRefreshJob.state().getValue().error);
        idle(1000);
        return portal;
    }

    private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume, so it is on screen when
        // returned.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen;
    }

    private boolean startRefreshJob() throws Exception {
        // Builds the job service and calls onStartJob directly, returning whether the job accepted
        // the work.
        return Robolectric.setupService(CatalogRefreshJob.class).onStartJob(jobParameters(app, 4410));
    }

    private static View openGrid(PortalActivity portal, String bouquet) throws Exception {
        // Clicks the row's "Tout voir" entry for the bouquet; the grid opens as the latest dialog,
        // whose window is returned.
        click(portal.findViewById(R.id.rvRows), "Tout voir · " + bouquet);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * The provider's rows as "title|count", read from the row headers (the count keeps its text
     * in its view); the home add-ons' own rows ("Top 10  ·  …", "Sport  ·  À suivre") are left out.
     */
    private static List<String> rows(PortalActivity portal) {
        RecyclerView list = portal.findViewById(R.id.rvRows);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only rows laid out as children are read; each row's first child is its header, read
            // with hidden views included.
            List<String> header = texts(((ViewGroup) list.getChildAt(i)).getChildAt(0), false);
            // Headers whose first text contains "  ·  " are left out.
            if (!header.get(0).contains("  ·  ")) rows.add(String.join("|", header));
        }
        return rows;
    }

    private static View firstCard(RecyclerView cards) {
        LinearLayoutManager lines = (LinearLayoutManager) cards.getLayoutManager();
        // Returns the view at the first visible position, which may be partly scrolled out of the
        // list.
        return lines.findViewByPosition(lines.findFirstVisibleItemPosition());
    }

    private static List<String> titles(RecyclerView cards) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < cards.getChildCount(); i++) {
            // The title is the content description up to its first comma, so a title with a comma
            // would be cut short.
            titles.add(cards.getChildAt(i).getContentDescription().toString().split(",")[0]);
        }
        return titles;
    }

    private static List<String> texts(View view, boolean shownOnly) {
        List<String> texts = new ArrayList<>();
        collect(view, shownOnly, texts);
        return texts;
    }

    private static void collect(View view, boolean shownOnly, List<String> texts) {
        // With shownOnly, a view that is not visible is skipped along with all its children.
        if (shownOnly && view.getVisibility() != View.VISIBLE) return;
        // Buttons and empty text views add nothing, so lists hold only labels and content text.
        if (view instanceof TextView && !(view instanceof Button) && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), shownOnly, texts);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
