/*
 * Robolectric tests of the app's update flow. The installed package is reported at version code 0,
 * so a release at version code 1 counts as newer. The first test goes from the launcher to the
 * update gate, lets a download fail its SHA-256 check, then retries and inspects the installer
 * intent and the content URI the app serves. The second test reaches the same gate from the
 * portal's settings sheet and checks that leaving it lets the portal resume without opening
 * anything new. Results arrive asynchronously, so both tests poll through waitFor, which idles the
 * main looper between checks.
 */
package fr.dalroza.tv.update;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.ListView;
import android.widget.TextView;

import fr.dalroza.tv.App;
import fr.dalroza.tv.R;
import fr.dalroza.tv.data.local.SessionManager;
import fr.dalroza.tv.ui.common.UiActionSheet;
import fr.dalroza.tv.ui.main.MainActivity;
import fr.dalroza.tv.ui.portal.PortalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

/**
 * Update routing, download and install against the updates stand-in, with the app
 * installed one version below the stand-in's release, so that release is newer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = UpdateTest.OlderApp.class)
public class UpdateTest {

    /** The app as installed at version code 0, set before App.onCreate reads it. */
    public static class OlderApp extends App {
        @Override public void onCreate() {
            // The shadow's own mutable record is edited, so the package manager reports these
            // values from now on.
            PackageInfo installed = packages(this).getInternalMutablePackageInfo(getPackageName());
            installed.setLongVersionCode(0);
            installed.signingInfo = new SigningInfo();
            // This signing info is reused for the archive, so the release looks signed with the
            // same key as the installed app.
            shadowOf(installed.signingInfo).setSignatures(new Signature[]{new Signature("0a1b2c")});
            super.onCreate();
        }
    }

    @Test
    public void startupGateShowsTheReleaseDownloadsChecksAndOpensTheInstaller() throws Exception {
        // setup() runs create, start and resume. The launcher is expected to finish at once and
        // start the gate, whose intent is read back below.
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        assertTrue(launcher.get().isFinishing());
        // Only create, start and resume happen here; visible and focus come later, after the
        // partial file and the archive info are in place.
        ActivityController<UpdateActivity> gate = Robolectric.buildActivity(UpdateActivity.class,
                shadowOf(launcher.get()).getNextStartedActivity()).create().start().resume();
        UpdateActivity screen = gate.get();
        UpdateManager manager = ((App) screen.getApplication()).getUpdates();
        waitFor(manager::required);
        assertEquals("Mise à jour requise", text(screen, R.id.updateTitle));
        assertEquals("Version 1.0\n\n• Version de référence : aucune nouveauté.", text(screen, R.id.updateNotes));

        // A partial file that is not the release's start: the download resumes it with a Range
        // request, and the SHA-256 check refuses the result.
        File partial = new File(screen.getFilesDir(), "updates/" + manager.release.sha256 + ".part");
        // mkdirs returns false when the folder already exists, so this also proves the updates
        // folder starts empty.
        assertTrue(partial.getParentFile().mkdirs());
        // With 12 zero bytes on disk, the download asks for bytes=12-, so the joined file begins
        // with 12 zeros and cannot match the release hash.
        Files.write(partial.toPath(), new byte[12]);
        // Robolectric parses no archive: this path stands for the release's build of the app.
        PackageInfo archive = new PackageInfo();
        archive.packageName = screen.getPackageName();
        archive.versionName = "1.0";
        archive.setLongVersionCode(1);
        archive.signingInfo = packages(screen).getInternalMutablePackageInfo(screen.getPackageName()).signingInfo;
        packages(screen).setPackageArchiveInfo(partial.getPath(), archive);
        // Reports permission to install from unknown sources as granted.
        packages(screen).setCanRequestPackageInstalls(true);
        gate.visible().windowFocusChanged(true);
        waitFor(() -> manager.downloadFailed);
        // The rejected file is deleted, so the retry starts again from byte 0.
        assertFalse(partial.exists());
        // Index 0 is the first entry under this tag, which is expected to be the hash failure.
        assertEquals("Empreinte incorrecte", ShadowLog.getLogsForTag("LaFormuleUpdate").get(0).throwable.getMessage());
        assertEquals("Le téléchargement a échoué. Réessayez.", text(screen, R.id.updateStatus));
        assertEquals("Réessayer", text(screen, R.id.updateAction));

        // The retry downloads the whole file, which passes, and hands it to the installer.
        screen.findViewById(R.id.updateAction).performClick();
        waitFor(() -> manager.ready != null);
        Intent install = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Only the read-grant bit is compared, so other flags on the intent do not matter.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri = install.getData();
        assertEquals("content://fr.laformule.client.television.updates/updates/release.apk", uri.toString());
        try (Cursor file = screen.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("release.apk", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // The reported size must equal the byte count the release declares.
            assertEquals(manager.release.bytes, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(manager.ready.toPath()));
        // BigInteger(1, …) keeps the digest positive, and %064x pads it to 64 hex digits. A digest
        // starting with a zero byte still matches the 64-character sha256 string.
        assertEquals(manager.release.sha256, String.format("%064x", new BigInteger(1, digest)));
        assertEquals("Programme d’installation ouvert.", text(screen, R.id.updateStatus));
    }

    @Test
    public void settingsCheckOpensTheGateAndLaterLetsThePortalGoOn() throws Exception {
        // A session is saved before the portal is built.
        new SessionManager(RuntimeEnvironment.getApplication()).saveSession("http://localhost:8089", "alice", "alice-pass");
        ActivityController<PortalActivity> portal = Robolectric.buildActivity(PortalActivity.class).setup();
        portal.get().findViewById(R.id.btnProfile).performClick();
        ListView settings = ((UiActionSheet) ShadowDialog.getLatestDialog()).getListView();
        // Position 1 is the updates entry, whose label has this prefix followed by a status.
        assertTrue(String.valueOf(settings.getItemAtPosition(1)).startsWith("Mises à jour · "));
        // Arguments are view null, position 1, id 1.
        settings.performItemClick(null, 1, 1);
        AlertDialog check = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Vérification en cours…", shadowOf(check).getMessage().toString());
        // The dialog is read again after it is dismissed, so its last message is the check result.
        waitFor(() -> !check.isShowing());
        assertTrue(shadowOf(check).getMessage().toString().startsWith("Mise à jour disponible\nVersion installée "));

        // The gate's intent comes from the portal, which shows the check result opened it.
        ActivityController<UpdateActivity> gate = Robolectric.buildActivity(UpdateActivity.class,
                shadowOf(portal.get()).getNextStartedActivity()).setup();
        UpdateActivity screen = gate.get();
        // When the gate is not the task root, the exit button is expected to offer going back into
        // the app.
        shadowOf(screen).setIsTaskRoot(false);
        waitFor(() -> "Mise à jour requise".equals(text(screen, R.id.updateTitle)));
        assertEquals("Continuer dans l’application", text(screen, R.id.updateExit));
        screen.findViewById(R.id.updateExit).performClick();
        assertTrue(screen.isFinishing());
        gate.pause().stop().destroy();
        portal.pause().resume();
        shadowOf(getMainLooper()).idle();
        // After the gate is destroyed and the portal resumes, no new activity means the portal
        // does not reopen the gate.
        assertNull(shadowOf(portal.get()).getNextStartedActivity());
    }

    private static ShadowPackageManager packages(android.content.Context context) {
        return shadowOf(context.getPackageManager());
    }

    private static String text(UpdateActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until done, for up to a minute (the machine may be busy). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms until the condition holds or 60 s pass.
        for (long end = System.currentTimeMillis() + 60_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Re-checks after the loop, so a timeout fails here instead of passing silently.
        assertTrue(done.getAsBoolean());
    }
}
