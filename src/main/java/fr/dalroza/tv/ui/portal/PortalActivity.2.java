/*
 * Builds diagnostic exports of the cinema catalog: a ZIP bouquet that is saved to Downloads or to
 * a user-picked file, and a channel audit dialog that can hand off to a CSV or bouquet export.
 * Heavy work runs on a single-thread executor and returns to the UI thread through runOnUiThread.
 * Each hop rechecks destroyed and isCurrentSource, so work started for an older source or a dead
 * activity is dropped. buildingBouquet and pendingBouquet together allow only one bouquet in
 * flight. pendingBouquet and pendingChannelExport carry results to the bouquetDestination and
 * exportChannels launchers.
 */
package fr.dalroza.tv.ui.portal;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import androidx.appcompat.app.AlertDialog;
import fr.dalroza.tv.App;
import fr.dalroza.tv.data.local.SessionManager;
import fr.dalroza.tv.data.local.dao.CatalogDao;
import fr.dalroza.tv.data.repository.EditorialCatalog;
import fr.dalroza.tv.data.repository.ProviderMetadataRepository;
import fr.dalroza.tv.data.repository.StoryArchive;
import fr.dalroza.tv.ui.common.DisplayActivity;
import fr.dalroza.tv.ui.portal.cinema.BouquetExport;
import fr.dalroza.tv.ui.portal.cinema.ChannelAudit;
import fr.dalroza.tv.ui.portal.cinema.CinemaCatalog;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PortalActivity extends DisplayActivity {

    private ProviderMetadataRepository genreSheets;
    private StoryArchive storyArchive;
    /**
     * Starts as an empty catalog rather than null, so an audit or export requested before loading
     * works on empty lists.
     */
    private CinemaCatalog catalog = new CinemaCatalog(Collections.emptyList(), Collections.emptyList());
    private String sourceKey;
    private SessionManager sourceSession;
    /**
     * One worker thread means audits and bouquet builds run one at a time, in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private boolean destroyed;
    private boolean buildingBouquet;
    /**
     * Non-null while a finished ZIP waits for the user's destination choice; it blocks new builds
     * until cleared.
     */
    private String pendingBouquet;
    private String pendingBouquetName;

    private ChannelAudit pendingChannelExport;

    private void buildBouquet(CinemaCatalog snapshot, String refreshStatus) {
        // Refuses a second build while one is running or while a built file still awaits its
        // destination.
        if (buildingBouquet || pendingBouquet != null || destroyed || !isCurrentSource()) return;
        buildingBouquet = true;
        bouquetToast("Préparation du bouquet…");
        // Source, server, user and version are captured on the UI thread, so a later source switch
        // cannot change them mid-export.
        final String source = sourceKey;
        final String url = sourceSession.getServer();
        final String username = sourceSession.getUser();
        final String app = appVersion();
        final Date generated = new Date();
        // Locale.ROOT keeps the file name's digits and separators independent of the device
        // locale, while the stamp below uses the default locale for display.
        final String name = "LaFormule-Bouquet-"
                + new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.ROOT).format(generated) + ".zip";
        final String stamp = DateFormat.getDateTimeInstance().format(generated);
        executor.execute(() -> {
            File file = null;
            try {
                // An empty IOException is used as an abort signal; the catch deletes any partial
                // file, resets the flag and shows the generic failure toast.
                if (!isCurrentSource()) throw new IOException();
                file = BouquetDocuments.prepare(getCacheDir(), source);
                List<CatalogDao.ExportEpisode> episodes = App.getInstance().getDatabase()
                        .catalogDao().exportEpisodes();
                try (OutputStream output = new FileOutputStream(file)) {
                    BouquetExport.write(output, snapshot, Collections.emptyMap(),
                            genreSheets.exportSheets(snapshot, url, username), episodes,
                            refreshStatus, stamp, app, EditorialCatalog.get(PortalActivity.this),
                            storyArchive.exportPlots(snapshot));
                }
                // Checked again after the long write, because the activity or source may have
                // changed while the ZIP was produced.
                if (destroyed || !isCurrentSource() || Thread.currentThread().isInterrupted()) {
                    throw new IOException();
                }
                // From Android 10, the code first tries to place the ZIP in Downloads; any failure
                // there falls through to the picker path instead of aborting.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        Uri uri = BouquetDocuments.download(file, getContentResolver(), name);
                        // The cache copy is removed once Downloads holds the ZIP.
                        file.delete();
                        runOnUiThread(() -> {
                            buildingBouquet = false;
                            if (!destroyed && isCurrentSource()) {
                                bouquetSaved(uri, name, true);
                            }
                        });
                        // Skips the picker path below.
                        return;
                    } catch (IOException | RuntimeException ignored) {
                        // Falls back to letting the user pick a destination.
                    }
                }
                // Effectively final copy, because the lambda cannot capture the reassigned file
                // variable.
                File ready = file;
                runOnUiThread(() -> {
                    buildingBouquet = false;
                    if (destroyed || !isCurrentSource()) {
                        ready.delete();
                        return;
                    }
                    // Only the cache file name is kept, so the destination result can locate the
                    // file again.
                    pendingBouquet = ready.getName();
                    pendingBouquetName = name;
                    try {
                        bouquetDestination.launch(name);
                    } catch (ActivityNotFoundException missingProvider) {
                        // Clears the pending state so a later build is not blocked forever when no
                        // picker exists.
                        pendingBouquet = null;
                        pendingBouquetName = null;
                        ready.delete();
                        bouquetToast("Aucun sélecteur de fichiers disponible. Essaie depuis le téléphone.");
                    }
                });
            } catch (IOException | RuntimeException error) {
                // file is null when the failure happened before prepare returned, so nothing is
                // deleted then.
                if (file != null) file.delete();
                runOnUiThread(() -> {
                    buildingBouquet = false;
                    // The flag is reset even after destroy, but the toast is shown only while the
                    // activity lives.
                    if (!destroyed) {
                        bouquetToast("Impossible de préparer le ZIP. Vérifie l’espace disponible et réessaie.");
                    }
                });
            }
        });
    }

    /**
     * downloads selects whether the message shows the Downloads folder path in front of the name.
     */
    private void bouquetSaved(Uri uri, String name, boolean downloads) {
        new AlertDialog.Builder(this)
                .setTitle("Bouquet enregistré")
                .setMessage((downloads ? "Téléchargements / LaFormuleTV / " : "")
                        + name + "\n\nJoins ce ZIP à ta conversation pour faire analyser le catalogue.")
                .setPositiveButton("Partager", (dialog, which) -> {
                    Intent share = new Intent(Intent.ACTION_SEND)
                            .setType("application/zip")
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The URI is also set as ClipData, so the read grant travels with the intent
                    // through the chooser to the receiving app.
                    share.setClipData(ClipData.newRawUri("Bouquet", uri));
                    try {
                        startActivity(Intent.createChooser(share, "Partager le bouquet"));
                    } catch (ActivityNotFoundException missingShareApp) {
                        bouquetToast("Le ZIP reste disponible dans le dossier choisi.");
                    }
                })
                .setNegativeButton("Fermer", null)
                .show();
    }

    private void showChannelAudit() {
        if (!isCurrentSource() || destroyed) return;
        // Keeps the catalog reference, so the audit and the later check see the same object.
        CinemaCatalog snapshot = catalog;
        final String status = snapshotStatus();
        executor.execute(() -> {
            ChannelAudit audit = new ChannelAudit(snapshot, status);
            runOnUiThread(() -> {
                if (destroyed || isFinishing() || !isCurrentSource()) return;
                // Reference comparison: if the catalog was replaced while the audit ran, the audit
                // is rebuilt for the new catalog rather than showing stale figures.
                if (snapshot != catalog) {
                    showChannelAudit();
                    return;
                }
                new AlertDialog.Builder(this)
                        .setTitle("Bilan des chaînes")
                        .setMessage(status + "\n\n" + audit.summary())
                        .setPositiveButton("Exporter le CSV", (dialog, which) -> {
                            // The audit is parked in a field for the exportChannels result to
                            // write.
                            pendingChannelExport = audit;
                            exportChannels.launch("LaFormule-Chaines.csv");
                        })
                        .setNeutralButton("Bouquet complet", (dialog, which) -> showBouquetExport())
                        .setNegativeButton("Fermer", null)
                        .show();
            });
        });
    }

    private String lastProcessExit() {
        // ApplicationExitInfo is available from Android 11.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return "Dernier arrêt de l’application selon Android · indisponible sur cette version d’Android";
        }
        ActivityManager manager = getSystemService(ActivityManager.class);
        if (manager != null) {
            try {
                // Pid 0 asks for exits of any process of this package, capped at the eight most
                // recent.
                List<ApplicationExitInfo> exits = manager.getHistoricalProcessExitReasons(
                        getPackageName(), 0, 8);
                for (ApplicationExitInfo item : exits) {
                    // Only the main process counts; exits of other processes of the package are
                    // skipped.
                    if (getApplicationInfo().processName.equals(item.getProcessName())) {
                        String reason;
                        switch (item.getReason()) {
                            case ApplicationExitInfo.REASON_CRASH: reason = "plantage de l’application"; break;
                            case ApplicationExitInfo.REASON_CRASH_NATIVE: reason = "plantage natif"; break;
                            case ApplicationExitInfo.REASON_LOW_MEMORY: reason = "mémoire insuffisante"; break;
                            case ApplicationExitInfo.REASON_ANR: reason = "application sans réponse"; break;
                            case ApplicationExitInfo.REASON_USER_REQUESTED: reason = "arrêt demandé"; break;
                            // Unmapped reasons keep their numeric code so they can still be
                            // identified.
                            default: reason = "autre motif Android (" + item.getReason() + ")"; break;
                        }
                        return "Dernier arrêt de l’application selon Android · "
                                + DateFormat.getDateTimeInstance().format(new Date(item.getTimestamp()))
                                + " · " + reason;
                    }
                }
            } catch (RuntimeException ignored) {
                // Any runtime failure while querying the history yields this text instead of an
                // error.
                return "Dernier arrêt de l’application selon Android · historique indisponible";
            }
        }
        // Reached when the service is null, the list is empty, or no entry matches the main
        // process.
        return "Dernier arrêt de l’application selon Android · aucun relevé disponible";
    }

    private String appVersion() {
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // A null versionName and an unknown package both produce "?" in the bouquet.
            return version == null ? "?" : version;
        } catch (PackageManager.NameNotFoundException error) {
            return "?";
        }
    }

}
