package fr.dalroza.tv.ui.portal;

import static fr.dalroza.tv.Screens.find;
import static fr.dalroza.tv.Screens.jobParameters;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import fr.dalroza.tv.R;
import fr.dalroza.tv.data.local.SessionManager;
import fr.dalroza.tv.data.repository.CatalogRefreshJob;
import fr.dalroza.tv.ui.player.PlayerActivity;
import fr.dalroza.tv.utils.SourceScope;
import fr.dalroza.tv.utils.VideoCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The portal's search, bouquet picker, collections and Ma liste, card actions and the series page
 * against the provider stand-in, from a session saved as the sign-in
 * saves it, after the catalogue refresh the portal schedules.
 */
@RunWith(RobolectricTestRunner.class)
public class PortalLibraryTest {
    private static final String PROVIDER = "http://localhost:"
            + System.getenv().getOrDefault("STUB_PROVIDER_PORT", "8089");
    private static final String CONVOI = "Un chauffeur escorte une cargaison que tout le monde convoite.";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<PortalActivity> controller;

    /**
     * VideoCache keeps one cache per process, built in the files of the test that first used it;
     * each test here is a new install, so it starts without one.
     */
    @Before
    public void newInstall() throws Exception {
        Field cache = VideoCache.class.getDeclaredField("cache");
        cache.setAccessible(true);
        cache.set(null, null);
    }

    @Test
    public void searchWithOperatorsHistoryBouquetPickerCollectionsAndMyList() throws Exception {
        PortalActivity portal = openSynced();
        EditText search = portal.findViewById(R.id.etSearch);
        RecyclerView results = portal.findViewById(R.id.rvSearch);
        // Debounced: only the last text typed is searched, once typing pauses.
        search.setText("velours");
        search.setText("annee:2017..2019 -type:serie");
        assertEquals("Recherche en cours…", text(portal, R.id.tvSearchCount));
        idle(1000);
        assertEquals("3 résultats", text(portal, R.id.tvSearchCount));
        List<String> years = Arrays.asList("Le Dernier Convoi", "Opération Minuit", "Mariage à l'Essai");
        assertEquals(years, titles(results));
        // A submitted search is kept in the history, which brings it back.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        search.setText("comete | ^velours");
        idle(1000);
        assertEquals(Arrays.asList("Capitaine Comète", "Velours"), titles(results));
        portal.findViewById(R.id.btnSearchHistory).performClick();
        choose("annee:2017..2019 -type:serie");
        idle(1000);
        assertEquals(years, titles(results));

        // A card's menu adds it to a new collection and to Ma liste; both show on the LIST tab.
        click(results, "Plus d’options pour Opération Minuit");
        click(dialogView(), "Mes collections");
        choose("Créer une collection");
        ((EditText) byLabel(dialogView(), "Nom de la collection")).setText("Soirée");
        click(dialogView(), "Créer");
        assertEquals(Arrays.asList("Créer une collection", "Retirer de « Soirée »"), entries());
        ShadowDialog.getLatestDialog().dismiss();
        click(results, "Plus d’options pour Mariage à l'Essai");
        click(dialogView(), "Ajouter à Ma liste");
        search.setText("");

        // The bouquet picker, filtered by name, opens the bouquet's grid.
        portal.findViewById(R.id.btnCategories).performClick();
        idle(300);
        ((EditText) dialogView().findViewById(R.id.bouquet32_search)).setText("com");
        ListView bouquets = dialogView().findViewById(R.id.bouquet32_list);
        assertEquals(1, bouquets.getAdapter().getCount());
        bouquets.performItemClick(null, 0, 0);
        idle(300);
        assertEquals("Comédie VF", texts(dialogView()).get(0));
        assertEquals("3 titres", ((TextView) dialogView().findViewById(R.id.grid33_count)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        portal.findViewById(R.id.nav_list).performClick();
        idle(500);
        assertEquals(Arrays.asList("Mes films et séries|Mariage à l'Essai", "Soirée|Opération Minuit"), rows(portal));
    }

    /** The summary is reached by the remote's Info key, so this runs as the television edition. */
    @Test
    @Config(qualifiers = "television")
    public void cardSummaryResumeRemovalWithUndoDetailsPrepareAndPlay() throws Exception {
        PortalActivity portal = openSynced();
        View rows = portal.findViewById(R.id.rvRows);
        View card = byLabel(rows, "Le Dernier Convoi,");
        card.requestFocus();
        card.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_INFO));
        card.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_INFO));
        idle(1500);
        assertTrue(texts(dialogView()).containsAll(Arrays.asList("Le Dernier Convoi", CONVOI)));
        ShadowDialog.getLatestDialog().dismiss();

        // A series card's menu opens its episodes; the first, played to its end, gives a resume
        // card, removed from its menu and put back by the snackbar's undo.
        click(rows, "Plus d’options pour Les Quais du Nord");
        click(dialogView(), "Voir les épisodes");
        controller.pause().stop();
        SeriesDetailActivity page = Robolectric.buildActivity(SeriesDetailActivity.class,
                shadowOf(portal).getNextStartedActivity()).setup().get();
        idle(2000);
        ((RecyclerView) page.findViewById(R.id.rvEpisodes)).findViewHolderForAdapterPosition(1).itemView.performClick();
        playToItsEnd(shadowOf(page).getNextStartedActivity());
        controller.restart().resume();
        idle(1500);
        String resume = "En cours|Les Quais du Nord — S01E01 — Le départ";
        assertEquals(resume, rows(portal).get(0));
        click(rows, "Plus d’options pour Les Quais du Nord");
        click(dialogView(), "Retirer de Reprendre");
        assertFalse(rows(portal).contains(resume));
        click(portal.getWindow().getDecorView(), "Annuler");
        assertEquals(resume, rows(portal).get(0));

        // The film's details sheet prepares the film, then plays it.
        click(rows, "Le Dernier Convoi,");
        idle(1000);
        assertTrue(texts(dialogView()).containsAll(Arrays.asList("Le Dernier Convoi", "Bouquet : Action", CONVOI)));
        click(dialogView(), "Préparer le film");
        // The button now cancels the preparation, or already shows its result on a quick machine.
        assertNull(byLabel(dialogView(), "Préparer le film"));
        for (int i = 0; i < 500 && byLabel(dialogView(), "Annuler la préparation") != null; i++) idle(100);
        assertNotNull(texts(dialogView()).toString(), byLabel(dialogView(), "Prêt à lire · début de lecture en cache"));
        click(dialogView(), "▶   Regarder");
        Intent film = shadowOf(portal).getNextStartedActivity();
        assertEquals(PROVIDER + "/movie/alice/alice-pass/201.wav", film.getStringExtra("url"));
        assertEquals("movie:201", film.getStringExtra("mediaId"));
    }

    @Test
    public void seriesPageSeasonsFiltersPlayAndResume() throws Exception {
        new SessionManager(app).saveSession(PROVIDER, "alice", "alice-pass");
        ActivityController<SeriesDetailActivity> screen = Robolectric.buildActivity(SeriesDetailActivity.class,
                new Intent(app, SeriesDetailActivity.class).putExtra("seriesId", "301")
                        .putExtra("title", "Les Quais du Nord").putExtra("sourceScope", SourceScope.key(PROVIDER, "alice")))
                .setup();
        SeriesDetailActivity page = screen.get();
        idle(2000);
        RecyclerView episodes = page.findViewById(R.id.rvEpisodes);
        assertEquals(Arrays.asList("Saison 1", "Épisode 1 — Le départ", "Épisode 2 — La grève", "Saison 2",
                "Épisode 1 — Le retour", "Épisode 2 — L'héritage"), episodes(episodes));
        // Seasons, then an episode search across them, then cleared.
        page.findViewById(R.id.btnSeason).performClick();
        choose("Saison 2");
        assertEquals(Arrays.asList("Saison 2", "Épisode 1 — Le retour", "Épisode 2 — L'héritage"), episodes(episodes));
        page.findViewById(R.id.btnSeason).performClick();
        choose("Toutes les saisons");
        page.findViewById(R.id.btnEpisodeFilters).performClick();
        choose("Rechercher un épisode");
        AlertDialog query = (AlertDialog) ShadowDialog.getLatestDialog();
        find(query.getWindow().getDecorView(), EditText.class).setText("S02E02");
        query.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        assertEquals(Arrays.asList("Saison 2", "Épisode 2 — L'héritage"), episodes(episodes));
        page.findViewById(R.id.btnEpisodeFilters).performClick();
        choose("Recherche · S02E02");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(300);
        assertEquals(6, episodes(episodes).size());

        // An episode played to its end: the resume button offers the next one.
        episodes.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent first = shadowOf(page).getNextStartedActivity();
        assertEquals("episode:30111", first.getStringExtra("mediaId"));
        screen.pause().stop();
        playToItsEnd(first);
        screen.restart().resume();
        idle(500);
        TextView resume = page.findViewById(R.id.btnSeriesResume);
        assertEquals("Épisode suivant · S01E02", resume.getText().toString());
        page.findViewById(R.id.btnEpisodeFilters).performClick();
        choose("État · Tous");
        choose("Déjà vus");
        assertEquals(Arrays.asList("Saison 1", "Épisode 1 — Le départ"), episodes(episodes));
        resume.performClick();
        assertEquals("episode:30112", shadowOf(page).getNextStartedActivity().getStringExtra("mediaId"));
    }

    /** Runs the player from its intent until it has played the item to its end and closes. */
    private static void playToItsEnd(Intent intent) throws InterruptedException {
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        for (int i = 0; i < 300 && !player.get().isFinishing(); i++) idle(100);
        assertTrue(player.get().isFinishing());
        player.pause().stop().destroy();
    }

    /** The episode list's season headers and episode titles, all rows laid out. */
    private static List<String> episodes(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        List<String> shown = new ArrayList<>();
        for (String text : texts(list)) if (text.startsWith("Saison ") || text.startsWith("Épisode ")) shown.add(text);
        return shown;
    }

    /** The portal's rows as "title|card titles", read from the row header and its cards. */
    private static List<String> rows(PortalActivity portal) {
        RecyclerView list = portal.findViewById(R.id.rvRows);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            rows.add(texts(row.getChildAt(0)).get(0) + "|" + String.join("|", titles(find(row.getChildAt(1), RecyclerView.class))));
        }
        return rows;
    }

    /** Saves the session, opens the portal and runs the catalogue refresh it schedules. */
    private PortalActivity openSynced() throws Exception {
        new SessionManager(app).saveSession(PROVIDER, "alice", "alice-pass");
        controller = Robolectric.buildActivity(PortalActivity.class).setup();
        PortalActivity portal = controller.get();
        idle(1000);
        assertTrue(Robolectric.setupService(CatalogRefreshJob.class).onStartJob(jobParameters(app, 4410)));
        for (int i = 0; i < 300 && CatalogRefreshJob.state().getValue().running; i++) idle(100);
        assertEquals(null, CatalogRefreshJob.state().getValue().error);
        idle(1000);
        return portal;
    }

    private static List<String> titles(RecyclerView cards) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < cards.getChildCount(); i++) {
            titles.add(cards.getChildAt(i).getContentDescription().toString().split(",")[0]);
        }
        return titles;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private static String text(PortalActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View dialogView() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Clicks the view whose text is the label or whose content description starts with it. */
    private static void click(View root, String label) throws InterruptedException {
        View view = byLabel(root, label);
        assertNotNull(label, view);
        view.performClick();
        idle(300);
    }

    private static View byLabel(View view, String label) {
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())
                || String.valueOf(view.getContentDescription()).startsWith(label)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = byLabel(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The entries of the list in the last dialog shown. */
    private static List<String> entries() throws InterruptedException {
        idle(200);
        ListView list = find(dialogView(), ListView.class);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) entries.add(String.valueOf(list.getAdapter().getItem(i)));
        return entries;
    }

    /** Picks the entry starting with the label in the list of the last dialog shown. */
    private static void choose(String label) throws InterruptedException {
        idle(200);
        ListView list = find(dialogView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).startsWith(label)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                idle(300);
                return;
            }
        }
        throw new AssertionError("no entry " + label);
    }

    /**
     * Runs the main looper for a while, its clock going with the real one, so delayed tasks run
     * and background threads can post their results.
     */
    private static void idle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
