/*
 * Lets the user prepare and send a support report, and offers one after the app has stopped.
 * installCrashMarker saves a Java crash record in private preferences, and offerAfterCrash
 * combines it with the system exit history to show a one-time prompt that leads to open. open
 * builds a JSON report from the chosen issue, the device, the on-screen counts and any recent
 * crash; preview shows it as text, and submit uploads it zipped under a random key. The report
 * stays saved as a draft under "pending" and "id" until complete gets a valid reference, so open
 * can resend it under the same key.
 */
package fr.dalroza.tv.support;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.dalroza.tv.R;
import fr.dalroza.tv.ui.common.TelevisionFocus;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Support reports sent as a ZIP with an idempotency key, with crash detection. */
public final class SupportReports {
    /**
     * Supplies the on-screen totals; open reads index 0 as films, 1 as series and 2 as live
     * channels.
     */
    public interface Counts { int[] current(); }
    private static final String ENDPOINT = "https://reports.example/v1/signalements";
    /**
     * One week in minutes (10080), because every time in this class is a count of whole minutes
     * since the epoch.
     */
    private static final long WEEK = 7L * 24L * 60L;
    /**
     * Static so that all instances share one upload at a time; submit sets it and complete clears
     * it.
     */
    private static final AtomicBoolean sending = new AtomicBoolean();
    /**
     * Redirects are not followed, and each call is limited to 20 seconds from start to finish.
     */
    private static final OkHttpClient http = new OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).callTimeout(20, TimeUnit.SECONDS).build();
    private static SharedPreferences prefs(Context context) { return context.getSharedPreferences("support_reports_v1", Context.MODE_PRIVATE); }
    private static int version(Context context) {
        try { return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode; }
        catch (PackageManager.NameNotFoundException ignored) { return 0; }
    }
    /**
     * Wraps the existing default handler: on an uncaught failure it writes the crash record with
     * commit, which is synchronous because the process is about to die, then passes the failure
     * on. It installs nothing when there is no previous handler.
     */
    public static void installCrashMarker(Context context) {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (previous == null) return;
        SharedPreferences prefs = prefs(context); int app = version(context);
        Thread.setDefaultUncaughtExceptionHandler((thread, failure) -> {
            // Any error while saving is swallowed so the previous handler always runs.
            try { prefs.edit().putString("crash", ReportData.crash(failure, app, System.currentTimeMillis() / 60000).toString()).commit(); }
            catch (Throwable ignored) {}
            previous.uncaughtException(thread, failure);
        });
    }
    /**
     * Returns the saved crash record only if its minute lies within the past week, otherwise
     * removes it and returns null. A missing key reads as "null", which throws and leads to
     * removal. For example, with now 20000, minute 10000 gives an age of 10000 and is kept, while
     * minute 9920 gives 10080 and is dropped.
     */
    private static JsonObject recentCrash(SharedPreferences prefs, long now) {
        try {
            JsonObject crash = JsonParser.parseString(prefs.getString("crash", "null")).getAsJsonObject();
            long age = now - crash.get("minute").getAsLong();
            if (age >= 0 && age < WEEK) return crash;
        } catch (RuntimeException ignored) {}
        prefs.edit().remove("crash").apply(); return null;
    }
    /**
     * On Android 11 and later it returns the minute and reason code of the first of up to eight
     * exit records that match the app's process; otherwise, or on error, it returns {0, -1}.
     */
    private static long[] lastExit(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                for (ApplicationExitInfo exit : context.getSystemService(ActivityManager.class).getHistoricalProcessExitReasons(context.getPackageName(), 0, 8))
                    if (context.getApplicationInfo().processName.equals(exit.getProcessName())) return new long[]{exit.getTimestamp() / 60000, exit.getReason()};
            } catch (RuntimeException ignored) {}
        }
        return new long[]{0, -1};
    }

    private final AppCompatActivity activity;
    private final SharedPreferences prefs;
    private final Counts counts;
    public SupportReports(AppCompatActivity activity, Counts counts) {
        this.activity = activity; this.prefs = prefs(activity); this.counts = counts;
    }
    private boolean visible() { return !activity.isFinishing() && !activity.isDestroyed(); }
    /**
     * On the television edition, a list dialog also gets focus on its first item.
     */
    private AlertDialog show(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.show();
        TelevisionFocus.install(dialog.getWindow());
        ListView list = dialog.getListView();
        if (list != null && activity.getResources().getBoolean(R.bool.television_edition)) {
            list.requestFocus(); list.setSelection(0);
            // Remote control: confirm the selected list item on key release.
            list.setOnKeyListener((view, key, event) -> {
                if (key != KeyEvent.KEYCODE_DPAD_CENTER && key != KeyEvent.KEYCODE_ENTER) return false;
                int position = list.getSelectedItemPosition();
                if (position < 0 || position >= list.getCount()) return false;
                // The press is consumed on key down and acted on only at an uncanceled key up, so
                // one press gives one click.
                if (event.getAction() != KeyEvent.ACTION_UP || event.isCanceled()) return true;
                // getChildAt counts visible rows only, hence the offset: item 7 with row 5 first
                // visible is child 2.
                list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
                return true;
            });
        }
        return dialog;
    }

    /**
     * Takes the later of the saved Java crash minute and the minute of a crash, native crash, ANR
     * or low-memory exit reported by the system.
     */
    public void offerAfterCrash() {
        if (!visible() || !activity.hasWindowFocus()) return;
        long now = System.currentTimeMillis() / 60000;
        JsonObject crash = recentCrash(prefs, now);
        long[] exit = lastExit(activity);
        long started = crash == null ? 0 : crash.get("minute").getAsLong();
        long reason = exit[1];
        if (reason == ApplicationExitInfo.REASON_CRASH || reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                || reason == ApplicationExitInfo.REASON_ANR || reason == ApplicationExitInfo.REASON_LOW_MEMORY)
            started = Math.max(started, exit[0]);
        // Stops when no stop was found, when it lies in the future or 2880 minutes or more in the
        // past, or when this stop or a later one was already offered. For example, with now 5000
        // and started 3000 the stop is 2000 minutes old, so the prompt shows if "offered" is below
        // 3000.
        if (started <= 0 || now - started < 0 || now - started >= 2880 || prefs.getLong("offered", 0) >= started) return;
        // Recorded before showing, so later calls skip the same stop even if the dialog is
        // dismissed.
        prefs.edit().putLong("offered", started).apply();
        show(new AlertDialog.Builder(activity).setTitle("L’application s’est arrêtée")
                .setMessage("Souhaites-tu préparer un signalement pour le support La Formule ?")
                .setNegativeButton("Plus tard", null)
                .setPositiveButton("Préparer", (dialog, which) -> open()));
    }
    /**
     * Refuses while an upload is running, reopens a saved draft under its original key for a
     * retry, and otherwise asks which problem to report.
     */
    public void open() {
        if (!visible()) return;
        if (sending.get()) { message("Envoi en cours", "Attends la confirmation du support."); return; }
        String pendingText = prefs.getString("pending", null), pendingId = prefs.getString("id", null);
        if (pendingText != null && pendingId != null) {
            // If the draft cannot be parsed or displayed, it is dropped and the issue menu is
            // shown instead.
            try { preview(pendingId, JsonParser.parseString(pendingText).getAsJsonObject(), true); return; }
            catch (RuntimeException ignored) { prefs.edit().remove("id").remove("pending").apply(); }
        }
        String latest = prefs.getString("receipt", null);
        show(new AlertDialog.Builder(activity).setTitle(latest == null ? "Que veux-tu signaler ?" : "Nouveau signalement · dernier n° " + latest)
                .setItems(ReportData.LABELS, (dialog, choice) -> {
                    // The report is built when the choice is made, and a fresh random UUID becomes
                    // its idempotency key.
                    long now = System.currentTimeMillis() / 60000;
                    long[] exit = lastExit(activity);
                    int[] current = counts.current();
                    JsonObject data = new JsonObject();
                    data.addProperty("schema", 1); data.addProperty("issue", ReportData.ISSUES[choice]);
                    Context application = activity.getApplicationContext();
                    // Counted as television if the UI mode type is television or the device
                    // declares the leanback feature.
                    boolean tv = (application.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION || application.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
                    data.addProperty("platform", tv ? "tv" : "mobile"); data.addProperty("sdk", Build.VERSION.SDK_INT); data.addProperty("version", version(activity));
                    data.addProperty("exitMinute", exit[0]); data.addProperty("exitReason", exit[1]);
                    data.addProperty("movies", current[0]); data.addProperty("series", current[1]); data.addProperty("live", current[2]);
                    JsonElement crash = recentCrash(prefs, now); data.add("crash", crash == null ? JsonNull.INSTANCE : crash);
                    preview(UUID.randomUUID().toString(), data, false);
                }).setNegativeButton("Fermer", null));
    }
    /**
     * Renders the preview text from the keys written in open; for a saved draft, a missing key
     * throws inside open's try, so the draft is discarded.
     */
    private static String readable(JsonObject data) {
        int choice = Arrays.asList(ReportData.ISSUES).indexOf(data.get("issue").getAsString());
        long minute = data.get("exitMinute").getAsLong(); int reason = data.get("exitReason").getAsInt();
        String cause = switch (reason) {
            case ApplicationExitInfo.REASON_CRASH -> "plantage"; case ApplicationExitInfo.REASON_CRASH_NATIVE -> "plantage natif";
            case ApplicationExitInfo.REASON_ANR -> "application sans réponse"; case ApplicationExitInfo.REASON_LOW_MEMORY -> "mémoire insuffisante";
            default -> "motif Android " + reason; };
        String text = ReportData.LABELS[choice] + " · " + ("tv".equals(data.get("platform").getAsString()) ? "Télévision" : "Téléphone")
            + "\nVersion de l’application (code) " + data.get("version") + " · Android API " + data.get("sdk")
            + "\nCatalogue affiché : " + data.get("movies") + " films, " + data.get("series") + " séries, " + data.get("live") + " chaînes."
            + "\nDernier arrêt : " + (minute == 0 ? "indisponible" : DateFormat.getDateTimeInstance().format(new Date(minute * 60000)) + " · " + cause);
        if (!data.get("crash").isJsonNull()) {
            JsonObject crash = data.getAsJsonObject("crash");
            text += "\nDernière erreur Java : " + crash.get("type").getAsString() + " · version (code) " + crash.get("version") + " · " + DateFormat.getDateTimeInstance().format(new Date(crash.get("minute").getAsLong() * 60000));
            for (JsonElement frame : crash.getAsJsonArray("frames")) text += "\n" + frame.getAsString();
        }
        return text + "\n\nCe ZIP sera transmis au support privé La Formule. Il ne contient ni clé M3U, ni mot de passe, ni historique de recherche.";
    }
    /**
     * Confirming submits with the same id; for a draft, the neutral button deletes it.
     */
    private void preview(String id, JsonObject data, boolean retry) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("Envoyer un signalement").setMessage(readable(data))
                .setNegativeButton("Annuler", null).setPositiveButton(retry ? "Réessayer" : "Envoyer", (dialog, choice) -> submit(id, data));
        if (retry) builder.setNeutralButton("Supprimer le brouillon", (dialog, choice) -> prefs.edit().remove("id").remove("pending").apply());
        show(builder);
    }
    private void message(String title, String text) { if (visible()) show(new AlertDialog.Builder(activity).setTitle(title).setMessage(text).setPositiveButton("OK", null)); }
    private void submit(String id, JsonObject data) {
        // Claiming the shared flag first stops a double tap or another activity from starting a
        // parallel upload.
        if (!sending.compareAndSet(false, true)) return;
        // The draft and its key are saved before sending, so after a failure or a process kill
        // open offers the same report under the same Idempotency-Key.
        String text = data.toString(); prefs.edit().putString("id", id).putString("pending", text).apply();
        try {
            Request request = new Request.Builder().url(ENDPOINT).header("Idempotency-Key", id)
                .post(RequestBody.create(MediaType.get("application/zip"), ReportData.zip(text))).build();
            Toast.makeText(activity, "Envoi du signalement…", Toast.LENGTH_SHORT).show();
            http.newCall(request).enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException error) { complete(null); }
                // Only a successful response whose JSON reference is exactly twelve uppercase hex
                // digits counts as a receipt; any other outcome, parse errors included, leaves it
                // null.
                @Override public void onResponse(Call call, Response response) {
                    String receipt = null;
                    try (Response ignored = response) {
                        if (response.isSuccessful() && response.body() != null) {
                            String found = JsonParser.parseString(response.body().string()).getAsJsonObject().get("reference").getAsString();
                            if (found.matches("[0-9A-F]{12}")) receipt = found;
                        }
                    } catch (IOException | RuntimeException failure) {}
                    complete(receipt);
                }
            });
        } catch (IOException | RuntimeException failure) { complete(null); }
    }
    /**
     * Called from OkHttp's callback thread or from submit. On success it clears the draft and
     * keeps the reference, then it releases the flag and shows the result on the UI thread. On
     * failure the draft stays for a retry.
     */
    private void complete(String receipt) {
        if (receipt != null) prefs.edit().remove("id").remove("pending").putString("receipt", receipt).apply();
        sending.set(false);
        activity.runOnUiThread(() -> {
            if (receipt != null) message("Signalement reçu", "Numéro de suivi : " + receipt + "\nLe support La Formule peut retrouver le rapport avec ce numéro.");
            else message("Envoi non confirmé", "Le brouillon est conservé. Vérifie la connexion puis retourne dans « Envoyer un signalement » pour réessayer.");
        });
    }
}
