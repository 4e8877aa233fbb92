/*
 * Drives MainActivity's display-mode chooser as the remote would: each Menu key opens a
 * UiActionSheet, and the test reads it back as the latest dialog. The test goes from automatic to
 * television, changes the margin, then returns to automatic. After each step it checks the checked
 * row, TvPanel.enabled, the requested orientation and the sheet's window width against the decor
 * view's width. Each helper idles the main looper after acting, so the posted dialog work has run
 * before anything is asserted.
 */
package fr.dalroza.tv.ui.common;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import fr.dalroza.tv.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Display mode: the chooser that DisplayActivity gives the launcher screen (Menu key),
 * switching between mobile and television resources, back to automatic detection, and the TV
 * margin that sizes the television sheets.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayModeTest {

    @Test
    public void chooserSwitchesTelevisionMarginAndBackToAutomatic() {
        // setup() runs the activity through create, start and resume, so the activation screen is
        // showing before the Menu key arrives.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        UiActionSheet sheet = chooser(screen);
        assertEquals(Arrays.asList("Automatique", "Mobile", "Télévision"), labels(sheet));
        // Row 0 checked means automatic detection, which is where a fresh test install starts.
        assertEquals(0, sheet.getListView().getCheckedItemPosition());
        assertFalse(TvPanel.enabled(screen.get()));
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, screen.get().getRequestedOrientation());

        // Row 2 is the television choice; picking it turns on the television panels and asks for
        // landscape.
        pick(sheet, 2);
        assertTrue(TvPanel.enabled(screen.get()));
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, screen.get().getRequestedOrientation());
        // A new sheet is fetched because its rows depend on the mode: the fourth row, for the
        // margins, appears only while television is on.
        sheet = chooser(screen);
        assertEquals(Arrays.asList("Automatique", "Mobile", "Télévision", "Régler les bords de l’écran"), labels(sheet));
        assertEquals(2, sheet.getListView().getCheckedItemPosition());
        // The television sheet keeps the margin, 5 % of the screen by default, on each side.
        int surface = screen.get().getWindow().getDecorView().getWidth();
        // Width is the surface less the margin on both sides, in integer arithmetic: for a 1000 px
        // surface, 5 % a side gives 1000 * 90 / 100 = 900.
        assertEquals(surface * 90 / 100, sheet.getWindow().getAttributes().width);

        // Row 3 opens a second sheet listing margins, where row 1 is the current 5 % default.
        pick(sheet, 3);
        UiActionSheet margins = (UiActionSheet) ShadowDialog.getLatestDialog();
        assertEquals(1, margins.getListView().getCheckedItemPosition());
        // Row 3 of the margins sheet gives 10 % a side, so the next sheet is 100 − 2 × 10 = 80 %
        // of the surface.
        pick(margins, 3);
        sheet = chooser(screen);
        assertEquals(surface * 80 / 100, sheet.getWindow().getAttributes().width);

        // Going back to automatic turns the television panels off, and a new chooser checks row 0
        // again, so the choice was kept.
        pick(sheet, 0);
        assertFalse(TvPanel.enabled(screen.get()));
        assertEquals(0, chooser(screen).getListView().getCheckedItemPosition());
    }

    /** The Menu key, as the remote sends it on the activation screen. */
    private static UiActionSheet chooser(ActivityController<MainActivity> screen) {
        // onKeyUp is called directly with an up event, as the key reaches the activity on release;
        // idling the looper then lets the sheet be shown.
        screen.get().onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        shadowOf(getMainLooper()).idle();
        return (UiActionSheet) ShadowDialog.getLatestDialog();
    }

    private static List<String> labels(UiActionSheet sheet) {
        List<String> labels = new ArrayList<>();
        ListView list = sheet.getListView();
        // String.valueOf turns whatever the adapter holds into text, so the rows compare with
        // plain label strings.
        for (int i = 0; i < list.getCount(); i++) labels.add(String.valueOf(list.getItemAtPosition(i)));
        return labels;
    }

    private static void pick(UiActionSheet sheet, int row) {
        // No view is passed; the position and id are both the row, so the listener gets the same
        // index either way.
        sheet.getListView().performItemClick(null, row, row);
        shadowOf(getMainLooper()).idle();
    }
}
