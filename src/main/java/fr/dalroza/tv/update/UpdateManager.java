/*
 * Tracks the app's update policy across its activities and decides when UpdateActivity must stand
 * in front of them. As lifecycle callbacks, it records the resumed activity in visible and calls
 * route on each resume. route either opens the gate, lets the gate continue into the app, or
 * schedules the next check. refresh and prepareInstaller run UpdateFiles work on a single
 * background thread and post their results back to the main looper. The last policy JSON, any
 * postponement and the last manual result persist in SharedPreferences.
 */
package fr.dalroza.tv.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import fr.dalroza.tv.ui.player.ModernPlayerActivity;
import fr.dalroza.tv.ui.player.PlayerActivity;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

public final class UpdateManager implements Application.ActivityLifecycleCallbacks {
    private static final long CHECK_INTERVAL = 5 * 60_000L;
    private static final int STARTUP_TIMEOUT_SECONDS = 5;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * With a single thread, policy fetches and downloads never overlap and finish in the order
     * they were submitted.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Keeping one instance lets removeCallbacks cancel a pending scheduled check.
     */
    private final Runnable scheduled = this::refresh;
    private final String packageName;
    private final long installed;
    private final SharedPreferences prefs;
    private final UpdateFiles files;

    /**
     * release is the newest accepted policy, and ready is the verified archive for it, or null.
     */
    UpdateRelease release;
    boolean downloading;
    boolean downloadFailed;
    File ready;
    int progress;

    private Activity visible;
    private long nextCheck;
    private boolean checking;
    /**
     * True when the last completed fetch failed.
     */
    boolean checkFailed;
    private boolean openingGate;
    private boolean manualRequested;
    /**
     * Becomes true after the first completed check that leaves a known release, including a cached
     * one.
     */
    private boolean verified;
    private AlertDialog manualDialog;
    private Activity manualOwner;

    /**
     * The cached policy is restored, so required() can answer before any network check; an
     * unreadable cache is ignored. Callbacks are registered only for supported package names, so
     * for any other name route never runs.
     */
    public UpdateManager(Application application) {
        packageName = application.getPackageName();
        try {
            installed = UpdateFiles.code(application.getPackageManager().getPackageInfo(packageName, 0));
        } catch (PackageManager.NameNotFoundException error) { throw new IllegalStateException(error); }
        prefs = application.getSharedPreferences("app_update_policy", Context.MODE_PRIVATE);
        files = new UpdateFiles(application);
        String cached = prefs.getString("release", null);
        if (cached != null) try { release = new UpdateRelease(cached, packageName); } catch (JSONException ignored) {}
        if (supported()) application.registerActivityLifecycleCallbacks(this);
    }

    private boolean supported() {
        return "fr.laformule.client.ui".equals(packageName)
                || "fr.laformule.client.television".equals(packageName);
    }

    /**
     * Only a plain ACTION_MAIN launch is redirected to a startup gate, and the launcher is
     * finished. On false, the caller goes on normally.
     */
    public boolean showStartupCheck(Activity launcher) {
        if (!supported() || !Intent.ACTION_MAIN.equals(launcher.getIntent().getAction())) return false;
        launcher.startActivity(new Intent(launcher, UpdateActivity.class)
                .putExtra("startup_update_check", true));
        launcher.finish();
        return true;
    }

    /**
     * The startup gate may proceed once no fetch is running and either a release is known or the
     * last check failed.
     */
    boolean startupPolicyReady() { return !checking && (verified || checkFailed); }

    private static boolean isFilm(Activity activity) {
        return activity instanceof PlayerActivity || activity instanceof ModernPlayerActivity;
    }

    /**
     * If a check is already running, refresh returns at once, and that check's result fills this
     * dialog because manualRequested is set.
     */
    public void checkNow(Activity activity) {
        manualRequested = true;
        if (manualDialog != null) manualDialog.dismiss();
        manualOwner = activity;
        String previous = prefs.getString("last_result", "");
        String message = previous.isEmpty()
                ? "Vérification en cours…"
                : previous + "\n\nNouvelle vérification en cours…";
        manualDialog = new AlertDialog.Builder(activity)
                .setTitle("Mises à jour")
                .setMessage(message)
                .setPositiveButton("Fermer", null)
                .create();
        manualDialog.setOnDismissListener(dialog -> {
            // This identity test keeps the dismissal of an older dialog from clearing a newer one.
            if (manualDialog == dialog) {
                manualDialog = null;
                manualOwner = null;
            }
        });
        manualDialog.show();
        refresh();
    }
    void later() {
        // The postponement lasts 24 hours and is tied to this release's digest, so a different
        // release ignores it. Critical releases cannot be postponed.
        if (!required() || release.critical) return;
        prefs.edit().putString("later_hash", release.sha256)
                .putLong("later_until", System.currentTimeMillis() + 24L * 3_600_000L).apply();
    }
    boolean required() { return release != null && release.requiredFor(installed); }

    /**
     * Only one fetch runs at a time. A startup gate uses the 5-second timeout instead of 12. A
     * fetch error and a parse error both count as a failed check.
     */
    void refresh() {
        if (checking) return;
        main.removeCallbacks(scheduled);
        checking = true;
        checkFailed = false;
        boolean bootPolicy = visible instanceof UpdateActivity
                && ((UpdateActivity) visible).isStartupCheck();
        network.execute(() -> {
            try {
                String json = bootPolicy
                        ? files.fetchPolicy(STARTUP_TIMEOUT_SECONDS)
                        : files.fetchPolicy();
                UpdateRelease next = new UpdateRelease(json, packageName);
                main.post(() -> checked(next, json));
            } catch (Exception error) { main.post(() -> checked(null, null)); }
        });
        render();
    }

    private void checked(UpdateRelease next, String json) {
        checking = false;
        // A policy with a lower code than the current one is ignored but still counts as a
        // success. With 42 cached, a fetched 41 changes nothing.
        if (next != null && (release == null || next.code >= release.code)) {
            // A new digest discards the archive and the failure flag that belonged to the previous
            // release.
            if (release == null || !next.sha256.equals(release.sha256)) { ready = null; downloadFailed = false; }
            release = next;
            prefs.edit().putString("release", json).apply();
        }
        checkFailed = next == null;
        // verified stays true after a failed fetch if a cached release exists.
        verified = release != null;
        nextCheck = SystemClock.elapsedRealtime() + (checkFailed ? 60_000L : CHECK_INTERVAL);
        boolean manual = manualRequested;
        manualRequested = false;
        long checkedAt = System.currentTimeMillis();
        prefs.edit().putLong("last_check", checkedAt).apply();
        // The dialog is updated only while its owner is alive. The version falls back to the code
        // string if the name lookup fails.
        if (manualDialog != null && manualOwner != null && !manualOwner.isFinishing()) {
            String version = String.valueOf(installed);
            try { version = manualOwner.getPackageManager()
                    .getPackageInfo(packageName, 0).versionName; }
            catch (PackageManager.NameNotFoundException ignored) {}
            String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(checkedAt));
            String status = checkFailed
                    ? "Vérification impossible"
                    : (required() ? "Mise à jour disponible" : "À jour");
            String result = status + "\nVersion installée " + version
                    + "\nDernière vérification à " + time;
            prefs.edit().putString("last_result", result).apply();
            manualDialog.setMessage(result);
            if (required() && !checkFailed) manualDialog.dismiss();
        }
        // A manual check that finds an update clears any earlier "later" choice.
        if (manual && required()) prefs.edit().remove("later_hash").apply();
        route();
    }

    void prepareInstaller() {
        if (!required() || downloading) return;
        // The release is captured so the result can be matched against the release the download
        // was started for.
        UpdateRelease target = release;
        downloading = true;
        downloadFailed = false;
        ready = null;
        progress = 0;
        render();
        network.execute(() -> {
            try {
                File apk = files.prepare(target, value -> main.post(() -> { progress = value; render(); }));
                main.post(() -> downloaded(target, apk));
            } catch (Exception error) {
                Log.w("LaFormuleUpdate",
                        "Échec du téléchargement ou de la vérification de la mise à jour",
                        error);
                main.post(() -> downloaded(target, null));
            }
        });
    }
    private void downloaded(UpdateRelease target, File apk) {
        downloading = false;
        // If the release changed during the download, the result is dropped, but downloading is
        // still cleared.
        if (release != null && target.sha256.equals(release.sha256)) {
            ready = apk;
            downloadFailed = apk == null;
        }
        render();
    }
    private void render() { if (visible instanceof UpdateActivity && !visible.isFinishing()) ((UpdateActivity) visible).render(); }
    private void route() {
        Activity current = visible;
        // With nothing in front, nothing is scheduled; the next onActivityResumed starts routing
        // again.
        if (current == null || current.isFinishing() || current.isDestroyed()) return;
        main.removeCallbacks(scheduled);
        boolean gate = current instanceof UpdateActivity;
        boolean startupCheck = gate && ((UpdateActivity) current).isStartupCheck();
        if (startupCheck && !startupPolicyReady()) {
            if (!checking) refresh();
            else render();
            return;
        }
        // A non-critical update may wait while a film plays or while a "later" choice is still valid.
        boolean postponable = required() && !release.critical && (isFilm(current)
                || (release.sha256.equals(prefs.getString("later_hash", ""))
                && System.currentTimeMillis() < prefs.getLong("later_until", 0)));
        // Any activity other than the gate is covered by the gate. A critical update also clears
        // the task.
        if (required() && !postponable && !gate) { openGate(current, release.critical); return; }
        // The gate is left when no update is needed, or when a startup gate faces a postponable
        // one.
        if (gate && (!required() || (startupCheck && postponable)) && (verified || checkFailed)) {
            ((UpdateActivity) current).continueToApp();
            return;
        }
        if (gate) render();
        // For example, with nextCheck two minutes ahead, scheduled is posted after 120 000 ms.
        // Math.max keeps the delay positive.
        long delay = nextCheck - SystemClock.elapsedRealtime();
        if (delay <= 0 && !checking) refresh();
        else if (!checking) main.postDelayed(scheduled, Math.max(1, delay));
    }
    private void openGate(Activity activity, boolean clearTask) {
        if (openingGate) return;
        openingGate = true;
        Intent gate = new Intent(activity, UpdateActivity.class);
        if (clearTask) gate.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(gate);
        if (clearTask && activity.isInPictureInPictureMode()) activity.finish();
    }

    @Override public void onActivityResumed(Activity activity) {
        visible = activity;
        if (activity instanceof UpdateActivity) openingGate = false;
        route();
    }
    @Override public void onActivityStopped(Activity activity) {
        // Stopping the activity in front cancels the scheduled check, so no polling happens while
        // nothing is visible.
        if (visible == activity) { visible = null; main.removeCallbacks(scheduled); }
    }
    @Override public void onActivityDestroyed(Activity activity) {
        // The dialog is dismissed with its owner so that it does not outlive that activity.
        if (manualOwner == activity && manualDialog != null) manualDialog.dismiss();
        onActivityStopped(activity);
    }
    @Override public void onActivityCreated(Activity activity, Bundle bundle) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
}
