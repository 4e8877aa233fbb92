/*
 * Follows the app's start from the launcher intent to the activation screen. Robolectric does not
 * start activities itself, so each step reads the intent the previous activity started from its
 * shadow and builds the next activity from it. The launcher finishes at once and hands off to
 * UpdateActivity, which finishes in turn and starts MainActivity again without an action. That
 * last screen must stay open, showing its title and a pending code. waitFor pumps the main looper
 * because the gate and the code both complete over time.
 */
package fr.dalroza.tv.ui.main;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.dalroza.tv.update.UpdateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * The launch: the manifest's launcher goes through the startup update gate, which finds
 * the stand-in's release not newer and lets the app go on to the activation screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherPassesTheUpdateGateOnToTheActivationScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Uses the package manager's launch intent, the same one the home screen sends, rather
        // than an empty intent.
        Activity launcher = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // Right after setup the launcher is already finishing: it shows nothing of its own and
        // only starts the gate.
        assertTrue(launcher.isFinishing());
        Intent check = shadowOf(launcher).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), check.getComponent().getClassName());

        Activity gate = Robolectric.buildActivity(UpdateActivity.class, check).setup().get();
        // The gate's check does not end within setup, so the looper is pumped until it finishes.
        waitFor(gate::isFinishing);
        Intent next = shadowOf(gate).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // A null action is what sets this start apart from the launcher intent, and this time
        // MainActivity stays open.
        assertNull(next.getAction());

        Activity screen = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The first child of the content frame is the activation layout: child 0 is its title,
        // child 1 the code.
        ViewGroup activation = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Mon profil  ·  La Formule TV", ((TextView) activation.getChildAt(0)).getText().toString());
        // The code arrives later, as two groups of five digits split by two spaces, for example
        // "12345  67890".
        waitFor(() -> ((TextView) activation.getChildAt(1)).getText().toString().matches("[0-9]{5}  [0-9]{5}"));
        assertFalse(screen.isFinishing());
    }

    /** Runs the main looper until done, for up to a minute (the machine may be busy). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Stops when the condition holds or 60 s have passed; each pass runs pending looper work
        // and sleeps 50 ms so other threads can progress. The final assert reports a timeout.
        for (long end = System.currentTimeMillis() + 60_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }
}
