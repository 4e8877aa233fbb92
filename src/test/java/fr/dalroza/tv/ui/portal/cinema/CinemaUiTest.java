package fr.dalroza.tv.ui.portal.cinema;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The language tag comes off a provider title wherever it sits, and a year stays on the title. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CinemaUiTest {

    @Test
    public void catalogueCaptionSplitsLanguageAndKeepsYear() {
        assertCaption("FR - Inception (2010)", "Inception (2010)", "FR");
        assertCaption("Heat VOSTFR (1995)", "Heat (1995)", "VOSTFR");
        assertCaption("Les Évadés - VF - 1994", "Les Évadés - 1994", "VF");
        assertCaption("Vox Lux", "Vox Lux", "");
        assertCaption("VOSTFR", "VOSTFR", "");
        // The bouquet grid's language filter ranks through the same split: VOSTFR is not VO.
        assertEquals(2, CinemaGridQuery.languageGroup(
                new CinemaItem("MOVIE", "1", "[VOSTFR] Dune", null, null, "", null)));
    }

    private static void assertCaption(String raw, String title, String language) {
        CinemaUi.Caption caption = CinemaUi.catalogueCaption(raw);
        assertEquals(raw, title, caption.title());
        assertEquals(raw, language, caption.language());
    }
}
