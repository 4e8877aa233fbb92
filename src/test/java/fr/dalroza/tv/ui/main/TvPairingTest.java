/*
 * Plays both ends of QR pairing. The Camera shadow replaces QrCode.encodeText, records the text
 * the TV encodes, and still builds a real code; instrumentedPackages lets Robolectric shadow that
 * library class. The test first checks that the pairing button is absent on a screen without the
 * television preference. It then sets the preference and clicks the button. From the recorded text
 * it takes the write token and the key after '#', encrypts LINK with AES-GCM, and posts it to the
 * relay with the token. It then waits for the TV to read the relay, fill the form, log in and
 * start PortalActivity with the link as its playlist.
 */
package fr.dalroza.tv.ui.main;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import fr.dalroza.tv.data.local.SessionManager;
import fr.dalroza.tv.databinding.ActivityMainBinding;
import fr.dalroza.tv.ui.portal.PortalActivity;

import io.nayuki.qrcodegen.QrCode;
import io.nayuki.qrcodegen.QrSegment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * TV pairing by QR code: the button shows only on television panels; the test plays the
 * phone, which reads the QR, encrypts a subscription link with its key and writes it to the relay
 * stand-in, and the TV fills the server from it and logs in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TvPairingTest.Camera.class, instrumentedPackages = "io.nayuki.qrcodegen")
public class TvPairingTest {
    /**
     * The link the phone sends; the session must give it back unchanged as its playlist.
     */
    private static final String LINK = "http://localhost:8089/get.php?username=alice&password=alice-pass&type=m3u_plus";
    /**
     * The pairing button's label, matched by byText against button text.
     */
    private static final String PAIRING = "Associer avec mon téléphone · QR code";

    /** The phone's camera: sees the text of the QR code the TV draws. */
    @Implements(QrCode.class)
    public static class Camera {
        /**
         * Static, so the test reads what the shadow saw; it is reset to null before the click so
         * waitFor reacts only to the new code.
         */
        static String seen;

        @Implementation
        public static QrCode encodeText(CharSequence text, QrCode.Ecc ecl) {
            seen = String.valueOf(text);
            // Still returns a real QrCode built from the same text, so the TV can go on drawing
            // it.
            return QrCode.encodeSegments(QrSegment.makeSegments(text), ecl);
        }
    }

    @Test
    public void phoneSendsALinkThroughTheRelayAndTheTvLogsIn() throws Exception {
        // With default preferences the screen is not a television panel, and the pairing button is
        // missing.
        assertNull(byText(form(Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get()).getRoot(), PAIRING));

        Context app = RuntimeEnvironment.getApplication();
        // commit() writes at once, so the next MainActivity reads television as on.
        app.getSharedPreferences("display_preferences", Context.MODE_PRIVATE).edit().putBoolean("television", true).commit();
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        ActivityMainBinding form = form(screen);
        Camera.seen = null;
        byText(form.getRoot(), PAIRING).performClick();
        waitFor(() -> Camera.seen != null);

        // The phone: "https://tv-link.example/associer#<write token>.<key>".
        String[] qr = Camera.seen.split("#")[1].split("\\.");
        assertTrue(Camera.seen.startsWith("https://tv-link.example/associer#"));
        // A random 12-byte IV for each message, with a 128-bit authentication tag below.
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getUrlDecoder().decode(qr[1]), "AES"),
                new GCMParameterSpec(128, iv));
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        // The payload is the IV and the ciphertext, with the tag appended by doFinal, each
        // base64url without padding and joined by '.'.
        String payload = base64.encodeToString(iv) + "."
                + base64.encodeToString(cipher.doFinal(LINK.getBytes(StandardCharsets.UTF_8)));
        HttpURLConnection write = (HttpURLConnection) new URL("https://tv-link.example/v1/write").openConnection();
        write.setRequestMethod("POST");
        // The token from the QR authorizes the write to the relay.
        write.setRequestProperty("Authorization", "Bearer " + qr[0]);
        write.setDoOutput(true);
        write.getOutputStream().write(("{\"payload\":\"" + payload + "\"}").getBytes(StandardCharsets.UTF_8));
        // getResponseCode sends the request; 204 means the relay stored the payload without
        // replying with a body.
        assertEquals(204, write.getResponseCode());

        // The TV reads the relay every 5 s, decrypts the link, fills the form and logs in.
        waitFor(screen::isFinishing);
        // The TV split the decrypted link as the form does: server with a trailing slash, then
        // user.
        assertEquals("http://localhost:8089/", form.etServer.getText().toString());
        assertEquals("alice", form.etUser.getText().toString());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(PortalActivity.class.getName(), next.getComponent().getClassName());
        SessionManager session = new SessionManager(screen);
        assertEquals("alice", session.getUser());
        assertEquals(LINK, session.playlistUrl());
    }

    /** The form's views, kept behind the activation screen (as SignInTest reaches them). */
    private static ActivityMainBinding form(MainActivity screen) throws Exception {
        Field binding = MainActivity.class.getDeclaredField("binding");
        binding.setAccessible(true);
        return (ActivityMainBinding) binding.get(screen);
    }

    private static View byText(View view, String text) {
        // Depth-first search; only Buttons can match, and contentEquals compares the label with
        // the button's CharSequence text.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return view;
        // The instanceof test in the loop condition means a leaf view ends the search at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = byText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Runs the main looper until done, for up to a minute (the machine may be busy). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            // idleFor moves the looper's clock 100 ms per pass, so the TV's 5 s relay read comes
            // due after about 50 passes, not after 5 real seconds.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }
}
