package fr.dalroza.tv.ui.portal.cinema;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A watched mark stays with its source scope and can be taken back. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeWatchedStoreTest {
    @Test public void marksArePerScopeAndReversible() {
        Context context = RuntimeEnvironment.getApplication();
        new EpisodeWatchedStore(context, "scope-a").setWatched("501", true);
        new EpisodeWatchedStore(context, "scope-a").setWatched("502", true);
        EpisodeWatchedStore a = new EpisodeWatchedStore(context, "scope-a");
        assertTrue(a.isWatched("501"));
        assertTrue(a.isWatched("502"));
        assertFalse(new EpisodeWatchedStore(context, "scope-b").isWatched("501"));
        a.setWatched("501", false);
        assertFalse(new EpisodeWatchedStore(context, "scope-a").isWatched("501"));
        assertTrue(new EpisodeWatchedStore(context, "scope-a").isWatched("502"));
    }
}
