/*
 * Shows a full-screen activation screen built in code and polls a remote activation service until
 * this device is approved. start() and stop() gate polling through the visible flag, and check()
 * sends one POST at a time on a single background thread, carrying a per-install secret kept in
 * encrypted preferences. The reply comes back to render() on the main thread, which either saves
 * the session and opens PortalActivity, or shows the 10-digit pairing code or an error and
 * schedules the next check(). destroy() must be the last call, since it stops the executor for
 * good.
 */
package fr.dalroza.tv.ui.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import fr.dalroza.tv.App;
import fr.dalroza.tv.Profil;
import fr.dalroza.tv.data.local.SessionManager;
import fr.dalroza.tv.ui.portal.PortalActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class DeviceActivation {
    private final MainActivity screen;
    private final SessionManager sessions;
    private final TextView code;
    private final TextView status;
    /**
     * Main-thread handler; both render() and the delayed refresh run on it, so visible and busy
     * are only touched from the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Kept as a single instance so stop() can remove exactly the callback that render() posted.
     */
    private final Runnable refresh = this::check;
    private boolean visible;
    /**
     * True from check() until render() runs, so there is never more than one request in flight.
     */
    private boolean busy;

    /**
     * The three labels are stacked top to bottom: title, pairing code (large, empty until a code
     * arrives), and status text.
     */
    DeviceActivation(MainActivity screen, SessionManager sessions) {
        this.screen = screen;
        this.sessions = sessions;
        LinearLayout layout = new LinearLayout(screen);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(android.view.Gravity.CENTER);
        layout.setPadding(32, 32, 32, 32);
        layout.setBackgroundColor(0xFF171419);
        label(layout, "Mon profil  ·  La Formule TV", 24);
        code = label(layout, "", 42);
        status = label(layout, "Connexion en cours…", 18);
        screen.setContentView(layout);
    }

    private TextView label(LinearLayout layout, String message, int size) {
        TextView view = new TextView(screen);
        view.setTextSize(size);
        view.setTextColor(0xFFFAF4F8);
        view.setGravity(android.view.Gravity.CENTER);
        view.setText(message);
        layout.addView(view);
        return view;
    }

    /**
     * If a request is already in flight, check() returns at once and render() schedules the next
     * poll, since visible is true again.
     */
    void start() {
        visible = true;
        check();
    }

    void stop() {
        visible = false;
        ui.removeCallbacks(refresh);
    }

    void destroy() {
        stop();
        // shutdownNow interrupts a running request; its render() may still be posted, but it
        // returns early because visible is false.
        io.shutdownNow();
    }

    /**
     * Returns the secret that identifies this install, creating it on first use. Each UUID string
     * has 36 characters with 4 dashes, so the two together give 64 hex characters once the dashes
     * are removed.
     */
    private String secret() throws Exception {
        MasterKey key = new MasterKey.Builder(screen)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build();
        SharedPreferences preferences = EncryptedSharedPreferences.create(screen,
                "lf_device_activation", key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        // The lock makes the read-then-create step atomic, so two concurrent callers can't each
        // store a different secret.
        synchronized (DeviceActivation.class) {
            String stored = preferences.getString("secret", null);
            if (stored != null) return stored;
            String created = (UUID.randomUUID().toString() + UUID.randomUUID()).replace("-", "");
            // commit() writes synchronously; a failed write throws so an unsaved secret is never
            // sent.
            if (!preferences.edit().putString("secret", created).commit())
                throw new IOException();
            return created;
        }
    }

    private void check() {
        if (!visible || busy) return;
        busy = true;
        // Any failure (network, timeout, JSON, secret creation) is swallowed and leaves body null;
        // responseCode keeps whatever status was read before the failure, e.g. 403 with no body.
        io.execute(() -> {
            JSONObject body = null;
            int responseCode = 0;
            HttpsURLConnection connection = null;
            try {
                URL url = new URL("https://activation.example/v1/activation");
                connection = (HttpsURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // Redirects are not followed, so a 3xx reply counts as a non-200 code with no
                // body.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(6000);
                connection.setReadTimeout(6000);
                connection.setRequestProperty("Content-Type", "application/json");
                String kind = screen.getPackageManager().hasSystemFeature("android.software.leanback") ? "tv" : "mobile";
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(new JSONObject()
                            .put("secret", secret())
                            .put("protocol", 2)
                            .put("kind", kind)
                            .toString().getBytes(StandardCharsets.UTF_8));
                }
                responseCode = connection.getResponseCode();
                if (responseCode == 200) {
                    try (InputStream input = connection.getInputStream();
                         ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                        byte[] chunk = new byte[2048];
                        int count;
                        while ((count = input.read(chunk)) != -1) {
                            // Reject responses larger than 32 KB
                            if (buffer.size() + count > 32 * 1024) throw new IOException();
                            buffer.write(chunk, 0, count);
                        }
                        body = new JSONObject(buffer.toString("UTF-8"));
                    }
                }
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }
            // Copied into effectively-final locals so the lambda can capture them.
            JSONObject response = body;
            int finalCode = responseCode;
            ui.post(() -> render(response, finalCode));
        });
    }

    /**
     * Clears busy first, so the next check() can run even when the screen has gone away.
     */
    private void render(JSONObject result, int responseCode) {
        busy = false;
        if (!visible || screen.isFinishing() || screen.isDestroyed()) return;
        try {
            if (result != null) {
                // Stored for every parsed reply, before the status is checked.
                Profil.store(screen, result);
                if ("active".equals(result.optString("status"))) {
                    // getString throws if any of these keys is missing; the catch then shows the
                    // incomplete-activation message and polling goes on.
                    sessions.saveSession(result.getString("server"), result.getString("username"),
                            result.getString("password"), result.getString("presence"),
                            result.getString("playlist"), true);
                    ((App) screen.getApplication()).presence().sessionChanged();
                    screen.startActivity(new Intent(screen, PortalActivity.class));
                    screen.finish();
                    return;
                }
            }
            String activation = result == null ? "" : result.optString("code");
            // Only exactly ten digits are shown, split 5+5, e.g. "0123456789" becomes "01234
            // 56789". Getting a pairing code also clears any stored session.
            if (activation.matches("[0-9]{10}")) {
                if (sessions.isLoggedIn()) sessions.clearSession();
                code.setText(activation.substring(0, 5) + "  " + activation.substring(5));
                status.setText("Envoie ces 10 chiffres à ton administrateur. Activation automatique après validation.");
            } else {
                status.setText(responseCode == 403
                        ? "Accès suspendu ou à renouveler. Contacte ton administrateur."
                        : "Connexion indisponible. Nouvelle vérification en cours…");
            }
        } catch (Exception ignored) {
            status.setText("Activation incomplète. Nouvelle vérification en cours…");
        }
        // No parsed reply waits 15 s before retrying; any parsed reply, including an error, waits
        // 5 s.
        ui.postDelayed(refresh, result == null ? 15000 : 5000);
    }
}
