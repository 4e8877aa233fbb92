/*
 * Robolectric tests that drive PortalActivity on a 411 dp wide phone after openSynced has saved a
 * session, opened the portal and run the catalogue refresh job it schedules. Each test then clicks
 * through the portal and its dialogs, finding views by their visible label with byLabel and
 * reading the dialog shown last through latest. Home rows and card lists are read from the
 * RecyclerView layout by rowTitles, row and cards. idle advances the main looper alongside real
 * time, so work done on background threads can post its results back before each assertion.
 */
package fr.dalroza.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import fr.dalroza.tv.data.local.SessionManager;
import fr.dalroza.tv.data.repository.CatalogRefreshJob;
import fr.dalroza.tv.ui.portal.PortalActivity;
import fr.dalroza.tv.ui.portal.cinema.CinemaCatalog;
import fr.dalroza.tv.ui.portal.cinema.CinemaItem;
import fr.dalroza.tv.utils.PlaybackStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The portal's home add-ons started as PortalActivity starts them, from a session saved
 * as the sign-in saves it, against the provider and ranking stand-ins. A 411 dp wide phone, so the
 * search row has room for the guided-search button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class HomeAddOnsTest {
    private static final String PROVIDER = "http://localhost:"
            + System.getenv().getOrDefault("STUB_PROVIDER_PORT", "8089");
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Checks the live tab's sport row from the dock, then the series category pane reached through
     * the catalogue tools menu.
     */
    @Test
    public void dockExtraRowsAndCategoryPane() throws Exception {
        PortalActivity portal = openSynced();
        // Only the prefix is fixed, so the rest of the top 10 title can vary.
        assertTrue(rowTitles(portal).stream().anyMatch(t -> t.startsWith("Top 10  ·  Sélection ")));

        // Dock buttons are tagged dock-N; dock-3 must switch the bottom navigation to the live
        // tab.
        portal.getWindow().getDecorView().findViewWithTag("dock-3").performClick();
        idle(1500);
        assertEquals(R.id.nav_live, ((BottomNavigationView) portal.findViewById(R.id.bottomNav)).getSelectedItemId());
        // indexOf gives -1 when the row is missing, and the assertion then prints every row title.
        int sport = rowTitles(portal).indexOf("Sport  ·  À suivre");
        assertTrue(rowTitles(portal).toString(), sport >= 0);
        assertEquals(Arrays.asList("Stade Un HD", "Stade Deux"), cards(row(portal, sport)));

        portal.getWindow().getDecorView().findViewWithTag("dock-0").performClick();
        idle(500);
        portal.findViewById(R.id.btnCatalogTools).performClick();
        portal.findViewById(R.id.btnCategories).performClick();
        // click idles 400 ms after each press, so every dialog opened by a click is the latest one
        // when the next click runs.
        click(latest(), "Genres et classements");
        click(latest(), "Séries par catégorie     ›");
        idle(2000);
        View pane = latest();
        // Matches the pane's whole count label: five series, all of them classed.
        assertNotNull(byLabel(pane, "Séries   ·   5 contenus\n5 classés   ·   0 à confirmer   ·   0 à classer"));
        click(pane, "Drame");
        assertEquals(Arrays.asList("Les Quais du Nord", "La Maison des Tilleuls"),
                cards(latest().findViewById(R.id.grid33_results)));
    }

    /**
     * With suggestions off the top 10 is drawn from every title, finished films included; hiding
     * finished films on the home takes them out of it as from the other rows.
     */
    @Test
    public void hiddenFinishedFilmsLeaveTheTopTen() throws Exception {
        PortalActivity portal = openSynced();
        // commit writes synchronously, so suggestions are off before the home is redrawn.
        Foyer.options(portal).edit().putBoolean("lf_suggestions", false).commit();
        List<String> films = new ArrayList<>();
        // Each MOVIE item of the portal's catalogue is marked complete in PlaybackStore under the
        // current profile scope, and its title is kept for the check below.
        for (CinemaItem film : ((CinemaCatalog) Style.field(portal, "catalog")).items("MOVIE")) {
            PlaybackStore.complete(portal, Foyer.scope(portal), "movie:" + film.id, null);
            films.add(film.title);
        }
        // performLongClick returns whether the long press was handled, which the profile menu must
        // do.
        assertTrue(portal.findViewById(R.id.btnProfile).performLongClick());
        click(latest(), "Options de lecture");
        // The label as shown while the option is off; clicking it turns on the hiding of finished
        // films.
        click(latest(), "○   Masquer les films terminés sur l’accueil");
        idle(1500);
        List<String> rows = rowTitles(portal);
        // Scans for the first row whose title starts with "Top 10"; if there is none, top ends
        // equal to the row count and the next assertion fails with the row list.
        int top = 0;
        while (top < rows.size() && !rows.get(top).startsWith("Top 10")) top++;
        assertTrue(rows.toString(), top < rows.size());
        List<String> shown = cards(row(portal, top));
        // Keeps only the finished films among the top 10 cards, which must leave nothing.
        shown.retainAll(films);
        assertEquals(new ArrayList<String>(), shown);
    }

    /**
     * Ranking page, guided search and a typed series-genre search. Both ranking services answer
     * (their times show); the films of the provider's "Comédie VF" bouquet are the ones with a
     * declared version, listed in the iTunes order of the ranking stand-in and best rated first
     * in the guided search.
     */
    @Test
    public void rankingsAndGuidedSearchFromTheStandIns() throws Exception {
        // The active network is given Wi-Fi transport and the internet capability, so code that
        // reads those capabilities sees a usable connection for the ranking fetch.
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), wifi);
        PortalActivity portal = openSynced();

        portal.findViewById(R.id.btnCatalogTools).performClick();
        portal.findViewById(R.id.btnCategories).performClick();
        click(latest(), "Genres et classements");
        TextView status = null;
        // A regular expression: each service must show a time stamped as dd/dd dd:dd, for example
        // "iTunes France  14/03 09:05".
        String stamp = "Tous les genres   ·   3 films\niTunes France  \\d\\d/\\d\\d \\d\\d:\\d\\d"
                + "    ·    IMDb via Cinemeta  \\d\\d/\\d\\d \\d\\d:\\d\\d";
        // Polls for up to about 10 s, finding the status view again on each pass, until both
        // stamps appear.
        for (int i = 0; i < 100 && (status == null || !status.getText().toString().matches(stamp)); i++) {
            idle(100);
            status = (TextView) byLabel(latest(), "Tous les genres", true);
        }
        assertTrue(String.valueOf(status.getText()), status.getText().toString().matches(stamp));
        click(latest(), "Tendances France");
        idle(1000);
        assertEquals(Arrays.asList("Les Voisins du Dessus", "Le Stagiaire de Juillet", "Mariage à l'Essai"),
                cards(latest().findViewById(R.id.grid33_results)));
        // Closes every open dialog so the search bar of the portal is used next.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) dialog.dismiss();

        EditText search = portal.findViewById(R.id.etSearch);
        search.setText("capitaine");
        idle(300);
        // With "capitaine" typed, the guided search dialog offers "capitaine VOSTFR".
        click(portal.findViewById(R.id.catalogTools), "Recherche guidée");
        assertNotNull(byLabel(latest(), "capitaine VOSTFR"));
        click(latest(), "Meilleures notes");
        idle(1000);
        // Choosing a guided search writes its label into the search bar.
        assertEquals("Meilleures notes", search.getText().toString());
        assertEquals("3 résultats", text(portal, R.id.tvSearchCount));
        assertEquals(Arrays.asList("Le Stagiaire de Juillet", "Les Voisins du Dessus", "Mariage à l'Essai"),
                cards(portal.findViewById(R.id.rvSearch)));

        // A typed query that combines a kind and a genre.
        search.setText("séries drame");
        idle(1500);
        assertEquals("2 résultats", text(portal, R.id.tvSearchCount));
        assertEquals(Arrays.asList("Les Quais du Nord", "La Maison des Tilleuls"), cards(portal.findViewById(R.id.rvSearch)));
        // Les Gardiens du Col has its genre from the provider alone, kept since the first sync.
        search.setText("séries policier");
        idle(1500);
        assertEquals(Arrays.asList("Brigade Sud", "Les Gardiens du Col"), cards(portal.findViewById(R.id.rvSearch)));
    }

    /** The app asks the system's recogniser by intent; the test answers as that activity would. */
    @Test
    public void voiceSearchFillsTheSearchBar() throws Exception {
        PortalActivity portal = openSynced();
        assertTrue(portal.findViewById(R.id.btnCatalogTools).performLongClick());
        idle(300);
        // The long press on the catalogue tools started an activity for a result; this takes that
        // request so its intent can be checked.
        ShadowActivity.IntentForResult asked = shadowOf(portal).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        assertEquals("fr-FR", asked.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // The result lists two guesses; only the first, "capitaine", must reach the search bar.
        shadowOf(portal).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("capitaine", "capitale"))));
        idle(1500);
        // The tools row stays visible once the spoken text is in the search bar.
        assertEquals(View.VISIBLE, portal.findViewById(R.id.catalogTools).getVisibility());
        assertEquals("capitaine", ((EditText) portal.findViewById(R.id.etSearch)).getText().toString());
        assertEquals(Arrays.asList("Capitaine Comète"), cards(portal.findViewById(R.id.rvSearch)));
    }

    /**
     * Pairing is typed in the app's own pane. Relais only listens on and accepts a private
     * (site-local) Wi-Fi or Ethernet address, which loopback is not, so the two sides are handed
     * each an end of a loopback connection, where the listener and the connecting side would hand
     * them theirs. Both sides share this app's one profile store, so neither has a newer card; the
     * salt swap and both sealed messages must still agree for the pairing to be recorded.
     */
    @Test
    public void resumeSyncBetweenTwoSidesOnLoopback() throws Exception {
        PortalActivity portal = openSynced();
        assertTrue(portal.findViewById(R.id.btnProfile).performLongClick());
        click(latest(), "Synchroniser la reprise");
        click(latest(), "Saisir la clé de l’autre appareil");
        View input = latest();
        ((EditText) byLabel(input, "Adresse locale de l’autre appareil", true)).setText("127.0.0.1");
        ((EditText) byLabel(input, "Clé de 20 caractères", true)).setText("ABCDE FGHJK-LMNPQ RSTUV");
        // Pressing Jumeler shows the connecting toast straight away.
        click(input, "Jumeler");
        assertEquals("Connexion en cours…", ShadowToast.getTextOfLatestToast());

        SharedPreferences pair = Foyer.pref(portal, "pair");
        String scope = Foyer.scope(portal), id = Foyer.id(portal), key = pair.getString("key", "");
        // The stored key drops the spaces and the dash: "ABCDE FGHJK-LMNPQ RSTUV" becomes
        // "ABCDEFGHJKLMNPQRSTUV", 20 characters.
        assertEquals("ABCDEFGHJKLMNPQRSTUV", key);
        // Read once and handed to both sides, so they run under the same generation.
        int generation = Relais.generation;
        // Port 0 lets the system pick a free port; backlog 1 is enough for the single connection.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The listening side runs on another thread and accepts one connection; a checked
            // exception is wrapped so that host.get rethrows it.
            CompletableFuture<Void> host = CompletableFuture.runAsync(() -> {
                try (Socket side = listener.accept()) {
                    Relais.exchange(portal, scope, id, key, pair, side, true, generation);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            // The connecting side runs on the test thread at the same time, so each side can
            // answer the other.
            try (Socket side = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort())) {
                Relais.exchange(portal, scope, id, key, pair, side, false, generation);
            }
            // Waits at most 10 s for the listening side; if it failed or hangs, the test fails
            // here.
            host.get(10, TimeUnit.SECONDS);
        }
        // Lets the toast posted to the main thread appear.
        idle(300);
        assertEquals("Profils jumelés", ShadowToast.getTextOfLatestToast());
        assertTrue(portal.findViewById(R.id.btnProfile).performLongClick());
        click(latest(), "Synchroniser la reprise");
        assertNotNull(byLabel(latest(), "Appareil associé   127.0.0.1"));
        assertNotNull(byLabel(latest(), "Dernier échange", true));
    }

    /**
     * What a side takes from the other's cards: only newer, plausible cards of titles in its
     * catalogue; a finished title loses its resume position. The home's resume row then shows them.
     */
    @Test
    public void resumeMergeKeepsOnlyNewerCardsOfKnownTitles() throws Exception {
        PortalActivity portal = openSynced();
        String scope = Foyer.scope(portal);
        SharedPreferences cards = Foyer.storage(portal, "vod-cards", 0), positions = Foyer.storage(portal, "vod-resume", 0);
        long now = System.currentTimeMillis();
        // A local card for movie:212, saved 1 s ago at position 90 000.
        cards.edit().putString("scope-v2:" + scope, new JSONObject()
                .put("movie:212", new JSONObject().put("title", "Mariage à l'Essai").put("at", now - 1000).put("position", 90_000)).toString()).apply();
        // Received cards: 212 is older than the local one, 213 is ten minutes in the future, 201
        // lies past its duration, 999 is not in the catalogue; the history below shows which cards
        // are taken.
        JSONObject received = new JSONObject()
                .put("movie:211", card(now - 5000, 600_000, 5_400_000, false))
                .put("movie:212", card(now - 2000, 700_000, 5_400_000, false))
                .put("movie:213", card(now + 600_000, 700_000, 5_400_000, false))
                .put("movie:201", card(now - 5000, 6_000_000, 5_400_000, false))
                .put("movie:999", card(now - 5000, 600_000, 5_400_000, false))
                .put("episode:30111", card(now - 5000, 0, 0, true).put("series", "301"));
        CinemaCatalog catalog = (CinemaCatalog) Style.field(portal, "catalog");
        // merge returns true because it took at least one card.
        assertTrue(Relais.merge(cards, positions, scope, received, catalog));

        List<String> history = new ArrayList<>();
        // Each entry becomes "id title position", with " terminé" added when completed; 212 keeps
        // its local position of 90 000.
        for (Lectures.Entry entry : Lectures.read(portal, PROVIDER, "alice", scope, catalog)) {
            history.add(entry.id + " " + entry.title + " " + entry.position + (entry.completed ? " terminé" : ""));
        }
        assertEquals(Arrays.asList("movie:212 Mariage à l'Essai 90000",
                "movie:211 Les Voisins du Dessus 600000", "episode:30111 Les Quais du Nord 0 terminé"), history);
        // The position of the card that was taken is stored under media-v2:scope:id.
        assertEquals(600_000, positions.getLong("media-v2:" + scope + ":movie:211", 0));
        // A finished episode gets no resume position.
        assertTrue(!positions.contains("media-v2:" + scope + ":episode:30111"));
        // Merging the same cards again changes nothing, so merge returns false.
        assertTrue(!Relais.merge(cards, positions, scope, received, catalog));
        // Leaving the home and coming back rebuilds its rows from the merged cards.
        portal.getWindow().getDecorView().findViewWithTag("dock-1").performClick();
        idle(300);
        portal.getWindow().getDecorView().findViewWithTag("dock-0").performClick();
        idle(1000);
        assertEquals("En cours", rowTitles(portal).get(0));
        assertEquals(Arrays.asList("Mariage à l'Essai", "Les Voisins du Dessus"), cards(row(portal, 0)).subList(0, 2));
    }

    /**
     * Builds one received card with its time, position and duration in milliseconds, and its
     * completed flag.
     */
    private static JSONObject card(long at, long position, long duration, boolean completed) throws Exception {
        return new JSONObject().put("at", at).put("position", position).put("duration", duration).put("completed", completed);
    }

    /** Saves the session, opens the portal and runs the catalogue refresh it schedules. */
    private PortalActivity openSynced() throws Exception {
        // The session is saved before the activity is built, because the portal reads it as it
        // starts.
        new SessionManager(app).saveSession(PROVIDER, "alice", "alice-pass");
        PortalActivity portal = Robolectric.buildActivity(PortalActivity.class).setup().windowFocusChanged(true).get();
        idle(1000);
        // onStartJob returning true means the refresh goes on in the background; 4410 is the job
        // id passed to Screens.jobParameters.
        assertTrue(Robolectric.setupService(CatalogRefreshJob.class).onStartJob(Screens.jobParameters(app, 4410)));
        // Polls for up to about 30 s while the refresh job reports that it is running.
        for (int i = 0; i < 300 && CatalogRefreshJob.state().getValue().running; i++) idle(100);
        idle(2000);
        return portal;
    }

    /**
     * The root view of the dialog shown last, which is where labels are searched.
     */
    private static View latest() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static List<String> rowTitles(PortalActivity portal) {
        RecyclerView list = portal.findViewById(R.id.rvRows);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row item holds its header as the first child of its first child, and the
            // header's first child is the title text.
            ViewGroup header = (ViewGroup) ((ViewGroup) ((ViewGroup) list.getChildAt(i)).getChildAt(0)).getChildAt(0);
            titles.add(((TextView) header.getChildAt(0)).getText().toString());
        }
        return titles;
    }

    private static View row(PortalActivity portal, int index) {
        // The row item's second child is its list of cards.
        return ((ViewGroup) ((RecyclerView) portal.findViewById(R.id.rvRows)).getChildAt(index)).getChildAt(1);
    }

    /** Titles of the cards of a list, from their descriptions ("title, kind, …"). */
    private static List<String> cards(View list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
            // The title is the part before the first comma: "Le Dernier Convoi, film, …" gives "Le
            // Dernier Convoi".
            titles.add(((ViewGroup) list).getChildAt(i).getContentDescription().toString().split(",")[0]);
        }
        return titles;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Fails with the label as the message when no view carries it, then idles 400 ms so the
     * click's effects are shown.
     */
    private static void click(View root, String label) throws InterruptedException {
        View view = byLabel(root, label);
        assertNotNull(label, view);
        view.performClick();
        idle(400);
    }

    private static View byLabel(View view, String label) {
        return byLabel(view, label, false);
    }

    /** The view whose text, hint or description is the label (or starts with it). */
    private static View byLabel(View view, String label, boolean prefix) {
        // A TextView matches on its text, hint or description; any other view matches on its
        // description alone. The search is depth first, and the first match in child order wins.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            for (CharSequence value : new CharSequence[]{text.getText(), text.getHint(), view.getContentDescription()}) {
                if (value != null && (prefix ? value.toString().startsWith(label) : label.contentEquals(value))) return view;
            }
        } else if (label.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = byLabel(((ViewGroup) view).getChildAt(i), label, prefix);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the main looper and its clock along with real time, so background threads can post back. */
    private static void idle(long millis) throws InterruptedException {
        // For each 20 ms of wall time the looper clock also moves 20 ms, so tasks posted by
        // background threads and delayed tasks both run; the final idle runs whatever is still
        // due.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
