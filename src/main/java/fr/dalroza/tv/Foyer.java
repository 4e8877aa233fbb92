/*
 * Manages per-scope viewer profiles in SharedPreferences, including kid profiles gated by a
 * parental code. The active profile id lives in the "lf-profils-<scope>" store, and the other
 * stores derive their file names from it. guard swaps an activity's catalog for a child-only copy,
 * choose shows the "who is watching" picker, add creates profiles, and pin sets or checks the
 * code. Every switch goes through switchTo, which stops Relais, saves the new id, resets Studio
 * and recreates the activity so it reloads under the new profile.
 */
package fr.dalroza.tv;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Base64;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import fr.dalroza.tv.ui.portal.cinema.CinemaCatalog;
import fr.dalroza.tv.ui.portal.cinema.CinemaItem;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class Foyer {
    /**
     * Accent palette; profiles store an index into it as lf_accent, always read modulo its length.
     */
    static final int[] TONES = {-5433273, -14460001, -15567772, -9227082, -5028589};
    /**
     * Records the catalog instance that guard installed for each activity, so a repeated call on
     * the same catalog returns early instead of filtering again.
     */
    static final WeakHashMap<Activity, CinemaCatalog> filtered = new WeakHashMap<>();
    /**
     * Case-insensitive, Unicode-aware, whole-word match on category titles.
     */
    static final Pattern CHILD = Pattern.compile("(?iu)\\b(kids?|jeunesse|famille|enfants?|dessins? animés?|disney junior|gulli|junior|baby|cartoon|nickelodeon|tiji)\\b");
    /**
     * The second alternative has no word boundaries, so "+18", "-18" or "18+" match anywhere in
     * the text.
     */
    static final Pattern EXPLICIT = Pattern.compile("(?iu)(?:\\b(?:adulte?s?|xxx|porn[o\\w]*|livecam|erotique|horreur|18 ans|horror|sexy?)\\b|[+\\-]18|18\\+)");

    static String scope(Context c) {
        // The scope comes from PlaybackStore.currentScope by reflection; any failure becomes
        // IllegalStateException, so every helper below throws when the scope cannot be read.
        try { return (String) Class.forName("fr.dalroza.tv.utils.PlaybackStore").getMethod("currentScope", Context.class).invoke(null, c); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }
    /**
     * Holds the profile registry: active, ids, kid.<id>, and the shared salt, pin, fails and
     * lockUntil entries.
     */
    static SharedPreferences dir(Context c) { return c.getSharedPreferences("lf-profils-" + scope(c), 0); }
    static String id(Context c) { return dir(c).getString("active", "0"); }
    static boolean kid(Context c) { return dir(c).getBoolean("kid." + id(c), false); }
    static SharedPreferences options(Context c) { return storage(c, "home-view:" + scope(c), 0); }
    static SharedPreferences pref(Context c, String n) { return c.getSharedPreferences("lf-" + n + "-" + scope(c) + "-" + id(c), 0); }
    /**
     * The main profile "0" keeps the bare file name; others get a suffix, e.g. n "home-view:s"
     * with id "ab" gives "home-view:s-lf-ab".
     */
    public static SharedPreferences storage(Context c, String n, int m) { String id = id(c); return c.getSharedPreferences(id.equals("0") ? n : n + "-lf-" + id, m); }

    // Replaces the activity's catalog with one limited to child-oriented categories when a kid profile is active.
    public static void guard(Activity a) {
        if (!kid(a)) return;
        // Any reflection or filtering failure logs a warning and finishes the activity, so a kid
        // profile is never left on the unfiltered catalog.
        try {
            CinemaCatalog src = (CinemaCatalog) Style.field(a, "catalog");
            // If the current catalog is already the one installed here, the work is skipped.
            if (src == null || filtered.get(a) == src) return;
            List<CinemaCatalog.Category> cats = new ArrayList<>();
            List<CinemaItem> movies = new ArrayList<>();
            Set<Object> seen = new HashSet<>();
            for (CinemaCatalog.Category c : src.displayCategories) {
                // A category is kept only if its title matches CHILD and not EXPLICIT; "Kids 18+"
                // is dropped.
                if (!CHILD.matcher(c.title).find() || EXPLICIT.matcher(c.title).find()) continue;
                cats.add(c);
                // Items are rechecked on title plus genres, and the key set keeps an item that
                // appears in several kept categories only once.
                for (CinemaItem i : src.items(c)) if (!EXPLICIT.matcher(i.title + " " + i.catalogGenres).find() && seen.add(i.key())) movies.add(i);
            }
            CinemaCatalog child = new CinemaCatalog(movies, cats);
            // Fields are looked up by name on the activity's own class and replaced; highlights
            // are emptied so none of them bypass the filter.
            Field f = a.getClass().getDeclaredField("catalog"); f.setAccessible(true); f.set(a, child);
            f = a.getClass().getDeclaredField("localHighlights"); f.setAccessible(true); f.set(a, new ArrayList<CinemaItem>());
            filtered.put(a, child);
        } catch (Exception e) { Style.warning("jeunesse", e); a.finish(); }
    }
    /**
     * For a kid profile this opens the picker and returns true, telling the caller to stop.
     */
    public static boolean locked(Activity a) { if (!kid(a)) return false; choose(a); return true; }
    static void toast(Context c, String s) { Toast.makeText(c, s, Toast.LENGTH_SHORT).show(); }
    /**
     * Reads the alias from the same per-profile home-view file that add writes. The fallbacks mean
     * the result is never empty.
     */
    static String name(Context c, String id) { String n = c.getSharedPreferences("home-view:" + scope(c) + (id.equals("0") ? "" : "-lf-" + id), 0).getString("lf_alias", "").trim(); return n.length() > 0 ? n : id.equals("0") ? "Profil principal" : "Profil"; }
    // PBKDF2 hash of the parental code, Base64 without line breaks.
    static String hash(String code, String salt) throws Exception {
        // PBKDF2 with 85,000 iterations and a 256-bit output; the salt is the UTF-8 bytes of the
        // stored string.
        PBEKeySpec spec = new PBEKeySpec(code.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 85_000, 256);
        try { return Base64.encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(), Base64.NO_WRAP); }
        finally { spec.clearPassword(); }
    }
    static void pin(Activity a, boolean create, Runnable ok) {
        // With create set, the dialog defines a new code; otherwise it verifies the stored one.
        SharedPreferences p = dir(a); Pane pane = new Pane(a, create ? "Définir le code parental" : "Code parental");
        pane.note(create ? "Choisis un code de 4 à 8 chiffres pour quitter le mode jeunesse. Conserve-le en lieu sûr." : "Entre le code parental pour ouvrir ce profil.");
        EditText pin = pane.input("Code parental", true), confirm = create ? pane.input("Confirmer le code", true) : null;
        TextView validate = pane.add("Valider", () -> {});
        validate.setOnClickListener(b -> {
            String v = pin.getText().toString();
            // The code must be 4 to 8 ASCII digits, and in create mode the confirmation must
            // match.
            if (!v.matches("[0-9]{4,8}") || (create && !confirm.getText().toString().equals(v))) { pin.setError("Vérifie le code"); return; }
            // The lockout is checked before any hashing starts.
            if (p.getLong("lockUntil", 0) > System.currentTimeMillis()) { toast(a, "Attends 30 secondes avant de réessayer."); return; }
            // The button stays disabled while the hash runs off the UI thread, so two checks
            // cannot overlap.
            validate.setEnabled(false);
            // Create mode draws a fresh random salt; verify mode reuses the stored one.
            String salt = create ? UUID.randomUUID().toString() : p.getString("salt", "");
            // Any exception during hashing re-enables the button and shows an unavailable message
            // without touching the counters.
            new Thread(() -> { try {
                String hash = hash(v, salt);
                // If the dialog was dismissed meanwhile, the result is dropped.
                a.runOnUiThread(() -> { if (!pane.win.isShowing()) return; validate.setEnabled(true);
                    // On a mismatch the failure count rises, and every fifth one sets a 30-second
                    // lock. For example, fails 5 locks, while fails 6 writes lockUntil 0.
                    if (create || MessageDigest.isEqual(hash.getBytes(StandardCharsets.UTF_8), p.getString("pin", "").getBytes(StandardCharsets.UTF_8))) {
                        // Success rewrites salt and hash, which in verify mode are the same
                        // values, and clears both counters before the callback.
                        p.edit().putString("salt", salt).putString("pin", hash).remove("fails").remove("lockUntil").apply(); pane.win.dismiss(); ok.run();
                    } else { int fails = p.getInt("fails", 0) + 1; p.edit().putInt("fails", fails).putLong("lockUntil", fails % 5 == 0 ? System.currentTimeMillis() + 30_000 : 0).apply(); pin.setText(""); pin.setError("Code incorrect"); }
                });
            } catch (Exception e) { a.runOnUiThread(() -> { validate.setEnabled(true); toast(a, "Code indisponible sur cet appareil."); }); } }, "LF-code").start();
        });
        // The dialog shows at once; the check result arrives later on the UI thread.
        pane.show();
    }
    static void switchTo(Activity a, String id) {
        // Selecting the current profile does nothing; otherwise the new id is saved before the
        // reset and recreate, so the rebuilt activity reads it.
        if (id.equals(id(a))) return; Relais.stop(); dir(a).edit().putString("active", id).apply(); Studio.reset(a); a.recreate();
    }
    static void add(Activity a) {
        // Kid profiles cannot create profiles.
        if (kid(a)) return; Pane p = new Pane(a, "Ajouter un profil"); EditText name = p.input("Prénom", false); CheckBox kids = new CheckBox(a);
        kids.setText("Jeunesse · accès limité aux bouquets enfants"); kids.setTextColor(-1); kids.setMinHeight(Style.dp(a, 50)); p.box.addView(kids);
        p.note("Le filtre jeunesse repose sur les libellés du fournisseur. Vérifie le contenu des bouquets.");
        p.add("Créer le profil", () -> {}).setOnClickListener(b -> {
            // The name must be 1 to 24 characters after trimming.
            String n = name.getText().toString().trim(); if (n.isEmpty() || n.length() > 24) { name.setError("De 1 à 24 caractères"); return; }
            // ids is a comma-separated list that starts as "0".
            SharedPreferences dir = dir(a); String id = UUID.randomUUID().toString(), existing = dir.getString("ids", "0"); boolean child = kids.isChecked();
            // Names are compared case-insensitively with each profile's display name, fallbacks
            // included.
            for (String e : existing.split(",")) if (name(a, e).equalsIgnoreCase(n)) { name.setError("Nom déjà utilisé"); return; }
            // The accent index is the count of existing profiles modulo 5; with "0,a,b" it is 3.
            Runnable done = () -> { a.getSharedPreferences("home-view:" + scope(a) + "-lf-" + id, 0).edit().putString("lf_alias", n).putInt("lf_accent", existing.split(",").length % TONES.length).apply();
                dir.edit().putBoolean("kid." + id, child).putString("ids", existing + "," + id).apply(); switchTo(a, id); };
            // The first kid profile needs a parental code; if that dialog is abandoned, done never
            // runs and nothing is saved.
            p.win.dismiss(); if (child && !dir.contains("pin")) pin(a, true, done); else done.run();
        }); p.show();
    }
    static void choose(Activity a) {
        SharedPreferences dir = dir(a); Pane p = new Pane(a, "Qui regarde ?"); String[] ids = dir.getString("ids", "0").split(",");
        // An add tile is appended unless a kid profile is active or 6 profiles exist. On TV 2
        // profiles give total 3 and 3 columns; elsewhere there are always 2 columns.
        int total = ids.length + (kid(a) || ids.length >= 6 ? 0 : 1), columns = Style.tv(a) ? Math.min(3, total) : 2; LinearLayout row = null;
        for (int index = 0; index < total; index++) {
            // The add tile is the index just past the ids; color holds the display label.
            boolean add = index == ids.length; String id = add ? "" : ids[index], color = add ? "Ajouter" : name(a, id); boolean child = !add && dir.getBoolean("kid." + id, false);
            // A new row starts every columns tiles.
            if (index % columns == 0) { row = new LinearLayout(a); row.setGravity(Gravity.CENTER); p.box.addView(row, new LinearLayout.LayoutParams(-1, -2)); }
            LinearLayout item = new LinearLayout(a); item.setOrientation(LinearLayout.VERTICAL); item.setGravity(Gravity.CENTER); item.setFocusable(true); item.setClickable(true);
            item.setContentDescription(color + (child ? " · Jeunesse" : "")); item.setPadding(Style.dp(a, 5), Style.dp(a, 10), Style.dp(a, 5), Style.dp(a, 10));
            item.setBackground(Style.focus(a, 0, -14082004, 13, -55209));
            // Moving from a kid profile to a non-kid one needs the code; every other choice
            // switches directly.
            item.setOnClickListener(b -> { p.win.dismiss(); if (add) add(a); else if (!child && kid(a)) pin(a, false, () -> switchTo(a, id)); else switchTo(a, id); });
            // If no lf_accent is stored, the tile index is used as the default.
            int tone = add ? -12170925 : TONES[Math.floorMod(a.getSharedPreferences("home-view:" + scope(a) + (id.equals("0") ? "" : "-lf-" + id), 0).getInt("lf_accent", index), TONES.length)];
            // Takes the first code point, not the first char, so a surrogate pair is never split.
            TextView initial = Style.label(a, add ? "\uff0b" : child ? "\u2605" : color.equals("Profil principal") ? "LF" : color.substring(0, color.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT), 32, true);
            initial.setGravity(Gravity.CENTER); GradientDrawable bg = Style.fade(GradientDrawable.Orientation.TL_BR, tone, -13356983); bg.setCornerRadius(Style.dp(a, 18));
            if (id.equals(id(a))) bg.setStroke(Style.dp(a, 2), -1); initial.setBackground(bg);
            item.addView(initial, new LinearLayout.LayoutParams(Style.dp(a, 80), Style.dp(a, 80))); TextView label = Style.label(a, color, 14, true);
            label.setPadding(0, Style.dp(a, 7), 0, 0); label.setGravity(Gravity.CENTER); item.addView(label, new LinearLayout.LayoutParams(-1, -2));
            // Zero width with weight 1 shares each row's width equally among its tiles.
            if (child) item.addView(Style.label(a, "Jeunesse", 12, false)); row.addView(item, new LinearLayout.LayoutParams(0, -2, 1));
        }
        // Changing the code first checks the current code, then opens the create dialog.
        if (!kid(a) && dir.contains("pin")) p.add("Changer le code parental", () -> pin(a, false, () -> pin(a, true, () -> toast(a, "Code enregistré"))));
        p.show();
    }

    /**
     * Dialog builder: the constructor adds the title, callers append views to box, then call show.
     */
    static class Pane {
        final Activity activity; final Dialog win; final LinearLayout box;
        Pane(Activity a, String title) {
            activity = a; win = new Dialog(a, android.R.style.Theme_Material_Dialog_NoActionBar);
            ScrollView s = new ScrollView(a); s.setBackground(Style.bg(a, -15724007, 18));
            box = new LinearLayout(a); box.setOrientation(LinearLayout.VERTICAL); s.addView(box);
            int pad = Style.dp(a, 18); box.setPadding(pad, pad, pad, pad); win.setContentView(s);
            // The window background is transparent so the scroll view's own background sets the
            // dialog's shape.
            win.getWindow().setBackgroundDrawable(new ColorDrawable(0)); win.getWindow().setDimAmount(0.81F);
            TextView head = Style.label(a, title, 23, true); head.setSingleLine(false); head.setPadding(0, 0, 0, Style.dp(a, 9));
            box.addView(head);
        }
        void note(String s) { TextView t = Style.label(activity, s, 14, false); t.setSingleLine(false); t.setTextColor(-3749678); t.setPadding(0, 0, 0, Style.dp(activity, 10)); box.addView(t); }
        EditText input(String hint, boolean password) { EditText e = new EditText(activity); e.setSingleLine(true); e.setHint(hint); e.setTextSize(16); e.setTextColor(-1); if (password) e.setInputType(18); Style.tune(e, false);
            box.addView(e, new LinearLayout.LayoutParams(-1, Style.dp(activity, 53))); return e; }
        /**
         * The default listener dismisses the dialog before running the action. pin and add replace
         * it and dismiss the dialog themselves.
         */
        TextView add(String text, Runnable action) { TextView row = Style.label(activity, text, 15, true); row.setSingleLine(false); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(Style.dp(activity, 14), Style.dp(activity, 9), Style.dp(activity, 12), Style.dp(activity, 9));
            row.setBackground(Style.focus(activity, -14671059, -11918795, 12, -55209)); row.setMinHeight(Style.dp(activity, 48)); row.setFocusable(true); row.setClickable(true);
            row.setOnClickListener(b -> { win.dismiss(); action.run(); }); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.topMargin = Style.dp(activity, 6); box.addView(row, p); return row; }
        /**
         * Nothing is shown for a finishing or destroyed activity. The width is set after show and
         * capped at 480dp or the screen width minus 26dp.
         */
        void show() { if (activity.isFinishing() || activity.isDestroyed()) return; win.show(); win.getWindow().setLayout(Math.min(Style.width(activity) - Style.dp(activity, 26), Style.dp(activity, 480)), -2); }
    }
}
