package fr.dalroza.tv.data.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import fr.dalroza.tv.ui.portal.cinema.CinemaItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;

/** The Work key that genre and plot stores match titles by. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FilmGenreMatchTest {

    /** A provider sheet's genres apply to a film only when its title and year are the same work. */
    @Test
    public void workMatchesCaseAccentsAndTitleYearButNotAnotherYear() {
        CinemaItem film = new CinemaItem("MOVIE", "7", "Les  Évadés (1994)", null, null, "1", "u");
        assertEquals(List.of("Drame"), sheet("LES EVADES", "1994").genresForFilm(film));
        assertEquals(List.of("Drame"), sheet("les évadés", "").genresForFilm(film));
        assertTrue(sheet("Les Évadés", "1995").genresForFilm(film).isEmpty());
        assertTrue(sheet("Les Évadés (1995)", "").genresForFilm(film).isEmpty());
        // A given year that contradicts the title's year identifies no work.
        CinemaItem conflicting = new CinemaItem("MOVIE", "7", "Les Évadés (1994)", null, "1995", "1", "u");
        assertTrue(sheet("Les Évadés", "1994").genresForFilm(conflicting).isEmpty());
        assertEquals(new GenreArbiter.Work("MOVIE", "LES ÉVADÉS", "1994").identity(),
                new GenreArbiter.Work("MOVIE", "Les Evades (1994)", null).identity());
    }

    private static ProviderMetadata sheet(String title, String year) {
        return new ProviderMetadata("MOVIE", title, "", "Drame", year, "", 0, Collections.emptyMap());
    }
}
