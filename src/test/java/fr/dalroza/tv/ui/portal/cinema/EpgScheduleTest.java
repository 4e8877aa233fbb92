/*
 * Feeds EpgSchedule.select provider-shaped listings, out of order, with base64 and plain titles
 * and either end-field name, and checks which programme is current, which comes next, the summary
 * line and the refresh delay. Timestamps go in as seconds in strings and come out in milliseconds.
 * A null listing array yields no programmes, an empty summary and a one-minute refresh.
 */
package fr.dalroza.tv.ui.portal.cinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The live hero's current/next choice and its refresh timing, on provider-shaped listings. */
@RunWith(RobolectricTestRunner.class)
public class EpgScheduleTest {
    private static final long NOW = 1_700_000_000_000L; // 2023-11-14 22:13:20 UTC

    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds one listing with start and end as seconds in strings, the end under whichever key
     * name is given.
     */
    private static JSONObject listing(long startSec, String endField, long endSec, String title,
            String description) throws Exception {
        return new JSONObject().put("start_timestamp", String.valueOf(startSec))
                .put(endField, String.valueOf(endSec)).put("title", title)
                .put("description", description);
    }

    @Test public void picksCurrentAndNextAndTimesTheRefresh() throws Exception {
        long now = NOW / 1000;
        JSONArray listings = new JSONArray()
                .put(listing(now + 3600, "stop_timestamp", now + 7200, "Plus tard", ""))
                .put(listing(now - 7200, "stop_timestamp", now - 3600, b64("Fini"), ""))
                .put(listing(now + 30, "end_timestamp", now + 3600, b64("Météo  du\nsoir"), ""))
                .put(listing(now + 10, "stop_timestamp", now + 10, "Sans durée", ""))
                .put(listing(now - 1800, "stop_timestamp", now + 30, b64("Journal"), b64("Les titres")));
        // Journal covers NOW; Sans durée starts sooner than Météo but has zero length, so Météo at
        // now+30 is next, and Fini and Plus tard are left out.
        EpgSchedule schedule = EpgSchedule.select(listings, NOW);
        assertEquals("Journal", schedule.current.title);
        assertEquals("Les titres", schedule.current.description);
        assertEquals(NOW - 1_800_000, schedule.current.start);
        assertEquals(NOW + 30_000, schedule.current.end);
        // The decoded next title has its double space and newline collapsed to single spaces.
        assertEquals("Météo du soir", schedule.next.title);
        assertEquals("", schedule.next.description);
        // NOW is 22:13:20 UTC, so Journal runs 21:43:20 to 22:13:50, printed as 21:43 – 22:13, and
        // Météo starts at 22:13.
        assertEquals("21:43 – 22:13  Journal   ·   Ensuite 22:13  Météo du soir",
                schedule.summary(TimeZone.getTimeZone("UTC")));
        // Plain provider titles stay as they are.
        assertEquals("Plus tard", EpgSchedule.title("Plus tard"));
        // A title containing a space comes back unchanged.
        assertEquals("Midi Pile", EpgSchedule.title("Midi Pile")); // "MidiPile" alone is base64

        // Refresh at the current programme's end, within one second and one minute.
        assertEquals(30_000, schedule.refreshDelay(NOW));
        // 200 ms before the end the delay is raised to 1_000 ms.
        assertEquals(1_000, schedule.refreshDelay(NOW + 29_800));
        // Once the programme has ended, the delay is 60_000 ms.
        assertEquals(60_000, schedule.refreshDelay(NOW + 40_000));
        JSONArray longShow = new JSONArray().put(listing(now - 60, "stop_timestamp", now + 5400, "Film", ""));
        // A programme with 5_400 s left is capped at 60_000 ms.
        assertEquals(60_000, EpgSchedule.select(longShow, NOW).refreshDelay(NOW));

        EpgSchedule empty = EpgSchedule.select(null, NOW);
        assertNull(empty.current);
        assertNull(empty.next);
        assertEquals("", empty.summary(TimeZone.getTimeZone("UTC")));
        assertEquals(60_000, empty.refreshDelay(NOW));
    }
}
