/*
 * Pairs the TV with a phone through a QR dialog, so a subscription URL can be sent from the phone.
 * The constructor builds and shows the dialog, creates a random 32-byte key and posts "open". The
 * reply gives read and write tokens, and the QR carries the write token with the encoded key. The
 * TV then polls "read", using the read token as a bearer, until it gets a payload, a 410 status or
 * the deadline. A payload is decrypted with AES-GCM, checked, and handed to the Receiver after the
 * dialog closes. Every close goes through the dismiss listener to stop, which cancels work, posts
 * "close" and zeroes the key. Network replies are passed to the main thread, so the UI and the
 * state fields are touched from only one thread.
 */
package fr.dalroza.tv.ui.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import fr.dalroza.tv.ui.common.TelevisionFocus;
import fr.dalroza.tv.ui.common.TvPanel;
import fr.dalroza.tv.utils.UrlParser;

import io.nayuki.qrcodegen.QrCode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

final class TvPairing {
    static final String ORIGIN = "https://tv-link.example";
    /**
     * URL-safe alphabet with no padding or line breaks; used both to encode the key for the QR and
     * to decode the parts of an incoming payload.
     */
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
    /**
     * Shared default client: redirects are never followed and each call is limited to 12 seconds
     * overall.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .callTimeout(12, TimeUnit.SECONDS)
            .build();

    interface Receiver { void receive(String url); }

    private final Activity activity;
    private final Receiver receiver;
    private final OkHttpClient httpClient;
    private final AppCompatDialog dialog;
    private final CodeView code;
    private final TextView status;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Filled in the constructor, read by decrypt, and zeroed in stop.
     */
    private final byte[] key = new byte[32];
    /**
     * Null until "open" succeeds, so the open request carries no Authorization header; later read
     * polls and the final close use it.
     */
    private String reader;
    /**
     * Expiry time on the elapsedRealtime clock, in milliseconds.
     */
    private long deadline;
    private Call active;
    /**
     * Set once in stop; request and result check it so late callbacks do nothing.
     */
    private boolean stopped;

    TvPairing(Activity activity, Receiver receiver) {
        this(activity, receiver, HTTP);
    }

    /**
     * The dialog is shown before the key is made and "open" is sent, so any result arrives with
     * the UI already in place. The Close button, dismiss() and onStop all lead to stop through the
     * dismiss listener.
     */
    TvPairing(Activity activity, Receiver receiver, OkHttpClient httpClient) {
        this.httpClient = httpClient;
        this.activity = activity;
        this.receiver = receiver;
        dialog = new AppCompatDialog(activity);
        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(dp(16), dp(12), dp(16), dp(12));
        root.setBackgroundColor(0xff19191f);
        TextView title = new TextView(activity);
        title.setText("Scanner avec le téléphone");
        title.setTextSize(21);
        title.setTextColor(0xffffffff);
        root.addView(title);
        code = new CodeView(activity);
        // A height of zero with weight 1 gives the QR view all the space the other rows leave.
        root.addView(code, new LinearLayout.LayoutParams(-1, 0, 1));
        status = new TextView(activity);
        status.setGravity(Gravity.CENTER);
        status.setTextColor(0xffffffff);
        status.setText("Préparation du QR…");
        root.addView(status);
        Button close = new Button(activity);
        close.setText("Fermer");
        close.setOnClickListener(v -> dialog.dismiss());
        root.addView(close);
        dialog.setContentView(root);
        dialog.setOnDismissListener(d -> stop());
        dialog.show();
        TvPanel.center(activity, dialog.getWindow(), 500, true);
        TelevisionFocus.install(dialog.getWindow());
        close.requestFocus();
        new SecureRandom().nextBytes(key);
        request("open");
    }

    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    void dismiss() { dialog.dismiss(); }

    /**
     * Sends an empty-body POST to ORIGIN/v1/ plus the action; the actions used here are open, read
     * and close.
     */
    private static Request post(String action, String creator) {
        Request.Builder request = new Request.Builder()
                .url(ORIGIN + "/v1/" + action)
                .post(RequestBody.create(null, new byte[0]));
        if (creator != null) request.header("Authorization", "Bearer " + creator);
        return request.build();
    }

    /**
     * Fire-and-forget: the response is closed to free the connection and any failure is ignored.
     */
    private void release(String creator) {
        httpClient.newCall(post("close", creator)).enqueue(new Callback() {
            @Override public void onResponse(Call call, Response response) { response.close(); }
            @Override public void onFailure(Call call, IOException error) { }
        });
    }

    /**
     * Handler callbacks are removed and the call is cancelled before the key is zeroed, so no
     * scheduled poll or reply can use it afterwards.
     */
    private void stop() {
        stopped = true;
        handler.removeCallbacksAndMessages(null);
        if (active != null) active.cancel();
        if (reader != null) release(reader);
        Arrays.fill(key, (byte) 0);
    }

    /**
     * A network failure reports status 0 with no body. A non-success reply keeps its status code
     * but has a null body. An unreadable body also becomes status 0. The body is parsed on the
     * HTTP thread, and result always runs on the main thread.
     */
    private void request(String action) {
        if (stopped) return;
        active = httpClient.newCall(post(action, reader));
        active.enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException error) {
                handler.post(() -> result(action, 0, null));
            }
            @Override public void onResponse(Call call, Response response) {
                int received = response.code();
                JSONObject body = null;
                try (Response current = response) {
                    if (current.isSuccessful() && current.body() != null) {
                        body = new JSONObject(current.body().string());
                    }
                } catch (Exception ignored) {
                    // An unreadable answer is treated like a network failure.
                    received = 0;
                }
                // Copied into final locals so the lambda can capture them.
                int http = received;
                JSONObject parsed = body;
                handler.post(() -> result(action, http, parsed));
            }
        });
    }

    /**
     * After a successful "open", control falls through to the expiry check, which schedules the
     * first poll. A ttl is clamped to 0..240 seconds: a ttl of 300 gives 240 s, and a missing ttl
     * gives 0, so the QR shows as expired at once.
     */
    private void result(String action, int http, JSONObject body) {
        if (stopped) return;
        if (action.equals("open")) {
            if (body == null
                    || !body.optString("read").matches("[A-Za-z0-9_-]{32}")
                    || !body.optString("write").matches("[A-Za-z0-9_-]{32}")) {
                status.setText("QR indisponible. Ferme cette fenêtre puis réessaie.");
                return;
            }
            reader = body.optString("read");
            deadline = android.os.SystemClock.elapsedRealtime()
                    + Math.min(240, Math.max(0, body.optInt("ttl"))) * 1000L;
            code.setCode(ORIGIN + "/associer#"
                    + body.optString("write") + "." + encode(key));
            status.setText("Scanne ce QR puis colle ton lien M3U. Le compte et l’IP de cette télé seront visibles dans ton espace administrateur. Valable 4 minutes.");
        } else if (body != null && !body.isNull("payload")) {
            try {
                String value = decrypt(key, body.getString("payload"));
                if (value.length() > 4096 || !validUrl(value)) throw new IllegalArgumentException();
                dismiss();
                receiver.receive(value);
                return;
            } catch (Exception ignored) {
                code.setCode(null);
                status.setText("Lien invalide. Ferme cette fenêtre et recommence.");
                return;
            }
        }
        // Polling continues after a read with no payload and after any status other than 410: 8 s
        // after a failure (status 0) and 5 s otherwise.
        if (http == 410 || android.os.SystemClock.elapsedRealtime() >= deadline) {
            code.setCode(null);
            status.setText("QR expiré. Ouvre un nouveau QR pour continuer.");
            return;
        }
        handler.postDelayed(() -> request("read"), http == 0 ? 8000 : 5000);
    }

    /**
     * Requires an http or https scheme, a host, and a non-empty username and password as extracted
     * by UrlParser.
     */
    static boolean validUrl(String value) {
        android.net.Uri uri = android.net.Uri.parse(value);
        return ("https".equalsIgnoreCase(uri.getScheme())
                || "http".equalsIgnoreCase(uri.getScheme()))
                && uri.getHost() != null
                && !UrlParser.extractUsername(value).isEmpty()
                && !UrlParser.extractPassword(value).isEmpty();
    }

    static String encode(byte[] value) { return Base64.encodeToString(value, FLAGS); }

    /**
     * The envelope is "iv.ciphertext", both base64url. A limit of -1 keeps empty trailing parts,
     * so "abc." still splits into two parts and then fails on length. The IV must be 12 bytes, and
     * the 128-bit tag makes doFinal throw on any altered data. Bad base64 throws
     * IllegalArgumentException, which result's catch also handles.
     */
    static String decrypt(byte[] rawKey, String envelope) throws GeneralSecurityException {
        String[] parts = envelope.split("\\.", -1);
        if (parts.length != 2) throw new GeneralSecurityException();
        byte[] iv = Base64.decode(parts[0], FLAGS);
        if (iv.length != 12) throw new GeneralSecurityException();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(rawKey, "AES"),
                new GCMParameterSpec(128, iv));
        return new String(cipher.doFinal(Base64.decode(parts[1], FLAGS)), StandardCharsets.UTF_8);
    }

    /**
     * Draws the QR as square modules inside a white border four modules wide.
     */
    static final class CodeView extends View {
        private final Paint paint = new Paint();
        private QrCode qr;
        CodeView(Context context) {
            super(context);
            setContentDescription("QR d’association de cette télé");
        }
        /**
         * Null clears the code; the redraw is requested either way.
         */
        void setCode(String value) {
            qr = value == null ? null : QrCode.encodeText(value, QrCode.Ecc.MEDIUM);
            invalidate();
        }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (qr == null) return;
            int quiet = 4;
            // Module size is the whole pixels that fit the shorter side. Example: a 500×400 view
            // and a 25-module code give 400 / (25 + 8) = 12 px, for a 396 px square. The offsets
            // are then (500 - 396) / 2 = 52 and (400 - 396) / 2 = 2.
            int module = Math.min(getWidth(), getHeight()) / (qr.size + quiet * 2);
            // A view too small for one pixel per module draws nothing.
            if (module < 1) return;
            int offsetX = (getWidth() - module * (qr.size + quiet * 2)) / 2;
            int offsetY = (getHeight() - module * (qr.size + quiet * 2)) / 2;
            paint.setColor(Color.WHITE);
            canvas.drawRect(
                    offsetX,
                    offsetY,
                    offsetX + module * (qr.size + quiet * 2),
                    offsetY + module * (qr.size + quiet * 2),
                    paint);
            paint.setColor(Color.BLACK);
            for (int y = 0; y < qr.size; y++) {
                for (int x = 0; x < qr.size; x++) {
                    if (qr.getModule(x, y)) {
                        int left = offsetX + (x + quiet) * module;
                        int top = offsetY + (y + quiet) * module;
                        canvas.drawRect(left, top, left + module, top + module, paint);
                    }
                }
            }
        }
    }
}
