/*
 * Declares the storage contract for the local catalogue: one account, categories, live channels,
 * movies, series, episodes and the links between media and categories, with clear, insert, lookup,
 * preview, search, count, genre-update and export operations. Room implements each method from
 * its annotation; the two nested classes are plain field holders for genre work and episode
 * export rows.
 */
package fr.dalroza.tv.data.local.dao;

import fr.dalroza.tv.data.local.entity.AccountEntity;
import fr.dalroza.tv.data.local.entity.CategoryEntity;
import fr.dalroza.tv.data.local.entity.EpisodeEntity;
import fr.dalroza.tv.data.local.entity.LiveChannelEntity;
import fr.dalroza.tv.data.local.entity.MediaCategoryEntity;
import fr.dalroza.tv.data.local.entity.MovieEntity;
import fr.dalroza.tv.data.local.entity.SeriesEntity;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface CatalogDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE) void insertAccount(AccountEntity account);
    @Query("SELECT * FROM account LIMIT 1") AccountEntity getAccount();
    @Insert(onConflict = OnConflictStrategy.REPLACE) void insertCategories(List<CategoryEntity> items);
    @Query("DELETE FROM category") void clearCategories();
    @Query("DELETE FROM category WHERE type = :type") void clearCategoriesByType(String type);
    @Insert(onConflict = OnConflictStrategy.REPLACE) void insertLiveChannels(List<LiveChannelEntity> items);
    @Query("DELETE FROM live_channel") void clearLiveChannels();
    @Query("SELECT * FROM live_channel ORDER BY rowid") List<LiveChannelEntity> getAllLiveChannels();
    @Query("SELECT * FROM live_channel WHERE category = :category ORDER BY rowid") List<LiveChannelEntity> getLiveChannelsByCategory(String category);
    @Insert(onConflict = OnConflictStrategy.REPLACE) void insertMovies(List<MovieEntity> items);
    @Query("DELETE FROM movie") void clearMovies();
    @Query("SELECT * FROM movie ORDER BY rowid") List<MovieEntity> getAllMovies();
    @Query("SELECT * FROM movie WHERE category = :category ORDER BY rowid") List<MovieEntity> getMoviesByCategory(String category);
    @Insert(onConflict = OnConflictStrategy.REPLACE) void insertSeries(List<SeriesEntity> items);
    @Query("DELETE FROM series") void clearSeries();
    @Query("SELECT * FROM series ORDER BY rowid") List<SeriesEntity> getAllSeries();
    @Query("SELECT * FROM series WHERE category = :category ORDER BY rowid") List<SeriesEntity> getSeriesByCategory(String category);
    @Query("DELETE FROM episode WHERE seriesId = :seriesId") void clearEpisodesBySeries(String seriesId);
    @Query("DELETE FROM episode WHERE seriesId NOT IN (SELECT id FROM series)") void clearEpisodesForMissingSeries();
    @Insert(onConflict = OnConflictStrategy.REPLACE) void insertEpisodes(List<EpisodeEntity> items);
    @Query("DELETE FROM episode") void clearEpisodes();
    @Query("SELECT * FROM episode WHERE id = :id LIMIT 1") EpisodeEntity getEpisodeById(String id);
    @Query("SELECT * FROM episode WHERE seriesId = :seriesId ORDER BY season, number") List<EpisodeEntity> getEpisodesBySeries(String seriesId);
    @Insert(onConflict = OnConflictStrategy.REPLACE) void insertMediaCategories(List<MediaCategoryEntity> items);
    @Query("DELETE FROM media_category") void clearMediaCategories();
    @Query("DELETE FROM media_category WHERE type = :type") void clearMediaCategoriesByType(String type);
    /**
     * Takes a media type and a list of media ids, matching the shape of the stored links in
     * MediaCategoryEntity.
     */
    @Query("DELETE FROM media_category WHERE type = :type AND mediaId IN (:mediaIds)")
    void clearMediaCategoriesForMedia(String type,List<String> mediaIds);
    @Query("SELECT EXISTS(SELECT 1 FROM movie) OR EXISTS(SELECT 1 FROM series)"
            + " OR EXISTS(SELECT 1 FROM live_channel)")
    boolean hasSavedCatalogue();
    @Query("SELECT * FROM media_category ORDER BY rowid") List<MediaCategoryEntity> getMediaCategories();
    @Query("SELECT * FROM category WHERE type = :type ORDER BY rowid") List<CategoryEntity> getCategoriesByType(String type);
    /**
     * Takes the same type-and-ids pair as clearMediaCategoriesForMedia.
     */
    @Query("SELECT * FROM media_category WHERE type = :type AND mediaId IN (:mediaIds) ORDER BY rowid")
    List<MediaCategoryEntity> previewMemberships(String type,List<String> mediaIds);
    @Query("SELECT * FROM live_channel WHERE :category = '' OR category = :category ORDER BY rowid LIMIT 500")
    List<LiveChannelEntity> previewChannels(String category);
    @Query("SELECT * FROM movie WHERE :category = '' OR category = :category ORDER BY rowid LIMIT 500")
    List<MovieEntity> previewMovies(String category);
    @Query("SELECT * FROM series WHERE :category = '' OR category = :category ORDER BY rowid LIMIT 500")
    List<SeriesEntity> previewSeries(String category);
    @Query("SELECT id, title, 'MOVIE' AS mediaType, catalogGenres, year, catalogGenreMask FROM movie"
            + " UNION ALL SELECT id, title, 'SERIES' AS mediaType, NULL AS catalogGenres, year, catalogGenreMask FROM series")
    List<GenreWork> genreWorks();
    /**
     * Parameter order differs from updateSeriesGenre: here the mask comes before the genre text,
     * after a type argument.
     */
    @Query("UPDATE movie SET catalogGenreMask = :catalogGenreMask, catalogGenres = :catalogGenres WHERE id = :id"
            + " AND (category = :category OR id IN (SELECT mediaId FROM media_category WHERE type = :type AND categoryId = :category))")
    int updateMovieGenre(String id,String category,String type,int catalogGenreMask,String catalogGenres);
    /**
     * Genre text comes before the mask, the reverse of updateMovieGenre, so arguments must be
     * placed by name.
     */
    @Query("UPDATE series SET catalogGenreMask = :catalogGenreMask WHERE id = :id AND category = :category"
            + " AND :catalogGenres IS NOT NULL")
    int updateSeriesGenre(String id,String category,String catalogGenres,int catalogGenreMask);
    @Query("SELECT * FROM movie ORDER BY rowid LIMIT 20") List<MovieEntity> firstMovies();
    @Query("SELECT * FROM series ORDER BY rowid LIMIT 20") List<SeriesEntity> firstSeries();
    @Query("SELECT * FROM live_channel ORDER BY rowid LIMIT 20") List<LiveChannelEntity> firstChannels();
    @Query("SELECT * FROM movie WHERE title LIKE '%' || :query || '%' ORDER BY rowid") List<MovieEntity> searchMovies(String query);
    @Query("SELECT * FROM series WHERE title LIKE '%' || :query || '%' ORDER BY rowid") List<SeriesEntity> searchSeries(String query);
    @Query("SELECT * FROM live_channel WHERE name LIKE '%' || :query || '%' ORDER BY rowid") List<LiveChannelEntity> searchLive(String query);
    @Query("SELECT COUNT(*) FROM movie") int countMovies();
    @Query("SELECT COUNT(*) FROM series") int countSeries();
    @Query("SELECT COUNT(*) FROM live_channel") int countLiveChannels();

    @Query("SELECT seriesId, title, season, number FROM episode ORDER BY seriesId, season, number")
    List<ExportEpisode> exportEpisodes();

    /**
     * Holds one exported episode row: its series id, title, season and episode number.
     */
    class ExportEpisode { public String seriesId,title; public int season,number; }
    /**
     * Holds the fields genre work reads and writes for one title, with its media type and year.
     */
    class GenreWork {
        public String id,title,mediaType,catalogGenres,year;
        public int catalogGenreMask;
    }
}
