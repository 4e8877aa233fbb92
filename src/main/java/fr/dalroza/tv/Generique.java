/*
 * Shows a "skip intro" chip over series episodes and learns where the intro sits from the sizes of
 * video frames recorded on the device. The player feeds frame sizes through sample(). A repeating
 * scan hands snapshots of those sizes to Empreinte to find the stored intro, and tick() then keeps
 * the chip visible while playback is inside the found range. The host activity is read only
 * through reflection on its fields and methods. A single static current instance ties it all
 * together: each callback checks it, and start/stop replace or clear it. Slow work runs on a
 * single worker thread, and its results come back to the UI thread through the ui handler.
 */
package fr.dalroza.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bouton "Passer le generique" pour les episodes de series, avec reperes
 * appris sur l'appareil a partir de la taille des images video.
 */
public final class Generique {
    /**
     * A single thread keeps locate, learn, file reads and writes in submission order, so a save
     * and a delete never overlap.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static final int MAX_IMAGES = 72014;
    /**
     * Volatile because sample() reads it outside the UI thread; stop() nulls it first so queued
     * callbacks see a mismatch and do nothing.
     */
    private static volatile Generique current;

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Maps each frame's presentation time in milliseconds to its size in bytes; a repeated
     * timestamp overwrites, so count counts distinct times.
     */
    private final TreeMap<Integer, Integer> frames = new TreeMap<>();
    /**
     * Caches whether each track object is the current stream's video track, so the reflective
     * probe runs once per track; weak keys let discarded tracks go.
     */
    private final Map<Object, Boolean> tracks = new WeakHashMap<>();
    private final Activity activity;
    private final Class<?> api;
    private final Object player;
    private final String episode;
    private final String url;
    private final AtomicFile file;
    private final boolean tv;
    private final TextView chip;
    /**
     * The stored or just-learned fingerprint; null until the file loads or after the user forgets
     * the intro.
     */
    private Empreinte ref;
    /**
     * Intro start and end in playback milliseconds, set once locate succeeds or a save completes;
     * scan stops searching once it is non-null.
     */
    private int[] range;
    private AlertDialog editor;
    private boolean saving;
    private boolean busy;
    private boolean editing;
    private boolean held;
    private volatile int count;
    /**
     * Start already marked by the user in a two-step marking, or -1 when no marking is in
     * progress.
     */
    private int mark = -1;
    /**
     * Frame count at the last locate launch, so scan only retries when new frames have arrived.
     */
    private int lastCount = -1;
    /**
     * Uptime of the last successful valid() check, used to throttle that reflective check to about
     * every 500 ms.
     */
    private long checkedAt;
    /**
     * A single Runnable instance so removeCallbacks(clock) can cancel the pending tick before a
     * new one is posted.
     */
    private final Runnable clock = this::tick;

    /**
     * Reads player, media id and stream URL once, derives the per-series file and adds the hidden
     * chip to the activity's content view; any missing field or class throws and start() gives up.
     */
    private Generique(Activity host, String scope, String series) throws Exception {
        activity = host;
        api = Class.forName("androidx.media3.common.Player");
        player = field(activity, "player");
        episode = (String) field(activity, "mediaId");
        url = (String) field(activity, "streamUrl");
        // The length prefix keeps different scope/series splits apart, e.g. "ab"+"c" hashes
        // "2:abc" while "a"+"bc" hashes "1:abc".
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest((scope.length() + ":" + scope + series).getBytes("UTF-8"));
        file = new AtomicFile(new File(
                activity.getNoBackupFilesDir(), "intro-" + Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING)));
        tv = host.getResources().getBoolean(
                Class.forName("fr.dalroza.tv.R$bool").getField("television_edition").getInt(null));
        chip = new TextView(activity);
        chip.setText(tv ? "OK   ·   Passer le générique   ▶" : "Passer le générique   ▶");
        chip.setTextSize(tv ? 16 : 14);
        chip.setTextColor(0xFF211220);
        chip.setTypeface(Typeface.DEFAULT_BOLD);
        chip.setPadding(dp(18), 0, dp(18), 0);
        chip.setMinHeight(dp(46));
        chip.setGravity(Gravity.CENTER);
        chip.setBackground(new RippleDrawable(ColorStateList.valueOf(0x55DF2670), pill(0xFFFCE5EE), null));
        chip.setElevation(dp(6));
        chip.setVisibility(View.GONE);
        chip.setOnClickListener(v -> jump());
        // Kept out of D-pad focus so TV remotes act on the player; key() handles OK instead.
        chip.setFocusable(false);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.BOTTOM);
        params.setMarginEnd(dp(tv ? 42 : 20));
        params.bottomMargin = dp(tv ? 62 : 46);
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(chip, params);
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static boolean flag(Activity owner, String name) throws Exception {
        Method method = owner.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        return Boolean.TRUE.equals(method.invoke(owner));
    }

    private Object call(String name) throws Exception { return api.getMethod(name).invoke(player); }
    /**
     * Clamps the long position to int so that very long positions cannot wrap negative.
     */
    private int position() throws Exception { return (int) Math.min(Integer.MAX_VALUE, (long) (Long) call("getCurrentPosition")); }

    /**
     * Confirms this instance still matches the activity's live player, episode and playback
     * source; any reflective failure throws instead of returning false.
     */
    private boolean valid() throws Exception {
        return this == current && !activity.isFinishing() && !activity.isDestroyed()
                && field(activity, "player") == player && episode.equals(field(activity, "mediaId"))
                && flag(activity, "isCurrentPlaybackSource");
    }

    /**
     * State 3 is Player.STATE_READY; a seek is only offered for a ready, error-free item with a
     * known positive duration.
     */
    private boolean seekable() throws Exception {
        return (Boolean) call("isCurrentMediaItemSeekable") && (Long) call("getDuration") > 0
                && (Integer) call("getPlaybackState") == 3 && call("getPlayerError") == null;
    }

    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    private GradientDrawable pill(int color) {
        GradientDrawable shape = new GradientDrawable(); shape.setColor(color); shape.setCornerRadius(dp(24)); return shape;
    }

    /** Demarre le suivi pour l'episode en cours et charge les reperes enregistres pour la serie. */
    public static void start(Activity source) {
        try {
            // Only one instance tracks at a time, so the previous activity's chip and callbacks
            // are torn down first.
            if (current != null) stop(current.activity);
            if (!flag(source, "isEpisode") || !flag(source, "isCurrentPlaybackSource")) return;
            String scope = (String) field(source, "resumeScope");
            String series = (String) field(source, "seriesId");
            if (scope == null || scope.isEmpty() || series == null
                    || series.trim().isEmpty() || series.equals("0")) return;
            Generique pending = new Generique(source, scope, series);
            current = pending;
            worker.execute(() -> {
                try {
                    // Oversized files are ignored; a missing or undecodable file throws and is
                    // swallowed, leaving ref null so nothing is searched.
                    if (pending.file.getBaseFile().length() > 250_000) return;
                    Empreinte persisted = Empreinte.decode(pending.file.readFully());
                    pending.ui.post(() -> {
                        // A save or an existing ref set while the file was loading takes priority
                        // over the older persisted data.
                        if (pending == current && !pending.saving && pending.ref == null) {
                            pending.ref = persisted; pending.scan();
                        }
                    });
                } catch (Exception ignored) {}
            });
        } catch (Exception ignored) {}
    }

    public static void stop(Activity source) {
        Generique running = current;
        if (running == null || running.activity != source) return;
        current = null;
        // Drops pending scan and tick runnables; worker tasks may still finish, but their posts
        // fail the current checks.
        running.ui.removeCallbacksAndMessages(null);
        if (running.editor != null) running.editor.dismiss();
        if (running.chip.getParent() instanceof ViewGroup)
            ((ViewGroup) running.chip.getParent()).removeView(running.chip);
    }

    /**
     * Converts microseconds to rounded milliseconds, e.g. 1_234_567 µs becomes
     * (1_234_567+500)/1000 = 1235 ms; negative times, times past 1_200_200_000 µs and empty sizes
     * are dropped.
     */
    public static void sample(Object track, long timeUs, int size) {
        Generique running = current;
        if (running == null || timeUs < 0 || timeUs > 1_200_200_000L || size <= 0) return;
        try { running.record(track, (int) ((timeUs + 500) / 1000), size); } catch (Exception ignored) {}
    }

    // Ne retient que les images de la piste video du flux courant.
    private synchronized void record(Object track, int ms, int size) throws Exception {
        if (this != current || count >= MAX_IMAGES) return;
        Boolean video = tracks.get(track);
        if (video == null) {
            video = false;
            try {
                // A track counts as video only if its upstream format has a video MIME type and
                // its listener's uri equals this stream's URL; the finally caches false even when
                // the probe throws, so a failing track is not probed again.
                Object outgoing = field(track, "upstreamFormat");
                if (outgoing != null) {
                    String mime = (String) field(outgoing, "sampleMimeType");
                    Object output = field(track, "upstreamFormatChangeListener");
                    video = mime != null && mime.startsWith("video/") && output != null
                            && url.equals(String.valueOf(field(output, "uri")));
                }
            } finally { tracks.put(track, video); }
        }
        if (video) { frames.put(ms, size); count = frames.size(); }
    }

    /**
     * Synchronized with record so the worker copies a consistent map while frames keep arriving.
     */
    private synchronized Empreinte.Frames snapshot() { return new Empreinte.Frames(frames); }

    /**
     * Polls every 650 ms on the UI thread, launching at most one locate at a time and only once
     * more frames exist than ref.size holds.
     */
    private void scan() {
        if (this != current || ref == null || range != null) return;
        if (!busy && !saving && count != lastCount && count > ref.size.length) {
            lastCount = count; busy = true; Empreinte candidate = ref;
            worker.execute(() -> {
                int[] found = candidate.locate(snapshot());
                ui.post(() -> {
                    busy = false;
                    // The result is discarded if the instance, the fingerprint or the range
                    // changed while locate ran.
                    if (current == this && ref == candidate && found != null && range == null) {
                        range = found; tick();
                    }
                });
            });
        }
        // Polling stops only once the frame cap is reached, no locate is pending and the last
        // count has been tried.
        if (count < MAX_IMAGES || busy || lastCount != count) ui.postDelayed(this::scan, 650);
    }

    private boolean visible() throws Exception {
        // Hidden while editing or saving, without window focus, in picture-in-picture, or outside
        // the half-open range start ≤ now < end.
        if (range == null || editing || saving || activity.isDestroyed()
                || !activity.hasWindowFocus() || activity.isInPictureInPictureMode()) return false;
        int now = position(); if (now < range[0] || now >= range[1]) return false;
        long time = SystemClock.uptimeMillis();
        if (checkedAt == 0 || time - checkedAt > 500) {
            if (!valid()) { checkedAt = 0; return false; }
            checkedAt = time;
        }
        // The end must fall before the media end, and the chip stays away from the activity's
        // controls, lock, error state and a positive next-episode deadline.
        return seekable() && range[1] < (Long) call("getDuration") && !flag(activity, "controlsShowing")
                && !(Boolean) field(activity, "controlsLocked") && !(Boolean) field(activity, "errorActive")
                && (Long) field(activity, "nextDeadline") <= 0;
    }

    private void tick() {
        ui.removeCallbacks(clock);
        if (this != current || range == null) return;
        boolean shown = false; int delay = 180;
        try {
            shown = visible(); int now = position();
            // Polls slowly (600 ms) when playback is more than 1 s past the end or 2 s before the
            // start; while shown it polls at the time left to the end clamped to 16–100 ms, e.g.
            // 50 ms left gives a 50 ms delay.
            if (now > range[1] + 1000 || now + 2000 < range[0] || !activity.hasWindowFocus()) delay = 600;
            else if (shown) delay = Math.min(100, Math.max(16, range[1] - now));
        } catch (Exception ignored) {}
        chip.setVisibility(shown ? View.VISIBLE : View.GONE);
        ui.postDelayed(clock, delay);
    }

    /**
     * Rechecks visibility because a key press can arrive between ticks.
     */
    private boolean jump() {
        try {
            if (chip.getVisibility() != View.VISIBLE || !visible() || !valid()) return false;
            Class<?> exo = Class.forName("androidx.media3.exoplayer.ExoPlayer");
            Class<?> seekType = Class.forName("androidx.media3.exoplayer.SeekParameters");
            Method setter = exo.getMethod("setSeekParameters", seekType);
            Object previous = exo.getMethod("getSeekParameters").invoke(player);
            // Switches to exact seeking so playback lands on the stored end; the finally restores
            // the player's previous parameters even if seekTo throws.
            setter.invoke(player, (Object) seekType.getField("EXACT").get(null));
            try { api.getMethod("seekTo", long.class).invoke(player, (long) range[1]); }
            finally { setter.invoke(player, previous); }
            chip.setVisibility(View.GONE); return true;
        } catch (Exception ignored) { return false; }
    }

    /** Sur TV, OK ou Entree passe le generique quand le bouton est affiche. */
    public static boolean key(Activity source, KeyEvent event) {
        Generique running = current; if (running == null || running.activity != source || !running.tv) return false;
        int code = event.getKeyCode();
        if (code != KeyEvent.KEYCODE_DPAD_CENTER && code != KeyEvent.KEYCODE_ENTER &&
                code != KeyEvent.KEYCODE_NUMPAD_ENTER) return false;
        // Consumes the UP only if its DOWN started a jump, so the host never sees half of a
        // handled press.
        if (event.getAction() == KeyEvent.ACTION_UP) { boolean consume = running.held; running.held = false; return consume; }
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        // Key repeats do not jump again but keep reporting the first press's outcome.
        if (event.getRepeatCount() == 0) running.held = running.jump();
        return running.held;
    }

    /**
     * Adds a single menu entry; the position is captured now, so the dialog uses the time at which
     * the menu was opened.
     */
    public static void options(Activity source, List<String> labels, List<Runnable> actions) {
        Generique running = current; if (running == null || running.activity != source) return;
        try {
            int at = running.position();
            labels.add(running.mark < 0 ? "Générique de la série" : "Générique de la série  ·  Marquer la fin");
            actions.add(() -> running.open(at));
        } catch (Exception ignored) {}
    }

    private void note(String text) { if (current == this) Toast.makeText(activity, text, Toast.LENGTH_SHORT).show(); }
    private static String time(int ms) {
        // Formats as mm:ss,mmm, e.g. 83456 becomes 01:23,456.
        return String.format(Locale.FRANCE, "%02d:%02d,%03d", ms / 60000, (ms / 1000) % 60, ms % 1000);
    }

    private Button action(LinearLayout root, String label, Runnable run) {
        Button button = new Button(activity);
        // In a horizontal row the buttons share the width equally with weight 1; in a vertical
        // layout they fill the width.
        boolean wide = root.getOrientation() == LinearLayout.HORIZONTAL;
        button.setAllCaps(false); button.setText(label); button.setTextSize(wide && !tv ? 13 : 15);
        button.setPadding(dp(3), dp(6), dp(3), dp(6)); button.setMinHeight(dp(44));
        button.setMinWidth(0); button.setMinimumWidth(0); button.setMinimumHeight(dp(44));
        // The empty state set comes last and matches anything, so pressed and focused colours take
        // priority over the default.
        int[][] states = {{android.R.attr.state_pressed}, {android.R.attr.state_focused}, new int[0]};
        button.setTextColor(new ColorStateList(states, new int[]{0xFF241525, 0xFF241525, 0xFFFFFFFF}));
        int[] colors = {0xFFFF9CC4, 0xFFFFD6E7,
                label.startsWith("Marquer") ? 0xFF963459 : 0xFF40364B};
        StateListDrawable button_background = new StateListDrawable();
        for (int index = 0; index < states.length; index++) {
            GradientDrawable shape = pill(colors[index]); shape.setCornerRadius(dp(10));
            if (index == 1) shape.setStroke(dp(2), 0xFFFF77B1);
            button_background.addState(states[index], shape);
        }
        button.setBackground(button_background); button.setElevation(0); button.setOnClickListener(view -> run.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                wide ? 0 : LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, wide ? 1 : 0);
        params.setMargins(wide ? dp(4) : 0, dp(6), 0, dp(2)); root.addView(button, params);
        return button;
    }

    /**
     * Adds a time row with ±100 ms buttons that edit times[index] in place, clamped to 0–1_200_000
     * ms, and refresh the label.
     */
    private void line(LinearLayout root, int[] times, int index) {
        LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL); row.setOrientation(LinearLayout.HORIZONTAL);
        TextView text = new TextView(activity); text.setTextSize(tv ? 16 : 14); text.setTextColor(0xFFFFFFFF);
        Runnable update = () -> text.setText((index == 0 ? "Début   " : "Fin   ") + time(times[index]));
        update.run(); row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2.1f));
        action(row, "−0,1 s", () -> { times[index] = Math.max(0, times[index] - 100); update.run(); });
        action(row, "+0,1 s", () -> { times[index] = Math.min(1_200_000, times[index] + 100); update.run(); });
        root.addView(row);
    }

    /**
     * Marking is two passes: the first stores the start in mark, the second shows both times
     * (start from mark, end from the current position) and saves.
     */
    private void open(int at) {
        try {
            if (!valid() || editing || saving) return;
            if (!seekable() || count == 0) { note("Repères indisponibles pour ce flux. Réessaie après quelques secondes de lecture."); return; }
            boolean wasPlaying = (Boolean) call("getPlayWhenReady"); long total = (Long) call("getDuration");
            int[] draft = {mark < 0 ? at : mark, at};
            ScrollView scroll = new ScrollView(activity); LinearLayout modal = new LinearLayout(activity);
            modal.setOrientation(LinearLayout.VERTICAL); modal.setPadding(dp(18), dp(10), dp(18), dp(12));
            modal.setBackgroundColor(0xFF211D2B); scroll.addView(modal);
            TextView help = new TextView(activity); help.setTextSize(15); help.setTextColor(0xFFF0DBE5);
            help.setText(mark < 0 ? (ref == null
                    ? "Mets en pause au début, puis à la fin du générique. Rouvre cette option à chaque fois."
                    : "Générique appris sur cet appareil. Tu peux le remplacer en marquant un nouveau début.")
                    : "Ajuste les repères si besoin. Le bouton fera reprendre la lecture au repère de fin.");
            modal.addView(help); line(modal, draft, 0); if (mark >= 0) line(modal, draft, 1);
            Button enregistrer = action(modal, mark < 0 ? "Marquer le début ici" : "Marquer la fin et enregistrer", () -> {
                // Both marks must lie within the first 1_200_000 ms.
                if (draft[0] >= 1_200_000 || draft[1] > 1_200_000) { note("Choisis un générique dans les 20 premières minutes."); return; }
                if (mark < 0) { mark = draft[0]; editor.dismiss(); note("Début à " + time(mark) + ". Marque ensuite la fin."); return; }
                int length = draft[1] - draft[0];
                // For example, mark 62000 and at 151000 give length 89000, which is accepted; the
                // end must also come before the episode's duration.
                if (length < 3000 || length > 240000 || draft[1] >= total) {
                    note("Choisis une fin entre 3 secondes et 4 minutes après le début, avant la fin de l’épisode."); return;
                }
                save(draft[0], draft[1]); editor.dismiss();
            });
            if (mark >= 0) action(modal, "Annuler ce repérage", () -> { mark = -1; editor.dismiss(); });
            else if (ref != null) action(modal, "Oublier ce générique", () -> {
                ref = null; range = null; chip.setVisibility(View.GONE);
                // The delete runs on the worker, so it is ordered after any write already queued.
                worker.execute(file::delete); editor.dismiss(); note("Repères effacés pour cette série.");
            });
            editor = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
                    .setTitle("Générique de la série").setView(scroll)
                    .setNegativeButton("Retour", null).create();
            editor.setOnDismissListener(dialog -> {
                editing = false; editor = null;
                try {
                    // Resumes playback only if it was playing when the dialog opened; if the
                    // activity is not ready yet, tries once more after 250 ms.
                    if (wasPlaying && valid() && !activity.isFinishing() && activity.hasWindowFocus() && (Boolean) field(activity, "foreground")) call("play");
                    else if (wasPlaying && current == this) ui.postDelayed(() -> {
                        try {
                            if (valid() && activity.hasWindowFocus() && !editing && (Boolean) field(activity, "foreground")) call("play");
                        } catch (Exception ignored) {}
                    }, 250);
                } catch (Exception ignored) {}
            });
            // Show comes first so the window and buttons exist before styling; editing is set
            // straight after so visible() hides the chip.
            editor.show(); editing = true; editor.getWindow().setBackgroundDrawable(pill(0xFF211D2B));
            editor.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(0xFFFFBED9);
            if (wasPlaying) call("pause"); enregistrer.requestFocus();
        } catch (Exception unused) { if (editor != null) editor.dismiss(); note("Impossible d’ouvrir les repères."); }
    }

    /**
     * Learning and the write happen on the worker from a frame snapshot; AtomicFile keeps the old
     * file if the write fails.
     */
    private void save(int start, int end) {
        saving = true; worker.execute(() -> {
            Empreinte learned = Empreinte.learn(snapshot(), start, end);
            boolean saved = false;
            if (learned != null) {
                FileOutputStream output = null;
                try { byte[] bytes = learned.encode(); output = file.startWrite(); output.write(bytes); file.finishWrite(output); saved = true; }
                catch (Exception failure) { if (output != null) file.failWrite(output); }
            }
            final boolean result = saved;
            ui.post(() -> {
                // Once the instance has been replaced, the result is ignored and saving is not
                // cleared, because that instance is no longer used.
                if (current != this) return; saving = false;
                if (!result) { note(learned == null ? "Séquence trop uniforme ou incomplète. Lis le générique en entier puis réessaie."
                        : "Échec de l’enregistrement sur cet appareil."); return; }
                // Sets the learned range right away, so the chip can appear without waiting for a
                // scan.
                mark = -1; ref = learned; range = new int[]{start, end}; tick();
                note("Générique appris pour cette série sur cet appareil.");
            });
        });
    }
}
