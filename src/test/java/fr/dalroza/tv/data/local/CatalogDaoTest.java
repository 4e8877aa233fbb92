/*
 * Runs the catalogue DAO through three scenarios: categories written twice, films and
 * media-category links written with duplicates, and episodes whose series is not stored. Each test
 * body runs on a worker thread through background, which blocks the test thread until the work
 * ends. Small builders fill only the entity fields each scenario reads back, leaving the rest at
 * their defaults.
 */
package fr.dalroza.tv.data.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import fr.dalroza.tv.data.local.dao.CatalogDao;
import fr.dalroza.tv.data.local.entity.CategoryEntity;
import fr.dalroza.tv.data.local.entity.EpisodeEntity;
import fr.dalroza.tv.data.local.entity.LiveChannelEntity;
import fr.dalroza.tv.data.local.entity.MediaCategoryEntity;
import fr.dalroza.tv.data.local.entity.MovieEntity;
import fr.dalroza.tv.data.local.entity.SeriesEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/** The catalogue DAO as the sync writes and reads it (off the main thread, as Room requires). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CatalogDaoTest {
    /**
     * Fetched when the field is initialised, so each test instance has its DAO before the test
     * body runs and hands it to the worker thread.
     */
    private final CatalogDao dao = AppDatabase.getInstance(RuntimeEnvironment.getApplication()).catalogDao();

    @Test
    public void categoriesKeepTheProviderOrderAndInsertsReplace() throws Exception {
        background(() -> {
            // The first write holds id 2 under both MOVIE and SERIES. The second write repeats the
            // MOVIE ids, changing only the name of 2 to Drames.
            dao.insertCategories(List.of(category("9", "MOVIE", "Action"), category("2", "MOVIE", "Drame"),
                    category("5", "MOVIE", "Comédie"), category("2", "SERIES", "Drame")));
            // syncCategories inserts again without clearing: one row per id and type remains.
            dao.insertCategories(List.of(category("9", "MOVIE", "Action"), category("2", "MOVIE", "Drames"),
                    category("5", "MOVIE", "Comédie")));
            // The expected string checks two things: the provider order (9, 2, 5, not sorted by
            // id) and the replacing name Drames in place of Drame.
            assertEquals("9 Action, 2 Drames, 5 Comédie", dao.getCategoriesByType("MOVIE").stream()
                    .map(c -> c.id + " " + c.name).collect(Collectors.joining(", ")));
            // The SERIES row with id 2 survives the MOVIE rewrite, so the key that replaces rows
            // includes the type and not just the id.
            assertEquals(1, dao.getCategoriesByType("SERIES").size());
        });
    }

    @Test
    public void streamsAndLinksReplaceSoCountsMatchWhatWasWritten() throws Exception {
        background(() -> {
            assertFalse(dao.hasSavedCatalogue());
            List<MovieEntity> movies = new ArrayList<>();
            // Builds 600 films: m0 to m299 in category A and m300 to m599 in B.
            for (int i = 0; i < 600; i++) movies.add(movie("m" + i, i < 300 ? "A" : "B", "Film " + i));
            dao.insertMovies(movies);
            // Rewriting m1 must replace its row, so the count stays at 600 instead of 601.
            dao.insertMovies(List.of(movie("m1", "A", "Film 1 (VF)")));
            assertEquals(600, dao.countMovies());
            // The replaced m1 row comes back last at index 599, after every film written before
            // it.
            assertEquals("Film 1 (VF)", dao.getAllMovies().get(599).title);
            // The preview is bounded, so its ids fit in the one IN list of previewMemberships.
            List<MovieEntity> preview = dao.previewMovies("");
            // With an empty filter the preview stops at 500 of the 600 films and starts from m0.
            assertEquals(500, preview.size());
            assertEquals("m0", preview.get(0).id);

            // Five links with one exact duplicate (MOVIE m1 A twice) leave four rows.
            dao.insertMediaCategories(List.of(link("MOVIE", "m1", "A"), link("MOVIE", "m1", "A"),
                    link("MOVIE", "m1", "C"), link("SERIES", "m1", "A"), link("MOVIE", "m2", "A")));
            assertEquals(4, dao.getMediaCategories().size());
            // Clears only the MOVIE links of m1 (A and C). The SERIES link of m1 and the MOVIE
            // link of m2 stay, so the type is part of the match.
            dao.clearMediaCategoriesForMedia("MOVIE", List.of("m1"));
            assertEquals("SERIES m1, MOVIE m2", dao.getMediaCategories().stream()
                    .map(l -> l.type + " " + l.mediaId).collect(Collectors.joining(", ")));

            // With no films left the flag is false. A single live channel holding only an id then
            // makes it true, so live channels count on their own.
            dao.clearMovies();
            assertFalse(dao.hasSavedCatalogue());
            LiveChannelEntity channel = new LiveChannelEntity();
            channel.id = "l1";
            dao.insertLiveChannels(List.of(channel));
            assertTrue(dao.hasSavedCatalogue());
        });
    }

    @Test
    public void episodesOfSeriesNoLongerListedAreCleared() throws Exception {
        background(() -> {
            SeriesEntity series = new SeriesEntity();
            series.id = "s1";
            dao.insertSeries(List.of(series));
            // e1 is season 2 episode 1 and e2 is season 1 episode 2. e3 points at series s2, which
            // was never inserted.
            dao.insertEpisodes(List.of(episode("e1", "s1", 2, 1), episode("e2", "s1", 1, 2),
                    episode("e3", "s2", 1, 1)));
            dao.clearEpisodesForMissingSeries();
            // Getting e2 before e1 shows the episodes are ordered by season first, then by number.
            assertEquals("e2, e1", dao.getEpisodesBySeries("s1").stream()
                    .map(e -> e.id).collect(Collectors.joining(", ")));
            assertNull(dao.getEpisodeById("e3"));
        });
    }

    /**
     * get() waits for the work and rethrows any failure, an assertion included, wrapped in an
     * ExecutionException, so it fails the test.
     */
    private static void background(Runnable work) throws Exception {
        Executors.newSingleThreadExecutor().submit(work).get();
    }

    private static CategoryEntity category(String id, String type, String name) {
        CategoryEntity category = new CategoryEntity();
        category.id = id;
        category.type = type;
        category.name = name;
        return category;
    }

    private static MovieEntity movie(String id, String category, String title) {
        MovieEntity movie = new MovieEntity();
        movie.id = id;
        movie.category = category;
        movie.title = title;
        return movie;
    }

    private static MediaCategoryEntity link(String type, String mediaId, String categoryId) {
        MediaCategoryEntity link = new MediaCategoryEntity();
        link.type = type;
        link.mediaId = mediaId;
        link.categoryId = categoryId;
        return link;
    }

    private static EpisodeEntity episode(String id, String seriesId, int season, int number) {
        EpisodeEntity episode = new EpisodeEntity();
        episode.id = id;
        episode.seriesId = seriesId;
        episode.season = season;
        episode.number = number;
        return episode;
    }
}
