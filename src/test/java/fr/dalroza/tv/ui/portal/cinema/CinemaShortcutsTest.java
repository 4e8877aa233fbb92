/*
 * Checks that pinned and recent bouquet keys are stored per source and read back by any new store
 * for the same source. Keys take the form type:id, toggling returns whether the key is now pinned,
 * and one instance sees another's changes. The recent list keeps a reopened key once, at the
 * front, and holds at most 10 keys.
 */
package fr.dalroza.tv.ui.portal.cinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pinned and recent bouquets are kept per source and survive a new store. */
@RunWith(RobolectricTestRunner.class)
public class CinemaShortcutsTest {
    @Test public void pinsAndRecentsStayWithTheirSource() {
        Context context = RuntimeEnvironment.getApplication();
        String action = CinemaShortcuts.key(new CinemaCatalog.Category("MOVIE", "12", "Action"));
        String news = CinemaShortcuts.key(new CinemaCatalog.Category("LIVE", "3", "Infos"));
        CinemaShortcuts first = new CinemaShortcuts(context, "source-a");
        assertTrue(first.togglePin(action));
        assertTrue(first.togglePin(news));
        // LIVE:3 is listed ahead of MOVIE:12 although it was pinned second.
        assertEquals(Arrays.asList("LIVE:3", "MOVIE:12"), new CinemaShortcuts(context, "source-a").pinned());
        assertEquals(Collections.emptyList(), new CinemaShortcuts(context, "source-b").pinned());
        // Unpinning through a second store returns false and shows up in first, so state is not
        // cached per instance.
        assertFalse(new CinemaShortcuts(context, "source-a").togglePin(action));
        assertEquals(Collections.singletonList("LIVE:3"), first.pinned());

        // After MOVIE:0 to MOVIE:11 and MOVIE:3 again, the 10 kept are 3, 11, 10 down to 4, then
        // 2; MOVIE:0 and 1 drop off and 3 is not duplicated.
        for (int i = 0; i < 12; i++) first.opened("MOVIE:" + i);
        first.opened("MOVIE:3");
        CinemaShortcuts again = new CinemaShortcuts(context, "source-a");
        assertEquals(10, again.recent().size());
        assertEquals(Arrays.asList("MOVIE:3", "MOVIE:11", "MOVIE:10"), again.recent().subList(0, 3));
        assertTrue(new CinemaShortcuts(context, "source-b").recent().isEmpty());
        // Clearing recents leaves the pins alone.
        again.clearRecent();
        assertTrue(first.recent().isEmpty());
        assertEquals(Collections.singletonList("LIVE:3"), first.pinned());
    }
}
