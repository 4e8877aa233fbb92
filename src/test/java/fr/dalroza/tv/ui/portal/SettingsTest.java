/*
 * Drives the portal's settings sheet, menus and background jobs through Robolectric against stub
 * servers reached at PROVIDER, then checks dialogs, exported documents and the files the stubs
 * write into STUBS. Each test begins with openSynced, which saves a session, opens PortalActivity
 * and runs its scheduled catalogue refresh, so later counts (8 channels, 11 films, 5 series) come
 * from that import. The helpers message(), entries() and texts() read whatever dialog ShadowDialog
 * saw last, so each step must open its dialog before reading it. await pumps the main looper until
 * a condition holds, and presence() re-reads presence.log on every poll.
 */
package fr.dalroza.tv.ui.portal;

import static fr.dalroza.tv.Screens.choose;
import static fr.dalroza.tv.Screens.find;
import static fr.dalroza.tv.Screens.idle;
import static fr.dalroza.tv.Screens.jobParameters;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import fr.dalroza.tv.PresenceJob;
import fr.dalroza.tv.R;
import fr.dalroza.tv.data.local.SessionManager;
import fr.dalroza.tv.data.repository.CatalogRefreshJob;
import fr.dalroza.tv.diagnostics.IncidentUploadJob;
import fr.dalroza.tv.ui.main.MainActivity;
import fr.dalroza.tv.ui.player.PlayerActivity;
import fr.dalroza.tv.utils.PlaybackStore;
import fr.dalroza.tv.utils.SourceScope;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipInputStream;

/**
 * The portal's settings sheet and application menu, with its background reports, from a session
 * saved as the sign-in saves it, against the stand-ins. The
 * stand-ins write what presence, incidents and reports receive beside their trust store.
 * Robolectric's JobScheduler records jobs without starting them, so the tests start a scheduled
 * job with its own id and extras, as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Base URL without a trailing slash; the session and every SourceScope key add "/" themselves,
     * so the same form must be used everywhere or scoped lookups such as completedAt miss.
     */
    private static final String PROVIDER = "http://localhost:"
            + System.getenv().getOrDefault("STUB_PROVIDER_PORT", "8089");
    /**
     * The stubs write their logs and uploads beside the trust store, so its folder is the root for
     * presence.log, incidents.log and reports/; if javax.net.ssl.trustStore is unset, new
     * File(null) throws at class load.
     */
    private static final Path STUBS = new File(System.getProperty("javax.net.ssl.trustStore")).toPath().getParent();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void settingsEntriesProfileCodeAndPlayHistory() throws Exception {
        // The activation screen hands out the device's personal code (the gate stays closed).
        ActivityController<MainActivity> gate = Robolectric.buildActivity(MainActivity.class).setup();
        // The code view is the second child of the layout's root, so this reach depends on the
        // child order of the activation screen.
        TextView code = (TextView) ((ViewGroup) ((ViewGroup) gate.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        // Waits for the 12-character code to arrive before closing the gate.
        await(() -> code.length() == 12);
        // The gate is destroyed before openSynced so only the portal is live for the rest of the
        // test.
        gate.pause().stop().destroy();
        PortalActivity portal = openSynced(null).get();

        settings(portal, "Affichage");
        assertEquals(List.of("Automatique", "Mobile", "Télévision"), entries());
        ShadowDialog.getLatestDialog().dismiss();
        settings(portal, "Mises à jour");
        await(() -> message().startsWith("À jour\nVersion installée 1.0"));
        ShadowDialog.getLatestDialog().dismiss();
        // Choosing Paysage saves the player orientation; reopening the sheet shows it as the
        // fourth entry.
        settings(portal, "Lecteur");
        choose("Orientation");
        choose("Paysage");
        settings(portal, "Lecteur");
        assertEquals("Orientation · paysage", entries().get(3));
        ShadowDialog.getLatestDialog().dismiss();

        // A film played to its end, as the portal's play starts it.
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, new Intent(app, PlayerActivity.class)
                .putExtra("url", PROVIDER + "/movie/alice/alice-pass/201.wav").putExtra("title", "Le Dernier Convoi")
                .putExtra("live", false).putExtra("mediaId", "movie:201").putExtra("mediaType", "MOVIE")
                .putExtra("sourceScope", SourceScope.key(PROVIDER + "/", "alice"))).setup();
        // Waits until the player records a non-zero completion time for movie:201 under the same
        // source scope the session uses.
        await(() -> PlaybackStore.completedAt(app, SourceScope.key(PROVIDER + "/", "alice"), "movie:201") > 0L);
        player.pause().stop().destroy();

        settings(portal, "Mon profil");
        // The profile shows the same personal code the activation screen handed out before
        // sign-in.
        assertTrue(message(), message().startsWith("Mon code personnel\n\n" + code.getText() + "\n\n"));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        await(() -> !(ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog));
        ListView history = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // The row is built through the adapter because the list is never laid out.
        View row = history.getAdapter().getView(0, null, history);
        assertEquals(1, history.getCount());
        assertEquals("Le Dernier Convoi", texts(row).get(0));
        assertTrue(texts(row).get(1), texts(row).get(1).startsWith("Film  ·  Terminé  ·  "));
        // Replaying a finished film asks the player to start from the beginning rather than
        // resume.
        history.performItemClick(row, 0, 0);
        idle(500);
        Intent again = shadowOf(portal).getNextStartedActivity();
        assertEquals("movie:201", again.getStringExtra("mediaId"));
        assertTrue(again.getBooleanExtra("startFromBeginning", false));
        // A new player started from that intent applies the saved landscape choice as
        // SENSOR_LANDSCAPE.
        player = Robolectric.buildActivity(PlayerActivity.class, again).setup();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.get().getRequestedOrientation());
        player.pause().stop().destroy();
    }

    @Test
    public void channelAuditCsvAndDiagnosticTextExports() throws Exception {
        PortalActivity portal = openSynced(null).get();
        portal.findViewById(R.id.nav_live).performClick();
        idle(300);
        portal.findViewById(R.id.btnCategories).performClick();
        idle(300);
        // The channel audit entry sits in the categories dialog opened from the live tab.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Bilan de toutes les chaînes");
        await(() -> message().contains("chaînes vérifiées"));
        // All 8 imported channels have category and description, so both missing counts are 0.
        assertTrue(message(), message().endsWith("\n\n8 chaînes vérifiées dans le catalogue enregistré\n"
                + "8 fiches complètes\n0 sans catégorie\n0 sans description de chaîne"));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String csv = saveDocument(portal, "LaFormule-Chaines.csv");
        // The CSV starts with a UTF-8 byte order mark and uses semicolons between fields.
        assertTrue(csv, csv.startsWith("\ufeffChaîne;Catégories;"));
        assertTrue(csv, csv.contains("\r\n\"Nova Info HD\";\"Info\";\"Chaîne d'information en continu.\";oui;oui;\"Fournisseur\";"));
        // One header line plus one CRLF-terminated line per channel: 1 + 8 = 9.
        assertEquals(9, csv.split("\r\n").length);

        settings(portal, "Application");
        choose("Exporter le diagnostic du catalogue");
        String report = saveDocument(portal, "LaFormule-diagnostic-catalogue.txt");
        assertTrue(report, report.startsWith("LaFormule Client 1.0 — diagnostic catalogue\n"
                + "Affichage local : 8 chaînes, 11 films, 5 séries.\nÉtat actuel : import terminé ou cache utilisé\n"));
        assertTrue(report, report.contains("\n{\"id\":\"10\",\"name\":\"Info\",\"type\":\"LIVE\"}\n"));
        // The catalogue report never carries the account password.
        assertFalse(report, report.contains("alice-pass"));
    }

    @Test
    public void problemReportUploadShowsTheReferenceOfWhatArrived() throws Exception {
        PortalActivity portal = openSynced(null).get();
        settings(portal, "Envoyer un signalement");
        choose("Lecture d’un film ou d’une chaîne");
        // The preview names the issue and the device kind, and counts the imported catalogue.
        assertTrue(message(), message().startsWith("Lecture d’un film ou d’une chaîne · Téléphone\n"));
        assertTrue(message(), message().contains("\nCatalogue affiché : 11 films, 5 séries, 8 chaînes.\n"));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> message().startsWith("Numéro de suivi : "));
        // "Numéro de suivi : " is 18 characters, so characters 18 to 29 are the 12-character
        // reference.
        String reference = message().substring(18, 30);
        // The report stub stores each upload under the reference it answered with.
        byte[] upload = Files.readAllBytes(STUBS.resolve("reports").resolve(reference + ".zip"));
        StringBuilder digest = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(upload)) digest.append(String.format("%02X", b));
        // The reference is the first 12 uppercase hex digits of the SHA-256 of the uploaded zip,
        // so it proves which bytes arrived.
        assertEquals(digest.substring(0, 12), reference);
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(upload))) {
            // diagnostic.json must be the zip's first entry.
            assertEquals("diagnostic.json", zip.getNextEntry().getName());
            String json = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(json, json.contains("\"issue\":\"lecture\"") && json.contains("\"movies\":11"));
        }
        ShadowDialog.getLatestDialog().dismiss();
        settings(portal, "Envoyer un signalement");
        // After an upload, the sheet's title carries the last reference.
        assertEquals("Nouveau signalement · dernier n° " + reference,
                ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void incidentOptInQueuesAPlaybackErrorAndUploadsIt() throws Exception {
        PortalActivity portal = openSynced(null).get();
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // Before opt-in a playback error queues no upload job 4421.
        refusedFilm();
        assertNull(jobs.getPendingJob(4421));
        settings(portal, "Application");
        choose("Diagnostics automatiques");
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        // Opting in stores a 32-character device id; the empty default makes the length check fail
        // if it was never written.
        String device = app.getSharedPreferences("lf_incidents", 0).getString("device", "");
        assertEquals(32, device.length());

        refusedFilm();
        await(() -> jobs.getPendingJob(4421) != null);
        IncidentUploadJob upload = startJob(IncidentUploadJob.class, 4421);
        // onStartJob returning true means the upload finishes on its own, which the next wait
        // observes.
        assertTrue(upload.onStartJob(jobParameters(app, 4421)));
        await(() -> shadowOf(upload).getIsJobFinished());
        // No reschedule means the stub accepted the incident.
        assertFalse(shadowOf(upload).getIsRescheduleNeeded());
        String arrived = null;
        // The last line carrying this device id is the one checked, since the log can hold lines
        // from earlier runs.
        for (String line : Files.readAllLines(STUBS.resolve("incidents.log"))) {
            if (line.contains("\"device\":\"" + device + "\"")) arrived = line;
        }
        assertNotNull(arrived);
        // The incident carries kind and stage but no localTime field.
        assertTrue(arrived, arrived.contains("\"kind\":\"playback\"") && arrived.contains("\"stage\":\"lecteur\"")
                && !arrived.contains("localTime"));

        settings(portal, "Application");
        choose("Diagnostics automatiques");
        Button off = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        // When diagnostics are on, the same dialog's positive button turns them off.
        assertEquals("Désactiver", off.getText().toString());
        off.performClick();
        idle(300);
        // Turning diagnostics off cancels the queued job, and a later error queues none.
        assertNull(jobs.getPendingJob(4421));
        refusedFilm();
        idle(500);
        assertNull(jobs.getPendingJob(4421));
    }

    @Test
    public void backgroundPresenceReportsItsJobTheToggleAndSignOut() throws Exception {
        // A random token keeps this run's lines apart from others in the shared presence.log.
        String token = UUID.randomUUID().toString().replace("-", "");
        // As on a device, the task stays listed while the app is in the background.
        shadowOf(app.getSystemService(ActivityManager.class)).setAppTasks(List.of(ShadowAppTask.newInstance()));
        ActivityController<PortalActivity> portal = openSynced(token);
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // Opening the portal reports "open", and stopping it reports "background".
        await(() -> "open".equals(last(presence(token))));
        portal.pause().stop();
        await(() -> "background".equals(last(presence(token))));
        int reports = presence(token).size();
        // Going to the background schedules presence job 510052; running it by hand sends exactly
        // one more "background" report.
        PresenceJob job = startJob(PresenceJob.class, 510052);
        assertTrue(job.onStartJob(jobParameters(app, 510052)));
        await(() -> shadowOf(job).getIsJobFinished());
        assertEquals(reports + 1, presence(token).size());
        assertEquals("background", last(presence(token)));

        portal.restart().resume();
        await(() -> "open".equals(last(presence(token))));
        // Returning to the foreground cancels the presence job.
        assertNull(jobs.getPendingJob(510052));
        settings(portal.get(), "Application");
        // The background-presence toggle is the seventh entry (index 6) and starts enabled.
        assertEquals("IP en arrière-plan · activée", entries().get(6));
        choose("IP en arrière-plan");
        portal.pause().stop();
        // With the toggle off, leaving the app reports "away" and schedules no job.
        await(() -> "away".equals(last(presence(token))));
        assertNull(jobs.getPendingJob(510052));

        portal.restart().resume();
        await(() -> "open".equals(last(presence(token))));
        settings(portal.get(), "Application");
        assertEquals("IP en arrière-plan · désactivée", entries().get(6));
        // Switching lists starts MainActivity, finishes the portal, clears the session and reports
        // "away".
        choose("Changer de liste");
        Intent next = shadowOf(portal.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(portal.get().isFinishing());
        assertFalse(new SessionManager(app).isLoggedIn());
        await(() -> "away".equals(last(presence(token))));
    }

    /** The states the presence stand-in received for the token, in order. */
    private static List<String> presence(String token) {
        List<String> states = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(STUBS.resolve("presence.log"))) {
                // Only this token's mobile lines count; the state is everything after " state=",
                // whose 7 characters are skipped.
                if (line.contains(" token=" + token + " kind=mobile ")) states.add(line.substring(line.indexOf(" state=") + 7));
            }
        } catch (java.io.IOException missing) {
            // Nothing received yet.
        }
        return states;
    }

    private static String last(List<String> states) {
        // Null on an empty list lets callers compare with "open".equals without a null check.
        return states.isEmpty() ? null : states.get(states.size() - 1);
    }

    /** Opens the player on a film the provider refuses, until its error panel shows. */
    private void refusedFilm() throws Exception {
        // Item 299 is one the provider refuses, so playback ends on the error panel.
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, new Intent(app, PlayerActivity.class)
                .putExtra("url", PROVIDER + "/movie/alice/alice-pass/299.wav").putExtra("title", "Retiré")
                .putExtra("live", false).putExtra("mediaId", "movie:299").putExtra("mediaType", "MOVIE")
                .putExtra("sourceScope", SourceScope.key(PROVIDER + "/", "alice"))).setup();
        await(() -> player.get().findViewById(R.id.playerErrorPanel).getVisibility() == View.VISIBLE);
        player.pause().stop().destroy();
    }

    /** Answers the document picker the portal opens with a document and returns what it wrote there. */
    private String saveDocument(PortalActivity portal, String name) throws Exception {
        ShadowActivity.IntentForResult picker = null;
        // Polls up to 100 times with 50 ms of looper time each, about 5 s, for the picker to
        // start.
        for (int i = 0; i < 100 && picker == null; i++) {
            idle(50);
            picker = shadowOf(portal).getNextStartedActivityForResult();
        }
        assertNotNull(picker);
        // The portal suggests the file name through EXTRA_TITLE.
        assertEquals(name, picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri document = Uri.parse("content://documents/" + name);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Writes to this URI through the content resolver land in saved.
        shadowOf(app.getContentResolver()).registerOutputStream(document, saved);
        // Returning the URI with RESULT_OK makes the portal write the document there.
        shadowOf(portal).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
        // Gives the write a second of looper time before the buffer is read.
        idle(1000);
        return saved.toString(StandardCharsets.UTF_8);
    }

    /**
     * Saves the session as the sign-in with a typed server saves it (a session without a presence
     * token skips the playback seat), opens the portal and runs the catalogue refresh it schedules.
     */
    private ActivityController<PortalActivity> openSynced(String presence) throws Exception {
        // The presence token goes in as given, and the last flag is true only when one exists.
        new SessionManager(app).saveSession(PROVIDER + "/", "alice", "alice-pass", presence, null, presence != null);
        ActivityController<PortalActivity> portal = Robolectric.buildActivity(PortalActivity.class).setup();
        idle(1000);
        // Runs refresh job 4410, which the portal scheduled on opening, then waits for it to stop
        // and checks it ended without error.
        assertTrue(startJob(CatalogRefreshJob.class, 4410).onStartJob(jobParameters(app, 4410)));
        await(() -> !CatalogRefreshJob.state().getValue().running);
        assertNull(CatalogRefreshJob.state().getValue().error);
        idle(1000);
        return portal;
    }

    private <T extends JobService> T startJob(Class<T> type, int id) {
        // Fails unless the job is pending, then creates the service; the caller still has to call
        // onStartJob.
        assertNotNull("job " + id + " scheduled", app.getSystemService(JobScheduler.class).getPendingJob(id));
        return Robolectric.setupService(type);
    }

    /** Opens the settings sheet from the portal's profile button and picks an entry. */
    private static void settings(PortalActivity portal, String entry) throws InterruptedException {
        portal.findViewById(R.id.btnProfile).performClick();
        choose(entry);
    }

    /** Clicks the view whose text is the label. */
    private static void click(View root, String label) throws InterruptedException {
        View view = byLabel(root, label);
        assertNotNull(label, view);
        view.performClick();
        idle(300);
    }

    private static View byLabel(View view, String label) {
        // contentEquals compares the label with any CharSequence, styled text included; the search
        // is depth-first and returns the first match in child order.
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = byLabel(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The entries of the sheet shown last. */
    private static List<String> entries() {
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        List<String> entries = new ArrayList<>();
        // String.valueOf reads any adapter item type; with no dialog shown, getLatestDialog is
        // null and this throws.
        for (int i = 0; i < list.getAdapter().getCount(); i++) entries.add(String.valueOf(list.getAdapter().getItem(i)));
        return entries;
    }

    /** The message of the last dialog shown. */
    private static String message() {
        TextView text = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // An empty string when the dialog has no message view, so startsWith conditions in await
        // keep polling instead of failing.
        return text == null ? "" : text.getText().toString();
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Button extends TextView, so buttons are skipped explicitly; texts are collected
        // depth-first, so index 0 is the row's title.
        if (view instanceof TextView && !(view instanceof Button)) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most 30 s. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The 30 s limit is wall-clock time, while each pass advances the looper clock by 20 ms
        // and sleeps 5 ms so background threads can progress.
        long end = System.currentTimeMillis() + 30_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }
}
