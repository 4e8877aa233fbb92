/*
 * Drives MainActivity's sign-in form, which stays behind the activation screen, through its own
 * views. The form's binding is read from the private field "binding" by reflection, and fields are
 * set with setText. Login is sent with the button or the keyboard's Done action. Success is judged
 * three ways: the activity finishes, PortalActivity is the next started activity, and a new
 * SessionManager reads a saved session. Failure is judged by the error text and a re-enabled
 * button. The controller field holds the one screen in use: open() destroys the previous one
 * before building the next, and close() ends the last.
 */
package fr.dalroza.tv.ui.main;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import fr.dalroza.tv.data.local.SessionManager;
import fr.dalroza.tv.databinding.ActivityMainBinding;
import fr.dalroza.tv.ui.portal.PortalActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * The launcher screen: the activation gate stays in front with the stand-in's pending code, and
 * the sign-in form behind it is driven through its own views and view model (never past the gate).
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * The provider base URL for typed-server and link cases; the saved server gains a trailing
     * slash.
     */
    private static final String PROVIDER = "http://localhost:8089";
    private ActivityController<MainActivity> controller;

    @After
    public void close() {
        // Ends the screen in lifecycle order, so each test leaves no activity running into the
        // next.
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void activationScreenShowsThePendingCode() {
        MainActivity screen = open();
        ViewGroup gate = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        TextView code = (TextView) gate.getChildAt(1);
        // The code is filled in after the screen opens, so it is polled for rather than read once.
        waitFor(() -> code.getText().toString().matches("[0-9]{5}  [0-9]{5}"));
        assertEquals("Envoie ces 10 chiffres à ton administrateur. Activation automatique après validation.",
                ((TextView) gate.getChildAt(2)).getText().toString());
    }

    @Test
    public void eachSignInModeOpensThePortalAndSavesTheSession() throws Exception {
        // No preset in this build: the form starts on the server resolved by the gateway.
        MainActivity screen = open();
        ActivityMainBinding form = form(screen);
        // A hidden server field means no server is preset: the login goes to the server the
        // gateway picks.
        assertEquals(View.GONE, form.etServer.getVisibility());
        // A null server leaves the server field as it is, here hidden and empty.
        type(form, null, "alice", "alice-pass");
        form.btnLogin.performClick();
        SessionManager session = portalOpened(screen);
        assertEquals("alice", session.getUser());
        // The server is chosen by the gateway, so only its scheme is checked.
        assertTrue(session.getServer().startsWith("http://"));
        assertFalse(session.isLinkedSource());
        // Clears the saved session so the next case starts logged out; stored preferences persist
        // through the whole test method.
        session.clearSession();

        // Typed server, sent with the keyboard's Done action: provider login, then a gateway session.
        screen = open();
        form = form(screen);
        // The toggle reveals the server field so a server can be typed.
        form.toggleServer.performClick();
        assertEquals(View.VISIBLE, form.etServer.getVisibility());
        type(form, PROVIDER, "alice", "alice-pass");
        // The Done action on the password field sends the form just as the button does.
        form.etPass.onEditorAction(EditorInfo.IME_ACTION_DONE);
        session = portalOpened(screen);
        assertEquals(PROVIDER + "/", session.getServer());
        assertTrue(session.isLinkedSource());
        // A typed server gives a linked-source session, which also holds a presence token.
        assertNotNull(session.presenceToken());
        session.clearSession();

        // M3U link: split into the three fields, and kept as the session's playlist.
        screen = open();
        form = form(screen);
        form.toggleServer.performClick();
        String link = PROVIDER + "/get.php?username=alice&password=alice-pass&type=m3u_plus";
        // Setting the whole link is enough: the form splits it, keeping scheme, host and port plus
        // "/" as the server, and the query's username and password as the credentials.
        form.etServer.setText(link);
        assertEquals(PROVIDER + "/", form.etServer.getText().toString());
        assertEquals("alice", form.etUser.getText().toString());
        assertEquals("alice-pass", form.etPass.getText().toString());
        form.btnLogin.performClick();
        session = portalOpened(screen);
        // The full link, query included, is saved unchanged as the session's playlist.
        assertEquals(link, session.playlistUrl());
    }

    @Test
    public void refusalsAndBadEntriesShowTheirMessage() throws Exception {
        MainActivity screen = open();
        ActivityMainBinding form = form(screen);
        // An empty password is refused before any server is contacted.
        type(form, null, "alice", "");
        form.btnLogin.performClick();
        assertError(form, "Identifiant et mot de passe requis");

        form.toggleServer.performClick();
        // An empty server gives one message, and a server with a space gives another; the two
        // checks are told apart by the text.
        type(form, "", "alice", "alice-pass");
        form.btnLogin.performClick();
        assertError(form, "URL invalide");

        type(form, "exa mple", "alice", "alice-pass");
        form.btnLogin.performClick();
        assertError(form, "URL mal formée");

        // This account's subscription is inactive at the provider, so the provider's refusal is
        // shown.
        type(form, PROVIDER, "chloe", "chloe-pass");
        form.btnLogin.performClick();
        assertError(form, "Abonnement inactif ou expiré. Vérifiez auprès de votre fournisseur.");

        // This account passes the provider but the gateway refuses its session.
        type(form, PROVIDER, "bruno", "bruno-pass");
        form.btnLogin.performClick();
        assertError(form, "Session refusée. Contactez votre administrateur.");
        // After every refusal the screen stays and nothing is saved.
        assertFalse(screen.isFinishing());
        assertFalse(new SessionManager(screen).isLoggedIn());
    }

    private MainActivity open() {
        // Only one MainActivity lives at a time, and controller always points at the one being
        // checked.
        if (controller != null) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        return controller.get();
    }

    /** The form's views, inflated by onCreate and kept behind the activation screen. */
    private static ActivityMainBinding form(MainActivity screen) throws Exception {
        // Depends on the field's name in MainActivity; renaming it there breaks these tests.
        Field binding = MainActivity.class.getDeclaredField("binding");
        binding.setAccessible(true);
        return (ActivityMainBinding) binding.get(screen);
    }

    private static void type(ActivityMainBinding form, String server, String user, String pass) {
        // null keeps the server field untouched, while "" really empties it;
        // refusalsAndBadEntriesShowTheirMessage relies on that difference.
        if (server != null) form.etServer.setText(server);
        form.etUser.setText(user);
        form.etPass.setText(pass);
    }

    private static SessionManager portalOpened(MainActivity screen) {
        // Finishing is the sign that login went through, since the screen closes only when it
        // opens the portal.
        waitFor(screen::isFinishing);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(PortalActivity.class.getName(), next.getComponent().getClassName());
        // A new SessionManager reads what was saved, not state held by the screen.
        SessionManager session = new SessionManager(screen);
        assertTrue(session.isLoggedIn());
        return session;
    }

    private static void assertError(ActivityMainBinding form, String message) {
        // Waits for both visibility and the exact text, since an earlier error may still be shown
        // with its old message.
        waitFor(() -> form.tvError.getVisibility() == View.VISIBLE
                && message.equals(form.tvError.getText().toString()));
        // After a refusal the button is enabled again, so the user can retry.
        assertTrue(form.btnLogin.isEnabled());
    }

    private static void waitFor(BooleanSupplier done) {
        // Up to 300 passes of 50 ms, about 15 s plus looper time; the helper does not declare
        // InterruptedException, so an interruption is rethrown as an AssertionError.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }
}
