package fr.dalroza.tv;

import static fr.dalroza.tv.Screens.click;
import static fr.dalroza.tv.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import fr.dalroza.tv.data.local.SessionManager;
import fr.dalroza.tv.data.repository.CatalogRefreshJob;
import fr.dalroza.tv.ui.player.PlayerActivity;
import fr.dalroza.tv.ui.portal.PortalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Home add-ons of the portal against the provider stand-in: profiles with a parental
 * code and kid mode (Foyer), the programme guide with a reminder and its notice, and the choice
 * of a channel's copy and the failover to its other copy (Antenne), and the remote navigation
 * in television display mode (Salon).
 * Each starts PortalActivity from a session saved as the sign-in saves it.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfilesGuideRemoteTest {
    private static final String PROVIDER = "http://localhost:8089";
    private final Application app = RuntimeEnvironment.getApplication();
    /** The activity created last: Foyer.switchTo recreates the portal under the new profile. */
    private Activity latest;

    @Test
    public void kidProfileHidesAdultTitlesAndParentalCodeGuardsTheWayBack() throws Exception {
        PortalActivity portal = openSynced();
        assertTrue(rows(portal, R.id.nav_movie).contains("Adultes +18"));
        portal.findViewById(R.id.btnProfile).performLongClick();
        click(dialog(), "Changer ou ajouter un profil");
        click(dialog(), "Ajouter");
        find(dialog(), EditText.class).get(0).setText("Léo");
        find(dialog(), CheckBox.class).get(0).setChecked(true);
        click(dialog(), "Créer le profil");
        assertEquals("Définir le code parental", texts(dialog()).get(0));
        for (EditText code : find(dialog(), EditText.class)) code.setText("1234");
        click(dialog(), "Valider");
        for (int i = 0; i < 200 && latest == portal; i++) idle(50);

        PortalActivity kid = (PortalActivity) latest;
        assertEquals(Arrays.asList("Jeunesse"), rows(kid, R.id.nav_movie));
        assertEquals(Arrays.asList("Jeunesse"), rows(kid, R.id.nav_live));
        kid.findViewById(R.id.btnProfile).performClick();
        assertEquals(Arrays.asList("Qui regarde ?", "LF", "Profil principal", "★", "Léo", "Jeunesse"),
                texts(dialog()));
        click(dialog(), "Profil principal");
        EditText code = find(dialog(), EditText.class).get(0);
        code.setText("9999");
        click(dialog(), "Valider");
        for (int i = 0; i < 200 && code.getError() == null; i++) idle(50);
        assertEquals("Code incorrect", String.valueOf(code.getError()));
        assertEquals(kid, latest);
        code.setText("1234");
        click(dialog(), "Valider");
        for (int i = 0; i < 200 && latest == kid; i++) idle(50);
        assertTrue(rows((PortalActivity) latest, R.id.nav_movie).contains("Adultes +18"));
    }

    /**
     * Antenne reads the wall clock; instrumenting it gives it Robolectric's clock, set here a
     * minute into the current half-hour slot of the stand-in's "nova.info" guide.
     */
    @Test
    @Config(instrumentedPackages = "fr.dalroza.tv.Antenne")
    public void guideReminderWithItsNoticeAndBestCopyOfAChannel() throws Exception {
        long slot = 30 * 60_000L, start = System.currentTimeMillis() / slot * slot;
        // The guide gives a programme starting after midnight its weekday; this one keeps its time alone.
        if (time(start + slot).equals("00:00")) start -= slot;
        SystemClock.setCurrentTimeMillis(start + 60_000L);
        List<String> programmes = Arrays.asList("Le Journal", "Le Grand Débat", "Économie Express", "Le Monde en Direct");
        String now = programmes.get((int) (start / slot % 4)), next = programmes.get((int) ((start / slot + 1) % 4));
        PortalActivity portal = openSynced();
        portal.findViewById(R.id.nav_live).performClick();
        idle(300);
        click(portal.findViewById(R.id.rvRows), "Plus d’options pour Nova Info HD");
        click(dialog(), "Programme et rappels");
        String reminder = "＋   " + time(start + slot) + "    " + next;
        for (int i = 0; i < 200 && !texts(dialog()).contains(reminder); i++) idle(50);
        assertEquals(Arrays.asList("Nova Info HD     " + time(start) + " – " + time(start + slot) + "\n" + now,
                reminder), texts(dialog()).subList(2, 4));
        click(dialog(), reminder);
        assertEquals("Rappel dans l’application avant " + time(start + slot), ShadowToast.getTextOfLatestToast());
        portal.findViewById(R.id.btnProfile).performLongClick();
        click(dialog(), "Mes notifications");
        assertEquals(Arrays.asList("Mes notifications", "Rappel  ·  Nova Info HD  ·  " + next + "  ×"), texts(dialog()));
        ShadowDialog.getLatestDialog().dismiss();

        // Four minutes before the programme, the half-minute check shows the notice and drops it.
        SystemClock.setCurrentTimeMillis(start + slot - 4 * 60_000L);
        idle(100);
        assertEquals("À " + time(start + slot) + "  ·  Nova Info HD  ·  " + next, ShadowToast.getTextOfLatestToast());
        portal.findViewById(R.id.btnProfile).performLongClick();
        click(dialog(), "Mes notifications");
        assertTrue(texts(dialog()).get(1).startsWith("Aucune alerte."));
        ShadowDialog.getLatestDialog().dismiss();

        // The two copies of Nova Info: the better one ("FHD") plays, the other stays the backup.
        // With failover on, the stand-in's refusal (503) of the FHD copy moves the player to the
        // backup.
        portal.findViewById(R.id.btnProfile).performLongClick();
        click(dialog(), "Options de lecture");
        click(dialog(), "○   Essayer une autre chaîne du même bouquet en cas de panne");
        ShadowDialog.getLatestDialog().dismiss();
        click(portal.findViewById(R.id.rvRows), "Plus d’options pour Nova Info HD");
        click(dialog(), "Regarder");
        Intent player = shadowOf(portal).getNextStartedActivity();
        assertEquals("Nova Info FHD", player.getStringExtra("title"));
        assertEquals(PROVIDER + "/live/alice/alice-pass/102.ts", player.getStringExtra("url"));
        PlayerActivity refused = Robolectric.buildActivity(PlayerActivity.class, player).setup().windowFocusChanged(true).get();
        for (int i = 0; i < 1500 && !refused.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(2);
        }
        assertEquals("Source indisponible. Essai de Nova Info HD", ShadowToast.getTextOfLatestToast());
        Intent backup = shadowOf(refused).getNextStartedActivity();
        assertEquals("Nova Info HD", backup.getStringExtra("title"));
        assertEquals(PROVIDER + "/live/alice/alice-pass/101.ts", backup.getStringExtra("url"));
    }

    /** Television display mode chosen in the app's own setting, on a television-sized screen. */
    @Test
    @Config(qualifiers = "w960dp-h540dp-land")
    public void remoteWalksTabsAndRowsAndBackHome() throws Exception {
        app.getSharedPreferences("display_preferences", 0).edit().putBoolean("television", true).commit();
        PortalActivity portal = openSynced();
        assertTrue(portal.getResources().getBoolean(R.bool.television_edition));
        assertEquals("Films", key(portal, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(key(portal, KeyEvent.KEYCODE_DPAD_CENTER).startsWith("Le Dernier Convoi,"));
        assertEquals(R.id.nav_movie, ((BottomNavigationView) portal.findViewById(R.id.bottomNav)).getSelectedItemId());
        assertTrue(key(portal, KeyEvent.KEYCODE_DPAD_DOWN).startsWith("Les Voisins du Dessus,"));
        assertTrue(key(portal, KeyEvent.KEYCODE_DPAD_RIGHT).startsWith("Mariage à l'Essai,"));
        assertTrue(key(portal, KeyEvent.KEYCODE_DPAD_DOWN).startsWith("Capitaine Comète,"));
        assertEquals("Films", key(portal, KeyEvent.KEYCODE_BACK));
        assertEquals("Accueil", key(portal, KeyEvent.KEYCODE_BACK));
        assertEquals(R.id.nav_home, ((BottomNavigationView) portal.findViewById(R.id.bottomNav)).getSelectedItemId());
        assertTrue(key(portal, KeyEvent.KEYCODE_DPAD_DOWN).startsWith("Lecture · "));
    }

    /**
     * Presses and releases a key on the portal and returns the description of the view focused
     * after it. Robolectric's activity answers getCurrentFocus from its own field, so that field
     * is given the window's focused view first, as Android would answer.
     */
    private static String key(Activity activity, int code) throws InterruptedException {
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
            activity.dispatchKeyEvent(new KeyEvent(action, code));
            idle(200);
        }
        View focused = activity.getWindow().getDecorView().findFocus();
        return focused == null ? null : String.valueOf(focused.getContentDescription());
    }

    private static String time(long at) {
        return new SimpleDateFormat("HH:mm", Locale.FRANCE).format(new Date(at));
    }

    /** Saves the session, opens the portal and runs the catalogue refresh it schedules. */
    private PortalActivity openSynced() throws Exception {
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) { latest = activity; }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
        new SessionManager(app).saveSession(PROVIDER, "alice", "alice-pass");
        PortalActivity portal = Robolectric.buildActivity(PortalActivity.class).setup().windowFocusChanged(true).get();
        idle(1000);
        assertTrue(Robolectric.setupService(CatalogRefreshJob.class).onStartJob(Screens.jobParameters(app, 4410)));
        for (int i = 0; i < 300 && CatalogRefreshJob.state().getValue().running; i++) idle(100);
        assertEquals(null, CatalogRefreshJob.state().getValue().error);
        idle(1000);
        return portal;
    }

    /** The titles of the provider's rows of a tab (the add-ons' own rows hold "  ·  "). */
    private static List<String> rows(PortalActivity portal, int tab) throws InterruptedException {
        portal.findViewById(tab).performClick();
        idle(300);
        RecyclerView list = portal.findViewById(R.id.rvRows);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            String title = texts(((ViewGroup) list.getChildAt(i)).getChildAt(0)).get(0);
            if (!title.contains("  ·  ")) rows.add(title);
        }
        return rows;
    }

    private static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && !(view instanceof Button) && !(view instanceof EditText)
                && !(view instanceof CheckBox) && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    private static <T> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(find(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }
}
